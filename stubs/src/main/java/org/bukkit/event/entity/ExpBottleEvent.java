// Stand-in for Bukkit's org.bukkit.event.entity.ExpBottleEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.entity;

import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A thrown experience bottle breaks, releasing getExperience() experience. */
public class ExpBottleEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final ThrownExpBottle entity;
    private int experience;
    private boolean cancelled;

    public ExpBottleEvent(ThrownExpBottle bottle, int exp) {
        this.entity = bottle;
        this.experience = exp;
    }

    public ThrownExpBottle getEntity() {
        return entity;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int exp) {
        this.experience = exp;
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
