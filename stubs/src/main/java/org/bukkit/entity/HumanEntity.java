// Stand-in for Bukkit's org.bukkit.entity.HumanEntity (not the real API): only what ImprovedHoppers calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A human with an inventory and one open inventory view: the own crafting view (a 5-slot crafting
 * grid over the player's inventory) until another inventory is opened, and again after closing.
 */
public class HumanEntity extends LivingEntity implements InventoryHolder {

    private final String name;
    private final PlayerInventory inventory;
    private final InventoryView craftingView;
    private volatile InventoryView openView;

    protected HumanEntity(String name, UUID uniqueId, Location location) {
        super(location, uniqueId);
        this.name = name;
        this.inventory = new PlayerInventory(this);
        Inventory crafting = new Inventory(this, InventoryType.CRAFTING, 5, null);
        this.craftingView = new InventoryView(crafting, inventory, this, crafting.getTitle());
        this.openView = craftingView;
    }

    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /**
     * Closes what is open (InventoryCloseEvent) and opens a view of the inventory over the
     * player's own, titled as the inventory.
     */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No InventoryOpenEvent is fired, unlike Bukkit, where a listener can cancel the opening.
        InventoryView view = new InventoryView(inventory, this.inventory, this, inventory.getTitle());
        inventory.addViewer(this);
        openView = view;
        return view;
    }

    /**
     * Back to the own crafting view; when another view was open, fires InventoryCloseEvent for it
     * after the switch, so a listener that opens a new inventory is not closed again.
     */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == craftingView) {
            return;
        }
        openView = craftingView;
        view.getTopInventory().removeViewer(this);
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }
}
