// Stand-in for Bukkit's org.bukkit.block.Container (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * A block state with an inventory and a custom name (chest, hopper, furnace, dispenser, dropper,
 * barrel). The inventory and name belong to the block, so every state of it sees the same ones.
 */
public interface Container extends InventoryHolder, Nameable {

    Block getBlock();

    @Override
    default Inventory getInventory() {
        return getBlock().ownInventory();
    }

    @Override
    default String getCustomName() {
        return getBlock().customName();
    }

    @Override
    default void setCustomName(String name) {
        // Applies at once; Bukkit waits for update().
        getBlock().setCustomName(name);
    }
}
