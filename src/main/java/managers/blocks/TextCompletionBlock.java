/*
 * Functional callback receiving an exception and a string argument, like StringCompletionBlock.
 */
package managers.blocks;

@FunctionalInterface
public interface TextCompletionBlock {
  abstract public void call(Exception exception, String argument);
}
