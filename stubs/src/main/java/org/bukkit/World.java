/* Stand-in for the server API (org.bukkit): the single in-memory world (blocks and entities). */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final UUID uid;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, UUID uid) { this.name = name; this.uid = uid; }

    public String getName() { return name; }
    public UUID getUID() { return uid; }

    public synchronized Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }

    /**
     * This and spawnParticle have empty bodies here, while the real World plays and shows them.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {}

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        // Only armor stands spawn here and other types throw, where the real World spawns them.
        if (!type.isAssignableFrom(ArmorStand.class)) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        return type.cast(track(new ArmorStand(location.clone())));
    }

    public Item dropItem(Location location, ItemStack item) { return track(new Item(location.clone(), item.clone())); }

    private synchronized <E extends Entity> E track(E e) { entities.add(e); return e; }

    /** Engine: forget a removed entity. */
    public synchronized void untrack(Entity e) { entities.remove(e); }

    /** Engine: the spawned (non-player) entities. */
    public synchronized List<Entity> spawned() { return new ArrayList<>(entities); }
}
