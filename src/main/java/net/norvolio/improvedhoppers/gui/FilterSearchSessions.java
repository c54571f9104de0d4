/*
 * Keeps one search query per player in a static concurrent map keyed by UUID. get returns null
 * when the player has no query.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FilterSearchSessions {
    private static final Map<UUID, String> QUERIES = new ConcurrentHashMap<>();

    private FilterSearchSessions() {
    }

    public static String get(UUID player) {
        return QUERIES.get(player);
    }

    public static void set(UUID player, String query) {
        // A null or blank query removes the entry, so only non-blank queries are ever stored.
        if (query == null || query.trim().isEmpty()) {
            QUERIES.remove(player);
        } else {
            QUERIES.put(player, query);
        }
    }

    public static void clear(UUID player) {
        QUERIES.remove(player);
    }

    public static void clearAll() {
        QUERIES.clear();
    }
}
