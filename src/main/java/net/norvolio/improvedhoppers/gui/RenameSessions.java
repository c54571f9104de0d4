package net.norvolio.improvedhoppers.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.norvolio.improvedhoppers.model.HopperNode;

/**
 * Tracks which hopper a player is renaming, between closing the settings menu and typing the name
 * in chat. The concurrent map is read from the async chat thread.
 */
public final class RenameSessions {
    private static final Map<UUID, HopperNode> SESSIONS = new ConcurrentHashMap<>();
    private RenameSessions() {}

    /**
     * A new session replaces the old one, so a player renames only one hopper at a time.
     */
    public static void start(UUID player, HopperNode node) { SESSIONS.put(player, node); }

    /**
     * Returns null when the player has no open session.
     */
    public static HopperNode get(UUID player) { return SESSIONS.get(player); }
    public static void clear(UUID player) { SESSIONS.remove(player); }

    public static void clearAll() { SESSIONS.clear(); }
}
