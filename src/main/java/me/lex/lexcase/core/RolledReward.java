/*
 * A reward picked for one opened chest: the rarity it was rolled from and the drop within it.
 */
package me.lex.lexcase.core;

public record RolledReward(RarityDefinition rarity, RewardDefinition reward) {

    public boolean isLegendary() {
        return rarity.broadcastLegendary();
    }

    public String rewardDisplayName() {
        return rarity.color() + reward.name();
    }

    /**
     * For example "&6Legendary &8- &f1x &6Netherite Ingot", still with '&' codes.
     */
    public String summaryLine() {
        return rarity.displayName() + " &8- &f" + reward.amount() + "x " + rewardDisplayName();
    }
}
