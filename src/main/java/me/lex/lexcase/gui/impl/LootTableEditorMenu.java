/*
 * Lists every rarity from the case manager as a clickable chest in a 28-slot grid, with an
 * optional free-text filter. The filter query is normalized once in the constructor, and each
 * render or click recomputes which rarity indices match it. A click on a grid slot maps the slot
 * back to a position in that visible list, then to the rarity's index in the full list. That index
 * is what openLootRewardsMenu receives. Search and clear-filter work by opening a new instance
 * with a different query instead of changing this one. Every child menu gets a back action that
 * reopens this editor with the current query.
 */
package me.lex.lexcase.gui.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.RarityDefinition;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class LootTableEditorMenu extends LexMenu {

    private final MenuManager menuManager;
    private final Runnable backAction;
    /**
     * Always trimmed, lower-cased and non-null after construction; an empty string means no
     * filter.
     */
    private final String query;

    public LootTableEditorMenu(LexCasePlugin plugin, MenuManager menuManager, Runnable backAction) {
        this(plugin, menuManager, backAction, "");
    }

    public LootTableEditorMenu(LexCasePlugin plugin, MenuManager menuManager, Runnable backAction, String query) {
        super(plugin, plugin.tr("gui.titles.loot-editor"), 54);
        this.menuManager = menuManager;
        this.backAction = backAction;
        // Locale.ROOT keeps lower-casing the same whatever the server's default locale.
        this.query = normalize(query);
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        // Holds positions in getRarities(), not rarities themselves, so clicks can pass the
        // full-list index on to other menus.
        List<Integer> visible = visibleIndices();
        if (visible.isEmpty()) {
            setItem(inventory, 22, item(
                    Material.BARRIER,
                    tr("gui.loot-editor.empty.title"),
                    new String[]{
                            query.isBlank() ? tr("gui.loot-editor.empty.lore1") : tr("gui.loot-editor.empty.lore2"),
                            tr("gui.loot-editor.empty.lore3", "{query}", query.isBlank() ? tr("gui.common.none") : query)
                    }
            ));
        } else {
            int[] slots = contentSlots();
            // The loop stops at the 28 content slots. If more rarities match, the extra ones are
            // not drawn, although the info count still includes them.
            for (int i = 0; i < visible.size() && i < slots.length; i++) {
                // Looks up by the original full-list index. For example, if only rarities 2 and 5
                // match, slots 10 and 11 show those two.
                RarityDefinition rarity = menuManager.caseManager().getRarities().get(visible.get(i));
                setItem(inventory, slots[i], rarityItem(rarity));
            }
        }

        setItem(inventory, 4, item(
                Material.BOOK,
                tr("gui.loot-editor.info.title"),
                new String[]{
                        tr("gui.loot-editor.info.lore1"),
                        tr("gui.loot-editor.info.lore2"),
                        tr("gui.loot-editor.info.lore3"),
                        tr("gui.loot-editor.info.lore4"),
                        tr("gui.loot-editor.info.visible", "{visible}", String.valueOf(visible.size()), "{total}", String.valueOf(menuManager.caseManager().getRarities().size())),
                        tr("gui.loot-editor.info.filter", "{query}", query.isBlank() ? tr("gui.common.none") : query)
                }
        ));

        setItem(inventory, 45, item(Material.BARRIER, tr("gui.common.back"), new String[]{tr("gui.common.back.lore")}));
        setItem(inventory, 46, item(
                Material.NAME_TAG,
                tr("gui.loot-editor.search.title"),
                new String[]{
                        tr("gui.loot-editor.search.lore1"),
                        tr("gui.loot-editor.search.lore2")
                }
        ));
        setItem(inventory, 47, item(
                Material.BARRIER,
                query.isBlank() ? tr("gui.common.clear-filter.disabled") : tr("gui.common.clear-filter.enabled"),
                new String[]{query.isBlank() ? tr("gui.common.clear-filter.lore.disabled") : tr("gui.common.clear-filter.lore.enabled")}
        ));
        setItem(inventory, 53, item(
                Material.CHEST,
                tr("gui.loot-editor.open-rarity.title"),
                new String[]{
                        tr("gui.loot-editor.open-rarity.lore1"),
                        tr("gui.loot-editor.open-rarity.lore2")
                }
        ));
    }

    private ItemStack rarityItem(RarityDefinition rarity) {
        return item(
                Material.CHEST,
                rarity.displayName(),
                new String[]{
                        tr("gui.loot-editor.rarity.lore-id", "{id}", rarity.id()),
                        tr("gui.loot-editor.rarity.lore-chance", "{chance}", String.valueOf(rarity.chance())),
                        tr("gui.loot-editor.rarity.lore-drops", "{drops}", String.valueOf(rarity.drops().size())),
                        tr("gui.loot-editor.rarity.lore-broadcast", "{value}", rarity.broadcastLegendary() ? tr("gui.common.yes") : tr("gui.common.no")),
                        tr("gui.loot-editor.rarity.lore-open")
                }
        );
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        if (slot == 45) {
            backAction.run();
            return;
        }
        // The typed text is passed on as is; it is trimmed and lower-cased when a new menu
        // instance is built with it, and cancelling keeps the current query.
        if (slot == 46) {
            menuManager.promptService().promptText(
                    player,
                    plugin.tr("messages.prompt-enter-text") + " " + plugin.tr("messages.search-by-id-or-name"),
                    input -> menuManager.openLootTableEditorMenu(player, backAction, input),
                    () -> menuManager.openLootTableEditorMenu(player, backAction, query)
            );
            return;
        }
        if (slot == 47) {
            // Clearing the filter reopens with an empty query, which makes every rarity match.
            menuManager.openLootTableEditorMenu(player, backAction, "");
            return;
        }
        if (slot == 53) {
            // The rarity editor's back action reopens this list with the same filter, so the
            // search survives the detour.
            menuManager.openRarityEditorMenu(player, () -> menuManager.openLootTableEditorMenu(player, backAction, query));
            return;
        }

        // Grid slot to visible position. For example, slot 19 is row 2, column 1, which is
        // position 7. Non-grid slots give -1 and are ignored.
        int index = slotToIndex(slot);
        // The visible list is rebuilt at click time, so the mapping follows the current rarity
        // list, not the one drawn when the menu opened.
        List<Integer> visible = visibleIndices();
        if (index < 0 || index >= visible.size()) {
            return;
        }

        int rarityIndex = visible.get(index);
        menuManager.openLootRewardsMenu(player, rarityIndex, () -> menuManager.openLootTableEditorMenu(player, backAction, query));
    }

    private int slotToIndex(int slot) {
        int[] slots = contentSlots();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    private List<Integer> visibleIndices() {
        List<Integer> indices = new ArrayList<>();
        List<RarityDefinition> rarities = menuManager.caseManager().getRarities();
        // Iterates by index so each match keeps its position in the full rarity list.
        for (int i = 0; i < rarities.size(); i++) {
            if (matches(rarities.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    private boolean matches(RarityDefinition rarity) {
        if (query.isBlank()) {
            return true;
        }
        // The id, raw name and display name are joined so one query can hit any of them; safe
        // turns null fields into empty strings.
        String haystack = String.join(" ",
                safe(rarity.id()),
                safe(rarity.rawDisplayName()),
                safe(rarity.displayName())
        );
        return TextUtil.matchesQuery(haystack, query);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    private String normalize(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }

    private int[] contentSlots() {
        List<Integer> slots = new ArrayList<>();
        // Rows 1 to 4 and columns 1 to 7 give slots row*9+col. For example, 10 to 16 come first
        // and 37 to 43 come last, leaving a one-column border and the top and bottom rows free.
        for (int row = 1; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                slots.add(row * 9 + col);
            }
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }
}
