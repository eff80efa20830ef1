/*
 * Builds the top-level admin chest menu: a set of buttons, each opening an editor or tool menu
 * through MenuManager. populate places items at fixed slots and handleClick switches on the same
 * slot numbers. Every submenu except the case list receives a back callback that opens a new main
 * menu for the same player. This menu has no back action of its own, so its bottom-centre button
 * closes the inventory instead.
 */
package me.lex.lexcase.gui.impl;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class AdminMainMenu extends LexMenu {

    /**
     * The only collaborator. Every button that leaves this menu goes through it.
     */
    private final MenuManager menuManager;

    public AdminMainMenu(LexCasePlugin plugin, MenuManager menuManager) {
        // Takes no back callback, unlike the other admin menus, which are built with one.
        super(plugin, plugin.tr("gui.titles.main"), 54);
        this.menuManager = menuManager;
    }

    @Override
    protected void populate(Inventory inventory) {
        // Uses the same top and bottom frame rows as the dashboard, so buttons placed later at 4
        // and 49 sit on top of the filler.
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        // This information item has no case in handleClick, so clicking it does nothing.
        setItem(inventory, 4, item(
                Material.BOOK,
                tr("gui.main.info.title"),
                tr("gui.main.info.lore1"),
                tr("gui.main.info.lore2"),
                tr("gui.main.info.lore3")
        ));

        setItem(inventory, 10, item(
                Material.CHEST,
                tr("gui.main.cases.title"),
                tr("gui.main.cases.lore1"),
                tr("gui.main.cases.lore2")
        ));

        setItem(inventory, 12, item(
                Material.BOOK,
                tr("gui.main.loot.title"),
                tr("gui.main.loot.lore1"),
                tr("gui.main.loot.lore2")
        ));

        setItem(inventory, 14, item(
                Material.NETHER_STAR,
                tr("gui.main.rarities.title"),
                tr("gui.main.rarities.lore1"),
                tr("gui.main.rarities.lore2")
        ));

        setItem(inventory, 16, item(
                Material.COMPASS,
                tr("gui.main.visuals.title"),
                tr("gui.main.visuals.lore1"),
                tr("gui.main.visuals.lore2")
        ));

        // Slot numbers are not shared between menus: here 28 opens the conditions editor, while in
        // the dashboard 28 is a display-only item.
        setItem(inventory, 28, item(
                Material.PAPER,
                tr("gui.main.conditions.title"),
                tr("gui.main.conditions.lore1"),
                tr("gui.main.conditions.lore2")
        ));

        setItem(inventory, 30, item(
                Material.BEACON,
                tr("gui.main.dashboard.title"),
                tr("gui.main.dashboard.lore1"),
                tr("gui.main.dashboard.lore2")
        ));

        setItem(inventory, 32, item(
                Material.REDSTONE,
                tr("gui.main.testmode.title"),
                tr("gui.main.testmode.lore1"),
                tr("gui.main.testmode.lore2")
        ));

        setItem(inventory, 34, item(
                Material.KNOWLEDGE_BOOK,
                tr("gui.main.data-tools.title"),
                tr("gui.main.data-tools.lore1"),
                tr("gui.main.data-tools.lore2")
        ));

        setItem(inventory, 36, item(
                Material.CHEST_MINECART,
                tr("gui.main.backups.title"),
                tr("gui.main.backups.lore1"),
                tr("gui.main.backups.lore2")
        ));

        // Reload sits at 44 here but at 36 on the dashboard, so each menu's switch must follow its
        // own layout.
        setItem(inventory, 44, item(
                Material.ANVIL,
                tr("gui.main.reload.title"),
                tr("gui.main.reload.lore1"),
                tr("gui.main.reload.lore2")
        ));

        setItem(inventory, 49, item(
                Material.BARRIER,
                tr("gui.common.close"),
                tr("gui.common.close.lore")
        ));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        // Each case must match a slot filled in populate. Slots without a case, such as 4 or
        // filler slots, fall into the empty default.
        switch (slot) {
            // Opens the case list at page 0 and, unlike the other buttons, passes no back
            // callback.
            case 10 -> menuManager.openCaseListMenu(player, 0);
            // Each lambda captures the player and opens a new main menu when run, so going back
            // rebuilds the menu instead of reusing this instance.
            case 12 -> menuManager.openLootTableEditorMenu(player, () -> menuManager.openMainMenu(player));
            case 14 -> menuManager.openRarityEditorMenu(player, () -> menuManager.openMainMenu(player));
            case 16 -> menuManager.openVisualEditorMenu(player, () -> menuManager.openMainMenu(player));
            case 28 -> menuManager.openConditionsEditorMenu(player, () -> menuManager.openMainMenu(player));
            case 30 -> menuManager.openStatisticsDashboardMenu(player, () -> menuManager.openMainMenu(player));
            case 32 -> menuManager.openTestModeMenu(player, () -> menuManager.openMainMenu(player));
            case 34 -> menuManager.openDataToolsMenu(player, () -> menuManager.openMainMenu(player));
            case 36 -> menuManager.openBackupRestoreMenu(player, () -> menuManager.openMainMenu(player));
            case 44 -> {
                // Reloads before sending the message and refreshing, so the confirmation is sent
                // only if reloadPluginData returns without throwing.
                plugin.reloadPluginData();
                TextUtil.send(player, tr("gui.messages.reloaded"));
                refresh(player);
            }
            // Closes the inventory, because there is no earlier menu to return to.
            case 49 -> player.closeInventory();
            default -> {
            }
        }
    }
}
