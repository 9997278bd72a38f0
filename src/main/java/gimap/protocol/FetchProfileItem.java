package gimap.protocol;

import com.sun.mail.gimap.GmailFolder;

import javax.mail.FetchProfile;

/**
 * The Gmail items a FetchProfile can ask for. They are JavaMail's own, which its Gmail protocol
 * knows how to fetch.
 */
public class FetchProfileItem {
    public static final FetchProfile.Item MSGID = GmailFolder.FetchProfileItem.MSGID;
    public static final FetchProfile.Item THRID = GmailFolder.FetchProfileItem.THRID;
    public static final FetchProfile.Item LABELS = GmailFolder.FetchProfileItem.LABELS;
}
