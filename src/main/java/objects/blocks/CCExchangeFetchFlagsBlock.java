/*
 * Functional callback carrying an Exception plus ArrayLists of Long uids, javax.mail Flags and
 * String etags.
 */
package objects.blocks;

import java.util.ArrayList;

import javax.mail.Flags;

@FunctionalInterface
public interface CCExchangeFetchFlagsBlock {

    void call(Exception error, ArrayList<Long> uids, ArrayList<Flags> flags, ArrayList<String> etags);
}
