/*
 * Immutable snapshot of plugin counts, storage totals and on-disk file sizes. It is filled by
 * AdminToolService.collectStatistics, where a byte size is 0 if its file is missing or unreadable.
 */
package me.lex.lexcase.core;

public record AdminStatistics(
        int caseCount,
        int rarityCount,
        int rewardCount,
        int activeSessionCount,
        int keyHolderCount,
        int totalKeys,
        int luckProfileCount,
        int totalBalance,
        int totalRareBonus,
        int totalTierDebt,
        long configBytes,
        long keysBytes,
        long luckBytes,
        boolean caseSystemOperational
) {
}
