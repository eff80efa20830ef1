/* Stand-in for the server API (org.bukkit): the block and item types the plugin uses. */
package org.bukkit;

import java.util.Locale;

/**
 * Only the listed types exist, so matchMaterial gives null for any other real material name,
 * unlike the full Bukkit enum.
 */
public enum Material {
    AIR, CHEST, ENDER_CHEST,
    AMETHYST_BLOCK, ANVIL, ARMOR_STAND, ARROW, BARRIER, BEACON, BLACK_STAINED_GLASS_PANE, BOOK, CHEST_MINECART,
    COMMAND_BLOCK, COMPASS, DIAMOND, EMERALD, ENDER_EYE, ENDER_PEARL, EXPERIENCE_BOTTLE, GLOWSTONE_DUST,
    GLOW_ITEM_FRAME, GOLD_INGOT, GRAY_DYE, GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, IRON_INGOT,
    KNOWLEDGE_BOOK, LIGHT_BLUE_DYE, LIME_DYE, LIME_WOOL, NAME_TAG, NETHER_STAR, OAK_SIGN, PAPER, REDSTONE,
    RED_STAINED_GLASS_PANE, RED_WOOL, SHIELD, SUNFLOWER, TOTEM_OF_UNDYING, WITHER_ROSE, WRITABLE_BOOK,
    STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, COBBLESTONE, GLASS, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK,
    NETHERITE_INGOT, NETHERITE_BLOCK, COAL, BREAD, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, DIAMOND_SWORD,
    IRON_SWORD, DIAMOND_PICKAXE, ELYTRA, TRIDENT;

    public boolean isAir() { return this == AIR; }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith("minecraft:")) n = n.substring(10);
        n = n.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
