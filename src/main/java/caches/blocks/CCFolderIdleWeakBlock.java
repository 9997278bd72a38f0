/*
 * Single-method callback that receives a CCFolderIdle instance.
 */
package caches.blocks;

import classes.CCFolderIdle;

@FunctionalInterface
public interface CCFolderIdleWeakBlock {
    void call(CCFolderIdle folderIdle);
}
