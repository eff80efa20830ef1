/*
 * Guards every LexMenu view. Clicks and drags that touch a menu are cancelled, and clicks in the
 * top inventory are forwarded to the menu's handleClick. RewardListMenu is the exception: its
 * editable slots let items move between the player and the menu, and after any such move the
 * listener calls syncFromCurrentInventory so the menu picks up the new contents. Shift-clicks
 * there are carried out by hand, so exactly one stack moves while the event itself stays
 * cancelled.
 */
package me.lex.lexcase.gui;

import java.util.Map;

import me.lex.lexcase.gui.impl.RewardListMenu;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class MenuListener implements Listener {

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        // The holder of the top inventory identifies the menu even when the click lands in the
        // player's own inventory below it.
        if (!(holder instanceof LexMenu menu)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (menu instanceof RewardListMenu rewardListMenu) {
            handleRewardListClick(event, player, rewardListMenu);
            return;
        }

        // Cancelling before the null check blocks clicks outside the window and in the player
        // inventory too, so nothing can be shift-moved into a locked menu.
        event.setCancelled(true);
        if (event.getClickedInventory() == null) {
            return;
        }
        if (event.getClickedInventory().equals(event.getView().getTopInventory())) {
            menu.handleClick(player, event.getSlot(), event.getClick());
        }
    }

    private void handleRewardListClick(InventoryClickEvent event, Player player, RewardListMenu menu) {
        if (event.getClickedInventory() == null) {
            return;
        }
        boolean topClicked = event.getClickedInventory().equals(event.getView().getTopInventory());
        int slot = event.getSlot();

        // Plain clicks on an editable slot are still cancelled and passed to handleClick so the
        // menu decides what happens; only shift-clicks move the stack back to the player.
        if (topClicked && menu.isEditableInventorySlot(slot)) {
            event.setCancelled(true);
            if (event.getClick().isShiftClick()) {
                moveEditableSlotToPlayer(player, menu, slot);
            } else {
                menu.handleClick(player, slot, event.getClick());
            }
            return;
        }

        // A shift-click in the player's inventory puts that stack into the first empty editable
        // slot, rather than letting the server choose where it goes.
        if (!topClicked && event.getClick().isShiftClick()) {
            event.setCancelled(true);
            movePlayerItemToEditableSlot(player, menu, event.getClickedInventory().getItem(slot), slot);
            return;
        }

        event.setCancelled(true);
        if (topClicked) {
            menu.handleClick(player, slot, event.getClick());
        }
    }

    private void moveEditableSlotToPlayer(Player player, RewardListMenu menu, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null || item.getType().isAir()) {
            return;
        }
        // addItem receives a clone and returns whatever did not fit; when anything is left over,
        // the part that fit is taken back, the message is sent and the menu slot is not cleared
        // or synced.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item.clone());
        if (!leftovers.isEmpty()) {
            ItemStack given = item.clone();
            given.setAmount(item.getAmount() - leftovers.get(0).getAmount());
            player.getInventory().removeItem(given);
            TextUtil.send(player, menu.plugin().tr("gui.messages.inventory-full"));
            return;
        }
        player.getOpenInventory().getTopInventory().setItem(slot, null);
        menu.syncFromCurrentInventory(player);
    }

    private void movePlayerItemToEditableSlot(Player player, RewardListMenu menu, ItemStack item, int sourceSlot) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        // A negative index from firstEmptyEditableSlot means no editable slot is free, so the
        // player's item is left untouched.
        int target = menu.firstEmptyEditableSlot(player.getOpenInventory().getTopInventory());
        if (target < 0) {
            TextUtil.send(player, menu.plugin().tr("gui.messages.no-empty-reward-slot"));
            return;
        }
        // sourceSlot is the clicked slot in the player's own inventory, so this clears the stack
        // that is about to be placed in the menu.
        player.getInventory().setItem(sourceSlot, null);
        player.getOpenInventory().getTopInventory().setItem(target, item.clone());
        menu.syncFromCurrentInventory(player);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof LexMenu menu)) {
            return;
        }
        if (menu instanceof RewardListMenu rewardListMenu) {
            int topSize = event.getView().getTopInventory().getSize();
            boolean touchedTop = false;
            // Raw slots below the top size belong to the menu, and touching any non-editable one
            // cancels the whole drag; with a 54-slot top, raw slot 60 is in the player inventory
            // and is skipped.
            for (int rawSlot : event.getRawSlots()) {
                if (rawSlot < topSize) {
                    touchedTop = true;
                    if (!rewardListMenu.isEditableInventorySlot(rawSlot)) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
            // A drag only within the player's inventory changes no menu contents, so it is allowed
            // without a sync.
            if (!touchedTop) {
                return;
            }
            Player dragPlayer = (Player) event.getWhoClicked();
            // The sync is deferred to the next tick because dragged items are placed only after
            // the event handlers finish; the online check skips a player who left in the meantime.
            Bukkit.getScheduler().runTask(menu.plugin(), () -> {
                if (dragPlayer.isOnline()) {
                    rewardListMenu.syncFromCurrentInventory(dragPlayer);
                }
            });
            return;
        }
        // Every other menu rejects drags outright.
        event.setCancelled(true);
    }
}
