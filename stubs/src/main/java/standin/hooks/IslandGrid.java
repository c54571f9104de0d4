// Stand-in server part (not any real plug-in): the islands of the BentoBox and SuperiorSkyblock2
// stand-ins, fixed 128 x 128 squares of a world, each with its own UUID.
package standin.hooks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;

public final class IslandGrid {
    /** Edge of an island square in blocks; squares start at multiples of it on x and z. */
    public static final int SIZE = 128;

    private IslandGrid() {
    }

    /**
     * The id of the square holding loc, the same for every call: derived from the island
     * plug-in's name, the world's UID and the square's coordinates.
     */
    public static UUID islandAt(String islandPlugin, Location loc) {
        int sx = Math.floorDiv(loc.getBlockX(), SIZE);
        int sz = Math.floorDiv(loc.getBlockZ(), SIZE);
        String key = islandPlugin + ':' + loc.getWorld().getUID() + ':' + sx + ':' + sz;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
