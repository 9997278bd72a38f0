/*
 * Contract for a mail item. Callers read recipient, CC, BCC and combined participant lists as
 * InternetAddress lists, a participant string, the sender's email, whether drafts exist and
 * whether unsubscribing is possible, and they can whitelist or blacklist the item. Fields declared
 * in an interface are implicitly public, static and final, so each one here is a constant fixed at
 * its null or zero initializer.
 */
package objects;

import java.util.ArrayList;
import java.util.Set;

import javax.mail.internet.InternetAddress;

public interface MailObject
{
    public String contextForRead = null;

    public String contextForStarred = null;

    public String contextForSpam = null;

    public Set contactsForAllReceipients = null;

    public Set contactsForReceipients = null;

    public InternetAddress sender = null;

    public ArrayList<InternetAddress> receipients();

    public ArrayList<InternetAddress> cc();

    public ArrayList<InternetAddress> bcc();

    public ArrayList<InternetAddress> participants();

    public ArrayList<InternetAddress> participantsForType(int part);

    public String participantsString();

    public boolean hasDrafts();

    public String senderEmail();

    public String session = null;

    public long receivedTime = 0;

    public long sentTime = 0;

    public String subject = null;

    public int numAttachments = 0;

    public boolean canUnsubscribe();

    //Message context manipulation
    public void whitelist();

    public void blacklist();

}
