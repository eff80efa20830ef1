/*
 * Lists backup archives from AdminToolService as a paged, optionally filtered set of chest items,
 * and lets an admin create a backup or restore one after confirming. Each instance is fixed to one
 * page number and one normalized search query. Paging, searching and clearing the filter all open
 * a new instance through MenuManager instead of changing this one. Both populate and handleClick
 * read the listing again through visibleBackups and clamp the page against it, so a clicked slot
 * is mapped to a file using the listing at click time. A plain click prints a backup's path, and a
 * shift-click opens a confirm menu whose accept action restores it.
 */
package me.lex.lexcase.gui.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.AdminToolService;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class BackupRestoreMenu extends LexMenu {

    /**
     * Page size everywhere is CONTENT_SLOTS.length, which is 21 (three rows of seven, below the
     * buttons of row 1), so each page shows at most 21 backups.
     */
    private static final int[] CONTENT_SLOTS = buildContentSlots();

    private final MenuManager menuManager;
    private final AdminToolService tools;
    private final Runnable backAction;
    /**
     * Bounded below by the constructor but not above, since the backup count is unknown until the
     * list is read. Every use clamps it to the last existing page.
     */
    private final int page;
    /**
     * Already trimmed and lower-cased. An empty or blank value means no filter.
     */
    private final String query;

    public BackupRestoreMenu(LexCasePlugin plugin,
                             MenuManager menuManager,
                             AdminToolService tools,
                             Runnable backAction) {
        // Opens on the first page with no filter.
        this(plugin, menuManager, tools, backAction, 0, "");
    }

    public BackupRestoreMenu(LexCasePlugin plugin,
                             MenuManager menuManager,
                             AdminToolService tools,
                             Runnable backAction,
                             int page) {
        this(plugin, menuManager, tools, backAction, page, "");
    }

    public BackupRestoreMenu(LexCasePlugin plugin,
                             MenuManager menuManager,
                             AdminToolService tools,
                             Runnable backAction,
                             int page,
                             String query) {
        super(plugin, plugin.tr("gui.titles.backup-restore"), 54);

        this.menuManager = menuManager;
        this.tools = tools;
        this.backAction = backAction;
        // A negative page becomes 0. A page past the end is clamped later, against the current
        // backup count.
        this.page = Math.max(0, page);
        // Lower-casing here lets visibleBackups match case-insensitively against lower-cased
        // paths. A null query becomes "".
        this.query = normalize(query);
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        List<Path> backups;
        // A listing failure is shown as an empty list instead of aborting the build, so the panel
        // reports 0 and the empty placeholder appears.
        try {
            backups = visibleBackups();
        } catch (Exception ex) {
            backups = List.of();
        }

        // Ceiling division with a minimum of one page. 0 backups give max(1, 20/21 = 0) = 1 page,
        // 21 give 41/21 = 1, and 22 give 42/21 = 2.
        int totalPages = Math.max(1, (backups.size() + CONTENT_SLOTS.length - 1) / CONTENT_SLOTS.length);
        // Protects against a stored page that no longer exists, for example page 5 when backups
        // have dropped to two pages. It then shows page index 1.
        int safePage = Math.min(page, totalPages - 1);
        int start = safePage * CONTENT_SLOTS.length;
        // With 22 backups on page index 1, start is 21 and end is 22, so exactly one item is
        // drawn.
        int end = Math.min(start + CONTENT_SLOTS.length, backups.size());

        setItem(inventory, 4, item(
                Material.CHEST_MINECART,
                tr("gui.backup-restore.panel.title"),
                tr("gui.backup-restore.panel.lore1"),
                tr("gui.backup-restore.panel.lore2", "{count}", String.valueOf(backups.size())),
                tr("gui.backup-restore.panel.lore3",
                        "{current}", String.valueOf(safePage + 1),
                        "{total}", String.valueOf(totalPages)),
                query.isBlank()
                        ? tr("gui.backup-restore.filter.none")
                        : tr("gui.backup-restore.filter.active", "{query}", query)
        ));

        setItem(inventory, 10, item(
                Material.ANVIL,
                tr("gui.backup-restore.create-backup.title"),
                tr("gui.backup-restore.create-backup.lore1")
        ));

        setItem(inventory, 12, item(
                Material.ENDER_CHEST,
                tr("gui.backup-restore.open-data-tools.title"),
                tr("gui.backup-restore.open-data-tools.lore1")
        ));

        setItem(inventory, 14, item(
                Material.BOOK,
                tr("gui.backup-restore.restore-flow.title"),
                tr("gui.backup-restore.restore-flow.lore1"),
                tr("gui.backup-restore.restore-flow.lore2")
        ));

        setItem(inventory, 16, item(
                Material.NAME_TAG,
                tr("gui.backup-restore.search.title"),
                query.isBlank()
                        ? tr("gui.backup-restore.search.lore1")
                        : tr("gui.backup-restore.filter.active", "{query}", query),
                tr("gui.backup-restore.search.lore2")
        ));

        // Always drawn, only its wording changes. A click still reopens page 0 with no filter even
        // when no filter is set.
        setItem(inventory, 18, item(
                Material.BARRIER,
                query.isBlank()
                        ? tr("gui.common.clear-filter.disabled")
                        : tr("gui.common.clear-filter.enabled"),
                query.isBlank()
                        ? tr("gui.common.clear-filter.lore.disabled")
                        : tr("gui.common.clear-filter.lore.enabled")
        ));

        if (backups.isEmpty()) {
            // Slot 22 is also a position in CONTENT_SLOTS, but with an empty list any index
            // computed for it is out of range, so clicking it does nothing.
            setItem(inventory, 22, item(
                    Material.BARRIER,
                    tr("gui.backup-restore.empty.title"),
                    query.isBlank()
                            ? tr("gui.backup-restore.empty.lore1")
                            : tr("gui.backup-restore.empty.lore2"),
                    query.isBlank()
                            ? ""
                            : tr("gui.backup-restore.empty.search", "{query}", query)
            ));
        } else {
            // i is the absolute index in the filtered list and contentIndex is the position on the
            // page. Both bounds are checked. Because backupItem receives i, numbering continues
            // across pages, so page 2 starts at 22.
            for (int i = start, contentIndex = 0; i < end && contentIndex < CONTENT_SLOTS.length; i++, contentIndex++) {
                Path backup = backups.get(i);
                setItem(inventory, CONTENT_SLOTS[contentIndex], backupItem(i, backup));
            }
        }

        // The arrow is drawn on every page. handleClick checks the page again before moving.
        setItem(inventory, 45, item(
                Material.ARROW,
                safePage > 0
                        ? tr("gui.common.previous-page.enabled")
                        : tr("gui.common.previous-page.disabled"),
                safePage > 0
                        ? tr("gui.common.previous-page.lore.enabled")
                        : tr("gui.common.previous-page.lore.disabled")
        ));

        setItem(inventory, 49, item(
                Material.BARRIER,
                tr("gui.common.back"),
                tr("gui.common.back.lore")
        ));

        setItem(inventory, 53, item(
                Material.ARROW,
                safePage + 1 < totalPages
                        ? tr("gui.common.next-page.enabled")
                        : tr("gui.common.next-page.disabled"),
                safePage + 1 < totalPages
                        ? tr("gui.common.next-page.lore.enabled")
                        : tr("gui.common.next-page.lore.disabled")
        ));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        // Refreshes even after a failed attempt, so a newly created archive appears in the list
        // straight away.
        if (slot == 10) {
            createBackup(player);
            refresh(player);
            return;
        }

        if (slot == 12) {
            // Passes on this menu's backAction, so the data tools menu gets the same way back.
            menuManager.openDataToolsMenu(player, backAction);
            return;
        }

        if (slot == 16) {
            // Accepted input opens page 0 of a new instance, whose constructor normalizes the
            // text. Cancelling reopens the current page and query.
            menuManager.promptService().promptText(
                    player,
                    plugin.tr("messages.prompt-enter-text") + " " + tr("gui.backup-restore.search.prompt-suffix"),
                    input -> menuManager.openBackupRestoreMenu(player, backAction, 0, input),
                    () -> menuManager.openBackupRestoreMenu(player, backAction, page, query)
            );
            return;
        }

        if (slot == 18) {
            menuManager.openBackupRestoreMenu(player, backAction, 0, "");
            return;
        }

        if (slot == 45) {
            // Uses a fresh count and not the list drawn earlier. If listing fails, safeBackupCount
            // gives 0, which allows only one page, so the arrow does nothing.
            int totalPages = Math.max(1, (safeBackupCount() + CONTENT_SLOTS.length - 1) / CONTENT_SLOTS.length);
            int safePage = Math.min(page, totalPages - 1);
            if (safePage > 0) {
                menuManager.openBackupRestoreMenu(player, backAction, safePage - 1, query);
            }
            return;
        }

        if (slot == 53) {
            int totalPages = Math.max(1, (safeBackupCount() + CONTENT_SLOTS.length - 1) / CONTENT_SLOTS.length);
            int safePage = Math.min(page, totalPages - 1);
            // Moves only when a later page exists under the current count, so clicking past the
            // end is ignored.
            if (safePage + 1 < totalPages) {
                menuManager.openBackupRestoreMenu(player, backAction, safePage + 1, query);
            }
            return;
        }

        if (slot == 49) {
            backAction.run();
            return;
        }

        // Any slot not handled above is treated as a possible backup position, and the listing is
        // read again to map it.
        List<Path> backups;
        try {
            backups = visibleBackups();
        } catch (Exception ex) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not load backups.");
            return;
        }

        int totalPages = Math.max(1, (backups.size() + CONTENT_SLOTS.length - 1) / CONTENT_SLOTS.length);
        int safePage = Math.min(page, totalPages - 1);
        // For example, on page index 1, slot 29 (row 3, column 2) is position 8 in CONTENT_SLOTS,
        // giving index 21 + 8 = 29.
        int index = slotToIndex(slot, safePage * CONTENT_SLOTS.length);

        // Slots outside CONTENT_SLOTS return -1, and positions past the end of a partial last page
        // exceed the size, so both are ignored.
        if (index >= 0 && index < backups.size()) {
            Path backup = backups.get(index);
            // Only shift-clicks start a restore. Any other click type just prints information.
            if (clickType.isShiftClick()) {
                confirmRestore(player, backup);
            } else {
                showBackupInfo(player, backup);
            }
        }
    }

    private void confirmRestore(Player player, Path backup) {
        menuManager.openConfirmMenu(
                player,
                plugin.tr("gui.titles.confirm"),
                List.of(
                        tr("gui.backup-restore.confirm-restore.lore1"),
                        tr("gui.backup-restore.confirm-restore.lore2", "{file}", backup.toAbsolutePath().getFileName().toString()),
                        tr("gui.backup-restore.confirm-restore.lore3")
                ),
                () -> restoreBackup(player, backup),
                () -> menuManager.openBackupRestoreMenu(player, backAction, page, query)
        );
    }

    private void createBackup(Player player) {
        try {
            // Any exception is reported to the player with its message and not rethrown, so
            // handleClick's refresh still runs.
            Path archive = tools.createBackupArchive();
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aBackup created: &f" + archive.toAbsolutePath());
        } catch (Exception ex) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not create backup: &f" + ex.getMessage());
        }
    }

    private void restoreBackup(Player player, Path backup) {
        try {
            // The archive is restored before the reload, so the reload reads the restored files.
            // An exception from either step is reported as a restore failure.
            tools.restoreArchive(backup);
            plugin.reloadPluginData();
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aBackup restored: &f" + backup.toAbsolutePath());
            // Success leads to the main menu. Failure reopens this list at the same page and
            // query.
            menuManager.openMainMenu(player);
        } catch (Exception ex) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not restore backup: &f" + ex.getMessage());
            menuManager.openBackupRestoreMenu(player, backAction, page, query);
        }
    }

    private void showBackupInfo(Player player, Path backup) {
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &7Backup: &f" + backup.toAbsolutePath());
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &7Left-click: info only | Shift-click: restore");
    }

    /**
     * Failure counts as zero backups, which the paging arithmetic turns into a single page.
     */
    private int safeBackupCount() {
        try {
            return visibleBackups().size();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Linear scan over the 21 positions. Returns -1 for slots outside the content area.
     */
    private int slotToIndex(int slot, int startIndex) {
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                return startIndex + i;
            }
        }
        return -1;
    }

    /**
     * The size is shown as a raw byte count, and stays 0 if Files.size throws.
     */
    private ItemStack backupItem(int index, Path backup) {
        String name = backup.toAbsolutePath().toString();
        long size = 0L;

        try {
            size = Files.size(backup);
        } catch (Exception ignored) {
        }

        return item(
                Material.CHEST,
                tr("gui.backup-restore.item.title", "{index}", String.valueOf(index + 1)),
                tr("gui.backup-restore.item.lore1", "{name}", name),
                tr("gui.backup-restore.item.lore2", "{value}", String.valueOf(size)),
                tr("gui.backup-restore.item.lore3")
        );
    }

    /**
     * With a blank query, the tool's list is returned as it is. Otherwise the original order is
     * kept, and a backup matches when its lower-cased absolute path contains the query. Directory
     * names count too, so a query matching a parent folder matches every backup inside it.
     */
    private List<Path> visibleBackups() throws IOException {
        List<Path> backups = tools.listBackups();

        if (query.isBlank()) {
            return backups;
        }

        List<Path> filtered = new ArrayList<>();
        for (Path backup : backups) {
            String haystack = backup.toAbsolutePath().toString().toLowerCase(Locale.ROOT);
            if (haystack.contains(query)) {
                filtered.add(backup);
            }
        }
        return filtered;
    }

    private String normalize(String input) {
        // Trims and lower-cases so stored queries compare with lower-cased paths. For example, "
        // Daily " becomes "daily".
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }

    // Inner 7x3 grid of the chest: rows 2-4, columns 1-7; row 1 holds the buttons.
    private static int[] buildContentSlots() {
        // slot = row * 9 + col, so row 2, column 1 gives 19 and row 4, column 7 gives 43, leaving
        // out columns 0 and 8 of each row.
        List<Integer> slots = new ArrayList<>();
        for (int row = 2; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                slots.add(row * 9 + col);
            }
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }
}
