/*
 * Single-method callback carrying a string, a string-to-string map and an arbitrary object.
 */
package managers.blocks.copilotchat;

import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface CCGetDetailForActionBlock {
    void call(String string, ConcurrentHashMap<String, String> dictionary, Object object);
}
