// Stand-in for Bukkit's org.bukkit.event.player.PlayerJoinEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player joins the server. */
public class PlayerJoinEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        // joinMessage is ignored here; Bukkit keeps it.
        this.player = playerJoined;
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
