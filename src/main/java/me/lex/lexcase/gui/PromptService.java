/*
 * Turns a player's next chat message into the answer to a question asked from a menu. A prompt
 * call stores one pending entry per player UUID, closes the inventory and sends the question.
 * InputListener later hands the chat line to consume, which removes the entry and runs either the
 * callback or the cancel action on the main thread. Numeric prompts wrap the callback to parse the
 * input, clamp it to the given range and ask again on bad input. Entries are dropped on quit
 * through clear, and clearAll empties them all.
 */
package me.lex.lexcase.gui;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PromptService {

    private final LexCasePlugin plugin;
    /**
     * A concurrent map is used because consume is called from the asynchronous chat event while
     * prompts start on the main thread; a new prompt for the same player replaces the old entry
     * without running its cancel action.
     */
    private final Map<UUID, PendingPrompt> pending = new ConcurrentHashMap<>();

    public PromptService(LexCasePlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void promptKey(Player player, String promptKey, Consumer<String> callback) {
        // The key is resolved through plugin.tr first, and the resulting text is then used as the
        // prompt message.
        promptRaw(player, plugin.tr(promptKey), callback);
    }

    public void promptRaw(Player player, String message, Consumer<String> callback) {
        promptRaw(player, message, callback, null);
    }

    public void promptRaw(Player player, String message, Consumer<String> callback, Runnable cancelAction) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(callback, "callback");
        pending.put(player.getUniqueId(), new PendingPrompt(message, callback, cancelAction));
        // The inventory is closed so the player can type in chat; the pending entry is already
        // stored by then.
        player.closeInventory();
        TextUtil.send(player, plugin.tr("gui.prompt.header", "{message}", message));
        TextUtil.send(player, plugin.tr("gui.prompt.cancel-hint"));
    }

    public void promptText(Player player, String message, Consumer<String> callback) {
        promptRaw(player, message, callback, null);
    }

    public void promptText(Player player, String message, Consumer<String> callback, Runnable cancelAction) {
        promptRaw(player, message, callback, cancelAction);
    }

    public void promptInteger(Player player, String message, int currentValue, int min, int max, IntConsumer callback) {
        // The message is wrapped with the current value and bounds once, here, and retries in the
        // private overload reuse the same wrapped text.
        String prompt = plugin.tr("gui.prompt.numeric-context",
                "{message}", message,
                "{current}", String.valueOf(currentValue),
                "{min}", String.valueOf(min),
                "{max}", String.valueOf(max));
        promptInteger(player, prompt, min, max, callback, null);
    }

    public void promptInteger(Player player, String message, int currentValue, int min, int max, IntConsumer callback, Runnable cancelAction) {
        String prompt = plugin.tr("gui.prompt.numeric-context",
                "{message}", message,
                "{current}", String.valueOf(currentValue),
                "{min}", String.valueOf(min),
                "{max}", String.valueOf(max));
        promptInteger(player, prompt, min, max, callback, cancelAction);
    }

    private void promptInteger(Player player,
                               String prompt,
                               int min,
                               int max,
                               IntConsumer callback,
                               Runnable cancelAction) {
        promptRaw(player, prompt, input -> {
            try {
                int parsed = Integer.parseInt(input.trim());
                // Out-of-range numbers are clamped rather than rejected: with min 1 and max 64,
                // input 100 gives 64 and -5 gives 1. Input beyond the int range throws and is
                // treated as invalid.
                callback.accept(Math.max(min, Math.min(max, parsed)));
            } catch (NumberFormatException exception) {
                TextUtil.send(player, plugin.tr("gui.prompt.invalid-number"));
                // consume has already removed the old entry, so this registers a fresh prompt with
                // the same text and callback, asking again until a valid answer or a cancel.
                promptInteger(player, prompt, min, max, callback, cancelAction);
            }
        }, cancelAction);
    }

    public void promptDouble(Player player, String message, double currentValue, double min, double max, DoubleConsumer callback) {
        String prompt = plugin.tr("gui.prompt.numeric-context",
                "{message}", message,
                "{current}", formatDouble(currentValue),
                "{min}", formatDouble(min),
                "{max}", formatDouble(max));
        promptDouble(player, prompt, min, max, callback, null);
    }

    public void promptDouble(Player player, String message, double currentValue, double min, double max, DoubleConsumer callback, Runnable cancelAction) {
        String prompt = plugin.tr("gui.prompt.numeric-context",
                "{message}", message,
                "{current}", formatDouble(currentValue),
                "{min}", formatDouble(min),
                "{max}", formatDouble(max));
        promptDouble(player, prompt, min, max, callback, cancelAction);
    }

    private void promptDouble(Player player,
                              String prompt,
                              double min,
                              double max,
                              DoubleConsumer callback,
                              Runnable cancelAction) {
        promptRaw(player, prompt, input -> {
            try {
                // A comma is read as a decimal point, so 2,5 parses as 2.5 before clamping.
                double parsed = Double.parseDouble(input.trim().replace(',', '.'));
                callback.accept(Math.max(min, Math.min(max, parsed)));
            } catch (NumberFormatException exception) {
                TextUtil.send(player, plugin.tr("gui.prompt.invalid-decimal"));
                promptDouble(player, prompt, min, max, callback, cancelAction);
            }
        }, cancelAction);
    }

    public boolean consume(UUID playerUuid, String input) {
        // Removing the entry first means each prompt is answered at most once, even if two chat
        // lines arrive close together.
        PendingPrompt prompt = pending.remove(playerUuid);
        if (prompt == null) {
            return false;
        }
        // Typing cancel in any letter case ends the prompt; the message and cancel action run on
        // the main thread, and only if the player is still online.
        if (input == null || input.equalsIgnoreCase("cancel")) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null) {
                    TextUtil.send(player, plugin.tr("gui.prompt.cancelled"));
                    if (prompt.cancelAction() != null) {
                        prompt.cancelAction().run();
                    }
                }
            });
            return true;
        }
        // The callback is moved onto the main thread because the chat event arrives off it, and
        // Bukkit calls such as opening inventories belong there.
        Bukkit.getScheduler().runTask(plugin, () -> prompt.callback().accept(input));
        return true;
    }

    public void clear(UUID playerUuid) {
        // A null UUID is skipped because ConcurrentHashMap throws on null keys.
        if (playerUuid != null) {
            pending.remove(playerUuid);
        }
    }

    public void clearAll() {
        pending.clear();
    }

    private record PendingPrompt(String message, Consumer<String> callback, Runnable cancelAction) {
    }

    private String formatDouble(double value) {
        // Rounds to one decimal and drops a whole-number .0: 2.04 becomes 20.4, rounds to 20 and
        // prints 2, while 2.25 becomes 22.5, rounds half up to 23 and prints 2.3.
        double rounded = Math.round(value * 10D) / 10D;
        if (Math.abs(rounded - Math.rint(rounded)) < 0.00001D) {
            return String.valueOf((int) Math.rint(rounded));
        }
        return String.valueOf(rounded);
    }
}
