/*
 * Turns the raw 'rarities' config section into RarityDefinition objects, recording errors and
 * warnings in a ConfigValidationResult instead of throwing. Each rarity key is checked for
 * blankness, section type and case-insensitive duplicates, then display, color, chance, broadcast
 * flag and drops are read through small coercion helpers. An error discards only the rarity or
 * drop it concerns and the loop continues, while a warning substitutes a default. A closing error
 * is added when no rarity survives.
 */
package me.lex.lexcase.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

final class ConfigValidationService {

    /**
     * A missing or empty section yields a single error and no rarities, with no per-key checks.
     */
    ConfigValidationResult validateRarities(ConfigurationSection raritiesSection) {
        ConfigValidationResult result = new ConfigValidationResult();

        if (raritiesSection == null) {
            result.addError("Path 'rarities' is missing.");
            return result;
        }

        Set<String> rarityKeys = raritiesSection.getKeys(false);
        if (rarityKeys.isEmpty()) {
            result.addError("Path 'rarities' is empty.");
            return result;
        }

        Set<String> usedIds = new HashSet<>();
        for (String key : rarityKeys) {
            if (key == null || key.isBlank()) {
                result.addError("Found an empty rarity key under 'rarities'.");
                continue;
            }

            ConfigurationSection section = raritiesSection.getConfigurationSection(key);
            String path = "rarities." + key;
            if (section == null) {
                result.addError("Path '" + path + "' is not a valid section.");
                continue;
            }

            // Ids are compared lowercased, so "Rare" and "rare" collide; the first in key order is
            // kept with its original casing and the later one is reported and skipped.
            String normalizedId = key.toLowerCase(Locale.ROOT);
            if (!usedIds.add(normalizedId)) {
                result.addError("Duplicate rarity id '" + key + "'. Rarity ids must be unique.");
                continue;
            }

            // A missing display silently defaults to the key; a present but blank value gets a
            // warning and the same fallback.
            String display = string(section.get("display"), key);
            if (display.isBlank()) {
                result.addWarning("Path '" + path + ".display' is blank. Using rarity id as display name.");
                display = key;
            }

            String color = string(section.get("color"), "&f");
            if (color.isBlank()) {
                result.addWarning("Path '" + path + ".color' is blank. Using '&f'.");
                color = "&f";
            }

            // positiveInt has already recorded the reason when it returns null, so the rarity is
            // dropped without another message.
            Integer chance = positiveInt(section.get("chance"), path + ".chance", result);
            if (chance == null) {
                continue;
            }

            boolean broadcastLegendary = booleanValue(section.get("broadcast-legendary"), false, path + ".broadcast-legendary", result);
            // Drops are checked one by one; the rarity is rejected only if none of them are valid.
            List<RewardDefinition> drops = validateDrops(section.getList("drops"), path + ".drops", result);
            if (drops.isEmpty()) {
                result.addError("Path '" + path + ".drops' does not contain any valid rewards.");
                continue;
            }

            result.addRarity(new RarityDefinition(key, display, color, chance, broadcastLegendary, drops));
        }

        if (!result.hasValidRarities()) {
            result.addError("No valid rarities could be loaded from the config.");
        }

        return result;
    }

    /**
     * Each list element must be a map; a bad element is skipped with an indexed path such as
     * "rarities.rare.drops[2]", and the valid ones are still returned.
     */
    private List<RewardDefinition> validateDrops(List<?> rawDrops, String path, ConfigValidationResult result) {
        List<RewardDefinition> drops = new ArrayList<>();
        if (rawDrops == null || rawDrops.isEmpty()) {
            result.addError("Path '" + path + "' is missing or empty.");
            return drops;
        }

        for (int i = 0; i < rawDrops.size(); i++) {
            Object raw = rawDrops.get(i);
            String dropPath = path + "[" + i + "]";
            if (!(raw instanceof Map<?, ?> map)) {
                result.addError("Path '" + dropPath + "' must be a map.");
                continue;
            }

            String materialRaw = string(map.get("material"), "");
            if (materialRaw.isBlank()) {
                result.addError("Path '" + dropPath + ".material' is missing.");
                continue;
            }

            // Bukkit's lenient name lookup; it returns null when no material matches, which is
            // reported with the raw text.
            Material material = Material.matchMaterial(materialRaw);
            if (material == null) {
                result.addError("Path '" + dropPath + ".material' has an unknown material: '" + materialRaw + "'.");
                continue;
            }

            String name = string(map.get("name"), material.name());
            if (name.isBlank()) {
                result.addWarning("Path '" + dropPath + ".name' is blank. Using material name.");
                name = material.name();
            }

            // All three numbers are parsed before the check, so a drop with several bad fields
            // reports each of them in the same pass.
            Integer amount = positiveInt(map.get("amount"), dropPath + ".amount", result);
            Integer chance = positiveInt(map.get("chance"), dropPath + ".chance", result);
            Integer value = positiveInt(map.get("value"), dropPath + ".value", result);
            if (amount == null || chance == null || value == null) {
                continue;
            }

            // The command is optional and becomes an empty string when absent.
            String command = string(map.get("command"), "");
            List<String> lore = readLore(map.get("lore"), dropPath + ".lore", result);

            drops.add(new RewardDefinition(material, name, amount, chance, value, command, lore));
        }

        return drops;
    }

    /**
     * A missing lore gives an empty list without a message. List elements are stringified, so a
     * null element becomes the text "null", and a non-list value is ignored with a warning.
     */
    private List<String> readLore(Object raw, String path, ConfigValidationResult result) {
        List<String> lore = new ArrayList<>();
        if (raw == null) {
            return lore;
        }

        if (raw instanceof List<?> list) {
            for (Object line : list) {
                lore.add(String.valueOf(line));
            }
            return lore;
        }

        result.addWarning("Path '" + path + "' must be a list. Ignoring it.");
        return lore;
    }

    /**
     * Numbers are truncated with intValue, so 2.9 gives 2 and 0.5 gives 0, which is rejected.
     * Other values are trimmed and parsed as whole integers, so " 5 " gives 5 while "5.0" is
     * reported as not a number. Missing values are errors.
     */
    private Integer positiveInt(Object raw, String path, ConfigValidationResult result) {
        if (raw == null) {
            result.addError("Path '" + path + "' is missing.");
            return null;
        }

        if (raw instanceof Number number) {
            int value = number.intValue();
            if (value <= 0) {
                result.addError("Path '" + path + "' must be greater than 0, but was " + value + ".");
                return null;
            }
            return value;
        }

        try {
            int value = Integer.parseInt(String.valueOf(raw).trim());
            if (value <= 0) {
                result.addError("Path '" + path + "' must be greater than 0, but was " + value + ".");
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            result.addError("Path '" + path + "' must be a number, but was '" + raw + "'.");
            return null;
        }
    }

    /**
     * A missing value returns the fallback silently. Booleans pass through as they are, and the
     * strings "true" and "false" match in any case; anything else warns and uses the fallback.
     */
    private boolean booleanValue(Object raw, boolean fallback, String path, ConfigValidationResult result) {
        if (raw == null) {
            return fallback;
        }

        if (raw instanceof Boolean bool) {
            return bool;
        }

        String text = String.valueOf(raw).trim();
        if (text.equalsIgnoreCase("true")) {
            return true;
        }

        if (text.equalsIgnoreCase("false")) {
            return false;
        }

        result.addWarning("Path '" + path + "' must be true or false. Using default '" + fallback + "'.");
        return fallback;
    }

    /**
     * Non-null values of any type are stringified, so a numeric YAML value such as a color or name
     * becomes its text form.
     */
    private String string(Object raw, String fallback) {
        return raw == null ? fallback : String.valueOf(raw);
    }
}
