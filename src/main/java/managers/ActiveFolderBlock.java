/*
 * Callback that receives one folder object.
 */
package managers;

import objects.CCFolderObject;

public interface ActiveFolderBlock {
    void call(CCFolderObject folderObject);
}
