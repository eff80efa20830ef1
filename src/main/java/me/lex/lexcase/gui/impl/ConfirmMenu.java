/*
 * Shows a generic 27-slot yes/no screen that runs one of two caller-supplied actions. populate
 * draws a header, the optional detail lines and the accept, cancel and close buttons. handleClick
 * maps the accept slot to confirmAction and both the cancel and close slots to cancelAction.
 * Either way the inventory is closed first, and the action is scheduled for a later server tick.
 */
package me.lex.lexcase.gui.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.gui.LexMenu;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class ConfirmMenu extends LexMenu {

    private final Runnable confirmAction;
    private final Runnable cancelAction;
    private final List<String> details;

    public ConfirmMenu(LexCasePlugin plugin, String title, List<String> details, Runnable confirmAction, Runnable cancelAction) {
        super(plugin, title, 27);
        this.confirmAction = Objects.requireNonNull(confirmAction, "confirmAction");
        this.cancelAction = Objects.requireNonNull(cancelAction, "cancelAction");
        // A null list becomes empty. List.copyOf takes a snapshot, so later changes by the caller
        // do not alter what is shown, and it throws if any element is null.
        this.details = details == null ? List.of() : List.copyOf(details);
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 2, accentFiller());

        setItem(inventory, 4, item(Material.BOOK, tr("gui.confirm.title"), new String[]{
                tr("gui.confirm.lore1"),
                tr("gui.confirm.lore2")
        }));

        // With no details, a placeholder item keeps slot 13 filled instead of leaving a gap
        // between the buttons.
        if (!details.isEmpty()) {
            setItem(inventory, 13, item(Material.PAPER, tr("gui.confirm.details.title"), new ArrayList<>(details)));
        } else {
            setItem(inventory, 13, item(Material.PAPER, tr("gui.confirm.details.empty.title"), new String[]{tr("gui.confirm.details.empty.lore")}));
        }

        setItem(inventory, 11, item(Material.LIME_WOOL, tr("gui.confirm.accept.title"), new String[]{tr("gui.confirm.accept.lore")}));
        setItem(inventory, 15, item(Material.RED_WOOL, tr("gui.confirm.cancel.title"), new String[]{tr("gui.confirm.cancel.lore")}));
        setItem(inventory, 22, item(Material.BARRIER, tr("gui.common.close"), new String[]{tr("gui.common.close.lore")}));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        switch (slot) {
            case 11 -> complete(player, confirmAction);
            // Close and cancel are treated the same way, so the caller's cancel path runs however
            // the player backs out.
            case 15, 22 -> complete(player, cancelAction);
            default -> {
            }
        }
    }

    private void complete(Player player, Runnable action) {
        // The inventory is closed before the action runs, so the action can open another menu.
        player.closeInventory();
        // runTask defers the action to a later tick on the main thread, after this click handler
        // has returned.
        Bukkit.getScheduler().runTask(plugin(), action);
    }
}
