// Stand-in for Bukkit's org.bukkit.inventory.Recipe (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

/** A recipe the server knows; each one produces a result. */
public interface Recipe {
    ItemStack getResult();
}
