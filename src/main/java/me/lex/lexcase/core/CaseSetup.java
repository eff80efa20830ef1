/*
 * One configured case: the kind of key it spends (its id), the world and block it stands on and
 * the direction it faces. Positions are compared by world name and block coordinates.
 */
package me.lex.lexcase.core;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

public record CaseSetup(String id, String worldName, int x, int y, int z, BlockFace facing) {

    public static final String DEFAULT_ID = "default";

    public CaseSetup(String worldName, int x, int y, int z, BlockFace facing) {
        this(DEFAULT_ID, worldName, x, y, z, facing);
    }

    /**
     * Null while the world is not loaded.
     */
    public Location location() {
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z);
    }

    public boolean matches(Location location) {
        return location != null && location.getWorld() != null
                && location.getWorld().getName().equals(worldName)
                && location.getBlockX() == x
                && location.getBlockY() == y
                && location.getBlockZ() == z;
    }
}
