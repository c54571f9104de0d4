/*
 * Static helpers that find a block's inventory and test or perform item placement into slots.
 * getInventory returns an inventory only for block states that are inventory holders. mergeInto
 * moves items into one slot, and containsAny and canAccept scan getContents.
 */
package net.norvolio.improvedhoppers.util;

import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class InventoryUtils {

    public static Inventory getInventory(Block b) {
        if (b == null) {
            return null;
        }
        BlockState state;
        try {
            // getState(false) requests the state without a snapshot; an IllegalStateException from
            // it is treated as no inventory.
            state = b.getState(false);
        } catch (IllegalStateException ignored) {
            state = null;
        }
        return getInventory(state);
    }

    public static Inventory getInventory(BlockState state) {
        if (state == null) {
            return null;
        }
        if (state instanceof InventoryHolder) {
            return ((InventoryHolder) state).getInventory();
        }
        return null;
    }

    /**
     * Moves as much of toAdd into the slot as fits, writes the new slot stack through setter and
     * lowers toAdd in place. For example, a slot holding 60 of 64 and 10 to add gives can 4, a
     * slot of 64 and 6 left in toAdd. Returns true only if something moved.
     */
    public static boolean mergeInto(ItemStack slot, ItemStack toAdd, Consumer<ItemStack> setter) {
        if (toAdd == null || toAdd.getType() == Material.AIR || toAdd.getAmount() <= 0) {
            return false;
        }

        if (slot == null || slot.getType() == Material.AIR) {
            // An empty slot receives a copy of the whole stack, so nothing is left in toAdd.
            setter.accept(toAdd.clone());
            toAdd.setAmount(0);
            return true;
        }

        if (slot.isSimilar(toAdd) && slot.getAmount() < slot.getMaxStackSize()) {
            int can = Math.min(toAdd.getAmount(), slot.getMaxStackSize() - slot.getAmount());
            if (can <= 0) {
                return false;
            }
            ItemStack merged = slot.clone();
            merged.setAmount(slot.getAmount() + can);
            setter.accept(merged);
            toAdd.setAmount(toAdd.getAmount() - can);
            return true;
        }

        return false;
    }

    public static boolean containsAny(Inventory inv, Set<Material> mats) {
        if (inv == null || mats == null || mats.isEmpty()) {
            return false;
        }
        for (ItemStack stack : inv.getContents()) {
            if (stack != null && mats.contains(stack.getType())) {
                return true;
            }
        }
        return false;
    }

    public static boolean canAccept(Inventory inv, ItemStack item) {
        if (inv == null || item == null || item.getType() == Material.AIR) {
            return false;
        }
        // Only a single unit is tested, so true means at least one item fits, not the whole stack.
        ItemStack single = item.clone();
        single.setAmount(1);
        for (ItemStack stack : inv.getContents()) {
            if (stack == null || stack.getType() == Material.AIR) {
                return true;
            }
            if (stack.isSimilar(single) && stack.getAmount() < stack.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }
}
