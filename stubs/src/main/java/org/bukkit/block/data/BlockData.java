// Stand-in for Bukkit's org.bukkit.block.data.BlockData (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block.data;

/**
 * What a block is, as a value (Block.getBlockData). The plug-in reads only chest data
 * (org.bukkit.block.data.type.Chest), so plain block data carries nothing here.
 */
public class BlockData {
}
