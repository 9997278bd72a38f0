/*
 * Functional callback receiving an exception and a raw ConcurrentHashMap with untyped keys and
 * values.
 */
package managers.pgp.blocks;

import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface CCPGPRunJSONTaskForURLCompletionBlock {
    void call(Exception exception, ConcurrentHashMap map);
}
