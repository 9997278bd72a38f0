/*
 * Functional callback that receives an Exception and an untyped list of folders.
 */
package managers.mailcorefolderoperations.blocks;

import java.util.ArrayList;

@FunctionalInterface
public interface CCIMAPFetchFoldersBlock
{
    void call(Exception error, ArrayList folders);

}
