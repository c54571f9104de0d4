// Stand-in for Bukkit's org.bukkit.block.Hopper (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

/** The state of a HOPPER block: its inventory and custom name (see Container). */
public class Hopper extends BlockState implements Container {

    Hopper(Block block) {
        super(block);
    }
}
