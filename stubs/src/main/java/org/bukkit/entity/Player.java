/* Stand-in for the server API (org.bukkit): an in-memory player (permissions, messages, sneaking, online flag). */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import standin.StandInServer;

public class Player extends HumanEntity implements CommandSender {
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile boolean op, online, sneaking;

    public Player(String name, Location location) {
        // Offline-mode UUID from the name; an online-mode server uses the account's UUID.
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
    }

    @Override public void sendMessage(String message) { StandInServer.emit("[to " + getName() + "] " + message); }
    public void sendMessage(Component message) { sendMessage(LegacyComponentSerializer.legacyAmpersand().serialize(message)); }
    /**
     * Op passes every node here; on a server op passes only nodes whose default includes ops.
     */
    @Override public boolean hasPermission(String node) { return op || permissions.contains(node.toLowerCase(Locale.ROOT)); }
    public boolean isOnline() { return online; }
    public boolean isSneaking() { return sneaking; }
    public void updateInventory() {}

    @Override public boolean teleport(Location target) {
        super.teleport(target);
        StandInServer.emit(String.format(Locale.ROOT, "[%s teleported] %.2f %.2f %.2f yaw %.2f",
            getName(), target.getX(), target.getY(), target.getZ(), target.getYaw()));
        return true;
    }

    /** Engine hooks used by the console. */
    public void setOp(boolean value) { op = value; }
    public void grant(String node) { permissions.add(node.toLowerCase(Locale.ROOT)); }
    public void setOnline(boolean value) { online = value; }
    public void setSneaking(boolean value) { sneaking = value; }
    public void moveTo(Location target) { location = target.clone(); }
}
