/*
 * Callback that receives an Exception, a JavaMail Message array, a list of Long uids and a
 * CCUidSet.
 */
package managers.mailcorefolderoperations.blocks;

import classes.CCUidSet;

import java.util.ArrayList;

import javax.mail.Message;

public interface CCIMAPFetchMessagesAndUIDsBlock {
    void call(Exception error, Message[] messages, ArrayList<Long> uids, CCUidSet set);

}
