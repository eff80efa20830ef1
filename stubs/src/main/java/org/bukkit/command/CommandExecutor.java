/* Stand-in for the server API (org.bukkit): handles a plugin command. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
