/*
 * Functional callback carrying an Exception plus three ArrayLists: Long uids, javax.mail Flags and
 * MimeMessage objects.
 */
package objects.blocks;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

@FunctionalInterface
public interface CCExchangeFetchBlock {

    void call(Exception error, ArrayList<Long> uids, ArrayList<Flags> flags, ArrayList<MimeMessage> messages);
}
