/*
 * State of one running case opening: the case and its chest spots, the opener, how many chests
 * may be opened, the rewards rolled per chest index, the holograms and reward items shown per
 * chest index, the lifecycle flags and every scheduled task, so a pause or cleanup can cancel
 * them all. A chest counts as opened once a reward is stored for its index.
 */
package me.lex.lexcase.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.scheduler.BukkitTask;

final class CaseSession {

    private final CaseSetup setup;
    private final Location center;
    private final List<Location> chestLocations;
    private final UUID openerUuid;
    private final String openerName;
    private int maxOpened;
    private final Map<Integer, RolledReward> rolledRewards = new HashMap<>();
    private final Map<Integer, ArmorStand> openTextHolograms = new HashMap<>();
    private final Map<Integer, ArmorStand> rewardTextHolograms = new HashMap<>();
    private final Map<Integer, Item> rewardItems = new HashMap<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private BukkitTask timerTask;
    private BukkitTask closeTask;
    private BukkitTask finalizationTask;
    private boolean paused;
    private boolean closingSequenceStarted;
    private boolean completionTriggered;
    private boolean rewardsGiven;

    CaseSession(CaseSetup setup, List<Location> chestLocations, UUID openerUuid, String openerName, int maxOpened) {
        this.setup = setup;
        this.center = setup.location();
        this.chestLocations = List.copyOf(chestLocations);
        this.openerUuid = openerUuid;
        this.openerName = openerName;
        this.maxOpened = maxOpened;
    }

    CaseSetup setup() {
        return setup;
    }

    Location getCenter() {
        return center;
    }

    List<Location> getChestLocations() {
        return chestLocations;
    }

    UUID openerUuid() {
        return openerUuid;
    }

    String openerName() {
        return openerName;
    }

    int maxOpened() {
        return maxOpened;
    }

    void setMaxOpened(int maxOpened) {
        this.maxOpened = maxOpened;
    }

    int openedCount() {
        return rolledRewards.size();
    }

    boolean isOpened(int index) {
        return rolledRewards.containsKey(index);
    }

    boolean canOpenMore() {
        return openedCount() < maxOpened;
    }

    boolean hasReachedCompletionTarget() {
        return openedCount() >= Math.min(maxOpened, chestLocations.size());
    }

    Map<Integer, RolledReward> getRolledRewards() {
        return rolledRewards;
    }

    Map<Integer, ArmorStand> getOpenTextHolograms() {
        return openTextHolograms;
    }

    Map<Integer, ArmorStand> getRewardTextHolograms() {
        return rewardTextHolograms;
    }

    Map<Integer, Item> getRewardItems() {
        return rewardItems;
    }

    boolean isPaused() {
        return paused;
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }

    boolean isClosingSequenceStarted() {
        return closingSequenceStarted;
    }

    void markClosingSequenceStarted() {
        closingSequenceStarted = true;
    }

    boolean isCompletionTriggered() {
        return completionTriggered;
    }

    void markCompletionTriggered() {
        completionTriggered = true;
    }

    boolean areRewardsGiven() {
        return rewardsGiven;
    }

    void markRewardsGiven() {
        rewardsGiven = true;
    }

    /**
     * A timer cancelled by a pause no longer counts, so resuming starts a new one.
     */
    boolean isTimerStarted() {
        return timerTask != null && !timerTask.isCancelled();
    }

    void trackTask(BukkitTask task) {
        tasks.add(task);
    }

    void setTimerTask(BukkitTask task) {
        timerTask = task;
    }

    void cancelTimer() {
        timerTask = cancel(timerTask);
    }

    BukkitTask getCloseTask() {
        return closeTask;
    }

    void setCloseTask(BukkitTask task) {
        closeTask = task;
    }

    void cancelCloseTask() {
        closeTask = cancel(closeTask);
    }

    void setFinalizationTask(BukkitTask task) {
        finalizationTask = task;
    }

    void cancelFinalizationTask() {
        finalizationTask = cancel(finalizationTask);
    }

    /**
     * Every tracked task is cancelled, the timer, close and finalization tasks among them; they
     * stay stored, cancelled, on the session.
     */
    void cancelAllScheduledTasks() {
        for (BukkitTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
        cancel(timerTask);
        cancel(closeTask);
        cancel(finalizationTask);
    }

    void clearState() {
        cancelAllScheduledTasks();
        rolledRewards.clear();
        openTextHolograms.clear();
        rewardTextHolograms.clear();
        rewardItems.clear();
    }

    private static BukkitTask cancel(BukkitTask task) {
        if (task != null) {
            task.cancel();
        }
        return null;
    }
}
