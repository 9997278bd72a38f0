/*
 * Names the remote config keys as string constants and declares typed getters for reading a key's
 * value. Callers pass one of the kConfigKey constants to getDouble, getLong, getString or getBool;
 * each getter and the onConfigChange hook throw a RuntimeException in this class, so values come
 * only from a subclass that overrides them.
 */
package shared.impls;

/**
 * Handles remote config.
 *
 * Description:
 *
 * Any remote config keys should be added to this class with a kConfig prefix
 */
public abstract class CanaryCoreRemoteConfigManagerImplementation {

    /**
     * The string value, not the constant's name, is the key used for lookup. Keep it unchanged
     * when renaming a constant.
     */
    public static final String kConfigKeyLineHeightFixDisable = "line_height_fix_disable";
    public static final String kConfigKeyUseHelpArticles      = "use_help_articles";
    public static final String kConfigKeyCopilotSummary       = "copilot_summary";
    public static final String kConfigKeyPurchaseSaveKey      = "purchase_save_key";
    public static final String kConfigKeyHasOldPurchaseKey    = "has_old_purchase_key";
    public static final String kConfigKeyV2PricingForAll      = "use_v2_pricing_for_all";
    /**
     * The constant's name and its value differ. The value includes "only" and ends in "_android",
     * and the value is what gets looked up.
     */
    public static final String kConfigKeyShowAllPlatformPlans = "show_only_all_platform_plans_android";
    public static final String kConfigKeyUseChatbot           = "use_chatbot_android";
    public static final String kConfigKeyUseChatbotHistory    = "use_chatbot_history";
    public static final String kConfigKeyUseScheduleSend      = "use_schedule_send_android";
    public static final String kConfigKeyCopilotNumDayHistory = "copilot_num_days_history";
    public static final String kConfigKeyCopilotForInbox      = "copilot_for_inbox";
    public static final String kConfigKeyCopilotForAll        = "copilot_for_all";
    public static final String kConfigKeyUseV3Pricing         = "use_v3_pricing";
    /**
     * The name says "Use", but the value is "chat_prompts_version".
     */
    public static final String kConfigKeyUseChatPromptsVersion = "chat_prompts_version";
    public static final String kConfigKeyUndoDelete           = "use_undo_delete";
    public static final String kConfigKeyUndoSend             = "use_undo_send";
    public static final String kConfigKeyUseCrossPlatformPurchase = "use_cross_platform_purchase";
    public static final String kConfigKeyCopilotDisable       = "copilot_disable";
    public static final String kConfigKeyCopilotHelpImprove   = "help_improve_copilot";

    /** Gets Double for a config key. */
    public double getDouble(String key) {
        // The caller chooses the getter that matches the type of the key's value, because no type
        // is recorded beside the keys.
        throw new RuntimeException("Stub!!");
    }

    /** Gets Longs for a config key. */
    public long getLong(String key) {
        throw new RuntimeException("Stub!!");
    }

    /** Gets String for a config key. */
    public String getString(String key) {
        throw new RuntimeException("Stub!!");
    }

    /** Gets boolean for a config key. */
    public boolean getBool(String key) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Protected, so only subclasses call or override it.
     */
    protected void onConfigChange() {
        throw new RuntimeException("Stub!!");
    }
}
