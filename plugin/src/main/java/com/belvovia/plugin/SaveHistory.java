/*
 * Keeps a bounded, newest-first in-memory log of completed and postponed saves. Each record is
 * pushed onto the front of a deque, then trim drops entries from the back until the size fits
 * maxEntries, so with a limit of 3 the fourth record evicts the oldest. The public mutators and
 * recent are synchronized on the instance, and recent returns a copy, so callers can iterate while
 * new records arrive.
 */
package com.belvovia.plugin;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

public class SaveHistory {

    /**
     * A skipped entry carries the postpone reason in note and a duration of 0; a save entry has a
     * null note.
     */
    public static final class Entry {
        public final long timestamp;
        public final long durationMs;
        public final boolean skipped;
        public final String note;

        Entry(long timestamp, long durationMs, boolean skipped, String note) {
            this.timestamp = timestamp;
            this.durationMs = durationMs;
            this.skipped = skipped;
            this.note = note;
        }
    }

    private final Deque<Entry> entries = new ArrayDeque<>();
    private int maxEntries;

    public SaveHistory(int maxEntries) {
        // Limits below 1 become 1, so a config value of 0 still keeps the newest entry.
        this.maxEntries = Math.max(1, maxEntries);
    }

    public synchronized void setMaxEntries(int maxEntries) {
        this.maxEntries = Math.max(1, maxEntries);
        trim();
    }

    public synchronized void recordSave(long durationMs) {
        entries.addFirst(new Entry(System.currentTimeMillis(), durationMs, false, null));
        trim();
    }

    public synchronized void recordSkip(String reason) {
        entries.addFirst(new Entry(System.currentTimeMillis(), 0, true, reason));
        trim();
    }

    /**
     * Not synchronized itself; every caller is a synchronized method that already holds the lock.
     */
    private void trim() {
        while (entries.size() > maxEntries) {
            entries.removeLast();
        }
    }

    public synchronized List<Entry> recent() {
        return new ArrayList<>(entries);
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Returns text with & codes still in place for the caller to colorize; the time uses HH:mm:ss
     * in the default zone.
     */
    public static String format(Entry e) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
        String time = fmt.format(new Date(e.timestamp));
        if (e.skipped) {
            return "&7[" + time + "] &e\u26A0 Skipped &7(" + (e.note != null ? e.note : "unknown") + ")";
        }
        return "&7[" + time + "] &aSaved &7in &f" + e.durationMs + "ms";
    }
}
