/*
 * Single-method callback type that hands one Exception to its implementer.
 */
package objects.blocks;

public interface AccountValidatorFailureBlock {

    void call(Exception exception);
}
