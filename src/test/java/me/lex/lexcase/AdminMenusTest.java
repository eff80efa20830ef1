/*
 * The admin tools behind /lexcase, clicked through as an admin does: the visual and conditions
 * editors, the statistics dashboard, test mode, the data tools, the backup browser and the reload
 * buttons, checked against config.yml, the data files, the world and what the plugin prints.
 */
package me.lex.lexcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class AdminMenusTest extends PluginHarness {

    /**
     * Two profiles whose totals are balance 10 + (-4) = 6, rare bonus 2 + 0 = 2 and tier debt 3 +
     * 1 = 4. The dashboard assertions expect these sums.
     */
    private static final String LUCK = "00000000-0000-0000-0000-000000000001: {balance: 10, rare-bonus: 2, tier-debt: 3}\n"
            + "00000000-0000-0000-0000-000000000002: {balance: -4, rare-bonus: 0, tier-debt: 1}\n";
    /**
     * The first player holds 4 + 3 = 7 keys and the second holds 0, so after loading, "Players
     * with keys" is 1 and "Keys in total" is 7.
     */
    private static final String KEYS = "00000000-0000-0000-0000-000000000001: {default: 4, gold: 3}\n"
            + "00000000-0000-0000-0000-000000000002: {default: 0}\n";

    private Path only(String folder) throws Exception {
        // Fails unless the folder holds exactly one file, so the caller can safely take that file
        // as the archive just created.
        try (Stream<Path> files = Files.list(data(folder))) {
            List<Path> all = files.toList();
            assertEquals(1, all.size(), all.toString());
            return all.get(0);
        }
    }

    private String slotOf(String view, String name) {
        // Pattern.quote makes '&', '#' and spaces in the display name match literally. The slot is
        // returned as text so it can be spliced into a click command.
        Matcher slot = Pattern.compile("slot (\\d+): \\w+ x1 '" + Pattern.quote(name) + "'").matcher(view);
        assertTrue(slot.find(), view);
        return slot.group(1);
    }

    @Test
    void visualEditorSavesAndAppliesAtOnce() throws Exception {
        start();
        adminWithCase();
        // Ann places a second case at 30,64,30 facing yaw 0. Bob spends a key at 10,64,10 and
        // clicks the chest at 12,64,10, so an opening is running while Ann edits the texts and
        // heights.
        run("tp Ann 30.5 64 30.5 0", "cmd Ann lexcase set", "join Bob", "cmd Ann lexcase give Bob 1",
                "rightclick Bob 10 64 10", "tick 30", "rightclick Bob 12 64 10", "cmd Ann lexcase", "click Ann 16",
                "click Ann 12", "click Ann 21", "click Ann 11", "chat Ann &bIdle", "tick",
                "click Ann 20", "chat Ann &dOpen me", "tick", "click Ann 29", "chat Ann 2", "tick");
        String config = read("config.yml");
        for (String saved : List.of("center-hologram-height: 1.1", "open-hologram-height: 1.1", "case-item-text-offset: 2.0",
                "center-hologram-text: '&bIdle'", "open-hologram-text: '&dOpen me'")) {
            assertTrue(config.contains(saved), saved + "\n" + config);
        }
        String entities = run("entities");
        // Each hologram stands at a block centre (.50) with y = 64 + 1.1 = 65.10, showing that the
        // new heights and texts apply to live entities without a reload.
        assertTrue(entities.contains("ARMOR_STAND 30.50 65.10 30.50 '&bIdle'"), entities);
        assertTrue(entities.contains("ARMOR_STAND 11.50 65.10 12.50 '&dOpen me'"), entities);
        assertTrue(entities.contains("ARMOR_STAND 12.50 67.00 10.50"), entities);

        // The value typed is 99, but the saved value is 8.
        run("click Ann 38", "chat Ann 99", "tick", "click Ann 39");
        assertTrue(read("config.yml").contains("max-opened-chests: 8"));
        // Bob has opened one chest: a limit of 1 ends his opening without waiting for the timeout.
        run("click Ann 38", "chat Ann 0", "tick", "click Ann 37");
        assertTrue(read("config.yml").contains("max-opened-chests: 1"));
        // Over 65 ticks exactly one "give Bob" console command runs: the reward of his single
        // chest.
        assertEquals(1, run("tick 65").lines().filter(line -> line.startsWith("[console] ran: give Bob")).count());
    }

    @Test
    void conditionsEditorSavesAndOpeningObeysIt() throws Exception {
        start();
        adminWithCase();
        run("tp Ann 30.5 64 30.5 0", "cmd Ann lexcase set", "cmd Ann lexcase", "click Ann 28", "click Ann 10",
                "click Ann 12", "chat Ann vip.open", "tick", "click Ann 14", "chat Ann vip.bypass", "tick",
                "click Ann 16", "chat Ann &cVIPs only!", "tick");
        assertTrue(read("config.yml").contains("conditions:\n    enabled: true\n    permission: vip.open\n"
                + "    bypass-permission: vip.bypass\n    deny-message: '&cVIPs only!'"), read("config.yml"));

        // Bob holds only the open permission, Cid only the bypass and Dan neither, so each path of
        // the conditions check is exercised.
        run("perm Bob vip.open", "join Bob", "perm Cid vip.bypass", "join Cid", "join Dan");
        for (String name : List.of("Bob", "Cid", "Dan")) {
            run("cmd Ann lexcase give " + name + " 1");
        }
        // Dan is refused with the configured deny message behind the plugin prefix.
        assertTrue(run("rightclick Dan 10 64 10").contains("[to Dan] &8&l[&6LexCase&8&l] &cVIPs only!"));
        assertTrue(run("rightclick Bob 10 64 10").contains("[Bob teleported]"));
        // Cid uses the second case and still gets in on the bypass permission alone.
        assertTrue(run("rightclick Cid 30 64 30").contains("[Cid teleported]"));
    }

    @Test
    void dashboardCountsRefreshesAndReloads() throws Exception {
        Files.createDirectories(data(""));
        // Written before start, so the luck data is read while the plugin loads.
        Files.writeString(data("luck.yml"), LUCK);
        start();
        adminWithCase();
        // Ann's 3 gold keys plus Bob's 2 default keys, minus the one Bob spends, leave 4 keys
        // across 2 players. Bob's opening is still running when the dashboard is read.
        run("tp Ann 30.5 64 30.5 0", "cmd Ann lexcase set", "join Bob", "cmd Ann lexcase give Ann 3 gold",
                "cmd Ann lexcase give Bob 2", "rightclick Bob 10 64 10");
        String view = run("cmd Ann lexcase", "click Ann 30", "view Ann");
        // Locale.ROOT keeps '.' as the decimal sign, matching the dashboard's KB figure to one
        // decimal place.
        String config = String.format(Locale.ROOT, "%.1f KB", Files.size(data("config.yml")) / 1024.0);
        for (String figure : List.of("Cases set up: &f2", "Openings running: &f1", "Rarities: &f4", "Rewards: &f8",
                "Players with keys: &f2", "Keys in total: &f4", "Luck profiles: &f2", "Total balance: &f+6",
                "Total rare bonus: &f+2", "Total tier debt: &f+4", "Case system working: &aYes", "config.yml: &f" + config,
                "keys.yml: &f" + Files.size(data("keys.yml")) + " B", "luck.yml: &f" + Files.size(data("luck.yml")) + " B")) {
            assertTrue(view.contains(figure), figure + "\n" + view);
        }
        // Another key makes 5, which appears only after the refresh button is clicked.
        assertTrue(run("cmd Ann lexcase give Ann 1", "click Ann 45", "view Ann").contains("Keys in total: &f5"));

        // The file is changed behind the plugin's back. Only the reload button can make the
        // dashboard show its 7 keys held by 1 player.
        Files.writeString(data("keys.yml"), KEYS);
        view = run("click Ann 36", "view Ann");
        assertTrue(view.contains("Players with keys: &f1") && view.contains("Keys in total: &f7"), view);
        // The reload also ends Bob's running opening.
        assertTrue(view.contains("Openings running: &f0"), view);
    }

    @Test
    void mainMenuReloadRereadsConfigKeysAndLuck() throws Exception {
        start();
        run("join Ann", "op Ann", "cmd Ann lexcase");
        // Only the disk copy changes, so seeing "Plain" in the menu proves that reload reread
        // config.yml.
        Files.writeString(data("config.yml"), read("config.yml").replace("display: Common", "display: Plain"));
        Files.writeString(data("keys.yml"), KEYS);
        Files.writeString(data("luck.yml"), LUCK);
        String reloaded = run("click Ann 44");
        assertTrue(reloaded.contains("LexCase data reloaded."), reloaded);
        assertTrue(run("click Ann 12", "view Ann").contains("slot 10: CHEST x1 '&aPlain'"));
        String view = run("cmd Ann lexcase", "click Ann 30", "view Ann");
        assertTrue(view.contains("Keys in total: &f7") && view.contains("Total balance: &f+6"), view);
    }

    @Test
    void testModePreviewsWithoutSpending() throws Exception {
        start();
        run("join Ann", "op Ann");
        for (int i = 0; i < 29; i++) {
            // Places 29 cases 6 blocks apart along x. Yaw 90 gives West, and only the last case
            // uses yaw 0, which gives South.
            run("tp Ann " + (10.5 + 6 * i) + " 64 10.5 " + (i == 28 ? 0 : 90), "cmd Ann lexcase set");
        }
        run("cmd Ann lexcase give Ann 1", "cmd Ann lexcase", "click Ann 32");
        // Captured before the previews so that spending can be detected afterwards.
        String keys = read("keys.yml");
        String one = run("click Ann 10");
        assertTrue(one.contains("Test mode preview for &edefault&a at &fworld@10,64,10 (West)"), one);
        assertTrue(one.contains("Runs: &f1 ") && one.contains("&7Reward: &f"), one);
        String ten = run("click Ann 11 shift");
        // The shift click runs 10 previews on the second case at x 16 and lists one reward line
        // per run.
        assertTrue(ten.contains("at &fworld@16,64,10") && ten.contains("Runs: &f10 "), ten);
        assertEquals(10, ten.lines().filter(line -> line.contains("&7- &f")).count(), ten);
        // Previews leave keys.yml unchanged and never create luck.yml, so they spend no key and
        // change no luck.
        assertEquals(keys, read("keys.yml"));
        assertFalse(Files.exists(data("luck.yml")));

        String page2 = run("click Ann 53", "view Ann");
        // With 29 cases, page two holds only case #29.
        assertTrue(page2.contains("slot 10: CHEST x1 '&eCase #29'") && !page2.contains("slot 11: CHEST"), page2);
        String found = run("click Ann 46", "chat Ann south", "tick", "view Ann");
        // Searching "south" finds only case #29, the one case set with yaw 0.
        assertTrue(found.contains("slot 10: CHEST x1 '&eCase #29'") && !found.contains("slot 11: CHEST"), found);
        // Case #29 sits at x 10 + 6 × 28 = 178.
        assertTrue(run("click Ann 10").contains("at &fworld@178,64,10 (South)"));
    }

    @Test
    void dataToolsExportBackupAndImport() throws Exception {
        start();
        adminWithCase();
        run("cmd Ann lexcase give Ann 3", "cmd Ann lexcase give Ann 1");
        Files.writeString(data("luck.yml"), LUCK);
        // The backup copies are written too, because the archive snapshot is expected to include
        // them.
        Files.writeString(data("luck.yml.bak"), LUCK);
        String keys = read("keys.yml");
        String made = run("cmd Ann lexcase", "click Ann 34", "click Ann 10", "click Ann 16");
        // Both archives must hold exactly these entries: the config, both data files with their
        // .bak copies, and the locale.
        Set<String> snapshot = Set.of("config.yml", "keys.yml", "keys.yml.bak", "luck.yml", "luck.yml.bak", "locales/en_US.yml");
        for (Path zip : List.of(only("exports"), only("backups"))) {
            assertTrue(made.contains(zip.toAbsolutePath().toString()), made);
            try (ZipFile file = new ZipFile(zip.toFile())) {
                assertEquals(snapshot, file.stream().map(entry -> entry.getName()).collect(Collectors.toSet()));
            }
        }

        // Changes made after the export: a new case at 30,64,30, 5 more keys and a chance raised
        // from 60 to 65. The import below must undo all three.
        run("tp Ann 30.5 64 30.5 0", "cmd Ann lexcase set", "cmd Ann lexcase give Ann 5", "cmd Ann lexcase", "click Ann 14", "click Ann 23");
        assertTrue(read("config.yml").contains("chance: 65"));
        // An unknown archive name is refused with a message rather than an exception.
        assertTrue(run("cmd Ann lexcase", "click Ann 34", "click Ann 12", "chat Ann no-such-file", "tick")
                .contains("[to Ann] &8&l[&6LexCase&8&l] &cArchive not found."));
        // The import prompt takes the archive name without its .zip extension.
        String name = only("exports").getFileName().toString().replace(".zip", "");
        String imported = run("cmd Ann lexcase", "click Ann 34", "click Ann 12", "chat Ann " + name, "tick", "click Ann 11", "tick");
        assertTrue(imported.contains("Snapshot imported successfully."), imported);

        assertEquals(keys, read("keys.yml"));
        // The case placed after the export is gone from the world as well as from config.yml.
        assertTrue(run("block 30 64 30").startsWith("AIR"));
        assertTrue(run("cmd Ann lexcase", "click Ann 12", "view Ann").contains("'&7Chance: &f60'"));
        String view = run("cmd Ann lexcase", "click Ann 30", "view Ann");
        // All counts are back to the snapshot's values: 1 case, 4 keys and 2 luck profiles.
        assertTrue(view.contains("Cases set up: &f1") && view.contains("Keys in total: &f4") && view.contains("Luck profiles: &f2"), view);
    }

    @Test
    void backupBrowserListsSearchesAndRestores() throws Exception {
        start();
        adminWithCase();
        run("cmd Ann lexcase give Ann 2", "cmd Ann lexcase", "click Ann 34", "click Ann 16");
        Path older = only("backups");
        // Pushing the first backup an hour into the past fixes which of the two backups is older.
        Files.setLastModifiedTime(older, FileTime.from(Instant.now().minusSeconds(3600)));
        // Holds 2 keys, the state saved in the older backup.
        String keys = read("keys.yml");
        String newer = run("cmd Ann lexcase give Ann 5", "click Ann 16").lines().filter(line -> line.contains("Backup created")).findFirst().orElseThrow();
        // Keeps the absolute path, which starts at the first '/', so it can be searched for in the
        // menu view.
        newer = newer.substring(newer.indexOf("/"));

        String list = run("cmd Ann lexcase", "click Ann 36", "view Ann");
        // The newer backup is listed before the older one.
        assertTrue(list.indexOf(newer) >= 0 && list.indexOf(newer) < list.indexOf(older.toString()), list);
        assertTrue(list.contains("Backups: &f2"), list);

        // Strips everything up to the last '-' and the .zip extension, leaving the part of the
        // file name used as the search query.
        String hex = older.getFileName().toString().replaceAll(".*-|\\.zip", "");
        String found = run("click Ann 16", "chat Ann " + hex, "tick", "view Ann");
        assertTrue(found.contains("Backups: &f1") && found.contains(older.toString()) && !found.contains(newer), found);

        // The slot is taken from the unfiltered list captured before the search. The shift click
        // opens a confirm screen instead of restoring at once.
        String confirm = run("click Ann 18", "click Ann " + slotOf(list, "&eBackup #2") + " shift", "view Ann");
        assertTrue(confirm.contains("&8Please Confirm") && confirm.contains(older.getFileName().toString()), confirm);
        assertTrue(run("click Ann 11", "tick").contains("Backup restored"));
        assertEquals(keys, read("keys.yml"));
        run("cmd Ann lexcase give Ann 1");
        // Adding one key gives 3, not 8, so the restore reloaded the in-memory counts and did not
        // just rewrite the file.
        assertTrue(read("keys.yml").contains("default: 3"), read("keys.yml"));

        String info = run("cmd Ann lexcase", "click Ann 36", "click Ann " + slotOf(list, "&eBackup #1"));
        // A plain click on a backup prints its path instead of restoring it.
        assertTrue(info.contains("[to Ann] &8&l[&6LexCase&8&l] &7Backup: &f" + newer), info);
    }
}
