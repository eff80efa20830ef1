/*
 * Presents admin data tools for export, import, backup creation and a backup-restore browser,
 * delegating all file work to AdminToolService. Export and backup run at once and report the
 * archive path or the exception message in chat. Import is a chain: a text prompt gives a path,
 * resolveArchivePath checks it, and a ConfirmMenu asks for approval. Only then does importArchive
 * restore the archive and reload plugin data. backAction travels through every reopen so the exit
 * target is kept.
 */
package me.lex.lexcase.gui.impl;

import java.nio.file.Path;
import java.util.List;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.AdminToolService;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class DataToolsMenu extends LexMenu {

    private final MenuManager menuManager;
    private final AdminToolService tools;
    /**
     * Passed to the backup browser and to each reopen of this menu, so Back leads to the same
     * place after any round trip.
     */
    private final Runnable backAction;

    public DataToolsMenu(LexCasePlugin plugin, MenuManager menuManager, AdminToolService tools, Runnable backAction) {
        super(plugin, plugin.tr("gui.titles.data-tools"), 54);
        this.menuManager = menuManager;
        this.tools = tools;
        this.backAction = backAction;
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        setItem(inventory, 4, item(
                Material.KNOWLEDGE_BOOK,
                tr("gui.data-tools.panel.title"),
                new String[]{
                        tr("gui.data-tools.panel.lore1"),
                        tr("gui.data-tools.panel.lore2")
                }
        ));

        setItem(inventory, 10, item(
                Material.PAPER,
                tr("gui.data-tools.export.title"),
                new String[]{
                        tr("gui.data-tools.export.lore1"),
                        tr("gui.data-tools.export.lore2")
                }
        ));

        setItem(inventory, 12, item(
                Material.ENDER_CHEST,
                tr("gui.data-tools.import.title"),
                new String[]{
                        tr("gui.data-tools.import.lore1"),
                        tr("gui.data-tools.import.lore2")
                }
        ));

        setItem(inventory, 14, item(
                Material.CHEST_MINECART,
                tr("gui.data-tools.backups.title"),
                new String[]{
                        tr("gui.data-tools.backups.lore1")
                }
        ));

        setItem(inventory, 16, item(
                Material.ANVIL,
                tr("gui.data-tools.backup.title"),
                new String[]{
                        tr("gui.data-tools.backup.lore1"),
                        tr("gui.data-tools.backup.lore2")
                }
        ));

        setItem(inventory, 22, item(
                Material.BOOK,
                tr("gui.data-tools.includes.title"),
                new String[]{
                        tr("gui.data-tools.includes.lore1"),
                        tr("gui.data-tools.includes.lore2"),
                        tr("gui.data-tools.includes.lore3"),
                        tr("gui.data-tools.includes.lore4")
                }
        ));

        setItem(inventory, 49, item(Material.BARRIER, tr("gui.common.back"), new String[]{tr("gui.common.back.lore")}));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        // Only slots 10, 12, 14, 16 and 49 act; clicks on filler or info items fall through to the
        // empty default.
        switch (slot) {
            case 10 -> createExport(player);
            case 12 -> promptImport(player);
            case 14 -> menuManager.openBackupRestoreMenu(player, backAction);
            case 16 -> createBackup(player);
            case 49 -> backAction.run();
            default -> {
            }
        }
    }

    private void createExport(Player player) {
        // Any exception is caught and only its message is shown. The menu is not reopened or
        // refreshed, and the player stays on this screen.
        try {
            var archive = tools.createExportArchive();
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aExport created: &f" + archive.toAbsolutePath());
        } catch (Exception ex) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not create export: &f" + ex.getMessage());
        }
    }

    private void createBackup(Player player) {
        try {
            var archive = tools.createBackupArchive();
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aBackup created: &f" + archive.toAbsolutePath());
        } catch (Exception ex) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not create backup: &f" + ex.getMessage());
        }
    }

    /**
     * The prompt's second callback reopens this menu, so backing out of the prompt returns here
     * with the same backAction.
     */
    private void promptImport(Player player) {
        menuManager.promptService().promptText(
                player,
                plugin.tr("messages.prompt-enter-text") + " " + tr("gui.data-tools.import.prompt-suffix"),
                input -> confirmImport(player, input),
                () -> menuManager.openDataToolsMenu(player, backAction)
        );
    }

    private void confirmImport(Player player, String input) {
        try {
            Path archive = tools.resolveArchivePath(input);
            // A null result means the typed path did not resolve. The player gets a chat message
            // and no menu is reopened.
            if (archive == null) {
                TextUtil.send(player, "&8&l[&6LexCase&8&l] &cArchive not found.");
                return;
            }
            // The detail line shows only the last name component of the absolute path, not the
            // full directory. The confirm action runs through ConfirmMenu after the inventory
            // closes.
            menuManager.openConfirmMenu(
                    player,
                    plugin.tr("gui.titles.confirm"),
                    List.of(
                            tr("gui.data-tools.confirm-import.lore1"),
                            tr("gui.data-tools.confirm-import.lore2", "{file}", archive.toAbsolutePath().getFileName().toString()),
                            tr("gui.data-tools.confirm-import.lore3")
                    ),
                    () -> importArchive(player, archive),
                    () -> menuManager.openDataToolsMenu(player, backAction)
            );
        } catch (Exception ex) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not prepare import: &f" + ex.getMessage());
        }
    }

    /**
     * Plugin data is reloaded only after a successful restore, so in-memory state matches the
     * restored files before the main menu opens.
     */
    private void importArchive(Player player, Path archive) {
        try {
            tools.restoreArchive(archive);
            plugin.reloadPluginData();
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aSnapshot imported successfully.");
            menuManager.openMainMenu(player);
        } catch (Exception ex) {
            // On failure the player returns to this menu, not the main menu, so they can try
            // another archive.
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not import snapshot: &f" + ex.getMessage());
            menuManager.openDataToolsMenu(player, backAction);
        }
    }
}
