package gimap;

import javax.mail.Session;
import javax.mail.URLName;

/**
 * The "gimaps" store: the Gmail store under its SSL protocol name.
 */
public class GmailSSLStore extends GmailStore {

    public GmailSSLStore(Session session, URLName url) {
        super(session, url, "gimaps");
    }
}
