/*
 * Hands out the rewards of a finished case session: each rolled reward's command is run, legendary
 * rewards are broadcast, and the opener gets a summary if online. forceFinalizeSession first
 * cancels the session's scheduled tasks, resumes it and marks completion, then runs the same
 * reward path. A session is paid once: a session whose rewards were given is not paid again.
 * Failures are logged, never thrown to the caller.
 */
package me.lex.lexcase.core;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class CaseRewardFinalizer {

    private final LexCasePlugin plugin;
    private final CaseRewardService rewardService;

    CaseRewardFinalizer(LexCasePlugin plugin, CaseRewardService rewardService) {
        this.plugin = plugin;
        this.rewardService = rewardService;
    }

    /**
     * Any exception is logged and swallowed; a failure partway leaves earlier commands already run
     * and skips the remaining rewards and the summary message.
     */
    void finalizeRewards(CaseSession session) {
        if (session == null || session.areRewardsGiven()) {
            return;
        }
        session.markRewardsGiven();

        try {
            Player opener = Bukkit.getPlayer(session.openerUuid());
            String openerName = rewardService.resolveOpenerName(session, opener);
            // The summary is built before any command runs. Both loops walk chest locations by
            // index, so the rolled reward list must be at least as long as the chest list; null
            // slots are skipped.
            List<String> summaryLines = collectSummaryLines(session);

            for (int i = 0; i < session.getChestLocations().size(); i++) {
                RolledReward rolledReward = session.getRolledRewards().get(i);
                if (rolledReward == null) {
                    continue;
                }

                // Commands run whether or not the opener is online; only the opener name resolved
                // above is passed in.
                rewardService.executeRewardCommand(rolledReward, openerName);
                if (rolledReward.isLegendary()) {
                    rewardService.broadcastLegendary(openerName, rolledReward);
                }
            }

            // Only the chat summary depends on the opener being online; an offline opener still
            // receives the command rewards.
            if (opener != null && opener.isOnline()) {
                opener.sendMessage(TextUtil.color(plugin.tr("messages.rewards-header")));
                for (String line : summaryLines) {
                    opener.sendMessage(TextUtil.color(plugin.tr("messages.reward-line", "{line}", line)));
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "[LexCase] Failed to finalize rewards safely.", ex);
        }
    }

    void forceFinalizeSession(CaseSession session) {
        if (session == null) {
            return;
        }
        // Scheduled tasks are cancelled and completion is marked before finalizeRewards runs, so
        // the rewards are issued only after the session's pending work is stopped.
        session.cancelAllScheduledTasks();
        session.resume();
        session.markCompletionTriggered();
        finalizeRewards(session);
    }

    private List<String> collectSummaryLines(CaseSession session) {
        List<String> summaryLines = new ArrayList<>();
        for (int i = 0; i < session.getChestLocations().size(); i++) {
            RolledReward rolledReward = session.getRolledRewards().get(i);
            if (rolledReward != null) {
                summaryLines.add(rolledReward.summaryLine());
            }
        }
        return summaryLines;
    }
}
