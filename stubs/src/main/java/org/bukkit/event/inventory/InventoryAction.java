// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryAction (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

/** What an inventory click does with the items (the outcomes of the console's clicks). */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP
}
