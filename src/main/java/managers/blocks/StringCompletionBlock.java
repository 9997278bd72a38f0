/*
 * Callback receiving an exception and a string argument.
 */
package managers.blocks;

public interface StringCompletionBlock {
  abstract public void call(Exception exception, String argument);
}
