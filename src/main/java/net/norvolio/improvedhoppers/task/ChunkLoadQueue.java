/*
 * Throttles chunk loading: queue calls record unloaded chunk coordinates in first-in, first-out
 * order, skip duplicates, and drop new requests once 256 are pending. Each run of the task loads
 * at most one of them. The deque keeps the order and the set gives fast duplicate checks, so every
 * add and every removal touches both. A request whose load fails is put back at the tail and
 * retried on a later run.
 */
package net.norvolio.improvedhoppers.task;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ChunkLoadQueue extends BukkitRunnable {
    /**
     * This cap is checked only in queue(); the requeue in run() adds entries without checking it.
     */
    private static final int MAX_QUEUE = 256;
    private final JavaPlugin plugin;
    private final Queue<ChunkRequest> queue = new ArrayDeque<>();
    private final Set<ChunkRequest> queued = new HashSet<>();

    public ChunkLoadQueue(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void queue(World world, int chunkX, int chunkZ) {
        // The null check comes first, so ChunkRequest's requireNonNull is never reached with a
        // null world. Chunks that are already loaded are never queued.
        if (world == null || world.isChunkLoaded(chunkX, chunkZ)) return;
        ChunkRequest request = new ChunkRequest(world, chunkX, chunkZ);
        // Duplicate detection relies on ChunkRequest equality by world and coordinates, so asking
        // twice for the same chunk keeps a single entry.
        if (queued.contains(request)) return;
        if (queued.size() >= MAX_QUEUE) {
            plugin.getLogger().warning("Chunk load queue full; skipping " + format(world, chunkX, chunkZ));
            return;
        }
        queue.add(request);
        queued.add(request);
    }

    public void queue(Chunk chunk) {
        if (chunk == null) return;
        queue(chunk.getWorld(), chunk.getX(), chunk.getZ());
    }

    @Override
    public void run() {
        // Only the oldest request is taken each run, so the scheduling interval sets the loading
        // rate.
        ChunkRequest request = queue.poll();
        if (request == null) return;
        // The request leaves the set before loading, so a failed load can re-add it and queue()
        // accepts the chunk again.
        queued.remove(request);
        World world = request.world();
        if (world == null) return;
        // The chunk may have loaded after it was queued; in that case there is nothing left to do.
        if (world.isChunkLoaded(request.chunkX(), request.chunkZ())) {
            plugin.getLogger().fine("Queued chunk already loaded: " + format(world, request.chunkX(), request.chunkZ()));
            return;
        }
        Chunk chunk = world.getChunkAt(request.chunkX(), request.chunkZ());
        if (!chunk.isLoaded()) {
            boolean loaded = chunk.load();
            // Both the load result and the loaded state must succeed. Otherwise the request goes
            // to the tail, behind the other pending requests.
            if (!loaded || !chunk.isLoaded()) {
                plugin.getLogger().warning("Chunk load delayed for " + format(chunk) + "; requeueing");
                queue.add(request);
                queued.add(request);
            }
        }
    }

    public void clear() {
        queue.clear();
        queued.clear();
    }

    private String format(Chunk chunk) {
        return format(chunk.getWorld(), chunk.getX(), chunk.getZ());
    }

    private String format(World world, int chunkX, int chunkZ) {
        String worldName = world == null ? "unknown" : world.getName();
        return worldName + "[" + chunkX + "," + chunkZ + "]";
    }

    /**
     * Serves as the element of both collections; equals and hashCode use the same three fields, so
     * the set and the deque agree on identity.
     */
    private static final class ChunkRequest {
        private final World world;
        private final int chunkX;
        private final int chunkZ;

        private ChunkRequest(World world, int chunkX, int chunkZ) {
            this.world = Objects.requireNonNull(world, "world");
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        private World world() {
            return world;
        }

        private int chunkX() {
            return chunkX;
        }

        private int chunkZ() {
            return chunkZ;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof ChunkRequest)) return false;
            ChunkRequest other = (ChunkRequest) obj;
            return world.equals(other.world) && chunkX == other.chunkX && chunkZ == other.chunkZ;
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, chunkX, chunkZ);
        }

        @Override
        public String toString() {
            return "ChunkRequest{world=" + world.getName() + ", chunkX=" + chunkX + ", chunkZ=" + chunkZ + '}';
        }
    }
}
