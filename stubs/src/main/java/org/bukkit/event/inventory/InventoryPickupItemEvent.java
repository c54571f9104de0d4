// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryPickupItemEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

/** A block inventory (such as a hopper) takes in an item entity. */
public class InventoryPickupItemEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory inventory;
    private boolean cancelled;

    public InventoryPickupItemEvent(Inventory inventory, Item item) {
        // The item is ignored here; Bukkit returns it from getItem.
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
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
