package com.belvovia.plugin;

import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class BelvoVia extends JavaPlugin implements CommandExecutor {

    private BukkitTask saveTask;
    private long nextSaveTime;
    private final Random random = new Random();

    @Override
    public void onEnable() {
        saveDefaultConfig();

        if (getCommand("autosave") != null) {
            getCommand("autosave").setExecutor(this);
        }

        startTask();

        getLogger().info("BelvoVia enabled! Interval: " +
                getConfig().getInt("save-interval-minutes", 5) + " minute(s).");
    }

    @Override
    public void onDisable() {
        cancelTask();
        getLogger().info("BelvoVia disabled.");
    }

    private void startTask() {
        // Cancel any running timer first so a reload never leaves two save timers running. When
        // the config sets enabled to false, this also leaves no task at all.
        cancelTask();

        if (!getConfig().getBoolean("enabled", true)) {
            getLogger().info("BelvoVia is disabled in config. No task started.");
            return;
        }

        int minutes = getConfig().getInt("save-interval-minutes", 5);
        if (minutes < 1) {
            getLogger().warning("save-interval-minutes is less than 1. Defaulting to 1.");
            minutes = 1;
        }

        // Ticks run at 20 per second, so 5 minutes gives 5 * 20 * 60 = 6000 ticks. The long
        // literal keeps the product from overflowing int for large minute values.
        long intervalTicks = minutes * 20L * 60;

        // This is the estimated time of the first run, which fires after one full interval. It is
        // used only by the status countdown.
        nextSaveTime = System.currentTimeMillis() + (minutes * 60L * 1000L);

        saveTask = Bukkit.getScheduler().runTaskTimer(
                this,
                this::performSave,
                intervalTicks,
                intervalTicks
        );
    }

    private void cancelTask() {
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    private void performSave() {
        if (getConfig().getBoolean("log-to-console", true)) {
            getLogger().info(getConfig().getString(
                    "console-log-text",
                    "[BelvoVia] Running automatic save-all..."
            ));
        }

        // The command is sent as the console, so it runs no matter who triggered it. The timer is
        // synchronous, so this runs on the main thread.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all");

        if (getConfig().getBoolean("broadcast-message", true)) {
            String msg = getConfig().getString(
                    "broadcast-text",
                    "&a[AutoSave] &eWorld data has been saved automatically."
            );
            if (msg != null && !msg.isEmpty()) {
                Bukkit.broadcastMessage(colorize(msg));
            }
        }

        if (getConfig().getBoolean("play-sound", false)) {
            playGlobalSound();
        }

        // Same lower bound as the scheduled interval in startTask
        int minutes = Math.max(1, getConfig().getInt("save-interval-minutes", 5));
        nextSaveTime = System.currentTimeMillis() + (minutes * 60L * 1000L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("belvovia.admin")) {
            sender.sendMessage(colorize("&cYou don't have permission to use this command."));
            // Returning true stops Bukkit from also printing the command's usage text.
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                reloadConfig();
                // Restarting after reloadConfig applies the new interval, and the countdown begins
                // again from a full interval.
                startTask();
                sender.sendMessage(colorize("&a[BelvoVia] &eConfig reloaded! Interval set to "
                        + getConfig().getInt("save-interval-minutes", 5) + " minute(s)."));
            }
            case "status" -> {
                boolean enabled = getConfig().getBoolean("enabled", true);
                int interval = getConfig().getInt("save-interval-minutes", 5);
                // The countdown is clamped to 0 when a save is overdue. Integer division
                // truncates, so 1999 ms left shows as 1 second.
                long secondsLeft = Math.max(0, (nextSaveTime - System.currentTimeMillis()) / 1000L);

                sender.sendMessage(colorize("&a[BelvoVia] &eStatus:"));
                sender.sendMessage(colorize("  &7Enabled: &f" + (enabled ? "&aYes" : "&cNo")));
                sender.sendMessage(colorize("  &7Interval: &f" + interval + " minute(s)"));
                // saveTask is null when the config disables saving, so no countdown is shown in
                // that case.
                if (enabled && saveTask != null) {
                    sender.sendMessage(colorize("  &7Next save in: &f" + secondsLeft + " second(s)"));
                }
            }
            case "now" -> {
                sender.sendMessage(colorize("&a[BelvoVia] &eTriggering save-all now..."));
                performSave();
            }
            case "testsound" -> testSound(sender);
            default -> sendHelp(sender);
        }

        return true;
    }

    private void testSound(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(colorize("&cOnly players can test sounds."));
            return;
        }

        String soundName = getRandomSound();
        float volume = (float) getConfig().getDouble("sound-volume", 1.0);
        float pitch = (float) getConfig().getDouble("sound-pitch", 1.0);

        player.sendMessage(colorize("&aTesting random sound: &e" + soundName));
        player.sendMessage(colorize("&7Volume: &f" + volume + " &7| Pitch: &f" + pitch));
        playSoundToPlayer(player, soundName, volume, pitch);
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(colorize("&a[BelvoVia] &eCommands:"));
        sender.sendMessage(colorize("  &7/autosave reload     &f- Reload config & restart timer"));
        sender.sendMessage(colorize("  &7/autosave status     &f- Show current status"));
        sender.sendMessage(colorize("  &7/autosave now        &f- Trigger save-all immediately"));
        sender.sendMessage(colorize("  &7/autosave testsound  &f- Test a random sound"));
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Falls back to sound-name when random-sound is off or its list is empty.
     */
    private String getRandomSound() {
        if (getConfig().getBoolean("random-sound.enabled", false)) {
            List<String> soundList = getConfig().getStringList("random-sound.sounds");
            if (soundList != null && !soundList.isEmpty()) {
                int index = random.nextInt(soundList.size());
                return soundList.get(index);
            }
        }
        return getConfig().getString("sound-name", "BLOCK_NOTE_BLOCK_PLING");
    }

    private void playSoundToPlayer(Player player, String soundName, float volume, float pitch) {
        if (soundName == null || soundName.isEmpty()) {
            return;
        }

        // Volume and pitch are kept within 0.1 to 2.0, so a configured 3.0 is played as 2.0.
        volume = Math.max(0.1f, Math.min(2.0f, volume));
        pitch = Math.max(0.1f, Math.min(2.0f, pitch));

        try {
            // If playSound throws IllegalArgumentException for the name, it is logged and the
            // other players in the loop still get the sound.
            player.playSound(player.getLocation(), soundName, volume, pitch);
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid sound: " + soundName);
        }
    }

    private void playGlobalSound() {
        String soundName = getRandomSound();
        float volume = (float) getConfig().getDouble("sound-volume", 1.0);
        float pitch = (float) getConfig().getDouble("sound-pitch", 1.0);

        // Clamp here as well so the logged values match what players hear.
        volume = Math.max(0.1f, Math.min(2.0f, volume));
        pitch = Math.max(0.1f, Math.min(2.0f, pitch));

        for (Player player : Bukkit.getOnlinePlayers()) {
            playSoundToPlayer(player, soundName, volume, pitch);
        }

        getLogger().info("Played random sound: " + soundName + " (volume=" + volume + ", pitch=" + pitch + ")");
    }
}
