/*
 * IMAP store variant registered under the imaps protocol name with SSL turned on.
 */
package imap;

import javax.mail.Session;
import javax.mail.URLName;

public class CCIMAPSSLStore extends CCIMAPStore {

    public CCIMAPSSLStore(Session session, URLName url) {
        super(session, url, "imaps", true);
    }
}
