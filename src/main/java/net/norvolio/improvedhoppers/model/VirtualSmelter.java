/*
 * Simulates a furnace inside the plugin. Queued stacks wait in an input queue, one at a time
 * becomes the current job, and each tick call advances it until the tier's configured cook time is
 * reached, when the result moves to an output queue with its source location. Callers fill it with
 * queue, drive it with tick and drain it with peekOutput and pollOutput. refundPendingSmelts
 * empties the current job and both queues, returning items to their source inventories or dropping
 * them at the hopper.
 */
package net.norvolio.improvedhoppers.model;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.SmeltRegistry;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class VirtualSmelter {
    public enum Tier {
        FURNACE,
        BLAST_FURNACE
    }

    /**
     * Pairs a stack with the location it came from, which refunds use to put the stack back.
     */
    public static class SmeltRequest {
        private final ItemStack item;
        private final Location source;

        public SmeltRequest(ItemStack item, Location source) {
            this.item = item;
            this.source = source;
        }

        public ItemStack getItem() {
            return item;
        }

        public Location getSource() {
            return source;
        }
    }

    private final Queue<SmeltRequest> input = new ArrayDeque<>();
    private final Queue<SmeltRequest> output = new ArrayDeque<>();
    private SmeltRequest current;
    /**
     * Ticks spent on the current job; reset to 0 when a job starts, finishes or is refunded.
     */
    private int progress;
    private Tier tier = Tier.FURNACE;

    /**
     * Refuses a null item, or any item once the pending count (both queues plus the current job)
     * reaches the configured maximum; a maximum of 0 or less means no limit. Example: with max 4,
     * two waiting inputs, one output and a current job make 4 pending, so the call returns false.
     * The stack is cloned, so the caller's later changes do not alter the queued copy.
     */
    public boolean queue(ItemStack item, Location source) {
        if (item == null) {
            return false;
        }
        int max = getMaxQueue();
        if (max > 0) {
            int pending = input.size() + output.size() + (current != null ? 1 : 0);
            if (pending >= max) {
                return false;
            }
        }
        input.add(new SmeltRequest(item.clone(), source));
        return true;
    }

    public SmeltRequest peekOutput() {
        return output.peek();
    }

    public SmeltRequest pollOutput() {
        return output.poll();
    }

    public Tier getTier() {
        return tier;
    }

    public void setTier(Tier tier) {
        this.tier = tier;
    }

    public int getProgress() {
        return progress;
    }

    public SmeltRequest getCurrent() {
        return current;
    }

    /**
     * A job is taken and counted on the same tick. With cook time 3, an item queued before the
     * first tick reaches the output queue at the end of the third tick. A cook time of 1 or less
     * finishes on the first tick. The amount is kept, and an item with no smelt result in
     * SmeltRegistry comes out with its type unchanged.
     */
    public void tick() {
        if (current == null) {
            current = input.poll();
            progress = 0;
        }
        if (current == null) {
            return;
        }
        progress++;
        int cookTime = getCookTime();
        if (progress >= cookTime) {
            ItemStack in = current.getItem();
            Material res = SmeltRegistry.get().smeltResult(in.getType());
            ItemStack out = new ItemStack(res != null ? res : in.getType(), in.getAmount());
            output.add(new SmeltRequest(out, current.getSource()));
            current = null;
            progress = 0;
        }
    }

    /**
     * A null hopper location leaves every job in place. Otherwise the current job, then waiting
     * inputs, then finished outputs are refunded in that order. Finished outputs go back as their
     * smelted result, not as the original input.
     */
    public void refundPendingSmelts(Location hopperLoc) {
        if (hopperLoc == null) {
            return;
        }
        if (current != null) {
            refund(current, hopperLoc);
            current = null;
            progress = 0;
        }
        SmeltRequest req;
        while ((req = input.poll()) != null) {
            refund(req, hopperLoc);
        }
        while ((req = output.poll()) != null) {
            refund(req, hopperLoc);
        }
    }

    /**
     * Loads the source chunk if needed and adds the stack to that block's inventory. The whole
     * stack is dropped at the hopper's block centre, offset 0.5 on each axis, when there is no
     * source, its chunk stays unloaded or its block has no inventory.
     */
    private void refund(SmeltRequest req, Location hopperLoc) {
        if (req == null) {
            return;
        }
        ItemStack stack = req.getItem().clone();
        Location src = req.getSource();
        boolean returned = false;
        if (src != null) {
            Chunk chunk = src.getChunk();
            if (!chunk.isLoaded()) {
                chunk.load();
            }
            if (chunk.isLoaded()) {
                Block b = src.getBlock();
                Inventory inventory = InventoryUtils.getInventory(b);
                if (inventory != null) {
                    Map<Integer, ItemStack> leftovers = inventory.addItem(stack);
                    if (leftovers.isEmpty()) {
                        returned = true;
                    } else {
                        // Whatever does not fit back into the source is dropped at the hopper
                        for (ItemStack l : leftovers.values()) {
                            hopperLoc.getWorld().dropItem(hopperLoc.clone().add(0.5, 0.5, 0.5), l);
                        }
                        returned = true;
                    }
                }
            }
        }
        if (!returned) {
            hopperLoc.getWorld().dropItem(hopperLoc.clone().add(0.5, 0.5, 0.5), stack);
        }
    }

    /**
     * Read from the plugin on each call, so a changed setting applies from the next tick.
     */
    public int getCookTime() {
        ImprovedHoppers plugin = ImprovedHoppers.get();
        if (tier == Tier.BLAST_FURNACE) {
            return plugin.getSmeltBlastCookTime();
        }
        return plugin.getSmeltCookTime();
    }

    public int getMaxQueue() {
        return ImprovedHoppers.get().getSmeltMaxQueue();
    }
}
