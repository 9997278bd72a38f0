/*
 * Callbacks fired with the affected session when an account is enabled, disabled or registered.
 */
package core.objects;

import objects.CCSession;

public interface MailCoreAccountRegistedListener {
    void accountWasEnabled(CCSession session);
    void accountWasDisabled(CCSession session);
    void accountWasRegistered(CCSession session);
}
