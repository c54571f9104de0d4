package net.norvolio.improvedhoppers.util;

import java.util.Objects;

import org.bukkit.Location;

/**
 * Block-level location helpers: links and nodes are compared by block, never by exact position.
 */
public final class LocationUtils {
    private LocationUtils() {}

    /** A new location at the block's integer coordinates in the same world; null for null. */
    public static Location blockLocation(Location location) {
        if (location == null) return null;
        // Block coordinates floor, so -0.3 becomes -1.0. This constructor leaves yaw and pitch at
        // zero.
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** False when either is null, else whether both lie in the same block of the same world. */
    public static boolean sameBlock(Location a, Location b) {
        if (a == null || b == null) return false;
        // Worlds are compared with Objects.equals, so two locations that both have a null world
        // count as the same world.
        return Objects.equals(a.getWorld(), b.getWorld())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }
}
