/* Stand-in for the server API (org.bukkit): an armor stand (used for holograms). */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class ArmorStand extends Entity {
    public ArmorStand(Location location) { super(UUID.randomUUID(), location); }

    public void setVisible(boolean visible) {}
    public void setMarker(boolean marker) {}
}
