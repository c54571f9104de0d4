package net.norvolio.improvedhoppers.model;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * The key of one block: its world's UUID and block coordinates. Both factories give equal keys
 * for the same block, whatever the fractional part of a location.
 */
public record LocationKey(UUID world, int x, int y, int z) {

    /** The location's world must be set. */
    public static LocationKey of(Location location) {
        // getBlockX floors, so x = -0.5 lands in block -1, not 0.
        return of(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public static LocationKey of(World world, int x, int y, int z) {
        // Record equality: same world UID and the same three block ints.
        return new LocationKey(world.getUID(), x, y, z);
    }
}
