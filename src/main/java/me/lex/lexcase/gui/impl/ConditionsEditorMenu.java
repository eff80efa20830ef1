/*
 * Builds a 54-slot admin panel for the case-opening conditions: a master enable flag, a required
 * permission, a bypass permission and a deny message, all stored under case.conditions in the
 * plugin config. populate reads those keys fresh on every render, and handleClick routes each
 * editable slot either to an immediate toggle or to a text prompt from menuManager. Each save
 * writes the key, calls saveConfig, messages the player and calls refresh, so the next render
 * shows the stored value. The Back slot and every prompt callback carry the same backAction, so
 * the exit target survives repeated edits.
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

public final class ConditionsEditorMenu extends LexMenu {

    private final MenuManager menuManager;
    /**
     * Run by the Back slot and handed to every reopen of this editor, so the player always leaves
     * to the screen the caller chose.
     */
    private final Runnable backAction;

    public ConditionsEditorMenu(LexCasePlugin plugin, MenuManager menuManager, Runnable backAction) {
        super(plugin, plugin.tr("gui.titles.conditions-editor"), 54);
        this.menuManager = menuManager;
        this.backAction = backAction;
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        // Each default here matches the fallback used by the save methods, so a missing key shows
        // as disabled with the stock permissions and message.
        boolean enabled = plugin.getConfig().getBoolean("case.conditions.enabled", false);
        String permission = plugin.getConfig().getString("case.conditions.permission", "lexcase.case.use");
        String bypass = plugin.getConfig().getString("case.conditions.bypass-permission", "lexcase.admin");
        String denyMessage = plugin.getConfig().getString("case.conditions.deny-message", "&cYou do not meet the requirements to open this case.");

        setItem(inventory, 4, item(
                Material.BARRIER,
                tr("gui.conditions-editor.panel.title"),
                new String[]{
                        tr("gui.conditions-editor.panel.lore1"),
                        tr("gui.conditions-editor.panel.lore2", "{value}", enabled ? tr("gui.common.true") : tr("gui.common.false")),
                        tr("gui.conditions-editor.panel.lore3", "{value}", permission),
                        tr("gui.conditions-editor.panel.lore4", "{value}", bypass)
                }
        ));

        setItem(inventory, 10, item(
                enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                enabled ? tr("gui.conditions-editor.enabled.title") : tr("gui.conditions-editor.disabled.title"),
                new String[]{tr("gui.conditions-editor.toggle.lore1")}
        ));

        setItem(inventory, 12, item(
                Material.NAME_TAG,
                tr("gui.conditions-editor.permission.title"),
                new String[]{
                        tr("gui.conditions-editor.permission.lore1", "{value}", permission),
                        tr("gui.conditions-editor.permission.lore2")
                }
        ));

        setItem(inventory, 14, item(
                Material.SHIELD,
                tr("gui.conditions-editor.bypass.title"),
                new String[]{
                        tr("gui.conditions-editor.bypass.lore1", "{value}", bypass),
                        tr("gui.conditions-editor.bypass.lore2")
                }
        ));

        // The deny message is colour-translated and then stripped, so the lore shows plain text
        // and not raw colour codes.
        setItem(inventory, 16, item(
                Material.PAPER,
                tr("gui.conditions-editor.message.title"),
                new String[]{
                        tr("gui.conditions-editor.message.lore1", "{value}", TextUtil.stripColor(TextUtil.color(denyMessage))),
                        tr("gui.conditions-editor.message.lore2")
                }
        ));

        setItem(inventory, 22, item(
                Material.BOOK,
                tr("gui.conditions-editor.flow.title"),
                new String[]{
                        tr("gui.conditions-editor.flow.lore1")
                }
        ));

        setItem(inventory, 49, item(Material.BARRIER, tr("gui.common.back"), new String[]{tr("gui.common.back.lore")}));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        switch (slot) {
            case 10 -> toggleEnabled(player);
            // The first callback saves the typed text; the second only reopens this editor with
            // the same backAction, leaving the stored permission untouched.
            case 12 -> menuManager.promptService().promptText(player, plugin.tr("messages.prompt-enter-permission") + " &7(required permission)", input -> savePermission(player, "case.conditions.permission", input, "lexcase.case.use"), () -> menuManager.openConditionsEditorMenu(player, backAction));
            case 14 -> menuManager.promptService().promptText(player, plugin.tr("messages.prompt-enter-permission") + " &7(bypass permission)", input -> savePermission(player, "case.conditions.bypass-permission", input, "lexcase.admin"), () -> menuManager.openConditionsEditorMenu(player, backAction));
            case 16 -> menuManager.promptService().promptText(player, plugin.tr("messages.prompt-enter-text") + " &7(deny message)", input -> saveMessage(player, input), () -> menuManager.openConditionsEditorMenu(player, backAction));
            case 49 -> backAction.run();
            default -> {
            }
        }
    }

    private void toggleEnabled(Player player) {
        // Reads the current flag (false when the key is absent) and negates it, so a missing key
        // becomes true on the first click.
        boolean enabled = !plugin.getConfig().getBoolean("case.conditions.enabled", false);
        plugin.getConfig().set("case.conditions.enabled", enabled);
        plugin.saveConfig();
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &aCondition system " + (enabled ? "enabled" : "disabled") + ".");
        // populate reads the config again, so the dye colour and title follow the saved flag.
        refresh(player);
    }

    private void savePermission(Player player, String path, String input, String fallback) {
        // Null input is treated as empty and whitespace is trimmed, so blank input stores the
        // fallback permission rather than an empty node.
        String value = input == null ? "" : input.trim();
        if (value.isBlank()) {
            value = fallback;
        }
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &aCondition updated.");
        refresh(player);
    }

    private void saveMessage(Player player, String input) {
        // Unlike permissions, the message is stored untrimmed; only null or all-whitespace input
        // falls back to the default text.
        String value = input == null || input.isBlank() ? "&cYou do not meet the requirements to open this case." : input;
        plugin.getConfig().set("case.conditions.deny-message", value);
        plugin.saveConfig();
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &aCondition updated.");
        refresh(player);
    }
}
