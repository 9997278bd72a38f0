/*
 * Callback receiving a raw ConcurrentHashMap passed in as imapFolders.
 */
package objects.blocks;

import java.util.concurrent.ConcurrentHashMap;

public interface SessionSuccessBlock {

    void call(ConcurrentHashMap imapFolders);
}
