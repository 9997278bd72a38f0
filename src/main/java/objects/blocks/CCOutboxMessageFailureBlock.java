/*
 * Callback that hands one Exception to its implementer and returns nothing.
 */
package objects.blocks;

public interface CCOutboxMessageFailureBlock {

    void call(Exception exception);
}
