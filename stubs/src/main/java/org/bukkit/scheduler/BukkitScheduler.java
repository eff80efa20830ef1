/* Stand-in for the server API (org.bukkit): tick-driven task queue plus async threads. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask, Runnable {
        final int id;
        final Runnable body;
        final long due;
        final Plugin plugin;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long due) { this.plugin = plugin; this.body = body; this.due = due; id = ++lastId; }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public int getTaskId() { return id; }

        @Override public void run() {
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    private long currentTick;
    private int lastId;
    private final List<Task> queue = new ArrayList<>();
    private final List<Thread> asyncThreads = new ArrayList<>();

    public synchronized BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }

    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // A null or disabled plugin is not rejected here, whereas Bukkit throws an exception for
        // either.
        Task t = new Task(plugin, task, currentTick + Math.max(1, delay));
        queue.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t;
        Thread th;
        synchronized (this) {
            t = new Task(plugin, task, -1);
            // Each async task gets its own daemon thread, where Bukkit runs async tasks on a
            // shared worker pool.
            th = new Thread(t, "standin-async-" + t.id);
            th.setDaemon(true);
            asyncThreads.add(th);
        }
        th.start();
        return t;
    }

    /** Engine: runs one tick (the tasks due now, in the order they were scheduled). */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : queue) if (t.due <= currentTick) due.add(t);
            queue.removeAll(due);
        }
        due.sort(Comparator.comparingLong(t -> t.due));
        for (Task t : due) if (!t.cancelled) t.run();
    }

    /** Engine: waits (up to 10 s each) for async threads still running. */
    public void awaitAsync() throws InterruptedException {
        while (true) {
            List<Thread> threads;
            synchronized (this) {
                threads = new ArrayList<>(asyncThreads);
                asyncThreads.clear();
            }
            if (threads.isEmpty()) return;
            for (Thread th : threads) th.join(10_000);
        }
    }

    /** Engine: drops every pending task. */
    public synchronized void clear() { queue.clear(); }
}
