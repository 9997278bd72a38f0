/*
 * Functional callback delivering an Exception together with a CCJavaMailFolder.
 */
package objects.blocks;

import objects.CCJavaMailFolder;

@FunctionalInterface
public interface FetchFolderBlock {

    void call(Exception error, CCJavaMailFolder folder);
}
