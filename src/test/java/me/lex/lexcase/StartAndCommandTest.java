/*
 * The start, the stop and the /lexcase command, through the plugin as the stand-in loads it.
 */
package me.lex.lexcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class StartAndCommandTest extends PluginHarness {

    @Test
    void adminOpensMainMenuAndGivesKeys() throws Exception {
        start();
        assertTrue(printed().contains("Locale loaded"));
        // view prints the inventory Ann has open, and the menu title and item names are matched
        // with their & colour codes still in them.
        String menu = run("join Ann", "op Ann", "cmd Ann lexcase", "view Ann");
        assertTrue(menu.contains("[Ann opened] &8LexCase Admin"), menu);
        assertTrue(menu.contains("slot 10: CHEST x1 '&eCases'"), menu);

        // Only the first give's reply is checked; a give without a key type is stored under
        // default, so keys.yml then holds default: 3 and gold: 2.
        assertTrue(run("cmd Ann lexcase give Ann 3", "cmd Ann lexcase give Ann 2 gold").contains("Gave &f3"));
        String keys = read("keys.yml");
        assertTrue(keys.contains("default: 3") && keys.contains("gold: 2"), keys);
    }

    @Test
    void refusesWrongUse() throws Exception {
        start();
        run("join Ann", "op Ann", "join Bob");
        assertTrue(run("cmd Bob lexcase").contains("You do not have permission"));
        assertTrue(run("cmd Ann lexcase give Ann").contains("Usage"));
        assertTrue(run("cmd Ann lexcase frobnicate").contains("Usage"));
        assertTrue(run("cmd Ann lexcase give Cid 3").contains("&fCid &cwas not found"));
        assertTrue(run("cmd Ann lexcase give Bob lots").contains("\"lots\" is not a valid amount"));
        // Zero is refused just as text is.
        assertTrue(run("cmd Ann lexcase give Bob 0").contains("not a valid amount"));
        // A bare lexcase from the console only gets a message back, while give works from the
        // console.
        assertTrue(run("console lexcase").contains("[to CONSOLE]"));
        assertTrue(run("console lexcase give Bob 1").contains("Gave &f1"));
    }

    @Test
    void stopClearsTheIdleCases() throws Exception {
        start();
        assertTrue(adminWithCase().contains("Case created"));
        // adminWithCase leaves Ann at yaw 90, which FacingUtil turns into WEST, so the case at the
        // floored spot 10 64 10 is an ender chest facing west.
        assertTrue(run("block 10 64 10").startsWith("ENDER_CHEST facing WEST"));
        server.stop();
        // After the stop, the case block is air again and no spawned entity is left in the world.
        assertEquals(Material.AIR, server.world().getBlockAt(10, 64, 10).getType());
        assertTrue(server.world().spawned().isEmpty());
    }
}
