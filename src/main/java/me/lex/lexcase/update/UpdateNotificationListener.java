/*
 * Forwards every player join to the update service, which decides from the last completed check
 * whether that player is shown the update notice.
 */
package me.lex.lexcase.update;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class UpdateNotificationListener implements Listener {

	private final UpdateCheckService updateCheckService;

	public UpdateNotificationListener(UpdateCheckService updateCheckService) {
		this.updateCheckService = updateCheckService;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		updateCheckService.handleJoin(event.getPlayer());
	}
}
