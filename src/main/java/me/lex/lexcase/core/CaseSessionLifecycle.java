/*
 * Runs the case-opening lifecycle: it listens for clicks and block breaks on configured case
 * blocks and session chests, opens a session when a player spends a key, then drives it through
 * chest appearance, manual or timed opening, a completion countdown, reward finalization, chest
 * removal and a return to the idle case block. All sessions live in the shared activeSessions map,
 * keyed by the block of the case center, and every scheduled task rechecks isActive so stale tasks
 * from a removed or replaced session do nothing. Pausing cancels a session's tasks, and resuming
 * rebuilds them from the session's flags.
 */
package me.lex.lexcase.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.storage.KeyStorage;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

final class CaseSessionLifecycle implements Listener {
    private final LexCasePlugin plugin;
    private final CaseManager caseManager;
    /**
     * Live sessions keyed by the block coordinates of their case center; the exact instance stored
     * here is what makes a session count as active.
     */
    private final Map<CaseLocationKey, CaseSession> activeSessions;
    /**
     * Configured case positions, searched linearly by findSetup on every interact and break event.
     */
    private final List<CaseSetup> setups;
    private final CaseSessionVisualService visualService;
    private final CaseRewardService rewardService;
    private final CaseRewardFinalizer rewardFinalizer;

    /**
     * The map and list are kept by reference, not copied, so changes made through them elsewhere
     * are seen here and the other way round.
     */
    CaseSessionLifecycle(LexCasePlugin plugin,
                         CaseManager caseManager,
                         Map<CaseLocationKey, CaseSession> activeSessions,
                         List<CaseSetup> setups,
                         CaseSessionVisualService visualService,
                         CaseRewardService rewardService,
                         CaseRewardFinalizer rewardFinalizer) {
        this.plugin = plugin;
        this.caseManager = caseManager;
        this.activeSessions = activeSessions;
        this.setups = setups;
        this.visualService = visualService;
        this.rewardService = rewardService;
        this.rewardFinalizer = rewardFinalizer;
    }

    private void debug(String message) {
        plugin.debug(message);
    }

    /**
     * Editor access needs all three: the player is sneaking, the shift-right-click editor is
     * enabled in config (default true), and the player has lexcase.admin or the configured
     * permission.
     */
    private boolean shouldOpenEditor(Player player) {
        if (player == null || !player.isSneaking()) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("gui.case-editor.shift-right-click.enabled", true)) {
            return false;
        }
        String requiredPermission = plugin.getConfig().getString("gui.case-editor.shift-right-click.permission", "lexcase.admin.gui.edit");
        // A blank or missing configured permission falls back to lexcase.admin.gui.edit rather
        // than letting anyone in.
        if (requiredPermission == null || requiredPermission.isBlank()) {
            return player.hasPermission("lexcase.admin") || player.hasPermission("lexcase.admin.gui.edit");
        }
        return player.hasPermission("lexcase.admin") || player.hasPermission(requiredPermission);
    }

    /**
     * Builds a one-line debug dump of a session, such as center=world@10,64,-5 with opened 2/4, so
     * every log line shows the session state at that stage.
     */
    private String sessionSummary(CaseSession session) {
        if (session == null) {
            return "session=null";
        }
        Location center = session.getCenter();
        String centerText;
        if (center == null || center.getWorld() == null) {
            centerText = "null";
        } else {
            centerText = center.getWorld().getName() + "@" + center.getBlockX() + "," + center.getBlockY() + "," + center.getBlockZ();
        }
        return "center=" + centerText
                + ", opener=" + session.openerName()
                + ", opened=" + session.openedCount() + "/" + session.maxOpened()
                + ", chests=" + session.getChestLocations().size()
                + ", paused=" + session.isPaused()
                + ", closing=" + session.isClosingSequenceStarted()
                + ", completion=" + session.isCompletionTriggered()
                + ", active=" + isActive(session)
                + ", timerStarted=" + session.isTimerStarted();
    }

    private void debugSession(String stage, CaseSession session) {
        debug(stage + " :: " + sessionSummary(session));
    }

    void restoreConfiguredCases() {
        visualService.restoreConfiguredCases(setups);
    }

    void clearConfiguredCases() {
        visualService.clearConfiguredCases(setups);
    }

    /**
     * Refreshes idle case visuals while leaving out centers that have a running session, then
     * pushes the current max-opened limit onto every live session.
     */
    void refreshVisualSettings() {
        Set<CaseLocationKey> activeCenters = new HashSet<>();
        for (CaseSession session : activeSessions.values()) {
            if (session == null || session.getCenter() == null || session.getCenter().getWorld() == null) {
                continue;
            }
            // The key is built straight from the center's block coordinates and world UID, the
            // same fields sessionKey uses.
            activeCenters.add(new CaseLocationKey(
                    session.getCenter().getWorld().getUID(),
                    session.getCenter().getBlockX(),
                    session.getCenter().getBlockY(),
                    session.getCenter().getBlockZ()
            ));
        }
        visualService.refreshConfiguredCases(setups, activeCenters);

        // The limit is clamped to at least 1, so a config value of 0 or less still allows one
        // chest.
        int maxOpened = Math.max(1, plugin.getConfig().getInt("case.max-opened-chests", 4));
        // Iterates a copy because triggerCompletionCountdown can lead to scheduling work that
        // changes the map.
        for (CaseSession session : new ArrayList<>(activeSessions.values())) {
            if (session == null) {
                continue;
            }
            session.setMaxOpened(maxOpened);
            visualService.refreshSessionVisuals(session);
            // Lowering the limit can leave a session already at its completion target, for example
            // 3 chests opened after the limit drops from 4 to 3; the countdown starts here, since
            // no further chest open would trigger it.
            if (!session.isPaused() && !session.isClosingSequenceStarted() && !session.isCompletionTriggered() && session.hasReachedCompletionTarget()) {
                triggerCompletionCountdown(session);
            }
        }
    }

    void shutdown() {
        forceFinalizeAllSessions();
    }

    /**
     * Reloading ends every running session at once, with rewards given once and blocks cleared, so
     * no session keeps using settings from before the reload.
     */
    public void reloadFromConfig() {
        debug("reloadFromConfig invoked.");
        forceFinalizeAllSessions();
    }

    /**
     * Builds a CaseSetup from the block coordinates and world name and places its idle block; a
     * location without a world is ignored.
     */
    void addOrUpdateSetup(Location location, BlockFace facing) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        visualService.placeIdleCase(new CaseSetup(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), facing));
    }

    void placeIdleCase(CaseSetup setup) {
        visualService.placeIdleCase(setup);
    }

    /**
     * Tears down the session centered on this block, if one exists, and also clears its case
     * blocks.
     */
    void cleanupSetupAndSession(Location location) {
        CaseSession session = findSessionForLocation(location);
        if (session != null) {
            cleanupSession(session, false);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right clicks on a block matter; left clicks and air clicks fall through untouched.
        if (event.getClickedBlock() == null || !event.getAction().isRightClick()) {
            return;
        }
        Block clicked = event.getClickedBlock();
        Player player = event.getPlayer();

        CaseSetup clickedSetup = findSetup(clicked.getLocation());
        // The type check means a setup reacts only while its idle ender chest is standing, not
        // while its blocks are cleared during a session.
        if (clickedSetup != null && clicked.getType() == Material.ENDER_CHEST) {
            // Cancelling stops the vanilla ender chest inventory from opening in every branch
            // below.
            event.setCancelled(true);
            // A session already running at this setup blocks both the editor and a new opening.
            if (activeSessions.containsKey(sessionKey(clickedSetup.location()))) {
                TextUtil.send(player, plugin.tr("messages.case-locked"));
                return;
            }
            if (shouldOpenEditor(player)) {
                // A negative index means the case manager has no setup at this position, so the
                // player is told instead of getting a menu.
                int setupIndex = caseManager.getSetupIndex(clickedSetup.location());
                if (setupIndex >= 0) {
                    plugin.getMenuManager().openCaseEditorMenu(player, setupIndex);
                    TextUtil.send(player, plugin.tr("messages.case-editor-opened"));
                } else {
                    TextUtil.send(player, plugin.tr("messages.no-case-at-position"));
                }
                return;
            }
            openCase(player, clickedSetup);
            return;
        }

        // Clicks that miss a setup may still hit one of a running session's chests.
        CaseSession session = findSessionForChest(clicked.getLocation());
        if (session == null) {
            return;
        }
        for (int i = 0; i < session.getChestLocations().size(); i++) {
            if (sameLocation(clicked.getLocation(), session.getChestLocations().get(i))) {
                event.setCancelled(true);
                // Only the player who opened the case may open its chests; anyone else gets the
                // locked message.
                if (!player.getUniqueId().equals(session.openerUuid())) {
                    TextUtil.send(player, plugin.tr("messages.case-locked"));
                    return;
                }
                openChest(player, session, i, true);
                return;
            }
        }
    }

    /**
     * Protects configured case blocks and the chests of running sessions from being broken by
     * anyone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (findSetup(event.getBlock().getLocation()) != null) {
            event.setCancelled(true);
            return;
        }
        CaseSession session = findSessionForChest(event.getBlock().getLocation());
        if (session == null) {
            return;
        }
        for (Location chestLoc : session.getChestLocations()) {
            if (sameLocation(event.getBlock().getLocation(), chestLoc)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * An opener who leaves has their session paused until they join again.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        pauseSessionForPlayer(event.getPlayer().getUniqueId());
    }

    /**
     * A rejoining opener gets their paused session rebuilt through resumeSessionForPlayer.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        resumeSessionForPlayer(event.getPlayer().getUniqueId());
    }

    /**
     * All checks run before the key is taken, in this order: valid center, no session at this case
     * or for this player, system operational, permission, free space. A refusal at any step costs
     * nothing.
     */
    void openCase(Player player, CaseSetup setup) {
        Location center = setup.location();
        if (center == null || center.getWorld() == null) {
            TextUtil.send(player, plugin.tr("messages.no-case-set"));
            return;
        }
        if (activeSessions.containsKey(sessionKey(center)) || hasActiveSessionForPlayer(player.getUniqueId())) {
            TextUtil.send(player, plugin.tr("messages.case-locked"));
            return;
        }
        if (!caseManager.isCaseSystemOperational()) {
            TextUtil.send(player, plugin.tr("messages.case-system-disabled"));
            return;
        }
        if (!hasAccess(player)) {
            // The conditions editor's deny message, or the locale text when none is set.
            String denyMessage = plugin.getConfig().getString("case.conditions.deny-message", "");
            TextUtil.send(player, denyMessage.isBlank() ? plugin.tr("messages.case-no-permission") : "&8&l[&6LexCase&8&l] " + denyMessage);
            return;
        }
        CaseSpaceCheckResult spaceCheck = caseManager.validateOpenSpace(setup);
        if (!spaceCheck.isClear()) {
            TextUtil.send(player, plugin.tr("messages.case-space-occupied-open", "{locations}", spaceCheck.formatBlockedLocations()));
            debug("openCase: blocked because spawn area is occupied -> " + spaceCheck.formatBlockedLocations());
            return;
        }
        KeyStorage storage = plugin.getKeyStorage();
        // The key is consumed before the teleport so it cannot be spent twice; if the teleport
        // then fails, exactly one key is given back.
        if (!storage.consumeKey(player.getUniqueId(), setup.id())) {
            TextUtil.send(player, plugin.tr("messages.no-keys"));
            return;
        }

        // The player stands on top of the case block, centered by the 0.5 offsets and facing the
        // setup's direction.
        Location teleportLocation = center.clone().add(0.5D, 1.0D, 0.5D);
        teleportLocation.setDirection(faceVector(setup.facing()));
        if (!player.teleport(teleportLocation)) {
            storage.addKeys(player.getUniqueId(), setup.id(), 1);
            TextUtil.send(player, plugin.tr("messages.teleport-failed"));
            return;
        }

        // Case blocks are cleared only after the teleport succeeds, so a failed open leaves the
        // idle case in place.
        visualService.clearCaseBlocks(center);
        center.getWorld().playSound(center.clone().add(0.5D, 0.5D, 0.5D), Sound.BLOCK_ENDER_CHEST_OPEN, 1.0F, 1.0F);
        center.getWorld().spawnParticle(Particle.PORTAL, center.clone().add(0.5D, 1.0D, 0.5D), 60, 0.4D, 0.5D, 0.4D, 0.05D);

        List<Location> chestLocations = visualService.createChestLocations(center);
        // Same clamp as in refreshVisualSettings: at least one chest may be opened.
        int maxOpened = Math.max(1, plugin.getConfig().getInt("case.max-opened-chests", 4));
        CaseSession session = new CaseSession(setup, chestLocations, player.getUniqueId(), player.getName(), maxOpened);
        // Registering the session here makes isActive true, which every task scheduled below needs
        // before it does any work.
        activeSessions.put(sessionKey(center), session);
        debugSession("openCase:session-created", session);
        startOpeningTimer(session);
        scheduleChestAppearanceSequence(session);
        debugSession("openCase:scheduled-appearance", session);
    }

    /**
     * Marks every unpaused session of this player as paused and cancels all of its tasks;
     * resumeSessionFlow later rebuilds those tasks from the session flags.
     */
    void pauseSessionForPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        for (CaseSession session : new ArrayList<>(activeSessions.values())) {
            if (!playerUuid.equals(session.openerUuid()) || session.isPaused()) {
                continue;
            }
            debugSession("pauseSessionForPlayer:before", session);
            session.pause();
            session.cancelAllScheduledTasks();
            debugSession("pauseSessionForPlayer:after", session);
        }
    }

    /**
     * Resumes at most one paused session, the first found, because of the break; openCase already
     * keeps a player to one session.
     */
    void resumeSessionForPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        for (CaseSession session : new ArrayList<>(activeSessions.values())) {
            if (!playerUuid.equals(session.openerUuid()) || !session.isPaused()) {
                continue;
            }
            debugSession("resumeSessionForPlayer:before", session);
            session.resume();
            resumeSessionFlow(session);
            debugSession("resumeSessionForPlayer:after", session);
            break;
        }
    }

    /**
     * Works on a copy because forceFinalizeSession removes each session from the map during the
     * loop.
     */
    void forceFinalizeAllSessions() {
        List<CaseSession> sessions = new ArrayList<>(activeSessions.values());
        debug("forceFinalizeAllSessions: count=" + sessions.size());
        for (CaseSession session : sessions) {
            forceFinalizeSession(session);
        }
    }

    /**
     * Rebuilds the work a pause cancelled from the stage the session stood at: a session already
     * paid gets a forced close sequence; otherwise chest appearance goes on, then the completion
     * countdown if it was triggered, the timed auto-open if the timeout had fired, or else the
     * timer if none was started.
     */
    private void resumeSessionFlow(CaseSession session) {
        if (session == null) {
            return;
        }
        if (session.areRewardsGiven()) {
            // force=true is needed because the old close task was cancelled by the pause but may
            // still be stored on the session.
            scheduleCloseSequence(session, true);
            return;
        }
        // Appearance tasks skip chests that are already opened or already placed, so running them
        // again after a resume only fills gaps.
        scheduleChestAppearanceSequence(session);
        if (session.isCompletionTriggered()) {
            scheduleCompletionCountdown(session);
        } else if (session.isClosingSequenceStarted()) {
            scheduleAutoOpenRemainingChests(session);
        } else if (!session.isTimerStarted()) {
            startOpeningTimer(session);
        }
        // Covers a session that reached its target while paused, when triggerCompletionCountdown
        // would have skipped it.
        if (session.hasReachedCompletionTarget() && !session.isCompletionTriggered()) {
            triggerCompletionCountdown(session);
        }
    }

    /**
     * Places chest i after i*step ticks; with the default step of 5 the chests appear at ticks 0,
     * 5, 10 and so on. Each task is tracked so a pause or cleanup can cancel it.
     */
    private void scheduleChestAppearanceSequence(CaseSession session) {
        int step = plugin.getConfig().getInt("case.chest-spawn-step-ticks", 5);
        for (int i = 0; i < session.getChestLocations().size(); i++) {
            final int index = i;
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Checked when the task runs, not when it is scheduled, since the session may have
                // ended, paused or had this chest opened in between.
                if (!isActive(session) || session.isPaused() || session.isOpened(index)) {
                    return;
                }
                Location chestLoc = session.getChestLocations().get(index);
                // A chest already at the spot is left alone, which keeps a resumed sequence from
                // placing a chest or hologram a second time.
                if (chestLoc.getBlock().getType() == Material.CHEST) {
                    return;
                }
                visualService.placeChestFacingCenter(chestLoc, session.getCenter());
                visualService.setChestOpenState(chestLoc, false);
                visualService.spawnOpenText(session, chestLoc, index);
                World world = chestLoc.getWorld();
                if (world != null) {
                    world.spawnParticle(Particle.CLOUD, chestLoc.clone().add(0.5D, 0.9D, 0.5D), 10, 0.15D, 0.10D, 0.15D, 0.01D);
                    world.playSound(chestLoc.clone().add(0.5D, 0.5D, 0.5D), Sound.BLOCK_CHEST_OPEN, 0.55F, 1.15F);
                }
            }, (long) i * step);
            session.trackTask(task);
        }
    }

    /**
     * Entry point for player clicks: refuses paused or closing sessions, repeats the opener check
     * for manual opens, and stops once the session cannot open more before handing off to
     * openChestInternal.
     */
    private void openChest(Player player, CaseSession session, int index, boolean manual) {
        if (session == null || session.isPaused() || session.isClosingSequenceStarted()) {
            debug("openChest: skipped index=" + index + ", manual=" + manual + ", reason=session null/paused/closing");
            return;
        }
        debug("openChest: requested index=" + index + ", manual=" + manual + " :: " + sessionSummary(session));
        if (session.isOpened(index)) {
            TextUtil.send(player, plugin.tr("messages.chest-already-opened"));
            return;
        }
        if (!session.canOpenMore()) {
            debug("openChest: refused index=" + index + " because session cannot open more.");
            return;
        }
        if (manual && !player.getUniqueId().equals(session.openerUuid())) {
            TextUtil.send(player, plugin.tr("messages.case-locked"));
            return;
        }
        openChestInternal(session, index, true);
    }

    private void openChestInternal(CaseSession session, int index, boolean animateItem) {
        openChestInternal(session, index, animateItem, false);
    }

    /**
     * allowDuringClosing lets the timed auto-open reveal chests after the closing flag is set,
     * while player clicks are refused from then on.
     */
    private void openChestInternal(CaseSession session, int index, boolean animateItem, boolean allowDuringClosing) {
        if (session == null || session.isPaused() || session.isOpened(index) || session.isCompletionTriggered() || (session.isClosingSequenceStarted() && !allowDuringClosing)) {
            debug("openChestInternal: skipped index=" + index + " because session null/paused/already opened/completion triggered/closing disallowed :: " + sessionSummary(session));
            return;
        }
        // Enforces the per-session limit even for callers that skip canOpenMore, such as the
        // auto-open tasks.
        if (session.openedCount() >= session.maxOpened() && !session.isOpened(index)) {
            debug("openChestInternal: skipped index=" + index + " because openedCount already reached maxOpened :: " + sessionSummary(session));
            return;
        }
        debug("openChestInternal: start index=" + index + ", animateItem=" + animateItem + " :: " + sessionSummary(session));
        try {
            // The roll and the luck update both use the opener's UUID, whoever triggered the open.
            RolledReward rolledReward = rewardService.rollReward(session.openerUuid());
            debug("openChestInternal: reward rolled for index=" + index + ", rarity=" + rolledReward.rarity().id() + ", item=" + rolledReward.rewardDisplayName());
            rewardService.applyLuck(session.openerUuid(), rolledReward);
            // The reward is stored before the reveal and removed again if the reveal reports
            // failure, so finalization only sees rewards that were shown.
            session.getRolledRewards().put(index, rolledReward);
            if (!visualService.revealChest(session, index, rolledReward, animateItem, allowDuringClosing)) {
                session.getRolledRewards().remove(index);
                debug("openChestInternal: visual reveal failed for index=" + index + ".");
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("[LexCase] Failed to open chest index " + index + " safely.");
            debug("openChestInternal: exception at index=" + index + " -> " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            debug("openChestInternal: finally index=" + index + " :: " + sessionSummary(session));
            // Runs even after an exception, so a failed reveal cannot leave a session that has
            // reached its target without a countdown.
            if (session.hasReachedCompletionTarget()) {
                debug("openChestInternal: completion target reached after index=" + index + ", triggering countdown.");
                triggerCompletionCountdown(session);
            }
        }
    }

    /**
     * Any earlier timer is cancelled first, so each session has only one timeout. The delay is
     * seconds times 20 ticks with at least one second: the default 9 gives 180 ticks, and 0 or a
     * negative value gives 20.
     */
    private void startOpeningTimer(CaseSession session) {
        session.cancelTimer();
        int timerTicks = Math.max(1, plugin.getConfig().getInt("case.open-timeout-seconds", 9)) * 20;
        debug("startOpeningTimer: delayTicks=" + timerTicks + " :: " + sessionSummary(session));
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            debug("startOpeningTimer: timer fired :: " + sessionSummary(session));
            if (!isActive(session) || session.isPaused() || session.isCompletionTriggered()) {
                debug("startOpeningTimer: skipped because session inactive/paused/completed.");
                return;
            }
            // When the timeout fires, the closing flag stops further player clicks, and the
            // remaining chests are opened automatically.
            session.markClosingSequenceStarted();
            debug("startOpeningTimer: closing sequence marked, scheduling auto-open.");
            scheduleAutoOpenRemainingChests(session);
        }, timerTicks);
        session.setTimerTask(task);
        session.trackTask(task);
    }

    /**
     * The completion flag makes this run only once per session; the opening timer is cancelled so
     * the timeout cannot also start auto-opening.
     */
    private void triggerCompletionCountdown(CaseSession session) {
        if (session == null || session.isPaused() || session.isCompletionTriggered()) {
            debug("triggerCompletionCountdown: skipped :: " + sessionSummary(session));
            return;
        }
        debug("triggerCompletionCountdown: start :: " + sessionSummary(session));
        session.markCompletionTriggered();
        session.cancelTimer();
        scheduleCompletionCountdown(session);
    }

    private void scheduleAutoOpenRemainingChests(CaseSession session) {
        if (session == null || !isActive(session) || session.isPaused()) {
            return;
        }
        // Only the first min(chest count, maxOpened) indexes are tried. With 6 chests, a limit of
        // 4 and step 5, opens run at ticks 0, 5, 10 and 15, and already opened indexes are
        // skipped.
        int step = Math.max(1, plugin.getConfig().getInt("case.auto-open-step-ticks", 5));
        int limit = Math.min(session.getChestLocations().size(), session.maxOpened());
        debug("scheduleAutoOpenRemainingChests: stepTicks=" + step + ", limit=" + limit + " :: " + sessionSummary(session));
        for (int i = 0; i < limit; i++) {
            final int index = i;
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!isActive(session) || session.isPaused() || session.isOpened(index)) {
                    debug("scheduleAutoOpenRemainingChests: skipped chestIndex=" + index + " because session became inactive or paused.");
                    return;
                }
                debug("scheduleAutoOpenRemainingChests: opening chest index=" + index + " :: " + sessionSummary(session));
                openChestInternal(session, index, true, true);
            }, (long) i * step);
            session.trackTask(task);
        }
        // The completion check runs 2 ticks after the last open slot, 4*5+2 = 22 ticks in that
        // example, and catches a session where no open reached the countdown by itself.
        long completionCheckDelay = (long) limit * step + 2L;
        BukkitTask completionCheck = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            debug("scheduleAutoOpenRemainingChests: completion check fired :: " + sessionSummary(session));
            if (isActive(session) && !session.isPaused() && !session.isCompletionTriggered() && session.hasReachedCompletionTarget()) {
                debug("scheduleAutoOpenRemainingChests: completion target reached, triggering countdown.");
                triggerCompletionCountdown(session);
            }
        }, completionCheckDelay);
        session.trackTask(completionCheck);
    }

    /**
     * Any pending finalization is cancelled first, so only one finalizeCycle is queued. It runs
     * after final-reveal-delay-ticks, 60 by default.
     */
    private void scheduleCompletionCountdown(CaseSession session) {
        if (session == null || !isActive(session) || session.isPaused()) {
            return;
        }
        session.cancelFinalizationTask();
        int finalRevealDelay = plugin.getConfig().getInt("case.final-reveal-delay-ticks", 60);
        debug("scheduleCompletionCountdown: delayTicks=" + finalRevealDelay + " :: " + sessionSummary(session));
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> finalizeCycle(session), finalRevealDelay);
        session.setFinalizationTask(task);
        session.trackTask(task);
    }

    /**
     * Finalizes rewards and then, even if that throws, moves on to the close sequence as long as
     * the session is still the registered one.
     */
    private void finalizeCycle(CaseSession session) {
        if (!isActive(session)) {
            debug("finalizeCycle: skipped because session is not active.");
            return;
        }
        debug("finalizeCycle: start :: " + sessionSummary(session));
        try {
            rewardFinalizer.finalizeRewards(session);
        } catch (Exception ex) {
            plugin.getLogger().warning("[LexCase] Failed to finalize case cycle safely.");
            debug("finalizeCycle: exception -> " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            if (isActive(session)) {
                debug("finalizeCycle: scheduling close sequence :: " + sessionSummary(session));
                scheduleCloseSequence(session);
            } else {
                debug("finalizeCycle: session became inactive before close scheduling.");
            }
        }
    }

    private void scheduleCloseSequence(CaseSession session) {
        scheduleCloseSequence(session, false);
    }

    /**
     * Without force, an existing uncancelled close task is kept, so repeated calls do not stack
     * close sequences.
     */
    private void scheduleCloseSequence(CaseSession session, boolean force) {
        if (session == null || session.isPaused()) {
            debug("scheduleCloseSequence: skipped because session null/paused.");
            return;
        }
        BukkitTask existingCloseTask = session.getCloseTask();
        if (!force && existingCloseTask != null && !existingCloseTask.isCancelled()) {
            debug("scheduleCloseSequence: skipped because close task is already scheduled :: " + sessionSummary(session));
            return;
        }
        session.cancelCloseTask();
        session.cancelFinalizationTask();
        session.markClosingSequenceStarted();
        // Removal step is at least 1 tick and close delay at least 0. With 6 chests, step 5 and
        // delay 35, chests are removed at ticks 0 through 25 after the close task fires, and
        // cleanup runs at tick 6*5+35 = 65.
        int step = Math.max(1, plugin.getConfig().getInt("case.chest-remove-step-ticks", 5));
        int delay = Math.max(0, plugin.getConfig().getInt("case.chest-close-delay-ticks", 35));
        int chestCount = session.getChestLocations().size();
        long totalDelay = (long) chestCount * step + delay;
        debug("scheduleCloseSequence: force=" + force + ", chestCount=" + chestCount + ", step=" + step + ", delay=" + delay + ", totalDelay=" + totalDelay + " :: " + sessionSummary(session));
        // The close task itself runs one tick later and schedules the removal and final cleanup
        // tasks at that point.
        BukkitTask closeTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            debug("scheduleCloseSequence: close task fired :: " + sessionSummary(session));
            if (!isActive(session) || session.isPaused()) {
                debug("scheduleCloseSequence: close task aborted because session inactive/paused.");
                return;
            }
            for (int i = 0; i < chestCount; i++) {
                final int index = i;
                BukkitTask removalTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    debug("scheduleCloseSequence: remove chest index=" + index + " :: " + sessionSummary(session));
                    if (!isActive(session) || session.isPaused()) {
                        debug("scheduleCloseSequence: skipped chest removal index=" + index + " because session inactive/paused.");
                        return;
                    }
                    visualService.removeChestVisual(session, index);
                }, (long) index * step);
                session.trackTask(removalTask);
            }
            BukkitTask finalizationTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                debug("scheduleCloseSequence: finalization task fired :: " + sessionSummary(session));
                if (!isActive(session) || session.isPaused()) {
                    debug("scheduleCloseSequence: finalization aborted because session inactive/paused.");
                    return;
                }
                // Cleanup removes the session from the map before the idle case is placed again,
                // so the setup becomes clickable as a fresh case.
                cleanupSession(session, false);
                CaseSetup setup = session.setup();
                if (setup != null) {
                    visualService.placeIdleCase(setup);
                }
            }, totalDelay);
            session.setFinalizationTask(finalizationTask);
            session.trackTask(finalizationTask);
        }, 1L);
        session.setCloseTask(closeTask);
        session.trackTask(closeTask);
    }

    /**
     * Removes the session from the map only while it is still mapped to this instance, so a newer
     * session at the same center is kept, then cancels tasks and removes holograms and reward
     * items. keepBlocks=false also clears the case block and the session's chests still standing.
     */
    private void cleanupSession(CaseSession session, boolean keepBlocks) {
        if (session == null) {
            return;
        }
        debug("cleanupSession: start, keepBlocks=" + keepBlocks + " :: " + sessionSummary(session));
        activeSessions.remove(sessionKey(session.getCenter()), session);
        session.cancelAllScheduledTasks();
        for (ArmorStand stand : session.getOpenTextHolograms().values()) {
            if (stand != null && !stand.isDead()) {
                stand.remove();
            }
        }
        for (ArmorStand stand : session.getRewardTextHolograms().values()) {
            if (stand != null && !stand.isDead()) {
                stand.remove();
            }
        }
        for (Item item : session.getRewardItems().values()) {
            if (item != null && !item.isDead()) {
                item.remove();
            }
        }
        if (!keepBlocks && session.getCenter() != null) {
            for (Location chestLocation : session.getChestLocations()) {
                if (chestLocation.getBlock().getType() == Material.CHEST) {
                    chestLocation.getBlock().setType(Material.AIR);
                }
            }
            visualService.clearCaseBlocks(session.getCenter());
        }
        session.clearState();
        debug("cleanupSession: completed.");
    }

    /**
     * Used on shutdown and reload: rewards not yet given go through the finalizer's forced
     * path, and the session is torn down at once, with no countdown or animation.
     */
    private void forceFinalizeSession(CaseSession session) {
        if (session == null || !isActive(session)) {
            debug("forceFinalizeSession: skipped :: " + sessionSummary(session));
            return;
        }
        debug("forceFinalizeSession: start :: " + sessionSummary(session));
        rewardFinalizer.forceFinalizeSession(session);
        cleanupSession(session, false);
        debug("forceFinalizeSession: finished.");
    }

    /**
     * With conditions disabled (the default) everyone may open; otherwise the bypass permission or
     * the required permission grants access, and a blank required permission lets everyone in.
     */
    private boolean hasAccess(Player player) {
        if (player == null) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("case.conditions.enabled", false)) {
            return true;
        }
        String bypass = plugin.getConfig().getString("case.conditions.bypass-permission", "lexcase.admin");
        if (bypass != null && !bypass.isBlank() && player.hasPermission(bypass)) {
            return true;
        }
        String required = plugin.getConfig().getString("case.conditions.permission", "lexcase.case.use");
        return required == null || required.isBlank() || player.hasPermission(required);
    }

    /**
     * Identity comparison, not equals: a session that was removed or replaced at its center is
     * inactive even if an equal-looking one is present.
     */
    private boolean isActive(CaseSession session) {
        return session != null && activeSessions.get(sessionKey(session.getCenter())) == session;
    }

    private boolean hasActiveSessionForPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        for (CaseSession session : activeSessions.values()) {
            if (session != null && playerUuid.equals(session.openerUuid())) {
                return true;
            }
        }
        return false;
    }

    private CaseSetup findSetup(Location location) {
        for (CaseSetup setup : setups) {
            if (setup.matches(location)) {
                return setup;
            }
        }
        return null;
    }

    /**
     * Linear scan over every chest of every live session, matching by world and block coordinates.
     */
    private CaseSession findSessionForChest(Location location) {
        if (location == null) {
            return null;
        }
        for (CaseSession session : activeSessions.values()) {
            for (Location chestLocation : session.getChestLocations()) {
                if (sameLocation(location, chestLocation)) {
                    return session;
                }
            }
        }
        return null;
    }

    private CaseSession findSessionForLocation(Location location) {
        if (location == null) {
            return null;
        }
        CaseLocationKey key = sessionKey(location);
        return key == null ? null : activeSessions.get(key);
    }

    /**
     * The location is snapped to its block first, so any point inside the same block gives the
     * same coordinates for the key. Returns null when there is no world.
     */
    static CaseLocationKey sessionKey(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        Location blockLocation = location.getBlock().getLocation();
        return new CaseLocationKey(
                blockLocation.getWorld().getUID(),
                blockLocation.getBlockX(),
                blockLocation.getBlockY(),
                blockLocation.getBlockZ()
        );
    }

    /**
     * Compares world and integer block coordinates only, ignoring fractional position, yaw and
     * pitch.
     */
    private boolean sameLocation(Location a, Location b) {
        return a != null && b != null && a.getWorld() != null && b.getWorld() != null
                && a.getWorld().equals(b.getWorld())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    /**
     * Diagonal faces are normalized to unit length, for example NORTH_EAST (1,0,-1) becomes about
     * (0.707,0,-0.707); every other face falls back to south.
     */
    private Vector faceVector(BlockFace face) {
        return switch (face) {
            case NORTH -> new Vector(0, 0, -1);
            case SOUTH -> new Vector(0, 0, 1);
            case EAST -> new Vector(1, 0, 0);
            case WEST -> new Vector(-1, 0, 0);
            case NORTH_EAST -> new Vector(1, 0, -1).normalize();
            case NORTH_WEST -> new Vector(-1, 0, -1).normalize();
            case SOUTH_EAST -> new Vector(1, 0, 1).normalize();
            case SOUTH_WEST -> new Vector(-1, 0, 1).normalize();
            default -> new Vector(0, 0, 1);
        };
    }
}
