package shared.impls;

import caches.CanaryCoreThreadCache;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.CanaryCoreActiveManager;
import managers.views.CanaryCoreViewManager;

import objects.CCLruCache;

import shared.CCRealm;

/**
 * CCUnsubscribeManagerImplementation.java
 *
 * Description:
 *
 * Stores the unsubscribe options parsed from message headers for each thread, and keeps
 * the blacklisted, whitelisted and suspected newsletter senders.
 *
 */

public abstract class CCUnsubscribeManagerImplementation {

    /**
     * Set to true whenever the blacklist or whitelist changes. This class never resets it.
     */
    public boolean listsUpdated = false;
    /**
     * One LRU of 1000 entries shared by two key spaces. Thread ids map to URL lists, and senders
     * map to Integer flags.
     */
    private CCLruCache unsubscribeCache;
    private KeyValueDB db;

    //keys to be used with keyvalueDB
    private String kBlacklistKey(String sender) {
       // The prefixes keep list entries apart from the thread-id keys stored in the same db.
       return "Canary_Blacklist_" + sender;
    }

    private String kSuspectKey(String sender) {
        return "Canary_Suspect_" + sender;
    }

    private String kWhitelistKey(String sender) {
        return "Canary_Whitelist_" + sender;
    }

    public CCUnsubscribeManagerImplementation() {
        initialize();
    }

    /**
     * Blacklists a sender and removes it from the whitelist.
     *
     * @param sender
     */
    public void blacklistSender(String sender) {
        if (sender == null) {
            return;
        }

        // Senders are lowercased here and in both list lookups, so list membership ignores case.
        sender = sender.toLowerCase();
        db.setObject(kBlacklistKey(sender), 1);
        // Deleting the whitelist entry keeps a sender in at most one of the two lists.
        db.delObject(kWhitelistKey(sender));
        listsUpdated = true;

        CanaryCoreActiveManager.kCore().refreshModseq++;

        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    /**
     * Checks to see if the given thread might have an unsubscribe option
     *
     * @param threadId thread identifier to check
     * @return yes if it might have unsubscribe available
     */
    public boolean canUnsubscribe(String threadId) {
        if (threadId == null) {
            return false;
        }

        // Only presence matters. Any cached entry for the id counts as having options.
        if (unsubscribeCache.get(threadId) != null) {
            return true;
        }

        Object urls = getObjectFromDb(threadId);
        if (urls != null) {
            // Caching the db hit spares the db read on the next call.
            unsubscribeCache.put(threadId, urls);
            return true;
        }

        return false;
    }

    /**
     * Checks to see if the given sender might allow for us to unsubscribe them
     *
     * @param sender to check if we can unsubscribe to.
     * @return yes if we might have unsubscribe available
     */
    public boolean canUnsubscribeForSender(String sender) {
        // sender must not be null. A null message id from the realm yields false through
        // canUnsubscribe.
        if (sender.isEmpty()) {
            return false;
        }

        String lastMessageId = CCRealm.kRealm().newestMidToUnsubscribeForSender(sender);
        return canUnsubscribe(lastMessageId);
    }

    /**
     * Cleans up the unsubscribe manager db.
     */
    public void cleanup() {
        db.wipe();
        // initialize below opens a fresh db and cache, and registers one more memory listener.
        db = null;
        initialize();
    }

    /**
     * Checks to see if we already unsubscribed from an email
     *
     * @param sender sender who might have unsubscribe
     * @return yes if we unsubcribed from the sender
     */
    public boolean didUnsubscribeForSender(String sender) {
        if (sender.isEmpty()) {
            return false;
        }

        return CCRealm.kRealm().didUnsubscribeForSender(sender);
    }

    /**
     * Receives the fraction that the cache should free from itself.
     *
     * @param fractionToFail
     */
    public void freeCache(double fractionToFail) {
        db.freeCache(fractionToFail);

        // A fraction of exactly 1.0 empties the cache. Any other fraction keeps count minus
        // fraction times count, truncated.
        if (fractionToFail == 1.0) {
            unsubscribeCache.evictAll();
            return;
        }

        double count = unsubscribeCache.size();
        // For example, 1000 entries at 0.25 keeps 750, and 3 entries at 0.5 keeps 1.
        int trimToSize = (int)(count - (fractionToFail*count));
        unsubscribeCache.trimToSize(trimToSize);
    }

    /**
     * Returns the object stored in the database for the given key.
     *
     * @param threadId
     * @return the object for the given key stored in the db.
     */
    public <T> T getObjectFromDb(String threadId) {
        if(threadId == null) {
            return null;
        }
        // A local copy means a cleanup that nulls the field between the check and the read cannot
        // cause a NullPointerException.
        KeyValueDB db = this.db;
        if(db == null) {
            return null;
        }
        // The cast is unchecked, so a type mismatch surfaces as a ClassCastException where the
        // caller assigns the result.
        return (T)db.getObject(threadId);
    }

    /**
     * Initializes the manager
     */
    public void initialize() {
        db = KeyValueDB.dbWithName("unsubscribe");
        unsubscribeCache = new CCLruCache<String, ArrayList<String>>(1000);
        CCMemoryManagerImplementation.subscribeToMemoryEvent((fractionToFail) -> freeCache(fractionToFail));
    }

    /**
     *  Returns true if the sender is blacklisted
     *
     * @param sender sender to check
     * @return yes if the sender is blacklisted
     */
    public boolean isSenderBlacklisted(String sender) {
        if (sender == null) {
            return false;
        }

        sender = sender.toLowerCase();

        Object leaderboardEntry = unsubscribeCache.get(sender);
        if (leaderboardEntry != null) {
            // A cached URL list under the same key is not an Integer, so it falls through to the
            // db.
            if (leaderboardEntry instanceof Integer) {
                return leaderboardEntry.equals(1);
            }
        }

        Object foundValue = getObjectFromDb(kBlacklistKey(sender));
        if(foundValue != null) {
            unsubscribeCache.put(sender, foundValue);
            if (foundValue instanceof Integer) {
                return foundValue.equals(1);
            }
        }

        return false;
    }

    /**
     * Checks to see if the sender is whitelisted
     *
     * @param sender sender to check
     * @return yes if the sender is whitelisted
     */
    public boolean isSenderWhitelisted(String sender) {
        if (sender == null) {
            return false;
        }

        sender = sender.toLowerCase();
        return db.getObject(kWhitelistKey(sender)) == Integer.valueOf(1);
    }

    /**
     * Checks to see if the sender is a suspected newsletter
     *
     * @param sender sender to check
     * @return yes if the sender is a suspected newsletter
     */
    public boolean isSuspectedNewsletter(String sender) {
        if (sender == null) {
            return false;
        }

        // The sender is not lowercased here or in registerSuspectedNewsletter, so suspect lookups
        // are case-sensitive.
        Object leaderboardEntry = unsubscribeCache.get(sender);
        if (leaderboardEntry != null) {
            if (leaderboardEntry instanceof Integer) {
                return leaderboardEntry.equals(1);
            }
        }

        Integer isSuspect = (Integer)getObjectFromDb(kSuspectKey(sender));
        if(isSuspect != null) {
            unsubscribeCache.put(sender, isSuspect);
            if(isSuspect == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks a sender as suspected newsletter.
     *
     * @param sender sender to mark
     */
    public void registerSuspectedNewsletter(String sender) {
        if (sender == null) {
            return;
        }

        CanaryCoreThreadCache.kThreads().ensureThreadCategory(2, sender);
        db.setObject(kSuspectKey(sender), 1);
    }

    /**
     * Stores the unsubscribe options parsed from an unsubscribe header for a thread
     *
     * @param unsubscribeHeader
     */
    public void registerUnsubscribeHeader(String unsubscribeHeader, String threadID) {
        if (unsubscribeHeader == null || threadID == null) {
            return;
        }

        // The set merges old and new options and drops duplicates. The stored order is not kept.
        HashSet<String> urls = new HashSet<>();
        ArrayList<String> oldUrls = (ArrayList<String>)db.getObject(threadID);

        if (oldUrls != null) {
            urls.addAll(oldUrls);
        }

        ArrayList<String> newUrls = unsubscribeOptions(unsubscribeHeader);
        urls.addAll(newUrls);

        CanaryCoreThreadCache.kThreads().ensureThreadCategory(2, threadID);

        // An empty result removes the thread's entry instead of storing an empty list.
        if (urls.size() > 0) {
            db.setObject(threadID, new ArrayList<String>(urls));
        }
        else {
            db.delObject(threadID);
        }

        CCRealm.kRealm().synchronizeUnsubscribeChangesSync(threadID);
    }

    /**
     * Adds an unsubscribe url for a thread
     *
     * @param url
     */
    public void registerUnsubscribeURL(String url, String threadID) {
        if (url == null || threadID == null) {
            return;
        }

        HashSet<String> urls = new HashSet<>();
        ArrayList<String> oldUrls = (ArrayList<String>)db.getObject(threadID);

        if (oldUrls != null) {
            urls.addAll(oldUrls);
        }

        // The db is written and synchronized only when the url is new.
        if (urls.contains(url) == false) {
            urls.add(url);

            CanaryCoreThreadCache.kThreads().ensureThreadCategory(2, threadID);

            if (urls.size() > 0) {
                db.setObject(threadID, new ArrayList<String>(urls));
            }
            else {
                db.delObject(threadID);
            }

            CCRealm.kRealm().synchronizeUnsubscribeChangesSync(threadID);
        }
    }

    /**
     * Stores the unsubscribe urls for a thread
     *
     * @param urls
     */
    public void registerUnsubscribeURLs(List<String> urls, String threadID) {
        if (urls == null || threadID == null) {
            return;
        }

        CanaryCoreThreadCache.kThreads().ensureThreadCategory(2, threadID);

        // This replaces rather than merges. An empty list leaves any existing entry and skips
        // synchronizing.
        if (urls.size() > 0) {
            db.setObject(threadID, new ArrayList<String>(urls));

            CCRealm.kRealm().synchronizeUnsubscribeChangesSync(threadID);
        }
    }

    public void unsubscribe(String threadId)
    {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Unsubscribes from a sender if possible
     *
     * @param sender sender to ask to be unsubscribed from
     */
    public void unsubscribeForSender(String sender) {
        if (sender == null) {
            return;
        }

        String lastMessageId = CCRealm.kRealm().newestMidToUnsubscribeForSender(sender);
        unsubscribe(lastMessageId);
    }

    public String unsubscribeHeaderMailTo(ArrayList<String> urls) {
        for (String url : urls) {
            // Header entries carry the "header:" prefix. The result has that prefix stripped.
            if (url.startsWith("header:")) {
                url = url.substring("header:".length());
                if (url.startsWith("mailto:")) {
                    return url;
                }
            }
        }

        return null;
    }

    public String unsubscribeHeaderURL(ArrayList<String> urls) {
        for (String url : urls) {
            if (url.startsWith("header:")) {
                url = url.substring("header:".length());
                if (url.startsWith("mailto:")) {
                    // mailto options are left for unsubscribeHeaderMailTo.
                    continue;
                }

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return url;
                }
            }
        }

        return null;
    }

    public ArrayList<String> unsubscribeOptions(String unsubscribeHeader) {
        ArrayList<String> options = new ArrayList<>();
        Pattern pattern = Pattern.compile("<.*?>");
        Matcher matcher = pattern.matcher(unsubscribeHeader);

        while (matcher.find()) {
            String url = matcher.group();
            // Skips an empty "<>" match.
            if (url.length() > 2) {
                url = url.substring(1, url.length()-1);
                options.add("header:" + url);
            }
        }
        return options;
    }

    /**
     * Gets a unsubscribe url if possible
     *
     * @param threadId thread to find the url to unsubscribe to
     * @return a url to unsubscribe if found
     */
    public String unsubscribeURL(String threadId) {
        if (threadId == null) {
            return null;
        }

        ArrayList<String> urls = (ArrayList<String>)db.getObject(threadId);
        if (urls == null) {
            return null;
        }

        // The order of preference is header http(s), then plain http(s) entries, then header
        // mailto.
        String result = unsubscribeHeaderURL(urls);
        if (result != null) {
            return result;
        }

        result = unsubscribeURL(urls);
        if (result != null) {
            return result;
        }

        result = unsubscribeHeaderMailTo(urls);
        if (result != null) {
            return result;
        }

        return null;
    }

    public String unsubscribeURL(ArrayList<String> urls) {
        for (String url : urls) {
            // Only entries stored without the header prefix are considered, such as those from
            // registerUnsubscribeURL.
            if (url.startsWith("header:")) {
                continue;
            }

            if (url.startsWith("http://") || url.startsWith("https://")) {
                return url;
            }
        }

        return null;
    }

    /**
     * Whitelists a sender and removes it from the blacklist.
     *
     * @param sender sender to be whitelisted
     */
    public void whitelistSender(String sender) {
        if (sender == null) {
            return;
        }

        // This mirrors blacklistSender. The same lowercasing keeps both lists keyed alike.
        sender = sender.toLowerCase();
        db.setObject(kWhitelistKey(sender), 1);
        db.delObject(kBlacklistKey(sender));
        listsUpdated = true;

        CanaryCoreActiveManager.kCore().refreshModseq++;

        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
}
