/*
 * Rolls and hands out rewards. A roll picks a rarity by weight, where a player's luck raises the
 * weights, then a drop of that rarity by the drops' chance. After each opened chest the opener's
 * luck is updated; reward commands run as the console and legendary wins are broadcast.
 *
 * Luck: each player has a balance, a rare bonus and a tier debt. A rarity weighs its chance, plus
 * the rare bonus for every rarity but the most common one, plus the tier debt for each
 * broadcast-legendary rarity. After a chest: balance += the reward's value; the rare bonus grows
 * by one when the most common rarity came up, else drops to 0; the tier debt drops to 0 when a
 * broadcast-legendary rarity came up, else grows by one.
 */
package me.lex.lexcase.core;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.ToIntFunction;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.storage.LuckStorage;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class CaseRewardService {

    private final LexCasePlugin plugin;
    private final CaseManager caseManager;
    private final Random random = new Random();

    CaseRewardService(LexCasePlugin plugin, CaseManager caseManager) {
        this.plugin = plugin;
        this.caseManager = caseManager;
    }

    /**
     * Throws IllegalStateException when no rarity is loaded; openCase refuses before that.
     */
    RolledReward rollReward(UUID playerUuid) {
        List<RarityDefinition> rarities = caseManager.getRarities();
        if (rarities.isEmpty()) {
            throw new IllegalStateException("No rarities are loaded.");
        }
        LuckStorage.LuckProfile luck = plugin.getLuckStorage().getProfile(playerUuid);
        RarityDefinition mostCommon = mostCommon(rarities);
        RarityDefinition rarity = pick(rarities, candidate -> candidate.chance()
                + (candidate == mostCommon ? 0 : luck.rareBonus())
                + (candidate.broadcastLegendary() ? luck.tierDebt() : 0));
        return new RolledReward(rarity, pick(rarity.drops(), RewardDefinition::chance));
    }

    String resolveOpenerName(CaseSession session, Player opener) {
        return opener != null ? opener.getName() : session.openerName();
    }

    void executeRewardCommand(RolledReward rolledReward, String playerName) {
        String command = rolledReward.reward().command();
        if (command == null || command.isBlank()) {
            return;
        }
        String line = command.trim().replace("{player}", playerName);
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
    }

    void broadcastLegendary(String playerName, RolledReward rolledReward) {
        Bukkit.broadcastMessage(TextUtil.color(plugin.tr("messages.legendary-broadcast",
                "{player}", playerName,
                "{reward}", rolledReward.rewardDisplayName(),
                "{rarity}", rolledReward.rarity().displayName())));
    }

    void applyLuck(UUID playerUuid, RolledReward rolledReward) {
        LuckStorage storage = plugin.getLuckStorage();
        LuckStorage.LuckProfile luck = storage.getProfile(playerUuid);
        boolean commonHit = rolledReward.rarity().id().equals(mostCommon(caseManager.getRarities()).id());
        storage.setProfile(playerUuid, new LuckStorage.LuckProfile(
                luck.balance() + rolledReward.reward().value(),
                commonHit ? luck.rareBonus() + 1 : 0,
                rolledReward.isLegendary() ? 0 : luck.tierDebt() + 1));
    }

    /**
     * The rarity with the highest chance; on a tie the first in config order.
     */
    private RarityDefinition mostCommon(List<RarityDefinition> rarities) {
        RarityDefinition mostCommon = null;
        for (RarityDefinition rarity : rarities) {
            if (mostCommon == null || rarity.chance() > mostCommon.chance()) {
                mostCommon = rarity;
            }
        }
        return mostCommon;
    }

    private <T> T pick(List<T> candidates, ToIntFunction<T> weight) {
        long total = 0;
        for (T candidate : candidates) {
            total += weight.applyAsInt(candidate);
        }
        long roll = (long) (random.nextDouble() * total);
        for (T candidate : candidates) {
            roll -= weight.applyAsInt(candidate);
            if (roll < 0) {
                return candidate;
            }
        }
        return candidates.get(candidates.size() - 1);
    }
}
