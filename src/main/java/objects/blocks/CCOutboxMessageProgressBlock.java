/*
 * Callback receiving two int counts, uploaded so far and total.
 */
package objects.blocks;

public interface CCOutboxMessageProgressBlock {

    void call(int uploaded, int total);
}
