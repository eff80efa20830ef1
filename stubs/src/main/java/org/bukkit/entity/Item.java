/* Stand-in for the server API (org.bukkit): a dropped item entity. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;

    public Item(Location location, ItemStack stack) { super(UUID.randomUUID(), location); this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
    public void setPickupDelay(int ticks) {}
}
