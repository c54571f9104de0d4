// Stand-in for Bukkit's org.bukkit.entity.LivingEntity (not the real API): only what ImprovedHoppers calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** An entity with eyes: its line of sight starts at the eye location. */
public class LivingEntity extends Entity {

    protected LivingEntity(Location location, UUID uniqueId) {
        super(location, uniqueId);
    }

    /** Eye height above the feet; a standing player's. */
    public double getEyeHeight() {
        // Fixed for all kinds, unlike Bukkit's.
        return 1.62;
    }

    /** The feet location raised to the eyes, with the same facing. */
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }
}
