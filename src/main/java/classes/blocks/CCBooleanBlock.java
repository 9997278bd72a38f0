/*
 * Callback receiving a boxed Boolean flag, which may therefore be null.
 */
package classes.blocks;

@FunctionalInterface
public interface CCBooleanBlock {

    public void call(Boolean success);
}
