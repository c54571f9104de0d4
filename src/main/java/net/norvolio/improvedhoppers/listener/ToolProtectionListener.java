/*
 * Keeps link wands and remote controllers with the player. It cancels drops, inventory clicks and
 * drags that involve either tool, and deletes them from the player's inventory on quit. Every
 * check asks Items whether a stack is one of the two tools.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.util.Items;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class ToolProtectionListener implements Listener {
    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        ItemStack stack = event.getItemDrop().getItemStack();
        // Cancelling the drop event leaves the item in the player's inventory instead of spawning
        // it in the world.
        if (Items.isLinkWand(stack) || Items.isRemoteController(stack)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        ItemStack current = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        // A number key swaps the clicked slot with that hotbar slot, which is checked as well.
        int key = event.getHotbarButton();
        // getHotbarButton is -1 when no number key was used, which leaves hotbar null and lets
        // that check pass.
        ItemStack hotbar = key >= 0 ? event.getWhoClicked().getInventory().getItem(key) : null;
        // A click is blocked if a tool is in the clicked slot, on the cursor or in the number-key
        // slot, whichever inventory the click happened in.
        if (Items.isLinkWand(current) || Items.isRemoteController(current)
                || Items.isLinkWand(cursor) || Items.isRemoteController(cursor)
                || Items.isLinkWand(hotbar) || Items.isRemoteController(hotbar)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // A drag is cancelled if the dragged stack or any stack it would place is a tool; the
        // first match ends the check.
        ItemStack cursor = event.getOldCursor();
        if (Items.isLinkWand(cursor) || Items.isRemoteController(cursor)) {
            event.setCancelled(true);
            return;
        }
        for (ItemStack stack : event.getNewItems().values()) {
            if (Items.isLinkWand(stack) || Items.isRemoteController(stack)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        PlayerInventory inv = event.getPlayer().getInventory();
        // Every slot the inventory reports is scanned by index, and each tool is cleared so it is
        // not kept in the inventory after the player leaves.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (Items.isLinkWand(item) || Items.isRemoteController(item)) {
                inv.setItem(i, null);
            }
        }
    }
}
