/*
 * Shows a three-row placeholder for an editor that is not available yet, using a title and
 * description line supplied by the caller. The back button on slot 22 runs the Runnable given at
 * construction, so the caller alone decides where the player returns. Every other click is
 * ignored.
 */
package me.lex.lexcase.gui.impl;

import java.util.Objects;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class ComingSoonMenu extends LexMenu {

    private final MenuManager menuManager;
    private final String shortDescription;
    private final String titleLine;
    private final Runnable backAction;

    public ComingSoonMenu(LexCasePlugin plugin, MenuManager menuManager, String titleLine, String shortDescription, Runnable backAction) {
        super(plugin, plugin.tr("gui.titles.coming-soon"), 27);
        this.menuManager = menuManager;
        this.titleLine = titleLine;
        this.shortDescription = shortDescription;
        // A null back action fails at construction rather than later when the player clicks back.
        this.backAction = Objects.requireNonNull(backAction, "backAction");
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 2, accentFiller());

        setItem(inventory, 11, item(
                Material.KNOWLEDGE_BOOK,
                titleLine,
                shortDescription,
                "&7This editor is part of the next step in the GUI rollout.",
                "&8The current release only adds the scaffold and the main case list."
        ));

        setItem(inventory, 15, item(
                Material.BOOK,
                "&fImplementation flow",
                "&71) Main menu",
                "&72) Case list",
                "&73) Case editor",
                "&74) Full editors"
        ));

        // Slot 22 is the centre of the bottom row (2 * 9 + 4) and replaces the accent filler drawn
        // there.
        setItem(inventory, 22, item(Material.BARRIER, "&cBack", "&7Return to the previous menu."));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        if (slot == 22) {
            backAction.run();
        }
    }
}
