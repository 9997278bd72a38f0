/*
 * Single-method callback receiving an Error and a CCUidSet, still usable as a lambda.
 */
package classes.blocks;

import classes.CCUidSet;

public interface CCFolderIndexStatusBlock {

    void call(Error err, CCUidSet uidset);
}
