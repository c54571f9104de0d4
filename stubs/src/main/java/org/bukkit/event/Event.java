// Stand-in for Bukkit's org.bukkit.event.Event (not the real API): the base of every event the
// stand-in server fires to ImprovedHoppers' listeners.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** Whether an action of the event goes ahead (PlayerInteractEvent's useInteractedBlock...). */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
