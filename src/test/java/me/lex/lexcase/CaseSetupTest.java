/*
 * Case setups: /lexcase set, the case list with its search prompt, the case editor (teleport, move,
 * clone, delete) and the sneaking right-click on a case, checked on the console and in config.yml.
 */
package me.lex.lexcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Each test sets up cases as the op Ann through commands and the admin menus, and checks the world
 * and config.yml.
 */
class CaseSetupTest extends PluginHarness {

    /**
     * Builds the YAML lines of one case position with x equal to z, indented as under "- id:". For
     * example, entry(10, "WEST") gives x: 10, y: 64, z: 10 and facing: WEST.
     */
    private static String entry(int x, String facing) {
        return "world: world\n  x: " + x + "\n  y: 64\n  z: " + x + "\n  facing: " + facing;
    }

    /**
     * Slot 46 of the case list asks for a filter. The chat line is taken on the next tick, and
     * view returns the filtered list.
     */
    private String search(String text) {
        return run("click Ann 46", "chat Ann " + text, "tick", "view Ann");
    }

    @Test
    void setPlacesTheCaseOnlyOnAFreeBlock() throws Exception {
        start();
        assertTrue(adminWithCase().contains("Case created at &fworld 10, 64, 10 &afacing &fWest"));
        assertTrue(run("block 10 64 10").startsWith("ENDER_CHEST facing WEST"));
        assertTrue(run("entities").contains("ARMOR_STAND 10.50 65.00 10.50 '&6&lLexCase"));
        assertTrue(read("config.yml").contains("cases:\n- id: default\n  " + entry(10, "WEST")), read("config.yml"));

        assertTrue(run("cmd Ann lexcase set").contains("A case already stands on that block"));
        // Stone at 22 64 20 sits two blocks along x from the new position, the same offset as the
        // first chest spot, so set is refused and only one "- id:" remains.
        run("setblock 22 64 20 STONE", "tp Ann 20.5 64 20.5 0");
        assertTrue(run("cmd Ann lexcase set").contains("blocked at: &f22, 64, 20"));
        assertEquals("AIR\n", run("block 20 64 20"));
        assertEquals(1, read("config.yml").split("- id:").length - 1, read("config.yml"));
    }

    @Test
    void caseListSearchesByWorldAndCoordinate() throws Exception {
        start();
        adminWithCase();
        run("tp Ann 20.5 64 20.5 0", "cmd Ann lexcase set", "cmd Ann lexcase", "click Ann 10");
        String list = run("view Ann");
        assertTrue(list.contains("slot 10: CHEST x1 '&eCase #1'") && list.contains("slot 11: CHEST x1 '&eCase #2'"), list);

        // "WORLD" still matches the world "world", so the search ignores letter case.
        String byWorld = search("WORLD");
        assertTrue(byWorld.contains("slot 10: CHEST x1 '&eCase #1'") && byWorld.contains("slot 11: CHEST x1 '&eCase #2'"), byWorld);
        // "20" matches only the second case. It moves up to slot 10 but keeps its name "Case #2".
        String byCoordinate = search("20");
        assertTrue(byCoordinate.contains("slot 10: CHEST x1 '&eCase #2'") && !byCoordinate.contains("slot 11:"), byCoordinate);
        String none = search("nether");
        assertTrue(none.contains("slot 22: BARRIER x1 '&cNo cases' lore: '&7No case matches the filter.'"), none);
        // With no match, a barrier fills slot 22, and the typed filter does not reach public chat.
        assertFalse(none.contains("[chat]"), none);

        // Typing "cancel" ends the prompt and reopens the Cases menu.
        String cancelled = run("click Ann 46", "chat Ann cancel", "tick");
        assertTrue(cancelled.contains("Input cancelled.") && cancelled.contains("[Ann opened] &8Cases"), cancelled);
    }

    @Test
    void editorTeleportsMovesClonesAndDeletes() throws Exception {
        start();
        adminWithCase();
        run("cmd Ann lexcase", "click Ann 10");
        assertTrue(run("click Ann 10").contains("[Ann opened] &8Case Editor"));
        run("tp Ann 0.5 70 0.5 0");
        // The editor's slot 10 teleports Ann onto the case from wherever she stands.
        assertTrue(run("click Ann 10").contains("[Ann teleported] 10.50 65.00 10.50 yaw 90.00"));

        // Moving takes the player's position and yaw: yaw 180 gives NORTH here, and the clone at
        // yaw 0 below gives SOUTH. The hologram moves with the case, and the old block turns to
        // air.
        run("tp Ann 20.5 64 20.5 180");
        assertTrue(run("click Ann 12").contains("Case moved to your position"));
        assertEquals("AIR\n", run("block 10 64 10"));
        assertTrue(run("block 20 64 20").startsWith("ENDER_CHEST facing NORTH"));
        assertEquals("ARMOR_STAND 20.50 65.00 20.50 '&6&lLexCase &7- &eRight-click with a key'\n", run("entities"));
        assertTrue(read("config.yml").contains(entry(20, "NORTH")) && !read("config.yml").contains("x: 10"), read("config.yml"));

        // Stone at 32 64 30 blocks the clone, and config.yml gains no case at 30.
        run("setblock 32 64 30 STONE", "tp Ann 30.5 64 30.5 0");
        assertTrue(run("click Ann 18").contains("blocked at: &f32, 64, 30"));
        assertFalse(read("config.yml").contains("x: 30"));
        run("setblock 32 64 30 AIR");
        String cloned = run("click Ann 18", "view Ann");
        assertTrue(cloned.contains("Case cloned") && cloned.contains("Position: &f30, 64, 30"), cloned);
        assertTrue(run("block 30 64 30").startsWith("ENDER_CHEST facing SOUTH"));
        assertTrue(read("config.yml").contains(entry(20, "NORTH")) && read("config.yml").contains(entry(30, "SOUTH")), read("config.yml"));

        // Slot 34 only opens the confirmation. The block stays until slot 11 confirms and a tick
        // passes; then only the clone is removed and the case at 20 is kept.
        assertTrue(run("click Ann 34", "view Ann").contains("Location: &fworld 30, 64, 30"));
        assertTrue(run("block 30 64 30").startsWith("ENDER_CHEST"));
        assertTrue(run("click Ann 11", "tick").contains("Case removed."));
        assertEquals("AIR\n", run("block 30 64 30"));
        assertTrue(read("config.yml").contains(entry(20, "NORTH")) && !read("config.yml").contains("x: 30"), read("config.yml"));
    }

    @Test
    void sneakingRightClickOpensTheEditorOnlyWithPermission() throws Exception {
        start();
        adminWithCase();
        // Ann is an op. Cid gets the editor through lexcase.admin.gui.edit alone, while Bob,
        // sneaking without it, opens the case with his key instead.
        assertTrue(run("sneak Ann on", "rightclick Ann 10 64 10").contains("[Ann opened] &8Case Editor"));
        run("join Cid", "perm Cid lexcase.admin.gui.edit", "sneak Cid on");
        assertTrue(run("rightclick Cid 10 64 10").contains("[Cid opened] &8Case Editor"));

        run("join Bob", "sneak Bob on", "cmd Ann lexcase give Bob 1");
        String bob = run("rightclick Bob 10 64 10");
        assertTrue(bob.contains("[Bob teleported] 10.50 65.00 10.50") && !bob.contains("Editor"), bob);
    }
}
