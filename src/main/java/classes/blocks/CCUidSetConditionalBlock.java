/*
 * Predicate over a primitive long uid, returning a boolean.
 */
package classes.blocks;

@FunctionalInterface
public interface CCUidSetConditionalBlock {
    public boolean call(long uid);
}
