/*
 * Callback receiving the CCParsingTask when the parsing work completes.
 */
package managers.blocks;

import objects.CCParsingTask;

public interface CCCopilotParsingTaskCompletionBlock {
  public abstract void call (CCParsingTask task);
}
