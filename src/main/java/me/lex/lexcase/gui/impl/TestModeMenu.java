/*
 * Lists case setups in pages of 28, filtered by an optional search query, and rolls preview
 * rewards for a chosen case. Page and query are fixed for each instance. Paging, searching and
 * clearing all open a fresh menu through MenuManager, carrying backAction along unchanged.
 * populate and handleClick each rebuild the filtered index list and clamp the page the same way,
 * so a click resolves against the layout that was drawn as long as the setups have not changed in
 * between. Visible entries are indices into the full setup list, and these feed getSetup and the
 * item titles. A preview tallies rarities and prints each rolled reward to chat.
 */
package me.lex.lexcase.gui.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.CaseSetup;
import me.lex.lexcase.core.RolledReward;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.FacingUtil;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class TestModeMenu extends LexMenu {
    /**
     * Equals CONTENT_SLOTS.length (4 rows × 7 columns), so one page fills the content area
     * exactly.
     */
    private static final int PAGE_SIZE = 28;
    private static final int[] CONTENT_SLOTS = buildContentSlots();

    private final MenuManager menuManager;
    private final Runnable backAction;
    private final int page;
    private final String query;

    public TestModeMenu(LexCasePlugin plugin, MenuManager menuManager, Runnable backAction) {
        this(plugin, menuManager, backAction, 0, "");
    }

    public TestModeMenu(LexCasePlugin plugin, MenuManager menuManager, Runnable backAction, int page) {
        this(plugin, menuManager, backAction, page, "");
    }

    public TestModeMenu(LexCasePlugin plugin, MenuManager menuManager, Runnable backAction, int page, String query) {
        super(plugin, plugin.tr("gui.titles.test-mode"), 54);
        this.menuManager = menuManager;
        this.backAction = backAction;
        // Only the lower bound is clamped here; the upper bound depends on how many setups match
        // and is applied per draw and click.
        this.page = Math.max(0, page);
        // A null query becomes "", which means no filter.
        this.query = normalize(query);
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        List<Integer> visible = visibleIndices();
        // Ceiling division with a minimum of one page: 0 matches gives 1 page, 28 gives 1, and 29
        // gives 2.
        int totalPages = Math.max(1, (visible.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // A page past the end shows the last page instead, for example page 5 with 2 pages shows
        // page index 1.
        int safePage = Math.min(page, totalPages - 1);
        int start = safePage * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, visible.size());

        setItem(inventory, 4, item(Material.REDSTONE, tr("gui.test-mode.panel.title"), new String[]{
                tr("gui.test-mode.panel.lore1"),
                tr("gui.test-mode.panel.lore2"),
                tr("gui.test-mode.panel.lore3"),
                tr("gui.test-mode.panel.lore4", "{current}", String.valueOf(safePage + 1), "{total}", String.valueOf(totalPages)),
                query.isBlank() ? tr("gui.test-mode.filter.none") : tr("gui.test-mode.filter.active", "{query}", query)
        }));

        if (visible.isEmpty()) {
            setItem(inventory, 22, item(Material.BARRIER, tr("gui.test-mode.empty.title"), new String[]{
                    query.isBlank() ? tr("gui.test-mode.empty.lore1") : tr("gui.test-mode.empty.lore2"),
                    query.isBlank() ? "" : tr("gui.test-mode.empty.search", "{query}", query)
            }));
        } else {
            for (int i = start, contentIndex = 0; i < end && contentIndex < CONTENT_SLOTS.length; i++, contentIndex++) {
                // actualIndex points into the full setup list, so a case keeps the same number in
                // its title whatever the filter.
                int actualIndex = visible.get(i);
                setItem(inventory, CONTENT_SLOTS[contentIndex], caseItem(actualIndex, menuManager.getSetup(actualIndex)));
            }
        }

        // The disabled look is cosmetic; handleClick applies the same safePage check before
        // paging.
        setItem(inventory, 45, item(Material.ARROW, safePage > 0 ? tr("gui.common.previous-page.enabled") : tr("gui.common.previous-page.disabled"), new String[]{
                safePage > 0 ? tr("gui.common.previous-page.lore.enabled") : tr("gui.common.previous-page.lore.disabled")
        }));
        setItem(inventory, 46, item(Material.NAME_TAG, tr("gui.common.search"), new String[]{
                query.isBlank() ? tr("gui.test-mode.search.lore1") : tr("gui.test-mode.filter.active", "{query}", query),
                tr("gui.test-mode.search.lore2")
        }));
        setItem(inventory, 47, item(Material.BARRIER, query.isBlank() ? tr("gui.common.clear-filter.disabled") : tr("gui.common.clear-filter.enabled"), new String[]{
                query.isBlank() ? tr("gui.common.clear-filter.lore.disabled") : tr("gui.common.clear-filter.lore.enabled")
        }));
        setItem(inventory, 49, item(Material.BARRIER, tr("gui.common.back"), new String[]{tr("gui.common.back.lore")}));
        setItem(inventory, 53, item(Material.ARROW, safePage + 1 < totalPages ? tr("gui.common.next-page.enabled") : tr("gui.common.next-page.disabled"), new String[]{
                safePage + 1 < totalPages ? tr("gui.common.next-page.lore.enabled") : tr("gui.common.next-page.lore.disabled")
        }));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        List<Integer> visible = visibleIndices();
        int totalPages = Math.max(1, (visible.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int safePage = Math.min(page, totalPages - 1);

        if (slot == 45) {
            if (safePage > 0) {
                // Paging is based on safePage, not page, so an out-of-range page never produces a
                // further out-of-range one.
                menuManager.openTestModeMenu(player, backAction, safePage - 1, query);
            }
            return;
        }

        if (slot == 53) {
            if (safePage + 1 < totalPages) {
                menuManager.openTestModeMenu(player, backAction, safePage + 1, query);
            }
            return;
        }

        if (slot == 46) {
            // Submitting opens page 0 with the raw input, which the constructor trims and
            // lowercases. Cancelling reopens the current page and query.
            menuManager.promptService().promptText(player,
                    plugin.tr("messages.prompt-enter-text") + " " + tr("gui.test-mode.search.prompt-suffix"),
                    input -> menuManager.openTestModeMenu(player, backAction, 0, input),
                    () -> menuManager.openTestModeMenu(player, backAction, page, query));
            return;
        }

        if (slot == 47) {
            // Clearing the filter also resets to the first page.
            menuManager.openTestModeMenu(player, backAction, 0, "");
            return;
        }

        if (slot == 49) {
            backAction.run();
            return;
        }

        int start = safePage * PAGE_SIZE;
        int index = slotToIndex(slot, start, visible);
        // slotToIndex returns -1 for controls, fillers and empty slots on a short last page; the
        // count check also rejects indices that fall outside the setup list.
        if (index < 0 || index >= menuManager.getSetupCount()) {
            return;
        }

        CaseSetup setup = menuManager.getSetup(index);
        // A missing setup triggers a refresh so the list redraws from current data.
        if (setup == null) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCase no longer exists.");
            refresh(player);
            return;
        }

        // Shift-click rolls ten previews instead of one.
        int runs = clickType.isShiftClick() ? 10 : 1;
        runPreview(player, setup, runs);
    }

    private void runPreview(Player player, CaseSetup setup, int runs) {
        // LinkedHashMap keeps rarities in the order they were first rolled, and raritySummary
        // lists them in that order.
        Map<String, Integer> rarityCounts = new LinkedHashMap<>();
        List<String> rewardLines = new ArrayList<>();

        for (int i = 0; i < runs; i++) {
            // Each roll calls previewReward with the player's UUID; the setup supplies only the id
            // and location for the heading.
            RolledReward rolled = menuManager.caseManager().previewReward(player.getUniqueId());
            String rarityId = rolled.rarity().id();
            rarityCounts.put(rarityId, rarityCounts.getOrDefault(rarityId, 0) + 1);
            // Colour codes are stripped before the line is wrapped in the message's own colours.
            rewardLines.add(TextUtil.stripColor(rolled.summaryLine()));
        }

        String caseId = setup.id() == null || setup.id().isBlank() ? "unknown" : setup.id();
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &aTest mode preview for &e" + caseId + "&a at &f" + locationText(setup));
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &7Runs: &f" + runs + " &7| &7Rarities: &f" + raritySummary(rarityCounts));

        // A single run prints one "Reward:" line; ten runs print one bullet line per roll.
        if (runs == 1) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &7Reward: &f" + rewardLines.get(0));
            return;
        }

        for (String line : rewardLines) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &7- &f" + line);
        }
    }

    private String raritySummary(Map<String, Integer> counts) {
        if (counts.isEmpty()) {
            // Only reachable with zero runs, which handleClick never passes, since it always uses
            // 1 or 10.
            return tr("gui.common.none");
        }

        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Produces text such as "common x7, rare x3".
            parts.add(entry.getKey() + " x" + entry.getValue());
        }
        return String.join(", ", parts);
    }

    private String locationText(CaseSetup setup) {
        // Any missing piece of the location makes the whole text "unknown" rather than partly
        // filled.
        if (setup == null || setup.location() == null || setup.location().getWorld() == null) {
            return "unknown";
        }
        // Block coordinates are joined as world@x,y,z, followed by the FacingUtil.format result in
        // parentheses.
        return setup.location().getWorld().getName()
                + "@" + setup.location().getBlockX()
                + "," + setup.location().getBlockY()
                + "," + setup.location().getBlockZ()
                + " (" + FacingUtil.format(setup.facing()) + ")";
    }

    // Maps a clicked slot on the current page to the index of the setup in the full list.
    private int slotToIndex(int slot, int startIndex, List<Integer> visible) {
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                // On page 1 the start is 28, so slot 10 (i = 0) gives visible position 28.
                int visibleIndex = startIndex + i;
                // Slots past the last match on a short page fall through to -1.
                if (visibleIndex >= 0 && visibleIndex < visible.size()) {
                    return visible.get(visibleIndex);
                }
            }
        }
        return -1;
    }

    private ItemStack caseItem(int index, CaseSetup setup) {
        String world = setup.worldName() == null || setup.worldName().isBlank() ? "unknown" : setup.worldName();
        // The title shows a one-based number: the setup at index 0 is labelled 1.
        return item(Material.CHEST, tr("gui.test-mode.case.title", "{index}", String.valueOf(index + 1)), new String[]{
                tr("gui.test-mode.case.id", "{id}", setup.id() == null || setup.id().isBlank() ? tr("gui.common.unknown") : setup.id()),
                tr("gui.test-mode.case.world", "{world}", world),
                tr("gui.test-mode.case.position", "{x}", String.valueOf(setup.x()), "{y}", String.valueOf(setup.y()), "{z}", String.valueOf(setup.z())),
                tr("gui.test-mode.case.facing", "{facing}", FacingUtil.format(setup.facing())),
                tr("gui.test-mode.case.left-click"),
                tr("gui.test-mode.case.shift-click")
        });
    }

    private List<Integer> visibleIndices() {
        List<Integer> indices = new ArrayList<>();
        List<CaseSetup> setups = menuManager.caseManager().getSetups();
        for (int i = 0; i < setups.size(); i++) {
            // The full-list index i is stored, not the position among matches.
            if (matches(setups.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    private boolean matches(CaseSetup setup) {
        // A blank query lets every setup through without building the haystack.
        if (query.isBlank()) {
            return true;
        }
        // The id, world name, x, y and z, and the lowercased facing are joined with spaces, so the
        // query can match any of them. The query itself is already lowercased by normalize.
        String haystack = String.join(" ",
                safe(setup.id()),
                safe(setup.worldName()),
                String.valueOf(setup.x()),
                String.valueOf(setup.y()),
                String.valueOf(setup.z()),
                String.valueOf(setup.facing()).toLowerCase(Locale.ROOT));
        return TextUtil.matchesQuery(haystack, query);
    }

    private String safe(String value) {
        // Null parts become empty so the joined haystack never contains the word "null".
        return value == null ? "" : value;
    }

    private String normalize(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }

    // Inner 7x4 area of the 6-row inventory, skipping the border columns and the top/bottom rows.
    private static int[] buildContentSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                // Produces the same slots as in RewardListMenu, from 10 through 43, skipping the
                // border columns.
                slots.add(row * 9 + col);
            }
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }
}
