/*
 * The locale: every menu that /lexcase reaches shows texts from locales/en_US.yml, never a raw key;
 * the data folder's copy can be edited and shows after a reload, the bundled file filling what the
 * copy lacks.
 */
package me.lex.lexcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.lex.lexcase.gui.MenuManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Opens every reachable menu, collects what view prints and looks for locale paths that were
 * printed instead of their text.
 */
class LocaleTest extends PluginHarness {

    /**
     * Matches a section name followed by a dot and a lowercase letter, such as "gui.main", which
     * is what a missing translation prints.
     */
    private static final Pattern RAW_KEY = Pattern.compile("(gui|messages|holograms)\\.[a-z]");

    @Test
    void everyMenuShowsTextNotKeys() throws Exception {
        start();
        adminWithCase();
        run("cmd Ann lexcase", "click Ann 34", "click Ann 16");
        Player ann = Bukkit.getPlayerExact("Ann");
        MenuManager menus = plugin().getMenuManager();
        // A no-op back action, since these menus only need something to call.
        Runnable back = () -> { };
        // Page 0 and the filter "zzz" also reach each menu's empty, filtered view.
        List<Runnable> opens = List.of(
                () -> menus.openMainMenu(ann),
                () -> menus.openCaseListMenu(ann, 0),
                () -> menus.openCaseListMenu(ann, 0, "zzz"),
                () -> menus.openCaseEditorMenu(ann, 0),
                () -> menus.openLootTableEditorMenu(ann, back),
                () -> menus.openLootTableEditorMenu(ann, back, "zzz"),
                () -> menus.openLootRewardsMenu(ann, 0, back),
                () -> menus.openRewardEditorMenu(ann, 0, 0, back),
                () -> menus.openRarityEditorMenu(ann, back),
                () -> menus.openVisualEditorMenu(ann, back),
                () -> menus.openConditionsEditorMenu(ann, back),
                () -> menus.openStatisticsDashboardMenu(ann, back),
                () -> menus.openTestModeMenu(ann, back),
                () -> menus.openTestModeMenu(ann, back, 0, "zzz"),
                () -> menus.openDataToolsMenu(ann, back),
                () -> menus.openBackupRestoreMenu(ann, back),
                () -> menus.openBackupRestoreMenu(ann, back, 0, "zzz"));
        StringBuilder shown = new StringBuilder();
        for (Runnable open : opens) {
            open.run();
            shown.append(run("view Ann"));
        }
        // The case editor's slots 30 and 34 lead to the "Coming Soon" and "Please Confirm" menus,
        // which the check below needs to see.
        menus.openCaseEditorMenu(ann, 0);
        shown.append(run("click Ann 30", "view Ann"));
        menus.openCaseEditorMenu(ann, 0);
        shown.append(run("click Ann 34", "view Ann"));
        assertTrue(shown.indexOf("&8Coming Soon") >= 0 && shown.indexOf("&8Please Confirm") >= 0, shown.toString());
        // Only the offending lines are gathered, so a failure lists exactly those lines.
        String raw = shown.toString().lines().filter(line -> RAW_KEY.matcher(line).find()).collect(Collectors.joining("\n"));
        assertEquals("", raw);
    }

    @Test
    void editedCopyShowsAfterReloadFromMainMenu() throws Exception {
        start();
        String copy = read("locales/en_US.yml");
        // The copy in the data folder is edited after start: the Cases title becomes Crates and
        // the Loot Tables title line is removed.
        Files.writeString(data("locales/en_US.yml"), copy
                .replaceFirst("title: '&eCases'", "title: '&eCrates'")
                .replaceFirst("      title: '&eLoot Tables'\n", ""));
        // Before the reload the menu still shows the text loaded at start.
        assertTrue(run("join Ann", "op Ann", "cmd Ann lexcase", "view Ann").contains("slot 10: CHEST x1 '&eCases'"));

        String reloaded = run("click Ann 44", "view Ann");
        assertTrue(reloaded.contains("[to Ann] &8&l[&6LexCase&8&l] &aLexCase data reloaded."), reloaded);
        assertTrue(reloaded.contains("slot 10: CHEST x1 '&eCrates'"), reloaded);
        // The removed title falls back to the bundled file's "&eLoot Tables".
        assertTrue(reloaded.contains("slot 12: BOOK x1 '&eLoot Tables'"), reloaded);
    }
}
