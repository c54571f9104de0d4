// Stand-in server part (not Bukkit's CraftScheduler): the BukkitScheduler. Tasks are counted in
// ticks; due sync tasks run on the main thread during its tick, due async ones on a thread pool.
// Tasks may be scheduled from any thread: they wait in a concurrent queue until the next tick.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinScheduler implements BukkitScheduler {
    private static final long NO_REPEATING = -1L;

    private final Server server;
    private final AtomicInteger ids = new AtomicInteger();
    private final ConcurrentLinkedQueue<Task> pending = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) -> {
        int c = Long.compare(a.nextRun, b.nextRun);
        return c != 0 ? c : Integer.compare(a.id, b.id);
    });
    private final Map<Integer, Task> live = new ConcurrentHashMap<>();
    private final ExecutorService executor;
    private volatile long currentTick;

    public StandinScheduler(Server server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "Standin Scheduler Thread - " + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        this.executor = Executors.newCachedThreadPool(factory);
    }

    /** Ticks run so far. */
    public long getCurrentTick() {
        return currentTick;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, NO_REPEATING);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, NO_REPEATING);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0L, NO_REPEATING);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, NO_REPEATING);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = live.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(live.values())) {
            if (task.plugin == plugin) {
                cancelTask(task.id);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (runnable == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // A disabled plug-in gets an IllegalStateException in this stub, whereas Bukkit's
            // scheduler throws IllegalPluginAccessException (also unchecked), so a catch written
            // for that exception does not catch this one.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // As Bukkit: a negative delay is none, a period of 0 is every tick, below -1 no repeat.
        if (delay < 0L) {
            delay = 0L;
        }
        if (period == 0L) {
            period = 1L;
        } else if (period < NO_REPEATING) {
            period = NO_REPEATING;
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, period);
        task.nextRun = currentTick + delay;
        live.put(task.id, task);
        pending.add(task);
        return task;
    }

    /**
     * One tick, on the main thread: tasks scheduled since the last tick join the queue (so a task
     * scheduled during a tick runs on a later one), then every due task runs or is handed to the
     * thread pool; repeating ones are queued again.
     */
    public void mainThreadHeartbeat() {
        long tick = ++currentTick;
        Task added;
        while ((added = pending.poll()) != null) {
            queue.add(added);
        }
        List<Task> due = new ArrayList<>();
        while (!queue.isEmpty() && queue.peek().nextRun <= tick) {
            due.add(queue.poll());
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                runLogged(task);
            } else {
                executor.execute(() -> runLogged(task));
            }
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
                queue.add(task);
            } else if (task.period <= 0) {
                live.remove(task.id);
            }
        }
    }

    private void runLogged(Task task) {
        if (task.cancelled) {
            return;
        }
        try {
            task.runnable.run();
        } catch (Throwable t) {
            server.print("[log] [" + task.plugin.getName() + "] WARNING: Task #" + task.id + " for "
                    + task.plugin.getDescription().getFullName() + " generated an exception");
            server.printStackTrace(t);
        }
    }

    /** Cancels everything and lets running async tasks finish for a moment. */
    public void shutdown() {
        for (Task task : new ArrayList<>(live.values())) {
            cancelTask(task.id);
        }
        queue.clear();
        pending.clear();
        executor.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdownNow();
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }
}
