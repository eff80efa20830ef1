/* Stand-in for the server API (org.bukkit): a fixed-size array of item slots with a holder and title. */
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.title = title; items = new ItemStack[size]; }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    /** Engine: the title a view of this inventory shows. */
    public String getTitle() { return title; }
    /** The stored stack itself (changes to it show in the inventory), or null when empty. */
    public ItemStack getItem(int slot) { return items[slot]; }
    /** Stores a copy; null or AIR empties the slot. */
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item.clone(); }
    public void clear() { java.util.Arrays.fill(items, null); }
}
