/* Stand-in for the server API (org.bukkit): base class of the plugin (config, resources, commands, logger). */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

public class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder, configFile;
    private final Logger logger;
    private final URLClassLoader classLoader;
    private FileConfiguration config;

    /** Takes its description, data folder, logger and class loader from the server that is loading it. */
    public JavaPlugin() {
        // When no server is loading it, these fields fall back to null and an anonymous logger, so
        // getName then fails with a NullPointerException; Bukkit's constructor instead throws at
        // once unless a plugin class loader created the plugin.
        StandInServer s = StandInServer.current();
        description = s == null ? null : s.description();
        dataFolder = s == null ? null : s.dataFolder();
        configFile = dataFolder == null ? null : new File(dataFolder, "config.yml");
        logger = s == null ? Logger.getAnonymousLogger() : s.logger();
        classLoader = s == null ? null : s.pluginLoader();
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public String getName() { return description.getName(); }
    public PluginDescriptionFile getDescription() { return description; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return StandInServer.current().command(name); }

    /** Reads from the plugin's own jar or folder only; null when missing. */
    public InputStream getResource(String name) {
        URL url = classLoader == null ? null : classLoader.findResource(name);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(configFile);
        InputStream def = getResource("config.yml");
        if (def != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(def, StandardCharsets.UTF_8)));
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }
}
