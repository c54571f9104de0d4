// Stand-in for Bukkit's org.bukkit.Effect (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

/**
 * The plug-in looks its effects up by their legacy particle names (COLOURED_DUST, ITEM_CRACK...),
 * which a 1.21 server no longer has, so this stand-in has none and the plug-in takes its modern
 * particle path.
 */
public enum Effect {
    ;
}
