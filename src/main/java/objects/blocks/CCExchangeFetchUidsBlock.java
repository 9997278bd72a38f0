/*
 * Functional callback delivering an Exception together with a CCUidSet of uids.
 */
package objects.blocks;

import classes.CCUidSet;

@FunctionalInterface
public interface CCExchangeFetchUidsBlock {

    void call(Exception error, CCUidSet uids);
}
