/*
 * Each player's luck, kept in luck.yml as <player uuid>: {balance, rare-bonus, tier-debt}. The
 * rule that changes it lives in CaseRewardService; this class reads, keeps and saves it and sums
 * it for the dashboard.
 */
package me.lex.lexcase.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

import me.lex.lexcase.LexCasePlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LuckStorage extends YamlStorage {

    /**
     * One all-zero profile is handed to every unknown player. Records cannot be changed, so
     * sharing the instance leaks nothing between players.
     */
    private static final LuckProfile EMPTY = new LuckProfile(0, 0, 0);

    private final Map<UUID, LuckProfile> profiles = new HashMap<>();

    public LuckStorage(LexCasePlugin plugin) {
        super(plugin, "luck.yml");
        reload();
    }

    public void reload() {
        profiles.clear();
        YamlConfiguration yaml = load();
        // Each top-level key must be a uuid string for UUID.fromString. A field missing from a
        // section reads as 0, and a value that is not a section is skipped.
        for (String player : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(player);
            if (section != null) {
                profiles.put(UUID.fromString(player), new LuckProfile(
                        section.getInt("balance", 0),
                        section.getInt("rare-bonus", 0),
                        section.getInt("tier-debt", 0)));
            }
        }
    }

    /**
     * A player who never opened a chest has all three at 0.
     */
    public LuckProfile getProfile(UUID player) {
        // The default is not stored, so looking up new players does not raise getPlayerCount.
        return profiles.getOrDefault(player, EMPTY);
    }

    public void setProfile(UUID player, LuckProfile profile) {
        // Replaces all three fields at once and rewrites the file, so callers must pass the
        // complete new profile.
        profiles.put(player, profile);
        save();
    }

    public int getPlayerCount() {
        // Counts every stored profile, including ones whose fields are all zero.
        return profiles.size();
    }

    public int getTotalBalance() {
        // Balances of 10 and -4 sum to 6, which the dashboard shows as +6.
        return total(LuckProfile::balance);
    }

    public int getTotalRareBonus() {
        return total(LuckProfile::rareBonus);
    }

    public int getTotalTierDebt() {
        return total(LuckProfile::tierDebt);
    }

    public void save() {
        // Built fresh from memory, with three paths per player, so the file holds exactly the
        // current profiles.
        YamlConfiguration yaml = new YamlConfiguration();
        profiles.forEach((player, profile) -> {
            yaml.set(player + ".balance", profile.balance());
            yaml.set(player + ".rare-bonus", profile.rareBonus());
            yaml.set(player + ".tier-debt", profile.tierDebt());
        });
        write(yaml);
    }

    private int total(ToIntFunction<LuckProfile> field) {
        // A plain int sum over all stored profiles. An empty map gives 0.
        return profiles.values().stream().mapToInt(field).sum();
    }

    /**
     * The field order matches the constructor calls in reload and the three yaml keys that save
     * writes.
     */
    public record LuckProfile(int balance, int rareBonus, int tierDebt) {
    }
}
