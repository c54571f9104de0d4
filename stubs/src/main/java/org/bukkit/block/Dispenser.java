// Stand-in for Bukkit's org.bukkit.block.Dispenser (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

/** The state of a DISPENSER block: its inventory and custom name (see Container). */
public class Dispenser extends BlockState implements Container {

    Dispenser(Block block) {
        super(block);
    }
}
