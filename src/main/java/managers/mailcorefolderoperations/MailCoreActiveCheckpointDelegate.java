/*
 * Callback with no arguments, invoked when an active checkpoint is registered.
 */
package managers.mailcorefolderoperations;

public interface MailCoreActiveCheckpointDelegate
{
    void activeCheckpointWasRegistered();
}
