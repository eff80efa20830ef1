/*
 * Colour and text helpers shared by the menus, messages and searches: '&' colour codes become
 * server colour codes, colours can be stripped again, and a search query is matched against the
 * colour-free, lower-cased text.
 */
package me.lex.lexcase.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public final class TextUtil {

    private TextUtil() {
    }

    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    public static List<String> colorList(List<String> lines) {
        List<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(color(line));
        }
        return colored;
    }

    /**
     * A blank text sends nothing, so a message left empty in the locale file is silenced.
     */
    public static void send(CommandSender sender, String text) {
        if (sender == null || text == null || text.isBlank()) {
            return;
        }
        sender.sendMessage(color(text));
    }

    /**
     * Both '&' codes and translated codes are removed, so raw config text and built item names
     * strip alike.
     */
    public static String stripColor(String text) {
        String stripped = ChatColor.stripColor(color(text));
        return stripped == null ? "" : stripped;
    }

    public static boolean matchesQuery(String haystack, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        return stripColor(haystack).toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }
}
