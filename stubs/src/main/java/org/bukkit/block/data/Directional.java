/* Stand-in for the server API (org.bukkit): block data with a facing (chests, ender chests). */
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Directional extends BlockData {
    private BlockFace facing;

    public Directional(Material material, BlockFace facing) { super(material); this.facing = facing; }

    public BlockFace getFacing() { return facing; }
    public void setFacing(BlockFace facing) { this.facing = facing; }
}
