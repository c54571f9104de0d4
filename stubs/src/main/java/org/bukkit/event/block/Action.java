// Stand-in for Bukkit's org.bukkit.event.block.Action (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.block;

/** What a PlayerInteractEvent was. */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR,
    PHYSICAL
}
