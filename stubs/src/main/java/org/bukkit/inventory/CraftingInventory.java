// Stand-in for Bukkit's org.bukkit.inventory.CraftingInventory (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** A crafting table: slot 0 the result, slots 1-9 the 3x3 grid, row by row. */
public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder) {
        super(holder, InventoryType.WORKBENCH, 10, null);
    }

    public ItemStack getResult() {
        return getItem(0);
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }

    /** The grid, null where empty. */
    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = getItem(i + 1);
        }
        return matrix;
    }

    public void setMatrix(ItemStack[] contents) {
        if (contents.length > getSize() - 1) {
            throw new IllegalArgumentException("Invalid matrix size; expected " + (getSize() - 1) + " or less");
        }
        for (int i = 0; i < getSize() - 1; i++) {
            setItem(i + 1, i < contents.length ? contents[i] : null);
        }
    }
}
