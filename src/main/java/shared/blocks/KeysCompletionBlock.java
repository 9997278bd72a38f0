/*
 * Functional callback that receives an untyped Set as its response.
 */
package shared.blocks;

import java.util.Set;

@FunctionalInterface
public interface KeysCompletionBlock {
    void call(Set response);
}
