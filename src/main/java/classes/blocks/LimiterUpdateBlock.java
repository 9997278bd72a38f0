/*
 * No-argument void single-method callback, usable as a lambda.
 */
package classes.blocks;

public interface LimiterUpdateBlock {
    void call();
}
