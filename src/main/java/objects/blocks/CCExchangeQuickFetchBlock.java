/*
 * Functional callback carrying an Exception, ArrayLists of Long uids, Flags and MimeMessages, plus
 * an ArrayList of Integer values named remaining.
 */
package objects.blocks;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

@FunctionalInterface
public interface CCExchangeQuickFetchBlock {

    void call(Exception error, ArrayList<Long> uids, ArrayList<Flags> flags, ArrayList<MimeMessage> messages, ArrayList<Integer> remaining);
}
