/*
 * Callback that receives an Exception, a JavaMail Message array and their CCUidSet.
 */
package managers.mailcorefolderoperations.blocks;

import classes.CCUidSet;

import javax.mail.Message;

public interface CCIMAPFetchMessagesBlock {
    void call(Exception error, Message[] messages, CCUidSet set);

}
