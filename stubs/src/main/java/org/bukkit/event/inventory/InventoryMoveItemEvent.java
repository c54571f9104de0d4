// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryMoveItemEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A block (such as a hopper) moves an item from one inventory to another. */
public class InventoryMoveItemEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory source;
    private final Inventory destination;
    private final boolean sourceInitiated;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory, boolean didSourceInitiate) {
        // The moved stack is ignored here; Bukkit offers it through getItem and setItem.
        this.source = sourceInventory;
        this.destination = destinationInventory;
        this.sourceInitiated = didSourceInitiate;
    }

    public Inventory getSource() {
        return source;
    }

    public Inventory getDestination() {
        return destination;
    }

    /** The inventory whose block started the move. */
    public Inventory getInitiator() {
        return sourceInitiated ? source : destination;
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
