package objects;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import shared.CCAnalyticsManager;
import shared.CCLog;

/**
 * Analytics events for Microsoft Graph. Only the event name and a failure reason code
 * are attached.
 */
public final class CCGraphEvents {
    private static final String TAG = "[Graph][Events]";
    private static final int MAX_REASON = 60;
    /**
     * Request failure reasons that have already been reported.
     */
    private static final Set<String> reportedRequestFailures = ConcurrentHashMap.newKeySet();

    static final String MIGRATION_FAIL = "graph_migration_fail";
    static final String MIGRATION_START = "graph_migration_start";
    static final String MIGRATION_SUCCESS = "graph_migration_success";
    static final String PROMPT = "graph_reconnect_prompt";
    static final String REQUEST_FAIL = "graph_request_fail";
    static final String SIGN_IN_FAIL = "graph_signin_fail";
    static final String SIGN_IN_SUCCESS = "graph_signin_success";

    private CCGraphEvents() {
    }

    public static void migrationFailed(String reason) {
        track(MIGRATION_FAIL, reason);
    }

    public static void migrationStarted() {
        track(MIGRATION_START, null);
    }

    public static void migrationSucceeded() {
        track(MIGRATION_SUCCESS, null);
    }

    public static void prompt(String location) {
        track(PROMPT, location);
    }

    /**
     * Turns a raw failure reason into a short, lowercase, alphanumeric code of at most
     * MAX_REASON characters, or null when nothing is left.
     */
    static String reasonCode(String reason) {
        if (reason == null) return null;
        String code = reason.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");

        if (code.length() > MAX_REASON) code = code.substring(0, MAX_REASON);
        return code.isEmpty() ? null : code;
    }

    /**
     * Reports a failed Graph request once per unique url+status+code.
     */
    public static void requestFailed(String url, int status, String code) {
        String reason = requestFailureReason(url, status, code);
        // The deduplication key is the normalised code, so inputs that differ only in punctuation,
        // case or beyond 60 characters are reported once.
        if (reportedRequestFailures.add(reason)) {
            track(REQUEST_FAIL, reason);
        }
    }

    /**
     * The reason for a failed request: the endpoint, the status code and the Graph error code.
     */
    static String requestFailureReason(String url, int status, String code) {
        // The status digits guarantee a non-null result. For example, "/me/messages", 404 and
        // "ErrorItemNotFound" give "me_messages_404_erroritemnotfound".
        return reasonCode(url + "_" + status + (code != null && !code.isEmpty() ? "_" + code : ""));
    }

    public static void signInFailed(String accountReason) {
        track(SIGN_IN_FAIL, accountReason);
    }

    public static void signInSucceeded(String accountReason) {
        track(SIGN_IN_SUCCESS, accountReason);
    }

    /**
     * Every reason passes through reasonCode, so callers may pass raw text. Any failure is logged
     * and swallowed, so analytics never throws into callers.
     */
    private static void track(String event, String reason) {
        try {
            String code = reasonCode(reason);

            if (code == null) {
                CCAnalyticsManager.kAnalytics().trackEvent(event);
            } else {
                // The reason property is attached only when a non-empty code remains.
                ConcurrentHashMap properties = new ConcurrentHashMap();
                properties.put("reason", code);
                CCAnalyticsManager.kAnalytics().trackEvent(event, properties);
            }

            CCLog.d(TAG, event + (code != null ? " " + code : ""));
        } catch (Exception e) {
            CCLog.e(TAG, "Couldn't send " + event + ": " + e);
        }
    }
}
