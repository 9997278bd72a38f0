/*
 * Lambda-compatible callback receiving a line of text along with its thread id.
 */
package managers.blocks.copilotchat;

public interface CCCopilotResultCompletionBlock {
    void call(String line, String threadId);
}
