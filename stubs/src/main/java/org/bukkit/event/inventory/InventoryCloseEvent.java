// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryCloseEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player's inventory view closes. */
public class InventoryCloseEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView transaction) {
        this.view = transaction;
    }

    public InventoryView getView() {
        return view;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public HumanEntity getPlayer() {
        return view.getPlayer();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
