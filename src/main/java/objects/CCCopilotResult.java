/*
 * Holds a Copilot reply's text, subject, reply id and error. It converts to and from a map with
 * the short keys "ri", "subject", "txt" and "error". The no-argument constructor presets error to
 * the localized out-of-credits message. isOperationResult is not part of the map.
 */
package objects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class CCCopilotResult {
    public String text;
    public String subject;
    public String replyId;
    public String error;
    public boolean isOperationResult;

    public CCCopilotResult() {
        this.error = CCLocalizationManager.STR(LocalStrings.You_have_used_up_your_Copilot_credits_More_coming_soon);
    }

    public CCCopilotResult(String errorMessage) {
        this.error = errorMessage;
    }

    public CCCopilotResult(String message, String messageID) {
        this.text = message;
        this.replyId = messageID;
    }

    public CCCopilotResult(String message, String subject, String messageID) {
        this.text = message;
        this.subject = subject;
        this.replyId = messageID;
    }

    /**
     * Starts from the no-argument constructor, then overwrites all four fields from the map. The
     * error therefore reflects only what the map holds, not the preset credits message.
     */
    public static CCCopilotResult fromDict(Map dict) {
        CCCopilotResult result = new CCCopilotResult();
        result.replyId = (String) CCNullSafety.getMap(dict, "ri");
        result.subject = (String) CCNullSafety.getMap(dict, "subject");
        result.text = (String) CCNullSafety.getMap(dict, "txt");
        result.error = (String) CCNullSafety.getMap(dict, "error");
        return result;
    }

    /**
     * Writes the same four keys that fromDict reads, so a result survives a round trip apart from
     * isOperationResult.
     */
    public ConcurrentHashMap serializableDict() {
        ConcurrentHashMap dict = new ConcurrentHashMap<>();
        CCNullSafety.putMap(dict, "ri", this.replyId);
        CCNullSafety.putMap(dict, "subject", this.subject);
        CCNullSafety.putMap(dict, "txt", this.text);
        CCNullSafety.putMap(dict, "error", this.error);
        return dict;
    }
}
