/*
 * Opening a case: key spent, chests, rewards and the idle case back; the refusals, the timeout,
 * quit and rejoin (late in an opening too), protection, forced ends (reload, delete, stop
 * mid-session) and the legendary broadcast; then the roll weights (test mode previews against a
 * luck.yml written before the start) and the luck update.
 * Rewards are random, so checks derive what to expect from the reward each chest shows.
 */
package me.lex.lexcase;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Each test starts the plugin, builds a case at 10 64 10 with adminWithCase and drives players
 * through text commands given to run, then checks the text that run returns, the data files read
 * back and the console lines in printed.
 */
class CaseOpeningTest extends PluginHarness {

    /**
     * The six chest positions at y 64 around the case at 10, 10 are offsets (+2,0), (+1,+2),
     * (-1,+2), (-2,0), (-1,-2) and (+1,-2). Chests appear in this index order, so index 0 (12, 64,
     * 10) is the first placed and the block the refusal test fills with stone.
     */
    private static final int[][] SPOTS = {{12, 10}, {11, 12}, {9, 12}, {8, 10}, {9, 8}, {11, 8}};
    /**
     * Each reward's luck value, keyed by its shown name without the two-character colour prefix.
     * Summing these over the opened chests must give the balance written to luck.yml.
     */
    private static final Map<String, Integer> VALUES = Map.of("Iron Ingots", 1, "Bread", 1, "Gold Ingots", 3,
            "Emeralds", 4, "Diamonds", 8, "Golden Apples", 6, "Netherite Ingot", 25, "Elytra", 30);

    /**
     * The offline-mode player UUID for a name. It is the key the plugin writes under in keys.yml
     * and luck.yml.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString();
    }

    /**
     * A limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
     * example, count("a,b,", ",") splits into "a", "b" and "" for 3 - 1 = 2. Pattern.quote makes
     * part literal, and empty text gives 0.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Coordinate text for run, e.g. spot(0) is "12 64 10".
     */
    private String spot(int i) {
        return SPOTS[i][0] + " 64 " + SPOTS[i][1];
    }

    /**
     * Returns the printed output so callers can check a refusal message.
     */
    private String open(String name, int i) {
        return run("rightclick " + name + " " + spot(i));
    }

    /**
     * Seven lines: the case block first, then the six chest spots in SPOTS order. The idle case
     * reads "ENDER_CHEST facing WEST" followed by six "AIR" lines.
     */
    private String blocks() {
        StringBuilder all = new StringBuilder(run("block 10 64 10"));
        for (int i = 0; i < 6; i++) {
            all.append(run("block " + spot(i)));
        }
        return all.toString();
    }

    /** Ann opens chest i; returns the reward name shown over it, e.g. "&aBread". */
    private String reward(int i) {
        open("Ann", i);
        String entities = run("entities");
        // The template centres on the block (x.50, z.50) and leaves the height open. The name
        // stand is looked for at 65.50 and the dropped item at 65.00.
        String at = SPOTS[i][0] + ".50 %s " + SPOTS[i][1] + ".50 ";
        // The capture group takes everything between the quotes after the stand's position, colour
        // codes included.
        Matcher name = Pattern.compile("ARMOR_STAND " + at.formatted("65.50") + "'(.*)'").matcher(entities);
        assertTrue(name.find(), entities);
        assertTrue(entities.contains("DROPPED_ITEM " + at.formatted("65.00")) && entities.contains("'" + name.group(1) + "'"), entities);
        assertTrue(run("block " + spot(i)).contains("lid open"));
        // The name keeps its colour prefix, so callers use substring(2) to look it up in VALUES.
        return name.group(1);
    }

    /**
     * One key is spent on the right-click. tick 26 gives all six chests time to appear, which the
     * first test sees after 1 + 24 ticks.
     */
    private void annOpens(String... replacements) throws Exception {
        start(replacements);
        adminWithCase();
        run("cmd Ann lexcase give Ann 1", "rightclick Ann 10 64 10", "tick 26");
    }

    /**
     * Slot 32 of the main menu opens test mode, and each shift-click on slot 10 prints ten rolls.
     * Three clicks give the 30 lines counted in rollWeightsFollowChanceAndLuck, and ten clicks
     * give 100.
     */
    private String preview(String name, int shiftClicks) {
        run("cmd " + name + " lexcase", "click " + name + " 32");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < shiftClicks; i++) {
            out.append(run("click " + name + " 10 shift"));
        }
        return out.toString();
    }

    @Test
    void keyOpensTheCaseAndRewardsReachThePlayer() throws Exception {
        start();
        adminWithCase();
        run("cmd Ann lexcase give Ann 2");
        // The right-click teleports Ann to the centre of the block above the case.
        assertTrue(run("rightclick Ann 10 64 10").contains("[Ann teleported] 10.50 65.00 10.50"));
        // Two keys were given and one was spent, leaving 1.
        assertTrue(read("keys.yml").contains(uuid("Ann") + ":\n  default: 1"), read("keys.yml"));
        // The case block itself is removed for the whole opening.
        assertEquals("AIR\n", run("block 10 64 10"));
        run("tick");
        // After one tick only chest 0 stands and spot 1 is still air, so chests are placed one per
        // step.
        assertTrue(run("block " + spot(0)).startsWith("CHEST") && run("block " + spot(1)).equals("AIR\n"));
        run("tick 24");
        // The last line of blocks is spot 5, so the final chest is placed by now.
        assertTrue(blocks().endsWith("CHEST facing SOUTH lid closed\n"));
        assertEquals(6, count(run("entities"), "'&eClick to open'"));

        int balance = 0;
        for (int i = 0; i < 4; i++) {
            balance += VALUES.get(reward(i).substring(2));
        }
        // A fifth chest is tried after four are open. It stays closed and no fifth item drops, so
        // an opening is limited to four chests.
        open("Ann", 4);
        assertTrue(run("block " + spot(4)).contains("lid closed") && count(run("entities"), "DROPPED_ITEM") == 4);
        // Payment comes exactly 60 ticks after the four chests are open: none in the first 59, and
        // the four give commands on the next tick.
        assertFalse(run("tick 59").contains("[console]"));
        String end = run("tick");
        assertEquals(4, count(end, "[console] ran: give Ann minecraft:"), end);
        assertTrue(end.contains("[to Ann] &8&l[&6LexCase&8&l] &aYour rewards:") && count(end, "[to Ann] &7- &f") == 4, end);
        // 66 ticks after payment the case block returns facing west, every spot is air again and
        // only the idle hologram is left.
        run("tick 66");
        assertEquals("ENDER_CHEST facing WEST\n" + "AIR\n".repeat(6), blocks());
        assertEquals("ARMOR_STAND 10.50 65.00 10.50 '&6&lLexCase &7- &eRight-click with a key'\n", run("entities"));

        assertTrue(read("luck.yml").contains(uuid("Ann") + ":\n  balance: " + balance + "\n"), read("luck.yml"));
        // Slot 30 of the main menu opens the statistics dashboard. The balance is shown with a
        // leading plus sign.
        String dashboard = run("cmd Ann lexcase", "click Ann 30", "view Ann");
        assertTrue(dashboard.contains("Luck profiles: &f1' | '&7Total balance: &f+" + balance + "'"), dashboard);
        assertTrue(dashboard.contains("Keys in total: &f1"), dashboard);
    }

    @Test
    void refusalsCostNothingAndCaseBlocksCannotBeBroken() throws Exception {
        start();
        adminWithCase();
        run("join Bob", "cmd Ann lexcase give Ann 1");
        String keys = read("keys.yml");
        // Bob holds no key, so he gets the message and is not teleported.
        String bob = run("rightclick Bob 10 64 10");
        assertTrue(bob.contains("[to Bob] &8&l[&6LexCase&8&l] &cYou have no key for this case.") && !bob.contains("teleported"), bob);
        assertTrue(run("break Bob 10 64 10").contains("cancelled"));
        assertTrue(run("block 10 64 10").startsWith("ENDER_CHEST"));

        // Stone on spot 0 blocks the opening. The message names that coordinate, and no key is
        // spent.
        run("setblock 12 64 10 STONE");
        assertTrue(run("rightclick Ann 10 64 10").contains("The space around the case is blocked at: &f12, 64, 10"));
        assertEquals(keys, read("keys.yml"));
        assertTrue(run("block 10 64 10").startsWith("ENDER_CHEST"));

        run("setblock 12 64 10 AIR", "rightclick Ann 10 64 10", "tick 26");
        // While Ann's session runs, Bob's click on her chest is refused and the chest stays
        // closed.
        assertTrue(open("Bob", 0).contains("[to Bob] &8&l[&6LexCase&8&l] &cThis case is in use right now."));
        assertTrue(run("block " + spot(0)).contains("lid closed"));
        // The case block and the session's chest blocks cannot be broken.
        assertTrue(run("break Bob 10 64 10").contains("cancelled") && run("break Ann " + spot(1)).contains("cancelled"));
        assertTrue(run("block " + spot(1)).startsWith("CHEST"));
        // A block away from the case can still be broken, so the guard covers only case blocks.
        assertFalse(run("setblock 0 63 0 STONE", "break Ann 0 63 0").contains("cancelled"));
    }

    @Test
    void conditionsDenyWithTheConfiguredMessage() throws Exception {
        // The start arguments turn the conditions on and change the denial text to "VIP only.", as
        // the message checked below shows.
        start("enabled: false", "enabled: true", "You do not meet the requirements to open this case.", "VIP only.");
        adminWithCase();
        run("join Bob", "cmd Ann lexcase give Bob 1");
        assertTrue(run("rightclick Bob 10 64 10").contains("[to Bob] &8&l[&6LexCase&8&l] &cVIP only."));
        // The denial leaves Bob's key unspent.
        assertTrue(read("keys.yml").contains(uuid("Bob") + ":\n  default: 1"));
        assertTrue(run("perm Bob lexcase.case.use", "rightclick Bob 10 64 10").contains("[Bob teleported]"));
    }

    @Test
    void unopenedChestsOpenThemselvesAfterTheTimeout() throws Exception {
        annOpens();
        // 26 + 154 = 180 ticks after the right-click no chest is open yet. Within the next 20
        // ticks, four chests open on their own.
        run("tick 154");
        assertFalse(blocks().contains("lid open"));
        run("tick 20");
        assertEquals(4, count(blocks(), "lid open"));
        String rest = run("tick 60");
        // The auto-opened chests are paid out 60 ticks later, the same as hand-opened ones.
        assertEquals(4, count(rest, "[console] ran: give Ann minecraft:"), rest);
    }

    @Test
    void quitPausesTheSessionAndRejoinResumesIt() throws Exception {
        start();
        adminWithCase();
        // tick 11 leaves the chests only partly placed when Bob opens chest 0 and quits.
        run("join Bob", "cmd Ann lexcase give Bob 1", "rightclick Bob 10 64 10", "tick 11");
        open("Bob", 0);
        run("quit Bob");
        // While Bob is away, nothing moves and nothing is paid for 400 ticks.
        String frozen = run("entities") + blocks();
        assertFalse(run("tick 400").contains("[console]"));
        assertEquals(frozen, run("entities") + blocks());

        run("join Bob", "tick 26");
        // After the rejoin, placing resumes up to spot 5.
        assertTrue(run("block " + spot(5)).startsWith("CHEST"));
        String rest = run("tick 400");
        // Four rewards in total, counting the chest opened before the quit.
        assertEquals(4, count(rest, "[console] ran: give Bob minecraft:"), rest);
        assertTrue(rest.contains("[to Bob] &8&l[&6LexCase&8&l] &aYour rewards:"), rest);
        assertEquals("ENDER_CHEST facing WEST\n" + "AIR\n".repeat(6), blocks());
    }

    @Test
    void quitLateInAnOpeningResumesToTheEndWithRewardsGivenOnce() throws Exception {
        // The timeout drops to 3 seconds (60 ticks). Ann's three keys pay for the three stages.
        start("open-timeout-seconds: 9", "open-timeout-seconds: 3");
        adminWithCase();
        run("cmd Ann lexcase give Ann 3");
        // In the countdown, while the chests are removed, and after the timeout began its auto-opens.
        String[][] stages = {{"0", "1", "2", "3", "tick 10"}, {"0", "1", "2", "3", "tick 70"}, {"0", "tick 41"}};
        // The last element of each stage is the tick command run just before the quit; the
        // elements before it are chest indexes to open. Every stage must end with the case idle,
        // so the next stage's right-click starts a new session.
        for (String[] stage : stages) {
            run("rightclick Ann 10 64 10", "tick 26");
            for (int i = 0; i + 1 < stage.length; i++) {
                open("Ann", Integer.parseInt(stage[i]));
            }
            // before holds the tick output, so gives paid during that tick are counted together
            // with the ones after the rejoin.
            String before = run(stage[stage.length - 1], "quit Ann", "join Ann");
            String rest = before + run("tick 1000");
            assertEquals(4, count(rest, "[console] ran: give Ann minecraft:"), rest);
            assertTrue(rest.contains("[to Ann] &8&l[&6LexCase&8&l] &aYour rewards:"), rest);
            assertEquals("ENDER_CHEST facing WEST\n" + "AIR\n".repeat(6), blocks());
        }
        server.stop();
        // 12 = three stages × four rewards, so stopping the server pays nothing again.
        assertEquals(12, count(printed(), "[console] ran: give Ann minecraft:"), printed());
    }

    @Test
    void forcedEndsPayOnceAndLeaveNoChests() throws Exception {
        start();
        adminWithCase();
        run("join Bob", "cmd Ann lexcase give Bob 3", "rightclick Bob 10 64 10", "tick 26");
        for (int i = 0; i < 4; i++) {
            open("Bob", i);
        }
        // Four chests are paid after 60 ticks, and the chests are in removal when the reload below
        // happens.
        assertEquals(4, count(run("tick 62"), "[console] ran: give Bob minecraft:"));
        // Slot 44 of the main menu reloads. A reload during removal pays nothing more but still
        // restores the case at once.
        String reload = run("cmd Ann lexcase", "click Ann 44");
        assertFalse(reload.contains("[console]") || reload.contains("Your rewards"), reload);
        assertEquals("ENDER_CHEST facing WEST\n" + "AIR\n".repeat(6), blocks());

        run("rightclick Bob 10 64 10", "tick 26");
        open("Bob", 0);
        // In a second session with one chest opened, the reload pays exactly that one chest and
        // restores the case.
        assertEquals(1, count(run("cmd Ann lexcase", "click Ann 44"), "[console] ran: give Bob minecraft:"));
        assertEquals("ENDER_CHEST facing WEST\n" + "AIR\n".repeat(6), blocks());

        run("rightclick Bob 10 64 10", "tick 26");
        open("Bob", 0);
        // Slot 10 opens the case list, slot 10 its first case, slot 34 the delete confirmation and
        // slot 11 confirms. Deleting mid-session leaves no chests, no case block and no entities.
        run("cmd Ann lexcase", "click Ann 10", "click Ann 10", "click Ann 34", "click Ann 11", "tick");
        assertEquals("AIR\n".repeat(7), blocks());
        assertEquals("", run("entities"));
    }

    @Test
    void stopMidSessionStillGivesTheRewards() throws Exception {
        annOpens();
        open("Ann", 0);
        // Stopping the server with one chest opened pays that chest and sends the rewards message.
        server.stop();
        assertEquals(1, count(printed(), "[console] ran: give Ann minecraft:"), printed());
        assertTrue(printed().contains("[to Ann] &8&l[&6LexCase&8&l] &aYour rewards:"));
    }

    @Test
    void legendaryRewardsAreBroadcast() throws Exception {
        // Common, rare and epic chances are set to 0, leaving only legendary to roll, so each of
        // the four rewards is broadcast.
        annOpens("\n    chance: 60\n", "\n    chance: 0\n", "\n    chance: 25\n", "\n    chance: 0\n", "\n    chance: 12\n", "\n    chance: 0\n");
        for (int i = 0; i < 4; i++) {
            open("Ann", i);
        }
        String end = run("tick 60");
        assertEquals(4, count(end, "[broadcast] &8&l[&6LexCase&8&l] &eAnn &7won &6Legendary&7: &f&6"), end);
    }

    @Test
    void rollWeightsFollowChanceAndLuck() throws Exception {
        Files.createDirectories(data(""));
        // Ann's huge rare-bonus and Bob's huge tier-debt push their rolls. Cid has no entry and
        // rolls by chance alone.
        String luck = uuid("Ann") + ":\n  balance: 0\n  rare-bonus: 100000000\n  tier-debt: 0\n"
                + uuid("Bob") + ":\n  balance: 0\n  rare-bonus: 0\n  tier-debt: 100000000\n";
        Files.writeString(data("luck.yml"), luck);
        start();
        adminWithCase();
        run("cmd Ann lexcase give Ann 1", "join Bob", "op Bob", "join Cid", "op Cid");
        String keys = read("keys.yml");

        // With her rare-bonus, Ann's 30 rolls include no Common and show each of Rare, Epic and
        // Legendary.
        String ann = preview("Ann", 3);
        assertEquals(30, count(ann, "&7- &f"), ann);
        assertTrue(!ann.contains("&fCommon -") && ann.contains("&fRare -") && ann.contains("&fEpic -") && ann.contains("&fLegendary -"), ann);
        assertEquals(30, count(preview("Bob", 3), "&7- &fLegendary -"));
        int common = count(preview("Cid", 10), "&7- &fCommon -");
        // Common has chance 60 of 100, so about 60 of 100 rolls; 40 to 80 leaves room for
        // randomness.
        assertTrue(common >= 40 && common <= 80, "common in 100 rolls at chance 60 of 100: " + common);
        // Test mode previews change neither luck.yml nor keys.yml.
        assertEquals(luck, read("luck.yml"));
        assertEquals(keys, read("keys.yml"));
    }

    @Test
    void eachOpenedChestUpdatesTheLuck() throws Exception {
        Files.createDirectories(data(""));
        Files.writeString(data("luck.yml"), uuid("Ann") + ":\n  balance: 5\n  rare-bonus: 7\n  tier-debt: 100000000\n");
        annOpens();
        int balance = 5;
        int bonus = 7;
        int debt = 100000000;
        for (int i = 0; i < 4; i++) {
            String name = reward(i);
            balance += VALUES.get(name.substring(2));
            // A common ("&a") reward raises rare-bonus by one and any other resets it. A legendary
            // ("&6") reward clears tier-debt and any other adds one. For example, "&aBread" as the
            // first reward gives balance 6, bonus 8 and debt 100000001.
            bonus = name.startsWith("&a") ? bonus + 1 : 0;
            debt = name.startsWith("&6") ? 0 : debt + 1;
            String expected = uuid("Ann") + ":\n  balance: " + balance + "\n  rare-bonus: " + bonus + "\n  tier-debt: " + debt + "\n";
            assertEquals(expected, read("luck.yml"), "after " + name);
        }
    }
}
