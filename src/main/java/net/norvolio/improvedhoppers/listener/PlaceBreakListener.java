/*
 * Keeps the plugin's hopper nodes in step with blocks being placed and broken. A hopper placed
 * from a tagged item passes the placement limit check and gets an id, read from or written to a
 * copy of its item. It is then put in the plugin's node map and world index, saved asynchronously
 * and given a hologram when a manager exists. Breaking a claimed hopper is refused to players who
 * cannot manage it and otherwise unclaims the node while stopping the normal drop. Placing a chest
 * beside a linked chest extends links to both halves, and breaking any container strips its
 * location from every node's filter and fuel links.
 */
package net.norvolio.improvedhoppers.listener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.nms.NmsAdapter;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.Limits;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlaceBreakListener implements Listener {

    /**
     * Only the four horizontal faces are searched, because the two halves of a double chest sit
     * side by side.
     */
    private static final BlockFace[] CHEST_FACES = new BlockFace[]{
            BlockFace.NORTH,
            BlockFace.SOUTH,
            BlockFace.EAST,
            BlockFace.WEST
    };
    /**
     * Resolved once when the class loads; onBreak uses it to choose between suppressing drops and
     * cancelling the whole break.
     */
    private static final boolean HAS_SET_DROP_ITEMS = hasSetDropItems();

    private final ImprovedHoppers plugin;
    private final MessageService messages;

    public PlaceBreakListener(ImprovedHoppers plugin) {
        this.plugin = plugin;
        // With a null plugin, messages stays null and sendMessage falls back to the built-in text
        // alone.
        this.messages = plugin != null ? plugin.getMessageService() : null;
    }

    /**
     * Reflection probe: true when the running server's BlockBreakEvent has setDropItems(boolean);
     * either exception is treated as the method being absent.
     */
    private static boolean hasSetDropItems() {
        try {
            BlockBreakEvent.class.getMethod("setDropItems", boolean.class);
            return true;
        } catch (NoSuchMethodException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Only hoppers whose item carries the improved-hopper byte tag become nodes; plain hoppers and
     * tagged items without meta are ignored, and so is a placement another plug-in cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Block b = e.getBlock();
        if (b.getType() != Material.HOPPER) return;
        Player p = e.getPlayer();
        ItemStack it = e.getItemInHand();
        if (it == null || !it.hasItemMeta()) return;
        ItemMeta im = it.getItemMeta();
        NmsAdapter adapter = plugin.getNmsAdapter();
        // Without an adapter or key the tag cannot be read, so the block stays a plain hopper.
        if (adapter == null || plugin.getImprovedHopperKey() == null) return;
        if (!adapter.hasByte(im, plugin.getImprovedHopperKey())) return;

        // The normalised block location serves both for the limit check and as the node's map key,
        // so the two refer to the same block.
        Location blockLocation = LocationUtils.blockLocation(b.getLocation());
        if (blockLocation == null) return;

        // A non-null result is the refusal text; cancelling the placement means neither the block
        // nor a node is created.
        String msg = Limits.check(plugin, p, blockLocation);
        if (msg != null) {
            e.setCancelled(true);
            p.sendMessage(msg);
            return;
        }

        // A null id from a malformed stored value still places the hopper, using the node
        // constructor that takes no id.
        // A copy is given, so that a fresh id does not stay on the rest of the stack in hand and
        // go to every hopper placed from it.
        UUID hopperId = getOrAssignHopperId(it.clone());
        HopperNode node = hopperId != null
                ? new HopperNode(blockLocation, p.getUniqueId(), hopperId)
                : new HopperNode(blockLocation, p.getUniqueId());
        // The trust slot count comes from the placing player's limit at the moment of placement.
        node.setTrustSlots(Limits.getTrustLimit(p));
        // put replaces any node already stored under the same key.
        plugin.getNodes().put(LocationKey.of(blockLocation), node);
        // The node goes into both the flat map and the per-world index before saving, so the saved
        // state includes it.
        plugin.addNodeToWorldIndex(node);
        plugin.saveNodesAsync();
        sendMessage(p, "place-break.placement-success", "&aPlaced Improved Hoppers.");
        if (plugin.getHologramManager() != null) {
            plugin.getHologramManager().create(node);
        }
    }

    /**
     * Runs on the same event as onPlace, for both plain and trapped chests. It links once at once,
     * then again a tick later through the scheduled task.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChestPlace(BlockPlaceEvent e) {
        Block block = e.getBlock();
        if (!isChest(block.getType())) return;
        Location placed = LocationUtils.blockLocation(block.getLocation());
        if (placed == null) return;

        Location partner = findPartnerChest(block);
        // A null partner makes handleDoubleChestLinks return without changes, which is the usual
        // case before the chests have joined.
        handleDoubleChestLinks(placed, partner);

        // Check again on the next tick, once the chest has joined its partner.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Block placedBlock = placed.getBlock();
            // The block may have been broken or replaced before the task runs, so its type is
            // checked again.
            if (!isChest(placedBlock.getType())) return;
            Location delayedPartner = findPartnerChest(placedBlock);
            handleDoubleChestLinks(placed, delayedPartner);
        });
    }

    /**
     * Not marked ignoreCancelled, so a claimed hopper is still handled when another listener has
     * already cancelled the break: others are still refused, while the owner's cancelled break
     * leaves the node as it is, since the block stays.
     */
    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        if (b.getType() != Material.HOPPER) return;
        // Unclaimed hoppers have no node and break normally.
        HopperNode node = plugin.getNodes().get(LocationKey.of(b.getLocation()));
        if (node == null) return;
        Player p = e.getPlayer();
        if (!node.canManage(p.getUniqueId(), p.hasPermission("improvedhoppers.admin"))) {
            e.setCancelled(true);
            sendMessage(p, "place-break.cannot-break", "You cannot break this claimed hopper.");
        } else if (!e.isCancelled()) {
            // The third argument is true only on servers without setDropItems, where the break is
            // cancelled further down.
            boolean removed = plugin.unclaimNode(node, p, !HAS_SET_DROP_ITEMS);
            // On failure the break is cancelled, so the block and its node stay together.
            if (!removed) {
                e.setCancelled(true);
                sendMessage(p, "place-break.removal-failure",
                        "&cUnable to remove this hopper. Make sure you have space in your inventory.");
                return;
            }
            // With setDropItems the block is still removed but drops nothing; without it the whole
            // break is cancelled instead.
            if (HAS_SET_DROP_ITEMS) {
                e.setDropItems(false);
            } else {
                e.setCancelled(true);
            }
            sendMessage(p, "place-break.removal-success", "Improved Hoppers: removed node.");
        }
    }

    /**
     * Fires for any block with an inventory, including hoppers, and scans every node, so the cost
     * grows with the number of nodes.
     */
    @EventHandler(ignoreCancelled = true)
    public void onContainerBreak(BlockBreakEvent e) {
        Block block = e.getBlock();
        if (InventoryUtils.getInventory(block) == null) return;
        Location broken = LocationUtils.blockLocation(block.getLocation());
        if (broken == null) return;

        boolean anyChanges = false;

        for (HopperNode node : plugin.getNodes().values()) {
            int removedCount = 0;

            Iterator<Map.Entry<Material, List<Link>>> filterIterator = node.getFilters().entrySet().iterator();
            while (filterIterator.hasNext()) {
                Map.Entry<Material, List<Link>> entry = filterIterator.next();
                List<Link> links = entry.getValue();
                if (links == null || links.isEmpty()) continue;

                RemovalSummary summary = updateLinksForBrokenBlock(links, broken);
                if (!summary.anyChange()) continue;

                removedCount += summary.removed();
                // Links are dropped from the list only on a REMOVED result. A link that only lost
                // one of its locations stays in place and leaves the size unchanged, so nothing is
                // marked dirty and no index is clamped.
                if (summary.sizeChanged()) {
                    node.markFiltersDirty();
                }
                if (summary.sizeChanged()) {
                    adjustNextLinkIndex(node, entry.getKey(), links);
                    if (summary.listEmpty()) {
                        node.markFiltersDirty();
                        // The entry is removed through the iterator, because removing it from the
                        // map while iterating would raise ConcurrentModificationException.
                        filterIterator.remove();
                    }
                }
            }

            // Fuel links are trimmed the same way, but no dirty mark or index adjustment follows.
            List<Link> fuelLinks = node.getFuelLinks();
            if (fuelLinks != null && !fuelLinks.isEmpty()) {
                RemovalSummary summary = updateLinksForBrokenBlock(fuelLinks, broken);
                if (summary.anyChange()) {
                    removedCount += summary.removed();
                }
            }

            // Each node sends one message covering filter and fuel links together. For example,
            // two filter links and one fuel link to the broken chest give a count of 3.
            if (removedCount > 0) {
                anyChanges = true;
                // Owners who are offline get no notice, though their links are still trimmed.
                Player owner = Bukkit.getPlayer(node.getOwner());
                if (owner != null) {
                    String containerLocation = formatLocation(broken);
                    String hopperLocation = formatLocation(node.getLocation());
                    String fallback = "&eRemoved &f" + removedCount + " &elink(s) to container at &f" + containerLocation + " &efrom hopper at &f" + hopperLocation + "&e.";
                    sendMessage(owner, "place-break.links-removed", fallback,
                            "removed-count", removedCount,
                            "container-location", containerLocation,
                            "hopper-location", hopperLocation);
                }
            }
        }

        // One save covers every node changed by this break.
        if (anyChanges) {
            plugin.saveNodesAsync();
        }
    }

    /**
     * For each link in every node: a link holding the partner gains the placed chest, otherwise a
     * link holding the placed chest gains the partner. The continue skips the second test once the
     * first has added a location, and a single save follows if anything changed.
     */
    private void handleDoubleChestLinks(Location placed, Location partner) {
        if (partner == null) return;
        boolean anyChanges = false;

        for (HopperNode node : plugin.getNodes().values()) {
            boolean nodeChanged = false;

            for (Map.Entry<Material, List<Link>> entry : node.getFilters().entrySet()) {
                List<Link> links = entry.getValue();
                if (links == null || links.isEmpty()) continue;

                for (Link link : links) {
                    if (link.containsLocation(partner) && link.addSecondLocation(placed)) {
                        nodeChanged = true;
                        continue;
                    }
                    if (link.containsLocation(placed) && link.addSecondLocation(partner)) {
                        nodeChanged = true;
                    }
                }
            }

            List<Link> fuelLinks = node.getFuelLinks();
            if (fuelLinks != null && !fuelLinks.isEmpty()) {
                for (Link link : fuelLinks) {
                    if (link.containsLocation(partner) && link.addSecondLocation(placed)) {
                        nodeChanged = true;
                        continue;
                    }
                    if (link.containsLocation(placed) && link.addSecondLocation(partner)) {
                        nodeChanged = true;
                    }
                }
            }

            if (nodeChanged) {
                anyChanges = true;
            }
        }

        if (anyChanges) {
            plugin.saveNodesAsync();
        }
    }

    /**
     * Works on the item passed in, which onPlace clones, so a newly written id only lives on that
     * copy. A blank or absent stored value gets a fresh random id written into the meta, while a
     * value that is not a valid UUID returns null. For example, a stored "  " trims to empty and
     * produces a new id.
     */
    private UUID getOrAssignHopperId(ItemStack item) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        NmsAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null || plugin.getImprovedHopperIdKey() == null) return null;
        String value = adapter.getString(meta, plugin.getImprovedHopperIdKey());
        if (value != null && !value.trim().isEmpty()) {
            try {
                return UUID.fromString(value);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        UUID id = UUID.randomUUID();
        adapter.setString(meta, plugin.getImprovedHopperIdKey(), id.toString());
        item.setItemMeta(meta);
        return id;
    }

    /**
     * Counts every link the target touched. Links that report REMOVED are dropped from the list,
     * and any other matched result is counted but kept. Example: three links with one REMOVED and
     * one other match give removed=2, size 3 to 2, sizeChanged true and listEmpty false.
     */
    private RemovalSummary updateLinksForBrokenBlock(List<Link> links, Location target) {
        if (links == null || links.isEmpty()) {
            return RemovalSummary.none();
        }

        int removed = 0;
        int beforeSize = links.size();
        Iterator<Link> iterator = links.iterator();
        while (iterator.hasNext()) {
            Link link = iterator.next();
            Link.LocationUpdateResult result = link.removeLocation(target);
            if (result == Link.LocationUpdateResult.NOT_MATCHED) continue;
            removed++;
            if (result == Link.LocationUpdateResult.REMOVED) {
                iterator.remove();
            }
        }

        // The shared NONE instance is returned when nothing matched, so callers can skip the
        // entry.
        if (removed == 0) {
            return RemovalSummary.none();
        }

        boolean sizeChanged = beforeSize != links.size();
        boolean listEmpty = links.isEmpty();
        return new RemovalSummary(removed, sizeChanged, listEmpty);
    }

    /**
     * Clamps the stored index to the last remaining link rather than wrapping it. For example, an
     * index of 4 with three links left becomes 2, and an empty list drops the material's entry
     * altogether.
     */
    private void adjustNextLinkIndex(HopperNode node, Material material, List<Link> links) {
        if (links == null || links.isEmpty()) {
            node.getNextLinkIndex().remove(material);
            return;
        }

        int maxIndex = links.size() - 1;
        // A missing entry counts as 0, which is always in range for a non-empty list.
        int current = node.getNextLinkIndex().getOrDefault(material, 0);
        if (current > maxIndex) {
            node.getNextLinkIndex().put(material, maxIndex);
        }
    }

    /**
     * First asks the placed chest's own holder for its other half. On the placement tick the chest
     * may not have joined yet, so it falls back to neighbours whose double-chest partner is the
     * placed block, and returns that neighbour's location.
     */
    private Location findPartnerChest(Block placed) {
        Location placedLoc = LocationUtils.blockLocation(placed.getLocation());
        if (placedLoc == null) return null;
        if (placed.getState() instanceof Chest) {
            Chest chest = (Chest) placed.getState();
            Location partner = findChestPartner(chest, placedLoc);
            if (partner != null) {
                return partner;
            }
        }

        for (BlockFace face : CHEST_FACES) {
            Block neighbor = placed.getRelative(face);
            if (!isChest(neighbor.getType()) || !(neighbor.getState() instanceof Chest)) continue;
            Chest neighborChest = (Chest) neighbor.getState();
            Location neighborLoc = LocationUtils.blockLocation(neighbor.getLocation());
            Location partner = findChestPartner(neighborChest, neighborLoc);
            if (partner != null && LocationUtils.sameBlock(partner, placedLoc)) {
                return neighborLoc;
            }
        }
        return null;
    }

    /**
     * Returns the location of the other half when chestLoc matches the left or right side; a
     * single chest, or no match on either side, gives null.
     */
    private Location findChestPartner(Chest chest, Location chestLoc) {
        if (chest == null) return null;
        InventoryHolder holder = chest.getInventory().getHolder();
        if (!(holder instanceof DoubleChest)) {
            return null;
        }
        DoubleChest doubleChest = (DoubleChest) holder;
        Chest left = (Chest) doubleChest.getLeftSide();
        Chest right = (Chest) doubleChest.getRightSide();
        Location leftLoc = left != null ? LocationUtils.blockLocation(left.getLocation()) : null;
        Location rightLoc = right != null ? LocationUtils.blockLocation(right.getLocation()) : null;

        if (LocationUtils.sameBlock(chestLoc, leftLoc)) {
            return rightLoc;
        }
        if (LocationUtils.sameBlock(chestLoc, rightLoc)) {
            return leftLoc;
        }
        return null;
    }

    private boolean isChest(Material material) {
        return material == Material.CHEST || material == Material.TRAPPED_CHEST;
    }

    /**
     * Result of one trim pass. anyChange depends only on the removed count, while sizeChanged and
     * listEmpty tell the caller whether indexes and map entries need fixing.
     */
    private static final class RemovalSummary {
        private static final RemovalSummary NONE = new RemovalSummary(0, false, false);
        private final int removed;
        private final boolean sizeChanged;
        private final boolean listEmpty;

        private RemovalSummary(int removed, boolean sizeChanged, boolean listEmpty) {
            this.removed = removed;
            this.sizeChanged = sizeChanged;
            this.listEmpty = listEmpty;
        }

        static RemovalSummary none() {
            return NONE;
        }

        int removed() {
            return removed;
        }

        boolean sizeChanged() {
            return sizeChanged;
        }

        boolean listEmpty() {
            return listEmpty;
        }

        boolean anyChange() {
            return removed > 0;
        }
    }

    /**
     * Configured text is used first, through the placeholder variant only when arguments are
     * given. A blank result falls back to the colour-translated fallback, and if both are blank
     * nothing is sent.
     */
    private void sendMessage(Player player, String path, String fallback, Object... placeholders) {
        if (player == null) {
            return;
        }
        String value = null;
        if (messages != null && path != null && !path.trim().isEmpty()) {
            value = (placeholders == null || placeholders.length == 0)
                    ? messages.get(path)
                    : messages.get(path, placeholders);
        }
        if (value == null || value.trim().isEmpty()) {
            if (fallback == null || fallback.trim().isEmpty()) {
                return;
            }
            value = Text.color(fallback);
        }
        player.sendMessage(value);
    }

    /**
     * Produces "world x,y,z" from block coordinates, for example "world 10,64,-3"; a missing
     * location or world gives "unknown".
     */
    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "unknown";
        }
        return location.getWorld().getName() + " "
                + location.getBlockX() + ","
                + location.getBlockY() + ","
                + location.getBlockZ();
    }
}
