/*
 * Each run takes a snapshot of hopper nodes grouped by world UUID and handles each world in three
 * passes. First it keeps the nodes whose chunk is loaded and gathers the keys of the chunks within
 * COLLECTION_RANGE of them. Next it scans each gathered chunk once into a per-chunk list of live
 * orbs. Finally it lets each kept node absorb orbs from the lists of its surrounding chunks. An
 * absorbed orb is removed from both the world and its list, so it goes to the first node in list
 * order that reaches it. The key sets in relevantChunksByWorld are reused across runs and cleared
 * before each use.
 */
package net.norvolio.improvedhoppers.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.collections.LongHashSet;
import net.norvolio.improvedhoppers.util.collections.LongObjectMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Collects experience orbs near active hoppers in loaded chunks and lets each hopper
 * process its stored experience.
 */
public class ExperienceTask extends BukkitRunnable {
    /**
     * This is the radius in blocks around a hopper's block center. It is the 3D distance for
     * absorbing orbs and also the per-axis reach for choosing neighbouring chunks.
     */
    private static final double COLLECTION_RANGE = 2.5D;

    private final ImprovedHoppers plugin;
    private final Supplier<Map<UUID, List<HopperNode>>> nodesByWorldSupplier;
    /**
     * Keyed by the World object; each set is cleared before reuse, so it holds only keys from the
     * current run.
     */
    private final Map<World, LongHashSet> relevantChunksByWorld = new HashMap<>();

    public ExperienceTask(ImprovedHoppers plugin) {
        // Defaults to the plugin's per-world node snapshot; the second constructor lets a
        // different node source be supplied.
        this(plugin, plugin::getNodesByWorldSnapshot);
    }

    public ExperienceTask(ImprovedHoppers plugin, Supplier<Map<UUID, List<HopperNode>>> nodesByWorldSupplier) {
        this.plugin = plugin;
        this.nodesByWorldSupplier = nodesByWorldSupplier;
    }

    @Override
    public void run() {
        // The clamps turn a negative fill rate into 0 and keep the experience per bottle at least
        // 1 before either value reaches processExperience.
        int fillRate = Math.max(0, plugin.getExperienceFillRate());
        int xpPerBottle = Math.max(1, plugin.getExperienceXpPerBottle());
        Map<UUID, List<HopperNode>> nodesByWorld = nodesByWorldSupplier.get();
        if (nodesByWorld == null || nodesByWorld.isEmpty()) return;

        // Squared once here so orb distances can be compared with distanceSquared, without square
        // roots.
        final double rangeSquared = COLLECTION_RANGE * COLLECTION_RANGE;

        for (Map.Entry<UUID, List<HopperNode>> entry : nodesByWorld.entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            if (world == null) continue;
            LongHashSet relevantChunks = relevantChunksByWorld.computeIfAbsent(world, w -> new LongHashSet());
            relevantChunks.clear();
            List<HopperNode> activeNodes = new ArrayList<>();
            for (HopperNode node : entry.getValue()) {
                Location location = node.getLocation();
                if (location == null) continue;
                World nodeWorld = location.getWorld();
                // Skips nodes whose location names a different world than the map key, comparing
                // by UID.
                if (nodeWorld == null || !nodeWorld.getUID().equals(world.getUID())) continue;
                int chunkX = location.getBlockX() >> 4;
                int chunkZ = location.getBlockZ() >> 4;
                // Only nodes in loaded chunks take part. Nodes skipped here do not reach
                // processExperience in this run.
                if (!world.isChunkLoaded(chunkX, chunkZ)) continue;
                activeNodes.add(node);
                double centerX = location.getBlockX() + 0.5D;
                double centerZ = location.getBlockZ() + 0.5D;
                forEachRelevantChunkKey(chunkX, chunkZ, centerX, centerZ, relevantChunks::add);
            }
            // A world with no usable node skips the entity scan entirely.
            if (activeNodes.isEmpty()) continue;

            // Each relevant chunk is scanned for entities once per world per run, and all nodes
            // share the result instead of each node scanning on its own.
            LongObjectMap<List<ExperienceOrb>> orbBuckets = bucketExperienceOrbs(world, relevantChunks);

            for (HopperNode node : activeNodes) {
                Location location = node.getLocation();
                Block block = world.getBlockAt(location);
                // Absorbing orbs depends on isActive, but processExperience below runs for every
                // kept node either way.
                boolean active = node.isActive(world, block);
                if (active) {
                    // Orb range is measured from the block's center on all three axes, while the
                    // chunk selection uses only the x and z of this center.
                    Location center = block.getLocation().add(0.5D, 0.5D, 0.5D);
                    int chunkX = location.getBlockX() >> 4;
                    int chunkZ = location.getBlockZ() >> 4;
                    double centerX = center.getX();
                    double centerZ = center.getZ();
                    forEachRelevantChunkKey(chunkX, chunkZ, centerX, centerZ, chunkKey -> {
                        List<ExperienceOrb> bucket = orbBuckets.get(chunkKey);
                        if (bucket == null || bucket.isEmpty()) return;
                        Iterator<ExperienceOrb> iterator = bucket.iterator();
                        while (iterator.hasNext()) {
                            ExperienceOrb orb = iterator.next();
                            if (orb == null || orb.isDead()) {
                                iterator.remove();
                                continue;
                            }
                            Location orbLocation = orb.getLocation();
                            if (orbLocation.getWorld() != world) {
                                iterator.remove();
                                continue;
                            }
                            // Orbs out of range stay in the bucket, so another node that covers
                            // this chunk can still take them.
                            if (orbLocation.distanceSquared(center) > rangeSquared) continue;
                            int experience = orb.getExperience();
                            // Orbs worth zero or less are removed without crediting the node.
                            if (experience <= 0) {
                                orb.remove();
                                iterator.remove();
                                continue;
                            }
                            node.addExperience(experience);
                            orb.remove();
                            iterator.remove();
                        }
                        // An emptied bucket is dropped, so later nodes find nothing for this
                        // chunk.
                        if (bucket.isEmpty()) {
                            orbBuckets.remove(chunkKey);
                        }
                    });
                }
                node.processExperience(fillRate, xpPerBottle);
            }
        }
    }

    /**
     * Feeds the key of the node's own chunk first. It then adds each side neighbour that the range
     * box crosses, and a diagonal neighbour only when both of its sides are crossed. Opposite
     * sides cannot both be crossed, so the result is one, two or four keys. Example: block x=15 in
     * chunk 0 gives centerX 15.5, and 15.5+2.5=18 >= 16 marks east; block x=1 gives 1.5-2.5=-1 <
     * 0, which marks west.
     */
    private static void forEachRelevantChunkKey(int chunkX, int chunkZ, double centerX, double centerZ, LongConsumer consumer) {
        int chunkMinX = chunkX << 4;
        int chunkMinZ = chunkZ << 4;
        int chunkMaxX = chunkMinX + 16;
        int chunkMaxZ = chunkMinZ + 16;
        boolean crossesWest = centerX - COLLECTION_RANGE < chunkMinX;
        boolean crossesEast = centerX + COLLECTION_RANGE >= chunkMaxX;
        boolean crossesNorth = centerZ - COLLECTION_RANGE < chunkMinZ;
        boolean crossesSouth = centerZ + COLLECTION_RANGE >= chunkMaxZ;

        consumer.accept(getChunkKey(chunkX, chunkZ));

        if (crossesWest) consumer.accept(getChunkKey(chunkX - 1, chunkZ));
        if (crossesEast) consumer.accept(getChunkKey(chunkX + 1, chunkZ));
        if (crossesNorth) consumer.accept(getChunkKey(chunkX, chunkZ - 1));
        if (crossesSouth) consumer.accept(getChunkKey(chunkX, chunkZ + 1));

        if (crossesWest && crossesNorth) consumer.accept(getChunkKey(chunkX - 1, chunkZ - 1));
        if (crossesWest && crossesSouth) consumer.accept(getChunkKey(chunkX - 1, chunkZ + 1));
        if (crossesEast && crossesNorth) consumer.accept(getChunkKey(chunkX + 1, chunkZ - 1));
        if (crossesEast && crossesSouth) consumer.accept(getChunkKey(chunkX + 1, chunkZ + 1));
    }

    private static LongObjectMap<List<ExperienceOrb>> bucketExperienceOrbs(World world, LongHashSet relevantChunks) {
        LongObjectMap<List<ExperienceOrb>> orbBuckets = new LongObjectMap<>();
        if (relevantChunks.isEmpty()) return orbBuckets;

        relevantChunks.forEachLong(chunkKey -> {
            // The shift recovers x from the high 32 bits, and the int cast keeps the low 32 bits
            // as z, sign included.
            int chunkX = (int) (chunkKey >> 32);
            int chunkZ = (int) chunkKey;
            // Unloaded chunks are skipped, so only entities of loaded chunks are scanned.
            if (!world.isChunkLoaded(chunkX, chunkZ)) return;
            List<ExperienceOrb> bucket = new ArrayList<>();
            for (Entity entity : world.getChunkAt(chunkX, chunkZ).getEntities()) {
                if (entity instanceof ExperienceOrb) {
                    ExperienceOrb orb = (ExperienceOrb) entity;
                    if (!orb.isDead()) {
                        bucket.add(orb);
                    }
                }
            }
            if (!bucket.isEmpty()) {
                orbBuckets.put(chunkKey, bucket);
            }
        });

        return orbBuckets;
    }

    private static long getChunkKey(int chunkX, int chunkZ) {
        // Packs x into the high 32 bits and z into the low 32 bits. Masking z stops a negative
        // value from sign-extending over x. Example: x=1 and z=-1 give 0x00000001FFFFFFFF, which
        // bucketExperienceOrbs decodes back to 1 and -1.
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }
}
