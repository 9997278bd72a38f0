/*
 * Keeps the app's record of scheduled (send-later) messages and drives a remote send-later service
 * through its /schedule/v2, /reschedule/v2, /cancel, /list and /eml endpoints. A ConcurrentHashMap
 * keyed by message id mirrors the CCSendLaterMessage rows that the realm holds, and it is loaded
 * once when the manager is built. Scheduling, rescheduling and canceling first change local state:
 * cache entries, key activity and the account's scheduled folder index. They then post a JSON
 * payload, built mostly by authInfoForSession, and undo those local changes when the reply is
 * missing, is an error or has a status other than 200. Queue-bound steps run one at a time on a
 * single SerialExecutor, and network callbacks continue outside it. The refreshingSession set
 * stops a second list-and-index pass from starting for an account while one is still running.
 */
package managers;

import async.DelayedExecutor;
import async.SerialExecutor;

import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCAtomicCounter;

import com.google.common.util.concurrent.AtomicDouble;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import managers.blocks.CCAuthInfoBlock;
import managers.blocks.CCEnsureEmlBlock;
import managers.blocks.CCEnsureEmlForThreadBlock;
import managers.blocks.CCScheduleCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCKey;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCSMTPMimeMessage;
import objects.CCSMTPSession;
import objects.CCSendLaterMessage;
import objects.CCSession;
import objects.CCThread;
import objects.CCThreadSafeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resource.LocalStrings;

import shared.CCLinkSession;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;
import shared.CCTime;

/**
 * Used as a process-wide singleton through kSendLater(), but the constructor is public, and any
 * instance built directly loads its own cache from the realm.
 */
public class CanaryCoreSendLaterManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built manager.
     */
    private volatile static CanaryCoreSendLaterManager mInstance;
    /**
     * Maps a mid (the relation hash of an eml id joined by '_' to its owner) to one
     * CCSendLaterMessage. It is written by saveSendLaterMessageForMid,
     * removeSendLaterMessageForMid and, through replaceSendLaterMessage, by the realm, which
     * receives this map directly.
     */
    public ConcurrentHashMap<String, CCSendLaterMessage> cache = new ConcurrentHashMap<String, CCSendLaterMessage>();
    /**
     * A single serial queue for the local steps of schedule, reschedule, cancel and refresh, so
     * their key, realm and index changes do not run at the same time.
     */
    private SerialExecutor sendLaterQueue = new SerialExecutor("SendLaterQueue");
    /**
     * Usernames with a refresh in progress. Every access locks on the set itself, so a check and
     * its follow-up change see the same contents.
     */
    public CCThreadSafeSet refreshingSession = new CCThreadSafeSet();

    public static final int MAX_SEND_LATER_DAYS = 30;
    private static final String TAG = "[SendLater]";
    /**
     * Used as the retry count for authInfoForSession, with one second between tries. With 15, a
     * session gets one immediate check plus up to 15 delayed checks, or about 15 seconds of
     * waiting, before it gives up.
     */
    private static final int TOKEN_WAIT_SECONDS = 15;
    /**
     * 5 * 60 * 1000 = 300000 ms. updateSignInForSession only picks a scheduled mail whose due time
     * lies beyond now plus this margin.
     */
    static final long kSignInUpdateMarginMillis = 5 * 60 * 1000;

    /**
     * Treats a positive send_at below 100000000000 as seconds and everything else as milliseconds,
     * so both units compare correctly. For example, 1700000000 becomes 1700000000000, while
     * 1700000000000 and 0 come back unchanged.
     */
    static long sendAtMillis(JSONObject email) {
        long t = email.optLong("send_at");
        return (t > 0 && t < 100000000000L) ? t * 1000 : t;
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each building one.
     */
    private static CanaryCoreSendLaterManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreSendLaterManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreSendLaterManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreSendLaterManager kSendLater() {
        return getInstance();
    }

    /**
     * Fills the cache from every send-later row in the realm, on whichever thread first builds the
     * manager, so lookups such as isMidScheduled work before any refresh has run.
     */
    public CanaryCoreSendLaterManager() {
        ArrayList<CCSendLaterMessage> allMessages = CCRealm.kRealm().allSendLaterMessage();
        for (CCSendLaterMessage m : allMessages) {
            cache.put(m.mid, m);
        }
    }

    /**
     * Marks an account as refreshing. refreshForSession calls this only after checking
     * isRefreshingSession on the serial queue.
     */
    public void addSessionForRefresh(String session) {
        synchronized (refreshingSession) {
            refreshingSession.add(session);
        }
    }

    /**
     * Builds the credentials payload for the service and hands it to block, or hands null when
     * there is no session, no link session, no auth key or a JSON error. Callers add eml fields to
     * the same object before posting it.
     */
    private void authInfoForSession(CCSession session, CCAuthInfoBlock block, int retry) {
        // Wait once a second for the refresh token if it is not ready yet.
        // If the token is not ready after several attempts, just give up.
        if(session == null) {
            block.call(null);
            return;
        }
        // Waiting applies only to token accounts, those with a non-empty keychainItem, whose oauth
        // object or refresh token is still missing. Password accounts go straight on.
        if (!CCNullSafety.nullOrEmpty(session.keychainItem) && (session.oauth == null || CCNullSafety.nullOrEmpty(session.oauth.refreshToken()))) {
            // Each retry counts down by one. For example, retry 2 leads to checks at about 1 s and
            // 2 s, and then the call with retry 0 gives up and calls block with null.
            if(retry > 0) {
                DelayedExecutor.getInstance().executeDelayed(() -> {
                    authInfoForSession(session, block, retry - 1);
                }, 1, TimeUnit.SECONDS);
            } else {
                CCLog.d(TAG, "[" + session.username() + "] No refresh token after " + TOKEN_WAIT_SECONDS + " s, not scheduling");
                block.call(null);
            }
            return;
        }

        // The link session supplies the send-later auth key, so without one for this username
        // nothing can be signed and the result is null.
        CCLinkSession linkSession = CanaryCoreLinkManager.kLinks().getSession(session.username());
        if (linkSession == null) {
            block.call(null);
            return;
        }
        // The auth key arrives asynchronously. An empty key also ends with null, so callers only
        // ever see a complete payload or null.
        linkSession.getSendLaterAuthKey(authKey -> {

            if(CCNullSafety.nullOrEmpty(authKey)) {
                block.call(null);
                return;
            }

            try {
                JSONObject json = new JSONObject();

                CCNullSafety.putInJSONObject(json, "user", session.username());
                CCNullSafety.putInJSONObject(json, "auth_key", authKey);

                // For Exchange, a token account sends the refresh token as the refresh value and
                // as both passwords with is_token 1. A password account sends an empty refresh
                // value, the exchange password for both, and is_token 0.
                if (session.useExchange) {
                    if (!CCNullSafety.nullOrEmpty(session.keychainItem)) {
                        CCNullSafety.putInJSONObject(json, "refresh", session.oauth.refreshToken());
                        CCNullSafety.putInJSONObject(json, "is_token", 1);
                        CCNullSafety.putInJSONObject(json, "smtp_password", session.oauth.refreshToken());
                        CCNullSafety.putInJSONObject(json, "imap_password", session.oauth.refreshToken());
                    } else {
                        CCNullSafety.putInJSONObject(json, "refresh", "");
                        CCNullSafety.putInJSONObject(json, "is_token", 0);
                        CCNullSafety.putInJSONObject(json, "smtp_password", session.exchangePassword);
                        CCNullSafety.putInJSONObject(json, "imap_password", session.exchangePassword);
                    }
                    // Graph accounts use a fixed Graph base URL and others use their own service
                    // endpoint. The same value goes into both smtp_host and imap_host.
                    String exchangeUrl = (session.isGraph() ? "https://graph.microsoft.com/v1.0" : session.exchangeServiceEndpoint);
                    CCNullSafety.putInJSONObject(json, "smtp_user", session.exchangeEmailAddress);
                    CCNullSafety.putInJSONObject(json, "smtp_port", session.smtpPort);
                    CCNullSafety.putInJSONObject(json, "smtp_host", exchangeUrl);
                    CCNullSafety.putInJSONObject(json, "imap_user", session.exchangeEmailAddress);
                    CCNullSafety.putInJSONObject(json, "imap_port", session.imapPort);
                    CCNullSafety.putInJSONObject(json, "imap_host", exchangeUrl);
                    // The sent folder name prefers the folder's exchangePath, then its path. With
                    // no sent folder at all, "Sent Items" is sent.
                    CCFolder sentFolder = session.sent();
                    String sentFolderName = null;
                    if (sentFolder != null) {
                        if (sentFolder.exchangePath != null) {
                            sentFolderName = sentFolder.exchangePath;
                        } else {
                            sentFolderName = sentFolder.path();
                        }
                    }
                    CCNullSafety.putInJSONObject(json, "sent_folder", (sentFolderName == null) ? "Sent Items" : sentFolderName);
                    CCNullSafety.putInJSONObject(json, "is_exchange", 1);
                    // insecure is the inverse of the Exchange certificate check, so a certificate
                    // that fails the check yields true.
                    CCNullSafety.putInJSONObject(json, "insecure", !session.exchange().isCertificateValid());

                } else {
                    // For IMAP/SMTP accounts the refresh token is sent only when a keychainItem is
                    // set. Null passwords become empty strings.
                    CCNullSafety.putInJSONObject(json, "refresh", !CCNullSafety.nullOrEmpty(session.keychainItem) ? session.oauth.refreshToken() : "");
                    CCNullSafety.putInJSONObject(json, "imap_user", session.imapUsername);
                    CCNullSafety.putInJSONObject(json, "imap_port", session.imapPort);
                    CCNullSafety.putInJSONObject(json, "imap_password", CCNullSafety.nullSafeOrDefault(session.imapPassword, ""));
                    CCNullSafety.putInJSONObject(json, "imap_host", session.imapHostname);

                    CCNullSafety.putInJSONObject(json, "smtp_user", session.smtpUsername);
                    // Outlook accounts always report SMTP port 587, whatever smtpPort holds.
                    CCNullSafety.putInJSONObject(json, "smtp_port", CCNullSafety.conditionalOrDefault(session.isOutlook(), 587, session.smtpPort));
                    CCNullSafety.putInJSONObject(json, "smtp_password", CCNullSafety.nullSafeOrDefault(session.smtpPassword, ""));
                    CCNullSafety.putInJSONObject(json, "smtp_host", session.smtpHostname);

                    CCNullSafety.putInJSONObject(json, "sent_folder", session.sent().path());
                    // is_token is 0 only when keychainItem is null.
                    CCNullSafety.putInJSONObject(json, "is_token", session.keychainItem == null ? 0 : 1);
                    CCNullSafety.putInJSONObject(json, "is_exchange", 0);
                    CCNullSafety.putInJSONObject(json, "insecure", session.ignoreCertificate());
                }
                // The same mutable JSONObject goes to the caller, which adds eml, eml_id and
                // send_at to it in place.
                block.call(json);
            } catch (JSONException e) {
                e.printStackTrace();
                block.call(null);
            }
        });
    }

    /**
     * Starts the token wait with the full TOKEN_WAIT_SECONDS retry budget.
     */
    public void authInfoForSession(CCSession session, CCAuthInfoBlock block) {
        authInfoForSession(session, block, TOKEN_WAIT_SECONDS);
    }

    /**
     * True on Windows regardless of remote config. On other platforms it depends on the
     * use_schedule_send_android remote flag. refreshForSession and updateSignInForSession check it
     * before doing any work.
     */
    public boolean canUseSendLater(){
        return CanaryCoreRemoteConfigManager.kRemotes().getBool("use_schedule_send_android")
                || CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS;
    }

    /**
     * Cancels one scheduled message. It first hides the message locally: keys go inactive and the
     * thread leaves the scheduled folder. It then posts /cancel. On status 200 it can turn the
     * returned eml into a draft and drops the cache entry and index. On any other outcome it shows
     * an error and restores the keys and thread.
     */
    public void cancelSendForMid(final String relID, boolean needReceiveVersion) {

        CCSendLaterMessage message = sendLaterMessageForMid(relID);
        if(message == null) {
            return;
        }
        // Looks up the account named in the stored message, which is its owner, not the calling
        // UI's account. Without a scheduled folder there is nothing to move, so it returns early.
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.session);
        if( session == null || session.scheduled() == null) {
            return;
        }
        sendLaterQueue.executeAsync(() -> {
            // Deactivating each key and bumping the modseq for its mid makes views treat the
            // message as gone right away. The same list is kept for a possible rollback.
            List<CCKey> keysForMid = CanaryCoreKeyCache.kKeys().keysForMid(relID);
            for (CCKey key : keysForMid) {
                key.setIsActive(false);
                CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
            }
            CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(relID);


            // On Android the active thread is always cleared. Elsewhere the selection moves to the
            // next thread only when the canceled thread is the one currently shown.
            if (CanaryCorePreferencesManager.platformType == CCPlatformType.ANDROID) {
                CanaryCoreActiveManager.kCore().setActiveThread(null);
            } else if (CanaryCoreActiveManager.kCore().getActiveThread() != null && thread != null
                     && CanaryCoreActiveManager.kCore().getActiveThread().tid == thread.tid) {
                CCThread nextThread = CanaryCoreGlobalActionsManager.kActions().dataSource.nextThreadToDisplayAfterThreads(CCNullSafety.newList(new CCThread[]{thread}));
                CanaryCoreActiveManager.kCore().setActiveThread(nextThread);
            }
            // Tells the scheduled folder the thread is leaving before key changes are persisted
            // and the selection view is redrawn, so the redraw no longer shows it.
            session.scheduled().willBeMovingMessageThread(thread);

            CCRealm.kRealm().synchronizeKeyChangesSync();
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
            CCLinkSession linkSession = CanaryCoreLinkManager.kLinks().getSession(session.username());
            if (linkSession == null) {
                return;
            }

            linkSession.getSendLaterAuthKey(authKey -> {
                try {
                    JSONObject json = new JSONObject();
                    CCNullSafety.putInJSONObject(json, "user", session.username());
                    CCNullSafety.putInJSONObject(json, "auth_key", authKey);
                    CCNullSafety.putInJSONObject(json, "eml_id", message.emlID);
                    // Runs when the service replies. An empty body or a transport error marks
                    // rollback, and parsing of the body still follows.
                    CanaryCoreLinkManager.kLinks().postJsonForSendLater(json, "/cancel", (error, str)-> {
                        boolean needrollback = false;
                        String emlContent = "";
                        if(CCNullSafety.nullOrEmpty(str)) {
                            CCLog.v(TAG, "[" + session + "]" + "response is null or empty for cancel message");
                            needrollback = true;
                        }
                        if(error != null) {
                            CCLog.e(TAG, "[" + session + "] Fail to cancel message error" + error.getMessage());
                            needrollback = true;
                        }
                        try {
                            JSONObject response = CCNullSafety.newJSONObject(str);
                            int statusCode = CCNullSafety.getJSONInt(response, "status");
                            CCLog.d(TAG, "[" + session + "]" + "status for cancel message: " + statusCode);
                            if(statusCode == 200) {
                                emlContent = CCNullSafety.getJSONString(response,"eml");
                                // When the caller asks for it, the eml returned by the service is
                                // rebuilt as a MIME message, given a fresh Message-ID and the
                                // current date, and saved as a draft. A warning dialog says it
                                // moved to drafts.
                                if (needReceiveVersion && emlContent != null) {
                                    CCSMTPSession smtpSession = session.smtp();
                                    byte[] content = emlContent.getBytes(StandardCharsets.UTF_8);
                                    if (smtpSession != null) {
                                        CCSMTPMimeMessage draft = new CCSMTPMimeMessage(smtpSession.getSession(), new ByteArrayInputStream(content));
                                        draft.setHeader("Message-ID", draft.getCanaryMessageID());
                                        draft.setSentDate(new Date());
                                        CanaryCoreDraftsManager.kDrafts().saveDraftWithData(draft, message.session, null,false, false);
                                        CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Schedule_canceled), CCLocalizationManager.STR(LocalStrings.Message_moved_to_draft));
                                    }
                                }
                                // Success removes the cache and realm entry and purges the mid
                                // from the scheduled folder's index, so the optimistic hiding
                                // becomes permanent.
                                removeSendLaterMessageForMid(relID);
                                CanaryCoreIndexManager.kIndex().purgeMid(relID, session.scheduled());
                                CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kEventCancelScheduleMail);
                            } else {
                                needrollback = true;
                            }
                        } catch (JSONException | MessagingException e) {
                            e.printStackTrace();
                            needrollback = true;
                        }
                        // Rollback runs on a non-200 status, a parse failure, an empty body or an
                        // error. It re-activates the same keys with new modseqs, persists them and
                        // puts the thread back in the scheduled folder.
                        if (needrollback) {
                            CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.Failed_to_cancel_scheduled_message));
                            for (CCKey key : keysForMid) {
                                key.setIsActive(true);
                                CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
                            }
                            CCRealm.kRealm().synchronizeKeyChangesSync();
                            session.scheduled().restoreMovingThread(thread);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * Answers from the local cache only, so a message scheduled elsewhere counts only after a
     * refresh has added it.
     */
    public boolean isMidScheduled(String relID) {
        return sendLaterMessageForMid(relID) != null;
    }

    /**
     * Gets the thread for one scheduled eml. When the cache has a thread for the mid and the key
     * cache still has valid keys for it under "Local/Scheduled", nothing is fetched. Otherwise the
     * eml is fetched from /eml and indexed. Each path of this code calls block once, possibly with
     * null.
     */
    public void ensureEml(String emlID, String relID, String session, CCEnsureEmlForThreadBlock block) {
        // An AtomicReference so that the callback below can replace the value. It starts as the
        // cached thread, so a non-200 reply or a parse error still returns that thread, which may
        // be null.
        AtomicReference<CCThread> resultThread = new AtomicReference<>(CanaryCoreThreadCache.kThreads().threadForMid(relID));
        if(!CanaryCoreKeyCache.kKeys().validKeysForFolder("Local/Scheduled", relID).isEmpty() && resultThread.get() != null) {
            block.call(resultThread.get());
            return;
        }
        CCLinkSession linkSession = CanaryCoreLinkManager.kLinks().getSession(session);
        if (linkSession == null) {
            CCLog.e(TAG, "[" + session + "] Fail to get eml, session is null");
            block.call(null);
            return;
        }
        linkSession.getSendLaterAuthKey(authKey -> {
            JSONObject json = new JSONObject();
            CCNullSafety.putInJSONObject(json, "user", session);
            CCNullSafety.putInJSONObject(json, "auth_key", authKey);
            CCNullSafety.putInJSONObject(json, "eml_id", emlID);
            CanaryCoreLinkManager.kLinks().postJsonForSendLater(json, "/eml", (error, str)-> {
                if(error != null) {
                    CCLog.e(TAG, "[" + session + "] Fail to get eml" + error.getMessage());
                    block.call(null);
                    return;
                }
                if(CCNullSafety.nullOrEmpty(str)) {
                    CCLog.d(TAG, "[" + session + "]" + "response is null or empty");
                    block.call(null);
                    return;
                }
                try {
                    JSONObject response = CCNullSafety.newJSONObject(str);
                    int statusCode = CCNullSafety.getJSONInt(response, "status");
                    CCLog.d(TAG, "[" + session + "]" + "status: " + statusCode);
                    if(statusCode == 200) {
                        String emlContent = CCNullSafety.getJSONString(response,"eml");
                        // indexEml returns null for an empty eml, so a 200 reply without content
                        // yields null rather than the cached thread.
                        resultThread.set(indexEml(emlContent, session));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                block.call(resultThread.get());
            });
        });
    }


    /**
     * Parses the eml with the account's SMTP mail session and indexes it into the account's
     * scheduled folder. It then refreshes that folder's thread headers and notifies listeners. It
     * returns null for empty input, an unknown account, a missing SMTP session or scheduled
     * folder, or a MessagingException.
     */
    public CCThread indexEml(String emlContent, String session) {// returns the first indexed thread, or null
        if (CCNullSafety.nullOrEmpty(emlContent) || CCNullSafety.nullOrEmpty(session)){
            return null;
        }
        try {
            byte[] content = emlContent.getBytes(StandardCharsets.UTF_8);
            CCSession acc = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
            if(acc == null) return null;
            CCSMTPSession smtpSession = acc.smtp();
            if(content == null || smtpSession == null || acc.scheduled() == null) return null;
            MimeMessage message = new MimeMessage(smtpSession.getSession(), new ByteArrayInputStream(content));
            // Times the indexing step only for the two debug log lines around it.
            AtomicDouble timer = new AtomicDouble(CCTime.kSystemTime());
            CCLog.d("[SendTest]", "index start " + timer.get() + "Sending message...");
            Set<CCThread> threads = CanaryCoreIndexManager.kIndex().indexMessages(CCNullSafety.newList(new MimeMessage[]{message}), acc.scheduled(), false);
            CCLog.d("[SendTest]", "index end " + (CCTime.kSystemTime()-timer.get()) + "Sending message...");
            acc.scheduled().updateThreadHeaders(threads);
            CanaryCoreActiveManager.kCore().notifyFolderUpdated(acc.scheduled());
            CCThread thread = null;
            // The threads come back as a Set, so with several of them the one returned is
            // whichever the iterator yields first.
            if (threads.size() > 0) {
                thread = threads.iterator().next();
            }
            return thread;
        } catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reads under the set's lock so it sees adds and removes made from network callbacks on other
     * threads.
     */
    public boolean isRefreshingSession(String session) {
        synchronized (refreshingSession) {
            return refreshingSession.contains(session);
        }
    }

    /**
     * Re-syncs one account's scheduled messages. It lists them on the service, replaces the cached
     * and realm entries, ensures each eml is indexed, and then replaces the scheduled folder's
     * threads. The refreshing flag is cleared either on failure or once the last ensureEml
     * callback finishes.
     */
    public void refreshForSession(String session) {
        if (!canUseSendLater()) {
            CCLog.v(TAG, "[" + session + "]" + "schedule send is disabled");
            return;
        }

        // The check and the add both run on the serial queue, so two refreshes queued for one
        // account cannot both get past the check.
        sendLaterQueue.executeAsync(() -> {
            if (isRefreshingSession(session)) {
                CCLog.d(TAG, "[" + session + "]" + "Ignoring refresh");
                return;
            }
            addSessionForRefresh(session);
            CCLinkSession linkSession = CanaryCoreLinkManager.kLinks().getSession(session);
            if (linkSession == null) {
                removeSessionForRefresh(session);
                return;
            }
            linkSession.getSendLaterAuthKey(authKey -> {
                if(CCNullSafety.nullOrEmpty(authKey)) {
                    removeSessionForRefresh(session);
                    return;
                }
                // Filled by the /list callback before block.call() and read only inside the block,
                // so the block sees the complete id list.
                AtomicReference<ArrayList<String>> emlIds = new AtomicReference<>(new ArrayList<>());
                // The second stage, run once the list is stored. On the queue, it calls ensureEml
                // for every id and collects the returned threads, plus the mids for each thread
                // id. The counter's completion then hands these to
                // replaceThreadsByPurgingOldThread and clears the refreshing flag.
                CCEnsureEmlBlock block = () -> {
                    HashSet<CCThread> oldThreads = new HashSet<>();
                    ConcurrentHashMap<Long, HashSet<String>> oldMids = new ConcurrentHashMap<>();

                    sendLaterQueue.executeAsync(() -> {
                        // The counter starts at the number of ids. Each ensureEml callback
                        // decrements it, and with no ids complete() is called directly, so the
                        // replacement step also runs when the service lists nothing.
                        CCAtomicCounter counter = new CCAtomicCounter(emlIds.get().size(), () -> {
                            CCSession s = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
                            if (s != null && s.scheduled() != null) {
                                s.scheduled().replaceThreadsByPurgingOldThread(oldThreads, CCNullSafety.nullSafeModifiableMap(oldMids));
                            }
                            removeSessionForRefresh(session);
                        });
                        if (emlIds.get().isEmpty()) {
                            counter.complete();
                        } else {
                            for (String id : emlIds.get()) {
                                // The mid here is built from the refreshing account's username.
                                // Example: id "a1" for account "u" gives MID_HASH("a1_u"). The
                                // cache entries from /list use each email's owner instead.
                                String midHash = CanaryCoreRelationsManager.MID_HASH(id + '_' + session);
                                // fetch and index the eml if it isn't already in the scheduled folder
                                ensureEml(id, midHash, session, cct -> {
                                    if (cct != null) {
                                        oldThreads.add(cct);
                                        // Groups mids by thread id. Two emls that land in the same
                                        // thread share one HashSet under that tid.
                                        if (oldMids.get(cct.tid) == null) {
                                            oldMids.put(cct.tid, new HashSet<>());
                                        }
                                        oldMids.get(cct.tid).add(midHash);
                                    }
                                    counter.decrementCounter();
                                });
                            }
                        }
                    });
                };
                JSONObject json = new JSONObject();
                CCNullSafety.putInJSONObject(json, "user", session);
                CCNullSafety.putInJSONObject(json, "auth_key", authKey);
                CanaryCoreLinkManager.kLinks().postJsonForSendLater(json, "/list", (error, str)-> {
                    boolean needrollback = false;
                    if(CCNullSafety.nullOrEmpty(str)) {
                        CCLog.v(TAG, "[" + session + "]" + "response is null or empty for eml list");
                        needrollback = true;
                    }
                    if(error != null) {
                        CCLog.e(TAG, "[" + session + "] Fail to eml list fetch error" + error.getMessage());
                        needrollback = true;
                    }
                    try {
                        JSONObject response = CCNullSafety.newJSONObject(str);
                        int statusCode = CCNullSafety.getJSONInt(response, "status");
                        CCLog.d(TAG, "[" + session + "]" + "status for eml list: " + statusCode);
                        if(statusCode == 200) {
                            JSONArray emails = CCNullSafety.getJSONArray(response, "emails");
                            ArrayList<CCSendLaterMessage> list = new ArrayList<>();

                            // Each listed email becomes a CCSendLaterMessage keyed by MID_HASH(id
                            // + '_' + owner). Its send_at is stored exactly as the service sent
                            // it, and its id is queued for the ensure pass.
                            for (int i = 0; i < emails.length(); i++) {
                                String emlID = CCNullSafety.getJSONString(emails.getJSONObject(i), "id");
                                String owner = CCNullSafety.getJSONString(emails.getJSONObject(i), "owner");
                                list.add(sendLaterMessageWithMid(CanaryCoreRelationsManager.MID_HASH(emlID + '_' + owner), owner, emlID, CCNullSafety.getJSONLong(emails.getJSONObject(i), "send_at")));
                                emlIds.get().add(emlID);
                            }
                            // The realm replacement is queued on sendLaterQueue before the block
                            // queues its ensure pass, so the stored list is updated ahead of the
                            // thread replacement.
                            replaceSendLaterMessage(list, session);
                            block.call();
                        } else {
                            needrollback = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        needrollback = true;
                    }
                    // Any failure clears the refreshing flag here so a later refresh can start. On
                    // success the counter's completion clears it instead.
                    if(needrollback) {
                        removeSessionForRefresh(session);
                    }
                });
            });
        });

    }

    /**
     * Deletes from both the cache and the realm. An unknown or null mid does nothing.
     */
    public void removeSendLaterMessageForMid(String mid) {
        CCSendLaterMessage message = sendLaterMessageForMid(mid);
        if(message != null) {
            cache.remove(mid);
            CCRealm.kRealm().removeSendLaterMessage(message);
        }
    }

    /**
     * Releases the per-account guard. It is called on every exit path of refreshForSession once
     * the guard has been taken.
     */
    public void removeSessionForRefresh(String session) {
        synchronized (refreshingSession) {
            refreshingSession.remove(session);
        }
    }

    /**
     * The realm receives the live cache map so it can update the entries for this session. Queuing
     * the call keeps it ordered with the other send-later work.
     */
    public void replaceSendLaterMessage(ArrayList<CCSendLaterMessage> list, String session) {
        sendLaterQueue.executeAsync(() -> {
            CCRealm.kRealm().replaceSendLaterMessages(list, session, cache);
        });
    }

    /**
     * Replaces a scheduled message with new content or a new due time. The old message's keys are
     * hidden and the new eml is indexed and cached under a new mid before /reschedule/v2 replies.
     * On status 200 the old entry is dropped. Otherwise the new entry is undone and the old keys
     * are shown again. Missing arguments or an unknown relID report false at once.
     */
    public void rescheduleForMid(String relID, byte[] mimeMessageData, long sendAt, final CCSession session, final String emlID, final CCScheduleCompletionBlock block) {
        CCSendLaterMessage message = sendLaterMessageForMid(relID);
        if (message == null || session == null || mimeMessageData == null || emlID == null) {
            block.call(false);
            return;
        }
        authInfoForSession(session, authInfo -> {
            if(authInfo == null) {
                block.call(false);
                return;
            }
            sendLaterQueue.executeAsync(() -> {
                // Only deactivated here, with no modseq bump, unlike in cancel. The list is kept
                // for the rollback below.
                List<CCKey> keysForMid = CanaryCoreKeyCache.kKeys().keysForMid(relID);
                for (CCKey key : keysForMid) {
                    key.setIsActive(false);
                }
                CCRealm.kRealm().synchronizeKeyChangesSync();
                // The old message's own account, used to purge the old mid from the correct
                // scheduled folder on success.
                CCSession realsession = CanaryCoreAccountsManager.kAccounts().accountForUsername(message.session);
                String content = new String(mimeMessageData, StandardCharsets.UTF_8);
                // Adds the new eml, its new id, the due time and the old eml id to the auth
                // payload, so the service can swap one message for the other.
                CCNullSafety.putInJSONObject(authInfo, "eml", content);
                CCNullSafety.putInJSONObject(authInfo, "eml_id", emlID);
                CCNullSafety.putInJSONObject(authInfo, "send_at", sendAt);
                CCNullSafety.putInJSONObject(authInfo, "old_eml_id", message.emlID);
                // The new mid is registered as purgeable, indexed and saved before the request
                // goes out, so the scheduled folder already shows the edited message. Example:
                // emlID "e2" for "u" gives MID_HASH("e2_u").
                String newMid = CanaryCoreRelationsManager.MID_HASH(emlID + '_' + session.username());
                CanaryCoreDraftsManager.kDrafts().enqueuePurgeableMid(newMid, session.username());
                indexEml(content, session.username());
                saveSendLaterMessageForMid(newMid, session.username(), emlID, sendAt);
                CanaryCoreLinkManager.kLinks().postJsonForSendLater(authInfo, "/reschedule/v2", (error, str)-> {
                    boolean needrollback = false;
                    if(CCNullSafety.nullOrEmpty(str)) {
                        CCLog.v(TAG, "[" + session + "]" + "response is null or empty for reschedule message");
                        needrollback = true;
                    }
                    if(error != null) {
                        CCLog.e(TAG, "[" + session + "] Fail to reschedule message error" + error.getMessage());
                        needrollback = true;
                    }
                    try {
                        JSONObject response = CCNullSafety.newJSONObject(str);
                        int statusCode = CCNullSafety.getJSONInt(response, "status");
                        CCLog.d(TAG, "[" + session + "]" + "status for reschedule message: " + statusCode);
                        // On success the old mid leaves the cache, realm and scheduled index, the
                        // thread pane is told to update, and old drafts for the account are purged
                        // before the caller hears true.
                        if(statusCode == 200) {
                            removeSendLaterMessageForMid(relID);
                            CanaryCoreIndexManager.kIndex().purgeMid(relID, realsession.scheduled());
                            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationThreadPaneUpdated, null);
                            CanaryCoreDraftsManager.kDrafts().purgeOldDraftsForSession(session.username());
                            block.call(true);
                            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kEventRescheduleMailSuccess);
                        }
                        else {
                            needrollback = true;
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        needrollback = true;
                    }
                    // Rollback reverses every optimistic step: old keys become active again, the
                    // new mid stops being purgeable and loses its cache entry and index. The
                    // caller then gets false.
                    if(needrollback) {
                        CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.Failed_to_edit_message));
                        for (CCKey key : keysForMid) {
                            key.setIsActive(true);
                        }


                        CanaryCoreDraftsManager.kDrafts().dequeuePurgableMid(newMid, session.username());
                        CCRealm.kRealm().synchronizeKeyChangesSync();
                        removeSendLaterMessageForMid(newMid);
                        CanaryCoreIndexManager.kIndex().purgeMid(newMid, session.scheduled());
                        block.call(false);
                        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kEventRescheduleMailFail);
                    }
                });
            });

        });
    }

    /**
     * Builds the entry and writes it to the cache and the realm. put replaces any existing entry
     * under the same mid.
     */
    public void saveSendLaterMessageForMid(String mid, String session, String emlID, long sendAt) {
        CCSendLaterMessage message = sendLaterMessageWithMid(mid, session, emlID, sendAt);
        cache.put(mid, message);
        CCRealm.kRealm().saveSendLaterMessage(message);
    }

    /**
     * Schedules new mail. The payload gets the eml, its id and send_at. The new mid is made
     * purgeable, cached, indexed and given a modseq bump before /schedule/v2 replies. A failed
     * reply undoes those steps and reports false, and a 200 reply purges old drafts and reports
     * true.
     */
    public void schedule(byte[] mimeMessageData, long sendAt, CCSession session, String emlID, final CCScheduleCompletionBlock block) {
        if(session == null || mimeMessageData == null || emlID == null) {
            block.call(false);
            return;
        }

        authInfoForSession(session, authInfo -> {
            if(authInfo == null) {
                block.call(false);
                return;
            }
            sendLaterQueue.executeAsync(() -> {
                String content = new String(mimeMessageData, StandardCharsets.UTF_8);
                CCNullSafety.putInJSONObject(authInfo, "eml", content);
                CCNullSafety.putInJSONObject(authInfo, "eml_id", emlID);
                CCNullSafety.putInJSONObject(authInfo, "send_at", sendAt);

                // The mid depends only on the eml id and the username, so scheduling the same
                // emlID again for an account reuses its cache key.
                String newMid = CanaryCoreRelationsManager.MID_HASH(emlID + '_' + session.username());
                CanaryCoreDraftsManager.kDrafts().enqueuePurgeableMid(newMid, session.username());
                saveSendLaterMessageForMid(newMid, session.username(), emlID, sendAt);

                indexEml(content, session.username());
                // Bumping the modseq for the new mid makes key watchers pick up the freshly
                // indexed message.
                CanaryCoreKeyCache.kKeys().incrementModseqForMid(newMid);
                CanaryCoreLinkManager.kLinks().postJsonForSendLater(authInfo, "/schedule/v2", (error, str)-> {
                    boolean needrollback = false;
                    if(CCNullSafety.nullOrEmpty(str)) {
                        CCLog.v(TAG, "[" + session + "]" + "response is null or empty for schedule message");
                        needrollback = true;
                    }
                    if(error != null) {
                        CCLog.e(TAG, "[" + session + "] Fail to schedule message error" + error.getMessage());
                        needrollback = true;
                    }
                    try {
                        JSONObject response = CCNullSafety.newJSONObject(str);
                        int statusCode = CCNullSafety.getJSONInt(response, "status");
                        CCLog.d(TAG, "[" + session + "]" + "status for schedule message: " + statusCode);
                        if(statusCode == 200) {
                            CanaryCoreDraftsManager.kDrafts().purgeOldDraftsForSession(session.username());

                            block.call(true);
                            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kEventScheduleMailSuccess);
                        }
                        else {
                            needrollback = true;
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        needrollback = true;
                    }
                    // Undoes the local steps in reverse: the mid is no longer purgeable, its cache
                    // entry and index are removed, and the caller gets false.
                    if(needrollback) {
                        CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.Failed_to_schedule_message));

                        CanaryCoreDraftsManager.kDrafts().dequeuePurgableMid(newMid, session.username());
                        removeSendLaterMessageForMid(newMid);
                        CanaryCoreIndexManager.kIndex().purgeMid(newMid, session.scheduled());
                        block.call(false);
                        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kEventScheduleMailFail);
                    }
                });
            });
        });
    }

    /**
     * ConcurrentHashMap.get throws on a null key, so null is answered directly with null.
     */
    public CCSendLaterMessage sendLaterMessageForMid(String mid) {
        if (mid == null) return null;
        return cache.get(mid);
    }

    /**
     * Only fills the fields and stores nothing. timeStamp keeps sendAt unchanged, in whatever unit
     * the caller passed.
     */
    public CCSendLaterMessage sendLaterMessageWithMid(String mid, String session, String emlID, long sendAt) {
        CCSendLaterMessage new_msg = new CCSendLaterMessage();
        new_msg.mid = mid;
        new_msg.session = session;
        new_msg.emlID = emlID;
        new_msg.timeStamp = sendAt;
        return new_msg;
    }

    // Re-sends the current sign-in through the latest scheduled mail that is due more than
    // kSignInUpdateMarginMillis (5 minutes) from now.
    public void updateSignInForSession(CCSession session) {
        // Chains three requests: /list, /eml for the chosen message, and /reschedule/v2 with that
        // message's own id as both new and old id. The cache, keys and index are never touched,
        // and each failure is only logged.
        if (session == null || !canUseSendLater()) return;
        String session_name = session.username();
        authInfoForSession(session, authInfo -> {
            if (authInfo == null) {
                CCLog.d(TAG, "[" + session_name + "] No send-later sign-in to update");
                return;
            }
            JSONObject list_json = new JSONObject();
            CCNullSafety.putInJSONObject(list_json, "user", session_name);
            // Only the auth key is taken from the fresh payload, because /list needs just the user
            // and the key.
            CCNullSafety.putInJSONObject(list_json, "auth_key", authInfo.optString("auth_key"));
            CanaryCoreLinkManager.kLinks().postJsonForSendLater(list_json, "/list", (error, body) -> {
                JSONObject listResponse = CCNullSafety.newJSONObject(body);
                // The email array counts only when the reply parses and reports status 200.
                // Anything else is handled like a transport error.
                JSONArray emails = (listResponse != null && listResponse.optInt("status") == 200)
                        ? listResponse.optJSONArray("emails") : null;
                if (error != null || emails == null) {
                    CCLog.d(TAG, "[" + session_name + "] Couldn't list scheduled mail to update its sign-in: " + (error != null ? error.getMessage() : "no list"));
                    return;
                }
                // Example: at now = 1000000 ms the horizon is 1300000. An owned email with send_at
                // 1200 (seconds, 1200000 ms) is skipped, and one with send_at 2000 (2000000 ms)
                // qualifies. Among all that qualify, the latest one wins.
                long horizon = System.currentTimeMillis() + kSignInUpdateMarginMillis;
                JSONObject target = null;
                for (int i = 0; i < emails.length(); i++) {
                    JSONObject email = emails.optJSONObject(i);
                    // Skips entries that are not objects, belong to another owner or have an empty
                    // id.
                    if (email == null || !session_name.equals(email.optString("owner")) || email.optString("id").isEmpty()) continue;
                    if (sendAtMillis(email) > horizon && (target == null || sendAtMillis(email) > sendAtMillis(target))) {
                        target = email;
                    }
                }
                if (target == null) {
                    CCLog.d(TAG, "[" + session_name + "] No scheduled mail due later than 5 minutes from now, the next schedule sends the new sign-in");
                    return;
                }
                String emlID = target.optString("id");
                // The raw send_at is sent back as received, so the service keeps the same due time
                // and unit.
                long sendAt = target.optLong("send_at");
                JSONObject eml_json = new JSONObject();
                CCNullSafety.putInJSONObject(eml_json, "user", session_name);
                CCNullSafety.putInJSONObject(eml_json, "auth_key", authInfo.optString("auth_key"));
                CCNullSafety.putInJSONObject(eml_json, "eml_id", emlID);
                CanaryCoreLinkManager.kLinks().postJsonForSendLater(eml_json, "/eml", (emlError, emlBody) -> {
                    JSONObject emlResponse = CCNullSafety.newJSONObject(emlBody);
                    // A non-200 or unparsable reply gives empty content, which stops the update
                    // just like an error does.
                    String content = (emlResponse != null && emlResponse.optInt("status") == 200) ? emlResponse.optString("eml") : "";
                    if (emlError != null || content.isEmpty()) {
                        CCLog.d(TAG, "[" + session_name + "] Couldn't read scheduled mail to update its sign-in");
                        return;
                    }
                    // Same eml_id and send_at as the scheduled mail.
                    CCNullSafety.putInJSONObject(authInfo, "eml", content);
                    CCNullSafety.putInJSONObject(authInfo, "eml_id", emlID);
                    CCNullSafety.putInJSONObject(authInfo, "old_eml_id", emlID);
                    CCNullSafety.putInJSONObject(authInfo, "send_at", sendAt);
                    // Posts the full sign-in payload together with the unchanged mail. Only the
                    // status, or "failed", is logged, and nothing local depends on the result.
                    CanaryCoreLinkManager.kLinks().postJsonForSendLater(authInfo, "/reschedule/v2", (rError, rBody) -> {
                        JSONObject rResponse = CCNullSafety.newJSONObject(rBody);
                        CCLog.d(TAG, "[" + session_name + "] Send-later sign-in updated through " + emlID + " (due " + sendAt + "): " + (rError == null && rResponse != null ? rResponse.opt("status") : "failed"));
                    });
                });
            });
        });
    }
}
