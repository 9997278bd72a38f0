/*
 * Caches message headers and integer flag masks in two key-value stores: "headers" maps mid to an
 * FST-serialized CCHeader, and "flags" holds masks. Thread masks sit under "g_" plus an
 * account-scoped gid key, and custom masks are written under the mid. Standard message flags and
 * unread state are delegated to the realm. In-memory maps add a received-time memo, a header map
 * replaced in bulk, and a reply/forward map handed to callers. One shared instance comes from
 * kHeaders, and memory events trim both stores. Header reads, writes and deletes lock on the
 * instance.
 */
package caches;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.mail.Flags;

import managers.CanaryCoreRelationsManager;

import objects.CCHeader;
import objects.CCNullSafety;

import serializers.LambdaSerializer;

import shared.CCLog;
import shared.CCRealm;
import shared.impls.CCMemoryManagerImplementation;

public class CanaryCoreHeaderCache {
    /**
     * dbQueue holds headers keyed by mid; flagQueue holds integer masks under the key forms
     * described for the methods below.
     */
    KeyValueDB dbQueue,  flagQueue;
    public boolean isCorrupted;
    private static volatile CanaryCoreHeaderCache mInstance;
    /**
     * Memo of mid to received time, used as a sort key. Each initializeDBs replaces it, and
     * entries otherwise stay even if the header is later rewritten.
     */
    private Map<String, Long> receivedTimes;

    /**
     * Kept apart from the stores: filled only by setHeaderCacheWindows and read by
     * getHeaderCacheForWindows.
     */
    private ConcurrentHashMap<String, CCHeader> headerCacheWindows;
    /**
     * This class never reads or writes the map itself. It is returned as-is by
     * getIsHeaderReplyOrForwardCache for callers to fill.
     */
    private ConcurrentHashMap<String, Integer> isHeaderReplyOrForwardCache;





    /**
     * The stores open before the memory subscription is registered, so freeCache never sees null
     * stores.
     */
    public CanaryCoreHeaderCache() {
        initializeDBs();
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
        headerCacheWindows = new ConcurrentHashMap<>();
        isHeaderReplyOrForwardCache = new ConcurrentHashMap<>();
    }


    private static CanaryCoreHeaderCache getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreHeaderCache.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreHeaderCache();
                }
            }
        }
        return mInstance;
    }

    public static synchronized CanaryCoreHeaderCache kHeaders() {
        return getInstance();
    }

    /**
     * Key prefixes for the flag store, e.g. GKey("x") gives "g_x". The custom-flag queries below
     * scan for the "c_" prefix.
     */
    public String CFKey(String c) {
        return "c_" + c;
    }

    public String FKey(String f) {
        return "f_" + f;
    }

    public String GKey(String g) {
        return "g_" + g;
    }


    /**
     * Merges new bits into a thread's existing mask. The gid key is mapped to a mid, then back to
     * its gid, to read the current value. Example: existing 0b0101 with flags 0b0010 stores
     * 0b0111. If no mid is found, existing is 0 and flags are stored as-is.
     */
    public void addGFlags(int flags, long gid, String accountID) {
        String gidKey = CanaryCoreKeyCache.kKeys().GID_KEY(gid, accountID);
        int existingFlags = gFlagsForMid(CanaryCoreRelationsManager.kRelations().midForGid(gidKey));
        setGFlags(existingFlags | flags, gid, accountID);
    }

    /**
     * Wipes both stores but leaves them open, so the instance stays usable; purge then reopens
     * them.
     */
    public synchronized void cleanup() {
        isCorrupted = false;

        dbQueue.wipe();
        flagQueue.wipe();
    }


    public synchronized void deleteHeader(CCHeader header) {
        if (header == null) {
            return;
        }
        dbQueue.delObject(header.mid);
    }

    public synchronized void deleteHeaderForMid(String mid) {
        if (mid == null) {
            return;
        }
        dbQueue.delObject(mid);
    }

    public void deleteHeaders(ArrayList<CCHeader> headers) {
        for (CCHeader header : headers) {
            deleteHeader(header);
        }
    }

    public void deleteHeadersForMids(ArrayList<String> mids) {
        for (String mid : mids) {
            deleteHeaderForMid(mid);
        }
    }

    /**
     * A null mid reports SEEN, so it counts as read.
     */
    public Flags flagsForMid(String mid) {
        if (mid == null) {
            Flags flags = new Flags(Flags.Flag.SEEN);
            return flags;
        }
        return CCRealm.kRealm().flagsForMid(mid);
    }

    public void freeCache(double percentage) {
        dbQueue.freeCache(percentage);
        flagQueue.freeCache(percentage);
    }

    /**
     * Maps mid to gid through the relations manager, reads "g_" + gid, and returns 0 when no mask
     * is stored.
     */
    public int gFlagsForMid(String mid) {
        if (mid == null) {
            return 0;
        }
        String gid = CanaryCoreRelationsManager.kRelations().gidForMid(mid);
        Integer flags = (Integer) flagQueue.getObject(GKey(gid));
        return CCNullSafety.ifNullThenDefault(flags, 0).intValue();
    }

    /**
     * Custom masks are read under the bare mid, with 0 when absent.
     */
    public int getCustomFlagsForMid(String mid) {
        if (mid == null || flagQueue.getObject(mid) == null) {
            return 0;
        }
        return (int) flagQueue.getObject(mid);
    }

    public CCHeader getHeaderCacheForWindows(String mid) {
        return headerCacheWindows.get(mid);
    }

    public ConcurrentHashMap<String, Integer> getIsHeaderReplyOrForwardCache() {
        return isHeaderReplyOrForwardCache;
    }

    public boolean hasFlagsForMid(String mid) {
        return CCRealm.kRealm().hasFlagsForMid(mid);
    }

    public boolean hasGFlagsForMid(String mid) {
        if (mid == null) {
            return false;
        }
        String gid = CanaryCoreRelationsManager.kRelations().gidForMid(mid);
        return (flagQueue.getObject(GKey(gid)) != null);
    }

    public synchronized CCHeader headerForMid(String mid) {
        if (mid == null) {
            return null;
        }
        CCHeader header = (CCHeader) dbQueue.getObject(mid);
        return header;
    }

    /**
     * If the header exists, its fields are overwritten and persisted only when jwpheader is set. A
     * session mismatch is only logged and the cached header is still returned. Otherwise a new
     * header is built, marked created and persisted.
     */
    public CCHeader headerWithMid(String mid, long receivedTime, long sentTime, String subject,
                                  int sender, ArrayList receiver, ArrayList cc, ArrayList bcc, Flags flags,
                                  int numAttachments, String session, boolean encrypted,
                                  boolean jwpheader, boolean inReply , ArrayList<String> inReplyMids) {
        CCHeader h = headerForMid(mid);
        if (h != null) {
            if (jwpheader) {
                h.receivedTime = receivedTime;
                h.sentTime = sentTime;
                h.subject = subject;
                h.setSenderId(sender);
                h.setReceiverId(receiver);
                h.setCCIds(cc);
                h.setBCCIds(bcc);
                h.numAttachments = numAttachments;
                h.encrypted = encrypted;
                h.created = true;
                h.hasInReplyTo = inReply;
                h.inReplyToMids = inReplyMids;
                persistHeader(h);
            }
            if (!h.session.equals(session)) {
                CCLog.e("headerWithMid: ", "Header Corruption Detected");
            }
            return h;
        }
        h = new CCHeader(mid, receivedTime, sentTime, subject, sender, receiver, cc, bcc,
                numAttachments, session, encrypted, inReply, inReplyMids);
        h.created = true;
        persistHeader(h);
        return h;
    }

    public ArrayList<CCHeader> headersForMids(ArrayList<String> mids) {
        if (mids == null) {
            return new ArrayList<CCHeader>();
        }
        ArrayList<CCHeader> headers = new ArrayList<CCHeader>();
        for (String mid : mids) {
            CCHeader header = headerForMid(mid);
            if (header != null) {
                headers.add(header);
            }
        }
        return headers;
    }

    /**
     * Headers go through an FST map serializer, and the flag store uses the default. The
     * received-time memo is reset here, and only the header store's corruption flag is merged.
     */
    public void initializeDBs() {
        dbQueue = KeyValueDB.dbWithName("headers", new LambdaSerializer(object -> {
            CCHeader h = (CCHeader)object;
            return LambdaSerializer.serializeFSTMap(h.serializableDict());
        }, object -> {
            ConcurrentHashMap m = LambdaSerializer.deserializeFSTMap(object);
            CCHeader h = CCHeader.fromDict(m);
            return h;
        }));

        receivedTimes = new ConcurrentHashMap<>();

        isCorrupted |= dbQueue.isCorrupted;

        flagQueue = KeyValueDB.dbWithName("flags");
    }

    public boolean isMidUnread(String mid) {
        return CCRealm.kRealm().isMidUnread(mid);
    }

    /**
     * Returns the same set when it already fits. Otherwise it keeps the num newest mids by
     * received time; mids without headers count as time 0 and sort last. Example: five mids with
     * num 3 keep the three latest, with order lost in the set.
     */
    public HashSet<String> limitMids(HashSet<String> mids, int num) {
        if (mids == null) {
            return new HashSet<>();
        }
        if (mids.size() <= num) {
            return mids;
        }
        Set<String> values = mids.stream().
                sorted((oid1, oid2) -> Long.compare(receivedTime(oid2), receivedTime(oid1)))
                .limit(num)
                .collect(Collectors.toSet());
        HashSet<String> ret = new HashSet<>(values);

        return ret;
    }

    /**
     * Scans the whole flag store for "c_" keys whose mask shares any bit with flags and returns
     * the key without its prefix. Example: flags 0b100 matches a stored 0b110.
     */
    public ArrayList midsMatchingCustomFlag(int flags) {
        ArrayList<String> result = new ArrayList<>();

        flagQueue.enumerate((key, value) -> {
            if (key.startsWith("c_") && ((flags & (int) value) > 0)) {
                result.add(key.substring(2));
            }
        });

        return result;
    }

    /**
     * The reverse of midsMatchingCustomFlag: returns "c_" keys whose mask shares no bit with
     * flags.
     */
    public ArrayList midsMissingCustomFlag(int flags) {
        ArrayList<String> result = new ArrayList<>();

        flagQueue.enumerate((key, value) -> {
            if (key.startsWith("c_") && ((flags & (int) value) == 0)) {
                result.add(key.substring(2));
            }
        });

        return result;
    }

    public synchronized void persistHeader(CCHeader header) {
        if (header == null) {
            return;
        }

        dbQueue.setObject(header.mid, header);
    }

    public void persistHeaders(ArrayList<CCHeader> headers) {
        for (CCHeader header : headers) {
            persistHeader(header);
        }
    }

    public void purge() {
        cleanup();
        initializeDBs();
    }

    /**
     * Looks up the header once per mid and memoizes its time. A null mid or missing header returns
     * 0 and is not memoized, so it is looked up again next time. The catch guards unboxing when
     * the map has no entry.
     */
    public long receivedTime(String mid) {
        if (mid == null) {
            return 0;
        }

        if (!receivedTimes.containsKey(mid)) {
            CCHeader header = headerForMid(mid);
            if (header == null) {
                return 0;
            }
            receivedTimes.put(mid, header.receivedTime);
        }
        try {
            return receivedTimes.get(mid);
        } catch (NullPointerException ex) {
            return 0;
        }
    }

    public void removeFlagsForMid(String mid) {
        CCRealm.kRealm().removeFlagsForMid(mid);
    }

    /**
     * Skips gids of 0 or below, while removeGFlagsForMid rejects only negative gids. The remaining
     * "g_" keys are deleted in one batch.
     */
    public void removeGFlagsForAllMid(ArrayList<Long> gids, String accountID) {
        if (accountID == null) {
            return;
        }
        ArrayList<String> keys = new ArrayList<>();
        for (long gid : gids) {
            if (gid <= 0) {
                continue;
            }
            String gidKey = CanaryCoreKeyCache.kKeys().GID_KEY(gid, accountID);
            String key = kHeaders().GKey(gidKey);
            if (key != null)   keys.add(key);
        }
        flagQueue.delObjects(keys);
    }

    public void removeGFlagsForMid(long gid, String accountID) {
        if (gid < 0 || accountID == null) {
            return;
        }
        String gidKey = CanaryCoreKeyCache.kKeys().GID_KEY(gid, accountID);
        flagQueue.delObject(GKey(gidKey));
    }

    public void setCustomFlags(int flags, String mid) {
        if (mid == null) {
            return;
        }
        flagQueue.setObject(mid, flags);
    }

    public void setFlags(Flags flags, String mid) {
        CCRealm.kRealm().setFlags(flags, mid);
    }

    /**
     * Overwrites the thread mask; use addGFlags to keep existing bits.
     */
    public void setGFlags(int flags, long gid, String accountID) {
        String gidKey = CanaryCoreKeyCache.kKeys().GID_KEY(gid, accountID);
        flagQueue.setObject(GKey(gidKey), flags);
    }

    /**
     * Keys must be boxed Long gids, because the cast unboxes them. Values are stored unchanged
     * under their "g_" keys in one batch write.
     */
    public void setGFlagsForAllMid(ConcurrentHashMap flagsToSet, String accountID) {
        ConcurrentHashMap values = new ConcurrentHashMap<>();
        flagsToSet.forEach((key, flagKey) -> {
            long gid = (long)key;
            String gidKey = CanaryCoreKeyCache.kKeys().GID_KEY(gid, accountID);
            String flags = GKey(gidKey);
            values.put(flags, flagKey);
        });

        flagQueue.setObjects(values);
    }

    /**
     * A null list leaves the map untouched. Otherwise the map is cleared and refilled, skipping
     * null headers or mids, and a later duplicate mid wins.
     */
    public void setHeaderCacheWindows(ArrayList<CCHeader> headers) {
        if (headers != null) {
            headerCacheWindows.clear();
            for (CCHeader header : headers) {
                if (header != null && header.mid != null) {
                    headerCacheWindows.put(header.mid, header);
                }
            }
        }
    }

    /**
     * Returns a new list ordered newest first; the stream sort is stable, so equal times keep
     * their input order. Example: times 100, 300, 200 give 300, 200, 100.
     */
    public ArrayList sortMidsAsPerReceivedTime(ArrayList<String> mids) {
        if (mids == null) {
            return new ArrayList<>();
        }
        Collection data = mids.stream()
                .sorted((oid1, oid2) -> Long.compare(receivedTime(oid2), receivedTime(oid1)))
                .collect(Collectors.toCollection(ArrayList::new));

        return (ArrayList) data;
    }
}
