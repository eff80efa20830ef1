/*
 * Builds a six-row admin chest that shows one snapshot of plugin statistics and sends clicks on
 * its tool buttons to other admin menus. populate asks the AdminToolService for a single
 * AdminStatistics object on each build and writes its figures into item lore, formatting them
 * through signed, yesNo and formatBytes. handleClick switches on fixed slot numbers, so those
 * numbers must match the slots populate uses. The backAction given at construction is run by the
 * back button and passed unchanged to every submenu opened from here.
 */
package me.lex.lexcase.gui.impl;

import java.util.Locale;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.AdminStatistics;
import me.lex.lexcase.core.AdminToolService;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class AdminDashboardMenu extends LexMenu {

    private final MenuManager menuManager;
    private final AdminToolService tools;
    /**
     * Never replaced after construction, so every submenu opened from this instance receives the
     * same callback.
     */
    private final Runnable backAction;

    public AdminDashboardMenu(LexCasePlugin plugin,
                              MenuManager menuManager,
                              AdminToolService tools,
                              Runnable backAction) {
        // The title is translated once, at construction. With 54 slots there are six rows of nine,
        // so row 0 is the top row and row 5 is the bottom row.
        super(plugin, plugin.tr("gui.titles.dashboard"), 54);

        this.menuManager = menuManager;
        this.tools = tools;
        this.backAction = backAction;
    }

    @Override
    protected void populate(Inventory inventory) {
        // Rows are filled before the buttons are placed, so the buttons set later at 4, 45 and 49
        // take the place of filler in those rows.
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        // Figures are read once per populate call and stay fixed until the menu is rebuilt, which
        // the refresh and reload buttons trigger through refresh.
        AdminStatistics stats = tools.collectStatistics();

        setItem(inventory, 4, item(
                Material.BEACON,
                tr("gui.dashboard.title"),
                tr("gui.dashboard.lore1"),
                tr("gui.dashboard.lore2")
        ));

        // Slots 4 through 28 are display only. handleClick has no case for them, so clicks on them
        // fall into the empty default.
        setItem(inventory, 10, item(
                Material.CHEST,
                tr("gui.dashboard.cases.title"),
                tr("gui.dashboard.cases.lore1", "{count}", String.valueOf(stats.caseCount())),
                tr("gui.dashboard.cases.lore2", "{count}", String.valueOf(stats.activeSessionCount()))
        ));

        setItem(inventory, 12, item(
                Material.NETHER_STAR,
                tr("gui.dashboard.rarities.title"),
                tr("gui.dashboard.rarities.lore1", "{count}", String.valueOf(stats.rarityCount())),
                tr("gui.dashboard.rarities.lore2", "{count}", String.valueOf(stats.rewardCount()))
        ));

        setItem(inventory, 14, item(
                Material.DIAMOND,
                tr("gui.dashboard.keys.title"),
                tr("gui.dashboard.keys.lore1", "{count}", String.valueOf(stats.keyHolderCount())),
                tr("gui.dashboard.keys.lore2", "{count}", String.valueOf(stats.totalKeys()))
        ));

        setItem(inventory, 16, item(
                Material.EXPERIENCE_BOTTLE,
                tr("gui.dashboard.luck.title"),
                tr("gui.dashboard.luck.lore1", "{count}", String.valueOf(stats.luckProfileCount())),
                tr("gui.dashboard.luck.lore2", "{value}", signed(stats.totalBalance())),
                tr("gui.dashboard.luck.lore3", "{value}", signed(stats.totalRareBonus())),
                tr("gui.dashboard.luck.lore4", "{value}", signed(stats.totalTierDebt()))
        ));

        setItem(inventory, 28, item(
                Material.PAPER,
                tr("gui.dashboard.health.title"),
                tr("gui.dashboard.health.lore1", "{value}", yesNo(stats.caseSystemOperational())),
                tr("gui.dashboard.health.lore2", "{value}", formatBytes(stats.configBytes())),
                tr("gui.dashboard.health.lore3", "{value}", formatBytes(stats.keysBytes())),
                tr("gui.dashboard.health.lore4", "{value}", formatBytes(stats.luckBytes())),
                tr("gui.dashboard.health.lore5")
        ));

        // Slots 30, 32, 34 and 36 are the only ones besides 45 and 49 that handleClick acts on.
        setItem(inventory, 30, item(
                Material.REDSTONE,
                tr("gui.dashboard.testmode.title"),
                tr("gui.dashboard.testmode.lore1"),
                tr("gui.dashboard.testmode.lore2")
        ));

        setItem(inventory, 32, item(
                Material.KNOWLEDGE_BOOK,
                tr("gui.dashboard.data-tools.title"),
                tr("gui.dashboard.data-tools.lore1"),
                tr("gui.dashboard.data-tools.lore2")
        ));

        setItem(inventory, 34, item(
                Material.CHEST_MINECART,
                tr("gui.dashboard.backups.title"),
                tr("gui.dashboard.backups.lore1"),
                tr("gui.dashboard.backups.lore2")
        ));

        setItem(inventory, 36, item(
                Material.ANVIL,
                tr("gui.dashboard.reload.title"),
                tr("gui.dashboard.reload.lore1"),
                tr("gui.dashboard.reload.lore2")
        ));

        setItem(inventory, 45, item(
                Material.ENDER_EYE,
                tr("gui.dashboard.refresh.title"),
                tr("gui.dashboard.refresh.lore")
        ));

        setItem(inventory, 49, item(
                Material.BARRIER,
                tr("gui.common.back"),
                tr("gui.common.back.lore")
        ));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        // Slot numbers here must stay in step with populate. Moving a button there without
        // changing its case here leaves the button dead.
        switch (slot) {
            case 30 -> menuManager.openTestModeMenu(player, backAction);
            case 32 -> menuManager.openDataToolsMenu(player, backAction);
            case 34 -> menuManager.openBackupRestoreMenu(player, backAction);
            case 36 -> {
                // Data is reloaded before refresh, so the rebuilt dashboard collects statistics
                // from the reloaded state.
                plugin.reloadPluginData();
                TextUtil.send(player, tr("gui.messages.reloaded"));
                refresh(player);
            }
            // Rebuilds the menu and so takes a new statistics snapshot, without reloading plugin
            // data.
            case 45 -> refresh(player);
            case 49 -> backAction.run();
            default -> {
            }
        }
    }

    /**
     * Only non-negative values get a prefix, because negative numbers already carry "-". For
     * example, 0 becomes "+0", 12 becomes "+12" and -7 becomes "-7".
     */
    private String signed(int value) {
        return (value >= 0 ? "+" : "") + value;
    }

    /**
     * Returns translated text, so the wording follows the language files.
     */
    private String yesNo(boolean value) {
        return tr(value ? "gui.common.yes" : "gui.common.no");
    }

    /**
     * Uses 1024-based steps. 1000 stays "1000" bytes, 1536 becomes 1.5 KB, and 5,242,880 is 5120
     * KB, which becomes 5.00 MB. Anything below 1024, including a negative value, takes the bytes
     * branch. No unit above MB exists, so 2 GiB shows as 2048.00 MB.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return tr("gui.common.bytes", "{value}", String.valueOf(bytes));
        }

        double kb = bytes / 1024.0;

        if (kb < 1024.0) {
            // Locale.ROOT keeps the decimal separator a dot whatever the server's default locale
            // is.
            return tr("gui.common.kb", "{value}", String.format(Locale.ROOT, "%.1f", kb));
        }

        double mb = kb / 1024.0;

        return tr("gui.common.mb", "{value}", String.format(Locale.ROOT, "%.2f", mb));
    }
}
