/*
 * One rarity of the loot table as loaded from config.yml: its id, the display text as configured,
 * its colour code, its roll weight, whether a win is broadcast, and its drops.
 */
package me.lex.lexcase.core;

import java.util.List;

public record RarityDefinition(String id,
                               String rawDisplayName,
                               String color,
                               int chance,
                               boolean broadcastLegendary,
                               List<RewardDefinition> drops) {

    public String displayName() {
        return color + rawDisplayName;
    }
}
