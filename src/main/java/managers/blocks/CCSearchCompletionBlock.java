/*
 * Functional callback receiving found CCThread objects and an error string.
 */
package managers.blocks;

import java.util.ArrayList;

import objects.CCThread;

@FunctionalInterface
public interface CCSearchCompletionBlock {
  public abstract void call (ArrayList<CCThread> threads, String error);
}
