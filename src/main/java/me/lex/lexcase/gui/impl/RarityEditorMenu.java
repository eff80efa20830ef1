/*
 * Shows up to four configured rarities as selectable entries, plus an editor panel for the
 * selected one. Everything is read live from menuManager.caseManager() on each populate and click.
 * Clicking an entry stores its list position in selectedIndex and redraws. Panel buttons either
 * change the selected rarity directly or prompt for chat text, and every change goes through
 * updateRarity, which writes all editable fields back to the case manager. The loot buttons hand
 * off to the loot rewards menu with a callback that reopens this editor, and backAction is run to
 * leave.
 */
package me.lex.lexcase.gui.impl;

import java.util.List;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.RarityDefinition;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class RarityEditorMenu extends LexMenu {

    /**
     * Source of the case manager, the chat prompt service and navigation to the other menus.
     */
    private final MenuManager menuManager;
    private final Runnable backAction;
    /**
     * Position in the case manager's rarity list, not an inventory slot; selectedRarity resets it
     * to 0 if the list has shrunk below it.
     */
    private int selectedIndex = 0;

    public RarityEditorMenu(LexCasePlugin plugin, MenuManager menuManager, Runnable backAction) {
        // 54 slots is six rows: rows 0 and 5 are filler borders, leaving rows 1 to 4 for content.
        super(plugin, plugin.tr("gui.titles.rarity-editor"), 54);
        this.menuManager = menuManager;
        this.backAction = backAction;
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        List<RarityDefinition> rarities = menuManager.caseManager().getRarities();
        // Capped at four because slots 10, 12, 14 and 16 are the only entry slots handleClick
        // reads back; for example i = 3 gives slot 10 + 6 = 16.
        for (int i = 0; i < rarities.size() && i < 4; i++) {
            RarityDefinition rarity = rarities.get(i);
            setItem(inventory, 10 + (i * 2), item(
                    Material.NETHER_STAR,
                    rarity.displayName(),
                    tr("gui.rarity-editor.entry.id", "{id}", rarity.id()),
                    tr("gui.rarity-editor.entry.chance", "{chance}", String.valueOf(rarity.chance())),
                    tr("gui.rarity-editor.entry.drops", "{drops}", String.valueOf(rarity.drops().size())),
                    tr("gui.rarity-editor.entry.broadcast")
            ));
        }

        // With no rarities configured only the empty notice and Back are drawn, and handleClick
        // ignores every other slot in that state.
        RarityDefinition selected = selectedRarity();
        if (selected == null) {
            setItem(inventory, 22, item(Material.BARRIER, tr("gui.rarity-editor.empty.title"), tr("gui.rarity-editor.empty.lore1")));
            setItem(inventory, 49, item(Material.BARRIER, tr("gui.rarity-editor.back.title"), tr("gui.rarity-editor.back.lore1")));
            return;
        }

        setItem(inventory, 4, item(
                Material.BOOK,
                selected.displayName(),
                tr("gui.rarity-editor.selected.id", "{id}", selected.id()),
                tr("gui.rarity-editor.selected.chance", "{chance}", String.valueOf(selected.chance())),
                tr("gui.rarity-editor.selected.broadcast", "{value}", selected.broadcastLegendary() ? tr("gui.common.true") : tr("gui.common.false")),
                tr("gui.rarity-editor.selected.drops", "{drops}", String.valueOf(selected.drops().size()))
        ));

        setItem(inventory, 20, item(Material.NAME_TAG, tr("gui.rarity-editor.edit-display.title"), tr("gui.rarity-editor.edit-display.lore1", "{value}", selected.rawDisplayName())));
        setItem(inventory, 21, item(Material.LIGHT_BLUE_DYE, tr("gui.rarity-editor.edit-color.title"), tr("gui.rarity-editor.edit-color.lore1", "{value}", selected.color())));
        setItem(inventory, 23, item(Material.GLOWSTONE_DUST, tr("gui.rarity-editor.chance-plus.title"), tr("gui.rarity-editor.chance-plus.lore1")));
        setItem(inventory, 24, item(Material.REDSTONE, tr("gui.rarity-editor.chance-minus.title"), tr("gui.rarity-editor.chance-minus.lore1")));
        setItem(inventory, 29, item(Material.TOTEM_OF_UNDYING, tr("gui.rarity-editor.toggle-broadcast.title"), tr("gui.rarity-editor.toggle-broadcast.lore1")));
        setItem(inventory, 31, item(Material.CHEST, tr("gui.rarity-editor.edit-loot-table.title"), tr("gui.rarity-editor.edit-loot-table.lore1")));
        setItem(inventory, 33, item(Material.WRITABLE_BOOK, tr("gui.rarity-editor.edit-reward-content.title"), tr("gui.rarity-editor.edit-reward-content.lore1")));
        setItem(inventory, 49, item(Material.BARRIER, tr("gui.rarity-editor.back.title"), tr("gui.rarity-editor.back.lore1")));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        // Rarity entries occupy every other slot from 10 to 16.
        if (slot >= 10 && slot <= 16 && (slot - 10) % 2 == 0) {
            // Slot 14 gives (14 - 10) / 2 = 2, the third rarity; the size check drops clicks on
            // unused entry slots when fewer than four rarities exist.
            int index = (slot - 10) / 2;
            if (index >= 0 && index < menuManager.caseManager().getRarities().size()) {
                openSelected(player, index);
            }
            return;
        }
        // Resolved again on each click so edits act on the current list contents rather than on
        // what was drawn earlier.
        RarityDefinition rarity = selectedRarity();
        if (rarity == null) {
            if (slot == 49) {
                backAction.run();
            }
            return;
        }
        switch (slot) {
            // The prompt callbacks pass through the other fields of the rarity captured at click
            // time, so only the typed field changes.
            case 20 -> menuManager.promptService().promptRaw(
                    player,
                    plugin.tr("messages.prompt-enter-text") + " &7(new display text)",
                    input -> updateRarity(player, rarity, input, rarity.color(), rarity.chance(), rarity.broadcastLegendary())
            );
            case 21 -> menuManager.promptService().promptRaw(
                    player,
                    plugin.tr("messages.prompt-enter-text") + " &7(new color code, e.g. &a)",
                    input -> updateRarity(player, rarity, rarity.rawDisplayName(), input, rarity.chance(), rarity.broadcastLegendary())
            );
            // Chance rises in steps of 5 with no upper bound here.
            case 23 -> updateRarity(player, rarity, rarity.rawDisplayName(), rarity.color(), rarity.chance() + 5, rarity.broadcastLegendary());
            // Floors the chance at 1: a chance of 3 gives max(1, -2) = 1.
            case 24 -> updateRarity(player, rarity, rarity.rawDisplayName(), rarity.color(), Math.max(1, rarity.chance() - 5), rarity.broadcastLegendary());
            case 29 -> updateRarity(player, rarity, rarity.rawDisplayName(), rarity.color(), rarity.chance(), !rarity.broadcastLegendary());
            // The return callback opens the rarity editor through menuManager with the same
            // backAction instead of reusing this instance.
            case 31 -> menuManager.openLootRewardsMenu(player, selectedIndex, () -> menuManager.openRarityEditorMenu(player, backAction));
            case 33 -> menuManager.openLootRewardsMenu(player, selectedIndex, () -> menuManager.openRarityEditorMenu(player, backAction));
            case 49 -> backAction.run();
            default -> {
            }
        }
    }

    /**
     * get(index) relies on handleClick having already checked index against the list size.
     */
    private void openSelected(Player player, int index) {
        this.selectedIndex = index;
        player.sendMessage(TextUtil.color("&8&l[&6LexCase&8&l] &aSelected rarity: &f" + menuManager.caseManager().getRarities().get(index).id()));
        refresh(player);
    }

    /**
     * caseManager().updateRarity takes the full set of editable fields keyed by the rarity id, so
     * callers pass unchanged values through; on failure the menu is not refreshed and the player
     * only gets the error line.
     */
    private void updateRarity(Player player, RarityDefinition current, String display, String color, int chance, boolean broadcast) {
        if (menuManager.caseManager().updateRarity(current.id(), display, color, chance, broadcast)) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aRarity updated.");
            refresh(player);
            return;
        }
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not update the rarity.");
    }

    /**
     * Returns null for an empty list; otherwise clamps selectedIndex to 0 as a side effect, e.g.
     * selectedIndex 3 with two rarities left selects the first.
     */
    private RarityDefinition selectedRarity() {
        List<RarityDefinition> rarities = menuManager.caseManager().getRarities();
        if (rarities.isEmpty()) {
            return null;
        }
        if (selectedIndex < 0 || selectedIndex >= rarities.size()) {
            selectedIndex = 0;
        }
        return rarities.get(selectedIndex);
    }
}
