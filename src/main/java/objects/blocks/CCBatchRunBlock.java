/*
 * Functional callback receiving a raw, untyped List of results from its caller.
 */
package objects.blocks;

import java.util.List;

@FunctionalInterface
public interface CCBatchRunBlock {

    void call(List results);
}
