// Stand-in for Bukkit's org.bukkit.inventory.InventoryView (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * What a player has open: a top inventory over their own. Raw slots number the top inventory's
 * slots first (0 .. top size - 1), then the player's storage: main slots 9-35 followed by the
 * hotbar 0-8. In the player's own crafting view (top of type CRAFTING) raw 5-8 are the armour
 * (helmet first) and raw 45 the off hand, as on a server. Raw -999 is outside the window.
 */
public class InventoryView {
    public static final int OUTSIDE = -999;

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title != null ? title : top.getTitle();
    }

    public InventoryType getType() {
        return top.getType();
    }

    private boolean craftingView() {
        return top.getType() == InventoryType.CRAFTING && bottom instanceof PlayerInventory;
    }

    public int countSlots() {
        if (craftingView()) {
            return 46;
        }
        return top.getSize() + (bottom instanceof PlayerInventory ? 36 : bottom.getSize());
    }

    /** The inventory a raw slot belongs to, or null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index within {@link #getInventory(int)} that a raw slot means. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        if (!(bottom instanceof PlayerInventory)) {
            return rawSlot - top.getSize();
        }
        if (craftingView()) {
            if (rawSlot <= 8) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot == 45) {
                return PlayerInventory.OFF_HAND_SLOT;
            }
            return rawSlot <= 35 ? rawSlot : rawSlot - 36;
        }
        int offset = rawSlot - top.getSize();
        return offset < 27 ? offset + 9 : offset - 27;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory == null) {
            return InventoryType.SlotType.OUTSIDE;
        }
        int slot = convertSlot(rawSlot);
        if (inventory == top) {
            switch (top.getType()) {
                case WORKBENCH:
                case CRAFTING:
                    return slot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
                case FURNACE:
                case BLAST_FURNACE:
                case SMOKER:
                    return slot == 2 ? InventoryType.SlotType.RESULT
                            : slot == 1 ? InventoryType.SlotType.FUEL : InventoryType.SlotType.CRAFTING;
                case ANVIL:
                    return slot == 2 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
                default:
                    return InventoryType.SlotType.CONTAINER;
            }
        }
        if (inventory instanceof PlayerInventory) {
            if (slot < 9) {
                return InventoryType.SlotType.QUICKBAR;
            }
            if (slot >= 36 && slot <= 39) {
                return InventoryType.SlotType.ARMOR;
            }
        }
        return InventoryType.SlotType.CONTAINER;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        // Outside the window this stub drops nothing; Bukkit's view drops the item at the player.
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    /** What the player holds on the mouse cursor; null when nothing. */
    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        cursor = item == null || Inventory.isEmpty(item) ? null : item;
    }
}
