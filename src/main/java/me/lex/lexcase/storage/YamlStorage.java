/*
 * Shared file handling of the two player storages: one YAML file in the data folder, read whole,
 * and written whole on every change after the previous file is copied to <name>.bak, the copy
 * that admin archives include.
 */
package me.lex.lexcase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import me.lex.lexcase.LexCasePlugin;

import org.bukkit.configuration.file.YamlConfiguration;

abstract class YamlStorage {

    protected final LexCasePlugin plugin;
    private final File file;

    YamlStorage(LexCasePlugin plugin, String fileName) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), fileName);
    }

    protected final YamlConfiguration load() {
        return YamlConfiguration.loadConfiguration(file);
    }

    protected final void write(YamlConfiguration yaml) {
        try {
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "[LexCase] Failed to save " + file.getName(), ex);
        }
    }
}
