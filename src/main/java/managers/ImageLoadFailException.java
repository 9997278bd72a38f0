/*
 * Checked exception whose message is a fixed prefix followed by the mailbox text.
 */
package managers;

public class ImageLoadFailException extends Exception{
    public ImageLoadFailException(String mailbox){
        super("Couldn't load image for mailbox from url" + mailbox);
    }
}
