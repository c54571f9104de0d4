/*
 * Tracks a per-player expiry timestamp in a concurrent map keyed by player UUID; start sets or
 * replaces it, isActive checks it, and clear or clearAll remove entries.
 */
package net.norvolio.improvedhoppers.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps temporary restoration sessions per player, each with an expiry time.
 */
public final class RestoreSessions {

    private static final Map<UUID, Long> SESSIONS = new ConcurrentHashMap<>();

    private RestoreSessions() {
        throw new AssertionError("RestoreSessions should not be instantiated");
    }

    public static void start(UUID player, long durationMillis) {
        if (player == null) {
            return;
        }

        // A duration of zero or less stores Long.MAX_VALUE, which isActive treats as never
        // expiring.
        long expiresAt = durationMillis <= 0L ? Long.MAX_VALUE : System.currentTimeMillis() + durationMillis;
        SESSIONS.put(player, expiresAt);
    }

    public static boolean isActive(UUID player) {
        if (player == null) {
            return false;
        }

        Long expiresAt = SESSIONS.get(player);
        if (expiresAt == null) {
            return false;
        }

        if (expiresAt == Long.MAX_VALUE) {
            return true;
        }

        if (System.currentTimeMillis() <= expiresAt) {
            return true;
        }

        // Expired entries are removed lazily, on the first check after their time passes; at
        // exactly the expiry millisecond the session still counts as active.
        SESSIONS.remove(player);
        return false;
    }

    public static void clear(UUID player) {
        if (player == null) {
            return;
        }
        SESSIONS.remove(player);
    }

    public static void clearAll() {
        SESSIONS.clear();
    }
}
