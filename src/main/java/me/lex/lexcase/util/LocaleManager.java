/*
 * Loads localized message strings for a Bukkit plugin from YAML and serves lookups and token
 * replacement. reload reads the chosen and fallback locale names from the plugin config and copies
 * any missing bundled locale files into the data folder. It then flattens jar resources and
 * on-disk files into one dot-path map and publishes it as an immutable map. Until the first reload
 * the map is empty, so get returns only the built-in gui.common strings or the key itself.
 */
package me.lex.lexcase.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LocaleManager {
    /**
     * Built-in strings for the four gui.common keys, used when no locale layer supplies them; a
     * selected locale starting with "ru" picks the Russian set, any other picks English.
     */
    private static final Map<String, String> ENGLISH_FALLBACKS = Map.of(
        "gui.common.back", "Back",
        "gui.common.back.lore", "Return to the previous menu.",
        "gui.common.close", "Close",
        "gui.common.close.lore", "Close this menu."
    );

    private static final Map<String, String> RUSSIAN_FALLBACKS = Map.of(
        "gui.common.back", "Назад",
        "gui.common.back.lore", "Вернуться в предыдущее меню.",
        "gui.common.close", "Закрыть",
        "gui.common.close.lore", "Закрыть это меню."
    );

    private final JavaPlugin plugin;
    /**
     * Replaced as a whole by reload with an immutable copy, so get never sees a half-merged map.
     */
    private Map<String, String> messages = Map.of();
    private String selectedLocale = "en_US";
    private String fallbackLocale = "ru_RU";

    public LocaleManager(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void reload() {
        selectedLocale = normalize(plugin.getConfig().getString("locales.language", "en_US"));
        fallbackLocale = normalize(plugin.getConfig().getString("locales.fallback", "ru_RU"));
        // The fallback file is ensured first; the selected one only when its name differs, so the
        // same file is never handled twice.
        ensureBundledLocaleFile(fallbackLocale);
        if (!fallbackLocale.equals(selectedLocale)) {
            ensureBundledLocaleFile(selectedLocale);
        }
        // Later entries override earlier ones: bundled fallback, bundled selected, on-disk fallback, on-disk selected.
        Map<String, String> merged = new LinkedHashMap<>();
        merged.putAll(loadBundledLocaleMap(fallbackLocale));
        if (!fallbackLocale.equals(selectedLocale)) {
            merged.putAll(loadBundledLocaleMap(selectedLocale));
        }
        merged.putAll(loadLocaleMap(fallbackLocale));
        if (!fallbackLocale.equals(selectedLocale)) {
            merged.putAll(loadLocaleMap(selectedLocale));
        }
        // Runs after all four layers so putIfAbsent never overrides a value that any file
        // provided.
        applyCompatibilityFallbacks(merged);
        messages = Map.copyOf(merged);
        plugin.getLogger().info("[LexCase] Locale loaded: selected=" + selectedLocale + ", fallback=" + fallbackLocale + ", keys=" + messages.size());
    }

    /**
     * Resolution order is the merged map, then the built-in gui.common strings, then the key
     * itself, so an unknown key such as "menu.title" comes back as "menu.title"; null or blank
     * keys give "".
     */
    public String get(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        String value = messages.get(key);
        if (value != null) {
            return value;
        }
        if (key.startsWith("gui.common.")) {
            String language = selectedLocale.toLowerCase(Locale.ROOT);
            // For example, selected "de_DE" lowercases to "de_de" and gets the English string,
            // while "ru_RU" gets the Russian one.
            value = language.startsWith("ru") ? RUSSIAN_FALLBACKS.get(key) : ENGLISH_FALLBACKS.get(key);
            if (value != null) {
                return value;
            }
        }
        return key;
    }

    /**
     * Replacements are read as token/value pairs, and every occurrence of each token is replaced
     * in order, so a later pair can rewrite text inserted by an earlier one.
     */
    public String format(String key, String... replacements) {
        String message = get(key);
        if (replacements == null) {
            return message;
        }
        // The i + 1 bound drops an unpaired last element: with {"{a}", "1", "{b}"} only "{a}" is
        // replaced. Null or empty tokens are skipped, and a null value becomes "".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String token = replacements[i];
            String value = replacements[i + 1];
            if (token == null || token.isEmpty()) {
                continue;
            }
            message = message.replace(token, value == null ? "" : value);
        }
        return message;
    }

    public String selectedLocale() {
        return selectedLocale;
    }

    /**
     * A missing on-disk file yields an empty map, so that layer simply adds nothing to the merge.
     */
    private Map<String, String> loadLocaleMap(String localeName) {
        File file = localeFile(localeName);
        if (!file.exists()) {
            return Map.of();
        }
        return loadLocaleMap(YamlConfiguration.loadConfiguration(file));
    }

    private Map<String, String> loadBundledLocaleMap(String localeName) {
        String resourcePath = "locales/" + localeName + ".yml";
        // Any failure while reading or parsing is logged and turned into an empty map, so reload
        // still merges the remaining layers.
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                plugin.getLogger().warning("[LexCase] Missing bundled locale resource: " + resourcePath);
                return Map.of();
            }
            return loadLocaleMap(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "[LexCase] Failed to load bundled locale resource: " + resourcePath, ex);
            return Map.of();
        }
    }

    private Map<String, String> loadLocaleMap(YamlConfiguration yaml) {
        Map<String, String> out = new LinkedHashMap<>();
        flattenSection(yaml, "", out);
        return out;
    }

    /**
     * Nested sections become dot paths; for example, gui → common → close: "Close" is stored as
     * "gui.common.close". Only String leaves are kept, so numbers, booleans and lists are dropped.
     */
    private void flattenSection(ConfigurationSection section, String prefix, Map<String, String> out) {
        for (String key : section.getKeys(false)) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = section.get(key);
            if (value instanceof ConfigurationSection nested) {
                flattenSection(nested, path, out);
                continue;
            }
            if (value instanceof String text) {
                out.put(path, text);
            }
        }
    }

    private void applyCompatibilityFallbacks(Map<String, String> merged) {
        merged.putIfAbsent("gui.common.back", selectedLocale.toLowerCase(Locale.ROOT).startsWith("ru")
            ? RUSSIAN_FALLBACKS.get("gui.common.back")
            : ENGLISH_FALLBACKS.get("gui.common.back"));
        merged.putIfAbsent("gui.common.back.lore", selectedLocale.toLowerCase(Locale.ROOT).startsWith("ru")
            ? RUSSIAN_FALLBACKS.get("gui.common.back.lore")
            : ENGLISH_FALLBACKS.get("gui.common.back.lore"));
        merged.putIfAbsent("gui.common.close", selectedLocale.toLowerCase(Locale.ROOT).startsWith("ru")
            ? RUSSIAN_FALLBACKS.get("gui.common.close")
            : ENGLISH_FALLBACKS.get("gui.common.close"));
        merged.putIfAbsent("gui.common.close.lore", selectedLocale.toLowerCase(Locale.ROOT).startsWith("ru")
            ? RUSSIAN_FALLBACKS.get("gui.common.close.lore")
            : ENGLISH_FALLBACKS.get("gui.common.close.lore"));
    }

    /**
     * Existing files are never overwritten, so edits made in the data folder survive every reload;
     * a missing resource or a failed copy is logged, and the file is left absent.
     */
    private void ensureBundledLocaleFile(String localeName) {
        File file = localeFile(localeName);
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        String resourcePath = "locales/" + localeName + ".yml";
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                plugin.getLogger().warning("[LexCase] Missing bundled locale resource: " + resourcePath);
                return;
            }
            Files.copy(in, file.toPath());
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "[LexCase] Failed to create locale file: " + resourcePath, ex);
        }
    }

    private File localeFile(String localeName) {
        // Resolves to <data folder>/locales/<name>.yml, mirroring the jar resource path
        // locales/<name>.yml used for the same locale.
        return new File(new File(plugin.getDataFolder(), "locales"), localeName + ".yml");
    }

    // Turns inputs like "ru", "en-us" or "EN_us" into the "xx_YY" form used for locale file names.
    private String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "en_US";
        }
        // Only "ru" and "en" gain a default region; other bare codes, such as "PT", just lowercase
        // to "pt". A trailing separator is discarded by split, so "en_" becomes ["en"] and then
        // "en_US".
        String trimmed = raw.trim().replace('-', '_');
        String[] parts = trimmed.split("_");
        if (parts.length == 1) {
            String language = parts[0].toLowerCase(Locale.ROOT);
            return switch (language) {
                case "ru" -> "ru_RU";
                case "en" -> "en_US";
                default -> language;
            };
        }
        // Parts after the second are dropped: "zh_hant_tw" becomes "zh_HANT".
        return parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
    }
}
