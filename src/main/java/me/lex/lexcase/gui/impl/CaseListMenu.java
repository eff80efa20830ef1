/*
 * Shows the saved case setups as a paged, filterable 54-slot list and opens the editor for the
 * clicked case. Filtering yields indices into the manager's setup list, and each page is a slice
 * of those indices, so every item keeps its real setup index. populate and handleClick each
 * rebuild the filtered list and clamp the page the same way, so clicks map to what was drawn.
 * Paging, search and clearing the filter open a new instance through the menu manager with a new
 * page and query.
 */
package me.lex.lexcase.gui.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.CaseSetup;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.FacingUtil;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class CaseListMenu extends LexMenu {

    /**
     * Equals the 4 rows by 7 columns of content slots built by buildContentSlots.
     */
    private static final int PAGE_SIZE = 28;
    private static final int[] CONTENT_SLOTS = buildContentSlots();

    private final MenuManager menuManager;
    private final int page;
    private final String query;

    public CaseListMenu(LexCasePlugin plugin, MenuManager menuManager, int page) {
        this(plugin, menuManager, page, "");
    }

    public CaseListMenu(LexCasePlugin plugin, MenuManager menuManager, int page, String query) {
        super(plugin, plugin.tr("gui.titles.cases"), 54);
        this.menuManager = menuManager;
        // Negative pages become 0. The upper bound is applied later, because the page count
        // depends on how many setups match the query.
        this.page = Math.max(0, page);
        // The stored query is trimmed and lower-cased, and null becomes empty, which means no
        // filter.
        this.query = normalize(query);
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        List<Integer> visible = visibleIndices();
        // Ceiling division with a minimum of one page. For example, 29 matches give (29 + 27) / 28
        // = 2 pages, and 0 matches still give 1 page.
        int totalPages = Math.max(1, (visible.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // A page past the end shows the last page instead. For example, page 5 with 2 pages shows
        // page index 1.
        int safePage = Math.min(page, totalPages - 1);
        int start = safePage * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, visible.size());

        if (visible.isEmpty()) {
            // The no-match message is used only when a query is active, and the search line is
            // left empty when no query is set.
            setItem(inventory, 22, item(
                    Material.BARRIER,
                    tr("gui.case-list.empty.title"),
                    query.isBlank() ? tr("gui.case-list.empty.lore.no-cases") : tr("gui.case-list.empty.lore.no-match"),
                    tr("gui.case-list.empty.lore.create"),
                    query.isBlank() ? "" : tr("gui.case-list.empty.lore.search", "{query}", query)
            ));
        } else {
            // i walks the filtered index list while contentIndex walks the slot array. The second
            // bound stops at 28 even if the slice were longer.
            for (int i = start, contentIndex = 0; i < end && contentIndex < CONTENT_SLOTS.length; i++, contentIndex++) {
                int actualIndex = visible.get(i);
                setItem(inventory, CONTENT_SLOTS[contentIndex], caseItem(actualIndex, menuManager.getSetup(actualIndex)));
            }
        }

        // The header shows both the total count and the filtered count, so players can tell a
        // filter is hiding cases.
        setItem(inventory, 4, item(
                Material.NAME_TAG,
                tr("gui.case-list.header.title"),
                tr("gui.case-list.header.total", "{count}", String.valueOf(menuManager.getSetupCount())),
                tr("gui.case-list.header.filtered", "{count}", String.valueOf(visible.size())),
                tr("gui.case-list.header.page", "{current}", String.valueOf(safePage + 1), "{total}", String.valueOf(totalPages)),
                query.isBlank() ? tr("gui.case-list.header.filter.none") : tr("gui.case-list.header.filter.active", "{query}", query)
        ));

        // The arrows are always drawn; only their label and lore switch between enabled and
        // disabled forms.
        setItem(inventory, 45, item(
                Material.ARROW,
                safePage > 0 ? tr("gui.common.previous-page.enabled") : tr("gui.common.previous-page.disabled"),
                safePage > 0 ? tr("gui.common.previous-page.lore.enabled") : tr("gui.common.previous-page.lore.disabled")
        ));
        setItem(inventory, 46, item(
                Material.NAME_TAG,
                tr("gui.common.search"),
                query.isBlank() ? tr("gui.case-list.search.lore.none") : tr("gui.case-list.search.lore.active", "{query}", query),
                tr("gui.case-list.search.lore.hint")
        ));
        setItem(inventory, 47, item(
                Material.BARRIER,
                query.isBlank() ? tr("gui.common.clear-filter.disabled") : tr("gui.common.clear-filter.enabled"),
                query.isBlank() ? tr("gui.common.clear-filter.lore.disabled") : tr("gui.common.clear-filter.lore.enabled")
        ));
        setItem(inventory, 49, item(Material.BARRIER, tr("gui.common.back"), tr("gui.common.back.lore")));
        setItem(inventory, 53, item(
                Material.ARROW,
                safePage + 1 < totalPages ? tr("gui.common.next-page.enabled") : tr("gui.common.next-page.disabled"),
                safePage + 1 < totalPages ? tr("gui.common.next-page.lore.enabled") : tr("gui.common.next-page.lore.disabled")
        ));
    }

    private ItemStack caseItem(int index, CaseSetup setup) {
        String world = known(setup.worldName());
        String id = known(setup.id());
        String facing = FacingUtil.format(setup.facing());
        return item(
                Material.CHEST,
                tr("gui.case-list.case.title", "{index}", String.valueOf(index + 1)),
                tr("gui.case-list.case.lore.world", "{world}", world),
                tr("gui.case-list.case.lore.id", "{id}", id),
                tr("gui.case-list.case.lore.position", "{x}", String.valueOf(setup.x()), "{y}", String.valueOf(setup.y()), "{z}", String.valueOf(setup.z())),
                tr("gui.case-list.case.lore.facing", "{facing}", facing),
                tr("gui.case-list.case.lore.open")
        );
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        List<Integer> visible = visibleIndices();
        int totalPages = Math.max(1, (visible.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int safePage = Math.min(page, totalPages - 1);
        // On the first page, a click on 45 falls through to the slot lookup, which finds nothing
        // because 45 is not a content slot.
        if (slot == 45 && safePage > 0) {
            menuManager.openCaseListMenu(player, safePage - 1, query);
            return;
        }
        if (slot == 53) {
            if (safePage + 1 < totalPages) {
                menuManager.openCaseListMenu(player, safePage + 1, query);
            }
            return;
        }
        if (slot == 46) {
            // The submitted text opens page 0 with the new query, which the constructor
            // normalizes. Cancelling reopens the original unclamped page and query.
            menuManager.promptService().promptText(
                    player,
                    tr("messages.prompt-enter-text") + " " + tr("messages.case-list-search-hint"),
                    input -> menuManager.openCaseListMenu(player, 0, input),
                    () -> menuManager.openCaseListMenu(player, page, query)
            );
            return;
        }
        if (slot == 47) {
            // Clearing the filter also resets to page 0, since the old page may not exist in the
            // unfiltered list.
            menuManager.openCaseListMenu(player, 0, "");
            return;
        }
        if (slot == 49) {
            menuManager.openMainMenu(player);
            return;
        }

        int start = safePage * PAGE_SIZE;
        int index = slotToIndex(slot, start, visible);
        // The extra bound check against the current setup count skips indices that no longer
        // exist.
        if (index >= 0 && index < menuManager.getSetupCount()) {
            menuManager.openCaseEditorMenu(player, index);
        }
    }

    /**
     * Finds the clicked slot's position in CONTENT_SLOTS, adds the page start and maps through the
     * filtered list. For example, slot 19 is position 7; on page 1 (start 28) it resolves to
     * visible[35]. Non-content slots and positions past the end return -1.
     */
    private int slotToIndex(int slot, int startIndex, List<Integer> visible) {
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                int visibleIndex = startIndex + i;
                if (visibleIndex >= 0 && visibleIndex < visible.size()) {
                    return visible.get(visibleIndex);
                }
            }
        }
        return -1;
    }

    private List<Integer> visibleIndices() {
        List<Integer> indices = new ArrayList<>();
        List<CaseSetup> setups = menuManager.caseManager().getSetups();
        for (int i = 0; i < setups.size(); i++) {
            CaseSetup setup = setups.get(i);
            if (matches(setup)) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * An empty query matches everything. Otherwise id, world, coordinates and lower-cased facing
     * are joined into one string and tested with TextUtil.matchesQuery against the already
     * lower-cased query.
     */
    private boolean matches(CaseSetup setup) {
        if (query.isBlank()) {
            return true;
        }
        String haystack = String.join(" ",
                safe(setup.id()),
                safe(setup.worldName()),
                String.valueOf(setup.x()),
                String.valueOf(setup.y()),
                String.valueOf(setup.z()),
                String.valueOf(setup.facing()).toLowerCase(Locale.ROOT)
        );
        return TextUtil.matchesQuery(haystack, query);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    private String known(String value) {
        return value == null || value.isBlank() ? tr("gui.common.unknown") : value;
    }

    private String normalize(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Rows 1-4 and columns 1-7, skipping the border columns 0 and 8, give slots 10-16, 19-25,
     * 28-34 and 37-43, in that order.
     */
    private static int[] buildContentSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                slots.add(row * 9 + col);
            }
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }
}
