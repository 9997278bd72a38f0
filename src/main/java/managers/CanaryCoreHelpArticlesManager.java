/*
 * Loads help articles from a bundled JSON resource into a map keyed by article id, indexing them
 * when the shared instance is first built. Search tokens are rebuilt only when the version saved
 * in preferences is below the version constant, and that constant is then saved. Article text is
 * looked up by id. One id is answered with a fixed pricing text when cross-platform pricing is on.
 */
package managers;

import com.google.common.io.Resources;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;

import org.apache.commons.io.Charsets;
import org.json.JSONArray;
import org.json.JSONObject;

import shared.CCPurchaseManager;

public class CanaryCoreHelpArticlesManager {
    /**
     * Raising this number makes the next indexArticles run drop the old article tokens and
     * re-index, because the saved version is then lower.
     */
    private static int kArticlesVersion = 8;
    /**
     * Preferences key that holds the article version last indexed.
     */
    public static String kLastArticleIndexVersion = "io.canary.article.index.version";
    /**
     * Returned by articleForId for id "34" instead of the bundled article whenever cross-platform
     * pricing is in use.
     */
    private static String kNewPricingText = "\nWe ’re excited to introduce a streamlined pricing approach to Canary Mail, making it easier than ever to access your email across multiple devices. " +
                                            "With Cross-Platform Universal Pricing, you no longer need to worry about purchasing separate licenses for each operating system. Here’s how it works:\n" +
                                            "One Purchase for All Devices\n" +
                                            "With our new pricing model, a single purchase will grant you access to Canary Mail on iOS, macOS, Android, and Windows. " +
                                            "Your purchase covers up to 5 devices in total. This means you can enjoy the full suite of Canary Mail features without the hassle of managing multiple licenses.\n" +
                                            "Pricing Options\n" +
                                            "We offer two pricing options to suit your preferences:\n\n" +
                                            "Annual Subscription: $49/year" + "\n" +
                                            "Lifetime Purchase: $149 (one-time fee)\n\n" +
                                            "How It Works\n" +
                                            "When you make a purchase, whether it’s an annual subscription or a lifetime license, you’ll have access to Canary Mail across all supported platforms. " +
                                            "This includes any future updates and new features we roll out.\n" +
                                            "Easy Setup\n" +
                                            "Once you’ve made your purchase, simply download Canary Mail on your devices and sign in with the same account used for the purchase. " +
                                            "Your subscription or lifetime license will automatically be recognized, granting you full access to Canary Mail’s features.\n" +
                                            "Support and Assistance\n" +
                                            "If you have any questions about our new Cross-Platform Universal Pricing or need assistance with your purchase, please reach out to support via the in-app Help button or email us at support@mailapp.example. \n" +
                                            "If you’re interested in learning more about Canary Mail’s pricing, you can visit our website: Canary Mail Pricing\n";

    private volatile static CanaryCoreHelpArticlesManager mInstance = null;
    /**
     * Filled by indexArticles; stays empty if the resource cannot be read.
     */
    private ConcurrentHashMap<String, JSONObject> articles = new ConcurrentHashMap<String, JSONObject>();

    public CanaryCoreHelpArticlesManager() {
        // Indexing runs in the constructor, so the first kArticleHelper call reads the resource
        // and may rebuild search tokens before it returns.
        indexArticles();
    }

    private static CanaryCoreHelpArticlesManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreHelpArticlesManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreHelpArticlesManager();
                }
            }
        }

        return mInstance;
    }

    public static CanaryCoreHelpArticlesManager kArticleHelper() {
        return getInstance();
    }

    public String articleForId(String id) {
        // The pricing check runs only for id "34"; every other id goes straight to the map.
        if (id.equals("34") && CCPurchaseManager.kPurchase().useCrossPlatformPricing())
            return kNewPricingText;

        // Returns the article's Text field through the null-safe helper, which receives null for
        // an id that was never loaded.
        return CCNullSafety.getJSONString(articles.get(id), "Text");
    }

    public void indexArticles() {
        try {
            // An IOException while reading the resource ends the method silently, leaving the map
            // and the search index as they were.
            JSONArray dict = CCNullSafety.stringToJsonArray(Resources.toString(Resources.getResource("help-articles.json"), Charsets.UTF_8));
            int version = CanaryCorePreferencesManager.kPreferences().intForKey(kLastArticleIndexVersion);

            // With a saved 7 and a constant of 8, tokens are removed and rebuilt and 8 is saved.
            // On the next run 8 is not below 8, so this block is skipped.
            if (version < kArticlesVersion) {
                // Old article tokens are removed before re-indexing, so tokens from the previous
                // article set do not stay in search.
                CanaryCoreRelationsManager.kRelations().removeArticlesTokens();
                CanaryCoreTextIndexer.kTextIndexer().indexArticles(dict); //for searching
                int articleVersion = kArticlesVersion;
                CanaryCorePreferencesManager.kPreferences().setInteger(kLastArticleIndexVersion, articleVersion);
            }

            // The id map is refilled on every run whatever the version check decided; a later
            // article with a repeated id replaces the earlier one.
            for (int i = 0 ; i < dict.length(); i++){
                JSONObject article     = dict.getJSONObject(i);
                String id              = article.getString("id");

                articles.put(id, article);
            }
        } catch (IOException ex) {}
    }
}
