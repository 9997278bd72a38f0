/*
 * Single-method callback that receives one result object as its reply.
 */
package managers.blocks.copilotchat;

import objects.CCCopilotResult;

@FunctionalInterface
public interface CCCopilotChatReplyBlock {
    void reply(CCCopilotResult copilotResult);
}
