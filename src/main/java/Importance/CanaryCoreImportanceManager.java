/*
 * Runs a singleton that owns one importance model per sender mailbox, cached in memory and
 * persisted in a key-value database, and uses those models to score recent threads. actionForMid
 * asks the sender's model for a read or reply prediction and adds a contact-based scale and an age
 * decay. generateImportantItemsForType scans the sent folder within a remote-configured number of
 * days, and for the all type the inbox too. It scores each unseen, undismissed thread and keeps
 * one read and one reply item per sender. importantItems serves the cached list and runs one
 * generation at a time, with at most one queued rerun. Blacklisted senders and dismissed ids live
 * in preferences.
 */
package Importance;

import Importance.blocks.CCImportantThreadProtocol;
import Importance.blocks.ImportanceActionWithProbBlock;
import Importance.blocks.ImportanceItemsBlock;
import Importance.enums.CCImportantActionType;
import Importance.objects.CCImportantItem;
import Importance.objects.CCImportantReadThreadItem;
import Importance.objects.CCImportantReplyThreadItem;

import async.SerialExecutor;

import caches.CanaryCoreHeaderCache;

import classes.CCAtomicCounter;
import classes.TimeConverter;
import classes.UniqueSortedArray;
import classes.blocks.CCCallbackBlock;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRemoteConfigManager;
import managers.blocks.ThreadOrganizerCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolderGroup;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCThread;
import objects.CCThreadSafeSet;

import serializers.LambdaSerializer;

import shared.CCLog;
import shared.CCRealm;
import shared.impls.CCMemoryManagerImplementation;
import shared.impls.CCUtilityManagerImplementation;

public class CanaryCoreImportanceManager {

    /***********************************************************
     * Variables
     ***********************************************************/

    private AtomicBoolean needsGenerate = new AtomicBoolean(true);
    /**
     * True while a generation started by importantItems runs; needsGenerate, declared above,
     * starts true so the first generateIfNeeded call generates.
     */
    private AtomicBoolean isItemsGenerating = new AtomicBoolean(false);
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile CanaryCoreImportanceManager mInstance = null;
    /**
     * Models by mailbox, filled by getModel from the database or with new empty models.
     */
    public ConcurrentHashMap<String, CCImportanceModel> models = new ConcurrentHashMap<>();
    private KeyValueDB db;
    public boolean isCorrupted;

    /**
     * Senders for whom getModel returns null, so actionForMid answers none for them; the whole set
     * is written to preferences on each change.
     */
    public Set blacklistSenders;
    public CCThreadSafeSet dismissMids;
    private SerialExecutor mQueue = new SerialExecutor("canary.importance");
    public ArrayList items; // dirty cache objects

    /*******************************************************************************************************
     * Initializers
     *******************************************************************************************************/

    public CanaryCoreImportanceManager() {
        // The database opens first; then the blacklist and dismissed ids load from preferences, or
        // start empty when their keys are absent, and freeCache is registered for memory events.
        initializeDBs();

        if (CanaryCorePreferencesManager.kPreferences().doesKeyExist(CanaryCorePreferencesManager.KEY_PREFS_BLACKLIST_SENDERS_FOR_AI)) this.blacklistSenders = ((HashSet)CanaryCorePreferencesManager.kPreferences().objectForKey(CanaryCorePreferencesManager.KEY_PREFS_BLACKLIST_SENDERS_FOR_AI));
        else this.blacklistSenders = new HashSet<>();

        if (CanaryCorePreferencesManager.kPreferences().doesKeyExist(CanaryCorePreferencesManager.KEY_PREFS_DISMISS_MIDS_FOR_ALERTS)) {
            ArrayList mids = (ArrayList<String>)CanaryCorePreferencesManager.kPreferences().objectForKey(CanaryCorePreferencesManager.KEY_PREFS_DISMISS_MIDS_FOR_ALERTS);
            dismissMids = new CCThreadSafeSet(mids);
        }
        else {
            dismissMids = new CCThreadSafeSet();
        }

        items = new ArrayList();

        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    /**
     * Double-checked locking: the class lock is taken only while no instance exists yet.
     */
    private static CanaryCoreImportanceManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreImportanceManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreImportanceManager();
                }
            }
        }

        return mInstance;
    }

    public static synchronized CanaryCoreImportanceManager kImportance() {
        return getInstance();
    }

    private SerialExecutor mQueue() {
        return mQueue;
    }


    /*******************************************************************************************************
     * Properties
     *******************************************************************************************************/

    private boolean shouldGenerate() {

        // While a generation runs this records that another one is wanted and returns false, so
        // the running one starts a rerun through generateIfNeeded when it finishes.
        synchronized (this) {
            if (isItemsGenerating.get() == true) {
                needsGenerate.set(true);
                return false;
            }

            return true;
        }
    }


    // Computation
    public void actionForMid(String mid, String mailbox, ImportanceActionWithProbBlock block) {
        // A missing header, a message from the user or an alias, or a newsletter when the copilot
        // setting excludes them, all yield a null action and an empty map, which callers treat as
        // no item.
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
        HashMap returnMap = new HashMap();
        if(header == null || header.isSelfOrAliasSender()) {
            block.call(null, returnMap);
            return;
        }

        boolean excludeNewsletters = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_EXCLUDE_NEWSLETTER_IN_COPILOT);

        if(excludeNewsletters && header.isNewsletterInCache()) {
            block.call(null, returnMap);
            return;
        }

        // days is a gap in seconds between receivedTime and the TimeConverter time, and diff
        // truncates it to whole days; messages less than a day old keep decay 1.
        long days = Math.abs(header.receivedTime - TimeConverter.getInstance().getTimeDifferenceInSeconds());
        long diff = TimeUnit.DAYS.convert(days, TimeUnit.SECONDS);
        double decay = diff > 0 ? decayOfr(cutOffDays(), diff) : 1;

        // A null or blacklisted sender has no model, so the result is the none action with the map
        // {none: 1}.
        CCImportanceModel model = getModel(mailbox);
        if (model == null) {
            returnMap.put("none", 1);
            block.call("none", returnMap);

            return;
        }

        // Unread messages are scaled by numOpenedForMailbox, read ones by numSentForMailbox; the
        // none key is dropped before the map reaches the caller.
        model.actionForMid(mid, (action, maps) -> {
            if (header.isUnread()) {
                maps.put("scale", scale(CanaryCoreContactManager.kContacts().numOpenedForMailbox(mailbox)));
            } else {
                maps.put("scale", scale(CanaryCoreContactManager.kContacts().numSentForMailbox(mailbox)));
            }

            maps.put("decay", decay);

            maps.remove("none");

            block.call(action, maps);
        });
    }

    // Mutation
    public void addMid(String mid, String sender) {
        // getModel returns null for a null or blacklisted sender, so nothing happens then;
        // otherwise the model resets and saves only if the id is new.
        CCImportanceModel model = getModel(sender);

        if (model != null) {
            model.addMids(new HashSet<String>(Arrays.asList(mid)));
        }
    }

    public void addSenderToBlacklist(String sender) {
        // The whole set is stored under the blacklist key each time.
        blacklistSenders.add(sender);
        CanaryCorePreferencesManager.kPreferences().setObject(CanaryCorePreferencesManager.KEY_PREFS_BLACKLIST_SENDERS_FOR_AI, blacklistSenders);
    }

    // Destruction
    synchronized public void cleanup() {
        // Clears the corruption flag and wipes every stored model; purge then reopens the
        // database.
        isCorrupted = false;
        db.wipe();
    }

    // Graph
    public long cutOffDays() {
        // Window length in days; it bounds the folder scans and serves as s in decayOfr.
        return CanaryCoreRemoteConfigManager.kRemotes().getLong("copilot_num_days_history");
    }

    public double decayOf(double of, long s, long val) {
        // Multiplies of by decayOfr, so the weight falls to 0 as val reaches s.
        return of * decayOfr(s, val);
    }

    public double decayOfr(long s, long val) {
        long degrees = s;
        // Computes 1 - e^(-(s - val) / ceil(s / 4)) in double, clamped to [0, 1]. With s = 30 and
        // val = 10: ceil(7.5) = 8, 20 / 8 = 2.5, e^2.5 ≈ 12.18, result ≈ 0.918; val equal to or
        // above s gives 0.
        return Math.min(1, Math.max(0, 1 - (1 / Math.exp((degrees - val) / Math.ceil(degrees / 4.0)))));
    }

    public void dismissMid(String mid) {
        dismissMids.add(mid);

        // The preference receives a copy of the set, not the set itself.
        CanaryCorePreferencesManager.kPreferences().setObject(CanaryCorePreferencesManager.KEY_PREFS_DISMISS_MIDS_FOR_ALERTS, dismissMids.iterableCopy());
    }

    public void freeCache(double size) {
    }

    public void generateIfNeeded() {
        // True initially and whenever a request arrived during the last generation, so this starts
        // the pending run.
        if (needsGenerate.get() == true) {
            importantItems();
        }
    }

    // Computation
    public void generateImportantItems(ImportanceItemsBlock block) {
        generateImportantItemsForType(CCImportantActionType.kActionTypeAll, block);
    }

    public void generateImportantItemsForType(CCImportantActionType type, ImportanceItemsBlock block) {
        // Setup of each run is serialized on the canary.importance queue.
        mQueue().executeAsync(() -> {
            // Items are keyed by sender, so each sender keeps one read and one reply item, from
            // whichever of its callbacks ran last.
            ConcurrentHashMap readItems = new ConcurrentHashMap();
            ConcurrentHashMap replyItems = new ConcurrentHashMap();
            ArrayList genItems = new ArrayList();
            long startTime = System.currentTimeMillis();

            // Once combining headers together, then we will scan through each header and figure out the most
            // important item that needs action.
            ThreadOrganizerCompletionBlock completion = () -> {
                // Read and reply types take just that map's items; for the all type genItems is
                // still empty at this point.
                if (type == CCImportantActionType.kActionTypeRead) {
                    genItems.clear();
                    genItems.addAll(readItems.values());
                } else if (type == CCImportantActionType.kActionTypeReply) {
                    genItems.clear();
                    genItems.addAll(replyItems.values());
                }

                // Ascending priority, lowest first.
                Collections.sort(genItems, (obj1, obj2) -> {
                    CCImportantItem item1 = (CCImportantItem) obj1;
                    CCImportantItem item2 = (CCImportantItem) obj2;

                    if (item1.priority == item2.priority) return 0;
                    else if (item1.priority > item2.priority) return 1;

                    return -1;
                });


                // recents comes from the weekend-aware helper; read items must be at least 604,800
                // seconds, seven days, older than the TimeConverter time. Both maps are added in
                // their iteration order.
                if (type == CCImportantActionType.kActionTypeAll) {
                    // Items older than 1 day
                    double recents = CCUtilityManagerImplementation.getTimeIntervalSinceReferenceDate(CCUtilityManagerImplementation.getDateBeforeDaysConsideringWeekends(1));

                    for (CCImportantReplyThreadItem item : (Collection<CCImportantReplyThreadItem>) replyItems.values()) {
                        if (item.getThread().receivedTime() <= recents) {
                            genItems.add(item);
                        }
                    }

                    double unreads = TimeConverter.getInstance().getTimeDifferenceInSeconds()-(86400.0 * 7.0);

                    for (CCImportantReadThreadItem item : (Collection<CCImportantReadThreadItem>) readItems.values()) {
                        if (item.getThread().receivedTime() <= unreads) {
                            genItems.add(item);
                        }
                    }

                    // olderItems keeps the full list before trimming.
                    ArrayList olderItems = new ArrayList(List.of(genItems.toArray()));

                    // Trims to five with at most two reply items: eight items whose first three
                    // are replies become two replies and the next three read items.
                    if (genItems.size() > 5) {
                        ArrayList subItems = sortedSubArrayItemsWithCount(5, genItems);
                        genItems.clear();
                        genItems.addAll(subItems);
                    }

                    // When anything remains, the untrimmed olderItems list is appended as one
                    // further element, so the last entry is itself a list.
                    if (genItems.size() > 0) {
                        genItems.add(olderItems);
                    }
                }

                CCLog.d("[AI]", "Generating items took: " + ((double) System.currentTimeMillis() - startTime));

                block.call(genItems);
            };

            ConcurrentHashMap replies = replyItems;

            long numOfDays = cutOffDays();
            // Threads received before this point end the folder scans; 30 days puts it 2,592,000
            // seconds before the TimeConverter time.
            double receivedTime = TimeConverter.getInstance().getTimeDifferenceInSeconds() - (86400.0 * (double) numOfDays);

            // atom wraps completion; it is raised once per thread queued for scoring and lowered
            // once in each branch of the scoring callback, and complete() ends it when nothing is
            // queued.
            CCAtomicCounter atom = new CCAtomicCounter(completion);
            CCFolderGroup sentFolder = CanaryCoreActiveManager.kCore().outlineObjectForType(1);

            // Without a sent folder nothing is scanned and the counter is completed at once with
            // empty maps.
            if (sentFolder == null) {
                atom.complete();
                return;
            }

            UniqueSortedArray threadsSeen = new UniqueSortedArray();
            // Queued threads are ordered by receivedTime, and containsObject is checked before
            // each insert so a thread met in both folders is queued once.
            threadsSeen.setComparator((o1, o2) -> Long.compare(((CCThread) o1).receivedTime(), ((CCThread) o2).receivedTime()));

            HashSet invites = CCRealm.kRealm().calendarInvites();

            
            // block1 is tied to notifyTimer below. It scores each queued root id against its
            // sender's model; null actions and reply predictions for calendar invites only lower
            // the counter.
            CCCallbackBlock block1 = () -> {
                // This where we've to now peek at each thread now
                if (threadsSeen.size() > 0) {
                    for (CCThread threadBlock : (ArrayList<CCThread>) threadsSeen.mutableCopy()) {
                        kImportance().actionForMid(threadBlock.rootMid(), threadBlock.senderEmail(), (action, values) -> {
                            if (action != null && (!action.equals("reply") || !invites.contains(threadBlock.rootMid()))) {
                                CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(threadBlock.rootMid());
                                if (header == null) {
                                    atom.decrementCounter();
                                    return;
                                }
                                long days = Math.abs(header.receivedTime - TimeConverter.getInstance().getTimeDifferenceInSeconds());
                                long diff = TimeUnit.DAYS.convert(days, TimeUnit.SECONDS);
                                // reply weighs 1.0, none 0, and read uses the probability stored
                                // under its own key; decay uses diff in whole days. For read 0.8,
                                // scale 0.95, 30 days and diff 10: 0.8 × 0.95 × 0.918 ≈ 0.70.
                                double maxFactor = action.equals("reply") ? 1.0 : action.equals("none") ? 0 : (Double) values.get(action);
                                double decayFactor = decayOf(maxFactor * ((Double) values.getOrDefault("scale", 0.0)), numOfDays, diff);
                                String sender = threadBlock.senderEmail();

                                // A thread without a sender, or a none action, makes no item but
                                // still lowers the counter below.
                                if (sender != null && !sender.isEmpty()) {
                                    if (action.equals("read")) { // Reading Item
                                        CCImportantItem item = new CCImportantReadThreadItem(CCNullSafety.newList(new CCThread[]{threadBlock}), decayFactor);
                                        readItems.put(sender, item);
                                    }

                                    if (action.equals("reply")) { // Reply item scored based
                                        CCImportantItem item = new CCImportantReplyThreadItem(CCNullSafety.newList(new CCThread[]{threadBlock}), decayFactor);
                                        replies.put(sender, item);
                                    }
                                }

                                atom.decrementCounter();

                            } else {
                                atom.decrementCounter();
                            }
                        });
                    }
                } else {
                    atom.complete();
                }
            };


            // Counts pending folder scans, one for the sent folder and one more for the inbox with
            // the all type, and wraps block1, so scoring waits on the scan callbacks.
            CCAtomicCounter notifyTimer = new CCAtomicCounter(block1::call);
            notifyTimer.incrementCounter();

            sentFolder.organizeThreadsWithCompletionBlock(() -> {
                ArrayList sent = sentFolder.sortedHeaders();

                if (!sent.isEmpty()) {
                    // The loop stops at the first thread older than the cut-off, so only the
                    // leading run of sortedHeaders inside the window is taken; the snapshot is
                    // queued while the original is used for the seen check.
                    for (CCThread threadCopy : (ArrayList<CCThread>) sent) {
                        // Stop processing if earlier than receivedTime
                        if (threadCopy.receivedTime() < receivedTime) break;
                        CCThread localCopy = threadCopy.snapshotForType(-3);

                        if (!threadsSeen.containsObject(threadCopy) && threadCopy.rootMid() != null) {
                            // Dismissed root ids are skipped.
                            if (!isMidDismissed(threadCopy.rootMid())) {
                                atom.incrementCounter();
                                threadsSeen.put(localCopy);
                            }
                        }
                    }
                }

                notifyTimer.decrementCounter();
            });

            CCFolderGroup inboxFolder = CanaryCoreActiveManager.kCore().outlineObjectForType(2);

            // Without an inbox only the sent scan feeds notifyTimer.
            if (inboxFolder == null) {
                return;
            }

            // Only the all type scans the inbox; read and reply use sent threads alone.
            if (type == CCImportantActionType.kActionTypeAll) {
                notifyTimer.incrementCounter();

                inboxFolder.organizeThreadsWithCompletionBlock(() -> {
                    ArrayList inbox = inboxFolder.sortedHeaders();
                    if (!inbox.isEmpty()) {
                        for (CCThread threadCopy : (ArrayList<CCThread>) inbox) {
                            if (threadCopy.receivedTime() < receivedTime) break;
                            CCThread localCopy = threadCopy.snapshotForType(-3);

                            // Threads isn't contained and root mid contains
                            if (!threadsSeen.containsObject(threadCopy) && threadCopy.rootMid() != null) {
                                if (!isMidDismissed(threadCopy.rootMid())) {
                                    atom.incrementCounter();
                                    threadsSeen.put(localCopy);
                                }
                            }
                        }
                    }

                    notifyTimer.decrementCounter();
                });
            }
        });
    }

    public void generateImportantThreadsForAction(CCImportantActionType type, ImportanceItemsBlock block) {
        // Flattens every item's threads into one list, casting each item to
        // CCImportantThreadProtocol.
        generateImportantItemsForType(type, items -> {
            ArrayList allThreads = new ArrayList();

            for (CCImportantThreadProtocol threadItem : (ArrayList<CCImportantThreadProtocol>) items) {
                allThreads.addAll(threadItem.allThreads());
            }

            block.call(allThreads);
        });
    }

    public CCImportanceModel getModel(String mailbox) {
        // The lookup order is memory cache, then database, then a new empty model saved at once;
        // the result is cached in models.
        if (mailbox == null || isSenderBlacklist(mailbox)) {
            return null;
        }

        CCImportanceModel model = models.get(mailbox);
        if (model != null) return model;

        model = modelForMailbox(mailbox);
        if (model == null) {
            model = new CCImportanceModel(mailbox);
            saveModel(model);
        }

        models.put(mailbox, model);
        return model;
    }
    
    public ArrayList importantCacheItems() {
        return items;
    }

    public ArrayList importantItems() {
        // While a generation runs, the cached list is returned and a rerun is recorded.
        if (!shouldGenerate()) return importantCacheItems();

        synchronized (this) {
            isItemsGenerating.set(true);
            needsGenerate.set(false);
        }

        // The mail selection view refreshes only when the list turns from empty to non-empty or
        // back; a notification is posted for any non-empty list, then the running flag clears and
        // a queued rerun may start.
        generateImportantItems(items -> {
            if (this.items.size() == 0 && items.size() > 0) {
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }

            if (items.size() == 0 && this.items.size() > 0) {
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }

            this.items = items;

            if (items.size() > 0) {
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationImportantItemUpdated, null);
            }

            synchronized (this) {
                isItemsGenerating.set(false);
            }

            generateIfNeeded();
        });

        // Read after generation is started, so it is the previous list unless the callback has
        // already replaced it.
        return this.items;
    }

    public void initializeDBs() {
        // Models are stored by serializing serializableDict and rebuilt through fromDict.
        this.db = KeyValueDB.dbWithName("models.ldb", new LambdaSerializer(
                obj -> LambdaSerializer.serializeFSTMap(((CCImportanceModel) obj).serializableDict()),
                data -> CCImportanceModel.fromDict(LambdaSerializer.deserializeFSTMap(data)))
        );

        // The OR keeps an earlier corruption flag set until cleanup clears it.
        isCorrupted = isCorrupted | db.isCorrupted;
    }

    public boolean isMidDismissed(String mid) {
        return dismissMids.contains(mid);
    }

    public boolean isSenderBlacklist(String sender) {
        return blacklistSenders.contains(sender);
    }

    synchronized public CCImportanceModel modelForMailbox(String mailbox) {
        if (mailbox == null) return null;
        // A null result makes getModel create and save a new model.
        Object obj = db.getObject(mailbox);
        return (CCImportanceModel)obj;
    }

    // Purge
    public void purge() {
        cleanup();
        initializeDBs();
    }


    public void removeSenderFromBlacklist(String sender) {
        blacklistSenders.remove(sender);
        CanaryCorePreferencesManager.kPreferences().setObject(CanaryCorePreferencesManager.KEY_PREFS_BLACKLIST_SENDERS_FOR_AI, blacklistSenders);
    }

    public void resetModelForMid(String mid) {
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
        if (header == null) return;

        // Clears the models of the header's sender, if that sender has a model.
        CCImportanceModel model = getModel(header.senderEmail());
        if (model != null) {
            model.resetModel();
        }
    }

    public void resetModelForMids(ArrayList<String> mids) {
        // Distinct senders are collected first, so each sender's model is cleared once however
        // many of its messages are listed.
        HashSet mailboxes = new HashSet();

        for (String mid : mids) {
            CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
            if (header == null) continue;
            mailboxes.add(header.senderEmail());
        }

        for (String mailbox : (HashSet<String>) mailboxes) {
            CCImportanceModel model = getModel(mailbox);
            if (model != null) {
                model.resetModel();
            }
        }
    }

    synchronized public void saveModel(CCImportanceModel model) {
        if (model == null) return;
        // Keyed by mailbox, so a later save replaces the stored model for that mailbox.
        db.setObject(model.mailbox, model);
    }

    public double scale(double of) {
        // Maps a count to 1 - e^-of clamped to [0, 1]: 0 gives 0, 1 gives about 0.632, 3 about
        // 0.950.
        return Math.min(1, Math.max(0, 1 - (1 / Math.exp(of))));
    }

    public ArrayList sortedSubArrayItemsWithCount(int count, ArrayList array) {
        // Walks the list in its given order and stops once count entries are taken; reply items
        // past the second are still counted but not copied, and no sorting happens here.
        ArrayList subArray = new ArrayList();
        int numOfReplies = 0;

        for (Object threadObj : array) {
            if (threadObj instanceof CCImportantReplyThreadItem) {
                if (numOfReplies < 2) { // At most two reply items are kept
                    subArray.add(threadObj);
                }

                numOfReplies += 1;
            } else {
                subArray.add(threadObj);
            }

            if (subArray.size() == count) {
                break;
            }
        }

        return subArray;
    }

    public void toggleSenderFromBlacklist(String sender) {
        if(isSenderBlacklist(sender)) removeSenderFromBlacklist(sender);
        else addSenderToBlacklist(sender);
    }

}
