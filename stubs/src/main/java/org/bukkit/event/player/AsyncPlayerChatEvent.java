// Stand-in for Bukkit's org.bukkit.event.player.AsyncPlayerChatEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A chat message, fired off the main thread; the message is shown with getFormat() unless cancelled. */
public class AsyncPlayerChatEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String message;
    private final String format = "<%1$s> %2$s";
    private boolean cancelled;

    /**
     * The players argument is ignored here; Bukkit keeps it as getRecipients().
     */
    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(async);
        this.player = who;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    /** String.format pattern taking the player's name and the message. */
    public String getFormat() {
        return format;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
