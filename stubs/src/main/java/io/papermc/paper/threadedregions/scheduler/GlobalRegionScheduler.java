// Stand-in for Folia's GlobalRegionScheduler: its tasks run on the stand-in server's main thread,
// queued with the Bukkit scheduler stand-in.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Queues tasks on the given Bukkit scheduler and ignores the plugin, unlike Folia, which records
 * each task's owning plugin.
 */
public class GlobalRegionScheduler {

    private final BukkitScheduler queue;

    public GlobalRegionScheduler(BukkitScheduler queue) {
        this.queue = queue;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                        long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) {
            throw new IllegalArgumentException("Delay and period must be at least one tick.");
        }
        return queue.schedule(task::accept, initialDelayTicks, periodTicks);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) {
            throw new IllegalArgumentException("Delay must be at least one tick.");
        }
        return queue.schedule(task::accept, delayTicks, 0L);
    }
}
