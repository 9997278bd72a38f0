/*
 * Functional callback delivering an Exception and an Exchange web services Folder object.
 */
package objects.blocks;

import microsoft.exchange.webservices.data.core.service.folder.Folder;

@FunctionalInterface
public interface CCExchangeGetFolderBlock {

    void call(Exception error, Folder folder);
}
