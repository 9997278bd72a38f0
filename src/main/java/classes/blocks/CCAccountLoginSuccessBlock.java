/*
 * Functional interface for a no-argument callback with no result, usable as a lambda.
 */
package classes.blocks;

@FunctionalInterface
public interface CCAccountLoginSuccessBlock {

    void call();
}
