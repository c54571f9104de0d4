// Stand-in for Bukkit's org.bukkit.event.player.PlayerQuitEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player leaves the server. */
public class PlayerQuitEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public PlayerQuitEvent(Player who, String quitMessage) {
        // quitMessage is ignored here; Bukkit keeps it.
        this.player = who;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
