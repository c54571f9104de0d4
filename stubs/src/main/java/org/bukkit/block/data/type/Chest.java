// Stand-in for Bukkit's org.bukkit.block.data.type.Chest (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** Chest block data: which half of a double chest it is, and where it faces. */
public class Chest extends BlockData {

    private final Type type;
    private final BlockFace facing;

    public Chest(Type type, BlockFace facing) {
        this.type = type;
        this.facing = facing;
    }

    public Type getType() {
        return type;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public enum Type {
        SINGLE, LEFT, RIGHT
    }
}
