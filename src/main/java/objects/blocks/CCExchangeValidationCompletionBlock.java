/*
 * Functional callback with a boolean user-validity flag and an Exception.
 */
package objects.blocks;

@FunctionalInterface
public interface CCExchangeValidationCompletionBlock {

    void call(boolean isValidUser, Exception error);
}
