// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryType (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

/** The kinds of inventory the stand-in server creates, with their default size and title. */
public enum InventoryType {
    CHEST(27, "Chest"),
    DISPENSER(9, "Dispenser"),
    DROPPER(9, "Dropper"),
    FURNACE(3, "Furnace"),
    BLAST_FURNACE(3, "Blast Furnace"),
    SMOKER(3, "Smoker"),
    HOPPER(5, "Item Hopper"),
    BARREL(27, "Barrel"),
    ENDER_CHEST(27, "Ender Chest"),
    SHULKER_BOX(27, "Shulker Box"),
    /** A crafting table: result slot 0 and the 3x3 grid in 1-9. */
    WORKBENCH(10, "Crafting"),
    /** The player's own 2x2 grid: result slot 0 and the grid in 1-4. */
    CRAFTING(5, "Crafting"),
    ANVIL(3, "Repairing"),
    PLAYER(41, "Player");

    private final int defaultSize;
    private final String defaultTitle;

    InventoryType(int defaultSize, String defaultTitle) {
        this.defaultSize = defaultSize;
        this.defaultTitle = defaultTitle;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    /** What a slot of an inventory view is for. */
    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
    }
}
