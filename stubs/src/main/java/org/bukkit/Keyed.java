// Stand-in for Bukkit's org.bukkit.Keyed (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

/** Something identified by a namespaced key (recipes, materials, enchantments). */
public interface Keyed {
    NamespacedKey getKey();
}
