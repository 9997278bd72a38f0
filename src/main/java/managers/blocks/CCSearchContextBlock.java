/*
 * Functional callback handed a search context id through its context method.
 */
package managers.blocks;

@FunctionalInterface
public interface CCSearchContextBlock {
  public abstract void context (String id);
}
