/* Stand-in for the server API (org.bukkit): a nested, ordered configuration section with dotted paths and defaults. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    /** Own values in order; nested sections are ConfigurationSection values. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Only used on the root: the configuration consulted for unset paths. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() { root = this; path = ""; }

    private ConfigurationSection(ConfigurationSection root, String path) { this.root = root; this.path = path; }

    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }

    private Object getDefault(String p) { return root.defaults == null ? null : root.defaults.get(full(p)); }

    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        // An empty path reads the key "" here, where the server's section returns itself, and the
        // separator is always '.', where the server's can be changed in the options.
        String[] keys = path.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(s.map.get(keys[i]) instanceof ConfigurationSection next)) return def;
            s = next;
        }
        Object v = s.map.get(keys[keys.length - 1]);
        return v == null ? def : v;
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object o = s.map.get(keys[i]);
            if (!(o instanceof ConfigurationSection)) {
                if (value == null) return;
                o = new ConfigurationSection(root, s.full(keys[i]));
                s.map.put(keys[i], o);
            }
            s = (ConfigurationSection) o;
        }
        if (value == null) s.map.remove(keys[keys.length - 1]);
        else s.map.put(keys[keys.length - 1], value);
    }

    /** Engine: creates (replacing any value) an empty section at the path. */
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = this;
        if (dot >= 0) {
            parent = getConfigurationSection(path.substring(0, dot));
            if (parent == null) parent = createSection(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        ConfigurationSection s = new ConfigurationSection(root, parent.full(key));
        parent.map.put(key, s);
        return s;
    }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? def : v.toString();
    }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) for (String sub : s.getKeys(true)) keys.add(k + "." + sub);
        });
        return keys;
    }

    /** Engine: the section as plain nested maps (for saving). */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    /** Engine: replaces the contents with the given nested maps (maps become sections, keys strings). */
    public void fromMap(Map<?, ?> values) {
        map.clear();
        values.forEach((k, v) -> {
            String key = String.valueOf(k);
            if (v instanceof Map<?, ?> m) createSection(key).fromMap(m);
            else map.put(key, v);
        });
    }
}
