// Stand-in for Bukkit's org.bukkit.inventory.DoubleChestInventory (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/**
 * The 54 slots of two joined chests, kept in the halves: slots 0-26 are the left chest's, 27-53
 * the right one's, so a change through either view shows in the other.
 */
public class DoubleChestInventory extends Inventory {
    private final Inventory left;
    private final Inventory right;

    public DoubleChestInventory(InventoryHolder doubleChest, Inventory left, Inventory right) {
        super(doubleChest, InventoryType.CHEST, 0, null);
        this.left = left;
        this.right = right;
    }

    public Inventory getLeftSide() {
        return left;
    }

    public Inventory getRightSide() {
        return right;
    }

    @Override
    public int getSize() {
        return left.getSize() + right.getSize();
    }

    @Override
    public ItemStack getItem(int index) {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) {
            left.setItem(index, item);
        } else {
            right.setItem(index - left.getSize(), item);
        }
    }

    /** A custom name of either half, else "Large Chest". */
    @Override
    public String getTitle() {
        String custom = left.customName();
        if (custom == null) {
            custom = right.customName();
        }
        return custom != null ? custom : "Large Chest";
    }
}
