/*
 * Places and removes everything a case shows in the world: the idle ender chest with its
 * hologram, and for a running session the six chests around the center, their open texts, the
 * reward items shown over opened chests and the reward-name holograms above them. Heights, offset
 * and texts are read from config each time, so the visual editor's changes apply at once.
 */
package me.lex.lexcase.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lidded;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.util.Vector;

final class CaseSessionVisualService {

    /**
     * x and z offsets of the six chest spots from the center, at the center's height.
     */
    private static final int[][] CHEST_OFFSETS = {{2, 0}, {1, 2}, {-1, 2}, {-2, 0}, {-1, -2}, {1, -2}};

    private final LexCasePlugin plugin;
    private final Map<CaseLocationKey, CaseSession> activeSessions;
    private final Map<CaseLocationKey, ArmorStand> idleHolograms = new HashMap<>();

    CaseSessionVisualService(LexCasePlugin plugin, Map<CaseLocationKey, CaseSession> activeSessions) {
        this.plugin = plugin;
        this.activeSessions = activeSessions;
    }

    void restoreConfiguredCases(List<CaseSetup> setups) {
        for (CaseSetup setup : setups) {
            placeIdleCase(setup);
        }
    }

    void clearConfiguredCases(List<CaseSetup> setups) {
        for (CaseSetup setup : setups) {
            Location center = setup.location();
            if (center != null) {
                clearCaseBlocks(center);
            }
        }
    }

    /**
     * Idle cases are placed again so their hologram follows the current height and text; cases
     * with a running session are left alone.
     */
    void refreshConfiguredCases(List<CaseSetup> setups, Set<CaseLocationKey> activeCenters) {
        for (CaseSetup setup : setups) {
            Location center = setup.location();
            if (center != null && !activeCenters.contains(CaseSessionLifecycle.sessionKey(center))) {
                placeIdleCase(setup);
            }
        }
    }

    /**
     * A case in an unloaded world is skipped; an earlier hologram of the same case is replaced.
     */
    void placeIdleCase(CaseSetup setup) {
        Location center = setup.location();
        if (center == null) {
            return;
        }
        clearCaseBlocks(center);
        Block block = center.getBlock();
        block.setType(Material.ENDER_CHEST);
        setFacing(block, setup.facing());
        String text = plugin.resolveVisualText("case.center-hologram-text", "holograms.case-name", "holograms.case-name");
        Location hologram = center.clone().add(0.5D, plugin.getConfig().getDouble("case.center-hologram-height", 1.0D), 0.5D);
        idleHolograms.put(CaseSessionLifecycle.sessionKey(center), spawnHologram(hologram, text));
    }

    void clearCaseBlocks(Location center) {
        center.getBlock().setType(Material.AIR);
        remove(idleHolograms.remove(CaseSessionLifecycle.sessionKey(center)));
    }

    List<Location> createChestLocations(Location center) {
        List<Location> locations = new ArrayList<>();
        for (int[] offset : CHEST_OFFSETS) {
            locations.add(center.clone().add(offset[0], 0, offset[1]));
        }
        return locations;
    }

    void placeChestFacingCenter(Location chestLocation, Location center) {
        Block block = chestLocation.getBlock();
        block.setType(Material.CHEST);
        int dx = center.getBlockX() - chestLocation.getBlockX();
        int dz = center.getBlockZ() - chestLocation.getBlockZ();
        if (Math.abs(dx) >= Math.abs(dz)) {
            setFacing(block, dx > 0 ? BlockFace.EAST : BlockFace.WEST);
        } else {
            setFacing(block, dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH);
        }
    }

    void setChestOpenState(Location chestLocation, boolean open) {
        BlockState state = chestLocation.getBlock().getState();
        if (state instanceof Lidded lidded) {
            if (open) {
                lidded.open();
            } else {
                lidded.close();
            }
        }
    }

    void spawnOpenText(CaseSession session, Location chestLocation, int index) {
        String text = plugin.resolveVisualText("case.open-hologram-text", "holograms.open-text", "holograms.open-text");
        remove(session.getOpenTextHolograms().put(index, spawnHologram(openTextLocation(chestLocation), text)));
    }

    /**
     * Shows the rolled reward over its chest: the lid opens, the open text goes, the reward item
     * floats on the chest where nobody can pick it up and its name hangs above it. animateItem
     * adds the sound and particles of a player's own click.
     */
    boolean revealChest(CaseSession session, int index, RolledReward rolledReward, boolean animateItem, boolean allowDuringClosing) {
        if (activeSessions.get(CaseSessionLifecycle.sessionKey(session.getCenter())) != session
                || (session.isClosingSequenceStarted() && !allowDuringClosing)) {
            return false;
        }
        Location chestLocation = session.getChestLocations().get(index);
        World world = chestLocation.getWorld();
        if (world == null || chestLocation.getBlock().getType() != Material.CHEST) {
            return false;
        }
        setChestOpenState(chestLocation, true);
        remove(session.getOpenTextHolograms().remove(index));

        Item item = world.dropItem(chestLocation.clone().add(0.5D, 1.0D, 0.5D), rolledReward.reward().toItemStack(rolledReward.rarity().color()));
        item.setPickupDelay(Integer.MAX_VALUE);
        item.setGravity(false);
        item.setVelocity(new Vector(0, 0, 0));
        remove(session.getRewardItems().put(index, item));
        remove(session.getRewardTextHolograms().put(index, spawnHologram(rewardTextLocation(chestLocation), rolledReward.rewardDisplayName())));

        if (animateItem) {
            world.playSound(chestLocation.clone().add(0.5D, 0.5D, 0.5D), Sound.BLOCK_CHEST_OPEN, 1.0F, 1.0F);
            world.spawnParticle(Particle.CLOUD, chestLocation.clone().add(0.5D, 1.2D, 0.5D), 8, 0.2D, 0.2D, 0.2D, 0.01D);
        }
        return true;
    }

    void removeChestVisual(CaseSession session, int index) {
        session.getChestLocations().get(index).getBlock().setType(Material.AIR);
        remove(session.getOpenTextHolograms().remove(index));
        remove(session.getRewardTextHolograms().remove(index));
        remove(session.getRewardItems().remove(index));
    }

    /**
     * Moves and re-texts the session's holograms after the visual settings changed.
     */
    void refreshSessionVisuals(CaseSession session) {
        String openText = TextUtil.color(plugin.resolveVisualText("case.open-hologram-text", "holograms.open-text", "holograms.open-text"));
        for (Map.Entry<Integer, ArmorStand> entry : session.getOpenTextHolograms().entrySet()) {
            entry.getValue().teleport(openTextLocation(session.getChestLocations().get(entry.getKey())));
            entry.getValue().setCustomName(openText);
        }
        for (Map.Entry<Integer, ArmorStand> entry : session.getRewardTextHolograms().entrySet()) {
            entry.getValue().teleport(rewardTextLocation(session.getChestLocations().get(entry.getKey())));
        }
    }

    private Location openTextLocation(Location chestLocation) {
        return chestLocation.clone().add(0.5D, plugin.getConfig().getDouble("case.open-hologram-height", 1.0D), 0.5D);
    }

    private Location rewardTextLocation(Location chestLocation) {
        return chestLocation.clone().add(0.5D, 1.0D + plugin.getConfig().getDouble("case.case-item-text-offset", 0.5D), 0.5D);
    }

    private ArmorStand spawnHologram(Location location, String text) {
        ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setMarker(true);
        stand.setInvulnerable(true);
        stand.setCustomName(TextUtil.color(text));
        stand.setCustomNameVisible(true);
        return stand;
    }

    private void setFacing(Block block, BlockFace face) {
        if (face != null && block.getBlockData() instanceof Directional directional) {
            directional.setFacing(face);
            block.setBlockData(directional);
        }
    }

    private void remove(Entity entity) {
        if (entity != null && !entity.isDead()) {
            entity.remove();
        }
    }
}
