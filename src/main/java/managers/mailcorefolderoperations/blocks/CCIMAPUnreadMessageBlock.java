/*
 * Callback that receives an Exception and the unread messages' uids as a CCUidSet.
 */
package managers.mailcorefolderoperations.blocks;

import classes.CCUidSet;

public interface CCIMAPUnreadMessageBlock{

    void call(Exception error, CCUidSet uids);
}
