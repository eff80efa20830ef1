/* Stand-in for the server API (org.bukkit): a scheduled task handle. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
    boolean isCancelled();
    int getTaskId();
}
