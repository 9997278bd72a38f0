/*
 * Functional callback delivering an Exception and a javax.mail root Folder.
 */
package objects.blocks;

import javax.mail.Folder;

@FunctionalInterface
public interface GetRootFolderBlock {

    void call(Exception error, Folder rootFolder);
}
