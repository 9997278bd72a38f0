/*
 * Callback receiving use-case and thread CCCopilotResult values plus the CCThread they should
 * update.
 */
package managers.blocks;

import objects.CCCopilotResult;
import objects.CCThread;

public interface CCCopilotSummaryResultCompletionBlock {
  public abstract void call(CCCopilotResult useCase, CCCopilotResult thread, CCThread threadToUpdate);
}
