/*
 * Keeps the app-wide registry of mail accounts (sessions) and runs each one's lifecycle: loading
 * stored sessions at startup, registering, enabling, disabling and deleting them. A session sits
 * in several shared collections at once. accountsDict is keyed by exact username, allAccounts
 * holds every known session, accounts holds the enabled ones in zIndex order, disabledAccounts
 * holds the rest, and a lowercased usernames set backs presence checks. The lifecycle methods keep
 * these collections in step. registerAccount feeds into enableAccount, and deleteAccount runs
 * disableAccount before removing the session everywhere. Helpers find a mail provider for an
 * address through provider tables and MX lookups, start login validation, and send authorized
 * Google API requests through a Gmail session.
 */
package managers;

import async.Executor;
import async.ParallelExecutor;
import async.SerialExecutor;

import classes.CCKeyChain;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import managers.blocks.AsyncServiceForEmailCompletionBlock;
import managers.blocks.CompletionBlock;
import managers.blocks.GoogleApiRequestFailureBlock;
import managers.blocks.GoogleApiRequestSuccessBlock;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.mailcorefolderoperations.CCFolderOperationsRecorder;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.pgp.objects.CCAlertAction;
import managers.views.CanaryCoreViewManager;

import objects.CCAccountValidator;
import objects.CCCallback;
import objects.CCFolder;
import objects.CCGraphMigration;
import objects.CCLoginObject;
import objects.CCNullSafety;
import objects.CCProperties;
import objects.CCSession;
import objects.CCThreadSafeSet;
import objects.MailCoreAccountRegistedListener;
import objects.WeakValueHashTable;
import objects.blocks.AccountValidatorFailureBlock;
import objects.blocks.AccountValidatorProgressBlock;
import objects.blocks.AccountValidatorSuccessBlock;
import objects.enumerations.GoogleApiRequestType;

import okhttp3.Request;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import render.UniqueArray;

import resource.LocalStrings;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCNotificationsManager;
import shared.CCOAuthentication;
import shared.CCPurchaseManager;
import shared.CCRealm;
import shared.impls.CCAnalyticsManagerImplementation;
import shared.impls.CCUtilityManagerImplementation;

public class CanaryCoreAccountsManager {
    /**
     * Created on first use by the synchronized accessor below; read it through that accessor so it
     * is never seen as null.
     */
    static WeakValueHashTable aliveImapSessions;

    /**
     * Synchronized on the class, so concurrent first calls create a single table.
     */
    public static synchronized WeakValueHashTable aliveImapSessions() {
        if (aliveImapSessions == null) {
            aliveImapSessions = new WeakValueHashTable();
        }
        return aliveImapSessions;
    }

    /**
     * Volatile, so the double-checked creation in getInstance hands a fully built manager to other
     * threads.
     */
    private static volatile CanaryCoreAccountsManager mInstance = null;

    /**
     * Observers told of registration, enabling and disabling, called on whichever thread runs
     * those methods.
     */
    public ArrayList<MailCoreAccountRegistedListener> listeners = new ArrayList<>();

    /**
     * Maps the exact, case-kept username to its session. registerAccount refuses a username that
     * is already here, so the map holds at most one session per username.
     */
    public ConcurrentHashMap accountsDict = new ConcurrentHashMap();

    /**
     * Every registered session, enabled or not, kept in zIndex order by reorderAccounts. Its size
     * is the account count sent to analytics.
     */
    public ArrayList<CCSession> allAccounts = new ArrayList<>();

    /**
     * Enabled sessions in zIndex order. enabledAccounts, reorderAccounts and the list updates in
     * deleteAccount and disableAccount synchronize on this object.
     */
    public UniqueArray<CCSession> accounts = new UniqueArray<>();

    /**
     * Registered sessions that are not enabled. disableAccount adds to it, and enableAccount moves
     * sessions back to accounts.
     */
    public UniqueArray disabledAccounts = new UniqueArray();

    /**
     * Set by setDefaultSendingAccount, or by enableAccount when a session's username matches the
     * stored defaultSendingAccount preference.
     */
    public CCSession defaultSendingAccount;

    public ArrayList<CCSession> enabledAccounts;

    public ConcurrentHashMap authObject = new ConcurrentHashMap();

    /**
     * Lowercased usernames for case-insensitive presence checks, unlike accountsDict, which
     * matches case exactly.
     */
    public CCThreadSafeSet usernames = new CCThreadSafeSet();

    public boolean triggeredTasks = false;

    /**
     * Single-threaded queue, so contact mapping for registered accounts runs one job at a time and
     * off the caller's thread.
     */
    public SerialExecutor mapQueue = new SerialExecutor("canary.contacts.map");




    /**
     * Runs once, from getInstance. It registers every stored session through loadAccounts, which
     * skips the new-account side effects, and then reports the resulting account count.
     */
    private CanaryCoreAccountsManager() {
        ArrayList<CCSession> sessions = CCRealm.kRealm().allAccounts();
        if (sessions.size() > 0) {
            loadAccounts(sessions);
        }
        CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyNumAccounts, allAccounts.size());
    }

    /**
     * Double-checked locking. The unlocked read avoids locking after creation, and the second
     * check inside the lock stops two racing threads from both building the manager.
     */
    private static CanaryCoreAccountsManager getInstance() {

        if (mInstance == null) {
            //if there is no instance available... create new one
            synchronized (CanaryCoreAccountsManager.class) {
                if (mInstance == null) mInstance = new CanaryCoreAccountsManager();
            }
        }

        return mInstance;
    }

    /**
     * Shared accessor; the first call also loads the stored accounts.
     */
    public static CanaryCoreAccountsManager kAccounts() {
        return CanaryCoreAccountsManager.getInstance();
    }

    /**
     * Returns null when no session has this exact username; otherwise returns what the session
     * gives for the path.
     */
    public static CCFolder kGetFolder(String mail, String path) {
        CCSession ses = kAccounts().accountForUsername(mail);
        return ses == null ? null : ses.folderForPath(path);
    }

    /**
     * Builds a JavaMail session from the app's property set. Session.getInstance returns a new,
     * unshared session on each call.
     */
    public static synchronized Session newImapSession() {
        Properties props = new CCProperties();
        Session sess = Session.getInstance(props);
        return sess;
    }

    /**
     * Resolves a domain's MX records and returns the mail host names in lower case. A name with a
     * trailing dot is added twice, once without the dot and once as is, so callers can match
     * either form. The result is an empty list when the lookup finds no records and null when the
     * resolver or lookup throws.
     */
    public ArrayList<String> VTMxRecordForHostname(String hostname){

        try {
            // MX lookups go through a public DNS resolver
	 SimpleResolver s = new SimpleResolver("8.8.8.8");
	 Lookup l = new Lookup(hostname,Type.MX);
            l.setResolver(s);
	 Record[] mxrecords= l.run();
            ArrayList<String> returning = new ArrayList<>();
            if (mxrecords != null) {
                for (int j = 0; j < mxrecords.length; j++) {
                    // Both the host without its trailing dot and the raw name are returned
                    String record = mxrecords[j].getAdditionalName().toString().toLowerCase();
                    if (record.endsWith(".")) {
                        returning.add(record.substring(0, record.length() - 1));
                    }

                    returning.add(record);
                }
            }
            return returning;
        }

        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Exact, case-sensitive lookup in accountsDict. A null username returns null before reaching
     * the map, because ConcurrentHashMap rejects null keys.
     */
    public CCSession accountForUsername(String username) {
        if (username == null) {
            return null;
        }
        return (CCSession)accountsDict.get(username);
    }

    /**
     * Lowercases before adding so isAccountPresent and isMailboxAccount match addresses in any
     * case; sessions without a username are skipped.
     */
    public void addUserNameForSession(CCSession session) {
        if (session != null && session.username() != null) {
            usernames.add(session.username().toLowerCase());
        }
    }

    /**
     * Returns the first enabled session flagged as Gmail, in zIndex order, or null if there is
     * none. executeGoogleApiRequest uses it as a fallback.
     */
    public CCSession anyGmailAccount() {
        ArrayList<CCSession> accounts = enabledAccounts();
        for (CCSession account : accounts) {
            if (account.isGmail()) {
                return account;
            }
        }
        return null;
    }

    /**
     * Runs the provider lookup, which may do DNS queries over the network, on the parallel
     * executor. The result, which may be null, then goes to the handler on the main thread.
     */
    public void asyncServiceForEmail( String email, AsyncServiceForEmailCompletionBlock handler) {
        ParallelExecutor.sharedExecutor().executeAsync(() -> {
            CCProvider service = kAccounts().serviceForEmail(email);
            Executor.executeOnMainThread(() -> {
                handler.call(service);
            });
        });
    }

    /**
     * Copies the given settings onto a new validator and starts it. The outcome arrives only
     * through the success, failure and progress blocks. No separate IMAP or SMTP password is set
     * on the validator here.
     */
    public void attemptToLoginWith(
            String displayName,
            String username,
            String password,
            String imapUsername,
            String imapHostname,
            int imapConnectionType,
            int imapPort,
            String smtpUsername,
            String smtpHostname,
            int smtpConnectionType,
            int smtpPort,
            boolean allowInsecureCert,
            AccountValidatorSuccessBlock sessionBlock,
            AccountValidatorFailureBlock problemBlock,
            AccountValidatorProgressBlock progressBlock,
            boolean autoTryPorts
    ) {
        CCAccountValidator validator = new CCAccountValidator(sessionBlock, problemBlock, progressBlock);
        validator.displayName = displayName;
        validator.username = username;
        validator.password = password;
        validator.autoTryPorts = autoTryPorts;


        validator.imapUsername = imapUsername;
        validator.imapHostname = imapHostname;
        validator.imapConnectionType = imapConnectionType;
        validator.imapPort = imapPort;

        validator.smtpUsername = smtpUsername;
        validator.smtpHostname = smtpHostname;
        validator.smtpConnectionType = smtpConnectionType;
        validator.smtpPort = smtpPort;
        validator.allowInsecureCert = allowInsecureCert;

        validator.start();
    }

    /**
     * Works like attemptToLoginWith but reads the settings from a login object. The username
     * doubles as the display name, port auto-probing is always on, and the object's separate IMAP
     * and SMTP passwords and its extra provider flag are passed through.
     */
    public void attemptToLoginWithObject(
            CCLoginObject object,
            AccountValidatorSuccessBlock sessionBlock,
            AccountValidatorFailureBlock problemBlock,
            AccountValidatorProgressBlock progressBlock) {
        CCAccountValidator validator = new CCAccountValidator(sessionBlock, problemBlock, progressBlock);
        validator.displayName = object.username;
        validator.username = object.username;
        validator.password = object.password;
        validator.autoTryPorts = true;

        validator.imapUsername = object.imapUsername;
        validator.imapPassword = object.imapPassword;
        validator.imapHostname = object.imapHostname;
        validator.imapConnectionType = object.imapConnectionType;
        validator.imapPort = object.imapPort;

        validator.smtpUsername = object.smtpUsername;
        validator.smtpPassword = object.smtpPassword;
        validator.smtpHostname = object.smtpHostname;
        validator.smtpConnectionType = object.smtpConnectionType;
        validator.smtpPort = object.smtpPort;
        validator.allowInsecureCert = object.allowInsecureCertificate;
        validator.isProtonMail = object.isProtonMail;

        validator.start();
    }


    /**
     * Goes over the list from accounts.iterable(). When disableAccounts is true, each session is
     * disabled and its notification channel group deleted before its defaults are cleaned up;
     * otherwise only the defaults are cleaned up.
     */
    public void cleanupAccounts(boolean disableAccounts) {
        for (CCSession account : accounts.iterable()) {
            if (disableAccounts) {
                disableAccount(account);
                CCNotificationsManager.kNotifier().deleteChannelGroupForSession(account.username());
            }

            account.cleanupDefaults();
        }
    }

    /**
     * Deletes the session and also sends the deletion to the remote store.
     */
    public void deleteAccount(CCSession session) {
        deleteAccount(session, true);
    }

    /**
     * Tears a session down in a fixed order. It marks the session for full deletion, disables it,
     * drops its notification channel group and any OAuth authorization, clears the active folder
     * and thread if they belong to it, and then removes it from every collection. The remote flag
     * controls only the Firestore deletion and the analytics account-count update. Removing the
     * stored record from the local database is left to deleteAccountAsync.
     */
    public synchronized void deleteAccount(CCSession session, boolean remote) {
        if(session==null){
            return;
        }
        // Clears the contact flag tied to this username before the session is torn down.
        CanaryCoreContactManager.kContacts().removeFlag(1, session.username());

        // Set before disableAccount, so the flag is already on the session when disableAccount
        // persists it.
        session.needsFullDeletion = true;
        disableAccount(session);


        CCNotificationsManager.kNotifier().deleteChannelGroupForSession(session.username());
        // Only sessions with a keychain item have an OAuth authorization to remove.
        if (session.keychainItem != null) {
            new CCOAuthentication(session).removeAuthorization();
        }


        // The selection must not point into a deleted session, so the active folder and active
        // thread are both cleared when the active folder belongs to it.
        CanaryCoreActiveManager.kCore().withActiveFolder((folder_something) -> {
            if (folder_something instanceof CCFolder) {
                CCFolder folder = (CCFolder) folder_something;

                if (CCNullSafety.nullSafeEquals(folder.session(),session)) {
                    CanaryCoreActiveManager.kCore().setActiveFolderObject(null);
                    CanaryCoreActiveManager.kCore().setActiveThread(null);
                }
            }
        });


        // All three lists are changed under the accounts lock, the same lock that enabledAccounts
        // and reorderAccounts take.
        synchronized(accounts) {
            allAccounts.remove(session);
            accounts.removeObject(session);
            disabledAccounts.removeObject(session);
        }

        // The username leaves accountsDict and the usernames set here, so registerAccount accepts
        // the same address again afterwards.
        accountsDict.remove(session.username());
        removeUserNameForSession(session);

        if (remote) {
            CanaryCoreFirestoreManager.kFirestore().deletedItem(session);
            CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyNumAccounts, allAccounts.size());
        }
    }

    /**
     * On the parallel executor, removes the session from memory and then deletes its record from
     * the local database. If a block is given, it is called with true on the main thread after
     * both steps finish.
     */
    public void deleteAccountAsync(CCSession session, boolean remotely, CompletionBlock block) {
        ParallelExecutor.kAsync().executeAsync(() -> {
            deleteAccount(session,remotely);
            CCRealm.kRealm().deleteAccount(session);
            if (block != null) {
                Executor.executeOnMainThread(() -> block.call(true));
            }
        });
    }

    /**
     * Stops the session's background work: its observer, queued sync and recorded folder
     * operations, push and read-receipt listeners, and notification subscriptions. It then resets
     * its folders' sync flags, clears its special-folder references, and moves it from accounts to
     * disabledAccounts before persisting. The session stays in accountsDict and allAccounts, so it
     * remains registered and enableAccount can bring it back.
     */
    public void disableAccount(CCSession session) {

        session.unregisterObserver();
        session.clearFolders();

        CCFolderSynchronizationManager.kSync().purgeOperationsForSession(session);
        CanaryCoreFirebaseManager.kFirebase().disableFirebaseForSession(session.username());
        CanaryCoreFirestoreManager.kFirestore().removeReadReceiptListenerForSession(session.username());
        CCNotificationsManager.kNotifier().unsubscribeAccount(session);

        CCFolderOperationsRecorder.kOpRecorder().purgeOperationsForSession(session);

        CanaryCoreActiveManager.kCore().unregisterUniqueFolders(session.folders());

        // Resets each folder's sync and busy flags, cancels its index work and drops its queued
        // downloads, so no folder work resumes for the disabled session. Null entries are skipped.
        for (CCFolder folder : session.folders()) {
            if (folder != null) {
                if (CanaryCoreActiveManager.kCore().isFolderActive(folder)) {
                    CanaryCoreActiveManager.kCore().setActiveFolderObject(null);
                }

                folder.isRegisteredForLocalSync = false;
                folder.isRegisteredForServerSync = false;
                folder.isRegisteredForStatusSync.set(false);
                folder.isRunningStatusSync.set(false);
                folder.index.cancel();
                folder.isMovingThreads = false;
                folder.isModifyingFlags = false;

                folder.removeQueuedDownloads();
            }
        }

        // Clears the inbox and other special-folder references along with the enabled flag, before
        // the session is persisted below.
        session.setIsEnabled(false);
        session.setInboxRef(null);
        session.setSnoozed(null);
        session.setStarred(null);
        session.setDrafts(null);
        session.setOutbox(null);
        session.setSent(null);
        session.setTrash(null);
        session.setArchive(null);
        session.setScheduledRef(null);

        // If the account was active, change the selection
        if (CanaryCoreActiveManager.kCore().isSessionActive(session)) {
            // Runs while the session is still in accounts, so its position is known. With accounts
            // A, B, C and C being disabled, the index is 2, (2 + 1) % 3 = 0, and A's inbox becomes
            // active.
            CCSession nextAccount = nextAccount(session);
            if (nextAccount != null) {
                CanaryCoreActiveManager.kCore().setActiveFolderObject(nextAccount.inbox());
            }
        }

        synchronized(accounts) {
            accounts.removeObject(session);
        }

        // Added only after removal from accounts, so the session moves from one list to the other.
        disabledAccounts.addObject(session);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
        // Persisted after the enabled flag and folder references change, so the stored session
        // reflects the disabled state.
        session.persist();

        // Listeners are told after the lists change, so they already see the session in
        // disabledAccounts.
        for (MailCoreAccountRegistedListener listener : listeners) {
            listener.accountWasDisabled(session);
        }

        // If the active folder object is an outline and exactly one enabled session remains, the
        // selection moves to that session's inbox.
        CanaryCoreActiveManager.kCore().withActiveFolder((folderObject)-> {
            if (folderObject.isOutline()) {
                ArrayList<CCSession> enabledAccounts = enabledAccounts();

                if (enabledAccounts.size() == 1) {
                    CCSession enabledAccount = enabledAccounts.get(0);
                    CanaryCoreActiveManager.kCore().setActiveFolderObject(enabledAccount.inbox());
                }
            }
        });


        // Signs the purchase manager out when it is signed in with the disabled session's
        // username; the null check guards the equals call.
        if (CCPurchaseManager.kPurchase().username() != null && CCPurchaseManager.kPurchase().username().equals(session.username())) {
            CCPurchaseManager.kPurchase().signOut();
        }

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AccountWasDisabled, session);
    }

    /**
     * Marks the session enabled, clears stale busy flags on its folders, and makes it the default
     * sender if the stored preference names it. When it was disabled, it moves back into accounts
     * in zIndex order. It then repairs migrated data, persists, restarts push and read-receipt
     * listeners, sync and notifications, registers the observer, and tells listeners.
     * registerAccount calls it for each enabled session, and it is also used to re-enable a
     * disabled one.
     */
    public void enableAccount(CCSession session) {
        session.setIsEnabled(true);

        for (CCFolder folder : session.folders()) {
            folder.isMovingThreads = false;
            folder.isModifyingFlags = false;
        }

        CanaryCoreActiveManager.kCore().registerUniqueFolders(session.folders());

        String defaultAddress = CanaryCoreUserDefaults.kDefaults().getString("defaultSendingAccount");

        if(defaultAddress != null && defaultAddress.equals(session.username())) {
            defaultSendingAccount = session;
        }

        // A session enabled straight from registerAccount is already in accounts and not in
        // disabledAccounts, so this move happens only on re-enabling.
        if (disabledAccounts.containsObject(session)) {
            disabledAccounts.remove(session);

            // Locks the manager, not the accounts list. The containment check keeps duplicates out
            // of accounts, and reorderAccounts restores zIndex order after the append.
            synchronized (this) {
                if (!accounts.containsObject(session)) {
                    accounts.addObject(session);
                    reorderAccounts();
                }
            }
        }

        CCGraphMigration.repairMigratedSession(session);
        session.persist();

        CanaryCoreFirebaseManager.kFirebase().enableFirebaseForSession(session.username());
        CanaryCoreFirestoreManager.kFirestore().addReadReceiptListenerForSession(session.username());

        CCFolderSynchronizationManager.kSync().attemptToSynchronize();
        CCNotificationsManager.kNotifier().subscribeAccount(session);
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AccountWasEnabled, session);
        // The observer is registered after the session is persisted and its listeners and
        // subscriptions are in place.
        session.registerObserver();

        for (MailCoreAccountRegistedListener listener : listeners) {
            listener.accountWasEnabled(session);
        }
    }

    /**
     * Takes accounts.iterable() under the accounts lock; callers then iterate the returned list
     * without holding the lock.
     */
    public ArrayList<CCSession> enabledAccounts() {
        synchronized (accounts) {
            return accounts.iterable();
        }
    }

    /**
     * Sends an authorized GET to a Google API URL with the access token of the session for
     * userEmail, falling back to any enabled Gmail session. Nothing is sent, and neither handler
     * runs, when no session is found, when it has no OAuth authentication, or when it is not
     * Gmail. The request type decides how the response body becomes the map passed to the success
     * handler. Failures go to the failure handler on the parallel executor.
     */
    public void executeGoogleApiRequest(
            String googleApiUrl,
            GoogleApiRequestSuccessBlock successHandler,
            GoogleApiRequestFailureBlock failureHandler,
            String userEmail,
            GoogleApiRequestType requestType) {

        CCSession toUse = accountForUsername(userEmail);
        if (toUse == null) {
            toUse = anyGmailAccount();
        }

        if (toUse != null && toUse.oauth.getAuthentication().getAuth() != null) {
            if (toUse.isGmail()) {
                if (requestType == GoogleApiRequestType.GAPI_JSON) {
                    Request request = new Request.Builder().url(googleApiUrl).addHeader("Authorization", "Bearer " + toUse.oauth.accessToken()).build();

                    CCCallback callback = new CCCallback((call, response) -> {
                        try {
                            String res = response.body().string();
                            // A JSON object body becomes a map: a body of {"name":"x"} gives a map
                            // with key name and value x. If reading the body throws IOException,
                            // the success handler is not called.
                            ConcurrentHashMap dict = new Gson().fromJson(res, ConcurrentHashMap.class);
                            successHandler.call(dict);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }, (call, error) -> {
                        ParallelExecutor.kAsync().executeAsync(() -> failureHandler.call(error));

                    });

                    CanaryCoreNetworkManager.kNetwork().add(request, callback);

                } else if (requestType == GoogleApiRequestType.GAPI_XML){
                    Request request = new Request.Builder().url(googleApiUrl).addHeader("Authorization", "Bearer " +  toUse.oauth.accessToken()).build();

                    CCCallback callback = new CCCallback((call, response) -> {
                        String res = null;
                        try {

                            res = response.body().string();
                            // The body is parsed as XML and flattened into a map from element name
                            // to what Jsoup's val() returns for that element. A repeated element
                            // name keeps only the last value, and the document root also appears
                            // among getAllElements().
                            Document doc = Jsoup.parse(res, "", Parser.xmlParser());
                            ConcurrentHashMap dict = new ConcurrentHashMap();
                            for (Element eachText : doc.getAllElements()){
                                dict.put(eachText.nodeName(), eachText.val());
                            }
                            successHandler.call(dict);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }, (call, error) -> {
                        ParallelExecutor.kAsync().executeAsync(() -> failureHandler.call(error));

                    });

                    CanaryCoreNetworkManager.kNetwork().add(request, callback);

                } else if (requestType == GoogleApiRequestType.GAPI_IMAGE){

                    Request request = new Request.Builder().url(googleApiUrl).addHeader("Authorization", "Bearer " +  toUse.oauth.accessToken()).build();

                    CCCallback callback = new CCCallback((call, response) -> {
                        // Image responses are passed as raw bytes under the responseImage key.
                        byte[] bytes = response.body().bytes();
                        ConcurrentHashMap innerDict = new ConcurrentHashMap();
                        innerDict.put("responseImage", bytes);
                        successHandler.call(innerDict);

                    }, (call, error) -> {
                        ParallelExecutor.kAsync().executeAsync(() -> failureHandler.call(error));

                    });

                    CanaryCoreNetworkManager.kNetwork().add(request, callback);

                } else if (requestType == GoogleApiRequestType.GAPI_STRING) {
                    Request request = new Request.Builder().url(googleApiUrl).addHeader("Authorization", "Bearer " +  toUse.oauth.accessToken()).build();

                    CCCallback callback = new CCCallback((call, response) -> {
                        ConcurrentHashMap innerDict = new ConcurrentHashMap();
                        try {
                            // String responses reuse the responseImage key. If reading fails, the
                            // handler still runs, with an empty map.
                            innerDict.put("responseImage", response.body().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        successHandler.call(innerDict);

                    }, (call, error) -> {
                        ParallelExecutor.kAsync().executeAsync(() -> failureHandler.call(error));

                    });

                    CanaryCoreNetworkManager.kNetwork().add(request, callback);

                }
            }
        }
    }

    /**
     * Returns null when no session has this exact username; otherwise returns the session's folder
     * for the path.
     */
    public CCFolder folder(String path, String email) {
        CCFolder retVal = null;
        CCSession account = accountForUsername(email);
        if (account != null) {
            retVal = account.folderForPath(path);
        }
        return retVal;
    }

    /**
     * Case-sensitive username lookup, followed by the session's folder lookup for the path.
     */
    public CCFolder folderForAccount(String path, String accountName) {
        return accountForUsername(accountName).folderForPath(path);
    }

    /**
     * Adds up the in-memory size reported by every folder of every enabled session; disabled
     * sessions are not counted.
     */
    public synchronized Float folderSizeInMemory() {
        float totalSize = 0;
        ArrayList<CCSession> enabledAccounts = enabledAccounts();

        for (CCSession account : enabledAccounts) {
            for (CCFolder folder : account.folders()) {
                totalSize += folder.sizeInMemory();
            }
        }

        return totalSize;
    }

    /**
     * Case-insensitive check against the usernames set. It gives false while onboarding is in
     * server-settings mode, even for a known address.
     */
    public boolean isAccountPresent(String accountAddress) {
        return accountAddress != null && usernames.contains(accountAddress.toLowerCase()) && !CanaryCoreOnboardingManager.kOnboard().isServerSettings;
    }

    /**
     * Same case-insensitive check as isAccountPresent, without the onboarding condition.
     */
    public boolean isMailboxAccount(String accountAddress) {
        return accountAddress != null && usernames.contains(accountAddress.toLowerCase());
    }

    /**
     * Resets each stored session's alias key preference, then registers it without the side
     * effects a newly added account triggers: events, Firestore creation, purchase fetch and
     * analytics.
     */
    public void loadAccounts(ArrayList<CCSession> sessions) {
        for (CCSession session : sessions) {
            session.resetAliasKeyPref();
            registerAccount(session, false);
        }
    }

    /**
     * Returns the enabled session after the given one, wrapping to the start. With accounts A, B
     * and session B, the index 1 becomes (1 + 1) % 2 = 0 and A is returned. A session not in
     * accounts gets the first entry.
     */
    public synchronized CCSession nextAccount(CCSession session) {
        int idx = accounts.indexOf(session);
        if (idx == -1) {
            return accounts.get(0);
        } else {
            if (accounts.count() > 0) {
                idx++;
                idx = idx % accounts.count();
                return accounts.get(idx);
            } else {
                return null;
            }
        }
    }

    /**
     * Saves only sessions whose serialized hash differs from the hash recorded at their last save.
     * Changed sessions are written in one batch, and nothing is written when none changed.
     */
    public void persistAccounts() {
        ArrayList<CCSession> accountsArray = new ArrayList<>(accountsDict.values());
        ArrayList<CCSession> persistAccountsArray = new ArrayList<>();
        CCSession account = null;
        long hashValue;

        for (Object accObj : accountsArray) {
            account = (CCSession)accObj;
            hashValue = account.serializedHash();
            if (hashValue != account.lastPersistedHash()) {
                account.setLastPersistedHash((int)hashValue);
                persistAccountsArray.add(account);
            }
        }

        if (persistAccountsArray.size() > 0) {
            CCRealm.kRealm().saveAccounts(persistAccountsArray);
        }
    }

    /**
     * Registers a newly added account with the new-account side effects switched on.
     */
    public void registerAccount(CCSession account) {
        registerAccount(account, true);
    }

    /**
     * Does nothing when the session has no username or a session with the same exact username is
     * already registered. Otherwise it assigns a display color, files the session into accounts or
     * disabledAccounts, reorders, persists and starts local sync. An enabled session is also
     * enabled, gets its contact mapped, and starts server sync when the app is in the foreground.
     * runAccountPersistBlocks is false when loading stored sessions; only when it is true do
     * events, Firestore creation, purchase fetch and analytics run.
     */
    public synchronized void registerAccount(CCSession account, boolean runAccountPersistBlocks) {
        if (account.username() == null) {
            CCLog.e("Corruption: Ignoring add account without username: ", "" + account);
            return;
        }
        CCSession existingAccount = (CCSession) accountsDict.get(account.username());
        if (existingAccount != null) {
            return;
        }

        accountsDict.put(account.username(), account);
        allAccounts.add(account);
        addUserNameForSession(account);

        // The session is already in allAccounts here, so unassignedPickerColor counts its own
        // color as taken. A new account with a picker color therefore gets a different color when
        // one is free, and a session with no color always gets one.
        if (runAccountPersistBlocks && account.displayColor() != null && CanaryCoreColorManager.pickerColors.contains(account.displayColor())) {
            account.setDisplayColor(unassignedPickerColor());
        } else if (account.displayColor() == null) {
            account.setDisplayColor(unassignedPickerColor());
        }

        if (account.isEnabled()) {
            synchronized (accounts) {
                accounts.add(account);
            }
        } else {
            disabledAccounts.addObject(account);
        }

        // Runs for both branches, because allAccounts and accounts are sorted together.
        reorderAccounts();

        account.persist();

        account.synchronizeLocal();

        if (account.isEnabled() && account.username() != null) {
            // The notification channel is created off the calling thread; enableAccount runs right
            // after without waiting for it.
            ParallelExecutor.kAsync().executeAsync(() -> {
                CCNotificationsManager.kNotifier().createChannelIfNeeded(account.username());
            });
            enableAccount(account);

            // Contact mapping runs on the serial mapQueue. The session's name becomes the
            // contact's personal name, falling back to the address itself. The encoding exception
            // from the InternetAddress constructor is only logged.
            mapQueue.executeAsync(() -> {
                    if (account != null) {
                        try {
                            CanaryCoreContactManager.kContacts().mapSyncContactIfNeeded(new InternetAddress(account.username(), account.yourName!=null ? account.yourName : account.username()));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

            });

            // Server sync and the folder list refresh are skipped while the app is in the
            // background.
            if (!CanaryCoreUtilitiesManager.kUtils().isBackground()) {
                account.synchronizeServer();
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            }
        }

        // Listeners hear of each successful registration, enabled or not, once the session is in
        // place.
        for (MailCoreAccountRegistedListener listener : listeners) {
            listener.accountWasRegistered(account);
        }

        if (runAccountPersistBlocks) {
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventAddedAccount);

            if (account.useExchange) {
                CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventAddedExchangeAccount);
            }

            CanaryCoreFirestoreManager.kFirestore().createdItem(account);
            CCPurchaseManager.kPurchase().fetchPurchases();

            // accounts holds only enabled sessions, so this event needs at least two enabled
            // accounts.
            if (accounts.size() > 1) {
                CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kEventAddedAnotherAccount);
            }

            CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyNumAccounts, allAccounts.size());
        }
    }

    public void registerAccountListener(MailCoreAccountRegistedListener list) {
        listeners.add(list);
    }

    public void removeUserNameForSession(CCSession session) {
        if (session != null && session.username() != null) {
            usernames.remove(session.username().toLowerCase());
        }
    }

    /**
     * Sorts accounts and allAccounts by ascending zIndex under the accounts lock. Equal zIndex
     * values compare as equal, and Collections.sort keeps their existing order in allAccounts.
     */
    public void reorderAccounts() {
        Comparator<CCSession> comparator = (lhs, rhs) -> {
            if (lhs.zIndex < rhs.zIndex) {
                return -1;
            } else if (lhs.zIndex == rhs.zIndex) {
                return 0;
            } else {
                return 1;
            }

        };

        synchronized (accounts) {
            accounts.sortUsingComparator(comparator);
            Collections.sort(allAccounts, comparator);
        }
    }

    /**
     * Clears the stored accounts default, then builds one map per enabled session holding its
     * name, address, display color and server unread count.
     */
    public void saveWidgetData() {

        CCKeyChain chain = new CCKeyChain("group.ios.canary.today");
        CanaryCoreUserDefaults.kDefaults().removeObject("accounts");
        ArrayList dictionaries = new ArrayList();

        for (CCSession session : accounts.iterable()) {
            ConcurrentHashMap dict = new ConcurrentHashMap();
            dict.put("name",session.sessionName());
            dict.put("mailbox",session.username());
            dict.put("color",session.displayColor);
            dict.put("unread",session.serverUnreadEmails());
            dictionaries.add(dict);
        }
    }

    /**
     * Looks up the provider table by address first, then, for an address with exactly one @,
     * checks each MX host of its domain in turn. A provider counts only if it lists at least one
     * IMAP and one SMTP service; otherwise the next source is tried, and null comes back when none
     * fits. Each MX name is checked with and without its trailing dot. This does network I/O;
     * asyncServiceForEmail runs it off the main thread.
     */
    CCProvider serviceForEmail(String eamil){

        if (eamil == null || eamil.isEmpty()) {
            return null;
        }

        CCProvider service = CanaryCoreMailProvidersManager.kProviders().getProviderForEmail(eamil);
        if (service != null && service.imapServices.size() > 0 && service.smtpServices.size() > 0) {
            return service; // we successfully looked up a (valid) service for the given email address!
        }

        // An address with no @ or with several splits into a count other than two and skips the MX
        // step.
        List<String> emailComponents = Arrays.asList(eamil.split("@"));
        if (emailComponents.size() == 2) {
            String domain = (String)emailComponents.get(1);

            ArrayList<String> mxDomains = VTMxRecordForHostname(domain);
            if (mxDomains != null) {
                for (String mxDomain : mxDomains) {
                    service = CanaryCoreMailProvidersManager.kProviders().getProviderForMx(mxDomain);
                    if (service != null && service.imapServices.size() > 0 && service.smtpServices.size() > 0) {
                        return service; // we successfully looked up a (valid) service for the given MX server!
                    }
                }
            }

        }

        return null;
    }


    /**
     * Collects the kMD5 hash of "Session_" plus each username, iterating a clone of allAccounts
     * instead of the live list. Duplicate hashes collapse in the set.
     */
    public Set sessionHashes(){
        Set set = new HashSet();
        ArrayList sessions = (ArrayList)allAccounts.clone() ;
        Iterator iterator = sessions.iterator();

        while(iterator.hasNext()) {
            CCSession session = (CCSession)iterator.next();
            set.add(CCUtilityManagerImplementation.kMD5("Session_"+ session.username()));
        }

        return set;
    }

    /**
     * Stores the username in defaults so a later enableAccount call can restore this choice.
     */
    public void setDefaultSendingAccount(CCSession _default) {
        defaultSendingAccount = _default;
        CanaryCoreUserDefaults.kDefaults().setObject("defaultSendingAccount",_default.username());
    }


    /**
     * Shows the alert on the main thread; pressing OK clears the onboarding login object's
     * validated session.
     */
    public void showPopupForAccountAlreadyExists(String email) {
        CCAlertAction action = new CCAlertAction(CCLocalizationManager.STR(LocalStrings.Ok), () -> {
            CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession = null;
        });

        Executor.executeOnMainThread(() -> {
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle("\"" + email + "\" is already added.", "This email account has already been added to Canary.", CCNullSafety.newList(new CCAlertAction[]{action}));
        });

    }


    /**
     * Builds a sample session with fixed IMAP and SMTP settings, marked connected and with valid
     * credentials. It is not added to the registry.
     */
    public CCSession testSession(){
        CCSession testSession = new CCSession();
        testSession.displayName = "Gmail";
        testSession.yourName = "Sample User";
        testSession.setUsername("sample.user@mail.example");
        testSession.password = "PASSWORD_PLACEHOLDER";
// For Server \\

        testSession.imapUsername = "sample.user@mail.example";
        testSession.imapPassword = "PASSWORD_PLACEHOLDER";
        testSession.imapHostname = "imap.gmail.com";
        testSession.imapPort = 993;

        testSession.smtpUsername = "sample.user@mail.example";
        testSession.smtpPassword = "PASSWORD_PLACEHOLDER";
        testSession.smtpHostname = "smtp.gmail.com";
        testSession.smtpPort = 465;
        testSession.zIndex = 123;
        testSession.smtpConnectionType = 4;

        testSession.resetUnderlyingSessions();

        testSession.setConnectivity(2);
        testSession.hasInvalidCredentials = false;

        return testSession;
    }



    /**
     * Returns a picker color that no registered session uses, comparing session colors in upper
     * case. With picker colors A, B, C and sessions colored A and C, the result is B. When several
     * colors are free, HashSet iteration order picks one; when all are taken, a random picker
     * color is returned.
     */
    public String unassignedPickerColor() {
        HashSet<String> colorSet = new HashSet<>(CanaryCoreColorManager.pickerColors);
        for(CCSession account : allAccounts) {
            if (account.displayColor() == null) {
                continue;
            }

            colorSet.remove(account.displayColor.toUpperCase());
        }

        if (colorSet.size() > 0) {
            return colorSet.iterator().next();
        }

        Random random = new Random();
        int idx = random.nextInt(CanaryCoreColorManager.pickerColors.size());
        return CanaryCoreColorManager.pickerColors.get(idx);
    }

    /**
     * Removes the listener by equality; an object that was never added is ignored.
     */
    public void unregisterAccountListener(Object obj){
        listeners.remove(obj);
    }

    /**
     * Asks the sync manager to fetch server content for each enabled session.
     */
    public void updateAccounts(){
        for (CCSession session : enabledAccounts()) {
            CCFolderSynchronizationManager.kSync().synchronizeServerContentForAccount(session);
        }
    }

    /**
     * Collects the watched folders of enabled sessions, in account order and then folder order.
     */
    public ArrayList<CCFolder> watchedFolders(){
        ArrayList<CCFolder> watchedFolders = new ArrayList();
        ArrayList<CCSession> enabledAccounts = enabledAccounts();

        for (CCSession session : enabledAccounts) {
            ArrayList<CCFolder> folders = session.folders();
            for (CCFolder folder : folders) {
                if (folder.isWatched()) {
                    watchedFolders.add(folder);
                }
            }
        }

        return watchedFolders;
    }
}
