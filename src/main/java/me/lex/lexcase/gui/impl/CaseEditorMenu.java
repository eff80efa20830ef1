/*
 * Builds a 54-slot editor for one saved case setup and routes its clicks to actions on that setup.
 * The setup is identified only by its position in the menu manager's setup list. Both populate and
 * handleClick look the setup up again by that index. If the index no longer resolves, only a
 * placeholder and a back button appear and every other click is ignored. Sub-editors get a
 * callback that reopens this editor at the same index. Actions that move, clone or delete go
 * through the case manager, then reopen this editor, a new editor or the case list depending on
 * the outcome.
 */
package me.lex.lexcase.gui.impl;

import java.util.List;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.CaseSetup;
import me.lex.lexcase.core.CaseSpaceCheckResult;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.FacingUtil;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.util.Vector;

public final class CaseEditorMenu extends LexMenu {

    private final MenuManager menuManager;
    /**
     * Zero-based position in the manager's setup list, shown to players as caseIndex + 1, so index
     * 0 displays as case 1. It is resolved to a setup again on every render and every click.
     */
    private final int caseIndex;

    public CaseEditorMenu(LexCasePlugin plugin, MenuManager menuManager, int caseIndex) {
        // Six rows of nine slots: row 0 (slots 0-8) and row 5 (slots 45-53) are decorative
        // fillers, and slot 49 in the bottom row is then overwritten with the back button.
        super(plugin, plugin.tr("gui.titles.case-editor"), 54);
        this.menuManager = menuManager;
        this.caseIndex = caseIndex;
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        CaseSetup setup = menuManager.getSetup(caseIndex);
        // A null setup means the index no longer resolves. Only the placeholder and back button
        // are drawn, matching handleClick, which then reacts to slot 49 alone.
        if (setup == null) {
            setItem(inventory, 22, item(Material.BARRIER, tr("gui.case-editor.empty.title"), new String[]{tr("gui.case-editor.empty.lore.no-longer-exists"), tr("gui.case-editor.empty.lore.use-back")}));
            setItem(inventory, 49, item(Material.BARRIER, tr("gui.common.back"), new String[]{tr("gui.common.back.lore")}));
            return;
        }

        // known turns null or blank values into the localized unknown label so the header
        // placeholders are never filled with null.
        String world = known(setup.worldName());
        String id = known(setup.id());

        setItem(inventory, 4, item(
                Material.WRITABLE_BOOK,
                tr("gui.case-editor.header.title"),
                tr("gui.case-editor.header.lore.index", "{index}", String.valueOf(caseIndex + 1)),
                tr("gui.case-editor.header.lore.id", "{id}", id),
                tr("gui.case-editor.header.lore.world", "{world}", world),
                tr("gui.case-editor.header.lore.position", "{x}", String.valueOf(setup.x()), "{y}", String.valueOf(setup.y()), "{z}", String.valueOf(setup.z())),
                tr("gui.case-editor.header.lore.facing", "{facing}", FacingUtil.format(setup.facing())),
                tr("gui.case-editor.header.lore.hint")
        ));

        // These slot numbers must stay in step with the switch in handleClick; moving an item
        // means changing both places.
        setItem(inventory, 10, item(Material.ENDER_PEARL, tr("gui.case-editor.teleport.title"), tr("gui.case-editor.teleport.lore1"), tr("gui.case-editor.teleport.lore2")));
        setItem(inventory, 12, item(Material.OAK_SIGN, tr("gui.case-editor.overwrite.title"), tr("gui.case-editor.overwrite.lore1"), tr("gui.case-editor.overwrite.lore2")));
        setItem(inventory, 14, item(Material.BEACON, tr("gui.case-editor.visual.title"), tr("gui.case-editor.visual.lore1"), tr("gui.case-editor.visual.lore2")));
        setItem(inventory, 16, item(Material.CHEST, tr("gui.case-editor.loot.title"), tr("gui.case-editor.loot.lore1"), tr("gui.case-editor.loot.lore2")));
        setItem(inventory, 18, item(Material.PAPER, tr("gui.case-editor.clone.title"), tr("gui.case-editor.clone.lore1"), tr("gui.case-editor.clone.lore2")));

        setItem(inventory, 28, item(Material.NETHER_STAR, tr("gui.case-editor.rarities.title"), tr("gui.case-editor.rarities.lore1")));
        setItem(inventory, 30, item(Material.COMPASS, tr("gui.case-editor.location.title"), tr("gui.case-editor.location.lore1")));
        setItem(inventory, 32, item(Material.PAPER, tr("gui.case-editor.conditions.title"), tr("gui.case-editor.conditions.lore1")));
        setItem(inventory, 34, item(Material.REDSTONE, tr("gui.case-editor.delete.title"), tr("gui.case-editor.delete.lore1"), tr("gui.case-editor.delete.lore2")));

        setItem(inventory, 49, item(Material.BARRIER, tr("gui.common.back"), tr("gui.common.back.lore")));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        CaseSetup setup = menuManager.getSetup(caseIndex);
        // Without a setup there is nothing to act on, so every slot except back is ignored, and
        // back goes to the first page of the case list.
        if (setup == null) {
            if (slot == 49) {
                menuManager.openCaseListMenu(player, 0);
            }
            return;
        }

        switch (slot) {
            case 10 -> teleportPreview(player, setup);
            case 12 -> overwriteFromHere(player, setup);
            // The back action builds a fresh editor for the same index instead of reusing this
            // instance, so the setup is re-read when the player returns.
            case 14 -> menuManager.openVisualEditorMenu(player, () -> menuManager.openCaseEditorMenu(player, caseIndex));
            case 16 -> menuManager.openLootTableEditorMenu(player, () -> menuManager.openCaseEditorMenu(player, caseIndex));
            case 18 -> cloneHere(player, setup);
            case 28 -> menuManager.openRarityEditorMenu(player, () -> menuManager.openCaseEditorMenu(player, caseIndex));
            // The location slot opens the placeholder menu using this editor's location title and
            // second lore line as its description.
            case 30 -> menuManager.openComingSoonMenu(player, tr("gui.case-editor.location.title"), tr("gui.case-editor.location.lore2"), () -> menuManager.openCaseEditorMenu(player, caseIndex));
            case 32 -> menuManager.openConditionsEditorMenu(player, () -> menuManager.openCaseEditorMenu(player, caseIndex));
            case 34 -> confirmDelete(player, setup);
            case 49 -> menuManager.openCaseListMenu(player, 0);
            default -> {
            }
        }
    }

    /**
     * Nothing is deleted here. The confirm screen's accept action calls deleteCase, and its cancel
     * action reopens this editor at the same index.
     */
    private void confirmDelete(Player player, CaseSetup setup) {
        List<String> details = List.of(
                tr("gui.case-editor.delete.details.id", "{id}", known(setup.id())),
                tr("gui.case-editor.delete.details.location", "{world}", known(setup.worldName()), "{x}", String.valueOf(setup.x()), "{y}", String.valueOf(setup.y()), "{z}", String.valueOf(setup.z())),
                tr("gui.case-editor.delete.details.note")
        );
        menuManager.openConfirmMenu(
                player,
                plugin.tr("gui.titles.confirm"),
                details,
                () -> deleteCase(player, setup),
                () -> menuManager.openCaseEditorMenu(player, caseIndex)
        );
    }

    private void deleteCase(Player player, CaseSetup setup) {
        // Deletion is keyed by the setup's stored location, not by caseIndex. A false result
        // leaves the player back in this editor with a failure message.
        boolean removed = menuManager.caseManager().deleteSetupAt(setup.location());
        if (removed) {
            player.sendMessage(TextUtil.color(plugin.tr("messages.case-removed")));
            menuManager.openCaseListMenu(player, 0);
        } else {
            player.sendMessage(TextUtil.color(plugin.tr("messages.case-remove-failed")));
            menuManager.openCaseEditorMenu(player, caseIndex);
        }
    }

    /**
     * A null location is reported with the world-not-found message, and the menu is neither
     * reopened nor closed.
     */
    private void teleportPreview(Player player, CaseSetup setup) {
        Location location = setup.location();
        if (location == null) {
            player.sendMessage(TextUtil.color(plugin.tr("messages.world-not-found")));
            return;
        }

        // The target is the centre of the block above the case. For example, a case at (10, 64,
        // -5) yields (10.5, 65.0, -4.5).
        Location preview = location.clone().add(0.5D, 1.0D, 0.5D);
        preview.setDirection(faceVector(setup.facing()));
        player.teleport(preview);
        player.sendMessage(TextUtil.color(plugin.tr("messages.case-teleported")));
    }

    /**
     * The player's current position becomes the case position. Their yaw is snapped to a block
     * face by FacingUtil, so the case faces where the player looks.
     */
    private void overwriteFromHere(Player player, CaseSetup setup) {
        Location current = player.getLocation();
        BlockFace face = FacingUtil.yawToFacing(current.getYaw());
        boolean updated = menuManager.caseManager().updateSetup(caseIndex, current, face);
        if (updated) {
            player.sendMessage(TextUtil.color(plugin.tr("messages.case-location-updated")));
            menuManager.openCaseEditorMenu(player, caseIndex);
        } else {
            player.sendMessage(TextUtil.color(plugin.tr("messages.case-update-failed")));
            // On failure the same instance is shown again rather than a new editor.
            open(player);
        }
    }

    private void cloneHere(Player player, CaseSetup setup) {
        Location current = player.getLocation();
        BlockFace face = FacingUtil.yawToFacing(current.getYaw());
        // A null result means the clone failed outright. A non-null result that is not clear lists
        // the blocked locations, and nothing is opened except this menu again.
        CaseSpaceCheckResult result = menuManager.caseManager().cloneSetup(caseIndex, current, face);
        if (result == null) {
            player.sendMessage(TextUtil.color("&8&l[&6LexCase&8&l] " + plugin.tr("messages.case-clone-failed")));
            open(player);
            return;
        }
        if (result.isClear()) {
            // The new setup is found by the same Location passed to cloneSetup. A negative index
            // falls back to the first page of the case list.
            int newIndex = menuManager.caseManager().getSetupIndex(current);
            player.sendMessage(TextUtil.color("&8&l[&6LexCase&8&l] " + plugin.tr("messages.case-cloned")));
            if (newIndex >= 0) {
                menuManager.openCaseEditorMenu(player, newIndex);
            } else {
                menuManager.openCaseListMenu(player, 0);
            }
        } else {
            player.sendMessage(TextUtil.color("&8&l[&6LexCase&8&l] " + plugin.tr("messages.case-space-occupied-setup", "{locations}", result.formatBlockedLocations())));
            open(player);
        }
    }

    /**
     * Maps the four horizontal faces to unit vectors on the x/z plane, where north is -z and east
     * is +x in Minecraft. Null and any other face fall back to north.
     */
    private Vector faceVector(BlockFace face) {
        return switch (face == null ? BlockFace.NORTH : face) {
            case NORTH -> new Vector(0, 0, -1);
            case SOUTH -> new Vector(0, 0, 1);
            case EAST -> new Vector(1, 0, 0);
            case WEST -> new Vector(-1, 0, 0);
            default -> new Vector(0, 0, -1);
        };
    }

    private String known(String value) {
        return value == null || value.isBlank() ? tr("gui.common.unknown") : value;
    }
}
