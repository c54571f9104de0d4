/*
 * Predicts, without moving anything, where each filtered material of a hopper node would go.
 * simulate walks each material's links in list order and asks predict about each. The first link
 * whose target inventory can take one item wins, giving "Void", a "world x,y,z" string, or "No
 * valid destination". resolveInventory tries the link's primary block and then its second block,
 * each checked by chunk, distance and target type.
 */
package net.norvolio.improvedhoppers.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class FlowSimulator {
    private FlowSimulator() {}

    /** Simulate destinations for each filtered item category. */
    public static Map<Material, String> simulate(HopperNode node) {
        Map<Material, String> result = new HashMap<>();
        if (node == null) return result;
        for (Map.Entry<Material, List<Link>> e : node.getFilters().entrySet()) {
            Material mat = e.getKey();
            String dest = "No valid destination";
            for (Link link : e.getValue()) {
                String d = predict(node, mat, link);
                if (d != null) { dest = d; break; }
            }
            result.put(mat, dest);
        }
        return result;
    }

    private static String predict(HopperNode node, Material mat, Link link) {
        // A void link is reported before any inventory lookup, so it always accepts and ends the
        // search for that material.
        if (link.getType() == LinkType.VOID) return "Void";
        Inventory inv = resolveInventory(node, link);
        Material probeMat = mat;
        // A smelting link on an unlocked node is probed with the smelted product, since that is
        // what would land in the target; a material with no smelt result is probed as it is.
        if (link.isSmelt() && node.isSmeltUnlocked()) {
            Material res = SmeltRegistry.get().smeltResult(mat);
            if (res != null) probeMat = res;
        }
        if (canAccept(inv, probeMat)) {
            return formatLocation(link);
        }
        return null;
    }

    private static boolean canAccept(Inventory inv, Material mat) {
        if (inv == null) return false;
        ItemStack sample = new ItemStack(mat, 1);
        for (ItemStack stack : inv.getContents()) {
            // The first empty slot, or a similar stack below its max size, answers true; an
            // inventory filled with other items answers false.
            if (stack == null || stack.getType() == Material.AIR) return true;
            if (stack.isSimilar(sample) && stack.getAmount() < stack.getMaxStackSize()) return true;
        }
        return false;
    }

    private static boolean canMerge(ItemStack slot, ItemStack toAdd) {
        if (toAdd == null || toAdd.getType() == Material.AIR || toAdd.getAmount() <= 0) return false;
        if (slot == null || slot.getType() == Material.AIR) return true;
        return slot.isSimilar(toAdd) && slot.getAmount() < slot.getMaxStackSize();
    }

    private static String formatLocation(Link link) {
        return link.getWorldName() + " " + link.getX() + "," + link.getY() + "," + link.getZ();
    }

    private static Inventory resolveInventory(HopperNode node, Link link) {
        if (link.getType() == LinkType.VOID) return null;
        Location primary = link.getLocation();
        Inventory inv = resolveInventoryAt(node, link, primary);
        if (inv != null) return inv;

        Location secondary = link.getSecondLocation();
        // The second location is tried only when it is a different block, so a single-block link
        // is not checked twice.
        if (secondary != null && (primary == null || !LocationUtils.sameBlock(primary, secondary))) {
            return resolveInventoryAt(node, link, secondary);
        }
        return null;
    }

    private static Inventory resolveInventoryAt(HopperNode node, Link link, Location location) {
        if (location == null) return null;
        Chunk chunk = location.getChunk();
        // An unloaded chunk is loaded so the block can be read; if loading fails, the location
        // counts as having no inventory.
        if (!chunk.isLoaded() && !chunk.load()) return null;
        if (!node.withinDistance(location)) return null;
        Block block = location.getBlock();
        Inventory inv = InventoryUtils.getInventory(block);
        if (inv == null) return null;
        if (!HopperNode.isValidTarget(link.getType(), block)) return null;
        return inv;
    }
}
