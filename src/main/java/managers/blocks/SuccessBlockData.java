/*
 * Functional callback receiving successfully produced data as a byte array.
 */
package managers.blocks;

@FunctionalInterface
public interface SuccessBlockData {
  abstract public void call(byte[] bytes);
}
