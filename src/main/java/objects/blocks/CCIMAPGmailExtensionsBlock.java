/*
 * Functional callback receiving a HashMap keyed by Long whose values are raw HashMaps.
 */
package objects.blocks;

import java.util.HashMap;

@FunctionalInterface
public interface CCIMAPGmailExtensionsBlock {

    void call(HashMap<Long, HashMap> dictionary);
}
