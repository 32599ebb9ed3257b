// Stand-in for Bukkit's BukkitScheduler: tasks that run on the server's main thread when their
// tick comes. Folia's GlobalRegionScheduler stand-in queues on it too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    /**
     * A queued task; period 0 runs it once.
     */
    public static final class Task implements BukkitTask, ScheduledTask {
        private final Consumer<Task> body;
        private final long period;
        private long dueTick;
        private volatile boolean cancelled;

        private Task(Consumer<Task> body, long dueTick, long period) {
            this.body = body;
            this.dueTick = dueTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(t -> task.run(), delay, Math.max(1L, period));
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(t -> task.run(), delay, 0L);
    }

    /**
     * Safe from any thread; a delay under one tick runs on the next tick.
     */
    public synchronized Task schedule(Consumer<Task> body, long delay, long period) {
        Task task = new Task(body, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    /**
     * Advances one tick and runs the tasks that are due, in the order they were queued.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            tasks.stream().filter(task -> task.dueTick <= currentTick).forEach(due::add);
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.body.accept(task);
            } finally {
                synchronized (this) {
                    if (task.period > 0) {
                        task.dueTick = currentTick + task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        }
    }
}
