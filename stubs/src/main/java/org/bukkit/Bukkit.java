/* Stand-in for the server API (org.bukkit): static entry point, delegates to the running standin.StandInServer. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInServer;

public final class Bukkit {
    private Bukkit() {}

    private static StandInServer s() { return StandInServer.current(); }

    public static Player getPlayer(UUID id) {
        for (Player p : s().onlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public static Player getPlayerExact(String name) {
        for (Player p : s().onlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public static Collection<? extends Player> getOnlinePlayers() { return s().onlinePlayers(); }
    public static BukkitScheduler getScheduler() { return s().scheduler(); }
    public static PluginManager getPluginManager() { return s().pluginManager(); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
    public static World getWorld(String name) { World w = s().world(); return w.getName().equals(name) ? w : null; }
    public static ConsoleCommandSender getConsoleSender() { return s().console(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return s().dispatch(sender, line); }

    /**
     * Writes one [broadcast] line through StandInServer.emit rather than messaging each player and
     * the console as Bukkit does.
     */
    public static int broadcastMessage(String message) {
        StandInServer.emit("[broadcast] " + message);
        return s().onlinePlayers().size();
    }
}
