/*
 * Manages AI writing help for mail: it builds JSON requests to rewrite a draft, generate a reply
 * from a prompt, or summarize a thread, posts them through the network manager, and turns each
 * JSON answer into a CCCopilotResult or an error result handed to a completion block. Summaries
 * are kept in summaryCache and persisted in summaryDB, both keyed by the thread id as a decimal
 * string. Per-key feedback integers live the same way in feedbackCache and feedbackDB, which also
 * hold each summary's expand/collapse state (0 expanded, 1 collapsed). A set of boolean checks
 * combines remote config flags, the feature unlock, user preferences and subscription state to
 * decide what the UI may show. The single instance comes from kCopilot, whose constructor opens
 * both stores before any cache method can run.
 */
package managers;

import async.Executor;
import async.SerialExecutor;

import classes.CCAtomicCounter;
import classes.TimeConverter;

import databases.KeyValueDB;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.InternetAddress;

import managers.blocks.CCCopilotComposeJsonBlock;
import managers.blocks.CCCopilotResultCompletionBlock;
import managers.blocks.CCCopilotSummaryResultCompletionBlock;
import managers.blocks.ParserCompletionBlock;
import managers.blocks.copilotchat.CCCopilotChatReplyBlock;
import managers.blocks.copilotchat.CCCopilotResultProgressBlock;
import managers.enums.CCCopilotLength;
import managers.enums.CCCopilotTone;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.kComposeGenerateType;

import objects.CCCopilotAdjustOperation;
import objects.CCCopilotPrompt;
import objects.CCCopilotResult;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCSession;
import objects.CCThread;

import org.apache.tika.language.LanguageIdentifier;
import org.json.JSONArray;
import org.json.JSONObject;

import resource.LocalStrings;

import serializers.LambdaSerializer;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCPurchaseManager;
import shared.impls.CCAnalyticsManagerImplementation;

public class CanaryCoreCopilotManager {

    private static String TAG = "[Copilot]";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile CanaryCoreCopilotManager mInstance;

    /**
     * Single serial queue on which parsed message bodies for summaries are processed one at a
     * time.
     */
    private SerialExecutor queue;

    /**
     * Memory layer in front of summaryDB; filled on save and on store reads that find a result.
     */
    private ConcurrentHashMap<String, CCCopilotResult> summaryCache;

    /**
     * Thread ids whose summary request is in flight: added just before the post, removed as soon
     * as the response arrives, whether it succeeded or not.
     */
    private HashSet<Long> generatingSummaryForTid;

    /**
     * Memory layer in front of feedbackDB; a cached 0 stands for no stored value, the same default
     * feedbackForReplyId returns on a store miss.
     */
    private ConcurrentHashMap<String, Integer> feedbackCache;

    private KeyValueDB summaryDB;

    private KeyValueDB feedbackDB;

    /**
     * OR-ed with the summary store's flag in initializeDBs, so once true it stays true.
     */
    public boolean isCorrupted;

    /**
     * Local date-time at second precision with no zone offset, used for message times and for the
     * summary's current-time field.
     */
    private DateTimeFormatter formatter;

    /**
     * All caches are created before initializeDBs so the stores and their memory layers exist
     * together.
     */
    public CanaryCoreCopilotManager() {
        super();
        formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        queue = new SerialExecutor("app.copilot.summary");
        summaryCache = new ConcurrentHashMap<>();
        generatingSummaryForTid = new HashSet<>();
        feedbackCache = new ConcurrentHashMap<>();
        initializeDBs();
    }

    /**
     * Builds one JSON object per non-null header of allHeaders, in that order, carrying sender,
     * recipient addresses, subject, local sent time and body; summarizeThread sends the array as
     * the thread payload.
     */
    private JSONArray getThreadData(CCThread thread) {
        JSONArray headersArr = new JSONArray();
        for (CCHeader header : thread.allHeaders()) {
            if (header == null) {
                continue;
            }
            JSONObject headerJson = new JSONObject();

            CCNullSafety.putInJSONObject(headerJson, "sender", header.senderEmail());
            JSONArray toAccounts = new JSONArray();
            for (InternetAddress address : header.receipients()) {
                toAccounts.put(address.getAddress());
            }
            CCNullSafety.putInJSONObject(headerJson, "recipients", toAccounts);
            CCNullSafety.putInJSONObject(headerJson, "subject", header.subject);
            // sentTime is in seconds; it is turned into an instant and then into a local time in
            // the device's current zone, so the formatted text has no offset.
            LocalDateTime datetime = LocalDateTime.ofInstant(
                    TimeConverter.getInstance().secondsToDate(header.sentTime).toInstant(),
                    ZonedDateTime.now().getZone());
            String sent = datetime.format(formatter);
            CCNullSafety.putInJSONObject(headerJson, "receivedTime", sent);
            CCNullSafety.putInJSONObject(headerJson, "body", header.body());
            headersArr.put(headerJson);
        }
        return headersArr;
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two racing callers from each building one.
     */
    private static CanaryCoreCopilotManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreCopilotManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreCopilotManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreCopilotManager kCopilot() {
        return getInstance();
    }

    /**
     * Caches 0 instead of removing the entry, so the next lookup answers 0 without reading the
     * store, matching the default for a deleted key.
     */
    private void removeFeedbackForReplyId(String replyId) {
        feedbackCache.put(replyId, 0);
        feedbackDB.delObject(replyId);
    }

    /**
     * Writes the cache and the store together so feedbackForReplyId sees the new value from either
     * layer.
     */
    private void saveFeedbackForReplyId(int newFeedback, String replyId) {
        feedbackCache.put(replyId, newFeedback);
        feedbackDB.setObject(replyId, newFeedback);
    }

    /**
     * Posts a rewrite request whose endpoint suffix comes from operation.type: 3 picks lengthen or
     * shorten, 2 picks casual or formal, 4 translate, 5 proofread; any other type posts to the
     * bare rewrite path. For example, type 2 with the casual tone appends "casual", and any other
     * tone gives "formal". The d flag is true only when both the help-improve and compose
     * preferences are on, and each request gets a fresh lowercase random UUID as its token.
     */
    public void adjustForOperation(
            CCCopilotAdjustOperation operation,
            String session,
            String noreply,
            CCCopilotResultCompletionBlock block) {
        JSONObject request = new JSONObject();
        CCNullSafety.putInJSONObject(request, "user", session);
        CCNullSafety.putInJSONObject(request, "token", UUID.randomUUID().toString().toLowerCase());
        CCNullSafety.putInJSONObject(request, "d", CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_HELP_IMPROVE_COPILOT)
                && CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_COMPOSE));
        CCNullSafety.putInJSONObject(request, "email", noreply);
        CCNullSafety.putInJSONObject(request, "language_code", operation.selectedLocale);
        ((ParserCompletionBlock) () -> {
            String completionEndpoint = "https://ai.mail-assistant.example/rewrite/";
            if (operation.type == 3) {
                completionEndpoint += operation.copilotLength == CCCopilotLength.kCopilotLengthLong ? "lengthen" : "shorten";
            } else if (operation.type == 2) {
                completionEndpoint += operation.copilotTone == CCCopilotTone.kCopilotToneCasual ? "casual" : "formal";
            } else if (operation.type == 4) {
                completionEndpoint += "translate";
            } else if (operation.type == 5) {
                completionEndpoint += "proofread";
            }
            CanaryCoreNetworkManager.kNetwork().post(completionEndpoint,
                    request, (error, response) -> {
                        JSONObject json = CCNullSafety.newJSONObject(response);
                        String result = CCNullSafety.getJSONString(json, "completion");
                        String generatedSubject = CCNullSafety.getJSONString(json, "subject");
                        // Strips a leading "Subject:" only when text follows it, then cleans the
                        // rest: "Subject: Hi" becomes " Hi" before cleanString, while a bare
                        // "Subject:" is kept as is.
                        if (generatedSubject.length() > "Subject:".length() && generatedSubject.startsWith("Subject:")) {
                            generatedSubject = generatedSubject.substring("Subject:".length());
                            generatedSubject = CanaryCoreUtilitiesManager.kUtils().cleanString(generatedSubject);
                        }
                        // Success needs both no transport error and a non-empty completion;
                        // otherwise the server's error_str is used, or a generic localized message
                        // when that is empty.
                        if (error == null && !result.isEmpty()) {
                            CanaryCoreEventsManager.kEvents().record(
                                    CanaryCoreEventsManager.kFeatureEventCopilotGenerated
                            );
                            // Turns the two-character sequence backslash-n in the completion into
                            // real newlines.
                            result = result.replace("\\n", "\n");
                            String id = CCNullSafety.getJSONString(json, "id");
                            block.call(
                                    new CCCopilotResult(result, generatedSubject, id), null
                            );
                        } else {
                            CCCopilotResult copilotError;

                            String errorString = CCNullSafety.getJSONString(json, "error_str");
                            if (errorString.length() > 0) {
                                copilotError = new CCCopilotResult(errorString);
                            } else {
                                copilotError = new CCCopilotResult(CCLocalizationManager.STR(LocalStrings.Oops_Something_went_wrong));
                            }
                            CCLog.d(TAG, "adjustForOperation - Generate fail error: " + copilotError + "response: " + response);
                            CanaryCoreEventsManager.kEvents().record(
                                    CanaryCoreEventsManager.kFeatureEventCopilotFailed
                            );
                            block.call(null, copilotError);
                        }
                    });
        }).call();
    }

    /**
     * Checks run in order: the kill switch, then the remote chatbot gate; past those, an unlocked
     * feature defers to the chatbot preference, and a locked one falls back to the global flag or
     * a subscription.
     */
    public boolean canShowChatbot() {
        boolean disabled = CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_disable");
        if (disabled) {
            return false;
        }
        // Chatbot is gated behind the remote config
        boolean unlocked = CanaryCoreRemoteConfigManager.kRemotes().getBool("use_chatbot_android");
        if (!unlocked) {
            return false;
        }
        // When Copilot is unlocked, the chatbot preference decides
        if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeCopilot)) {
            return CanaryCorePreferencesManager.kPreferences()
                    .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_CHATBOT);
        }
        return CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_for_all") ||
                CCPurchaseManager.kPurchase().canUseSubscriptionOnlyFeatures();
    }

    /**
     * Unlike the button check, a locked feature always yields false here, and the compose
     * preference must also be on before the global flag or subscription is consulted.
     */
    public boolean canShowCopilot() {
        if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeCopilot)) {
            return false;
        }
        boolean disabled = CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_disable");
        if (disabled) {
            return false;
        }
        boolean enabledByUser = CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_COMPOSE);
        if (!enabledByUser) {
            return false;
        }
        return CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_for_all") ||
                CCPurchaseManager.kPurchase().canUseSubscriptionOnlyFeatures();
    }

    /**
     * When the feature is locked, the button still shows for everyone under the global flag or for
     * subscribers, without checking the compose preference.
     */
    public boolean canShowCopilotButton() {
        boolean disabled = CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_disable");
        if (disabled) {
            return false;
        }
        // Button is gated behind the preference
        if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeCopilot)) {
            return CanaryCorePreferencesManager.kPreferences()
                    .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_COMPOSE);
        }
        return CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_for_all") ||
                CCPurchaseManager.kPurchase().canUseSubscriptionOnlyFeatures();
    }

    public boolean canShowCopilotChatbot() {
        return CanaryCoreRemoteConfigManager.kRemotes().getBool("use_chatbot_android");
    }

    public boolean canShowCopilotCompose() {
        return !CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_disable");
    }

    public boolean canShowCopilotForInbox() {
        return false;
    }

    /**
     * Visible unless the kill switch is set; then the global flag alone is enough, otherwise only
     * subscribers see it.
     */
    public boolean canShowCopilotPreference() {
        boolean disabled = CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_disable");
        if (disabled) {
            return false;
        }
        boolean showGlobally = CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_for_all");
        if (showGlobally) {
            return true;
        }
        return CCPurchaseManager.kPurchase().canUseSubscriptionOnlyFeatures();
    }

    public boolean canShowCopilotSummary() {
        return CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_summary");
    }

    /**
     * Windows builds always allow history; other platforms follow the remote flag.
     */
    public boolean canUseChatbotHistory() {
        if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS) {
            return true;
        }
        return CanaryCoreRemoteConfigManager.kRemotes().getBool("use_chatbot_history");
    }

    /**
     * Stores 1 under the thread id, so hasExpandedSummaryForTid turns false.
     */
    public void collapseSummaryForTid(long tid) {
        saveFeedbackForReplyId(1, tid + "");
    }

    /**
     * Answers only for the thread that is currently active; for any other thread it replies at
     * once with a generic error and sends nothing. The message becomes the prompt title with empty
     * text, the account's username and session name fill user and sender, and the thread's sender
     * email is the recipient. Passing the latest header with the reply type makes
     * generateForPrompt parse that message as context. Success and error both come back through
     * the same reply callback, since both are CCCopilotResult.
     */
    public void copilotChatReplyToThread(
            CCThread thread,
            String message,
            CCCopilotChatReplyBlock block) {
        if (thread.tid != CanaryCoreActiveManager.kCore().getActiveThread().tid) {
            block.reply(new CCCopilotResult(CCLocalizationManager.STR(LocalStrings.Oops_Something_went_wrong)));
            return;
        }
        CCCopilotPrompt prompt = new CCCopilotPrompt(message, "");
        CCSession session =
                CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
        kCopilot().generateForPrompt(
                prompt,
                session.username(),
                session.sessionName(),
                thread.senderEmail(),
                kComposeGenerateType.kGenerateReply,
                thread.latestHeader(),
                (result, error) -> {
                    if (error == null) {
                        block.reply(result);
                    } else {
                        block.reply(error);
                    }
                }
        );
    }

    /**
     * Placeholder for the compose body: the hint to call Copilot only when canShowCopilot passes,
     * else the plain message label.
     */
    public String copilotPrompt() {
        if (canShowCopilot()) {
            return CCLocalizationManager.STR(LocalStrings.Start_typing_or_enter_ccc_for_Copilot);
        } else {
            return CCLocalizationManager.STR(LocalStrings.Message);
        }
    }

    /**
     * Acts as a toggle: sending the value already stored clears it and posts nothing. Otherwise
     * the value is stored as given, but negatives are sent as 0. Example: stored 0 and feedback -1
     * stores -1 and posts 0; a second call with -1 deletes it and posts nothing.
     */
    public void debugSummaryForId(String replyId, int feedback) {
        if (feedbackForReplyId(replyId) == feedback) {
            removeFeedbackForReplyId(replyId);
            return;
        }
        saveFeedbackForReplyId(feedback, replyId);
        if (feedback < 0) {
            feedback = 0;
        }
        JSONObject json = new JSONObject();
        CCNullSafety.putInJSONObject(json, "reply_id", replyId);
        CCNullSafety.putInJSONObject(json, "feedback", feedback);

        CanaryCoreNetworkManager.kNetwork().post("https://ai.mail-assistant.example/debug",
                json, (json1, resp) -> {
                    // The callback only logs the failure message; the response body is ignored.
                    if (json1 != null) {
                        CCLog.d(TAG, json1.getMessage());
                    }
                });
    }

    public void expandSummaryForTid(long tid) {
        removeFeedbackForReplyId(tid + "");
    }

    /**
     * Reads the cache first, then the store, defaulting to 0, and caches whatever it found,
     * including that default, so later misses skip the store.
     */
    public int feedbackForReplyId(String replyId) {
        Integer cacheValue = feedbackCache.get(replyId);
        if (cacheValue != null) {
            return cacheValue.intValue();
        }
        Integer feedback = (Integer) feedbackDB.getObject(replyId);
        if (feedback == null) {
            feedback = 0;
        }
        feedbackCache.put(replyId, feedback);
        return feedback;
    }

    /**
     * The request starts with the shared fields; jsonBlock then adds the prompt and context
     * fields, and req posts it to the reply endpoint and converts the answer. jsonBlock must run
     * before req on every path, since both write to and read from the same request object. A reply
     * with a header parses that message: if parsing yields no pruned HTML the context is empty
     * with the app's language, otherwise the extracted text is cut to 2000 characters and its
     * detected language is sent. Any other case sends empty context, is_reply 0 and the app's
     * language.
     */
    public void generateForPrompt(
            CCCopilotPrompt prompt,
            String user,
            String sender,
            String to,
            kComposeGenerateType generateType,
            CCHeader headerOfInterest,
            CCCopilotResultCompletionBlock block) {
        JSONObject request = new JSONObject();
        CCNullSafety.putInJSONObject(request, "user", user);
        CCNullSafety.putInJSONObject(request, "token", UUID.randomUUID().toString().toLowerCase());
        CCNullSafety.putInJSONObject(request, "sender_name", sender);
        CCNullSafety.putInJSONObject(request, "to", to);
        CCNullSafety.putInJSONObject(request, "d", CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_HELP_IMPROVE_COPILOT)
                && CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_COMPOSE));
        ParserCompletionBlock req = () -> {
            CanaryCoreNetworkManager.kNetwork().post("https://ai.mail-assistant.example/v2/reply",
                    request, (error, response) -> {
                        JSONObject json = CCNullSafety.newJSONObject(response);
                        String result = CCNullSafety.getJSONString(json, "completion");
                        String generatedSubject = CCNullSafety.getJSONString(json, "subject");
                        // Same "Subject:" stripping as in adjustForOperation, with an added null
                        // check on the subject.
                        if (generatedSubject != null
                                && generatedSubject.length() > "Subject:".length()
                                && generatedSubject.startsWith("Subject:")) {
                            generatedSubject = generatedSubject.substring("Subject:".length());
                            generatedSubject = CanaryCoreUtilitiesManager.kUtils().cleanString(generatedSubject);
                        }
                        // Same success rule as the rewrite path: no transport error and a
                        // non-empty completion.
                        if (error == null && result.length() > 0) {
                            CanaryCoreEventsManager.kEvents().record(
                                    CanaryCoreEventsManager.kFeatureEventCopilotGenerated
                            );
                            result = result.replace("\\n", "\n");
                            String id = CCNullSafety.getJSONString(json, "id");
                            block.call(
                                    new CCCopilotResult(result, generatedSubject, id), null
                            );
                        } else {
                            CCCopilotResult copilotError;

                            String errorString = CCNullSafety.getJSONString(json, "error_str");
                            if (errorString.length() > 0) {
                                copilotError = new CCCopilotResult(errorString);
                            } else {
                                copilotError = new CCCopilotResult(CCLocalizationManager.STR(LocalStrings.Oops_Something_went_wrong));
                            }
                            CanaryCoreEventsManager.kEvents().record(
                                    CanaryCoreEventsManager.kFeatureEventCopilotFailed
                            );
                            block.call(null, copilotError);
                        }
                    });
        };

        CCCopilotComposeJsonBlock jsonBlock = (text, replyFlag, langCode) -> {
            CCNullSafety.putInJSONObject(request, "title", prompt.title);
            CCNullSafety.putInJSONObject(request, "text", prompt.text);
            CCNullSafety.putInJSONObject(request, "email", text);
            CCNullSafety.putInJSONObject(request, "is_reply", replyFlag);
            CCNullSafety.putInJSONObject(request, "language_code", langCode);
        };

        if (generateType == kComposeGenerateType.kGenerateReply && headerOfInterest != null) {
            CanaryCoreParsingManager.kParser().parse(headerOfInterest.mid, task -> {
                if (task == null || task.prunedHtml == null) {
                    jsonBlock.call("", 1,
                            CCLocalizationManager.kLocale().activeLanguageCode());
                    req.call();
                    return;
                }
                CanaryCoreRelationsManager.kRelations().extractInformationFromHtml(
                        task.prunedHtml,
                        headerOfInterest.senderEmail(),
                        (text, contacts, senderEmail, senConf, organization, title, phone, senVerified, profilePhoto) -> {
                            // Caps the context, so a 3500-character body sends only its first 2000
                            // characters, and language detection sees the same cut text.
                            if (text.length() > 2000) {
                                text = text.substring(0, 2000);
                            }
                            String langCode = languageForText(text);
                            jsonBlock.call(text, 1, langCode);
                            req.call();
                        });
            });
            return;
        }
        jsonBlock.call("", 0,
                CCLocalizationManager.kLocale().activeLanguageCode());
        req.call();
    }

    /**
     * Accepts a progress block but never calls it; everything goes through the plain overload,
     * with results only through the completion block.
     */
    public void generateForPrompt(
            CCCopilotPrompt prompt,
            String user,
            String sender,
            String to,
            kComposeGenerateType generateType,
            CCHeader headerOfInterest,
            @SuppressWarnings("unused") CCCopilotResultProgressBlock _block,
            CCCopilotResultCompletionBlock block) {
        generateForPrompt(prompt, user, sender, to, generateType, headerOfInterest, block);
    }

    /**
     * A summary counts as expanded while its stored value is 0, which includes threads never
     * toggled.
     */
    public boolean hasExpandedSummaryForTid(long tid) {
        return feedbackForReplyId(tid + "") == 0;
    }

    /**
     * The summary store serializes each result through its dictionary form as an FST map and
     * rebuilds it with fromDict; the feedback store uses the store's default serializer. Only the
     * summary store's corruption flag is merged into isCorrupted.
     */
    public void initializeDBs() {
        summaryDB = KeyValueDB.dbWithName("threads.summary.ldb",
                new LambdaSerializer(object -> {
                    CCCopilotResult result = ((CCCopilotResult) object);
                    return LambdaSerializer.serializeFSTMap(result.serializableDict());
                }, bytes -> CCCopilotResult.fromDict(LambdaSerializer.deserializeFSTMap(bytes))));
        feedbackDB = KeyValueDB.dbWithName("threads.summary.feedback.ldb");
        isCorrupted |= summaryDB.isCorrupted;
    }

    /**
     * True only between the summary post and its response for that thread.
     */
    public boolean isSummaryProgressRunningForTid(long tid) {
        return generatingSummaryForTid.contains(tid);
    }

    /**
     * Returns an empty string for empty input or when Tika reports "unknown", so callers send an
     * empty language code instead of that word.
     */
    public String languageForText(String text) {
        if (text.length() == 0) {
            return "";
        }
        String detectedISO = new LanguageIdentifier(text).getLanguage();
        if (detectedISO.equals("unknown")) {
            return "";
        } else {
            return detectedISO;
        }
    }

    /**
     * Type 4 is the translate path in adjustForOperation; the locale comes from the title's
     * language mapping, falling back to the app's active language code when the mapping is null or
     * empty.
     */
    public CCCopilotAdjustOperation languageOperationForTitle(String title) {
        CCCopilotAdjustOperation op = new CCCopilotAdjustOperation();
        op.type = 4;
        op.selectedLocale = !CCNullSafety.nullOrEmpty(CCLocalizationManager.kLocale().localeForLanguage(title)) ?
                CCLocalizationManager.kLocale().localeForLanguage(title) : CCLocalizationManager.kLocale().activeLanguageCode();
        return op;
    }

    /**
     * Clears both cache layers; the update notification, carrying the key string, is posted only
     * when the thread is the active one.
     */
    public void removeSummaryResultForTid(long tid) {
        String key = tid + "";
        summaryCache.remove(key);
        summaryDB.delObject(key);
        if (CanaryCoreActiveManager.kCore().getActiveThread() != null &&
                CanaryCoreActiveManager.kCore().getActiveThread().tid == tid) {
            CanaryCoreNotificationService.kNotifications()
                    .postNotification(CanaryCoreNotificationService.kNotificationCopilotSummaryUpdated, key);
        }
    }

    /**
     * Synchronized, so read-through lookups for summaries run one at a time. Null or empty keys
     * return null, and store misses are not cached, so a later call reads the store again.
     */
    public synchronized CCCopilotResult resultFromTid(String key) {
        if (CCNullSafety.nullOrEmpty(key)) {
            return null;
        }
        // Check if the result is in the memory cache
        CCCopilotResult cached = summaryCache.get(key);
        if (cached != null) {
            return cached;
        }
        CCCopilotResult result = (CCCopilotResult) summaryDB.getObject(key);
        if (result != null) {
            summaryCache.put(key, result);
        }
        return result;
    }

    /**
     * Writes the memory cache first, then the store.
     */
    public void saveSummaryResult(CCCopilotResult result, long tid) {
        String key = tid + "";
        summaryCache.put(key, result);
        summaryDB.setObject(key, result);
    }

    /**
     * The same three prompts come back for every sender, each with empty text.
     */
    public ArrayList standardPromptsForSender(String sender) {
        ArrayList prompts = new ArrayList<CCCopilotPrompt>();
        prompts.add(new CCCopilotPrompt("Positive", ""));
        prompts.add(new CCCopilotPrompt("Negative", ""));
        prompts.add(new CCCopilotPrompt("Delay", ""));
        return prompts;
    }

    /**
     * A null thread calls back with all nulls, and a cached summary calls back at once on the
     * caller's thread. Otherwise each header is parsed and its text gathered; the counter's block
     * then builds and posts the request. Each header increments the counter before its parse and
     * decrements it when parsing finishes or fails; with no headers, complete() is called
     * directly. Network results reach the block on the main thread.
     */
    public void summarizeThread(
            CCThread thread,
            String username,
            CCCopilotSummaryResultCompletionBlock block) {
        if (thread == null) {
            block.call(null, null, null);
            return;
        }
        CCCopilotResult result = summaryResultForTid(thread.tid);
        if (result != null) {
            block.call(result, null, thread);
            return;
        }
        JSONObject authRequest = new JSONObject();
        // The link manager adds authentication fields; the object it returns is the request used
        // from here on.
        JSONObject request = CanaryCoreLinkManager.kLinks().setSearchAuthenticationToJson(authRequest);
        // Unlike the compose paths, the d flag here pairs help-improve with the summary
        // preference.
        CCNullSafety.putInJSONObject(request, "d", CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_HELP_IMPROVE_COPILOT) &&
                CanaryCorePreferencesManager.kPreferences()
                        .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_SUMMARY));

        // Collect the parsed body of each message in the thread, newest first
        ArrayList<String> mids = new ArrayList<>();
        ConcurrentHashMap<String, String> bodiesForCounter = new ConcurrentHashMap<>();
        CCAtomicCounter counter = new CCAtomicCounter(() -> {
            // Joins the gathered bodies in mids order, skipping empty or missing ones with " \n\n
            // " between them: bodies "A", "" and "B" give "A \n\n B". The joined text is used only
            // to detect the language; the thread payload comes from getThreadData.
            String totalBody = "";
            for (String mid : mids) {
                String msg = bodiesForCounter.get(mid);
                if (!CCNullSafety.nullOrEmpty(msg)) {
                    if (!CCNullSafety.nullOrEmpty(totalBody)) {
                        totalBody += " \n\n " + msg;
                    } else {
                        totalBody = msg;
                    }
                }
            }
            CCNullSafety.putInJSONObject(request, "thread", getThreadData(thread));
            CCNullSafety.putInJSONObject(request, "user_session_email", thread.session);
            CCSession session =
                    CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
            CCNullSafety.putInJSONObject(request, "user_session_name", session.sessionName());
            CCNullSafety.putInJSONObject(request, "today", LocalDateTime.now().format(formatter));
            CCNullSafety.putInJSONObject(request, "prompt", 1);
            CCNullSafety.putInJSONObject(request, "language_code",
                    languageForText(totalBody));
            // Run the actual request to the AI endpoint
            generatingSummaryForTid.add(thread.tid);
            CanaryCoreNetworkManager.kNetwork().post("https://ai.mail-assistant.example/summarize",
                    request, (error, response) -> {
                        JSONObject json = CCNullSafety.newJSONObject(response);
                        String result1 = CCNullSafety.getJSONString(json, "completion");
                        generatingSummaryForTid.remove(thread.tid);

                        if (error == null && !CCNullSafety.nullOrEmpty(result1)) {
                            CanaryCoreEventsManager.kEvents().record(
                                    CanaryCoreEventsManager.kFeatureEventCopilotSummaryGenerated
                            );
                            String resultString = result1.replace("\\n", "\n");
                            String id = CCNullSafety.getJSONString(json, "id");
                            CCCopilotResult summaryResult =
                                    new CCCopilotResult(resultString, "", id);
                            // Saved before the block runs, so a lookup triggered by the callback
                            // already finds it in the cache.
                            saveSummaryResult(summaryResult, thread.tid);
                            Executor.executeOnMainThread(() -> {
                                block.call(summaryResult, null, thread);
                            });
                        } else {
                            CCCopilotResult error2;
                            String errorString = CCNullSafety.getJSONString(json, "error_str");
                            if (!CCNullSafety.nullOrEmpty(errorString)) {
                                error2 = new CCCopilotResult(errorString);
                            } else {
                                error2 = new CCCopilotResult(
                                        CCLocalizationManager.STR(LocalStrings.Oops_Something_went_wrong)
                                );
                            }
                            CanaryCoreEventsManager.kEvents().record(
                                    CanaryCoreEventsManager.kFeatureEventCopilotSummaryFailed
                            );
                            Executor.executeOnMainThread(() -> {
                                block.call(null, error2, thread);
                            });
                        }
                        // Posted after the callback is queued on both success and failure, with
                        // the thread as payload.
                        CanaryCoreNotificationService.kNotifications().postNotification(
                                CanaryCoreNotificationService.kNotificationSummaryGenerated, thread);
                    });
        });
        // Paired with finishedWithHeaders on both exit paths, once the header list has been read.
        thread.requestHeaders();
        ArrayList<CCHeader> headers = thread.headers();
        if (headers == null || headers.size() == 0) {
            counter.complete();
            thread.finishedWithHeaders();
            return;
        }
        // Walks from the last header to the first, so mids holds ids in reverse list order, which
        // sets the order of the join.
        for (int i = headers.size() - 1; i >= 0; i--) {
            CCHeader header = headers.get(i);
            if (header == null) {
                continue;
            }
            mids.add(header.mid);
            counter.incrementCounter();
            // Each parse result is handled on the serial queue; a failed parse only decrements,
            // leaving no body for that id, so the join skips it.
            CanaryCoreParsingManager.kParser().parse(header.mid, (task2) -> queue.executeAsync(() -> {
                if (task2 == null || task2.prunedHtml == null) {
                    counter.decrementCounter();
                    return;
                }
                CanaryCoreRelationsManager.kRelations().extractInformationFromHtml(
                        task2.prunedHtml,
                        username,
                        (text, title, filters, senderEmail, senConf, organization, senderPhone, senVerified, profilePhoto) -> {
                            // Stored by message id so the join can restore mids order no matter
                            // which parse finishes first.
                            bodiesForCounter.put(header.mid, text);
                            counter.decrementCounter();
                        });
            }));
        }
        thread.finishedWithHeaders();
    }

    /**
     * Summary keys are the thread id as a decimal string, the same form saveSummaryResult writes.
     */
    public CCCopilotResult summaryResultForTid(long tid) {
        return resultFromTid(tid + "");
    }

    /**
     * Flips between stored 0 (expanded) and 1 (collapsed) under the thread id key.
     */
    public void toggleSummaryStateForTid(long tid) {
        if (hasExpandedSummaryForTid(tid)) {
            collapseSummaryForTid(tid);
        } else {
            expandSummaryForTid(tid);
        }
    }

    /**
     * Reports two analytics properties: the compose one is true only when the kill switch is off
     * and the compose preference is on, and the summary one only when the remote summary flag and
     * the summary preference are both on.
     */
    public void updateUserProperty() {
        boolean disable = canShowCopilotCompose() && CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_COMPOSE);
        CCAnalyticsManager.kAnalytics().updateUserProperty(
                CCAnalyticsManagerImplementation.kAnalyticsPropertyCopilotDisable, disable);

        boolean summary = canShowCopilotSummary() && CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_SUMMARY);
        CCAnalyticsManager.kAnalytics().updateUserProperty(
                CCAnalyticsManagerImplementation.kAnalyticsPropertyUsingCopilotSummary, summary);
    }
}
