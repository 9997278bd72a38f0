/*
 * Callbacks that receive the affected CCSession when an account is registered, disabled or
 * enabled.
 */
package objects;

public interface MailCoreAccountRegistedListener {
    public void accountWasRegistered(CCSession session);
    public void accountWasDisabled(CCSession session);
    public void accountWasEnabled(CCSession session);
}
