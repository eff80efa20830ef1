/*
 * Routes chat and quit events to PromptService. A chat line from a player with a pending prompt is
 * consumed and its event cancelled, and quitting drops any pending prompt.
 */
package me.lex.lexcase.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class InputListener implements Listener {

    private final PromptService promptService;

    public InputListener(PromptService promptService) {
        this.promptService = promptService;
    }

    /**
     * Because ignoreCancelled is set, a chat event already cancelled by another listener never
     * reaches consume, so the prompt stays pending.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (promptService.consume(event.getPlayer().getUniqueId(), event.getMessage())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        promptService.clear(event.getPlayer().getUniqueId());
    }
}
