/*
 * Lambda-compatible callback handed the current payload string each time it is called.
 */
package managers.blocks.copilotchat;

public interface CCCopilotResultProgressBlock {
    void call(String currentPayload);
}
