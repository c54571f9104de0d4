// Stand-in for Bukkit's org.bukkit.block.Dropper (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

/** The state of a DROPPER block: its inventory and custom name (see Container). */
public class Dropper extends BlockState implements Container {

    Dropper(Block block) {
        super(block);
    }
}
