package managers.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.CCLevelDB;
import shared.CCLog;

/**
 * Write-ahead journal for move batches, so a batch survives an app kill before
 * the move has finished.
 *
 * A batch is stored through {@link #record} and removed through {@link #forget}
 * once it is done. Records that survive from an earlier run are handed back via
 * {@link #takeOrphans} for replay.
 */
public final class CCMoveJournal {
    private static final String TAG = "[MoveJournal]";
    private static final String kFileName = "move_journal.json";
    private static final int kFormatVersion = 1;

    /**
     * Records older than this, or dated this far in the future, are dropped
     * instead of being replayed.
     */
    static final long kMaxAgeMillis = 3L * 24 * 60 * 60 * 1000;

    /**
     * Volatile so the unsynchronized first null check in kMoveJournal never sees a partly built
     * instance.
     */
    private static volatile CCMoveJournal mInstance;

    /**
     * Holds one journaled batch. The uids array is kept as given; record passes it a sorted copy.
     */
    public static final class Entry {
        public final String id;
        public final String account;
        public final String source;
        public final String target;
        public final long uidValidity;
        public final long[] uids;
        public final long createdAt;

        Entry(String id, String account, String source, String target,
              long uidValidity, long[] uids, long createdAt) {
            this.id = id;
            this.account = account;
            this.source = source;
            this.target = target;
            this.uidValidity = uidValidity;
            this.uids = uids;
            this.createdAt = createdAt;
        }

        /**
         * Key describing the content of a move, independent of the record id.
         */
        static String contentKey(String account, String source, String target,
                                 long uidValidity, long[] uids) {
            // Arrays.toString keeps element order, so {3, 1} and {1, 3} give different keys.
            // record sorts uids before building a key so the same batch always matches.
            return account + "\n" + source + "\n" + target + "\n"
                    + uidValidity + "\n" + Arrays.toString(uids);
        }

        String contentKey() {
            return contentKey(account, source, target, uidValidity, uids);
        }

        @Override
        public String toString() {
            return "[" + account + "] " + source + " -> " + target +
                    " uids=" + uids.length;
        }
    }

    /** File backing the store, or null when it must not be persisted. */
    private final File file;
    /**
     * Insertion order is kept, so the file and takeOrphans list records in the order they were
     * loaded or recorded.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Records loaded from an earlier run. Only these are handed to {@link #takeOrphans}.
     */
    private final Set<String> orphaned = new HashSet<>();
    /**
     * Orphans currently handed out for replay, so they are not handed out a second
     * time. {@link #finishReplay(String, boolean)} releases them.
     */
    private final Set<String> replaying = new HashSet<>();
    private boolean loaded;

    CCMoveJournal(File file) {
        this.file = file;
    }

    /**
     * A null result turns the journal off, and every public method then returns early.
     */
    private static File defaultFile() {
        try {
            String dir = CCLevelDB.getAbsolutePath();
            return dir == null ? null : new File(dir, kFileName);
        } catch (Throwable tr) {
            CCLog.e(TAG, "Storage unavailable, moves will not be journaled", tr);
            return null;
        }
    }

    public static CCMoveJournal kMoveJournal() {
        if (mInstance == null) {
            synchronized (CCMoveJournal.class) {
                if (mInstance == null) {
                    // Double-checked: only the first caller builds the instance; later calls skip
                    // the lock.
                    mInstance = new CCMoveJournal(defaultFile());
                }
            }
        }
        return mInstance;
    }

    /**
     * Drops every record that has waited out the grace period.
     * The caller must hold the instance monitor.
     */
    private void dropExpired() {
        long now = System.currentTimeMillis();
        boolean resetAny = false;
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = it.next().getValue();
            long age = now - entry.createdAt;
            // A record is kept only while createdAt lies within kMaxAgeMillis of now in either
            // direction. With the 3-day limit of 259,200,000 ms, a record 2 days old is kept, and
            // one dated 4 days ahead is dropped. Records recorded in this run and records being
            // replayed are dropped too.
            if (age <= kMaxAgeMillis && now >= entry.createdAt - kMaxAgeMillis) continue;
            CCLog.w(TAG, "Dropping expired record " + entry);
            orphaned.remove(entry.id);
            replaying.remove(entry.id);
            it.remove();
            resetAny = true;
        }
        if (resetAny) {
            persist();
        }
    }

    /**
     * The caller must hold the instance monitor.
     */
    private void loadIfNeeded() {
        if (loaded || file == null) return;
        // Set before reading, so a failed read is not retried and the journal stays empty for the
        // rest of the run.
        loaded = true;

        if (!file.exists()) return;

        try {
            byte[] data = Files.readAllBytes(file.toPath());
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONArray array = root.getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
                JSONObject e = array.getJSONObject(i);
                JSONArray uidArray = e.getJSONArray("uids");
                long[] uids = new long[uidArray.length()];
                for (int j = 0; j < uids.length; j++) {
                    uids[j] = uidArray.getLong(j);
                }
                Entry entry = new Entry(e.getString("id"), e.getString("account"),
                        e.getString("source"), e.getString("target"),
                        e.getLong("uidValidity"), uids, e.getLong("createdAt"));
                entries.put(entry.id, entry);
                // Every record read back from disk counts as an orphan, even if the same batch is
                // recorded again later.
                orphaned.add(entry.id);
            }
            CCLog.i(TAG, "Loaded " + entries.size() + " pending move(s) from an earlier run");
        } catch (Exception e) {
            CCLog.e(TAG, "Unreadable journal, starting empty", e);
            // Discards records parsed before the error, so a half-read file never mixes into the
            // state.
            entries.clear();
            orphaned.clear();
            // Keep the bytes around for inspection rather than overwriting them.
            File broken = new File(file.getPath() + ".corrupt");
            //noinspection ResultOfMethodCallIgnored
            file.renameTo(broken);
        }
    }

    /**
     * Rewrites the whole set each time. Callers must make sure file is non-null. A failure is only
     * logged, so the file can lag behind memory until the next successful write.
     */
    private void persist() {
        try {
            JSONArray array = new JSONArray();
            for (Entry entry : entries.values()) {
                JSONObject e = new JSONObject();
                e.put("id", entry.id);
                e.put("account", entry.account);
                e.put("source", entry.source);
                e.put("target", entry.target);
                e.put("uidValidity", entry.uidValidity);
                JSONArray uidArray = new JSONArray();
                for (long uid : entry.uids) {
                    uidArray.put(uid);
                }
                e.put("uids", uidArray);
                e.put("createdAt", entry.createdAt);
                array.put(e);
            }
            JSONObject root = new JSONObject();
            root.put("v", kFormatVersion);
            root.put("entries", array);
            byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);

            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            // Write-then-rename so a crash mid-write can never leave a truncated
            // journal behind.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
                // Forces the bytes to disk before the rename, so the renamed file is never empty
                // after a power loss.
                out.getFD().sync();
            }
            // If the file system cannot move atomically, this throws. The previous journal then
            // stays in place and the failure is logged.
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            CCLog.e(TAG, "Failed to write journal", e);
        }
    }

    /**
     * Ends the replay of an orphan. When {@code clear} is true the record is
     * removed; otherwise it stays up for the next attempt.
     */
    public synchronized void finishReplay(String id, boolean clear) {
        // With clear false the record stays orphaned, so a later takeOrphans hands it out again.
        replaying.remove(id);
        if (clear) {
            forget(id);
        }
    }

    /**
     * Closes a single batch that finished for real and must not be replayed.
     */
    public synchronized void forget(String id) {
        // A null id, or a journal without a file, makes this a no-op.
        if (id == null || file == null) return;
        loadIfNeeded();
        Entry removed = entries.remove(id);
        orphaned.remove(id);
        replaying.remove(id);
        if (removed != null) {
            persist();
            CCLog.d(TAG, "Cleared " + removed);
        }
    }

    /**
     * Closes several batches that finished for real; the persistent store is
     * rewritten once.
     */
    public synchronized void forget(List<String> ids) {
        if (ids == null || ids.isEmpty() || file == null) return;
        loadIfNeeded();
        boolean removedAny = false;
        for (String id : ids) {
            if (id != null && entries.remove(id) != null) {
                removedAny = true;
            }
            // Removing from the sets runs even for a null id or an unknown id.
            orphaned.remove(id);
            replaying.remove(id);
        }
        if (removedAny) {
            persist();
            // The count is the number of ids passed in, not the number actually removed.
            CCLog.d(TAG, "Cleared " + ids.size() + " record(s)");
        }
    }

    /**
     * Stores a batch and returns the id to {@link #forget} once it is done.
     * Returns null when there is no journal file or the arguments are incomplete.
     */
    public synchronized String record(String account, String source, String target,
                                      long uidValidity, long[] uids) {
        if (file == null || account == null || source == null || target == null ||
                uids == null || uids.length == 0) {
            return null;
        }
        loadIfNeeded();
        // Clones so the caller's array is not reordered. Sorts so the same uids in any order
        // produce one record.
        long[] sorted = uids.clone();
        Arrays.sort(sorted);

        // An identical record already stored is reused instead of adding a
        // duplicate, and is no longer treated as an orphan.
        String contentKey = Entry.contentKey(account, source, target, uidValidity, sorted);
        for (Entry entry : entries.values()) {
            if (entry.contentKey().equals(contentKey)) {
                // A matching record is claimed by this run and is no longer handed to takeOrphans.
                // A replay already in progress stays marked as replaying.
                orphaned.remove(entry.id);
                return entry.id;
            }
        }

        Entry entry = new Entry(UUID.randomUUID().toString(), account, source, target,
                uidValidity, sorted, System.currentTimeMillis());
        entries.put(entry.id, entry);
        // Persisted before the id is returned, so the batch is on disk before the move starts,
        // unless the write failed.
        persist();
        CCLog.d(TAG, "Recorded " + entry);
        return entry.id;
    }

    /**
     * Returns how many records are currently stored, pending or orphaned.
     */
    public synchronized int size() {
        loadIfNeeded();
        return entries.size();
    }

    /**
     * Returns the orphaned records of {@code account} that are not already being
     * replayed and marks them as replaying. Records older than
     * {@link #kMaxAgeMillis} are dropped first.
     */
    public synchronized List<Entry> takeOrphans(String account) {
        List<Entry> result = new ArrayList<>();
        if (file == null || account == null) return result;
        loadIfNeeded();
        // Expiry runs only here, so records can stay in the file past the limit until orphans are
        // next taken.
        dropExpired();
        for (Entry entry : entries.values()) {
            if (!account.equals(entry.account)) continue;
            if (!orphaned.contains(entry.id) || replaying.contains(entry.id)) continue;
            replaying.add(entry.id);
            result.add(entry);
        }
        return result;
    }
}
