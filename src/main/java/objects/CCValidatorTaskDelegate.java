/*
 * Receives the result of an account validation task, with separate success and failure callbacks
 * for IMAP and SMTP.
 */
package objects;

public interface CCValidatorTaskDelegate {

    void imapTaskDidFinishWithError(CCAccountValidatorTask task, Exception e);
    void imapTaskSucceeded(CCAccountValidatorTask task);
    void smtpTaskDidFinishWithError(CCAccountValidatorTask task, Exception e);
    void smtpTaskSucceeded(CCAccountValidatorTask task);
}
