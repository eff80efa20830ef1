/*
 * Keys per player and case id, kept in keys.yml as <player uuid>.<case id>: count. Read at start
 * and on reload; every change is saved at once.
 */
package me.lex.lexcase.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.lex.lexcase.LexCasePlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class KeyStorage extends YamlStorage {

    /**
     * Counts by player uuid, then by case id. A player only gets an entry when reload reads one
     * from the file or addKeys grants them a key.
     */
    private final Map<UUID, Map<String, Integer>> keys = new HashMap<>();

    public KeyStorage(LexCasePlugin plugin) {
        super(plugin, "keys.yml");
        // Loading in the constructor means counts can be read as soon as the storage exists.
        reload();
    }

    public void reload() {
        keys.clear();
        YamlConfiguration yaml = load();
        // Each top-level key must be a uuid string, because UUID.fromString throws on anything
        // else. A top-level value that is not a section is skipped.
        for (String player : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(player);
            if (section == null) {
                continue;
            }
            Map<String, Integer> perCase = new HashMap<>();
            for (String caseId : section.getKeys(false)) {
                // A count that is missing or not a number reads as 0.
                perCase.put(caseId, section.getInt(caseId, 0));
            }
            keys.put(UUID.fromString(player), perCase);
        }
    }

    public int getKeys(UUID player, String caseId) {
        // An unknown player or case reads as 0, and the lookup adds no entry.
        return keys.getOrDefault(player, Map.of()).getOrDefault(caseId, 0);
    }

    public boolean consumeKey(UUID player, String caseId) {
        int current = getKeys(player, caseId);
        if (current <= 0) {
            return false;
        }
        // A count above 0 means the player's map exists, so get returns non-null here. The count
        // drops to 0 and is not removed, so save still writes it.
        keys.get(player).put(caseId, current - 1);
        save();
        return true;
    }

    public void addKeys(UUID player, String caseId, int amount) {
        // Adds to any existing count, so 4 keys plus 3 becomes 7. The player's map is created on
        // their first grant.
        keys.computeIfAbsent(player, ignored -> new HashMap<>()).merge(caseId, amount, Integer::sum);
        save();
    }

    /**
     * Players with at least one key of any case.
     */
    public int getPlayerCount() {
        int count = 0;
        for (Map<String, Integer> perCase : keys.values()) {
            // Counts are summed over all cases, so a player stored as {default: 0} is not counted.
            if (perCase.values().stream().mapToInt(Integer::intValue).sum() > 0) {
                count++;
            }
        }
        return count;
    }

    public int getTotalKeys() {
        return keys.values().stream().flatMap(perCase -> perCase.values().stream()).mapToInt(Integer::intValue).sum();
    }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        // Rebuilt from memory each time as uuid.caseId paths, so the file matches the map exactly,
        // zero counts included.
        keys.forEach((player, perCase) -> perCase.forEach((caseId, count) -> yaml.set(player + "." + caseId, count)));
        write(yaml);
    }
}
