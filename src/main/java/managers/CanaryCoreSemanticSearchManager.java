/*
 * Answers natural-language requests about mail through a remote service and a local text index. A
 * query first goes to the classify endpoint, and the returned command class picks one path:
 * generating an email, extracting details for an action, or a lexical search. The search path
 * narrows message ids by received-time filters, reranks them twice, and streams an answer built
 * from the matching headers or help articles. Two sets of message ids still missing the
 * semantic-indexed flags are refilled from the realm, and the update tick calls indexNow once
 * enough time has accumulated.
 */
package managers;

import async.SerialExecutor;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreThreadCache;

import classes.CCCache;
import classes.TimeConverter;

import com.google.gson.Gson;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import managers.blocks.CCMidsSearchLemmaCompletionBlock;
import managers.blocks.CCRerankBlock;
import managers.blocks.CCSearchContextBlock;
import managers.blocks.CCSearchProgressBlock;
import managers.blocks.CCSearchRayIdBlock;
import managers.blocks.CCSearchResultsCompletionBlock;
import managers.blocks.copilotchat.CCClassifyQueryBlock;
import managers.blocks.copilotchat.CCCopilotResultCompletionBlock;
import managers.blocks.copilotchat.CCCopilotResultProgressBlock;
import managers.blocks.copilotchat.CCGetDetailForActionBlock;
import managers.offline.CanaryCoreMoveManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CCUpdateDelegate;
import managers.views.kComposeGenerateType;

import objects.CCCopilotPrompt;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCSession;
import objects.CCStreamedTaskResult;
import objects.CCThreadSafeSet;
import objects.blocks.CCStreamedTaskCompletionBlock;
import objects.blocks.CCStreamedTaskProgressBlock;
import objects.enumerations.CCCustomFlag;
import objects.search.Rerankers.CCSearchReranker;

import org.json.JSONArray;
import org.json.JSONObject;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;
import shared.CCTime;

public class CanaryCoreSemanticSearchManager implements CCUpdateDelegate {
    
    /**
     * Command classes are compared against the "cmd_class" value that /classify_cmd returns, and
     * these strings choose the branch taken in searchResultsForTerm and getDetailsForAction.
     */
    public static final String kQueryClassFreeSlots = "get_free_slots";
    public static final String kQueryClassAddAccount = "add_account_to_canary";
    public static final String kQueryClassOnApp = "query_on_app";
    public static final String kQueryClassOnEmail = "query_on_email";
    public static final String kQueryClassBlockSender = "block_sender";
    public static final String kQueryClassCompose = "compose_email";
    public static final String kQueryClassMoveToFolder = "move_to_folder";
    /**
     * Log prefix passed to CCLog.d by the search flow.
     */
    private String TAG = "[SemanticSearch]";
    private String Debug = "[Semantic-Debug]";
    private CCCache cache;
    /**
     * Formats the local time to whole seconds with a literal T and no zone offset, for the "today"
     * field of the classify request.
     */
    private DateTimeFormatter formatter;
    /**
     * Serial executor, so background realm queries queued here run one at a time, in submission
     * order.
     */
    private SerialExecutor queue;
    /**
     * Message ids that still lack the subject semantic-indexed flag; filled from the realm and by
     * indexTextForMid.
     */
    private CCThreadSafeSet lazySubjQueue;
    /**
     * Message ids that still lack the body semantic-indexed flag; filled the same way as the
     * subject set.
     */
    private CCThreadSafeSet lazyBodyQueue;
    private double totalTime;
    private double totalIndexes;
    private boolean queuedLazy;
    /**
     * Sum of the dt values passed to update since the last indexNow call; it resets to zero once
     * it reaches 10.
     */
    private double accumDt;
    /**
     * volatile is required for the double-checked locking in getInstance, so no thread can see a
     * reference to a half-built instance.
     */
    private volatile static CanaryCoreSemanticSearchManager mInstance = null;
    public CanaryCoreSemanticSearchManager() {
        // setup defaults
        TAG = "[SemanticSearch]";
        Debug = "[Semantic-Debug]";
        cache = new CCCache(20);
        formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        queue = new SerialExecutor("io.canary.semantic.index");
        lazySubjQueue = new CCThreadSafeSet();
        lazyBodyQueue = new CCThreadSafeSet();
        
        // The first fill of both lazy sets runs on the serial queue instead of in the constructor
        // body, so the realm scans do not block whoever first asks for the singleton.
        queue.executeAsync(() -> {
            this.lazySubjQueue.add(CCRealm.kRealm().midsWithoutCustomFlag(CCCustomFlag.CustomFlagIndexedSemanticSubject));
            this.lazyBodyQueue.add(CCRealm.kRealm().midsWithoutCustomFlag(CCCustomFlag.CustomFlagIndexedSemanticBody));
            lazy();
        });
    }
    
    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the lock stops two racing threads from each building an instance.
     */
    private static CanaryCoreSemanticSearchManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreSemanticSearchManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreSemanticSearchManager();
                }
            }
        }
        
        return mInstance;
    }

    /**
     * Public access point; every caller shares the single instance created by getInstance.
     */
    public static CanaryCoreSemanticSearchManager kSemanticSearch() {
        return CanaryCoreSemanticSearchManager.getInstance();
    }


    /**
     * Calls block exactly once, with ten arguments: ray id, enhanced query, typo-fixed query,
     * category, stemmed words, nouns, negation words, negation nouns, entity filters and an error
     * message. Every failure path passes nulls, and only a credit-limit error fills the last slot.
     * The query and historyStr must be non-null, because isEmpty is called on both.
     */
    public void classifyQuery(String query, String historyStr, CCClassifyQueryBlock block) {
        // An empty query returns all nulls at once, without a network call. Callers treat the null
        // category as a failure.
        if (query.isEmpty() == true) {
            block.call(null, null, null, null, null, null, null, null, null, null);
            return;
        }
        
        JSONObject body = new JSONObject();
        body.put("query", query);
        body.put("prompt", 1);
        // History is sent only when it is non-empty and the copilot manager allows chatbot
        // history, so the server may classify without earlier turns.
        if (historyStr.isEmpty() == false && CanaryCoreCopilotManager.kCopilot().canUseChatbotHistory() == true) {
            body.put("history", historyStr);
        }
        if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS) {
            body.put("platform", "windows");
        } else {
            body.put("platform", "android");
        }
        body.put("version", CanaryCoreUtilitiesManager.kUtils().packageVersion());
        // These numeric selectors for prompt, breakdown and pipeline are sent as fixed values; the
        // server decides what they select.
        body.put("breakdown_prompt", 7);
        body.put("pipeline", 1);
        body.put("today", LocalDateTime.now().format(formatter));
        JSONObject pipelineArgs = new JSONObject();
        pipelineArgs.put("ans_or_act_prompt", 1);
        pipelineArgs.put("act_prompt", 1);
        pipelineArgs.put("ans_prompt", 2);
        body.put("pipeline_prompts", pipelineArgs);
        
        // The callback gets either an error or a response string, and each branch below ends by
        // calling block once.
        CanaryCoreLinkManager.kLinks().postJsonForSearch(body, "/classify_cmd", (err, res) -> {
            if (err != null) {
                JSONObject json;
                try {
                    // The error message is parsed as JSON to read a status and an error text. If
                    // parsing throws, the caller gets the plain all-null failure.
                    json = CCNullSafety.newJSONObject(err.getMessage());
                } catch (Exception e) {
                    block.call(null, null, null, null, null, null, null, null, null, null);
                    return;
                }
                
                // Only a 401 status whose error text is exactly "limit exceeded" is turned into
                // the localized out-of-credits message. Any other error gives all nulls.
                if (json != null && CCNullSafety.getJSONInt(json, "status") == 401
                    && CCNullSafety.getJSONString(json, "error").equals("limit exceeded") == true) {
                    block.call(null, null, null, null, null, null, null, null, null, CCLocalizationManager.STR(LocalStrings.You_have_used_up_your_Copilot_credits_More_coming_soon));
                } else {
                    block.call(null, null, null, null, null, null, null, null, null, null);
                }
                return;
            }
            
            JSONObject json = CCNullSafety.newJSONObject(res);
            JSONObject items = CCNullSafety.getJSONObject(json, "items");
            // A response without an "items" object or without "cmd_class" in it is treated like a
            // failure.
            if (items == null || items.has("cmd_class") == false) {
                block.call(null, null, null, null, null, null, null, null, null, null);
                return;
            }
            
            String category = CCNullSafety.getJSONString(items, "cmd_class");
            String typoFixedQuery = CCNullSafety.getJSONString(items, "fix");
            JSONObject breakDownResponse = CCNullSafety.getJSONObject(items, "breakdown");
            String enhancedQuery = CCNullSafety.getJSONString(breakDownResponse, "query");
            String rayId = CCNullSafety.getJSONString(breakDownResponse, "ray_id");
            // The four word arrays are read with org.json getJSONArray, which throws when a key is
            // absent. The breakdown object therefore needs "words", "nouns", "negation_words" and
            // "negation_nouns".
            ArrayList<String> stemmedWords = CCSearchReranker.lowercaseWords(breakDownResponse.getJSONArray("words"));
            ArrayList<String> nouns = CCSearchReranker.lowercaseWords(breakDownResponse.getJSONArray("nouns"));
            ArrayList<String> stemmedNegationWords = CCSearchReranker.lowercaseWords(breakDownResponse.getJSONArray("negation_words"));
            ArrayList<String> negationNouns = CCSearchReranker.lowercaseWords(breakDownResponse.getJSONArray("negation_nouns"));
            JSONObject entities = CCNullSafety.getJSONObject(breakDownResponse, "filters");
            // Gson turns the filters object into a raw map. JSON arrays become lists and JSON
            // strings become strings, so a filter such as "receivedTime" can arrive as either
            // type. That is why contextWithReceivedTimes and filterMids accept Object.
            ConcurrentHashMap<String, ArrayList<String>> extractedEntities = new Gson().fromJson(entities.toString(), ConcurrentHashMap.class);
            block.call(rayId, enhancedQuery, typoFixedQuery, category, stemmedWords, nouns, stemmedNegationWords, negationNouns, extractedEntities, null);
        });
    }
    
    /**
     * Builds the readable time-filter text shown in the search status line. Example: ">=
     * 1651363673" splits into ">=" and the seconds, is multiplied to milliseconds, becomes a Date,
     * and is returned as ">=" followed by keyDateDescription of that date. Several entries are
     * joined with ", ".
     */
    public String contextWithReceivedTimes(Object filteredReceivedTime) {
        //filteredReceivedTime in the format operator timeticks e.g. >= 1651363673;
        // each entry is turned into the operator followed by a readable date description.
        ArrayList<String> recTimesArr = null;
        // A single string is wrapped in a one-element list. Any other type, null included, leaves
        // the list null, so the method returns an empty string.
        if (filteredReceivedTime instanceof String) {
            recTimesArr = CCNullSafety.newList((String)filteredReceivedTime);
        } else if (filteredReceivedTime instanceof ArrayList) {
            recTimesArr = (ArrayList<String>)filteredReceivedTime;
        }

        if (recTimesArr == null || recTimesArr.isEmpty() == true) {
            return "";
        }

        ArrayList<String> Filters = new ArrayList<String>();
        for (String ft : recTimesArr) {
            String[] values = ft.split(" ");
            // An entry that does not split into exactly two space-separated tokens, such as one
            // with an extra space, is skipped without error.
            if(values.length != 2)
                continue;
            String operator = values[0];
            String tmpDateInSeconds = values[1];
            try {
                // Convert the receivedTime from seconds to milliseconds
                long receivedTimeValue = Long.valueOf(tmpDateInSeconds) * 1000;
                Date RecDate = new Date(receivedTimeValue);
                String fromOldDate = CanaryCoreUtilitiesManager.kUtils().keyDateDescription(RecDate);
                Filters.add(String.format("%s %s", operator, fromOldDate));
            } catch (NumberFormatException e) {
                // Skip entries whose timestamp is not a valid number
            }
        }
        // If every entry was skipped, the join of an empty list gives an empty string, and the
        // caller then leaves out the "Filtering by" prefix.
        return String.join(", ", Filters);
    }
    
    /**
     * Keeps only the ids whose cached header received time passes every time filter, so the
     * filters combine with AND. A null or empty input gives a new empty set. When no filter can be
     * parsed, the same input set is returned as it is, not a copy.
     */
    public HashSet filterMids(HashSet<String> mids, Object filteredReceivedTime) {
        if (mids == null || mids.isEmpty() == true) {
            return new HashSet();
        }
        
        ArrayList<String> recTimesArr = new ArrayList<>();
        // A null or unrecognized filter value leaves the list empty, so the next check returns
        // mids unfiltered.
        if (filteredReceivedTime instanceof String) {
            recTimesArr = CCNullSafety.newList((String)filteredReceivedTime);
        } else if (filteredReceivedTime instanceof ArrayList) {
            recTimesArr = (ArrayList<String>)filteredReceivedTime;
        }
        
        if (recTimesArr.isEmpty() == true) {
            return mids;
        }
        
        //filteredReceivedTime is in the format operator and a timestamp in seconds. For example, >= 1578018000
        ArrayList<Predicate<Long>> Predicates = new ArrayList<Predicate<Long>>();
        for (String ft : recTimesArr) {
            String[] tokens = ft.split(" ");
            if(tokens.length != 2)
                continue;
            String operator = tokens[0];
            String tmpDate = tokens[1];
            try {
                // Convert the receivedTime from seconds to milliseconds
                long receivedTime = (long)Double.parseDouble(tmpDate) * 1000;
                
                // A lone "==" filter means a whole-day window from the timestamp to 86,400,000 ms
                // later, both ends inclusive. Example: "== 1578018000" matches 1578018000000
                // through 1578104400000. The size check counts raw entries, so even a skipped
                // second entry turns "==" into an exact millisecond match.
                if (operator.equals("==") == true && recTimesArr.size() == 1) {
                    Predicates.add(item -> (item >= receivedTime && item <= (receivedTime + (60 * 60 * 24) * 1000L)));
                } else if (operator.equals("==") == true) {
                    Predicates.add(item -> (item.longValue() == receivedTime));
                } else if (operator.equals(">=") == true) {
                    Predicates.add(item -> (item >= receivedTime));
                } else if (operator.equals("<=") == true) { // to dates
                    Predicates.add(item -> (item <= receivedTime));
                } else if (operator.equals(">") == true) {
                    Predicates.add(item -> (item > receivedTime));
                } else if (operator.equals("<") == true) {
                    Predicates.add(item -> (item < receivedTime));
                }
            } catch (NumberFormatException e) {
                // Skip entries whose timestamp is not a valid number
            }
        }
        
        if (Predicates.isEmpty() == false) {
            //apply filter on each mid and add to new set
            HashSet<String> filteredMids = new HashSet<String>();
            for (String mid : mids) {
                // Ids with no cached header are left out of the result, because their received
                // time cannot be tested.
                CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
                if (header == null) {
                    continue;
                }
                
                // The header's receivedTime goes through secondsToDate, and getTime() gives
                // milliseconds, the unit the predicates were built in.
                Date newDate = TimeConverter.getInstance().secondsToDate(header.receivedTime);
                boolean shouldAdd = true;
                // Stops at the first failing predicate, since one failure is enough to exclude the
                // id.
                for (Predicate<Long> item : Predicates) {
                    if (item.test(newDate.getTime()) == false) {
                        shouldAdd = false;
                        break;
                    }
                }
                
                if (shouldAdd == true) {
                    filteredMids.add(mid);
                }
            }
            
            //return filtered mids
            return filteredMids;
        } else {
            return mids;
        }
    }
    
    /**
     * Generates an email body and subject from the user's request. Progress text is forwarded as
     * it arrives, and completion gets (text, subject), or (null, null) when no session is
     * available or generation reports an error.
     */
    public void generateComposeEmail(String query, CCHeader parentHeader, CCCopilotResultProgressBlock progressBlock, CCCopilotResultCompletionBlock completionBlock) {
        //prompt is the user query
        CCCopilotPrompt prompt = new CCCopilotPrompt("Custom", query);

        CCSession session;
        // Prefers the active session and otherwise falls back to the first enabled account. With
        // neither, nothing is generated.
        if (CanaryCoreActiveManager.kCore().activeSession != null) {
            session = CanaryCoreActiveManager.kCore().activeSession;
        } else {
            session = (CCSession)CCNullSafety.safeFirstObject(CanaryCoreAccountsManager.kAccounts().enabledAccounts());
        }
        if (session == null) {
            completionBlock.call(null, null);
            return;
        }

        // Passing a parent header makes the request a reply to that message; with no parent, a new
        // email is generated.
        kComposeGenerateType replyStyle = kComposeGenerateType.kGenerateReply;
        if (parentHeader == null) {
            replyStyle = kComposeGenerateType.kGenerateNew;
        }
        
        CanaryCoreCopilotManager.kCopilot().generateForPrompt(prompt, session.username(), session.yourName, "", replyStyle, parentHeader, copilotResult -> {
            progressBlock.call(copilotResult);
        }, (copilotResult, error) -> {
            if (error != null) {
                completionBlock.call(null, null);
                return;
            }
            
            completionBlock.call(copilotResult.text, copilotResult.subject);
        });
    }
    
    /**
     * Sends the query and its command class to /get_details_for_action and calls block once with
     * (folder, info map, extra data). The fields read depend on the class, and a request error
     * gives three nulls.
     */
    public void getDetailsForAction(String category, String query, CCGetDetailForActionBlock block) {
        JSONObject body = new JSONObject();
        body.put("query", query);
        body.put("cmd_class", category);
        
        CanaryCoreLinkManager.kLinks().postJsonForSearch(body, "/get_details_for_action", (err, res) -> {
            if (err != null) {
                block.call(null, null, null);
                return;
            }
            
            JSONObject json = CCNullSafety.newJSONObject(res);
            JSONObject items = CCNullSafety.getJSONObject(json, "items");
            if (category.equals(CanaryCoreSemanticSearchManager.kQueryClassFreeSlots) == true) {
                // For free-slot queries, only the third argument is set, with the raw
                // "datesToCheck" value, whatever JSON type it has.
                block.call(null, null, items.get("datesToCheck"));
            } else if (category.equals(CanaryCoreSemanticSearchManager.kQueryClassBlockSender) == true) {
                //get emails from items
                JSONArray emailsArr = CCNullSafety.getJSONArray(items, "email_addresses");
                // For block-sender queries, the map holds the "email_addresses" JSONArray under
                // "emails", and no folder is passed.
                ConcurrentHashMap infoMap = new ConcurrentHashMap<>();
                infoMap.put("emails", emailsArr);
                
                block.call(null, infoMap, null);
            } else {
                // Every other class, move_to_folder and add-account among them, reads a target
                // folder plus provider and email address. The map keys "provider" and "email" are
                // what searchResultsForTerm reads back.
                String folder = CCNullSafety.getJSONString(items, "folder");
                ConcurrentHashMap<String, String> infoMap = new ConcurrentHashMap<>();
                String provider = CCNullSafety.getJSONString(items, "email_service_provider");
                String email = CCNullSafety.getJSONString(items, "email_address");
                infoMap.put("provider", provider);
                infoMap.put("email", email);
                block.call(folder, infoMap, null);
            }
        });
    }
    
    /**
     * Called from update. It does nothing unless both the chatbot and embedding-search gates pass
     * and at least one lazy set is non-empty.
     */
    public void indexNow() {
        if (shouldEnableChatbot() == false || shouldUseEmbeddingSearch() == false) {
            return;
        }
        
        if (lazyBodyQueue.isEmpty() == false || lazySubjQueue.isEmpty() == false) {
            // While under 99% of messages carry the indexing flags, a set that has emptied is
            // refilled from the realm. Example: subject set empty, body set not empty, progress
            // 0.5: only the subject set is refilled.
            if (CCRealm.kRealm().customFlagProgress() < 0.99) {
                if (lazySubjQueue.isEmpty() == true) {
                    lazySubjQueue.add(CCRealm.kRealm().midsWithoutCustomFlag(CCCustomFlag.CustomFlagIndexedSemanticSubject));
                }
                if (lazyBodyQueue.isEmpty() == true) {
                    lazyBodyQueue.add(CCRealm.kRealm().midsWithoutCustomFlag(CCCustomFlag.CustomFlagIndexedSemanticBody));
                }
            }
            
            lazy();
        }
    }
    
    /**
     * Queues one message for whichever semantic flags it is still missing, so an already indexed
     * message adds nothing, and then calls lazy.
     */
    public void indexTextForMid(String mid) {
        if (CCRealm.kRealm().doesMidHaveCustomFlag(mid, CCCustomFlag.CustomFlagIndexedSemanticSubject) == false) {
            lazySubjQueue.add(mid);
        }
        if (CCRealm.kRealm().doesMidHaveCustomFlag(mid, CCCustomFlag.CustomFlagIndexedSemanticBody) == false) {
            lazyBodyQueue.add(mid);
        }
        lazy();
    }
    
    /**
     * Called after the lazy sets change. Both the chatbot gate and the embedding-search gate must
     * pass before it goes further.
     */
    public void lazy() {
        if (shouldEnableChatbot() == false) {
            return;
        }
        
        if (this.shouldUseEmbeddingSearch() == false) {
            return;
        }
    }
    
    /**
     * Runs the lexical lookup in two stages and calls completionBlock before returning, with
     * (mids, articleIds). The first stage searches with the nouns, or the stemmed terms when there
     * are no nouns, under the "any" key. lemmaNouns and stemmedTerm must be non-null.
     */
    public void midsSearchLemma(HashSet lemmaTerm, HashSet lemmaNouns, HashSet stemmedTerm, boolean shouldGetKbArticles, boolean shouldIncludeDeleted, CCMidsSearchLemmaCompletionBlock completionBlock) {
        HashSet<String> mids = new HashSet<>();
        HashSet<String> articleIds = new HashSet<>();
        if (lemmaNouns.size() > 0 || stemmedTerm.size() > 0) {
            ConcurrentHashMap<String, ArrayList<String>> searchDict = new ConcurrentHashMap<>();
            searchDict.put("any", new ArrayList<>(lemmaNouns.size() > 0 ? lemmaNouns : stemmedTerm));
            // In article mode only article ids are fetched, and mids stays empty.
            if (shouldGetKbArticles == true) {
                articleIds = CanaryCoreTextIndexer.kTextIndexer().getArticlesIdUsingSearchDictionary(searchDict);
            } else {
                mids = CanaryCoreTextIndexer.kTextIndexer().getMidsUsingSearchDictionary(searchDict, null, shouldIncludeDeleted);
            }
        }
        
        // Fallback: fewer than 10 mail hits, or no article hits in article mode, triggers a mail
        // search on all lemma terms. This replaces mids and does not merge. Example: nouns
        // {invoice} give 3 mids, 3 < 10, so the search reruns with every lemma term.
        if ((mids.size() < 10 && shouldGetKbArticles == false) || (articleIds.size() == 0 && shouldGetKbArticles == true)) {
            ConcurrentHashMap<String, ArrayList<String>> searchDict = new ConcurrentHashMap<>();
            searchDict.put("any", new ArrayList<>(lemmaTerm));
            mids = CanaryCoreTextIndexer.kTextIndexer().getMidsUsingSearchDictionary(searchDict, null, shouldIncludeDeleted);
        }
        
        completionBlock.call(mids, articleIds);
    }
    
    /**
     * Scores the ids with BM25 and hands block at most the 100 best in score order. Null or empty
     * input gives an empty list at once.
     */
    public void rerankBM25(HashSet mids, ArrayList stemmedWords, ArrayList stemmedNOuns, CCRerankBlock block) {
        if (mids == null || mids.isEmpty() == true) {
            block.call(new ArrayList());
            return;
        }

        ArrayList<ArrayList<Object>> mlOutput = CCSearchReranker.scoreBM25(mids, stemmedWords, stemmedNOuns);
        //clean new mls output
        ArrayList<String> cleanedMlOutput = new ArrayList<String>();
        // Each scored unit carries the message id at index 1, and only the ids are kept, in their
        // scored order.
        for (ArrayList<Object> unit : mlOutput) {
            cleanedMlOutput.add((String)unit.get(1));
        }
                
        if (cleanedMlOutput.size() > 100) {
            // subList is a view of the larger list, so it is copied into a new ArrayList before
            // being passed on.
            List<String> resultList = cleanedMlOutput.subList(0, 100);
            block.call(new ArrayList<>(resultList));
            return;
        }
        
        block.call(cleanedMlOutput);
    }
    
    /**
     * Hands the reranked order to block before returning. isComplex, the embedding flag and the
     * query text go straight to CCSearchReranker.rerankMids.
     */
    public void rerankCustom(HashSet mids, ArrayList stemmedWords, ArrayList stemmedNOuns, String query, boolean isComplex, boolean isEmbedding, CCRerankBlock block) {        
        block.call(CCSearchReranker.rerankMids(mids, stemmedWords, stemmedNOuns, isComplex, isEmbedding, query));
    }
    
    /**
     * Whole search pipeline: classify the query, send the category through rayCallback, then
     * either take an action branch or search, filter, rerank and stream an answer. context
     * receives status strings, and null clears them; progress receives streamed text. completion's
     * first slot carries the message, the fifth the category, and the last the ray id.
     */
    public void searchResultsForTerm(String originalQuery, String historyStr, boolean restrictThread, CCSearchRayIdBlock rayCallback, CCSearchContextBlock context, CCSearchProgressBlock progress, CCSearchResultsCompletionBlock completion) {
        // AtomicReference holders let the nested lambdas update these timing values, since
        // captured locals must be effectively final.
        AtomicReference<Double> totalTime = new AtomicReference<>((double)CCTime.kSystemTime());
        AtomicReference<Double> toc = new AtomicReference<>(0.0);
        CCLog.d(TAG, "started search.........");
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kEventUseCopilotChatQuery);
        // Queued messages are persisted before any index lookup in this search.
        CanaryCoreTextIndexer.kTextIndexer().persistQueuedMessages();
        context.context(CCLocalizationManager.STR(LocalStrings.Analyzing_search_query));
        
        classifyQuery(originalQuery, historyStr, (rayId, fixedQuery, typoFixedQuery, category, stemmedWords, stemmedNOuns, stemmedNegationWords, negationNouns, entities, errorMessage) -> {
            // A missing category or an error message ends the search. The error message, possibly
            // null, goes into the message slot together with whatever ray id came back.
            if (category == null || category.isEmpty() == true || errorMessage != null) {
                context.context(null);
                completion.call(errorMessage, null, null, null, null, null, null, null, rayId);
                return;
            }
            
            // The ray id is reported before branching, so feedback can refer to it whatever path
            // follows.
            rayCallback.identify(rayId, category);
            
            // Compose requests never reach the index. With restrictThread, the active thread's
            // latest header makes the result a reply, and that branch needs an active thread.
            if (category.equals(CanaryCoreSemanticSearchManager.kQueryClassCompose) == true) {
                context.context(CCLocalizationManager.STR(LocalStrings.Generating_email));
                
                CCHeader header = null;
                if (restrictThread == true) {
                    header = CanaryCoreActiveManager.kCore().getActiveThread().latestHeader();
                }
                
                generateComposeEmail(originalQuery, header, copilotResult -> {
                    context.context(null);
                    progress.progress(copilotResult, null);
                }, (copilotText, subject) -> {
                    context.context(null);
                    
                    //generate email
                    if (copilotText != null) {
                        // On success the generated text and subject fill the message and seventh
                        // slots, and the category marks the result as a compose result. Failure
                        // sends the generic error with no category.
                        completion.call(copilotText, null, null, null, category, null, subject, null, rayId);
                    } else {
                        completion.call(CCLocalizationManager.STR(LocalStrings.Oops_Something_went_wrong), null, null, null, null, null, subject, null, rayId);
                    }
                });
                return;
            } else if (category.equals(CanaryCoreSemanticSearchManager.kQueryClassAddAccount) == true || category.equals(CanaryCoreSemanticSearchManager.kQueryClassBlockSender) == true) {
                context.context(CCLocalizationManager.STR(LocalStrings.Extracting_relevant_information));
                getDetailsForAction(category, originalQuery, (folder, extractedInfo, data) -> {
                    if (category.equals(CanaryCoreSemanticSearchManager.kQueryClassBlockSender) == true) {
                        String extractedEmails = (String)extractedInfo.get("emails");
                        context.context(null);
                        
                        // Block-sender results with no extracted emails end with the generic error
                        // message.
                        if (extractedEmails.isEmpty() == true) {
                            completion.call(CCLocalizationManager.STR(LocalStrings.Oops_Something_went_wrong), null, null, null, null, null, null, null, rayId);
                            return;
                        }
                        JSONObject blockedEmails = new JSONObject();
                        JSONObject selfEmails = new JSONObject();

                        JSONObject uniqueBlockedEmails = new JSONObject();
                        ConcurrentHashMap<String, String> emailsFromNames = new ConcurrentHashMap<>();
                        boolean isAnyValidEmailExist = emailsFromNames.size() > 0 || uniqueBlockedEmails.length() > 0;

                        // extraInfo gets only the maps that are non-empty, so consumers can check
                        // for a key instead of checking for emptiness.
                        ConcurrentHashMap<String, Object> extraInfo = new ConcurrentHashMap<>();
                        if (emailsFromNames.size() > 0) {
                            extraInfo.put("emailsFromNames", emailsFromNames);
                        }
                        if (uniqueBlockedEmails.length() > 0) {
                            extraInfo.put("emailsFromEmails", uniqueBlockedEmails);
                        }
                        if (extractedEmails.length() == 1 && emailsFromNames.size() > 0) {
                            extraInfo.put("nouns", extractedEmails);
                        }
                        String title = "makeTitleFromBlockedEmails(blockedEmails, selfEmails, isAnyValidEmailExist)";
                        if (title.isEmpty() == true && isAnyValidEmailExist == true) {
                            title = CCLocalizationManager.STR(LocalStrings.Here_we_go);
                        }
                        
                        // The title, the extra info in the fourth slot and the category go back
                        // together. The search steps below are skipped.
                        completion.call(title, null, null, extraInfo, category, null, null, null, rayId);
                        return;
                    }
                    
                    // Add-account results pass the provider in the sixth slot and the email
                    // address in the seventh, next to a localized confirmation.
                    String provider = extractedInfo.get("provider");
                    String email = extractedInfo.get("email");
                    context.context(null);
                    completion.call(CCLocalizationManager.STR(LocalStrings.Yes_I_ll_do_that_right_away), null, null, null, category, provider, email, null, rayId);
                });
                return;
            } else if (category.equals(CanaryCoreSemanticSearchManager.kQueryClassFreeSlots) == true) {
                getDetailsForAction(category, originalQuery, (folder, extractedInfo, data) -> {
                    context.context(null);
                    completion.call(CCLocalizationManager.STR(LocalStrings.This_feature_is_yet_not_available_in_current_version), null, null, null, null, null, null, null, rayId);
                });
            }
            
            // With no stemmed words and no entity filters there is nothing to search, and the
            // generic error is returned. entities must be non-null here.
            if (stemmedWords.isEmpty() == true && entities.isEmpty() == true) {
                completion.call(CCLocalizationManager.STR(LocalStrings.Oops_Something_went_wrong), null, null, null, null, null, null, null, rayId);
                return;
            }
            
            //prepare search dict
            ConcurrentHashMap<String, ArrayList<String>> searchDict = CanaryCoreTextIndexer.kTextIndexer().prepareSearchDict(entities);
            HashSet<String> lemmaNouns = new HashSet<>(stemmedNOuns);
            HashSet<String> lemmaTerms = new HashSet<>(stemmedWords);
            lemmaTerms.remove(stemmedNOuns);
            // lemmaTerm joins the nouns and the stemmed words. negTerm below does the same for
            // negation words and nouns, and feeds the exclusion pass.
            HashSet<String> lemmaTerm = new HashSet<>(lemmaNouns);
            lemmaTerm.addAll(lemmaTerms);
            
            HashSet<String> negNouns = new HashSet<>(negationNouns);
            HashSet<String> negTerms = new HashSet<>(stemmedNegationWords);
            negTerms.remove(negNouns);
            HashSet<String> negTerm = new HashSet<>(negTerms);
            negTerm.addAll(negNouns);

            // The typo-fixed query, when the server sent one, replaces the user's text for
            // reranking, action details and answering. It must be non-null.
            String queryStr = typoFixedQuery.isEmpty() == false ? typoFixedQuery : originalQuery;
            if (typoFixedQuery.isEmpty() == false) {
                CCLog.d(TAG, "Fixed Query: " + typoFixedQuery);
            }

            // Builds the status line from the terms and time filters. Example: terms {invoice,
            // march} with filter ">= t" give "Searching for: invoice, march, Filtering by: >=
            // ...", with term order following HashSet iteration.
            if (lemmaTerm.isEmpty() == false) {
                String rcvdTime = contextWithReceivedTimes(entities.get("receivedTime"));
                if(rcvdTime.isEmpty() == false) {
                    rcvdTime = String.format("%s: %s", CCLocalizationManager.STR(LocalStrings.Filtering_by), rcvdTime);
                }
                String searchingFor = String.format("%s: ", CCLocalizationManager.STR(LocalStrings.Searching_for));
                for(String term : lemmaTerm) {
                    searchingFor += String.format("%s, ", term);
                }
                context.context(String.format("%s%s", searchingFor, rcvdTime));
            }
            
            // Help articles are searched only for query_on_app requests and only when
            // useHelpArticles allows them. Deleted mail is excluded only for move_to_folder.
            boolean shouldGetKbArticles = category.equals(CanaryCoreSemanticSearchManager.kQueryClassOnApp) && useHelpArticles();
            boolean shouldIncludeDeleted = category.equals(CanaryCoreSemanticSearchManager.kQueryClassMoveToFolder) == false;
            context.context(CCLocalizationManager.STR(LocalStrings.Parsing_emails));
            
            AtomicReference<HashSet<String>> mids = new AtomicReference<>(new HashSet<>());
            AtomicReference<HashSet<String>> articleIds = new AtomicReference<>(new HashSet<>());
            toc.set((double)CCTime.kSystemTime());
            totalTime.set(toc.get());
            context.context(CCLocalizationManager.STR(LocalStrings.Extracting_relevant_information));
            toc.set((double)CCTime.kSystemTime());
            totalTime.set(toc.get());
            
            // On Windows, a search restricted to an open thread uses that thread's visible
            // messages directly, skipping the lexical lookup and the time filter.
            if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS && CanaryCoreActiveManager.kCore().getActiveThread() != null && restrictThread == true) {
                ArrayList<String> visibleMids = CanaryCoreActiveManager.kCore().getActiveThread().visibleMids();
                mids.get().addAll(visibleMids);
            } else if (shouldUseLexicalSearch() == true) {
                if (searchDict.isEmpty() == false) {
                    // Entity keys are preferred over free text. When other keys exist, the
                    // "content" key is dropped. Example: {from, content} leaves only {from}.
                    if (searchDict.size() > 1 && searchDict.containsKey("content")) {
                        searchDict.remove("content");
                    }
                    
                    if (shouldGetKbArticles == true) {
                        articleIds.set(CanaryCoreTextIndexer.kTextIndexer().getArticlesIdUsingSearchDictionary(searchDict));
                    } else {
                        mids.set(CanaryCoreTextIndexer.kTextIndexer().getMidsUsingSearchDictionary(searchDict, null));
                    }
                } else if (lemmaTerm.isEmpty() == false) {
                    // midsSearchLemma calls back before returning, so mids and articleIds are
                    // already set when the negation pass runs below.
                    midsSearchLemma(lemmaTerm, lemmaNouns, lemmaTerms, shouldGetKbArticles, shouldIncludeDeleted, (resMids, resArticles) -> {
                        mids.set(resMids);
                        articleIds.set(resArticles);
                    });
                    if (negTerm.isEmpty() == false) {
                        // A second lookup on the negation terms finds messages and articles to
                        // subtract from the positive results.
                        midsSearchLemma(negTerm, negNouns, negTerms, shouldGetKbArticles, shouldIncludeDeleted, (negMids, negArticles) -> {
                            mids.get().removeAll(negMids);
                            articleIds.get().removeAll(negArticles);
                        });
                    }
                } else {
                    //fall back to searching for the whole query
                    ConcurrentHashMap<String, ArrayList<String>> searchDict2 = new ConcurrentHashMap<>();
                    searchDict2.put("any", CCNullSafety.newList(originalQuery));
                    mids.set(CanaryCoreTextIndexer.kTextIndexer().getMidsUsingSearchDictionary(searchDict2, null));
                }
                
                // Received-time filters apply to every lexical result set, but not to the
                // thread-restricted ids above.
                mids.set(filterMids(mids.get(), entities.get("receivedTime")));
            }
            
            //help article ids are added to the mids with an "article_" prefix
            ArrayList<String> tmpArticleIds = new ArrayList<>(articleIds.get());
            for (String articleId : tmpArticleIds) {
                // streamAnswerQuery strips this prefix to tell articles apart from messages, so
                // the two kinds can share one set and one ranking.
                mids.get().add("article_" + articleId);
            }
            
            // BM25 runs first and cuts the candidates to 100, and rerankCustom then orders that
            // smaller set.
            rerankBM25(mids.get(), stemmedWords, stemmedNOuns, rankedMids -> {
                HashSet<String> filteredMids = new HashSet<>();
                filteredMids.addAll(filterMids(CCNullSafety.newSet(), entities.get("receivedTime")));
                filteredMids.addAll(rankedMids);

                toc.set((double)CCTime.kSystemTime());
                totalTime.set(toc.get());

                // isComplex is always true here, and the embedding flag follows
                // shouldUseEmbeddingSearch.
                rerankCustom(filteredMids, stemmedWords, stemmedNOuns, queryStr, true, shouldUseEmbeddingSearch(), sortedMids -> {
                    toc.set((double)CCTime.kSystemTime());
                    totalTime.set(toc.get());
                    context.context(CCLocalizationManager.STR(LocalStrings.Generating_response));
                    
                    // Headers follow the reranked order and are sent with the final answer.
                    ArrayList<CCHeader> headers = CanaryCoreHeaderCache.kHeaders().headersForMids(sortedMids);
                    // move_to_folder asks the server for the target folder and answers with a
                    // confirmation prompt plus the threads it would move, instead of a streamed
                    // answer.
                    if(category.equals(CanaryCoreSemanticSearchManager.kQueryClassMoveToFolder) == true) {
                        getDetailsForAction(category, queryStr, (folder, extractedInfo, data) -> {
                            context.context(null);
                            if (folder == null || folder.isEmpty() == true) {
                                completion.call(CCLocalizationManager.STR(LocalStrings.Could_not_find_relevant_information), null, null, null, null, null, null, null, rayId);
                                return;
                            }
                            
                            ArrayList<String> tmpMids = new ArrayList<>();
                            tmpMids.addAll(filteredMids);
                            // Thread lookup uses the reranked id set as a whole, so each thread
                            // counts once however many of its messages matched.
                            ArrayList threads = CanaryCoreThreadCache.kThreads().uniqueThreadsForMids(tmpMids);

                            ArrayList validThreads = CanaryCoreMoveManager.kMover().validThreads(threads, folder);
                            if (validThreads.isEmpty() == true) {
                                completion.call(CCLocalizationManager.STR(LocalStrings.Could_not_find_emails), null, null, null, null, null, null, null, rayId);
                                return;
                            }
                            String action;
                            // The confirmation text depends on the folder. Trash asks for
                            // deletion. When the user named the folder (case-insensitive), Archive
                            // asks to archive and other folders name the target, for example "move
                            // receipts to Travel" with folder "Travel". Otherwise a generic move
                            // question is used.
                            if(folder.equals("Trash")) {
                                action = CCLocalizationManager.STR(LocalStrings.Are_you_sure_you_want_to_delete_them);
                            } else if(originalQuery.toLowerCase().contains(folder.toLowerCase())) {
                                if(folder.equals("Archive")) {
                                    action = CCLocalizationManager.STR(LocalStrings.Are_you_sure_you_want_to_archive_them);
                                } else {
                                    action = CCLocalizationManager.STR(LocalStrings.Are_you_sure_you_want_to_move_them_to) + " " + folder + "?";
                                }
                            } else
                                action = CCLocalizationManager.STR(LocalStrings.Are_you_sure_you_want_to_move_them);
                            
                            // The count is put into the localized "Found X" pattern, and valid
                            // threads fill the third slot and the folder the sixth.
                            String message = MessageFormat.format(CCLocalizationManager.STR(LocalStrings.Found_X_email_s), validThreads.size()) + " " + action;
                            completion.call(message, headers, validThreads, null, category, folder, null, null, rayId);
                        });
                        return;
                    }
                    
                    //let's start streaming from here
                    CCStreamedTaskProgressBlock generateProgress = (text, streamedHeaders) -> {
                        progress.progress(text, streamedHeaders);
                    };
                    
                    // The final completion carries the headers from the reranked ids, not the ids
                    // reported by the stream.
                    streamAnswerQuery(queryStr, sortedMids, rayId, generateProgress, (output, newMids) -> {
                        toc.set((double)CCTime.kSystemTime());
                        context.context(null);
                        
                        completion.call(output, headers, null, null, category, null, null, null, rayId);
                    });
                });
            });
        });
    }
    
    /**
     * Convenience overload: no chat history and no restriction to the active thread.
     */
    public void searchResultsForTerm(String query, CCSearchRayIdBlock rayCallback, CCSearchContextBlock context, CCSearchProgressBlock progress, CCSearchResultsCompletionBlock completion) {
        searchResultsForTerm(query, "", false, rayCallback, context, progress, completion);
    }
    
    /**
     * Sends a feedback value tied to a ray id. The response and any error are ignored.
     */
    public void sendFeedback(int feedback, String rayId) {
        JSONObject body = new JSONObject();
        CCNullSafety.putInJSONObject(body, "feedback", feedback);
        CCNullSafety.putInJSONObject(body, "ray_id", rayId);
        
        CanaryCoreLinkManager.kLinks().postJsonForSearch(body, "/answer/feedback", (err, res) -> {
        });
    }

    /**
     * Gate used by lazy and indexNow, and it follows the copilot manager's chatbot visibility.
     */
    public boolean shouldEnableChatbot() {
        return CanaryCoreCopilotManager.kCopilot().canShowChatbot();
    }
    
    /**
     * This value also gates lazy and indexNow, and it is passed as the embedding flag to
     * rerankCustom.
     */
    public boolean shouldUseEmbeddingSearch() {
        return false;
    }
    
    /**
     * Selects the lexical-index path in searchResultsForTerm for searches not restricted to a
     * thread.
     */
    public boolean shouldUseLexicalSearch() {
        return true;
    }
    
    public boolean shouldUseWordEmbeddings() {
        return true;
    }
    
    /**
     * Both callbacks are attached before start, so events raised as soon as the task begins
     * already have somewhere to go.
     */
    public void stream(JSONObject body, CCStreamedTaskProgressBlock progress, CCStreamedTaskCompletionBlock completion) {
        CCStreamedTaskResult result = new CCStreamedTaskResult(body);
        result.progressBlock = progress;
        result.completionBlock = completion;
        result.start();
    }
    
    /**
     * Packs the headers or articles for the given ids into one context string, sends it with the
     * query to the streaming endpoint, and turns the streamed ids back into headers for progress
     * and completion. If nothing could be packed, completion gets the generic error and no request
     * is sent.
     */
    public void streamAnswerQuery(String fixedQuery, ArrayList<String> mids, String rayId, CCStreamedTaskProgressBlock progress, CCStreamedTaskCompletionBlock completion) {
        ArrayList<String> mails = new ArrayList<>();
        ArrayList<String> processedMids = new ArrayList<>();
        double wordCount = 0;
        // Each header's length limit shrinks as more ids come in, but never below 1500. Example: 5
        // ids give 4000, and 40 ids give 500, raised to 1500. With no ids, the division by zero
        // yields infinity, the loop never runs, and the empty check below ends the call.
        int lengthLimit = (int)Math.max(1500.0, 20000.0 / mids.size());
        boolean isArticle = false;
        for(String mid : mids) {
            String hdr;
            // "article_" is 8 characters, so substring(8) leaves the bare article id to look up.
            if(mid.startsWith("article_")) {
                String justId = mid.substring(8);
                hdr = CanaryCoreHelpArticlesManager.kArticleHelper().articleForId(justId);
                isArticle = true;
            } else {
                CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
                // Messages with no cached header are skipped and do not count toward the size
                // budget.
                if(header != null) {
                    hdr = header.jsonifyHeader(lengthLimit);
                } else {
                    continue;
                }
            }
            mails.add(hdr);
            processedMids.add(mid);
            wordCount = wordCount + hdr.length();
            // The budget counts characters, not words. The item that crosses 20000 is kept, and
            // then the loop stops.
            if(wordCount >= 20000) {
                break;
            }
        }
        
        if(mails.isEmpty() == true) {
            completion.completion(CCLocalizationManager.STR(LocalStrings.Oops_Something_went_wrong), null);
            return;
        }
        
        // Entries are joined with a comma and a newline to form the "context" field.
        String outputStr = String.join(",\n", mails);
        
        String platform = "android";
        if(CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS) {
            platform = "windows";
        }
        
        JSONObject body = new JSONObject();
        CCNullSafety.putInJSONObject(body, "query", fixedQuery);
        CCNullSafety.putInJSONObject(body, "context", outputStr);
        CCNullSafety.putInJSONObject(body, "ray_id", rayId);
        CCNullSafety.putInJSONObject(body, "platform", platform);
        // isArticle is true when at least one help article went into the context.
        CCNullSafety.putInJSONObject(body, "isArticle", isArticle);
        
        stream(body, (text, streamedMids) -> {
            // The stream reports message ids, and these are turned into headers before reaching
            // the caller's callbacks.
            progress.progress(text, CanaryCoreHeaderCache.kHeaders().headersForMids(streamedMids));
        }, (text, streamedMids) -> {
            completion.completion(text, CanaryCoreHeaderCache.kHeaders().headersForMids(streamedMids));
        });
    }
    
    @Override
    public void update(double dt) {
        // The elapsed time accumulates across ticks. Example: dt values of 4, 4 and 4 give 4, 8
        // and 12, so indexNow runs on the third tick and the sum resets to 0, dropping the extra
        // 2.
        accumDt += dt;
        if(accumDt < 10) {
            return;
        }
        
        accumDt = 0;
        indexNow();
    }
    
    /**
     * Windows always allows help articles. Other platforms read the "use_help_articles" remote
     * config flag.
     */
    public boolean useHelpArticles() {
        if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS) {
            return true;
        }
        return CanaryCoreRemoteConfigManager.kRemotes().getBool("use_help_articles");
    }
}
