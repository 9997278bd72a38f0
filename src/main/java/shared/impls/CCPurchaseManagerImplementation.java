/*
 * Keeps track of what the user has bought. Abstract store hooks, supplied by a subclass, are
 * combined with replies from a payments server that is posted to as the chosen purchase account.
 * Every server call goes through post, which resolves the account, has withPaymentsAuth add the
 * user and payments key, and passes on a reply only when its status field is 200.
 * serverPurchaseWithCompletion turns a reply into purchase flags, a subscription expiry, the
 * device list and store events, and the accessors combine those flags into plan answers such as
 * getPlanString. The account lives in tempUsername until a successful purchases fetch saves it to
 * preferences, and signOut clears both along with the flags and devices.
 */
package shared.impls;

import classes.CCAtomicCounter;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreReferralManager;
import managers.CanaryCoreRemoteConfigManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;
import objects.CCPurchaseDevice;
import objects.CCSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.CCLinkSession;
import shared.CCLog;
import shared.blocks.CCDeregisterDeviceBlock;
import shared.blocks.CCPaymentsAuthInformationJsonBlock;
import shared.blocks.SavePurchasesBlock;
import shared.blocks.ServerPurchaseBlock;

/**
 * Purchases and the purchase account. The store (billing, prices, offers) is the platform's; this
 * class keeps what was bought, on this store or on another platform, as the payments server
 * reports it for the purchase account, together with that account's devices. Nothing counts as
 * bought until the store or the server says so, and a trial is only the one the referral server
 * granted.
 */
public abstract class CCPurchaseManagerImplementation {
    /**
     * Prefixes log lines and the error messages built by post and withPaymentsAuth.
     */
    protected static final String TAG = "[Purchase]";
    /**
     * User-defaults key for the first app open, in seconds; a stored zero means it has not been
     * recorded yet.
     */
    private static final String kAppOpenedDateKey = "purchaseAppOpenedDate";
    /**
     * User-defaults key for the last "appInstanceID|identifiers" string the server accepted, which
     * lets syncAppInstanceIDIfNeeded skip repeat posts.
     */
    private static final String kAppInstanceIDKey = "purchaseSyncedAppInstanceID";
    /**
     * User-defaults key under which setServerPurchase persists the latest subscription expiry.
     */
    private static final String kExpiryKey = "expiryTimeSubscription";

    /**
     * The two all-platform purchase methods set this to false before they delegate to the store
     * handlers.
     */
    public volatile boolean isGrowthTabSelected;
    /**
     * The payments server holds a purchase record for the purchase account.
     */
    public volatile boolean hasPurchaseRecord;

    protected boolean mHasPurchased;
    /**
     * Only setServerPurchase writes these flags here, and it only ever sets them to true. Nothing
     * in this class sets them back to false. As setServerPurchase maps them, the V2-suffixed
     * bundle flags hold version-1 bundles and the unsuffixed bundle flags hold version-2 bundles.
     */
    protected boolean mHasPurchasedSubscription;
    protected boolean mHasPurchasedOneTime;
    protected boolean mHasPurchasedSubscriptionBundle;
    protected boolean mHasPurchasedOneTimeBundle;
    protected boolean mHasPurchasedSubscriptionBundleV2;
    protected boolean mHasPurchasedOneTimeBundleV2;
    protected boolean mHasPurchasedSubscriptionV2;
    protected boolean mHasPurchasedOneTimeV2;
    protected boolean mHasPurchasedGrowthYearlySingle;
    protected boolean mHasPurchasedGrowthYearlyBundle;
    protected boolean mHasPurchasedGrowthLifetimeSingle;
    protected boolean mHasPurchasedGrowthLifetimeBundle;
    protected boolean mHasPurchasedProPlusYearlyBundle;
    protected boolean mHasPurchasedProPlusLifetimeBundle;

    /**
     * Expiry of the subscription, in milliseconds since the epoch.
     */
    protected long expiry;
    protected volatile boolean isConnected;
    protected boolean isSynchronizing;
    protected int retryCount;
    protected CCAtomicCounter purchaseCallback;

    /**
     * Guards against two purchase flows at once. tryPurchasing is the atomic check-and-set, while
     * setIsPurchasing writes without any check.
     */
    private volatile boolean isPurchasing;
    /**
     * Reset to false whenever a new account is chosen or the account signs out.
     */
    private volatile boolean isAlreadyFetchedFromServer;
    /**
     * Mirrors device_limit_reached from the latest purchases reply. While it is true, that reply
     * sets no purchase flags.
     */
    private volatile boolean shownDeviceLimitPopup;
    /**
     * Logical OR of is_trial over every unexpired purchase seen so far; only signOut clears it.
     */
    private volatile boolean inStoreTrialPeriod;
    /**
     * The account chosen in this session or found by searchPurchaseAccount. username() prefers it
     * over the saved preference.
     */
    private volatile String tempUsername;
    /**
     * Guarded by its own monitor. setDevices rebuilds it in place, and devices() hands out copies.
     */
    private final ArrayList<CCPurchaseDevice> devices = new ArrayList<>();

    // ------------------------------------------------------------------------
    // The store's part
    // ------------------------------------------------------------------------

    public abstract boolean canUseSubscriptionOnlyFeatures();

    protected abstract boolean checkIfLocalPurchaseAvailable();

    public abstract void checkReceipt();

    public abstract void checkReceipt(boolean includeLocal);

    /**
     * Called by signOut before this class clears its own purchase fields.
     */
    public abstract void clearPurchases();

    public abstract String effectivePricepermonth();

    public abstract void fetchPurchases();

    public abstract boolean freeForOldUser();

    public abstract int freeTrialDays(String productId);

    public abstract String freeTrialPrice(String productId);

    public abstract String getPurchaseString();

    public abstract String getSubscriptionStringForV1AllPlatform();

    public abstract void handleLifeTimePurchase();

    public abstract void handleLifeTimePurchase(String productId);

    public abstract void handleSubscriptionPurchase();

    public abstract void handleSubscriptionPurchase(String productId);

    public abstract void handleSubscriptionPurchase(String productId, boolean useFreeTrial);

    public abstract boolean hasPurchaseSubscription();

    public abstract boolean hasPurchased();

    public abstract boolean isEligibleForFreeTrial(String productId);

    public abstract String lifeTimePrice();

    public abstract String lifeTimePrice(String productId);

    public abstract String lifetimePriceOnly(String productId);

    public abstract String localizedGetProPrice();

    public abstract String localizedPrice();

    /**
     * storeEvent calls this for each "charge" event. The amount is in micros of the given currency
     * code.
     */
    protected abstract void onStoreSubscriptionCharge(String platform, String productId, String transactionId, long amountMicros, String currencyCode);

    /**
     * storeEvent calls this for each "trial_converted" event.
     */
    protected abstract void onStoreTrialConverted(String platform, String productId);

    public abstract void openUrl(String url);

    public abstract void openUrlInBrowser(String url);

    public abstract void prewarm();

    public abstract boolean recentPurchasedSubcription();

    /**
     * Invoked after a purchases reply that sets needs_app_instance_id, whether or not the device
     * limit was reached.
     */
    protected abstract void resyncAppInstanceID();

    public abstract boolean shouldShowGetPro();

    public abstract boolean shouldShowSubscription();

    /**
     * Invoked from serverPurchaseWithCompletion when the server reports the device limit reached.
     */
    public abstract void showGetProDevicesScreen();

    public abstract boolean showOnlyAllPlatformPlan();

    public abstract void showSubscriptionWarningForActivePurchase();

    public abstract String subscriptionPrice(String productId);

    protected abstract void syncLocalPurchase();

    /**
     * Runs on every internetConnected call.
     */
    protected abstract void synchronize();

    public abstract String yearlyPrice();

    public abstract String yearlyPriceOnly(String productId);

    // ------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------

    public boolean getIsPurchasing() {
        return isPurchasing;
    }

    public void setIsPurchasing(boolean purchasing) {
        isPurchasing = purchasing;
    }

    /**
     * Marks a purchase as started; false when one is already running.
     */
    protected synchronized boolean tryPurchasing() {
        // The method is synchronized, so two threads can't both see false and both start. The flag
        // stays true until setIsPurchasing(false) is called.
        if (isPurchasing) {
            return false;
        }
        isPurchasing = true;
        return true;
    }

    public boolean getIsAlreadyFetchedFromServer() {
        return isAlreadyFetchedFromServer;
    }

    public void setIsAlreadyFetchedFromServer(boolean fetched) {
        isAlreadyFetchedFromServer = fetched;
    }

    public boolean getShownDeviceLimitPopup() {
        return shownDeviceLimitPopup;
    }

    public ArrayList<CCPurchaseDevice> devices() {
        // Copies under the same lock setDevices holds, so a caller iterating the result never
        // races a rebuild.
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }

    public void internetConnected() {
        synchronize();
    }

    public void internetDisconnected() {
        isConnected = false;
    }

    // ------------------------------------------------------------------------
    // What was bought
    // ------------------------------------------------------------------------

    public boolean hasPurchasedOneTime() { return mHasPurchasedOneTime; }
    public boolean hasPurchasedOneTimeV2() { return mHasPurchasedOneTimeV2; }
    public boolean hasPurchasedOneTimeBundle() { return mHasPurchasedOneTimeBundle; }
    public boolean hasPurchasedOneTimeBundleV2() { return mHasPurchasedOneTimeBundleV2; }
    public boolean hasPurchasedSubscriptionV2() { return mHasPurchasedSubscriptionV2; }
    public boolean hasPurchaseSubscriptionBundle() { return mHasPurchasedSubscriptionBundle; }
    public boolean hasPurchaseSubscriptionBundleV2() { return mHasPurchasedSubscriptionBundleV2; }
    public boolean hasPurchasedGrowthYearlySingle() { return mHasPurchasedGrowthYearlySingle; }
    public boolean hasPurchasedGrowthYearlyBundle() { return mHasPurchasedGrowthYearlyBundle; }
    public boolean hasPurchasedGrowthLifetimeSingle() { return mHasPurchasedGrowthLifetimeSingle; }
    public boolean hasPurchasedGrowthLifetimeBundle() { return mHasPurchasedGrowthLifetimeBundle; }
    public boolean hasPurchasedProPlusYearlyBundle() { return mHasPurchasedProPlusYearlyBundle; }
    public boolean hasPurchasedProPlusLifetimeBundle() { return mHasPurchasedProPlusLifetimeBundle; }

    /**
     * The first-generation Pro products.
     */
    public boolean didPurchaseV1Product() {
        // Includes the two V2-suffixed bundle flags because setServerPurchase stores version-1
        // bundles there. For example, a version-1 all-platform lifetime purchase sets
        // mHasPurchasedOneTimeBundleV2 and counts here.
        return mHasPurchasedSubscription || mHasPurchasedOneTime || mHasPurchasedOneTimeBundleV2 || mHasPurchasedSubscriptionBundleV2;
    }

    /**
     * The second-generation Pro products.
     */
    public boolean didPurchaseV2Product() {
        // The unsuffixed bundle flags belong to this generation, since setServerPurchase stores
        // version-2 bundles in them.
        return mHasPurchasedSubscriptionV2 || mHasPurchasedOneTimeV2 || mHasPurchasedSubscriptionBundle || mHasPurchasedOneTimeBundle;
    }

    public boolean didPurchaseV2() {
        return didPurchaseV2Product();
    }

    public boolean didPurchaseProPlan() {
        return didPurchaseV1Product() || didPurchaseV2Product();
    }

    public boolean didPurchaseProPlus() {
        return mHasPurchasedProPlusYearlyBundle || mHasPurchasedProPlusLifetimeBundle;
    }

    public boolean didPurchaseGrowth() {
        return mHasPurchasedGrowthYearlySingle || mHasPurchasedGrowthYearlyBundle || mHasPurchasedGrowthLifetimeSingle || mHasPurchasedGrowthLifetimeBundle;
    }

    public boolean didPurchaseLifeTime() {
        // Lifetime is taken across all seven one-time flags. Pro+ has only a bundle variant, so it
        // adds a single flag here.
        return mHasPurchasedOneTime || mHasPurchasedOneTimeV2 || mHasPurchasedOneTimeBundle || mHasPurchasedOneTimeBundleV2
                || mHasPurchasedGrowthLifetimeSingle || mHasPurchasedGrowthLifetimeBundle || mHasPurchasedProPlusLifetimeBundle;
    }

    public boolean didPurchaseSubscription() {
        return mHasPurchasedSubscription || mHasPurchasedSubscriptionV2 || mHasPurchasedSubscriptionBundle || mHasPurchasedSubscriptionBundleV2
                || mHasPurchasedGrowthYearlySingle || mHasPurchasedGrowthYearlyBundle || mHasPurchasedProPlusYearlyBundle;
    }

    public String getPlanString() {
        // Checks run in priority order Pro+, then Pro, then Growth. An account with Growth yearly
        // and a Pro lifetime gets "Pro"; with no flags set the result is an empty string.
        if (didPurchaseProPlus()) return "Pro+";
        if (didPurchaseProPlan()) return "Pro";
        if (didPurchaseGrowth()) return "Growth";
        return "";
    }

    /**
     * Buys the all-platforms lifetime plan: the plan on the non-Growth tab.
     */
    public void handleAllPlatformLifeTimePurchase() {
        // The flag is cleared before delegating so the store handler runs with the non-Growth tab
        // selected.
        isGrowthTabSelected = false;
        handleLifeTimePurchase();
    }

    /**
     * Buys the all-platforms yearly plan: the plan on the non-Growth tab.
     */
    public void handleAllPlatformSubscriptionPurchase() {
        isGrowthTabSelected = false;
        handleSubscriptionPurchase();
    }

    public boolean isInStoreTrialPeriod() {
        return inStoreTrialPeriod;
    }

    // ------------------------------------------------------------------------
    // Pricing switches (remote config)
    // ------------------------------------------------------------------------

    public boolean useCrossPlatformPricing() {
        return CanaryCoreRemoteConfigManager.kRemotes().getBool(CanaryCoreRemoteConfigManagerImplementation.kConfigKeyUseCrossPlatformPurchase);
    }

    public boolean useV2Pricing() {
        return CanaryCoreRemoteConfigManager.kRemotes().getBool(CanaryCoreRemoteConfigManagerImplementation.kConfigKeyV2PricingForAll);
    }

    public boolean useV3Pricing() {
        return CanaryCoreRemoteConfigManager.kRemotes().getBool(CanaryCoreRemoteConfigManagerImplementation.kConfigKeyUseV3Pricing);
    }

    // ------------------------------------------------------------------------
    // Trial: only the one granted for referrals
    // ------------------------------------------------------------------------

    /**
     * Records the first time the app was opened, which the referral server is told.
     */
    protected void updateTrialDate() {
        // Writes only while the stored value is zero, so the first open is kept. Milliseconds are
        // divided down to seconds: 1,700,000,000,123 ms is stored as 1,700,000,000.
        if (CanaryCoreUserDefaults.kDefaults().getLong(kAppOpenedDateKey) == 0) {
            CanaryCoreUserDefaults.kDefaults().setLong(kAppOpenedDateKey, System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Seconds since the epoch of the first app open.
     */
    public long appOpenedDate() {
        return CanaryCoreUserDefaults.kDefaults().getLong(kAppOpenedDateKey);
    }

    public Date trialExpirationDate() {
        return CanaryCoreReferralManager.kRefer().getRewardTrialExpiryDate();
    }

    public boolean isTrialValid() {
        // The comparison is strict, so an expiry exactly equal to now already counts as expired.
        return trialExpirationDate().getTime() > System.currentTimeMillis();
    }

    public boolean isTrialExpired() {
        return !isTrialValid();
    }

    public int trialRemainingDays() {
        long left = trialExpirationDate().getTime() - System.currentTimeMillis();
        // toDays truncates the remainder. With 47 hours left the result is 1. With 23 hours left
        // it is 0 even though isTrialValid is still true.
        return left > 0 ? (int) TimeUnit.MILLISECONDS.toDays(left) : 0;
    }

    public String trialString() {
        return CanaryCoreUtilitiesManager.kUtils().dateDifference(trialExpirationDate());
    }

    // ------------------------------------------------------------------------
    // Purchase account
    // ------------------------------------------------------------------------

    /**
     * The account purchases belong to: the one just chosen, else the saved one; null if none.
     */
    public String username() {
        String username = tempUsername;
        // Empty strings count as absent at both steps. If tempUsername is "" and the saved account
        // is "", the result is null rather than "".
        if (CCNullSafety.nullOrEmpty(username)) {
            username = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_PURCHASE_ACCOUNT);
        }
        return CCNullSafety.nullOrEmpty(username) ? null : username;
    }

    /**
     * Chooses the account for purchases; it is saved once the payments server has answered for
     * it. Signing in to payments then fetches its purchases.
     */
    public void setTempUsername(String username) {
        // Only the in-memory choice changes here. Preferences get the account only after a
        // successful purchases reply in serverPurchaseWithCompletion.
        tempUsername = username;
        isAlreadyFetchedFromServer = false;
        CCLinkSession session = CanaryCoreLinkManager.kLinks().getSession(username);
        // With no link session for the account, no payments sign-in is started, but listeners are
        // still notified below.
        if (session != null) {
            session.getLinkSessionImpl().authenticateForPayments();
        }
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, null);
    }

    public void signOut() {
        tempUsername = null;
        // Stores an empty string rather than removing the key; username() treats the empty string
        // as no account.
        CanaryCorePreferencesManager.kPreferences().setString(CanaryCorePreferencesManager.KEY_PREFS_PURCHASE_ACCOUNT, "");
        CanaryCoreLinkManager.kLinks().removePaymentsListener();
        clearPurchases();
        hasPurchaseRecord = false;
        shownDeviceLimitPopup = false;
        inStoreTrialPeriod = false;
        isAlreadyFetchedFromServer = false;
        // Cleared under the list's own lock so a concurrent devices() copy never sees it half
        // cleared.
        synchronized (devices) {
            devices.clear();
        }
        // Runs after every purchase field is cleared, so the store check starts from an empty
        // purchase state.
        checkReceipt();
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, null);
    }

    /**
     * The purchase account's user and payments key, exactly those two, for services that paid
     * plans include; null on a free plan or without a payments sign-in.
     */
    public void authInfo(CCPaymentsAuthInformationJsonBlock block) {
        // A free plan answers null at once without contacting the server.
        if (!hasPurchased()) {
            block.call(null);
            return;
        }
        // The fresh request ends up holding exactly user and auth_key. Any error is dropped, and
        // the block simply gets the null auth.
        withPaymentsAuth(new JSONObject(), (auth, error) -> block.call(auth));
    }

    /**
     * Makes sure there is a purchase account and asks the server whether it has a purchase
     * record and a licence. With no account chosen, the first signed-in account that has a
     * record is taken, unless the user signed this device out.
     */
    protected void ensurePurchaseAccountWithCompletion(CCPurchaseSearchCompletionBlock block) {
        if (username() != null) {
            // With an account already chosen, the reply's has_record and has_lifetime go straight
            // to the block.
            post("/record", new JSONObject(), (json, error) -> block.call(CCNullSafety.getJSONBool(json, "has_record"), CCNullSafety.getJSONBool(json, "has_lifetime")));
            return;
        }
        // When the disable-search preference is true, no record is reported and no account is
        // asked.
        if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_DISABLE_PURCHASE_SEARCH)) {
            block.call(false, false);
            return;
        }
        ArrayList<String> candidates = new ArrayList<>();
        // Candidates are the enabled accounts whose link session exists and is authenticated, in
        // the order the accounts manager lists them.
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            CCLinkSession link = CanaryCoreLinkManager.kLinks().getSession(session.username());
            if (link != null && link.isAuthenticated()) candidates.add(session.username());
        }
        searchPurchaseAccount(candidates, block);
    }

    private void searchPurchaseAccount(ArrayList<String> candidates, CCPurchaseSearchCompletionBlock block) {
        // Each call removes the head of the list, so the recursion ends once the list is empty.
        // Every candidate that was asked and had no record is dropped by then.
        if (candidates.isEmpty()) {
            block.call(false, false);
            return;
        }
        String candidate = candidates.remove(0);
        // Posts as the candidate explicitly, since the candidate is not yet the purchase account.
        // For candidates [a, b, c], where a has no record and b has one, tempUsername becomes b
        // and c is never asked.
        post(candidate, "/record", new JSONObject(), (json, error) -> {
            if (!CCNullSafety.getJSONBool(json, "has_record")) {
                searchPurchaseAccount(candidates, block);
                return;
            }
            // The match is kept only in memory; it is saved once a purchases fetch succeeds.
            tempUsername = candidate;
            block.call(true, CCNullSafety.getJSONBool(json, "has_lifetime"));
        });
    }

    /**
     * The licence (email and key) held for the purchase account, or nulls.
     */
    protected void searchLicenseWithCompletion(CCEnterpriseSearchLicenseCompletionBlock block) {
        post("/license", new JSONObject(), (json, error) -> {
            String email = CCNullSafety.getJSONString(json, "email");
            String license = CCNullSafety.getJSONString(json, "license");
            // Empty strings from the reply become null, so the block sees either a value or null
            // for each part.
            block.call(email.isEmpty() ? null : email, license.isEmpty() ? null : license);
        });
    }

    /**
     * Stores this device's store receipts with the purchase account; the block runs either way.
     */
    protected void savePurchasesIfNeeded(JSONArray receipts, SavePurchasesBlock block) {
        // Returns immediately when there is nothing to send or no account. The block also runs
        // after a JSON failure or a server error, so a caller can't tell success from failure.
        if (receipts == null || receipts.length() == 0 || username() == null) {
            block.call();
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("receipts", receipts);
            request.put("device", CCPurchaseDevice.currentDevice());
        } catch (JSONException e) {
            block.call();
            return;
        }
        post("/save", request, (json, error) -> block.call());
    }

    /**
     * Fetches from the payments server what the purchase account bought on any platform and its
     * devices, and sets what was bought from it; the block gets (purchases, error, has a bundle).
     * A device over the account's device limit gets nothing.
     */
    public void serverPurchaseWithCompletion(ServerPurchaseBlock block) {
        JSONObject request = new JSONObject();
        try {
            // The current device goes with the request; the reply says whether the account's
            // device limit is reached.
            request.put("device", CCPurchaseDevice.currentDevice());
        } catch (JSONException e) {
            block.call(null, e, false);
            return;
        }
        post("/purchases", request, (json, error) -> {
            if (error != null) {
                block.call(null, error, false);
                return;
            }
            String user = username();
            // Saving here is what makes a chosen tempUsername persist across launches.
            if (user != null) {
                CanaryCorePreferencesManager.kPreferences().setString(CanaryCorePreferencesManager.KEY_PREFS_PURCHASE_ACCOUNT, user);
            }
            // Set on any successful reply, even one with an empty purchases array.
            hasPurchaseRecord = true;
            setDevices(CCNullSafety.getJSONArray(json, "devices"));
            shownDeviceLimitPopup = CCNullSafety.getJSONBool(json, "device_limit_reached");
            JSONArray purchases = CCNullSafety.getJSONArray(json, "purchases");
            boolean hasBundle = false;
            // At the limit, no flags are set and no events are handled, yet the purchases array is
            // still passed to the block, with hasBundle left false.
            if (shownDeviceLimitPopup) {
                showGetProDevicesScreen();
            } else {
                for (int i = 0; i < purchases.length(); i++) {
                    JSONObject purchase = CCNullSafety.getJSONObjectFromArray(purchases, i);
                    // Accumulates with OR: of three purchases, if only the second covers all
                    // platforms, hasBundle ends true. Flags are only added, so a purchase missing
                    // from a later reply leaves its earlier flag set.
                    hasBundle |= setServerPurchase(purchase);
                    JSONArray events = CCNullSafety.getJSONArray(purchase, "events");
                    for (int j = 0; j < events.length(); j++) {
                        storeEvent(CCNullSafety.getJSONObjectFromArray(events, j));
                    }
                }
            }
            // Checked after the purchase loop whatever the device-limit outcome.
            if (CCNullSafety.getJSONBool(json, "needs_app_instance_id")) {
                resyncAppInstanceID();
            }
            block.call(purchases, null, hasBundle);
        });
    }

    private void setDevices(JSONArray list) {
        // Rebuilt under the list's lock. Null entries are skipped and the rest are sorted with the
        // device comparator.
        synchronized (devices) {
            devices.clear();
            for (int i = 0; i < list.length(); i++) {
                JSONObject device = CCNullSafety.getJSONObjectFromArray(list, i);
                if (device != null) devices.add(new CCPurchaseDevice(device));
            }
            devices.sort(CCPurchaseDevice.comparator());
        }
        // Posted after the lock is released, so listeners that call devices() won't block on it.
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationUpdateDeviceList, null);
    }

    /**
     * Sets the flag for one purchase the server reports: its plan ("pro_plus", "growth" or "pro"
     * and its generation "version"), whether it is lifetime and whether it covers all platforms.
     * An expired subscription sets nothing. True for an all-platform purchase.
     */
    private boolean setServerPurchase(JSONObject purchase) {
        // A null entry changes nothing and does not count as a bundle.
        if (purchase == null) return false;
        boolean lifetime = CCNullSafety.getJSONBool(purchase, "lifetime");
        long expiresAt = CCNullSafety.getJSONLong(purchase, "expiry");
        // Expiry is compared in milliseconds. A lifetime purchase ignores expiry, while a
        // subscription expiring at or before now sets no flag.
        if (!lifetime && expiresAt <= System.currentTimeMillis()) return false;
        boolean bundle = CCNullSafety.getJSONBool(purchase, "all_platforms");
        String plan = CCNullSafety.getJSONString(purchase, "plan");
        // A missing version defaults to 2, so an unversioned purchase counts as second-generation.
        boolean v1 = CCNullSafety.getJSONInt(purchase, "version", 2) == 1;
        // Pro+ ignores the bundle and version fields. Any plan other than "pro_plus" or "growth",
        // including an empty one, is treated as Pro. For example, plan "pro", version 1, lifetime
        // and all_platforms sets mHasPurchasedOneTimeBundleV2.
        if (plan.equals("pro_plus")) {
            if (lifetime) mHasPurchasedProPlusLifetimeBundle = true; else mHasPurchasedProPlusYearlyBundle = true;
        } else if (plan.equals("growth")) {
            if (lifetime) {
                if (bundle) mHasPurchasedGrowthLifetimeBundle = true; else mHasPurchasedGrowthLifetimeSingle = true;
            } else {
                if (bundle) mHasPurchasedGrowthYearlyBundle = true; else mHasPurchasedGrowthYearlySingle = true;
            }
        } else if (lifetime) {
            if (bundle) { if (v1) mHasPurchasedOneTimeBundleV2 = true; else mHasPurchasedOneTimeBundle = true; }
            else { if (v1) mHasPurchasedOneTime = true; else mHasPurchasedOneTimeV2 = true; }
        } else {
            if (bundle) { if (v1) mHasPurchasedSubscriptionBundleV2 = true; else mHasPurchasedSubscriptionBundle = true; }
            else { if (v1) mHasPurchasedSubscription = true; else mHasPurchasedSubscriptionV2 = true; }
        }
        if (!lifetime) {
            // Math.max keeps the latest expiry across several subscriptions: expiries of 1,000 and
            // 3,000 leave 3,000. The value is persisted after each subscription.
            expiry = Math.max(expiry, expiresAt);
            CanaryCoreUserDefaults.kDefaults().setLong(kExpiryKey, expiry);
        }
        inStoreTrialPeriod |= CCNullSafety.getJSONBool(purchase, "is_trial");
        // Overwritten for each unexpired purchase, so the last one in the reply array wins.
        CanaryCorePreferencesManager.kPreferences().setString(CanaryCorePreferencesManager.KEY_PREFS_PURCHASE_IDENTIFIER, CCNullSafety.getJSONString(purchase, "identifier"));
        return bundle;
    }

    /**
     * A store event the server saw for a purchase: a renewal charge or a trial that became paid.
     */
    private void storeEvent(JSONObject event) {
        String type = CCNullSafety.getJSONString(event, "type");
        String platform = CCNullSafety.getJSONString(event, "platform");
        String productId = CCNullSafety.getJSONString(event, "product_id");
        // Event types other than these two are ignored.
        if (type.equals("charge")) {
            onStoreSubscriptionCharge(platform, productId, CCNullSafety.getJSONString(event, "transaction_id"),
                    CCNullSafety.getJSONLong(event, "amount_micros"), CCNullSafety.getJSONString(event, "currency"));
        } else if (type.equals("trial_converted")) {
            onStoreTrialConverted(platform, productId);
        }
    }

    /**
     * Removes one of the purchase account's devices.
     */
    public void deregisterDevice(String deviceId, CCDeregisterDeviceBlock block) {
        JSONObject request = new JSONObject();
        try {
            request.put("device_id", deviceId);
        } catch (JSONException e) {
            block.call();
            return;
        }
        // The block runs on success and failure alike and gets no result. The device list is not
        // refreshed here.
        post("/deregister", request, (json, error) -> block.call());
    }

    public void showManageSubscriptionScreen() {
        String user = username();
        // The account name is URL-encoded into the query. With no account, the bare manage URL
        // opens.
        openUrlInBrowser(CCLinkSessionImplementation.kPaymentUrl + "/manage" + (user != null ? "?user=" + CanaryCoreNetworkManager.urlEncodeUTF8(user) : ""));
    }

    /**
     * The analytics app instance id may be sent only while the user allows analytics.
     */
    public static String appInstanceIDToSend(boolean useAnalytics, String appInstanceID) {
        // Static and pure: with analytics off the id is replaced by null, which
        // syncAppInstanceIDIfNeeded then treats as nothing to send.
        return useAnalytics ? appInstanceID : null;
    }

    /**
     * Tells the payments server this install's app instance id with the store receipts, once per
     * id.
     */
    protected void syncAppInstanceIDIfNeeded(String appInstanceID, String installID, JSONArray receipts, ArrayList<String> identifiers) {
        if (appInstanceID == null || username() == null) return;
        // The dedupe key joins the id and the identifiers, so a new identifier forces a resend
        // even when the id is unchanged. Id "abc" with identifiers p1 and p2 gives "abc|p1,p2".
        String synced = appInstanceID + "|" + String.join(",", identifiers);
        if (synced.equals(CanaryCoreUserDefaults.kDefaults().getString(kAppInstanceIDKey))) return;
        JSONObject request = new JSONObject();
        try {
            request.put("app_instance_id", appInstanceID);
            request.put("install_id", installID);
            request.put("receipts", receipts);
        } catch (JSONException e) {
            return;
        }
        post("/app_instance", request, (json, error) -> {
            // Saved only when the server accepted the post, so a failed post is retried on the
            // next call.
            if (error == null) CanaryCoreUserDefaults.kDefaults().setString(kAppInstanceIDKey, synced);
        });
    }

    // ------------------------------------------------------------------------
    // Payments server
    // ------------------------------------------------------------------------

    private void post(String path, JSONObject request, BiConsumer<JSONObject, Exception> block) {
        String user = username();
        // Without an account, the block gets an error and no network request is made.
        if (user == null) {
            block.accept(null, new Exception(TAG + " no purchase account"));
            return;
        }
        post(user, path, request, block);
    }

    /**
     * Posts to the payments server as the given account; the block gets the reply when its status
     * is 200, else an error.
     */
    private void post(String user, String path, JSONObject request, BiConsumer<JSONObject, Exception> block) {
        // Takes the user explicitly so searchPurchaseAccount can post as a candidate before it
        // becomes the purchase account.
        withPaymentsAuth(user, request, (auth, error) -> {
            if (auth == null) {
                block.accept(null, error);
                return;
            }
            // The request object the caller passed, now carrying user and auth_key, is sent as the
            // body.
            CanaryCoreNetworkManager.kNetwork().post(CCLinkSessionImplementation.kPaymentsURL + path, auth, (e, response) -> {
                JSONObject json = CCNullSafety.newJSONObject(response);
                // Success means no transport error and a status field of 200 inside the JSON body.
                // Either failure is logged with the account and path, then reported as an error.
                if (e != null || CCNullSafety.getJSONInt(json, "status") != 200) {
                    CCLog.d(TAG, "[" + user + "] " + path + " failed: " + (e != null ? e.getMessage() : response));
                    block.accept(null, e != null ? e : new Exception(TAG + " " + response));
                    return;
                }
                block.accept(json, null);
            });
        });
    }

    private void withPaymentsAuth(JSONObject request, BiConsumer<JSONObject, Exception> block) {
        String user = username();
        if (user == null) {
            block.accept(null, new Exception(TAG + " no purchase account"));
            return;
        }
        withPaymentsAuth(user, request, block);
    }

    /**
     * Adds "user" and "auth_key" (the account's payments key) to the request.
     */
    private void withPaymentsAuth(String user, JSONObject request, BiConsumer<JSONObject, Exception> block) {
        CCLinkSession session = CanaryCoreLinkManager.kLinks().getSession(user);
        // Without a link session for the account, no payments key can be fetched.
        if (session == null) {
            block.accept(null, new Exception(TAG + " no payments session"));
            return;
        }
        // The key arrives asynchronously, and a null or empty key counts as not signed in to
        // payments.
        session.getLinkSessionImpl().getPaymentsAuthKey(key -> {
            if (CCNullSafety.nullOrEmpty(key)) {
                block.accept(null, new Exception(TAG + " no payments sign-in"));
                return;
            }
            try {
                // Both fields are put into the caller's own request object, so that object leaves
                // this method already changed.
                request.put("user", user);
                request.put("auth_key", key);
            } catch (JSONException e) {
                block.accept(null, e);
                return;
            }
            block.accept(request, null);
        });
    }
}
