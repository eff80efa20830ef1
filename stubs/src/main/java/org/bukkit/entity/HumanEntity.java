/* Stand-in for the server API (org.bukkit): an entity with an inventory and an open inventory view. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import standin.StandInServer;

public class HumanEntity extends Entity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory;
    private final InventoryView craftingView;
    private volatile InventoryView openView;

    public HumanEntity(String name, UUID uuid, Location location) {
        super(uuid, location);
        this.name = name;
        inventory = new PlayerInventory(this);
        craftingView = openView = new InventoryView(new Inventory(this, 5, "Crafting"), inventory, "Crafting");
    }

    public String getName() { return name; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return openView; }

    /**
     * Always opens and returns the new view; the server first fires a cancellable
     * InventoryOpenEvent and returns null when it is cancelled.
     */
    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, inventory, top.getTitle());
        StandInServer.emit("[" + name + " opened] " + top.getTitle());
        return openView;
    }

    public void closeInventory() {
        if (openView == craftingView) return;
        openView = craftingView;
        StandInServer.emit("[" + name + " closed]");
    }
}
