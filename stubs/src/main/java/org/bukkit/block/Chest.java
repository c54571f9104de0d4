// Stand-in for Bukkit's org.bukkit.block.Chest (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** The state of a CHEST or TRAPPED_CHEST block. */
public class Chest extends BlockState implements Container {

    Chest(Block block) {
        super(block);
    }

    /** For one half of a double chest the 54-slot inventory of both (held by a DoubleChest), else its own. */
    @Override
    public Inventory getInventory() {
        DoubleChest doubleChest = getBlock().doubleChest();
        return doubleChest != null ? doubleChest.getInventory() : getBlock().ownInventory();
    }
}
