/* Stand-in for the server API (org.bukkit): base of all entities (location, custom name, removal). */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uuid;
    protected Location location;
    private String customName;
    private volatile boolean dead;

    public Entity(UUID uuid, Location location) { this.uuid = uuid; this.location = location; }

    public Location getLocation() { return location.clone(); }
    public boolean teleport(Location target) { location = target.clone(); return true; }
    public UUID getUniqueId() { return uuid; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    /**
     * These four setters ignore their argument here; on a server they change name tag visibility,
     * gravity, invulnerability and velocity.
     */
    public void setCustomNameVisible(boolean visible) {}
    public void setGravity(boolean gravity) {}
    public void setInvulnerable(boolean invulnerable) {}
    public void setVelocity(Vector velocity) {}
    public boolean isDead() { return dead; }

    public void remove() {
        dead = true;
        if (location.getWorld() != null) location.getWorld().untrack(this);
    }
}
