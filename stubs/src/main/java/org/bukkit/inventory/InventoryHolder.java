// Stand-in for Bukkit's org.bukkit.inventory.InventoryHolder (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

/** Whatever owns an inventory: a container block, a player, or one of the plug-in's menus. */
public interface InventoryHolder {
    Inventory getInventory();
}
