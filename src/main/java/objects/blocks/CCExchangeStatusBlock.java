/*
 * Functional callback with an Exception and boxed Integer total and unread counts, which can be
 * null.
 */
package objects.blocks;

@FunctionalInterface
public interface CCExchangeStatusBlock {

    void call(Exception error, Integer total, Integer unread);
}
