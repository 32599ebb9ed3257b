/*
 * Exercises the plug-in end to end through StandInServer. Each test starts a server with a config
 * edited from the built default, then feeds it console lines and tick counts and checks the
 * captured text. All server output lands in one byte buffer. run and tick return only the part
 * written during their own call, while out returns everything since the test began. Tests that
 * touch HTTP use WebStandIn, which serves a version text and records each request. They poll with
 * await because those calls finish off the main thread.
 */
package com.belvovia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.WebStandIn;

/**
 * Each test loads the built plug-in into the stand-in server as the server loads a jar, types
 * console lines and advances ticks (1200 ticks are one minute).
 */
class BelvoViaTest {

    /**
     * JUnit gives each test its own directory to serve as the server folder, so configs written by
     * one test never reach another.
     */
    @TempDir
    Path dir;
    /**
     * Never cleared, so when a test calls start twice, out still holds the first server's output.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Replaced by each call to start. The helpers always act on the latest server.
     */
    private StandInServer server;

    /**
     * Starts a server; each pair of strings replaces text in the default config.yml, and with no
     * pairs the plug-in writes its default itself.
     */
    private void start(boolean folia, String... replacements) throws Exception {
        Path config = dir.resolve("plugins/BelvoVia/config.yml");
        // Deleting first keeps a second start in the same test from reusing the config the
        // previous server wrote.
        Files.deleteIfExists(config);
        if (replacements.length > 0) {
            // Edits start from the built default in target/classes, so the tests follow whatever
            // that file holds.
            String text = Files.readString(Path.of("target/classes/config.yml"));
            for (int i = 0; i < replacements.length; i += 2) {
                // Each search text must occur, so a mistyped pair fails the test instead of
                // leaving the default untouched. Because replace changes every occurrence, several
                // pairs carry a leading newline or their parent key to pick out one enabled line.
                assertTrue(text.contains(replacements[i]), replacements[i]);
                text = text.replace(replacements[i], replacements[i + 1]);
            }
            Files.createDirectories(config.getParent());
            Files.writeString(config, text);
        }
        // The stream autoflushes and writes UTF-8, matching how out decodes the buffer, so section
        // signs compare correctly.
        server = new StandInServer(dir.toFile(), folia, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    private String out() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private String run(String... lines) {
        // The length before the commands marks where their output begins in the ever-growing
        // buffer.
        int mark = out().length();
        for (String line : lines) {
            server.console(line);
        }
        return out().substring(mark);
    }

    private String tick(int ticks) {
        int mark = out().length();
        server.tick(ticks);
        return out().substring(mark);
    }

    /**
     * Ticks until work that ends off the main thread shows, for at most five seconds.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of one tick plus 25 ms give the five seconds. Ticking is needed because
        // UpdateChecker hands its result back through a one-tick delayed task, which runs only
        // when the server ticks.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(25);
        }
        // Checked once more after the loop, so running out of time fails the test instead of
        // falling through.
        assertTrue(done.getAsBoolean());
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so the piece count minus one is the number
        // of occurrences; for example, "a-b-" split on "-" gives three pieces, so two.
        // Pattern.quote makes characters such as ( literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void enableWritesTheDefaultConfigAndHooksIn() throws Exception {
        start(false);
        assertTrue(Files.readString(dir.resolve("plugins/BelvoVia/config.yml")).contains("save-interval-minutes: 5"));
        assertTrue(out().contains("[INFO] [BelvoVia] Hooked into PlaceholderAPI."));
        assertTrue(out().contains("[INFO] [BelvoVia] BelvoVia enabled! Interval: 5 minute(s)."));
        assertFalse(out().contains("Folia"));
    }

    @Test
    void timedSaveRunsEveryIntervalWithBroadcastAndSound() throws Exception {
        // A 1-minute interval is 1200 ticks, and play-sound is turned on so the save also plays
        // the default sound to the joined player.
        start(false, "save-interval-minutes: 5", "save-interval-minutes: 1", "play-sound: false", "play-sound: true");
        run("join Alex");
        // Nothing has run after 1199 ticks. The 1200th tick fires the first save, and 1200 more
        // fire the second, which is why history holds two.
        assertFalse(tick(1199).contains("Running automatic save-all"));
        String save = tick(1);
        assertTrue(save.contains("[INFO] [BelvoVia] [BelvoVia] Running automatic save-all..."));
        assertTrue(save.contains("Saved world 'world_the_end'"));
        assertTrue(save.contains("console <- Saved the game"));
        assertTrue(save.contains("Alex <- §a[AutoSave] §eWorld data has been saved automatically."));
        assertTrue(save.contains("Alex hears BLOCK_NOTE_BLOCK_PLING (volume 1.0, pitch 1.0)"));
        assertTrue(tick(1200).contains("Saved the game"));
        assertEquals(2, count(run("autosave history"), "Saved §7in"));
    }

    @Test
    void worldsListAndFlushChangeWhatIsSaved() throws Exception {
        start(false, "worlds: []", "worlds: [world, nowhere]");
        // The list names one existing world and one that does not exist. The save therefore calls
        // World.save on 'world' only, skips the console command and warns about the other.
        String filtered = run("autosave now");
        assertTrue(filtered.contains("Saved world 'world'"));
        assertFalse(filtered.contains("world_nether"));
        assertFalse(filtered.contains("Saved the game"));
        assertTrue(filtered.contains("[WARNING] [BelvoVia] Configured world 'nowhere' not found"));
        assertTrue(run("autosave status").contains("Worlds: §fworld, nowhere"));

        // A fresh start with an empty worlds list and flush-on-save on dispatches save-all flush.
        start(false, "flush-on-save: false", "flush-on-save: true");
        assertTrue(run("autosave now").contains("Saved the game (flushed to disk)"));
    }

    @Test
    void lowTpsPostponesRetriesAndThenForcesTheSave() throws Exception {
        start(false, "save-interval-minutes: 5", "save-interval-minutes: 1");
        // 10 is under the default minimum of 15, so the first timer run postpones instead of
        // saving.
        run("tps 10");
        String first = tick(1200);
        assertTrue(first.contains("[WARNING] [BelvoVia] Postponing save-all: TPS 10.0 below threshold 15.0 (attempt 1/3)"));
        assertFalse(first.contains("Saved the game"));
        // Retries come 200 ticks apart, the default 10-second delay. Once the third postpone
        // reaches the cap of 3, the fourth attempt saves anyway.
        assertTrue(tick(200).contains("(attempt 2/3)"));
        assertTrue(tick(200).contains("(attempt 3/3)"));
        // The forced save lands at tick 1800, which is 1200 plus three 200-tick retries, so the
        // timer's next run at 2400 comes 600 ticks later.
        String forced = tick(200);
        assertTrue(forced.contains("Forcing save-all after 3 postponements despite low TPS (10.0)."));
        assertTrue(forced.contains("Saved the game"));
        String history = run("autosave history");
        assertEquals(3, count(history, "Skipped"));
        // The assertion expects the save listed above the skips, that is, newest first.
        assertTrue(history.indexOf("Saved §7in") < history.indexOf("Skipped"));

        // The forced save starts a new count, and a retry after TPS recovers is a normal save.
        assertTrue(tick(600).contains("(attempt 1/3)"));
        // Raising TPS before the retry makes attemptSave save with forced false, since TPS is no
        // longer low.
        run("tps 20");
        String recovered = tick(200);
        assertTrue(recovered.contains("Saved the game"));
        assertFalse(recovered.contains("Forcing"));

        // The third start turns lag-aware saving off, so the same low TPS still saves at the first
        // timer run.
        start(false, "lag-aware-saving:\n  enabled: true", "lag-aware-saving:\n  enabled: false",
                "save-interval-minutes: 5", "save-interval-minutes: 1");
        run("tps 10");
        assertTrue(tick(1200).contains("Saved the game"));
    }

    @Test
    void commandNeedsThePermissionAndUnknownArgumentsShowHelp() throws Exception {
        start(false);
        // Sam joins without op and Alex with op. An "as" prefix runs the command as that player,
        // and lines without it run as the console, which passes the permission check.
        run("join Sam", "join Alex op");
        String refused = run("as Sam autosave now");
        assertTrue(refused.contains("Sam <- §cYou don't have permission to use this command."));
        assertFalse(refused.contains("Saved the game"));
        // No argument and an unknown argument both reach sendHelp.
        assertTrue(run("as Alex autosave").contains("Alex <-   §7/autosave testsound"));
        assertTrue(run("autosave bogus").contains("console <- §a[BelvoVia] §eCommands:"));
    }

    @Test
    void reloadRestartsTheTimerAndResizesTheHistory() throws Exception {
        start(false, "save-interval-minutes: 5", "save-interval-minutes: 1");
        // Two saves are recorded before the history is shrunk to one entry.
        run("autosave now", "autosave now");
        Path config = dir.resolve("plugins/BelvoVia/config.yml");
        Files.writeString(config, Files.readString(config)
                .replace("save-interval-minutes: 1", "save-interval-minutes: 2")
                .replace("max-entries: 20", "max-entries: 1"));
        // 600 ticks pass before the reload. The restarted timer counts its full 2 minutes, 2400
        // ticks, from the reload, so nothing runs at 2399 and the save comes at 2400.
        tick(600);
        assertTrue(run("autosave reload").contains("Config reloaded! Interval set to 2 minute(s)."));
        // The assertion expects the older save to be dropped as soon as the size changes.
        assertEquals(1, count(run("autosave history"), "Saved §7in"));
        assertFalse(tick(2399).contains("Running automatic"));
        assertTrue(tick(1).contains("Running automatic"));

        // A reload that turns saving off also stops a pending low-TPS retry.
        run("tps 10");
        // The next timer run postpones and leaves a 200-tick retry pending.
        assertTrue(tick(2400).contains("(attempt 1/3)"));
        // The leading newline picks the top-level enabled key. On reload, startTask calls
        // cancelTask, which also cancels the retry, so 2400 further ticks print nothing from the
        // plug-in.
        Files.writeString(config, Files.readString(config).replace("\nenabled: true", "\nenabled: false"));
        run("autosave reload");
        assertFalse(tick(2400).contains("BelvoVia]"));
    }

    @Test
    void statusShowsTimerWorldsAndTps() throws Exception {
        start(false);
        // Status is read right after start, so little of the 300-second countdown has passed and
        // the pattern accepts 290 to 299.
        String status = run("tps 12.5", "autosave status");
        assertTrue(status.contains("Enabled: §f§aYes"));
        assertTrue(status.contains("Interval: §f5 minute(s)"));
        assertTrue(Pattern.compile("Next save in: §f29\\d second\\(s\\)").matcher(status).find());
        assertTrue(status.contains("Worlds: §fAll worlds"));
        assertTrue(status.contains("Current TPS: §f12.5 §7(min: §f15.0§7)"));
        // By default the update URL is empty and the webhook is off, so neither line appears.
        assertFalse(status.contains("Update:"));
        assertFalse(status.contains("Discord"));
    }

    @Test
    void timerSettingsDisableOrClampTheInterval() throws Exception {
        start(false, "\nenabled: true", "\nenabled: false");
        assertTrue(out().contains("BelvoVia is disabled in config. No task started."));
        String status = run("autosave status");
        assertTrue(status.contains("Enabled: §f§cNo"));
        assertFalse(status.contains("Next save in"));
        assertFalse(tick(6000).contains("Running automatic"));

        // An interval of 0 is raised to 1, so a save runs after 1200 ticks.
        start(false, "save-interval-minutes: 5", "save-interval-minutes: 0");
        assertTrue(out().contains("save-interval-minutes is less than 1. Defaulting to 1."));
        assertTrue(tick(1200).contains("Running automatic"));
    }

    @Test
    void nowSavesAtOnce() throws Exception {
        start(false);
        String now = run("autosave now");
        assertTrue(now.contains("console <- §a[BelvoVia] §eTriggering save-all now..."));
        assertTrue(now.contains("Saved the game"));
    }

    @Test
    void historyListsSavesAndCanBeDisabled() throws Exception {
        start(false);
        assertTrue(run("autosave history").contains("No saves recorded yet this session."));
        run("autosave now");
        assertTrue(run("autosave history").contains("§aSaved §7in §f"));

        start(false, "save-history:\n  enabled: true", "save-history:\n  enabled: false");
        assertTrue(run("autosave history").contains("§c[BelvoVia] Save history is disabled in config."));
    }

    @Test
    void testsoundPlaysTheChosenSoundClampedToPlayersOnly() throws Exception {
        // Random sound is turned on with a one-sound list, which fixes the choice. Volume 3.0 is
        // clamped to 2.0 and pitch 0.0 to 0.1.
        start(false, "  enabled: false\n  sounds: []", "  enabled: true\n  sounds: [UI_BUTTON_CLICK]",
                "sound-volume: 1.0", "sound-volume: 3.0", "sound-pitch: 1.0", "sound-pitch: 0.0");
        run("join Alex op");
        String heard = run("as Alex autosave testsound");
        assertTrue(heard.contains("Alex <- §aTesting random sound: §eUI_BUTTON_CLICK"));
        assertTrue(heard.contains("Alex hears UI_BUTTON_CLICK (volume 2.0, pitch 0.1)"));
        assertTrue(run("autosave testsound").contains("console <- §cOnly players can test sounds."));
    }

    @Test
    void invalidSaveSoundIsLoggedAndTheSaveGoesOn() throws Exception {
        // After upper-casing, Sound.valueOf fails, yet the broadcast and the history entry still
        // follow.
        start(false, "play-sound: false", "play-sound: true", "sound-name: BLOCK_NOTE_BLOCK_PLING", "sound-name: no_such_sound");
        run("join Alex");
        String save = run("autosave now");
        // The warning shows the name as configured, in lower case.
        assertTrue(save.contains("[WARNING] [BelvoVia] Invalid sound name in config: no_such_sound."));
        assertTrue(save.contains("Alex <- §a[AutoSave]"));
        assertTrue(run("autosave history").contains("Saved §7in"));
    }

    @Test
    void stopCancelsTheTimersAndFlushes() throws Exception {
        start(false, "save-interval-minutes: 5", "save-interval-minutes: 1");
        // onDisable cancels the timers before its own save-all flush, so no timed save runs in the
        // next 2400 ticks.
        String stop = run("stop");
        assertTrue(stop.contains("Saved the game (flushed to disk)"));
        assertTrue(stop.contains("[INFO] [BelvoVia] BelvoVia disabled."));
        assertFalse(tick(2400).contains("Running automatic"));
    }

    @Test
    void updateCheckTellsOpsOncePerNewVersion() throws Exception {
        // The test reads the port in use with getPort. requests lists what the server received.
        WebStandIn web = new WebStandIn(0, "9.9.9");
        try {
            String site = "http://127.0.0.1:" + web.getPort();
            start(false, "update-check-url: \"\"", "update-check-url: \"" + site + "/version\"",
                    "update-download-url: \"\"", "update-download-url: \"" + site + "/download\"",
                    "update-check-interval-minutes: 60", "update-check-interval-minutes: 1");
            // Only Alex is an op, so Sam must receive nothing.
            run("join Alex op", "join Sam");
            String told = "A new version is available: §f9.9.9 §e(you have §f1.0.0§e).";
            await(() -> out().contains("Alex <- §a[BelvoVia] §e" + told));
            assertTrue(out().contains("Alex <- §7Download: §f" + site + "/download"));
            assertFalse(out().contains("Sam <- §a[BelvoVia]"));

            // An interval under 5 minutes counts as 5, and the same version is not told again.
            tick(4800);
            Thread.sleep(200);
            // The 1-minute setting is raised to 5 minutes, 6000 ticks, so after 4800 ticks only
            // the startup request exists.
            assertEquals(1, web.requests.size());
            // These 1200 ticks reach 6000, when the repeating check sends its second request.
            tick(1200);
            await(() -> web.requests.size() == 2);
            // The wait and two ticks let the delayed callback run. Since 9.9.9 was already
            // announced, lastNotifiedVersion suppresses a second message.
            Thread.sleep(200);
            tick(2);
            assertEquals(1, count(out(), "Alex <- §a[BelvoVia] §e" + told));

            // onPlayerJoin tells a newly joined op regardless of lastNotifiedVersion.
            assertTrue(run("join Bob op").contains("Bob <- §a[BelvoVia] §e" + told));
            assertTrue(run("autosave status").contains("Update: §e9.9.9 available"));
        } finally {
            web.stop();
        }
    }

    @Test
    void updateCheckIsQuietWhenNotNewer() throws Exception {
        // The served version matches the plug-in's 1.0.0, so compareVersions returns 0 and no
        // update is reported.
        WebStandIn web = new WebStandIn(0, "1.0.0");
        try {
            start(false, "update-check-url: \"\"", "update-check-url: \"http://127.0.0.1:" + web.getPort() + "/\"");
            run("join Alex op");
            await(() -> run("autosave status").contains("Update: §aUp to date"));
            assertFalse(out().contains("A new version"));
        } finally {
            web.stop();
        }
    }

    @Test
    void webhookGetsSavesAndPostponesOnlyWhenEnabled() throws Exception {
        WebStandIn web = new WebStandIn(0, "1.0.0");
        try {
            String hook = "discord-webhook:\n  enabled: true\n  url: \"http://127.0.0.1:" + web.getPort() + "/hook\"";
            // notify-on-skip is turned on so the postpone is posted as well as the save.
            start(false, "discord-webhook:\n  enabled: false\n  url: \"\"", hook, "notify-on-skip: false", "notify-on-skip: true",
                    "save-interval-minutes: 5", "save-interval-minutes: 1");
            run("autosave now");
            // The duration in the message varies, so only its prefix is matched.
            await(() -> web.requests.stream().anyMatch(r -> r.startsWith(
                    "POST /hook {\"content\": \":floppy_disk: BelvoVia: world data saved in ")));
            run("tps 10");
            tick(1200);
            // The exact body shows the JSON shape, with the em dash sent unescaped.
            await(() -> web.requests.contains("POST /hook {\"content\": \":warning: BelvoVia postponed save — "
                    + "TPS 10.0 below threshold 15.0 (attempt 1/3)\"}"));
            assertTrue(run("autosave status").contains("Discord webhook: §aEnabled"));

            // Replacing true with false disables the hook while the URL stays. The 300 ms wait
            // gives any stray async post time to arrive before the counts are compared.
            start(false, "discord-webhook:\n  enabled: false\n  url: \"\"", hook.replace("true", "false"));
            int before = web.requests.size();
            run("autosave now");
            Thread.sleep(300);
            assertEquals(before, web.requests.size());
        } finally {
            web.stop();
        }
    }

    @Test
    void unreachableSitesAreLoggedAsWarnings() throws Exception {
        WebStandIn web = new WebStandIn(0, "9.9.9");
        // Stopped before use, so nothing answers on its port and both HTTP calls fail.
        web.stop();
        String site = "\"http://127.0.0.1:" + web.getPort() + "/\"";
        start(false, "update-check-url: \"\"", "update-check-url: " + site,
                "discord-webhook:\n  enabled: false\n  url: \"\"", "discord-webhook:\n  enabled: true\n  url: " + site);
        await(() -> out().contains("[WARNING] [BelvoVia] Update check failed: "));
        assertTrue(run("autosave now").contains("Saved the game"));
        await(() -> out().contains("[WARNING] [BelvoVia] Discord webhook failed: "));
        // A failed check returns before setting checked, so status prints no update line.
        assertFalse(run("autosave status").contains("Update:"));
    }

    @Test
    void placeholdersFollowTheSaveTimer() throws Exception {
        start(false);
        run("join Alex op");
        String before = run("papi parse Alex %belvovia_interval% %belvovia_last_save% %belvovia_next_save% "
                + "%belvovia_enabled% %belvovia_nope%");
        // The pattern expects interval 5, last save never, next save 290 to 299, enabled true, and
        // an unknown placeholder left as typed.
        assertTrue(Pattern.compile("console <- 5 never 29\\d true %belvovia_nope%").matcher(before).find());
        run("autosave now");
        String after = run("papi parse Alex %belvovia_last_save% %belvovia_next_save_time%");
        // After a save, the last save reads 0 seconds and next_save_time reads as a clock time.
        assertTrue(Pattern.compile("console <- 0 \\d\\d:\\d\\d:\\d\\d").matcher(after).find());

        start(false, "\nenabled: true", "\nenabled: false");
        // With saving off no timer exists, so both next-save placeholders read N/A.
        assertTrue(run("papi parse Alex %belvovia_next_save% %belvovia_next_save_time% %belvovia_enabled%")
                .contains("console <- N/A N/A false"));
    }

    @Test
    void foliaRunsTheTimerAndRetryThroughTheGlobalRegionScheduler() throws Exception {
        start(true, "save-interval-minutes: 5", "save-interval-minutes: 1");
        assertTrue(out().contains("Folia detected"));
        // On Folia the same timing holds: a save at 1200, a postpone at the next 1200 and a retry
        // 200 ticks later.
        assertTrue(tick(1200).contains("Saved the game"));
        run("tps 10");
        assertTrue(tick(1200).contains("(attempt 1/3)"));
        assertTrue(tick(200).contains("(attempt 2/3)"));
    }

    @Test
    void versionsCompareByNumber() {
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(UpdateChecker.compareVersions("1.10.0", "1.9.0") > 0);
        assertTrue(UpdateChecker.compareVersions("1.0.0", "1.0.1") < 0);
        // The suffix is cut back to its leading digits, and the missing third part of 1.0 counts
        // as 0.
        assertEquals(0, UpdateChecker.compareVersions("1.0.0-SNAPSHOT", "1.0"));
    }
}
