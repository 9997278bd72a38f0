/*
 * Queues drafts and uploads them one at a time to each account's drafts folder, and purges drafts
 * whose uploads kept failing. saveDraftWithData indexes a message, stores it in the pending list
 * and calls attemptToSaveNextDraft, which picks the next eligible draft under the locking queue
 * and passes it to saveDraft. Both the success and the failure callback clear isSaving and call
 * attemptToSaveNextDraft again, so the chain runs until no draft qualifies. A failed draft returns
 * to the list with a higher attempt count; after the third failure, a draft with no delegate has
 * its mid stored under a per-session user-defaults key and is purged from the server. A separate
 * key-value store keeps the last compose builder.
 */
package managers;

import async.Executor;
import async.SerialExecutor;

import caches.CanaryCoreEMLCache;
import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCMimeHelper;
import classes.CCUidSet;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import managers.mailcorefolderoperations.CCFolderSynchronizationManager;

import objects.CCComposeBuilder;
import objects.CCDraft;
import objects.CCFolder;
import objects.CCKey;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCStatusItem;
import objects.CCThread;

import serializers.LambdaSerializer;

import shared.CCLog;
import shared.CCRealm;

public class CanaryCoreDraftsManager {

    private static final String LAST_COMPOSE_MAIL_DRAFT_KEY = "lastComposeMailDraft";

    public static String PURGE_KEY(String session) {
        return "PurgeInfo_" + session;
    }

    private static volatile CanaryCoreDraftsManager mInstance;

    private static CanaryCoreDraftsManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreDraftsManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreDraftsManager();
                }
            }
        }
        return mInstance;
    }


    /**
     * api
     */
    private KeyValueDB draftDb;
    /**
     * Opens the draft.ldb store, whose serializer turns a CCComposeBuilder into its serializable
     * dict as an FST map and back again, so only compose builders can be stored in it.
     */
    private void initializeDb()
    {
       draftDb = KeyValueDB.dbWithName("draft.ldb", new LambdaSerializer(object->LambdaSerializer.serializeFSTMap(((CCComposeBuilder)object).serializableDict()), objArr-> CCComposeBuilder.fromDict(LambdaSerializer.deserializeFSTMap(objArr))));
    }

    //serial queue guarding access to the pending drafts list
    static SerialExecutor lockingQueue;
    /**
     * Serial executor used whenever the drafts list is read or changed (picking, re-adding, outbox
     * sync), so list operations run one at a time. It is created on first call.
     */
    public static SerialExecutor lockingQueue()
    {
        if (lockingQueue == null)
        {
            lockingQueue = new SerialExecutor("com.canary.drafts.lock");
        }
        return lockingQueue;
    }

    //serial queue on which drafts are saved and purged
    static SerialExecutor savingQueue;
    /**
     * Serial executor that runs each save attempt and each purge in turn.
     */
    public static SerialExecutor savingQueue()
    {
        if (savingQueue == null)
        {
            savingQueue = new SerialExecutor("com.canary.drafts.save");
        }
        return savingQueue;
    }

    /*******
     * state
     */
    Map midsToPurge = new ConcurrentHashMap();

    /**
     * Pending drafts in insertion order; nextDraftToSave takes from the front and saveDraftHelper
     * replaces entries by mid.
     */
    ArrayList<CCDraft> drafts = new ArrayList<>();

    /**
     * True from the start of saveDraft until one of its outcomes is handled; while it is set
     * nextDraftToSave returns null, which keeps uploads to one at a time.
     */
    boolean isSaving;
    /**
     * Blocks new picks only; an upload already started still finishes.
     */
    boolean isPaused;

    /*******
     * singleton
     */
    public CanaryCoreDraftsManager() {
        // The store must exist before any compose-draft method is called, so it is opened first.
        initializeDb();
        try
        {
            // Seeds the pending list from the drafts held in the EML cache; an exception stops the
            // loop but keeps the drafts already added.
            for (CCMessage msg : CanaryCoreEMLCache.kEML().drafts())
            {
                CCDraft draft = new CCDraft();
                if (msg != null) {
                    draft.session = msg.session;
                    // The draft body is rebuilt from the cached raw RFC 822 bytes.
                    draft.data = CCMimeHelper.getMimeMessage(msg.getUnderlyingMessage().getRfc822data());
                    draft.mid = msg.uniqueMessageId();
                    draft.originalMessageID = msg.getUnderlyingMessage().getMessageID();
                    this.drafts.add(draft);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static CanaryCoreDraftsManager kDrafts() {
        return getInstance();
    }

    /******
     * internal apis
     */
    //process here
    public void attemptToSaveNextDraft()
    {
        // If no draft qualifies the chain stops here, and it continues only after another call,
        // for example from resume or saveDraftWithData.
        savingQueue().executeAsync(() -> {

            // this locks  while getting the message
            // so we dont pull the same one that another loop may use
            AtomicReference<CCDraft> nextDraftRef = new AtomicReference<>();
            lockingQueue().executeSync(() -> {
                nextDraftRef.set(nextDraftToSave());
                return null;
            });
            CCDraft draft = nextDraftRef.get();
            if (draft != null) {
                saveDraft(draft);
            }
        });
    }

    /**
     * Removes one occurrence of mid (ArrayList.remove(Object)); when the list becomes empty the
     * key is deleted instead of storing an empty list.
     */
    public void dequeuePurgableMid(String mid, String session)
    {
        if (mid == null || session == null) return;

        String key = PURGE_KEY(session);
        ArrayList uuids = (ArrayList)CanaryCoreUserDefaults.kDefaults().getObject(key);
        if (uuids != null)
        {
            uuids.remove(mid);
            if (uuids.size() == 0)
            {
                CanaryCoreUserDefaults.kDefaults().removeObject(key);
            }
            else {
                CanaryCoreUserDefaults.kDefaults().setObject(key, uuids);
            }
        }
    }

    /**
     * Appends without checking for duplicates, so one mid can be stored twice and then needs two
     * dequeues.
     */
    public void enqueuePurgeableMid(String mid, String session)
    {
        if (session == null || mid == null) return;

        //purgable ids to remove on next scan
        String key = PURGE_KEY(session);
        ArrayList uuids = (ArrayList)CanaryCoreUserDefaults.kDefaults().getObject(key);
        if (uuids == null) uuids = new ArrayList();
        uuids.add(mid);
        CanaryCoreUserDefaults.kDefaults().setObject(key, uuids);
    }

    /**
     * Register a key in a folder for the specified UID
     */
    public void ensureKeyForUid(long uid, CCDraft draft)
    {
        // Records an uploaded uid in the account's drafts folder and in the key cache, then saves
        // the key changes before returning.
        CCFolder folder = CanaryCoreAccountsManager.kAccounts().accountForUsername(draft.session).drafts();

        long gid = -1;

        // Reuses the first non-negative gid among the mid's valid keys; with gids -1, 42 and 7 it
        // takes 42, and with none it stays -1.
        for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(draft.mid))
        {
            if (key.gid >= 0)
            {
                gid = key.gid;
                break;
            }
        }

        //add new keys
        folder.draftUids.addIndex(uid);
        CanaryCoreKeyCache.kKeys().registerKeyUid(uid, folder.getUidValidity(), folder.path(), draft.mid, folder.session().username(), 0, gid, 0);
        // The sync form is used so the new key is saved before this method returns.
        CCRealm.kRealm().synchronizeKeyChangesSync();
    }

    /***
     * Api
     */

    public CCComposeBuilder getLastComposeMailDraft()
    {
        // The cast holds because initializeDb's serializer only rebuilds CCComposeBuilder objects.
        return (CCComposeBuilder)draftDb.getObject(LAST_COMPOSE_MAIL_DRAFT_KEY);
    }

    //get next draft, enforces safety while executing within the lock que
    public CCDraft nextDraftToSave()
    {
        // Meant to run on the locking queue, as attemptToSaveNextDraft does.
        if (isSaving || isPaused || drafts.size() == 0) return null;

        for (CCDraft draft: drafts)
        {
            //skip drafts whose account is unavailable, offline or out of attempts
            CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(draft.session);
            // A draft is eligible only when its account exists, is online and has fewer than three
            // attempts; a draft at three attempts stays in the list but is never picked again.
            if (account != null && account.isOnline() && draft.numAttempts < 3)
            {
                // Removing during the for-each is harmless only because the method returns at
                // once, before the iterator advances.
                drafts.remove(draft);
                return draft;
            }
        }
        return null;
    }

    public void pause()
    {
        this.isPaused = true;
    }

    public void purgeOldDraftsForSession(String session)
    {
        // Runs on the saving queue. For each stored mid it collects the uids of type-0 keys in the
        // drafts folder and removes every key for that mid locally, including the archive copy on
        // Gmail. It then saves the key changes and flags the collected uids as deleted on the
        // server.
        savingQueue().executeAsync(() -> {
            CCSession curSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
            CCUidSet uids = CCUidSet.newSet();

            Set midsToPurge = new HashSet();
            ArrayList midsToProcess = new ArrayList(purgeableMidsForSession(session)); //draft gets mutated

            // With no account or drafts folder nothing is processed, uids stays empty and no
            // server call is made, though key changes are still synchronized.
            if (curSession != null && curSession.drafts() != null)
            {
                CCFolder folder = curSession.drafts();
                for (String mid : (ArrayList<String>)midsToProcess)
                {
                    List<CCKey> keys = CanaryCoreKeyCache.kKeys().keysForFolder(folder.path(), mid);
                    for (CCKey key : keys)
                    {
                        // Only type-0 keys give uids for server deletion; keys of other types are
                        // still removed locally below.
                        if (key.type == 0)
                        {
                            uids.addIndex(key.uid);
                        }

                        //schedule all keys for purge in this batch
                        midsToPurge.add(mid);
                        // Runs once per key, so a mid with no keys in the folder is never dequeued
                        // and waits for a later purge.
                        dequeuePurgableMid(mid, session);
                    }

                    //this is ensurance that we catch stray keys
                    for (CCKey key : keys)
                    {
                        CanaryCoreKeyCache.kKeys().removeKey(key);
                    }

                    if (curSession.isGmail() && curSession.archive() != null)
                    {
                        CanaryCoreKeyCache.kKeys().removeKeyForFolder(curSession.archive().path(), mid);
                    }
                }
            }

            CCRealm.kRealm().synchronizeKeyChangesSync();

            //delete them ids
            if (uids.size() > 0) {
                // curSession is non-null here, because uids can only be filled inside the null
                // check above.
                CCFolderSynchronizationManager.kSync().addFlag(new Flags(Flags.Flag.DELETED), uids, curSession.drafts().path(), curSession.username(), a -> {
                    //mark for incremental update
                    curSession.drafts().synchronizeServer();
                });
            }
        });
    }

    public ArrayList purgeableMidsForSession(String session)
    {
        // A null session gives an empty list, and so does a session with nothing stored.
        if (session == null) return new ArrayList();

        ArrayList midsToProcess = (ArrayList) CanaryCoreUserDefaults.kDefaults().getObject(PURGE_KEY(session));
        return CCNullSafety.ifNullThenDefault(midsToProcess, new ArrayList());
    }

    public void removeLastComposeMailDraft()
    {
        draftDb.delObject(LAST_COMPOSE_MAIL_DRAFT_KEY);
    }

    public void resume()
    {
        this.isPaused = false;
        // Resuming must restart the chain itself, since the last pick returned null while paused.
        attemptToSaveNextDraft();
    }

    public void saveCurrentComposeMailAsDraft(CCComposeBuilder composer)
    {
        if (composer == null) {
            return;
        }

        // Overwrites whatever compose builder was stored before.
        draftDb.setObject(LAST_COMPOSE_MAIL_DRAFT_KEY, composer);
    }

    public void saveDraft(CCDraft draft)
    {
        // Set before the checks, so each early return below clears it and re-attempts; otherwise
        // the queue would stall.
        isSaving = true;
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(draft.session);

        //safety catches
        if (draft.data == null)
        {
            isSaving = false;
            attemptToSaveNextDraft();
            if (draft.delegate != null) {
                draft.delegate.draftFailedToSaveForMid(draft.mid);
            }
            return;
        }
        else if (!draft.canSave())
        {
            isSaving = false;
            attemptToSaveNextDraft();
            // canSave false means the draft was already sent (see the log line); it is dropped
            // from the account's in-flight mids and not re-queued.
            CCNullSafety.removeUniqueArr(session.getDraftMids(), draft.mid);
            if (draft.delegate != null) {
                draft.delegate.draftFailedToSaveForMid(draft.mid);
            }
            CCLog.d("saveDraft: ", "[DRAFTS] Not saving since already sent: " + draft.mid);
            return;
        }

        // Marks the mid as in flight on the account until the success or failure callback removes
        // it.
        CCNullSafety.addUniqueArr(session.getDraftMids(), draft.mid);
        CCStatusItem item = CanaryCoreStatusManager.kStatus().showStatus("Saving Draft");
        CCFolderSynchronizationManager.kSync().replaceMessage(draft.data, draft.originalMessageID, session.drafts(), (current, total)-> {
            // Progress is a fraction, e.g. 3 of 4 gives 0.75.
            item.progress = ((double)current) / total;
            Executor.ensureOnMainThread(()->{
                if (draft.delegate != null) {
                    draft.delegate.draftProgressUpdatedWithCurrent(current, total);
                }
            });
        }, (uid)-> {
            //success
            item.progress = 1.0;
            // isSaving is cleared before re-attempting, otherwise nextDraftToSave would still
            // refuse.
            isSaving = false;
            attemptToSaveNextDraft();
            // The new uid is registered after the next attempt is queued; that attempt runs later
            // on the saving queue.
            ensureKeyForUid(uid, draft);
            CCNullSafety.removeUniqueArr(session.getDraftMids(), draft.mid);
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationDraftUpdated, draft.mid);
            Executor.ensureOnMainThread(()-> {
                if (draft.delegate != null) {
                    draft.delegate.draftSuccessfullySavedWithMid(draft.mid);
                }
            });
        }, (e)-> {
            //fail
            item.progress = 1.0;
            isSaving = false;
            // The attempt count grows on each failure and the draft is re-added through the
            // locking queue; the next pick runs on that same queue, after the saving-queue task
            // starts.
            draft.numAttempts += 1;
            CCNullSafety.removeUniqueArr(session.getDraftMids(), draft.mid);
            saveDraftHelper(draft);
            attemptToSaveNextDraft();
            Executor.ensureOnMainThread(()-> {
                if (draft.delegate != null) {
                    draft.delegate.draftFailedToSaveForMid(draft.mid);
                }
                else if (draft.numAttempts >= 3)
                {
                    showDraftFailedWarning(draft);
                }
            });
        });
    }

    public void saveDraftHelper(CCDraft draft)
    {
        lockingQueue().executeAsync(() -> {
            // Replaces any pending draft with the same mid and moves it to the end: [A, B] plus a
            // new A gives [B, A].
            drafts.removeIf(d -> d.mid.equals(draft.mid));
            drafts.add(draft);
            return;
        });
    }

    public void saveDraftWithData(MimeMessage message, String session, CanaryCoreDraftDelegate delegate) {
        // Defaults: saveForward false, shouldShowStatus true.
        saveDraftWithData(message, session, delegate, false, true);
    }

    public void saveDraftWithData(MimeMessage message, String session, CanaryCoreDraftDelegate delegate, boolean saveForward, boolean shouldShowStatus)
    {
        CCDraft draft = new CCDraft();
        try {
            // The session is part of the hashed input, so the same Message-ID in two accounts
            // gives two different mids.
            String mid = CanaryCoreRelationsManager.MID_HASH(CCMimeHelper.getMessageID(message) + "_" + session);

            CCSession currentAccount = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
            // Without an account or drafts folder the delegate is told of a failure and nothing is
            // queued.
            if (currentAccount == null || currentAccount.drafts() == null)
            {
                if (delegate != null) {
                    delegate.draftFailedToSaveForMid(mid);
                }
                return;
            }

            draft.mid = mid;
            draft.data = message;
            draft.session = session;
            draft.originalMessageID = message.getMessageID();
            draft.delegate = delegate;
            draft.shouldShowStatus = shouldShowStatus;

            if (!draft.canSave())
            {
                CCNullSafety.removeUniqueArr(currentAccount.drafts().draftMids, draft.mid);
                if (draft.delegate != null)
                {
                    draft.delegate.draftFailedToSaveForMid(draft.mid);
                }
                CCLog.d("saveDraftWithData: ", "[DRAFTS] Not queuing since already sent: " + draft.mid);
                return;
            }

            //index the draft
            Set threads = CanaryCoreIndexManager.kIndex().indexMessages(
                    CCNullSafety.newList(message),
                    currentAccount.drafts(),
                    true);

            // Indexing happens on the calling thread; only the header refresh and folder
            // notification move to the main thread.
            Executor.executeOnMainThread(() -> {
                //force load the thread model
                currentAccount.drafts().updateThreadHeaders(threads);
                CanaryCoreActiveManager.kCore().notifyFolderUpdated(currentAccount.drafts());
                return;
            });

            CCRealm.kRealm().synchronizeKeyChanges();
            // The draft is stored before attemptToSaveNextDraft, so the pick can find it.
            saveDraftHelper(draft); //store
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationDraftUpdated, draft.mid);

            attemptToSaveNextDraft();
        } catch (MessagingException e) {
            // A MessagingException ends the call with no delegate callback and nothing queued.
            e.printStackTrace();
        }
    }

    public void showDraftFailedWarning(CCDraft draft)
    {
        // Nothing is shown here: the mid is saved as purgeable and a purge is scheduled for its
        // session.
        enqueuePurgeableMid(draft.mid, draft.session);
        purgeOldDraftsForSession(draft.session);
    }

    public void synchronizeLocalOutboxMessagesForSession(CCSession session)
    {
        // Runs on the locking queue so the list cannot change during the scan; it refreshes the
        // drafts folder headers with the threads of this session's pending drafts, using an empty
        // set when there are none.
        lockingQueue().executeSync(() -> {
            Set optThreads = new HashSet();
            for (Object oDraft : drafts)
            {
                CCDraft draft = (CCDraft)oDraft;
                if (!draft.session.equals(session.username())) continue;

                String mid = draft.mid;
                CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);

                //ensure that it matches session because mids are not unique outside of session
                if (thread != null && thread.session.equals(session.username()))
                {
                    optThreads.add(thread);
                }
            }
            session.drafts().updateThreadHeaders(optThreads);
            return null;
        });
    }
}
