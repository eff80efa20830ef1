/* Stand-in for the server API (org.bukkit): something that can run commands and get messages. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
