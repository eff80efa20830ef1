/*
 * Turns a player's yaw into one of the four horizontal block faces and prints a face in title
 * case for menus and messages.
 */
package me.lex.lexcase.util;

import java.util.Locale;

import org.bukkit.block.BlockFace;

public final class FacingUtil {

    private FacingUtil() {
    }

    /**
     * Yaw 0 looks south, 90 west, 180 north and 270 east; each face covers 45 degrees either side,
     * and negative or large yaws are wrapped first.
     */
    public static BlockFace yawToFacing(float yaw) {
        float normalized = ((yaw % 360F) + 360F) % 360F;
        if (normalized >= 45F && normalized < 135F) {
            return BlockFace.WEST;
        }
        if (normalized >= 135F && normalized < 225F) {
            return BlockFace.NORTH;
        }
        if (normalized >= 225F && normalized < 315F) {
            return BlockFace.EAST;
        }
        return BlockFace.SOUTH;
    }

    /**
     * NORTH_EAST becomes "North east"; null becomes "Unknown".
     */
    public static String format(BlockFace face) {
        if (face == null) {
            return "Unknown";
        }
        String name = face.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
