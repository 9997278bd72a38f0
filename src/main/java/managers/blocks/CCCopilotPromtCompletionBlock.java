/*
 * Callback receiving a CCCopilotPrompt when the prompt work completes.
 */
package managers.blocks;

import objects.CCCopilotPrompt;

public interface CCCopilotPromtCompletionBlock {
  public abstract void call (CCCopilotPrompt task);
}
