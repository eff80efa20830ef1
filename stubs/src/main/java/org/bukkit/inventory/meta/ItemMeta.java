/* Stand-in for the server API (org.bukkit): item display name, lore and persistent data. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * In Bukkit, ItemMeta is an interface the server implements, with enchantments, flags and more.
 * This stub is a class holding only a name, lore and persistent data.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    /** "" when there is no display name. */
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }
    public boolean hasLore() { return lore != null; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Engine: true when nothing is set. */
    public boolean isEmpty() { return displayName == null && lore == null && data.isEmpty(); }

    @Override public ItemMeta clone() {
        ItemMeta c = new ItemMeta();
        c.displayName = displayName;
        c.lore = lore == null ? null : new ArrayList<>(lore);
        c.data = data.copy();
        return c;
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore) && m.data.equals(data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, data); }
    @Override public String toString() { return "ItemMeta{name=" + displayName + ", lore=" + lore + ", data=" + data + "}"; }
}
