package core.managers.realm;

import Importance.CanaryCoreImportanceManager;

import android.content.Context;

import async.Executor;
import async.ParallelExecutor;
import async.SerialExecutor;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCKeyChain;
import classes.CCUidSet;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.managers.realm.blocks.CCRealmQueryBlock;
import core.managers.realm.blocks.CCRealmTransactionBlock;
import core.managers.realm.objects.CCEnterpriseRealmObject;
import core.managers.realm.objects.CCRealmAccount;
import core.managers.realm.objects.CCRealmAlias;
import core.managers.realm.objects.CCRealmAttachment;
import core.managers.realm.objects.CCRealmAttachmentIndex;
import core.managers.realm.objects.CCRealmAutoRecipient;
import core.managers.realm.objects.CCRealmBlob;
import core.managers.realm.objects.CCRealmContact;
import core.managers.realm.objects.CCRealmContactFlag;
import core.managers.realm.objects.CCRealmFlag;
import core.managers.realm.objects.CCRealmFolder;
import core.managers.realm.objects.CCRealmFullContact;
import core.managers.realm.objects.CCRealmKey;
import core.managers.realm.objects.CCRealmMailboxCount;
import core.managers.realm.objects.CCRealmMailboxFlag;
import core.managers.realm.objects.CCRealmNotificationLog;
import core.managers.realm.objects.CCRealmObject;
import core.managers.realm.objects.CCRealmOp;
import core.managers.realm.objects.CCRealmPGPKey;
import core.managers.realm.objects.CCRealmPGPKeyDomain;
import core.managers.realm.objects.CCRealmPGPKeyMailbox;
import core.managers.realm.objects.CCRealmPGPOp;
import core.managers.realm.objects.CCRealmRenderState;
import core.managers.realm.objects.CCRealmReplyItem;
import core.managers.realm.objects.CCRealmSearch;
import core.managers.realm.objects.CCRealmSendLaterMessage;
import core.managers.realm.objects.CCRealmSignature;
import core.managers.realm.objects.CCRealmTemplate;
import core.managers.realm.objects.CCRealmThread;
import core.managers.realm.objects.CCRealmThreadIndex;
import core.managers.realm.objects.CCRealmUnsubscribeSender;
import core.managers.realm.objects.CCRenderState;
import core.managers.realm.objects.FlagOp;

import io.dallelin.android.R;
import io.realm.Case;
import io.realm.CompactOnLaunchCallback;
import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmModel;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.Sort;
import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.mail.Flags;
import javax.mail.internet.InternetAddress;

import managers.CCFullContact;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAutoRecipientManager;
import managers.CanaryCoreDatabaseManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreUtilitiesManager;
import managers.cloudKit.CloudSnippet;
import managers.signatures.CanaryCoreSignatureManager;
import managers.views.CanaryCoreViewManager;

import objects.CCAlias;
import objects.CCAutoRecipient;
import objects.CCContact;
import objects.CCEnterpriseObject;
import objects.CCFolder;
import objects.CCHeader;
import objects.CCKey;
import objects.CCMailboxCount;
import objects.CCNullSafety;
import objects.CCSavedSearch;
import objects.CCSendLaterMessage;
import objects.CCSession;
import objects.CCSignature;
import objects.CCTemplate;
import objects.CCThread;
import objects.attachments.CCAttachment;
import objects.attachments.CCEncryptedAttachment;
import objects.enumerations.CCCustomFlag;

import render.UniqueArray;

import serializers.LambdaSerializer;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.blocks.EnumerateLogsBlock;
import shared.blocks.FetchTidsCompletionBlock;
import shared.blocks.FetchTopThreadsCompletion;
import shared.blocks.KeysCompletionBlock;
import shared.impls.CCRealmImplementation;

/**
 * Realm-backed implementation of the CCRealmImplementation contract; a single instance holds every
 * queue and in-memory mirror below, and its constructor starts loading the flag mirror in the
 * background.
 */
public class RealmManager extends CCRealmImplementation {

    //Thread local variables for database threading to Realm
    private static final ThreadLocal<ConcurrentHashMap<String,Realm>> threadcontext = ThreadLocal.withInitial(ConcurrentHashMap::new);
    /**
     * Last keysModseq value this thread has seen; keyRealmForCurrentThread refreshes its cached
     * keys realm only when this lags behind the shared counter.
     */
    private static final ThreadLocal<AtomicInteger> keyModseqs = ThreadLocal.withInitial(AtomicInteger::new);
    /**
     * Same idea for rendersModseq, which is bumped whenever render states are written or popped,
     * so a render query on another thread sees the change.
     */
    private static final ThreadLocal<AtomicInteger> renderModseqs = ThreadLocal.withInitial(AtomicInteger::new);

    /**
     * Keychain holding the encryption keys of the databases
     */
    private static CCKeyChain mKeychain;

    /**
     * Cached encryption keys by realm name
     */
    static ConcurrentHashMap<String, byte[]> keys;

    /**
     * Example: a 120 MB file with 40 MB in use gives 40/120 ≈ 0.33, so it is compacted on open; a
     * 30 MB file is never compacted however empty it is, and a 120 MB file with 80 MB used (0.67)
     * is left alone.
     */
    final static private CompactOnLaunchCallback compactCallback = (totalBytes, usedBytes) -> {

        // Realm database is being compacted if the following two conditions are met:
        //  - Total DB is big enough
        //  - Less than 50% of data is being used
        final long fiftyMB = 50 * 1024 * 1024;

        // The cast to double keeps the ratio fractional; with long division any file that is not
        // completely full would give 0 and pass the second test.
        return (totalBytes > fiftyMB)
                && (((double) usedBytes / totalBytes) < 0.5);
    };

    /**
     * Makes migrateTemplates run at most once per manager; it is set before the realm is opened,
     * so a failed open is not retried on a later call.
     */
    boolean didMigrateTemplates;
    /**
     * Single worker that runs the asynchronous flushes and loads one after another, so a flush
     * queued before a query on this executor finishes first; the realms it uses are cached for its
     * own thread.
     */
    SerialExecutor realmQueue = new SerialExecutor("canary.realm");
    /**
     * CCKey objects awaiting writeKeyChanges; saveKey schedules an asynchronous flush once more
     * than 100 are pending.
     */
    List<Object> keyUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * CCThread objects to rewrite or delete by tid; no size threshold flushes this, only the
     * synchronizeThreadChanges calls.
     */
    List<Object> threadUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Threads whose open-time index rows must be rebuilt; written by
     * synchronizeThreadIndexChangesSync, which recentOpenThreadWithLimit runs before reading.
     */
    List<Object> threadIndexQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * FlagOp entries built by setFlags, addCustomFlag, removeFlagsForMid and ensureUnreadUids;
     * they are applied in list order, so a later op for the same mid wins.
     */
    List<Object> flagUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * CCRenderState entries from registerMid and registerMidAsRendered, flushed asynchronously
     * once more than 100 are pending.
     */
    List<Object> renderUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Attachments to insert, update or delete in the threads realm; saveAttachment schedules an
     * asynchronous flush once more than 20 are pending.
     */
    List attachmentsUpdateQueue = Collections.synchronizedList(new ArrayList());
    /**
     * Attachments whose sender/recipient index rows must be rebuilt; emptied by
     * synchronizeAttachmentIndexSync.
     */
    List<Object> attachmentsIndexQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Notification log rows; logTask schedules a flush right after each add.
     */
    List<Object> logsUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    List<Object> releaseUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * CCRealmOp entries for the accounts realm; every method here that adds to it also flushes it
     * synchronously in the same call.
     */
    List<Object> accUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * CCRealmPGPOp entries for the PGP realm; queuePGPKeyWithIdentifier only adds, while the save
     * and delete methods also flush.
     */
    List<Object> pgpUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * CCMailboxCount objects, written together with the other contact queues.
     */
    List<Object> mailboxCountsQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Raw strings that CCRealmUnsubscribeSender.newSender turns into rows at flush time; the
     * queuing overload flushes synchronously once more than 20 are pending.
     */
    List<Object> unsubscribeQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Two-element lists [midForReply, midRepliedTo] built by didReplyToMid.
     */
    List<Object> replyIndexQueue = Collections.synchronizedList(new ArrayList<Object>());
    List<Object> keyMailboxesUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    List<Object> keyDomainsUpdateQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * CCContact objects; this and the next four queues are all emptied together by
     * synchronizeContactsChangesSync into encrypted.realm.
     */
    List<Object> contactsQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Two-element integer lists [cid, flag] built by writeFlag(int, int).
     */
    List<Object> contactsFlagsQueue = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Two-element lists [lowercased email, flag] built by writeFlag(int, String).
     */
    List<Object> mailboxFlagsQueue = Collections.synchronizedList(new ArrayList<Object>());


    /**
     * Attachments saved but not yet written, keyed by unique key, so attachmentForKey sees a
     * pending change before the flush; entries are removed on delete and the whole map is cleared
     * when attachment changes are synchronized.
     */
    Map<String,CCAttachment> queuedAtts = new ConcurrentHashMap<>();
    /**
     * Result of the first calendarInvites query; once set, later calls return it without querying
     * again.
     */
    HashSet cachedInvites;
    /**
     * Keys marked temporary, which writeKeyChanges keeps here instead of in the database; lookups
     * that must count them (hasKeyForFolder, localMidsForFolder, numKeysForMid) scan this list
     * with temporaryKeysForPredicate.
     */
    List<Object> temporaryKeys = Collections.synchronizedList(new ArrayList<Object>());
    Hashtable<String, Object> keyRealms = new Hashtable<>();
    Hashtable<String, Object> threadRealms = new Hashtable<>();
    /**
     * In-memory copy of each mid's stored Flags, filled by loadFlags and kept current by every
     * flag setter; readers receive clones.
     */
    ConcurrentHashMap<String, Flags> flags = new ConcurrentHashMap<>();
    ConcurrentHashMap mailboxCounts = new ConcurrentHashMap<>();
    /**
     * In-memory copy of each mid's custom flags, loaded alongside flags; its key set is the
     * universe that midsWithCustomFlag and midsWithoutCustomFlag walk.
     */
    ConcurrentHashMap<String,Flags> customFlags = new ConcurrentHashMap<>();
    ConcurrentHashMap<String,Object> syncedUsers = new ConcurrentHashMap<>();
    /**
     * Decrypted attachments by mid, held only in memory and appended to the stored results of
     * attachmentsForMid and attachmentsForMids.
     */
    ConcurrentHashMap<String, Set<CCAttachment>> encryptedAttachments = new ConcurrentHashMap<>();
    /**
     * Static so that at most one commit-error dialog is shown at a time; it is cleared only when a
     * dialog button is pressed.
     */
    static boolean isShowingCommitWarning;
    Context context = CanaryCoreContextManager.kApplicationContext();
    /**
     * Semantic-index custom flags counted by loadFlags plus one for each flag added by
     * addCustomFlag; the numerator of customFlagProgress.
     */
    private double numCustomFlags;
    /**
     * Lazily captured reference to the accounts manager's accountsDict; changes inside that same
     * map object are seen later, but a replaced accountsDict is not.
     */
    private Map enableAccounts;

    public RealmManager() {
        // encryptedAtts is inherited; it receives encrypted attachments from
        // saveEncryptedAttachment and is never written to a realm here.
        encryptedAtts = ConcurrentHashMap.newKeySet();
        // Replaces the static key cache, so keys are read again from the keychain on first use
        // after a new manager is built.
        keys = new ConcurrentHashMap<>();
        numCustomFlags = 0;
        // Realm.init must run before any Realm.getInstance call that realmWithName makes.
        Realm.init(context);
        // Flags are loaded off the constructing thread, so until this finishes flagsForMid reports
        // every mid as read (SEEN) and isMidUnread reports false; the PGP realm opened here is
        // cached for that pool thread.
        ParallelExecutor.kAsync().executeAsync(() -> {
            loadFlags();
            encryptedRealmForCurrentThread();
        });

        // On a thread-killed notification, the realms cached for the thread running the observer
        // are closed.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationThreadKilled, (o, arg) -> closeRealmsOnThisThread());
    }

    /**
     * Getter for encryption key for a database
     * @param path
     * @return
     */
    private static byte[] encryptionKeyForRealmName(String path){
        // Looks the key up in the in-memory cache first, otherwise reads it from the keychain as
        // Base64 under kEncKey(path), and caches whatever key results for later calls; a null name
        // yields null.
        if(path == null) return null;

        // Holding the cache lock across read, generate and store keeps two threads that open the
        // same realm for the first time from ending up with different keys.
        synchronized (keys) {
            byte[] key;
            if (keys != null && keys.containsKey(path)) {
                key = keys.get(path);
            } else {
                // Keychain entries are named by kEncKey, e.g. "threads.rlm" is stored under
                // "realm.key.threads.rlm".
                String keyString = keychain().getString(kEncKey(path));
                key = new byte[64];
                if (keyString != null) {
                    key = Base64.getDecoder().decode(keyString);
                }
                if (key == null || key.length == 0) {
                    SecureRandom random = new SecureRandom();
                    key = new byte[64];
                    random.nextBytes(key);
                    // A freshly generated key is persisted before it is used, so the same file can
                    // be opened with it after a restart.
                    keychain().putString(kEncKey(path), Base64.getEncoder().encodeToString(key));
                }
                // Caching here means the keychain is read at most once per realm name for the life
                // of the static map.
                keys.put(path, key);
            }
            return key;
        }
    }


    /**
     * Prefixes a realm name to form its keychain entry name; null in, null out.
     */
    public static String kEncKey(String key){
        if(key == null) return null;
        return "realm.key." + key;
    }

    /**
     * Runs the block in a transaction only when the realm opened; a null realm shows the database
     * warning through checkRealm and the block is skipped.
     */
    private void inCheckedTransaction(Realm realm, CCRealmTransactionBlock block){
        if(checkRealm(realm)) {
            inTransaction(realm, block);
            realm.close();
        }
    }

    /**
     * Converts each stored CCRealmKey with CCRealmKey.keyUsingRealmKey into a synchronized list;
     * an empty result gives an empty list.
     */
    public static List<CCKey> keyFromRealmKey(RealmResults realmResults) {
        List<CCKey> keys = Collections.synchronizedList(new ArrayList<CCKey>());
        for (CCRealmKey rlm : (RealmResults<CCRealmKey>) realmResults) {
            CCKey key = CCRealmKey.keyUsingRealmKey(rlm);
            keys.add(key);
        }
        return keys;
    }

    //Keychain
    private static synchronized CCKeyChain keychain(){
        // Created on first use; the method is synchronized so concurrent first callers share one
        // keychain instance.
        if(mKeychain == null){
            mKeychain = new CCKeyChain("shared_preferences)");
        }
        return mKeychain;
    }

    /**
     * Rebuilds the flag mirror from every CCRealmFlag row in the keys realm; a mid carrying both
     * semantic-index custom flags adds 2 to numCustomFlags, one carrying only the body flag adds
     * 1.
     */
    private void loadFlags() {
        flags.clear();
        Realm realm = keyRealmForCurrentThread();

        if(checkRealm(realm)){
            RealmResults<CCRealmFlag> rlmflags = realm.where(CCRealmFlag.class).findAll();
            for(CCRealmFlag rlmflag : rlmflags) {
                CCNullSafety.putMap(flags, rlmflag.getMid(), rlmflag.getFlags());
                CCNullSafety.putMap(customFlags, rlmflag.getMid(), rlmflag.getCustomFlags());
                numCustomFlags += rlmflag.getCustomFlags().contains(CCCustomFlag.CustomFlagIndexedSemanticBody) ? 1 : 0;
                numCustomFlags += rlmflag.getCustomFlags().contains(CCCustomFlag.CustomFlagIndexedSemanticSubject) ? 1 : 0;
            }
        }
    }

    private RealmQuery queryForRealmAlias() {
        Realm realm = keyRealmForCurrentThread();
        if (!checkRealm(realm)){
            return null;
        }
        return realm.where(CCRealmAlias.class);
    }

    /**
     * Shows a cancelable dialog on the current activity whose only action purges all data and
     * relaunches; used when the accounts realm cannot be opened.
     */
    private void showNilAccountsWarning(Context ctx) {
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
            dialogBuilder.setTitle(CCLocalizationManager.STR(R.string.Error));
            dialogBuilder.setMessage(CCLocalizationManager.STR(R.string.Could_not_open_the_accounts_database_You_might_have_to_purge_all_accounts_and_re_setup_the_app_to_continue));
            dialogBuilder.setCancelable(true);

            dialogBuilder.setPositiveButton(CCLocalizationManager.STR(R.string.Purge), (dialog, which) -> {
                CanaryCoreDatabaseManager.kDatabase().purgeAndRelaunch();
            });

            // The dialog is built inside the activity callback and handed to
            // Executor.executeOnMainThread, so it is displayed on the main thread.
            Runnable showDialog = () -> activity.showDialog(dialogBuilder.create());
            Executor.executeOnMainThread(showDialog);
        });
    }

    /**
     * Shown by checkRealm whenever a realm comes back null; Re-Index cleans up and relaunches,
     * Purge wipes everything and relaunches.
     */
    private void showNilRealmWarning() {
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
            dialogBuilder.setTitle(CCLocalizationManager.STR(R.string.Database_Error));
            dialogBuilder.setMessage(CCLocalizationManager.STR(R.string.Try_Re_Index_If_you_still_see_an_error_try_Purge_will_require_setup_again));
            dialogBuilder.setCancelable(true);

            dialogBuilder.setPositiveButton(CCLocalizationManager.STR(R.string.Re_Index), (dialog, which) -> CanaryCoreDatabaseManager.kDatabase().cleanupAndRelaunch());
            dialogBuilder.setNegativeButton(CCLocalizationManager.STR(R.string.Purge), (dialog, which) -> CanaryCoreDatabaseManager.kDatabase().purgeAndRelaunch());

            activity.showDialog(dialogBuilder.create());
        });
    }

    /**
     * Applies queued key changes in one transaction. Temporary keys never reach the database and
     * live only in temporaryKeys. Persisted keys marked for deletion are removed by primary key.
     * Dirty keys are upserted and marked clean and persisted.
     */
    private void writeKeyChanges(List changes) {
        // An empty batch returns at once without opening the keys realm.
        if (changes.size() > 0) {
            // Collects the mids whose stored keys were written or deleted, so each gets a single
            // modseq bump after the commit.
            final Set<String> midsChanged = new HashSet<>();
            Realm realm = keyRealmForCurrentThread();
            if(checkRealm(realm)) {
                // All inserts and deletes of the batch happen in one transaction; inTransaction
                // also closes this realm afterwards.
                inTransaction(realm, rlm -> {
                    for (CCKey key : ((List<CCKey>)changes)) {
                        // Temporary keys never reach the database: a deletion removes them from
                        // temporaryKeys, anything else adds them there.
                        if (key.isTemporary()) {
                            if (key.needsDeletion.get()) {
                                temporaryKeys.remove(key);
                            } else {
                                temporaryKeys.add(key);
                            }
                        } else if (key.needsDeletion.get() && key.isPersistent.get()) {
                            // A persisted key is deleted by its primary key, whose value is
                            // key.hash().
                            RealmResults rlm2 = rlm.where(CCRealmKey.class).equalTo(CCRealmKey.primaryKey(), key.hash()).findAll();
                            if (rlm2 != null) {
                                rlm2.deleteAllFromRealm();
                            }
                            midsChanged.add(key.mid);
                        } else {
                            // Keys that are neither temporary nor being deleted are written only
                            // when dirty; clean keys in the batch cost nothing.
                            if (key.isDirty.get()) {
                                CCRealmKey rlmKey = CCRealmKey.realmKeyUsingKey(key);
                                rlm.insertOrUpdate(rlmKey);
                                // Storing the hash as pk, clearing isDirty and setting
                                // isPersistent means a later deleteKey on this object takes the
                                // database-delete branch above.
                                key.pk = new AtomicInteger(key.hash());
                                key.isDirty = new AtomicBoolean(false);
                                key.isPersistent = new AtomicBoolean(true);
                                midsChanged.add(key.mid);
                            }
                        }
                    }
                });


                // Modseq bumps happen only after the transaction, so they follow the commit rather
                // than precede it.
                for (String mid : midsChanged) {
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
                }

                // For each key that was not deleted and whose mid has a cached thread, that
                // thread's headers are refreshed in the key's folder; a thread with several keys
                // in the batch is refreshed once per key.
                for (CCKey key : ((List<CCKey>) changes)) {
                    if (!key.needsDeletion.get()){
                        CCThread t = CanaryCoreThreadCache.getCache().threadForMid(key.mid);
                        if (t != null) {
                            CCFolder f = CanaryCoreAccountsManager.kGetFolder(key.session, key.folder);
                            if (f != null)  {
                                HashSet<CCThread> changedThreads = new HashSet<>();
                                changedThreads.add(t);
                                f.updateThreadHeaders(changedThreads);
                            }
                        }
                    }
                }

                // Bumping the shared counter makes every other thread's keyRealmForCurrentThread
                // refresh before its next read.
                keysModseq.incrementAndGet();
            }
        }
    }

    //Attachments
    @Override
    public CCAttachment attachmentForKey(String key) {
        // Returns the pending queued attachment for the key first, so a save not yet flushed is
        // visible; otherwise the first stored attachment whose key matches; a null key returns
        // null.
        CCAttachment attachment = null;
        if (key != null) {
            if (queuedAtts.get(key) != null) {
                attachment = queuedAtts.get(key);
            } else {
                List<CCAttachment> attachments = attachmentsForQuery(
                        rlm -> rlm.equalTo("key", key));
                if (attachments.size() > 0) {
                    attachment = attachments.get(0);
                }
            }
        }
        return attachment;
    }

    /**
     * Returns the decrypted attachments held in memory for the mid, or a new empty set when none
     * were saved; that empty set is not stored.
     */
    @Override
    public Set<CCAttachment> decryptedAttachmentsForMid(String mid) {
        return CCNullSafety.ifNullThenDefault(encryptedAttachments.get(mid), new HashSet<>());
    }

    /**
     * Get all attachments for given mid
     * @param mid
     * @return
     */
    @Override
    public ArrayList<CCAttachment> attachmentsForMid(String mid) {
        // A null mid yields an empty list.
        if (mid == null) {
            return CCNullSafety.newList(new CCAttachment[] {});
        }
        // Pending attachment writes are flushed first so the query below sees them; stored
        // attachments come first in the result, followed by the in-memory decrypted ones.
        synchronizeAttachmentChangesSync();
        ArrayList<CCAttachment> attachmentList = new ArrayList<>();
        List<CCAttachment> atts = attachmentsForQuery(rlm -> rlm.equalTo("mid", mid));
        attachmentList.addAll(atts);
        attachmentList.addAll(decryptedAttachmentsForMid(mid));
        return attachmentList;
    }

    @Override
    public ArrayList attachmentsForMids(Set<String> mids) {
        // Unlike attachmentsForMid, a null or empty set returns null rather than an empty list.
        if(mids == null || mids.isEmpty()) return null;

        ArrayList<CCAttachment> attachments = new ArrayList<CCAttachment>();
        synchronizeAttachmentChangesSync();
        // One IN query covers every mid; decrypted attachments are then appended mid by mid.
        List<CCAttachment> atts = attachmentsForQuery(rlm -> rlm.in("mid", mids.toArray(new String[]{})));
        attachments.addAll(atts);
        for(String mid : mids){
            attachments.addAll(decryptedAttachmentsForMid(mid));
        }

        return attachments;

    }

    /**
     * The block receives a query on CCRealmAttachment and returns the narrowed query; each hit
     * becomes a CCAttachment through the factory object's objectFromRealmObject. Returns null when
     * the threads realm cannot be opened.
     */
    public ArrayList<CCAttachment> attachmentsForQuery(CCRealmQueryBlock queryBlock) {
        Realm realm = threadRealmForCurrentThread();
        if (!checkRealm(realm)) return null;
        RealmResults<CCRealmAttachment> realmResults = queryBlock.call(realm.where(CCRealmAttachment.class)).findAll();
        ArrayList<CCAttachment> attachments = new ArrayList<>();
        for (CCRealmAttachment attachment : realmResults) {
            attachments.add((CCAttachment) RealmObjectFactory.getRLMObj(CCRealmAttachment.class, new CCRealmAttachment()).objectFromRealmObject(attachment));
        }
        return attachments;

    }

    @Override
    public void saveDecryptedAttachment(CCAttachment attachment, String mid) {
        // Adds the attachment to the mid's set, creating the set on first use; HashSet equality
        // drops a repeat of an equal attachment.
        Set<CCAttachment> attachments = encryptedAttachments.get(mid);

        if(attachments == null){
            attachments = new HashSet<>();
        }
        attachments.add(attachment);
        encryptedAttachments.put(mid, attachments);
    }

    @Override
    public void removeDecryptedAttachmentForMid(String mid) {
        // Drops every decrypted attachment held for the mid.
        encryptedAttachments.remove(mid);
    }

    /**
     * Get all attachments from a certain sender to a certain recipient
     * @param sender
     * @param recipient
     * @return
     */
    @Override
    public ArrayList attachmentsForSenderWithRecipient(String sender, String recipient) {
        // Two-step lookup: index rows map a sender and recipient to attachment keys, then the
        // attachments are fetched by key. An unopenable realm or no matching index rows gives an
        // empty list.
        Realm realm = threadRealmForCurrentThread();
        if (!checkRealm(realm)) return new ArrayList<>();

        RealmResults<CCRealmAttachmentIndex> results = realm.where(CCRealmAttachmentIndex.class).equalTo("sender", sender).equalTo("recipient", recipient).findAll();
        // A set dedupes keys, since the index stores one row per recipient and the same key can
        // appear in several rows.
        HashSet<String> keys = new HashSet<>();
        for (CCRealmAttachmentIndex index : results) {
                CCNullSafety.putSet(keys, index.realmGet$key());
        }

        if(keys.size() > 0) {
            String[] keyArray = new String[keys.size()];
            keys.toArray(keyArray);
            return attachmentsForQuery(query -> query.in("key", keyArray));
        }else{
            return new ArrayList<>();
        }
    }

    @Override
    public ArrayList attachmentsForSender(String sender, String recipient, String extension) {
        // Needs all three arguments non-empty, else returns an empty list. The extension is
        // lowercased because index rows store it lowercased, so "PDF" matches rows written as
        // "pdf".
        if (sender != null && recipient != null && extension != null && !sender.isEmpty() && !recipient.isEmpty() && !extension.isEmpty()) {
            Realm realm = threadRealmForCurrentThread();
            if (!checkRealm(realm)) return new ArrayList<>();
            extension = extension.toLowerCase();

            RealmResults<CCRealmAttachmentIndex> results = realm.where(CCRealmAttachmentIndex.class).equalTo("sender", sender).equalTo("recipient", recipient).equalTo("extension", extension).findAll();
            HashSet<String> keys = new HashSet<>();
            for (CCRealmAttachmentIndex index : results) {
                CCNullSafety.putSet(keys, index.realmGet$key());
            }

            if (keys.size() > 0) {
                String[] keyArray = new String[keys.size()];
                keys.toArray(keyArray);
                return attachmentsForQuery(query -> query.in("key", keyArray));
            } else {
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public ArrayList attachmentsForSenderWithExtension(String sender, String extension){
        // Same as attachmentsForSender without the recipient filter: any attachment from the
        // sender with the lowercased extension.
        if (sender != null && extension != null && !sender.isEmpty() && !extension.isEmpty()) {
            Realm realm = threadRealmForCurrentThread();
            if (!checkRealm(realm)) return new ArrayList<>();
            extension = extension.toLowerCase();

            RealmResults<CCRealmAttachmentIndex> results = realm.where(CCRealmAttachmentIndex.class).equalTo("sender", sender).equalTo("extension", extension).findAll();
            HashSet<String> keys = new HashSet<>();
            for (CCRealmAttachmentIndex index : results) {
                CCNullSafety.putSet(keys, index.realmGet$key());
            }

            if (keys.size() > 0) {
                String[] keyArray = new String[keys.size()];
                keys.toArray(keyArray);
                return attachmentsForQuery(query -> query.in("key", keyArray));
            } else {
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Get all attachments matching a certain term in their filename or sender
     * @param term
     * @return
     */
    @Override
    public ArrayList<CCAttachment> attachmentsForTerm(String term) {
        // Case-insensitive substring match on filename or sender, so "inv" matches a file named
        // "Invoice.pdf".
        return attachmentsForQuery(query -> query.contains("filename", term, Case.INSENSITIVE).or().contains("sender", term, Case.INSENSITIVE));
    }

    /**
     * Get all calendar invites
     * @return
     */
    @Override
    public HashSet calendarInvites() {
        // Pending attachment writes are flushed on every call, even when the cached set is
        // returned.
        synchronizeAttachmentChangesSync();
        if (cachedInvites != null) { return cachedInvites; }

        Realm realm = threadRealmForCurrentThread();
        if (!checkRealm(realm)) return new HashSet<>();
        // Invites come from index rows with extension "ics"; the third "_"-separated part of each
        // index key is collected, e.g. "a_b_c_d" yields "c", and null or empty parts are left out.
        RealmResults<CCRealmAttachmentIndex> results = realm.where(CCRealmAttachmentIndex.class).equalTo("extension", "ics").findAll();
        HashSet<String> keys = new HashSet<>();
        for (CCRealmAttachmentIndex index : results) {
            if (index.realmGet$key() != null) {
                List<String> split = Arrays.asList(index.realmGet$key().split("_"));
                String key = CCNullSafety.getList(split, 2);
                if(key != null && key.length() > 0) {
                    CCNullSafety.putSet(keys, key);
                }
            }
        }
        // The set is cached in cachedInvites and handed as is to later callers.
        cachedInvites = keys;
        return keys;
    }

    /**
     * Save attachment to database
     * @param attachment
     */
    @Override
    public void saveAttachment(CCAttachment attachment, String uniqueKey) {
        // Queues the attachment for both the row write and the index rebuild, then records it in
        // queuedAtts under the manager lock; deleted attachments are removed there instead so
        // attachmentForKey stops returning them. With more than 20 pending, e.g. on the 21st save,
        // an asynchronous flush is scheduled. Any exception is printed and swallowed.
        try {
            attachmentsUpdateQueue.add(attachment);
            attachmentsIndexQueue.add(attachment);
            synchronized (this) {
                if (attachment.isDeleted) {
                    queuedAtts.remove(uniqueKey);
                } else {
                    queuedAtts.put(uniqueKey, attachment);
                }
            }
            if (attachmentsUpdateQueue.size() > 20) {
                synchronizeAttachmentChanges();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Each attachment goes through the one-argument saveAttachment.
     */
    public void saveAttachments(ArrayList<CCAttachment> attachments) {
        for (CCAttachment attachment : attachments) {
            saveAttachment(attachment);
        }
    }

    public void deleteAttachment(CCAttachment attachment) {
        // Marking isDeleted makes the flush delete the stored row by primary key and drop its
        // index rows instead of writing it.
        attachment.isDeleted = true;
        saveAttachment(attachment);
    }

    @Override
    public void deleteAttachments(ArrayList<CCAttachment> attachments) {
        for (CCAttachment attachment : attachments) {
            deleteAttachment(attachment);
        }
    }

    @Override
    public ArrayList recentOpenAttachmentWithLimit(int limit) {
        synchronizeAttachmentIndexSync();
        Realm realm = threadRealmForCurrentThread();
        if (!checkRealm(realm)) return new ArrayList<>();
        RealmResults<CCRealmAttachmentIndex> rlmIndexes = realm.where(CCRealmAttachmentIndex.class).sort("lastOpenTime", Sort.DESCENDING).findAll();
        HashSet<String> keys = new HashSet<>();
        ArrayList<String> uniqueKeys = new ArrayList<>();
        int count = 0;
        for(CCRealmAttachmentIndex rlm : rlmIndexes) {
            if(keys.contains(rlm.realmGet$key())){
                continue;
            }
            if(rlm.realmGet$lastOpenTime() == 0){
                break;
            }
            CCNullSafety.putSet(keys, rlm.realmGet$key());
            CCNullSafety.putList(uniqueKeys, rlm.realmGet$key());
            count++;
            if(count >= limit){
                break;
            }
        }
        if(uniqueKeys.size() > 0) {
            ArrayList<CCAttachment> attachments = new ArrayList();
            for (String key : uniqueKeys) {
                CCNullSafety.putList(attachments, attachmentForKey(key));
            }
            return attachments;
        }else{
            return new ArrayList<>();
        }
    }

    @Override
    public void indexAttachment(CCAttachment attachment) {
        // Only queues the index rebuild; rows are written at the next
        // synchronizeAttachmentIndexSync, which both the attachment flush and
        // recentOpenAttachmentWithLimit run.
        attachmentsIndexQueue.add(attachment);
    }

    /**
     * Get keys matching the given folder
     * @param folder
     * @return
     */
    @Override
    public List<CCKey> keysForFolder(String folder) {
        // Matches the folder path in any session; a null folder gives an empty list.
        if (folder == null) {
            return new ArrayList<>();
        }
        return keysForQuery(rlm -> rlm.equalTo("folder", folder));
    }

    /**
     * Keys whose mid is in mids and whose session is in sessions; a null set gives an empty list.
     */
    public List<CCKey> keysForActiveSessionMids(Set<String> mids, Set<String> sessions) {
        if (mids == null || sessions == null) return CCNullSafety.newList(new CCKey[]{});
        String[] sessionStrings = sessions.toArray(new String[]{});
        String[] midStrings = mids.toArray(new String[]{});
        return keysForQuery(rlm -> rlm.in("mid", midStrings).in("session", sessionStrings));
    }

/**
 * Get keys matching the given mid
 * @param mid
 * @return
 */
    @Override
    public List<CCKey> keysForMid(String mid) {
        if (mid == null) { return CCNullSafety.newList(new CCKey[]{}); }
        return keysForQuery(rlm -> rlm.equalTo("mid", mid));
    }

    /**
     * Get keys matching the given set of mids
     * @param mids
     * @return
     */
    @Override
    public List<CCKey> keysForMids(List<String> mids) {
        // An empty list short-circuits to an empty result without opening the realm.
        if (mids.size() == 0) { return CCNullSafety.newList(new CCKey[]{}); }
        return keysForQuery(rlm -> rlm.in("mid", mids.toArray(new String[]{})));
    }

    @Override
    public List keysForType(int type) {
        // Filters on the raw type value stored on each key.
        return keysForQuery(rlm -> rlm.equalTo("type", type));
    }

    @Override
    public List<CCKey> keysForFolder(String folder, String mid) {
        // Unlike the other overloads, a null folder or mid returns null rather than an empty list.
        if (folder == null || mid == null) { return null; }

        return keysForQuery(rlm -> rlm.equalTo("mid", mid).equalTo("folder", folder));
    }

    /**
     * Get all keys matching a certain set of mids
     * @param folder
     * @return
     */
    @Override
    public List<CCKey> keysForFolder(String folder, List<String> mids) {
        if (folder == null || mids.size() == 0) {
            return new ArrayList<>();
        }

        return keysForQuery(rlm -> rlm.equalTo("folder", folder).in("mid", mids.toArray(new String[]{})));
    }

    /**
     * Get all keys with a given folder
     * @param
     * @return
     */

    @Override
    public List<CCKey> keysForFolder(CCFolder folder) {
        // Matches both path and the session's username, so folders with the same path in other
        // accounts are excluded; the folder must have a session.
        if (folder == null) { return new ArrayList<>(); }
        return keysForQuery(rlm -> rlm.equalTo("folder", folder.path()).equalTo("session", folder.session().username()));
    }

    /**
     * Runs the same path-and-session query as keysForFolder(CCFolder), with no extra filter on
     * type.
     */
    public List validKeysForFolder(CCFolder folder) {
        if (folder == null) { return new ArrayList<>(); }
        return keysForQuery(rlm -> rlm.equalTo("folder", folder.path()).equalTo("session", folder.session().username()));
    }

    @Override
    public List localKeysForFolder(String folder, String session) {
        if (folder == null || session == null) { return new ArrayList<>(); }
        return keysForQuery(rlm -> rlm.equalTo("folder", folder).equalTo("session", session).equalTo("type", 3));
    }
    /**
     * Get all keys for a given folder with a given uidValidity
     * @param folder
     * @param uidValidity
     * @param uids
     * @return
     */
    @Override
    public List<CCKey> keysForFolder(CCFolder folder, int uidValidity, CCUidSet uids) {
        // Narrows to one uidValidity and the given uids; a null folder or empty uid set gives an
        // empty list.
        if(folder == null || uids.size() == 0) {
            return new ArrayList<>();
        }
        return keysForQuery(rlm -> rlm.equalTo("folder", folder.path()).equalTo("session", folder.session().username()).equalTo("uidVal", uidValidity).in("uid", uids.asLongArray()));
    }

    /**
     * Get all keys for a given set of uids
     * @param folder
     * @param uids
     * @return
     */
    @Override
    public List keysForFolder(CCFolder folder, CCUidSet uids) {
        // Same without uidValidity, so keys of those uids from every uidValidity match.
        if(folder == null || uids.size() == 0) {
            return new ArrayList<>();
        }
        return keysForQuery(rlm -> rlm.equalTo("folder", folder.path()).equalTo("session", folder.session().username()).in("uid", uids.asLongArray()));
    }

    @Override
    public CCUidSet validUidsForFolder(CCFolder folder) {
        // Collects the uid of every type-0 key in the folder; a null folder or session, or an
        // unopenable realm, gives an empty set.
        CCUidSet uids = CCUidSet.newSet();
        if (folder != null && folder.session() != null) {
            Realm realm = keyRealmForCurrentThread();
            if (checkRealm(realm)) {
                for (CCRealmKey key : realm.where(CCRealmKey.class).equalTo("folder", folder.path()).equalTo("session", folder.session().username()).equalTo("type", 0).findAll()) {
                    uids.addIndex(key.getUid());
                }
            }
        }
        return uids;
    }

    @Override
    public void ensureUnreadUids(CCUidSet messagesLeft, CCFolder folder) {
        // messagesLeft holds the uids the server reports unread. Each stored key of the folder
        // gets a target: uid in the set means unread, a type above 0 keeps its current flags,
        // anything else means read. Mids whose current read state differs from the target, and
        // whose read state is not decided by the inbox, get SEEN added or removed.
        if (folder == null || messagesLeft == null || folder.session() == null){
            return;
        }
        // Keyed by mid, so when one mid has several keys in the folder the last key read decides
        // its target.
        Map<String, Flags> unreadFlags = new ConcurrentHashMap<>();
        Realm realm = keyRealmForCurrentThread();
        if(!checkRealm(realm) || folder.session() == null) {
            return;
        }
        RealmResults<CCRealmKey> localKeysForFolder= realm.where(CCRealmKey.class).equalTo("folder", folder.path()).equalTo("session", folder.session().username()).findAll();

        for (CCRealmKey key : localKeysForFolder) {

            String mid = key.getMid();
            if (messagesLeft.containsIndex(key.getUid())) {
                unreadFlags.put(mid, new Flags());

            } else {
                // Using the current flags as the target means no change can result for these keys.
                if (key.getType() > 0){
                    unreadFlags.put(mid, flagsForMid(mid));

                }else{
                    unreadFlags.put(mid, new Flags(Flags.Flag.SEEN));
                }

            }
        }

        List<FlagOp> ops = new ArrayList<>();
        ArrayList<String> midsModified = new ArrayList<>();
        for (String mid : unreadFlags.keySet()) {
            boolean shouldBeRead = unreadFlags.get(mid).contains(Flags.Flag.SEEN);
            Flags flags = flagsForMid(mid);
            // True only when current and target read states differ; e.g. current flags with SEEN
            // and target unread give false != true, so SEEN is removed.
            boolean didModifyFlag = (!flags.contains(Flags.Flag.SEEN)) != (!shouldBeRead);
            if(didModifyFlag && !CanaryCoreKeyCache.kKeys().inboxDecidesReadState(folder, mid)){
                if(!shouldBeRead){
                    flags.remove(Flags.Flag.SEEN);
                } else {
                    flags.add(Flags.Flag.SEEN);
                }
                this.flags.put(mid, flags);
                midsModified.add(mid);
                FlagOp op = FlagOp.addFlagOp(CCRealmFlag.flagWithMid(mid, flags, customFlagsForMid(mid)));
                ops.add(op);
                // Each modified mid also gets a queued FlagOp and a modseq bump, as setFlags would
                // do.
                CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
            }
        }
        // Closes this thread's keys realm; the next accessor call reopens it.
        realm.close();
        // The ops are written synchronously so the database matches the in-memory flags before the
        // selection view is refreshed.
        if (ops.size() > 0) {
            flagUpdateQueue.addAll(ops);
            CanaryCoreImportanceManager.kImportance().resetModelForMids(midsModified);
            synchronizeFlagChangesSync();
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
        }
        // For sessions not using Exchange the folder's server unread count is set to the size of
        // messagesLeft, even when no flag changed.
        if (!folder.session().useExchange){
            folder.setServerUnreadEmails(messagesLeft.size());
        }
    }

    // Write the queued key changes to the realm database asynchronously
    @Override
    public void synchronizeKeyChanges() {
        // Queues the flush on realmQueue, so it runs after any work already queued there.
        realmQueue.executeAsync(()->synchronizeKeyChangesSync());
    }

    @Override
    public void writeKeyChangesSync(List<CCKey> keys) {
        // The keys are copied first so the caller's list can change while the write runs.
        List<CCKey> keylist = new ArrayList<CCKey>(keys);
        writeKeyChanges(keylist);
    }

    @Override
    public void synchronizeKeyChangesSync() {
            // Writes whatever keys are pending in keyUpdateQueue on the calling thread.
            writeKeyChanges(CCNullSafety.popAll(keyUpdateQueue));
    }


    //Thread
    /**
     * Save thread to the database
     * @param thread
     */
    @Override
    public void saveThread(CCThread thread) {
        // Null is ignored; the thread is written or deleted at the next thread synchronization.
        if(thread == null){
            return;
        }
        threadUpdateQueue.add(thread);
    }

    @Override
    public void indexThread(CCThread thread) {
        // Queued for the open-time index only; the thread rows themselves are not touched.
        threadIndexQueue.add(thread);
    }


    /**
     * Delete thread from the database
     * @param thread
     */
    @Override
    public void deleteThread(CCThread thread){
        // Marks the thread so the next thread flush deletes its rows and reports it to the thread
        // cache instead of rewriting it.
        thread.needsDeletion = true;
        saveThread(thread);
    }

    @Override
    public ArrayList recentOpenThreadWithLimit(int limit) {

        // Pending index rows are written first; then rows with a positive lastOpenTime are read
        // most recent first, keeping each tid once in first-seen order until limit distinct tids
        // are held, and each tid is resolved through the thread cache.
        synchronizeThreadIndexChangesSync();

        Realm realm = threadRealmForCurrentThread();
        if (!checkRealm(realm)) return new ArrayList<>();

        RealmResults<CCRealmThreadIndex> rlmIndexes = realm.where(CCRealmThreadIndex.class).greaterThan("lastOpenTime", 0.0).sort("lastOpenTime", Sort.DESCENDING).findAll();
        LinkedHashSet<Long> tids = new LinkedHashSet<>();
        for(CCRealmThreadIndex rlm : rlmIndexes) {
            if(!tids.contains(rlm.realmGet$tid())){
                tids.add(rlm.realmGet$tid());
            }
            if(tids.size() >= limit){
                break;
            }
        }
        if(tids.size() > 0){
            ArrayList<CCThread> threads = new ArrayList<>();
            for(long tid : tids){
                CCNullSafety.putList(threads, CanaryCoreThreadCache.kThreads().threadForTid(tid));
            }
            return threads;
        }else{
            return new ArrayList<>();
        }
    }

    @Override
    public void deleteKey(CCKey key) {
        // Null is ignored; the key goes through saveKey with needsDeletion set, so writeKeyChanges
        // drops it from temporaryKeys or deletes its stored row.
        if(key == null){
            return;
        }
        key.needsDeletion = new AtomicBoolean(true);
        saveKey(key);
    }

    @Override
    public void deleteKeys(ArrayList<CCKey> keys) {
        for(CCKey key : keys){
            deleteKey(key);
        }
    }

    @Override
    public void deleteAutoRecipient(CCAutoRecipient autoRecipient) {
        // Builds a delete op from the factory's CCRealmAutoRecipient and writes it right away.
        accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmAutoRecipient.class, new CCRealmAutoRecipient()).deleteOp(autoRecipient));
        synchronizeAccountChangesSync();
    }

    @Override
    public void saveAutoRecipient(CCAutoRecipient autoRecipient) {
        // Builds a save op the same way and writes it right away.
        accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmAutoRecipient.class, new CCRealmAutoRecipient()).saveOp(autoRecipient));
        synchronizeAccountChangesSync();
    }


    @Override
    public void deleteSnippets(ArrayList snippets) {
        for (Object obj : snippets) {
            if (CloudSnippet.class.isAssignableFrom(obj.getClass())) {
                CloudSnippet snippet = (CloudSnippet) obj;
                CCRealmTemplate template = (CCRealmTemplate) obj;
                accUpdateQueue.add(template.deleteOp(snippet));
            }
        }
        // All delete ops of the list are written in one accounts transaction.
        synchronizeAccountChangesSync();
    }

    @Override
    public void saveSnippet(Object snippet) {
        // Only CloudSnippet objects are handled; templates map to CCRealmTemplate and signatures
        // to CCRealmSignature, and with neither type nothing is queued though the flush still
        // runs.
        if (CloudSnippet.class.isAssignableFrom(snippet.getClass())) {
            CCRealmObject obj = null;
            if (snippet instanceof CCTemplate) {
                obj = RealmObjectFactory.getRLMObj(CCRealmTemplate.class, new CCRealmTemplate());

            }

            if (snippet instanceof CCSignature) {
                obj = RealmObjectFactory.getRLMObj(CCRealmSignature.class, new CCRealmSignature());

            }

            if (obj != null) {
                accUpdateQueue.add(obj.saveOp(snippet));
            }

            synchronizeAccountChangesSync();
        }
    }

    @Override
    public void saveSnippets(ArrayList snippets) {
        // Batch form of saveSnippet with one flush for the whole list; entries of other types are
        // skipped.
        for (Object obj : snippets) {
            if (CloudSnippet.class.isAssignableFrom(obj.getClass())) {
                CCRealmObject rlmObj = null;
                if (obj instanceof CCTemplate) {
                    rlmObj = RealmObjectFactory.getRLMObj(CCRealmTemplate.class, new CCRealmTemplate());
                }
                if (obj instanceof CCSignature) {
                    rlmObj = RealmObjectFactory.getRLMObj(CCRealmSignature.class, new CCRealmSignature());
                }
                if (rlmObj != null) {
                    accUpdateQueue.add(rlmObj.saveOp(obj));
                }
            }
        }
        synchronizeAccountChangesSync();
    }

    @Override
    public void deleteSnippet(Object snippet) {
        // Mirror of saveSnippet that queues a delete op instead of a save op.
        if (CloudSnippet.class.isAssignableFrom(snippet.getClass())) {
            CCRealmObject obj = null;
            if (snippet instanceof CCTemplate) {
                obj = RealmObjectFactory.getRLMObj(CCRealmTemplate.class, new CCRealmTemplate());
            }
            if (snippet instanceof CCSignature) {
                obj = RealmObjectFactory.getRLMObj(CCRealmSignature.class, new CCRealmSignature());
            }
            if (obj != null) {
                accUpdateQueue.add(obj.deleteOp(snippet));
            }
            synchronizeAccountChangesSync();
        }
    }

    @Override
    public ArrayList<String> allSendersToUnSubscribe() {
        UniqueArray<String> arr = new UniqueArray<>();
        Realm realm = unsubscribeRealmForCurrentThread();
        if (!checkRealm(realm)) return arr.iterable();
        RealmResults results = realm.where(CCRealmUnsubscribeSender.class).findAll().sort("received", Sort.DESCENDING);
        ConcurrentHashMap<String, String> mids = new ConcurrentHashMap<>();
        for (Object obj : results) {
            CCRealmUnsubscribeSender sender = (CCRealmUnsubscribeSender) obj;
            // If one mid has several rows, the later put wins, which is the older row since they
            // are sorted newest first.
            mids.put(sender.realmGet$mid(), sender.realmGet$sender());
        }
        Set<String> sessions = getEnabledAccounts().keySet();
        List<CCKey> keys = keysForActiveSessionMids(mids.keySet(), sessions);
        for (CCKey key : keys) {
            arr.add(mids.get(key.mid));
        }

        return arr.iterable();
    }

    /**
     * Save key to realm
     * @param key
     */
    @Override
    public void saveKey(CCKey key) {
        // Null is ignored. More than 100 pending keys, e.g. on the 101st save, schedules an
        // asynchronous flush.
        if(key == null) {
            return;
        }
        keyUpdateQueue.add(key);
        if (keyUpdateQueue.size() > 100) {
            synchronizeKeyChanges();
        }
    }

    public void loadAllKeysWithCompletionBlock(KeysCompletionBlock block) {
        // Runs on realmQueue; every stored key is converted and marked clean and persisted so that
        // saving it unchanged writes nothing. The block is called on the realmQueue thread, and
        // not at all when the keys realm cannot be opened.
        realmQueue.executeAsync(()-> {
            Set allKeys = new HashSet<>();
            Realm realm = keyRealmForCurrentThread();
            if(!checkRealm(realm)) return;
            for (CCRealmKey rlmKey : realm.where(CCRealmKey.class).findAll()) {
                CCKey key = CCRealmKey.keyUsingRealmKey(rlmKey);
                key.isDirty = new AtomicBoolean(false);
                key.isPersistent = new AtomicBoolean(true);
                allKeys.add(key);
            }
            realm.close();
            block.call(allKeys);
        });
    }

    @Override
    public void logTask(String taskId, String account, String operation, String log, boolean success, int value, Date date) {
        // Builds a log row from the arguments and queues it.
        CCRealmNotificationLog notificationLog = CCRealmNotificationLog.logWithTaskId(taskId, account, operation, log, success, value, date);
        logsUpdateQueue.add(notificationLog);
        // The size test comes right after the add, so in practice each call schedules an
        // asynchronous flush.
        if (logsUpdateQueue.size() > 0) {
            synchronizeLogsChanges();
        }
    }

    @Override
    public void enumerateAllLogsWithBlock(EnumerateLogsBlock block) {
        Realm realm = threadRealmForCurrentThread();
        if (!checkRealm(realm)) return;
        RealmResults logs = realm.where(CCRealmNotificationLog.class).findAll();
        for (Object obj : logs) {
            if (obj instanceof CCRealmNotificationLog) {
                CCRealmNotificationLog log = (CCRealmNotificationLog) obj;
                String taskId = log.getTaskId();
                String account = log.getAccount();
                String op = log.getOperation();
                String log2 = log.getLog();
                boolean success = log.isSuccess();
                int count = log.getValue();
                Date date = log.getDate();
                block.call(taskId, account, op, log2, success, count, date);
            }
        }
        realm.close();
    }

    /**
     * Delete logs beyond the newest 1000
     */
    public void cleanupOldLogs() {
        Realm realm = threadRealmForCurrentThread();
        if (!checkRealm(realm)) return;
        inTransaction(realm, rlm -> {
            RealmResults logs = rlm.where(CCRealmNotificationLog.class).sort("date", Sort.DESCENDING).findAll();
            RealmResults oldLogs = logs.where().between("taskId", 1000, logs.size()).findAll();
            if (logs.size() > 1000) {
                oldLogs.deleteAllFromRealm();
                CCLog.d("", "cleanupOldLogs: ");
            }
        });
        realm.close();
    }

    /**
     * Fetch all keys from client database
     * @return keychain
     */
    @Override
    public ConcurrentHashMap<String, byte[]> fetchAllKeys() {
        // Maps each stored PGP key's id to its data, skipping rows where either is null; an
        // unopenable realm gives an empty map.
        ConcurrentHashMap<String, byte[]> keychain = new ConcurrentHashMap<>();
        Realm realm = encryptedRealmForCurrentThread();
        if(!checkRealm(realm)) return keychain;
        RealmResults<CCRealmPGPKey> rlm = realm.where(CCRealmPGPKey.class).findAll();

        for (CCRealmPGPKey key : rlm) {
            if (key.realmGet$keyId() != null && key.realmGet$data() != null){
                keychain.put(key.realmGet$keyId(), key.realmGet$data());
            }
        }
        realm.close();
        return keychain;
    }

    @Override
    public ConcurrentHashMap<String, ArrayList<String>> fetchAllKeyDomains() {
        // Each row's data is a natively serialized list that LambdaSerializer turns back into the
        // key's domain list, the reverse of savePGPKeyDomainsWithIdentifier.
        Realm realm = encryptedRealmForCurrentThread();
        if(!checkRealm(realm)) return new ConcurrentHashMap<>();
        RealmResults<CCRealmPGPKeyDomain> rlm = realm.where(CCRealmPGPKeyDomain.class).findAll();
        ConcurrentHashMap<String, ArrayList<String>> allKeyDomains = new ConcurrentHashMap<>();
        for (CCRealmPGPKeyDomain domain : rlm){
            ArrayList<String> list = (ArrayList<String>) LambdaSerializer.deserializeNatively(domain.realmGet$data());
            allKeyDomains.put(domain.realmGet$keyId(), list);
        }
        realm.close();
        return allKeyDomains;
    }

    @Override
    public ConcurrentHashMap<String, ArrayList<String>> fetchAllKeyMailboxes() {
        // Same decoding for the per-key mailbox lists written by
        // savePGPKeyMailboxesWithIdentifier.
        Realm realm = encryptedRealmForCurrentThread();
        if(!checkRealm(realm)) return new ConcurrentHashMap<>();
        RealmResults<CCRealmPGPKeyMailbox> rlm = realm.where(CCRealmPGPKeyMailbox.class).findAll();
        ConcurrentHashMap<String, ArrayList<String>> allKeyMailboxes = new ConcurrentHashMap<>();
        for (CCRealmPGPKeyMailbox mailbox : rlm){
            ArrayList<String> list = (ArrayList<String>) LambdaSerializer.deserializeNatively(mailbox.realmGet$data());
            allKeyMailboxes.put(mailbox.realmGet$keyId(), list);
        }
        realm.close();
        return allKeyMailboxes;
    }

    @Override
    public void savePGPKeyDomainsWithIdentifier(String pgpKeyID, ArrayList domains){
        // A null id or list is ignored; the list is serialized and written directly in its own
        // transaction rather than through pgpUpdateQueue.
        if(pgpKeyID == null || domains == null) return;
        Realm realm = encryptedRealmForCurrentThread();
        inTransaction(realm, rlm->{
            byte[] data = LambdaSerializer.serializeNatively(domains);
            CCRealmPGPKeyDomain key = CCRealmPGPKeyDomain.domainListForKeyId(pgpKeyID, data);
            rlm.insertOrUpdate(key);
        });
    }

    @Override
    public void savePGPKeyMailboxesWithIdentifier(String pgpKeyID, ArrayList mailboxes){
        // Same as the domains variant, for the key's mailbox list.
        if(pgpKeyID == null || mailboxes == null) return;
        Realm realm = encryptedRealmForCurrentThread();
        inTransaction(realm, rlm->{
            byte[] data = LambdaSerializer.serializeNatively(mailboxes);
            CCRealmPGPKeyMailbox key = CCRealmPGPKeyMailbox.mailboxListForKeyId(pgpKeyID, data);
            rlm.insertOrUpdate(key);
        });
    }

    @Override
    public void savePGPKeyWithIdentifier(String pgpKeyID, byte[] data) {
        // Queues an add op and writes it at once together with any ops already pending.
        if(pgpKeyID == null || data == null){ return; }
        pgpUpdateQueue.add(CCRealmPGPOp.addPGPKey(CCRealmPGPKey.keyWithID(pgpKeyID, data)));
        synchronizePGPChangesSync();
    }

    /**
     * Only queues the add op; it is written by the next synchronizePGPChangesSync. Unlike the save
     * variant, null data is accepted here.
     */
    public void queuePGPKeyWithIdentifier(String pgpKeyID, byte[] data) {
        if(pgpKeyID == null){ return; }
        pgpUpdateQueue.add(CCRealmPGPOp.addPGPKey(CCRealmPGPKey.keyWithID(pgpKeyID, data)));
    }

    @Override
    public void deleteKeyWithIdentifier(String pgpKeyID) {
        // Queues a delete by key id and writes it with the pending ops at once.
        if(pgpKeyID == null ){ return; }
        pgpUpdateQueue.add(CCRealmPGPOp.deletePGPKeyID(pgpKeyID));
        synchronizePGPChangesSync();
    }

    @Override
    public void deleteKeyDomainsWithIdentifier(String pgpKeyID) {

        // realm and txRealm are the same instance here, so the query runs inside the open
        // transaction; every domain row for the id is removed.
        if (pgpKeyID == null) return;
        Realm realm = encryptedRealmForCurrentThread();
        inTransaction(realm, txRealm -> {
            RealmResults<CCRealmPGPKeyDomain> rlm = realm.where(CCRealmPGPKeyDomain.class).equalTo("keyId", pgpKeyID).findAll();

            if (rlm != null && !rlm.isEmpty()) {
                rlm.deleteAllFromRealm();
            }
        });
    }

    @Override
    public void deleteKeyMailboxesWithIdentifier(String pgpKeyID) {
        // Same as deleteKeyDomainsWithIdentifier, for the mailbox rows of the key id.
        if (pgpKeyID == null) return;
        Realm realm = encryptedRealmForCurrentThread();
        inTransaction(realm, txRealm -> {
            RealmResults<CCRealmPGPKeyMailbox> rlm = realm.where(CCRealmPGPKeyMailbox.class).equalTo("keyId", pgpKeyID).findAll();

            if (rlm != null && !rlm.isEmpty()) {
                rlm.deleteAllFromRealm();
            }
        });
    }


    /**
     * Skipped while a commit dialog is already up or the app is in the background; the dialog
     * shows the exception message and offers Re-Index or Purge, and either button clears
     * isShowingCommitWarning.
     */
    public void showCommitWarningForError(Exception ex) {
        if(isShowingCommitWarning || CanaryCoreUtilitiesManager.kUtils().isBackground()){
            return;
        }

        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            isShowingCommitWarning = true;
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
            dialogBuilder.setTitle(CCLocalizationManager.STR(R.string.Database_Error));
            dialogBuilder.setMessage(ex.getMessage());
            dialogBuilder.setCancelable(true);

            dialogBuilder.setPositiveButton(CCLocalizationManager.STR(R.string.Re_Index), (dialog, which) -> {
                CanaryCoreDatabaseManager.kDatabase().cleanupAndRelaunch();
                isShowingCommitWarning = false;
            });

            dialogBuilder.setNegativeButton(CCLocalizationManager.STR(R.string.Purge), (dialog, which) -> {
                CanaryCoreDatabaseManager.kDatabase().purgeAndRelaunch();
                isShowingCommitWarning = false;
            });

            Runnable showDialog = ()-> activity.showDialog(dialogBuilder.create());
            Executor.executeOnMainThread(showDialog);
        });
    }

    /**
     * Wraps the block in begin and commit on the given realm, which must be non-null. An exception
     * from the block is printed and, for a RealmException, shown in the commit dialog; it is not
     * rethrown.
     */
    public void inTransaction(Realm realm, CCRealmTransactionBlock block) {
        realm.beginTransaction();
        try {
            block.call(realm);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RealmException) {
                showCommitWarningForError(e);
            }
        } finally {
            // Commit runs in finally, so whatever the block wrote before an exception is still
            // committed.
            realm.commitTransaction();
            // The realm is closed and removed from this thread's cache under its file name, e.g.
            // "threads.rlm", so the next …ForCurrentThread call opens a new instance; the passed
            // realm is closed when this returns.
            realm.close();
            if(threadcontext!= null && threadcontext.get() != null) {
                threadcontext.get().remove(realm.getConfiguration().getRealmFileName());
            }
        }
    }

    /**
     * A null realm shows the database warning dialog and returns false; callers bail out on false.
     */
    public boolean checkRealm(Realm realm) {
        if (realm == null) { showNilRealmWarning(); return false; }
        return true;
    }

    /**
     * Pop the next mids that still need rendering
     * @return
     */
    @Override
    public ArrayList nextMidsToRender() {
        // Flushes pending render states, counts every unrendered row (flags 0) into
        // unrenderedCount, returns up to 25 mids with the newest receivedTime, and deletes the
        // returned rows so the next call yields the next batch. With 30 pending, this call returns
        // 25 and records 30; the next returns the remaining 5.
        synchronizeRenderChangesSync();
        Realm realm = keyRealmForCurrentThread();
        ArrayList<String> mids = new ArrayList<>();
        if (!checkRealm(realm)) return new ArrayList<>();
        RealmQuery query = realm.where(CCRealmRenderState.class);

        RealmResults renders = query.equalTo("flags", 0).findAll();

        unrenderedCount = renders.size();
        renders = renders.sort("receivedTime", Sort.DESCENDING);
        for (int i = 0; i < Math.min(renders.size(), 25); i++) {
            mids.add(((CCRealmRenderState) renders.get(i)).getMid());
        }
        if (mids.size() > 0) {
            inTransaction(realm, txRealm -> realm.where(CCRealmRenderState.class).in("mid", (String[])mids.toArray(new String[]{})).findAll().deleteAllFromRealm());
            // Deleting the rows counts as a render-state change, so rendersModseq is bumped and
            // other threads refresh.
            rendersModseq.incrementAndGet();
        }
        return mids;
    }

    /**
     * Get keys matching the given query block
     * @param queryBlock
     * @return
     */
    public List<CCKey> keysForQuery(CCRealmQueryBlock queryBlock) {
        // Returns null when the keys realm cannot be opened, otherwise the hits converted to CCKey
        // objects.
        Realm realm = keyRealmForCurrentThread();
        if (!checkRealm(realm)) return null;
        RealmResults realmResults = queryBlock.call(realm.where(CCRealmKey.class)).findAll();
        return keyFromRealmKey(realmResults);
    }

    /**
     * findFirst stops at the first hit, so no rows are converted.
     */
    public boolean hasKeysForQuery(CCRealmQueryBlock queryBlock) {
        Realm realm = keyRealmForCurrentThread();
        if (!checkRealm(realm)) return false;
        return queryBlock.call(realm.where(CCRealmKey.class)).findFirst() != null;
    }

    @Override
    public boolean hasKeysForMid(String mid) {
        // A null or empty mid gives false without a query.
        if (mid == null || mid.isEmpty()) { return false; }
        return hasKeysForQuery(rlm -> rlm.equalTo("mid", mid));
    }

    @Override
    public boolean hasKeyForFolder(CCFolder folder, String mid) {
        // True if a stored key matches mid and folder path in any session, or a temporary key
        // matches both; temporaryKeys are scanned only when the stored check fails.
        if (folder == null || CCNullSafety.nullOrEmpty(mid)) { return false; }
        Predicate<CCKey> predicate = key -> CCNullSafety.nullSafeEquals(key.folder, folder.path()) && CCNullSafety.nullSafeEquals(key.mid, mid);
        return hasKeysForQuery(rlm -> rlm.equalTo("mid", mid).equalTo("folder", folder.path()))
                || !temporaryKeysForPredicate(predicate, temporaryKeys).isEmpty();
    }


    //Flags and custom flags
    @Override
    public Flags flagsForMid(String mid) {
        // A null or unknown mid counts as read: the default is a fresh Flags with SEEN. Known
        // flags are cloned so changes by the caller do not reach the mirror.
        if (mid == null) { return new Flags(Flags.Flag.SEEN); }
        Flags flags = (Flags) CCNullSafety.getMap(this.flags, mid, new Flags(Flags.Flag.SEEN));
        return (Flags)flags.clone();
    }

    @Override
    public boolean hasFlagsForMid(String mid) {
        if (mid == null) { return false; }
        // Reports only whether the mirror has an entry, not its content.
        return flags.get(mid) != null;
    }

    @Override
    public boolean isMidUnread(String mid) {
        // A mid with no mirror entry is reported as read, matching the SEEN default of
        // flagsForMid.
        if (mid == null) { return false; }
        if (flags.get(mid) == null) { return false; }
        return !flags.get(mid).contains(Flags.Flag.SEEN);
    }

    /**
     * Save new state for thread by mid of key
     * @param flags
     * @param mid
     */
    @Override
    public void setFlags(Flags flags, String mid) {
        // flagsForMid never returns null, so both tests reduce to whether the flags differ from
        // the current ones. On a change the importance model for the mid is reset, the caller's
        // Flags object is stored, a FlagOp is queued with the current custom flags, and the mid's
        // modseq is bumped; nothing is flushed here.
        if (mid == null || flags == null) { return; }
        if (flagsForMid(mid) != null && !flags.equals(flagsForMid(mid))) {
            CanaryCoreImportanceManager.kImportance().resetModelForMid(mid);
        }
        if (flagsForMid(mid) == null || !flags.equals(flagsForMid(mid))) {
            this.flags.put(mid, flags);
            FlagOp op = FlagOp.addFlagOp(CCRealmFlag.flagWithMid(mid, flags, customFlagsForMid(mid)));
            flagUpdateQueue.add(op);
            CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
        }
    }

    @Override
    public void removeFlagsForMid(String mid){
        // Only mids with an entry are removed; the queued delete op carries a SEEN placeholder
        // because the flush deletes by the mid alone.
        if(flags.get(mid) != null){
            flags.remove(mid);
            FlagOp op = FlagOp.deleteFlagOp(CCRealmFlag.flagWithMid(mid, new Flags(Flags.Flag.SEEN), customFlagsForMid(mid)));
            flagUpdateQueue.add(op);
        }
    }

    @Override
    public ArrayList midsWithoutCustomFlag(Flags.Flag flag) {
        // Only mids that already have a custom-flag entry are candidates; mids never given custom
        // flags are not listed.
        ArrayList<String> mids = new ArrayList<String>();
        for (String mid : customFlags.keySet()) {
            if (!doesMidHaveCustomFlag(mid, flag)) {
                mids.add(mid);
            }
        }

        return mids;
    }

    public ArrayList midsWithCustomFlag(Flags.Flag flag) {
        // Mids whose custom flags contain the flag, taken from the in-memory map.
        ArrayList<String> mids = new ArrayList<String>();
        for(String mid :customFlags.keySet()){
            if(doesMidHaveCustomFlag(mid, flag)){
                mids.add(mid);
            }
        }

        return mids;
    }

    @Override
    public void addCustomFlag(Flags.Flag flag, String mid) {
        // Adds the flag only when missing: a copy of the current set gets the flag, is stored, and
        // a FlagOp carrying both flag sets is queued. numCustomFlags grows by one for any flag
        // added this way.
        if (doesMidHaveCustomFlag(mid, flag) != true) {
            Flags flags = customFlagsForMid(mid);
            flags.add(flag);
            customFlags.put(mid, flags);
            FlagOp op = FlagOp.addFlagOp(CCRealmFlag.flagWithMid(mid, flagsForMid(mid), flags));
            flagUpdateQueue.add(op);

            numCustomFlags++;
        }
    }

    @Override
    public double customFlagProgress() {
        // Ratio of counted semantic flags to two per mid with custom flags; e.g. 10 such mids and
        // 15 counted flags give 15 / 20 = 0.75. With no entries it is 0.0 / 0.0, which is NaN.
        return numCustomFlags / (customFlags.size() * 2.0);
    }


    public Flags customFlagsForMid(String mid) {
            // A null or unknown mid gets a fresh set holding only CustomFlagNone; known sets are
            // cloned.
            if (mid == null) {
                return new Flags(CCCustomFlag.CustomFlagNone);
            }
            Flags customFlags = (Flags) CCNullSafety.getMap(this.customFlags, mid);
            if (customFlags == null) {
                return new Flags(CCCustomFlag.CustomFlagNone);
            }
            else {
                return (Flags)customFlags.clone();
            }
    }

    @Override
    public boolean doesMidHaveCustomFlag(String mid, Flags.Flag flag) {
        // Reads the cloned custom-flag set, so an unknown mid only matches CustomFlagNone.
        if (customFlagsForMid(mid).contains(flag)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Get number of unread mids given mids of active folder
     * @param mids
     * @return
     */
    public int unreadMids(Set mids) {
        // Counts stored flag rows with unread == 1 among the given mids; an empty set returns 0
        // without touching the database. Pending flag ops are written first so the count includes
        // them.
        if (mids.size() == 0) {
            return 0;
        }
        synchronizeFlagChangesSync();
        Realm realm = keyRealmForCurrentThread();
        if (!checkRealm(realm)) return 0;
        String[] midStrings = (String[])mids.toArray(new String[]{});
        int num = realm.where(CCRealmFlag.class).equalTo("unread", 1).in("mid", midStrings).findAll().size();
        realm.close();
        return num;
    }

    public Set starredMids() {
        // Read from the in-memory mirror only: every mid whose flags include FLAGGED.
        Set<String> mids = new HashSet<>();
        flags.forEach((mid, flags) -> {
            if (flags.contains(Flags.Flag.FLAGGED)) {
                mids.add(mid);
            }
        });

        return mids;
    }

    @Override
    public Set<String> starredMidsForSession(CCSession session) {
        // The session is not used; starred mids of all accounts are returned.
        return starredMids();
    }

    /**
     * Save flags to database
     */
    public void synchronizeFlagChanges(){
        // Queues the flag flush on realmQueue.
        realmQueue.executeAsync(()->synchronizeFlagChangesSync());
    }

    @Override
    public void synchronizeFlagChangesSync() {
        // Takes the pending FlagOps and applies them in order in one keys-realm transaction:
        // delete ops remove the row keyed by the mid, everything else upserts the flag row.
        List ops = CCNullSafety.popAll(flagUpdateQueue);
            if (ops.size() > 0) {
                Realm realm = keyRealmForCurrentThread();
                if (!checkRealm(realm)) return;
                inTransaction(realm, rlm -> {
                    for (Object obj : ops) {
                        FlagOp op = (FlagOp) obj;
                        if (op.needsDelete) {
                            RealmResults hits = rlm.where(CCRealmFlag.class).equalTo(CCRealmFlag.primaryKey(), op.flag.getMid()).findAll();
                            if(hits != null) {
                                hits.deleteAllFromRealm();
                            }

                        } else {
                            rlm.insertOrUpdate(op.flag);
                        }
                    }
                });
                realm.close();
            }
    }

    /**
     * Save pending render states asynchronously
     */
    public void synchronizeRenderChanges() {
        realmQueue.executeAsync(()->synchronizeRenderChangesSync());
    }

    @Override
    public void synchronizeRenderChangesSync() {
        // Converts each pending CCRenderState (mid, received time, state) into a
        // CCRealmRenderState and upserts them all in one transaction.
        List renderStates = CCNullSafety.popAll(renderUpdateQueue);
        if (renderStates.size() > 0) {
            Realm realm = keyRealmForCurrentThread();
            if (!checkRealm(realm)) return;
            inTransaction(realm, rlm -> {
                ArrayList<CCRealmRenderState> renderStatesRlm = new ArrayList<>();
                for (CCRenderState state : (List<CCRenderState>) renderStates) {
                    CCRealmRenderState rlmState = new CCRealmRenderState();
                    rlmState.setMid(state.getMid());
                    rlmState.setReceivedTime(state.getRt());
                    rlmState.setFlags(state.getState());
                    renderStatesRlm.add(rlmState);
                }
                realm.insertOrUpdate(renderStatesRlm);
            });

            // Bumped after the write so other threads' keys realms refresh before the next render
            // query.
            rendersModseq.incrementAndGet();
            realm.close();
        }
    }

    @Override
    public void synchronizeAttachmentChanges() {
        // Queues the attachment flush on realmQueue.
        realmQueue.executeAsync(()->synchronizeAttachmentChangesSync());
    }

    /**
     * Save PGP changes to the database
     */
    @Override
    public void synchronizePGPChangesSync() {
        // Pending PGP ops go to CCNullSafety.runInBatch with a batch size of 50; each batch it
        // passes is applied in its own transaction, deleting every key row with the given id or
        // upserting the key.
        ArrayList pgpOps = CCNullSafety.popAll(pgpUpdateQueue);

        CCNullSafety.runInBatch(pgpOps, 50, ops->{

            Realm realm = encryptedRealmForCurrentThread();
            inTransaction(realm, rlm -> {
                for (Object obj : ops) {
                    CCRealmPGPOp op = (CCRealmPGPOp) obj;
                    if (op.needsDelete) {
                        RealmResults<CCRealmPGPKey> hits = rlm.where(CCRealmPGPKey.class).equalTo("keyId", op.keyIDToDelete).findAll();
                        if (hits != null && !hits.isEmpty()) {
                            hits.deleteAllFromRealm();
                        }

                    } else {
                        rlm.insertOrUpdate(op.key);
                    }
                }
            });
        });
    }

    /**
     * Save folder to the database
     * @param folder
     */
    @Override
    public void saveFolder(CCFolder folder) {
        // Writes the folder at once through the accounts queue and only then marks it persisted.
        CCLog.d("[REALM]", "Saving folder :"+ folder);
        accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmFolder.class, new CCRealmFolder()).saveOp(folder));
        synchronizeAccountChangesSync();
        folder.isPersisted = true;
    }

    @Override
    public void saveFolders(ArrayList<CCFolder> folders) {
        for(CCFolder folder : folders) {
            CCLog.d("[REALM]", "Saving :"+ folder);
            accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmFolder.class, new CCRealmFolder()).saveOp(folder));
        }
        synchronizeAccountChangesSync();
        for(CCFolder folder : folders) {
            folder.isPersisted = true;
        }
    }

    /**
     * Delete folder
     * @param folder
     */
    @Override
    public void deleteFolder(CCFolder folder) {
        // Deletes the stored folder by its primary key, written at once.
        accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmFolder.class, new CCRealmFolder()).deleteOp(folder));
        synchronizeAccountChangesSync();
    }

    /**
     * Return all folders stored for an account
     * @param session
     * @return
     */
    @Override
    public ArrayList foldersForAccount(CCSession session) {
        // Reads every folder row for the session's username, converts each with the session and
        // sets mSession on each result; an unopenable realm gives an empty list.
        Realm realm = accountsRealmForCurrentThread();
        if (!checkRealm(realm)) return new ArrayList<>();
        RealmQuery query = realm.where(CCRealmFolder.class);
        if (query == null) return new ArrayList<>();
        RealmResults results = query.equalTo("session", session.username()).findAll();
        ArrayList<CCFolder> folders = new ArrayList<>();
        for (Object obj : results) {
            if (obj instanceof CCRealmObject) {
                CCFolder folder = (CCFolder) RealmObjectFactory.getRLMObj(CCRealmFolder.class, new CCRealmFolder()).objectFromRealmObject(obj, session);
                if (folder != null) {
                    folders.add(folder);
                }
            }
        }
        for (CCFolder folder : folders) {
            folder.mSession = session;
        }
        realm.close();
        return folders;
    }

    public void saveSearch(CCSavedSearch search) {
        // Saved searches go through accUpdateQueue like accounts and are written immediately.
        accUpdateQueue.add(new CCRealmSearch().saveOp(search));
        synchronizeAccountChangesSync();
    }

    public void deleteSearch(CCSavedSearch search) {
        accUpdateQueue.add(new CCRealmSearch().deleteOp(search));
        synchronizeAccountChangesSync();
    }

    public void saveSearches(ArrayList arr) {
        // One transaction covers the whole list.
        for (Object obj : arr) {
            accUpdateQueue.add(new CCRealmSearch().saveOp(obj));
        }
        synchronizeAccountChangesSync();
    }

    public ConcurrentHashMap allSearches() {
        // Keyed by title, so two saved searches with the same title leave only the later one.
        ArrayList<CCSavedSearch> savedSearches = allObjectsForClass(CCRealmSearch.class);
        ConcurrentHashMap<String, CCSavedSearch> searches = new ConcurrentHashMap<>();
        for (CCSavedSearch search : savedSearches) {
            searches.put(search.getTitle(), search);
        }
        return searches;
    }

    public void deleteAllSearches() {
        // Removes every saved search in one transaction.
        inCheckedTransaction(accountsRealmForCurrentThread(), realm -> realm.where(CCRealmSearch.class).findAll().deleteAllFromRealm());
    }

    /**
     * Return all accounts
     * @return accounts
     */
    @Override
    public ArrayList allAccounts() {
        // Converted account objects from the accounts realm.
        return allObjectsForClass(CCRealmAccount.class);
    }

    @Override
    public int numAccounts() {
        // Row count only; nothing is converted.
        return numObjectsForClass(CCRealmAccount.class);
    }

    @Override
    public ArrayList<CCSignature> allSigs() {
        return allObjectsForClass(CCRealmSignature.class);
    }

    @Override
    public ArrayList allTemplates() {
        return allObjectsForClass(CCRealmTemplate.class);
    }

    @Override
    public ConcurrentHashMap allAutoRecipients() {
        // Groups auto recipients by session name into lists, creating each list on first use.
        ArrayList<CCAutoRecipient> autoRecipients = allObjectsForClass(CCRealmAutoRecipient.class);
        ConcurrentHashMap<String, ArrayList<CCAutoRecipient>> recpients = new ConcurrentHashMap<>();

        for (CCAutoRecipient autoRecipient : autoRecipients) {
            if (!recpients.containsKey(autoRecipient.getSession())) {
                recpients.put(autoRecipient.getSession(), new ArrayList<>());
            }
            ArrayList<CCAutoRecipient> recipientsForSession = recpients.get(autoRecipient.getSession());
            recipientsForSession.add(autoRecipient);
            recpients.put(autoRecipient.getSession(), recipientsForSession);
        }
        return recpients;
    }

    /**
     * Thin wrapper that reads every stored row of the given snippet model class.
     */
    public ArrayList allSnippets(Class clazz) {
        ArrayList snippets = allObjectsForClass(clazz);
        return snippets;
    }

    /**
     * Return all user generated objects of a given class (e.g. CCSession, CCFolders, CCKeys)
     * @param clazz
     * @return
     */
    public ArrayList allObjectsForClass(Class clazz) {
        // Reads every row of the class from the accounts realm and converts each with its own
        // objectFromRealmObject, so the class must be a CCRealmObject model. The realm is closed
        // afterwards, so this thread's next call reopens it. A null realm gives an empty list.
        Realm realm = accountsRealmForCurrentThread();
        if (realm == null) { return new ArrayList<>(); }
        RealmResults objects = realm.where(clazz).findAll();
        ArrayList realmItems = new ArrayList<>();
        ArrayList items = new ArrayList<>();
        // The results are copied into a plain list before conversion.
        realmItems.addAll(Arrays.asList(objects.toArray()));
        for (CCRealmObject obj : (ArrayList<CCRealmObject>) realmItems) {
            CCRealmObject rlm = obj;
            items.add(rlm.objectFromRealmObject(obj));
        }

        realm.close();
        return items;
    }

    public int numObjectsForClass(Class clazz) {
        // Row count for the class; 0 when the realm cannot open.
        Realm realm = accountsRealmForCurrentThread();
        if (realm == null) { return 0; }
        int len = realm.where(clazz).findAll().size();
        realm.close();
        return len;
    }

    /**
     * Save new account to the database
     * @param session
     */
    @Override
    public void saveAccount(CCSession session) {
        // Writes the account at once, marks it persisted, then has the signature manager save a
        // default signature for its username.
        CCLog.d("[REALM]", "Saving Account :"+ session.username());
        accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmAccount.class, new CCRealmAccount()).saveOp(session));
        synchronizeAccountChangesSync();
        session.isPersisted = true;
        CanaryCoreSignatureManager.kSignatures().saveDefaultSignatureForAccount(session.username());
    }

    @Override
    public void saveAccounts(ArrayList<CCSession> accounts) {
        for(CCSession acc : accounts) {
            CCLog.d("[REALM]", "Saving :"+ acc.username());
            accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmAccount.class, new CCRealmAccount()).saveOp(acc));
        }
        synchronizeAccountChangesSync();
        for(CCSession acc : accounts) {
            acc.isPersisted = true;
        }
    }

    @Override
    public void deleteAccount(CCSession session) {
        // After the delete is written, the account is removed from signature lists and its saved
        // auto recipients are cleared; a null session passes "" as the username.
        CCRealmAccount rlm = RealmObjectFactory.getRLMObj(CCRealmAccount.class, new CCRealmAccount());
        accUpdateQueue.add(rlm.deleteOp(session));
        synchronizeAccountChangesSync();
        CanaryCoreSignatureManager.kSignatures().removeAccountFromSignatureLists(session);
        CanaryCoreAutoRecipientManager.kAutoRecipients().removeSavedItemsForSession(session == null ? "" : session.username());
    }

    /**
     * Save general account updates to database
     */
    public void synchronizeAccountChangesSync() {
        // Applies pending account-realm ops in one transaction. Deletes look rows up by the
        // object's primary key name and value, which must be a String or an Integer; any other key
        // type matches nothing. Saves upsert the object.
        List ops = CCNullSafety.popAll(accUpdateQueue);
        if (ops.size() > 0) {
            Realm realm = accountsRealmForCurrentThread();
            if (realm == null) {
                return;
            }
            inTransaction(realm, rlm -> {
                for (Object obj : ops) {
                    CCRealmOp op = (CCRealmOp) obj;
                    if (op.needsDelete.get()) {
                        RealmResults hits = null;
                        if (op.object != null) {
                            if (op.object.pkValue() instanceof String) {
                                hits = rlm.where(op.object.getClass()).equalTo(op.object.pkKey(), (String)op.object.pkValue()).findAll();
                            } else if (op.object.pkValue() instanceof Integer) {
                                hits = rlm.where(op.object.getClass()).equalTo(op.object.pkKey(), (Integer)op.object.pkValue()).findAll();
                            }
                        }

                        if (hits != null) {
                            hits.deleteAllFromRealm();
                        }
                    } else {
                        if (op.object != null) {
                            rlm.insertOrUpdate(op.object);
                        }

                    }
                }
            });
            realm.close();
        }
    }

    /**
     * Converts every stored template into a CCRealmBlob row and, in one transaction, writes the
     * blobs and empties the template table; runs at most once per manager.
     */
    public void migrateTemplates(){

        if(didMigrateTemplates){ return; }

        didMigrateTemplates = true;

        Realm realm = accountsRealmForCurrentThread();

        if(realm == null){ return;  }

        ArrayList templates = allObjectsForClass(CCRealmTemplate.class);

        ArrayList<CCTemplate> objs = new ArrayList();
        for(Object obj : templates){
            if(obj instanceof CCRealmObject){
                obj = ((CCRealmObject)obj).objectFromRealmObject(obj);
                objs.add((CCTemplate)obj);
            }
        }

        ArrayList blobs = new ArrayList<>();

        for(CCTemplate obj : objs){
            Object blob = RealmObjectFactory.getRLMObj(CCRealmBlob.class, new CCRealmBlob()).realmObjectWithObject(obj);
            blobs.add(blob);
        }

        inTransaction(realm, rlm->{
            rlm.insertOrUpdate(blobs);
            rlm.delete(CCRealmTemplate.class);
        });

        realm.close();


    }

    @Override
    public void saveAlias(CCAlias alias) {
        // Writes the alias at once through the accounts queue.
        accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmAlias.class, new CCRealmAlias()).saveOp(alias));
        synchronizeAccountChangesSync();
    }

    @Override
    public ConcurrentHashMap allAliases() {
        // Groups aliases by their session field into lists, creating each list on first use.
        ArrayList<CCAlias> aliases = allObjectsForClass(CCRealmAlias.class);
        ConcurrentHashMap<String, ArrayList<CCAlias>> allAliases = new ConcurrentHashMap<>();
        for (CCAlias alias : aliases) {
            if (!allAliases.containsKey(alias.session)) {
                allAliases.put(alias.session, new ArrayList<>());
            }
            ArrayList<CCAlias> aliasForSession = allAliases.get(alias.session);
            aliasForSession.add(alias);
            allAliases.put(alias.session, aliasForSession);
        }

        return allAliases;
    }

    @Override
    public void replaceAliases(ArrayList aliases, String sessionUsername) {
        // A null session or list is ignored. Existing aliases of the session are deleted in one
        // transaction first and the new ones written in a second, so between the two the session
        // has none.
        if(sessionUsername == null || aliases == null){
            return;
        }
        deleteAliasesForSession(sessionUsername);
        for (Object obj : aliases) {
            accUpdateQueue.add(RealmObjectFactory.getRLMObj(CCRealmAlias.class, new CCRealmAlias()).saveOp(obj));
        }
        synchronizeAccountChangesSync();
    }

    public void deleteAliasesForSession(String sessionUsername) {
        // Deletes every alias row for the session in one transaction.
        if(sessionUsername == null){
            return;
        }
        inCheckedTransaction(accountsRealmForCurrentThread(), realm ->{
            RealmResults<CCRealmAlias> aliases = realm.where(CCRealmAlias.class).equalTo("session", sessionUsername).findAll();
            aliases.deleteAllFromRealm();
        });
    }

    /**
     * Return identifiers with a key from a given folder
     * @param folder
     * @return
     */
    @Override
    public Set<String> localMidsForFolder(CCFolder folder) {
        // Pending key writes are flushed first so freshly saved keys count. The result joins
        // stored mids for the folder path and session with mids of temporary keys matching both; a
        // null folder or session gives an empty set.
        synchronizeKeyChangesSync();
        Set<String> midsForFolder = ConcurrentHashMap.<String>newKeySet();
        if (folder != null) {
            CCSession session = folder.session();
            if (session != null) {
                Realm realm = keyRealmForCurrentThread();
                if (checkRealm(realm)) {
                    for (CCRealmKey key : realm.where(CCRealmKey.class).equalTo("folder", folder.path()).equalTo("session", session.username()).findAll()) {
                        midsForFolder.add(key.getMid());
                    }

                    for(CCKey key: temporaryKeysForPredicate(key -> (key.folder.equals(folder.path()) && key.session.equals(session.username())), temporaryKeys)){
                        midsForFolder.add(key.mid);
                    }
                }
            }
        }
        return midsForFolder;
    }

    @Override
    public ConcurrentHashMap allEnterpriseObjects() {
        // Groups every enterprise object by its klass value into lists; an unopenable realm gives
        // an empty map.
        Realm realm = enterpriseRealmForCurrentThread();
        if(!checkRealm(realm)) return new ConcurrentHashMap<>();
        RealmResults<CCEnterpriseRealmObject> results = realm.where(CCEnterpriseRealmObject.class).findAll();
        ConcurrentHashMap objects = new ConcurrentHashMap<>();

        for (CCEnterpriseRealmObject rlm : results) {
            if(!objects.containsKey(rlm.realmGet$klass())){
                objects.put(rlm.realmGet$klass(), new ArrayList<CCEnterpriseObject>());
            }
            CCEnterpriseObject obj = (CCEnterpriseObject) RealmObjectFactory.getRLMObj(CCEnterpriseRealmObject.class, new CCEnterpriseRealmObject()).objectFromRealmObject(rlm);
            ((ArrayList) objects.get(rlm.realmGet$klass())).add(obj);
        }
        return objects;
    }

    @Override
    public ArrayList enterpriseObjectsForClass(String clazz) {
        // Converted objects whose klass equals the given name.
        Realm realm = enterpriseRealmForCurrentThread();
        if(!checkRealm(realm)) return new ArrayList<>();

        ArrayList<CCEnterpriseObject> items = new ArrayList<>();

        RealmResults<CCEnterpriseRealmObject> results = realm.where(CCEnterpriseRealmObject.class).equalTo("klass", clazz).findAll();
        for (CCEnterpriseRealmObject obj : results) {
            items.add((CCEnterpriseObject) RealmObjectFactory.getRLMObj(CCEnterpriseRealmObject.class, new CCEnterpriseRealmObject()).objectFromRealmObject(obj));
        }

        return items;
    }

    @Override
    public void saveEnterpriseObjects(ArrayList objects) {
        // Each object is converted to a CCEnterpriseRealmObject and upserted in one transaction.
        Realm realm = enterpriseRealmForCurrentThread();
        if(!checkRealm(realm)) return;

        inTransaction(realm, rlm->{
            for (Object objRls: objects) {
                rlm.insertOrUpdate((CCEnterpriseRealmObject) RealmObjectFactory.getRLMObj(CCEnterpriseRealmObject.class, new CCEnterpriseRealmObject()).realmObjectWithObject(objRls));
            }
        });
    }

    @Override
    public void removeEnterpriseObjects(String clazz, int modseq){
        // Deletes rows of the class whose modseq is below the given one; e.g. modseq 5 removes
        // rows at 1 to 4 and keeps 5 and above.
        Realm realm = enterpriseRealmForCurrentThread();
        if(!checkRealm(realm)) return;
        inTransaction(realm, rlm->{
            RealmResults<CCEnterpriseRealmObject>results = rlm.where(CCEnterpriseRealmObject.class).equalTo("klass", clazz).lessThan("modseq", modseq).findAll();
            results.deleteAllFromRealm();
        });
    }

    @Override
    public void removeEnterpriseObjects(String clazz, ArrayList<String> omitKeys){
        // Deletes the rows of the class whose pk appears in omitKeys.
        Realm realm = enterpriseRealmForCurrentThread();
        if(!checkRealm(realm)) return;
        inTransaction(realm, rlm-> {
            RealmResults<CCEnterpriseRealmObject> results = rlm.where(CCEnterpriseRealmObject.class).equalTo("klass", clazz).in("pk", omitKeys.toArray(new String[]{})).findAll();
            results.deleteAllFromRealm();
        });
    }

    @Override
    public void removeEnterpriseObjects(String clazz){
        // Deletes every row of the class.
        Realm realm = enterpriseRealmForCurrentThread();
        if(!checkRealm(realm)) return;
        inTransaction(realm, rlm-> {
            RealmResults<CCEnterpriseRealmObject> results = rlm.where(CCEnterpriseRealmObject.class).equalTo("klass", clazz).findAll();
            results.deleteAllFromRealm();
        });
    }

    @Override
    public void cleanup(boolean includingEncrypted) {
        // Runs synchronously on realmQueue, so it runs between, not during, flushes queued on that
        // executor; each listed realm is emptied in its own transaction. The accounts and PGP
        // realms are included only with includingEncrypted, and the send-later and enterprise
        // realms are not touched.
        CCRealmTransactionBlock block = realm -> realm.deleteAll();

        realmQueue.executeSync(()->{
            if (includingEncrypted) {
                inTransaction(accountsRealmForCurrentThread(), block);
                inTransaction(encryptedRealmForCurrentThread(), block);
            }

            inTransaction(threadRealmForCurrentThread(), block);
            inTransaction(contactsRealmForCurrentThread(), block);
            inTransaction(keyRealmForCurrentThread(), block);
            inTransaction(unsubscribeRealmForCurrentThread(), block);

            return null;
        });
    }

    @Override
    public void clearFolders() {
        // Deletes every stored folder row in one transaction.
        inCheckedTransaction(accountsRealmForCurrentThread(), realm -> {
            realm.delete(CCRealmFolder.class);
        });
    }

    //Database write synchronizations
    @Override
    public void synchronizeThreadChanges() {
        // Queues the thread flush on realmQueue.
        realmQueue.executeAsync(()->synchronizeThreadChangesSync());
    }

    @Override
    public void synchronizeThreadChangesSync() {
        // Takes pending threads, deduped by equality. Every tid in the batch has its stored rows
        // deleted; threads not marked for deletion and with at least one key of type 0 or 3 are
        // written back, possibly as several rows each, and the rest stay deleted and are reported
        // to the thread cache. Each queued thread then gets a modseq bump and the selection view
        // is refreshed.
        List threadOps = CCNullSafety.popAll(threadUpdateQueue);
        if (threadOps.size() > 0) {
            Realm realm = threadRealmForCurrentThread();
            if(!checkRealm(realm)) return;
            Set<Long> tids = new HashSet<>();
            Set<CCThread> delete = new HashSet<>();
            List writeThreads = new ArrayList<>();
            for (CCThread t : new HashSet<CCThread>(threadOps)) {
                tids.add(t.tid);
                if (!t.needsDeletion && validateMids(t.iterableMids())) {
                    writeThreads.addAll(CCRealmThread.realmThreadsUsingThread(t));
                } else {
                    delete.add(t);
                }
            }
            // Delete-then-insert in one transaction replaces all rows of a thread, so rows that no
            // longer apply do not linger.
            inTransaction(realm, rlm -> {
                rlm.where(CCRealmThread.class).in("tid", (Long[])tids.toArray(new Long[]{})).findAll().deleteAllFromRealm();
                rlm.insertOrUpdate(writeThreads);
            });
            ArrayList<CCThread> deleted = new ArrayList<>();
            deleted.addAll(delete);
            threadDelegate = CanaryCoreThreadCache.getCache();
            threadDelegate.realmDidDeleteThreads(deleted);
            for (CCThread t : (List<CCThread>)threadOps) {
                CanaryCoreKeyCache.kKeys().incrementModseqForTid((int)t.tid);
            }
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
            realm.close();
        }
    }

    public void synchronizeThreadIndexChangesSync() {
        // Same pattern for open-time index rows: each tid's rows are deleted and one fresh index
        // row is written for each thread that is kept.
        ArrayList indexing = CCNullSafety.popAll(threadIndexQueue);
        if (indexing.size() > 0) {
            Realm realm = threadRealmForCurrentThread();
            if (!checkRealm(realm)) return;
            Set<Long> tids = new HashSet<>();
            List<CCRealmThreadIndex> writeThreads = new ArrayList<>();
            for (CCThread t : new HashSet<CCThread>(indexing)) {
                tids.add(t.tid);
                if (!t.needsDeletion && validateMids(t.iterableMids())) {
                    writeThreads.add(new CCRealmThreadIndex(t));
                }
            }
            inTransaction(realm, rlm -> {
                rlm.where(CCRealmThreadIndex.class).in("tid", (Long[])tids.toArray(new Long[]{})).findAll().deleteAllFromRealm();
                rlm.insertOrUpdate(writeThreads);
            });
            realm.close();
        }
    }

    public void synchronizeAttachmentIndexSync(){
        // For each queued attachment its index rows are deleted by unique key; unless it is
        // deleted, and if its header is cached, one row per recipient is inserted with the
        // header's sender, the filename, the lowercased extension and the last open time. A
        // message with three recipients gets three rows; one with no cached header ends up with
        // none.
        ArrayList midIndexQueue = CCNullSafety.popAll(attachmentsIndexQueue);
        if (midIndexQueue.size() > 0) {
            Realm realm = threadRealmForCurrentThread();
            if(!checkRealm(realm)) return;
            inTransaction(realm, rlm -> {
                for(CCAttachment attachment : (ArrayList<CCAttachment>) midIndexQueue){
                    String uniqueKey = attachment.uniqueKey();
                    rlm.where(CCRealmAttachmentIndex.class).equalTo("key", uniqueKey).findAll().deleteAllFromRealm();
                    if(!attachment.isDeleted) {
                        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(attachment.mid);
                        if (header != null) {
                            String sender = header.senderEmail();
                            ArrayList<CCRealmAttachmentIndex> indexes = new ArrayList();
                            for (InternetAddress recp : header.receipients()) {
                                String recipient = recp.getAddress();
                                CCRealmAttachmentIndex index = new CCRealmAttachmentIndex();
                                index.realmSet$key(uniqueKey);
                                index.realmSet$sender(sender);
                                index.realmSet$recipient(recipient);
                                index.realmSet$filename(attachment.filename);
                                index.realmSet$extension(attachment.extension().toLowerCase());
                                index.realmSet$lastOpenTime(attachment.lastOpenTime);
                                indexes.add(index);
                            }

                            rlm.insert(indexes);
                        }
                    }
                }

            });
            realm.close();
        }
    }

    @Override
    public void synchronizeAttachmentChangesSync() {
        // The pending map is cleared up front because the queued attachments are about to be
        // written.
        queuedAtts.clear();
        ArrayList attachmentOps = CCNullSafety.popAll(attachmentsUpdateQueue);
        if (attachmentOps.size() > 0) {
            Realm realm = threadRealmForCurrentThread();
            if(!checkRealm(realm)) return;

            inTransaction(realm, rlm -> {
                for(CCAttachment attachment : (ArrayList<CCAttachment>) attachmentOps){
                    if(attachment.isDeleted) {
                        CCRealmAttachment attachRlm = (CCRealmAttachment) RealmObjectFactory.getRLMObj(CCRealmAttachment.class, new CCRealmAttachment()).realmObjectWithObject(attachment);
                        // Deletes the first row matching the attachment's primary key.
                        RealmResults<CCRealmAttachment> hits = rlm.where(CCRealmAttachment.class).equalTo(attachRlm.pkKey(), attachRlm.pkValue()).findAll();
                        if(attachRlm != null){
                            hits.deleteFirstFromRealm();
                        }
                    } else {
                        CCRealmAttachment attachRlm = (CCRealmAttachment) RealmObjectFactory.getRLMObj(CCRealmAttachment.class, new CCRealmAttachment()).realmObjectWithObject(attachment);
                        rlm.insertOrUpdate(attachRlm);
                    }
                }
            });
            realm.close();
        }

        // Index rows are rebuilt on every call, even when no attachment rows were written.
        synchronizeAttachmentIndexSync();
    }

    public void synchronizeLogsChanges() {
        // Queues the log flush on realmQueue.
        realmQueue.executeAsync(()->synchronizeLogsChangesSync());
    }

    /**
     * Synchronized on the manager, so concurrent log flushes run one after the other; rows are
     * inserted, not upserted.
     */
    public synchronized void synchronizeLogsChangesSync(){

        List ops = CCNullSafety.popAll(logsUpdateQueue);
        if(ops.size() > 0){
            Realm realm = threadRealmForCurrentThread();
            if(!checkRealm(realm)) return;
            inTransaction(realm, rlm->{
                rlm.insert(ops);
            });
            realm.close();
        }

    }

    @Override
    public void fetchTopThreads(FetchTopThreadsCompletion block){

        try {
            synchronizeThreadChanges();

            realmQueue.executeAsync(()->{
                ArrayList<CCFolder> folders = CCNullSafety.newList(new CCFolder[]{});
                for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
                    CCNullSafety.putList(folders, session.inbox());
                }
                Realm realm = threadRealmForCurrentThread();
                if (!checkRealm(realm)) {
                    block.call(CCNullSafety.newList(new CCThread[]{}));
                    return;
                }


                RealmQuery query = realm.where(CCRealmThread.class);


                for (int i = 0; i < folders.size(); i++) {
                    if (i > 0) {
                        query = query.or();
                    }


                    // Folder and session are compared against MID_HASH values of the inbox path
                    // and username, not the raw strings.
                    query = query.equalTo("folder", CanaryCoreRelationsManager.kRelations().MID_HASH(CCNullSafety.getList(folders, i).path())).equalTo("session", CanaryCoreRelationsManager.kRelations().MID_HASH(CCNullSafety.getList(folders, i).mUsername.toString()));

                }

                RealmResults realmThreads = query.sort("received", Sort.DESCENDING).limit(10).findAll();
                List<CCThread> correctLengthThreads = CCNullSafety.newList(new CCThread[]{});
                int i = 0;
                while(correctLengthThreads.size() < 10 && i < realmThreads.size()){
                    CCRealmThread rlm = (CCRealmThread)realmThreads.get(i);
                    CCThread thread = rlm == null ? null : CanaryCoreThreadCache.kThreads().threadForTid(rlm.getTid());
                    if(thread == null || thread.subject() == null){ i++; continue; }
                    correctLengthThreads.add(thread);
                    i++;
                }

                ParallelExecutor.kAsync().executeAsync(()-> block.call(correctLengthThreads));

            });
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void fetchTidsForFolder(String folderPath, String accUsername, int offset, int limit, FetchTidsCompletionBlock block) {

        // A null folder or user, or a negative offset or limit, returns without calling the block.
        // Pending thread writes are flushed on the caller's thread before the query runs on
        // realmQueue.
        if(folderPath == null || accUsername == null || offset < 0 || limit < 0){ return; }

        synchronizeThreadChangesSync();

        realmQueue.executeAsync(()->{

            Realm realm = threadRealmForCurrentThread();
            if (!checkRealm(realm)) return;

            RealmQuery query = realm.where(CCRealmThread.class);
            query = query.equalTo("folder", CanaryCoreRelationsManager.kRelations().MID_HASH(folderPath)).equalTo("session", CanaryCoreRelationsManager.kRelations().MID_HASH(accUsername));
            RealmResults rlmTids = query.findAll().sort("received", Sort.DESCENDING);
            List<Long> tids = new ArrayList<Long>();
            // Paging over rows sorted newest first: with 25 rows, offset 20 and limit 10 take
            // indices 20 to 24, giving 5 tids; an offset at or past the end gives an empty list.
            if(offset < rlmTids.size()){
                for(int i = offset; i < offset + limit && i < rlmTids.size(); i++){
                    CCRealmThread rlm = (CCRealmThread)rlmTids.get(i);
                    if(rlm != null){
                        tids.add(rlm.getTid());
                    }
                }
            }

            ParallelExecutor.kAsync().executeAsync(()-> block.call(tids));


        });

    }

    /**
     * Counts thread rows for the hashed folder and session after flushing pending thread writes;
     * null arguments give 0.
     */
    public int numTidsForFolder(String folder, String session) {

        if(folder == null || session == null) return 0;

        //Ensure all values are written to Realm.
        synchronizeThreadChangesSync();

        Realm realm = threadRealmForCurrentThread();
        RealmQuery query = realm.where(CCRealmThread.class);
        query = query.equalTo("folder", CanaryCoreRelationsManager.kRelations().hashForMid(folder)).equalTo("session", CanaryCoreRelationsManager.kRelations().hashForMid(session));
        RealmResults rlmTids = query.findAll();
        int size = rlmTids.size();
        realm.close();

        return size;
    }

    /**
     * True when at least one of the mids has a stored key of type 0 or 3; null or empty lists give
     * false. Thread flushes use this to decide which threads are written back.
     */
    public boolean validateMids(ArrayList<String> mids) {
        if (mids == null || mids.size() == 0) { return false; }

        Set<Integer> validTokens = new HashSet<>(Arrays.asList(new Integer[]{0, 3}));

        List<CCKey> objs = keysForQuery(rlm -> rlm.in("mid", mids.toArray(new String[]{})).in("type", (Integer[])validTokens.toArray(new Integer[]{})));

        return objs.size() > 0 ? true : false;
    }

    @Override
    public HashMap<String, Long> gidsForSession(String session){
        if (session == null) { return new HashMap<>(); }
        Realm realm = keyRealmForCurrentThread();
        if (checkRealm(realm)) {
            RealmResults<CCRealmKey> keysWithGids = realm.where(CCRealmKey.class).
                    equalTo("session", session).
                    equalTo("type", 0).findAll();

            HashMap<String, Long> gids = new HashMap<>();
            for (CCRealmKey key : keysWithGids) {
                if (key.getMid() != null && key.getGid() > 0){
                    gids.put(key.getMid(), key.getGid());
                }
            }
            return gids;
        } else {
            return new HashMap<>();
        }
    }

    @Override
    public void writeFlag(int flag, String fromEmail){
        if (fromEmail == null || flag < 0){ return; }
        mailboxFlagsQueue.add(CCNullSafety.newList(new Serializable[]{fromEmail.toLowerCase(), flag}));
    }

    @Override
    public void writeFlag(int flag, int cid){
        if(cid < 0 || flag < 0){ return; }
        contactsFlagsQueue.add(CCNullSafety.newList(new Integer[]{cid, flag}));
    }

    @Override
    public void replaceSendLaterMessages(ArrayList<CCSendLaterMessage> sendLaterMessages, String session, ConcurrentHashMap emlIDToMids){
        if(session == null || sendLaterMessages == null){ return; }
        Realm realm = sendLaterRealmForCurrentThread();
        if (checkRealm(realm)) {
            inTransaction(realm, rlm -> {
                RealmResults<CCRealmSendLaterMessage> existing = realm.where(CCRealmSendLaterMessage.class).equalTo("session", session).findAll();
                for(CCRealmSendLaterMessage msg : existing){
                    emlIDToMids.remove(msg.realmGet$mid());
                }

                ArrayList<CCRealmSendLaterMessage> messages = new ArrayList<>();
                for(CCSendLaterMessage msg : sendLaterMessages){
                    CCRealmSendLaterMessage rlmMessage = RealmObjectFactory.getRLMObj(CCRealmSendLaterMessage.class,
                            new CCRealmSendLaterMessage());
                    messages.add(CCRealmSendLaterMessage.realmSendLaterMessageUsingMessage(msg));
                    emlIDToMids.put(msg.mid, msg);
                }

                existing.deleteAllFromRealm();
                realm.insertOrUpdate(messages);
            });
        }
    }

    /**
     * Save sendLaterMessage
     * @param message
     */
    @Override
    public void saveSendLaterMessage(CCSendLaterMessage message) {

        // Null is ignored; the message is converted and upserted in its own transaction.
        if (message == null) { return; }
        Realm realm = sendLaterRealmForCurrentThread();
        if (checkRealm(realm)) {
            inTransaction(realm, rlm -> {
                CCRealmSendLaterMessage rlmMessage = RealmObjectFactory.getRLMObj(CCRealmSendLaterMessage.class, new CCRealmSendLaterMessage());
                CCRealmSendLaterMessage dedupe = CCRealmSendLaterMessage.realmSendLaterMessageUsingMessage(message);
                rlm.insertOrUpdate(dedupe);
            });
        }

    }

    @Override
    public void removeSendLaterMessage(CCSendLaterMessage message) {
        // A null message or empty mid is ignored; all rows with that mid are deleted.
        if (message == null || CCNullSafety.nullOrEmpty(message.mid)) { return; }
        Realm realm = sendLaterRealmForCurrentThread();
        if (checkRealm(realm)) {
            inTransaction(realm, rlm -> {
                rlm.where(CCRealmSendLaterMessage.class).equalTo("mid", message.mid).findAll().deleteAllFromRealm();
            });
        }
    }

    /**
     * Get all sendLaterMessages
     * @return
     */
    @Override
    public ArrayList allSendLaterMessage() {

        // Converts every stored send-later row back into a message object.
        Realm realm = sendLaterRealmForCurrentThread();
        if (!checkRealm(realm)) return new ArrayList<>();

        ArrayList<CCSendLaterMessage> sendLaterMessages = new ArrayList<>();
        for (CCRealmSendLaterMessage message : realm.where(CCRealmSendLaterMessage.class).findAll()) {
            CCRealmSendLaterMessage realmMessage = RealmObjectFactory.getRLMObj(CCRealmSendLaterMessage.class, new CCRealmSendLaterMessage());
            CCSendLaterMessage nMessage = CCRealmSendLaterMessage.sendLaterMessage(message);
            sendLaterMessages.add(nMessage);
        }
        return sendLaterMessages;
    }


    @Override
    public void registerMid(String mid, long receivedTime) {
        if(mid == null || receivedTime == 0){ return; }
        CCRenderState stateRlm = new CCRenderState();
        stateRlm.setMid(mid);
        stateRlm.setRt(receivedTime);
        stateRlm.setState(0);

        renderUpdateQueue.add(stateRlm);

        if (renderUpdateQueue.size() > 100) {
            synchronizeRenderChanges();
        }
    }

    @Override
    public void registerMidAsRendered(String mid) {
        if (mid == null) { return; }
        CCRenderState stateRlm = new CCRenderState();
        stateRlm.setMid(mid);
        stateRlm.setRt(0);
        stateRlm.setState(1);

        renderUpdateQueue.add(stateRlm);

        if (renderUpdateQueue.size() > 100) {
            synchronizeRenderChanges();
        }
    }

    @Override
    public long numAttachmentsForMids(String... mids) {
        long count = 0;
        for (String mid : mids) {
            List<CCAttachment> attachments = attachmentsForQuery(rlm -> rlm.equalTo("mid", mid));
            count += attachments.size();
        }
        return count;
    }

    /**
     * A null mid gives 0 without a query.
     */
    public int numAttachmentsForMid(String mid) {
        if (mid == null) { return 0; }
        List<CCAttachment> attachments = attachmentsForQuery(rlm -> rlm.equalTo("mid", mid));
        return attachments.size();
    }

    @Override
    public long numKeysForMid(String mid) {
        if (mid == null || mid.isEmpty()) { return 0; }
        ArrayList<CCKey> localKeys =  temporaryKeysForPredicate(key -> key.mid.equals(mid), temporaryKeys);
        return numKeysForQuery(rlm -> rlm.equalTo("mid", mid)) + localKeys.size();
    }
    @Override
    public long numActiveKeysForMid(String mid) {
        if (mid == null) { return 0; }
        return numValidKeysForMid(mid);
    }

    @Override
    public long numValidKeysForMid(String mid) {
        if (mid == null) { return 0; }
        List<CCKey> keys = keysForQuery(rlm -> rlm.equalTo("mid", mid).equalTo("type", 0));
        return keys.size();
    }

    @Override
    public List purgeableKeysForFolder(CCFolder folder) {
        if(folder == null || folder.session() == null) return new ArrayList<>();

        return keysForQuery(rlm -> rlm.equalTo("folder", folder.path()).equalTo("session", folder.session().username()).lessThan("uidVal", folder.getUidValidity()));
    }

    /**
     * Opened without the automatic refresh; a refresh happens only when this thread's remembered
     * keysModseq or rendersModseq lags the shared counter. A thread that last saw 3 while a writer
     * bumped it to 4 refreshes once and records 4; with no writes in between, repeated calls skip
     * the refresh.
     */
    public Realm keyRealmForCurrentThread() {
        Realm realm = realmWithNameForCurrentThread("keys.rlm",false);

        if (keyModseqs.get().get() != keysModseq.get()) {
            keyModseqs.get().set(keysModseq.get());
            realm.refresh();
        }

        if (renderModseqs.get().get() != rendersModseq.get()) {
            renderModseqs.get().set(rendersModseq.get());
            realm.refresh();
        }

        return realm;
    }

    /**
     * count() runs in the database without converting rows; 0 when the realm cannot open.
     */
    public long numKeysForQuery(CCRealmQueryBlock queryBlock) {
        Realm realm = keyRealmForCurrentThread();
        if (!checkRealm(realm)) return 0;
        return queryBlock.call(realm.where(CCRealmKey.class)).count();
    }

    /**
     * Besides returning the realm, a null result shows the purge dialog for the accounts database.
     */
    public Realm accountsRealmForCurrentThread() {
        Realm realm = realmWithNameForCurrentThread("accounts.v2.realm");
        if(realm == null){
            showNilAccountsWarning(CanaryCoreContextManager.kApplicationContext());
        }

        return realm;
    }

    /**
     * PGP keys, key domains and key mailboxes live in this file.
     */
    public Realm encryptedRealmForCurrentThread() {
        return realmWithNameForCurrentThread("pgp.v2.realm");
    }

    /**
     * Threads, attachments, their index rows and notification logs share this file.
     */
    public Realm threadRealmForCurrentThread() {
        return realmWithNameForCurrentThread("threads.rlm");
    }

    /**
     * Refreshes on every fetch so reads see other threads' commits.
     */
    public Realm realmWithNameForCurrentThread(String name) {
        return realmWithNameForCurrentThread(name,true);
    }

    /**
     * The calling thread's cached instance is reused unless missing or closed, as after
     * inTransaction or an explicit close; the map lock guards the get-or-open step. A null name
     * gives null.
     */
    public Realm realmWithNameForCurrentThread(String name,boolean refresh) {
        if(name == null){
            return null;
        }

        synchronized(threadcontext.get()){
            Realm realm = threadcontext.get().get(name);
            if(realm == null || realm.isClosed()) {
                realm = realmWithName(name);
                threadcontext.get().put(name, realm);
            }
            //Refresh the realm only when requested.
            if(refresh){
                realm.refresh();
            }
            return realm;
        }
    }

    /**
     * Closes every realm cached for the calling thread and empties its map; realms cached by other
     * threads are untouched.
     */
    public void closeRealmsOnThisThread() {
        ConcurrentHashMap<String, Realm> realms = threadcontext.get();
        for (Realm realm : realms.values()) {
            realm.close();
        }
        realms.clear();
    }

    public Realm sendLaterRealmForCurrentThread() {
        return realmWithNameForCurrentThread("send.later.rlm");
    }

    /**
     * Enterprise objects live in their own file, reached only through this accessor.
     */
    private Realm enterpriseRealmForCurrentThread(){
        return realmWithNameForCurrentThread("enterprise.realm");
    }

    //Subscribe, unsubscribe
    /**
     * Whether the newest entry for the provided sender is marked as unsubscribed
     * @param fromEmail
     * @return
     */
    @Override
    public boolean didUnsubscribeForSender(String fromEmail) {
        // Lowercases the address and returns the unsubscribed flag of the newest row for it; no
        // rows gives false, as does an empty address.
        if (fromEmail.isEmpty()) { return false; }
        fromEmail = fromEmail.toLowerCase();
        Realm realm = unsubscribeRealmForCurrentThread();
        if (!checkRealm(realm)) return false;
        RealmResults<CCRealmUnsubscribeSender> items = realm.where(CCRealmUnsubscribeSender.class).equalTo("sender", fromEmail).findAll().sort("received", Sort.DESCENDING);
        for (CCRealmUnsubscribeSender sender : items) {
            return sender.realmGet$unsubscribed();
        }
        return false;
    }


    @Override
    public ArrayList<String> topSendersToUnsubscribe() {
        UniqueArray<String> arr = new UniqueArray<>();
        Realm realm = unsubscribeRealmForCurrentThread();
        if(!checkRealm(realm)) return arr.iterable();
        RealmResults items = realm.where(CCRealmUnsubscribeSender.class).equalTo("unsubscribed", false).findAll().sort("received", Sort.DESCENDING);
        ConcurrentHashMap<String, String> mids = new ConcurrentHashMap<>();

        for (Object obj : items) {
            CCRealmUnsubscribeSender sender = (CCRealmUnsubscribeSender)obj;
            mids.put(sender.realmGet$mid(), sender.realmGet$sender());
        }
        Set<String> sessions = getEnabledAccounts().keySet();
        List<CCKey> keys = keysForActiveSessionMids(mids.keySet(), sessions);
        for (CCKey key : keys) {
            String sender = mids.get(key.mid);
            arr.add(sender);
            if (arr.size() >= 3) {
                break;
            }
        }

        return arr.iterable();
    }


    @Override
    public ArrayList topMailsToUnsubscribeWithLimit(int limit) {
        UniqueArray<CCHeader> arr = new UniqueArray<>();
        Realm realm = unsubscribeRealmForCurrentThread();
        if(!checkRealm(realm)) return arr.iterable();
        RealmResults items = realm.where(CCRealmUnsubscribeSender.class).equalTo("unsubscribed", false).findAll().sort("received", Sort.DESCENDING);
        HashSet<String> mids = new HashSet<>();

        for (Object obj : items) {
            CCRealmUnsubscribeSender sender = (CCRealmUnsubscribeSender)obj;
            mids.add(sender.realmGet$mid());
        }
        Set<String> sessions = getEnabledAccounts().keySet();
        List<CCKey> keys = keysForActiveSessionMids(mids, sessions);
        for (CCKey key : keys) {
            CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(key.mid);
            if(header == null){
                continue;
            }
            arr.add(header);
            if (arr.size() >= limit) {
                break;
            }
        }

        return arr.iterable();
    }

    private Map getEnabledAccounts() {
        if (enableAccounts == null) {
            enableAccounts = CanaryCoreAccountsManager.kAccounts().accountsDict;
        }

        return enableAccounts;
    }
    /**
     * Get the newest email to unsubscribe for provided sender
     * @param fromEmail
     * @return
     */
    @Override
    public String newestMidToUnsubscribeForSender(String fromEmail) {
        // Returns the mid of the newest row for the lowercased address that has one; none gives
        // null, as does an empty address.
        if (fromEmail.isEmpty()) { return null; }
        fromEmail = fromEmail.toLowerCase();
        Realm realm = unsubscribeRealmForCurrentThread();
        if(!checkRealm(realm)) return null;
        RealmResults<CCRealmUnsubscribeSender> items = realm.where(CCRealmUnsubscribeSender.class).equalTo("sender", fromEmail).findAll().sort("received", Sort.DESCENDING);
        for (CCRealmUnsubscribeSender sender : items) {
            if (sender.realmGet$mid() != null) {
                return sender.realmGet$mid();
            }
        }
        return null;
    }

    /**
     * Get list of emails to unsubscribe for provided sender
     * @param fromEmail
     * @return
     */
    public ArrayList midsToUnsubscribeForSender(String fromEmail) {
        // Every mid for the lowercased address, newest first, each listed once.
        if (fromEmail.isEmpty()) {
            return new ArrayList<String>();
        }
        fromEmail = fromEmail.toLowerCase();
        UniqueArray<String> arr = new UniqueArray<>();
        Realm realm = unsubscribeRealmForCurrentThread();
        if(!checkRealm(realm)) return arr.iterable();
        RealmResults<CCRealmUnsubscribeSender> items = realm.where(CCRealmUnsubscribeSender.class).equalTo("sender", fromEmail).findAll().sort("received", Sort.DESCENDING);
        for (CCRealmUnsubscribeSender sender : items) {
            arr.add(sender.realmGet$mid());
        }

        return arr.iterable();
    }

    @Override
    public void midDidUnsubscribe(String mid) {
        // An empty mid is ignored; every row for the mid is marked unsubscribed in one
        // transaction.
        if(mid.length() == 0) return;
        Realm realm = unsubscribeRealmForCurrentThread();
        if(!checkRealm(realm)) return;
        inTransaction(realm, txRealm -> {
            RealmResults<CCRealmUnsubscribeSender> items = realm.where(CCRealmUnsubscribeSender.class).equalTo("mid", mid).findAll();
            for (CCRealmUnsubscribeSender sender : items) {
                sender.realmSet$unsubscribed(true);
            }
            realm.insertOrUpdate(items);
        });
    }

    /**
     * Write the queued unsubscribe senders, keeping the newest entry per unsubscribe id
     */
    @Override
    public void synchronizeUnsubscribeChangesSync() {
        // A sender row is built for each queued string, and strings that give null are skipped. An
        // existing row with the same unsubscribeId is replaced only by a strictly newer one, which
        // inherits its unsubscribed flag: an existing row received at 100 and marked unsubscribed
        // is replaced by one at 150 that stays unsubscribed, while another at 100 is skipped.
        List senders = CCNullSafety.popAll(unsubscribeQueue);
        if (!senders.isEmpty()) {
            Realm realm = unsubscribeRealmForCurrentThread();

            if(!checkRealm(realm)) return;
            inTransaction(realm, txRealm -> {
                for (Object email : senders) {
                    CCRealmUnsubscribeSender sender = CCRealmUnsubscribeSender.newSender((String)email);
                    if (sender == null) {
                        continue;
                    }
                    CCRealmUnsubscribeSender preexisting = realm.where(CCRealmUnsubscribeSender.class).equalTo("unsubscribeId", sender.realmGet$unsubscribeId()).findFirst();
                    if(preexisting == null){
                        realm.insertOrUpdate(sender);
                    }else {
                        if(!(preexisting.realmGet$received() < sender.realmGet$received())){
                            continue;
                        }
                        sender.realmSet$unsubscribed( preexisting.realmGet$unsubscribed() );
                        realm.insertOrUpdate(sender);
                    }
                }
            });
        }
    }

    @Override
    public void synchronizeUnsubscribeChangesSync(String obj) {
        unsubscribeQueue.add(obj);
        if (unsubscribeQueue.size() > 20) {
            synchronizeUnsubscribeChangesSync();
        }
    }
    /**
     * Setup Realm database to store email threads
     * @return
     */
    public Realm threadRealm() {
        // Opens a separate instance that is not placed in the per-thread cache.
        return realmWithName("threads.rlm");
    }

    /**
     * Returns realm with a given name and handles encryption
     * @param name
     * @return
     */
    public Realm realmWithName(String name) {
        // Every file shares one configuration shape: the app's database directory, schema version
        // 10, the CCFullContactMigration steps, compaction by compactCallback and the key for that
        // name. Raising schemaVersion needs a matching step in the migration.
        if(name == null){
            return null;
        }
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                .directory(CanaryCoreContextManager.kContext().getDatabaseFile())
                .name(name)
                .schemaVersion(10)
                .migration(new CCFullContactMigration())
                .compactOnLaunch(compactCallback)
                .encryptionKey(encryptionKeyForRealmName(name))
                .build());
        return realm;
    }

    /**
     * Copy a realm to a new file encrypted with the key of the new name
     * @param oldName
     * @param newName
     * @param key
     * @return
     */
    public boolean migrateRealmWithName(String oldName, String newName, byte[] key) {
        // Opens the old file under the app's CanaryDB folder with the given key at schema version
        // 1, deleting it instead if a migration would be needed, and writes an encrypted copy at
        // the new path with the new name's key. Null arguments give false; otherwise true after
        // the copy.
        if (oldName == null || newName == null || key == null) { return false; }
        String oldPath = context.getFilesDir().getAbsolutePath() + "/CanaryDB/" + oldName;
        String newPath = context.getFilesDir().getAbsolutePath() + "/CanaryDB/" + newName;
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.directory(new File(oldPath));
        builder.schemaVersion(1);
        builder.deleteRealmIfMigrationNeeded();
        builder.encryptionKey(key);
        Realm.getInstance(builder.build()).writeEncryptedCopyTo(new File(newPath), encryptionKeyForRealmName(newName));
        return true;
    }


    @Override
    public void saveEncryptedAttachment(CCEncryptedAttachment attachment) {
        // Kept in memory only, in the inherited encryptedAtts set.
        encryptedAtts.add(attachment);
    }

    //Contacts
    @Override
    public void saveContact(CCContact contact) {
        // Queued until the next contacts flush; nothing is written here.
        contactsQueue.add(contact);
    }

    @Override
    public void saveContacts(ArrayList contacts) {
        contactsQueue.addAll(contacts);
    }

    @Override
    public void saveMailboxCount(CCMailboxCount mailboxCount) {
        // Queued until the next contacts flush.
        mailboxCountsQueue.add(mailboxCount);
    }

    /**
     * Get all contacts
     * @return
     */
    @Override
    public ArrayList<CCContact> getAllContacts() {
        // Converts every stored contact; an unopenable realm gives an empty list, whereas the
        // mailbox count and flag readers below return null.
        Realm realm = contactsRealmForCurrentThread();
        if(realm == null) return new ArrayList<>();
        ArrayList<CCContact> contacts = new ArrayList<>();
        RealmResults<CCRealmContact> rlmContacts = realm.where(CCRealmContact.class).findAll();
        for (CCRealmContact contact : rlmContacts) {
            contacts.add(CCRealmContact.contactFromRealmContact(contact));
        }
        realm.close();
        return contacts;
    }

    @Override
    public ConcurrentHashMap getAllMailboxCounts() {
        Realm realm = contactsRealmForCurrentThread();
        if(realm == null) return null;
        ConcurrentHashMap counts = new ConcurrentHashMap<>();
        RealmResults<CCRealmMailboxCount> rlmMailboxCounts = realm.where(CCRealmMailboxCount.class).findAll();
        for (CCRealmMailboxCount count : rlmMailboxCounts) {
            counts.put(count.getMailbox(), CCRealmContact.countFromRealmCount(count));
        }
        realm.close();
        return counts;
    }

    @Override
    public ConcurrentHashMap<Integer, Integer> getAllContactFlags() {
        Realm realm = contactsRealmForCurrentThread();
        if(realm == null) return null;
        ConcurrentHashMap<Integer, Integer> flags = new ConcurrentHashMap<>();
        RealmResults<CCRealmContactFlag> rlmFlags = realm.where(CCRealmContactFlag.class).findAll();
        for (CCRealmContactFlag flag : rlmFlags) {
            flags.put(flag.getCid(), flag.getFlag());
        }
        realm.close();
        return flags;
    }

    public ConcurrentHashMap getAllMailboxFlags() {
        // Maps each mailbox address to its stored flag value.
        Realm realm = contactsRealmForCurrentThread();
        if(realm == null) return null;
        ConcurrentHashMap<String, Integer> flags = new ConcurrentHashMap<>();
        RealmResults<CCRealmMailboxFlag> rlmFlags = realm.where(CCRealmMailboxFlag.class).findAll();
        for (CCRealmMailboxFlag flag : rlmFlags) {
            flags.put(flag.getMailbox(), flag.getFlag());
        }
        realm.close();
        return flags;
    }

    public void synchronizeContactsChanges() {
        // Queues the contacts flush on realmQueue.
        realmQueue.executeAsync(()->synchronizeContactsChangesSync());
    }

    @Override
    public void synchronizeContactsChangesSync() {
        // When the realm cannot open, this returns before taking any queue, so pending items wait
        // for the next call. Otherwise all five queues are taken and, if any is non-empty, written
        // in one transaction.
        Realm realm = contactsRealmForCurrentThread();
        if(realm == null) return;
        List contactOps = CCNullSafety.popAll(contactsQueue);
        List flagsOps = CCNullSafety.popAll(contactsFlagsQueue);
        List mailboxFlagsOps = CCNullSafety.popAll(mailboxFlagsQueue);
        List mailboxCountOps = CCNullSafety.popAll(mailboxCountsQueue);
        List replyOps = CCNullSafety.popAll(replyIndexQueue);
        if( (contactOps.size() != 0 || flagsOps.size() != 0 || mailboxFlagsOps.size() != 0 || mailboxCountOps.size() != 0 || replyOps.size() != 0)
                && checkRealm(realm)){
            inTransaction(realm, txRealm -> {

                for (CCContact contact : (List<CCContact>) contactOps) {
                    // Contacts are written only when dirty or not yet persisted, and every queued
                    // contact is then marked clean and persisted.
                    if (contact.isDirty || !contact.isPersistent) {
                        txRealm.insertOrUpdate(CCRealmContact.realmContactForContact(contact));
                    }
                    contact.isDirty = false;
                    contact.isPersistent = true;
                }

                // Entries are [cid, flag] lists from writeFlag(int, int).
                for (List flags : (List<List>) flagsOps) {
                    CCRealmContactFlag flag = new CCRealmContactFlag();
                    flag.setCid((Integer) flags.get(0));
                    flag.setFlag((Integer) flags.get(1));
                    txRealm.insertOrUpdate(flag);
                }

                // Entries are [email, flag] lists from writeFlag(int, String).
                for (List flags : (List<List>) mailboxFlagsOps) {
                    CCRealmMailboxFlag flag = new CCRealmMailboxFlag();
                    flag.setMailbox((String) flags.get(0));
                    flag.setFlag((Integer) flags.get(1));
                    txRealm.insertOrUpdate(flag);
                }

                for (CCMailboxCount count : (List<CCMailboxCount>) mailboxCountOps) {
                    txRealm.insertOrUpdate(CCRealmContact.realmCountFromCount(count));
                }
                // Entries are [midForReply, midRepliedTo], in the order didReplyToMid builds them.
                for (ArrayList items : (List<ArrayList>) replyOps) {
                    CCRealmReplyItem item = new CCRealmReplyItem();
                    item.realmSet$midForReply((String) items.get(0));
                    item.realmSet$midRepliedTo((String) items.get(1));
                    txRealm.insertOrUpdate(item);
                }
            });
            realm.close();
        }
    }

    @Override
    public void didReplyToMid(String midRepliedTo, String midForReply) {
        // Null ids are ignored; the pair is stored at the next contacts flush.
        if (midForReply == null || midRepliedTo == null) { return; }

        replyIndexQueue.add(CCNullSafety.newList(new String[]{midForReply, midRepliedTo}));
    }

    @Override
    public String getMidForReply(String midRepliedTo) {

        // Returns the reply mid of the first row for the replied-to mid, or null when there is
        // none.
        if (midRepliedTo == null) { return null; }
        Realm realm = contactsRealmForCurrentThread();
        if(realm == null) return null;
        RealmResults<CCRealmReplyItem> items = realm.where(CCRealmReplyItem.class).equalTo("midRepliedTo", midRepliedTo).findAll();
        if (items.size() > 0) { return items.get(0).realmGet$midForReply(); }

        return null;
    }

    @Override
    public CCFullContact getFullContact(String email) {
        // Looks up by the lowercased address as primary key; the row is converted before the realm
        // is closed so the result does not depend on it.
        if(email == null) return null;
        Realm realm = contactsRealmForCurrentThread();
        if(realm == null) return null;
        CCRealmFullContact fullContact = realm.where(CCRealmFullContact.class).equalTo(CCRealmFullContact.primaryKey(), email.toLowerCase()).findFirst();
        if(fullContact != null){
            CCFullContact converted = CCRealmFullContact.fullContactFromRealmContact(fullContact);
            realm.close();
            return converted;
        }
        realm.close();

        return null;
    }

    public Realm contactsRealmForCurrentThread() {
        // Contacts, counts, flags, reply items and full contacts share this file; a null realm
        // shows the warning here and is still returned, so callers test for null themselves.
        Realm realm = realmWithNameForCurrentThread("encrypted.realm");
        checkRealm(realm);
        return realm;
    }

    @Override
    public void saveFullContact(CCFullContact contact) {
        // Null is ignored; the contact is upserted in its own transaction.
        if(contact == null){ return; }
        inCheckedTransaction(contactsRealmForCurrentThread(), realm->{
            realm.insertOrUpdate(CCRealmFullContact.realmContactForFullContact(contact));
        });
    }

    /**
     * Unsubscribe rows live in this file.
     */
    public Realm unsubscribeRealmForCurrentThread() {
        return realmWithNameForCurrentThread("unsubscribe.realm");
    }

    //Dynamic realm migration
    private class CCFullContactMigration implements RealmMigration {

        /**
         * Realm compares configurations when the same file is opened again, and the migration is
         * part of the configuration, so each new CCFullContactMigration must equal the others for
         * realmWithName to work on every call.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) { return false; }

            return (obj instanceof CCFullContactMigration);
        }

        @Override
        public int hashCode() {
            // A constant hash keeps hashCode consistent with that equality.
            return CCFullContactMigration.class.hashCode();
        }

        @Override
        public void migrate(DynamicRealm realm, final long oldVersion, final long newVersion) {
            RealmSchema schema = realm.getSchema();

            // This step runs only for a file at exactly version 1; a file at version 0 does not
            // get the json field here.
            if(oldVersion == 1){
                RealmObjectSchema fullcontactSchema = schema.get("CCRealmFullContact");
                if(fullcontactSchema != null){
                    fullcontactSchema.addField("json", String.class);
                }
            }
            if (oldVersion < 3) {
                // The enterprise table gets a string primary key plus indexed klass and modseq,
                // the fields removeEnterpriseObjects filters on.
                schema.create("CCEnterpriseRealmObject")
                        .addField("pk", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("klass", String.class, FieldAttribute.INDEXED)
                        .addField("modseq", Integer.class, FieldAttribute.INDEXED)
                        .addField("data", String.class);
            }
            if (oldVersion < 4) {
                // Two tables with the same count fields are created; only CCRealmMailboxCount has
                // mailbox as primary key.
                schema.create("CCMailboxCount")
                        .addField("mailbox", String.class)
                        .addField("numReceived", long.class)
                        .addField("numReply", long.class)
                        .addField("numForward", long.class)
                        .addField("numOpened", long.class)
                        .addField("replyTime", long.class)
                        .addField("numSent", long.class);

                // Index tables behind recent-open threads and the attachment sender, recipient and
                // extension searches.
                schema.create("CCRealmThreadIndex")
                        .addField("tid", long.class, FieldAttribute.INDEXED)
                        .addField("lastOpenTime", double.class);

                schema.create("CCRealmAttachmentIndex")
                        .addField("key", String.class, FieldAttribute.INDEXED)
                        .addField("sender", String.class, FieldAttribute.INDEXED)
                        .addField("recipient", String.class, FieldAttribute.INDEXED)
                        .addField("filename", String.class, FieldAttribute.INDEXED)
                        .addField("extension", String.class, FieldAttribute.INDEXED)
                        .addField("lastOpenTime", double.class);

                schema.create("CCRealmMailboxCount")
                        .addField("mailbox", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("numReceived", long.class)
                        .addField("numReply", long.class)
                        .addField("numForward", long.class)
                        .addField("numOpened", long.class)
                        .addField("replyTime", long.class)
                        .addField("numSent", long.class);

                schema.create("CCRealmReplyItem")
                        .addField("midForReply", String.class, FieldAttribute.INDEXED, FieldAttribute.PRIMARY_KEY)
                        .addField("midRepliedTo", String.class, FieldAttribute.INDEXED);

            }
            if (oldVersion < 5) {
                RealmObjectSchema rlmSig = schema.get("CCRealmSignature");
                if (rlmSig != null) {
                    rlmSig
                            .addField("name", String.class)
                            .addRealmListField("emails", String.class)
                            .transform(obj -> {
                                //Derive name and emails from the old uuid, which may hold an email address.
                                String email = obj.getString("uuid");
                                if (email != null && email.startsWith("new.")) {
                                    email = email.replace("new.", "");
                                } else if (email != null && email.startsWith("auto.")) {
                                    email = email.replace("auto.", "");
                                }
                                if (!CCNullSafety.nullOrEmpty(email) && CanaryCoreUtilitiesManager.kUtils().isEmailValid(email)) {
                                    obj.set("name", email);
                                    String[] emails = new String[]{email};
                                    obj.set("emails", new RealmList<>(emails));
                                } else {
                                    obj.set("name", "Default Signature");
                                    obj.set("emails", new RealmList<>());
                                }
                            });
                }
            }

            if (oldVersion < 6) {
                // Custom flags are stored as bytes on each flag row.
                RealmObjectSchema rlmFlag = schema.get("CCRealmFlag");
                if (rlmFlag != null) {
                    rlmFlag.addField("customFlags", byte[].class);
                }
            }
            if (oldVersion < 7) {
                // Send-later rows are keyed by an indexed mid, with session indexed for
                // replaceSendLaterMessages.
                schema.create("CCRealmSendLaterMessage")
                        .addField("mid", String.class, FieldAttribute.INDEXED, FieldAttribute.PRIMARY_KEY)
                        .addField("session", String.class, FieldAttribute.INDEXED)
                        .addField("emlID", String.class)
                        .addField("timeStamp", long.class);
            }
            if (oldVersion < 8) {
                // Auto recipients are keyed by uuid.
                schema.create("CCRealmAutoRecipient")
                        .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("session",  String.class)
                        .addField("email", String.class);
            }
            if(oldVersion < 9){
                // Templates gain title, subject, attachment data and the to, cc and bcc lists.
                RealmObjectSchema rlmTemplates = schema.get("CCRealmTemplate");
                if(rlmTemplates != null) {
                    rlmTemplates.addField("title", String.class)
                            .addField("subject", String.class)
                            .addField("attIdToName", byte[].class)
                            .addField("attachmentModseq", int.class)
                            .addRealmListField("to", String.class)
                            .addRealmListField("cc", String.class)
                            .addRealmListField("bcc", String.class);
                }
            }
            if (oldVersion < 10){
                // The alias primary key moves to a new uuid: the old key is dropped, uuid is added
                // if missing and filled with a name-based UUID of name + "_" + mailbox, and only
                // then declared primary key. The same name and mailbox always yield the same uuid.
                RealmObjectSchema rlmAliases = schema.get("CCRealmAlias");
                if(rlmAliases != null) {
                    if (rlmAliases.hasPrimaryKey()) {
                        rlmAliases.removePrimaryKey();
                    }
                    if (!rlmAliases.hasField("uuid")) {
                        rlmAliases.addField("uuid", String.class);
                    }
                    rlmAliases.transform(obj-> {
                        String identifier = obj.getString("name") + "_" + obj.getString("mailbox");
                        obj.set("uuid", UUID.nameUUIDFromBytes(identifier.getBytes(StandardCharsets.UTF_8)).toString());
                    });
                    rlmAliases.addPrimaryKey("uuid");
                }
            }
        }
    }

    @Override
    public synchronized void migrateAccountsRealmIfNeeded(){

        Realm realm = realmWithName("accounts.v2.realm");
        if(!checkRealm(realm)){
            return;
        }
        ConcurrentHashMap resultMap = new ConcurrentHashMap();


        //Query database for accounts, signatures, templates and aliases
        ArrayList objectClasses = new ArrayList<Class>(){
            {
                add(CCRealmAccount.class);
                add(CCRealmSignature.class);
                add(CCRealmTemplate.class);
                add(CCRealmAlias.class);
            }
        };

        for(Object objClass : objectClasses){
            if(((Class)objClass).isAssignableFrom(CCRealmObject.class)){
                ArrayList arr = new ArrayList();
                ArrayList defaultArr = allObjectsForClass((Class)objClass);
                for(Object obj : defaultArr){
                    obj = ((CCRealmObject)obj).objectFromRealmObject(obj);
                    arr.add(((Class)objClass).cast(obj));
                }
                resultMap.put(((Class)objClass).getName(),arr);
            }
        }

        //Delete objects of each type in database, rewrite all objects.

        inTransaction(realm, rlm2 -> {
            // deleteAll clears every table in the file, including classes not in the list above.
            rlm2.deleteAll();
            for(Object classKey : resultMap.keySet()){
                Class rlmClass;
                ArrayList objectsToWrite;
                // The class is recovered from its stored name; names that do not resolve are
                // skipped.
                rlmClass = CCNullSafety.classForName((String)classKey);
                if(rlmClass != null){
                    objectsToWrite = (ArrayList)resultMap.get(classKey);
                } else continue;

                for(Object obj :objectsToWrite){
                    obj=((CCRealmObject)obj).objectFromRealmObject(obj);
                    rlm2.insert((RealmModel) ((Class)rlmClass).cast(obj));
                }
            }
        });
        realm.close();
    }

    /**
     * Smallest uid among the folder's keys for its visible mids, narrowed to int; a null folder or
     * no visible mids gives 0.
     */
    public int minVisibleUidForFolder(CCFolder folder) {
        if (folder == null) {
            return 0;
        }
        Set midsForFolder = folder.visibleMids();
        if ( midsForFolder.size() == 0 || midsForFolder == null) {
            return 0;
        }

        {
            Realm realm = keyRealmForCurrentThread();
            if(!checkRealm(realm)){
                return 0;
            }
            String[] midsArr = (String[])midsForFolder.toArray(new String[]{});
            RealmResults<CCRealmKey> keys = realm.where(CCRealmKey.class).equalTo("folder", folder.path()).equalTo("session", folder.session().username()).in("mid", midsArr).findAll();

            long minVal = keys.min("uid").longValue();
            return (int)minVal;
        }
    }

    /**
     * The inline query block selects mailbox rows whose keyId is in the list, and they are deleted
     * in one PGP-realm transaction.
     */
    public void removeMailboxesForKeyIDs(ArrayList<String> idsToRemove) {

        inTransaction(encryptedRealmForCurrentThread(),realm ->{
            RealmResults<CCRealmPGPKeyMailbox> rlm = ((CCRealmQueryBlock)query-> query.in("keyId", idsToRemove.toArray(new String[]{})))
                    .call(realm.where(CCRealmPGPKeyMailbox.class)).findAll();

            if (rlm != null && !rlm.isEmpty()) {
                rlm.deleteAllFromRealm();
            }
        });
    }

    /**
     * Same as removeMailboxesForKeyIDs, for the domain rows of the listed key ids.
     */
    public void removeDomainsForKeyIDs(ArrayList<String> idsToRemove) {
        inTransaction(encryptedRealmForCurrentThread(),realm ->{
            RealmResults<CCRealmPGPKeyDomain> rlm = ((CCRealmQueryBlock)query-> query.in("keyId", idsToRemove.toArray(new String[]{})))
                    .call(realm.where(CCRealmPGPKeyDomain.class)).findAll();

            if (rlm != null && !rlm.isEmpty()) {
                rlm.deleteAllFromRealm();
            }
        });
    }
}
