/*
 * Functional callback delivering an Exception plus two CCJavaMailFolder objects, folder and
 * cacheFolder.
 */
package objects.blocks;

import objects.CCJavaMailFolder;

@FunctionalInterface
public interface GetCachedFoldersBlock {

    void call(Exception error, CCJavaMailFolder folder, CCJavaMailFolder cacheFolder);
}
