/*
 * The plugin's entry point. onEnable loads the config, the locale, both player storages and the
 * case manager (which places the configured idle cases), builds the menus and the update check,
 * registers the listeners and the /lexcase command, then asks for an update check. onDisable ends
 * running sessions with their rewards given, clears the idle case blocks and saves the storages.
 */
package me.lex.lexcase;

import me.lex.lexcase.command.LexCaseCommand;
import me.lex.lexcase.core.CaseManager;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.storage.KeyStorage;
import me.lex.lexcase.storage.LuckStorage;
import me.lex.lexcase.update.UpdateCheckService;
import me.lex.lexcase.update.UpdateNotificationListener;
import me.lex.lexcase.util.LocaleManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class LexCasePlugin extends JavaPlugin {

    private LocaleManager localeManager;
    private KeyStorage keyStorage;
    private LuckStorage luckStorage;
    private CaseManager caseManager;
    private MenuManager menuManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        localeManager = new LocaleManager(this);
        localeManager.reload();
        keyStorage = new KeyStorage(this);
        luckStorage = new LuckStorage(this);
        caseManager = new CaseManager(this);
        menuManager = new MenuManager(this, caseManager);
        UpdateCheckService updateCheckService = new UpdateCheckService(this);

        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(menuManager.getListener(), this);
        pluginManager.registerEvents(menuManager.getInputListener(), this);
        pluginManager.registerEvents(caseManager.getLifecycle(), this);
        pluginManager.registerEvents(new UpdateNotificationListener(updateCheckService), this);
        getCommand("lexcase").setExecutor(new LexCaseCommand(this));

        updateCheckService.requestCheck();
    }

    @Override
    public void onDisable() {
        caseManager.shutdown();
        keyStorage.save();
        luckStorage.save();
        menuManager.promptService().clearAll();
    }

    public CaseManager getCaseManager() {
        return caseManager;
    }

    public KeyStorage getKeyStorage() {
        return keyStorage;
    }

    public LuckStorage getLuckStorage() {
        return luckStorage;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public String tr(String key, String... replacements) {
        return localeManager.format(key, replacements);
    }

    public void debug(String message) {
        if (getConfig().getBoolean("debug", false)) {
            getLogger().info("[LexCase] [debug] " + message);
        }
    }

    /**
     * Re-reads everything from disk; the data tools call this right after restoring files.
     */
    public void reloadPluginData() {
        reloadConfig();
        localeManager.reload();
        keyStorage.reload();
        luckStorage.reload();
        caseManager.reload();
    }

    /**
     * Saves a hologram text under its current path and drops the older path it replaces.
     */
    public void storeVisualText(String path, String legacyPath, String value) {
        getConfig().set(path, value);
        getConfig().set(legacyPath, null);
        saveConfig();
    }

    /**
     * The configured text, else the one under the older path, else the locale's default.
     */
    public String resolveVisualText(String path, String legacyPath, String localeKey) {
        String text = getConfig().getString(path, "");
        if (text.isBlank()) {
            text = getConfig().getString(legacyPath, "");
        }
        return text.isBlank() ? tr(localeKey) : text;
    }
}
