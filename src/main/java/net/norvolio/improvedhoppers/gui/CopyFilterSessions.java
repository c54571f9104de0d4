/*
 * Keeps at most one copy-filter session per player, each holding a source hopper node and an
 * expiry time in milliseconds. Expiry is checked only when get is called, which then removes the
 * session and returns null.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.norvolio.improvedhoppers.model.HopperNode;

public final class CopyFilterSessions {
  private CopyFilterSessions() {}

  public static final class Session {
    public final UUID player;
    public final HopperNode node;
    private final long expireAtMs;
    public Session(UUID player, HopperNode node, long ttlMs) {
      this.player = player; this.node = node;
      this.expireAtMs = System.currentTimeMillis() + ttlMs;
    }
    /**
     * The comparison is strictly greater, so a session is still valid in its exact expiry
     * millisecond.
     */
    public boolean expired(){ return System.currentTimeMillis() > expireAtMs; }
  }

  private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

  public static void start(UUID player, HopperNode node, long ttlMs){
    SESSIONS.put(player, new Session(player, node, ttlMs));
  }

  public static Session get(UUID player){
    Session s = SESSIONS.get(player);
    if (s != null && s.expired()) { SESSIONS.remove(player); return null; }
    return s;
  }

  public static void clear(UUID player){ SESSIONS.remove(player); }
  public static void clearAll(){ SESSIONS.clear(); }
}
