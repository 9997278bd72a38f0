/*
 * Wraps a JavaMail IMAP store for one account and runs each mailbox operation as a job on a single
 * serial queue, reporting results through callback blocks. Most jobs check the store, get a cached
 * folder wrapper through getCachedFolder (which reconnects when the connection is no longer
 * trusted, opens or reopens the folder and marks it busy), run their command, call their block and
 * free the folder. Failures go through handleException, which disconnects or rebuilds the store so
 * a later job reconnects. A second session and store serve IMAP IDLE, driven by a target path that
 * validateIdle reconciles on its own queues.
 */
package objects;

import async.SerialExecutor;

import caches.blocks.CCFolderIdleExecutionBlock;

import classes.CCMimeHelper;
import classes.CCTraceHelper;
import classes.CCUidSet;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.MessageVanishedEvent;
import com.sun.mail.imap.ResyncData;
import com.sun.mail.imap.protocol.ListInfo;
import com.sun.mail.imap.protocol.Status;

import gimap.protocol.FetchProfileItem;

import imap.CCIMAPStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MailEvent;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLHandshakeException;

import managers.mailcorefolderoperations.blocks.CCIMAPCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPExpungeBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchDataBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchFoldersBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchMessagesAndUIDsBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchMessagesBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchStatusBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchUidsBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPMessageAppendBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPMessageAttachmentCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPMessageDataBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPMessageDeleteBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPRemoveLabelCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPSetLabelsCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;

import objects.attachments.CCAttachment;
import objects.blocks.AppendMessageBlock;
import objects.blocks.CCIMAPMessageContentBlock;
import objects.blocks.CloseStoreBlock;
import objects.blocks.CopyFolderBlock;
import objects.blocks.CreateFolderBlock;
import objects.blocks.DisconnectCompletionBlock;
import objects.blocks.FetchFolderBlock;
import objects.blocks.GetCachedFoldersBlock;
import objects.blocks.GetRootFolderBlock;
import objects.blocks.SetFlagsBlock;
import objects.exceptions.CCIMAPDisconnectedException;
import objects.exceptions.IdleInterruptedException;
import objects.exceptions.StoreNotFoundException;
import objects.search.CCSearchTerm;

import shared.CCConnectivity;
import shared.CCLog;
import shared.CCNetworkError;
import shared.CCPerfTrace;
import shared.CCTime;

/**
 * One instance serves one account session, which it holds only weakly. Fields such as foldersMap,
 * openFolders and lastConnected are read and written by jobs on queue without locks, so code that
 * touches them outside a queued job can race with the running job. The idle fields are guarded by
 * synchronizing on this instance instead.
 */
public class CCIMAPSession {
    private static String TAG = "[IMAP]";
    /**
     * reselectIfNeeded opens a folder only while fewer than this many are open. Once the count
     * reaches it, every non-busy folder is force-closed before the next folder is handed out.
     */
    private static final int kMaxOpenFolders = 2;
    /**
     * A folder that is open, not busy and unused for at least this long is closed by
     * releaseUnusedFolders. For example, a folder last used 20 seconds ago is closed on the next
     * cleanup, one used 10 seconds ago stays open.
     */
    private static final double kFolderKeptOpenSeconds = 15.0;
    /**
     * isAlive trusts a successful connect for this long. After that, connectIfNeeded calls
     * connectStore again, which reconnects only if the store reports itself disconnected but
     * always renews lastConnected on success.
     */
    private static final double kConnectionTrustedForSeconds = 60.0;
    /**
     * Shared by every instance and created lazily in cachedExecutor. It closes old stores off the
     * calling thread so a slow logout does not hold up queue or idleValidationQueue.
     */
    private static ExecutorService mCachedExecutor;
    /**
     * Main store. refresh replaces it, disconnect(block) sets it to null until the next refresh,
     * and most operations report StoreNotFoundException while it is null.
     */
    public Store store;
    public boolean setNeedsReselect;
    /**
     * Separate store for IDLE, so a blocking idle command never occupies the connection used by
     * queue jobs. refreshIdle builds it and disconnectIdle drops it.
     */
    private Store idleStore;
    /**
     * Folder currently blocked in idle on idleStore, or null. stopIdleHelper closes it to end the
     * idle call.
     */
    private IMAPFolder idleActive;
    /**
     * Path the caller wants idled. startIdle sets it and stopIdle clears it; validateIdle works to
     * make idlePathActive match it.
     */
    private String idlePathTarget;
    /**
     * Path validateIdle last started an idle on, or null when none should be running.
     */
    private String idlePathActive;
    /**
     * True while a validateIdle run is queued or running; a second call returns at once instead of
     * queueing a duplicate.
     */
    private boolean idleValidating;
    /**
     * LIST response kept by listHelper so later listings skip the server round trip. getAllFolders
     * clears it before relisting.
     */
    private ListInfo listInfos[];
    private Session session;
    /**
     * Set by stopIdleHelper before it closes the idle folder, so the idle job reports
     * IdleInterruptedException instead of a server notification when idle returns.
     */
    private boolean interruptedIdle;
    /**
     * Set by disconnectIdle; refreshIdleIfNeeded consumes it and rebuilds the idle session and
     * store before the next idle starts.
     */
    private boolean idleNeedsRefresh;
    private Session idleSession;
    /**
     * Caller callback from startIdle, invoked by validateIdle each time an idle run ends, with an
     * error or with null for a server notification.
     */
    private CCFolderIdleExecutionBlock idleBlock;
    /**
     * Set by disconnect(block); the next connectIfNeeded consumes it and calls refresh, because
     * that method sets store to null and nothing else would rebuild it.
     */
    private boolean needsRefresh;
    /**
     * Filled by updateCapabilities from the server's CONDSTORE capability. getStatus asks for
     * HIGHESTMODSEQ only when it is true.
     */
    private boolean supportsCondstore;
    /**
     * System time of the last successful connectStore, or zero. Zero means not alive; the
     * connection listener, refresh and both disconnect methods reset it.
     */
    private double lastConnected;
    /**
     * Concurrent set because reselect may be called from any thread while reselectIfNeeded reads
     * and removes entries on the queue.
     */
    private Set<String> pathsToReselect;
    private String username;
    private String sessionName;
    /**
     * Weak reference, so this object does not keep the account session alive; get() can return
     * null once it has been collected.
     */
    private WeakReference<CCSession> ccSession;
    /**
     * Main serial queue. Jobs run one at a time in the order the executeAsync variants place them,
     * which is what keeps store, foldersMap and openFolders consistent without locks.
     */
    SerialExecutor queue;
    /**
     * Runs the blocking idle job from startIdleHelper; a running idle holds this queue until it
     * returns.
     */
    SerialExecutor idleQueue;
    /**
     * Runs validateIdle reconciliations and refreshIdle, kept apart from idleQueue so a blocked
     * idle cannot stall them.
     */
    SerialExecutor idleValidationQueue;
    /**
     * Handed to each CCJavaMailFolder wrapper when it is created.
     */
    SerialExecutor folderQueue;

    /**
     * Guards disconnectAsync so repeated calls while one refresh is pending queue only one job.
     */
    private AtomicBoolean isDisconnecting;
    /**
     * Cache from folder path to CCJavaMailFolder wrapper. refresh replaces it with an empty map,
     * and listIfNeeded lists the server only while it is empty.
     */
    private ConcurrentHashMap foldersMap;
    /**
     * Time of the last full listing by listIfNeeded; getAllFolders lists again once it is at least
     * 5 seconds old. refresh resets it to zero.
     */
    double lastList;
    private CCProperties properties;
    /**
     * Folders currently open on the main store, used to keep the count within kMaxOpenFolders. It
     * is a plain HashSet, touched only from queue jobs in the shown code.
     */
    public HashSet<CCJavaMailFolder> openFolders;
    /**
     * One listener reused across every store refresh; refresh and disconnect(block) remove it from
     * the old store before dropping it.
     */
    private ConnectionListener connectionListener;

    /**
     * Set to false by connectStore when the connection fails with an SSL handshake error; the
     * shown code only ever sets it to false.
     */
    public boolean isCertificateValid = true;

    /**
     * Setup only queues work: the first job on queue builds the session and store, connects and
     * lists folders, and the idle store is built on idleValidationQueue. Nothing has connected
     * when the constructor returns. An Exchange account is logged as a critical error but the
     * session is still built.
     */
    public CCIMAPSession(CCProperties properties, CCSession ccSession, String sessionName) {
        if (ccSession.useExchange) {
            CCLog.e("[CRITICAL]", "Exchange account should not create IMAP session");
        }
        // Concurrent key set because reselect may add paths from other threads while
        // reselectIfNeeded runs on the queue.
        pathsToReselect = ConcurrentHashMap.newKeySet();
        this.username = ccSession.username();
        this.sessionName = sessionName;
        this.ccSession = new WeakReference<>(ccSession);
        this.queue = new SerialExecutor("canary.imap");
        this.queue.startLogging();
        this.idleQueue = new SerialExecutor("canary.idle");
        this.idleValidationQueue = new SerialExecutor("canary.idleValidation");
        this.folderQueue = new SerialExecutor("canary.folder.expiry");
        this.isDisconnecting = new AtomicBoolean(false);
        this.foldersMap = new ConcurrentHashMap<>();
        this.lastList = 0;
        this.properties = properties;
        this.openFolders = new HashSet<>();
        // refresh must run before connectIfNeeded, since the store it connects is created by
        // refresh.
        queue.executeAsync(() -> {
            refresh();
            connectIfNeeded();
        });
        // executeAsyncFirst places the idle rebuild ahead of anything already waiting on
        // idleValidationQueue.
        idleValidationQueue.executeAsyncFirst(this::refreshIdle);

        // Disconnect and close events zero lastConnected so isAlive turns false and the next
        // connectIfNeeded reconnects; open events are only logged.
        connectionListener = new CCConnectionListener(
                e -> CCLog.d(TAG, "opened: " + e.toString()),
                e -> {
                    CCLog.d(TAG, "disconnected: " + e.toString());
                    this.lastConnected = 0;
                },
                e -> {
                    CCLog.d(TAG, "closed: " + e.toString());
                    this.lastConnected = 0;
                }
        );
    }

    /**
     * Synchronized so two sessions that ask at the same time do not create two pools. The cached
     * pool adds threads on demand and reuses idle ones, and every thread gets the same name.
     */
    private static synchronized ExecutorService cachedExecutor() {
        if (mCachedExecutor == null) {
            mCachedExecutor = Executors.newCachedThreadPool(r -> new Thread(r, "io.canary.imap.cached.pool"));
        }
        return mCachedExecutor;
    }

    /**
     * Copies one batch and recovers destination UIDs by matching Message-ID headers, because COPY
     * here returns no UIDs. It reads the destination message count before and after the copy and
     * takes the new tail. For example, with 10 messages before and 13 after, it reads messages 11
     * to 13, fetches their headers and maps each one whose Message-ID belongs to the batch.
     * Messages without a Message-ID are copied but left out of the map.
     */
    private Map<Long, Long> copyBatchWithMapping(IMAPFolder source, IMAPFolder destination, long[] uids) throws MessagingException {
        Message[] messages = source.getMessagesByUID(uids);

        // No UID in the batch exists in the source, so nothing is copied and the map is empty.
        if (messages.length == 0) {
            return new HashMap<>();
        }

        // Fetching the envelope and the Message-ID header in one request lets getHeader read from
        // the cache instead of asking the server once per message.
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add("Message-ID");
        source.fetch(messages, fp);

        Map<String, Long> messageIdToSourceUid = new HashMap<>();
        // messages[i] pairs with uids[i] because getMessagesByUID keeps the request order and puts
        // null where a UID is missing. If two messages share a Message-ID, the later UID
        // overwrites the earlier one.
        for (int i = 0; i < messages.length; i++) {
            Message message = messages[i];
            if (message != null) {
                String[] messageIdHeaders = message.getHeader("Message-ID");
                if (messageIdHeaders != null && messageIdHeaders.length > 0) {
                    String messageId = messageIdHeaders[0];
                    if (messageId != null) {
                        messageIdToSourceUid.put(messageId, uids[i]);
                    }
                }
            }
        }

        // Any message that reaches the destination between the two counts also falls in the new
        // range, but it is mapped only if its Message-ID matches one from this batch.
        int countBefore = destination.getMessageCount();

        source.copyMessages(messages, destination);

        int countAfter = destination.getMessageCount();
        Map<Long, Long> sourceToDestMapping = new HashMap<>();

        // When the count did not grow, for example because the server rejected the copy silently,
        // the mapping stays empty.
        if (countAfter - countBefore > 0) {
            Message[] newMessages = destination.getMessages(countBefore + 1, countAfter);
            destination.fetch(newMessages, fp);

            for (Message newMessage : newMessages) {
                if (newMessage != null) {
                    String[] messageIdHeaders = newMessage.getHeader("Message-ID");
                    if (messageIdHeaders != null && messageIdHeaders.length > 0) {
                        String messageId = messageIdHeaders[0];
                        if (messageId != null && messageIdToSourceUid.containsKey(messageId)) {
                            long sourceUid = messageIdToSourceUid.get(messageId);
                            // The destination UID comes from the destination folder, not from the
                            // copy response.
                            long destUid = destination.getUID(newMessage);
                            sourceToDestMapping.put(sourceUid, destUid);
                        }
                    }
                }
            }
        }

        return sourceToDestMapping;
    }

    /**
     * Synchronous close used by handleException and by connectStore failures. Unlike
     * disconnect(block) it keeps the store object, so the next connectStore reconnects the same
     * store instead of building a new one.
     */
    private void disconnect() {
        // Zeroed first so isAlive reports false even if close throws below.
        this.lastConnected = 0;
        if (store != null) {
            try {
                double time = CCTime.kSystemTime();
                CCLog.e(TAG, "[" + this.username + "] Closing connection");
                store.close();
                time = CCTime.kSystemTime() - time;
                CCLog.e(TAG, "[" + this.username + "] Closed connection: " + time);
            }catch (Exception e) {
                e.printStackTrace();
                CCLog.e(TAG, "[" + this.username + "] IMAP error took place when closing", e);
            }
        }
    }

    /**
     * Picks one of four queue calls: a user waiting on this folder's sync selects the priority
     * variants, and userTriggered selects the lazy ones. For example, fetchAllUids passes true, so
     * with a user waiting it uses executeAsyncLazyPriority and otherwise executeAsyncLazy;
     * getStatus passes false and gets executeAsyncPriority or executeAsync.
     */
    private void enqueueSyncStep(String path, boolean userTriggered, Runnable block) {
        if (isUserWaitingOnSync(path)) {
            CCLog.d(TAG, "[" + path + "][" + username + "] Sync step on priority lane, a move is waiting");
            if (userTriggered) {
                queue.executeAsyncLazyPriority(block);
            } else {
                queue.executeAsyncPriority(block);
            }
        } else if (userTriggered){
            queue.executeAsyncLazy(block);
        } else {
            queue.executeAsync(block);
        }
    }

    /**
     * Used by the move paths because reselectIfNeeded can hand out a folder unopened when
     * kMaxOpenFolders is reached. The folder is added to openFolders here without checking that
     * limit. A failed open is only logged, so the command that follows fails on its own and
     * reports that error.
     */
    private void ensureFolderOpenForOperation(CCJavaMailFolder folder) {
        try {
            if (folder != null && folder.getFolder() != null && !folder.isOpen()) {
                CCLog.d(TAG, "[MoveFix] Source folder was closed before command, force-opening: " + folder.getFullName());
                folder.open();
                if (!openFolders.contains(folder)) {
                    openFolders.add(folder);
                }
            }
        } catch (Exception openError) {
            CCLog.e(TAG, "[MoveFix] Failed to force-open source folder: " + openError.getMessage());
        }
    }

    /**
     * Shared by the three private fetch variants. The block gets the fetched messages, the UIDs
     * actually found and the subset flagged as deleted. A null uids argument is not an error: the
     * block gets empty arrays and sets.
     */
    private void fetch(IMAPFolder folder, long[] uids, FetchProfile fp, CCIMAPFetchMessagesAndUIDsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);

        try {
            double time = CCTime.kSystemTime();
            CCLog.d(TAG, "[" + folder.getFullName() + "] Start: " + traceData);

            Message[] messages;
            ArrayList<Long> actualUids = new ArrayList<Long>();
            // A null set means nothing to fetch, which callers get as an empty success rather than
            // an exception.
            if (uids == null) {
                block.call(null, new Message[0], actualUids, CCUidSet.newSet());
                return;
            }


            // UIDs that no longer exist come back as null and cleanArray drops them, so actualUids
            // can be shorter than the request. For example, asking for 5, 6 and 7 after 6 was
            // expunged yields messages for 5 and 7 and actualUids [5, 7].
            messages = folder.getMessagesByUID(uids);
            if (messages.length > 0) {
                messages = cleanArray(messages);
                try {
                    folder.fetch(messages, fp);
                } catch (Exception e) {
                    handleException(e);
                    block.call(e, null, null, null);
                }
            } else {
                Exception exception = new Exception("No Messages found for given UIDs");
                block.call(exception, null, null, null);
            }

            // Messages still in the folder but marked deleted, awaiting expunge, are reported
            // separately so the caller can treat them as gone.
            CCUidSet deletedUids = CCUidSet.newSet();
            for (Message msg : messages) {
                long remoteUid = folder.getUID(msg);
                actualUids.add(remoteUid);
                if (CCMimeHelper.isDeleted(msg)) {
                    deletedUids.addIndex(remoteUid);
                }
            }

            time = CCTime.kSystemTime() - time;
            CCLog.d(TAG, "[" + folder.getFullName() + "][" + this.username + "] End: " + traceData + ", Took: " + time);

            block.call(null, messages, actualUids, deletedUids);
        } catch (Exception e) {
            handleException(e);
            block.call(e, null, null, null);
        }
    }

    /**
     * Downloads whole messages with size, envelope and content info, for callers that need the
     * body.
     */
    private void fetchFullWithUids(IMAPFolder folder, CCUidSet uids, CCIMAPFetchMessagesAndUIDsBlock block) {
        //Imap fetch command
        FetchProfile fp = profileForFullFetch();

        //Fetch Code
        fetch(folder, uids != null ? uids.asArray() : null, fp, block);
    }

    /**
     * Header-level fetch; the flags choose whether Gmail identifiers, the full message and
     * tracking headers are added.
     */
    private void fetchWithUids(IMAPFolder folder, CCUidSet uids, boolean identifiers, boolean downloadMessage, boolean tracking, CCIMAPFetchMessagesAndUIDsBlock block) {
        //Imap fetch command
        FetchProfile fp = profileForPartialFetch(identifiers, downloadMessage, tracking);

        //Fetch Code
        fetch(folder, uids != null ? uids.asArray() : null, fp, block);
    }

    /**
     * Picks the store protocol by account type: Gmail uses gimaps, Protonmail or accounts that
     * ignore certificates use imap, and all others use imaps. These names resolve to the classes
     * registered in setSessionProviders, which must run on the same session first. Returns null
     * after handleException if the store cannot be created.
     */
    private Store getSessionStore(Session session) {
        try {
            if (ccSession.get() != null && ccSession.get().isGmail()) {
                return session.getStore("gimaps");
            }else if (ccSession.get() != null && (ccSession.get().isProtonmail() || ccSession.get().ignoreCertificate())) {
                return session.getStore("imap");
            }else  {
                return session.getStore("imaps");
            }
        }catch (Exception e) {
            handleException(e);
            return null;
        }
    }

    /**
     * Alive means a connect succeeded within the last kConnectionTrustedForSeconds. Connected at
     * time 100, it is alive at 159 and not at 160, because 60 is not less than 60.
     */
    private boolean isAlive() {
        if (this.lastConnected <= 0) return false;
        if (CCTime.kSystemTime() - this.lastConnected < kConnectionTrustedForSeconds) return true;
        return false;
    }

    /**
     * Returns false when the account session is gone or has no folder for the path.
     */
    private boolean isUserWaitingOnSync(String path) {
        CCSession ccSession = this.ccSession.get();
        CCFolder folder = ccSession != null ? ccSession.folderForPath(path) : null;
        return folder != null && folder.isUserWaitingOnSync();
    }

    /**
     * Any failure to read the preference counts as disabled, so missing preferences never stop a
     * refresh.
     */
    private static boolean isVerboseLoggingEnabled() {
        boolean isVerboseLoggingEnabled = false;
        try {
            isVerboseLoggingEnabled = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_VERBOSE_LOGGING);
        } catch (Exception exc) {}
        return isVerboseLoggingEnabled;
    }

    /**
     * The first call issues a LIST through CCIMAPProtocol and keeps the response in listInfos;
     * later calls rebuild folders from that cached response. If the protocol returns null, it
     * falls back to JavaMail's list("*"), which returns every descendant of the root.
     */
    private Folder[] listHelper(Folder listRoot) throws MessagingException {
        Folder[] allFolders;
        IMAPFolder root = (IMAPFolder) listRoot;

        // The cache does not depend on listRoot, so a different root still reuses the earlier
        // response until listInfos is cleared.
        if ( this.listInfos == null) {
            this.listInfos = CCIMAPProtocol.list(root);
        }

        if (this.listInfos != null) {
            allFolders = CCIMAPProtocol.listFolders(this.listInfos, (CCIMAPStore) this.store, root);
        } else {
            allFolders = root.list("*");
        }
        return allFolders;
    }

    /**
     * Lightweight profile for syncing flags: flags, UID, envelope and Message-ID for every
     * message. identifiers adds the Gmail message, thread and label items. Both listUnsubscribe
     * and tracking add the List-Unsubscribe header, and tracking also adds the two extra
     * message-ID headers.
     */
    private FetchProfile profileForFlagSync(boolean identifiers, boolean listUnsubscribe, boolean tracking) {
        // Create the FetchProfile we'll use to get info on all the messages in the folder.
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(UIDFolder.FetchProfileItem.UID); // we need UIDs
        fp.add(IMAPFolder.FetchProfileItem.ENVELOPE); // we need Envelopes
        fp.add("Message-ID"); // we need Message-IDs

        if (identifiers) {
            fp.add(FetchProfileItem.MSGID);
            fp.add(FetchProfileItem.THRID);
            fp.add(FetchProfileItem.LABELS);
        }

        if (listUnsubscribe) {
            fp.add("List-Unsubscribe");
        }

        if (tracking) {
            fp.add("List-Unsubscribe");
            fp.add("X-Microsoft-Original-Message-ID");
            fp.add("Canary-Message-ID");
        }
        return fp;
    }

    /**
     * MESSAGE downloads the complete message, so this profile costs a full body download for each
     * UID.
     */
    private FetchProfile profileForFullFetch() {
        FetchProfile fp = new FetchProfile();

        fp.add(UIDFolder.FetchProfileItem.UID); // we need UIDs
        fp.add(IMAPFolder.FetchProfileItem.MESSAGE); // we need the message.
        fp.add(FetchProfile.Item.SIZE); // we need the message size
        fp.add(FetchProfile.Item.ENVELOPE); // we need Envelopes
        fp.add(FetchProfile.Item.CONTENT_INFO); // we need the content info

        return fp;
    }

    /**
     * Unlike profileForFlagSync, this fetches all headers, size and content info, and always asks
     * for List-Unsubscribe. downloadMessage adds the full body.
     */
    private FetchProfile profileForPartialFetch( boolean identifiers, boolean downloadMessage, boolean tracking) {
        // Create the FetchProfile we'll use to get info on all the messages in the folder.
        FetchProfile fp = new FetchProfile();
        fp.add(IMAPFolder.FetchProfileItem.HEADERS); // get the headers
        fp.add(FetchProfile.Item.FLAGS); // get the flags
        fp.add(FetchProfile.Item.SIZE); // we need the message size
        fp.add(FetchProfile.Item.ENVELOPE); // we need Envelopes
        fp.add(UIDFolder.FetchProfileItem.CONTENT_INFO); // we need the content info
        fp.add(UIDFolder.FetchProfileItem.UID); // we need UIDs

        if (identifiers) {
            fp.add(FetchProfileItem.MSGID);
            fp.add(FetchProfileItem.THRID);
            fp.add(FetchProfileItem.LABELS);
        }

        if (downloadMessage) {
            fp.add(IMAPFolder.FetchProfileItem.MESSAGE);
        }

        fp.add("List-Unsubscribe");

        if (tracking) {
            fp.add("X-Microsoft-Original-Message-ID");
            fp.add("Canary-Message-ID");
        }

        return fp;
    }

    /**
     * Drops the current store and builds a new session and store from a copy of properties,
     * without connecting; connectIfNeeded connects later. The folder cache and list time are reset
     * so folder wrappers bound to the old store are not reused and listIfNeeded lists again.
     */
    private void refresh() {
        String refreshUsername = this.properties != null ? this.properties.getImapUser() : "Unknown";

        // The name is only used in the log line below; a missing user becomes "Unknown".
        if (refreshUsername == null) {
            refreshUsername = "Unknown";
        }

        CCLog.d(TAG, "[" + refreshUsername + "] Refreshing store");
        if (this.store != null) {
            AtomicReference<Store> oldStore = new AtomicReference<>(this.store);
            // The listener is removed before the old store closes, so its late close event cannot
            // zero lastConnected once the new store has connected.
            this.store.removeConnectionListener(connectionListener);
            this.store = null;
            this.lastConnected = 0;
            // Closing can block on a network logout, so it runs on the shared pool and the queue
            // moves on at once.
            cachedExecutor().execute(() -> {
                try {
                    double time = CCTime.kSystemTime();
                    CCLog.e(TAG, "Closing connection");
                    oldStore.get().close();
                    time = CCTime.kSystemTime() - time;
                    CCLog.e(TAG, "Closed connection: " + time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        this.foldersMap = new ConcurrentHashMap();
        this.lastList = 0;

        // The session gets its own clone, so later changes to properties reach the connection only
        // through another refresh.
        CCProperties myProperties = (CCProperties) this.properties.clone();
        this.session = Session.getInstance(myProperties, new PasswordAuthenticator(myProperties.getImapUser(), myProperties.getImapPassword()));
        setSessionProviders(session);
        // A null store is only logged; later jobs then report StoreNotFoundException until the
        // next refresh succeeds.
        this.store = getSessionStore(this.session);
        if (this.store != null) {
            this.store.addConnectionListener(this.connectionListener);
            if (isVerboseLoggingEnabled()) {
                this.session.setDebugOut(System.out);
                this.session.setDebug(true);
            }
        } else {
            CCLog.e(TAG, "Store is null");
        }
    }

    /**
     * One-shot: the flag is cleared before the rebuild, so only one caller performs it.
     */
    private void refreshIdleIfNeeded() {
        if (idleNeedsRefresh) {
            idleNeedsRefresh = false;
            refreshIdle();
        }
    }

    /**
     * Null-tolerant counterpart to the busy() call made when a folder is handed out.
     */
    private void releaseFolder(CCJavaMailFolder folder) {
        if (folder != null){
            folder.free();
        }
    }

    /**
     * Walks openFolders, dropping null and already-closed entries and closing idle ones. Busy
     * folders stay open even when force is true. Without force, only folders unused for at least
     * kFolderKeptOpenSeconds are closed; with force, every open folder that is not busy is closed.
     */
    private void releaseUnusedFolders(boolean force) throws MessagingException {
        Iterator<CCJavaMailFolder> itr = this.openFolders.iterator();
        while (itr.hasNext()) {
            CCJavaMailFolder folder = itr.next();
            // The iterator's remove keeps the walk valid while entries are dropped from the set.
            if (folder == null) {
                //Remove empty folder entry - shouldn't happen but if it does don't crash
                itr.remove();
            } else if (!folder.isOpen()) {
                // Remove closed folder from the list - could have happened implicitly with network drops and network reconnects
                itr.remove();
            } else if (folder.isBusy()) {
                // Busy folders stay open
                logFolderStatusForMessage(folder, " is up and running since " + folder.folderUpTime() + " seconds");
            } else if (force || folder.secondsSinceLastUse() >= kFolderKeptOpenSeconds) {
                //close folders if not used within kFolderKeptOpenSeconds seconds
                folder.close();
                // A folder is removed only after close returns; if close throws, the exception
                // leaves this method and the entry stays.
                itr.remove();
            }
        }
    }

    /**
     * Only errors that CCNetworkError classifies as a lost connection are reported. A failure to
     * report is logged and swallowed so error handling never throws.
     */
    private void reportConnectionLostIfNeeded(CCSession session, Exception e) {
        if (session != null && CCNetworkError.isConnectionLost(e)) {
            try {
                CCConnectivity.kConnectivity().sessionConnectionLost(session);
            } catch (Exception error) {
                CCLog.d(TAG, "[" + session.username() + "] Could not report connection loss: " + error.getMessage());
            }
        }
    }

    /**
     * Registers the app's store classes for the four protocol names, so getSessionStore gets them
     * instead of JavaMail's defaults. Any failure goes to handleException and the session keeps
     * its default providers.
     */
    private void setSessionProviders(Session session) {
        try {
            Provider gimapProvider = new Provider(Provider.Type.STORE, "gimap",
                    "gimap.GmailStore", null, null);

            Provider gimapSslProvider = new Provider(Provider.Type.STORE, "gimaps",
                    "gimap.GmailSSLStore", null, null);

            Provider imapProvider = new Provider(Provider.Type.STORE, "imap",
                    "imap.CCIMAPStore", null, null);

            Provider imapSslProvider = new Provider(Provider.Type.STORE, "imaps",
                    "imap.CCIMAPSSLStore", null, null);

            session.setProvider(gimapProvider);
            session.setProvider(gimapSslProvider);
            session.setProvider(imapProvider);
            session.setProvider(imapSslProvider);
        }catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Runs as its own queued step, after the step in fetchCondstoreUidsWithFolder that got the
     * folder, and frees that folder only after the resync work is done. The folder is closed and
     * reopened with resync data because IMAP sends QRESYNC or CONDSTORE parameters only when a
     * folder is selected. It then fetches messages whose modseq changed since the given value and
     * reports flagged deletions together with UIDs the server reports as vanished.
     */
    private void syncWithCondstore(CCJavaMailFolder folder, long modseq, FetchProfile fp, CCIMAPFetchMessagesBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        enqueueSyncStep(folder.getFullName(), false, () -> {
            CCLog.d(TAG, "[" + folder.getFullName() + "] Start: " + traceData);
            if (this.store != null) {
                try {
                    // QRESYNC needs both capabilities plus the folder's UIDVALIDITY and the last
                    // modseq; with CONDSTORE alone only plain CONDSTORE is enabled. With neither,
                    // the step fails with "CONDSTORE not supported".
                    ResyncData resyncData = null;

                    // Ensure both Condstore and QResync is available
                    if (this.ccSession.get().supportsCondstore() && this.ccSession.get().supportsQResync()) {
                        /*
                         * This connection supports QRESYNC and has
                         * been enabled.  Perform a QRESYNC FAST resync.
                         */
                        resyncData = new ResyncData(folder.getUIDValidity(), modseq);
                    } else if (this.ccSession.get().supportsCondstore()) {
                        resyncData = ResyncData.CONDSTORE;
                    }

                    if (resyncData == null) {
                        Exception error = new Exception("CONDSTORE not supported");
                        block.call(error, null, null);
                        return;
                    }

                    // JavaMail throws IllegalStateException when closing a folder that is already
                    // closed, which is harmless before the reopen.
                    try {
                        folder.close();
                    } catch (java.lang.IllegalStateException e) {
                        // Ignored
                    }

                    // The events list is only populated by a QRESYNC reopen; it carries the
                    // VANISHED responses read below.
                    java.util.List<MailEvent> mailEvents = folder.open(Folder.READ_WRITE, resyncData);

                    // UID 1 through -1 (JavaMail's LASTUID) covers the whole folder, filtered by
                    // the server to messages changed since modseq.
                    Message[] messages = folder.getMessagesByUIDChangedSince(1, -1, modseq);
                    messages = cleanArray(messages);

                    folder.fetch(messages, fp);

                    // Messages still present but flagged deleted count as removed alongside the
                    // vanished ones.
                    CCUidSet deletedUids = CCUidSet.newSet();
                    for (Message msg : messages) {
                        if (msg.getFlags().contains(Flags.Flag.DELETED)) {
                            long msgUid = folder.getUID(msg);
                            deletedUids.addIndex(msgUid);
                        }
                    }

                    // When Qresync is enabled detect vanished data && prepare Index set.
                    if (mailEvents != null) {
                        // Only MessageVanishedEvent entries matter; their UIDs were expunged on
                        // the server since modseq.
                        for (MailEvent event : mailEvents) {
                            if (event instanceof MessageVanishedEvent) {
                                MessageVanishedEvent vevent = (MessageVanishedEvent) event;
                                long[] vuids = vevent.getUIDs();
                                for (long uid : vuids) {
                                    deletedUids.addIndex(uid);
                                }
                            }
                        }
                    }
                    CCLog.d(TAG, "[" + folder.getFullName() + "] End: " + traceData);

                    block.call(null, messages, deletedUids);
                } catch (Exception e) {
                    handleException(e);
                    CCLog.d(TAG, "[" + folder.getFullName() + "] End: " + traceData);
                    block.call(e, null, null);
                }
                // Frees on both the success and the error path, ending the busy period that
                // getCachedFolder started one step earlier.
                folder.free();
            } else {
                Exception error = new StoreNotFoundException();
                block.call(error, null, null);
            }
        });
    }

    /**
     * Fetches the lightweight flag-sync profile for the given UIDs through the shared fetch path.
     */
    private void syncWithUids(IMAPFolder folder, CCUidSet uids, boolean identifiers, boolean listUnsubscribe, boolean tracking, CCIMAPFetchMessagesAndUIDsBlock block) {
        //Imap fetch command
        FetchProfile fp = profileForFlagSync( identifiers, listUnsubscribe, tracking);

        //Fetch Code
        fetch(folder, uids != null ? uids.asArray() : null, fp, block);
    }

    /**
     * Adds Gmail labels to the UIDs through a raw protocol command. Like most public operations
     * here, it queues a job that checks the store, gets the cached folder, runs the command and
     * frees the folder. The block's result comes from CCIMAPProtocol.addLabels inside doCommand;
     * only exceptions thrown around it are reported here.
     */
    public void addLabel(String path, CCUidSet uids, ArrayList<String> labels, CCIMAPSetLabelsCompletionBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, false);
                return;
            }

            // Already on the queue thread, so getCachedFolder normally calls back before
            // returning. Only its fallback to getFolder answers later, from a new job.
            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError, false);
                    return;
                }

                try {
                    // doCommand runs the lambda on the folder's own protocol connection, after
                    // JavaMail has selected it.
                    folder.doCommand(protocol -> {
                        CCIMAPProtocol.addLabels(protocol, labels, uids, block);
                        return null;
                    });
                } catch (Exception e) {
                    handleException(e);
                    CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                    block.call(e, false);
                }
                folder.free();
            });
        });
    }

    /**
     * The block receives the new message's UID, or 0 when the server returns no APPENDUID for it.
     */
    public void appendMessage(String path, Message message, AppendMessageBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, 0);
            } else {
                getCachedFolder(path, (excError, folder) -> {
                    if (excError != null) {
                        handleException(excError);
                        CCLog.d(TAG, "[" + path + "] End: " + traceData);
                        block.call(excError, 0);
                    } else {
                        try {
                            IMAPFolder imapFolder = folder.getFolder();
                            // The array has one entry per appended message, so index 0 belongs to
                            // the single message sent here; that entry is null when the server
                            // gives no UID.
                            AppendUID[] uids = imapFolder.appendUIDMessages(new Message[]{message});
                            AppendUID uid = uids[0];

                            // 0 here means the append may have succeeded but its UID is unknown.
                            long uidSaved = uid != null ? uid.uid : 0;
                            block.call(null, uidSaved);
                            CCLog.d(TAG, "[" + path + "] End: " + traceData);
                        } catch (Exception e) {
                            handleException(e);
                            CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                            block.call(e, 0);
                        }

                        folder.free();
                    }
                });
            }
        });
    }

    /**
     * Variant that sets flags on the message before appending. Failures and missing UIDs are
     * reported as -1, unlike the 0 used by appendMessage.
     */
    public void appendMessageWithFolder(String path, MimeMessage message, Flags flags, CCIMAPMessageAppendBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, -1);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    block.call(excError, -1);
                } else {
                    try {
                        // Flags set on the message object are sent with the APPEND, so the stored
                        // copy already has them.
                        message.setFlags(flags, true);

                        message.getContentID();
                        AppendUID[] uids = folder.appendUIDMessages(new Message[]{message});
                        AppendUID uid;
                        // A null or empty result, or a null first entry, is reported as an error
                        // rather than as UID 0.
                        if (uids != null && uids.length != 0 && (uid = uids[0]) != null) {
                            block.call(null, uid.uid);
                        } else {
                            block.call(new Exception("Failed To append Message"), -1);
                        }

                        CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e, -1);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Enhanced batch copy that returns a mapping of source UIDs to destination UIDs.
     * Processes the UIDs in batches of 50.
     *
     * @param source      The source folder
     * @param destination The destination folder
     * @param uids        Array of UIDs to copy
     * @return Map of source UID to corresponding destination UID
     * @throws MessagingException If any IMAP operation fails
     */
    public Map<Long, Long> batchCopyWithMapping(IMAPFolder source, IMAPFolder destination, long[] uids) throws MessagingException {
        // Runs on the caller's thread, not the queue. An empty array returns an empty map without
        // touching the server.
        if (uids.length == 0) {
            return new HashMap<>();
        }

        Map<Long, Long> sourceToDestMapping = new ConcurrentHashMap<>();

        // Process in batches of 50
        for (int i = 0; i < uids.length; i += 50) {
            // Batches are 50 UIDs at most; 120 UIDs run as slices 0 to 50, 50 to 100 and 100 to
            // 120. If a batch throws, the earlier batches are already copied and their mapping is
            // lost with the exception.
            int end = Math.min(i + 50, uids.length);
            long[] batch = Arrays.copyOfRange(uids, i, end);

            Map<Long, Long> batchResult = copyBatchWithMapping(source, destination, batch);
            sourceToDestMapping.putAll(batchResult);

        }

        return sourceToDestMapping;
    }


    /**
     * Queued connection test; the block receives connectStore's result.
     */
    public void check(CCIMAPCompletionBlock block) {
        queue.executeAsync(() -> {
            connectStore(block);
        });
    }

    /**
     * Returns a new array without null entries, order kept; null input gives an empty array.
     */
    public Message[] cleanArray(Message[] messages) {
        Message[] cleanedMessages;
        ArrayList<Message> validMessages = new ArrayList<>();
        if (messages == null) {
            return new Message[0];
        } else {
            for (Message message : messages) {
                if (message != null) {
                    validMessages.add(message);
                }
            }

            cleanedMessages = validMessages.toArray(new Message[0]);
        }
        return cleanedMessages;
    }

    /**
     * Same as the queued disconnect(block), with the error passed straight through.
     */
    public void closeStore(CloseStoreBlock block) {
        disconnect((excError) -> {
            block.call(excError);
        });
    }

    /**
     * Queued form of connectIfNeeded for callers outside the queue.
     */
    public void connectAsync() {
        queue.executeAsync(this::connectIfNeeded);
    }

    /**
     * Steps run in a fixed order: a pending rebuild from disconnect(block), then a connect if the
     * connection is not trusted, then a folder listing once connected. It touches store directly,
     * so it is meant for queue jobs; most operations call it first.
     */
    public void connectIfNeeded() {
        if (needsRefresh) {
            needsRefresh = false;
            refresh();
        }
        // connectStore renews lastConnected on success, so the check below tells whether the
        // connect worked.
        if (!isAlive()) {
            CCLog.d(TAG, "[" + this.properties.getImapUser() + "] Connecting store");
            connectStore();
        }

        // if we really did connect
        if (isAlive()) {
            // listIfNeeded does nothing while foldersMap is non-empty, so this lists only after a
            // refresh or a first connect.
            listIfNeeded();
        } else {
            CCLog.d(TAG, "[" + this.properties.getImapUser() + "] Failed to connect");
        }
    }

    /**
     * Errors go to handleException. connectStore has already called disconnect on failure, and a
     * MessagingException here disconnects again.
     */
    public void connectStore() {
        connectStore((error) -> {
            if (error != null) {
                handleException(error);
            }
        });
    }

    /**
     * Credentials come from the session's own copy of the properties, taken at the last refresh,
     * so update affects them only after its refresh job runs. A port that is not numeric throws
     * NumberFormatException before the try below, so it reaches the caller instead of the block.
     */
    public void connectStore(CCIMAPCompletionBlock block) {
        CCProperties properties = (CCProperties) this.session.getProperties();

        String host = properties.getImapHost();
        int port = Integer.parseInt(properties.getImapPort());
        String username = properties.getImapUser();
        String password = properties.getImapPassword();

        // Missing host, user or password is reported as StoreNotFoundException after closing the
        // store.
        if (this.store == null || host == null || username == null || password == null) {
            disconnect();
            block.call(new StoreNotFoundException());
            return;
        }


        try {
            // An already connected store only has its timestamp renewed; this is how a live
            // connection is trusted for another kConnectionTrustedForSeconds without reconnecting.
            if (!this.store.isConnected()) {
                this.store.connect(host, port, username, password);
                CCLog.v(TAG, "[" + username + "][" + sessionName + "] Connected to store");
            }
            //connected
            this.lastConnected = CCTime.kSystemTime();
            block.call(null);
        } catch (Exception e) {
            // A TLS handshake failure marks the certificate invalid and asks the account session
            // for permission to connect insecurely. Every failure then closes the store and passes
            // the exception to the block.
            if (e instanceof MessagingException &&
                    ((MessagingException) e).getCause() instanceof SSLHandshakeException) {

                isCertificateValid = false;

                //notify user to provide permission for insecure connection
                if (ccSession.get() != null) {
                    ccSession.get().askInsecurePermission();
                }
            }
            disconnect();
            block.call(e);
        }
    }

    /**
     * Copies or moves messages with moveMessagesUsingCopy, using deleteFlag to choose its path,
     * and reports the source-to-destination UID map. Both folder wrappers are freed at the end
     * whatever the outcome.
     */
    public void copyMessagesOperationWithFolder(CCFolder sourceFolder, CCUidSet uidSet, CCFolder destinationFolder, boolean deleteFlag, CopyFolderBlock block) {

        queue.executeAsync(() -> {
            String sourcePath = sourceFolder.path();
            String destinationPath = destinationFolder.path();

            // Paths are read inside the job, so they reflect the folders' state when the job runs
            // rather than when it was queued.
            if (sourcePath == null || destinationPath == null || this.store == null) {
                Exception error = new Exception("folder path not found");
                block.call(error, null);
                return;
            }

            // The source is opened and the destination is fetched unopened, since copying into a
            // folder needs only its name.
            getCachedFolders(sourcePath, destinationPath, (error, sourceFetched, destinationFetched) -> {
                if (error != null) {
                    handleException(error);
                    block.call(error, null);
                } else if (sourceFetched == null || destinationFetched == null ||
                        sourceFetched.getFolder() == null || destinationFetched.getFolder() == null){
                    error = new Exception("folder are not imap folders");
                    block.call(error, null);
                } else {
                    IMAPFolder src = sourceFetched.getFolder();
                    IMAPFolder dest = destinationFetched.getFolder();
                    if (src == null || dest == null || this.store == null) {
                        Exception storeError = new StoreNotFoundException();
                        block.call(storeError, null);
                    } else {
                        // Check and establish connection
                        connectIfNeeded();

                        try {
                            // The source may have been handed out closed when the open-folder
                            // limit was reached; copy and expunge need it open.
                            ensureFolderOpenForOperation(sourceFetched);
                            // The cast holds because moveMessagesUsingCopy builds a
                            // ConcurrentHashMap.
                            ConcurrentHashMap<Long, Long> sourceToDestMap = (ConcurrentHashMap<Long, Long>) moveMessagesUsingCopy(src, dest, uidSet, deleteFlag);
                            block.call(null, sourceToDestMap);
                        } catch (Exception e) {
                            handleException(e);
                            block.call(e, null);
                        }
                    }

                }
                if (sourceFetched != null) {
                    sourceFetched.free();
                }
                if (destinationFetched != null) {
                    destinationFetched.free();
                }
            });
        });
    }

    /**
     * Creates a folder that can hold both messages and subfolders and subscribes to it. An
     * existing folder, or a create call that returns false, is reported as "Folder already
     * Exists".
     */
    public void createFolder(String path, CreateFolderBlock block) {
        this.queue.executeAsync(() -> {
            if (this.store == null) {
                block.call(new StoreNotFoundException());
                return;
            }
            connectIfNeeded();
            try {
                Folder folder = this.store.getFolder(path);
                // The checks short-circuit in order, so create is attempted only for a folder that
                // does not exist yet.
                if (folder != null && !folder.exists() && folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS)) {
                    folder.setSubscribed(true);
                    CCLog.d(TAG, "[" + sessionName + "] createFolder: Successful");
                    block.call(null);
                } else {
                    CCLog.d(TAG, "[" + sessionName + "] createFolder: Failed as " + folder + " with path " + path + " already Exists.");
                    block.call(new Exception("Folder already Exists"));
                }
            } catch (Exception excError) {
                handleException(excError);
                block.call(excError);
            }
        });
    }

    /**
     * Deletes the folder and everything below it on the server. A JavaMail handle for the path is
     * looked up fresh rather than taken from foldersMap.
     */
    public void deleteFolder(CCFolder folder, CCIMAPCompletionBlock block) {

        this.queue.executeAsync(() -> {
            if (this.store == null) {
                block.call(new StoreNotFoundException());
                return;
            }
            connectIfNeeded();
            try {
                Folder folderJavaMail = this.store.getFolder(folder.path());
                // JavaMail refuses to delete an open folder, so it is closed first.
                if (folderJavaMail.isOpen()) {
                    folderJavaMail.close();
                }
                folderJavaMail.delete(true);
                block.call(null);
            } catch (Exception excError) {
                handleException(excError);
                block.call(excError);
            }
        });
    }

    /**
     * Marks the messages deleted without expunging them; expungeOperation removes them from the
     * server.
     */
    public void deleteMessage(String path, CCUidSet uidSet, CCIMAPMessageDeleteBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    block.call(excError);
                } else {
                    try {
                        // Every UID is turned into a message object; UIDs that no longer exist
                        // come back as null entries.
                        long uids[] = uidSet.asArray();
                        Message messages[] = folder.getMessagesByUID(uids);
                        if (messages != null) {
                            for (Message m : messages) {
                                m.setFlag(Flags.Flag.DELETED, true);
                            }
                            block.call(null);
                        } else {
                            block.call(new Exception("Message not found for uids"));
                            return;
                        }
                        CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Drops the main store so nothing reuses it, and sets needsRefresh so the next connectIfNeeded
     * builds a new one. Until then, operations see a null store and report StoreNotFoundException.
     * The block is called before the background close finishes.
     */
    public void disconnect(DisconnectCompletionBlock block) {
        this.queue.executeAsync(() -> {
            if (this.store == null) {
                block.call(new StoreNotFoundException());
                return;
            }

            // The reference keeps the old store for the background close after the field is
            // cleared.
            AtomicReference<Store> oldStore = new AtomicReference<>(this.store);
            this.store.removeConnectionListener(connectionListener);
            this.store = null;
            // connectIfNeeded checks this flag before connecting; without it the null store would
            // never be rebuilt by that path.
            this.needsRefresh = true;
            this.lastConnected = 0;

            // Logout runs on the shared pool so the queue is not blocked by a slow server.
            cachedExecutor().execute(() ->{
                try {
                    double time = CCTime.kSystemTime();
                    CCLog.e(TAG, "Closing connection");
                    if (oldStore.get() != null) {
                        oldStore.get().close();
                    }
                    time = CCTime.kSystemTime() - time;
                    CCLog.e(TAG, "Closed connection: " + time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Reports success as soon as the store is detached; close errors are only printed.
            block.call(null);

        });
    }

    /**
     * Rebuilds the store ahead of all queued work without reconnecting, so the old connection is
     * closed and later jobs connect anew. Calls made while one is pending return immediately.
     */
    public void disconnectAsync() {
        if (isDisconnecting.get()) {
            return;
        }

        isDisconnecting.set(true);

        // executeAsyncFirst puts the rebuild ahead of jobs already waiting on queue.
        queue.executeAsyncFirst(() -> {
            refresh();
            isDisconnecting.set(false);
        });
    }

    /**
     * Disconnects the idle store by closing the connection and setting the store to null.
     * This method should be called when the idle connection needs to be terminated.
     */
    public void disconnectIdle() {
        // Nothing to close when no idle store exists, and idleNeedsRefresh stays unchanged.
        if (idleStore == null) {
            return;
        }

        AtomicReference<Store> oldIdleStore = new AtomicReference<>(this.idleStore);
        this.idleStore = null;
        // The next startIdleHelper sees the flag and rebuilds the idle session and store before
        // connecting.
        this.idleNeedsRefresh = true;

        cachedExecutor().execute(() -> {
            try {
                double time = CCTime.kSystemTime();
                CCLog.e(TAG, "[Idle] Closing connection");
                oldIdleStore.get().close();
                time = CCTime.kSystemTime() - time;
                CCLog.e(TAG, "[Idle] Closed connection: " + time);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Permanently removes messages flagged deleted in the folder.
     */
    public void expungeOperation(String path, CCIMAPExpungeBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);

        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);
            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    block.call(excError);
                } else {
                    try {
                        // A folder that could not be opened is skipped, and the block still
                        // reports success without anything having been expunged.
                        if (folder.isOpen()) {
                            folder.expunge();
                        }
                        block.call(null);
                        CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Lists every UID in the folder. It is queued as user-triggered, so enqueueSyncStep uses the
     * lazy variants.
     */
    public void fetchAllUids(String path, CCIMAPFetchUidsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        enqueueSyncStep(path, true, () -> {
            double time = CCTime.kSystemTime();
            CCLog.d(TAG, "[" + path + "][" + this.username + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                    block.call(excError, null);
                } else {
                    try {
                        IMAPFolder imapFolder = folder.getFolder();
                        AtomicReference<CCUidSet> result = new AtomicReference<>();
                        AtomicReference<Exception> syncError = new AtomicReference<>();

                        // The SELECT is sent explicitly on the protocol before the UID request.
                        // The protocol helper reports through a callback, whose result and error
                        // are kept in references and read after doCommand returns.
                        imapFolder.doCommand(protocol -> {
                            protocol.select(folder.getFullName());
                            CCIMAPFetchUidsBlock uidSetBlock = (error, uidSet) -> {
                                if (error != null) {
                                    syncError.set(error);
                                } else {
                                    result.set(uidSet);
                                }
                            };

                            if (this.ccSession.get().isiCloud() ) {
                                CCIMAPProtocol.getAllUidsForICloud(protocol, uidSetBlock);
                            } else {
                                CCIMAPProtocol.getAllUids(protocol, uidSetBlock);
                            }

                            return null;
                        });
                        // Rethrowing here sends a protocol error through the same catch, and so
                        // through handleException, as an exception from doCommand.
                        if (syncError.get() != null) {
                            throw syncError.get();
                        }

                        CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData + ", Took: " + (CCTime.kSystemTime() - time));

                        block.call(null, result.get());
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                        block.call(e, null);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Downloads one attachment part by content ID and part number. The block is handed to
     * CCIMAPProtocol.fetchAttachment, which delivers the data; this method reports only exceptions
     * raised around that call.
     */
    public void fetchAttachment(String path, long uid, String contentId, String partNumber, CCIMAPFetchDataBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        queue.executeAsync(() -> {

            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                block.call(new StoreNotFoundException(), null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    block.call(excError, null);
                } else {
                    try {
                        IMAPFolder imapFolder = folder.getFolder();
                        // The protocol call addresses the message by sequence number, so the UID
                        // is first resolved to a message object.
                        Message message = imapFolder.getMessageByUID(uid);

                        imapFolder.doCommand(protocol -> {
                            CCIMAPProtocol.fetchAttachment(protocol, message.getMessageNumber(), contentId, partNumber, block);
                            CCLog.d(TAG, "[" + path + "] End: " + traceData);
                            return null;
                        });
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e, null);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Two-stage step: this job gets the folder and builds a profile of UID, flags, envelope and
     * optional Gmail identifiers, then queues syncWithCondstore, which does the resync and frees
     * the folder. The End line logged here marks only the handoff, not completion.
     */
    public void fetchCondstoreUidsWithFolder(String path, long modseq, boolean identifiers, CCIMAPFetchMessagesBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        enqueueSyncStep(path, false, () -> {
            CCLog.d(TAG, "[" + path + "][" + this.username + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                    block.call(excError, null, null);
                } else {
                    //Prepare Imap fetch command
                    FetchProfile fp = new FetchProfile();
                    // The folder is not freed in this step; it stays busy until syncWithCondstore
                    // finishes.
                    fp.add(UIDFolder.FetchProfileItem.UID);
                    fp.add(FetchProfile.Item.FLAGS);
                    fp.add(IMAPFolder.FetchProfileItem.ENVELOPE); // we need Envelopes

                    if (identifiers) {
                        fp.add(FetchProfileItem.MSGID);
                        fp.add(FetchProfileItem.THRID);
                        fp.add(FetchProfileItem.LABELS);
                    }

                    CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData);
                    // The resync is queued again through enqueueSyncStep, so other jobs can run
                    // between these two steps.
                    syncWithCondstore(folder, modseq, fp, block);
                }
            });
        });
    }

    /**
     * Queued through enqueueSyncStep as a background step, so a folder with a waiting user gets
     * the priority lane.
     */
    public void fetchFullWithUids(String path, CCUidSet uids, CCIMAPFetchMessagesAndUIDsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        enqueueSyncStep(path, false, () -> {
            double time = CCTime.kSystemTime();

            CCLog.d(TAG, "[" + path + "] Start: " + traceData);
            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null, null, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                    block.call(excError, null, null, null);
                } else {
                    // The block is called inside the private fetch before the folder is freed.
                    fetchFullWithUids(folder.getFolder(), uids, block);
                    folder.free();

                    CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData + ", Took: " + (CCTime.kSystemTime() - time));
                }
            });
        });
    }

    /**
     * Downloads the message's content and walks its parts to find the attachment. A part matches
     * when its decoded file name equals the requested one and, when both the computed key and
     * filePath are present, that key equals filePath. The first match is returned; content that is
     * not multipart fails the cast and is reported as an error.
     */
    public void fetchMessageAttachment(String path, long uid, String fileName, String filePath, String partNumber, CCIMAPMessageAttachmentCompletionBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    block.call(excError, null);
                } else {
                    try {
                        IMAPFolder imapFolder = folder.getFolder();
                        Message m = imapFolder.getMessageByUID(uid);
                        // getContent downloads and parses the whole message on the queue thread,
                        // which can be slow for large mails.
                        Multipart multi = (Multipart) m.getContent();

                        String requiredFileName = CCMimeHelper.handleFilenameEncoding(fileName);
                        // An exception while checking one part is handled and that part counts as
                        // no match, so the search continues.
                        ArrayList<Part> parts = CCMimeHelper.getParts(multi, object -> {
                            if (!(object instanceof MimeBodyPart)) {
                                return false;
                            }
                            MimeBodyPart part = (MimeBodyPart) object;
                            try {
                                String filePathSHA1 = CCAttachment.keyForFilename(fileName, CCMimeHelper.getUniqueId(part), partNumber);
                                String returnedFileName = CCMimeHelper.handleFilenameEncoding(part.getFileName());
                                // Names on both sides pass through the same encoding helper, so an
                                // encoded header can match a plain requested name.
                                if (returnedFileName != null && returnedFileName.equals(requiredFileName)) {
                                    if (filePathSHA1 != null && filePath != null) {
                                        return (filePathSHA1.equals(filePath));
                                    } else {
                                        return true;
                                    }
                                } else {
                                    return false;
                                }
                            } catch (Exception e) {
                                handleException(e);
                            }
                            return false;
                        });

                        // Several parts can match; only the first one found is returned.
                        if (!parts.isEmpty()) {
                            block.call(null, (MimeBodyPart) parts.get(0));
                        } else {
                            block.call(new Exception("Attachments not found!"), null);
                        }
                        CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e, null);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Returns the message object for a UID wrapped in a list; its content is loaded later, when
     * the caller reads it.
     */
    public void fetchMessageData(String path, long uid, CCIMAPMessageDataBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    block.call(excError, null);
                } else {
                    try {
                        if (folder != null && folder.getFolder() != null) {
                            // The null check above covers a wrapper whose JavaMail folder is
                            // missing, which is reported as an error.
                            Message message = folder.getMessageByUID(uid);
                            ArrayList<Message> messageArrayList = CCNullSafety.newList(message);
                            block.call(null, messageArrayList);

                            CCLog.d(TAG, "[" + path + "] End: " + traceData);
                        } else {
                            Exception error = new Exception(TAG + " folder not instance of UIDFolder");
                            block.call(error, null);
                            CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        }
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e, null);
                    }

                    if (folder != null) {
                        folder.free();
                    }
                }
            });
        });
    }

    /**
     * Searches the folder for messages by Message-ID and returns their UIDs; invertMatch is passed
     * straight to CCIMAPProtocol.searchByMessageId.
     */
    public void fetchMessagesForMid(String path, String mid, boolean invertMatch, CCIMAPFetchUidsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            double time = CCTime.kSystemTime();
            CCLog.d(TAG, "[" + path + "][" + this.username + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                    block.call(excError, null);
                } else {

                    IMAPFolder imapFolder = folder.getFolder();
                    AtomicReference<CCUidSet> result = new AtomicReference<>();
                    AtomicReference<Exception> syncError = new AtomicReference<>();

                    try {
                        imapFolder.doCommand(protocol -> {
                            protocol.select(folder.getFullName());
                            CCIMAPFetchUidsBlock uidSetBlock = (error, uidSet) -> {
                                if (error != null) {
                                    syncError.set(error);
                                } else {
                                    result.set(uidSet);
                                }
                            };
                            // The search reports through the callback before returning, and its
                            // error or UID set is checked after doCommand.
                            CCIMAPProtocol.searchByMessageId(protocol, mid, invertMatch, uidSetBlock);

                            return null;
                        });

                        if (syncError.get() != null) {
                            throw syncError.get();
                        }

                        CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData + ", Took: " + (CCTime.kSystemTime() - time));
                        block.call(null, result.get());
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                        block.call(e, null);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Same search with invertMatch false.
     */
    public void fetchMessagesforMid(String path, String mid, CCIMAPFetchUidsBlock block) {
        fetchMessagesForMid(path, mid, false, block);
    }

    /**
     * Uses the plain queue call, not enqueueSyncStep, so it never takes the priority lane.
     */
    public void fetchWithUids(String path, CCUidSet uids, boolean identifiers, boolean downloadMessage, boolean tracking, CCIMAPFetchMessagesAndUIDsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            double time = CCTime.kSystemTime();
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null, null, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                    block.call(excError, null, null, null);
                } else {
                    fetchWithUids(folder.getFolder(), uids, identifiers, downloadMessage, tracking, block);
                    folder.free();

                    CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData + ", Took: " + (CCTime.kSystemTime() - time) + ", Uids: " + String.valueOf(uids));
                }
            });
        });
    }

    /**
     * Lists again when the cache is empty or the last full listing is at least 5 seconds old;
     * otherwise it answers from foldersMap. lastList is set only by listIfNeeded, so once 5
     * seconds have passed after that listing, each call goes to the server. The cached branch runs
     * on the caller's thread; the relisting branch runs through queued jobs.
     */
    public void getAllFolders(CCIMAPFetchFoldersBlock block) {
        // The 5 here is seconds, the same unit as CCTime.kSystemTime.
        if (this.foldersMap.isEmpty() || CCTime.kSystemTime() - this.lastList >= 5) {
            getRootFolder((error, data) -> {
                if (error != null) {
                    handleException(error);
                    ArrayList<Folder> folders = new ArrayList<>();
                    block.call(error, folders);
                } else {
                    if (data != null) {
                        // Clearing the cached LIST response makes listHelper issue a fresh LIST
                        // instead of reusing stale data.
                        this.listInfos = null;
                        getFolders(data, block);
                    } else {
                        Exception folderNotFound = new Exception("Folders not found");
                        block.call(folderNotFound, new ArrayList<Folder>());
                    }
                }
            });
        } else {
            // The map also holds wrappers added by getCachedFolder for single paths, so this can
            // include folders found outside a full listing.
            ArrayList<Folder> folders = new ArrayList<Folder>();
            for (Object obj : this.foldersMap.values()) {
                if (obj instanceof CCJavaMailFolder) {
                    CCJavaMailFolder folder = (CCJavaMailFolder) obj;
                    folders.add(folder.getFolder());
                }
            }
            block.call(null, folders);
        }
    }

    /**
     * Returns the cached wrapper for a path, creating and caching one if needed. It runs
     * synchronously in the calling queue job: it connects if needed, opens or reopens the folder,
     * marks it busy and calls the block. The caller must free the folder when done, or
     * releaseUnusedFolders keeps it open.
     */
    public void getCachedFolder(String path, FetchFolderBlock block) {

        if (this.store != null) {
            connectIfNeeded();
            double time = CCTime.kSystemTime();
            // A cached wrapper still goes through reselectIfNeeded, which may reopen it or leave
            // it closed at the open-folder limit.
            if (this.foldersMap.get(path) != null) {
                CCJavaMailFolder mFolder = (CCJavaMailFolder) foldersMap.get(path);

                try {
                    reselectIfNeeded(mFolder, path);
                } catch (Exception e) {
                    handleException(e);
                    block.call(e, null);
                    return;
                }

                time = CCTime.kSystemTime() - time;
                CCLog.d(TAG, "[" + path + "][" + this.username + "] Get folder took: " + time);
                // busy() marks the folder in use so releaseUnusedFolders will not close it while
                // the block works.
                mFolder.busy();
                block.call(null, mFolder);
            } else {
                try {
                    // On this path the wrapper is cached only after reselectIfNeeded succeeds, so
                    // a failed open leaves no entry behind.
                    Folder folder = this.store.getFolder(path);
                    CCJavaMailFolder mFolder = new CCJavaMailFolder(folder, ccSession.get().username(), this.sessionName, folderQueue);

                    reselectIfNeeded(mFolder, path);

                    this.foldersMap.put(path, mFolder);
                    time = CCTime.kSystemTime() - time;

                    CCLog.d(TAG, "[" + path + "][" + this.username + "] Get folder took: " + time);
                    mFolder.busy();
                    block.call(null, mFolder);

                } catch (Exception e) {
                    handleException(e);
                    // The retry through getFolder is queued, so the block is then called from a
                    // later job rather than before this method returns.
                    getFolder(path, block);
                }
            }
        } else if (store == null) {
            block.call(new StoreNotFoundException(), null);
        } else {
            block.call(new CCIMAPDisconnectedException(), null);
        }
    }

    // Looks up a cached folder like getCachedFolder, but without opening it
    public void getCachedFolderWithoutOpening(String path, FetchFolderBlock block)  {

        // Unlike getCachedFolder it does not call reselectIfNeeded, so the folder is neither
        // opened nor counted against kMaxOpenFolders. It is still marked busy and must be freed.
        if (this.store == null) {
            block.call(new StoreNotFoundException(), null);
            return;
        }

        connectIfNeeded();

        double time = CCTime.kSystemTime();
        try {
            // Missing paths get a new wrapper that is cached at once, even though it was never
            // opened.
            CCJavaMailFolder folder = (CCJavaMailFolder) this.foldersMap.get(path);
            if (folder == null) {
                Folder javaMailFolder = this.store.getFolder(path);
                folder = new CCJavaMailFolder(javaMailFolder, ccSession.get().username(), this.sessionName, folderQueue);
                CCNullSafety.putMap(this.foldersMap, path, folder);
            }

            time = CCTime.kSystemTime() - time;

            CCLog.d(TAG, "[" + path + "][" + this.username + "] Get folder (unopened) took: " + time);
            folder.busy();
            block.call(null, folder);
        } catch (Exception e) {
            handleException(e);
            block.call(e, null);
        }
    }

    /**
     * Gets the destination unopened first, then the source opened, only if the destination
     * succeeded. Both calls normally answer synchronously. If either folder is still missing
     * afterwards, the block gets StoreNotFoundException and any folder obtained is freed; on
     * success the caller owns both and must free them.
     */
    public void getCachedFolders(String sourceUniqueID, String destinationUniqueID, GetCachedFoldersBlock block) {
        AtomicReference<CCJavaMailFolder> sourceFolderData = new AtomicReference<>();
        AtomicReference<CCJavaMailFolder> destinationFolderData = new AtomicReference<>();
        AtomicReference<Exception> exceptionError = new AtomicReference<>();

        // Either path missing fails at once, before any folder is marked busy.
        if (sourceUniqueID == null || destinationUniqueID == null || this.store == null) {
            block.call(new StoreNotFoundException(), null, null);
            return;
        }

        //source and destination both should be cached
        getCachedFolderWithoutOpening(destinationUniqueID, (error, folder) -> {
            // The destination only needs to exist as a target, so it is not opened.
            if (error == null) {
                destinationFolderData.set(folder);
            } else {
                exceptionError.set(error);
            }
        });

        // The source is skipped after a destination error, so only one folder can need releasing.
        if (exceptionError.get() == null) {
            getCachedFolder(sourceUniqueID, (error, folder) -> {
                if (error == null) {
                    sourceFolderData.set(folder);
                } else {
                    exceptionError.set(error);
                }
            });
        }

        // Catches the case where a callback never ran, for example when getCachedFolder fell back
        // to its queued getFolder retry.
        if (exceptionError.get() == null && (sourceFolderData.get() == null || destinationFolderData.get() == null)) {
            exceptionError.set(new StoreNotFoundException());
        }

        // Releasing both before reporting keeps an error path from leaving a folder marked busy.
        if (exceptionError.get() != null) {
            releaseFolder(sourceFolderData.get());
            releaseFolder(destinationFolderData.get());
            block.call(exceptionError.get(), null, null);
        } else {
            block.call(null, sourceFolderData.get(), destinationFolderData.get());
        }
    }

    /**
     * Returns UIDs of flagged messages through CCIMAPProtocol.getFlaggedUids, with the same
     * select-then-collect pattern as fetchAllUids.
     */
    public void getFlaggedMessage(String path, CCIMAPFetchUidsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            double time = CCTime.kSystemTime();
            CCLog.d(TAG, "[" + path + "][" + this.username + "] Start: " + traceData);
            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError, null);
                } else {
                    try {
                        IMAPFolder imapFolder = folder.getFolder();
                        AtomicReference<CCUidSet> result = new AtomicReference<>();
                        AtomicReference<Exception> syncError = new AtomicReference<>();

                        imapFolder.doCommand(protocol -> {
                            protocol.select(folder.getFullName());
                            CCIMAPFetchUidsBlock uidSetBlock = (error, uidSet) -> {
                                if (error != null) {
                                    syncError.set(error);
                                } else {
                                    result.set(uidSet);
                                }
                            };
                            CCIMAPProtocol.getFlaggedUids(protocol, uidSetBlock);
                            return null;
                        });

                        if (syncError.get() != null) {
                            throw syncError.get();
                        }

                        CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData + ", Took: " + (CCTime.kSystemTime() - time));
                        block.call(null, result.get());
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                        block.call(e, null);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Queued version of the folder lookup, also used as the retry when getCachedFolder fails to
     * create a folder. Unlike getCachedFolder, a new wrapper is cached before reselectIfNeeded, so
     * a failed open still leaves it in foldersMap.
     */
    public void getFolder(String path, FetchFolderBlock block) {
        this.queue.executeAsync(() -> {
            if (this.store == null) {
                block.call(new StoreNotFoundException(), null);
                return;
            }

            connectIfNeeded();
            try {
                // The map lookup happens inside the job, so a wrapper cached between queueing and
                // running is reused.
                if (this.foldersMap.get(path) == null) {
                    Folder folder = this.store.getFolder(path);
                    CCJavaMailFolder mFolder = new CCJavaMailFolder(folder, ccSession.get().username(), this.sessionName, folderQueue);

                    // CCNullSafety.putMap is used for the insert here rather than a direct put.
                    CCNullSafety.putMap(this.foldersMap, path, mFolder);
                    reselectIfNeeded(mFolder, path);
                    mFolder.busy();
                    block.call(null, mFolder);

                } else {
                    CCJavaMailFolder mFolder = (CCJavaMailFolder) this.foldersMap.get(path);
                    reselectIfNeeded(mFolder, path);
                    mFolder.busy();
                    block.call(null, mFolder);
                }
            } catch (Exception excError) {
                handleException(excError);
                block.call(excError, null);
            }
        });
    }

    /**
     * Lists folders under the reference folder and caches a wrapper for each path not yet in
     * foldersMap. Existing wrappers are kept, so their open state survives. Errors return an empty
     * list along with the exception.
     */
    public void getFolders(Folder folderReference, CCIMAPFetchFoldersBlock block) {
        this.queue.executeAsync(() -> {
            if (this.store == null || folderReference == null) {
                block.call(new StoreNotFoundException(), null);
                return;
            }

            connectIfNeeded();
            try {
                Folder[] javaFolders = listHelper(folderReference);
                ArrayList<Folder> folders = new ArrayList<Folder>();
                for (Folder folder : javaFolders) {
                    // Cached wrappers are keyed by full name, the same key getCachedFolder uses
                    // for paths.
                    if (this.foldersMap.get(folder.getFullName()) == null) {
                        CCNullSafety.putMap(this.foldersMap, folder.getFullName(), new CCJavaMailFolder(folder, ccSession.get().username(), this.sessionName, folderQueue));
                    }
                    folders.add(folder);
                }
                block.call(null, folders);
            } catch (Exception e) {
                handleException(e);
                ArrayList<Folder> folders = new ArrayList<Folder>();
                block.call(e, folders);
            }
        });
    }

    /**
     * Returns a message's raw bytes. It first tries a raw fetch through
     * CCIMAPProtocol.fetchMessage and, if that returns nothing, serializes the JavaMail message
     * with CCMimeHelper.getData.
     */
    public void getMessageData(String path, long uid, CCIMAPMessageContentBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    block.call(excError, null);
                } else {
                    try {
                        IMAPFolder imapFolder = folder.getFolder();
                        AtomicReference<byte[]> binary = new AtomicReference<>();
                        AtomicReference<Exception> syncError = new AtomicReference<>();

                        // Exceptions inside the protocol lambda are caught and kept, so doCommand
                        // returns normally and the error is rethrown below.
                        imapFolder.doCommand(protocol -> {
                            try {
                                byte[] thisBinary = CCIMAPProtocol.fetchMessage(protocol, uid);
                                binary.set(thisBinary);
                            } catch (Exception e) {
                                syncError.set(e);
                                e.printStackTrace();
                            }
                            return null;
                        });
                        if (syncError.get() != null) {
                            throw syncError.get();
                        }

                        // A null raw result is not an error; it selects the slower path that
                        // builds bytes from the parsed message.
                        if (binary.get() == null) {
                            Message message = imapFolder.getMessageByUID(uid);
                            byte[] binaryData = CCMimeHelper.getData(message);
                            block.call(null, binaryData);
                        } else {
                            block.call(null, binary.get());
                        }

                        CCLog.d(TAG, "[" + path + "] End: " + traceData);
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e, null);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Returns the live properties object, not a copy.
     */
    public CCProperties getProperties() {
        return this.properties;
    }

    /**
     * Returns null when no properties are set.
     */
    public String getProperty(String key) {
        if (this.properties != null) {
            return this.properties.getProperty(key);
        }
        return null;
    }

    /**
     * Returns the store's default folder, the root that getAllFolders lists from.
     */
    public void getRootFolder(GetRootFolderBlock block) {
        this.queue.executeAsync(() -> {
            if (this.store == null) {
                block.call(new StoreNotFoundException(), null);
                return;
            }

            connectIfNeeded();
            try {
                // The default folder is the namespace root, not a mailbox, so it can be listed but
                // not opened for messages.
                Folder folder = this.store.getDefaultFolder();
                block.call(null, folder);
            } catch (Exception e) {
                handleException(e);
                block.call(e, null);
            }
        });
    }

    /**
     * Main session built by the last refresh; null before the first refresh job runs.
     */
    public Session getSession() {
        return this.session;
    }

    /**
     * Runs an IMAP STATUS on the folder and hands the raw Status to the block. It is queued as a
     * background sync step.
     */
    public void getStatus(String path, CCIMAPFetchStatusBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        enqueueSyncStep(path, false, () -> {
            double time = CCTime.kSystemTime();
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError, null);
                } else {
                    try {
                        // STATUS is sent through the folder's protocol connection; the Status
                        // result is returned from doCommand to this thread.
                        Status data = (Status) folder.doCommand(protocol -> {
                            // HIGHESTMODSEQ is requested only when the server advertised
                            // CONDSTORE, as other servers may reject the item.
                            String[] items = this.supportsCondstore
                                    ? new String[]{"MESSAGES", "RECENT", "UNSEEN", "UIDNEXT", "UIDVALIDITY", "HIGHESTMODSEQ"}
                                    : new String[]{"MESSAGES", "RECENT", "UNSEEN", "UIDNEXT", "UIDVALIDITY"};
                            Status status = protocol.status(folder.getFullName(), items);
                            return status;
                        });

                        block.call(null, data);
                        CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData + ", Took: " + (CCTime.kSystemTime() - time));
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                        block.call(e, null);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Returns UIDs of unseen messages through CCIMAPProtocol.getUnseenUids, with the same
     * select-then-collect pattern as fetchAllUids.
     */
    public void getUnreadMessage(String path, CCIMAPFetchUidsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            double time = CCTime.kSystemTime();
            CCLog.d(TAG, "[" + path + "][" + this.username + "] Start: " + traceData);
            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError, null);
                } else {
                    try {
                        IMAPFolder imapFolder = folder.getFolder();
                        AtomicReference<CCUidSet> result = new AtomicReference<>();
                        AtomicReference<Exception> syncError = new AtomicReference<>();

                        imapFolder.doCommand(protocol -> {
                            protocol.select(folder.getFullName());
                            CCIMAPFetchUidsBlock uidSetBlock = (error, uidSet) -> {
                                if (error != null) {
                                    syncError.set(error);
                                } else {
                                    result.set(uidSet);
                                }
                            };

                            CCIMAPProtocol.getUnseenUids(protocol, uidSetBlock);
                            return null;
                        });

                        if (syncError.get() != null) {
                            throw syncError.get();
                        }

                        CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData + ", Took: " + (CCTime.kSystemTime() - time));
                        block.call(null, result.get());
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "][" + this.username + "] Exc: " + traceData);
                        block.call(e, null);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Central error policy for the main connection. Authentication failures are only counted and
     * logged. Protocol and messaging errors close the store so the next job reconnects. A missing
     * store triggers a rebuild. All but authentication failures are also reported as a lost
     * connection when CCNetworkError says so.
     */
    public void handleException(Exception exc) {
        CCSession session = this.ccSession.get();
        String username = session != null ? (session != null ? session.username() : "null") : "";

        // Checked first because AuthenticationFailedException is a MessagingException; in the next
        // branch it would only disconnect without counting the failure.
        if (exc instanceof AuthenticationFailedException) {
            if (session != null) {
                session.setNumAuthFailures(session.numAuthFailures() + 1);
            }
            CCLog.e(TAG, "[AUTH][" + username + "] Authentication error ", exc);
        } else if (exc instanceof ProtocolException || exc instanceof MessagingException) {
            // This branch also catches MessageRemovedException and FolderClosedException, which
            // are MessagingExceptions too, so they also drop the connection.
            exc.printStackTrace();
            CCLog.e(TAG, "[" + username + "] Disconnecting");

            // Synchronous close that keeps the store object; lastConnected is zeroed so the next
            // connectIfNeeded reconnects.
            disconnect();

            CCLog.e(TAG, "[" + username + "] Connection failure: ", exc);
            reportConnectionLostIfNeeded(session, exc);
        } else if (exc instanceof StoreNotFoundException) {
            // refresh builds a new session and store; the next connectIfNeeded connects it.
            refresh();
            reportConnectionLostIfNeeded(session, exc);
        } else {
            CCLog.e(TAG, "[" + username + "] IMAP error took place", exc);
            reportConnectionLostIfNeeded(session, exc);
        }
    }

    /**
     * Same classification as handleException, but it acts on the idle connection and does not
     * report connection loss.
     */
    public void handleExceptionForIdle(Exception exc) {
        CCSession session = this.ccSession.get();
        String username = session != null ? (session != null ? session.username() : "null") : "";

        if (exc instanceof AuthenticationFailedException) {
            if (session != null) {
                session.setNumAuthFailures(session.numAuthFailures() + 1);
            }
            CCLog.e(TAG, "[AUTH][" + username + "]Authentication error in Idle", exc);
        } else if (exc instanceof ProtocolException || exc instanceof MessagingException) {
            exc.printStackTrace();
            CCLog.e(TAG, "[" + username + "] Disconnecting Idle");
            // disconnectIdle flags idleNeedsRefresh, so the next idle start rebuilds the idle
            // store.
            disconnectIdle();

            CCLog.e(TAG, "[" + username + "] Connection failure in Idle: ", exc);
        } else if (exc instanceof StoreNotFoundException) {
            // Rebuilds the idle session and store at once and then calls validateIdle.
            refreshIdle();
        } else {
            CCLog.e(TAG, "[" + username + "] IMAP error took place in Idle: ", exc);
        }
    }

    /**
     * Lists all folders once after a connect, caching a wrapper per folder, then reads server
     * capabilities. It returns immediately while foldersMap is non-empty.
     */
    public void listIfNeeded() {
        // A non-empty cache means a listing already happened for this store; refresh empties the
        // map, so this lists again after each rebuild.
        if (this.foldersMap.size() > 0) {
            return;
        }

        try {
            // Runs on the queue thread right after connectIfNeeded found the store alive.
            Folder defaultFolder = this.store.getDefaultFolder();
            Folder[] folders = listHelper(defaultFolder);
            for (Folder folder : folders) {
                CCJavaMailFolder mfolder = new CCJavaMailFolder(folder, ccSession.get().username(), this.sessionName, this.folderQueue);
                CCNullSafety.putMap(this.foldersMap, mfolder.getFullName(), mfolder);
            }
            // Only a successful listing updates lastList, which getAllFolders uses for its
            // 5-second cache.
            this.lastList = CCTime.kSystemTime();
        } catch (Exception error) {
            handleException(error);
        }

        // Runs even when listing failed, so supportsCondstore and the session's capability list
        // are refreshed after each connect that reaches this point.
        updateCapabilities();
    }

    public void logFolderStatusForMessage(String status) {
        logFolderStatusForMessage(null, status);
    }

    /**
     * A null folder leaves the folder part out of the debug line.
     */
    public void logFolderStatusForMessage(CCJavaMailFolder folder, String status) {
        CCLog.d("[ImapDebug]", "[" + username + "] " + "[" + this.sessionName + "] " + ((folder != null) ? "Folder : " + folder.getFullName() : "") + status);
    }

    /**
     * Moves messages with JavaMail's UID move and returns a map from source UID to destination
     * UID. Each requested UID maps to the UID the server returned, or to 0 when none was returned.
     * For example, moving UIDs 10 and 11 with results 500 and null gives {10: 500, 11: 0}.
     * Messages already removed count as success with an empty map.
     */
    public void moveMessages(String sourcePath, CCUidSet uids, String destinationPath, CopyFolderBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        double queueQueued = CCTime.kSystemTime();
        // Queued at priority so a user-visible move overtakes background sync jobs.
        this.queue.executeAsyncPriority(() -> {
            CCPerfTrace perf = CCPerfTrace.begin("move [" + sourcePath + "]->[" + destinationPath + "] uids=" + uids.size());
            perf.record("queueWait", CCTime.kSystemTime() - queueQueued);
            CCLog.d(TAG, "[" + sourcePath + "]->[" + destinationPath + "] Start: " + traceData);

            if (sourcePath == null || destinationPath == null || this.store == null) {
                Exception error = new StoreNotFoundException();
                perf.end("no store");
                block.call(error, null);
                return;
            }

            // Source comes back opened and destination unopened; both are freed at the end of this
            // callback.
            getCachedFolders(sourcePath, destinationPath, (excError, source, destination) -> {
                perf.mark("folders");
                try {
                    if (excError != null) {
                        handleException(excError);
                        perf.end("folders failed: " + excError);
                        block.call(excError, null);
                    } else {
                        // The source may have been handed out closed at the open-folder limit, and
                        // the move needs it open.
                        ensureFolderOpenForOperation(source);

                        long[] messagesUIDs = uids.asArray();
                        IMAPFolder sourceFolder = source.getFolder();

                        // Nulls for UIDs no longer in the folder are removed by cleanArray below.
                        Message[] messages = sourceFolder.getMessagesByUID(messagesUIDs);
                        messages = cleanArray(messages);
                        perf.mark("lookupUids");
                        ConcurrentHashMap uidsMapOfMessages = new ConcurrentHashMap();

                        // When none of the UIDs exist, no move command is sent and the block still
                        // gets an empty success.
                        if (messages.length > 0) {
                            FetchProfile fp = new FetchProfile();
                            fp.add(UIDFolder.FetchProfileItem.UID);
                            sourceFolder.fetch(messages, fp);
                            perf.mark("fetchUids");
                            // UIDs are fetched first so the messages already carry them when the
                            // move is issued.
                            AppendUID[] uidMoved = sourceFolder.moveUIDMessages(messages, destination.getFolder());
                            perf.mark("moveCommand");
                            // The loop walks the requested UIDs by index against the returned
                            // array, pairing entry i with UID i.
                            for (int i = 0; i < messagesUIDs.length; i++) {
                                if (uidMoved[i] == null) {
                                    uidsMapOfMessages.put(messagesUIDs[i], 0L);
                                } else {
                                    uidsMapOfMessages.put(messagesUIDs[i], uidMoved[i].uid);
                                }
                            }
                        } else {
                            perf.record("moveCommand", 0);
                        }
                        CCLog.d(TAG, "[" + sourcePath + "][" + destinationPath + "] End: " + traceData);
                        perf.end("ok, messages=" + messages.length);
                        block.call(null, uidsMapOfMessages);
                    }
                } catch (Exception e) {
                    // Messages that vanished before the move are treated as already moved, so the
                    // caller gets an empty map and no error.
                    if (e instanceof MessageRemovedException) {
                        CCLog.d(TAG, "[" + sourcePath + "][" + destinationPath + "] Exc: " + traceData);
                        perf.end("messages already removed");
                        block.call(null, new ConcurrentHashMap());
                    } else {
                        handleException(e);
                        CCLog.d(TAG, "[" + sourcePath + "][" + destinationPath + "] Exc: " + traceData);
                        perf.end("failed: " + e);
                        block.call(e, null);
                    }
                }
                if (source != null) {
                    source.free();
                }
                if (destination != null) {
                    destination.free();
                }
            });

        });
    }

    /**
     * Runs on the caller's thread and issues COPY, flags the source messages deleted and expunges,
     * in one of two ways. With removeMessages true it uses JavaMail's UID copy and deletes only
     * when the copy returned one result per UID. With it false it uses a raw protocol copy and
     * deletes when the server returned no UIDs or one per request. Note that a plain EXPUNGE
     * removes every deleted-flagged message in the selected folder, not only these.
     */
    public Map<Long, Long> moveMessagesUsingCopy(IMAPFolder sourceFolder, IMAPFolder destinationFolder, CCUidSet uids, boolean removeMessages) throws MessagingException {
        Map<Long, Long> uidsMapOfMessages = new ConcurrentHashMap();
        long[] messageUids = uids.asArray();
        if (removeMessages) {
            // Copy with UID results, then mark the source messages deleted and expunge
            Message[] sourceMessages = sourceFolder.getMessagesByUID(messageUids);
            // copyUIDMessages returns one AppendUID per message, which is how destination UIDs are
            // known on this path.
            AppendUID[] CopyUidMessages = sourceFolder.copyUIDMessages(cleanArray(sourceMessages), destinationFolder);

            if (CopyUidMessages != null) {
                // A count that differs from the request means some UIDs were missing from the
                // source, and then nothing is flagged or expunged.
                if (CopyUidMessages.length == messageUids.length) {
                    // Prepare flags to mark messages as deleted
                    final Flags deletedFlags = new Flags(Flags.Flag.DELETED);
                    // Flagging and expunging run inside the folder's protocol connection; the
                    // expunge is attempted even if setting the flag failed.
                    sourceFolder.doCommand(protocol -> {
                        CCIMAPProtocol.setUidFlag(protocol, uids, deletedFlags, error -> {
                            if (error != null) {
                                CCLog.e("Deletion marking failed", error.getMessage());
                            }

                            try {
                                protocol.command("EXPUNGE", null);
                            } catch (Exception expungeEx) {
                                CCLog.e("Expunge failed", expungeEx.getMessage());
                            }
                        });
                        return null;
                    });
                }
            }

            // Entry i of the copy result is mapped to requested UID i.
            for (int i = 0; i < messageUids.length; i++) {
                uidsMapOfMessages.put(messageUids[i], CopyUidMessages[i].uid);
            }
        } else {
            try {
                // Plain IMAP COPY, then remove the messages from the source
                AtomicReference<List<Long>> copyUids = new AtomicReference<>();
                AtomicReference<Exception> copyException = new AtomicReference<>();
                // The copy reports through a callback; its UID list and error are kept in
                // references and checked after doCommand returns.
                sourceFolder.doCommand(protocol -> {
                    // The destination is addressed by full name, so it need not be open.
                    CCIMAPProtocol.copyUIDMessages(protocol, uids, destinationFolder.getFullName(), (copiedUids, copyError) -> {
                        if (copyError != null) {
                            copyException.set(copyError);
                            return;
                        }
                        copyUids.set(copiedUids);

                        // Delete from source after copy
                        if (copiedUids != null && (copiedUids.isEmpty() || copiedUids.size() == messageUids.length)) {
                            // An empty UID list means the server copied without reporting UIDs;
                            // the source is still flagged and expunged. A partial list skips
                            // deletion, leaving both copies in place.
                            final Flags deletedFlags = new Flags(Flags.Flag.DELETED);
                            CCIMAPProtocol.setUidFlag(protocol, uids, deletedFlags, deleteError -> {
                                if (deleteError != null) {
                                    CCLog.e("Deletion marking failed", deleteError.getMessage());
                                } else {
                                    try {
                                        // Here the expunge runs only after the deleted flag was
                                        // set successfully.
                                        protocol.command("EXPUNGE", null);
                                        CCLog.d("[Copy]", "Removed " + uids + " from " + sourceFolder.getFullName() + " after copying without UIDPLUS");
                                    } catch (Exception expungeEx) {
                                        CCLog.e("Expunge failed", expungeEx.getMessage());
                                    }
                                }
                            });
                        }
                    });
                    return null;
                });

                if (copyException.get() != null) {
                    throw new MessagingException("Error copying messages", copyException.get());
                }

                // Map the destination UIDs to the source UIDs
                List<Long> copiedUids = copyUids.get();
                // A mapping is built only when the counts match; with no reported UIDs the map
                // stays empty even though the move happened.
                if (copiedUids != null && copiedUids.size() == messageUids.length) {
                    for (int i = 0; i < messageUids.length; i++) {
                        uidsMapOfMessages.put(messageUids[i], copiedUids.get(i));
                    }
                } else if (copiedUids != null && !copiedUids.isEmpty()) {
                    // A partial result is only logged; the map stays empty and the source messages
                    // are kept.
                    CCLog.w("[Copy]", "Partial copy success - only " + copiedUids.size() + " of " + messageUids.length + " messages copied");
                }
            } catch (FolderClosedException folderClosedEx) {
                // A folder closed mid-operation gets its own message so callers can tell it from
                // other failures.
                throw new MessagingException("Folder was closed during operation", folderClosedEx);
            } catch (Exception otherEx) {
                throw new MessagingException("Unexpected error during message copy", otherEx);
            }
        }

        return uidsMapOfMessages;
    }

    /**
     * Rebuilds the idle connection: closes any active idle folder, closes the old idle store on
     * the shared pool and creates a new session and store from a copy of properties. It does not
     * connect; startIdleHelper connects when idle starts. validateIdle then restarts idle if the
     * target differs from the active path.
     */
    public void refreshIdle() {
        String refreshUsername = this.properties != null ? this.properties.getImapUser() : "Unknown";

        if (refreshUsername == null) {
            refreshUsername = "Unknown";
        }

        CCLog.d(TAG, "[" + refreshUsername + "] Refreshing Idle store");
        // Without an idle store there is nothing to close, and a new one is built straight away.
        if (this.idleStore != null) {
            try {
                if (this.idleActive != null) {
                    this.idleActive.close();
                }
            } catch (Exception error) {
                handleException(error);
            } finally {
                this.idleActive = null;
            }

            // The old store is captured before the field is replaced so the background close acts
            // on it and not on the new one.
            AtomicReference<Store> oldIdleStore = new AtomicReference<>(this.idleStore);
            this.idleStore = null;
            cachedExecutor().execute(() -> {
                try {
                    double time = CCTime.kSystemTime();
                    CCLog.e(TAG, "[Idle][" + this.username + "] Closing connection");

                    if (oldIdleStore.get() != null) {
                        oldIdleStore.get().close();
                    }

                    time = CCTime.kSystemTime() - time;
                    CCLog.e(TAG, "[Idle][" + this.username + "] Closed connection: " + time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        // The idle session gets its own clone of the current properties, independent of the main
        // session.
        CCProperties idleProperties = (CCProperties) this.properties.clone();
        this.idleSession = Session.getInstance(idleProperties, new PasswordAuthenticator(idleProperties.getImapUser(), idleProperties.getImapPassword()));
        setSessionProviders(this.idleSession);

        this.idleStore = getSessionStore(this.idleSession);

        // Any target set while the store was being rebuilt is picked up here.
        validateIdle();
    }

    /**
     * Closes only folders idle for at least kFolderKeptOpenSeconds; busy ones stay open.
     */
    public void releaseUnusedFolders() throws MessagingException {
        releaseUnusedFolders(false);
    }

    /**
     * Removes flags from the UIDs through CCIMAPProtocol.removeUidFlag, which reports to the block
     * itself.
     */
    public void removeFlag(String path, CCUidSet uids, Flags flags, SetFlagsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError);
                } else {
                    try {
                        folder.doCommand(protocol -> {
                            CCIMAPProtocol.removeUidFlag(protocol, uids, flags, block);
                            return null;
                        });
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Removes one Gmail label from the UIDs through CCIMAPProtocol.removeLabel, which reports to
     * the block itself.
     */
    public void removeLabel(String path, CCUidSet uids, String label, CCIMAPRemoveLabelCompletionBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);

        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError);
                } else {
                    try {
                        folder.doCommand(protocol -> {
                            CCIMAPProtocol.removeLabel(protocol, label, uids, block);
                            return null;
                        });
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Marks the path so the next reselectIfNeeded for it closes and reopens the folder, picking up
     * server-side changes.
     */
    public void reselect(String path) {
        pathsToReselect.add(path);
    }

    /**
     * Prepares a folder before it is handed out. It first frees stale open folders, then makes
     * sure the connection is trusted, then reopens a marked folder or opens a closed one if the
     * open-folder limit allows. For example, with A and B open and both busy, a request for C
     * closes nothing, the count stays 2 and C is handed out closed.
     */
    public void reselectIfNeeded(CCJavaMailFolder folder, String folderPath) throws MessagingException {
        // cleanup stale open folders
        if (!this.openFolders.contains(folder) || !folder.isOpen()) {
            // Only runs when this folder is not already open and tracked, so repeated use of an
            // open folder skips the cleanup.
            releaseUnusedFolders();

            // cleanup ALL to prevent too many open folders
            if (this.openFolders.size() >= kMaxOpenFolders) {
                // Still at the limit after the gentle pass, so every non-busy folder is closed
                // regardless of idle time.
                releaseUnusedFolders(true);
            }
        }

        // Same trust check as connectIfNeeded, but without the refresh or listing steps.
        if (!isAlive()) {
            CCLog.d(TAG, "[" + this.properties.getImapUser() + "] Connecting store");
            connectStore();
        }

        // add in and make sure open
        if (folderPath != null && pathsToReselect.contains(folderPath)) {
            // The mark is consumed first, so a failing reopen is not retried on every later call.
            pathsToReselect.remove(folderPath);

            // The folder is taken out of the set while it reopens and added back after; a reopen
            // that throws leaves it out of the set.
            this.openFolders.remove(folder);
            folder.reopen();
            this.openFolders.add(folder);
        } else if (!folder.isOpen() && this.openFolders.size() < kMaxOpenFolders) { //only if max opened foldered limited haven't been reached
            folder.open();
            this.openFolders.add(folder);
        }
        
        // Debug logging for current open folders
        if (this.openFolders.size() >= kMaxOpenFolders) {
            // At the limit, every open folder and its uptime is logged to help trace folders that
            // stay busy.
            logFolderStatusForMessage("Open folder count: " + this.openFolders.size());
            for (CCJavaMailFolder openedFolder : this.openFolders) {
                logFolderStatusForMessage(openedFolder, " is up and running since" + openedFolder.folderUpTime() + " seconds-->");
            }
        }
    }

    /**
     * Runs a server-side search and returns the matching UIDs, with the same select-then-collect
     * pattern as fetchAllUids.
     */
    public void search(String path, CCSearchTerm searchTerm, CCIMAPFetchUidsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData + ", Term: " + searchTerm);
            double time = CCTime.kSystemTime();
            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError, null);
                } else {
                    try {
                        IMAPFolder imapFolder = folder.getFolder();
                        AtomicReference<CCUidSet> result = new AtomicReference<>();
                        AtomicReference<Exception> syncError = new AtomicReference<>();

                        imapFolder.doCommand(protocol -> {
                            protocol.select(folder.getFullName());
                            CCIMAPFetchUidsBlock uidSetBlock = (error, uidSet) -> {
                                if (error != null) {
                                    syncError.set(error);
                                } else {
                                    result.set(uidSet);
                                }
                            };

                            CCIMAPProtocol.getSearchedUids(protocol, searchTerm, uidSetBlock);
                            return null;
                        });

                        if (syncError.get() != null) {
                            throw syncError.get();
                        }
                        block.call(null, result.get());

                        CCLog.d(TAG, "[" + path + "][" + this.username + "] End: " + traceData + ", Term: " + searchTerm + ", Took: " + (CCTime.kSystemTime() - time));
                    } catch (Exception e) {
                        handleException(e);
                        block.call(e, null);

                        CCLog.d(TAG, "[" + path + "][" + this.username + "] Failed: " + traceData + ", Term: " + searchTerm + ", Took: " + (CCTime.kSystemTime() - time));
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Sets flags on the UIDs through protocol calls that report to the block themselves.
     */
    public void setFlags(String path, CCUidSet uids, Flags flags, SetFlagsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);

        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError);
                } else {
                    try {
                        folder.doCommand(protocol -> {
                            // Flag sets containing deleted go through setUidFlag, the call the
                            // copy-based move also uses to mark deletions; other flags go through
                            // addUidFlags.
                            if (flags.contains(Flags.Flag.DELETED)) {
                                CCIMAPProtocol.setUidFlag(protocol, uids, flags, block);
                            } else {
                                CCIMAPProtocol.addUidFlags(protocol, uids, flags, block);
                            }
                            return null;
                        });
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Only records what to idle and who to tell; validateIdle does the work on its queues.
     * Synchronized with validateIdle's guard so target and callback change together.
     */
    public synchronized void startIdle(CCFolder folder, CCFolderIdleExecutionBlock block) {

        // set target
        this.idlePathTarget = folder.path();
        // This callback is shared by every later idle run until startIdle is called again.
        this.idleBlock = block;

        // If a validation is already in progress it returns at once; that run calls validateIdle
        // again when it ends, so the new target is not lost.
        validateIdle();
    }

    /**
     * Schedules one idle run on the path on idleQueue unless one is already active. The run
     * connects the idle store if needed, opens the folder read-write and blocks in idle until the
     * server reports something or the folder is closed. The block then gets null for a
     * notification, IdleInterruptedException for a stop, or the failure.
     */
    public void startIdleHelper(String path, CCFolderIdleExecutionBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        CCLog.d(TAG, "[IDLE][" + path + "] Queue: " + traceData);

        // A pending rebuild from disconnectIdle runs here first, so a dropped idle store is
        // replaced before the null check below.
        refreshIdleIfNeeded();
        if (idleStore == null) {
            Exception storeNilError = new StoreNotFoundException();
            block.call(storeNilError, path);
            return;
        }

        // Checking idleActive under the lock keeps this from racing with stopIdleHelper.
        synchronized (this) {
            // idleActive is set only once the queued job gets the folder, so calls arriving before
            // that also queue a job.
            if (this.idleActive == null) {
                this.idleQueue.executeAsync(() -> {
                    refreshIdleIfNeeded();
                    CCProperties properties = (CCProperties) this.idleSession.getProperties();
                    try {
                        CCLog.d(TAG, "[IDLE][" + path + "] Connect: " + traceData);
                        // Connects only when needed, using credentials from the idle session's own
                        // copy of the properties.
                        if (this.idleStore != null && !this.idleStore.isConnected()) {
                            this.idleStore.connect(properties.getImapHost(), Integer.parseInt(properties.getImapPort()), properties.getImapUser(), properties.getImapPassword());
                        }

                        CCLog.d(TAG, "[IDLE][" + path + "] Get: " + traceData);
                        IMAPFolder folder = (IMAPFolder) this.idleStore.getFolder(path);
                        // Published under the lock so stopIdleHelper can find and close the folder
                        // once idle begins.
                        synchronized (this) {
                            this.idleActive = folder;
                        }

                        CCLog.d(TAG, "[IDLE][" + path + "] Open: " + traceData);
                        // Idle works on a selected folder, so it is opened before idle is issued.
                        folder.open(Folder.READ_WRITE);

                        CCLog.d(TAG, "[IDLE][" + path + "] Idle: " + traceData);
                        // With true, JavaMail returns after the first notification instead of
                        // looping, so each trigger ends the run and validateIdle starts the next
                        // one.
                        folder.idle(true);

                        // Under the lock, the folder is closed and cleared and interruptedIdle is
                        // read and reset together, so a stop during this window is not mixed up
                        // with a notification.
                        synchronized (this) {
                            this.idleActive.close();
                            this.idleActive = null;
                            // A stop closes the folder, which also makes idle return; this flag is
                            // what tells that apart from real server activity.
                            if (interruptedIdle) {
                                CCLog.d(TAG, "[IDLE][" + path + "] Interrupted: " + traceData);
                                interruptedIdle = false;
                                Exception remoteError = new IdleInterruptedException();
                                block.call(remoteError, path);
                            } else {
                                CCLog.d(TAG, "[IDLE][" + path + "] Triggered: " + traceData);
                                block.call(null, path);
                            }
                        }
                    } catch (Exception excError) {
                        // Idle errors go to the idle handler so the main connection is left alone.
                        handleExceptionForIdle(excError);
                        CCLog.d(TAG, "[IDLE][" + path + "] Exc: " + traceData);

                        synchronized (this) {
                            this.idleActive = null;
                        }
                        block.call(excError, path);
                    }
                });
            } else {
                CCLog.d(TAG, "[IDLE][" + path + "] Reusing: " + traceData);
            }
        }
    }

    /**
     * Clearing the target makes validateIdle stop the active idle run.
     */
    public synchronized void stopIdle() {

        // clear target
        this.idlePathTarget = null;

        validateIdle();
    }

    /**
     * Ends the current idle run by closing its folder, which makes the blocked idle call return on
     * idleQueue. The path is used only for logging.
     */
    public void stopIdleHelper(String path) {
        String traceData = CCTraceHelper.traceMethod(3);
        CCLog.d(TAG, "[IDLE][" + path + "] Queue: " + traceData);

        // Without an idle store no idle can be running, so there is nothing to stop.
        if (this.idleStore == null) return;

        synchronized (this) {
            if (this.idleActive != null) {
                CCLog.d(TAG, "[IDLE][" + path + "] Interrupt: " + traceData);
                // Set before closing so the idle job, once it wakes, reports an interruption
                // rather than a trigger.
                this.interruptedIdle = true;
                try {
                    // Close errors go through the idle error handler and the folder is cleared in
                    // every case.
                    this.idleActive.close();
                } catch (Exception excError) {
                    handleExceptionForIdle(excError);
                } finally {
                    this.idleActive = null;
                }
            }
        }
    }

    /**
     * Sets Gmail labels on the UIDs through CCIMAPProtocol.storeLabels, which reports to the block
     * itself.
     */
    public void storeLabel(String path, CCUidSet uids, ArrayList<String> labels, CCIMAPSetLabelsCompletionBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);

        this.queue.executeAsync(() -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, false);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    block.call(excError, false);
                } else {
                    try {
                        folder.doCommand(protocol -> {
                            CCIMAPProtocol.storeLabels(protocol, labels, uids, block);
                            return null;
                        });
                    } catch (Exception e) {
                        handleException(e);
                        CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                        block.call(e, false);
                    }
                    folder.free();
                }
            });
        });
    }

    /**
     * Public flag sync, queued as a background sync step so a waiting user's folder gets the
     * priority lane.
     */
    public void syncWithUids(String path, CCUidSet uids, boolean identifiers, boolean listUnsubscribe, boolean tracking, CCIMAPFetchMessagesAndUIDsBlock block) {
        String traceData = CCTraceHelper.traceMethod(3);
        enqueueSyncStep(path, false, () -> {
            CCLog.d(TAG, "[" + path + "] Start: " + traceData);

            if (this.store == null || path == null) {
                Exception error = new StoreNotFoundException();
                block.call(error, null, null, null);
                return;
            }

            getCachedFolder(path, (excError, folder) -> {
                if (excError != null) {
                    handleException(excError);
                    CCLog.d(TAG, "[" + path + "] Exc: " + traceData);
                    block.call(excError, null, null, null);
                } else {
                    syncWithUids(folder.getFolder(), uids, identifiers, listUnsubscribe, tracking, block);
                    folder.free();
                    CCLog.d(TAG, "[" + path + "] End: " + traceData);
                }
            });
        });
    }

    /**
     * Applies new connection settings by rebuilding both the main and the idle connection ahead of
     * queued work.
     */
    public void update(CCProperties newProperties) {
        // Returns early only when a store exists and CCNullSafety.nullOrEquals reports the
        // properties unchanged; with no store it rebuilds even for the same properties.
        if (this.store != null && CCNullSafety.nullOrEquals(this.properties, newProperties)) {
            return;
        }

        CCLog.d(TAG, "Updated properties");
        this.properties = newProperties;
        // Placed first on the queue so jobs already waiting run against a store built from the new
        // settings.
        queue.executeAsyncFirst(() -> {
            refresh();
            connectIfNeeded();
        });

        // update idle
        idleValidationQueue.executeAsyncFirst(this::refreshIdle);
    }

    /**
     * Records which of five capabilities the server advertises and passes the list to the account
     * session. supportsCondstore comes from the same list. A failure goes through handleException
     * and leaves CONDSTORE marked as unsupported.
     */
    public void updateCapabilities() {
        try {
            ArrayList<String> capabilities = new ArrayList<>();
            // Capabilities are read from the main store, as left by the last connect.
            IMAPStore imStore = (IMAPStore) this.store;

            if (imStore.hasCapability("CONDSTORE")) {
                capabilities.add("CONDSTORE");
            }

            if (imStore.hasCapability("UIDPLUS")) {
                capabilities.add("UIDPLUS");
            }

            if (imStore.hasCapability("MOVE")) {
                capabilities.add("MOVE");
            }

            if (imStore.hasCapability("QRESYNC")) {
                capabilities.add("QRESYNC");
            }

            if (imStore.hasCapability("IDLE")) {
                capabilities.add("IDLE");
            }

            // Only CONDSTORE is kept locally; QRESYNC and the rest are read from the account
            // session by the code that needs them.
            this.supportsCondstore = capabilities.contains("CONDSTORE");

            CCSession session = this.ccSession.get();
            if (session != null) {
                session.setCapabilities(capabilities);
            }
        } catch (Exception e) {
            this.handleException(e);
            // Set after handleException so status requests stop asking for HIGHESTMODSEQ once
            // capabilities are unknown.
            this.supportsCondstore = false;
        }
    }

    /**
     * Login name captured from the account session at construction.
     */
    public String userName() {
        return this.username;
    }

    /**
     * Reconciles the wanted idle path with the active one. With a target, it marks that path
     * active and starts an idle run whose end notifies the caller and validates again. Without
     * one, it stops the active run. For example, with target INBOX, a notification clears the
     * active path, so the next validation starts a new INBOX idle. An error sets the active path
     * to the current target instead, so nothing restarts until the target changes.
     */
    public void validateIdle() {
        synchronized (this) {
            // Only one reconciliation may be queued or running at a time; the running one
            // validates again when it ends.
            if (idleValidating) return;
            // Nothing to do when target and active already match, including both null.
            if (CCNullSafety.nullOrEquals(idlePathTarget, idlePathActive)) return;

            idleValidating = true;
        }

        // The decision uses the target as it is when the job runs, not as it was when validateIdle
        // was called.
        this.idleValidationQueue.executeAsync(() -> {
            String idlePathTarget = this.idlePathTarget;
            if (idlePathTarget != null) {
                // Marked before starting, so a validation during startup sees the path as handled
                // and does not start a second run.
                idlePathActive = idlePathTarget;
                startIdleHelper(idlePathTarget, (error, path) -> {
                    // On error the active path is set to the current target, so the target equals
                    // the active path and the next validation does not restart a failing idle in a
                    // loop.
                    if (error != null) {
                        idlePathActive = this.idlePathTarget;
                    } else {
                        // After a notification the active path is cleared, so the following
                        // validation starts a new run.
                        idlePathActive = null;
                    }

                    // external activity
                    idleBlock.call(error, path);

                    // Runs after each idle run ends to apply any target change made in the
                    // meantime or to restart idle after a notification.
                    validateIdle();
                });

                // startIdleHelper returns once the run is queued on idleQueue, so the guard is
                // released before the idle itself finishes.
                synchronized (this) {
                    idleValidating = false;
                }
            } else {
                // No target left: the active run is stopped by closing its folder, and the active
                // path is cleared.
                stopIdleHelper(idlePathActive);
                idlePathActive = null;

                synchronized (this) {
                    idleValidating = false;
                }

                // Validates again in case a new target arrived while this run held the guard.
                validateIdle();
            }
        });
    }
}
