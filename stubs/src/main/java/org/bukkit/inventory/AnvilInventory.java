// Stand-in for Bukkit's org.bukkit.inventory.AnvilInventory (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** An anvil's three slots: 0 the item, 1 the addition, 2 the result. */
public class AnvilInventory extends Inventory {
    public AnvilInventory(InventoryHolder holder) {
        super(holder, InventoryType.ANVIL, 3, null);
    }

    /**
     * The rename field: with nobody typing, it holds the name of the item in the first slot, as
     * the field starts out; null when that slot is empty.
     */
    public String getRenameText() {
        ItemStack item = getItem(0);
        if (item == null) {
            return null;
        }
        return item.getItemMeta().getDisplayName();
    }
}
