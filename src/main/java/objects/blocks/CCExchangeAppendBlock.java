/*
 * Functional callback with an Exception and a boxed Long uid, which can be null.
 */
package objects.blocks;

@FunctionalInterface
public interface CCExchangeAppendBlock {

    void call(Exception error, Long uid);
}
