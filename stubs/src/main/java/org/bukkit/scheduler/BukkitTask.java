/*
 * Stand-in for the game server's plug-in API: a task the scheduler repeats until it is cancelled.
 */
package org.bukkit.scheduler;

public class BukkitTask {

    final Runnable runnable;
    final long period;
    long nextRun;
    boolean cancelled;

    BukkitTask(Runnable runnable, long firstRun, long period) {
        this.runnable = runnable;
        this.nextRun = firstRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
