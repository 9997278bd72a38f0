/*
 * Single-method callback that completes with two strings, a tab and a line.
 */
package managers.blocks.copilotchat;

@FunctionalInterface
public interface CCIdentifyTaskForThreadBlock {
    void completion(String tab, String line);
}
