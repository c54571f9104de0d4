/*
 * Remembers one Material per player UUID in a static map shared across the plugin. Passing null to
 * set removes the entry, so get returns null both for a player who was never set and for one who
 * was cleared. set, get and clear ignore null player IDs.
 */
package net.norvolio.improvedhoppers.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

/**
 * Tracks per-player material selections used by visualizers.
 */
public final class VisualizerSessions {

    private static final Map<UUID, Material> SESSIONS = new HashMap<>();

    private VisualizerSessions() {
    }

    public static void set(UUID playerId, Material material) {
        if (playerId == null) {
            return;
        }
        if (material == null) {
            SESSIONS.remove(playerId);
        } else {
            SESSIONS.put(playerId, material);
        }
    }

    public static Material get(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        return SESSIONS.get(playerId);
    }

    public static void clear(UUID playerId) {
        if (playerId == null) {
            return;
        }
        SESSIONS.remove(playerId);
    }

    public static void clearAll() {
        SESSIONS.clear();
    }
}
