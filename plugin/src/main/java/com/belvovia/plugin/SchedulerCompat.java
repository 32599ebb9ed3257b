package com.belvovia.plugin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on the main thread through the Bukkit scheduler, or through the GlobalRegionScheduler
 * on Folia, where the Bukkit scheduler is not available.
 */
public final class SchedulerCompat {

    /**
     * A timer or delayed task of either scheduler.
     */
    public interface CancellableTask {
        void cancel();
    }

    // Only Folia ships this class, so its presence tells Folia from Bukkit and Paper.
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private SchedulerCompat() {
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static CancellableTask runTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // The GlobalRegionScheduler refuses delays and periods under one tick.
            ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                    t -> task.run(), Math.max(1L, delayTicks), Math.max(1L, periodTicks));
            return scheduled::cancel;
        }
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    public static CancellableTask runDelayed(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA) {
            ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runDelayed(plugin,
                    t -> task.run(), Math.max(1L, delayTicks));
            return scheduled::cancel;
        }
        BukkitTask scheduled = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        return scheduled::cancel;
    }
}
