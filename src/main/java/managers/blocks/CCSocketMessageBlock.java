/*
 * Callback receiving each socket message as a string.
 */
package managers.blocks;

public interface CCSocketMessageBlock {
  abstract public void call(String message);
}
