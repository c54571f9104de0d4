// Stand-in server part: what a Minecraft server's ordinary hoppers do on their own, reduced to
// moving items down and picking up items from above, each after the event a server fires. No
// facing, comparators or minecarts.
package standin;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class VanillaHoppers {
    /** Ticks between two moves of a hopper, as in Minecraft. */
    public static final int PERIOD = 8;

    private VanillaHoppers() {
    }

    /**
     * Each hopper in a loaded chunk pulls one item from the container above, picks up the item
     * entities in the block above, and pushes one item into the container below.
     */
    public static void tick(Server server) {
        for (World world : server.getWorlds()) {
            for (Block block : world.loadedBlocksOf(Material.HOPPER)) {
                Inventory hopper = inventoryOf(block);
                Block aboveBlock = block.getRelative(BlockFace.UP);
                Inventory above = inventoryOf(aboveBlock);
                // Pulling comes before pushing here, where Minecraft pushes first and then pulls.
                if (above != null) {
                    move(above, hopper, false);
                }
                // This runs even with a container above, where Minecraft picks up item entities
                // only when no container sits above.
                pickUp(world, aboveBlock, hopper);
                Inventory below = inventoryOf(block.getRelative(BlockFace.DOWN));
                if (below != null) {
                    move(hopper, below, true);
                }
            }
        }
    }

    private static Inventory inventoryOf(Block block) {
        return block.getState() instanceof Container container ? container.getInventory() : null;
    }

    /** One item of the first stack that the destination takes, unless the event is cancelled. */
    private static void move(Inventory source, Inventory destination, boolean sourceInitiated) {
        for (int slot = 0; slot < source.getSize(); slot++) {
            ItemStack held = source.getItem(slot);
            if (held == null) {
                continue;
            }
            ItemStack one = held.clone();
            one.setAmount(1);
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, one, destination, sourceInitiated);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            if (destination.addItem(one).isEmpty()) {
                held.setAmount(held.getAmount() - 1);
                source.setItem(slot, held.getAmount() > 0 ? held : null);
                return;
            }
        }
    }

    /** The item entities in the block above, as much of each as fits, unless the event is cancelled. */
    private static void pickUp(World world, Block above, Inventory hopper) {
        for (Entity entity : world.getEntities()) {
            // A world hands out one Block per position, so the same block is the same object.
            if (!(entity instanceof Item item) || entity.getLocation().getBlock() != above) {
                continue;
            }
            InventoryPickupItemEvent event = new InventoryPickupItemEvent(hopper, item);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                continue;
            }
            Map<Integer, ItemStack> left = hopper.addItem(item.getItemStack());
            if (left.isEmpty()) {
                item.remove();
            } else {
                item.setItemStack(left.get(0));
            }
        }
    }
}
