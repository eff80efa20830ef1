/*
 * The text and facing rules that case placement, menus and searches rest on.
 */
package me.lex.lexcase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;

class TextAndFacingTest {

    @Test
    void yawTurnsIntoTheFaceLookedAt() {
        // Yaw 0 faces south, and each further 90 degrees turns a quarter: 90 west, 180 north, 270
        // east; -90 is the same as 270.
        assertEquals(BlockFace.SOUTH, FacingUtil.yawToFacing(0F));
        assertEquals(BlockFace.WEST, FacingUtil.yawToFacing(90F));
        assertEquals(BlockFace.NORTH, FacingUtil.yawToFacing(180F));
        assertEquals(BlockFace.EAST, FacingUtil.yawToFacing(270F));
        assertEquals(BlockFace.EAST, FacingUtil.yawToFacing(-90F));
        // The change comes at 45: 44 still gives SOUTH, while 45 already gives WEST.
        assertEquals(BlockFace.SOUTH, FacingUtil.yawToFacing(44F));
        assertEquals(BlockFace.WEST, FacingUtil.yawToFacing(45F));
        // format writes the face in sentence case with a space, and null gives Unknown.
        assertEquals("North east", FacingUtil.format(BlockFace.NORTH_EAST));
        assertEquals("Unknown", FacingUtil.format(null));
    }

    @Test
    void searchesIgnoreColoursAndCase() {
        assertEquals("Legendary", TextUtil.stripColor("&6&lLegendary"));
        assertEquals("Legendary", TextUtil.stripColor(TextUtil.color("&6Legendary")));
        // Matching ignores case and runs on text with the colour codes removed, so GEND is found
        // but 6leg is not, and a blank query matches anything.
        assertTrue(TextUtil.matchesQuery("legendary &6Legendary", "GEND"));
        assertFalse(TextUtil.matchesQuery("&6Legendary", "6leg"));
        assertTrue(TextUtil.matchesQuery("anything", " "));
    }
}
