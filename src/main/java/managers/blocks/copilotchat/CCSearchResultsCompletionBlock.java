/*
 * Single-method callback delivering a string, thread and query lists, two JSON objects, a page
 * token, a thread id and a sync history.
 */
package managers.blocks.copilotchat;

import java.util.ArrayList;

import org.json.JSONObject;

@FunctionalInterface
public interface CCSearchResultsCompletionBlock {
    void call(String string, ArrayList threadList, ArrayList searchQueries, JSONObject json, String pageToken, String threadId, String syncHistory, JSONObject json2);
}
