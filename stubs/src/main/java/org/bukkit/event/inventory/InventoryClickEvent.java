/* Stand-in for the server API (org.bukkit): a click on a slot of an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, ClickType click) {
        this.view = view; this.who = who; this.rawSlot = rawSlot; this.click = click;
    }

    private int topSize() { return view.getTopInventory().getSize(); }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    public Inventory getClickedInventory() { return rawSlot < topSize() ? view.getTopInventory() : view.getBottomInventory(); }
    /**
     * Only subtracts the top size; the server maps bottom raw slots so the main rows give 9-35 and
     * the hotbar 0-8.
     */
    public int getSlot() { return rawSlot < topSize() ? rawSlot : rawSlot - topSize(); }
    public ClickType getClick() { return click; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
