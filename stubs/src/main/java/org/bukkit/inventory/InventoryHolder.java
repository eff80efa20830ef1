/* Stand-in for the server API (org.bukkit): something that owns an inventory (menus, players). */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
