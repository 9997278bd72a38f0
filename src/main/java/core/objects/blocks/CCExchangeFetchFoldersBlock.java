/*
 * Lambda-friendly callback that receives an error and a list of Exchange web services Folder
 * objects.
 */
package core.objects.blocks;

import java.util.ArrayList;

import microsoft.exchange.webservices.data.core.service.folder.Folder;

@FunctionalInterface
public interface CCExchangeFetchFoldersBlock
{
    void call(Exception error, ArrayList<Folder> folders);
}
