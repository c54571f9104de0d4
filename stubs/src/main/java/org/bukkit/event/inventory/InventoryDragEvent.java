// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The cursor stack is dragged over several slots of an open view. */
public class InventoryDragEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        // The new cursor and drag type are ignored; Bukkit exposes them as getCursor and getType.
        this.view = what;
        this.oldCursor = oldCursor;
        this.newItems = Collections.unmodifiableMap(slots);
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    /** Raw slot to the stack it will hold. */
    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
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
