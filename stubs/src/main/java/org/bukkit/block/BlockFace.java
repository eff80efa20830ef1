/* Stand-in for the server API (org.bukkit): block directions with x/z offsets. */
package org.bukkit.block;

public enum BlockFace {
    NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0), UP(0, 0), DOWN(0, 0),
    NORTH_EAST(1, -1), NORTH_WEST(-1, -1), SOUTH_EAST(1, 1), SOUTH_WEST(-1, 1), SELF(0, 0);

    private final int modX, modZ;

    BlockFace(int modX, int modZ) { this.modX = modX; this.modZ = modZ; }

    public int getModX() { return modX; }
    public int getModZ() { return modZ; }
}
