/*
 * Functional callback whose completion method takes a String result and a raw ArrayList.
 */
package objects.blocks;

import java.util.ArrayList;

@FunctionalInterface
public interface CCStreamedTaskCompletionBlock {

    void completion(String result, ArrayList items);
}
