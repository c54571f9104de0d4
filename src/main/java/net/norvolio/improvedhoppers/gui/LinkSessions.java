/*
 * Holds at most one pending link session per player, with the hopper node, the chosen materials
 * (null for fuel links), the link kind, the maximum distance and an expiry time. Starting a
 * storage or fuel link replaces any earlier session for that player. get removes a session lazily
 * once it has expired. Wand mode is a separate set of players: while a player is in it, new
 * sessions and the current one never expire, and leaving wand mode also clears the session.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public final class LinkSessions {

    /**
     * Immutable once built; the materials set is kept as passed in, and wand changes replace the
     * whole Session.
     */
    public static final class Session {
        public final UUID player;
        public final HopperNode node;
        public final Set<Material> materials;
        public final boolean fuel;
        public final long expireAtMs;
        public final int maxDistance;

        public Session(UUID player, HopperNode node, Set<Material> mats,
                       long ttlMs, boolean fuel, int maxDistance) {
            this.player = player;
            this.node = node;
            this.materials = mats;
            this.fuel = fuel;
            // A wand session's Long.MAX_VALUE TTL is kept as is: adding it to the clock would overflow.
            this.expireAtMs = ttlMs == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + ttlMs;
            this.maxDistance = maxDistance;
        }

        /**
         * Strict comparison: a session is still valid at exactly expireAtMs.
         */
        public boolean expired() {
            return System.currentTimeMillis() > expireAtMs;
        }
    }

    /**
     * No background purge runs; expired entries stay here until get or clear touches them.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Set<UUID> WANDS = ConcurrentHashMap.newKeySet();

    private LinkSessions() {}

    public static void startStorageLink(UUID player, HopperNode node, Set<Material> mats, long ttlMs) {
        // For example, a 30000 ms ttl becomes Long.MAX_VALUE for a wand player and expires 30
        // seconds after creation for anyone else.
        long ttl = wandEnabled(player) ? Long.MAX_VALUE : ttlMs;
        // Storage links take the plugin-wide default distance, with no cap applied here.
        int distance = ImprovedHoppers.get().getDefaultLinkDistance();
        // The node's chunk is loaded, if needed, before the session is stored.
        Chunk chunk = node.getLocation().getChunk();
        if (!chunk.isLoaded()) {
            chunk.load();
        }
        SESSIONS.put(player, new Session(player, node, mats, ttl, false, distance));
    }

    public static void startFuelLink(UUID player, HopperNode node, long ttlMs) {
        if (!ImprovedHoppers.get().isPowerEnabled()) return;
        long ttl = wandEnabled(player) ? Long.MAX_VALUE : ttlMs;
        FileConfiguration c = ImprovedHoppers.get().getConfig();
        // New config keys take priority, with the older fuelStorage keys as fallbacks. For
        // example, default 300 and max 256 gives 256; a negative max disables the cap.
        int distance = c.getInt("general.hopper.fuelchest.linkDistance.default",
                c.getInt("general.hopper.fuelchest.fuelStorage.defaultDistance", 64));
        int max = c.getInt("general.hopper.fuelchest.linkDistance.max",
                c.getInt("general.hopper.fuelchest.fuelStorage.maxDistance", 256));
        if (max >= 0 && distance > max) {
            distance = max;
        }
        Chunk chunk = node.getLocation().getChunk();
        if (!chunk.isLoaded()) {
            chunk.load();
        }
        SESSIONS.put(player, new Session(player, node, null, ttl, true, distance));
    }

    /**
     * Expiry is only checked here, so an expired session is removed the first time it is read.
     */
    public static Session get(UUID player) {
        Session s = SESSIONS.get(player);
        if (s != null && s.expired()) {
            SESSIONS.remove(player);
            return null;
        }
        return s;
    }

    public static void clear(UUID player) {
        SESSIONS.remove(player);
    }

    /**
     * Session fields are final, so an existing session is rebuilt with the same node, materials,
     * kind and distance but no expiry.
     */
    public static void enableWand(UUID player) {
        WANDS.add(player);
        Session s = SESSIONS.get(player);
        if (s != null) {
            SESSIONS.put(player, new Session(player, s.node,
                    s.materials,
                    Long.MAX_VALUE, s.fuel, s.maxDistance));
        }
    }

    /**
     * Also drops the current session, even one started before wand mode was enabled.
     */
    public static void disableWand(UUID player) {
        WANDS.remove(player);
        clear(player);
    }

    public static boolean wandEnabled(UUID player) {
        return WANDS.contains(player);
    }

    /** Snapshot of the players with link sessions. */
    public static Set<UUID> getSessionPlayers() {
        return new HashSet<>(SESSIONS.keySet());
    }

    /** Snapshot of wand players. */
    public static Set<UUID> getWandPlayers() {
        return new HashSet<>(WANDS);
    }

}
