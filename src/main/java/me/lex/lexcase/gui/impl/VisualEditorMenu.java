/*
 * Builds a six-row inventory menu that edits the case display settings kept in the plugin config:
 * two hologram heights, the case item text offset, the maximum number of opened chests, and two
 * hologram texts. populate lays out one row per setting as a minus button, a value button and a
 * plus button, and labels them with the values read from config at draw time. handleClick maps
 * each slot to a fixed step change or to a chat prompt from promptService. Every change writes
 * config, calls caseManager().refreshVisualSettings() and then refresh(player), so both the live
 * visuals and the menu show the new value.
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

public final class VisualEditorMenu extends LexMenu {

    private final MenuManager menuManager;
    /**
     * Runs when slot 49 is clicked, and is handed back to openVisualEditorMenu when a prompt
     * returns, so the back target still works after a chat prompt.
     */
    private final Runnable backAction;

    public VisualEditorMenu(LexCasePlugin plugin, MenuManager menuManager, Runnable backAction) {
        // A size of 54 gives six rows (slots 0–53): row 0 gets the top filler, row 5 the accent
        // filler, and the back button sits in slot 49 of that bottom row.
        super(plugin, plugin.tr("gui.titles.visual-editor"), 54);
        this.menuManager = menuManager;
        this.backAction = backAction;
    }

    @Override
    protected void populate(Inventory inventory) {
        // Both rows are filled first; slot 4 (row 0) and slot 49 (row 5) are set afterwards, in
        // the same rows.
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        setItem(inventory, 4, item(Material.BEACON,
                tr("gui.visual-editor.info.title"),
                new String[]{
                        tr("gui.visual-editor.info.lore1"),
                        tr("gui.visual-editor.info.lore2"),
                        tr("gui.visual-editor.info.lore3")
                }));

        // Each setting uses three adjacent slots in one row, at columns 1–3 (for example 10/11/12
        // on row 1). The minus and plus lore shows the current value, so a player sees what a
        // click will change.
        setItem(inventory, 10, item(Material.RED_STAINED_GLASS_PANE,
                tr("gui.visual-editor.center-minus.title"),
                new String[]{tr("gui.visual-editor.center-minus.lore1", "{value}",
                        String.valueOf(plugin.getConfig().getDouble("case.center-hologram-height", 1.00D)))}));

        setItem(inventory, 11, item(Material.NAME_TAG,
                tr("gui.visual-editor.center.title"),
                new String[]{
                        tr("gui.visual-editor.center.lore1", "{text}", centerHologramText()),
                        tr("gui.visual-editor.center.lore2")
                }));

        setItem(inventory, 12, item(Material.GREEN_STAINED_GLASS_PANE,
                tr("gui.visual-editor.center-plus.title"),
                new String[]{tr("gui.visual-editor.center-plus.lore1", "{value}",
                        String.valueOf(plugin.getConfig().getDouble("case.center-hologram-height", 1.00D)))}));

        setItem(inventory, 19, item(Material.RED_STAINED_GLASS_PANE,
                tr("gui.visual-editor.open-minus.title"),
                new String[]{tr("gui.visual-editor.open-minus.lore1", "{value}",
                        String.valueOf(plugin.getConfig().getDouble("case.open-hologram-height", 1.00D)))}));

        setItem(inventory, 20, item(Material.PAPER,
                tr("gui.visual-editor.open.title"),
                new String[]{
                        tr("gui.visual-editor.open.lore1", "{text}", openHologramText()),
                        tr("gui.visual-editor.open.lore2")
                }));

        setItem(inventory, 21, item(Material.GREEN_STAINED_GLASS_PANE,
                tr("gui.visual-editor.open-plus.title"),
                new String[]{tr("gui.visual-editor.open-plus.lore1", "{value}",
                        String.valueOf(plugin.getConfig().getDouble("case.open-hologram-height", 1.00D)))}));

        setItem(inventory, 28, item(Material.RED_STAINED_GLASS_PANE,
                tr("gui.visual-editor.offset-minus.title"),
                new String[]{tr("gui.visual-editor.offset-minus.lore1", "{value}",
                        String.valueOf(plugin.getConfig().getDouble("case.case-item-text-offset", 0.50D)))}));

        setItem(inventory, 29, item(Material.GLOW_ITEM_FRAME,
                tr("gui.visual-editor.offset.title"),
                new String[]{
                        tr("gui.visual-editor.offset.lore1", "{value}",
                                String.valueOf(plugin.getConfig().getDouble("case.case-item-text-offset", 0.50D))),
                        tr("gui.visual-editor.offset.lore2")
                }));

        setItem(inventory, 30, item(Material.GREEN_STAINED_GLASS_PANE,
                tr("gui.visual-editor.offset-plus.title"),
                new String[]{tr("gui.visual-editor.offset-plus.lore1", "{value}",
                        String.valueOf(plugin.getConfig().getDouble("case.case-item-text-offset", 0.50D)))}));

        // max-opened-chests is an integer setting and is shown with getInt and a default of 4,
        // unlike the double settings above.
        setItem(inventory, 37, item(Material.RED_STAINED_GLASS_PANE,
                tr("gui.visual-editor.max-opened-minus.title"),
                new String[]{tr("gui.visual-editor.max-opened-minus.lore1", "{value}",
                        String.valueOf(plugin.getConfig().getInt("case.max-opened-chests", 4)))}));

        setItem(inventory, 38, item(Material.CHEST,
                tr("gui.visual-editor.max-opened.title"),
                new String[]{
                        tr("gui.visual-editor.max-opened.lore1", "{value}",
                                String.valueOf(plugin.getConfig().getInt("case.max-opened-chests", 4))),
                        tr("gui.visual-editor.max-opened.lore2")
                }));

        setItem(inventory, 39, item(Material.GREEN_STAINED_GLASS_PANE,
                tr("gui.visual-editor.max-opened-plus.title"),
                new String[]{tr("gui.visual-editor.max-opened-plus.lore1", "{value}",
                        String.valueOf(plugin.getConfig().getInt("case.max-opened-chests", 4)))}));

        setItem(inventory, 49, item(Material.BARRIER,
                tr("gui.common.back"),
                new String[]{tr("gui.common.back.lore")}));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        // These slot numbers must match the layout in populate. Filler slots and any other slot
        // fall to the empty default, and clickType is never read, so left and right clicks act the
        // same.
        switch (slot) {
            case 10 -> adjustDouble(player, "case.center-hologram-height", -0.10, 0.00, 5.00);
            case 12 -> adjustDouble(player, "case.center-hologram-height", 0.10, 0.00, 5.00);
            // The first callback stores the entered text. The second callback reopens this menu
            // with the same backAction instead of leaving the player without a menu.
            case 11 -> menuManager.promptService().promptText(
                    player,
                    plugin.tr("messages.prompt-enter-text") + " " + plugin.tr("messages.new-center-hologram-text"),
                    newValue -> setStringAndRefresh(player, "case.center-hologram-text", "holograms.case-name", newValue),
                    () -> menuManager.openVisualEditorMenu(player, backAction)
            );

            case 19 -> adjustDouble(player, "case.open-hologram-height", -0.10, 0.00, 5.00);
            case 21 -> adjustDouble(player, "case.open-hologram-height", 0.10, 0.00, 5.00);
            case 20 -> menuManager.promptService().promptText(
                    player,
                    plugin.tr("messages.prompt-enter-text") + " " + plugin.tr("messages.new-open-text"),
                    newValue -> setStringAndRefresh(player, "case.open-hologram-text", "holograms.open-text", newValue),
                    () -> menuManager.openVisualEditorMenu(player, backAction)
            );

            case 28 -> adjustDouble(player, "case.case-item-text-offset", -0.10, 0.00, 3.00);
            case 30 -> adjustDouble(player, "case.case-item-text-offset", 0.10, 0.00, 3.00);
            // The prompt gets the current offset as its shown value and the same 0–3 range that
            // the plus and minus buttons use.
            case 29 -> menuManager.promptService().promptDouble(
                    player,
                    plugin.tr("messages.prompt-enter-number") + " " + plugin.tr("messages.new-item-text-offset"),
                    plugin.getConfig().getDouble("case.case-item-text-offset", 0.50D),
                    0.00D,
                    3.00D,
                    value -> setDoubleAndRefresh(player, "case.case-item-text-offset", value),
                    () -> menuManager.openVisualEditorMenu(player, backAction)
            );

            // Integer steps of one, kept within 1–8, the same bounds as the prompt on slot 38 and
            // setIntAndRefresh.
            case 37 -> adjustInt(player, "case.max-opened-chests", -1, 1, 8);
            case 39 -> adjustInt(player, "case.max-opened-chests", 1, 1, 8);
            case 38 -> menuManager.promptService().promptInteger(
                    player,
                    plugin.tr("messages.prompt-enter-number") + " " + plugin.tr("messages.new-max-opened-chests"),
                    plugin.getConfig().getInt("case.max-opened-chests", 4),
                    1,
                    8,
                    value -> setIntAndRefresh(player, "case.max-opened-chests", value),
                    () -> menuManager.openVisualEditorMenu(player, backAction)
            );

            case 49 -> backAction.run();
            default -> {
            }
        }
    }

    /**
     * A missing key is read as the default the menu shows: 0.5 for the item text offset and 1.0
     * for the heights.
     */
    private void adjustDouble(Player player, String path, double delta, double min, double max) {
        double current = plugin.getConfig().getDouble(path, path.equals("case.case-item-text-offset") ? 0.50D : 1.00D);
        // Rounding to one decimal removes the floating-point drift from repeated ±0.1 steps: 1.2 +
        // (-0.1) = 1.0999999999999999, times 10 gives 10.999999999999998, which rounds to 11 and
        // stores 1.1.
        double next = Math.round((current + delta) * 10.0D) / 10.0D;
        // The clamp runs after rounding, so edges hold: 0.0 - 0.1 = -0.1 becomes 0.0, and 5.0 +
        // 0.1 = 5.1 becomes 5.0 for the height settings.
        plugin.getConfig().set(path, clamp(next, min, max));
        // The file is saved before the visuals are refreshed, so the case manager reads the new
        // value.
        plugin.saveConfig();
        menuManager.caseManager().refreshVisualSettings();
        refresh(player);
    }

    private void adjustInt(Player player, String path, int delta, int min, int max) {
        // A missing key starts at the shown default of 4, so the first plus click on an unset value
        // gives 5.
        int current = plugin.getConfig().getInt(path, 4);
        // Clamped inline: 8 + 1 = 9 is stored as 8, and 1 - 1 = 0 is stored as 1.
        plugin.getConfig().set(path, Math.max(min, Math.min(max, current + delta)));
        plugin.saveConfig();
        menuManager.caseManager().refreshVisualSettings();
        refresh(player);
    }

    private void setStringAndRefresh(Player player, String path, String legacyPath, String value) {
        // Storage goes through the plugin with both the current path and the legacy holograms key.
        // No saveConfig call is made here, unlike the numeric setters.
        plugin.storeVisualText(path, legacyPath, value);
        menuManager.caseManager().refreshVisualSettings();
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &aVisual setting saved.");
        refresh(player);
    }

    private void setDoubleAndRefresh(Player player, String path, double value) {
        // The value is clamped again to 0–3 here, independent of the bounds given to promptDouble,
        // so the stored offset stays in the same range as the button path.
        plugin.getConfig().set(path, clamp(value, 0.00D, 3.00D));
        plugin.saveConfig();
        menuManager.caseManager().refreshVisualSettings();
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &aVisual setting saved.");
        refresh(player);
    }

    private void setIntAndRefresh(Player player, String path, int value) {
        // The 1–8 range is written inline and must stay in step with the button and prompt bounds
        // in handleClick.
        plugin.getConfig().set(path, Math.max(1, Math.min(8, value)));
        plugin.saveConfig();
        menuManager.caseManager().refreshVisualSettings();
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &aVisual setting saved.");
        refresh(player);
    }

    /**
     * Reads the text through the plugin's resolver, with the same holograms key passed as both of
     * the last two arguments. The result fills the {text} placeholder on slot 11.
     */
    private String centerHologramText() {
        return plugin.resolveVisualText("case.center-hologram-text", "holograms.case-name", "holograms.case-name");
    }

    private String openHologramText() {
        return plugin.resolveVisualText("case.open-hologram-text", "holograms.open-text", "holograms.open-text");
    }

    /**
     * Used only with constant bounds where min is below max. If min were larger than max, min
     * would win.
     */
    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
