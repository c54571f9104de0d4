// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 main storage, 36-39 armour (boots to helmet), 40 off hand.
 * Items are added to, removed from and searched for in slots 0-35 only.
 */
public class PlayerInventory extends Inventory {
    public static final int OFF_HAND_SLOT = 40;

    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, null);
    }

    @Override
    int storageSize() {
        return 36;
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldItemSlot = slot;
    }

    /** The held stack itself, or an AIR stack when the hand is empty (never null). */
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND_SLOT));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND_SLOT, item);
    }

    private static ItemStack orAir(ItemStack stack) {
        return stack != null ? stack : new ItemStack(Material.AIR, 0);
    }
}
