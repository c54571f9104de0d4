/*
 * Runs as a repeating Bukkit task that moves items for every registered hopper node. It pulls
 * matching stacks from the container above and from the hopper itself into linked containers,
 * discards them through VOID links, and can route them through each node's virtual smelter. On its
 * own slower clock it also draws nearby dropped items into hoppers. Each run first buckets item
 * entities by world and chunk for suction, then visits each node in turn: regenerate and refuel
 * power, flush finished smelt output, perform suction, check for a transferable item and power,
 * move items, then set the status and record the count. Link targets are resolved at most once per
 * node per run through a small cache, and every tunable comes from an immutable settings snapshot
 * that reloadTransferSettings swaps in whole.
 */
package net.norvolio.improvedhoppers.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.model.TransferMode;
import net.norvolio.improvedhoppers.model.VirtualSmelter;
import net.norvolio.improvedhoppers.power.PowerManager;
import net.norvolio.improvedhoppers.tasks.StatsTracker;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SmeltRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class TransferTask extends BukkitRunnable {
    /**
     * Sentinel meaning "no cap" for both the item budget and the power budget; moveMatching
     * compares against it by equality, so a budget of exactly Integer.MAX_VALUE is treated as
     * unlimited rather than as a count.
     */
    private static final int UNLIMITED_MOVES = Integer.MAX_VALUE;

    private final ImprovedHoppers plugin;
    private final PowerManager powerManager;
    private final MessageService messageService;
    /**
     * Wall-clock time in milliseconds of the last suction pass; starting at zero makes the first
     * run perform suction whenever suction is enabled.
     */
    private long lastSuction = 0L;
    /**
     * Copy of the snapshot's queue flag, read by resolveContainerAt when a link target's chunk is
     * unloaded; volatile so a reload made on another thread becomes visible.
     */
    private volatile boolean queueChunkLoads = false;
    /**
     * Current settings snapshot; it is replaced whole on reload and read once into a local at the
     * top of each method that uses it.
     */
    private volatile TransferSettings settings = TransferSettings.defaultSettings();

    public TransferTask(ImprovedHoppers plugin) {
        this.plugin = plugin;
        this.powerManager = plugin.getPowerManager();
        this.messageService = plugin.getMessageService();
    }

    /**
     * Reads the transfer, suction, smelt and fuel sections of the plugin config, clamps each
     * tunable into its configured bounds and publishes one new snapshot. A missing section keeps
     * the hard-coded defaults for that section only.
     */
    public void reloadTransferSettings() {
        ConfigurationSection hop = plugin.getConfig().getConfigurationSection("general.hopper.transfer");
        int interval = 10;
        int itemsPerTick = 12;
        int powerCostPerItem = 1;
        boolean fromAbove = true;
        boolean fromHopper = true;
        boolean queue = false;
        if (hop != null) {
            int minInterval = hop.getInt("minIntervalTicks", 1);
            int maxInterval = hop.getInt("maxIntervalTicks", 10);
            int configuredInterval = hop.getInt("intervalTicks", maxInterval);
            // Clamp into [min, max] with the lower bound winning if the two conflict; e.g. min 1,
            // max 10 and intervalTicks 20 gives 10, while intervalTicks 0 gives 1. An absent
            // intervalTicks defaults to the max.
            interval = Math.max(minInterval, Math.min(configuredInterval, maxInterval));
            int minItems = hop.getInt("minItemsPerTick", 1);
            int maxItems = hop.getInt("maxItemsPerTick", 12);
            int configuredItems = hop.getInt("itemsPerTick", maxItems);
            // A negative maxItemsPerTick means no per-run cap, so the sentinel is stored and the
            // configured and minimum values are ignored.
            itemsPerTick = maxItems < 0 ? UNLIMITED_MOVES
                : Math.max(minItems, Math.min(configuredItems, maxItems));
            powerCostPerItem = hop.getInt("powerCostPerItem", 1);
            fromAbove = hop.getBoolean("fromAboveContainer", true);
            fromHopper = hop.getBoolean("pullFromHopper", true);
            queue = hop.getBoolean("queueChunkLoads", false);
        }

        ConfigurationSection succ = plugin.getConfig().getConfigurationSection("general.hopper.suction");
        boolean suctionEnabled = true;
        int suctionInterval = 40;
        double suctionRange = 4.0;
        int suctionMax = 16;
        int suctionCost = 1;
        boolean suctionBlacklist = false;
        if (succ != null) {
            suctionEnabled = succ.getBoolean("enabled", true);
            int minInterval = succ.getInt("minIntervalTicks", 1);
            int maxInterval = succ.getInt("maxIntervalTicks", 40);
            int configuredInterval = succ.getInt("intervalTicks", maxInterval);
            suctionInterval = Math.max(minInterval, Math.min(configuredInterval, maxInterval));
            double maxRange = succ.getDouble("maxRange", 16.0);
            double configuredRange = succ.getDouble("range", 4.0);
            // A negative maxRange lifts the cap entirely; otherwise the range is only capped from
            // above, e.g. range 20 with maxRange 16 gives 16, and no lower bound is applied.
            suctionRange = maxRange < 0 ? configuredRange : Math.min(configuredRange, maxRange);
            int minPer = succ.getInt("minPerInterval", 16);
            int maxPer = succ.getInt("maxPerInterval", 16);
            // No separate configured amount is read here: the limit is the larger of the two
            // bounds, and a negative maxPerInterval means unlimited. E.g. minPerInterval 16 and
            // maxPerInterval 32 gives 32.
            suctionMax = maxPer < 0 ? Integer.MAX_VALUE : Math.max(minPer, maxPer);
            suctionCost = succ.getInt("powerCost", 1);
            String mode = succ.getString("mode", "WHITELIST");
            // Any mode other than BLACKLIST (compared case-insensitively), including a null
            // string, leaves whitelist mode.
            suctionBlacklist = mode != null && mode.equalsIgnoreCase("BLACKLIST");
        }

        ConfigurationSection smelt = plugin.getConfig().getConfigurationSection("general.hopper.smelt");
        boolean smeltEnabled = true;
        double smeltCost = 0.0;
        if (smelt != null) {
            smeltEnabled = smelt.getBoolean("enabled", true);
            smeltCost = smelt.getDouble("moneyCostPerItem", 0.0);
        }

        // The autoRefuel key wins; the power.autoRefuelFromFuelLinks key is consulted only as its
        // default when it is absent, and true applies if neither exists.
        boolean autoRefuel = plugin.getConfig().getBoolean("general.hopper.fuelchest.autoRefuel",
            plugin.getConfig().getBoolean("general.hopper.fuelchest.power.autoRefuelFromFuelLinks", true));
        ConfigurationSection fuels = plugin.getConfig().getConfigurationSection("general.hopper.fuelchest.fuels");
        Map<Material, Integer> fuelValues;
        if (fuels != null) {
            Map<Material, Integer> mapped = new EnumMap<>(Material.class);
            // Each key is a material name; names that match no material and non-positive power
            // values are skipped, so autoRefuel never sees a zero or negative fuel value.
            for (String key : fuels.getKeys(false)) {
                Material mat = Material.matchMaterial(key);
                if (mat == null) {
                    continue;
                }
                int power = fuels.getInt(key, 0);
                if (power <= 0) {
                    continue;
                }
                mapped.put(mat, power);
            }
            // Published read-only so the shared snapshot cannot be altered after reload.
            fuelValues = mapped.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(mapped);
        } else {
            fuelValues = Collections.emptyMap();
        }

        SuctionSettings suctionSettings = new SuctionSettings(suctionEnabled, suctionInterval, suctionRange, suctionMax,
            suctionCost, suctionBlacklist);
        TransferSettings newSettings = new TransferSettings(interval, itemsPerTick, powerCostPerItem, fromAbove,
            fromHopper, queue, suctionSettings, smeltEnabled, smeltCost, autoRefuel, fuelValues);
        this.settings = newSettings;
        this.queueChunkLoads = newSettings.isQueueChunkLoads();
    }

    /**
     * Reads the interval from whichever snapshot is current at call time.
     */
    public int getIntervalTicks() {
        return settings.getIntervalTicks();
    }

    /**
     * One pass over all nodes. Suction happens only when its interval has elapsed, measured in
     * wall-clock milliseconds at 50 ms per tick; all other work happens on every call.
     */
    @Override
    public void run() {
        // The snapshot is read once, so the whole run uses one consistent set of values even if a
        // reload happens meanwhile.
        TransferSettings runtime = settings;
        if (runtime == null) {
            reloadTransferSettings();
            runtime = settings;
        }

        int intervalTicks = runtime.getIntervalTicks();
        int itemsPerTick = runtime.getItemsPerTick();
        int powerCostPerItem = runtime.getPowerCostPerItem();
        boolean fromAbove = runtime.isFromAbove();
        boolean fromHopper = runtime.isFromHopper();
        SuctionSettings suctionSettings = runtime.getSuction();
        boolean suctionEnabled = suctionSettings.isEnabled();
        int suctionInterval = suctionSettings.getIntervalTicks();
        double suctionRange = suctionSettings.getRange();
        int suctionMax = suctionSettings.getMaxItems();
        int suctionCost = suctionSettings.getPowerCost();
        boolean suctionBlacklist = suctionSettings.isBlacklistMode();

        long nowMs = System.currentTimeMillis();
        // E.g. a suction interval of 40 ticks gives 2000 ms, so this run performs suction only if
        // at least that long has passed since lastSuction.
        boolean doSuction = suctionEnabled && (nowMs - lastSuction) >= suctionInterval * 50L;
        Map<HopperNode, Set<Long>> suctionNodeChunks = Collections.emptyMap();
        Map<World, Map<Long, List<Item>>> suctionItemsByWorld = Collections.emptyMap();

        if (doSuction) {
            // Determine which chunks are needed per node, then bucket item entities per world/chunk.
            Map<HopperNode, Set<Long>> computed = new HashMap<>();
            // Union of chunk keys per world, so each chunk's entities are scanned once even when
            // several hoppers reach it.
            Map<World, Set<Long>> neededChunksByWorld = new HashMap<>();
            // Applies the same validity checks as the main loop below; a node that fails any of
            // them gets no chunk set and therefore does no suction this run.
            for (HopperNode n : plugin.getNodes().values()) {
                Location currentLoc = n.getLocation();
                if (currentLoc == null) {
                    continue;
                }
                World world = currentLoc.getWorld();
                if (world == null) {
                    continue;
                }
                int chunkX = currentLoc.getBlockX() >> 4;
                int chunkZ = currentLoc.getBlockZ() >> 4;
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    continue;
                }
                Block block = world.getBlockAt(currentLoc);
                if (!n.isActive(world, block)) {
                    continue;
                }
                Inventory currentInv = InventoryUtils.getInventory(block);
                if (currentInv == null) {
                    continue;
                }
                Location loc = LocationUtils.blockLocation(block.getLocation());
                if (loc == null) {
                    continue;
                }
                Set<Long> chunkKeys = computeRelevantChunkKeys(loc, suctionRange);
                if (chunkKeys.isEmpty()) {
                    continue;
                }
                computed.put(n, chunkKeys);
                neededChunksByWorld.computeIfAbsent(world, ignored -> new HashSet<>()).addAll(chunkKeys);
            }

            // Lists in these buckets are shared by every node in the same world: entities a node
            // absorbs are removed from them, so later nodes in the loop never see the same entity.
            Map<World, Map<Long, List<Item>>> buckets = new HashMap<>();
            for (Map.Entry<World, Set<Long>> wcEntry : neededChunksByWorld.entrySet()) {
                buckets.put(wcEntry.getKey(), bucketItemEntities(wcEntry.getKey(), wcEntry.getValue()));
            }
            suctionNodeChunks = computed;
            suctionItemsByWorld = buckets;
        }

        for (HopperNode node : plugin.getNodes().values()) {
            // Single-element array so the lambdas passed to moveMatching can add to it; it sums
            // suction and transfer moves for the stats record.
            int[] movedThisTick = {0};
            // A new cache per node, so link resolutions and failures are remembered only within
            // this node's pass.
            ResolutionCache resolutionCache = new ResolutionCache();
            // The rate is read before this run records anything, and that earlier value is what
            // setLastRate stores on every exit path.
            int lastRate = StatsTracker.get().getItemsPerMinute(node, 1)[0];
            // Regeneration and the match-counter reset happen before the offline checks, so even a
            // node skipped as OFFLINE regenerates power this run.
            powerManager.regenerate(node, intervalTicks);
            node.refreshTotalFiltersIfDirty();
            node.setMatches(0);

            // Each failed precondition from here down marks the node OFFLINE and still stores
            // lastRate before moving on to the next node.
            Location loc = node.getLocation();
            if (loc == null) {
                node.setStatus(HopperNode.HopperStatus.OFFLINE);
                node.setLastRate(lastRate);
                continue;
            }
            World world = loc.getWorld();
            if (world == null) {
                node.setStatus(HopperNode.HopperStatus.OFFLINE);
                node.setLastRate(lastRate);
                continue;
            }

            int chunkX = loc.getBlockX() >> 4;
            int chunkZ = loc.getBlockZ() >> 4;
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                node.setStatus(HopperNode.HopperStatus.OFFLINE);
                node.setLastRate(lastRate);
                continue;
            }

            Block hopperBlock = world.getBlockAt(loc);
            if (!node.isActive(world, hopperBlock)) {
                node.setStatus(HopperNode.HopperStatus.OFFLINE);
                node.setLastRate(lastRate);
                continue;
            }
            Inventory hopperInv = InventoryUtils.getInventory(hopperBlock);
            if (hopperInv == null) {
                node.setStatus(HopperNode.HopperStatus.OFFLINE);
                node.setLastRate(lastRate);
                continue;
            }

            Location hopperLoc = LocationUtils.blockLocation(hopperBlock.getLocation());
            if (hopperLoc == null) {
                node.setStatus(HopperNode.HopperStatus.OFFLINE);
                node.setLastRate(lastRate);
                continue;
            }

            // Refuelling comes first so fuel converted now can pay for this run's suction and
            // transfers; smelted output is flushed before the smelting flag is computed, so a
            // smelter emptied by that flush no longer counts as smelting.
            autoRefuel(node, resolutionCache);
            depositSmeltedOutput(node, resolutionCache);

            boolean smelting = node.getSmelter().getCurrent() != null || node.getSmelter().peekOutput() != null;
            movedThisTick[0] = 0;

            if (doSuction) {
                Map<Long, List<Item>> itemsByChunk = suctionItemsByWorld.get(world);
                Set<Long> neededChunkKeys = suctionNodeChunks.get(node);
                // A node with no bucket for its world, or no chunk set because it failed the
                // earlier checks, skips suction.
                if (itemsByChunk != null && neededChunkKeys != null && !neededChunkKeys.isEmpty()) {
                    // Distances are measured from the hopper block's centre in three dimensions
                    // and compared as squares to avoid a square root; e.g. range 4 gives rangeSq
                    // 16.
                    Location hopperCenter = hopperLoc.clone().add(0.5, 0.5, 0.5);
                    double rangeSq = suctionRange * suctionRange;
                    int sucked = 0;
                    boolean outOfPower = false;
                    for (long chunkKey : neededChunkKeys) {
                        // The limit counts items, not entities, and is only checked between
                        // entities, so the last entity can exceed it; e.g. with a limit of 16 and
                        // 12 already taken, a 10-item entity brings the total to 22 before
                        // stopping.
                        if (suctionMax != Integer.MAX_VALUE && sucked >= suctionMax) {
                            break;
                        }
                        List<Item> chunkItems = itemsByChunk.get(chunkKey);
                        if (chunkItems == null || chunkItems.isEmpty()) {
                            continue;
                        }
                        for (Iterator<Item> it = chunkItems.iterator(); it.hasNext(); ) {
                            Item item = it.next();
                            // Stale entries (dead, emptied, or moved to another world since
                            // bucketing) are dropped from the shared list so no later node
                            // rechecks them.
                            if (item == null || item.isDead()) {
                                it.remove();
                                continue;
                            }
                            ItemStack st = item.getItemStack();
                            if (st == null || st.getType() == Material.AIR) {
                                it.remove();
                                continue;
                            }

                            Location itemLoc = item.getLocation();
                            if (itemLoc.getWorld() != world) {
                                it.remove();
                                continue;
                            }
                            if (itemLoc.distanceSquared(hopperCenter) > rangeSq) {
                                continue;
                            }

                            // Membership is tested only against the filter map's material keys; an
                            // item that fails the rule is left on the ground and stays in the list
                            // for other nodes.
                            boolean inList = node.getFilters().containsKey(st.getType());
                            // Whitelist: only suck items that are in the filter list
                            // Blacklist: only suck items that are NOT in the filter list
                            if (!suctionBlacklist && !inList) {
                                continue;
                            }
                            if (suctionBlacklist && inList) {
                                continue;
                            }
                            // Power is charged per absorbed entity, not per item, and an
                            // unaffordable entity ends suction for this node entirely through
                            // outOfPower.
                            if (!powerManager.canAfford(node, suctionCost)) {
                                outOfPower = true;
                                break;
                            }
                            // A clone is offered so the entity's own stack is not changed by
                            // addItem; whatever addItem could not place comes back as leftovers.
                            Map<Integer, ItemStack> leftover = hopperInv.addItem(st.clone());
                            if (!leftover.isEmpty()) {
                                // Leave only the part that did not fit on the ground.
                                int remaining = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                                // On a partial fit the entity keeps only the leftover count; no
                                // power is charged and nothing is counted for it, and the entity
                                // stays in the list.
                                if (remaining < st.getAmount()) {
                                    ItemStack rest = st.clone();
                                    rest.setAmount(remaining);
                                    item.setItemStack(rest);
                                }
                                continue;
                            }
                            // Only a fully absorbed entity is removed from the world and the
                            // shared list, charged and counted; e.g. a 5-item stack adds 5 to both
                            // counters for one suctionCost.
                            item.remove();
                            it.remove();
                            powerManager.spend(node, suctionCost);
                            sucked += st.getAmount();
                            movedThisTick[0] += st.getAmount();
                            if (suctionMax != Integer.MAX_VALUE && sucked >= suctionMax) {
                                break;
                            }
                        }
                        // Emptied chunk lists are dropped so later nodes skip that chunk without
                        // iterating.
                        if (chunkItems.isEmpty()) {
                            itemsByChunk.remove(chunkKey);
                        }
                        if (outOfPower) {
                            break;
                        }
                    }
                }
            }

            // A node with no filters still got suction above but never transfers; its status
            // reflects only whether the smelter is busy.
            if (node.getFilters().isEmpty()) {
                node.setStatus(smelting ? HopperNode.HopperStatus.SMELTING : HopperNode.HopperStatus.IDLE);
                if (movedThisTick[0] > 0) {
                    StatsTracker.get().record(node, movedThisTick[0]);
                }
                node.setLastRate(lastRate);
                continue;
            }

            // Cheap pre-scan: the node goes on to the power check and the actual move only if some
            // stack in an enabled source has a reachable destination.
            boolean hasMatch = hasTransferableItems(node, hopperInv, fromAbove, fromHopper, hopperBlock, resolutionCache);
            if (!hasMatch) {
                node.setStatus(smelting ? HopperNode.HopperStatus.SMELTING : HopperNode.HopperStatus.IDLE);
                if (movedThisTick[0] > 0) {
                    StatsTracker.get().record(node, movedThisTick[0]);
                }
                node.setLastRate(lastRate);
                continue;
            }

            // The power gate checks one item's cost only; moveMatching then caps the number moved
            // by the current power.
            if (plugin.isPowerEnabled() && !powerManager.canAfford(node, powerCostPerItem)) {
                node.setStatus(HopperNode.HopperStatus.NO_POWER);
                if (movedThisTick[0] > 0) {
                    StatsTracker.get().record(node, movedThisTick[0]);
                }
                node.setLastRate(lastRate);
                continue;
            }

            int moved = 0;
            // The container above is drained first, and the hopper's own inventory only gets what
            // is left of itemsPerTick; e.g. with 12 per run and 9 moved from above, the hopper can
            // send at most 3.
            if (fromAbove) {
                Block above = hopperBlock.getRelative(BlockFace.UP);
                Inventory aboveInv = InventoryUtils.getInventory(above);
                if (aboveInv != null) {
                    Location aboveLoc = LocationUtils.blockLocation(above.getLocation());
                    if (aboveLoc != null) {
                        // itemsPerTick - moved equals UNLIMITED_MOVES exactly only while nothing
                        // has moved yet; afterwards it is a large finite budget, which behaves the
                        // same in practice.
                        moved += moveMatching(node, aboveInv, aboveLoc, itemsPerTick - moved,
                            powerCostPerItem, amount -> movedThisTick[0] += amount, resolutionCache);
                    }
                }
            }

            if (fromHopper && moved < itemsPerTick) {
                moved += moveMatching(node, hopperInv, hopperLoc, itemsPerTick - moved,
                    powerCostPerItem, amount -> movedThisTick[0] += amount, resolutionCache);
            }

            // Status priority: a busy smelter wins, then any transfer, then a full hopper;
            // otherwise the cause is narrowed to lack of power or a matching item that could not
            // be moved.
            if (smelting) {
                node.setStatus(HopperNode.HopperStatus.SMELTING);
            } else if (moved > 0) {
                node.setStatus(HopperNode.HopperStatus.ACTIVE);
            } else if (hopperInv.firstEmpty() == -1) {
                node.setStatus(HopperNode.HopperStatus.FULL);
            } else {
                int maxMoves;
                // Recomputed from current power so NO_POWER is reported when this run's spending
                // left too little for even one item; e.g. 3 power at cost 2 allows 1 move, at cost
                // 4 none.
                if (!plugin.isPowerEnabled() || powerCostPerItem <= 0) {
                    maxMoves = UNLIMITED_MOVES;
                } else {
                    maxMoves = powerManager.get(node) / powerCostPerItem;
                }
                if (plugin.isPowerEnabled() && maxMoves == 0) {
                    node.setStatus(HopperNode.HopperStatus.NO_POWER);
                } else if (hasMatch) {
                    // Reaching here means a match exists, power allows a move and the hopper has a
                    // free slot, yet nothing moved, e.g. the only accepting destination was the
                    // source itself, which the pre-scan does not exclude.
                    node.setStatus(HopperNode.HopperStatus.JAMMED);
                } else {
                    node.setStatus(HopperNode.HopperStatus.IDLE);
                }
            }
            if (movedThisTick[0] > 0) {
                StatsTracker.get().record(node, movedThisTick[0]);
            }
            node.setLastRate(lastRate);
        }

        // Buckets are discarded after the node loop, and lastSuction takes the time read at the
        // start of this run, so the interval runs from the start of one suction pass to the start
        // of the next.
        if (doSuction) {
            for (Map<Long, List<Item>> chunkMap : suctionItemsByWorld.values()) {
                chunkMap.clear();
            }
            suctionItemsByWorld.clear();
            suctionNodeChunks.clear();
            lastSuction = nowMs;
        }
    }

    /**
     * Picks the hopper's own chunk plus each neighbouring chunk whose border lies within range of
     * the hopper's centre on the X/Z plane; height is ignored here and handled by the 3D distance
     * check in run.
     */
    private static Set<Long> computeRelevantChunkKeys(Location hopperLoc, double suctionRange) {
        Set<Long> chunkKeys = new HashSet<>();
        if (hopperLoc == null) {
            return chunkKeys;
        }

        // Arithmetic right shift by 4 rounds toward negative infinity, so block -1 lands in chunk
        // -1 rather than 0.
        int chunkX = hopperLoc.getBlockX() >> 4;
        int chunkZ = hopperLoc.getBlockZ() >> 4;
        chunkKeys.add(getChunkKey(chunkX, chunkZ));

        // A zero or negative range keeps only the hopper's own chunk.
        if (suctionRange <= 0) {
            return chunkKeys;
        }

        // Worked example: block x 17 is in chunk 1 with minX 16 and centre 17.5; the west border
        // is 1.5 away and the east border 14.5, so range 4 adds the west neighbour only.
        double cx = hopperLoc.getX() + 0.5;
        double cz = hopperLoc.getZ() + 0.5;
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;

        boolean touchWest = (cx - minX) <= suctionRange;
        boolean touchEast = (minX + 16 - cx) <= suctionRange;
        boolean touchNorth = (cz - minZ) <= suctionRange;
        boolean touchSouth = (minZ + 16 - cz) <= suctionRange;

        if (touchWest) {
            chunkKeys.add(getChunkKey(chunkX - 1, chunkZ));
        }
        if (touchEast) {
            chunkKeys.add(getChunkKey(chunkX + 1, chunkZ));
        }
        if (touchNorth) {
            chunkKeys.add(getChunkKey(chunkX, chunkZ - 1));
        }
        if (touchSouth) {
            chunkKeys.add(getChunkKey(chunkX, chunkZ + 1));
        }

        // A diagonal chunk is added only when both adjoining borders are in range. At most the
        // eight neighbours are ever added, whatever the range.
        if (touchWest && touchNorth) {
            chunkKeys.add(getChunkKey(chunkX - 1, chunkZ - 1));
        }
        if (touchWest && touchSouth) {
            chunkKeys.add(getChunkKey(chunkX - 1, chunkZ + 1));
        }
        if (touchEast && touchNorth) {
            chunkKeys.add(getChunkKey(chunkX + 1, chunkZ - 1));
        }
        if (touchEast && touchSouth) {
            chunkKeys.add(getChunkKey(chunkX + 1, chunkZ + 1));
        }

        return chunkKeys;
    }

    /**
     * Collects live, non-empty item entities from each loaded chunk in the set, keyed by chunk;
     * unloaded chunks are skipped rather than loaded. The returned lists are mutable because run
     * removes entries from them.
     */
    private static Map<Long, List<Item>> bucketItemEntities(World world, Set<Long> relevantChunkKeys) {
        Map<Long, List<Item>> byChunk = new HashMap<>();
        if (relevantChunkKeys.isEmpty()) {
            return byChunk;
        }

        for (long key : relevantChunkKeys) {
            // Reverses getChunkKey: the high half is X, and the int cast keeps the low half as a
            // signed Z, so a low half of 0xFFFFFFFF decodes back to -1.
            int chunkX = (int) (key >> 32);
            int chunkZ = (int) key;
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                continue;
            }
            for (Entity entity : world.getChunkAt(chunkX, chunkZ).getEntities()) {
                if (!(entity instanceof Item)) {
                    continue;
                }
                Item item = (Item) entity;
                if (item.isDead()) {
                    continue;
                }
                ItemStack stack = item.getItemStack();
                if (stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                byChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(item);
            }
        }
        return byChunk;
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32; masking Z stops a negative Z from
     * sign-extending over X. E.g. (1, -1) becomes 0x00000001FFFFFFFF.
     */
    private static long getChunkKey(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) | (chunkZ & 0xffffffffL);
    }

    /**
     * Returns true if either enabled source holds at least one stack with a reachable destination,
     * checking the container above first.
     */
    private boolean hasTransferableItems(HopperNode node, Inventory hopperInv, boolean fromAbove, boolean fromHopper,
                                         Block hopperBlock, ResolutionCache cache) {
        // Check the hopper and the above container with a lightweight "does any item match?" scan.
        if (fromAbove) {
            Block above = hopperBlock.getRelative(BlockFace.UP);
            Inventory aboveInv = InventoryUtils.getInventory(above);
            if (aboveInv != null && hasTransferableFrom(aboveInv, node, cache)) {
                return true;
            }
        }
        if (fromHopper && hasTransferableFrom(hopperInv, node, cache)) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first non-empty stack that has a destination, so the cost grows with the
     * position of the first match.
     */
    private boolean hasTransferableFrom(Inventory inv, HopperNode node, ResolutionCache cache) {
        for (ItemStack stack : inv.getContents()) {
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            if (hasDestination(stack, node, cache)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a stack could go anywhere: a VOID link always counts, and a physical link
     * counts if its target resolves and reports it can accept the stack. Same-source targets,
     * power and smelting are not considered here.
     */
    private boolean hasDestination(ItemStack stack, HopperNode node, ResolutionCache cache) {
        List<Link> links = node.getFilters().get(stack.getType());
        if (links == null || links.isEmpty()) {
            return false;
        }
        TransferMode mode = node.getTransferMode();
        if (mode == TransferMode.AVERAGE) {
            int total = links.size();
            // The stored rotation index is clamped into range, e.g. index 5 with three links
            // becomes 2, and the scan follows the same order moveMatching uses.
            int start = node.getNextLinkIndex().getOrDefault(stack.getType(), 0);
            if (total > 0) {
                if (start < 0) start = 0;
                if (start >= total) start = total - 1;
            }
            List<Integer> order = buildAverageIterationOrder(links, start);
            // In this mode VOID links are only noted and used as the answer after every physical
            // link refused; the boolean is the same either way, but a physical acceptance returns
            // first.
            boolean hasVoid = false;
            for (int idx : order) {
                Link link = links.get(idx);
                if (link.getType() == LinkType.VOID) {
                    hasVoid = true;
                    continue;
                }
                ResolvedContainer destInfo = resolveCachedContainer(node, link, cache);
                if (destInfo == null) {
                    continue;
                }
                if (!InventoryUtils.canAccept(destInfo.inventory, stack)) {
                    continue;
                }
                return true;
            }
            return hasVoid;
        }

        // In any other mode links are tried in list order and the first VOID link answers true at
        // once.
        for (Link link : links) {
            if (link.getType() == LinkType.VOID) {
                return true;
            }
            ResolvedContainer destInfo = resolveCachedContainer(node, link, cache);
            if (destInfo == null) {
                continue;
            }
            if (!InventoryUtils.canAccept(destInfo.inventory, stack)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves items slot by slot from one source, sending each stack's portion to the first link
     * that takes it, and returns the count moved. Two budgets apply: maxMoves from the per-run
     * item limit, and a power budget of current power divided by per-item cost. Each successful
     * move is reported to statsSink and bumps the node's match counter.
     */
    private int moveMatching(HopperNode node, Inventory from, Location fromLoc, int maxMoves,
                             int powerCostPerItem, IntConsumer statsSink, ResolutionCache cache) {
        TransferSettings runtime = settings;
        if (maxMoves <= 0 && maxMoves != UNLIMITED_MOVES) {
            return 0;
        }
        int maxMovesFromPower;
        // With power disabled or free items the power budget is unlimited; otherwise it is the
        // whole number of items current power pays for, e.g. 25 power at cost 2 gives 12.
        if (!plugin.isPowerEnabled() || powerCostPerItem <= 0) {
            maxMovesFromPower = UNLIMITED_MOVES;
        } else {
            maxMovesFromPower = powerManager.get(node) / powerCostPerItem;
        }
        if (maxMovesFromPower == 0) {
            return 0;
        }
        int moved = 0;
        TransferMode mode = node.getTransferMode();
        // Move as many matching stacks as possible until limits are reached.
        for (int i = 0; i < from.getSize(); i++) {
            ItemStack stack = from.getItem(i);
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            Material m = stack.getType();
            List<Link> links = node.getFilters().get(m);
            if (links == null || links.isEmpty()) {
                continue;
            }
            int totalLinks = links.size();
            int startIndex = 0;
            List<Integer> order = null;
            // AVERAGE rotates links per material starting from the stored index; other modes use
            // plain list order.
            if (mode == TransferMode.AVERAGE) {
                startIndex = node.getNextLinkIndex().getOrDefault(m, 0);
                if (startIndex < 0) startIndex = 0;
                if (startIndex >= totalLinks) startIndex = totalLinks - 1;
                order = buildAverageIterationOrder(links, startIndex);
            }
            // The portion is the stack size capped by the remaining item budget and then by the
            // power budget; e.g. 64 items with maxMoves 12, 5 already moved and power for 4 gives
            // 4. The max(1, ...) floor keeps the item cap positive.
            int amountToMove = maxMoves == UNLIMITED_MOVES ? stack.getAmount() : Math.min(stack.getAmount(), Math.max(1, maxMoves - moved));
            amountToMove = Math.min(amountToMove, maxMovesFromPower);
            // A non-positive portion can only come from an exhausted power budget, so the whole
            // method ends here rather than trying further slots.
            if (amountToMove <= 0) {
                return moved;
            }
            // Template of the portion; each storage attempt clones it so one link's addItem cannot
            // change what the next link is offered.
            ItemStack toSendBase = stack.clone();
            toSendBase.setAmount(amountToMove);

            // Set once a link accepts anything; it ends the link loop, so each slot goes to at
            // most one link per call.
            boolean roundRobinAdvanced = false;
            int loopCount = mode == TransferMode.AVERAGE ? order.size() : totalLinks;
            for (int li = 0; li < loopCount; li++) {
                int actualIndex = mode == TransferMode.AVERAGE ? order.get(li) : li;
                Link link = links.get(actualIndex);
                if (link.getType() == LinkType.VOID) {
                    // VOID consumes items locally.
                    if (!powerManager.canAfford(node, powerCostPerItem * amountToMove)) {
                        break;
                    }
                    // The source stack is shrunk in place and the slot cleared once empty; the
                    // removed items are not placed anywhere.
                    stack.setAmount(stack.getAmount() - amountToMove);
                    if (stack.getAmount() <= 0) {
                        from.setItem(i, null);
                    }
                    powerManager.spend(node, powerCostPerItem * amountToMove);
                    moved += amountToMove;
                    maxMovesFromPower -= amountToMove;
                    statsSink.accept(amountToMove);
                    node.setLastItem(m.name());
                    node.setLastDest("VOID");
                    node.setMatches(node.getMatches() + 1);
                    roundRobinAdvanced = true;
                } else {
                    ResolvedContainer destInfo = resolveCachedContainer(node, link, cache);
                    if (destInfo == null) {
                        // An unresolvable target, or one that is the source itself, is skipped and
                        // the next link tried.
                        continue;
                    }
                    // Without this check a link pointing at the container being drained would take
                    // items out and put them back, spending power and counting moves for nothing.
                    if (isSameSource(from, fromLoc, destInfo)) {
                        continue;
                    }
                    Location loc = destInfo.location;
                    Block target = loc.getBlock();
                    // Resolved links of types other than STORAGE move nothing here, and the loop
                    // goes on to the next link.
                    if (link.getType() == LinkType.STORAGE) {
                        ItemStack toSend = toSendBase.clone();
                        boolean smeltQueued = false;
                        // Smelt-on-route for this specific storage link.
                        if (link.isSmelt() && runtime.isSmeltEnabled() && node.isSmeltUnlocked()) {
                            // Only materials with a smelt result are queued; anything else, and
                            // anything the smelter refuses, falls through to a plain storage
                            // insert below.
                            Material res = SmeltRegistry.get().smeltResult(toSend.getType());
                            if (res != null) {
                                // Power for the whole portion must be available up front;
                                // otherwise the slot is abandoned for this call rather than trying
                                // other links.
                                if (!powerManager.canAfford(node, powerCostPerItem * toSend.getAmount())) {
                                    break;
                                }
                                // A refused queue alerts the owner once, if online and the message
                                // is configured; the alerted flag stays set until a later queue
                                // succeeds, which re-arms the alert.
                                smeltQueued = node.getSmelter().queue(toSend, fromLoc);
                                if (!smeltQueued && !node.isSmeltQueueAlerted()) {
                                    Player p = Bukkit.getPlayer(node.getOwner());
                                    if (p != null) {
                                        String msg = messageService != null ? messageService.get("filter-browser-menu.messages.smelt-queue-limit") : null;
                                        if (msg != null && !msg.isEmpty()) {
                                            p.sendMessage(msg);
                                        }
                                    }
                                    node.setSmeltQueueAlerted(true);
                                } else if (smeltQueued) {
                                    node.setSmeltQueueAlerted(false);
                                }
                            }
                        }

                        // Queued items leave the source now and are charged and counted now; they
                        // reach storage later through depositSmeltedOutput, which draws their
                        // transfer effect, so none is drawn here.
                        if (smeltQueued) {
                            stack.setAmount(stack.getAmount() - toSend.getAmount());
                            if (stack.getAmount() <= 0) {
                                from.setItem(i, null);
                            }
                            powerManager.spend(node, powerCostPerItem * toSend.getAmount());
                            moved += toSend.getAmount();
                            maxMovesFromPower -= toSend.getAmount();
                            statsSink.accept(toSend.getAmount());
                            node.setLastItem(toSend.getType().name());
                            node.setLastDest(target.getType().name());
                            node.setMatches(node.getMatches() + 1);
                            roundRobinAdvanced = true;
                        } else {
                            // Same up-front power check as the smelt path, for the whole portion
                            // even though only part may fit.
                            if (!powerManager.canAfford(node, powerCostPerItem * toSend.getAmount())) {
                                break;
                            }

                            // Only the accepted part is taken from the source and charged; on a
                            // partial fit the rest stays in the slot. A clone is added, as addItem
                            // may cut the passed stack down to its leftover.
                            Map<Integer, ItemStack> leftovers = destInfo.inventory.addItem(toSend.clone());
                            // E.g. sending 10 with 3 left over gives accepted 7; zero accepted
                            // leaves the stack untouched and moves on to the next link.
                            int accepted = toSend.getAmount() - leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
                            if (accepted > 0) {
                                stack.setAmount(stack.getAmount() - accepted);
                                if (stack.getAmount() <= 0) {
                                    from.setItem(i, null);
                                }
                                powerManager.spend(node, powerCostPerItem * accepted);
                                moved += accepted;
                                maxMovesFromPower -= accepted;
                                statsSink.accept(accepted);
                                node.visualizeTransfer(m, fromLoc.clone().add(0.5, 0.5, 0.5),
                                    loc.clone().add(0.5, 0.5, 0.5));
                                node.setLastItem(toSend.getType().name());
                                node.setLastDest(target.getType().name());
                                node.setMatches(node.getMatches() + 1);
                                roundRobinAdvanced = true;
                            }
                        }
                    }
                }
                if (roundRobinAdvanced) {
                    if (mode == TransferMode.AVERAGE) {
                        // Round robin: always advance for the next item stack we moved.
                        Link chosen = links.get(actualIndex);
                        int nextIdx;
                        // After a VOID link the index stays put, and the next rotation still
                        // starts at the first physical link from there; after a physical link it
                        // moves to the next physical one. E.g. for links [A, VOID, B], choosing A
                        // stores 2 (B) and choosing B wraps to 0 (A).
                        if (chosen.getType() == LinkType.VOID) {
                            nextIdx = actualIndex;
                        } else {
                            nextIdx = findNextNonVoidIndex(links, (actualIndex + 1) % totalLinks);
                            if (nextIdx == -1) {
                                nextIdx = actualIndex;
                            }
                        }
                        node.getNextLinkIndex().put(m, nextIdx);
                    }
                    break;
                }
            }
            // Stops once the item budget is used up; the power budget is only tested after a
            // successful move, as that is the only place it shrinks.
            if (maxMoves != UNLIMITED_MOVES && moved >= maxMoves) {
                return moved;
            }
            if (roundRobinAdvanced && maxMovesFromPower == 0) {
                return moved;
            }
        }
        return moved;
    }

    /**
     * A destination counts as the source if it is the same inventory object or sits on the same
     * block as the source location; either test alone is enough.
     */
    private boolean isSameSource(Inventory source, Location sourceLocation, ResolvedContainer destInfo) {
        if (destInfo == null) {
            return false;
        }
        if (source != null && source == destInfo.inventory) {
            return true;
        }
        return LocationUtils.sameBlock(sourceLocation, destInfo.location);
    }

    /**
     * Builds the order links are tried in for AVERAGE mode: every non-VOID link once, cycling from
     * the first non-VOID at or after startIndex, followed by all VOID links in list order. E.g.
     * [V, A, B, V, C] with start 2 gives [2, 4, 1, 0, 3]; an all-VOID list gives only the VOID
     * indices, and an empty list an empty order.
     */
    private List<Integer> buildAverageIterationOrder(List<Link> links, int startIndex) {
        int total = links.size();
        List<Integer> order = new ArrayList<>(total);
        if (total == 0) {
            return order;
        }
        if (startIndex < 0) startIndex = 0;
        if (startIndex >= total) startIndex = total - 1;
        int firstPhysical = findNextNonVoidIndex(links, startIndex);
        if (firstPhysical != -1) {
            // Round robin is based on non-void links only.
            order.add(firstPhysical);
            int idx = firstPhysical;
            // The walk ends on returning to the first physical link; once one physical link exists
            // the -1 case cannot arise, but it still bounds the loop.
            while (true) {
                int next = findNextNonVoidIndex(links, (idx + 1) % total);
                if (next == -1 || next == firstPhysical) {
                    break;
                }
                order.add(next);
                idx = next;
            }
        }
        // Always try void links last so rotation stays physical-first.
        for (int i = 0; i < total; i++) {
            if (links.get(i).getType() == LinkType.VOID) {
                order.add(i);
            }
        }
        return order;
    }

    /**
     * Returns the first index at or after startIndex, wrapping past the end, whose link is not
     * VOID, or -1 if there is none or the list is empty. A negative start is treated as 0 and a
     * large one is reduced modulo the size, e.g. start 7 over five links begins at 2.
     */
    private int findNextNonVoidIndex(List<Link> links, int startIndex) {
        if (links.isEmpty()) {
            return -1;
        }
        int total = links.size();
        int normalized = startIndex;
        if (normalized < 0) {
            normalized = 0;
        }
        normalized %= total;
        for (int offset = 0; offset < total; offset++) {
            int idx = (normalized + offset) % total;
            if (links.get(idx).getType() != LinkType.VOID) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Drains the smelter's finished outputs in queue order into the node's STORAGE links for each
     * output's material, stopping at the first output no link can fully take so the order is kept.
     * It is called from run only after the node's location and world were validated, which the
     * drop below depends on.
     */
    private void depositSmeltedOutput(HopperNode node, ResolutionCache cache) {
        TransferSettings runtime = settings;
        // Push completed smelt outputs to STORAGE links (VOID links are ignored here).
        // If every link fails due to capacity, leave the item queued for a later tick.
        VirtualSmelter smelter = node.getSmelter();
        while (true) {
            VirtualSmelter.SmeltRequest req = smelter.peekOutput();
            if (req == null) {
                break;
            }
            ItemStack out = req.getItem();
            List<Link> links = node.getFilters().get(out.getType());
            // An output with no filter links is dropped as an entity at the hopper's centre and
            // removed from the queue.
            if (links == null || links.isEmpty()) {
                Location hLoc = node.getLocation();
                hLoc.getWorld().dropItem(hLoc.clone().add(0.5, 0.5, 0.5), out.clone());
                smelter.pollOutput();
                continue;
            }

            TransferMode mode = node.getTransferMode();
            int startIndex = 0;
            int total = links.size();
            // Unlike moveMatching, links are tried in plain cyclic order from the stored index
            // without moving VOID links to the end; non-STORAGE links are simply skipped.
            if (mode == TransferMode.AVERAGE) {
                startIndex = node.getNextLinkIndex().getOrDefault(out.getType(), 0);
                if (startIndex < 0) startIndex = 0;
                if (startIndex >= total) startIndex = total - 1;
            }

            boolean delivered = false;
            for (int i = 0; i < total; i++) {
                Link link = links.get((startIndex + i) % total);
                if (link.getType() != LinkType.STORAGE) {
                    continue;
                }
                ResolvedContainer destInfo = resolveCachedContainer(node, link, cache);
                if (destInfo == null) {
                    continue;
                }
                Location loc = destInfo.location;
                // addItem may mutate the passed stack, so a clone is added and the remaining count
                // is written back below before the next link is tried.
                Map<Integer, ItemStack> leftovers = destInfo.inventory.addItem(out.clone());
                // Only a full placement removes the request, charges the owner and advances the
                // rotation; a partial one carries the remainder to the next link.
                if (leftovers.isEmpty()) {
                    smelter.pollOutput();
                    // The charge is the per-item cost times the output's amount, withdrawn only
                    // while smelting is enabled and the cost is positive.
                    if (runtime.isSmeltEnabled()) {
                        double cost = runtime.getSmeltCost();
                        if (cost > 0) {
                            ImprovedHoppers.get().getEconomy().withdrawPlayer(
                                Bukkit.getOfflinePlayer(node.getOwner()),
                                cost * out.getAmount()
                            );
                        }
                    }
                    Location src = req.getSource();
                    if (src != null) {
                        node.visualizeTransfer(out.getType(), src.clone().add(0.5, 0.5, 0.5),
                            loc.clone().add(0.5, 0.5, 0.5));
                    }
                    delivered = true;
                    if (mode == TransferMode.AVERAGE) {
                        // Round robin: always advance for the next smelt stack we delivered.
                        int chosenIdx = (startIndex + i) % total;
                        // Rotation moves to the next non-VOID link after the one used, wrapping;
                        // e.g. with three links and link 2 used, the search starts at 0.
                        int nextIdx = findNextNonVoidIndex(links, (chosenIdx + 1) % total);
                        if (nextIdx == -1) nextIdx = chosenIdx;
                        node.getNextLinkIndex().put(out.getType(), nextIdx);
                    }
                    break;
                }
                int remaining = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
                out.setAmount(remaining);
            }
            // An output no link could take stays at the head of the queue and blocks later outputs
            // until a future run.
            if (!delivered) {
                break;
            }
        }
    }

    /**
     * Tops up node power from fuel items in the containers of its fuel links, only while power is
     * enabled, auto refuel is on, the node is below its maximum and some fuel values are
     * configured.
     */
    private void autoRefuel(HopperNode node, ResolutionCache cache) {
        // Convert configured fuel items from FUEL links into hopper power.
        if (!plugin.isPowerEnabled()) {
            return;
        }
        TransferSettings runtime = settings;
        if (!runtime.isAutoRefuelEnabled()) {
            return;
        }
        int maxPower = node.getMaxPower();
        if (powerManager.get(node) >= maxPower) {
            return;
        }
        Map<Material, Integer> fuelValues = runtime.getFuelValues();
        if (fuelValues.isEmpty()) {
            return;
        }
        // Items are taken a slot at a time, at most enough to cover the shortfall: take is the
        // shortfall divided by the item's value, rounded up and capped by the stack. E.g. needing
        // 25 at value 10 takes 3 items and adds 30 power; a 2-item stack gives only 2.
        int needed = maxPower - powerManager.get(node);
        for (Link link : node.getFuelLinks()) {
            ResolvedContainer container = resolveCachedContainer(node, link, cache);
            if (container == null) {
                continue;
            }
            Inventory inv = container.inventory;
            for (int i = 0; i < inv.getSize() && needed > 0; i++) {
                ItemStack stack = inv.getItem(i);
                if (stack == null) {
                    continue;
                }
                Integer value = fuelValues.get(stack.getType());
                if (value == null || value <= 0) {
                    continue;
                }
                int take = Math.min(stack.getAmount(), (int) Math.ceil((double) needed / value));
                if (take <= 0) {
                    continue;
                }
                stack.setAmount(stack.getAmount() - take);
                if (stack.getAmount() <= 0) {
                    inv.setItem(i, null);
                } else {
                    inv.setItem(i, stack);
                }
                // The shortfall is re-read from powerManager rather than reduced locally, so it
                // reflects whatever add actually stored.
                powerManager.add(node, value * take);
                needed = maxPower - powerManager.get(node);
            }
            // Later fuel links are visited only while power is still short.
            if (needed <= 0) {
                break;
            }
        }
    }

    /**
     * Memoises resolveLinkContainer for one node's pass: hits and misses are both remembered, so a
     * failed link is not resolved again, nor its chunk loaded or queued again, on later lookups in
     * the same pass. VOID links never resolve and are never cached.
     */
    private ResolvedContainer resolveCachedContainer(HopperNode node, Link link, ResolutionCache cache) {
        if (link.getType() == LinkType.VOID) {
            return null;
        }
        ResolvedContainer cached = cache.resolved.get(link);
        if (cached != null) {
            return cached;
        }
        if (cache.failed.contains(link)) {
            return null;
        }
        ResolvedContainer resolved = resolveLinkContainer(node, link);
        if (resolved == null) {
            cache.failed.add(link);
            return null;
        }
        cache.resolved.put(link, resolved);
        return resolved;
    }

    /**
     * Tries the link's main location and, if that fails, its second location, but only when that
     * is a different block; a null main location still allows the second.
     */
    private ResolvedContainer resolveLinkContainer(HopperNode node, Link link) {
        if (link.getType() == LinkType.VOID) {
            return null;
        }
        Location primary = link.getLocation();
        ResolvedContainer resolved = resolveContainerAt(node, link, primary);
        if (resolved != null) {
            return resolved;
        }
        Location secondary = link.getSecondLocation();
        if (secondary != null && (primary == null || !LocationUtils.sameBlock(primary, secondary))) {
            return resolveContainerAt(node, link, secondary);
        }
        return null;
    }

    /**
     * Turns a location into an inventory and normalised block location when the chunk is
     * available, the point is within the node's allowed distance, and the block has an inventory
     * and is a valid target for the link's type; any failure returns null.
     */
    private ResolvedContainer resolveContainerAt(HopperNode node, Link link, Location candidate) {
        if (candidate == null) {
            return null;
        }
        World world = candidate.getWorld();
        if (world == null) {
            return null;
        }
        int x = candidate.getBlockX();
        int y = candidate.getBlockY();
        int z = candidate.getBlockZ();
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // With queueing on, an unloaded chunk is handed to the plugin's load queue and this lookup
        // fails for now; otherwise the chunk is loaded synchronously and the lookup fails only if
        // it is still not loaded.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            if (queueChunkLoads) {
                plugin.getChunkLoadQueue().queue(world, chunkX, chunkZ);
                return null;
            }
            world.loadChunk(chunkX, chunkZ);
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                return null;
            }
        }
        if (!node.withinDistance(candidate)) {
            return null;
        }
        Block block = world.getBlockAt(x, y, z);
        Inventory destInv = InventoryUtils.getInventory(block);
        if (destInv == null) {
            return null;
        }
        if (!HopperNode.isValidTarget(link.getType(), block)) {
            return null;
        }
        Location loc = LocationUtils.blockLocation(new Location(world, x, y, z));
        if (loc == null) {
            return null;
        }
        return new ResolvedContainer(destInv, loc);
    }

    /**
     * Inventory and block location of a resolved link target; the location feeds same-source
     * checks, transfer effects and the destination name.
     */
    private static final class ResolvedContainer {
        private final Inventory inventory;
        private final Location location;

        private ResolvedContainer(Inventory inventory, Location location) {
            this.inventory = inventory;
            this.location = location;
        }
    }

    /**
     * Per-node, per-run memo used by resolveCachedContainer; a link ends up in at most one of the
     * two collections, as a miss is only stored after a lookup that was not a hit.
     */
    private static final class ResolutionCache {
        private final Map<Link, ResolvedContainer> resolved = new HashMap<>();
        private final Set<Link> failed = new HashSet<>();
    }

    /**
     * Immutable snapshot of all tunables built by reloadTransferSettings; the fuel map is
     * read-only as built there.
     */
    private static final class TransferSettings {
        private final int intervalTicks;
        private final int itemsPerTick;
        private final int powerCostPerItem;
        private final boolean fromAbove;
        private final boolean fromHopper;
        private final boolean queueChunkLoads;
        private final SuctionSettings suction;
        private final boolean smeltEnabled;
        private final double smeltCost;
        private final boolean autoRefuelEnabled;
        private final Map<Material, Integer> fuelValues;

        private TransferSettings(int intervalTicks, int itemsPerTick, int powerCostPerItem, boolean fromAbove,
                                 boolean fromHopper, boolean queueChunkLoads, SuctionSettings suction,
                                 boolean smeltEnabled, double smeltCost, boolean autoRefuelEnabled,
                                 Map<Material, Integer> fuelValues) {
            this.intervalTicks = intervalTicks;
            this.itemsPerTick = itemsPerTick;
            this.powerCostPerItem = powerCostPerItem;
            this.fromAbove = fromAbove;
            this.fromHopper = fromHopper;
            this.queueChunkLoads = queueChunkLoads;
            this.suction = suction;
            this.smeltEnabled = smeltEnabled;
            this.smeltCost = smeltCost;
            this.autoRefuelEnabled = autoRefuelEnabled;
            this.fuelValues = fuelValues;
        }

        /**
         * Mirrors the fallbacks reloadTransferSettings uses when config sections are absent, so
         * the task behaves the same before the first reload.
         */
        private static TransferSettings defaultSettings() {
            return new TransferSettings(
                10, 12, 1, true, true, false,
                SuctionSettings.defaultSettings(),
                true, 0.0, true, Collections.emptyMap()
            );
        }

        private int getIntervalTicks() {
            return intervalTicks;
        }

        private int getItemsPerTick() {
            return itemsPerTick;
        }

        private int getPowerCostPerItem() {
            return powerCostPerItem;
        }

        private boolean isFromAbove() {
            return fromAbove;
        }

        private boolean isFromHopper() {
            return fromHopper;
        }

        private boolean isQueueChunkLoads() {
            return queueChunkLoads;
        }

        private SuctionSettings getSuction() {
            return suction;
        }

        private boolean isSmeltEnabled() {
            return smeltEnabled;
        }

        private double getSmeltCost() {
            return smeltCost;
        }

        private boolean isAutoRefuelEnabled() {
            return autoRefuelEnabled;
        }

        private Map<Material, Integer> getFuelValues() {
            return fuelValues;
        }
    }

    /**
     * Suction tunables: interval in ticks, block range, an item cap per pass where
     * Integer.MAX_VALUE means none, a power cost charged per absorbed entity, and whether filters
     * act as a blacklist.
     */
    private static final class SuctionSettings {
        private final boolean enabled;
        private final int intervalTicks;
        private final double range;
        private final int maxItems;
        private final int powerCost;
        private final boolean blacklistMode;

        private SuctionSettings(boolean enabled, int intervalTicks, double range, int maxItems, int powerCost,
                                boolean blacklistMode) {
            this.enabled = enabled;
            this.intervalTicks = intervalTicks;
            this.range = range;
            this.maxItems = maxItems;
            this.powerCost = powerCost;
            this.blacklistMode = blacklistMode;
        }

        /**
         * Same values reloadTransferSettings falls back to when the suction section is missing.
         */
        private static SuctionSettings defaultSettings() {
            return new SuctionSettings(true, 40, 4.0, 16, 1, false);
        }

        private boolean isEnabled() {
            return enabled;
        }

        private int getIntervalTicks() {
            return intervalTicks;
        }

        private double getRange() {
            return range;
        }

        private int getMaxItems() {
            return maxItems;
        }

        private int getPowerCost() {
            return powerCost;
        }

        private boolean isBlacklistMode() {
            return blacklistMode;
        }
    }
}
