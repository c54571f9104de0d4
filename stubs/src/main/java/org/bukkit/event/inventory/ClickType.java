// Stand-in for Bukkit's org.bukkit.event.inventory.ClickType (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

/** The mouse click of an InventoryClickEvent (the ones the stand-in console can make). */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    /** A hotbar number key pressed over a slot: swaps that slot with the hotbar slot. */
    NUMBER_KEY;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
