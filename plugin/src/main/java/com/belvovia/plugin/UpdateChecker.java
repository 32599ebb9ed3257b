package com.belvovia.plugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Fetches the newest version as plain text from update-check-url and compares it with the
 * version in plugin.yml.
 */
public class UpdateChecker {

    private final BelvoVia plugin;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private boolean checked = false;
    private String latestVersion = null;

    public UpdateChecker(BelvoVia plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetches off the main thread, then stores the result and runs the callback on the main
     * thread. An empty update-check-url means no check at all.
     */
    public void checkAsync(Runnable callback) {
        String url = plugin.getConfig().getString("update-check-url", "");
        if (url == null || url.isBlank()) return;

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url.trim())).timeout(Duration.ofSeconds(10)).build();
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid update-check-url: " + url);
            return;
        }
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null || response.statusCode() != 200) {
                plugin.getLogger().warning("Update check failed: "
                        + (error != null ? error : "HTTP " + response.statusCode()));
                return;
            }
            String version = response.body().trim();
            SchedulerCompat.runDelayed(plugin, () -> {
                latestVersion = version;
                checked = true;
                callback.run();
            }, 1L);
        });
    }

    public boolean hasChecked() {
        return checked;
    }

    public boolean isUpdateAvailable() {
        return latestVersion != null && compareVersions(latestVersion, plugin.getDescription().getVersion()) > 0;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadUrl() {
        return plugin.getConfig().getString("update-download-url", "");
    }

    /**
     * Compares dotted versions part by part as numbers, so 1.10.0 is newer than 1.9.0. A missing
     * part counts as 0, and only the leading digits of a part count, so 1.0.0-SNAPSHOT equals 1.0.0.
     */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Long.compare(versionPart(left, i), versionPart(right, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }
}
