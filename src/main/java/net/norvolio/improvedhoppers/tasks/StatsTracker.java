package net.norvolio.improvedhoppers.tasks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.norvolio.improvedhoppers.model.HopperNode;

// Thread-safe store for hopper statistics
public class StatsTracker {

    private static final StatsTracker INSTANCE = new StatsTracker();

    // Hopper node -> stats for that hopper
    private final Map<HopperNode, NodeStats> data = new HashMap<>();

    // Keep at most one hour of history
    private static final long RETENTION_MS = 60 * 60 * 1000L;

    private static class Record {
        final long time;
        final int amount;
        Record(long time, int amount) {
            this.time = time;
            this.amount = amount;
        }
    }

    /**
     * total and failed count since creation and are never trimmed; only history is limited to the
     * retention window.
     */
    private static class NodeStats {
        long total;
        long failed;
        final Deque<Record> history = new ArrayDeque<>();
    }

    public static StatsTracker get() {
        return INSTANCE;
    }

    // Record a successful transfer
    public synchronized void record(HopperNode node, int amount) {
        // Zero or negative amounts are ignored so total never goes down.
        if (node == null || amount <= 0) return;
        NodeStats stats = data.computeIfAbsent(node, n -> new NodeStats());
        long now = System.currentTimeMillis();
        stats.total += amount;
        stats.history.addLast(new Record(now, amount));
        // Only the front of the deque is checked, which relies on records being appended in time
        // order.
        purge(stats, now);
    }

    // Record a failed transfer attempt
    public synchronized void recordFailure(HopperNode node) {
        if (node == null) return;
        NodeStats stats = data.computeIfAbsent(node, n -> new NodeStats());
        // Failures keep no history, so they are never aged out, only cleared by remove or clear.
        stats.failed++;
    }

    // Remove statistics for a hopper node
    public synchronized void remove(HopperNode node) {
        if (node == null) return;
        data.remove(node);
    }

    // Remove records older than retention
    private void purge(NodeStats stats, long now) {
        long cutoff = now - RETENTION_MS;
        // Records exactly at the cutoff are kept; only strictly older ones go.
        while (!stats.history.isEmpty() && stats.history.peekFirst().time < cutoff) {
            stats.history.removeFirst();
        }
    }

    // Return an array of counts per minute for the supplied node (oldest first)
    public synchronized int[] getItemsPerMinute(HopperNode node, int minutes) {
        // Each bucket covers one whole minute back from now; with minutes = 3, a record 130 s old
        // gives idx 2 and lands in result[0]. A negative minutes value throws here.
        int[] result = new int[minutes];
        NodeStats stats = data.get(node);
        if (stats == null) return result;
        long now = System.currentTimeMillis();
        // Purging on read drops old records even for a node that has not recorded anything
        // recently.
        purge(stats, now);
        for (Record r : stats.history) {
            long ago = now - r.time;
            // A record stamped after now (clock moved back) counts in the current minute, as a
            // negative idx would index past the end of the array.
            int idx = (int) Math.max(0L, ago / 60000L);
            if (idx >= minutes) continue;
            // Index from oldest to newest
            result[minutes - 1 - idx] += r.amount;
        }
        return result;
    }

    // Total items moved by the node
    public synchronized long getTotal(HopperNode node) {
        NodeStats stats = data.get(node);
        return stats == null ? 0 : stats.total;
    }

    // Total failed transfer attempts
    public synchronized long getFailures(HopperNode node) {
        NodeStats stats = data.get(node);
        return stats == null ? 0 : stats.failed;
    }

    // Clear all collected stats
    public synchronized void clear() {
        data.clear();
    }
}
