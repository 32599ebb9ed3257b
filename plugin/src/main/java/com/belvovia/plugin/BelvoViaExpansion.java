/*
 * Exposes the save countdown, the time since the last save and two config values as PlaceholderAPI
 * placeholders under the belvovia identifier. It reads the plugin's package-private getters on
 * every request, so values are current with no caching.
 */
package com.belvovia.plugin;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Serves %belvovia_<param>% placeholders from the plugin's timer state and config.
 */
public class BelvoViaExpansion extends PlaceholderExpansion {

    private final BelvoVia plugin;

    public BelvoViaExpansion(BelvoVia plugin) {
        this.plugin = plugin;
    }

    /**
     * Keeps the expansion registered across PlaceholderAPI reloads, since the plugin registers it
     * only once at enable.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getIdentifier() {
        return "belvovia";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Param matching ignores case. Unknown params return null, which PlaceholderAPI treats as not
     * handled.
     */
    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        switch (params.toLowerCase()) {
            case "next_save": {
                long secs = plugin.getSecondsUntilNextSave();
                return secs >= 0 ? String.valueOf(secs) : "N/A";
            }
            case "next_save_time": {
                long millis = plugin.getNextSaveTime();
                // A value of -1 means no timer. The time is formatted in the JVM's default time
                // zone.
                if (millis <= 0) return "N/A";
                return new SimpleDateFormat("HH:mm:ss").format(new Date(millis));
            }
            case "last_save": {
                long secs = plugin.getSecondsSinceLastSave();
                // Reads "never" until a save has run since enable.
                return secs >= 0 ? String.valueOf(secs) : "never";
            }
            case "interval":
                return String.valueOf(plugin.getConfig().getInt("save-interval-minutes", 5));
            case "enabled":
                return String.valueOf(plugin.getConfig().getBoolean("enabled", true));
            default:
                return null;
        }
    }
}
