/*
 * Functional callback whose progress method takes a String result and a raw ArrayList.
 */
package objects.blocks;

import java.util.ArrayList;

@FunctionalInterface
public interface CCStreamedTaskProgressBlock {

    void progress(String result, ArrayList items);
}
