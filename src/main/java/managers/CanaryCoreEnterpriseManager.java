/*
 * Keeps the app's enterprise licence state and mirrors the organisation's data (preferences,
 * configs, devices, key servers, master keys and approved public keys) into local storage. The
 * stored email and licence are validated over HTTP by authenticate(). A successful result passes
 * through setIsAuthenticated(true), which starts a modseq sync, opens the websocket and fetches
 * the shared-inbox link. The server's per-category modseqs are compared with the client's. Each
 * category that differs is queued as a sync operation, and operations run one at a time through
 * queueOp, synchronize and completeOp. Cached lists are filled lazily from the realm and replaced
 * when a sync succeeds. After authentication the user's PGP key is validated against public keys
 * found for the enterprise email, and dialogs are shown to create, import, upload or fix keys.
 */
package managers;

import async.Executor;
import async.SerialExecutor;

import classes.CCDevice;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import managers.blocks.CCPublicKeysBlock;
import managers.blocks.CCSocketOpenBlock;
import managers.blocks.CompletionBlock;
import managers.blocks.JsonCompletionBlock;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.blocks.CCPGPCompletionBlock;
import managers.pgp.objects.CCAlertAction;
import managers.pgp.objects.CCPGPKeyRing;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CCUpdateDelegate;
import managers.views.CanaryCoreViewManager;

import objects.CCEnterpriseConfig;
import objects.CCEnterpriseDevice;
import objects.CCEnterpriseKeyServer;
import objects.CCEnterpriseMasterKey;
import objects.CCEnterpriseOperation;
import objects.CCEnterprisePreference;
import objects.CCEnterprisePublicKey;
import objects.CCNullSafety;
import objects.CCSocket;
import objects.CCSynchronizedLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import resource.LocalStrings;

import shared.CCConnectivity;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCPurchaseManager;
import shared.CCRealm;
import shared.impls.CCRealmImplementation;

public class CanaryCoreEnterpriseManager implements CCUpdateDelegate {
    public static final String kEnterpriseActivePlanKey = "io.canary.enteprise.active.plan";
    public static final String kEnterpriseModseqKey = "io.canary.enterprise.modseqs";
    public static final String kEnterpriseBaseUrl = "https://api.mailapp.example";
    public static final String kEnterpriseEmailKey = "io.canary.enteprise.email";
    public static final String kEnterpriseLicenseKey = "io.canary.enteprise.license";
    public static final String kEnterpriseAuthenticatedKey = "io.canary.enteprise.authenticated";
    public static final String kEnterpriseValidatedPublicKey = "io.canary.enterprise.validatedkey";
    public static final String kModseqApproved = "approved_modseq";
    public static final String kModseqPrefs = "prefs_modseq";
    public static final String kModseqMaster = "master_modseq";
    public static final String kModseqServer = "server_modseq";
    public static final String kModseqConfigs = "configs_modseq";
    public static final String kEnterprisePlan = "enterprise";
    public static final String kEnterpriseGrowthPlan = "growth";
    public static final String kEnterpriseProPlusPlan = "pro_plus";
    /**
     * Singleton instance. It is volatile so that the double-checked locking in getInstance
     * publishes a fully constructed manager.
     */
    static volatile CanaryCoreEnterpriseManager mEnterpriseManager;
    /**
     * Lazily built lookup from server modseq field names to sync category names; see modseqMap().
     */
    private static ConcurrentHashMap map;
    public String enterpriseName;
    public String enterpriseEmail;
    public String sharedInboxRedirectUrl;
    public String enterpriseLicense;
    public String activePlan;
    public CCSocket socket;
    /**
     * Set by updateWithEmail so that the next successful authentication shows the activation alert
     * once; it is cleared when the alert is shown.
     */
    private boolean shouldShowEnterpriseActivatedAlert = false;
    private boolean isValidating;
    /**
     * Limits syncModseqs to one request in flight; its release result decides whether another
     * round follows.
     */
    private CCSynchronizedLock syncModseqLock;
    private boolean isOwner;
    private boolean isAdmin;
    private ArrayList<CCEnterpriseDevice> devices;
    private ArrayList<CCEnterpriseKeyServer> keyServers;
    private JSONObject prefs;
    /**
     * Pending sync operations. synchronize() pops from the end, so the most recently queued
     * operation runs first.
     */
    private List<CCEnterpriseOperation> ops;
    /**
     * True while one queued operation is running; completeOp clears it so the next one can start.
     */
    private boolean isSynchronizing;
    /**
     * Category modseq values the client has already applied, persisted under kEnterpriseModseqKey.
     * Compared against serverModseqs in shouldUpdate.
     */
    private ConcurrentHashMap clientModseqs;
    /**
     * Latest modseq map reported by the server, taken from a modseqs sync or a socket message.
     */
    private ConcurrentHashMap serverModseqs;
    private ConcurrentHashMap publicKeyMap;
    private ArrayList<CCEnterpriseConfig> configs;
    private ArrayList<CCEnterpriseMasterKey> masterKeys;
    private boolean isAuthenticating;
    /**
     * Time accumulated from update(dt) since the last periodic modseq sync.
     */
    private double accumDt;
    /**
     * Records an authenticate() call that arrived while one was running, so the callback can run
     * it again.
     */
    private boolean needsAuthentication;

    /**
     * Restores credentials from user defaults and applied modseqs from preferences, then starts
     * authentication and registers for timer updates. Authentication starts in the constructor, so
     * getting the singleton for the first time already sends a validation request when credentials
     * are stored.
     */
    public CanaryCoreEnterpriseManager() {
        enterpriseEmail = getSecureString(kEnterpriseEmailKey);
        enterpriseLicense = getSecureString(kEnterpriseLicenseKey);
        Object obj = CanaryCorePreferencesManager.kPreferences().objectForKey(kEnterpriseModseqKey);
        // A stored value of any other type is ignored and the client starts with no applied
        // modseqs, which makes every category look out of date on the next sync.
        if (obj instanceof ConcurrentHashMap) {
            clientModseqs = (ConcurrentHashMap) obj;
        } else {
            clientModseqs = new ConcurrentHashMap<>();
        }
        syncModseqLock = new CCSynchronizedLock();
        ops = Collections.synchronizedList(new ArrayList());
        this.authenticate();
        accumDt = 0;
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
    }

    /**
     * Recreates the map when needed, because disconnectWithCompletion sets clientModseqs to null.
     */
    private ConcurrentHashMap getClientModseqs() {
        if (clientModseqs == null) {
            clientModseqs = new ConcurrentHashMap<>();
        }
        return clientModseqs;
    }

    /**
     * Double-checked locking. The unlocked check skips synchronisation once the instance exists,
     * and the locked check stops two threads from both constructing it.
     */
    private static CanaryCoreEnterpriseManager getInstance() {
        if (mEnterpriseManager == null) {
            synchronized (CanaryCoreEnterpriseManager.class) {
                if (mEnterpriseManager == null) {
                    mEnterpriseManager = new CanaryCoreEnterpriseManager();
                }
            }
        }
        return mEnterpriseManager;
    }

    private String getSecureString(String key) {
        return CanaryCoreUserDefaults.kDefaults().getString(key);
    }

    public static CanaryCoreEnterpriseManager kEnterprise() {
        return getInstance();
    }

    /**
     * Installs the websocket message handler. A message with status 200 is ignored and a 401 drops
     * the connection. Any other message is either an AUTH challenge, which is answered with the
     * stored email and licence, or a modseq push, recognised by a non-null prefs_modseq field.
     */
    private void listenToMessageEvents() {
        if (this.socket == null) return;
        this.socket.setOnMessage((String message) -> {

            try {
                JSONObject jsonObject = new JSONObject(message);
                int status = CCNullSafety.getJSONInt(jsonObject, "status");
                if (status == 200) {

                } else if (status == 401) {
                    // Goes through the singleton rather than this, but both refer to the same
                    // manager once construction has finished.
                    CanaryCoreEnterpriseManager.kEnterprise().disconnect();
                    return;
                } else {
                    String op = CCNullSafety.getJSONString(jsonObject, "op");
                    if (CCNullSafety.nullSafeEquals(op, "AUTH")) {
                        JSONObject obj = new JSONObject();
                        obj.put("email", enterpriseEmail);
                        obj.put("auth_key", enterpriseLicense);
                        socket.send(obj.toString());
                        return;
                    }

                    // The whole message object is passed on as the modseq map, so any other fields
                    // in it become keys of serverModseqs too.
                    if (!jsonObject.isNull(kModseqPrefs)) {
                        updateModseqs(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Maps each server modseq field to its sync category. For example, configs_modseq maps to
     * configs, and queueOpForModseq then calls syncConfigs.
     */
    public static ConcurrentHashMap modseqMap() {
        if (CanaryCoreEnterpriseManager.map != null) {
            return CanaryCoreEnterpriseManager.map;
        }

        CanaryCoreEnterpriseManager.map = new ConcurrentHashMap<>();
        CanaryCoreEnterpriseManager.map.put(kModseqMaster,"master_keys");
        CanaryCoreEnterpriseManager.map.put(kModseqServer,"key_servers");
        CanaryCoreEnterpriseManager.map.put(kModseqApproved,"approved");
        CanaryCoreEnterpriseManager.map.put(kModseqConfigs,"configs");
        CanaryCoreEnterpriseManager.map.put(kModseqPrefs,"prefs");

        return CanaryCoreEnterpriseManager.map;
    }

    /**
     * Installs an error handler that asks the socket to reconnect with throttling, but only while
     * this manager still holds a socket. disconnect() sets socket to null, which stops the
     * retries.
     */
    private void onFailedToConnect() {

        if (this.socket == null) {
            return;
        }

        this.socket.setOnError(() -> {
            if (this.socket != null) {
                CCLog.d("[Enterprise]", " Error: ");
                socket.connectThrottled();
            }
        });

    }

    /**
     * Reads the plan stored in preferences. This can differ from the activePlan field, which
     * authenticate() sets from the server response.
     */
    public String activePlan() {
        return CanaryCorePreferencesManager.kPreferences().stringForKey(kEnterpriseActivePlanKey);
    }

    /**
     * Starts licence validation unless a validation is already running. If one is running, the
     * request is recorded in needsAuthentication and replayed from the callback. If credentials
     * are missing or empty, the manager is marked unauthenticated straight away without any
     * network call.
     */
    public void authenticate() {
        synchronized (this) {
            if (isAuthenticating) {
                this.needsAuthentication = true;
                return;
            }
            if (!checkEmailAndLicense()) {
                this.needsAuthentication = false;
                setIsAuthenticated(false);
                activePlan = null;
                return;
            }
            this.needsAuthentication = false;
            this.isAuthenticating = true;
        }

        // The payload is the serialised current device, with email and auth_key added by
        // authorize().
        String route = "https://api.mailapp.example/licenses/validate";

        JSONObject params = new JSONObject();
        params = params.put("device", new JSONObject(getDevice()));
        JSONObject updatedParams = authorize(params, new JSONObject());

        CanaryCoreNetworkManager.kNetwork().post(route, updatedParams, (error, data) -> {
            synchronized (this) {
                // isAuthenticating is cleared before setIsAuthenticated(true) runs. Otherwise the
                // syncModseqs and connect calls it makes would see authentication still in
                // progress and return without doing anything.
                this.isAuthenticating = false;
                JSONObject object = CCNullSafety.newJSONObject(data);
                if (error == null && CCNullSafety.getJSONInt(object, "status") == 200) {
                    this.setIsAuthenticated(true);

                    // The raw response is parsed again for each field. The object parsed above is
                    // used only for the status checks.
                    this.enterpriseName = CCNullSafety.getJSONString(new JSONObject(data), "org_name");
                    this.activePlan = CCNullSafety.getJSONString(new JSONObject(data), "active_plan");
                    this.isOwner = CCNullSafety.getJSONBool(new JSONObject(data), "is_owner");
                    this.isAdmin = CCNullSafety.getJSONBool(new JSONObject(data), "is_admin");

                    // The activation alert is shown only after a credential change followed by a
                    // successful validation.
                    if (this.shouldShowEnterpriseActivatedAlert) {
                        this.shouldShowEnterpriseActivatedAlert = false;
                        showEnterpriseVersionActivated();
                    }

                    this.validatePGPKeyIfNeeded();
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationEnterpriseUpdated, null);
                } else {
                    CCLog.d("[Enterprise] Fail to authenticate status:", Integer.toString(CCNullSafety.getJSONInt(object, "status")));

                    // The too-many-devices warning is shown only when the status is 401 and the
                    // error text matches exactly. Other failures are only logged.
                    if (CCNullSafety.getJSONInt(object, "status") == 401 && CCNullSafety.getJSONString(object, "error").equals("Too many devices")) {
                        CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Enterprise_authentication_failed),
                                CCLocalizationManager.STR(LocalStrings.Too_many_devices));
                    }

                    this.setIsAuthenticated(false);
                    activePlan = null;
                }
                // Replays an authenticate() call that arrived while this one was in flight. It is
                // still inside the lock, and isAuthenticating is already false, so the replay goes
                // ahead.
                if (needsAuthentication) {
                    this.authenticate();
                }
            }
        });
    }

    /**
     * Returns a new JSON object: a copy of payload made by serialising and reparsing it, overlaid
     * with every non-null value from params, and finally email and auth_key. Because the
     * credentials are written last, they replace any keys of the same name in payload or params.
     * Returns null if either argument is null.
     */
    public JSONObject authorize(JSONObject payload, JSONObject params) {
        if (payload == null || params == null) return null;
        JSONObject updatedParams = new JSONObject(payload.toString());

        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object val = CCNullSafety.getObjectFromJSON(params, key);
            if (val != null) {
                updatedParams = updatedParams.put(key, val);
            }
        }

        updatedParams.put("email", enterpriseEmail);
        updatedParams.put("auth_key", enterpriseLicense);
        return updatedParams;
    }

    /**
     * Only an authenticated owner or admin may open the dashboard.
     */
    public boolean canAccessEnterpriseDashboard() {
        return this.isAuthenticated() && (this.isOwner || this.isAdmin);
    }

    /**
     * Requires both credentials to be non-null and non-empty. hasCredentials() checks only for
     * null.
     */
    boolean checkEmailAndLicense() {
        return this.enterpriseEmail != null && this.enterpriseLicense != null && this.enterpriseEmail.length() > 0 && this.enterpriseLicense.length() > 0;
    }

    /**
     * Sorts the caller's list in place with CCPGPKeyRing.compare, then returns a new list without
     * revoked keys, in the same sorted order.
     */
    ArrayList<CCPGPKeyRing> cleanKeys(ArrayList<CCPGPKeyRing> keys) {
        ArrayList<CCPGPKeyRing> newKeys = new ArrayList<>();
        keys.sort(CCPGPKeyRing::compare);
        for (CCPGPKeyRing key : keys) {
            if (key.isRevoked()) continue;
            newKeys.add(key);
        }
        return newKeys;
    }

    /**
     * Called at the end of every queued operation, including failed ones, to release the
     * single-operation gate and start the next queued operation.
     */
    public void completeOp() {
        synchronized (this) {
            this.isSynchronizing = false;
        }
        this.synchronize();
    }

    /**
     * Loaded from the realm and sorted on first use. syncConfigs replaces the cache, and
     * disconnectWithCompletion sets it back to null.
     */
    public ArrayList<CCEnterpriseConfig> configs() {
        if (this.configs != null) {
            return this.configs;
        }
        this.configs = CCRealm.kRealm().enterpriseObjectsForClass(CCEnterpriseConfig.class.getName());
        Collections.sort(this.configs, (c1, c2) -> c1.compare(c2));
        return this.configs;
    }

    /**
     * Connects and checks the purchase receipt once the socket opens.
     */
    public synchronized void connect() {
        this.connectWithCompletionBlock(() -> CCPurchaseManager.kPurchase().checkReceipt());
    }

    /**
     * Any existing socket is always closed first, so this call also tears down the connection when
     * the conditions below are not met. A new socket is opened only when no authentication is
     * running, the licence is authenticated and the network is connected.
     */
    public void connectWithCompletionBlock(CCSocketOpenBlock completion) {

        if (this.socket != null) {
            this.socket.close(CCSocket.SOCKET_CLOSE_CODE, "do not open socket");
            this.socket = null;
        }

        if (isAuthenticating || !this.isAuthenticated() || !CCConnectivity.kConnectivity().isConnected()) {
            return;
        }

        CCLog.d("[Enterprise]", " Connecting");

        try {
            this.socket = new CCSocket(new URI("wss://api.mailapp.example/client"), "[Enterprise]");
            // The handlers are attached before connect() so that the first open, message or error
            // event is not missed.
            this.listenToMessageEvents();
            this.onFailedToConnect();
            this.socket.setOnOpen(completion);
            this.socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server to release this device's licence seat, using the credentials currently
     * held. updateWithEmail calls it before replacing those credentials. The response is ignored.
     */
    public void deactivate() {

        if (!checkEmailAndLicense()) return;

        String route = "https://api.mailapp.example/licenses/deactivate";
        JSONObject params = new JSONObject();
        params = params.put("device", new JSONObject(this.getDevice()));
        JSONObject updatedParams = this.authorize(params, new JSONObject());

        CanaryCoreNetworkManager.kNetwork().post(route, updatedParams, (error, data) -> {

        });
    }

    /**
     * Cached device list. It is loaded from the realm and sorted on first use, and syncDevices
     * refreshes it.
     */
    public ArrayList devices() {
        if (this.devices != null) {
            return this.devices;
        }
        this.devices = CCRealm.kRealm().enterpriseObjectsForClass(CCEnterpriseDevice.class.getName());
        Collections.sort(this.devices, CCEnterpriseDevice::compare);
        return this.devices;
    }

    /**
     * Clears the socket's pending queue and closes an open socket after removing its close
     * handler, so closing does not trigger that handler. The socket reference is dropped even when
     * the socket was not open.
     */
    public void disconnect() {

        CCLog.d("[Enterprise]", " Disconnecting");

        if (this.socket != null) {
            this.socket.socketQueue.clear();
            if (this.socket.isOpen()) {
                this.socket.setOnClose(null);
                this.socket.close(CCSocket.SOCKET_CLOSE_CODE, "do not open socket");
            }
        }
        this.socket = null;
    }

    /**
     * Signs out of the enterprise. Empty credentials make updateWithEmail deactivate the old
     * licence, clear the stored values and mark the manager unauthenticated. The handler is called
     * before local enterprise data is wiped. After that, every enterprise object type is removed
     * from the realm, the stored modseqs are deleted, enterprise search is disabled, purchases are
     * signed out and all caches are reset. Each getter therefore reloads from the now-empty realm.
     */
    public void disconnectWithCompletion(CompletionBlock handler) {
        this.updateWithEmail(null, null);
        this.disconnect();
        if (handler != null) handler.call(true);

        CCRealmImplementation realm = CCRealm.kRealm();

        realm.removeEnterpriseObjects(CCEnterprisePreference.class.getName());
        realm.removeEnterpriseObjects(CCEnterprisePublicKey.class.getName());
        realm.removeEnterpriseObjects(CCEnterpriseConfig.class.getName());
        realm.removeEnterpriseObjects(CCEnterpriseDevice.class.getName());
        realm.removeEnterpriseObjects(CCEnterpriseKeyServer.class.getName());
        realm.removeEnterpriseObjects(CCEnterpriseMasterKey.class.getName());

        CanaryCorePreferencesManager.kPreferences().removeKey(kEnterpriseModseqKey);
        CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_DISABLE_ENTERPRISE_SEARCH, true);
        CCPurchaseManager.kPurchase().signOut();

        this.prefs = null;
        this.publicKeyMap = null;
        this.configs = null;
        this.keyServers = null;
        this.devices = null;
        this.clientModseqs = null;
        this.serverModseqs = null;
    }

    /**
     * Asks the server for the shared-inbox web link and stores it for getSharedInboxRedirectUrl.
     * The request body is built by authorize() with only the credentials in it; the params object
     * built just above is not sent. Nothing is updated on a network error or a parse error.
     */
    public void fetchSharedInboxUrl() {
        if (!(this.isAuthenticated())) return;

        JSONObject params = new JSONObject();
        CCNullSafety.putInJSONObject(params, "email", enterpriseEmail);
        CCNullSafety.putInJSONObject(params, "auth_key", enterpriseLicense);

        JSONObject data = this.authorize(new JSONObject(), new JSONObject());

        final String route = kEnterpriseBaseUrl + "/client/web_app_redirect";

        CanaryCoreNetworkManager.kNetwork().post(route, data, (error, res) -> {
            if (error != null) return;
            JSONObject updatedRes;
            try {
                updatedRes = new JSONObject(res);
                this.sharedInboxRedirectUrl = CCNullSafety.getJSONString(updatedRes, "link");
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationEnterpriseUpdated, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Searches the enterprise key directory. The sync response is either a JSON object, which is
     * treated as an error and logged, or an array of public-key records. From each record only the
     * first imported key ring is kept. Its context is set to the record so that savePublicKeys can
     * later persist the matching enterprise key.
     */
    public void findPublicKeys(String query, CCPublicKeysBlock completion) {
        JSONObject params = new JSONObject();
        try {
            params.put("search", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.syncHelper("search_keys", params, (error, data) -> {
            if (error != null) {
                completion.call(null, error);
                return;
            }
            JSONTokener tokener = new JSONTokener(data);
            Object parsedData = tokener.nextValue();
            if (parsedData instanceof JSONObject) {
                JSONObject jsonData = (JSONObject) parsedData;
                CCLog.e("[SearchKeys]", CCNullSafety.getJSONString(jsonData, "error"));
                // error is null on this branch, so the caller receives a null result and a null
                // error.
                completion.call(null, error);
                return;
            }

            JSONArray array = (JSONArray) parsedData;
            ArrayList<CCPGPKeyRing> keyRings = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.get(i);
                CCEnterprisePublicKey pk = new CCEnterprisePublicKey(obj);
                ArrayList<CCPGPKeyRing> importKeys = pk.imports();
                if (importKeys.size() > 0) {
                    CCPGPKeyRing keyRing = importKeys.get(0);
                    // keySource is set to 5 and is then used as this key ring's source value.
                    keyRing.keySource = 5;
                    keyRing.context = pk;
                    keyRings.add(keyRing);
                }
            }

            completion.call(keyRings, null);
        });

        JSONObject paramsXkcd = new JSONObject();
        try {
            paramsXkcd.put("search", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A second search operation is queued with the same query, and its response is ignored.
        this.syncHelper("search", paramsXkcd, (error, data) -> {

        });
    }

    ConcurrentHashMap getDevice() {
        return CCDevice.currentDevice().serializedDict();
    }

    /**
     * URLs are returned in the order of keyServers(), which is the sorted order used for
     * priorities.
     */
    public ArrayList getKeyServerUrls() {
        ArrayList<String> urls = new ArrayList<>();

        for (CCEnterpriseKeyServer server : keyServers()) {
            urls.add(server.url());
        }

        return urls;
    }

    /**
     * Falls back to a fixed web app address until fetchSharedInboxUrl has stored a link.
     */
    public String getSharedInboxRedirectUrl() {
        if (this.sharedInboxRedirectUrl != null) return this.sharedInboxRedirectUrl;
        return "https://app.mailapp.example";
    }

    public boolean hasCredentials() {
        return this.enterpriseEmail != null && this.enterpriseLicense != null;
    }

    /**
     * True for any plan other than growth, including a null plan before authentication.
     */
    public boolean hasProPlus() {
        return !CCNullSafety.nullSafeEquals(this.activePlan, kEnterpriseGrowthPlan);
    }

    /**
     * Looks up the lowercased email in publicKeyMap. That map is filled keyed by keyId().
     */
    public boolean hasPublicKey(String senderEmail) {
        CCEnterprisePublicKey pubKey = (CCEnterprisePublicKey) this.publicKeyMap().get(senderEmail.toLowerCase());
        return pubKey != null;
    }

    /**
     * The authenticated flag is persisted in preferences, not held in a field, so it survives
     * restarts until setIsAuthenticated changes it.
     */
    public boolean isAuthenticated() {
        return CanaryCorePreferencesManager.kPreferences().boolForKey(kEnterpriseAuthenticatedKey);
    }

    public boolean isConnected() {
        if (this.socket != null) {
            return this.socket.isConnected;
        }
        return false;
    }

    /**
     * After sorting, priorities are numbered from the end of the list. With three servers, index 2
     * gets 1, index 1 gets 2 and index 0 gets 3.
     */
    public synchronized ArrayList<CCEnterpriseKeyServer> keyServers() {
        if (this.keyServers != null) {
            return this.keyServers;
        }
        this.keyServers = CCRealm.kRealm().enterpriseObjectsForClass(CCEnterpriseKeyServer.class.getName());
        Collections.sort(this.keyServers, CCEnterpriseKeyServer::compare);

        int priority = 1;
        for (int i = this.keyServers.size() - 1; i >= 0; i--) {
            this.keyServers.get(i).priority = priority;
            priority++;
        }

        return this.keyServers;
    }

    public ArrayList<CCEnterpriseMasterKey> masterKeys() {
        if (this.masterKeys != null) {
            return this.masterKeys;
        }
        this.masterKeys = CCRealm.kRealm().enterpriseObjectsForClass(CCEnterpriseMasterKey.class.getName());
        return masterKeys;
    }

    public void openManageSubscription() {
        CCPurchaseManager.kPurchase().openUrlInBrowser("https://admin.mailapp.example");
    }

    /**
     * Runs on the serial queue, so a pause and a resume requested in that order also disconnect
     * and connect in that order.
     */
    public void pause() {
        this.queue.executeAsync(this::disconnect);
    }

    /**
     * Serial executor shared by pause() and resume().
     */
    SerialExecutor queue = new SerialExecutor("canary.enterprise");

    /**
     * Builds a JSON object keyed by each realm preference's key(), with the preference object as
     * the value, and caches it until syncPrefs or disconnectWithCompletion replaces it.
     */
    public synchronized JSONObject prefs() {
        if (this.prefs != null)
            return this.prefs;

        JSONObject p = new JSONObject();
        ArrayList<?> preferences = CCRealm.kRealm().enterpriseObjectsForClass(CCEnterprisePreference.class.getName());

        for (CCEnterprisePreference obj : (ArrayList<CCEnterprisePreference>) preferences) {
            try {
                p.put(obj.key(), obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.prefs = p;
        return this.prefs;
    }

    /**
     * Lists each matched key and the name of its source in a success dialog. It is reached only
     * from a forced validation in which every remote key has a local secret key.
     */
    void promptKeysAreOk(HashSet<CCPGPKeyRing> keys) {
        StringBuilder message = new StringBuilder();

        message.append(CCLocalizationManager.STR(LocalStrings.Canary_was_able_to_find_matching_public_key_s_for_your_secret_key_s_on_your_preferred_keyservers_Specifically));

        for (CCPGPKeyRing key : keys) {
            String keyMessage = key.getSpacedKeyID() + " " + CCLocalizationManager.STR(LocalStrings.on) + " " + key.getKeySourceName() + "\n";
            message.append(keyMessage);
        }

        Executor.executeOnMainThread(() -> {
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(
                    CCLocalizationManager.STR(LocalStrings.Validation_Successful),
                    message.toString(),
                    CCNullSafety.newList(new CCAlertAction[]{
                            CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Ok), () -> {
                            })
                    })
            );
        });
    }

    /**
     * Offers to create or import a key for the enterprise email. After either pane completes, the
     * mailbox key is looked up again, and if one now exists the user is offered an upload.
     */
    void promptToCreatePGPKey() {
        ArrayList<CCAlertAction> actions = CCNullSafety.newList(new CCAlertAction[]{
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Create_New_Key), () -> {
                    Executor.executeOnMainThread(() -> {
                        CanaryCoreViewManager.kViews().showPGPGeneratePaneWithCompletion(() -> {
                            CCPGPKeyRing newKey = CanaryCorePGPManager.kPGP().keyForMailbox(this.enterpriseEmail, 1);
                            if (newKey != null) {
                                Executor.executeOnMainThread(() -> {
                                    this.promptToUploadKey(newKey);
                                });
                            }
                        });
                    });
                }),
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Import_Existing_Key), () -> {
                    Executor.executeOnMainThread(() -> {
                        CanaryCoreViewManager.kViews().showPGPImportWithCompletion(() -> {
                            CCPGPKeyRing key = CanaryCorePGPManager.kPGP().keyForMailbox(this.enterpriseEmail, 1);
                            if (key != null) {
                                Executor.executeOnMainThread(() -> {
                                    this.promptToUploadKey(key);
                                });
                            }
                        });
                    });
                }),
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Later), () -> {
                })
        });

        Executor.executeOnMainThread(() -> {
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(
                    CCLocalizationManager.STR(LocalStrings.Key_Not_Found),
                    CCLocalizationManager.STR(LocalStrings.Canary_cannot_find_any_encryption_key_for) + " " +
                            enterpriseEmail + " " + CCLocalizationManager.STR(LocalStrings.Would_you_like_to_create_a_new_key_or_import_an_existing_key_You_can_also_also_do_this_later_but_you_will_not_be_able_to_use_encryption_till_you_do),
                    actions
            );
        });
    }

    /**
     * Shown when remote public keys exist but none of them matches a local secret key, while a
     * different local key exists for the enterprise email. The message lists the unmatched remote
     * keys and the local key ID.
     */
    void promptToFixKey(CCPGPKeyRing validKey, HashSet<CCPGPKeyRing> unknownKeys) {
        ArrayList<CCAlertAction> actions = CCNullSafety.newList(new CCAlertAction[]{
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Import_Secret_Key), () -> {
                    CanaryCoreViewManager.kViews().showPGPImportWithCompletion(() -> {

                    });
                }),
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Later), () -> {
                })
        });

        StringBuilder keysStr = new StringBuilder();
        keysStr.append(CCLocalizationManager.STR(LocalStrings.Canary_has_found_public_keys));

        for (CCPGPKeyRing key : unknownKeys) {
            String keyStr = key.getSpacedKeyID() + " " + CCLocalizationManager.STR(LocalStrings.on) + " " + key.getKeySourceName() + "\n";
            keysStr.append(keyStr);
        }

        keysStr.append("\n")
                .append(CCLocalizationManager.STR(LocalStrings.This_does_not_match_your_secret_key) + " ")
                .append(validKey.getSpacedKeyID()).append(" ")
                .append(CCLocalizationManager.STR(LocalStrings.that_you_have_imported_to_Canary_You_should_fix_this_mismatch_as_soon_as_possible_else_you_may_experience_encryption_errors));

        Executor.executeOnMainThread(() -> {
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(
                    CCLocalizationManager.STR(LocalStrings.Public_Key_Found),
                    keysStr.toString(),
                    actions
            );
        });
    }

    /**
     * Shown when only some remote keys match local secret keys. A key whose source name equals
     * Unknown is printed with that name and no line break. Any other key is labelled Enterprise
     * Key Server, followed by a newline.
     */
    void promptToFixMultiKeyMismatch(Set<CCPGPKeyRing> unknownKeys, Set<CCPGPKeyRing> keys) {
        StringBuilder keysStr = new StringBuilder();
        keysStr.append(CCLocalizationManager.STR(LocalStrings.Canary_has_found_public_key_s_that_match_secret_keys_that_you_have_imported_to_Canary));

        for (CCPGPKeyRing key : keys) {
            keysStr.append(key.getSpacedKeyID() + " On " + (key.getKeySourceName().equals("Unknown") ? key.getKeySourceName() : "Enterprise Key Server\n"));
        }

        keysStr.append("\n");
        keysStr.append(CCLocalizationManager.STR(LocalStrings.However_Canary_also_found_the_following_public_key_s_which_do_not_match_your_secret_key));

        for (CCPGPKeyRing key : unknownKeys) {
            keysStr.append(key.getSpacedKeyID() + " On " + (key.getKeySourceName().equals("Unknown") ? key.getKeySourceName() : "Enterprise Key Server\n"));
        }

        keysStr.append("\n").append(CCLocalizationManager.STR(LocalStrings.You_should_fix_this_mismatch_as_soon_as_possible_else_you_may_experience_encryption_errors));

        ArrayList<CCAlertAction> actions = CCNullSafety.newList(new CCAlertAction[]{
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Import_Secret_Key), () -> {
                    Executor.executeOnMainThread(() -> {
                        CanaryCoreViewManager.kViews().showPGPImportWithCompletion(() -> {

                        });
                    });
                }),
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Later), () -> {
                })
        });

        Executor.executeOnMainThread(() -> {
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(
                    CCLocalizationManager.STR(LocalStrings.Key_Mismatch),
                    keysStr.toString(),
                    actions
            );
        });
    }

    /**
     * Shown when public keys exist remotely but neither they nor the enterprise email have a local
     * secret key. It offers to import the secret key that belongs to the given key ID.
     */
    void promptToImportPGPKey(String keyID, String keySource) {
        ArrayList<CCAlertAction> actions = CCNullSafety.newList(new CCAlertAction[]{
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Import_Secret_Key), () -> {
                    Executor.executeOnMainThread(() -> {
                        CanaryCoreViewManager.kViews().showPGPImportWithCompletion(() -> {
                        });
                    });
                }),
                CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Later), () -> {
                })
        });

        Executor.executeOnMainThread(() -> {
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(
                    CCLocalizationManager.STR(LocalStrings.Public_Key_Found),
                    CCLocalizationManager.STR(LocalStrings.Canary_has_found_key) + " " + keyID + " " + CCLocalizationManager.STR(LocalStrings._for) + " " +
                            enterpriseEmail + " " + CCLocalizationManager.STR(LocalStrings.on) + " " + keySource +
                            CCLocalizationManager.STR(LocalStrings.Would_you_like_to_import_the_associated_secret_key_now_You_can_also_do_this_later_but_you_will_not_be_able_to_decrypt_or_sign_emails_till_you_do),
                    actions
            );
        });
    }

    /**
     * The action list has a fixed order: upload to the enterprise as an unapproved key first, then
     * one action for each configured key server, then Later.
     */
    void promptToUploadKey(CCPGPKeyRing key) {
        ArrayList<CCAlertAction> actions = CCNullSafety.newList(new CCAlertAction[]{});
        actions.add(CCAlertAction.actionWithTitle("Enterprise Key Server", () -> {
            uploadUnapprovedKey(key, () -> {

            });
        }));

        for (CCEnterpriseKeyServer server : this.keyServers()) {
            actions.add(CCAlertAction.actionWithTitle(server.name(), () -> {
                CanaryCorePGPManager.kPGP().uploadKey(key, server.url(), server.name(), () -> {

                });
            }));
        }

        actions.add(CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Later), () -> {

        }));

        Executor.executeOnMainThread(() -> {
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(LocalStrings.Upload_Public_Key),
                    CCLocalizationManager.STR(LocalStrings.You_have_added_secret_key) + key.getSpacedKeyID() + " " +
                            CCLocalizationManager.STR(LocalStrings._for) + " "
                            + enterpriseEmail + CCLocalizationManager.STR(LocalStrings.Canary_can_upload_the_associated_public_key_so_your_contacts_can_send_you_encrypted_emails_Choose_preferred_keyserver_to_upload_your_public_key_to),
                    actions
            );
        });
    }

    /**
     * Approved enterprise public keys keyed by keyId(), loaded from the realm on first use and
     * kept up to date by syncPublicKeys and savePublicKeys.
     */
    public ConcurrentHashMap<String, CCEnterprisePublicKey> publicKeyMap() {
        if (this.publicKeyMap != null) {
            return this.publicKeyMap;
        }
        this.publicKeyMap = new ConcurrentHashMap();
        ArrayList<?> keys = CCRealm.kRealm().enterpriseObjectsForClass(CCEnterprisePublicKey.class.getName());
        for (CCEnterprisePublicKey key : (ArrayList<CCEnterprisePublicKey>) keys) {
            this.publicKeyMap.put(key.keyId(), key);
        }
        return publicKeyMap;
    }

    /**
     * Wraps the block in an operation, adds it to the queue and tries to run the next one. The
     * block must end by calling completeOp(), as the syncHelper variants do, or the queue stays
     * blocked.
     */
    public void queueOp(Runnable block) {
        CCEnterpriseOperation op = new CCEnterpriseOperation(block);
        ops.add(op);
        synchronize();

    }

    /**
     * Routes a server modseq field name to the matching sync call through modseqMap(). Unknown
     * fields are ignored.
     */
    public void queueOpForModseq(String modseq) {
        String key = (String) CanaryCoreEnterpriseManager.modseqMap().get(modseq);
        if (CCNullSafety.nullSafeEquals(key, "master_keys")) {
            this.syncMasterKeys();
        } else if (CCNullSafety.nullSafeEquals(key, "key_servers")) {
            this.syncKeyServers();
        } else if (CCNullSafety.nullSafeEquals(key, "approved")) {
            this.syncPublicKeys();
        } else if (CCNullSafety.nullSafeEquals(key, "configs")) {
            this.syncConfigs();
        } else if (CCNullSafety.nullSafeEquals(key, "prefs")) {
            this.syncPrefs();
        }
    }

    public void resume() {
        this.queue.executeAsync(this::connect);
    }

    /**
     * Every key ring must carry its CCEnterprisePublicKey in context, as findPublicKeys sets it.
     * The keys are cached, persisted and imported into the PGP manager, and the count of rings
     * passed in is returned.
     */
    public int savePublicKeys(ArrayList<CCPGPKeyRing> keys) {
        ArrayList<CCEnterprisePublicKey> pubKeys = new ArrayList<>();
        for (CCPGPKeyRing keyRing : keys) {
            CCEnterprisePublicKey pubKey = keyRing.context;
            pubKeys.add(pubKey);
            this.publicKeyMap().put(pubKey.keyId(), pubKey);
        }
        CCRealm.kRealm().saveEnterpriseObjects(pubKeys);
        CanaryCorePGPManager.kPGP().importKeys(keys);
        return keys.size();
    }

    /**
     * A null or empty plan removes the stored key instead of storing an empty value.
     */
    public void setActivePlan(String plan) {
        if (CCNullSafety.nullOrEmpty(plan)) {
            CanaryCorePreferencesManager.kPreferences().removeKey(kEnterpriseActivePlanKey);
        } else {
            CanaryCorePreferencesManager.kPreferences().setString(kEnterpriseActivePlanKey, plan);
        }
    }

    /**
     * changed is computed before the new value is written. Only a real transition triggers the
     * receipt check and the update notification, but a true value always starts a modseq sync, a
     * connect and the link fetch, even when it was already true.
     */
    public void setIsAuthenticated(boolean isAuthenticated) {
        boolean changed = isAuthenticated != this.isAuthenticated();
        CanaryCorePreferencesManager.kPreferences().setBool(kEnterpriseAuthenticatedKey, isAuthenticated);

        if (changed) {
            Executor.executeOnMainThread(() -> CCPurchaseManager.kPurchase().checkReceipt());
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationEnterpriseUpdated, null);
        }

        if (isAuthenticated) {
            this.syncModseqs();
            this.connect();
            this.fetchSharedInboxUrl();
        }
    }

    private boolean isMailPaneLoaded = false;

    public void setMailPaneLoaded(boolean isMailPaneLoaded) {
        this.isMailPaneLoaded = isMailPaneLoaded;
    }

    /**
     * A null value deletes the key, so clearing credentials leaves no stored empty string.
     */
    public void setSecureString(String key, String primitive) {
        if (primitive != null) {
            CanaryCoreUserDefaults.kDefaults().setString(key, primitive);
        } else {
            CanaryCoreUserDefaults.kDefaults().removeObject(key);
        }
    }

    /**
     * Returns false when unauthenticated, when the preference has no enterprise key, or when no
     * synced preference exists for it. Otherwise it returns that preference's enforce flag.
     */
    public boolean shouldEnforcePreference(String pref) {
        String prefKey = CCEnterprisePreference.getKeyForPref(pref);
        if (!(this.isAuthenticated()) || prefKey == null || this.prefs().isNull(prefKey))
            return false;

        CCEnterprisePreference ePref = (CCEnterprisePreference) CCNullSafety.getObjectFromJSON(prefs(), prefKey);
        return ePref.enforce();
    }

    /**
     * A category needs syncing when the server's value differs from the client's. A value that is
     * missing on the client counts as different.
     */
    public boolean shouldUpdate(String key) {
        return !CCNullSafety.nullSafeEquals(serverModseqs.get(key), getClientModseqs().get(key));
    }

    /**
     * Uses the organisation name when the server supplied one, and a generic activation message
     * otherwise.
     */
    void showEnterpriseVersionActivated() {
        Executor.executeOnMainThread(() -> {
            if (this.enterpriseName != null) {
                CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(LocalStrings.License_Activated), CCLocalizationManager.STR(LocalStrings.You_have_joined) +
                        " " + this.enterpriseName, () -> {
                });
                return;
            }
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(LocalStrings.License_Activated), CCLocalizationManager.STR(LocalStrings.You_can_now_start_using_Canary), () -> {
            });
        });
    }

    /**
     * Authenticated takes precedence over authenticating, so the status reads Connected even while
     * a re-validation is in flight.
     */
    public String status() {
        if (this.isAuthenticated()) {
            return CCLocalizationManager.STR(LocalStrings.Connected);
        }
        if (isAuthenticating) {
            return CCLocalizationManager.STR(LocalStrings.Connecting);
        }
        return CCLocalizationManager.STR(LocalStrings.Unauthorized);
    }

    /**
     * The server's configs modseq is read before the request and recorded only after a successful
     * save. A failed sync leaves the client value behind, so the next modseq comparison retries
     * it.
     */
    public void syncConfigs() {

        CCLog.d("[Enterprise]", "Syncing Configs");

        int modseq = (int) serverModseqs.get(kModseqConfigs);
        this.syncHelper("configs", (error, data) -> {
            if (error != null) return;

            // The response is an object whose values are config records. Its keys are used only to
            // iterate.
            JSONObject getConfigs = new JSONObject(data);
            ArrayList<CCEnterpriseConfig> newConfigs = new ArrayList<>();
            Iterator<String> iterator = getConfigs.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                JSONObject latestConfigResp = CCNullSafety.getJSONObject(getConfigs, key);
                newConfigs.add(new CCEnterpriseConfig(latestConfigResp));
            }

            Collections.sort(newConfigs, (a, b) -> {
                return a.compare(b);
            });

            // Replaces every stored config instead of merging, so configs missing from the
            // response are deleted.
            CCRealm.kRealm().removeEnterpriseObjects(CCEnterpriseConfig.class.getName());
            CCRealm.kRealm().saveEnterpriseObjects(newConfigs);
            this.configs = newConfigs;
            this.updateClientModseq(kModseqConfigs, modseq);
        });
    }

    /**
     * Devices have no modseq and are synced only when this method is called. The stored list is
     * replaced only on status 200 and only when the sorted result differs from the cached list,
     * which avoids a needless notification.
     */
    public void syncDevices() {

        CCLog.d("[Enterprise]", "Syncing Devices");

        this.syncHelper("devices", (error, data) -> {
            if (error != null) return;
            JSONObject getDevices = new JSONObject(data);
            ArrayList<CCEnterpriseDevice> newDevices = new ArrayList<>();

            if (CCNullSafety.getJSONInt(getDevices, "status") == 200) {
                JSONArray jsonDevices = CCNullSafety.getJSONArray(getDevices, "devices");

                for (int i = 0; i < jsonDevices.length(); i++) {
                    JSONObject latestDeviceResp = (JSONObject) jsonDevices.get(i);
                    newDevices.add(new CCEnterpriseDevice(latestDeviceResp));
                }

                Collections.sort(newDevices, CCEnterpriseDevice::compare);

                if (newDevices.equals(this.devices)) return;
                CCRealm.kRealm().removeEnterpriseObjects(CCEnterpriseDevice.class.getName());
                CCRealm.kRealm().saveEnterpriseObjects(newDevices);
                this.devices = newDevices;
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationEnterpriseUpdated, null);
            }
        });
    }

    /**
     * Convenience overload with no extra parameters.
     */
    public void syncHelper(String op, JsonCompletionBlock completion) {
        this.syncHelper(op, new JSONObject(), completion);
    }

    /**
     * Queues a request to the sync endpoint. Its body holds op, every non-null params value and
     * the credentials. The completion receives the raw result, and completeOp() then releases the
     * queue. A JSONException while building the body is passed to the completion as the error.
     */
    public void syncHelper(String op, JSONObject params, JsonCompletionBlock completion) {
        this.queueOp(() -> {
            JSONObject payload = new JSONObject();
            try {
                payload.put("op", op);

                JSONObject updatedParams = this.authorize(payload, params);

                CanaryCoreNetworkManager.kNetwork().post("https://api.mailapp.example/client/sync", updatedParams, (error, res) -> {
                    completion.call(error, res);
                    this.completeOp();
                });
            } catch (JSONException e) {
                e.printStackTrace();
                completion.call(e, null);
                this.completeOp();
            }
        });
    }

    /**
     * Same queueing and release as the op-based overload, but the request is posted to the given
     * path under the base URL, without an op field.
     */
    public void syncHelper(JSONObject params, String path, JsonCompletionBlock completion) {
        this.queueOp(() -> {
            String route = kEnterpriseBaseUrl + path;
            JSONObject payload = new JSONObject();
            try {
                payload = authorize(payload, params);
                CanaryCoreNetworkManager.kNetwork().post(route, payload, (error, res) -> {
                    completion.call(error, res);
                    this.completeOp();
                });
            } catch (JSONException e) {
                e.printStackTrace();
                completion.call(e, null);
                this.completeOp();
            }
        });
    }

    /**
     * The response is an object of key-server records. Priorities are assigned the same way as in
     * keyServers(): the last server after sorting gets 1. For example, four servers receive 4, 3,
     * 2, 1 in list order.
     */
    public void syncKeyServers() {
        CCLog.d("[Enterprise]", " Syncing Key Servers");
        int modseq = (int) serverModseqs.get(kModseqServer);
        this.syncHelper("key_servers", (error, data) -> {
            if (error != null) return;

            JSONObject getServers = new JSONObject(data);

            ArrayList<CCEnterpriseKeyServer> newServers = new ArrayList<>();
            Iterator<String> iterator = getServers.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                JSONObject serverObject = CCNullSafety.getJSONObject(getServers, key);
                newServers.add(new CCEnterpriseKeyServer(serverObject));
            }

            Collections.sort(newServers, CCEnterpriseKeyServer::compare);

            int priority = 1;
            for (int i = newServers.size() - 1; i >= 0; i--) {
                newServers.get(i).priority = priority;
                priority++;
            }
            CCRealm.kRealm().removeEnterpriseObjects(CCEnterpriseKeyServer.class.getName());
            CCRealm.kRealm().saveEnterpriseObjects(newServers);
            this.keyServers = newServers;
            this.updateClientModseq(kModseqServer, modseq);
        });
    }

    /**
     * The response is an array of master-key records that replaces the stored set. The PGP manager
     * then reloads master keys, and listeners are told that PGP keys changed.
     */
    public void syncMasterKeys() {
        CCLog.d("[Enterprise]", " Syncing Master Keys");
        int modseq = (int) serverModseqs.get(kModseqMaster);

        this.syncHelper("master_keys", (error, data) -> {
            if (error != null) return;

            JSONArray results = new JSONArray(data);
            ArrayList<CCEnterpriseMasterKey> newKeys = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {

                JSONObject getKey = results.getJSONObject(i);
                CCEnterpriseMasterKey masterKey = new CCEnterpriseMasterKey(getKey);
                newKeys.add(masterKey);
            }

            CCRealm.kRealm().removeEnterpriseObjects(CCEnterpriseMasterKey.class.getName());
            CCRealm.kRealm().saveEnterpriseObjects(newKeys);
            this.masterKeys = newKeys;
            this.updateClientModseq(kModseqMaster, modseq);
            CanaryCorePGPManager.kPGP().updateMasterKeys();
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPGPKeysUpdated, null);
        });

    }

    /**
     * Does nothing while authenticating or unauthenticated, or while another modseq request holds
     * the lock. A successful response becomes serverModseqs and queues a sync for each out-of-date
     * category.
     */
    public void syncModseqs() {

        if (isAuthenticating || !this.isAuthenticated()) {
            return;
        }
        if (!syncModseqLock.acquireLock()) return;

        CCLog.d("[Enterprise]", "Syncing Modseqs");

        this.syncHelper("modseqs", (error, data) -> {
            if (data != null && error == null) {
                this.updateModseqs(new JSONObject(data));
            }
            // A true result from releaseLock starts another modseq round straight away.
            if (syncModseqLock.releaseLock()) {
                this.syncModseqs();
            }
        });
    }

    /**
     * Rebuilds the cached prefs from the response. oldPrefsDict is captured through prefs() before
     * the cache is replaced, so each new preference can be compared with its previous version.
     * apply() runs only for preferences that are new or whose prefModseq changed. For example, a
     * preference at prefModseq 3 arriving again at 3 is stored but not reapplied.
     */
    public void syncPrefs() {

        CCLog.d("[Enterprise]", " Syncing Prefs");
        int modseq = (int) serverModseqs.get(kModseqPrefs);
        this.syncHelper("prefs", (error, data) -> {
            if (error != null)
                return;
            JSONObject prefs_dict = new JSONObject(data);

            try {
                JSONObject oldPrefsDict = this.prefs();
                this.prefs = new JSONObject();

                ArrayList<CCEnterprisePreference> prefArray = new ArrayList<>();

                Iterator<String> iterator = prefs_dict.keys();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    JSONObject val = CCNullSafety.getJSONObject(prefs_dict, key);

                    CCEnterprisePreference obj = new CCEnterprisePreference(val);
                    prefArray.add(obj);
                    CCNullSafety.putInJSONObject(this.prefs, obj.key(), obj);

                    CCEnterprisePreference oldPrefObj = (CCEnterprisePreference) CCNullSafety.getObjectFromJSON(oldPrefsDict, key);
                    if (oldPrefObj == null || !(oldPrefObj.prefModseq() == obj.prefModseq())) {
                        obj.apply();
                    }
                }

                CCRealm.kRealm().saveEnterpriseObjects(prefArray);
                this.updateClientModseq(kModseqPrefs, modseq);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Sends a map of each known key ID to its md5. The server answers with one entry per key and
     * an op of same, deleted or modified. Deleted keys are dropped from the cache and the realm,
     * and purged from the PGP manager by upper-cased ID. Modified keys are cached, saved and their
     * rings imported. The approved modseq advances only on status 200.
     */
    public void syncPublicKeys() {
        CCLog.d("[Enterprise]", " Syncing approved keys");
        int modseq = (int) serverModseqs.get(kModseqApproved);
        ConcurrentHashMap keyMap = new ConcurrentHashMap();
        this.publicKeyMap().forEach((k, v) -> {
            CCEnterprisePublicKey pk = v;
            CCNullSafety.putMap(keyMap, k, pk.md5());
        });

        JSONObject b = new JSONObject();
        try {
            b.put("key_map", new JSONObject(keyMap));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.syncHelper("sync_keys", b, (error, data) -> {

            if (error != null) return;
            JSONObject getKeys = new JSONObject(data);
            if (CCNullSafety.getJSONInt(getKeys, "status") == 200) {
                JSONObject resJson = new JSONObject(data);
                resJson.remove("status");

                ArrayList<CCEnterprisePublicKey> savedPublicKeys = new ArrayList<>();
                ArrayList<String> deletedPublicKeys = new ArrayList<>();
                ArrayList<CCPGPKeyRing> importedKeys = new ArrayList<>();
                ArrayList<String> deletedPublicKeyIDs = new ArrayList<>();

                Iterator<String> iterator = getKeys.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject pkEvent = CCNullSafety.getJSONObject(resJson, key);
                    String symbol = CCNullSafety.getJSONString(pkEvent, "op");

                    // Entries with no op or an op of same need no local change. Ops other than
                    // deleted and modified are ignored.
                    if (symbol == null || symbol.equals("same")) continue;
                    if (symbol.equals("deleted")) {
                        CCEnterprisePublicKey pubKey = (CCEnterprisePublicKey) this.publicKeyMap().get(key);
                        deletedPublicKeys.add(pubKey.pk());
                        deletedPublicKeyIDs.add(pubKey.keyId().toUpperCase());
                        this.publicKeyMap().remove(pubKey.keyId());
                        CCLog.d("[Enterprise]", " Deleting Key: " + pubKey.keyId());
                    } else if (symbol.equals("modified")) {
                        CCEnterprisePublicKey pubKey = new CCEnterprisePublicKey(pkEvent);
                        savedPublicKeys.add(pubKey);
                        this.publicKeyMap().put(pubKey.keyId(), pubKey);
                        ArrayList<CCPGPKeyRing> imports = pubKey.imports();
                        if (imports.size() > 0) importedKeys.addAll(imports);
                        CCLog.d("[Enterprise]", " Updating Key: " + pubKey.keyId());
                    }
                }

                CCRealm.kRealm().saveEnterpriseObjects(savedPublicKeys);
                // Stored keys are removed by their pk() value, not by key ID.
                CCRealm.kRealm().removeEnterpriseObjects(CCEnterprisePublicKey.class.getName(), deletedPublicKeys);

                CanaryCorePGPManager.kPGP().importKeys(importedKeys);
                CanaryCorePGPManager.kPGP().purgeKeysForIds(deletedPublicKeyIDs);

                this.updateClientModseq(kModseqApproved, modseq);
            }

        });
    }

    /**
     * Runs at most one operation at a time, and only while authenticated and not authenticating.
     * An operation is removed from the list only once it starts, so operations queued while
     * unauthenticated wait until a later completeOp or queueOp call.
     */
    public void synchronize() {
        synchronized (this) {
            if (this.isSynchronizing || this.ops.size() == 0 || isAuthenticating || !this.isAuthenticated()) {
                return;
            }
            this.isSynchronizing = true;
        }
        // Runs outside the lock. The flag already set inside the lock keeps a concurrent call from
        // starting a second operation.
        ops.remove(ops.size() - 1).runOperation();
    }

    /**
     * Timer callback that triggers a modseq sync each time the accumulated dt reaches 300 (5 *
     * 60), then resets the total. With a dt of 1 per tick, that is every 300 ticks.
     */
    @Override
    public void update(double dt) {
        this.accumDt += dt;
        if (this.accumDt < 5 * 60) return;
        this.accumDt = 0;
        this.syncModseqs();
    }

    /**
     * Stores the applied modseq and writes the whole map back to preferences, so the applied state
     * survives restarts.
     */
    public void updateClientModseq(String key, long modseq) {
        ConcurrentHashMap clientModseqs = this.getClientModseqs();
        clientModseqs.put(key, modseq);
        CanaryCorePreferencesManager.kPreferences().setObject(kEnterpriseModseqKey, clientModseqs);
    }

    /**
     * Replaces the server modseq map, then queues a sync for each key whose value differs from the
     * client's. Keys that are not in modseqMap fall through queueOpForModseq without effect.
     */
    public void updateModseqs(ConcurrentHashMap data) {
        this.serverModseqs = data;
        data.forEach((key, val) -> {
            String k = (String) key;
            if (shouldUpdate(k)) {
                this.queueOpForModseq(k);
            }
        });
    }

    /**
     * Converts the JSON object into a map and drops null values before comparing.
     */
    public void updateModseqs(JSONObject data) {
        ConcurrentHashMap map = new ConcurrentHashMap<>();
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object val = CCNullSafety.getObjectFromJSON(data, key);
            if (val != null) {
                map.put(key, val);
            }
        }
        this.updateModseqs(map);
    }

    /**
     * The parameters come in the order licence, then email. Identical credentials return early and
     * nothing is reset. Otherwise the old licence is deactivated while its credentials are still
     * set, the new values are stored and the applied modseqs are cleared, so every category syncs
     * again. The validated-key flag is also cleared, the manager is marked unauthenticated, and
     * authentication restarts with the activation alert armed.
     */
    public void updateWithEmail(String license, String email) {
        synchronized (this) {
            if (CCNullSafety.nullSafeEquals(this.enterpriseEmail, email) && CCNullSafety.nullSafeEquals(this.enterpriseLicense, license)) {
                return;
            }

            this.deactivate();
            this.enterpriseEmail = email;
            this.enterpriseLicense = license;
            this.getClientModseqs().clear();

            this.setSecureString(kEnterpriseEmailKey, enterpriseEmail);
            this.setSecureString(kEnterpriseLicenseKey, enterpriseLicense);
            this.getClientModseqs().clear();

            CanaryCorePreferencesManager.kPreferences().removeKey(kEnterpriseValidatedPublicKey);
            this.setIsAuthenticated(false);
            this.activePlan = null;
            this.shouldShowEnterpriseActivatedAlert = true;
            this.authenticate();
        }
    }

    /**
     * Uploads the key to the enterprise as unapproved. The primary email is the key's first user
     * ID, or else the first mailbox the PGP manager links to the key ID, or else null. The key ID
     * is sent as lowercase hex, so an ID of 255 becomes ff.
     */
    void uploadUnapprovedKey(CCPGPKeyRing key, CCPGPCompletionBlock completion) {
        String armored = key.getPublicArmored();
        Object[] emails = CanaryCorePGPManager.kPGP().mailboxesForKeyID(key.getKeyId()).toArray();
        ArrayList<String> userIDs = key.userIDs();

        String primaryEmail = null;
        if (userIDs.size() > 0) {
            primaryEmail = userIDs.get(0);
        } else if (emails.length > 0) {
            primaryEmail = (String) emails[0];
        }

        ArrayList userEmails = CCNullSafety.newList(emails);
        String keyID = Long.toHexString(key.getKeyId()).toLowerCase();
        Date expirationDate = key.expirationDate();

        long expiration = 0;
        if (expirationDate != null) {
            // The expiry is the millisecond timestamp multiplied by 1000. For example, 1,500 ms is
            // sent as 1,500,000. With no expiration date it stays 0.
            expiration = expirationDate.getTime() * 1000;
        }

        JSONObject payload = new JSONObject();
        payload.put("armored", armored);
        payload.put("primary_email", primaryEmail);
        payload.put("emails", new JSONArray(userEmails));
        payload.put("expiry", expiration);
        payload.put("id", keyID);

        JSONObject params = new JSONObject().put("public_key", payload);
        this.syncHelper(params, "/keys/unapproved/save", (error, data) -> {
            CCLog.d("Response: ", data);
            JSONObject result = new JSONObject(data);
            // Success needs status 200 and no other field in the response. Anything else is logged
            // with the server's error text.
            if (CCNullSafety.getJSONInt(result, "status") == 200 && result.length() == 1) {
                Executor.executeOnMainThread(() -> {
                    CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Success), key.getSpacedKeyID() + " " +
                            CCLocalizationManager.STR(LocalStrings.was_uploaded_to_the) + "  Enterprise Key Server");
                });
            } else {
                CCLog.d("[Unapproved Key Upload]", CCNullSafety.getJSONString(result, "error"));
            }
            completion.call();
        });
    }

    /**
     * Clears the validated flag and forces a run, which also reports success when every key
     * matches.
     */
    public void validatePGPKey() {
        CanaryCorePreferencesManager.kPreferences().removeKey(kEnterpriseValidatedPublicKey);
        this.validatePGPKeyIfNeeded(true);
    }

    public void validatePGPKeyIfNeeded() {
        this.validatePGPKeyIfNeeded(false);
    }

    /**
     * Runs only when the enterprise email has an account, the key has not already been validated,
     * the mail pane is loaded, the licence is authenticated and idle, and no validation is
     * running. Key-updated notifications are posted before and after the fetch.
     */
    void validatePGPKeyIfNeeded(boolean forced) {
        if (CanaryCoreAccountsManager.kAccounts().accountForUsername(enterpriseEmail) == null) return;
        synchronized (this) {
            if (CanaryCorePreferencesManager.kPreferences().boolForKey(kEnterpriseValidatedPublicKey)) return;
            if (!isMailPaneLoaded) return;
            if (isAuthenticating || !this.isAuthenticated()) return;
            if (this.isValidating) return;
            this.isValidating = true;
        }

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationEnterpriseKeyUpdated, null);

        CanaryCorePGPManager.kPGP().fetchKeysForTerm(this.enterpriseEmail, (email, progress) -> {
            // no op
        }, (email, error, keys) -> {
            if (error == null) {
                this.validateWithKeys(keys, forced);
                // The validated flag is set only after a fetch without errors, so a failed fetch
                // is retried on the next call. isValidating is cleared either way.
                CanaryCorePreferencesManager.kPreferences().setBool(kEnterpriseValidatedPublicKey, true);
            }
            synchronized (this) {
                this.isValidating = false;
            }
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationEnterpriseKeyUpdated, null);
        });
    }

    /**
     * Compares the non-revoked remote public keys for the enterprise email with local secret keys.
     * No remote keys leads to an upload or create prompt. A full match prompts only when forced.
     * No matches lead to a fix or import prompt. A partial match reports the mismatch. For
     * example, three remote keys with two local secrets give foundKeys 2 and unknownKeys 1, which
     * reaches the final branch.
     */
    void validateWithKeys(ArrayList<CCPGPKeyRing> remoteKeys, boolean forced) {
        ArrayList<CCPGPKeyRing> keys = this.cleanKeys(remoteKeys);
        CCPGPKeyRing existingKey = CanaryCorePGPManager.kPGP().keyForMailbox(this.enterpriseEmail, 1);
        if (keys.size() == 0) {
            if (existingKey != null) {
                this.promptToUploadKey(existingKey);
            } else {
                this.promptToCreatePGPKey();
            }
            return;
        }

        HashSet<CCPGPKeyRing> foundKeys = new HashSet<>();
        HashSet<CCPGPKeyRing> unknownKeys = new HashSet<>();
        for (CCPGPKeyRing key : keys) {
            CCPGPKeyRing secTK = CanaryCorePGPManager.kPGP().keyForIdentifier(key.getKeyId(), 1);
            if (secTK != null) {
                foundKeys.add(secTK);
            } else {
                unknownKeys.add(key);
            }
        }

        if (foundKeys.size() == keys.size()) {
            if (forced) this.promptKeysAreOk(foundKeys);
            return;
        }

        if (foundKeys.size() == 0) {
            if (existingKey != null) {
                this.promptToFixKey(existingKey, unknownKeys);
            } else {
                // Because keys is sorted by cleanKeys, the import prompt names the first key in
                // that order.
                CCPGPKeyRing unknownKey = keys.get(0);
                this.promptToImportPGPKey(unknownKey.getSpacedKeyID(), unknownKey.getKeySourceName());
            }
            return;
        }

        this.promptToFixMultiKeyMismatch(unknownKeys, foundKeys);
    }

    /**
     * Refreshes server state and reopens the socket; both calls return early when authentication
     * is not in place.
     */
    public void wake() {
        this.syncModseqs();
        this.connect();
    }

}
