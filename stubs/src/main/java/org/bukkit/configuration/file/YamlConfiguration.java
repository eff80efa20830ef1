/* Stand-in for the server API (org.bukkit): YAML load/save of a configuration via snakeyaml. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import standin.StandInServer;

public class YamlConfiguration extends FileConfiguration {
    /** Missing file: empty, silently; unreadable or bad YAML: empty, error logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try {
            c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            StandInServer.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            StringWriter w = new StringWriter();
            reader.transferTo(w);
            c.loadFromString(w.toString());
        } catch (Exception e) {
            StandInServer.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }

    /** Engine: replaces the contents with the parsed YAML text. */
    public void loadFromString(String text) {
        Object o = new Yaml().load(text);
        // A non-map top level throws IllegalArgumentException here, where the server throws its
        // checked InvalidConfigurationException.
        if (o != null && !(o instanceof Map)) throw new IllegalArgumentException("Top level is not a Map.");
        fromMap(o == null ? Map.of() : (Map<?, ?>) o);
    }

    @Override public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        String dump = new Yaml(o).dump(toMap());
        return dump.equals("{}\n") ? "" : dump;
    }
}
