/*
 * Callback taking no arguments and returning nothing.
 */
package objects.blocks;

public interface CCOutboxMessageSuccessBlock {

    void call();
}
