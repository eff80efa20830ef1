/*
 * Owns the loot table and the case setups and builds the case-opening parts around them. The loot
 * table is validated from config.yml's 'rarities' section and kept in config order; menu edits
 * change it in memory and write the changed rarity back to config.yml. Case setups live in
 * config.yml under 'cases' and are saved on every change; the setups list and the active sessions
 * map are shared by reference with CaseSessionLifecycle, which the plugin registers as a listener.
 */
package me.lex.lexcase.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import me.lex.lexcase.LexCasePlugin;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;

public final class CaseManager {

    private final LexCasePlugin plugin;
    private final ConfigValidationService validationService = new ConfigValidationService();
    private final List<RarityDefinition> rarities = new ArrayList<>();
    /**
     * The list order is the index that getSetup, updateSetup and the menus use, and it is the
     * order saveSetups writes under 'cases'.
     */
    private final List<CaseSetup> setups = new ArrayList<>();
    /**
     * Keyed by the case center's location key; the visual service and the lifecycle hold this same
     * map, so getActiveSessionCount sees every session they start or end.
     */
    private final Map<CaseLocationKey, CaseSession> activeSessions = new HashMap<>();
    private final CaseSessionVisualService visualService;
    private final CaseRewardService rewardService;
    private final CaseSessionLifecycle lifecycle;

    public CaseManager(LexCasePlugin plugin) {
        this.plugin = plugin;
        // The services are built before anything is loaded and keep references to these
        // collections; the load methods refill them in place with clear and addAll instead of
        // replacing them, so those references stay valid.
        this.visualService = new CaseSessionVisualService(plugin, activeSessions);
        this.rewardService = new CaseRewardService(plugin, this);
        this.lifecycle = new CaseSessionLifecycle(plugin, this, activeSessions, setups, visualService, rewardService,
                new CaseRewardFinalizer(plugin, rewardService));
        // Rarities and setups must be loaded before restoreConfiguredCases, which places an idle
        // case for each setup in the list.
        loadRarities();
        loadSetups();
        lifecycle.restoreConfiguredCases();
    }

    public Listener getLifecycle() {
        return lifecycle;
    }

    /**
     * Running sessions end first (their rewards are given), then the old idle cases are cleared
     * and the loot table and cases are read again from the reloaded config.
     */
    public void reload() {
        lifecycle.reloadFromConfig();
        lifecycle.clearConfiguredCases();
        loadRarities();
        loadSetups();
        lifecycle.restoreConfiguredCases();
    }

    public void shutdown() {
        lifecycle.shutdown();
        lifecycle.clearConfiguredCases();
    }

    public List<RarityDefinition> getRarities() {
        // A read-only view backed by the live list, so a caller that keeps it also sees later
        // edits and reloads.
        return Collections.unmodifiableList(rarities);
    }

    public boolean isCaseSystemOperational() {
        // With no rarity loaded, rollReward throws, so callers check this before opening a case.
        return !rarities.isEmpty();
    }

    public int getActiveSessionCount() {
        return activeSessions.size();
    }

    public RolledReward previewReward(UUID playerUuid) {
        return rewardService.rollReward(playerUuid);
    }

    public void refreshVisualSettings() {
        lifecycle.refreshVisualSettings();
    }

    public List<CaseSetup> getSetups() {
        return Collections.unmodifiableList(setups);
    }

    public CaseSetup getSetup(int index) {
        // An out-of-range index gives null rather than throwing; for example, the -1 from
        // getSetupIndex maps to null.
        return index >= 0 && index < setups.size() ? setups.get(index) : null;
    }

    public int getSetupCount() {
        return setups.size();
    }

    /**
     * The first setup whose matches accepts the location wins, found by a linear scan; -1 means no
     * case is there.
     */
    public int getSetupIndex(Location location) {
        for (int i = 0; i < setups.size(); i++) {
            if (setups.get(i).matches(location)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every chest spot around the case must be air.
     */
    public CaseSpaceCheckResult validateOpenSpace(CaseSetup setup) {
        List<Location> blocked = new ArrayList<>();
        Location center = setup.location();
        // A setup whose location is null adds nothing, so it comes back with an empty blocked
        // list.
        if (center != null) {
            for (Location spot : visualService.createChestLocations(center)) {
                // Only air counts as free; the center block itself is not checked, because
                // placeIdleCase overwrites it.
                if (!spot.getBlock().getType().isAir()) {
                    blocked.add(spot);
                }
            }
        }
        return new CaseSpaceCheckResult(blocked);
    }

    /**
     * Null when a case already stands on that block; the blocked result when a chest spot is
     * taken; otherwise the case is added, saved and placed.
     */
    public CaseSpaceCheckResult addSetup(CaseSetup setup) {
        // The duplicate check comes first, so a second case on an occupied block gets null even
        // when every chest spot is free.
        if (getSetupIndex(setup.location()) >= 0) {
            return null;
        }
        CaseSpaceCheckResult space = validateOpenSpace(setup);
        if (space.isClear()) {
            // The setup is added and saved before it is placed; placeIdleCase clears the block and
            // then sets the ender chest and its hologram.
            setups.add(setup);
            saveSetups();
            lifecycle.placeIdleCase(setup);
        }
        return space;
    }

    public CaseSpaceCheckResult cloneSetup(int index, Location location, BlockFace facing) {
        CaseSetup source = getSetup(index);
        // The copy keeps the source id, so the same keys open both cases.
        if (source == null || location == null || location.getWorld() == null) {
            return null;
        }
        return addSetup(new CaseSetup(source.id(), location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), facing));
    }

    /**
     * Refused for a bad index, a location without a world, another case on that block or a
     * session running at the case.
     */
    public boolean updateSetup(int index, Location location, BlockFace facing) {
        CaseSetup current = getSetup(index);
        if (current == null || location == null || location.getWorld() == null) {
            return false;
        }
        int existing = getSetupIndex(location);
        Location oldCenter = current.location();
        // Moving case 2 onto its own block passes because existing equals the index; moving it
        // onto case 0's block, or while a session runs at its old center, is refused.
        if ((existing >= 0 && existing != index) || (oldCenter != null && activeSessions.containsKey(CaseSessionLifecycle.sessionKey(oldCenter)))) {
            return false;
        }
        if (oldCenter != null) {
            // The old block and hologram are removed before the new placement, since the moved
            // case no longer owns that spot.
            visualService.clearCaseBlocks(oldCenter);
        }
        CaseSetup moved = new CaseSetup(current.id(), location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), facing);
        // Replacing at the same index keeps the list order and the indexes of the other cases.
        setups.set(index, moved);
        saveSetups();
        lifecycle.placeIdleCase(moved);
        return true;
    }

    public boolean deleteSetupAt(Location location) {
        int index = getSetupIndex(location);
        if (index < 0) {
            return false;
        }
        // The session at that spot is cleaned up first, then the blocks, then the list entry, and
        // the shorter list is saved.
        lifecycle.cleanupSetupAndSession(location);
        visualService.clearCaseBlocks(location);
        setups.remove(index);
        saveSetups();
        return true;
    }

    /**
     * Only id and drops are kept; display, color, chance and the broadcast flag are replaced as
     * given, with no range check here.
     */
    public boolean updateRarity(String id, String display, String color, int chance, boolean broadcastLegendary) {
        int index = rarityIndex(id);
        if (index < 0) {
            return false;
        }
        RarityDefinition current = rarities.get(index);
        storeRarity(index, new RarityDefinition(current.id(), display, color, chance, broadcastLegendary, current.drops()));
        return true;
    }

    public boolean updateRewardInRarity(String id, int rewardIndex, RewardDefinition reward) {
        // Each edit predicate reports whether anything changed; a false result leaves both memory
        // and config.yml untouched.
        return editDrops(id, drops -> rewardIndex >= 0 && rewardIndex < drops.size() && drops.set(rewardIndex, reward) != null);
    }

    /**
     * A rarity keeps at least one drop, so removing its last one is refused.
     */
    public boolean removeRewardFromRarity(String id, int rewardIndex) {
        // A rarity with one drop fails the size check, so its last drop cannot be removed.
        return editDrops(id, drops -> rewardIndex >= 0 && rewardIndex < drops.size() && drops.size() > 1 && drops.remove(rewardIndex) != null);
    }

    public boolean replaceRewardsInRarity(String id, List<RewardDefinition> rewards) {
        // An empty replacement is refused before the lookup, which keeps every rarity at one drop
        // or more.
        return !rewards.isEmpty() && editDrops(id, drops -> {
            drops.clear();
            return drops.addAll(rewards);
        });
    }

    public boolean addRewardToRarity(String id, RewardDefinition reward) {
        return editDrops(id, drops -> drops.add(reward));
    }

    private boolean editDrops(String id, Predicate<List<RewardDefinition>> edit) {
        int index = rarityIndex(id);
        if (index < 0) {
            return false;
        }
        RarityDefinition current = rarities.get(index);
        // The edit works on a copy, so the stored definition changes only when the predicate
        // succeeds.
        List<RewardDefinition> drops = new ArrayList<>(current.drops());
        if (!edit.test(drops)) {
            return false;
        }
        // The raw display name is used so the stored text keeps its color codes unformatted.
        storeRarity(index, new RarityDefinition(current.id(), current.rawDisplayName(), current.color(), current.chance(), current.broadcastLegendary(), drops));
        return true;
    }

    private int rarityIndex(String id) {
        for (int i = 0; i < rarities.size(); i++) {
            // Ids match exactly and by letter case, so "Rare" and "rare" are different rarities.
            if (rarities.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the rarity under rarities.<id> in the shape ConfigValidationService reads.
     */
    private void storeRarity(int index, RarityDefinition rarity) {
        // The in-memory list is updated first; the whole drops list is then written again,
        // replacing the old one in config.yml.
        rarities.set(index, rarity);
        List<Map<String, Object>> drops = new ArrayList<>();
        for (RewardDefinition reward : rarity.drops()) {
            Map<String, Object> drop = new LinkedHashMap<>();
            // The material is stored by its enum name, which the validator reads back.
            drop.put("material", reward.material().name());
            drop.put("name", reward.name());
            drop.put("amount", reward.amount());
            drop.put("chance", reward.chance());
            drop.put("value", reward.value());
            drop.put("command", reward.command());
            drop.put("lore", new ArrayList<>(reward.lore()));
            drops.add(drop);
        }
        FileConfiguration config = plugin.getConfig();
        String path = "rarities." + rarity.id();
        config.set(path + ".display", rarity.rawDisplayName());
        config.set(path + ".color", rarity.color());
        config.set(path + ".chance", rarity.chance());
        config.set(path + ".broadcast-legendary", rarity.broadcastLegendary());
        config.set(path + ".drops", drops);
        plugin.saveConfig();
    }

    private void loadRarities() {
        // A missing 'rarities' section gives null here, and the validator decides what that means.
        ConfigValidationResult result = validationService.validateRarities(plugin.getConfig().getConfigurationSection("rarities"));
        for (String error : result.getErrors()) {
            plugin.getLogger().severe("[LexCase] Loot table: " + error);
        }
        for (String warning : result.getWarnings()) {
            plugin.getLogger().warning("[LexCase] Loot table: " + warning);
        }
        // The list is refilled in place; when every rarity fails validation it stays empty and
        // isCaseSystemOperational becomes false.
        rarities.clear();
        rarities.addAll(result.getRarities());
        if (rarities.isEmpty()) {
            plugin.getLogger().severe("[LexCase] No valid rarity: the case system is disabled.");
        }
    }

    /**
     * An entry that can't be read is logged and skipped.
     */
    private void loadSetups() {
        setups.clear();
        for (Map<?, ?> entry : plugin.getConfig().getMapList("cases")) {
            try {
                // A missing or non-numeric coordinate throws from the cast or intValue, and an
                // unknown facing throws from valueOf; all are RuntimeExceptions caught below.
                setups.add(new CaseSetup(
                        String.valueOf(entry.get("id")),
                        String.valueOf(entry.get("world")),
                        ((Number) entry.get("x")).intValue(),
                        ((Number) entry.get("y")).intValue(),
                        ((Number) entry.get("z")).intValue(),
                        BlockFace.valueOf(String.valueOf(entry.get("facing")).toUpperCase(Locale.ROOT))));
            } catch (RuntimeException ex) {
                // A skipped entry is not in setups, so the next saveSetups, which rewrites 'cases'
                // from the list, removes it from config.yml.
                plugin.getLogger().warning("[LexCase] Skipping unreadable case entry " + entry + ": " + ex.getMessage());
            }
        }
    }

    private void saveSetups() {
        // Each entry is written in the shape loadSetups reads; facing uses the enum name, which
        // loadSetups upper-cases again before valueOf.
        List<Map<String, Object>> entries = new ArrayList<>();
        for (CaseSetup setup : setups) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", setup.id());
            entry.put("world", setup.worldName());
            entry.put("x", setup.x());
            entry.put("y", setup.y());
            entry.put("z", setup.z());
            entry.put("facing", setup.facing().name());
            entries.add(entry);
        }
        // The whole 'cases' list is replaced, so the file always mirrors the in-memory setups.
        plugin.getConfig().set("cases", entries);
        plugin.saveConfig();
    }
}
