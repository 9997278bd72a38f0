/*
 * Callback that receives an Exception and the fetched uids as a CCUidSet.
 */
package managers.mailcorefolderoperations.blocks;

import classes.CCUidSet;

public interface CCIMAPFetchUidsBlock {
    void call(Exception error, CCUidSet uids);

}
