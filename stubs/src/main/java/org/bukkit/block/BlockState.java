// Stand-in for Bukkit's org.bukkit.block.BlockState (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * The state of a block. Unlike Bukkit's snapshots these states are live: they read and change
 * the block itself, so nothing needs writing back.
 */
public class BlockState {

    private final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return block.getType();
    }

    public Location getLocation() {
        return block.getLocation();
    }
}
