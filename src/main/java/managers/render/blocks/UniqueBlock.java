/*
 * Functional interface mapping one Object to another, usable as a lambda.
 */
package managers.render.blocks;

@FunctionalInterface
public interface UniqueBlock {
    public Object call(Object msg);
}
