/*
 * A draft waiting to be saved. It ties the MIME data, its delegate, the session username, message
 * ids and an attempt counter together.
 */
package objects;

import caches.CanaryCoreKeyCache;

import javax.mail.internet.MimeMessage;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreDraftDelegate;

public class CCDraft {

    public boolean shouldShowStatus;
    public MimeMessage data;
    public CanaryCoreDraftDelegate delegate;
    public String mid;
    public String originalMessageID;
    public String session;
    public int numAttempts;

    /**
     * Returns true only when the session's account has both a sent folder and a drafts folder, and
     * the key cache holds no keys for mid in the sent folder's path.
     */
    public boolean canSave() {
        return CanaryCoreAccountsManager.kAccounts().accountForUsername(session).sent() != null
                && CanaryCoreAccountsManager.kAccounts().accountForUsername(session).drafts() != null
                && CanaryCoreKeyCache.kKeys()
                .keysForFolder(CanaryCoreAccountsManager.kAccounts().accountForUsername(session).sent().path(), mid)
                .size() == 0;
    }

}
