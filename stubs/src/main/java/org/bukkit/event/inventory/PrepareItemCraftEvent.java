// Stand-in for Bukkit's org.bukkit.event.inventory.PrepareItemCraftEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** The crafting grid changed; listeners may change the result shown. */
public class PrepareItemCraftEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final CraftingInventory inventory;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        // View and isRepair are ignored; Bukkit exposes both.
        this.inventory = what;
    }

    public CraftingInventory getInventory() {
        return inventory;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
