package objects;

import async.SerialExecutor;

import classes.CCFolderIdle;
import classes.CCTraceHelper;
import classes.CCUidSet;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocketFactory;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreAliasManager;
import managers.CanaryCoreColorManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreSendingManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCFirestoreSyncable;
import managers.mailcorefolderoperations.CCAccountLocalSynchronizer;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;
import managers.preferences.CanaryCorePreferencesManager;
import managers.signatures.CanaryCoreSignatureManager;
import managers.views.CanaryCoreViewManager;

import objects.blocks.SessionCompletionBlock;
import objects.blocks.SessionFailureBlock;
import objects.blocks.SessionSuccessBlock;
import objects.enumerations.GoogleApiRequestType;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import render.UniqueArray;

import serializers.LambdaSerializer;

import shared.CCAuthState;
import shared.CCLog;
import shared.CCOAuthentication;
import shared.CCTime;
import shared.impls.CCOAuthenticationImplementation;
import shared.impls.CCUtilityManagerImplementation;

/**
 * An account session that is also a syncable document: documentCollection, documentKey,
 * documentPath and documentDict describe how it is stored remotely, and syncedNew, syncedUpdated
 * and syncedDeleted apply incoming remote changes to locally registered accounts.
 */
public class CCSession  extends CCFirestoreSyncable
{
    /**
     * Preference key stem read by limitConnections and written by setLimitConnections, always
     * combined with the username through SESS_KEY so each account keeps its own setting.
     */
    public static String kSessionLimitConnections = "limitConnectionsTo2";
    public static String kSessionNumSent = "sessionNumSent";
    public static String kSessionNumSentCopied = "sessionNumSent";

    public boolean validatedAutoPGP;

    /**
     * Set once repairSignatureIfNeeded has run, so the stored signature is pushed through the HTML
     * parser only once for the life of this object.
     */
    public AtomicBoolean didRepairSignature = new AtomicBoolean(false);
    public AtomicBoolean didThrowOrganize  = new AtomicBoolean(false);
    public AtomicBoolean didCheckForImage = new AtomicBoolean(false);
    /**
     * Current signature HTML; signature() and setSignature synchronize on this holder so the
     * one-time repair and later writes do not interleave.
     */
    private AtomicReference<String> signature = new AtomicReference<>();

    /**
     * Stem of the per-account flag that makes updateAliasesIfNeeded fetch aliases only once, until
     * resetAliasKeyPref clears it or a fetch fails.
     */
    public String kAliasesAutoUpdated = "aliasesAutoUpdated";

    private static String TAG = "[Session]";

    // Defaults
    private final String defaultDelimiter = "/";
    /**
     * Fallbacks used by mainDelimiter and mainPrefix when nothing is set, and by ensureDefaults
     * when no value is stored in preferences; the empty prefix means folder paths carry no
     * namespace prefix.
     */
    private final String defaultPrefix = "";

    /**
     * The account's username; nearly every per-account key, the document path and the task hash
     * are built from it, so it is set through setUsername, which also loads the stored defaults.
     */
    private AtomicReference<String> userkey = new AtomicReference<String>();
    private final AtomicReference<String> mainDelimiter = new AtomicReference<>(defaultDelimiter);
    private final AtomicReference<String> mainPrefix = new AtomicReference<>(defaultPrefix);

    /**
     * Connection pool size for each IMAP session; properties() lowers the main session to 1 when
     * limitConnections is true, and the download and render sessions then reuse the main one.
     */
    private static final int kNumConnectionsImap = 2;
    private static final int kNumConnectionsDownloadImap = kNumConnectionsImap;
    private static final int kNumConnectionsRenderImap = kNumConnectionsImap;
    private static final int kNumConnectionsNotificationsImap = kNumConnectionsImap;
    /**
     * Socket timeouts in milliseconds applied by properties(int): 30 seconds to read, 20 seconds
     * to connect.
     */
    private static final int kImapReadTimeoutMillis = 30000;
    private static final int kImapConnectionTimeoutMillis = 20000;

    public boolean hasSubscribed;
    public boolean isSubscribing;
    public boolean needsSubscribe;
    /**
     * Notification uids that arrive before the inbox exists; subscribeForUids fills it and
     * fetchSubscribedUids hands it to the inbox index and replaces it with an empty map.
     */
    public ConcurrentHashMap subscribedUids;


    /**
     * Keys and values written into the synced document by documentDict; syncedNew reads the
     * provider entry back to restore the right keychain prefix.
     */
    static final String kSyncedProviderKey = "provider";
    static final String kSyncedProviderGraph = "graph";
    static final String kSyncedProviderEWS = "ews";

    /**
     * Per-account preference stems; unlike the static keys above these are instance fields, but
     * they are only ever used through SESS_KEY or SK with this account's username.
     */
    String kSessionLimitIncrement = "sessionLimitIncrement";
    String kSessionCertError = "sessionDidShowCertErrorModal";
    String kSessionIgnoreCert = "sessionIgnoreCert";
    String kSessionHasMigratedGFlags = "sessionHasMigratedGFlags";

    /**
     * Name of the stored OAuth credential; its prefix drives provider(), and when it is non-null
     * properties() and smtp() authenticate with the OAuth access token instead of a password.
     */
    public String keychainItem;
    public int imapAuthType;
    public boolean hasInvalidCredentials;
    public AtomicBoolean isRegisteredForLocalSync = new AtomicBoolean(false);
    public final AtomicBoolean isSynchronizingPinned = new AtomicBoolean(false);
    public boolean isSynchronizingSnoozed;
    public boolean hasLoadedLocalFolders;
    public boolean hasSynchronizedEmls;
    public boolean hasPopulatedSnooze;
    public boolean hasSynchronizedLocally;
    private boolean ignoreCertificate;
    /**
     * Connection state as set by setConnectivity; isOnline treats only the value 2 as online, and
     * synchronizeAllFoldersAndResetModseq does nothing otherwise.
     */
    public int connectivity;
    public double connectivityChangedAt;
    /**
     * Bumped by setDisplayColor, setDisplayName and setYourName so views can notice that how this
     * account is shown has changed.
     */
    public int visualModseq;
    public int zIndex;
    /**
     * Consecutive authentication failures, read and written only under mutLock through
     * numAuthFailures and setNumAuthFailures.
     */
    public int numAuthFailures;
    public boolean needsFullDeletion;
    public boolean hasReconnectObserver;
    public boolean askedToIgnoreCert;
    /**
     * The reconnect listener added by registerObserver; the same instance is kept so
     * unregisterObserver can remove exactly it.
     */
    private Observer observer;

    /**
     * Created in the no-argument constructor, so every constructor path has it before
     * registerObserver can run.
     */
    public Lock observerLock;

    public String displayColor;

    /**
     * Top-level folders produced by reorderFolderMaps; nested folders are reached through the
     * hidden children registered on their parents rather than listed here.
     */
    public ArrayList<CCFolder> fullFolderMap;

    /**
     * Outbox messages waiting for validation; performValidateOnSentLoaded appends and
     * validateOutboxmsgs drains, both synchronized on the list itself.
     */
    private ArrayList<CCOutboxMessage> outboxmsgs = new ArrayList();

    /**
     * Folders of this account keyed by path; lookups by path (folderForPath, hasFolderForPath,
     * pathsForLabels) go through this map.
     */
    public Map downloadedFolders = new ConcurrentHashMap<>();
    /**
     * The same folders as downloadedFolders in list form; every reader and writer in this class
     * synchronizes on the list, and sanitizeFolders sorts it by path.
     */
    public ArrayList<CCFolder> sortedFolders = new ArrayList();
    public ArrayList<CCFolder> criticalFolders;
    public ArrayList folderOutline = new ArrayList();
    public ConcurrentHashMap labels = new ConcurrentHashMap();
    /**
     * Palette consumed from the front by getNextLabelColor; initializeLabelColors refills it with
     * the fixed colors.
     */
    public ArrayList labelColors = new ArrayList();
    public int pinnedModseq = -1;

    private boolean isEnabled = true;
    /**
     * References to the special folders; the inbox, sent, drafts, archive, trash, starred and junk
     * setters pass a callback that resets the replaced folder's type to 0 and tags the new one
     * with its type code.
     */
    private CCReference<CCFolder> inboxRef = new CCReference<>();
    private CCReference<CCFolder> outboxRef = new CCReference<>();
    private CCReference<CCFolder> archiveRef = new CCReference<>();
    private CCReference<CCFolder> junkRef = new CCReference<>();
    private CCReference<CCFolder> trashRef = new CCReference<>();
    private CCReference<CCFolder> draftsRef = new CCReference<>();
    private CCReference<CCFolder> sentRef = new CCReference<>();
    private CCReference<CCFolder> snoozedRef = new CCReference<>();
    private CCReference<CCFolder> starredRef = new CCReference<>();
    private CCReference<CCFolder> scheduledRef = new CCReference<>();

    /**
     * One serial executor per connection role, all created in the no-argument constructor;
     * imapDownloadQueue() returns imapQueue instead of its own queue when connections are limited.
     */
    public SerialExecutor imapQueue;
    public SerialExecutor imapDownloadQueue;
    public SerialExecutor imapNotificationQueue;
    public SerialExecutor imapRenderQueue;
    public SerialExecutor imapIdleQueue;
    public SerialExecutor smtpQueue;
    public SerialExecutor indexQueue;

    public ConcurrentHashMap precachedThreads;

    public boolean needsKeyMigration;

    public int snoozeModseq = -1;

    // PGP
    public boolean pgpState;
    public boolean pgpSyncing;
    public String pgpModseq;
    public String pgpAccessToken;
    public String pgpRefreshToken;

    // Mutexes
    public Lock mutLock = new ReentrantLock();
    public Lock imapLock = new ReentrantLock();

    // Accounts
    public boolean isPersisted;
    public boolean isPersistent = true;
    public boolean isRegisteredForServerSync;
    /**
     * Server-side unread count; besides being atomic it is synchronized on so that setting the
     * value and storing it in user defaults happen together.
     */
    public AtomicInteger serverUnreadEmails = new AtomicInteger(0);

    /**
     * Token holder bound to this session; properties(), smtp() and
     * getSessionDetailsForAuthentication read the current access and refresh tokens from it.
     */
    public CCOAuthentication oauth = new CCOAuthentication(this);

    /**
     * Capability strings reported by the server, checked by the supports* methods;
     * restoreCapabilities loads them from preferences and setCapabilities stores them.
     */
    public ArrayList<String> capabilities = new ArrayList<>();

    /**
     * Lazily built SMTP sessions; getLazy creates them on first use and
     * resetUnderlyingSessionsAndCheckCapability drops them so they are rebuilt with current
     * credentials.
     */
    private CCLoader<CCSMTPSession> mSmtp = new CCLoader<>();
    private CCLoader<CCSMTPSession> mSmtpOutlook = new CCLoader<>();

    /**
     * Lazily built IMAP sessions, one per role; when limitConnections is true downloadImap and
     * renderImap hand back the main imap session instead of their own.
     */
    private CCLoader<CCIMAPSession> imap = new CCLoader<>();
    private CCLoader<CCIMAPSession> downloadImap = new CCLoader<>();
    private CCLoader<CCIMAPSession> renderImap = new CCLoader<>();
    private CCLoader<CCIMAPSession> notificationImap = new CCLoader<>();
    private boolean isProtonmail;

    public Date lastReconnect;
    /**
     * Raised by setNumAuthFailures after too many failures and by the certificate prompt after the
     * user accepts; lastReconnect is cleared in the latter case.
     */
    public boolean needsReconnect;

    /**
     * Passes the folder that should be skipped; synchronizeAllFolders() with no argument skips
     * none.
     */
    public void synchronizeAllFolders( CCFolder exception)
    {
        synchronizeAllFoldersAndResetModseq( exception);
    }

    public void synchronizeAllFolders()
    {
        synchronizeAllFoldersAndResetModseq(null);
    }

    /**
     * Starts a server sync of the inbox and sent folders, plus the archive only when isGmail is
     * true, skipping whichever equals exception; offline accounts (connectivity other than 2) do
     * nothing. Example: passing the inbox on a non-Gmail account syncs only the sent folder.
     */
    public void synchronizeAllFoldersAndResetModseq( CCFolder exception)
    {
        if (!this.isOnline())
        {
            return;
        }
        if (this.inbox() != null && !CCNullSafety.nullSafeEquals(this.inbox(), exception))
        {
            this.inbox().synchronizeServer();
        }
        if (this.sent() != null && !CCNullSafety.nullSafeEquals(this.sent(), exception))
        {
            this.sent().synchronizeServer();
        }
        if (this.isGmail() && this.archive() != null && !CCNullSafety.nullSafeEquals(this.archive(), exception))
        {
            this.archive().synchronizeServer();
        }
    }

    /**
     * In the background the account-level local synchronizer runs directly and the method returns;
     * otherwise the folder synchronization manager handles it with a null second argument.
     */
    public void synchronizeLocal()
    {
        if (CanaryCoreUtilitiesManager.kUtils().isBackground())
        {
            CCAccountLocalSynchronizer.synchronize(this);
            return;
        }
        CCFolderSynchronizationManager.kSync().synchronizeLocalContentForAccount(this, null);
    }

    /**
     * Server content sync is delegated whole to the folder synchronization manager for this
     * account.
     */
    public void synchronizeServer()
    {
        CCFolderSynchronizationManager.kSync().synchronizeServerContentForAccount(this);
    }

    /**
     * The lock makes the check-and-register step atomic, so two concurrent callers cannot both add
     * a listener; each reconnect notification then calls disconnect().
     */
    public void registerObserver()
    {
        observerLock.lock();
        if (!hasReconnectObserver)
        {
            observer = (o, arg) -> disconnect();
            CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationSessionReconnect, observer);
            hasReconnectObserver = true;
        }
        observerLock.unlock();
    }

    /**
     * Removes the stored listener and clears the flag so a later registerObserver can register
     * again.
     */
    public void unregisterObserver()
    {
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationSessionReconnect, observer);
        hasReconnectObserver = false;
    }

    /**
     * Exchange accounts return after logging; IMAP accounts hand each of the four IMAP session
     * loaders an asynchronous disconnect so the next use reconnects.
     */
    public void disconnect()
    {
        CCLog.d(TAG, "[" + this.username() + "] Reconnecting on wake");
        if (this.useExchange)
        {
            return;
        }
        imap.with(CCIMAPSession::disconnectAsync);
        downloadImap.with(CCIMAPSession::disconnectAsync);
        renderImap.with(CCIMAPSession::disconnectAsync);
        notificationImap.with(CCIMAPSession::disconnectAsync);
    }

    /**
     * Uses the signature registered for this username; when none exists it returns an empty div
     * holding one line break so a reply still gets a blank line.
     */
    public String quotedSignature()
    {
        CCSignature s = CanaryCoreSignatureManager.kSignatures().signatureForId(this.username());
        if (s != null)
        {
            return s.quoted();
        }
        return "<div><br/></div>";
    }

    /**
     * Returns the type codes (1 Inbox, 2 Sent, 3 Drafts, 7 Archive, 6 Trash, as named by
     * nameForType) whose folder reference is null, in that order; starred and junk are not
     * checked. Example: an account with only an inbox gives [2, 3, 7, 6].
     */
    public ArrayList missingMappings()
    {
        ArrayList missing = new ArrayList();
        if (this.inbox() == null)
            missing.add( 1 );

        if (this.sent() == null)
            missing.add( 2 );

        if (this.drafts() == null)
            missing.add( 3 );

        if (this.archive() == null)
            missing.add( 7 );

        if (this.trash() == null)
            missing.add( 6 );

        return missing;
    }

    /**
     * Loads the list stored by setCapabilities, which builds its key with the same argument order;
     * with nothing stored an empty list is used so every supports* capability check falls back to
     * its host or provider test.
     */
    public void restoreCapabilities()
    {
        ArrayList b = (ArrayList) CanaryCorePreferencesManager.kPreferences().objectForKey(SESS_KEY(this.username(), CanaryCorePreferencesManager.KEY_PREFS_CAPABILITIES_CHECKED));
        if (b == null)
        {
            b = new ArrayList();
        }
        this.capabilities = b;
    }

    /**
     * Forwards cleanupDefaults to every folder in downloadedFolders.
     */
    public void cleanupDefaults()
    {
        Iterator folders = downloadedFolders.values().iterator();
        while (folders.hasNext())
        {
            CCFolder folder = (CCFolder) folders.next();
            folder.cleanupDefaults();
        }
    }

    /**
     * Clears seven special-folder references through the one-argument set, not the retagging
     * callback the typed setters use; outbox, snoozed and scheduled are left as they are.
     */
    public void clearFolders()
    {
        inboxRef.set(null);
        draftsRef.set(null);
        sentRef.set(null);
        starredRef.set(null);
        junkRef.set(null);
        trashRef.set(null);
        archiveRef.set(null);
    }

    public boolean showSentFromCanary()
    {
        return CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.kPreferences().KEY_PREFS_ACCOUNT_SIGNATURE_CANARY);
    }

    /**
     * Replaces the flag with a new AtomicBoolean holding true, which validate reads on its next
     * call.
     */
    public void throwOrganizeWindow()
    {
        this.didThrowOrganize =  new AtomicBoolean(true);
    }

    public void throwError()
    {
    }

    public boolean validate()
    {
        if (this.isGmail())
        {
            if (this.archive() != null)
            {
                throwError();
                return false;
            }
            if (this.archive() != null)
            {
                if (this.archive().matchScoreForFolderType(7) != 0)
                {
                    throwError();
                    return false;
                }
            }
        }
        // Once the organize window has been flagged, validation keeps failing while any of inbox,
        // drafts, trash, sent or archive is unmapped, and each such call flags it again.
        if (this.didThrowOrganize.get())
        {
            if ((this.inbox() == null) || (this.drafts() == null) || (this.trash() == null) || (this.sent() == null) || (this.archive() == null))
            {
                throwOrganizeWindow();
                return false;
            }
        }
        return true;
    }


    public static String SESS_KEY( String key,  String username)
    {
        return key + "_" + username;
    }

    /**
     * Shorthand for SESS_KEY with this account's username; a null key gives null rather than a key
     * ending in the username.
     */
    public String SK( String key)
    {
        if (key != null)
        {
            return this.SESS_KEY(key, this.username());
        }
        return null;
    }

    /**
     * Returns the accounts manager's account list passed through modifiableList.
     */
    public static ArrayList allItems()
    {
        return CCNullSafety.modifiableList(CanaryCoreAccountsManager.kAccounts().allAccounts);
    }

    /**
     * The key is turned into its per-account form before lookup and that form is also the key in
     * toDict; absent preferences are not added. Example: "notifyPerSession" is looked up and
     * stored as "notifyPerSession_<username>".
     */
    public void addPreferenceForKey( String key,  ConcurrentHashMap toDict)
    {
        if (key != null && toDict != null)
        {
            key = this.SESS_KEY(key, this.username());

            Object possibleValue = CanaryCorePreferencesManager.kPreferences().objectForKey(key);

            if (possibleValue != null)
            {
                toDict.put(key, possibleValue);
            }
        }
    }

    public static String documentCollection()
    {
        return "accounts";
    }

    public static String documentKey()
    {
        return "username";
    }

    /**
     * The document id is the lower-cased username, so two spellings of the same address map to one
     * remote document; a null username throws here.
     */
    @Override
    public String documentPath()
    {
        return this.username().toLowerCase();
    }

    /**
     * Builds the remote document: the username under documentKey, an optional provider, and the
     * whole serializedDict encoded as a JSON string under "data".
     */
    @Override
    public ConcurrentHashMap documentDict()
    {
        ConcurrentHashMap document = new ConcurrentHashMap();
        ConcurrentHashMap data = this.serializedDict();
        document.put(CCSession.documentKey(), this.documentPath());

        // MSAL accounts are synced with an EWS keychain item and the provider they belong to
        if (this.isMSAL() && this.keychainItem != null)
        {
            document.put(kSyncedProviderKey, this.isGraph() ? kSyncedProviderGraph : kSyncedProviderEWS);
            data.put("keychainItem", CCSession.keychainItemWithPrefix(this.keychainItem, "EWS_"));
        }
        document.put("data", new Gson().toJson(data));
        return document;
    }

    /**
     * Maps the keychain item prefix to a provider code: 0 for none or empty, 2 for "Outlook", 3
     * for "Yahoo", 4 for "EWS", 4 or 5 for "Graph" via providerForKeychainItemName, and 1 for
     * anything else, such as a bare UUID.
     */
    public int provider()
    {
        if (this.keychainItem == null || this.keychainItem.isEmpty()) return 0;

        if (this.keychainItem.startsWith( "Outlook"))
        {
            return 2;
        }
        if (this.keychainItem.startsWith( "Yahoo"))
        {
            return 3;
        }

        if (this.keychainItem.startsWith("EWS"))
        {
            return 4;
        }


        if (this.keychainItem != null && this.keychainItem.startsWith("Graph"))
        {
            return CCSession.providerForKeychainItemName(this.keychainItem);
        }

        return 1;
    }

    /**
     * True only for Exchange accounts whose keychain resolves to provider 4 or 5; an OAuth IMAP
     * account with the same prefix but useExchange false is not MSAL.
     */
    public boolean isMSAL()
    {
        int accountType = this.provider();
        return (useExchange && (accountType == 4 || accountType == 5));

    }

    /**
     * Either the hostname matches or the provider is 1, and provider 1 covers any non-empty
     * keychain item without a known prefix, such as the bare UUID that
     * generateNewKeychainItemForOldItem makes for that provider.
     */
    public boolean isGmail()
    {
        return (this.imapHostname != null && this.imapHostname.equals( "imap.gmail.com")) || this.provider() == 1;
    }

    /**
     * Static form of provider(); it differs only for an empty string, which falls through to 1
     * here but gives 0 in provider().
     */
    public static int providerForKeychainItemName( String keychainItem)
    {
        if (keychainItem == null) return 0;

        if (keychainItem.startsWith("Outlook"))
        {
            return 2;
        }

        if (keychainItem.startsWith( "Yahoo"))
        {
            return 3;
        }

        if (keychainItem.startsWith( "EWS"))
        {
            return 4;
        }

        // A "Graph" item resolves to 5 when it is a graph sign-in, or when graph is available and
        // the item is not an EWS sign-in; otherwise it stays on 4.
        if (keychainItem.startsWith( "Graph"))
        {
            //Check to see if the account starts with Graph but is actually EWS
            if (CCMicrosoftGraph.isGraphSignIn( keychainItem))
            {
                return 5;
            }
            else
            {
                //If Graph is available and this is not an EWS sign in, go to Graph
                if (CCMicrosoftGraph.isAvailable() && !CCMicrosoftGraph.isEWSSignIn( keychainItem))
                {
                    return 5;
                }
                else
                {
                    return 4;
                }

            }

        }

        return  1;

    }

    /**
     * Replaces everything up to and including the first underscore with the new prefix. Example:
     * ("Graph_abc-123", "EWS_") gives "EWS_abc-123"; an item with no underscore comes back
     * unchanged. The item must not be null.
     */
    static String keychainItemWithPrefix(String keychainItem, String KIPrefix)
    {
        int rangeOfUnderscore = keychainItem.indexOf( "_");
        if (rangeOfUnderscore < 0) return keychainItem;
        String uuid = keychainItem.substring( rangeOfUnderscore + 1);
        return KIPrefix + uuid;
    }

    /**
     * Returns a copy with the keychain item moved to the "Graph_" prefix only when the document
     * says graph, graph is available locally and the item currently resolves to provider 4; in
     * every other case the same map is returned untouched.
     */
    static ConcurrentHashMap< String, Object> serializedDictWithSyncedProvider( ConcurrentHashMap< String, Object> dict,  Object syncedProvider)
    {
        Object keychainItem = dict.get( "keychainItem");
        if ("graph".equals(syncedProvider))
        {
            if (CCMicrosoftGraph.isAvailable())
            {
                if (keychainItem != null && keychainItem instanceof String && CCSession.providerForKeychainItemName((String) keychainItem) == 4)
                {
                    ConcurrentHashMap newDict = new ConcurrentHashMap(dict);
                    newDict.put( "keychainItem", CCSession.keychainItemWithPrefix((String) keychainItem, "Graph_"));
                    return newDict;
                }

            }
        }

        return dict;

    }

    /**
     * Finds the local account for the username and deletes it asynchronously with a false second
     * argument, refreshing the folder list view once deletion completes.
     */
    static public void syncedDeleted( String username)
    {
        if (username == null) return;
        CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);

        CanaryCoreAccountsManager.kAccounts().deleteAccountAsync(account, false, ( completed) -> {
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
        });
    }

    /**
     * The "data" entry holds serializedDict as JSON text; it is parsed, its keychain prefix
     * adjusted for the provider, and used to build and register a session that reads the embedded
     * keychain data.
     */
    static public void syncedNew( ConcurrentHashMap map)
    {
        ConcurrentHashMap dict =  new Gson().fromJson( String.valueOf(map.get("data")), ConcurrentHashMap.class);
        if (dict == null) return;

        dict = CCSession.serializedDictWithSyncedProvider(dict, map.get(CCSession.kSyncedProviderKey));

        CCSession session = new CCSession( dict, true);
        CanaryCoreAccountsManager.kAccounts().registerAccount(session, false);
    }


    /**
     * Applies a remote update to the matching local account: first the enabled state, then color,
     * order, display name and sender name; only when something changed are accounts reordered, the
     * session persisted and views refreshed.
     */
    static public void syncedUpdated( ConcurrentHashMap updated)
    {
        if (updated == null) return;

        ConcurrentHashMap dict = new Gson().fromJson( String.valueOf(updated.get("data")), ConcurrentHashMap.class);
        // The data must carry isEnabled, display and yourname and the username must match a
        // registered account; the casts and lookups below assume all of them are present.
        boolean isEnabled = (boolean) dict.get( "isEnabled");
        String username = (String) updated.get( CCSession.documentKey());
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);

        // If we are enabled, but session is not. We need to start it
        if (isEnabled && !session.isEnabled())
        {
            CanaryCoreAccountsManager.kAccounts().enableAccount(session);

        } // if we are disabled, but session is enabled we need to end it.
        else if (!isEnabled && session.isEnabled()) {
            CanaryCoreAccountsManager.kAccounts().disableAccount(session);

        }

        boolean changed = false;

        if (dict.get("color") != null)
        {
            String newColor = (String) dict.get( "color");
            if (!newColor.equals(session.displayColor))
            {
                session.setDisplayColor(newColor);
                changed = true;
            }
        }
        // Gson parses numbers in an untyped map as doubles, so the int is read through
        // getIntFromMap rather than cast.
        int newIndex = CCNullSafety.getIntFromMap(dict.get("zIndex"));
        if (newIndex != session.zIndex)
        {
            session.zIndex = newIndex;
            changed = true;
        }
        String newName = (String) dict.get( "display");
        // An empty remote display name or sender name leaves the local value unchanged.
        if (newName.length() > 0 && !newName.equals(session.displayName))
        {
            session.displayName = newName;
            changed = true;
        }

        String yourName = (String) dict.get( "yourname");
        if (yourName.length() > 0 && !yourName.equals(session.yourName))
        {
            session.yourName = yourName;
            changed = true;
        }

        if (changed)
        {
            CanaryCoreAccountsManager.kAccounts().reorderAccounts();
            session.persist();

            //Send refresh
            CanaryCoreActiveManager.kCore().refreshModseq = CanaryCoreActiveManager.kCore().refreshModseq + 1;

            CanaryCoreViewManager.kViews().refreshMailSelectionView();
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
        }

    }

    public int serverUnreadEmails()
    {
        synchronized (serverUnreadEmails)
        {
            return this.serverUnreadEmails.get();
        }
    }

    /**
     * Negative values are ignored; accepted values are also stored under
     * "ServerUnread_<username>", which ensureDefaults reads back on the next start.
     */
    public void setServerUnreadEmails( int value)
    {
        if (value < 0)
        {
            return;
        }
        synchronized (serverUnreadEmails)
        {
            this.serverUnreadEmails.set(value);
            CanaryCoreUserDefaults.kDefaults().setInteger(this.SESS_KEY("ServerUnread", this.username()), value);
        }
    }

    public int numSentCopied()
    {
        return CanaryCorePreferencesManager.kPreferences().intForKey(SESS_KEY(kSessionNumSentCopied, this.username()));
    }


    public int numSent()
    {
        CanaryCorePreferencesManager.kPreferences().intForKey(SESS_KEY(kSessionNumSent, this.username()));
        return 0;
    }

    /**
     * The stored increment, or 0 when none; incrementLimit raises it by 500 and
     * resetLimitIncrement sets it back to 0.
     */
    public int limitIncrement()
    {
        return ObjectUtils.defaultIfNull
                (CanaryCorePreferencesManager.kPreferences().intForKey(SESS_KEY( this.kSessionLimitIncrement, this.username())), 0).intValue();

    }

    /**
     * Unlike supportsUIDPlus below, this one also answers true for Exchange accounts.
     */
    public boolean supportUIDPLUS()
    {
        return this.capabilities.contains("UIDPLUS") || this.isGmail() || this.useExchange;
    }

    public boolean supportsUIDPlus()
    {
        return this.capabilities.contains("UIDPLUS") || this.isGmail();
    }

    public boolean supportsMove()
    {
        return this.capabilities.contains("MOVE") || this.isGmail() || this.useExchange;
    }

    public boolean supportsQResync()
    {
        return this.capabilities.contains( "QRESYNC");
    }

    public boolean supportsIdle()
    {
        return this.capabilities.contains("IDLE") || this.isGmail() || this.useExchange;
    }

    /**
     * CONDSTORE is trusted only when advertised and the host is neither the isZimbra nor the
     * isiCloud kind; isGmail accounts count as supporting it regardless of what the capability
     * list holds.
     */
    public boolean supportsCondstore()
    {
        return (this.capabilities.contains( "CONDSTORE") && !this.isZimbra() && !this.isiCloud()) || this.isGmail();
    }

    public boolean isOutlook()
    {
        return (this.imapHostname != null && this.imapHostname.equals( "imap-mail.outlook.com")) || (this.provider() == 2);
    }

    public boolean isOffice365()
    {
        return this.imapHostname != null && this.imapHostname.equals("outlook.office365.com");
    }


    public boolean isYahoo()
    {
    return (this.imapHostname != null && this.imapHostname.equals( "imap.mail.yahoo.com")) || (this.provider() == 3);
    }

    public boolean isZimbra()
    {
        return this.imapHostname != null && this.imapHostname.toLowerCase().contains("zimbra");
    }

    public boolean isZoho()
    {
        return this.imapHostname != null && this.imapHostname.contains(".zoho.");
    }

    public boolean isiCloud()
    {
        if (this.imapHostname != null)
        {
            return this.imapHostname.toLowerCase().equals("imap.mail.me.com");
        }
        return false;
    }

    public boolean isOnline()
    {
        return this.connectivity == 2;
    }

    public int connectivity()
    {
        return this.connectivity;
    }

    public double connectivityChangedAt()
    {
        return this.connectivityChangedAt;
    }

    /**
     * Null is ignored; the list is stored under the same key restoreCapabilities reads, so
     * capabilities survive a restart.
     */
    public void setCapabilities( ArrayList<String> caps)
    {
        if (caps == null)
        {
            return;
        }
        this.capabilities = caps;
        CanaryCorePreferencesManager.kPreferences().setObject(SESS_KEY(this.username(), CanaryCorePreferencesManager.KEY_PREFS_CAPABILITIES_CHECKED), caps);
    }

    public int numAuthFailures()
    {
        this.mutLock.lock();
        int num = this.numAuthFailures;
        this.mutLock.unlock();
        return num;
    }

    /**
     * Counts auth failures and asks for a reconnect when too many pile up. Negative values and
     * isZoho accounts are ignored, and while the token is changing the count is reset to 0. The
     * limit is 0 for Gmail and 3 otherwise. Example: setting 4 on a non-Gmail account resets the
     * count to 0 and sets needsReconnect; on Gmail a value of 1 already does.
     */
    public void setNumAuthFailures( int value)
    {
        if (value < 0 || this.isZoho())
        {
            return;
        }
        if (this.tokenIsSettling())
        {
            CCLog.i(TAG, "setNumAuthFailures: [" + this.username() + "] Ignoring auth failure, the token is mid-change.");
            this.mutLock.lock();
            this.numAuthFailures = 0;
            this.mutLock.unlock();
            return;
        }

        boolean shouldReconnect = false;
        this.mutLock.lock();
        this.numAuthFailures = value;
        if (value > (this.isGmail() ? 0 : 3))
        {
            CCLog.e(TAG, "setNumAuthFailures: [" + this.username() + "] Hit critical number of auth failures.");
            this.numAuthFailures = 0;
            shouldReconnect = true;
        }
        this.mutLock.unlock();

        // needsReconnect is set after the lock is released; only the count itself is guarded.
        if (shouldReconnect)
        {
            this.needsReconnect = true;
        }
    }

    /**
     * Returns the stored delimiter, or "/" when none is set.
     */
    public String mainDelimiter()
    {
        if (this.mainDelimiter.get() != null)
        {
            return this.mainDelimiter.get();
        }
        return defaultDelimiter;
    }

    public String mainPrefix()
    {
        if (this.mainPrefix.get() != null)
        {
            return this.mainPrefix.get();
        }
        return defaultPrefix;
    }

    /**
     * Null is ignored and an unchanged value returns early, so the preference is written only when
     * the delimiter actually changes; that write happens outside the lock.
     */
    public void setMainDelimiter( String delimiter)
    {
        synchronized (this.mainDelimiter)
        {
            if (delimiter == null) return;

            String currentDelim = this.mainDelimiter.get();
            if (currentDelim == null || !currentDelim.equals( delimiter))
            {
                this.mainDelimiter.set(delimiter);
            }
            else return;
        }

        CanaryCorePreferencesManager.kPreferences().setString(SESS_KEY(CanaryCorePreferencesManager.kPreferences().KEY_PREFS_NAMESPACE_DELIMITER, this.username()), delimiter);
    }

    /**
     * Same pattern as setMainDelimiter: null ignored, unchanged value not rewritten, new value
     * persisted under the namespace prefix key.
     */
    public void setMainPrefix( String prefix)
    {
        synchronized (this.mainPrefix)
        {
            if (prefix == null) return;

            String currentDelim = this.mainPrefix.get();
            if (currentDelim == null || !currentDelim.equals(prefix))
            {
                this.mainPrefix.set(prefix);
            }
            else return;
        }
        CanaryCorePreferencesManager.kPreferences().setString(SESS_KEY(CanaryCorePreferencesManager.kPreferences().KEY_PREFS_NAMESPACE_PREFIX, this.username()), prefix);

    }

    /**
     * Turns the path of a special folder into its system label by comparing it with the current
     * typed folders; branches are tried in order, so a path matching the archive wins over later
     * types. Example: if the sent folder's path is "Sent Items", that path gives "\\Sent". Unknown
     * paths come back unchanged.
     */
    public String labelFromPath( String path)
    {
        if (path == null)
        {
            return null;
        }

        else if (CCNullSafety.nullSafeEquals(path, this.pathForFolderType( 7)))
        {
            return "\\All";

        } else if (CCNullSafety.nullSafeEquals(path, this.pathForFolderType( 3)))
        {
            return "\\Draft";
        }

        else if (path.equals("[Gmail]/Important"))
        {
            return "\\Important";
        } else if (CCNullSafety.nullSafeEquals(path, this.pathForFolderType(2)))
        {
            return "\\Sent";

        } else if (CCNullSafety.nullSafeEquals(path, this.pathForFolderType(5)))
        {
            return "\\Spam";
        } else if (CCNullSafety.nullSafeEquals(path, this.pathForFolderType(4)))
        {
            return "\\Starred";
        } else if (CCNullSafety.nullSafeEquals(path, this.pathForFolderType(6)))
        {
            return "\\Trash";
        } else if (CCNullSafety.nullSafeEquals(path, this.pathForFolderType(1)))
        {
            return "\\Inbox";
        }

        return path;
    }


    /**
     * Inverse of labelFromPath that also accepts alternative spellings ("\\Drafts", "\\Junk",
     * "\\Flagged"); a known label whose folder is not mapped yields null, and unknown labels pass
     * through as paths.
     */
    public String pathFromLabel( String label)
    {
        if (label == null)
        {
            return null;
        } else if (label.equals("\\All"))
        {
            return pathForFolderType(7);
        } else if (label.equals("\\Drafts") || label.equals("\\Draft"))
        {
            return pathForFolderType(3);
        } else if (label.equals("\\Important"))
        {
            return "[Gmail]/Important";
        } else if (label.equals("\\Sent"))
        {
            return pathForFolderType(2);
        } else if (label.equals("\\Junk") || label.equals("\\Spam"))
        {
            return pathForFolderType(5);
        } else if (label.equals("\\Flagged") || label.equals("\\Starred"))
        {
            return pathForFolderType(4);
        } else if (label.equals("\\Trash"))
        {
            return pathForFolderType(6);
        } else if (label.equals("\\Inbox"))
        {
            return pathForFolderType(1);
        }

        return label;
    }

    /**
     * Resolves a user-typed name: "Trash" and "Archive" go to the typed folders, then the first
     * folder whose display name starts with the name (ignoring case), then the first whose display
     * or localized name contains it. Example: "inb" matches a folder named "INBOX" in the first
     * pass. The name must not be null.
     */
    public CCFolder folderForName( String folderName)
    {
        CCFolder folder = null;
        Iterator f;
        if (folderName.equals("Trash"))
        {
            return this.trash();
        }

        if (folderName.equals("Archive"))
        {
            return this.archive();
        }
        f = this.sortedFolders.iterator();
        while (f.hasNext())
        {
            folder = (CCFolder) f.next();
            if (folder.displayName.toLowerCase().startsWith(folderName.toLowerCase()))
            {
                return folder;
            }
        }

        //No starts with, last chance for contains
        f = this.sortedFolders.iterator();
        while (f.hasNext())
        {
            folder = (CCFolder) f.next();
            if (folder.displayName.toLowerCase().contains(folderName.toLowerCase()) || folder.localizedDisplayName().toLowerCase().contains(folderName.toLowerCase()))
            {
                return folder;
            }
        }

        return null;
    }

    /**
     * Maps each label to a path and keeps it only if a downloaded folder has that path; inbox,
     * starred and sent labels also add the archive path, so the result can repeat it. Example:
     * ["\\Inbox", "\\Sent"] gives the inbox path, the archive path, the sent path and the archive
     * path again.
     */
    public ArrayList pathsForLabels( ArrayList<String> labels)
    {
        ArrayList paths = null;
        if (labels == null) return new ArrayList();

        paths = new ArrayList();
        Iterator labIterator = labels.iterator();

        while (labIterator.hasNext())
        {

            String label = (String) labIterator.next();
            String path = this.pathFromLabel(label);
            CCFolder folder = (CCFolder) CCNullSafety.getMap(this.downloadedFolders, path);
            if (folder != null)
            {
                paths.add(folder.path());
            }

            //We need to ensure that inbox, starred and sent are archived
            if (label.equals("\\Inbox") || label.equals("\\Starred") || label.equals("\\Sent"))
            {
                if (this.archive() != null && this.archive().path() != null)
                {
                    paths.add(this.archive().path());
                }
            }

        }
        return paths;

    }

    /**
     * Adds the archive path to the given set whenever it holds the inbox, sent or starred path;
     * without an archive the set is left unchanged.
     */
    public void ensureDefaultPathsForPaths( Set<String> paths)
    {
        if (paths == null || this.archive() == null || this.archive().path() == null)
        {
            return;
        }

        // Messages in inbox, sent and starred also live in the archive
        for (String path : new HashSet<>(paths))
        {
            if (this.inbox() != null && CCNullSafety.nullSafeEquals(this.inbox().path(), path))
            {
                paths.add(this.archive().path());
            }
            else if (this.sent() != null && CCNullSafety.nullSafeEquals(this.sent().path(), path))
            {
                paths.add(this.archive().path());
            }
            else if (this.starred() != null && CCNullSafety.nullSafeEquals(this.starred().path(), path))
            {
                paths.add(this.archive().path());
            }
        }
    }

    /**
     * Path of the folder mapped to a type code, or null when that type is unmapped or its folder
     * has no path.
     */
    private String pathForFolderType ( int type)
    {

        CCFolder folder = this.folderForType(type);

        if (folder != null && folder.path() != null)
        {
            return folder.path();
        }
        return null;
    }

    /**
     * Moves an older per-account "DisplayColor" entry to the "Color" key; the old entry is removed
     * even when it is not a String, in which case nothing is copied.
     */
    public void migrateColorIfNeeded()
    {
        String key = this.SK("DisplayColor");
        Object color = CanaryCoreUserDefaults.kDefaults().getObject(key);
        if (color != null)
        {
            String stringColor = (color instanceof String) ? (String) color : null;

            CanaryCoreUserDefaults.kDefaults().removeObject(key);
            if (stringColor != null)
            {
                CanaryCoreUserDefaults.kDefaults().setObject(this.SK("Color")  , stringColor);
            }
        }

    }

    /**
     * Loads everything this account keeps in the stores once a username is known; the color
     * migration must run before "Color" is read so a migrated value is picked up.
     */
    public void ensureDefaults()
    {
        if (this.username() == null) return;

        this.migrateColorIfNeeded();

        String key = this.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS, this.username());
        CanaryCorePreferencesManager.kPreferences().ensureBoolKey(key);

        key = this.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_TRACKED_NOTIF, this.username());
        int now = (int)  (System.currentTimeMillis() * 1000L);
        CanaryCorePreferencesManager.kPreferences().ensureDefaultLong( key, now);

        // A stored color overrides the current field directly, without the visualModseq bump that
        // setDisplayColor would do.
        String defaultValue = (String) CanaryCoreUserDefaults.kDefaults().getObject(this.SK("Color"));
        if (defaultValue != null)
        {
            this.displayColor = defaultValue;
        }

        // Restores the unread count, defaulting to 0; setServerUnreadEmails writes the same value
        // back under the same key.
        this.setServerUnreadEmails(ObjectUtils.defaultIfNull(CanaryCoreUserDefaults.kDefaults().getInteger(this.SESS_KEY("ServerUnread", this.username())), 0).intValue());

        // The delimiter and prefix fall back to their defaults when nothing is stored, so a fresh
        // account starts with "/" and an empty prefix.
        String mainDelim = ObjectUtils.defaultIfNull(CanaryCorePreferencesManager.kPreferences().stringForKey(this.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_NAMESPACE_DELIMITER, this.username())), defaultDelimiter);
        this.setMainDelimiter(mainDelim);

        String mainPref = ObjectUtils.defaultIfNull(CanaryCorePreferencesManager.kPreferences().stringForKey(this.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_NAMESPACE_PREFIX, this.username())), defaultPrefix);
        this.setMainPrefix(mainPref);
        this.restoreCapabilities();
    }

    /**
     * Fingerprints the account settings: keychain data is removed so token changes do not alter
     * the result, keys are sorted so map order does not matter, the "key:value" lines are
     * MD5-hashed, and the hex characters are reduced to an int with Arrays.hashCode.
     */
    public int serializedHash()
    {
        Map params = this.serializedDict();
        params.remove("keychainDataAndroid");
        params.remove("keychainDataJson");

        ArrayList sortedKeys = new ArrayList(Arrays.asList(params.keySet().toArray()));
        Collections.sort(sortedKeys);

        StringBuilder header = new StringBuilder();
        for (Object k : sortedKeys)
        {
            header.append(k).append(":").append(params.get(k)).append("\n");
        }

        byte[] hashBytes = DigestUtils.md5(header.toString());
        char[] hash = Hex.encodeHex(hashBytes);
        return Arrays.hashCode(hash);
    }

    /**
     * Returns 0 when no hash is stored; the stored object is cast to Long, so setLastPersistedHash
     * must be the only writer of that key.
     */
    public long lastPersistedHash()
    {
        Object hash = CanaryCoreUserDefaults.kDefaults().getObject(this.SESS_KEY(this.username(), "lastHash"));
        if (hash != null)
        {
            return (Long) CanaryCoreUserDefaults.kDefaults().getObject(this.SESS_KEY(this.username(), "lastHash"));
        }
        return 0L;
    }

    public void setLastPersistedHash( long hash)
    {
        CanaryCoreUserDefaults.kDefaults().setObject(this.SESS_KEY(this.username(), "lastHash"), hash);
    }

    /**
     * Queues the message for validateOutboxmsgs instead of validating it at once.
     */
    public void performValidateOnSentLoaded( CCOutboxMessage msg )
    {
        synchronized (this.outboxmsgs)
        {
            this.outboxmsgs.add( msg );
        }
    }

    /**
     * Works over a copy so the queue can be emptied while iterating; each message is removed
     * before it is validated, and the sending manager is called while the list lock is still held.
     */
    public void validateOutboxmsgs(){
        synchronized (this.outboxmsgs){
            ArrayList local = CCNullSafety.modifiableList( outboxmsgs );
            for ( Object obj : local ){
                this.outboxmsgs.remove( obj );
                CCOutboxMessage msg = (CCOutboxMessage) obj;
                if ( msg != null ){
                    CanaryCoreSendingManager.kSender().validateForSession( this, msg.mid, msg.serverMid(), msg.data );
                }
            }
        }
    }

    /**
     * The callback receives the previous and new folder, so the folder that stops being the
     * archive loses its type (0) and the new one gets type 7.
     */
    public void setArchive( CCFolder value)
    {
        this.archiveRef.set(value, (oldValue, newValue) -> {
            if (oldValue != null)
            {
                oldValue.setFolderType(0);

            }
            if (newValue != null)
            {
                newValue.setFolderType(7);
            }
        });

    }

    public void setInboxRef( CCFolder value)
    {
        inboxRef.set(value, (oldValue, newValue) -> {
            if (oldValue != null)
            {
                oldValue.setFolderType(0);
            }
            if (newValue != null)
            {
                newValue.setFolderType(1);
            }
        });
    }

    public void setDrafts( CCFolder value)
    {
         draftsRef.set(value, (oldValue, newValue) -> {
             if (oldValue != null)
             {
                 oldValue.setFolderType(0);
             }
             if (newValue != null)
             {
                 newValue.setFolderType(3);
             }
         } );
    }

    /**
     * Besides retagging, a newly assigned sent folder starts a local sync straight away when the
     * account is enabled.
     */
    public void setSent( CCFolder value)
    {
        sentRef.set(value, (oldValue, newValue) -> {
            if (oldValue != null)
            {
                oldValue.setFolderType(0);
            }
            if (newValue != null)
            {
                newValue.setFolderType(2);

                if (isEnabled)
                {
                    newValue.synchronizeLocally();
                }
            }
        });
    }

    public void setTrash( CCFolder value)
    {
    trashRef.set(value, (oldValue, newValue) -> {
     if (oldValue != null) {
         oldValue.setFolderType(0);
     }
     if (newValue != null) {
         newValue.setFolderType(6);
     }

    });
    }

    public void setStarred( CCFolder value)
    {
        starredRef.set(value, (oldValue, newValue) -> {
            if (oldValue != null)
            {
                oldValue.setFolderType(0);
            }
            if (newValue != null)
            {
                newValue.setFolderType(4);
            }
        });
    }

    public void setJunk( CCFolder value)
    {
         junkRef.set(value, (oldValue, newValue) -> {
             if (oldValue != null)
             {
                 oldValue.setFolderType(0);
             }
             if (newValue != null)
             {
                 newValue.setFolderType(5);
             }
         });
    }

    /**
     * Scheduled, snoozed and outbox references are set without a callback, so the folders' own
     * types are not touched.
     */
    public void setScheduledRef( CCFolder value)
    {
        this.scheduledRef.set(value);
    }

    /**
     * Routes a type code to its typed setter; codes outside 1 to 7 are ignored.
     */
    public void setFolder( CCFolder folder, int type)
    {
        switch (type)
        {
            case 1:
                this.setInboxRef(folder);
                break;
            case 4:
                this.setStarred(folder);
                break;
            case 5:
                this.setJunk(folder);
                break;
            case 6:
                this.setTrash(folder);
                break;
            case 7:
                this.setArchive(folder);
                break;
            case 3:
                this.setDrafts(folder);
                break;
            case 2:
                this.setSent(folder);
                break;
        }
    }

    /**
     * Reverse of setFolder: returns the folder for a type code, or null for any other code.
     */
    public CCFolder folderForType( int type)
    {
        switch (type)
        {
            case 1:
                return this.inbox();
            case 4:
                return this.starred();
            case 5:
                return this.junk();
            case 6:
                return this.trash();
            case 7:
                return this.archive();
            case 3:
                return this.drafts();
            case 2:
                return this.sent();
        }
        return null;
    }

    /**
     * Looks a path up directly; a path containing "/null/" that is not found has that part removed
     * and, when a slash remains after the first character, is cut down to start at that slash.
     * Example: "x/null/Work/Sub" becomes "xWork/Sub" and then "/Sub".
     */
    public CCFolder folderForPath( String path)
    {
        if (path == null)
        {
            return null;
        }
        if (this.downloadedFolders.containsKey(path))
        {
            return (CCFolder) this.downloadedFolders.get(path);
        } else if (path.contains("/null/"))
        {
            path = path.replace((CharSequence) "/null/", (CharSequence) "");
            int slashRange = path.indexOf("/");
            if (slashRange > 0)
            {
                path = path.substring(slashRange);
            }
        }
        return (CCFolder) this.downloadedFolders.get(path);
    }

    /**
     * Only the upper bound is checked; callers must pass a non-negative index.
     */
    public CCFolder folderAtIndex( int index)
    {
        synchronized (this.sortedFolders)
        {
            if (index < this.sortedFolders.size())
            {
                return this.sortedFolders.get(index);
            }
            return null;
        }
    }

    public String nameForType( int type)
    {
        switch (type)
        {
            case 7:
                return "Archive";
            case 1:
                return "Inbox";
            case 4:
                return "Starred";
            case 5:
                return "Junk";
            case 6:
                return "Trash";
            case 3:
                return "Drafts";
            case 2:
                return "Sent";

        }
        return null;

    }

    /**
     * Takes the next palette color, keeps its hue and forces saturation 0.2 and brightness 1.0;
     * once the palette is used up the hue is chosen randomly from 360 steps with the same
     * saturation and brightness.
     */
    public String getNextLabelColor()
    {
        if (this.labelColors.size() > 0)
        {
            String nextColor = (String) this.labelColors.get(0);
            this.labelColors.remove(0);

            float[] hsv = CanaryCoreColorManager.HSVFromHex(nextColor);
            hsv[1] = 0.2F;
            hsv[2] = 1.0F;

            return CanaryCoreColorManager.HexFromHSV( hsv);
        } else
        {
            Random random = new Random();
            float hue = random.nextInt(360) / 360F;

            float[] hsv = new float[]{ hue, 0.2F, 1.0F};
            return CanaryCoreColorManager.HexFromHSV( hsv);
        }

    }


    /**
     * Returns false for null or for a path that is already present; a folder tagged with another
     * username is only logged, then added anyway and re-owned by this account. The folder's
     * username reference must hold a value.
     */
    public boolean attemptToAddFolder( CCFolder folder)
    {
        if (folder == null)
        {
            return false;
        }
        //The folder should already belong to this account
        if (!folder.mUsername.get().equals(this.username()))
        {
            CCLog.e(this.TAG, "attemptToAddFolder: Trying to add a folder in a corrupted state");
        }
        if (this.downloadedFolders.get(folder.path()) != null)
        {
            return false;
        }

        this.downloadedFolders.put(folder.path(), folder);
        synchronized (this.sortedFolders)
        {
            this.sortedFolders.add(folder);
        }

        folder.mUsername = new AtomicReference<String>(this.username());
        return true;

    }

    /**
     * Removes a folder only if its path is known, it belongs to this session and its type is not
     * negative; the active manager is told about the removal only while the account is enabled.
     */
    public void attemptToRemoveFolder( CCFolder folder)
    {
        if (folder == null)
        {
            return;
        }
        if (this.downloadedFolders.get(folder.path()) == null)
        {
            return;
        }
        if (!CCNullSafety.nullSafeEquals(folder.session(), this))
        {
            return;
        }
        if (folder.type() < 0)
        {
            return;
        } else
        {

            this.downloadedFolders.remove(folder.path());
            synchronized (this.sortedFolders)
            {
                this.sortedFolders.remove(folder);
            }
            if (this.isEnabled)
            {
                CanaryCoreActiveManager.kCore().unregisterUniqueFolder(folder);
            }
        }

    }

    /**
     * Decides whether a sent copy is preferred: never for Gmail, not before four copies are
     * recorded, and otherwise only when the copied count divided by the sent count exceeds 0.9.
     */
    public boolean prefersCopyOnSend()
    {
        if (this.isGmail())
        {
            return false;
        } else if (this.numSentCopied() < 4)
        {
            return false;
        } else if ((float) this.numSentCopied() / (float) this.numSent() > 0.9)
        {
            return true;
        } else
        {
            return false;
        }

    }

    /**
     * The first read runs the one-time repair; a missing signature reads as "--".
     */
    public String signature()
    {
        synchronized (this.signature)
        {
            this.repairSignatureIfNeeded();
            return this.signature.get() != null ? (String) this.signature.get() : "--";
        }
    }

    /**
     * Stable id for tasks of this account: the MD5 of "Session_" followed by the username.
     */
    public String taskHash()
    {
        synchronized (this)
        {
            String hash = CCUtilityManagerImplementation.kMD5("Session_" + this.username());
            return hash;
        }
    }

    /**
     * Null is ignored and an equal value is not rewritten.
     */
    public void setSignature( String value)
    {
        if (value == null)
        {
            return;
        }
        synchronized (this.signature)
        {
            if (CCNullSafety.nullSafeEquals(this.signature.get(), value))
            {
                return;
            }
            this.signature.set(value);
        }
    }

    /**
     * Runs the stored signature through the HTML parser once and keeps the body's inner HTML; the
     * flag is set before parsing, and a missing signature is stored as the parsed form of "--".
     */
    public void repairSignatureIfNeeded()
    {
        if (this.didRepairSignature.get())
        {
            return;
        }
        this.didRepairSignature = new AtomicBoolean( true);

        String html = Jsoup.parse(this.signature.get() != null ? this.signature.get() : "--").body().html();

        this.signature.set(html);
    }

    /**
     * Looks the signature up in the signature manager by username, not from the locally held
     * signature string.
     */
    public CCSignature usedSignature()
    {
        return CanaryCoreSignatureManager.kSignatures().signatureForId(this.username());
    }


    public void setSnoozed( CCFolder value)
    {
        this.snoozedRef.set(value);
    }

    /**
     * Null is ignored; the list is stored natively serialized under "SigAssets_<username>".
     */
    public void setSignatureAssets( ArrayList assets)
    {
        if (assets == null)
        {
            return;
        }
        CanaryCoreUserDefaults.kDefaults().setObject(this.SESS_KEY("SigAssets", this.username()), LambdaSerializer.serializeNatively(assets));
    }

    /**
     * Reads the bytes stored by setSignatureAssets; missing data or any deserialization failure
     * yields an empty list.
     */
    public ArrayList signatureAssets()
    {
        Object data = CanaryCoreUserDefaults.kDefaults().getObject(this.SESS_KEY("SigAssets", this.username()));
        try
        {
            if (data != null)
            {
                return (ArrayList) LambdaSerializer.deserializeNatively( (byte[]) data);
            }
        } catch (Exception e)
        {
            return new ArrayList();
        }
        return new ArrayList();
    }


    /**
     * Makes a new keychain item of the same provider as the old one: a random UUID with the
     * provider's prefix, or a bare UUID for provider 1; null input resolves to provider 0 and
     * returns null.
     */
    public static String generateNewKeychainItemForOldItem( String keychainItem)
    {
        int accountType = CCSession.providerForKeychainItemName(keychainItem);
        if (accountType == 1)
        {
            return UUID.randomUUID().toString();
        } else if (accountType == 3)
        {
            return "Yahoo_" + UUID.randomUUID().toString();
        } else if (accountType == 2)
        {
            return "Outlook_" + UUID.randomUUID().toString();
        } else if (accountType == 4)
        {
            return "EWS_" + UUID.randomUUID().toString();
        } else if (accountType == 5) {
            return "Graph_" + UUID.randomUUID().toString();
        }

        return null;
    }

    public void setOutbox( CCFolder value)
    {
        this.outboxRef.set(value);
    }

    /**
     * Reads the flag under mutLock.
     */
    public boolean isEnabled()
    {
        this.mutLock.lock();
        boolean enabled = this.isEnabled;
        this.mutLock.unlock();
        return enabled;
    }

    /**
     * A value equal to the current flag returns before locking; otherwise the write happens under
     * mutLock.
     */
    public void setIsEnabled( boolean value)
    {
        if ( this.isEnabled == value)
        {
            return;
        }
        this.mutLock.lock();
        this.isEnabled = value;
        this.mutLock.unlock();
    }

    public void setIsRegisteredForLocalSync( boolean value)
    {
        this.isRegisteredForLocalSync.set(value);
    }

    public String sessionName()
    {
        if (this.displayName != null)
        {
            return this.displayName;
        } else
        {
            String[] accountDomain = this.username().split("@");
            String host = accountDomain[accountDomain.length - 1];
            String wrapped = host.substring(0, host.lastIndexOf("."));

            if (wrapped.toUpperCase() != null)
            {
                return wrapped.toUpperCase();
            } else
            {
                return this.username();
            }
        }
    }

    /**
     * Built from the main IMAP session's host, user and port properties joined by "||"; calling it
     * creates that session if it does not exist yet.
     */
    public String sessionIdentifier()
    {
        return this.imap().getProperty("mail.imap.host") + "||" + this.imap().getProperty("mail.imap.user") + "||" + this.imap().getProperty("mail.imap.port");
    }

    public void setNumSentCopied( int newNum)
    {
        CanaryCorePreferencesManager.kPreferences().setInteger(SESS_KEY(kSessionNumSentCopied, this.username()), newNum);
    }

    public void setNumSent( int newNum)
    {
        CanaryCorePreferencesManager.kPreferences().setInteger(SESS_KEY(kSessionNumSent, this.username()), newNum);
    }

    /**
     * Pool size 1 when connections are limited, otherwise the standard 2.
     */
    private CCProperties properties()
    {
        return properties( limitConnections() ? 1 : kNumConnectionsImap);
    }

    /**
     * Builds IMAP connection settings: user falls back to username, type 4 enables SSL, type 2
     * STARTTLS and any other type neither; certificate checks follow ignoreCertificate. With a
     * keychain item the password is the access token current at build time, so a new token needs
     * fresh properties.
     */
    private CCProperties properties( int numThreads)
    {
        CCProperties properties = new CCProperties();

        // Username/passwords
        properties.setImapUser( CCNullSafety.nullSafeString( imapUsername, username()));

        // Host
        properties.setImapHost( imapHostname);
        properties.setImapPort( imapPort);

        // Sets SSL / TLS
        if (imapConnectionType == 4)
        {
            properties.enableImapSSL();
        }
        else if (imapConnectionType == 2)
        {
            properties.enableImapStartTLS();
        }

        // Connection pool integer
        properties.setImapConnectionPoolSize( numThreads);
        properties.setImapCheckServerIdentity( !this.ignoreCertificate());
        properties.setImapTrust( !this.ignoreCertificate());

        properties.setImapTimeout( kImapReadTimeoutMillis);
        properties.setImapConnectionTimeout( kImapConnectionTimeoutMillis);
        properties.disableImapPartialFetch();
        properties.enableImapPeek();

        if (keychainItem != null)
        {
            properties.enableImapOAuth2();

            // Use access token
            properties.setImapPassword( oauth.accessToken());

        } else
        {
            // Without OAuth the IMAP password falls back to the general password.
            properties.setImapPassword(CCNullSafety.nullSafeString( imapPassword, password));
        }

        return properties;
    }

    /**
     * Builds, once, an SMTP session on port 587 with STARTTLS and XOAUTH2, using the access token
     * held at creation; the custom socket factory is added only when one is available.
     */
    public CCSMTPSession smtpOutlook()
    {
        return mSmtpOutlook.getLazy(() -> {
            Properties properties = new Properties();
            final String outlookHost = "smtp-mail.outlook.com";

            properties.setProperty( "mail.smtp.host", outlookHost);
            properties.setProperty( "mail.smtp.port", "587");
            properties.setProperty( "mail.smtp.starttls.enable", "true");
            properties.setProperty( "mail.smtp.auth", "true");
            properties.setProperty( "mail.smtp.auth.mechanisms", "XOAUTH2");

            properties.setProperty( "mail.smtp.user", CCNullSafety.nullSafeString( smtpUsername, CCNullSafety.nullSafeString( imapUsername, username())));
            properties.setProperty( "mail.smtp.host", smtpHostname);
            properties.setProperty( "mail.smtp.password", CCNullSafety.nullSafeString( oauth.accessToken(), ""));

            SSLSocketFactory socketFactory = CCTrustManager.getWindowsSSLSocketFactory();
            if (socketFactory != null)
            {
                properties.put("mail.smtp.ssl.socketFactory", socketFactory);
            }

            return new CCSMTPSession(properties);
        });
    }

    /**
     * Builds the SMTP session once. With a keychain item it uses OAuth: the token, or the IMAP
     * password when no token exists; isOutlook accounts use TLS on 587 and others SSL on 465.
     * Without one, connection type 4 means SSL, 2 means TLS, and credentials fall back from SMTP
     * to IMAP to the general ones.
     */
    public CCSMTPSession smtp()
    {
        return mSmtp.getLazy(() -> {
            CCProperties props = new CCProperties();

            props.setSmtpTimeout(30000);
            props.setSmtpConnectiontimeout(60000);

            if (keychainItem != null)
            {
                props.enableSmtpOAuth2();
                props.enableSmtpAuth();

                String user = CCNullSafety.nullSafeString(smtpUsername, CCNullSafety.nullSafeString(imapUsername, username()));
                props.setSmtpUser(user);

                props.setSmtpHost(smtpHostname);
                props.setSmtpPort(smtpPort);
                props.setSmtpPassword(oauth.accessToken() == null ? CCNullSafety.nullSafeString(imapPassword, "") : oauth.accessToken());

                if (isOutlook())
                {
                    props.setSmtpTLS(true);
                    props.setSmtpPort(587);
                    props.setSmtpTrust(!ignoreCertificate());

                } else
                {
                    props.setSmtpSSL(true);
                    props.setSmtpTrust(!ignoreCertificate());
                    props.setProperty( "mail.smtp.ssl.checkserveridentity", String.valueOf(!ignoreCertificate()));
                    props.setSmtpPort(465);
                }
            }
            else
            {
                if (smtpConnectionType == 4)
                {
                    props.setSmtpSSL(true);

                }
                else if (smtpConnectionType == 2)
                {
                    props.setSmtpTLS(true);
                }

                props.setSmtpCheckServerIdentity(!ignoreCertificate());
                props.setSmtpTrust(!ignoreCertificate());

                String smtpAuthUsername = CCNullSafety.nullSafeString(smtpUsername, CCNullSafety.nullSafeString(imapUsername, username()));
                props.setSmtpUser(smtpAuthUsername);
                props.setSmtpHost(smtpHostname);

                props.setSmtpPort(smtpPort);
                props.enableSmtpAuth();

                String smtpAuthPassword = CCNullSafety.nullSafeString(smtpPassword, CCNullSafety.nullSafeString(imapPassword, password));
                props.setSmtpPassword(smtpAuthPassword);
            }

            return new CCSMTPSession(props);
        });
    }

    /**
     * Compares case-insensitively against the username and then each alias registered for this
     * account; null is never a match.
     */
    public boolean isMailboxMe( String mailbox)
    {
        if (mailbox == null) return false;

        mailbox = mailbox.toLowerCase();

        if (mailbox.equals(username().toLowerCase()))
        {
            return true;
        }

        for (CCAlias alias : CanaryCoreAliasManager.kAlias().aliasesForSession(this.username()))
        {
            if (alias.mailbox.equalsIgnoreCase(mailbox))
            {
                return true;
            }
        }
        return false;
    }

    //Permission method
    public boolean ignoreCertificate()
    {
        return CanaryCorePreferencesManager.kPreferences().boolForKey(SESS_KEY(this.kSessionIgnoreCert, this.username()));
    }

    /**
     * Prompts at most once per session until setIgnoreCertificate(false) clears askedToIgnoreCert;
     * the weak reference keeps the pending dialog from holding this session alive. On confirmation
     * certificate checks are turned off, a reconnect is requested and a syncable change is
     * announced.
     */
    public void askInsecurePermission()
    {
        if (this.ignoreCertificate() || this.askedToIgnoreCert)
        {
            return;
        }
        this.askedToIgnoreCert = true;
        WeakReference weakSelf = new WeakReference(this);

        CanaryCoreAlertDialogManager.kDialog().showWarningForInsecurePermission(this.username(), confirmed -> {
            CCSession session = (CCSession) weakSelf.get();

            if (session != null)
            {
                if (confirmed)
                {
                    session.setIgnoreCertificate(true);
                    session.lastReconnect = null;
                    session.needsReconnect = true;
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, CCSession.class);
                }
            }

        });


    }


    //Permission Method
    public void setIgnoreCertificate( boolean value)
    {
        if (!value && this.ignoreCertificate())
        {
            this.askedToIgnoreCert = false;
        }
        CanaryCorePreferencesManager.kPreferences().setBool(this.SESS_KEY(this.kSessionIgnoreCert, this.username()), value);

    }

    /**
     * True when the flag is set or the IMAP user's domain contains either of the two fragments
     * checked here; the IMAP session is created if needed to read that user.
     */
    public boolean isProtonmail()
    {
        String[] emailSplit = this.imap().getProperty( "mail.imap.user").split("@");

        String domain = null;
        if (emailSplit.length > 1)
        {
            domain = emailSplit[1];
        }

        return this.isProtonmail || (domain != null && (domain.contains("protonmail") || domain.contains("pm.me")));
    }

    public void setProtonmail( boolean value)
    {
        this.isProtonmail = value;
    }

    public String displayColor()
    {
        return this.displayColor;
    }

    /**
     * An equal non-null value returns early; otherwise the color is stored under "Color" (or
     * removed for null) and visualModseq is bumped.
     */
    public void setDisplayColor( String value)
    {
        if (value != null && value.equals(this.displayColor))
        {
            return;
        }
        this.displayColor = value;
        if (value != null)
        {
            CanaryCoreUserDefaults.kDefaults().setObject(this.SK("Color"), value);
        } else
        {
            CanaryCoreUserDefaults.kDefaults().removeObject(this.SK("Color"));
        }

        this.visualModseq++;

    }

    /**
     * Null or an unchanged name is ignored; a change bumps visualModseq.
     */
    public void setDisplayName( String value)
    {
        if (value == null || CCNullSafety.nullOrEquals(value, this.displayName))
        {
            return;
        }
        this.displayName = value;
        this.visualModseq++;
    }

    public void setYourName( String value)
    {
        if (value == null || CCNullSafety.nullOrEquals(value, this.yourName))
        {
            return;
        }
        this.yourName = value;
        this.visualModseq++;
    }

    /**
     * The log records the calling method, and the change time is stamped with the system time so
     * connectivityChangedAt stays paired with the state.
     */
    public void setConnectivity( int connectivityState)
    {
        CCLog.d(this.TAG, "[CONNECTIVITY] set Connectivity to: " + connectivityState + " By: " + CCTraceHelper.traceMethod(4));

        this.connectivity = connectivityState;
        this.connectivityChangedAt = CCTime.kSystemTime();
    }

    public boolean isEarthlink()
    {
        return this.imapHostname != null && this.imapHostname.equals("imap.earthlink.net");
    }

    public boolean isQQ()
    {
        return this.imapHostname != null && this.imapHostname.equalsIgnoreCase("imap.qq.com");
    }

    public String exchangeEmailAddress;
    public String exchangeUsername;
    public String exchangePassword;
    public String exchangeServiceEndpoint;
    public String exchangeApiVersion;
    public Object exchangeRootData;
    /**
     * Current Exchange or graph client; volatile so the unlocked fast path in exchange() sees a
     * fully published instance, while replacing it happens under exchangeLock.
     */
    private volatile CCGraphProtocol exchange;
    private final Object exchangeLock = new Object();

    CCGraphProtocol loadedExchange()
    {
        return this.exchange;
    }

    /**
     * Returns a client matching isGraph: the current one if its kind matches, otherwise a new
     * graph or Exchange client created under the lock after a second check; any client it replaces
     * is cancelled after the lock is released.
     */
    public CCGraphProtocol exchange()
    {
        // Read from graph
        boolean useGraph = this.isGraph();

        CCGraphProtocol current = this.exchange;
        if (current != null && (useGraph == (current instanceof CCMicrosoftGraph)))
        {
            return current;
        }

        CCGraphProtocol temp, original;
        synchronized (this.exchangeLock)
        {
            temp = this.exchange;
            if (temp == null || (useGraph != (temp instanceof CCMicrosoftGraph)))
            {
                original = temp;

                temp = useGraph ? new CCMicrosoftGraph(this) : new CCExchangeSession(this);
                this.exchange = temp;
            }
            else
            {
                original = null;
            }
        }
        if (original != null)
        {
            original.cancel();
        }

        return temp;
    }

    public boolean isGraph()
    {
        return (this.provider() == 5);
    }

    /**
     * Clears the client under the lock; only a graph client is cancelled, an Exchange client is
     * just dropped.
     */
    public void resetExchange()
    {
        CCGraphProtocol original;

        synchronized (this.exchangeLock)
        {
            original = this.exchange;
            this.exchange = null;
        }

        if (original instanceof CCMicrosoftGraph)
            original.cancel();

    }

    public CCFolder inbox()
    {
        return inboxRef.get();
    }

    public CCFolder drafts()
    {
        return draftsRef.get();
    }

    /**
     * Returns the drafts folder's message ids, or an empty list when no drafts folder is mapped.
     */
    public UniqueArray getDraftMids()
    {
        if (draftsRef.get() != null)
        {
            return draftsRef.get().draftMids;
        }
        return new UniqueArray<>();
    }

    public boolean hasMigratedGFlags()
    {
        return CanaryCorePreferencesManager.kPreferences().boolForKey(SESS_KEY(kSessionHasMigratedGFlags, username()));
    }

    public void setHasMigratedGFlags(boolean value)
    {
        CanaryCorePreferencesManager.kPreferences().setBool( SESS_KEY(kSessionHasMigratedGFlags, username()), value);
    }

    public CCFolder sent()
    {
        return sentRef.get();
    }

    public CCFolder archive()
    {
        return archiveRef.get();
    }

    /**
     * Path of the archive folder, or null when none is mapped.
     */
    public String archivePath()
    {
        CCFolder folder = this.archive();
        if (folder != null)
        {
            return folder.path();
        }
        return null;
    }

    public boolean hasFolderForPath( String path)
    {
        if (path == null)
        {
            return false;
        }
        return this.downloadedFolders.get(path) != null;
    }

    /**
     * Registers an alias for each "sendAs" entry except the one matching the username; the name
     * falls back to the address and isDefault to false. Every entry must carry "sendAsEmail".
     */
    public void processDictionaryForAliases( ConcurrentHashMap<String, ArrayList<Map>> dictionary)
    {
        if (dictionary == null) return;

        ArrayList<Map> sendAs = dictionary.get( "sendAs");

        if (sendAs == null || sendAs.isEmpty()) return;

        Iterator aliasItearator = sendAs.iterator();

        while (aliasItearator.hasNext())
        {
            Map alias = (Map) aliasItearator.next();
            if (alias == null) continue;

            String aliasName = (String) alias.get( "displayName");
            boolean isDefaultAlias = alias.get( "isDefault") != null ? (boolean)  alias.get( "isDefault") : false;

            String aliasMailbox = (String) alias.get( "sendAsEmail");
            String aliasSignature = (String) alias.get( "signature");

            if (aliasMailbox.toLowerCase().equals(this.username().toLowerCase()))
            {
                continue;
            }

            CCAlias newAlias = CCAlias.aliasWithName(aliasName != null ? aliasName : aliasMailbox, aliasMailbox, this.username(), aliasSignature, isDefaultAlias);
            CanaryCoreAliasManager.kAlias().registerAlias(newAlias);

        }

    }

    /**
     * Fetches the send-as settings for this username from the Gmail API and registers them;
     * completion gets null on success and the error on failure.
     */
    public void updateAliasesWithCompletion( SessionCompletionBlock completion)
    {
        String scopeURL = "https://www.googleapis.com/gmail/v1/users/" + this.username() + "/settings/sendAs";

        CanaryCoreAccountsManager.kAccounts().executeGoogleApiRequest(scopeURL, response -> {
            processDictionaryForAliases(response);
            if (completion != null)
            {
                completion.call(null);
            }

        }, error -> {
            CCLog.e(TAG, "updateAliasesWithCompletion: Failed to get special labels (personal)");
            if (completion != null)
            {
                completion.call(error);
            }

        }, this.username(), GoogleApiRequestType.GAPI_JSON);

    }

    public void resetAliasKeyPref()
    {
        String aliasUpdateKey = this.SESS_KEY(this.kAliasesAutoUpdated, this.username());
        CanaryCorePreferencesManager.kPreferences().setBool (aliasUpdateKey, false);
    }

    /**
     * The flag is set before the request so repeated calls do not start another fetch; a failed
     * fetch clears it so the next call retries.
     */
    public void updateAliasesIfNeeded()
    {
        String aliasUpdateKey = this.SESS_KEY(this.kAliasesAutoUpdated, this.username());
        if (!CanaryCorePreferencesManager.kPreferences().boolForKey(aliasUpdateKey))
        {
            CanaryCorePreferencesManager.kPreferences().setBool(aliasUpdateKey, true);
            this.updateAliasesWithCompletion(error -> {
                if (error != null)
                {
                    CanaryCorePreferencesManager.kPreferences().setBool(aliasUpdateKey, false);
                }

            });
        }

    }

    public void fetchDisplayNameWithCompletion( SessionCompletionBlock completion)
    {
        if (this.isGmail())
        {
            // Get Your Name
            String scopeURL = "https://www.googleapis.com/gmail/v1/users/me/settings/sendAs/" + this.username();

            java.net.URL url = null;
            try {
                url = new java.net.URL(scopeURL);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


            // On success, a response with a display name stores it together with the account name
            // guessed from the address.
            this.executeGoogleMutableRequest( url, dictionary -> {

                if (dictionary.get( "displayName") != null)
                {
                    this.fetchedDisplayName = (String) dictionary.get( "displayName");
                    this.fetchedAccountName = this.guessedAccountName();
                }

                if (completion != null)
                {
                    completion.call(null);
                }

            }, error -> {
                if (completion != null)
                {
                    completion.call(error);
                }
            });

        }

        if (completion != null)
        {
            completion.call(null);
        }
    }

    public void executeGoogleMutableRequest( java.net.URL url, SessionSuccessBlock successBlock, SessionFailureBlock failureBlock)
    {
    }

    public String guessedAccountName()
    {
        if (this.isGmail())
        {
            String[] emailSegments = this.username().split("@");
            String domain = emailSegments[1].split("\\.")[0];

            // If is Gmail
            if (domain.toLowerCase().startsWith("gmail"))
            {
                return "Gmail";
            }
            else
            {
                return domain.toUpperCase();
            }
        }

        return null;
    }

    /**
     * Label form of every folder path, in sortedFolders order, built under the list lock.
     */
    public ArrayList knownLabels()
    {
        synchronized (this.sortedFolders)
        {
            ArrayList labels = new ArrayList();
            Iterator folders = this.sortedFolders.iterator();
            while (folders.hasNext())
            {
                labels.add(this.labelFromPath(((CCFolder) folders.next()).path()));
            }
            return labels;
        }
    }

    public String[] primaryLabels ()
    {
        return new String[]{"\\Inbox", "\\Trash", "\\Spam"};
    }

    public String username()
    {
        return this.userkey.get();
    }

    /**
     * Null is ignored; setting the username reloads this account's stored defaults while holding
     * the username lock.
     */
    public void setUsername( String username)
    {
        if (username == null) return;
        synchronized (this.userkey)
        {
            this.userkey.set(username);
            this.ensureDefaults();
        }
    }

    public int numFolders()
    {
        synchronized (this.sortedFolders)
        {
            return this.sortedFolders.size();
        }
    }

    /**
     * Sets the username first so the per-account defaults load, then applies the keychain item,
     * which fills in provider hosts and ports.
     */
    public CCSession(String keychain, String usernameId)
    {
        this();
        setUsername( usernameId);
        updateWithKeychainItem( keychain);
    }


    public CCSession( ConcurrentHashMap dict)
    {
        this( dict, true);
    }

    /**
     * Restores an account from the serializedDict form. The username is applied first so
     * per-account keys work, then either the Exchange or the IMAP and SMTP fields, then the
     * keychain item, which can overwrite hosts and ports for providers 1 to 3.
     */
    public CCSession( ConcurrentHashMap dict, boolean useKeychainData)
    {
        this();
        this.isPersistent = true;
        if (dict.get("username") != null)
        {
            this.setUsername((String) dict.get("username"));
        }
        if (dict.get("password") != null)
        {
            this.password = (String) dict.get("password");
        }
        if (dict.get("display") != null)
        {
            this.displayName = (String) dict.get("display");
        }
        if (dict.get("isEnabled") != null)
        {
            this.isEnabled = (boolean)dict.get("isEnabled");
        }
        String color = dict.get("color") != null ? (String) dict.get("color") : null;
        if (color != null)
        {
            this.setDisplayColor(color);
        }

        byte[] displayImageData = (byte[]) dict.get("displayImageData");


        if (dict.get("ex") != null)
        {
            this.useExchange = (boolean) dict.get("ex");
        }
        if (dict.get("isProton") != null)
        {
            this.isProtonmail  = (boolean) dict.get("isProton");
        }

        if (this.useExchange)
        {
            if (dict.get("ex_e") != null)
            {
                this.exchangeEmailAddress = (String) dict.get("ex_e");
            }
            if (dict.get("ex_u") != null)
            {
                this.exchangeUsername = (String) dict.get("ex_u");
            }
            if (dict.get("ex_p") != null)
            {
                this.exchangePassword = (String) dict.get("ex_p");
            }
            if (dict.get("ex_ep") != null)
            {
                this.exchangeServiceEndpoint = (String) dict.get("ex_ep");
            }
            if (dict.get("ex_api") != null)
            {
                this.exchangeApiVersion = (String) dict.get("ex_api");
            }
            if (dict.get("ex_rootdata") != null)
            {
                this.exchangeRootData = dict.get("ex_rootdata");
            }
        }
        else
        {
            // IMAP credentials fall back to the general username and password, and SMTP
            // credentials below fall back to the IMAP ones.
            this.imapUsername = (String) (dict.get("imapId") != null ? dict.get("imapId") : dict.get("username"));
            this.imapPassword = (String)  (dict.get("imapPassword") != null ? dict.get("imapPassword")  : dict.get("password"));

            if (dict.get("imap_hostname") != null)
            {
                this.imapHostname = (String) dict.get("imap_hostname");
            }

            if (dict.get("imap_port") != null)
            {
                this.imapPort =  CCNullSafety.getIntFromMap(dict.get("imap_port"));
            }

            if (dict.get("imap_ctype") != null)
            {
                this.imapConnectionType = CCNullSafety.getIntFromMap(dict.get("imap_ctype"));
            }

            this.smtpUsername = dict.get("smtpId") != null ? (String) dict.get("smtpId") : this.imapUsername;
            this.smtpPassword = dict.get("smtpPassword") != null ? (String) dict.get("smtpPassword") : this.imapPassword;

            if (dict.get("smtp_hostname") != null)
            {
                this.smtpHostname = (String) dict.get("smtp_hostname");
            }
            if (dict.get("smtp_port") != null)
            {
                this.smtpPort =CCNullSafety.getIntFromMap(dict.get("smtp_port"));
            }

            if (dict.get("smtp_ctype") != null)
            {
                this.smtpConnectionType = CCNullSafety.getIntFromMap(dict.get("smtp_ctype"));
            }

            if (dict.get("auth_type") != null)
            {
                this.smtpAuthType =CCNullSafety.getIntFromMap(dict.get("auth_type"));
            }

            // For IMAP accounts the dictionary must carry "ignoreCert", since the value is unboxed
            // to a boolean.
            this.setIgnoreCertificate((Boolean) dict.get("ignoreCert"));
        }


        this.updateKeychainItemWithDict(dict, useKeychainData);

        if ( dict.get("zIndex") != null)
        {
            this.zIndex =  CCNullSafety.getIntFromMap(dict.get("zIndex"));
        }

        if (dict.get("yourname") != null)
        {
            this.yourName = (String) dict.get("yourname");
        }

        Map defaultsDict = null;
        // Defaults may arrive as a map or as the JSON string serializedDict writes.
        if (dict.get("defaults") != null && dict.get("defaults") instanceof Map)
        {
            defaultsDict = (Map) dict.get("defaults");

        } else if (dict.get("defaults") != null && dict.get("defaults") instanceof String)
        {
            defaultsDict =  new Gson().fromJson(  (String) dict.get("defaults"), ConcurrentHashMap.class);
        }

        if (defaultsDict != null)
        {
            Iterator preferenceKeys = defaultsDict.keySet().iterator();

            while (preferenceKeys.hasNext())
            {
                String keyString = (String) preferenceKeys.next();
                // With keychain data every stored default is overwritten; without it only keys
                // missing locally are filled.
                if (useKeychainData)
                {
                    CanaryCoreUserDefaults.kDefaults().setObject(keyString, defaultsDict.get(keyString));

                } else if (CanaryCoreUserDefaults.kDefaults().getObject(keyString) == null)
                {
                    CanaryCoreUserDefaults.kDefaults().setObject(keyString, defaultsDict.get(keyString));
                }
            }
        }

    }

    /**
     * Creates the serial queues, the observer lock and the label palette; the other constructors
     * call this one first.
     */
    public CCSession()
    {

        this.isProtonmail = false;
        this.imapQueue = new SerialExecutor("canary.session.imap");

        this.imapDownloadQueue = new SerialExecutor("canary.session.imap.download");

        this.imapNotificationQueue = new SerialExecutor("canary.session.imap.notification");

        this.imapRenderQueue = new SerialExecutor("canary.session.imap.render");

        this.imapIdleQueue = new SerialExecutor("canary.session.imap.idle");

        this.smtpQueue = new SerialExecutor("canary.session.smtp");

        this.indexQueue = new SerialExecutor("canary.session.index");

        this.observerLock = new ReentrantLock();


        this.initializeLabelColors();
    }

    /**
     * Applies a dictionary's keychain item and token data. It stops when the item is not accepted
     * (null, provider 0, or an Exchange kind); without keychain data the tokens are restored from
     * storage instead. "keychainDataAndroid" is used as is; otherwise the Base64
     * "keychainDataJson" is decoded and its login hint removed.
     */
    public void updateKeychainItemWithDict( ConcurrentHashMap dict, boolean useKeychainData)
    {
        if (dict == null || !this.updateWithKeychainItem((String) dict.get("keychainItem")))
        {
            return;
        }
        if (!useKeychainData)
        {
            this.oauth.restore();
            return;
        }

        String keychainData = (String) dict.get("keychainDataAndroid");
        if (keychainData == null && dict.containsKey("keychainDataJson"))
        {
            String encodedData = (String) dict.get("keychainDataJson");
            byte[] decodedData = Base64.getDecoder().decode(encodedData);
            keychainData = new String(decodedData);
            try
            {
                // Drop the login hint from the stored authorization request
                JSONObject json = new JSONObject(new String(decodedData));
                json.getJSONObject("lastAuthorizationResponse").getJSONObject("request").getJSONObject("additionalParameters").remove("login_hint");
                keychainData = json.toString();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (keychainData != null && useKeychainData)
        {
            try
            {
                // A scope containing "calendar" also sets the per-username calendar flag; the
                // tokens are then handed to oauth and refreshed. Any failure is only printed.
                CCAuthState authState = new CCAuthState(keychainData);
                String scope = CCNullSafety.getJSONString(new JSONObject(keychainData), "scope");
                if (scope != null && scope.contains("calendar"))
                {
                    CanaryCorePreferencesManager.kPreferences().setBool(this.username() + "_Calendar", true);
                }
                this.oauth.updateUsingAuth(authState, this.keychainItem, this.ignoreCertificate());
                this.oauth.refresh();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the item and returns true only for providers 1 to 3, for which it sets the provider's
     * hosts, uses the username for IMAP and SMTP, connection type 2, IMAP port 993 and SMTP port
     * 465. Exchange kinds (4 and 5) restore their tokens and return false.
     */
    public boolean updateWithKeychainItem( String newKeychainItem)
    {
        if (newKeychainItem == null)
        {
            return false;
        }
        if (this.keychainItem != null && !this.keychainItem.equals(newKeychainItem))
        {
            CCLog.i(TAG, "updateWithKeychainItem: Keychain mismatch: [" + this.keychainItem + "] -> [" + newKeychainItem + "]");
        }
        this.keychainItem = newKeychainItem;

        int accountType = this.provider();
        if (accountType == 0)
        {
            return false;
        }
        if (accountType == 4 || accountType == 5)
        {
            this.oauth.restore();
            return false;
        }

        if (accountType == 1)
        {
            this.imapHostname = "imap.gmail.com";
            this.smtpHostname = "smtp.gmail.com";
        } else if (accountType == 2)
        {
            this.imapHostname = "imap-mail.outlook.com";
            this.smtpHostname = "smtp-mail.outlook.com";
        } else if (accountType == 3)
        {
            this.imapHostname = "imap.mail.yahoo.com";
            this.smtpHostname = "smtp.mail.yahoo.com";
        }
        this.imapUsername = this.username();
        this.imapConnectionType = 2;
        this.imapPort = 993;
        this.smtpUsername = this.username();
        this.smtpConnectionType = 2;
        this.smtpPort = 465;
        return true;
    }

    /**
     * Returns a shallow copy taken under the list lock, so callers can iterate without holding it.
     */
    public ArrayList<CCFolder> folders()
    {
        synchronized (this.sortedFolders)
        {
            ArrayList<CCFolder> folderCopy = this.sortedFolders != null ? (ArrayList) this.sortedFolders.clone() : new ArrayList<>();
            return folderCopy;
        }
    }

    /**
     * Special folders in display order; the outbox is included only when exactly one account is
     * enabled.
     */
    public ArrayList<CCFolder> criticalFolders()
    {
        ArrayList<CCFolder> folders = new ArrayList<>();
        CCNullSafety.putList(folders, this.inbox());
        CCNullSafety.putList(folders, this.snoozed());
        CCNullSafety.putList(folders, this.sent());
        CCNullSafety.putList(folders, this.drafts());
        if (CanaryCoreAccountsManager.kAccounts().enabledAccounts().size() == 1)
        {
            CCNullSafety.putList(folders, this.outbox());
        }
        CCNullSafety.putList(folders, this.scheduled());
        CCNullSafety.putList(folders, this.starred());
        CCNullSafety.putList(folders, this.archive());
        CCNullSafety.putList(folders, this.trash());
        CCNullSafety.putList(folders, this.junk());
        return folders;
    }

    /**
     * The critical folders without the drafts folder (type 3), followed by this account's outline
     * folders not already listed.
     */
    public ArrayList<CCFolderObject> menuFolders()
    {
        ArrayList<CCFolderObject> folders = new ArrayList<>();
        for (CCFolder folder : this.criticalFolders())
        {
            if (folder != null && folder.type() == 3)
            {
                continue;
            }
            folders.add(folder);
        }

        CCFolderGroup group = CanaryCoreActiveManager.kCore().outlineObjectForKey(this.username());
        if (group != null)
        {
            for (CCFolder folder : group.outlineFoldersCopy())
            {
                if (folder != null && !folders.contains(folder))
                {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    public CCFolder trash()
    {
        return trashRef.get();
    }

    public CCFolder junk()
    {
        return junkRef.get();
    }

    public CCFolder starred()
    {
        return starredRef.get();
    }

    public CCFolder snoozed()
    {
        return snoozedRef.get();
    }

    public CCFolder scheduled()
    {
        return scheduledRef.get();
    }

    public CCFolder outbox()
    {
        return outboxRef.get();
    }

    /**
     * Only marks the snooze folder as populated the first time it exists.
     */
    public void populateSnoozeSessionIfNeeded()
    {
        if (this.snoozed() != null && !this.hasPopulatedSnooze)
        {
            this.hasPopulatedSnooze = true;
        }
    }

    /**
     * Secret key ring for this username from the PGP manager with argument 1, or null when no key
     * ring is found.
     */
    public PGPSecretKeyRing decryptionKey()
    {
        CCPGPKeyRing keyRing = CanaryCorePGPManager.kPGP().keyForMailbox(this.username(), 1);
        if (keyRing == null)
        {
            return null;
        }
        return keyRing.getSecret();
    }

    public CCPGPKeyRing encryptionKey()
    {
        return CanaryCorePGPManager.kPGP().keyForMailbox(this.username(), 3);
    }

    public String pgpModseq()
    {
        return CanaryCorePreferencesManager.kPreferences().stringForKey(SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_PGP_MODSEQ, this.username()));
    }

    /**
     * A null value removes the stored modseq instead of storing null.
     */
    public void setPgpModseq( String value)
    {
        if (value != null)
        {
            CanaryCorePreferencesManager.kPreferences().setString(SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_PGP_MODSEQ, this.username()), value);
            return;
        }
        CanaryCorePreferencesManager.kPreferences().removeKey(SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_PGP_MODSEQ, this.username()));
    }

    //Convenience Methods
    private boolean tokenIsSettling()
    {
        CCOAuthenticationImplementation auth = this.oauth != null ? this.oauth.getAuthentication() : null;

        return auth != null && auth.tokenIsSettling();
    }

    /**
     * Clears the palette and adds fifteen fixed hex colors in the order getNextLabelColor consumes
     * them.
     */
    public void initializeLabelColors()
    {
        this.labelColors.clear();
        this.labelColors.add("#7FDBFF");
        this.labelColors.add("#01FF70");
        this.labelColors.add("#FFDC00");
        this.labelColors.add("#F012BE");

        this.labelColors.add("#DDDDDD");
        this.labelColors.add("#0074D9");
        this.labelColors.add("#2ECC40");
        this.labelColors.add("#FF851B");

        this.labelColors.add("#B10DC9");
        this.labelColors.add("#AAAAAA");
        this.labelColors.add("#001f3f");
        this.labelColors.add("#3D9970");

        this.labelColors.add("#FF4136");
        this.labelColors.add("#85144b");
        this.labelColors.add("#777777");
    }

    /**
     * Limited accounts share the main queue so their work stays serial on one connection path.
     */
    public SerialExecutor imapDownloadQueue()
    {
        //If we are set to limit connections, share the main imap queue
        if (this.limitConnections())
        {
            return imapQueue;
        }
        return imapDownloadQueue;
    }

    /**
     * Builds a new IMAP session from the current properties on each call; nothing is cached here.
     */
    public CCIMAPSession imapCopy(int numThreads, String name)
    {
        CCProperties props = properties( numThreads);
        CCIMAPSession imapSession = new CCIMAPSession( props, this, name);

        return  imapSession;
    }


    public CCIMAPSession imapCopyWithQueue( SerialExecutor dispatchQueue, int numConnections, String name)
    {
        return imapCopy( numConnections, name);
    }

    /**
     * True when the user enabled it for this account or the host is the isYahoo or isOutlook kind.
     */
    public boolean limitConnections()
    {
        return CanaryCorePreferencesManager.kPreferences().boolForKey(SESS_KEY( kSessionLimitConnections, this.username())) || this.isYahoo() || this.isOutlook();
    }

    public void setLimitConnections( boolean value)
    {
        CanaryCorePreferencesManager.kPreferences().setBool(SESS_KEY( kSessionLimitConnections, this.username()), value);
    }

    /**
     * The main IMAP session, created once with a pool of 1 when limited or 2 otherwise; creating
     * it also reloads the stored defaults.
     */
    public CCIMAPSession imap()
    {
        return imap.getLazy(() ->{
            CCIMAPSession imapSession = imapCopyWithQueue( imapQueue, limitConnections() ? 1 : kNumConnectionsImap, "imap");
            ensureDefaults();
            return imapSession;
        });
    }

    /**
     * When limited, downloads use the main session, so no second connection is opened.
     */
    public CCIMAPSession downloadImap()
    {
        if (this.limitConnections())
        {
            return this.imap();
        }

        return downloadImap.getLazy(() -> imapCopyWithQueue( imapDownloadQueue, this.kNumConnectionsDownloadImap, "Download"));

    }

    public CCIMAPSession renderImap()
    {
        if (this.limitConnections())
        {
            return this.imap();
        }
        return this.renderImap.getLazy(() -> imapCopyWithQueue( imapRenderQueue, this.kNumConnectionsRenderImap, "Render"));
    }

    /**
     * Notifications always get their own session, even when connections are limited.
     */
    public CCIMAPSession notificationImap()
    {
        return this.notificationImap.getLazy(() -> imapCopyWithQueue( imapNotificationQueue, this.kNumConnectionsNotificationsImap, "Notification"));
    }

    public void resetUnderlyingSessions()
    {
        this.resetUnderlyingSessionsAndCheckCapability(true);
    }

    /**
     * For IMAP accounts every session is updated with properties built for a pool of 2, picking up
     * new tokens and certificate settings, and both SMTP sessions are dropped so they are rebuilt
     * on next use. Exchange clients get the certificate setting, and idle is told to reconnect for
     * every account.
     */
    public void resetUnderlyingSessionsAndCheckCapability( boolean checkCapability)
    {
        if (!this.useExchange)
        {
            imap.with(session -> session.update(properties(2)));
            downloadImap.with(session -> session.update(properties(2)));
            notificationImap.with(session -> session.update(properties(2)));
            renderImap.with(session -> session.update(properties(2)));
            mSmtp.drop();
            mSmtpOutlook.drop();
        }
        if (this.useExchange && this.exchange != null)
        {
            this.exchange.setIgnoreCertificates(this.ignoreCertificate());
        }
        CCFolderIdle.idleNeedsReconnectForSession(this);
    }

    /**
     * Builds the folder tree: folders are first sorted by path, so a parent path always precedes
     * the paths it prefixes; each folder becomes a hidden child of an already-seen parent or a
     * top-level entry. Example: with "/", "Work" is top-level and "Work/Projects" becomes its
     * child. Negative types are skipped.
     */
    public void reorderFolderMaps()
    {
        this.sanitizeFolders();

        ArrayList<CCFolder> topLevelFolders = new ArrayList<>();

        ConcurrentHashMap checkMap = new ConcurrentHashMap();

        synchronized ( this.sortedFolders)
        {
            Iterator folderIterator = this.sortedFolders.iterator();

            while (folderIterator.hasNext())
            {
                CCFolder openableFolder = (CCFolder) folderIterator.next();
                // Old hidden children are cleared first so repeated runs do not register a child
                // twice.
                openableFolder.clearAllHiddenFolders();
            }

            folderIterator = this.sortedFolders.iterator();


            while (folderIterator.hasNext())
            {
                CCFolder currentFolder = (CCFolder) folderIterator.next();
                if (currentFolder.type() < 0)
                {
                    continue;
                }

                String parentLevelDelimiter = null;

                CCSession parentSession = currentFolder.session();
                if (parentSession != null)
                {
                    parentLevelDelimiter = parentSession.mainDelimiter() != null ? parentSession.mainDelimiter() : this.defaultDelimiter;
                } else
                {
                    parentLevelDelimiter = this.defaultDelimiter;
                }

                // String.split treats the delimiter as a regular expression; the last component is
                // dropped to form the parent path.
                ArrayList pathComponents = new ArrayList(Arrays.asList(currentFolder.path().split(parentLevelDelimiter)));

                if (pathComponents.size() > 1)
                {
                    pathComponents.remove(pathComponents.size() - 1);

                    String parentPath = String.join(parentLevelDelimiter, pathComponents);

                    CCFolder parentFolder = (CCFolder) checkMap.get(this.username() + "," + parentPath);

                    if (parentFolder != null)
                    {
                        parentFolder.registerHiddenChildFolder(currentFolder);
                    } else
                    {
                        topLevelFolders.add( currentFolder);
                    }
                } else
                {
                    topLevelFolders.add( currentFolder);
                }

                checkMap.put( (currentFolder.session() != null ? currentFolder.session().username() : this.username()) + "," + currentFolder.path(), currentFolder);
            }
        }

        this.sortFolders(topLevelFolders);
        this.fullFolderMap = topLevelFolders;

    }

    /**
     * Orders folders by zIndexScaled from highest to lowest, then by path ascending. Example: a
     * folder scaled to 2 sorts before one scaled to 1, and two at 0 sort by path.
     */
    public Comparator folderComp()
    {

        Comparator comp = (n1, n2) -> {

            CCFolder rootFolder = (CCFolder) n1;
            int rootZIndex = rootFolder.zIndexScaled();

            CCFolder toCompareFolder = (CCFolder) n2;
            int toCompareZIndex = toCompareFolder.zIndexScaled();

            if (rootZIndex < toCompareZIndex)
            {
                return 1;
            }

            else if (rootZIndex > toCompareZIndex)
            {
                return -1;
            }

            return rootFolder.path().compareTo(toCompareFolder.path());
        };

        return comp;

       }

    public void sortFolders( ArrayList folders)
    {
        if (folders == null)
        {
            return;
        }
       Collections.sort(folders, this.folderComp());

    }

    /**
     * Sorts sortedFolders by path in place under its lock; reorderFolderMaps relies on this
     * ordering to meet parents before children.
     */
    public void sanitizeFolders()
    {
        synchronized (this.sortedFolders)
        {
            Collections.sort(this.sortedFolders, (Comparator<CCFolder>) (o1, o2) -> {
                CCFolder folder1Path = o1;
                CCFolder folder2Path = o2;
                return folder1Path.path().compareTo(folder2Path.path());
            });

        }
    }

    /**
     * With an inbox the uids go straight to its index; otherwise they are buffered until
     * fetchSubscribedUids. Both methods synchronize on the session so a buffer swap and an add
     * cannot interleave.
     */
    public synchronized void subscribeForUids( ConcurrentHashMap uids)
    {
        if (uids == null)
        {
            return;
        }
        if (this.inbox() != null)
        {
            this.inbox().index.updateWithNotificationIds(uids);
            return;
        }
        if (this.subscribedUids == null)
        {
            this.subscribedUids = new ConcurrentHashMap();
        }
        this.subscribedUids.putAll(uids);
    }

    /**
     * Swaps in an empty buffer and passes the old one to the inbox index; without an inbox the
     * buffer is kept.
     */
    public synchronized void fetchSubscribedUids()
    {
        if (this.inbox() == null)
        {
            return;
        }
        ConcurrentHashMap pending = this.subscribedUids;
        this.subscribedUids = new ConcurrentHashMap();
        this.inbox().index.updateWithNotificationIds(pending);
    }

    /**
     * Looks threads up by the message id's hash and removes the entry, so each precached set is
     * handed out only once; a null id gives an empty set and an unknown hash gives null.
     */
    public synchronized CCUidSet getPrecachedThreadsForFolder( String mid)
    {
        if (mid == null)
        {
            return CCUidSet.newSet();
        }
        String hash = CanaryCoreRelationsManager.kRelations().hashForMid(mid);
        CCUidSet threads = (CCUidSet) this.precachedThreads.get(hash);
        this.precachedThreads.remove(hash);
        return threads;
    }

    /**
     * Collects login details for authentication: graph accounts send the token, Exchange accounts
     * the token or password, and IMAP accounts the token or the IMAP session's password with host
     * and inbox path. isToken is 1 for tokens and 0 otherwise, and every branch ends with the
     * insecure, device and smart flags as 0 or 1.
     */
    public HashMap<String, Object> getSessionDetailsForAuthentication()
    {
        HashMap<String, Object> details = new HashMap<>();
        Integer isToken = 1;

        if (this.useExchange && this.isGraph())
        {
            CCNullSafety.putMap(details, "user", this.exchangeEmailAddress);
            CCNullSafety.putMap(details, "imapUser", this.exchangeUsername);
            CCNullSafety.putMap(details, "pass", this.oauth.accessToken());
            CCNullSafety.putMap(details, "host", this.exchangeServiceEndpoint);
            CCNullSafety.putMap(details, "isToken", isToken);
            CCNullSafety.putMap(details, "path", "canary_graph");
            CCNullSafety.putMap(details, "refresh", this.oauth.refreshToken());
        }
        else if (this.useExchange)
        {
            CCNullSafety.putMap(details, "user", this.exchangeEmailAddress);
            CCNullSafety.putMap(details, "imapUser", this.exchangeUsername);
            if (this.keychainItem != null)
            {
                CCNullSafety.putMap(details, "pass", this.oauth.accessToken());
                CCNullSafety.putMap(details, "host", this.exchangeServiceEndpoint);
                CCNullSafety.putMap(details, "isToken", isToken);
                CCNullSafety.putMap(details, "path", "canary_exchange");
                CCNullSafety.putMap(details, "refresh", this.oauth.refreshToken());
            }
            else
            {
                CCNullSafety.putMap(details, "pass", this.exchangePassword);
                CCNullSafety.putMap(details, "host", this.exchangeServiceEndpoint);
                CCNullSafety.putMap(details, "isToken", Integer.valueOf(0));
                CCNullSafety.putMap(details, "path", "canary_exchange");
                CCNullSafety.putMap(details, "refresh", "");
            }
        }
        else
        {
            CCNullSafety.putMap(details, "user", this.username());
            CCNullSafety.putMap(details, "imapUser", this.imapUsername);
            if (this.keychainItem != null)
            {
                CCNullSafety.putMap(details, "pass", this.oauth.accessToken());
                CCNullSafety.putMap(details, "isToken", isToken);
                CCNullSafety.putMap(details, "refresh", this.oauth.refreshToken());
            }
            else
            {
                CCNullSafety.putMap(details, "pass", this.imap().getProperty(CCProperties.kImapPropertyPassword));
                CCNullSafety.putMap(details, "isToken", Integer.valueOf(0));
                CCNullSafety.putMap(details, "refresh", "");
            }
            CCNullSafety.putMap(details, "host", this.imap().getProperty(CCProperties.kImapPropertyHost));
            CCFolder inbox = this.inbox();
            if (inbox != null)
            {
                CCNullSafety.putMap(details, "path", inbox.path());
            }
        }

        CCNullSafety.putMap(details, "insecure", Integer.valueOf(this.ignoreCertificate() ? 1 : 0));
        CCNullSafety.putMap(details, "device", CanaryCorePreferencesManager.kPreferences().deviceID());
        CCNullSafety.putMap(details, "smart", Integer.valueOf(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_NOTIFICATIONS_SMART) ? 1 : 0));
        return details;
    }

    /**
     * Produces the dictionary the dictionary constructor reads back; the key names here and there
     * must match. Ports, connection types and zIndex are written only when above 0, and null
     * strings are omitted.
     */
    public ConcurrentHashMap serializedDict()
    {

        ConcurrentHashMap dict = new ConcurrentHashMap();

        if (this.username() != null)
        {
            dict.put("username", this.username());
        }
        if (this.password != null)
        {
            dict.put("password", this.password);
        }

        if (this.displayName != null)
        {
            dict.put("display", this.displayName);
        }
        if (this.imapUsername != null)
        {
            dict.put("imapId", this.imapUsername);
        }

        if (this.imapPassword != null)
        {
            dict.put("imapPassword", this.imapPassword);
        }

        if (this.imapHostname != null)
        {
            dict.put("imap_hostname", this.imapHostname );
        }

        if (this.imapPort > 0)
        {
            dict.put("imap_port", this.imapPort );
        }

        if (this.imapConnectionType > 0)
        {
            dict.put("imap_ctype", this.imapConnectionType );
        }

        if (this.smtpUsername != null)
        {
            dict.put("smtpId", this.smtpUsername);
        }

        if (this.smtpPassword != null)
        {
            dict.put("smtpPassword", this.smtpPassword);
        }

        if (this.smtpHostname != null)
        {
            dict.put("smtp_hostname", this.smtpHostname);
        }

        if (this.smtpPort > 0)
        {
            dict.put("smtp_port", this.smtpPort);
        }

        if (this.smtpConnectionType > 0)
        {
           dict.put("smtp_ctype", this.smtpConnectionType);
       }

        if (this.smtpAuthType > 0)
        {
            dict.put("auth_type", this.smtpAuthType);
        }

        dict.put("ignoreCert", this.ignoreCertificate());



        if (CanaryCoreUserDefaults.kDefaults().getObject(this.SK("Color")) != null)
        {
            dict.put("color", CanaryCoreUserDefaults.kDefaults().getObject(this.SK("Color")));
        }

        dict.put( "isEnabled", this.isEnabled);

        if (this.keychainItem != null)
        {
            dict.put("keychainItem", this.keychainItem);
        }

        // When an auth state exists its JSON is stored both raw and Base64-encoded; serializedHash
        // removes both so token changes do not alter the hash.
        if (this.keychainItem != null)
        {
            if (this.oauth.getAuthentication().getAuth() != null)
            {
                String keychainData = this.oauth.getAuthentication().getAuth().jsonSerializeString();
                dict.put("keychainDataAndroid", keychainData);
                dict.put("keychainDataJson", Base64.getEncoder().encodeToString(keychainData.getBytes()));
            }
        }

        if (this.zIndex > 0)
        {
            dict.put("zIndex", this.zIndex);
        }

        if (this.yourName != null)
        {
            dict.put("yourname", this.yourName);
        }

        dict.put( "isProton", this.isProtonmail);
        dict.put( "ex", this.useExchange);

        if (this.exchangeEmailAddress != null)
        {
            dict.put( "ex_e", this.exchangeEmailAddress);
        }


        if (this.exchangeUsername != null)
        {
            dict.put( "ex_u", this.exchangeUsername);

        }

        if (this.exchangePassword != null)
        {
            dict.put( "ex_p", this.exchangePassword);
        }

        if (this.exchangeServiceEndpoint != null)
        {
            dict.put( "ex_ep", this.exchangeServiceEndpoint);
        }

        if (this.exchangeApiVersion != null)
        {
            dict.put( "ex_api", this.exchangeApiVersion);
        }


        // Only the per-account notification setting travels in "defaults", as a JSON string keyed
        // by its per-account name.
        ConcurrentHashMap defaults = new ConcurrentHashMap();
        this.addPreferenceForKey( "notifyPerSession", defaults);

        dict.put("defaults", new Gson().toJson(defaults));

        return dict;
    }

    /**
     * Persisting is delegated to the folder synchronization manager.
     */
    public void persist()
    {
        CCFolderSynchronizationManager.kSync().persistAccount(this);
    }

    /**
     * Creates 3000 folders named Label1001 to Label4000 on this account; success and failure only
     * log the name.
     */
    public void createTestLabels()
    {
        // Create labels 1001 - 4000 for testing with large numbers of labels.
        for (int i = 1001; i <= 4000; i++)
        {
            String name = "Label" + i;

            CCFolderSynchronizationManager.kSync().createFolder( name, this,

                    () -> {
                        CCLog.i( TAG, "createTestLabels: [LABELS] Created: " + name);

                    },

                    (error) -> {
                        CCLog.i(TAG, "createTestLabels: [LABELS] Failed: " + name + ", " + String.valueOf(error));
                    });

        }


    }

    /**
     * Raises the stored limit increment by 500 each call. Example: 0 becomes 500, then 1000.
     */
    public void incrementLimit()
    {
        CanaryCorePreferencesManager.kPreferences().setInteger(this.SK(this.kSessionLimitIncrement), this.limitIncrement() + 500);
    }

    public void resetLimitIncrement()
    {
        CanaryCorePreferencesManager.kPreferences().setInteger(this.SK(this.kSessionLimitIncrement), 0);
    }

    /**
     * Falls back to the IMAP user property when no username is set, and to an empty string
     * otherwise.
     */
    @Override
    public String toString()
    {
        if (this.username() != null)
        {
            return this.username();
        }
        if (this.imap != null)
        {
            return this.imap().getProperty("mail.imap.user");
        }
        return "";
    }


    public String displayName;
    public String yourName;
    public String fetchedDisplayName;
    public String fetchedAccountName;

    /**
     * General password used as the last fallback for IMAP and SMTP authentication.
     */
    public String password;

    // IMAP
    public String imapUsername;
    public String imapPassword;
    public String imapHostname;
    public int imapPort;
    /**
     * Connection type codes as read by properties(): 4 enables SSL, 2 STARTTLS, and other values
     * neither.
     */
    public int imapConnectionType;

    // SMTP
    public String smtpUsername;
    public String smtpPassword;
    public String smtpHostname;
    public int smtpPort;
    public int smtpAuthType;
    /**
     * Same codes as the IMAP type: smtp() enables SSL for 4 and TLS for 2 when no keychain item is
     * set.
     */
    public int smtpConnectionType;

    /**
     * Routes the account through the Exchange or graph client: disconnect returns early, the
     * constructor reads the "ex_" fields and resetUnderlyingSessions leaves the IMAP sessions
     * alone.
     */
    public boolean useExchange;

}
