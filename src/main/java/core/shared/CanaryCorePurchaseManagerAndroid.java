/*
 * Wraps the Google Play Billing client so the app can load store products, read and acknowledge
 * the user's purchases, launch purchase flows, and turn the results into the purchase flags and
 * feature access tier kept by the parent purchase manager. Any work that needs the billing client
 * is wrapped in a block and added to ops. synchronize runs the queued blocks only after
 * connectIfNeeded reports a working connection, and it retries later for transient response codes.
 * Product details fill a subscription cache and a one-time cache, which the price, trial and
 * offer-token helpers read. Purchase results pass through one listener, which refills the
 * purchases map and then ends the purchasing state with checkReceipt, which recomputes the
 * unlocked tier. Server sync, revenue analytics and a pending trial-conversion event hang off
 * those same steps.
 */
package core.shared;

import android.os.Bundle;
import android.util.Log;

import async.DelayedExecutor;
import async.Executor;

import classes.CCAtomicCounter;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.managers.PurchaseConnectCompletionBlock;

import io.dallelin.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRemoteConfigManager;
import managers.CanaryCoreUserDefaults;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.impls.CCAnalyticsManagerImplementation;
import shared.impls.CCPurchaseManagerImplementation;

/**
 * Inherited state used throughout, including isConnected, isSynchronizing, retryCount, expiry,
 * purchaseCallback, hasPurchaseRecord, isGrowthTabSelected and the mHasPurchased flags, lives in
 * CCPurchaseManagerImplementation; this class only sets and reads it.
 */
public class CanaryCorePurchaseManagerAndroid extends CCPurchaseManagerImplementation {

    // ---------------------------------------------------------
    // MARK: - Types
    // ---------------------------------------------------------

    @FunctionalInterface
    interface CCBillingClientOpBlock {
        /**
         * Receives the shared billingClient when synchronize runs the queued block, which happens
         * only after a connection attempt returned OK.
         */
        void call(BillingClient billingClient);
    }
    /**
     * onStoreTrialConverted stores a product id under this key until yearly pricing for that id
     * has loaded; an empty string means nothing is pending.
     */
    private static final String KEY_PREFS_PENDING_TRIAL_CONVERSION = "com.canary.purchase.trial.conversion.pending";
    /**
     * Set to true once a subscription purchase query returns at least one purchase;
     * recentPurchasedSubcription reads it, and nothing in this class sets it back to false.
     */
    private static final String KEY_PREFS_HAS_SUBSCRIPTION_HISTORY = "hasSubscriptionHistory";
    private static final String kAnalyticsEventTrialConverted = "trial_converted";
    /**
     * Store product ids. Which purchase flag each id sets is decided by
     * setLocalPurchaseIdentifier, and which id a purchase screen buys is decided by getSubId and
     * getLifeTimeId, so go by those mappings rather than by the suffixes in these names.
     */
    public static final String kCanaryPurchaseLifetime = "com.canary.purchase.android.lifetime";
    protected static final String kCanaryPurchaseAllAccess = "com.canary.purchase.all.new";
    public static final String kCanaryPurchaseBundleLifetime = "com.canary.purchase.universal.lifetime";
    public static final String kCanaryPurchaseSubscription = "com.canary.purchase.subscription.android";
    public static final String kCanaryPurchaseBundleSubscription = "com.canary.purchase.universal.sub";
    public static final String kCanaryPurchaseNewSubscription = "com.canary.android.subscription.v2";
    public static final String kCanaryPurchaseNewSubscriptionV2 = "com.canary.android.subscription.year.v2";
    public static final String kCanaryPurchaseNewLifetimeV2 = "com.canary.purchase.android.lifetime.v2";
    public static final String kCanaryPurchaseBundleSubscriptionV2 = "com.canary.purchase.universal.sub.v2";
    public static final String kCanaryPurchaseBundleLifetimeV2 = "com.canary.purchase.universal.lifetime.v2";
    /**
     * ISO 8601 billing periods. They are compared with getBillingPeriod of an offer's last,
     * recurring pricing phase to pick its monthly or yearly plan.
     */
    public static final String kCanaryPurchaseSubscriptionMonthly = "P1M";
    public static final String kCanaryPurchaseSubscriptionYearly = "P1Y";

    // Growth plan products
    public static final String kCanaryPurchaseGrowthYearlyAndroid = "com.canary.android.growth";
    public static final String kCanaryPurchaseGrowthYearlyBundle = "com.canary.android.growth.bundle";
    public static final String kCanaryPurchaseGrowthLifetimeSingle = "com.canary.android.growth.lifetime.single";
    public static final String kCanaryPurchaseGrowthLifetimeBundle = "com.canary.android.growth.lifetime.bundle";

    // Pro Plus plan products
    public static final String kCanaryPurchaseProPlusYearlyBundle   = "com.canary.android.pro.plus";
    public static final String kCanaryPurchaseProPlusLifetimeBundle = "com.canary.android.pro.plus.lifetime.bundle";

    // ---------------------------------------------------------
    // MARK: - Properties / Key Paths
    // ---------------------------------------------------------

    private static final String kReceiptValidationUrl = "https://backend.mailapp.example:9103/verify/android";
    private static final String kReceiptExpiryUrl = "https://subscription.mailapp.example/play/history";

    /**
     * Response codes after which synchronize schedules another attempt 10 seconds later, up to
     * five times. Any other non-OK code makes it give up at once and fall back to checkReceipt.
     */
    private static final ArrayList<Integer> canTryAgainCodes = CCNullSafety.newList(
        new Integer[] {
            -3, // service timeout
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
        }
    );

    /**
     * Billing operations that are waiting for a connection. This is a synchronized list whose lock
     * is the list itself, so an add from queue waits while synchronize holds that lock to run the
     * blocks and clear them.
     */
    private List<CCBillingClientOpBlock> ops;
    /**
     * Guards both reading and clearing of the pending trial-conversion key, so product-fetch
     * callbacks and onStoreTrialConverted that run concurrently cannot log the same conversion
     * twice.
     */
    private final Object trialConversionLock = new Object();

    private boolean autoRenewing;
    /**
     * Set by both purchase launchers. While it is true, a purchase update that carries purchases
     * also runs syncLocalPurchase, whose server completion sets it back to false.
     */
    private boolean checkIfSyncLocalPurchaseNeeded = false;
    /**
     * Price and currency captured when a purchase flow starts, keyed by product id.
     * logGA4PurchaseIfAnalyticsOff removes each entry as it reads it, so one launch is logged at
     * most once.
     */
    private final ConcurrentHashMap<String, CCLaunchedPurchase> launchedPurchases = new ConcurrentHashMap<String, CCLaunchedPurchase>();

    private ConcurrentHashMap<String, ProductDetails> products = new ConcurrentHashMap<>();
    /**
     * Subscription product details keyed by product id. fetchNewSubscriptionProducts fills it, and
     * every subscription price, trial and offer-token helper reads it.
     */
    private ConcurrentHashMap<String, ProductDetails> newSubscriptionProducts = new ConcurrentHashMap<>();
    /**
     * One-time product details keyed by product id, filled by fetchLifetimeProducts and read by
     * the lifetime price helpers and handleLifeTimePurchase.
     */
    private ConcurrentHashMap<String, ProductDetails> lifetimeProducts = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ProductDetails> subscriptionProducts = new ConcurrentHashMap<>();
    /**
     * Purchases from the latest OK purchase update, keyed by purchase token. The listener clears
     * the map on every OK update, so when the in-app and subscription queries both feed it,
     * whichever response arrives second decides what it holds.
     */
    private ConcurrentHashMap<String, Purchase> purchases = new ConcurrentHashMap<>();

    /**
     * Emptied together with purchases on every OK purchase update.
     */
    private Set<String> validatedPurchases;
    /**
     * Shared by launched purchase flows, through the client's listener, and by
     * queryPurchasesAsync, which forwards its results here so both paths update state the same
     * way.
     */
    private PurchasesUpdatedListener purchasesListener;
    private BillingClient billingClient;

    // ---------------------------------------------------------
    // MARK: - Initializers
    // ---------------------------------------------------------

    /**
     * The init method.
     */
    @SuppressWarnings("deprecation")
    public CanaryCorePurchaseManagerAndroid() {
        // The order of these steps matters: the saved expiry is restored first, then the queue,
        // set and listener are created before the client that uses the listener, and prewarm comes
        // last because it queues work that needs both billingClient and ops.
        super();

        expiry = CanaryCoreUserDefaults.kDefaults().getLong("expiryTimeSubscription");
        ops = Collections.synchronizedList(new ArrayList<>());
        validatedPurchases = ConcurrentHashMap.newKeySet();

        // On OK, the maps are refilled from this update. With no purchases the flow ends at once;
        // otherwise a counter whose block ends the flow is created before handlePurchase
        // increments it once per purchase. A cancel ends the purchasing state and rechecks the
        // receipt, while any other code only clears the purchasing flag and keeps the receipt
        // state as it was.
        purchasesListener = (responseCode, purchases) -> {
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The outer class name is needed here because the lambda's own parameter is also
                // called purchases.
                CanaryCorePurchaseManagerAndroid.this.purchases.clear();
                validatedPurchases.clear();
                if (purchases == null || purchases.size() <= 0) {
                    setIsPurchasing(false);
                    checkReceipt();
                    return;
                }
                // The counter has to be replaced before the loop, because handlePurchase
                // increments the purchaseCallback that is current at that moment.
                purchaseCallback = new CCAtomicCounter(() -> {
                    setIsPurchasing(false);
                    checkReceipt();
                });
                for (Purchase purchase : purchases) handlePurchase(purchase);
                // Only the launch methods set this flag, so a plain purchase query does not save
                // to the server from here; for fetches, runAfterBothCalls starts that sync.
                if (checkIfSyncLocalPurchaseNeeded) {
                    syncLocalPurchase();
                }
            } else if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                setIsPurchasing(false);
                checkReceipt();
            } else {
                setIsPurchasing(false);
            }
        };

         // Pending purchases are enabled for one-time products, and every purchase update from the
         // store arrives at purchasesListener.
         billingClient = BillingClient.newBuilder(CanaryCoreContextManager.kApplicationContext())
            .setListener(purchasesListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts().build()
            ).build();

        // prewarm must follow client creation because it queues product and purchase queries
        // against billingClient.
        updateTrialDate();
        prewarm();
    }

    // ---------------------------------------------------------
    // MARK: - Private Class Methods
    // ---------------------------------------------------------

    /**
     * Connects if needed.
     *
     * @param completionBlock the completion block
     */
    private void connectIfNeeded(PurchaseConnectCompletionBlock completionBlock) {
        // When the flag is already true, the block gets OK at once and the service is not
        // contacted. The flag itself is set only by the setup and disconnect callbacks below.
        if (this.isConnected) {
            completionBlock.call(BillingClient.BillingResponseCode.OK);
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                isConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult responseCode) {
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("[Purchase]", "Connected");
                    isConnected = true;
                } else {
                    Log.d("[Purchase]", "Failed to connect");
                    isConnected = false;
                }
                // The raw response code is passed on so that synchronize can decide between
                // retrying and giving up.
                completionBlock.call(responseCode.getResponseCode());
            }
        });
    }

    /**
     * Gets the days for billing period.
     *
     * @param period the period
     */
    private int daysForBillingPeriod(String period) {
        // ISO 8601 duration, e.g. P1Y or P7D
        if (CCNullSafety.nullOrEmpty(period) || !period.startsWith("P")) return 0;
        // Reads an ISO 8601 duration up to its time part and returns whole days. Examples: "P7D"
        // gives 7, "P2W" gives 14, "P1M" gives 30, "P1Y2M" gives 365 + 60 = 425, and "PT12H" gives
        // 0. A null or empty value, or one that does not start with P, also gives 0.
        int accumulatedDays = 0;
        int accumulated = 0;
        for (int i = 1; i < period.length(); i++) {
            char c = period.charAt(i);
            if (Character.isDigit(c)) {
                // Digits build a decimal number until a unit letter consumes it. For "P14D", 1 and
                // then 14 are built, and 'D' adds 14.
                accumulated = accumulated * 10 + Character.getNumericValue(c);
                continue;
            }

            switch(c) {
                // The time part begins, only days are counted
                case 'T':
                    return accumulatedDays;
                case 'D':
                    accumulatedDays += accumulated;
                    break;
                case 'W':
                    accumulatedDays += accumulated * 7;
                    break;
                case 'M':
                    // Months and years are approximated as 30 and 365 days, so a yearly trial
                    // period counts as 365 whatever the calendar.
                    accumulatedDays += accumulated * 30;
                    break;
                case 'Y':
                    accumulatedDays += accumulated * 365;
                    break;
                default:
                    break;
            }
            // Each unit letter uses up the number before it. An unknown letter discards that
            // number without adding anything.
            accumulated = 0;
        }
        return accumulatedDays;
    }

    /**
     * Fetches lifetime products.
     *
     * @param productIdentifier the product identifier
     */
    private void fetchLifetimeProducts(String productIdentifier) {
        // Each query covers a single INAPP product. prewarm calls this once per lifetime id, so
        // each id becomes its own queued operation.
        ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIdentifier)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build();

        queue(billingClient -> {
            Log.d("[Purchase]", "Fetching products");
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult responseCode, QueryProductDetailsResult queryProductDetailsResult) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    // A failed response, or one without a list, is dropped without a retry. That
                    // id stays uncached until a later prewarm finds the whole lifetime cache
                    // empty.
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                        for (ProductDetails product : productDetailsList) {
                            Log.d("[Purchase]", "[" + product.getProductId() + "] Received Sku");
                            CCNullSafety.putMap(lifetimeProducts, product.getProductId(), product);
                        }
                        // Runs once per successful response, so listeners may be told about
                        // updates several times while prewarm's queries come back one by one.
                        notifyProductsUpdated();
                    }
                }
            });
        });
    }

    /**
     * Fetches new subscription products.
     *
     * @param productIdentifier the product identifier
     */
    private void fetchNewSubscriptionProducts(String productIdentifier) {
        // Same as fetchLifetimeProducts, but it queries a SUBS product and caches the result in
        // newSubscriptionProducts.
        ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIdentifier)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build();

        queue(billingClient -> {
            Log.d("[Purchase]", "Fetching products for subscription");
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult responseCode, QueryProductDetailsResult queryProductDetailsResult) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                        for (ProductDetails product : productDetailsList) {
                            Log.d("[Purchase]", "[" + product.getProductId() + "] Received Sku");
                            CCNullSafety.putMap(newSubscriptionProducts, product.getProductId(), product);
                        }
                        notifyProductsUpdated();
                    }
                }
            });
        });
    }

    /**
     * Free trial phase.
     *
     * @param pricingPhases the pricing phases
     */
    private ProductDetails.PricingPhase freeTrialPhase(List<ProductDetails.PricingPhase> pricingPhases) {
        // The last phase is excluded because callers treat it as the recurring base price, so a
        // trial has to be an earlier phase priced at zero micros. For example, [P7D at 0, P1Y at
        // 29990000] returns the P7D phase, while a list with a single phase returns null.
        for (int i = 0; i < pricingPhases.size() - 1; i++) {
            ProductDetails.PricingPhase pricingPhase = pricingPhases.get(i);
            if (pricingPhase.getPriceAmountMicros() == 0) return pricingPhase;
        }
        return null;
    }

    /**
     * Gets the offer token.
     *
     * @param product the product
     * @param termUnit the term unit
     */
    private String getOfferToken(ProductDetails product, String termUnit) {
        return this.getOfferToken(product, termUnit, false);
    }

    /**
     * Gets the offer token.
     *
     * @param product the product
     * @param termUnit the term unit
     * @param useFreeTrial the use free trial
     */
    private String getOfferToken(ProductDetails product, String termUnit, boolean useFreeTrial) {
        // Keeps the token of the last offer whose recurring phase is billed at termUnit and whose
        // trial presence matches useFreeTrial, so a later match overwrites an earlier one. Returns
        // an empty string when the product has no subscription offers or nothing matches; product
        // itself is dereferenced and must not be null.
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = product.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails == null) return "";
        String offerToken = "";
        for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : subscriptionOfferDetails) {
            List<ProductDetails.PricingPhase> pricingPhases = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
            if (pricingPhases.size() == 0) continue;
            if (!pricingPhases.get(pricingPhases.size() - 1).getBillingPeriod().equals(termUnit)) continue;
            boolean hasFreeTrial = freeTrialPhase(pricingPhases) != null;
            if (hasFreeTrial != useFreeTrial) continue;
            offerToken = subscriptionOfferDetail.getOfferToken();
        }
        return offerToken;
    }

    /**
     * Gets the pricing phase.
     *
     * @param termUnit the term unit
     */
    private ProductDetails.PricingPhase getPricingPhase(String termUnit) {
        // The product comes from getSubId, so the result follows the current tab and
        // cross-platform pricing choice.
        return getPricingPhase(this.getSubId(), termUnit);
    }

    /**
     * Gets the pricing phase.
     *
     * @param productIdentifier the product identifier
     * @param termUnit the term unit
     */
    private ProductDetails.PricingPhase getPricingPhase(String productIdentifier, String termUnit) {
        // Reads only the subscription cache and returns the recurring (last) phase of the last
        // offer billed at termUnit. Returns null when the product is not loaded, has no offers, or
        // no offer matches the period.
        ProductDetails product = (ProductDetails) CCNullSafety.getMap(newSubscriptionProducts, productIdentifier);
        if (product == null) return null;
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = product.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails == null) return null;
        ProductDetails.PricingPhase phase = null;
        for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : subscriptionOfferDetails) {
            List<ProductDetails.PricingPhase> pricingPhases = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
            if (pricingPhases.size() == 0) continue;
            ProductDetails.PricingPhase pricingPhase = pricingPhases.get(pricingPhases.size() - 1);
            if (pricingPhase.getBillingPeriod().equals(termUnit)) phase = pricingPhase;
        }
        return phase;
    }

    /**
     * Gets the purchase state.
     *
     * @param purchase the purchase
     */
    private int getPurchaseState(Purchase purchase) {
        return purchase.getPurchaseState();
    }

    /**
     * Handles the purchase.
     *
     * @param purchase the purchase
     */
    private void handlePurchase(Purchase purchase) {
        // Called only from purchasesListener, after that update has created purchaseCallback.
        if (purchase == null) return;
        // Every non-null purchase adds one to the current update's counter.
        purchaseCallback.incrementCounter();
        Log.d("[Purchase]", "[" + purchase.getOrderId() + "] Received Purchased");
        // Stored by token whatever its state, so pending purchases also count for
        // checkIfLocalPurchaseAvailable and are sent by localPurchasesJSON.
        CCNullSafety.putMap(purchases, purchase.getPurchaseToken(), purchase);
        if (getPurchaseState(purchase) == Purchase.PurchaseState.PURCHASED) {
            Log.d("[Purchase]", "[" + purchase.getOrderId() +"] State purchased");
            // Only purchases that are PURCHASED and not yet acknowledged are acknowledged, and the
            // acknowledgement runs as a queued operation once connected. Pending purchases are
            // kept but not acknowledged here.
            if (!purchase.isAcknowledged()) {
                Log.d("[Purchase]", "[" + purchase.getOrderId() +"] Acknowledging");
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
                queue(billingClient -> billingClient.acknowledgePurchase(acknowledgePurchaseParams, (responseCode) -> {
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        CCLog.d("[Purchase]", "[" + purchase.getOrderId() +"] Acknowledged");
                        // Revenue is tracked for the first product id only, and the GA4 log then
                        // uses up the price remembered when the flow was launched.
                        trackFaceBookAdPurchased(purchase.getProducts().get(0));
                        logGA4PurchaseIfAnalyticsOff(purchase);
                    } else {
                        Log.d("[Purchase]", "[" + purchase.getOrderId() +"] Failed to acknowledge");
                    }
                }));
            }
        }
    }

    /**
     * Local purchases json.
     */
    private JSONArray localPurchasesJSON(List<String> strings) {
        // Produces one entry per stored purchase that has products, for example {"identifier":
        // first product id, "transaction_id": purchase token, "platform": "android"}.
        JSONArray jsonArray = new JSONArray();
        for (Purchase purchase : purchases.values()) {
            if (purchase.getProducts().size() <= 0) continue;
            JSONObject jsonObject = new JSONObject();
            CCNullSafety.putInJSONObject(jsonObject,"identifier", purchase.getProducts().get(0));
            CCNullSafety.putInJSONObject(jsonObject,"transaction_id", purchase.getPurchaseToken());
            CCNullSafety.putInJSONObject(jsonObject, "platform", "android");
            jsonArray.put(jsonObject);
            // Tokens are appended in the same order as the array entries, so callers can pair the
            // two lists.
            if (strings != null) strings.add(purchase.getPurchaseToken());
        }
        return jsonArray;
    }

    /**
     * Immutable price in micros plus currency code, recorded at launch and read once when the
     * purchase is acknowledged.
     */
    private static final class CCLaunchedPurchase {
        final long priceMicros;
        final String currency;

        CCLaunchedPurchase(long priceMicros, String currency) {
            this.priceMicros = priceMicros;
            this.currency = currency;
        }
    }

    /**
     * Logs a GA4 purchase for each launched product of the purchase that has a known price.
     */
    private void logGA4PurchaseIfAnalyticsOff(Purchase purchase) {
        // Does nothing unless the analytics implementation is the Android one. Each product of the
        // purchase removes its launched entry, and entries with a zero price, such as a trial
        // offer with a free first phase, are dropped without being logged.
        if (!(CCAnalyticsManager.kAnalytics() instanceof CCAnalyticsManagerAndroid)) return;
        for (String productId : purchase.getProducts()) {
            CCLaunchedPurchase launchedPurchase = launchedPurchases.remove(productId);
            if (launchedPurchase == null || launchedPurchase.priceMicros <= 0) continue;
            ((CCAnalyticsManagerAndroid) CCAnalyticsManager.kAnalytics()).logGA4PurchaseIfAnalyticsOff(
                productId,
                launchedPurchase.priceMicros,
                launchedPurchase.currency,
                purchase.getOrderId()
            );
        }
    }

    /**
     * Replays a trial conversion once subscription pricing is available on this device.
     */
    private void logPendingTrialConversion() {
        // Both entry points go through this lock, so the read, the clearing of the key and the
        // event log happen as one step.
        synchronized (trialConversionLock) {
            logPendingTrialConversionLocked();
        }
    }

    private void logPendingTrialConversionLocked() {
        // Read from persisted defaults, so a conversion recorded before a restart is still logged
        // once pricing loads after it.
        String productId = CanaryCoreUserDefaults.kDefaults().getString(KEY_PREFS_PENDING_TRIAL_CONVERSION);
        if (CCNullSafety.nullOrEmpty(productId)) return;
        ProductDetails.PricingPhase pricingPhase = getPricingPhase(productId, kCanaryPurchaseSubscriptionYearly);
        // If yearly pricing for that product has not loaded yet, the key is left set, and the next
        // notifyProductsUpdated tries again.
        if (pricingPhase == null) return;
        // The key is cleared before logging, so a caller that enters the lock next finds nothing
        // pending.
        CanaryCoreUserDefaults.kDefaults().setString(KEY_PREFS_PENDING_TRIAL_CONVERSION, "");
        Bundle params = new Bundle();
        // Micros become currency units, for example 29990000 becomes 29.99.
        params.putDouble("value", pricingPhase.getPriceAmountMicros() / 1000000.0);
        params.putString("currency", pricingPhase.getPriceCurrencyCode());
        params.putString("product_id", productId);
        FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).logEvent(kAnalyticsEventTrialConverted, params);
        CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Logged " + kAnalyticsEventTrialConverted + ": " + productId + " " + pricingPhase.getPriceAmountMicros() / 1000000.0 + " " + pricingPhase.getPriceCurrencyCode());
    }

    /**
     * Notifies the products updated.
     */
    private void notifyProductsUpdated() {
        // Every product-detail response goes through here, which also gives a pending trial
        // conversion the chance to log now that pricing may exist.
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseProductsUpdated, null);
        logPendingTrialConversion();
    }

    /**
     * Queries the purchases.
     *
     * @param billingClient the billing client
     * @param productType the product type
     * @param purchaseVerificationCallback the purchase verification callback
     */
    private void queryPurchasesAsync(BillingClient billingClient, @BillingClient.ProductType final String productType, CCAtomicCounter purchaseVerificationCallback) {
        // Purchases are only read here, not launched; the results follow the same listener path as
        // a purchase flow.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build(),
            (responseCode, purchases) -> {
                // Only a non-empty subscription result sets the history flag, and nothing here
                // ever clears it.
                if (BillingClient.ProductType.SUBS.equals(productType) && purchases != null && !purchases.isEmpty())
                    CanaryCoreUserDefaults.kDefaults().setBool(KEY_PREFS_HAS_SUBSCRIPTION_HISTORY, true);
                // Forwarding refills the purchases map and may end the purchasing state through
                // the listener's completion path.
                purchasesListener.onPurchasesUpdated(responseCode, purchases);
                // The decrement comes after the listener, so runAfterBothCalls sees the state both
                // responses left behind.
                purchaseVerificationCallback.decrementCounter();
        });
    }

    /**
     * Queue.
     *
     * @param block the block
     */
    private void queue(CCBillingClientOpBlock block) {
        // A block added while another sync is running stops at synchronize's isSynchronizing guard
        // and waits in ops until a later synchronize runs. After a successful connection,
        // synchronize runs every queued block in order and then clears the list.
        ops.add(block);
        synchronize();
    }

    /**
     * Remembers price and currency for analytics/GA4 when purchase completes with a price.
     */
    private void rememberLaunchedPurchase(String productId, long priceMicros, String currency) {
        // Ignores an empty id or currency, and replaces any earlier entry for the same product
        // with the latest launch.
        if (CCNullSafety.nullOrEmpty(productId) || CCNullSafety.nullOrEmpty(currency)) return;
        launchedPurchases.put(productId, new CCLaunchedPurchase(priceMicros, currency));
    }

    /**
     * Uses the launched pricing phase for a subscription offer.
     */
    private void rememberLaunchedSubscription(String productId, ProductDetails product, String offerToken) {
        // Finds the offer chosen for the launch and records the price of its first phase. For a
        // free-trial offer that price is zero, which logGA4PurchaseIfAnalyticsOff then skips.
        if (product == null || product.getSubscriptionOfferDetails() == null || CCNullSafety.nullOrEmpty(offerToken)) return;
        for (ProductDetails.SubscriptionOfferDetails offerDetails : product.getSubscriptionOfferDetails()) {
            if (!offerToken.equals(offerDetails.getOfferToken())) continue;
            List<ProductDetails.PricingPhase> phases = offerDetails.getPricingPhases().getPricingPhaseList();
            if (phases.isEmpty()) return;
            ProductDetails.PricingPhase pricingPhase = phases.get(0);
            rememberLaunchedPurchase(productId, pricingPhase.getPriceAmountMicros(), pricingPhase.getPriceCurrencyCode());
            return;
        }
    }

    /**
     * Executes the code that should be run after both `queryPurchasesAsync` calls have completed.
     */
    private void runAfterBothCalls() {
        // The parent's fetched flag limits this server sync to once; syncLocalPurchase sets the
        // same flag too.
        CCLog.d("[Purchase]", "Both queryPurchasesAsync calls have completed.");

        // Have we already fetched from the server?
        if (getIsAlreadyFetchedFromServer()) return;

        // Set that we have now fetched from the server
        setIsAlreadyFetchedFromServer(true);

        // Sync the purchase with the server
        syncLocalPurchase();
    }

    /**
     * Sets the local purchase identifier.
     *
     * @param identifier the identifier
     */
    private void setLocalPurchaseIdentifier(String identifier) {
        // The first matching id sets its flag and returns, and an unknown id changes nothing. The
        // bundle ids are paired across versions: the bundle lifetime id sets the BundleV2 lifetime
        // flag, and the V2 bundle ids set the flags without V2, so a new id needs the flag its
        // accessors expect.
        if(CCNullSafety.nullOrEmpty(identifier)) return;

        // Subscription
        if (identifier.equals(kCanaryPurchaseSubscription) || identifier.equals(kCanaryPurchaseNewSubscription)) {
            mHasPurchasedSubscription = true;
            return;
        }

        // Lifetime
        if (identifier.equals(kCanaryPurchaseAllAccess) || identifier.equals(kCanaryPurchaseLifetime)) {
            mHasPurchasedOneTime = true;
            return;
        }

        // Lifetime bundle
        if (identifier.equals(kCanaryPurchaseBundleLifetime)) {
            mHasPurchasedOneTimeBundleV2 = true;
            return;
        }

        // Subscription bundle
        if (identifier.equals(kCanaryPurchaseBundleSubscription)) {
            mHasPurchasedSubscriptionBundleV2 = true;
            return;
        }

        // New Subscription V2
        if (identifier.equals(kCanaryPurchaseNewSubscriptionV2)) {
            mHasPurchasedSubscriptionV2 = true;
            return;
        }

        // New Lifetime V2
        if (identifier.equals(kCanaryPurchaseNewLifetimeV2)) {
            mHasPurchasedOneTimeV2 = true;
            return;
        }

        // Subscription Bundle V2
        if (identifier.equals(kCanaryPurchaseBundleSubscriptionV2)) {
            mHasPurchasedSubscriptionBundle = true;
            return;
        }

        // Lifetime Bundle V2
        if (identifier.equals(kCanaryPurchaseBundleLifetimeV2)) {
            mHasPurchasedOneTimeBundle = true;
            return;
        }

        // Growth single-platform yearly
        if (identifier.equals(kCanaryPurchaseGrowthYearlyAndroid)) {
            mHasPurchasedGrowthYearlySingle = true;
            return;
        }

        // Growth all-platform yearly
        if (identifier.equals(kCanaryPurchaseGrowthYearlyBundle)) {
            mHasPurchasedGrowthYearlyBundle = true;
            return;
        }

        // Growth lifetime single-platform
        if (identifier.equals(kCanaryPurchaseGrowthLifetimeSingle)) {
            mHasPurchasedGrowthLifetimeSingle = true;
            return;
        }

        // Growth lifetime all-platform
        if (identifier.equals(kCanaryPurchaseGrowthLifetimeBundle)) {
            mHasPurchasedGrowthLifetimeBundle = true;
            return;
        }

        // Pro Plus all-platform yearly
        if (identifier.equals(kCanaryPurchaseProPlusYearlyBundle)) {
            mHasPurchasedProPlusYearlyBundle = true;
            return;
        }

        // Pro Plus lifetime all-platform
        if (identifier.equals(kCanaryPurchaseProPlusLifetimeBundle)) {
            mHasPurchasedProPlusLifetimeBundle = true;
        }
    }

    /**
     * Yearly free trial phase.
     */
    private ProductDetails.PricingPhase yearlyFreeTrialPhase(String productId) {
        // Returns the free phase of the first yearly offer that has one. For example, a yearly
        // offer with a leading P7D phase at zero micros makes freeTrialDays return 7.
        ProductDetails product = (ProductDetails) CCNullSafety.getMap(newSubscriptionProducts, productId);
        if (product == null || product.getSubscriptionOfferDetails() == null) return null;
        for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : product.getSubscriptionOfferDetails()) {
            List<ProductDetails.PricingPhase> pricingPhases = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
            if (pricingPhases.size() == 0) continue;
            if (!pricingPhases.get(pricingPhases.size() - 1).getBillingPeriod().equals(kCanaryPurchaseSubscriptionYearly)) continue;
            ProductDetails.PricingPhase phase = freeTrialPhase(pricingPhases);
            if (phase != null) return phase;
        }
        return null;
    }

    // ---------------------------------------------------------
    // MARK: - Public Instance Methods
    // ---------------------------------------------------------

    /**
     * Returns whether subscription-only features can be used.
     */
    @Override
    public boolean canUseSubscriptionOnlyFeatures() {
        // They're lifetime, so no
        if (hasPurchasedOneTime()) return false;

        // Otherwise only when subscriptions are shown
        return this.shouldShowSubscription();
    }

    /**
     * Returns whether or not the key value is present in the receipt.
     */
    public boolean checkIfKeyValuePresent(String Key, String Value) {
        // Parses the original JSON of each in-memory purchase and compares the string under Key.
        // The answer therefore reflects only the latest purchase update.
        for (Purchase purchase : this.purchases.values()) {
            JSONObject receipt = CCNullSafety.newJSONObject(purchase.getOriginalJson());
            String productIdInReceipt = CCNullSafety.getJSONString(receipt, Key);
            if (productIdInReceipt.equals(Value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether we should perform a check for the existence of a local purchase.
     */
    @Override
    protected boolean checkIfLocalPurchaseAvailable() {
        // Any stored purchase counts, including pending ones, because handlePurchase stores
        // purchases regardless of state.
        return !this.purchases.isEmpty();
    }

    /**
     * Checks receipt.
     */
    @Override
    public void checkReceipt() {
        checkReceipt(false);
    }

    /**
     * Checks receipt.
     */
    @Override
    public void checkReceipt(boolean includeLocal) {
        // Nothing is recomputed while purchasing. The listener, syncLocalPurchase and
        // synchronize's fallback all clear the flag before they call this method.
        if (this.getIsPurchasing()) return;

        CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Checking receipt");

        // Verify Server
        boolean verifiedByServer = CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated() || this.freeForOldUser();

        // Check if we've updated
        boolean didChange = this.mHasPurchased != verifiedByServer;

        // Update whether local / server
        this.mHasPurchased = verifiedByServer
            || this.hasPurchasedOneTime()
            || this.hasPurchaseSubscription()
            || this.hasPurchasedOneTimeBundleV2()
            || this.hasPurchaseSubscriptionBundleV2()
            || this.hasPurchasedOneTimeV2()
            || this.hasPurchasedSubscriptionV2()
            || this.hasPurchasedOneTimeBundle()
            || this.hasPurchaseSubscriptionBundle()
            || (includeLocal && this.checkIfLocalPurchaseAvailable())
            || this.didPurchaseProPlus()
            || this.didPurchaseGrowth();

        // This snapshot is what gets persisted below. didChange above was measured against the
        // server verdict alone, before the local flags were combined in.
        boolean mHasPurchased = this.mHasPurchased;

        // Store the local purchase identifier
        if (includeLocal && this.checkIfLocalPurchaseAvailable()) {
            // Only each purchase's first product sets a flag. These flags feed the tier checks
            // below, while mHasPurchased has already counted the purchases through
            // checkIfLocalPurchaseAvailable.
            for (Purchase purchase : this.purchases.values()) {
                this.setLocalPurchaseIdentifier(purchase.getProducts().get(0));
            }

            // Notify
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, null);
        }

        // Pro+ purchase or free for old users
        if (this.didPurchaseProPlus() || this.freeForOldUser()) {
            // The first matching branch decides the access type passed to the feature manager, so
            // the order is significant. A Pro+ purchase or old-user access outranks Pro, which
            // outranks Growth, then enterprise, then trial, and finally the locked value.
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Fully unlocked (Pro+), free: " + this.freeForOldUser());
            CanaryCoreFeatureManager.kFeatures().updateFeatureAccessType(32);
        } else if (this.didPurchaseProPlan()) {
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Fully unlocked (Pro)");
            CanaryCoreFeatureManager.kFeatures().updateFeatureAccessType(16);
        } else if (this.didPurchaseGrowth()) {
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Fully unlocked (Growth)");
            CanaryCoreFeatureManager.kFeatures().updateFeatureAccessType(8);
        } else if (CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
            // Enterprise users get the same value as Pro+ only when the enterprise account has
            // Pro+, and otherwise the Growth value.
            if (CanaryCoreEnterpriseManager.kEnterprise().hasProPlus()) {
                CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Fully unlocked (Enterprise Pro+)");
                CanaryCoreFeatureManager.kFeatures().updateFeatureAccessType(32);
            } else {
                CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Fully unlocked (Enterprise Growth)");
                CanaryCoreFeatureManager.kFeatures().updateFeatureAccessType(8);
            }
        } else if (this.isTrialValid()) {
            // Reached only when there is no purchase and no enterprise login; a valid trial gets
            // the same value as Pro+.
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Trial unlocked (Pro+)");
            CanaryCoreFeatureManager.kFeatures().updateFeatureAccessType(32);
        } else {
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Fully locked");
            CanaryCoreFeatureManager.kFeatures().updateFeatureAccessType(2);
        }

        // Update whether purchased or not
        CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyHasPurchased, this.hasPurchased());
        // This property is set to true whenever the trial has not expired.
        CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyTestFlight, !this.isTrialExpired());

        // Remember the purchase state locally
        CanaryCorePreferencesManager.kPreferences().setBool("com.canary.purchase.check.local", mHasPurchased);

        // See if we have to show warning for two purchases
        this.showSubscriptionWarningForLifetimeIfNeeded();

        // Notify
        if (didChange) CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, null);
    }

    /**
     * Clears the purchases.
     */
    @Override
    public void clearPurchases() {
        // Reset all
        this.mHasPurchased = false;

        // Resets every flag that setLocalPurchaseIdentifier can set. The purchases map and product
        // caches are left alone, so a later checkReceipt(true) can set the flags again from stored
        // purchases.
        this.mHasPurchasedSubscription = false;
        this.mHasPurchasedOneTime = false;

        this.mHasPurchasedSubscriptionBundleV2 = false;
        this.mHasPurchasedOneTimeBundleV2 = false;

        this.mHasPurchasedSubscriptionBundle = false;
        this.mHasPurchasedOneTimeBundle = false;
        this.mHasPurchasedSubscriptionV2 = false;
        this.mHasPurchasedOneTimeV2 = false;
        this.mHasPurchasedGrowthYearlySingle = false;
        this.mHasPurchasedGrowthYearlyBundle = false;
        this.mHasPurchasedGrowthLifetimeSingle = false;
        this.mHasPurchasedGrowthLifetimeBundle = false;
        this.mHasPurchasedProPlusYearlyBundle = false;
        this.mHasPurchasedProPlusLifetimeBundle = false;

        // Reset expiry
        this.expiry = 0;
        // Saved under the same key the constructor reads, so a cleared expiry stays cleared after
        // a restart.
        CanaryCoreUserDefaults.kDefaults().setLong("expiryTimeSubscription", this.expiry);

        // Reset purchase type
        CanaryCorePreferencesManager.kPreferences().setString(CanaryCorePreferencesManager.KEY_PREFS_PURCHASE_IDENTIFIER, "");
    }

    /**
     * Returns the effective price per month for yearly price.
     */
    public String effectivePricePerMonthForYearlyPrice(String productId) {

        // Get the elements
        ProductDetails.PricingPhase yearly = this.getPricingPhase(productId, kCanaryPurchaseSubscriptionYearly);
        // A fixed text is returned while the yearly phase for that product has not loaded.
        if (yearly == null) return "1.67$ / Month";

        // Establish the yearly pricing
        double yearlyPerMonth = (yearly.getPriceAmountMicros() / 1000000.0d) / 12.0d;
        // For example, 19990000 micros with USD gives 19.99 / 12 = 1.6658, shown as "$1.67 /
        // Month". The symbol and decimal separator follow the default locale, and an unknown
        // currency code makes Currency.getInstance throw.
        return Currency.getInstance(yearly.getPriceCurrencyCode()).getSymbol() + "" + String.format("%.02f", yearlyPerMonth) + " / Month";
    }

    /**
     * Effective price per month.
     */
    @Override
    public String effectivePricepermonth() {

        // Get the elements
        ProductDetails.PricingPhase monthly = this.getPricingPhase(kCanaryPurchaseSubscriptionMonthly);
        // Both phases come from getSubId's product.
        ProductDetails.PricingPhase yearly = this.getPricingPhase(kCanaryPurchaseSubscriptionYearly);
        // Needs the subscriptionProducts map to be non-empty as well as both the monthly and
        // yearly phases; otherwise it returns an empty string.
        if (this.subscriptionProducts.size() == 0 || monthly == null || yearly == null) return "";

        // Establish the monthly pricing
        double yearlyPrice = yearly.getPriceAmountMicros() / 1000000.0d;
        double monthlyPrice = monthly.getPriceAmountMicros() / 1000000.0d;

        // Establish the yearly pricing
        double yearlyPerMonth = yearlyPrice / 12.0d;

        // Handle
        if (yearlyPerMonth < monthlyPrice) {
            // For example, with a monthly price of 4.99 and a yearly price of 47.88, the yearly
            // price per month is 3.99 and the saving is (4.99 - 3.99) * 100 / 4.99 = 20.04, so the
            // text reads "(12 months at $ 3.99 / mo. Save 20.04%)". The text is returned only when
            // yearly works out cheaper per month.
            return "(12 months at " + Currency.getInstance(monthly.getPriceCurrencyCode()).getSymbol() + " " + String.format("%.02f", (yearlyPerMonth)) + " / mo. Save " + String.format("%.02f", (monthlyPrice - yearlyPerMonth) * 100 / monthlyPrice) + "%)";
        }

        // Empty
        return "";
    }

    /**
     * Fetch purchases.
     */
    @Override
    public void fetchPurchases() {
        // Enterprise users skip all store queries, and the receipt is checked straight away with
        // what is already known.
        if (CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
            this.setIsPurchasing(false);
            this.checkReceipt();
            CCLog.v("[Purchase]", "Enterprise authenticated, not fetching purchases");
            return;
        }

        // Attempt to confirm the purchase account
        this.ensurePurchaseAccountWithCompletion((hasRecord, hasLifetime) -> {

            // Enqueue
            queue(billingClient -> {

                // Check if we're still purchases
                if (!this.getIsPurchasing()) return;
                // The queued operation stops if purchasing was cleared before the connection came
                // up. prewarm sets the flag before calling this method, so the queries only run as
                // part of an active fetch.
                Log.d("[Purchase]", "Fetching purchases");

                // Set that we have a record
                this.hasPurchaseRecord = hasRecord;

                // Check if license
                if (hasLifetime) {
                    // With a lifetime record on the account, a license lookup takes the place of
                    // store queries. Only the purchasing flag is cleared here, and checkReceipt is
                    // not called on this path.
                    this.searchLicenseWithCompletion((email, license) -> {
                        CCLog.d("[Purchase]", "Got email: " + (email != null ? email: "null") + "License: " + (license != null ? "<redacted>" : "null"));
                        if (!CCNullSafety.nullOrEmpty(email) && !CCNullSafety.nullOrEmpty(license)) {
                            CanaryCoreEnterpriseManager.kEnterprise().updateWithEmail(license, email);
                        }
                        this.setIsPurchasing(false);
                    });
                    return;
                }

                // The counter starts at 2 and each query callback decrements it once, so
                // runAfterBothCalls waits for both the in-app and the subscription response.
                CCAtomicCounter purchaseVerificationCallback = new CCAtomicCounter(2, this::runAfterBothCalls);
                queryPurchasesAsync(billingClient, BillingClient.ProductType.INAPP, purchaseVerificationCallback);
                queryPurchasesAsync(billingClient, BillingClient.ProductType.SUBS, purchaseVerificationCallback);
            });
        });
    }

    /**
     * Free for old user.
     */
    @Override
    public boolean freeForOldUser() {
        // If they are "old users" for subscription purposes, they are free for all
        if(!CanaryCorePreferencesManager.kPreferences().boolForKey("shouldShowNewSubscription")
                && CanaryCoreRemoteConfigManager.kRemotes().getBool("android_free_for_all")) {
            // Record and return
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Canary]", "Old user verifying...");
            // True only when the new-subscription preference is off and the remote flag for free
            // access is on. checkReceipt treats this as server-verified access.
            return true;
        }

        // Record and return
        CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "New user, verifying purchase...");
        // Logged on every call, and checkReceipt calls this method more than once per check.
        return false;
    }

    /**
     * Free trial days.
     *
     * @param productId the product identifier
     */
    @Override
    public int freeTrialDays(String productId) {
        // Converts the trial phase's period to days. For example, "P14D" gives 14 and "P1M" gives
        // 30; a product without a yearly trial gives 0.
        ProductDetails.PricingPhase phase = this.yearlyFreeTrialPhase(productId);
        if (phase == null) return 0;
        return daysForBillingPeriod(phase.getBillingPeriod());
    }

    /**
     * Free trial price.
     *
     * @param productId the product identifier
     */
    @Override
    public String freeTrialPrice(String productId) {
        // Returns the store's formatted price of the trial phase, or an empty string when the
        // product has no yearly trial.
        ProductDetails.PricingPhase phase = this.yearlyFreeTrialPhase(productId);
        if (phase == null) return "";
        return phase.getFormattedPrice();
    }

    /**
     * Get the user's lifetime purchase id.
     */
    public String getLifeTimeId() {
        // With cross-platform pricing, the Growth tab gives kCanaryPurchaseNewLifetimeV2 and the
        // other tab gives kCanaryPurchaseBundleLifetime. Without it, the Growth tab gives
        // kCanaryPurchaseLifetime and the other tab gives kCanaryPurchaseBundleLifetimeV2.
        if(this.useCrossPlatformPricing()) {
            if (this.isGrowthTabSelected) {
                return kCanaryPurchaseNewLifetimeV2;
            } else {
                return kCanaryPurchaseBundleLifetime;
            }
        }
        if (this.isGrowthTabSelected) {
            return kCanaryPurchaseLifetime;
        } else {
            return kCanaryPurchaseBundleLifetimeV2;
        }
     }

    /**
     * Get Purchase String.
     */
    @Override
    public String getPurchaseString() {
        // Bundled lifetime licenses are for all platforms.
        if (this.hasPurchasedOneTimeBundleV2() || this.hasPurchasedOneTimeBundle() || this.hasPurchasedGrowthLifetimeBundle() || this.hasPurchasedProPlusLifetimeBundle()) {
            // The checks run from the broadest licence to the narrowest, and a user with several
            // purchases gets the first label that matches.
            return CCLocalizationManager.STR(R.string.All_Platforms_Lifetime);
        }
        // Lifetime app-specific license plus just yearly licenses are App-specific licenses.
        else if (this.hasPurchasedOneTimeV2() || this.hasPurchasedOneTime() || this.hasPurchasedGrowthLifetimeSingle()) {
            return CCLocalizationManager.STR(R.string.Android_Lifetime);
        } else if (this.hasPurchaseSubscriptionBundleV2() || this.hasPurchaseSubscriptionBundle() || this.hasPurchasedGrowthYearlyBundle() || this.hasPurchasedProPlusYearlyBundle()) {
            // Bundled subscription licenses are both monthly and yearly, based on what product id they purchased.
            String id = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_PURCHASE_IDENTIFIER);

            // The bundle subscription counts as monthly only when the stored purchase identifier
            // equals this exact id; anything else, null included, is labelled yearly.
            if (id != null && id.equals("com.canary.purchase.subscription.bundle")) {
                return CCLocalizationManager.STR(R.string.All_Platforms_Monthly);
            } else {
                return CCLocalizationManager.STR(R.string.All_Platforms_Yearly);
            }
        } else if (this.hasPurchasedSubscriptionV2() || this.hasPurchaseSubscription() || this.hasPurchasedGrowthYearlySingle()) {
            // App-specific, yearly subs.
            return CCLocalizationManager.STR(R.string.Android_Yearly);
        } else {
            return CCLocalizationManager.STR(R.string.Canary_Pro);
        }
    }

    /**
     * Get the user's subsctipton id.
     */
    public String getSubId() {
        // With cross-platform pricing, the Growth tab gives kCanaryPurchaseNewSubscriptionV2 and
        // the other tab gives kCanaryPurchaseBundleSubscription. Without it, the Growth tab gives
        // kCanaryPurchaseNewSubscription and the other tab gives
        // kCanaryPurchaseBundleSubscriptionV2.
        if(this.useCrossPlatformPricing()) {
            if (this.isGrowthTabSelected) {
                return kCanaryPurchaseNewSubscriptionV2;
            } else {
                return kCanaryPurchaseBundleSubscription;
            }
        }
        if (this.isGrowthTabSelected) {
            return kCanaryPurchaseNewSubscription;
        } else {
            return kCanaryPurchaseBundleSubscriptionV2;
        }
    }

    /**
     * Gets the subscription string for V1 and all platforms.
     */
    @Override
    public String getSubscriptionStringForV1AllPlatform() {
        // Uses the same stored-identifier test as getPurchaseString. The monthly text is a
        // literal, while the yearly text is localized.
        String id = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_PURCHASE_IDENTIFIER);
        if (id != null && id.equals("com.canary.purchase.subscription.bundle")) {
            return "Monthly";
        } else {
            return CCLocalizationManager.STR(R.string.Yearly);
        }
    }

    @Override
    public void handleLifeTimePurchase() {
        // Buys whichever lifetime id getLifeTimeId picks for the current tab and pricing mode.
        this.handleLifeTimePurchase(this.getLifeTimeId());
    }

    /**
     * Handles a lifetime purchase
     */
    @Override
    public void handleLifeTimePurchase(String problematicProductID) {
        // Verify we have products
        if (this.lifetimeProducts == null || this.lifetimeProducts.size() == 0) {
            // An empty lifetime cache, for example when the product queries failed, ends the flow
            // with an alert, and no purchasing state is changed.
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "No products found to purchase");
            CanaryCorePanesManager.kPanes().showNoProductAlert();
            return;
        }

        // Sync the local purchase once the purchase completes
        this.checkIfSyncLocalPurchaseNeeded = true;
        // The sync flag is set before tryPurchasing, so it is already true when the purchase
        // update arrives.
        if (!tryPurchasing()) return;
        CCLog.d("[Purchase]", "Purchasing");

        // Looked up by exact id. The launch price is remembered only when both the product and its
        // one-time offer are present.
        ProductDetails product = this.lifetimeProducts.get(problematicProductID);
        com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails offerDetails = product != null ? product.getOneTimePurchaseOfferDetails() : null;
        if (offerDetails != null) {
            // Recorded before launching so the acknowledgement callback in handlePurchase can log
            // the price to GA4.
            rememberLaunchedPurchase(problematicProductID, offerDetails.getPriceAmountMicros(), offerDetails.getPriceCurrencyCode());
        }

        ImmutableList productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

        // Add to the queue
        queue(billingClient -> {
            // The code starts at -1, which is not OK, so if no launch result is recorded by the
            // time the activity call returns, the purchasing flag is cleared.
            AtomicInteger responseCode = new AtomicInteger(-1);
            CanaryCorePanesManager.kPanes().withCurrentActivity((activity) -> {
                responseCode.set(billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode());
                CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Purchase finished with code: " + responseCode);
            });

            // If we failed to purchase, let's set that we're not purchasing
            if (responseCode.get() != BillingClient.BillingResponseCode.OK) this.setIsPurchasing(false);
        });
    }

    @Override
    public void handleSubscriptionPurchase() {
        // Buys getSubId's product without a trial offer.
        this.handleSubscriptionPurchase(this.getSubId());
    }

    /**
     * Handle Subscription Purchase for the given product.
     */
    @Override
    public void handleSubscriptionPurchase(String problematicProductID) {
        // Defaults to the offer without a free trial.
        this.handleSubscriptionPurchase(problematicProductID, false);
    }

    /**
     * Handle Subscription Purchase for the given product.
     */
    @Override
    public void handleSubscriptionPurchase(String problematicProductID, boolean useFreeTrial) {
        // Verify we have products
        if (this.newSubscriptionProducts == null || this.newSubscriptionProducts.size() == 0) {
            // An empty subscription cache ends the flow with an alert, and no purchasing state is
            // changed.
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "No products found to purchase");
            CanaryCorePanesManager.kPanes().showNoProductAlert();
            return;
        }

        // Sync the local purchase once the purchase completes
        this.checkIfSyncLocalPurchaseNeeded = true;
        // As with lifetime purchases, the sync flag is set before tryPurchasing, and a false
        // result ends the call with the flag left set.
        if (!tryPurchasing()) return;
        CCLog.d("[Purchase]", "Purchasing yearly subscription");

        // Get the subscription product
        ProductDetails product = this.newSubscriptionProducts.get(problematicProductID);

        // The launch needs an offer token. For example, asking for a trial on a product whose only
        // yearly offer has no free phase gives an empty token, and the code falls back to the
        // plain yearly offer.
        String offerToken = null;

        // Determine offer
        if (useFreeTrial) {
            offerToken = getOfferToken(product, kCanaryPurchaseSubscriptionYearly, true);
        } else {
            offerToken = "";
        }

        // Fall back to the offer without free trial
        if (CCNullSafety.nullOrEmpty(offerToken)) {
            offerToken = getOfferToken(product, kCanaryPurchaseSubscriptionYearly);
        } else {
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Purchasing with free trial offer: " + problematicProductID);
        }

        // Records the first-phase price of the chosen offer, which is zero for a trial offer.
        rememberLaunchedSubscription(problematicProductID, product, offerToken);

        // Build the billing flow params
        ImmutableList productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offerToken).build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

        // Add to the queue
        queue(billingClient -> {
            // Unlike the lifetime flow, the response check happens inside the activity block, so
            // purchasing is cleared only when a launch actually returned a non-OK code.
            AtomicInteger responseCode = new AtomicInteger(-1);
            CanaryCorePanesManager.kPanes().withCurrentActivity((activity) -> {
                responseCode.set(billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode());
                CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "Purchase finished with code: " + responseCode + " and purchase plan " + kCanaryPurchaseSubscriptionYearly + purchases);
                if (responseCode.get() != BillingClient.BillingResponseCode.OK) this.setIsPurchasing(false);
            });
        });
    }

    /**
     * Returns whether or not the user has any active purchases.
     */
    public boolean hasAnyActivePurchases() {

        // Checks the productId field of every stored receipt against all sixteen known product
        // ids, re-parsing each receipt for each id. Only purchases from the latest update are
        // seen.
        return
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseAllAccess) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseLifetime) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseSubscription) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseNewSubscription) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseBundleLifetime) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseBundleSubscription) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseNewSubscriptionV2) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseNewLifetimeV2) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseBundleSubscriptionV2) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseBundleLifetimeV2) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseGrowthYearlyAndroid) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseGrowthYearlyBundle) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseGrowthLifetimeSingle) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseGrowthLifetimeBundle) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseProPlusYearlyBundle) ||
        this.checkIfKeyValuePresent("productId", kCanaryPurchaseProPlusLifetimeBundle);
    }

    /**
     * Has purchase subscription.
     */
    @Override
    public boolean hasPurchaseSubscription() {
        // An authenticated enterprise user counts as having a subscription even without a store
        // purchase.
        return mHasPurchasedSubscription || CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated();
    }

    /**
     * Has purchased.
     */
    @Override
    public boolean hasPurchased() {
        // Returns the value last computed by checkReceipt, or false after clearPurchases.
        return mHasPurchased;
    }

    /**
     * Returns whether there is a valid yearly plan eligible for a free trial.
     *
     * @param productId the product id
     */
    @Override
    public boolean isEligibleForFreeTrial(String productId) {
        // True only when the subscription cache holds the product and one of its yearly offers has
        // a zero-priced phase before the recurring one.
        return yearlyFreeTrialPhase(productId) != null;
    }

    /**
     * Lifetime price.
     */
    @Override
    public String lifeTimePrice() {
        // Prices the lifetime id getLifeTimeId picks for the current tab and pricing mode.
        return lifeTimePrice(this.getLifeTimeId());
    }

    /**
     * Lifetime price.
     */
    @Override
    public String lifeTimePrice(String productIdentifier) {
        // Returns an empty string when the cache is empty, the product is missing, or it has no
        // one-time offer; otherwise it returns the formatted price followed by the localized
        // pay-once text.
        if (this.lifetimeProducts == null || this.lifetimeProducts.size() == 0) return "";
        ProductDetails product = (ProductDetails) CCNullSafety.getMap(lifetimeProducts, productIdentifier);
        if (product == null) return "";
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimePurchaseOfferDetails();
        if (offerDetails == null) return "";
        return offerDetails.getFormattedPrice() + " " + CCLocalizationManager.STR(R.string.Pay_once);
    }

    /**
     * Lifetime price only
     *
     * @param productIdentifier the product identifier
     */
    @Override
    public String lifetimePriceOnly(String productIdentifier) {
        // Same lookup as lifeTimePrice but returns only the formatted price.
        ProductDetails product = (ProductDetails) CCNullSafety.getMap(lifetimeProducts, productIdentifier);
        if (product == null) return "";
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimePurchaseOfferDetails();
        if (offerDetails == null) return "";
        return offerDetails.getFormattedPrice();
    }

    /**
     * Localized get price.
     */
    @Override
    public String localizedGetProPrice() {
        // When subscriptions are shown, V3 pricing quotes the Growth bundle's yearly price as a
        // monthly amount, and otherwise the full yearly price of getSubId's product; when they are
        // not shown, the lifetime price is used.
        if(this.shouldShowSubscription()){
            // Return the monthly amount if it's shown
            if(this.useV3Pricing()) {
                return "Get for " + effectivePricePerMonthForYearlyPrice(kCanaryPurchaseGrowthYearlyBundle);
            } else{
                return "Get for " + yearlyPrice();
            }
        } else{
            return "Get for " + lifeTimePrice();
        }
    }

    /**
     * Localized price.
     */
    @Override
    public String localizedPrice() {
        // Check if our purchase identifier is available
        if (this.products.size() == 0) return CCLocalizationManager.STR(R.string.Purchase);

        // Get the lifetime product
        ProductDetails product = (ProductDetails) CCNullSafety.getMap(products, kCanaryPurchaseAllAccess);
        // Reads the separate products map, keyed by the all-access id, and shows the result as
        // currency code plus formatted price. When that map is empty or lacks the id, the
        // localized purchase label is shown instead.
        if (product != null) {

            // Get offer details
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimePurchaseOfferDetails();
            if (offerDetails != null) {

                // Handle offer details
                return offerDetails.getPriceCurrencyCode() + " " + offerDetails.getFormattedPrice();
            }
        }

        // Empty fallback
        return CCLocalizationManager.STR(R.string.Purchase);
    }

    /**
     * Log facebook event.
     *
     * @param eventType the event type
     * @param price the price
     * @param productId the product id
     */
    public void logFacebookEvent(String eventType, String price, String productId) {

        // Setup the map
        ConcurrentHashMap<String, Object> dict = new ConcurrentHashMap<>();
        // A ConcurrentHashMap rejects null keys and values, so a null type, price or product id
        // throws here.
        dict.put("type", eventType);
        // The currency is fixed because the price passed in is the amount already converted by
        // trackRevenueForTransactionIdentifier.
        dict.put("currency", "usd");
        dict.put("value", price);
        dict.put("product_id", productId);
        CCLog.d("[Purchase]", "logFacebookEvent: type: " + eventType + " amount: " + price);
        CCAnalyticsManager.kAnalytics().trackEvent("revenue", dict);
    }

    /**
     * Log facebook purchase event.
     *
     * @param eventType the event type
     * @param price the price
     * @param productId the product id
     */
    public void logFacebookPurchaseEvent(String eventType, String price, String productId) {

        // Setup the map
        ConcurrentHashMap<String, Object> dict = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Object> jsonObjectDict = new ConcurrentHashMap<>();
        jsonObjectDict.put("id", productId);
        jsonObjectDict.put("quantity", 1);
        dict.put("fb_content", jsonObjectDict);
        dict.put("fb_content_type", eventType);
        // The price string has to parse as a double; a null or non-numeric amount throws before
        // the event is tracked.
        dict.put("_valueToSum", Double.valueOf(price));
        dict.put("fb_currency", "USD");
        CCLog.d("[Purchase]", "logFacebookPurchaseEvent: type: " + eventType + " amount: " + price);
        CCAnalyticsManager.kAnalytics().trackEvent("fb_mobile_purchase", dict);
    }

    @Override
    protected void onStoreSubscriptionCharge(String platform, String productId, String transactionId, long amountMicros, String currencyCode) {
        // Charges reported for other platforms are ignored, as are all charges when analytics is
        // not the Android implementation.
        if (!"android".equals(platform)) return;
        if (!(CCAnalyticsManager.kAnalytics() instanceof CCAnalyticsManagerAndroid)) return;
        ((CCAnalyticsManagerAndroid) CCAnalyticsManager.kAnalytics()).logGA4PurchaseIfAnalyticsOff(
            productId,
            amountMicros,
            currencyCode,
            transactionId
        );
    }

    @Override
    protected void onStoreTrialConverted(String platform, String productId) {
        if (!"android".equals(platform)) return;
        // Persisted first, so the conversion is logged either now, if yearly pricing is already
        // cached, or after a later product fetch or restart.
        CanaryCoreUserDefaults.kDefaults().setString(KEY_PREFS_PENDING_TRIAL_CONVERSION, productId);
        logPendingTrialConversion();
    }

    /**
     * Open the Stripe purchase page
     */
    @Override
    public void openUrl(String url) {
        // Hands the URL to the panes manager on the main thread.
        Executor.executeOnMainThread(() -> CanaryCorePanesManager.kPanes().showStripePurchasePane(url));
    }

    /**
     * Open the url in the browser
     */
    @Override
    public void openUrlInBrowser(String url) {
        // Opens the URL through the context manager on the main thread.
        Executor.executeOnMainThread(() -> CanaryCoreContextManager.kContext().openUri(url));
    }

    /**
     * Prewarm.
     */
    @Override
    public void prewarm() {

        // Set we're purchasing
        this.setIsPurchasing(true);

        // Check if we have any new subscription products
        if (this.newSubscriptionProducts.size() == 0) {
            // Each id becomes its own queued query, and all of them are run by one synchronize
            // pass once connected. The cache is refetched only when it is completely empty, so one
            // loaded id stops any refetch of the rest.
            this.fetchNewSubscriptionProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseNewSubscription);
            this.fetchNewSubscriptionProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseBundleSubscription);
            this.fetchNewSubscriptionProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseNewSubscriptionV2);
            this.fetchNewSubscriptionProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseBundleSubscriptionV2);
            this.fetchNewSubscriptionProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseGrowthYearlyAndroid);
            this.fetchNewSubscriptionProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseGrowthYearlyBundle);
            this.fetchNewSubscriptionProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseProPlusYearlyBundle);
        }

        // Check if we have any new lifetime products
        if (this.lifetimeProducts.size() == 0) {
            // Lifetime ids follow the same rule, fetched only while the lifetime cache is empty.
            this.fetchLifetimeProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseLifetime);
            this.fetchLifetimeProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseBundleLifetime);
            this.fetchLifetimeProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseNewLifetimeV2);
            this.fetchLifetimeProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseBundleLifetimeV2);
            this.fetchLifetimeProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseGrowthLifetimeSingle);
            this.fetchLifetimeProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseGrowthLifetimeBundle);
            this.fetchLifetimeProducts(CanaryCorePurchaseManagerAndroid.kCanaryPurchaseProPlusLifetimeBundle);
        }


        // We call fetchPurchases which fetches inapp and subscription purchases
        this.fetchPurchases();
    }

    /**
     * Returns whether user has bought a subscription in the past, even if their subscription is not active right now.
     */
    @Override
    public boolean recentPurchasedSubcription() {
        // Reads the history flag that queryPurchasesAsync sets when a subscription query finds
        // purchases.
        return CanaryCoreUserDefaults.kDefaults().getBool(KEY_PREFS_HAS_SUBSCRIPTION_HISTORY);
    }

    /**
     * Sync app instance ID.
     */
    @Override
    protected void resyncAppInstanceID() {
        // Delegates to syncAppInstanceID, which also sends the current receipts.
        this.syncAppInstanceID();
    }

    /**
     * Returns whether we should show the get pro / purchase button.
     */
    @Override
    public boolean shouldShowGetPro() {
        // True for existing buyers, for new-subscription users, or whenever the remote flag for
        // free access is off.
        return this.hasPurchasedOneTime() || this.hasPurchaseSubscription() || CanaryCorePreferencesManager.kPreferences().boolForKey("shouldShowNewSubscription") || !CanaryCoreRemoteConfigManager.kRemotes().getBool("android_free_for_all");
    }

    /**
     * Should subscription.
     */
    @Override
    public boolean shouldShowSubscription() {
        // Needs the local flag, together with either the remote flag for subscriptions or a past
        // subscription recorded by this device.
        return CanaryCoreUserDefaults.kDefaults().getBool("shouldShowSubscription") && (CanaryCoreRemoteConfigManager.kRemotes().getBool("use_subscription_android") || this.recentPurchasedSubcription());
    }

    /**
     * Redirects user to the Devices list fragments to let them manage subscription
     */
    @Override
    public void showGetProDevicesScreen() {
        // Shows the device list on the main thread.
        Executor.executeOnMainThread(() -> CanaryCorePanesManager.kPanes().showDeviceListFragment());
    }

    /**
     * Returns whether only the all platform plans should be shown.
     */
    @Override
    public boolean showOnlyAllPlatformPlan() {
        // Both the local flag and the remote flag must be set.
        return CanaryCoreUserDefaults.kDefaults().getBool("ShouldShowAllPlatform")
            && CanaryCoreRemoteConfigManager.kRemotes().getBool("show_only_all_platform_plans_android");
    }

    /**
     * Shows a subscription warning if needed.
     */
    @Override
    public void showSubscriptionWarningForActivePurchase() {

        // If the user has an active license, prompt them to sign in.
        if(this.hasAnyActivePurchases() && CCNullSafety.nullOrEmpty(this.username())) {
            // Shown only when a stored receipt matches a known product and no username is set. The
            // dialog cannot be dismissed and offers only sign-in.
            CanaryCorePanesManager.kPanes().withMailListActivity((mailListActivity -> {

                // Create a message
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mailListActivity);
                builder.setTitle(CCLocalizationManager.STR(R.string.Sync_Purchase));
                builder.setMessage(CCLocalizationManager.STR(R.string.Sync_Purchase_Description));
                builder.setCancelable(false);
                builder.setPositiveButton(CCLocalizationManager.STR(R.string.Sign_In), (dialogInterface, i) -> CanaryCorePanesManager.kPanes().showAccountListForSignIn());

                // The dialog is built inside the activity callback but shown on the main thread.
                Executor.executeOnMainThread(() -> mailListActivity.showDialog(builder.create()));
            }));
        }
    }

    /**
     * Show subscription warning for lifetime if needed.
     */
    public void showSubscriptionWarningForLifetimeIfNeeded() {

        // Make sure we really have both
        boolean hasSubscription = this.didPurchaseSubscription();

        // Both checks come from the parent class; the warning needs a subscription and a lifetime
        // purchase at the same time.
        boolean hasLifetime = this.didPurchaseLifeTime();

        // If they have both, they should cancel the subscription
        if (!hasSubscription || !hasLifetime) return;

        // Make sure we have not shown it before
        if (CanaryCoreUserDefaults.kDefaults().getBool(CanaryCorePreferencesManager.KEY_PREFS_SHOWN_WARNING_FOR_LIFETIME)) return;

        // Show the warning
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {

            // Create a message
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            // The title, message and positive button text are literals, not localized strings.
            builder.setTitle("Update Subscription?");
            builder.setMessage("You now have an active Lifetime license. You should cancel your old subscription, which is no longer necessary.");
            builder.setCancelable(false);
            builder.setPositiveButton("Update Now", (dialogInterface, i) -> {
               // Open their account page
                if(didPurchaseV2()){
                // For V2 purchases the app's own manage-subscription screen opens; otherwise the
                // store's subscription page opens in an intent.
                this.showManageSubscriptionScreen();
                }else{
                CanaryCoreContextManager.kContext().openUriInIntent("https://play.google.com/store/account/subscriptions");
                }
            });
            builder.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialogInterface, i) -> dialogInterface.cancel());
            // Show on main thread
            Executor.executeOnMainThread(() -> activity.showDialog(builder.create()));
        });

        // Remember that we showed it
        CanaryCoreUserDefaults.kDefaults().setBool(CanaryCorePreferencesManager.KEY_PREFS_SHOWN_WARNING_FOR_LIFETIME, true);
    }

    /**
     * Subscription price.
     *
     * @param productId the product id
     */
    @Override
    public String subscriptionPrice(String productId) {
        // Returns an empty string until the product's yearly phase is cached; otherwise it returns
        // the formatted price followed by the localized year unit.
        ProductDetails.PricingPhase yearly = this.getPricingPhase(productId, kCanaryPurchaseSubscriptionYearly);
        if (this.newSubscriptionProducts.size() == 0 || yearly == null) return "";
        return yearly.getFormattedPrice() +  " / " + CCLocalizationManager.STR(R.string.Year);
    }

    /**
     * Sync app instance ID.
     */
    public void syncAppInstanceID() {

        // Sync App Instance ID
        try {

            // Also send all current purchase receipt info
            ArrayList<String> identifiers = new ArrayList<>();
            // The receipts and their tokens come from the same pass, so the two lists line up
            // entry for entry.
            JSONArray receipts = this.localPurchasesJSON(identifiers);
            this.syncAppInstanceIDIfNeeded(CCDeviceIdentityAndroid.appInstanceIDForPurchases(), CCDeviceIdentityAndroid.installIDForPurchases(), receipts, identifiers);
        } catch (Exception e) {
            // Any failure while building or sending the receipts is logged and recorded, not
            // thrown, so callers such as syncLocalPurchase continue.
            CanaryCoreEventsManager.kEvents().recordAndPrintLog("[Purchase]", "app instance ID send failed: " + e);
            CanaryCoreFirebaseManager.kFirebase().recordException(e);
        }
    }

    /**
     * Syncs the local purchase.
     */
    @Override
    protected void syncLocalPurchase() {

        // Set that we're purchasing
        this.setIsPurchasing(true);

        // Save purchases to the server if needed, then fetch the server purchases.
        this.savePurchasesIfNeeded(this.localPurchasesJSON(null), () -> {
            // The flag is set here as well, so a later runAfterBothCalls does not start a second
            // sync.
            this.setIsAlreadyFetchedFromServer(true);
            this.serverPurchaseWithCompletion((receipts, error, hasBundle) -> {
                this.setIsPurchasing(false);
                // Purchasing is cleared before the check so checkReceipt does not return early,
                // and the server's bundle answer decides whether local purchases count.
                this.checkReceipt(hasBundle);
                // Reset only when the server answers, so a sync that never completes leaves later
                // purchase updates still syncing.
                this.checkIfSyncLocalPurchaseNeeded = false;
            });
            // Starts right after the server fetch is requested and does not wait for its answer.
            this.syncAppInstanceID();
        });
    }

    /**
     * Synchronize.
     */
    @Override
    protected void synchronize() {

        // If no ops, skip
        if (this.ops.isEmpty()) return;

        // Make sure we are not synchronizing
        synchronized (this) {

            // If we're syncronizing, skip
            if (isSynchronizing) return;

            // Set we're synchronozing
            isSynchronizing = true;
        }

        // Debug
        Log.d("[Purchase]", "Synchronizing");

        // Connect if needed
        this.connectIfNeeded((responseCode) -> {

            // Check if we have a response code
            if (responseCode == BillingClient.BillingResponseCode.OK) {

                // Run all ops
                synchronized (this.ops) {

                    // Run each
                    for (CCBillingClientOpBlock op : this.ops) op.call(billingClient);

                    // Remove all
                    this.ops.clear();

                    // Reset retry count since we successfuly made it through
                    retryCount = 0;
                }
            }

            // Synchronize
            synchronized (this) {

                // Unset that we're currently syncronizing
                isSynchronizing = false;
            }

            // Check if we haven't ran anything
            if (!this.ops.isEmpty()) {

                // Check if we have a retry
                if (CanaryCorePurchaseManagerAndroid.canTryAgainCodes.contains(responseCode)) {

                    // Retry later
                    DelayedExecutor.getInstance().executeDelayed(() -> {

                        // Check if we're under retry count
                        if (this.retryCount < 5) {
                            // Runs 10 seconds after a failure with a retryable code. Each run
                            // counts one retry and tries the whole queue again, and a successful
                            // pass resets the count to zero.
                            Log.d("[Purchase]", "synchronize: Tried to synchronize again, retryCount: " + this.retryCount + " and responseCode is: " + responseCode);
                            this.retryCount = this.retryCount + 1;
                            this.synchronize();
                        } else {
                            Log.d("[Purchase]", "synchronize: Tried to synchronize 5 times but failed with responseCode: " + responseCode);
                            // After five retries the count is reset and the queue is left as it
                            // is, so the next queue call starts a fresh round of attempts.
                            this.retryCount = 0;
                        }
                    }, 10, TimeUnit.SECONDS);
                } else {
                    // For a non-retryable code the queued blocks stay in ops and only run on a
                    // later successful synchronize.
                    Log.d("[Purchase]", "synchronize: Synchronize failed with responseCode: " + responseCode);
                    // No store to ask (e.g. billing unavailable): the receipt is checked with what
                    // is known, so the features stay locked unless a purchase is on record.
                    this.setIsPurchasing(false);
                    this.checkReceipt();
                }
            }
        });
    }

    /**
     * Track faebook ad purchased.
     */
    public void trackFaceBookAdPurchased(String purchaseIdentifier) {
         // New subscription
        if (purchaseIdentifier.equals(kCanaryPurchaseNewSubscription)) {

            // Ensure the products are correct
            if (this.newSubscriptionProducts.size() == 0) return;

            // Fetch the phases
            ProductDetails.PricingPhase yearly = this.getPricingPhase(kCanaryPurchaseSubscriptionYearly);

            // Verify that we can fetch the yearly account
            if (yearly == null) return;

            // Establish the yearly price
            double yearlyPrice = yearly.getPriceAmountMicros() / 1000000.0d;
            // The price comes from the yearly phase of getSubId's product, and the currency is
            // lowercased for the conversion request. Ids other than the new subscription and the
            // lifetime id track nothing.
            String currency = yearly.getPriceCurrencyCode();

            // Log
            this.trackRevenueForTransactionIdentifier("subscription", currency.toLowerCase(), yearlyPrice, kCanaryPurchaseNewSubscription);
        }

        // Old subscription
        else if (purchaseIdentifier.equals(kCanaryPurchaseSubscription)) {

        }

        // Lifetime purchase
        else if (purchaseIdentifier.equals(kCanaryPurchaseLifetime)) {

            // Skip if we don't have any products
            if (this.lifetimeProducts.size() == 0) return;

            // Fetch the phases
            ProductDetails lifetime = (ProductDetails) CCNullSafety.getMap(lifetimeProducts, kCanaryPurchaseLifetime);
            // The lifetime price comes from the cached lifetime product's one-time offer; nothing
            // is tracked when it is missing.
            if (lifetime == null) return;
            ProductDetails.OneTimePurchaseOfferDetails oneTime = lifetime.getOneTimePurchaseOfferDetails();
            if (oneTime == null) return;

            // Establish the lifetime price
            double lifetimePrice = oneTime.getPriceAmountMicros() / 1000000.0d;
            String currency = oneTime.getPriceCurrencyCode();

            // Log
            this.trackRevenueForTransactionIdentifier("lifetime", currency.toLowerCase(), lifetimePrice, kCanaryPurchaseLifetime);
        }
    }

    /**
     * Asks the network manager to convert amount from sourceCode to usd, then logs both revenue
     * events with the converted amount. For example, 29.99 with "eur" sends {"amount": 29.99,
     * "source_code": "eur", "dest_code": "usd"}.
     */
    public void trackRevenueForTransactionIdentifier(String type, String sourceCode, double amount, String productId) {

        // Setup the json
        JSONObject jsonRequest = new JSONObject();
        CCNullSafety.putInJSONObject(jsonRequest, "amount", amount);
        CCNullSafety.putInJSONObject(jsonRequest, "source_code", sourceCode);
        CCNullSafety.putInJSONObject(jsonRequest, "dest_code", "usd");

        CanaryCoreNetworkManager.kNetwork().post("https://subscription.mailapp.example/convert", jsonRequest, (error, response) -> {

            // Check if nil
            if (error != null) return;
            // A network error or a response that cannot be parsed logs nothing.
            JSONObject json = CCNullSafety.newJSONObject(response);
            if (json == null) return;

            // Parse the elements
            String jsonString = CCNullSafety.getJSONString(json, "conv_amount");
            jsonString = CCNullSafety.getJSONString(json, "conv_amount");

            // Log it
            this.logFacebookEvent(type, jsonString, productId);
            // Both events get the converted amount as a string, and logFacebookPurchaseEvent
            // parses it as a double.
            this.logFacebookPurchaseEvent(type, jsonString, productId);
        });
    }

    /**
     * Yearly price.
     */
    @Override
    public String yearlyPrice() {

        // Get the elements
        ProductDetails.PricingPhase yearly = this.getPricingPhase(kCanaryPurchaseSubscriptionYearly);
        // Uses getSubId's product and returns an empty string until its yearly phase is cached.
        if (this.newSubscriptionProducts.size() == 0 || yearly == null) return "";
        return yearly.getFormattedPrice() + " / " + CCLocalizationManager.STR(R.string.Year);
    }

    /**
     * Yearly price only.
     * @params productId
     */
    @Override
    public String yearlyPriceOnly(String productId) {

        // Get the elements
        ProductDetails.PricingPhase yearly = this.getPricingPhase(productId, kCanaryPurchaseSubscriptionYearly);
        // Like subscriptionPrice but without the year suffix.
        if (this.newSubscriptionProducts.size() == 0 || yearly == null) return "";
        return yearly.getFormattedPrice();
    }
}
