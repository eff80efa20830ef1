/* Stand-in for the server API (org.bukkit): the console sender (every permission, prints [to CONSOLE]). */
package org.bukkit.command;

import standin.StandInServer;

public class ConsoleCommandSender implements CommandSender {
    @Override public void sendMessage(String message) { StandInServer.emit("[to CONSOLE] " + message); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
