/*
 * Predicate over an arbitrary Object, returning true or false for it.
 */
package classes.blocks;

@FunctionalInterface
public interface CCMimeConditionalBlock {
    public boolean call(Object part);
}
