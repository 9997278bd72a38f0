/*
 * Callbacks a folder delegate gets before a thread is moved and after a folder finishes syncing.
 */
package objects;

public interface CCFolderDelegate {
    void folderWillBeMovingMessageThread(CCThread t);
    void folderDidFinishSync(CCFolder folder);
}
