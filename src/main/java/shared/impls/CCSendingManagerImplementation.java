/*
 * Queues outgoing mail per account and drives it through an SMTP send, with an optional undo
 * delay, retry backoff and a check against the Sent folder afterwards. sendMessageWithSession
 * indexes a message into the local outbox and appends it to outboxMessages.
 * tryToSendOutstandingMessages then, on sendingQueue, picks the first sendable message on an
 * online account, waits out a backoff delay and hands it to sendOutboxMessage. That method holds
 * the active send in activeOutboxMessage and activeOperation; its success, failure and abort paths
 * each clear that state and call tryToSendOutstandingMessages again, which is what moves the queue
 * forward. A persisted validate flag marks a sent message until its server copy is confirmed, so
 * initialize can revalidate or re-queue leftovers on the next start, and nothing is picked until
 * resume because the constructor leaves the manager paused.
 */
package shared.impls;

import async.DelayedExecutor;
import async.Executor;
import async.ParallelExecutor;
import async.SerialExecutor;

import caches.CanaryCoreEMLCache;
import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCMimeHelper;
import classes.CCUidSet;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreBackgroundManager;
import managers.CanaryCoreDraftsManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreIndexManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRateManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreStatusManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCComposeAbortBlock;
import managers.blocks.CCComposeDraftBlock;
import managers.blocks.CCComposeRepliedBlock;
import managers.blocks.CCComposeSendBlock;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.mailcorefolderoperations.CCFolderBaseOperation;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.mailcorefolderoperations.CCSendMessageOperation;
import managers.mailcorefolderoperations.blocks.CCSendingManagerFailureBlock;
import managers.offline.CanaryCoreMoveManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import objects.CCComposeBuilder;
import objects.CCComposeGenerator;
import objects.CCFolder;
import objects.CCHTML;
import objects.CCHeader;
import objects.CCKey;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCOutboxMessage;
import objects.CCPlatformType;
import objects.CCSMTPSession;
import objects.CCSession;
import objects.CCStatusItem;
import objects.CCThread;
import objects.blocks.CCOutboxMessageFailureBlock;
import objects.blocks.CCOutboxMessageProgressBlock;
import objects.blocks.CCOutboxMessageSuccessBlock;

import org.json.JSONObject;

import resource.DrawableNames;

import shared.CCAnalyticsManager;
import shared.CCLog;
import shared.CCNotificationsManager;
import shared.CCRealm;

/**
 * Abstract so a subclass can override the hooks that throw here. All queue state below is per
 * instance and is guarded partly by the instance lock and partly by the synchronized lists.
 */
public abstract class CCSendingManagerImplementation {

    static SerialExecutor lockingQueue;

    /**
     * Creates one SerialExecutor on the first call and returns that same instance afterwards.
     */
    public static SerialExecutor lockingQueue() {
        if (lockingQueue == null) {
            lockingQueue = new SerialExecutor();
        }
        return lockingQueue;
    }


    //Overridable
    protected void openComposeForBuilder(CCComposeBuilder builder) {
        // Hook the undo abort path uses to reopen the composer; as written it throws, so a
        // subclass must override it before an abort with openCompose true reaches it.
        throw new RuntimeException("Stub!!");
    }

    /**
     * Hook called after a successful send when the outbox message carries an auto-track URL; it
     * throws unless overridden.
     */
    protected void autoTrack(String autoTrackUrl) {
        throw new RuntimeException("Stub!!");
    }

    //-------------------------------

    List<CCOutboxMessage> outboxMessages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Messages whose running send was cancelled before its network operation existed;
     * cancelRunningSendForMid is the only method here that adds entries, and resendMessageForMid
     * moves them back to pending. Ordinary send failures are re-appended to outboxMessages
     * instead.
     */
    List<CCOutboxMessage> failedMessages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Messages that finished sending; purgeSentMessages drops each one that canSend rejects and
     * whose account has an outbox.
     */
    List<CCOutboxMessage> sentMessages = Collections.synchronizedList(new ArrayList<>());
    /**
     * The network operation of the send in progress. It is null before the SMTP call starts, for
     * example during the undo window, and after it ends; cancelRunningSendForMid uses this to tell
     * the two cases apart.
     */
    CCFolderBaseOperation activeOperation;
    /**
     * Set when sendOutboxMessage starts and reset by its success, failure and abort paths; while
     * it is true nextMessageToSend returns null.
     */
    boolean isSendingMessage;
    CCOutboxMessage activeOutboxMessage;
    /**
     * Holds a message between being taken off outboxMessages and the delayed call to
     * sendOutboxMessage, so cancelSendForMid can still find it during the backoff delay.
     */
    CCOutboxMessage queuedOutboxMessage;

    /**
     * Counter behind generateUid; the first call returns 1.
     */
    int nextOutboxUid = 0;
    SerialExecutor sendingQueue = new SerialExecutor();
    // Status item
    CCStatusItem activeStatus = new CCStatusItem();
    CCComposeBuilder composer; 
    /**
     * Starts true. While it is set, nextMessageToSend yields nothing and purgeSentMessages returns
     * at once; pause and resume flip it under the instance lock.
     */
    boolean isPaused;

    /**
     * initialize only schedules the outbox reload on sendingQueue, so the reload runs after this
     * constructor returns.
     */
    public CCSendingManagerImplementation() {
        initialize();
        isPaused = true;
    }

    /**
     * Key of the per-message archive-on-send flag. It is set in sendMessageWithSession when
     * shouldArchive is true, read on success to archive the thread, and removed by both purge
     * helpers; for mid "abc" the key is "io.canary.outbox.archive.abc".
     */
    public static String kArchiveKey(String mid) {
        return "io.canary.outbox.archive." + mid;
    }

    /**
     * Key of the persisted flag saying a sent message still awaits confirmation in Sent. It is
     * built from the server message id, set by validateForSession and cleared by
     * purgeSentMessages(key) after confirmation.
     */
    public static String kValidateKey(String mid) {
        return "Outbox_Validate_" + mid;
    }

    
    /**
     * Only limits the status item and tracker registration in sendBlock; failed messages are
     * re-queued whatever their count.
     */
    private static final long MAX_RETRY_ATTEMPTS = 4;
    private static final long INITIAL_RETRY_DELAY_MS = 1000;
    private static final long MAX_RETRY_DELAY_MS = 300000; // 5 minutes
    private static String TAG = "[Send]";

    /**
     * Posts the md5 hash of mid as "pixel" to a route chosen by status: 0 selects register, 1
     * success, and 2 or any other value failure. The response and any error are ignored, so the
     * post has no effect on sending.
     */
    private void registerTrackerDelayForMid(String mid, int status)
    {
        JSONObject params = new JSONObject();

        CCNullSafety.putInJSONObject(params, "pixel",CanaryCoreRelationsManager.kRelations().md5ForHash(mid));

        String baseUrl = "https://receipts.tracker.example/track/";
        String route = "";
        switch (status) {
            case 0:
                route = "register";
                break;

            case 1:
                route = "success";
                break;
            case 2:
            default:
                route = "failure";
                break;
        }

        String finalUrl = baseUrl + route;

        CanaryCoreNetworkManager.kNetwork().post(finalUrl, params, (error, jsonObject) -> {});
    }

    /**
     * Moves the cached thread of mid from its account's inbox to that account's archive; with no
     * cached thread nothing happens. The account is looked up by the thread's own session name.
     */
    public void archiveThreadForMid(String mid) {
        CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
        if (thread != null) {
            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
            ArrayList<CCThread> threads = CCNullSafety.newList(thread);
            CanaryCoreMoveManager.kMover().moveThreads(threads, session.inbox(), session.archive(), 0, null);
        }
    }

    /**
     * Sends data at once with its own CCSendMessageOperation, outside the outbox queue and the
     * undo window. On success the caller's block runs on the main thread and then validation
     * starts. On failure the message goes to the queued sendMessageWithSession path and
     * successBlock is still called, so the caller sees completion either way. A MessagingException
     * from reading the Message-ID is only printed, and then no send is attempted.
     */
    public void autoSendHelperForSession(CCSession session, CCMessage message, MimeMessage data, int attachments, CCOutboxMessageSuccessBlock successBlock) {
        try {
            CCOutboxMessageSuccessBlock block = () -> Executor.executeOnMainThread(successBlock::call);


            // The fallback closure holds the manager weakly; if the manager has been collected,
            // the queued resend is skipped but successBlock still runs.
            WeakReference<CCSendingManagerImplementation> weakSelf = new WeakReference<>(this);
            CCSendingManagerFailureBlock failureBlock = retry -> {
                CCSendingManagerImplementation self = weakSelf.get();
                if (self != null) {
                    self.sendMessageWithSession(session.username(),
                            data,
                            null,
                            null,
                            message,
                            null,
                            null,
                            null,
                            CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ARCHIVE_ON_SEND));
                }

                successBlock.call();
            };

            String mid = data.getMessageID();
            // Without a message, the local id passed to validation is empty, while the Message-ID
            // header serves as the server id.
            String uniqueMessageId = message != null ? message.uniqueMessageId() : "";

            new CCSendMessageOperation(session.username(),
                    data,
                    (sent, total) -> {},
                    () -> {
                        // The caller is notified before validation starts.
                        block.call();
                        validateForSession(session, uniqueMessageId, mid, data);
                    },
                    error -> failureBlock.call(true)
            ).runOperation();
        } catch (MessagingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the send of mid only if it is the active one. When the network operation exists,
     * cancelling it leads to its failure callback, which sees cancelledSend and runs the abort
     * block. Otherwise this method does the cleanup itself: it reports an abort to the failure
     * block, parks the message in failedMessages and moves on to the next message.
     */
    public void cancelRunningSendForMid(String mid) {
        synchronized (this) {
            if (activeOutboxMessage != null && mid.equals(activeOutboxMessage.mid)) {
                CCOutboxMessage cancelledMessage = activeOutboxMessage;
                activeOutboxMessage.cancelledSend = true;
                if (activeOperation != null) {
                    activeOperation.cancelOperation();
                } else {
                    // Clean up
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(activeOutboxMessage.mid);
                    if (activeOutboxMessage.failureBlock != null) {
                        activeOutboxMessage.failureBlock.call(new Exception("com.canary.send aborted"));
                    }
                    isSendingMessage = false;
                    activeOutboxMessage.failedToSend = true;
                    activeOutboxMessage = null;
                    if (activeStatus != null) {activeStatus.progress = 1.0;}
                    activeOperation = null;
                    // There may be outstanding messages to send
                    failedMessages.add(cancelledMessage);
                    tryToSendOutstandingMessages();
                    CanaryCoreViewManager.kViews().refreshMailSelectionView();
                }
            }
        }
    }

    /**
     * Removes every copy of mid from the pending and failed lists, and purges the outbox index
     * entry and archive flag of any matching queued message. The body runs only when some message
     * is active and that message is not mid; with no active send the call does nothing.
     */
    public void cancelSendForMid(String mid) {
        if (activeOutboxMessage != null && activeOutboxMessage.mid.equals(mid) == false) {
            synchronized (this) {
                // Iterating a new ArrayList lets remove run on the live list without a
                // ConcurrentModificationException.
                for (CCOutboxMessage message : new ArrayList<>(outboxMessages)) {
                    if (message.mid.equals(mid)) {
                        outboxMessages.remove(message);
                        CCFolder outbox = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username).outbox();
                        purgeMidForFolder(message.mid, outbox);
                        outbox.purgeRedundantHeadersNow();
                    }
                }
                for (CCOutboxMessage message : new ArrayList<>(failedMessages)) {
                    if (message.mid.equals(mid)) {
                        failedMessages.remove(message);
                        CCFolder outbox = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username).outbox();
                        purgeMidForFolder(message.mid, outbox);
                        outbox.purgeRedundantHeadersNow();
                    }
                }
                if (activeOutboxMessage != null) {
                    if (activeOutboxMessage.mid != null && activeOutboxMessage.mid.equals(mid)) {
                        CCFolder outbox = CanaryCoreAccountsManager.kAccounts().accountForUsername(activeOutboxMessage.username).outbox();
                        purgeMidForFolder(activeOutboxMessage.mid, outbox);
                        outbox.purgeRedundantHeadersNow();
                    }
                }
                // Covers a message already taken off outboxMessages that is still waiting out its
                // backoff delay.
                if (queuedOutboxMessage != null) {
                    if (queuedOutboxMessage.mid != null && queuedOutboxMessage.mid.equals(mid)) {
                        CCFolder outbox = CanaryCoreAccountsManager.kAccounts().accountForUsername(queuedOutboxMessage.username).outbox();
                        purgeMidForFolder(queuedOutboxMessage.mid, outbox);
                        outbox.purgeRedundantHeadersNow();
                    }
                }
            }

            // Runs after the lock is released, even when nothing matched.
            CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
        }
    }

    /**
     * Each call returns one more than the last; the counter is per instance and is not persisted.
     */
    public int generateUid() {
        return ++nextOutboxUid;
    }

    /**
     * Rebuilds the queue from the messages stored under Local/Outbox, on sendingQueue. Each
     * restored message is marked failedToSend. If its validate flag survived a previous run, the
     * message goes to validation instead of being resent; otherwise it is appended to
     * outboxMessages. A message whose bytes or SMTP session are missing keeps null data, which
     * sendOutboxMessage purges if the message is picked.
     */
    public void initialize() {
        sendingQueue.executeAsync(() -> {
            ArrayList<CCMessage> messages = CanaryCoreEMLCache.kEML().messagesForPath("Local/Outbox");
            synchronized (this) {
                for (CCMessage message : messages) {
                    CCOutboxMessage outboxMessage = new CCOutboxMessage();
                    outboxMessage.username = message.session;
                    try {
                        byte[] eml = message.rfc822Data();
                        CCSession session = outboxMessage.session();
                        if (session != null) {
                            CCSMTPSession smtp = session.smtp();
                            if (eml != null && smtp != null) {
                                outboxMessage.data = new MimeMessage(smtp.getSession(), new ByteArrayInputStream(eml));
                            }
                        }

                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                    outboxMessage.mid = message.uniqueMessageId();
                    outboxMessage.failedToSend = true;

                    // The flag is looked up by serverMid, the same id validateSentOutboxMessage
                    // passes when setting it.
                    if (CanaryCoreUserDefaults.kDefaults().getBool(kValidateKey(outboxMessage.serverMid()))) {
                        CCLog.d(TAG, "validateForSession - Started validation for " + outboxMessage.serverMid());
                        validateSentOutboxMessage(outboxMessage);
                    } else {
                        CCLog.d(TAG, "validateForSession - try to resend it " + outboxMessage.serverMid());
                        outboxMessages.add(outboxMessage);
                    }
                }
            }
        });
    }

    /**
     * True only for the message held as active, from the start of sendOutboxMessage until one of
     * its completion paths clears it.
     */
    public boolean isActivelySendingMid(String mid) {
        return activeOutboxMessage != null && activeOutboxMessage.mid.equals(mid);
    }

    /**
     * Reports where mid sits: 1 for pending in outboxMessages, 2 for failedMessages, 3 for the
     * active send, 0 for none. The checks run in that order and the first hit wins; a message
     * waiting in queuedOutboxMessage reports 0.
     */
    public int isMidQueuedForSending(String mid) {
        int queued = 0;
        synchronized (this) {
            for (CCOutboxMessage message : outboxMessages) {
                if (message.mid.equals(mid)) {
                    return 1;
                }
            }
            for (CCOutboxMessage message : failedMessages) {
                if (message.mid.equals(mid)) {
                    return 2;
                }
            }
            if (activeOutboxMessage != null && activeOutboxMessage.mid.equals(mid)) {queued = 3;}
        }
        return queued;
    }

    /**
     * Returns the first message in queue order whose account is online and which canSend accepts,
     * without removing it; the caller removes it. Returns null while a send runs, while paused, or
     * when the queue is empty. Messages on offline accounts are skipped and stay queued, while
     * unsendable ones on online accounts are purged from the index and dropped during the scan.
     */
    public CCOutboxMessage nextMessageToSend() {
        if (!isSendingMessage && !isPaused && (outboxMessages.size() != 0)) {
            // The loop runs over the list from modifiableList so that entries can be removed from
            // outboxMessages inside it.
            List<CCOutboxMessage> candidates = CCNullSafety.modifiableList(outboxMessages);
            for (CCOutboxMessage message : candidates) {
                CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username);
                if (session != null && session.isOnline()) {
                    if (message.canSend()) {
                        return message;
                    } else {
                        // Purge messages that cannot be sent
                        message.logSendL1("nextMessageToSend - Message cannot be sent. now Purging message");
                        purgeMid(message.mid, "Local/Outbox", message.username);
                        outboxMessages.remove(message);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts pending messages plus the one active send, leaving out failed messages; with 2
     * pending during a send the result is 3.
     */
    public int numMessagesToSend() {
        return outboxMessages.size() + (isSendingMessage == true ? 1 : 0);
    }

    /**
     * Same as numMessagesToSend plus failedMessages; a message in queuedOutboxMessage during its
     * backoff delay falls in none of the terms.
     */
    public int numQueuedMessages() {
        return failedMessages.size() + outboxMessages.size() + (isSendingMessage == true ? 1 : 0);
    }

    /**
     * Only stops new picks; a send already in flight runs to completion.
     */
    public void pause() {
        synchronized (this) {
            isPaused = true;
        }
    }

    //Overridable
    public void playSentSound() {
        // Hook called after a successful send when the sent-sound preference is on; it throws
        // unless overridden.
        throw new RuntimeException("Stub!");
    }

    //Overridable
    public void setSound(){
        // Throws unless a subclass overrides it; nothing in this class calls it.
        throw new RuntimeException("Stub!");
    }
    /**
     * Drops mid from the index of the folder found by path and username, and clears its
     * archive-on-send flag.
     */
    public void purgeMid(String mid, String path, String username) {
        CanaryCoreIndexManager.kIndex().purgeMid(mid, CanaryCoreAccountsManager.kAccounts().folder(path, username));
        CanaryCoreUserDefaults.kDefaults().removeObject(kArchiveKey(mid));
    }

    /**
     * Same as purgeMid, with the folder already resolved.
     */
    public void purgeMidForFolder(String mid, CCFolder folder) {
        CanaryCoreIndexManager.kIndex().purgeMid(mid, folder);
        CanaryCoreUserDefaults.kDefaults().removeObject(kArchiveKey(mid));
    }

    /**
     * Variant that has no validation key to clear.
     */
    public void purgeSentMessages() {
        purgeSentMessages(null);
    }

    /**
     * Returns at once while paused, leaving any validationKey set. Otherwise, on sendingQueue, it
     * walks the pending, failed and sent lists and removes each message that canSend rejects and
     * whose account still has an outbox, purging it from that outbox's index. Only removals from
     * sentMessages refresh views. A non-null validationKey is removed last, which marks validation
     * done so initialize will not revalidate.
     */
    public void purgeSentMessages(final String validationKey) {

        if (isPaused) return;

        sendingQueue.executeAsync(() -> {
            List<CCOutboxMessage> messages =CCNullSafety.modifiableList(outboxMessages);
            for (CCOutboxMessage message : messages) {
                if (!message.canSend()) {
                    if (message.session() != null && message.session().outbox() != null) {
                            purgeMid(message.mid, message.session().outbox().path(), message.username);
                            outboxMessages.remove(message);
                        }
                    }
                }

            messages = CCNullSafety.modifiableList(failedMessages);
            for (CCOutboxMessage message : messages) {
                if (!message.canSend()) {
                    if (message.session() != null && message.session().outbox() != null) {
                            purgeMid(message.mid, message.session().outbox().path(), message.username);
                            failedMessages.remove(message);
                        }
                    }
                }

            messages =CCNullSafety.modifiableList(sentMessages);
            for (CCOutboxMessage message : messages) {
                if (!message.canSend()) {
                    if (message.session() != null && message.session().outbox() != null) {
                            purgeMid(message.mid, message.session().outbox().path(), message.username);
                            sentMessages.remove(message);
                            refreshViewsForOutboxMessage(message);
                        }
                    }
                }

            if (validationKey != null) {
                CanaryCoreUserDefaults.kDefaults().removeObject(validationKey);
                CCLog.d(TAG, "validateForSession - set validated false for " + validationKey);
            }
        });
    }

    /**
     * A null message does nothing. An unknown account still gets the modseq bump, but no outbox or
     * view refresh.
     */
    public void refreshViewsForOutboxMessage(CCOutboxMessage message) {
        if (message != null){
            CanaryCoreKeyCache.kKeys().incrementModseqForMid(message.mid);
            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username);
            if (session != null) {
                CCFolder outbox = session.outbox();
                if (outbox != null) {
                    outbox.refresh();
                }
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                CanaryCoreViewManager.kViews().refreshMailHeaderView();
                CanaryCoreViewManager.kViews().refreshMailDisplayView();
            }
        }
    }

    /**
     * Builds a reply and sends it through autoSendHelperForSession, bypassing the queue and the
     * undo prompt. Recipients come from parsing fullBody as an address list; a parse error is only
     * printed and the null array is passed to newList. The body is replyHtml with the replyTo
     * account's quoted signature, and both In-Reply-To and References are set to mid.
     */
    public void replyToMid(String mid, String fullBody, String subject, String replyHtml, String replyTo, CCOutboxMessageSuccessBlock successBlock) {
        if (mid == null || replyHtml == null) {
            successBlock.call();
        }
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(replyTo);
        CCHTML html = new CCHTML(null, replyHtml, session.quotedSignature(),null,null,null,false);
        CCComposeBuilder builder = new CCComposeBuilder();

        InternetAddress[] replyToArray = null;
        try {
            replyToArray = InternetAddress.parse(fullBody);
        } catch (AddressException e) {
            e.printStackTrace();
        }
        builder.to = CCNullSafety.newList(replyToArray);
        builder.subject = subject;
        builder.baseHtml = html.quotedHtml;
        builder.fromSession = session;
        builder.generateEMLWithCallbackBlock(composeResult -> {
            MimeMessage data = composeResult.builder;
            try {
                data.setHeader("In-Reply-To", mid);
                data.setHeader("References", mid);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            autoSendHelperForSession(session, null, data, 0, successBlock);
        }, CanaryCoreTrackingManager.kTrack().shouldTrackMessage());
    }

    /**
     * Sends a quick quoted reply to a cached message, optionally as a calendar response. It
     * returns silently unless the header, its mid and session, and the cached EML message are all
     * present. The text is wrapped in a span and quoted through CCComposeGenerator, which also
     * supplies recipients, subject and sender. With calendar data the body becomes just the
     * subject, the data is attached twice, and a valid replyTo replaces the To list.
     */
    public void replyToMid(String mid, String text, String replyTo, byte[] data, String subject,
                           CCOutboxMessageSuccessBlock successBlock)
    {
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
        if (header == null) return;
        if (header.mid == null) return;
        if (header.session == null) return;

        CCMessage message = CanaryCoreEMLCache.kEML().messageForMid(mid);
        if (message == null) return;

        // Generate the quoted reply
        CCComposeGenerator composer = new CCComposeGenerator(header, message, null, null, null, 1);
        String defaultText = text;

        composer.quickBody = "<span>" + defaultText + "</span>";
        composer.parse();

        String baseHtml = composer.parseHTMLAndHideBlockquote(false);

        CCComposeBuilder builder = new CCComposeBuilder();
        builder.to = composer.to;
        builder.cc = composer.cc;
        builder.bcc = composer.bcc;
        builder.subject = composer.subject;

        if (data != null) {
            // Strips only the first matching prefix, then prepends the given subject. For header
            // subject "Invitation: Team sync" and subject "Accepted:", the result is "Accepted:
            // Team sync", since the remaining text keeps its leading space.
            String iCalMethods[] = {"Invitation:", "Accepted:", "Declined:", "Maybe:"};

            String iCalSubject = header.subject;

            for (String prefix : iCalMethods) {
                if (iCalSubject.startsWith(prefix)) {
                    iCalSubject = iCalSubject.substring(prefix.length());
                    break;
                }
            }

            builder.subject = subject + iCalSubject;
        }
        builder.baseHtml = baseHtml;
        builder.header = header;
        builder.message = message;
        builder.fromAlias = composer.fromAlias;
        builder.fromSession = composer.fromSession;
        builder.attachments = null;

        if (data != null) {

            try {
                CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.session);

                // Both parts are parsed from the same bytes, using the mail session of the message
                // account's IMAP connection. One is marked inline as text/calendar and one is a
                // plain attachment, and both are named reply.ics.
                MimeMessage icsAttachment = new MimeMessage(session.imap().getSession(), new ByteArrayInputStream(data));
                icsAttachment.setFileName("reply.ics");
                icsAttachment.setHeader("Content-Type", "text/calendar");
                icsAttachment.setDisposition("inline");

                // Also add a regular attachment
                MimeMessage attachment = new MimeMessage(session.imap().getSession(), new ByteArrayInputStream(data));
                attachment.setFileName("reply.ics");

                builder.attachments = CCNullSafety.newList(icsAttachment, attachment);

                String invitationHtml = "<html><body><div>" + builder.subject + "</div></body></html>";
                builder.baseHtml = invitationHtml;

                // A replyTo that fails VALIDATE_EMAIL leaves the generator's To list in place.
                if (CCComposeBuilder.VALIDATE_EMAIL(replyTo)) {
                    builder.to = CCNullSafety.newList(new InternetAddress(replyTo));
                }
            } catch (MessagingException e) {
                e.printStackTrace();
            }}

        builder.inlineForwardedAttachments = null;
        builder.inlineDisplayedAttachments = null;
        WeakReference<CCSendingManagerImplementation> weakSelf = new WeakReference<>(this);
        builder.generateEMLWithCallbackBlock(composeResult ->
                        weakSelf.get().autoSendHelperForSession(composeResult.session, message, composeResult.builder, composeResult.numAttachments, successBlock),
                CanaryCoreTrackingManager.kTrack().shouldTrackMessage());
    }

    /**
     * Moves every failed entry with mid back to pending with failedToSend cleared, then triggers
     * sending. Locking failedMessages itself matches the monitor that Collections.synchronizedList
     * uses, so the scan and removal cannot interleave with other list calls. failedAttempts is
     * kept, so the backoff continues from the earlier count.
     */
    public void resendMessageForMid(String mid) {
        List<CCOutboxMessage> messages = new ArrayList<>();
        synchronized (failedMessages) {
            for (CCOutboxMessage message : failedMessages) {
                if (message.mid.equals(mid)) {
                    messages.add(message);
                }
            }
            failedMessages.removeAll(messages);
        }
        for (CCOutboxMessage message : messages) {
            message.failedToSend = false;
            outboxMessages.add(message);
        }
        tryToSendOutstandingMessages();
    }

    /**
     * Clears the pause under the lock, then starts sending, which also runs the purge that the
     * pause had blocked.
     */
    public void resume() {
        synchronized (this) {
            isPaused = false;
        }
        tryToSendOutstandingMessages();
    }
    /**
     * Overload with a follow-up time of 0 and no auto-track URL.
     */
    public void sendMessageWithSession(String username, MimeMessage data, CCComposeBuilder composer, String draftMid, CCMessage repliedMessage, CCOutboxMessageProgressBlock progressBlock, CCOutboxMessageSuccessBlock successBlock, CCOutboxMessageFailureBlock failureBlock, boolean shouldArchive) {
        sendMessageWithSession(username, data, composer, draftMid, repliedMessage, progressBlock, successBlock, failureBlock, shouldArchive, 0, null);
    }

    /**
     * Enqueues a composed message in a ParallelExecutor task. The task fills a CCOutboxMessage,
     * indexes the MIME data into the account's outbox folder, records the archive-on-send flag and
     * posts DraftUpdated, then appends the message and triggers sending. The queue id is MID_HASH
     * of the Message-ID joined to username with an underscore; for "<a@b>" and "u@x" the hashed
     * text is "<a@b>_u@x". Indexing failures and a missing session are logged, and the message is
     * still queued.
     */
    public void sendMessageWithSession(String username, MimeMessage data, CCComposeBuilder composer, String draftMid, CCMessage repliedMessage, CCOutboxMessageProgressBlock progressBlock, CCOutboxMessageSuccessBlock successBlock, CCOutboxMessageFailureBlock failureBlock, boolean shouldArchive, long followupTime, String autoTrackUrl) {
        // Log on the calling thread, then move the work onto a background thread
        if (composer != null) {
            composer.logSendL1("send message with session, currently main thread");
        } else {
            CCLog.d("[SendingManager]", "sendMessageWithSession - composer is null, cannot log send message");
        }

        ParallelExecutor.kAsync().executeAsync(() -> {
            if (composer != null) {
                composer.logSendL1("send message with session, now in async thread");
            } else {
                CCLog.d("[SendingManager]", "sendMessageWithSession - composer is null, cannot log send message");
            }
            CCLog.d("[SendingManager]", "Sending Message with Session");
            CCOutboxMessage outboxMessage = new CCOutboxMessage();
            outboxMessage.username = username;
            outboxMessage.data = data;
            outboxMessage.composer = composer;
            outboxMessage.draftMid = draftMid;
            outboxMessage.repliedMessage = repliedMessage;
            outboxMessage.progressBlock = progressBlock;
            outboxMessage.successBlock = successBlock;
            outboxMessage.failureBlock = failureBlock;
            outboxMessage.followupTime = followupTime;
            outboxMessage.autoTrackUrl = autoTrackUrl;
            String messageID = CCMimeHelper.getMessageID(data);
            String uid = CanaryCoreRelationsManager.MID_HASH(messageID + "_" + username);
            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);
            ArrayList<MimeMessage> messages = new ArrayList<>();
            messages.add(data);
            if (session != null && session.outbox() != null) {
                try {
                    if (composer != null) {
                        composer.logSendL1("[SendingManager] sendMessageWithSession , indexing outbox messages");
                    } else {
                        CCLog.d("[SendingManager]", "sendMessageWithSession - composer is null, cannot log indexing outbox messages");
                    }
                    Set<CCThread> result = CanaryCoreIndexManager.kIndex().indexMessages(messages, session.outbox(), true);
                    session.outbox().updateThreadHeaders(result);
                    CanaryCoreActiveManager.kCore().notifyFolderUpdated(session.outbox());
                    if (composer != null) {
                        composer.logSendL1("[SendingManager] Indexing outbox messages completed for session: " + username);
                    } else {
                        CCLog.d("[SendingManager]", "sendMessageWithSession - composer is null, cannot log indexing outbox messages completed");
                    }
                } catch (MessagingException e) {
                    String fail_message = "Index fail: " + e.getMessage();
                    CCLog.e("[SendingManager]", fail_message);
                    e.printStackTrace();
                }
            } else {
                if (composer != null) {
                    composer.logSendL1("[SendingManager] sendMessageWithSession - session is null, cannot index outbox messages");
                } else {
                    CCLog.d("[SendingManager]", "sendMessageWithSession - composer is null, cannot log session is null");
                }
            }
            // See if we need to set an archive flag
            if (shouldArchive) {
                // Keyed by uid, the same id given to outboxMessage.mid below, so the success path
                // in sendOutboxMessage can find the flag.
                CanaryCoreUserDefaults.kDefaults().setBool(kArchiveKey(uid), true);
            }
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.DraftUpdated, uid);
            CCRealm.kRealm().synchronizeKeyChanges();
            outboxMessage.mid = uid;
            if (composer != null) {
                composer.logSendL1("[SendingManager] sendMessageWithSession - add in outboxMessages: " + outboxMessage.mid);
            } else {
                CCLog.d("[SendingManager]", "sendMessageWithSession - composer is null, cannot log add in outboxMessages");
            }
            // Appended only after indexing, so no trigger can pick the message before it is in the
            // outbox folder.
            outboxMessages.add(outboxMessage);


            tryToSendOutstandingMessages();
            refreshViewsForOutboxMessage(outboxMessage);
        });
    }


    /**
     * Runs one message through the undo prompt, the SMTP send and completion. Null data makes it
     * purge the message from the outbox and move on without marking it active. Otherwise it marks
     * the message active, queues its mid and any draft mid for purging, and builds the draft
     * cleanup, answered-flag, abort and send blocks. With undo disabled it sends at once;
     * otherwise it waits for permission from the status manager.
     */
    public void sendOutboxMessage(CCOutboxMessage message) {
        if (message.data == null) {
            CCLog.e("[SendingManager]", "sendOutboxMessage - Message data is null for mid: " + message.mid);
            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username);
            CCFolder outbox = session.outbox();
            purgeMidForFolder(message.mid, outbox);
            tryToSendOutstandingMessages();
            return;
        }
        CCLog.d("[SendingManager]", "Sending Outbox Message");
        isSendingMessage = true;
        activeOutboxMessage = message;
        message.cancelledSend = false;
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username);
        CanaryCoreDraftsManager.kDrafts().enqueuePurgeableMid(message.mid, message.username);
        if (!CCNullSafety.nullOrEmpty(message.draftMid)) {
            CanaryCoreDraftsManager.kDrafts().enqueuePurgeableMid(message.draftMid, message.username);
        }
        CCComposeDraftBlock purgeDraftBlock = () -> {
            CCLog.d("[SendingManager]", "Purge Old Draft when Sent");
            CanaryCoreDraftsManager.kDrafts().purgeOldDraftsForSession(message.username);
        };
        // Sets the IMAP answered flag on each valid cached key of the replied message, each in its
        // own folder, for the sending account.
        CCComposeRepliedBlock repliedBlock = () -> {
            if (message.repliedMessage != null) {
                List<CCKey> keys = CanaryCoreKeyCache.kKeys().validKeysForMid(message.repliedMessage.uniqueMessageId());

                for (CCKey key : keys) {
                    CCUidSet uids = CCUidSet.newSet(Long.valueOf(key.uid));
                    CCFolderSynchronizationManager.kSync().addFlag(new Flags(Flags.Flag.ANSWERED), uids, key.folder, session.username());
                }

            }
        };
        // Set by the abort, success and failure paths, so a permission callback that arrives after
        // any of them is ignored.
        AtomicBoolean aborted = new AtomicBoolean(false);
        // Ended in the abort block and at the end of the success and failure callbacks.
        CanaryCoreBackgroundManager.kBackground().beginTaskWithExpirationHandler(session.username());

        // Undo path. It clears old drafts, then either reopens the composer (openCompose true with
        // a saved builder) or saves the MIME data back as a draft. It then purges the message from
        // the outbox, reports a cancel to the failure block and frees the active slot; the message
        // is not put back in any list. It is called with true when the undo prompt is declined and
        // with false when a cancelled send fails.
        CCComposeAbortBlock abortBlock = openCompose -> {
            CCLog.d("[SendingManager]", "Abort block called");
            aborted.set(true);
            purgeDraftBlock.call();
            if (openCompose && message.composer != null) {
                openComposeForBuilder(message.composer);
            } else {
                CanaryCoreDraftsManager.kDrafts().saveDraftWithData(message.data, message.username, null);
            }
            CanaryCoreKeyCache.kKeys().incrementModseqForMid(message.mid);
            purgeMidForFolder(message.mid, CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username).outbox());
            if (message.failureBlock != null) {
                message.failureBlock.call(new Exception("com.canary.undo User decided to cancel"));
            }
            isSendingMessage = false;
            message.failedToSend = true;
            activeOutboxMessage = null;
            if (activeStatus != null) {activeStatus.progress = 1.0;}
            activeOperation = null;
            tryToSendOutstandingMessages();
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
            CanaryCoreBackgroundManager.kBackground().endBackgroundTaskWithIdentifier();
        };

        // Starts the SMTP send. A status item is shown plainly for failedAttempts 0, with a cancel
        // action for 1 to 3, and not at all from 4 on. The tracker register call is made only for
        // attempts 0 to 2, since MAX_RETRY_ATTEMPTS - 1 is 3. The returned operation is kept in
        // activeOperation so cancelRunningSendForMid can cancel it.
        CCComposeSendBlock sendBlock = () -> {
            CCStatusItem item;
            // Closes whatever status item was active before this send replaces it.
            if (activeStatus != null) {activeStatus.progress = 1.0;}
            String subject = "(No Subject)";
            if (message.failedAttempts > 0 && message.failedAttempts < MAX_RETRY_ATTEMPTS ) {
                String finalMid = message.mid;
                Runnable undoAction = () -> {
                    // Both cancels are called because they cover different states:
                    // cancelSendForMid handles queued copies, and cancelRunningSendForMid stops
                    // this active send.
                    cancelSendForMid(finalMid);
                    cancelRunningSendForMid(finalMid);
                };
                item = CanaryCoreStatusManager.kStatus().showStatus("Sending: " + (message.subject() != null && !message.subject().isEmpty()  ? message.subject() : subject), cancel -> {
                    undoAction.run(); 
                });
            } 
            else if (message.failedAttempts == 0) {
                item = CanaryCoreStatusManager.kStatus().showStatus("Sending: " + (message.subject() != null && !message.subject().isEmpty()  ? message.subject() : subject));
            }
            else {
                item = null;
            }
            activeStatus = item;
            if (message.failedAttempts < MAX_RETRY_ATTEMPTS - 1) {
                registerTrackerDelayForMid(message.mid,  0);
            }

            activeOperation = CCFolderSynchronizationManager.kSync().sendMessageWithSession(message.username, message.data, (sent, total) -> {
                if (message.progressBlock != null) {
                    message.progressBlock.call(sent, total);
                }
            }, () -> {
                // Success path. The archive flag, draft purge and answered flag are handled before
                // the active slot is freed, and the slot is freed before
                // tryToSendOutstandingMessages so the next message can be picked. The message then
                // joins sentMessages, validation starts, and successBlock runs last.
                aborted.set(true);
                CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventSentEmail);
                registerTrackerDelayForMid(message.mid, 1);


                // sendMessageWithSession stored this flag under the same mid when shouldArchive
                // was true.
                if (CanaryCoreUserDefaults.kDefaults().getBool(kArchiveKey(message.mid))) {
                    archiveThreadForMid(message.mid);
                }

                purgeDraftBlock.call();

                repliedBlock.call();
                double followupTime = message.followupTime;
                // Participants are saved for tracking only on non-Windows platforms and only when
                // tracking is on.
                if (CanaryCorePreferencesManager.platformType != CCPlatformType.WINDOWS) {
                    if (CanaryCoreTrackingManager.kTrack().shouldTrackMessage()) {
                        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(message.mid);
                        if (header != null) {
                            header.saveParticipantsForTracking();
                        }
                    }}

                // Remove from outbox, and try to send more
                isSendingMessage = false;
                activeOutboxMessage = null;
                activeOperation = null;
                refreshViewsForOutboxMessage(message);
                tryToSendOutstandingMessages();
                if (item != null) {item.progress = 1.0;}
                if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_NOTIFICATIONS_SENT_SOUND)) {
                    playSentSound();
                }
                if (message.autoTrackUrl != null) {
                    autoTrack(message.autoTrackUrl);
                }

                // Stays here until purgeSentMessages finds that canSend rejects it.
                sentMessages.add(message);
                CCFolder sentFolder = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username).sent();
                if (sentFolder != null) {
                    sentFolder.synchronizeServer();
                }

                CanaryCoreViewManager.kViews().refreshCompactSidebarState();
                session.setNumSent(session.numSent() + 1);
                // The validate flag is set before the Sent folder is checked, so an interrupted
                // check is retried by initialize on the next start.
                validateSentOutboxMessage(message);
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.DraftUpdated, message.mid);
                CanaryCoreRateManager.kRating().incrementEvent(CanaryCoreEventsManager.kFeatureEventSentEmail);
                if (CanaryCoreUtilitiesManager.kUtils().isBackground()) {
                    String subjector;
                    if (CCNullSafety.nullOrEmpty(message.subject())) {
                        subjector = "(No Subject)";
                    } else {
                        subjector = message.subject();
                    }
                    CCNotificationsManager.kNotifier().sendLocalNotificationForTitle("Email Sent!", subjector, new ConcurrentHashMap(), null,  session.username(), null);
                } else {
                    // The delayed task closes this status after 3 seconds.
                    CCStatusItem done = CanaryCoreStatusManager.kStatus().showStatus("Email Sent!", DrawableNames.round_done_24);

                    DelayedExecutor.getInstance().executeDelayed(() -> {
                        done.progress = 1.0;
                        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationStatusItemFinished,null);
                    }, 3,TimeUnit.SECONDS);
                }
                CanaryCoreBackgroundManager.kBackground().endBackgroundTaskWithIdentifier();
                if (message.successBlock != null) {
                    message.successBlock.call();
                }
            }, error -> {
                // Failure path. A send marked cancelledSend becomes an undo through
                // abortBlock(false), which saves the data as a draft instead of retrying. Any
                // other failure reports the error, counts the attempt and re-appends the message
                // to outboxMessages, where the next pick waits a longer backoff delay.
                registerTrackerDelayForMid(message.mid,2);

                if (message.cancelledSend) {
                    abortBlock.call(false);
                } else {
                    aborted.set(true);
                    CCLog.e(TAG, "sendOutboxMessage - Failed callback: " + error);
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(message.mid);
                    if (message.failureBlock != null) {
                        message.failureBlock.call(error);
                    }
                    isSendingMessage = false;
                    message.failedToSend = true;
                    // Checked before the increment, so the dialog appears only for the first
                    // failure.
                    if (message.failedAttempts == 0 ) {
                        CanaryCoreAlertDialogManager.kDialog().warning("Sending Failed", "Email moved to Outbox. The app will attempt to resend the email.");
                    }

                    message.failedAttempts++;
                    activeOutboxMessage = null;
                    activeOperation = null;


                    CCLog.e(TAG, "sendOutboxMessage - Failed to send message " + CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username));
                    outboxMessages.add(message);
                    tryToSendOutstandingMessages();
                    CanaryCoreViewManager.kViews().refreshMailSelectionView();
                }
                // After the increment, failedAttempts == 1 means this was the first failure, so
                // analytics and the exception record are sent once per message in either branch.
                // The background local notification is sent on every failure, including a
                // cancelled one.
                if (CanaryCoreUtilitiesManager.kUtils().isBackground()) {
                    if (message.failedAttempts == 1) {
                        CCAnalyticsManager.kAnalytics().trackEvent(CCAnalyticsManagerImplementation.kEventSendMessageFailed);
                        CanaryCoreFirebaseManager.kFirebase().recordException(error);
                    }
                    String subjector;
                    if (CCNullSafety.nullOrEmpty(message.subject())) {
                        subjector = "(No Subject)";
                    } else {
                        subjector = message.subject();
                    }
                    CCNotificationsManager.kNotifier().sendLocalNotificationForTitle("Sending Failed", subjector, new ConcurrentHashMap(), null,  session.username(), null);

                } else if (message.failedAttempts == 1) {
                    CCAnalyticsManager.kAnalytics().trackEvent(CCAnalyticsManagerImplementation.kEventSendMessageFailed);
                    CanaryCoreFirebaseManager.kFirebase().recordException(error);
                }
                if (item != null) {item.progress = 1.0;}

                CanaryCoreBackgroundManager.kBackground().endBackgroundTaskWithIdentifier();
            });
        };

        // A value of 0 starts the send at once. Otherwise permission is requested with
        // secondsOfUndo * 5.0 (3 gives 15.0); fire true sends, and fire false runs the abort block
        // with openCompose true.
        int secondsOfUndo = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_UNDO_SEND);
        if (secondsOfUndo == 0) {
            sendBlock.call();
        } else {
            CanaryCoreStatusManager.kStatus().requestPermission("Sending: " + (CCNullSafety.nullOrEmpty(message.subject()) ? "(No Subject)" : message.subject()), secondsOfUndo * 5.0, fire -> {
                if (aborted.get()) return;
                if (fire) {
                    sendBlock.call();
                } else {
                    abortBlock.call(true);
                }
            });
        }

        // Runs right after the send starts or the prompt is shown, not after completion.
        refreshViewsForOutboxMessage(message);
    }

    /**
     * Collects the cached threads of pending messages that belong to session and hands them to the
     * outbox folder's updateThreadHeaders. Only outboxMessages is scanned, so failed, active and
     * queued messages are left out. A thread is included only if its own session also matches.
     */
    public void synchronizeLocalOutboxMessagesForSession(CCSession session) {
        synchronized (this) {
            HashSet<CCThread> set = new HashSet<>();
            for (CCOutboxMessage message : outboxMessages) {
                if (message.username.equals(session.username()) == false) continue;
                String mid = message.mid;
                CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
                if (thread != null && thread.session.equals(session.username())) {
                    set.add(thread);
                }
            }

            if (session.outbox() != null) {
                session.outbox().updateThreadHeaders(set);
            }
        }
    }
    /**
     * Purges first (skipped while paused). Then, on sendingQueue, it takes the next message under
     * the instance lock, removes it from outboxMessages and parks it in queuedOutboxMessage. The
     * send is scheduled on DelayedExecutor after a backoff delay. It is called from the completion
     * paths, when messages are added, and from resume.
     */
    public synchronized  void tryToSendOutstandingMessages() {
        purgeSentMessages();
        sendingQueue.executeAsync(() -> {
            CCOutboxMessage nextMessage = null;
            synchronized (this) {
                nextMessage = nextMessageToSend();
                if (nextMessage != null) {
                    outboxMessages.remove(nextMessage);
                    queuedOutboxMessage = nextMessage;
                }
            }
            // The cast applies to the power before the multiply. failedAttempts 0 gives (long)0.5
            // = 0 ms, 1 gives 1000 ms, 2 gives 2000 ms and 3 gives 4000 ms; at 10 attempts, 512000
            // ms is capped to 300000 ms.
            if (nextMessage != null) {
                // Send with exponential backoff delay
                long delay = (long) Math.pow(2, nextMessage.failedAttempts - 1) * INITIAL_RETRY_DELAY_MS;
                // Cap the delay to prevent excessive waiting
                delay = Math.min(delay, MAX_RETRY_DELAY_MS);
                // The weak reference lets the delayed task skip the send if the manager is gone by
                // then.
                WeakReference<CCSendingManagerImplementation> weakThis = new WeakReference<>(this);

                CCOutboxMessage finalNextMessage = nextMessage;
                DelayedExecutor.getInstance().executeDelayed(() -> {
                    // Carry over the message in a local variable, so that if somebody cancels
                    // it when it is being popped out of the queue, the local variable is already
                    // set, and we don't check the cancel again
                    CCSendingManagerImplementation self = weakThis.get();
                    if (self != null) {
                        self.queuedOutboxMessage = null;
                        self.sendOutboxMessage(finalNextMessage);
                    }
                }, delay, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Records that serverMid awaits confirmation, then asks the sync manager to find the sent
     * copy. If the account's Sent folder is not loaded yet, the check is handed to the session
     * with a new CCOutboxMessage carrying only mid and data, and the flag stays set. On
     * confirmation, a positive uid is mapped to mid in Sent, while a uid of 0 or less purges mid
     * from Local/Outbox; either way purgeSentMessages(key) then clears the flag. On failure the
     * flag stays, so initialize revalidates on the next start.
     */
    public void validateForSession(CCSession session, String mid, String serverMid, MimeMessage data)
    {
        String key = kValidateKey(serverMid);
        CanaryCoreUserDefaults.kDefaults().setBool(key, true);
        CCLog.d(TAG, "validateForSession - set validated true for " + key);

        if (session != null && session.sent() == null) {
            CCOutboxMessage outboxMessage = new CCOutboxMessage();
            outboxMessage.mid = mid;
            outboxMessage.data = data;
            session.performValidateOnSentLoaded(outboxMessage);
            return;
        }

        CCFolderSynchronizationManager.kSync().validateSentMessageForSession(session, serverMid, data, (uid, validated, error) -> {
			// Now that we have validated, record this and make it accessible
			if (validated && error ==  null) {
                CCLog.d(TAG, "validateForSession - SENT: Successfully validated sent message: " + session.username());
                if (uid > 0) {
					CanaryCoreIndexManager.kIndex().mapUid(uid, session.sent(), mid);
				} else {
					// Purge from the outbox
					sendingQueue.executeAsync(() -> {
                        purgeMid(mid, "Local/Outbox", session.username());
                    });
				}
				purgeSentMessages(key);
			} else {
                CCLog.d(TAG, "validateForSession - SENT: Failed to validate sent message: " + (session != null ? session.username() : "[Null Session]"));
                CCLog.d(TAG, "validateForSession - SENT: Will revalidate on next launch: " + (session != null ? session.username() : "[Null Session]"));
            }
		});
    }

    /**
     * Passes serverMid for the flag and the server lookup, and the local mid for index mapping and
     * purging. The session is looked up by username and may be null.
     */
    public void validateSentOutboxMessage(CCOutboxMessage message) {
        String serverMid = message.serverMid();
        String mid = message.mid;
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.username);
        validateForSession(session, mid, serverMid, message.data);

    }
}
