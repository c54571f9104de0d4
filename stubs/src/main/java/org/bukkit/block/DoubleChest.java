// Stand-in for Bukkit's org.bukkit.block.DoubleChest (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Two joined chests. As in Minecraft the left side (slots 0-26) is the half whose chest block data
 * says RIGHT, and the right side (27-53) the half that says LEFT. Made by Block when two chests of
 * the same kind stand side by side; one per pair, so its inventory is the same object for both.
 */
public class DoubleChest implements InventoryHolder {

    private final Block left;
    private final Block right;
    private final DoubleChestInventory inventory;

    DoubleChest(Block left, Block right) {
        this.left = left;
        this.right = right;
        this.inventory = new DoubleChestInventory(this, left.ownInventory(), right.ownInventory());
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryHolder getLeftSide() {
        return (InventoryHolder) left.getState();
    }

    public InventoryHolder getRightSide() {
        return (InventoryHolder) right.getState();
    }

    /** The middle of the two blocks. */
    public Location getLocation() {
        return new Location(left.getWorld(),
                (left.getX() + right.getX()) / 2.0 + 0.5,
                left.getY() + 0.5,
                (left.getZ() + right.getZ()) / 2.0 + 0.5);
    }
}
