// Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask (not the real API): a task the stand-in
// scheduler runs.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
