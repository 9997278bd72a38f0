/*
 * Authenticates one mail account against a remote verification service and then gets a set of
 * per-service auth keys for that account. authenticate sends PGP-encrypted session details. The
 * reply either carries a verification link right away or gives a message id for a link that
 * arrives later by mail. continueAuth accepts the link, and the signInWithEmailLink callback marks
 * the session authenticated and starts each authenticateFor* method whose key is still empty. The
 * flags isAuthenticating, isAuthenticated and isVerifying are changed under synchronized(this),
 * queued links wait in linksToVerify, and the recorded auth message ids live in preferences.
 * Object, access and referral requests go through withAuthKey, which gives back null while the
 * session is not authenticated.
 */
package shared.impls;

import async.DelayedExecutor;
import async.SerialExecutor;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreReferralManager;
import managers.CanaryCoreSharedInboxManager;
import managers.CanaryCoreUtilitiesManager;
import managers.pgp.CanaryCorePGPManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreTrackingManager;

import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCSession;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.CCLog;
import shared.CCPurchaseManager;
import shared.blocks.CCAccessCompletionBlock;
import shared.blocks.CCAccessKeyCompletionBlock;
import shared.blocks.CCAuthKeyCompletionBlock;
import shared.blocks.CCStatusHiddenBlock;
import shared.blocks.CCUpdateFieldsCompletionBlock;
import shared.blocks.InviteIDCompletionBlock;
import shared.blocks.InviteMailStatusCompletionBlock;
import shared.impls.blocks.CCSignInWithEmailLinkCompletionBlock;

public class CCLinkSessionImplementation {
    public String appname;
    public String username;
    private static String TAG = "[Links]";
    /**
     * Maps a sender message id to a verification link that arrived while another verification was
     * running. A link that came straight from the verify response is keyed by the username
     * instead. A second link for the same key replaces the first, and continueAuth takes out one
     * entry each time a sign-in finishes.
     */
    public HashMap<String, String> linksToVerify = new HashMap<String, String>();
    /**
     * True from the start of signInWithEmailLink until its callback runs, so that only one sign-in
     * runs at a time; continueAuth queues links while it is set.
     */
    public boolean isVerifying = false;

    /**
     * authenticate sets isAuthenticating before it posts the verify request; the failure branch of
     * that request or the sign-in callback clears it. checkAuth and withAuthKey read it to tell a
     * pending sign-in from a finished one.
     */
    public boolean isAuthenticating = false;
    public boolean isAuthenticated;

    /**
     * Each authenticateFor* method fills one of these keys. After a successful sign-in,
     * continueAuth starts only the requests whose key is still null or empty, so keys already held
     * are not requested again.
     */
    public String authKey, adminAuthKey, sendLaterAuthKey, searchAuthKey, statusAuthKey, paymentAuthKey, paymentsAuthKey, receiptsAuthKey, adminModKey, paymentsModKey, sendLaterModKey;
    /**
     * setConnected does nothing while this is true; toggleUserStatus flips it only after the
     * server answers with status 200.
     */
    public boolean isUserStatusHidden;
    /**
     * Counts the resync rounds that checkAuth schedules; authenticate resets it to 0 just before
     * the first checkAuth call.
     */
    public Integer checkAuthCount;
    protected Map listeners = new ConcurrentHashMap<>();

    /**
     * Builds the per-user preference key for the stored auth code from the lowercased username, so
     * "User1" gives "auth_code_user1"; a null username gives just the "auth_code_" prefix.
     */
    private String authCodeKeychainKey() {
        String username = this.username;
        return "auth_code_" + (username != null ? username.toLowerCase() : "");
    }

    private static SerialExecutor mQueue;
    /**
     * Creates the executor named "link.session" on first call and keeps it in a static field, so
     * every instance shares the same queue.
     */
    protected static SerialExecutor executor(){
        if(mQueue == null){
            mQueue = new SerialExecutor("link.session");
        }
        return mQueue;
    }


    /**
     * Endpoint constants: authenticate posts to kVerifyUrl, getObject to kFetchUrl, updateFields
     * to kDeauthorizeUrl and hasAccess to kMetadataUrl, and the referral methods use the check and
     * invite URLs.
     */
    public static final String kBaseUrl = "https://encryption.mailservice.example";
    public static final String kVerifyUrl = kBaseUrl + "/authenticate";
    public static final String kUploadUrl = kBaseUrl + "/upload";
    public static final String kFetchUrl = kBaseUrl + "/get";
    public static final String kDeauthorizeUrl = kBaseUrl + "/update/object";
    public static final String kStatusUrl = "https://status.mailservice.example";
    public static final String kReferUrl = "https://invite.mailservice.example";
    public static final String kReferCheckUrl = kReferUrl + "/referral/check";
    public static final String kReferInviteUrl = kReferUrl + "/referral/invite";
    public static final String kReferAcceptUrl = kReferUrl + "/referral/accept";

    public static final String kSearchUrl = "https://search.mailservice.example";
    public static final String kPaymentsURL = "https://purchase.mailservice.example";
    public static final String kReceiptsURL = "https://receipts.mailservice.example";
    public static final String kPaymentUrl = "https://payments.mailservice.example";
    public static final String kScheduleSendURL = "https://sendlater.mailservice.example";
    protected static final String kFirestoreProjectID = "YOUR_FIREBASE_PROJECT_ID";
    protected static final String kFirestoreBucket = kFirestoreProjectID + ".appspot.com";
    protected static final String kFirestoreAppID = "YOUR_FIREBASE_APP_ID";
    /**
     * Held in encoded form; read it only through the kFirestoreApiKey() accessor below.
     */
    private static final String kFirestoreApiKey = "QUv9QKU4X8P6HuLxvwBPN8g1v0fMJGFmL8DDNIufY4NtC30WINzN";


    public static final String kReferInstallUrl = "https://install.mailservice.example/refer?invited_id=";

    public static final String kInstallUrl = "https://install.mailservice.example";
    public static final String kMetadataUrl = "https://encryption.mailservice.example/get/access";

    /**
     * Returns the usable key by passing the stored encoded constant through the utilities
     * manager's decode.
     */
    protected String kFirestoreApiKey(){
        return CanaryCoreUtilitiesManager.kUtils().decode(kFirestoreApiKey);
    }


    /**
     * Builds the verify request body: the account's session details plus the auth code, serialized
     * as JSON, encrypted to the public keys from the PGP manager, then Base64-encoded under
     * "data". A missing key, a failed encryption or any exception (a missing session for the
     * username, for one) gives an empty JSONObject, so authenticate still posts, just with an
     * empty body.
     */
    private JSONObject getEncryptedDataForSessionWithAuthCode(String authCode) {
        try{
            JSONObject result = new JSONObject();
            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);
            HashMap<String, Object> sessionDetails = session.getSessionDetailsForAuthentication();
            CCNullSafety.putMap(sessionDetails, "auth_code", authCode);

            // getBytes() without an argument uses the platform default charset.
            byte[] dataToEncrypt = new JSONObject(sessionDetails).toString().getBytes();

            ArrayList<PGPPublicKey> encryptionKeys = CanaryCorePGPManager.kPGP().getCanaryPublicKey();
            // With no public key there is nothing to encrypt to, so the empty result is returned
            // before encrypt is called.
            if (encryptionKeys.isEmpty()) {
                CCLog.e(TAG, "No Canary Public Key found");
                return result;
            }
            byte[] dataToSend = CanaryCorePGPManager.kPGP().encrypt(dataToEncrypt, encryptionKeys, true);
            if (dataToSend == null) {
                CCLog.e(TAG, "Failed to encrypt data for session");
                return result;
            }
            String base64EncodedData = Base64.getEncoder().encodeToString(dataToSend);
            result.put("data", base64EncodedData);
            return result;
        } catch (Exception e) {
            CCLog.e(TAG, "Failed to get encrypted data for session: " + e.getMessage());
            return new JSONObject();
        }
    }


    public void authenticate() {
        // An account that is already signed in skips the network step: it is marked authenticated
        // and a state-change notification goes out.
        if (isUserSignIn()){
            synchronized (this) {
                this.isAuthenticated = true;
            }
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCanaryCryptStateChanged, this);
            return;
        }
        // The check and the setting of isAuthenticating happen under one lock, so two callers
        // cannot both start a verify request.
        synchronized (this) {
            if (isAuthenticated || isAuthenticating) {
                return;
            }
            // After three recorded auth message ids without a finished sign-in, no new request is
            // sent; with three ids stored the method only notifies and returns. connect clears the
            // list, which lets a manual reconnect try again.
            if (authMids().size() >= 3) {
                isAuthenticated = false;
                CCLog.d(TAG, "[" + username + "] Ignoring auth Fail to authenticate " + authMids().size() + " times");
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCanaryCryptStateChanged, this);
                return;
            }
            isAuthenticating = true;
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCanaryCryptStateChanged, this);
        }
        // The auth code is kept per user. On first use it is stored as an empty string, so later
        // reads return a non-null value.
        String authCode = CanaryCorePreferencesManager.kPreferences().stringForKey(authCodeKeychainKey());
        if (authCode==null) {
            authCode = "";
            CanaryCorePreferencesManager.kPreferences().setString(authCodeKeychainKey(), authCode);
        }
        JSONObject data = getEncryptedDataForSessionWithAuthCode(authCode);
        // authCode is reassigned above, so the lambda needs this effectively final copy to compare
        // against the code the server returns.
        var initial_auth_code = authCode;
        CanaryCoreNetworkManager.kNetwork().post(kVerifyUrl, data, (e, response) -> {
            JSONObject jsonResponse = CCNullSafety.newJSONObject(response);
            // Success needs both no transport error and "status" 200 inside the JSON body;
            // anything else takes the failure branch below.
            if (e == null && CCNullSafety.getJSONInt(jsonResponse, "status")==200){
                String str = CCNullSafety.getJSONString(jsonResponse, "response");
                // A non-empty "response" is the message id of the verification mail. It is
                // recorded so that continueAuth later accepts a link only from that sender;
                // "<abc>" is stored as "abc".
                if (!str.isEmpty()) {
                    // Strip the angle brackets around the message id
                    if (str.startsWith("<"))
                        str = str.substring(1);
                    if (str.endsWith(">"))
                        str = str.substring(0, str.length() - 1);
                    CCLog.d(TAG+"["+username+"]", "Waiting for link session to connect");
                    addAuthMid(str);
                } else {
                    // An empty "response" means the link came back directly. A new, non-empty
                    // auth_code that differs from the stored one replaces it, and continueAuth
                    // runs with a null sender, which skips the message-id check.
                    var ns_auth_code = CCNullSafety.getJSONString(jsonResponse, "auth_code");
                    if(!ns_auth_code.isEmpty() && !initial_auth_code.equals(ns_auth_code)) {
                        CanaryCorePreferencesManager.kPreferences().setString(authCodeKeychainKey(), ns_auth_code);
                    }
                    continueAuth(CCNullSafety.getJSONString(jsonResponse, "verification_link"),null);
                }
                // Both success branches start resync polling from a count of zero.
                checkAuthCount =0;
                checkAuth();
            } else {
                // Clearing isAuthenticating on failure lets a later authenticate or connect call
                // send a new request.
                synchronized (this) {
                    isAuthenticating = false;
                    CCLog.d(TAG, "["+ (username != null ? username : "")+ "] Failed to get response error " + (e!=null ? e.toString() : response));
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCanaryCryptStateChanged, this);
                }
            }
        });
    }

    /**
     * Each call raises the count and schedules one check 10 seconds later. If a sign-in is still
     * pending, that check fully synchronizes inbox, trash and junk and, while the count is below
     * 3, schedules the next one. Starting from 0, rounds run at about 10, 20 and 30 seconds
     * (counts 1, 2 and 3), and polling stops early once isAuthenticating turns false.
     */
    public void checkAuth() {
        checkAuthCount++;
        // While still authenticating, resync the main folders every 10 seconds, up to 3 times
        DelayedExecutor.getInstance().executeDelayed(() -> {
            if (isAuthenticating) {
                CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);
                // accountForUsername must find a session here; the check dereferences it without a
                // null test.
                session.inbox().synchronizeFully();
                session.trash().synchronizeFully();
                session.junk().synchronizeFully();
                if (checkAuthCount<3)
                    checkAuth();
            }
        }, 10, TimeUnit.SECONDS);
    }



    /**
     * When not authenticated, the recorded message ids are removed first, which resets the
     * three-attempt limit in authenticate; an authenticated session only broadcasts its current
     * state again.
     */
    public void connect() {
        if (!isAuthenticated){
            removeAllAuthMids();
            authenticate();
        } else {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCanaryCryptStateChanged, this);
        }
    }

    protected void getAuthKey(CCAuthKeyCompletionBlock completionBlock){
        throw new RuntimeException("Stub!!");
    }


    /**
     * Null or empty keys are ignored. A valid key is kept in memory and in preferences under the
     * per-user admin key, then the shared inbox for this username is synchronized.
     */
    public void saveAdminAuthKey(String authKey) {
        if (CCNullSafety.nullOrEmptyString(authKey))
            return;
        this.adminAuthKey = authKey;
        CanaryCorePreferencesManager.kPreferences().setString(adminAuthPrefKey(), authKey);
        CanaryCoreSharedInboxManager.kSharedInbox().syncSharedInboxForSession(username);
    }

    public void setupAdminListener(){
        throw new RuntimeException("Stub!!");
    }

    public void getAdminAuthKey(CCAuthKeyCompletionBlock handler) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Needs a non-null username; the lowercased name is appended to the admin preference key so
     * each account keeps its own key.
     */
    public String adminAuthPrefKey() {
        return CanaryCorePreferencesManager.KEY_PREFS_ADMIN_AUTH_KEY + "_" + username.toLowerCase();
    }



    /**
     * Uses an existing admin key if getAdminAuthKey supplies one. Otherwise it posts the username
     * to the admin auth endpoint. On status 200 it asks getAdminAuthKey again, stores whatever
     * comes back and starts the admin listener; other statuses and transport errors are only
     * logged.
     */
    public void authenticateForAdmin() {
        getAdminAuthKey(key -> {
            if (CCNullSafety.nullOrEmptyString(key)) {
                CanaryCoreNetworkManager.kNetwork().post("https://api.mailservice.example/auth", new JSONObject().put("user", username), (e, responseLong) -> {
                    try {
                        if (e!=null || responseLong == null) {
                            CCLog.d(TAG, "[Auth][ADMIN] Failed " + (e != null ? e.getMessage() : ""));
                            return;
                        }
                        // A response body that is not valid JSON throws JSONException, which the
                        // catch below logs.
                        int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
                        CCLog.d(TAG, "[Auth][ADMIN] Response" + status);
                        if (status == 200) {
                            getAdminAuthKey(adminAuthKey1 -> {
                                this.adminAuthKey = adminAuthKey1;
                                setupAdminListener();
                            });
                        } else {
                            CCLog.d(TAG, "[Auth][ADMIN] Couldn't authenticate" + status);
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        CCLog.d(TAG, "[Auth][ADMIN] Failed with JSONException " + (err.getMessage() != null ? err.getMessage() : ""));
                    }
                });
            } else {
                this.adminAuthKey = key;
                setupAdminListener();
            }

        });
    }

    /**
     * Same rule as saveAdminAuthKey: empty input is ignored and a valid key goes to memory and
     * per-user preferences, with no follow-up sync.
     */
    public void savePaymentsAuthKey(String authKey) {
        if (CCNullSafety.nullOrEmptyString(authKey)){
            return;
        }
        this.paymentsAuthKey = authKey;
        CanaryCorePreferencesManager.kPreferences().setString(paymentsAuthPrefkey(), authKey);
    }

    protected String paymentsAuthPrefkey() {
        return CanaryCorePreferencesManager.KEY_PREFS_PAYMENTS_AUTH_KEY+ "_" + username.toLowerCase();
    }

    public void getPaymentAuthKey(CCAuthKeyCompletionBlock handler)  {
        throw new RuntimeException("Stub!!");
    }

    public void getPaymentsAuthKey(CCAuthKeyCompletionBlock handler)  {
        throw new RuntimeException("Stub!!");
    }



    /**
     * Follows the admin pattern against the purchase service. After the second key fetch it always
     * calls fetchPurchaseIfNeeded, even for an empty key. The payments listener is set up only for
     * a non-empty key and when the purchase manager's username passes nullOrEquals against this
     * username.
     */
    public void authenticateForPayments() {
        getPaymentsAuthKey(key -> {
            if (CCNullSafety.nullOrEmptyString(key)){
                CanaryCoreNetworkManager.kNetwork().post("https://purchase.mailservice.example/auth", new JSONObject().put("user", username), (e, responseLong) -> {
                    try {
                        if (e!=null || responseLong==null) {
                            CCLog.d(TAG, "[Auth][Payments] Failed " + (e != null ? e.getMessage() : ""));
                            return;
                        }
                        int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
                        CCLog.d(TAG, "[Auth][Payment] Response" + status);
                        if (status == 200) {
                            getPaymentsAuthKey(authKey -> {
                                this.paymentsAuthKey = authKey;
                                fetchPurchaseIfNeeded();
                                // This return skips only the listener setup; fetchPurchaseIfNeeded
                                // has already run.
                                if (authKey == null || authKey.length() <=0 )
                                    return;
                                if (CCNullSafety.nullOrEquals(CCPurchaseManager.kPurchase().username(), username)) {
                                    CanaryCoreLinkManager.kLinks().setupPaymentsListener();
                                }
                            });
                        }
                    } catch (JSONException err){
                        err.printStackTrace();
                        CCLog.d(TAG, "[Auth][payments] Failed with JSONException " + (err.getMessage() != null ? err.getMessage() : ""));
                    }
                });
            } else {
                // The existing-key branch was reached only for a non-empty key, so it needs no
                // emptiness check before the listener setup.
                this.paymentsAuthKey = key;
                fetchPurchaseIfNeeded();
                if (CCNullSafety.nullOrEquals(CCPurchaseManager.kPurchase().username(), username)) {
                    CanaryCoreLinkManager.kLinks().setupPaymentsListener();
                }
            }
        });
    }


    public void getSearchAuthKey(CCAuthKeyCompletionBlock handler) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Same request-then-refetch pattern for the search service; the only effect is storing
     * searchAuthKey.
     */
    public void authenticateUserForSearch() {
        getSearchAuthKey(key -> {
            if (CCNullSafety.nullOrEmptyString(key)) {
                CanaryCoreNetworkManager.kNetwork().post("https://search.mailservice.example/auth", new JSONObject().put("user", username), (e, responseLong) -> {
                    try {
                        if (e!=null || responseLong==null) {
                            CCLog.d(TAG, "[Auth][Search] Couldn't authenticate " + (e != null ? e.getMessage() : ""));
                            return;
                        }
                        int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
                        CCLog.d(TAG, "[Auth][Search] Response" + status);
                        if (status == 200) {
                            getSearchAuthKey(key1 -> {
                                this.searchAuthKey = key1;
                            });
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        CCLog.d(TAG, "[Auth][Search] Failed with JSONException " + (err.getMessage() != null ? err.getMessage() : ""));
                    }
                });
            } else {
                this.searchAuthKey = key;
            }

        });
    }

    public void getSendLaterAuthKey(CCAuthKeyCompletionBlock handler) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Same pattern for scheduled sending: once a key is known, from storage or after a status-200
     * auth, it is stored and the send-later listener is set up.
     */
    public void authenticateForSendLater() {
        getSendLaterAuthKey(key -> {
            if (CCNullSafety.nullOrEmptyString(key)) {
                CanaryCoreNetworkManager.kNetwork().post("https://sendlater.mailservice.example/auth", new JSONObject().put("user", username), (e, responseLong) -> {
                    try {
                        if (e!=null || responseLong==null) {
                            CCLog.d(TAG, "[Auth][SendLater] Failed " + (e != null ? e.getMessage() : ""));
                            return;
                        }
                        int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
                        CCLog.d(TAG, "[Auth][SendLater] Response" + status);
                        if (status == 200) {
                            getSendLaterAuthKey(key1 -> {
                                this.sendLaterAuthKey = key1;
                                setupSendLaterListener();
                            });
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        CCLog.d(TAG, "[Auth][SendLater] Failed with JSONException " + (err.getMessage() != null ? err.getMessage() : ""));
                    }
                });
            } else{
                this.sendLaterAuthKey = key;
                setupSendLaterListener();
            }

        });
    }

    public void setupSendLaterListener(){
        throw new RuntimeException("Stub!!");

    }

    public void getReceiptsAuthKey(CCAuthKeyCompletionBlock handler) {
        throw new RuntimeException("Stub!!");
    }
    /**
     * Acts only when no receipts key exists yet. On status 200 it fetches the key again and then
     * synchronizes the server-tracked session for this account. When a key already exists, nothing
     * further happens here.
     */
    public void authenticateForReceipts() {
        getReceiptsAuthKey(key -> {
            if (CCNullSafety.nullOrEmptyString(key)) {
                CanaryCoreNetworkManager.kNetwork().post("https://receipts.mailservice.example/auth", new JSONObject().put("user", username), (e, responseLong) -> {
                    try {
                        if (e!=null || responseLong==null) {
                            CCLog.d(TAG, "[Auth][Receipts] Failed " + (e != null ? e.getMessage() : ""));
                            return;
                        }
                        int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
                        CCLog.d(TAG, "[Auth][Receipts] Response" + status);
                        if (status == 200) {
                            getReceiptsAuthKey(key1 -> {
                                CanaryCoreTrackingManager.kTrack().synchronizeServerTrackedSession(CanaryCoreAccountsManager.kAccounts().accountForUsername(username));
                            });
                        } else {
                            CCLog.d(TAG, "[Auth][Receipts] Couldn't authenticate" + status);
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        CCLog.d(TAG, "[Auth][Receipts] Failed with JSONException " + (err.getMessage() != null ? err.getMessage() : ""));
                    }
                });
            }

        });
    }


    public void getStatusAuthKey(CCAuthKeyCompletionBlock handler){
        throw new RuntimeException("Stub!!");
    }

    /**
     * Same pattern for the presence/status service. Both branches end in setConnected, which
     * publishes the connected state with the stored statusAuthKey.
     */
    public void authenticateForUserStatus() {
        getStatusAuthKey(key -> {
            if (CCNullSafety.nullOrEmptyString(key)) {
                CanaryCoreNetworkManager.kNetwork().post("https://status.mailservice.example/auth", new JSONObject().put("user", username), (e, responseLong) -> {
                    try {
                        if (e!=null || responseLong==null) {
                            CCLog.d(TAG, "[Auth][Status] Failed " + (e != null ? e.getMessage() : ""));
                            return;
                        }
                        int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
                        CCLog.d(TAG, "[Auth][Status] Response" + status);
                        if (status == 200) {
                            getStatusAuthKey(key1 -> {
                                this.statusAuthKey = key1;
                                setConnected();
                            });
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        CCLog.d(TAG, "[Auth][Status] Failed with JSONException " + (err.getMessage() != null ? err.getMessage() : ""));
                    }
                });
            } else {
                this.statusAuthKey = key;
                // When an earlier run already recorded a successful status connect, listeners are
                // told right away, before setConnected's own request finishes.
                if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SESSION_AUTHENTICATED)) {
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationStatusSessionAuthenticated, username);
                }
                setConnected();
            }
        });
    }

    /**
     * Publishes this account as connected, but only when a status key exists and the user has not
     * hidden their status. A status-200 reply sets the session-authenticated preference and posts
     * the same notification authenticateForUserStatus relies on; that preference key carries no
     * username suffix.
     */
    public void setConnected() {
        if (CCNullSafety.nullOrEmptyString(statusAuthKey) || isUserStatusHidden) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("user", username);
        data.put("auth_key", statusAuthKey);
        CanaryCoreNetworkManager.kNetwork().post("https://status.mailservice.example/set", data, (e, responseLong) -> {
            if (e!=null || responseLong==null) {
                CCLog.d(TAG, "[Status][Connect] Couldn't set auth_key " + (e != null ? e.getMessage() : ""));
                return;
            }
            int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
            CCLog.d(TAG, "[Status][Connect] Response" + status);
            if (status == 200) {
                CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SESSION_AUTHENTICATED, true);
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationStatusSessionAuthenticated, username);
            }
        });
    }

    /**
     * Sends the opposite of the current hidden flag and flips the local value only after a
     * status-200 reply, so a failed request leaves it unchanged. If hidden is false it sends true,
     * and on 200 the flag becomes true. Two calls made before the first reply both send the same
     * value.
     */
    public void toggleUserStatus() {
        if (CCNullSafety.nullOrEmptyString(statusAuthKey)) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("user", username);
        data.put("auth_key", statusAuthKey);
        data.put("hidden", !isUserStatusHidden);
        CanaryCoreNetworkManager.kNetwork().post("https://status.mailservice.example/hide", data, (e, responseLong) -> {
            if (e!=null || responseLong==null) {
                CCLog.d(TAG, "[Toggle][Status] Failed");
                return;
            }
            int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
            CCLog.d(TAG, "[Toggle][Status] Response" + status);
            if (status == 200) {
                isUserStatusHidden = !isUserStatusHidden;
                CCLog.d(TAG, "[Toggle][Status] toggle status to: " + isUserStatusHidden);
            }
        });
    }

    public void isUserStatusHidden(CCStatusHiddenBlock completionBlock){
        throw new RuntimeException("Stub!!");
    }

    public CCLinkSessionImplementation initLinkSession(String username) {
        throw new RuntimeException("Stub!!");
    }

    protected void signInWithEmailLink(String email,String link, CCSignInWithEmailLinkCompletionBlock completionBlock) {
        throw new RuntimeException("Stub!!");
    }

    protected void signOut(){
        throw new RuntimeException("Stub!!");
    }

    public Object paymentsListener() {
        throw new RuntimeException("Stub!!");
    }

    public boolean isUserSignIn() {
        throw new RuntimeException("Stub!!");

    }

    /**
     * Once the purchase manager reports that it already fetched from the server, nothing happens;
     * otherwise it marks a purchase in progress and then starts the fetch.
     */
    public void fetchPurchaseIfNeeded() {
        if (CCPurchaseManager.kPurchase().getIsAlreadyFetchedFromServer()) {
            return;
        }
        CCPurchaseManager.kPurchase().setIsPurchasing(true);
        CCPurchaseManager.kPurchase().fetchPurchases();
    }

    /**
     * Same pattern for the payment service, but the request sends the username under "email", not
     * "user". After a status-200 refetch, the purchase manager is prewarmed only for a non-empty
     * key. With an existing key it is prewarmed only on the Windows platform and only when nothing
     * has been purchased yet.
     */
    public void authenticateForUserPayment() {
        getPaymentAuthKey(key -> {
            if (CCNullSafety.nullOrEmptyString(key)) {
                CanaryCoreNetworkManager.kNetwork().post("https://payments.mailservice.example/windows/auth", new JSONObject().put("email", username), (e, responseLong) -> {
                    try {
                        if (e!=null || responseLong==null) {
                            CCLog.d(TAG, "[Auth][Payment] Failed " + (e != null ? e.getMessage() : ""));
                            return;
                        }
                        int status = CCNullSafety.getJSONInt(new JSONObject(responseLong), "status");
                        CCLog.d(TAG, "[Auth][Payment] Response" + status);
                        if (status == 200) {
                            getPaymentAuthKey(key1 -> {
                                this.paymentAuthKey = key1;
                                if (!CCNullSafety.nullOrEmptyString(key1)) {
                                    CCPurchaseManager.kPurchase().prewarm();
                                }
                            });
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        CCLog.e(TAG, "[Auth][Payment] Failed with JSONException " + (err.getMessage() != null ? err.getMessage() : ""));
                    }
                });
            } else {
                this.paymentAuthKey = key;
                if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS && !CCPurchaseManager.kPurchase().hasPurchased()) {
                    CCPurchaseManager.kPurchase().prewarm();
                }
            }
        });
    }

    public void acceptInvitationIfNeeded() {
        throw new RuntimeException("stub!!");
    }

    /**
     * Returns one MD5 hash of "kRefer_" plus the username for every account in allAccounts, in
     * that list's order, so referral requests identify every local account and not just this one.
     */
    public JSONArray accountHashes() {
        JSONArray result = new JSONArray();
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().allAccounts) {
            result.put(CCUtilityManagerImplementation.kMD5("kRefer_" + session.username()));
        }
        return result;
    }

    /**
     * Without an auth key it returns quietly and never calls the completion block. After the
     * request it checks the body's status before the transport error; only a status-200 reply with
     * no error reaches the completion block, with the whole response JSON.
     */
    public void fetchInvitedMailboxStatus(InviteMailStatusCompletionBlock completionBlock) {
        withAuthKey(auth_key-> {
            if (auth_key==null || auth_key.length() == 0)
                return;
            JSONObject data = new JSONObject();
            data.put("user", username);
            data.put("auth_key", auth_key);
            data.put("device_id", CanaryCorePreferencesManager.kPreferences().deviceID());
            data.put("hashes", accountHashes());
            // The app-opened date from the purchase manager goes with the hashes and device id.
            data.put("ts", CCPurchaseManager.kPurchase().appOpenedDate());

            CanaryCoreNetworkManager.kNetwork().post(kReferCheckUrl, data, (e, response) -> {
                JSONObject responseJSON = CCNullSafety.newJSONObject(response);
                int status = CCNullSafety.getJSONInt(responseJSON,"status");
                if (status != 200) {
                    CCLog.d(TAG, "[Referral][Check] Response:" + status);
                    return;
                }
                if (e != null) {
                    CCLog.d(TAG, "[Referral][Accept] Failed:" + e);
                    return;
                }
                CCLog.d(TAG, "[Referral][Check] Response:" + status);
                completionBlock.call(responseJSON);
            });
        });
    }

    /**
     * Calls the completion block exactly once on every path. A missing auth key or a transport
     * failure gives an error. Status 200 passes the invite id from "response", 429 gives "Already
     * Invited", and any other status gives "Unauthorized".
     */
    public void withInviteID(String invitedEmail, InviteIDCompletionBlock completionBlock) {
        withAuthKey(auth_key-> {
            if (auth_key==null || auth_key.length() == 0){
                completionBlock.call(null, new Exception("[io.canary.links] failed to get auth key"));
                return;
            }
            JSONObject data = new JSONObject();
            data.put("user", username);
            data.put("auth_key", auth_key);
            data.put("device_id", CanaryCorePreferencesManager.kPreferences().deviceID());
            data.put("invited_email", invitedEmail);
            data.put("hashes", accountHashes());
            data.put("ts", CCPurchaseManager.kPurchase().appOpenedDate());

            CanaryCoreNetworkManager.kNetwork().post(kReferInviteUrl, data, (e, response) -> {
                if (e != null || response == null) {
                    CCLog.d(TAG, "[Referral][Accept] Failed");
                    completionBlock.call(null, new Exception("[io.canary.links] Unauthorized"));
                    return;
                }
                JSONObject responseJSON = new JSONObject(response);
                int status = CCNullSafety.getJSONInt(responseJSON,"status");
                CCLog.d(TAG, "[Referral][Check] Response" + status);
                if (status == 200) {
                    // getString throws JSONException if a status-200 body has no "response" field.
                    String inviteID = responseJSON.getString("response");
                    completionBlock.call(inviteID, null);
                } else if (status == 429) {
                    completionBlock.call(null, new Exception("[io.canary.links] Already Invited"));
                } else {
                    completionBlock.call(null, new Exception("[io.canary.links] Unauthorized"));
                }
            });
        });
    }

    /**
     * Hands back the cached authKey at once when one is set. While a sign-in is pending, or before
     * one has succeeded, it passes null right away instead of waiting. Only an authenticated, idle
     * session falls through to getAuthKey. Callers treat null or empty as failure.
     */
    public void withAuthKey(CCAuthKeyCompletionBlock completionBlock) {
        String authKey = this.authKey;
        if (authKey != null){
            completionBlock.call(authKey);
            return;
        }
        synchronized (this){
            if(isAuthenticating || !isAuthenticated){
                completionBlock.call(null);
                return;
            }
        }
        getAuthKey(completionBlock);
    }

    /**
     * Reports access to an object id. A transport error gives false with the error; otherwise the
     * body's "metadata" comes back with true for status 200 and false for any other status, with
     * no error in either case.
     */
    public void hasAccess(String path, CCAccessCompletionBlock completionBlock){
        withAuthKey(authKey -> {
            if (authKey == null || authKey.length() == 0) {
                completionBlock.call(false, null, new Exception("io.canary.links Failed to get auth key "));
                return;
            }
            JSONObject data = new JSONObject();
            data.put("user", username);
            data.put("auth_key", authKey);
            data.put("obj_id", path);
            CanaryCoreNetworkManager.kNetwork().post(kMetadataUrl, data, (e,response) -> {
                if (e!=null) {
                    completionBlock.call(false, null,  e);
                    return;
                } else {
                    CCLog.d(TAG, "Response: " + response);
                    JSONObject jsonResponse = new JSONObject(response);
                    if (CCNullSafety.getJSONInt(jsonResponse,"status") == 200){
                        completionBlock.call(true, CCNullSafety.getJSONObject(jsonResponse, "metadata"), null);
                        return;
                    }
                    completionBlock.call(false, CCNullSafety.getJSONObject(jsonResponse, "metadata"), null);
                }
            });
        });
    }

    public void getAccessKey(String path, CCAccessKeyCompletionBlock completionBlock){
        throw new RuntimeException("Stub!!");
    }

    /**
     * Fails right away with an error when no auth key is available; otherwise it posts the user,
     * key and object id to the fetch endpoint.
     */
    public void getObject(String path, CCUpdateFieldsCompletionBlock completionBlock){
        withAuthKey(authKey -> {
            if (authKey == null || authKey.length() == 0) {
                completionBlock.call(null, new Exception("[io.canary.links] failed to get auth key"));
                return;
            }
            JSONObject data = new JSONObject();
            data.put("user", username);
            data.put("auth_key", authKey);
            data.put("obj_id", path);
            CanaryCoreNetworkManager.kNetwork().post(kFetchUrl, data, (e,response) -> {
                completionBlock.call(data, e);
            });
        });
    }

    /**
     * Adds "user" and "auth_key" directly into the caller's fields object before posting it, so
     * the caller sees those entries afterwards. Only a missing key or a transport error produces
     * an error; otherwise the response's "metadata" is passed on.
     */
    public void updateFields(JSONObject fields, CCUpdateFieldsCompletionBlock completionBlock) {
        withAuthKey(authKey -> {
            if (authKey == null || authKey.length() == 0) {
                completionBlock.call(null, new Exception("[io.canary.links] failed to get auth key"));
                return;
            }
            var data = fields;
            data.put("user", username);
            data.put("auth_key", authKey);
            CanaryCoreNetworkManager.kNetwork().post(kDeauthorizeUrl, data, (e,response) -> {
                CCLog.d(TAG, "Response: " + response);
                if (e != null){
                    completionBlock.call(null, e);
                    return;
                }
                JSONObject jsonResponse = new JSONObject(response);
                if (CCNullSafety.getJSONInt(jsonResponse,"status") == 200 && jsonResponse.length() == 1) {
                    completionBlock.call(CCNullSafety.getJSONObject(jsonResponse, "metadata"), null);
                } else {
                    completionBlock.call(CCNullSafety.getJSONObject(jsonResponse, "metadata"), null);
                }

            });
        });
    }

    /**
     * Read-modify-write on the preference-stored list: it loads the current ids, appends one and
     * saves the whole list back, outside any lock.
     */
    public void addAuthMid(String mid) {
        ArrayList<String> mids = authMids();
        mids.add(mid);
        CanaryCorePreferencesManager.kPreferences().setObject(prefsKeyForMid(), mids);
    }
    public ArrayList<String> authMids(){
        // The cast assumes the stored object is the ArrayList<String> written by addAuthMid; when
        // the key is absent a new empty list is returned, so callers never get null.
        ArrayList<String> mids = (ArrayList<String>) CanaryCorePreferencesManager.kPreferences().objectForKey(prefsKeyForMid());
        if (mids!=null)
            return mids;
        else
            return new ArrayList<String>();
    }
    public void removeAllAuthMids() {
        CanaryCorePreferencesManager.kPreferences().removeKey(prefsKeyForMid());
    }

    /**
     * Unlike the other preference keys, the username is used here as given, not lowercased:
     * "User1" gives "io.canary.links.mids.User1".
     */
    public String prefsKeyForMid() {
        return "io.canary.links.mids." + username;
    }

    /**
     * Returns false when the user is already signed in, or when a non-null sender is not among the
     * recorded auth message ids. Otherwise it returns true, after either queuing the link or
     * starting a sign-in. While a verification is running, the link is queued under its sender, or
     * under the username when the sender is null. A second link for the same key replaces the
     * first. The sign-in itself starts outside the lock.
     */
    public boolean continueAuth(String authLink, String sender) {
        if (isUserSignIn()) {
            return false;
        }
        synchronized (this){
            if (sender!=null && !authMids().contains(sender)){
                CCLog.d(TAG + "["+username+"]" , "Ignoring auth request");
                return false;
            }
            if (isVerifying) {
                CCLog.d(TAG, "[" + username + "] Queuing auth request");
                if (sender != null)
                    linksToVerify.put(sender, authLink);
                else
                    linksToVerify.put(username, authLink);
                return true;
            }
            isVerifying = true;
        }
        // The callback decides the outcome and then clears isAuthenticating and isVerifying on
        // both paths, so a failed link does not leave the session stuck as pending.
        signInWithEmailLink(username, authLink, (success) -> {
            synchronized (this) {
                // On success it starts each per-service authentication whose key is still empty,
                // in a fixed order: status, search, payment, send-later, payments, receipts,
                // admin.
                if (success) {
                    CCLog.d(TAG, "[" + username + "] Authenticate complete");
                    this.isAuthenticated = true;
                    if (CCNullSafety.nullOrEmptyString(statusAuthKey)){
                        authenticateForUserStatus();
                    }
                    if (CCNullSafety.nullOrEmptyString(searchAuthKey)){
                        authenticateUserForSearch();
                    }
                    if (CCNullSafety.nullOrEmptyString(paymentAuthKey)){
                        authenticateForUserPayment();
                    }
                    if (CCNullSafety.nullOrEmptyString(sendLaterAuthKey)){
                        authenticateForSendLater();
                    }
                    if (CCNullSafety.nullOrEmptyString(paymentsAuthKey)){
                        authenticateForPayments();
                    }
                    if (CCNullSafety.nullOrEmptyString(receiptsAuthKey)){
                        authenticateForReceipts();
                    }
                    if (CCNullSafety.nullOrEmptyString(adminAuthKey)){
                        authenticateForAdmin();
                    }
                    linksToVerify.clear();
                } else {
                    CCLog.d(TAG, "[" + username + "] Fail to Authenticate");
                    isAuthenticated = false;
                }
                isAuthenticating = false;
                isVerifying = false;
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCanaryCryptStateChanged, this);
                // isAuthenticated was just set from the outcome, so this block runs only after a
                // success. It drops the queued links and the recorded message ids, which also
                // resets the three-attempt limit. When this account is the referral manager's
                // from-user, the first invitation is accepted if that has not been checked yet,
                // and invitation status is fetched.
                if (isAuthenticated) {
                    linksToVerify.clear();
                    removeAllAuthMids();
                    if (CCNullSafety.nullSafeEquals(username, CanaryCoreReferralManager.kRefer().getFromUsername())) {
                        if (!CanaryCoreReferralManager.kRefer().firstInvitationAcceptChecked()) {
                            acceptInvitationIfNeeded();
                        }
                        CanaryCoreReferralManager.kRefer().fetchInvitationStatus();
                    }
                }
                // The success path empties the queue, so this runs only after a failure. It takes
                // one queued link in HashMap iteration order, not arrival order, and retries it. A
                // key equal to the username maps back to a null sender, which skips the message-id
                // check. The nested call re-enters this synchronized block, which Java's reentrant
                // monitors allow on the same thread.
                if (linksToVerify.size() > 0) {
                    String mid = linksToVerify.keySet().iterator().next();
                    String authLink1 = linksToVerify.get(mid);
                    linksToVerify.remove(mid);
                    CCLog.d(TAG, "[" + username + "] Executing next auth request");
                    if (mid.equals(username))
                        continueAuth(authLink1,null);
                    else
                        continueAuth(authLink1,mid);
                }
            }
        });
        return true;
    }

    public void disconnectAllCalendarSockets(){
        throw new RuntimeException("Stub!!");
    }

    public void setupCalendarListener(String uid) {
        throw new RuntimeException("Stub!!");
    }
}
