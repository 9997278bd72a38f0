/*
 * Functional callback pairing a search ray id with its text.
 */
package managers.blocks;

@FunctionalInterface
public interface CCSearchRayIdBlock {
  public abstract void identify (String rayId, String text);
}
