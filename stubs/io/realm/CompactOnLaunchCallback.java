// Stand-in for Realm (io.realm.CompactOnLaunchCallback): asked whether a database file should be
// compacted when opened. The in-memory store has no file, so it never asks.
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
