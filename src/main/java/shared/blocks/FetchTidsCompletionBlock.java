/*
 * Functional callback that receives a list of long values.
 */
package shared.blocks;

import java.util.List;

@FunctionalInterface
public interface FetchTidsCompletionBlock {
    void call(List<Long> response);
}
