/*
 * The loot table rules of ConfigValidationService on sections read from YAML text: what is
 * rejected and with which path, what is warned about and replaced, and what survives.
 */
package me.lex.lexcase.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigValidationServiceTest {

    /**
     * A drop that is valid in every field, so only the field under test can fail.
     */
    private static final String DROP = "{material: DIAMOND, amount: 1, chance: 1, value: 1}";

    private ConfigValidationResult validate(String yaml) {
        // Reads the YAML from memory; with no rarities key, getConfigurationSection returns null,
        // which is the missing case.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new StringReader(yaml));
        return new ConfigValidationService().validateRarities(config.getConfigurationSection("rarities"));
    }

    private List<String> ids(ConfigValidationResult result) {
        return result.getRarities().stream().map(RarityDefinition::id).toList();
    }

    @Test
    void missingOrEmptySectionIsOneError() {
        ConfigValidationResult missing = validate("cases: []");
        assertEquals(List.of("Path 'rarities' is missing."), missing.getErrors());
        assertTrue(missing.getRarities().isEmpty());
        // An empty map is told apart from a missing key.
        assertEquals(List.of("Path 'rarities' is empty."), validate("rarities: {}").getErrors());
    }

    @Test
    void duplicateIdsCollideIgnoringCase() {
        // Ids are compared without case: the first, Rare with chance 5, is kept, and the error
        // names the later id.
        ConfigValidationResult result = validate("rarities:\n  Rare: {chance: 5, drops: [" + DROP + "]}\n  rare: {chance: 9, drops: [" + DROP + "]}");
        assertEquals(List.of("Rare"), ids(result));
        assertEquals(5, result.getRarities().get(0).chance());
        assertEquals(List.of("Duplicate rarity id 'rare'. Rarity ids must be unique."), result.getErrors());
    }

    @Test
    void badNumbersAreRejectedWithTheirPath() {
        // Each key fails in a different way; errors follow key order, and within a drop they go
        // amount, chance, value.
        ConfigValidationResult result = validate("rarities:\n"
                + "  zero: {chance: 0, drops: [" + DROP + "]}\n"
                + "  minus: {chance: -2, drops: [" + DROP + "]}\n"
                + "  decimal: {chance: '5.0', drops: [" + DROP + "]}\n"
                + "  text: {chance: lots, drops: [" + DROP + "]}\n"
                + "  spaced: {chance: ' 7 ', drops: [" + DROP + "]}\n"
                + "  drop: {chance: 1, drops: [{material: DIAMOND, amount: 0, chance: -1, value: '5.0'}, " + DROP + "]}");
        assertEquals(List.of("spaced", "drop"), ids(result));
        // spaced comes through with chance 7, so surrounding spaces are trimmed, while the quoted
        // '5.0' fails as a number.
        assertEquals(7, result.getRarities().get(0).chance());
        // The first drop gives three errors and is skipped, but the rarity keeps its valid second
        // drop.
        assertEquals(1, result.getRarities().get(1).drops().size());
        assertEquals(List.of(
                "Path 'rarities.zero.chance' must be greater than 0, but was 0.",
                "Path 'rarities.minus.chance' must be greater than 0, but was -2.",
                "Path 'rarities.decimal.chance' must be a number, but was '5.0'.",
                "Path 'rarities.text.chance' must be a number, but was 'lots'.",
                "Path 'rarities.drop.drops[0].amount' must be greater than 0, but was 0.",
                "Path 'rarities.drop.drops[0].chance' must be greater than 0, but was -1.",
                "Path 'rarities.drop.drops[0].value' must be a number, but was '5.0'."), result.getErrors());
    }

    @Test
    void badDropsAreSkippedAndARarityWithoutGoodDropsIsDropped() {
        // A bare string in drops is not a map and is skipped; good keeps its other drop.
        ConfigValidationResult result = validate("rarities:\n"
                + "  good: {chance: 1, drops: [DIAMOND, " + DROP + "]}\n"
                + "  bad: {chance: 1, drops: [{material: NOPE_STONE, amount: 1, chance: 1, value: 1}]}");
        // bad's only drop has an unknown material, so bad has no valid rewards and the whole
        // rarity is left out.
        assertEquals(List.of("good"), ids(result));
        assertEquals(List.of(
                "Path 'rarities.good.drops[0]' must be a map.",
                "Path 'rarities.bad.drops[0].material' has an unknown material: 'NOPE_STONE'.",
                "Path 'rarities.bad.drops' does not contain any valid rewards."), result.getErrors());
        // When no rarity survives, one more error says so.
        assertTrue(validate("rarities:\n  bad: {chance: 1, drops: [STONE]}").getErrors().contains("No valid rarities could be loaded from the config."));
    }

    @Test
    void blankDisplayAndColorWarnAndFallBack() {
        // Blank text and a non-boolean flag are warnings, not errors: the rarity loads with its id
        // as display name, &f as colour and false for broadcast.
        ConfigValidationResult result = validate("rarities:\n  epic: {display: '', color: ' ', chance: 1, broadcast-legendary: maybe, drops: [" + DROP + "]}");
        RarityDefinition epic = result.getRarities().get(0);
        assertEquals(List.of("epic", "&f", false), List.of(epic.rawDisplayName(), epic.color(), epic.broadcastLegendary()));
        assertTrue(result.getErrors().isEmpty());
        assertEquals(List.of(
                "Path 'rarities.epic.display' is blank. Using rarity id as display name.",
                "Path 'rarities.epic.color' is blank. Using '&f'.",
                "Path 'rarities.epic.broadcast-legendary' must be true or false. Using default 'false'."), result.getWarnings());
    }
}
