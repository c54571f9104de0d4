// Stand-in for Bukkit's org.bukkit.entity.Entity (not the real API): only what ImprovedHoppers calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Something standing in a world; removed entities are dead and leave the world's entity list. */
public class Entity {

    private final UUID uniqueId;
    private volatile Location location;
    private volatile boolean dead;

    protected Entity(Location location, UUID uniqueId) {
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        // Always true here; Bukkit's can fail, returning false.
        return true;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
    }
}
