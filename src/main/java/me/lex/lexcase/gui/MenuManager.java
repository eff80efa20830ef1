/*
 * Acts as the central factory and shared holder for the admin menus. It creates one PromptService
 * and wraps it in the InputListener, alongside a MenuListener and an AdminToolService, all exposed
 * through getters so they can be registered or reused. Every open method builds a new menu object
 * and opens it for the player, so no menu instance is carried between openings except through its
 * constructor arguments. Going back is passed along as a Runnable backAction for the opened menu
 * to run, and the shorter overloads fill in page 0 and an empty query.
 */
package me.lex.lexcase.gui;

import java.util.List;
import java.util.Objects;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.AdminToolService;
import me.lex.lexcase.core.CaseManager;
import me.lex.lexcase.core.CaseSetup;
import me.lex.lexcase.gui.impl.AdminDashboardMenu;
import me.lex.lexcase.gui.impl.AdminMainMenu;
import me.lex.lexcase.gui.impl.BackupRestoreMenu;
import me.lex.lexcase.gui.impl.CaseEditorMenu;
import me.lex.lexcase.gui.impl.CaseListMenu;
import me.lex.lexcase.gui.impl.ComingSoonMenu;
import me.lex.lexcase.gui.impl.ConditionsEditorMenu;
import me.lex.lexcase.gui.impl.ConfirmMenu;
import me.lex.lexcase.gui.impl.DataToolsMenu;
import me.lex.lexcase.gui.impl.LootTableEditorMenu;
import me.lex.lexcase.gui.impl.RarityEditorMenu;
import me.lex.lexcase.gui.impl.RewardEditorMenu;
import me.lex.lexcase.gui.impl.RewardListMenu;
import me.lex.lexcase.gui.impl.TestModeMenu;
import me.lex.lexcase.gui.impl.VisualEditorMenu;

import org.bukkit.entity.Player;

public final class MenuManager {

    private final LexCasePlugin plugin;
    private final CaseManager caseManager;
    /**
     * One instance serves every menu, since MenuListener keeps no fields and finds the menu
     * through the inventory holder on each event.
     */
    private final MenuListener listener = new MenuListener();
    private final PromptService promptService;
    private final InputListener inputListener;
    private final AdminToolService adminTools;

    public MenuManager(LexCasePlugin plugin, CaseManager caseManager) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.caseManager = Objects.requireNonNull(caseManager, "caseManager");
        // The input listener wraps this same PromptService, so a prompt started from any menu is
        // answered through that listener's chat handling.
        this.promptService = new PromptService(plugin);
        this.inputListener = new InputListener(promptService);
        this.adminTools = new AdminToolService(plugin);
    }

    public MenuListener getListener() {
        return listener;
    }

    public AdminToolService adminTools() {
        return adminTools;
    }

    public InputListener getInputListener() {
        return inputListener;
    }

    public PromptService promptService() {
        return promptService;
    }

    public void openMainMenu(Player player) {
        // A new menu object is built on every call, so populate always runs against a freshly
        // created inventory.
        new AdminMainMenu(plugin, this).open(player);
    }

    public void openStatisticsDashboardMenu(Player player, Runnable backAction) {
        new AdminDashboardMenu(plugin, this, adminTools, backAction).open(player);
    }

    public void openTestModeMenu(Player player, Runnable backAction) {
        // Defaults to the first page, 0, and an empty query string; the three-argument overload
        // does the same for the query alone.
        openTestModeMenu(player, backAction, 0, "");
    }

    public void openTestModeMenu(Player player, Runnable backAction, int page) {
        openTestModeMenu(player, backAction, page, "");
    }

    public void openTestModeMenu(Player player, Runnable backAction, int page, String query) {
        new TestModeMenu(plugin, this, backAction, page, query).open(player);
    }

    public void openDataToolsMenu(Player player, Runnable backAction) {
        // Data tools, the dashboard and backup restore all receive the same adminTools instance,
        // so they share one AdminToolService.
        new DataToolsMenu(plugin, this, adminTools, backAction).open(player);
    }

    public void openBackupRestoreMenu(Player player, Runnable backAction) {
        openBackupRestoreMenu(player, backAction, 0, "");
    }

    public void openBackupRestoreMenu(Player player, Runnable backAction, int page) {
        openBackupRestoreMenu(player, backAction, page, "");
    }

    public void openBackupRestoreMenu(Player player, Runnable backAction, int page, String query) {
        // Page and query are passed through as given; this class does no range or null check on
        // them.
        new BackupRestoreMenu(plugin, this, adminTools, backAction, page, query).open(player);
    }

    public void openCaseListMenu(Player player, int page) {
        openCaseListMenu(player, page, "");
    }

    public void openCaseListMenu(Player player, int page, String query) {
        new CaseListMenu(plugin, this, page, query).open(player);
    }

    /**
     * caseIndex is passed to CaseEditorMenu unchecked here; getSetupCount gives the number of
     * setups a caller can compare it against.
     */
    public void openCaseEditorMenu(Player player, int caseIndex) {
        new CaseEditorMenu(plugin, this, caseIndex).open(player);
    }

    public void openLootTableEditorMenu(Player player, Runnable backAction) {
        openLootTableEditorMenu(player, backAction, "");
    }

    public void openLootTableEditorMenu(Player player, Runnable backAction, String query) {
        new LootTableEditorMenu(plugin, this, backAction, query).open(player);
    }

    /**
     * rarityIndex selects which reward list RewardListMenu shows, and MenuListener gives this menu
     * its editable-slot handling.
     */
    public void openLootRewardsMenu(Player player, int rarityIndex, Runnable backAction) {
        new RewardListMenu(plugin, this, rarityIndex, backAction).open(player);
    }

    public void openRewardEditorMenu(Player player, int rarityIndex, int rewardIndex, Runnable backAction) {
        // Both the rarity and reward indexes are forwarded, together with backAction, so the
        // editor can return to the list it came from.
        new RewardEditorMenu(plugin, this, rarityIndex, rewardIndex, backAction).open(player);
    }

    public void openRarityEditorMenu(Player player, Runnable backAction) {
        new RarityEditorMenu(plugin, this, backAction).open(player);
    }

    public void openVisualEditorMenu(Player player, Runnable backAction) {
        new VisualEditorMenu(plugin, this, backAction).open(player);
    }

    public void openConditionsEditorMenu(Player player, Runnable backAction) {
        new ConditionsEditorMenu(plugin, this, backAction).open(player);
    }

    /**
     * The title and description are forwarded unchanged to ComingSoonMenu.
     */
    public void openComingSoonMenu(Player player, String title, String description, Runnable backAction) {
        new ComingSoonMenu(plugin, this, title, description, backAction).open(player);
    }

    public void openConfirmMenu(Player player,
                                String title,
                                List<String> details,
                                Runnable confirmAction,
                                Runnable cancelAction) {
        // Unlike the other menus, ConfirmMenu is not given this manager, only the actions to run
        // on confirm or cancel.
        new ConfirmMenu(plugin, title, details, confirmAction, cancelAction).open(player);
    }

    public CaseManager caseManager() {
        return caseManager;
    }

    /**
     * Delegates straight to the CaseManager, so menus can read setups through the manager they
     * already hold.
     */
    public CaseSetup getSetup(int index) {
        return caseManager.getSetup(index);
    }

    public int getSetupCount() {
        return caseManager.getSetupCount();
    }
}
