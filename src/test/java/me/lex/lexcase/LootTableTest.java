/*
 * The loot table jobs through the admin menus as an op uses them: the loot table editor and its
 * search, the rarity editor and a reload, the reward list (add from hand, shift-click out and in,
 * drag in, drops past its 28 slots, a shift-click into a full inventory) and the reward editor,
 * each checked in the menus and in config.yml; then loot tables with bad entries at start.
 */
package me.lex.lexcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Drives the loot table menus as the op Ann and checks each change in the menus and in the
 * config.yml saved to the data folder.
 */
class LootTableTest extends PluginHarness {

    /**
     * Reads config.yml from disk on each call, so each check sees what the plugin last saved.
     */
    private YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(data("config.yml").toFile());
    }

    private Map<?, ?> drop(String rarity, int index) {
        return config().getMapList("rarities." + rarity + ".drops").get(index);
    }

    /**
     * The cast gives a List<Object> that compares equal to List.of of strings.
     */
    private List<Object> materials(String rarity) {
        return config().getMapList("rarities." + rarity + ".drops").stream().map(drop -> (Object) drop.get("material")).toList();
    }

    @Test
    void lootEditorSearchesAndOpensARarity() throws IOException {
        start();
        String all = run("join Ann", "op Ann", "cmd Ann lexcase", "click Ann 12", "view Ann");
        // Main menu slot 12 opens the loot tables, listing all four rarities.
        assertTrue(all.contains("[Ann opened] &8Loot Tables") && all.contains("Shown: &f4/4"), all);
        run("click Ann 46", "chat Ann leg", "tick");
        String found = run("view Ann");
        assertTrue(found.contains("slot 10: CHEST x1 '&6Legendary'") && !found.contains("Common"), found);
        // Slot 47 clears the filter, and Legendary returns to its place as the fourth entry (slot
        // 13).
        assertTrue(run("click Ann 47", "view Ann").contains("slot 13: CHEST x1 '&6Legendary'"));
        String rewards = run("click Ann 10", "view Ann");
        assertTrue(rewards.contains("[Ann opened] &8Rewards") && rewards.contains("slot 10: IRON_INGOT x8 '&aIron Ingots'"), rewards);
    }

    @Test
    void rarityEditorSavesAndAReloadShowsTheSame() throws IOException {
        start();
        assertTrue(run("join Ann", "op Ann", "cmd Ann lexcase", "click Ann 12", "click Ann 53").contains("[Ann opened] &8Rarity Editor"));
        assertTrue(run("click Ann 12", "click Ann 23", "click Ann 29").contains("Rarity updated."));
        run("click Ann 16", "click Ann 24");
        YamlConfiguration config = config();
        // Rare starts at chance 25 and ends at 30. The broadcast flag and legendary's chance of 1
        // are saved too, and after the reload the rarity editor shows the same values.
        assertEquals(30, config.getInt("rarities.rare.chance", 0));
        assertTrue(config.getBoolean("rarities.rare.broadcast-legendary", false));
        assertEquals(1, config.getInt("rarities.legendary.chance", 0));
        String reloaded = run("cmd Ann lexcase", "click Ann 44", "click Ann 14", "click Ann 12", "view Ann");
        assertTrue(reloaded.contains("slot 4: BOOK x1 '&9Rare' lore: '&7ID: &frare' | '&7Chance: &f30' | '&7Broadcast: &aOn'"), reloaded);
    }

    @Test
    void rewardListMovesRewardsInPlace() throws IOException {
        start();
        run("join Ann", "op Ann", "hand Ann DIAMOND 3", "cmd Ann lexcase", "click Ann 12", "click Ann 10");
        // Adding from hand appends to the end of common's drops.
        assertTrue(run("click Ann 46").contains("Reward added from hand."));
        assertEquals(List.of("IRON_INGOT", "BREAD", "DIAMOND"), materials("common"));
        // Shift-clicking a reward takes its drop out of the config and gives the item to Ann's
        // inventory.
        assertTrue(run("click Ann 11 shift", "view Ann").contains("slot 55 (inv): BREAD x16"));
        assertEquals(List.of("IRON_INGOT", "DIAMOND"), materials("common"));
        run("click Ann 55 shift", "drag Ann 20", "tick");
        // Rewards moved back in go to the end of the list.
        assertEquals(List.of("IRON_INGOT", "DIAMOND", "BREAD", "DIAMOND"), materials("common"));
        Map<?, ?> iron = drop("common", 0);
        Map<?, ?> bread = drop("common", 2);
        assertEquals(List.of(50, 1, "give {player} minecraft:iron_ingot 8"), List.of(iron.get("chance"), iron.get("value"), iron.get("command")));
        // Bread keeps its chance, value and command after going out and back in.
        assertEquals(List.of(50, 1, "give {player} minecraft:bread 16"), List.of(bread.get("chance"), bread.get("value"), bread.get("command")));
    }

    @Test
    void rewardListKeepsDropsPastItsSlotsAndWhatDoesNotFit() throws IOException {
        start();
        run("join Ann", "op Ann", "cmd Ann lexcase", "click Ann 12", "click Ann 10", "hand Ann DIAMOND 3");
        // Common starts with two drops; 26 more fill the 28 slots, and the emerald becomes a 29th
        // drop with no slot.
        for (int i = 0; i < 26; i++) {
            run("click Ann 46");
        }
        run("hand Ann EMERALD 5", "click Ann 46", "click Ann 10 shift");
        // Removing iron leaves 28 drops with the emerald last, so the drop past the visible slots
        // was kept.
        List<Object> kept = materials("common");
        assertEquals(28, kept.size());
        assertEquals("EMERALD", kept.get(27));

        // Ann's hand and the iron fill slots 0 and 1; stone rewards moved out fill the rest, the
        // last with room for 32 of the next one.
        run("cmd Ann lexcase", "click Ann 12", "click Ann 11");
        for (int i = 0; i < 33; i++) {
            run("hand Ann STONE 64", "click Ann 46", "click Ann 12 shift");
        }
        run("hand Ann STONE 32", "click Ann 46", "click Ann 12 shift", "hand Ann STONE 64", "click Ann 46");
        // After the stone moved out, Ann's inventory has room for only 32 more, so a full stack of
        // 64 is refused. The reward stays in slot 12 and the inventory keeps its 32.
        assertTrue(run("click Ann 12 shift").contains("Your inventory is full."));
        String full = run("view Ann");
        assertTrue(full.contains("slot 12: STONE x64") && full.contains("(inv): STONE x32"), full);
    }

    @Test
    void rewardListRefusesEmptyHandControlsAndItsLastReward() throws IOException {
        start();
        // Slot 13 opens Legendary, whose only reward is the Elytra.
        run("join Ann", "op Ann", "cmd Ann lexcase", "click Ann 12", "click Ann 13");
        assertTrue(run("click Ann 46").contains("Hold an item in your main hand first."));
        run("click Ann 10 shift");
        // Slot 45 is part of the control row, so dragging onto it is cancelled.
        assertTrue(run("drag Ann 45").contains("cancelled"));
        // A rarity must keep at least one drop, so the Elytra stays in the menu and in config.yml.
        assertTrue(run("click Ann 10 shift").contains("must contain at least one reward"));
        assertTrue(run("view Ann").contains("slot 10: ELYTRA"));
        assertEquals(List.of("ELYTRA"), materials("legendary"));
    }

    @Test
    void rewardEditorSavesEachChange() throws IOException {
        start();
        run("join Ann", "op Ann", "cmd Ann lexcase", "click Ann 12", "click Ann 10", "click Ann 10", "click Ann 12", "chat Ann Shiny Iron", "tick");
        assertEquals("Shiny Iron", drop("common", 0).get("name"));
        run("click Ann 20");
        // Slot 20 raises the amount from 8 to 9, and each click on 21 takes one off.
        assertEquals(9, drop("common", 0).get("amount"));
        run("click Ann 21", "click Ann 21");
        assertEquals(7, drop("common", 0).get("amount"));
        run("click Ann 24");
        // Slot 24 raises the chance from 50 to 51, and each click on 25 takes one off.
        assertEquals(51, drop("common", 0).get("chance"));
        run("click Ann 25", "click Ann 25");
        assertEquals(49, drop("common", 0).get("chance"));
        run("click Ann 28");
        assertEquals(6, drop("common", 0).get("value"));
        run("click Ann 29", "click Ann 29");
        // Slot 28 raises the value from 1 to 6; two clicks on slot 29 bring it to 1 and no lower.
        assertEquals(1, drop("common", 0).get("value"));
        run("click Ann 30", "chat Ann say {player} won", "tick", "click Ann 32", "chat Ann a | b", "tick");
        assertEquals("say {player} won", drop("common", 0).get("command"));
        // The lore text "a | b" is split at the bar into two lines.
        assertEquals(List.of("a", "b"), drop("common", 0).get("lore"));
        assertTrue(run("click Ann 34", "click Ann 11", "tick").contains("Reward deleted."));
        assertEquals(List.of("BREAD"), materials("common"));
        // Bread is now common's only drop, so deleting it fails and config.yml keeps it.
        assertTrue(run("click Ann 10", "click Ann 34", "click Ann 11", "tick").contains("Could not delete the reward."));
        assertEquals(List.of("BREAD"), materials("common"));
    }

    @Test
    void badDropIsLoggedWithItsPathAndTheRestLoads() throws IOException {
        start("material: IRON_INGOT", "material: NOPE_STONE", "chance: 60\n        value: 3", "chance: 0\n        value: 3");
        // Each error names its full path, including the drop index.
        assertTrue(printed().contains("'rarities.common.drops[0].material' has an unknown material: 'NOPE_STONE'"), printed());
        assertTrue(printed().contains("'rarities.rare.drops[0].chance' must be greater than 0"), printed());
        String menu = run("join Ann", "op Ann", "cmd Ann lexcase", "click Ann 12", "view Ann");
        // Both rarities still load, each having lost only its bad drop, which leaves one reward
        // apiece.
        assertTrue(menu.contains("Shown: &f4/4") && menu.contains("'&7ID: &fcommon' | '&7Chance: &f60' | '&7Rewards: &f1'"), menu);
        assertTrue(menu.contains("'&7ID: &frare' | '&7Chance: &f25' | '&7Rewards: &f1'"), menu);
    }

    @Test
    void noValidRarityDisablesTheCases() throws IOException {
        start("    drops:", "    drops: []\n    old-drops:");
        assertTrue(printed().contains("'rarities.legendary.drops' is missing or empty"), printed());
        assertTrue(printed().contains("No valid rarity"), printed());
        adminWithCase();
        // With no valid rarity the case refuses to open, keeps Ann's key and stays in place.
        assertTrue(run("cmd Ann lexcase give Ann 1", "rightclick Ann 10 64 10").contains("Cases are disabled right now."));
        assertTrue(read("keys.yml").contains("default: 1"));
        assertFalse(run("block 10 64 10").startsWith("AIR"));
    }
}
