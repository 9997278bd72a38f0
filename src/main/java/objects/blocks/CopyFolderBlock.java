/*
 * Functional callback receiving an Exception and a raw ConcurrentHashMap folder cache.
 */
package objects.blocks;

import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface CopyFolderBlock {

    void call(Exception error, ConcurrentHashMap folderCache);
}
