// Stand-in for Bukkit's org.bukkit.block.Barrel (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

/** The state of a BARREL block: its inventory and custom name (see Container). */
public class Barrel extends BlockState implements Container {

    Barrel(Block block) {
        super(block);
    }
}
