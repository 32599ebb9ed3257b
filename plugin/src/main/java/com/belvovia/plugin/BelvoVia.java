/*
 * Runs periodic world saves on a repeating timer, optionally postponing a save while server TPS is
 * below a threshold and forcing it once a set number of postponements has been reached. onEnable
 * builds the webhook sender, history log and update checker, then startTask arms the save timer,
 * whose ticks call attemptSave. attemptSave either schedules a one-shot retry of itself or hands
 * off to performSave. performSave runs the save, sends the chat, sound, history and webhook
 * notices, and resets nextSaveTime, which the status command and the placeholder getters read. The
 * /autosave command reloads config and restarts both timers, reports status and history, or saves
 * on demand, and operators get update notices on join and from the periodic check.
 */
package com.belvovia.plugin;

import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class BelvoVia extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Handle of the repeating save timer. It is null before startTask, after cancelTask, and when
     * saving is disabled in config, and the getters treat null as "no save scheduled".
     */
    private SchedulerCompat.CancellableTask saveTask;
    private SchedulerCompat.CancellableTask updateCheckTask;
    /**
     * The one-shot delayed attemptSave scheduled by a low-TPS postponement; at most one is held at
     * a time.
     */
    private SchedulerCompat.CancellableTask retryTask;
    /**
     * Estimated wall-clock millis of the next save, set by startTask, by each postponement and by
     * each completed save. It is only used for display; no timer reads it.
     */
    private long nextSaveTime;
    /**
     * -1 means no save has run since enable; getSecondsSinceLastSave passes this through as -1.
     */
    private long lastSaveTime = -1L;

    /**
     * Counts postponements since the last save. performSave and startTask reset it, and it is
     * compared against lag-aware-saving.max-postpones.
     */
    private int consecutivePostpones = 0;

    private UpdateChecker updateChecker;
    private DiscordWebhook discordWebhook;
    private SaveHistory saveHistory;

    /**
     * Latest version already announced to online ops, so repeated checks that find the same
     * release do not send it again.
     */
    private String lastNotifiedVersion = null;
    private final Random random = new Random();

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // the executor is only set when it exists.
        if (getCommand("autosave") != null) {
            getCommand("autosave").setExecutor(this);
        }
        Bukkit.getPluginManager().registerEvents(this, this);

        discordWebhook = new DiscordWebhook(this);
        // SaveHistory raises a limit below 1 to 1.
        saveHistory = new SaveHistory(getConfig().getInt("save-history.max-entries", 20));
        updateChecker = new UpdateChecker(this);

        setupPlaceholderApi();

        if (SchedulerCompat.isFolia()) {
            getLogger().info("Folia detected — using GlobalRegionScheduler for save timing.");
        }

        startTask();
        getLogger().info("BelvoVia enabled! Interval: " + getConfig().getInt("save-interval-minutes", 5) + " minute(s).");

        if (getConfig().getBoolean("check-for-updates", true)) {
            // One check runs right away at startup and startUpdateCheckTask repeats it. The
            // callback only messages ops once a check has found a newer version.
            updateChecker.checkAsync(this::notifyOnlineOpsIfUpdateAvailable);
            startUpdateCheckTask();
        }
    }

    /**
     * Cancels any existing update timer first, so a reload never leaves two running. The interval
     * is raised to at least 5 minutes and converted at 20 ticks per second: the default of 60
     * gives 60*60*20 = 72000 ticks, used for both the first delay and the period.
     */
    private void startUpdateCheckTask() {
        cancelUpdateCheckTask();
        int intervalMinutes = getConfig().getInt("update-check-interval-minutes", 60);
        if (intervalMinutes < 5) intervalMinutes = 5;
        long intervalTicks = intervalMinutes * 60L * 20L;

        updateCheckTask = SchedulerCompat.runTimer(this,
                () -> updateChecker.checkAsync(this::notifyOnlineOpsIfUpdateAvailable),
                intervalTicks, intervalTicks);
    }

    private void cancelUpdateCheckTask() {
        if (updateCheckTask != null) {
            updateCheckTask.cancel();
            updateCheckTask = null;
        }
    }

    /**
     * Returns quietly until a check has completed and found an update. If two checks both return
     * 1.2, ops are messaged once; a later 1.3 messages them again. A null latest version never
     * matches, so it is sent every time.
     */
    private void notifyOnlineOpsIfUpdateAvailable() {
        if (updateChecker == null || !updateChecker.hasChecked() || !updateChecker.isUpdateAvailable()) return;

        String latest = updateChecker.getLatestVersion();
        if (latest != null && latest.equals(lastNotifiedVersion)) return;
        lastNotifiedVersion = latest;

        String message1 = colorize("&a[BelvoVia] &eA new version is available: &f" + latest
                + " &e(you have &f" + getDescription().getVersion() + "&e).");
        String message2 = colorize("&7Download: &f" + updateChecker.getDownloadUrl());

        for (Player op : Bukkit.getOnlinePlayers()) {
            if (op.isOp()) {
                op.sendMessage(message1);
                op.sendMessage(message2);
            }
        }
    }

    /**
     * Stops the save timer, any pending retry and the update timer, then dispatches a final
     * flushed save from the console.
     */
    @Override
    public void onDisable() {
        cancelTask();
        cancelUpdateCheckTask();

        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all flush");
        getLogger().info("BelvoVia disabled.");
    }

    /**
     * The expansion is built only when PlaceholderAPI is installed. Catching Throwable also covers
     * linkage errors, so a failed hook logs a warning and enable continues.
     */
    private void setupPlaceholderApi() {
        PluginManager pm = Bukkit.getPluginManager();
        if (pm.getPlugin("PlaceholderAPI") != null) {
            try {
                new BelvoViaExpansion(this).register();
                getLogger().info("Hooked into PlaceholderAPI.");
            } catch (Throwable t) {
                getLogger().warning("Found PlaceholderAPI but failed to register expansion: " + t.getMessage());
            }
        }
    }

    /**
     * Cancels first, so calling it on reload replaces the old timer. When enabled is false it
     * returns and leaves saveTask null. The tick period and nextSaveTime come from the same
     * minutes: 5 minutes is 5*60*20 = 6000 ticks and 300000 ms.
     */
    private void startTask() {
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
        long intervalTicks = minutes * 60L * 20L;

        nextSaveTime = System.currentTimeMillis() + (minutes * 60L * 1000L);
        consecutivePostpones = 0;

        // The first save runs after one full interval, not immediately.
        saveTask = SchedulerCompat.runTimer(this, this::attemptSave,
                intervalTicks, intervalTicks);
    }

    /**
     * Both handles are set back to null after cancelling, and getNextSaveTime and
     * getSecondsUntilNextSave rely on that.
     */
    private void cancelTask() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        // A pending low-TPS retry belongs to the timer, so it stops with it.
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    /**
     * Called by the repeating timer and by its own retries. With lag awareness off it saves
     * unconditionally. With the defaults (min 15, max 3, 10 s delay) and TPS at 12, the first
     * three calls each postpone and schedule a retry 10 s later, and the fourth forces the save.
     * The repeating timer keeps running meanwhile, so a timer tick during a retry chain counts
     * toward the same limit.
     */
    private void attemptSave() {
        if (!getConfig().getBoolean("lag-aware-saving.enabled", true)) {
            performSave(false);
            return;
        }

        double minTps = getConfig().getDouble("lag-aware-saving.min-tps", 15.0);
        int maxPostpones = getConfig().getInt("lag-aware-saving.max-postpones", 3);

        double currentTps = getCurrentTps();

        // If max-postpones is 0 or less this branch never runs, and low TPS leads straight to a
        // forced save.
        if (currentTps < minTps && consecutivePostpones < maxPostpones) {
            consecutivePostpones++;
            int delaySeconds = getConfig().getInt("lag-aware-saving.retry-delay-seconds", 10);
            String reason = String.format("TPS %.1f below threshold %.1f (attempt %d/%d)",
                    currentTps, minTps, consecutivePostpones, maxPostpones);

            getLogger().warning("Postponing save-all: " + reason);

            if (getConfig().getBoolean("save-history.enabled", true)) {
                saveHistory.recordSkip(reason);
            }
            if (getConfig().getBoolean("discord-webhook.notify-on-skip", false)) {
                discordWebhook.sendAsync(":warning: BelvoVia postponed save — " + reason);
            }

            // Points the countdown at the retry, so status shows about 10 seconds instead of the
            // full interval.
            nextSaveTime = System.currentTimeMillis() + (delaySeconds * 1000L);
            // A pending retry is replaced, so one chain runs and cancelTask can stop it.
            if (retryTask != null) {
                retryTask.cancel();
            }
            // The delay is converted to ticks: 10 seconds becomes 200 ticks.
            retryTask = SchedulerCompat.runDelayed(this, this::attemptSave, delaySeconds * 20L);
            return;
        }

        // True only when the cap has been reached and TPS is still low. A retry that finds TPS
        // recovered saves with forced set to false.
        boolean forced = consecutivePostpones >= maxPostpones && currentTps < minTps;
        if (forced) {
            getLogger().warning("Forcing save-all after " + maxPostpones
                    + " postponements despite low TPS (" + String.format("%.1f", currentTps) + ").");
        }
        performSave(forced);
    }

    /**
     * Uses the first element of getTPS, capped at 20. An empty array or any thrown failure reports
     * 20, and since the check is TPS < min-tps, a min-tps of 20 or less then never postpones.
     */
    private double getCurrentTps() {
        try {
            double[] tps = Bukkit.getServer().getTPS();
            return tps.length > 0 ? Math.min(tps[0], 20.0) : 20.0;
        } catch (Throwable t) {
            return 20.0;
        }
    }

    /**
     * Performs the actual save. With no specific worlds configured, "save-all" is dispatched
     * to the console ("save-all flush" when flush-on-save is enabled). With specific worlds
     * configured, each listed world is saved via World#save().
     */
    private void performSave(boolean forced) {
        // Duration is measured after the broadcast and sound steps, so durationMs includes them as
        // well as the save.
        long start = System.currentTimeMillis();
        // Resetting here ends any postponement count, including when /autosave now saves in the
        // middle of a chain.
        consecutivePostpones = 0;

        if (getConfig().getBoolean("log-to-console", true)) {
            getLogger().info(getConfig().getString("console-log-text", "[BelvoVia] Running automatic save-all..."));
        }

        // An absent or empty worlds list means the console save command covers every world.
        List<String> worldFilter = getConfig().getStringList("worlds");
        boolean useFlush = getConfig().getBoolean("flush-on-save", false);
        String saveCommand = useFlush ? "save-all flush" : "save-all";

        if (worldFilter != null && !worldFilter.isEmpty()) {
            if (useFlush) {
                getLogger().warning("flush-on-save is enabled, but World.save() (used for filtered "
                        + "world saves) has no flush equivalent — this save will not be guaranteed flushed.");
            }
            for (String worldName : worldFilter) {
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    world.save();
                } else {
                    getLogger().warning("Configured world '" + worldName + "' not found — skipping.");
                }
            }
        } else {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), saveCommand);
        }

        if (getConfig().getBoolean("broadcast-message", true)) {
            String msg = getConfig().getString("broadcast-text", "&a[AutoSave] &eWorld data has been saved automatically.");
            if (msg != null && !msg.isEmpty()) {
                Bukkit.broadcastMessage(colorize(msg));
            }
        }

        if (getConfig().getBoolean("play-sound", false)) {
            playGlobalSound(getRandomSound());
        }

        long durationMs = System.currentTimeMillis() - start;
        lastSaveTime = System.currentTimeMillis();

        if (getConfig().getBoolean("save-history.enabled", true)) {
            saveHistory.recordSave(durationMs);
        }
        if (getConfig().getBoolean("discord-webhook.notify-on-save", true)) {
            String note = forced ? " (forced despite low TPS)" : "";
            discordWebhook.sendAsync(":floppy_disk: BelvoVia: world data saved in " + durationMs + "ms" + note);
        }

        // Re-bases the countdown on completion: a save finishing at time T with a 5-minute
        // interval shows the next save at T + 300000 ms.
        int minutes = getConfig().getInt("save-interval-minutes", 5);
        nextSaveTime = System.currentTimeMillis() + (minutes * 60L * 1000L);
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage text. belvovia.admin is
     * checked before any subcommand, subcommand matching ignores case, and a missing or unknown
     * subcommand shows help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("belvovia.admin")) {
            sender.sendMessage(colorize("&cYou don't have permission to use this command."));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload":
                // Config is reloaded before the history limit and the timers are rebuilt, so they
                // read the new values. Lowering max-entries trims the history at once, and
                // startTask also clears the postponement count and any pending retry.
                reloadConfig();
                saveHistory.setMaxEntries(getConfig().getInt("save-history.max-entries", 20));
                startTask();
                if (getConfig().getBoolean("check-for-updates", true)) {
                    startUpdateCheckTask();
                } else {
                    cancelUpdateCheckTask();
                }
                sender.sendMessage(colorize("&a[BelvoVia] &eConfig reloaded! Interval set to "
                        + getConfig().getInt("save-interval-minutes", 5) + " minute(s)."));
                break;
            case "status":
                sendStatus(sender);
                break;
            case "now":
                sender.sendMessage(colorize("&a[BelvoVia] &eTriggering save-all now..."));
                // Saves immediately without the TPS check and leaves the repeating timer's phase
                // unchanged.
                performSave(false);
                break;
            case "history":
                sendHistory(sender);
                break;
            case "testsound":
                testSound(sender);
                break;
            default:
                sendHelp(sender);
                break;
        }
        return true;
    }

    /**
     * The next-save line appears only while the timer exists, the TPS line only with lag awareness
     * on, and the update line only after a check has completed.
     */
    private void sendStatus(CommandSender sender) {
        boolean enabled = getConfig().getBoolean("enabled", true);
        int interval = getConfig().getInt("save-interval-minutes", 5);
        long secondsLeft = getSecondsUntilNextSave();

        sender.sendMessage(colorize("&a[BelvoVia] &eStatus:"));
        sender.sendMessage(colorize("  &7Enabled: &f" + (enabled ? "&aYes" : "&cNo")));
        sender.sendMessage(colorize("  &7Interval: &f" + interval + " minute(s)"));
        if (enabled && saveTask != null && secondsLeft >= 0) {
            sender.sendMessage(colorize("  &7Next save in: &f" + secondsLeft + " second(s)"));
        }

        List<String> worldFilter = getConfig().getStringList("worlds");
        String worldsText = (worldFilter != null && !worldFilter.isEmpty())
                ? "&f" + String.join(", ", worldFilter)
                : "&fAll worlds";
        sender.sendMessage(colorize("  &7Worlds: " + worldsText));

        if (getConfig().getBoolean("lag-aware-saving.enabled", true)) {
            sender.sendMessage(colorize("  &7Current TPS: &f" + String.format("%.1f", getCurrentTps())
                    + " &7(min: &f" + getConfig().getDouble("lag-aware-saving.min-tps", 15.0) + "&7)"));
        }

        if (updateChecker != null && updateChecker.hasChecked()) {
            if (updateChecker.isUpdateAvailable()) {
                sender.sendMessage(colorize("  &7Update: &e" + updateChecker.getLatestVersion()
                        + " available &7(you have &f" + getDescription().getVersion() + "&7)"));
            } else {
                sender.sendMessage(colorize("  &7Update: &aUp to date"));
            }
        }

        if (getConfig().getBoolean("discord-webhook.enabled", false)) {
            sender.sendMessage(colorize("  &7Discord webhook: &aEnabled"));
        }
    }

    /**
     * Entries come newest first. The history lives in memory only, so it starts empty after each
     * enable.
     */
    private void sendHistory(CommandSender sender) {
        if (!getConfig().getBoolean("save-history.enabled", true)) {
            sender.sendMessage(colorize("&c[BelvoVia] Save history is disabled in config."));
            return;
        }
        List<SaveHistory.Entry> entries = saveHistory.recent();
        sender.sendMessage(colorize("&a[BelvoVia] &eRecent save history:"));
        if (entries.isEmpty()) {
            sender.sendMessage(colorize("  &7No saves recorded yet this session."));
            return;
        }
        for (SaveHistory.Entry entry : entries) {
            sender.sendMessage(colorize("  " + SaveHistory.format(entry)));
        }
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(colorize("&a[BelvoVia] &eCommands:"));
        sender.sendMessage(colorize("  &7/autosave reload  &f- Reload config & restart timer"));
        sender.sendMessage(colorize("  &7/autosave status  &f- Show current status"));
        sender.sendMessage(colorize("  &7/autosave now     &f- Trigger save-all immediately"));
        sender.sendMessage(colorize("  &7/autosave history &f- Show recent save history"));
        sender.sendMessage(colorize("  &7/autosave testsound  &f- Test a random sound"));
    }

    /**
     * Unlike the broadcast path, this ignores lastNotifiedVersion, so the notice repeats on every
     * op login.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.isOp()) return;

        if (updateChecker != null && updateChecker.hasChecked() && updateChecker.isUpdateAvailable()) {
            player.sendMessage(colorize("&a[BelvoVia] &eA new version is available: &f"
                    + updateChecker.getLatestVersion()
                    + " &e(you have &f" + getDescription().getVersion() + "&e)."));
            player.sendMessage(colorize("&7Download: &f" + updateChecker.getDownloadUrl()));
        }
    }

    /**
     * Package-private for the placeholder expansion; returns -1 while no timer is running.
     */
    long getNextSaveTime() {
        return saveTask != null ? nextSaveTime : -1L;
    }

    /**
     * Integer division floors, so 9999 ms left reads as 9 seconds, and an overdue time reads as 0
     * rather than a negative number.
     */
    long getSecondsUntilNextSave() {
        if (saveTask == null) return -1L;
        return Math.max(0L, (nextSaveTime - System.currentTimeMillis()) / 1000L);
    }

    long getSecondsSinceLastSave() {
        if (lastSaveTime < 0L) return -1L;
        return Math.max(0L, (System.currentTimeMillis() - lastSaveTime) / 1000L);
    }

    /**
     * & is the alternate code character, so "&a" becomes the section-sign code for green.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Console senders are refused because the sound plays at the player's own location.
     */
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

    /**
     * Falls back to sound-name when random mode is off or its list is missing or empty.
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

    /**
     * Volume and pitch are clamped to 0.1–2.0, so a configured 5.0 plays at 2.0 and 0 plays at
     * 0.1. Names are upper-cased before the enum lookup, so "block_note_block_pling" resolves; an
     * unknown name is logged and skipped.
     */
    private void playSoundToPlayer(Player player, String soundName, float volume, float pitch) {
        if (soundName == null || soundName.isEmpty()) {
            return;
        }

        volume = Math.max(0.1f, Math.min(2.0f, volume));
        pitch = Math.max(0.1f, Math.min(2.0f, pitch));

        try {
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid sound name in config: " + soundName
                    + ". Check the Bukkit Sound enum for your server version.");
        }
    }

    /**
     * Each player triggers its own lookup, so an invalid name logs one warning per online player.
     */
    private void playGlobalSound(String soundName) {
        float volume = (float) getConfig().getDouble("sound-volume", 1.0);
        float pitch = (float) getConfig().getDouble("sound-pitch", 1.0);

        for (Player p : Bukkit.getOnlinePlayers()) {
            playSoundToPlayer(p, soundName, volume, pitch);
        }
    }
}
