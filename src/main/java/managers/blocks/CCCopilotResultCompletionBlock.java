/*
 * Callback receiving two CCCopilotResult values: the use case and thread results.
 */
package managers.blocks;

import objects.CCCopilotResult;

public interface CCCopilotResultCompletionBlock {
  public abstract void call(CCCopilotResult useCase, CCCopilotResult thread);

}
