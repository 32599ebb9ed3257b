/*
 * Posts plain-text notices to a Discord webhook without blocking the caller. sendAsync rereads the
 * enabled flag and URL on every call, builds a JSON POST whose text goes through jsonEscape, and
 * hands it to one shared HttpClient. Outcomes are only logged, so callers never learn whether
 * delivery worked.
 */
package com.belvovia.plugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Posts messages to the Discord webhook in discord-webhook.url.
 */
public class DiscordWebhook {

    private final BelvoVia plugin;
    /**
     * Reused for every post. The 10-second connect timeout and the 10-second per-request timeout
     * together bound how long an unreachable host can hold a request.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public DiscordWebhook(BelvoVia plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends {"content": message} off the main thread, only when the webhook is enabled and has a
     * URL. Discord answers 204 on success; any failure is logged and never reaches the caller.
     */
    public void sendAsync(String message) {
        // Reading the config on each call means a reload applies without building a new instance.
        if (!plugin.getConfig().getBoolean("discord-webhook.enabled", false)) return;
        String url = plugin.getConfig().getString("discord-webhook.url", "");
        if (url == null || url.isBlank()) return;

        HttpRequest request;
        try {
            // A malformed URL makes URI.create or newBuilder throw IllegalArgumentException. The
            // catch turns that into one warning and no request.
            request = HttpRequest.newBuilder(URI.create(url.trim()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"content\": \"" + jsonEscape(message) + "\"}"))
                    .build();
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid discord-webhook.url: " + url);
            return;
        }
        // This callback runs on an HttpClient thread, not the server thread, so it only logs. An
        // exception such as a refused connection, or a status of 300 or above, is reported. Any
        // 2xx passes silently.
        client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null || response.statusCode() >= 300) {
                plugin.getLogger().warning("Discord webhook failed: "
                        + (error != null ? error : "HTTP " + response.statusCode()));
            }
        });
    }

    private static String jsonEscape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
