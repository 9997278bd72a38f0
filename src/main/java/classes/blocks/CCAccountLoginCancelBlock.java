/*
 * Functional callback taking the Exception passed to it and returning nothing.
 */
package classes.blocks;

@FunctionalInterface
public interface CCAccountLoginCancelBlock {

    void call(Exception exception);
}
