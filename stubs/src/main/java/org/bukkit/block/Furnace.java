// Stand-in for Bukkit's org.bukkit.block.Furnace (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

/** The state of a FURNACE, BLAST_FURNACE and SMOKER block: its inventory and custom name (see Container). */
public class Furnace extends BlockState implements Container {

    Furnace(Block block) {
        super(block);
    }
}
