/*
 * Keeps vanilla item transfers away from hoppers the plugin has claimed. A claimed hopper is a
 * hopper inventory whose location is a key in the plugin's node map. Any move whose initiator,
 * source or destination is claimed is cancelled, as is any pickup of dropped items into a claimed
 * hopper.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.LocationKey;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class HopperVanillaListener implements Listener {
    private final ImprovedHoppers plugin;
    public HopperVanillaListener(ImprovedHoppers plugin) { this.plugin = plugin; }

    private boolean isClaimed(Inventory inv) {
        if (inv == null) return false;
        // Only hopper inventories can be claimed. Another kind of container is never treated as
        // claimed.
        if (inv.getType() != InventoryType.HOPPER) return false;
        Location loc = inv.getLocation();
        // Inventories with no block location cannot be nodes.
        if (loc == null) return false;
        return plugin.getNodes().containsKey(LocationKey.of(loc));
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent e) {
        // Prevent our items changing hands by vanilla as well
        if (isClaimed(e.getInitiator())) {
            e.setCancelled(true);
            return;
        }
        // Prevent vanilla hoppers inhaling from claimed sources
        if (isClaimed(e.getSource())) {
            e.setCancelled(true);
            return;
        }
        // Prevent vanilla hoppers depositing onto claimed hoppers
        if (isClaimed(e.getDestination())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(InventoryPickupItemEvent e) {
        if (isClaimed(e.getInventory())) {
            e.setCancelled(true);
        }
    }
}
