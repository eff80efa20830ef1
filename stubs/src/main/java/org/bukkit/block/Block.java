/* Stand-in for the server API (org.bukkit): one block of the world (type, chest facing, chest lid). */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private BlockFace facing = BlockFace.NORTH;
    private boolean lidOpen;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return type; }

    /** Changing the type resets the facing (NORTH) and the chest lid (closed). */
    public void setType(Material material) {
        if (material == type) return;
        type = material;
        facing = BlockFace.NORTH;
        lidOpen = false;
    }

    private boolean directional() { return type == Material.CHEST || type == Material.ENDER_CHEST; }

    public BlockData getBlockData() { return directional() ? new Directional(type, facing) : new BlockData(type); }

    public void setBlockData(BlockData data) {
        setType(data.getMaterial());
        if (data instanceof Directional d && directional()) facing = d.getFacing();
    }

    /**
     * Only CHEST gives a Lidded state here; ENDER_CHEST gets a plain BlockState, though Bukkit's
     * EnderChest state is Lidded.
     */
    public BlockState getState() { return type == Material.CHEST ? new ChestState() : new BlockState(type); }

    /** Engine: the chest facing and lid state. */
    public BlockFace facing() { return facing; }
    public boolean lidOpen() { return lidOpen; }

    private final class ChestState extends BlockState implements Lidded {
        ChestState() { super(Material.CHEST); }
        @Override public void open() { lidOpen = true; }
        @Override public void close() { lidOpen = false; }
        @Override public boolean isOpen() { return lidOpen; }
    }
}
