/*
 * Single-method callback delivering a string, subject, body and sender, four untyped lists, a
 * string-to-list map and a thread id.
 */
package managers.blocks.copilotchat;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface CCClassifyQueryBlock {
    void call(String string, String subject, String body, String sender, ArrayList list, ArrayList list2,
              ArrayList list3, ArrayList list4, ConcurrentHashMap<String, ArrayList<String>> dictionary, String threadId);
}
