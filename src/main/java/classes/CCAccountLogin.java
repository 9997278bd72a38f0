/*
 * Runs one account login attempt. validate chooses a path from the session's state: a flagged
 * invalid credential, a keychain item validated through OAuth, Exchange, or plain IMAP and SMTP
 * checks. It reports the outcome through the success, failure or cancel callbacks. On the IMAP
 * success paths, ensureNamespaceForIMAP first reads the server namespace to set the session's
 * delimiter and prefix, and only then reports success. complete runs on the session's IMAP queue,
 * asks for insecure permission when a certificate is invalid, and tells the connectivity singleton
 * that this login has finished.
 */
package classes;

import classes.blocks.CCAccountLoginCancelBlock;
import classes.blocks.CCAccountLoginFailureBlock;
import classes.blocks.CCAccountLoginSuccessBlock;

import com.sun.mail.imap.IMAPFolder;

import java.lang.ref.WeakReference;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.net.ssl.SSLHandshakeException;

import objects.CCIMAPProtocol;
import objects.CCNullSafety;
import objects.CCProperties;
import objects.CCSession;
import objects.exceptions.CCInvalidCredentialsException;
import objects.exceptions.CCMissingHostnameException;
import objects.exceptions.CCMissingOAuthException;
import objects.exceptions.CCMissingUsernameException;

import shared.CCConnectivity;
import shared.CCLog;

public class CCAccountLogin {
    public CCSession session;
    /**
     * successBlock is null-checked before every call, but failureBlock and cancelBlock are called
     * unchecked in several branches of validate and validateConnection, so callers must supply
     * both.
     */
    public CCAccountLoginSuccessBlock successBlock;
    public CCAccountLoginFailureBlock failureBlock;
    public CCAccountLoginCancelBlock cancelBlock;

    public CCAccountLogin(CCSession session, CCAccountLoginSuccessBlock successBlock, CCAccountLoginFailureBlock failureBlock, CCAccountLoginCancelBlock cancelBlock) {
        this.session = session;
        this.successBlock = successBlock;
        this.failureBlock = failureBlock;
        this.cancelBlock = cancelBlock;
    }

    /**
     * Reports the login as finished straight away, with no certificate check and without going
     * through the IMAP queue.
     */
    public void cancel() {
        CCConnectivity.kConnectivity().loginDidFinish(this);
    }

    public void complete() {
        // The queued task reads this weak reference first and returns early if it has been
        // cleared; in that case loginDidFinish is never reached.
        WeakReference<CCAccountLogin> weakSelf = new WeakReference<>(this);
        session.imapQueue.executeAsync(() -> {
            CCAccountLogin strongSelf = weakSelf.get();
            if (strongSelf == null) {
                return;
            }

            // Exchange sessions check only the Exchange certificate. Otherwise IMAP is checked
            // first, and SMTP only when IMAP is null or valid, so the permission prompt is
            // requested at most once.
            if (strongSelf.session.useExchange) {
                if (!strongSelf.session.exchange().isCertificateValid()) {
                    session.askInsecurePermission();
                }
            } else if (strongSelf.session.imap() != null && !strongSelf.session.imap().isCertificateValid) {
                session.askInsecurePermission();
            } else if (strongSelf.session.smtp() != null && !strongSelf.session.smtp().isCertificateValid) {
                session.askInsecurePermission();
            }

            // Runs whether or not a permission prompt was requested, so the connectivity layer
            // always hears about a completed task.
            CCConnectivity.kConnectivity().loginDidFinish(strongSelf);
        });
    }

    /**
     * A missing root folder or a namespace error still ends in successBlock and complete; the
     * namespace only refines the session's delimiter and prefix.
     */
    public void ensureNamespaceForIMAP() {
        session.imap().getRootFolder((e, folder) -> {
            if (e != null || folder == null) {
                CCLog.e("[AccountLogin]", "Failed to fetch root folder: " + (e != null ? e.getMessage() : "folder null"));
                if (successBlock != null) {
                    successBlock.call();
                }

                complete();
                return;
            }

            // Assumes the store's root folder is a JavaMail IMAPFolder, which doCommand needs.
            IMAPFolder imapFolder = (IMAPFolder)folder;
            try {
                // doCommand hands the folder's IMAPProtocol to this callback; the callback returns
                // null because the result arrives through the namespace callback instead.
                imapFolder.doCommand(protocol -> {
                    CCIMAPProtocol.getNameSpace(protocol, (namespaceError, namespace) -> {
                        // Only a non-empty delimiter or prefix replaces the session's value; an
                        // empty one leaves the existing value in place.
                        if (namespace != null && !CCNullSafety.nullOrEmpty(namespace.getDelimiter())) {
                            session.setMainDelimiter(namespace.getDelimiter());
                        }

                        if (namespace != null && !CCNullSafety.nullOrEmpty(namespace.getPrefix())) {
                            session.setMainPrefix(namespace.getPrefix());
                        }

                        if (successBlock != null) {
                            successBlock.call();
                        }

                        complete();
                    });

                    return null;
                });
            } catch (MessagingException err) {
                CCLog.e("CCAccountLogin", "Failed to fetch namespace: " + err.getMessage());
                if (successBlock != null) {
                    successBlock.call();
                }

                complete();
            }
        });
    }

    /**
     * Checks run in this order: the invalid-credential flag, then a keychain item with OAuth, then
     * Exchange or IMAP. Each earlier branch returns, either directly or through its asynchronous
     * callback.
     */
    public void validate() {
        // A session already flagged with invalid credentials fails with no network traffic.
        if (session.hasInvalidCredentials) {
            CCLog.v("[AccountLogin]", "[" + (session != null ? session.username() : "null") + "]Session has invalid credential");
            failureBlock.call(new CCInvalidCredentialsException());
            complete();
            return;
        } else if (session.keychainItem != null) {
            CCLog.v("[AccountLogin]", "[" + (session != null ? session.username() : "null") + "] Session has keychain item");

            // A keychain item without an OAuth object is reported as a failure, not a cancel.
            if (session.oauth != null) {
                CCLog.v("[AccountLogin]", "[" + (session != null ? session.username() : "null") + "] Session has auth");
                // On success, validateHelper skips the IMAP and SMTP checks and goes straight to
                // the namespace or Exchange step. On failure, the session's invalid-credential
                // flag decides between the failure and cancel callbacks, and both are passed a
                // null error.
                session.oauth.validateWithCompletionBlock(success -> {
                    CCLog.v("[AccountLogin]", "[" + (session != null ? session.username() : "null") + "] Session auth validate completion success: " + success);
                    if (success) {
                        validateHelper();
                    } else {
                        if (session.hasInvalidCredentials) {
                            failureBlock.call(null);
                        } else {
                            cancelBlock.call(null);
                        }

                        complete();
                    }
                });

                // Returns at once; the rest of this path runs inside the OAuth completion
                // callback.
                return;
            } else {
                CCLog.v("[AccountLogin]", "[" + (session != null ? session.username() : "null") + "] Session does not contain auth");
                failureBlock.call(new CCMissingOAuthException());
                complete();
                return;
            }
        }

        if (session.useExchange) {
            validateExchange();
        } else {
            validateConnection();
        }
    }

    /**
     * Resets the underlying sessions so the checks below use the current settings. A missing
     * username or host counts as a cancel, not an authentication failure.
     */
    public void validateConnection() {
        session.resetUnderlyingSessions();

        if (session.imap().getProperty(CCProperties.kImapPropertyUser) == null) {
            cancelBlock.call(new CCMissingUsernameException());
            complete();
            return;
        }

        if (session.imap().getProperty(CCProperties.kImapPropertyHost) == null) {
            cancelBlock.call(new CCMissingHostnameException());
            complete();
            return;
        }

        // IMAP errors are sorted as follows. An authentication failure goes to failureBlock. A
        // MessagingException caused by an SSL handshake requests insecure permission and then
        // cancels. Any other error cancels. A null error moves on to the SMTP check.
        session.imap().check((error) -> {
            if (error instanceof AuthenticationFailedException) {
                failureBlock.call(error);
                complete();
                return;
            }

            if (error instanceof MessagingException) {
                Throwable cause = ((MessagingException)error).getCause();
                if (cause instanceof SSLHandshakeException) {
                    session.askInsecurePermission();

                    if (cancelBlock != null) {
                        cancelBlock.call(error);
                    }

                    complete();
                    return;
                }
            }

            if (error != null) {
                cancelBlock.call(error);
                complete();
                return;
            }

            // SMTP is checked only after IMAP has passed, and its errors are sorted the same way
            // as IMAP errors.
            session.smtp().check((smtpError) -> {
                if (smtpError instanceof AuthenticationFailedException) {
                    failureBlock.call(smtpError);
                    return;
                }

                if (smtpError instanceof MessagingException) {
                    Throwable cause = ((MessagingException)smtpError).getCause();
                    if (cause instanceof SSLHandshakeException) {
                        session.askInsecurePermission();

                        if (cancelBlock != null) {
                            cancelBlock.call(smtpError);
                        }

                        return;
                    }
                }

                if (smtpError != null) {
                    cancelBlock.call(smtpError);
                    complete();
                    return;
                }

                // Both servers accepted the connection, so the namespace lookup runs next and then
                // reports success.
                ensureNamespaceForIMAP();
            });
        });
    }

    /**
     * A failed Exchange validation goes to cancelBlock with its error, never to failureBlock;
     * complete runs after either outcome.
     */
    public void validateExchange() {
        session.exchange().validateWithCompletion((success, error) -> {
            if (success) {
                if (successBlock != null) {
                    successBlock.call();
                }
            } else {
                if (cancelBlock != null) {
                    cancelBlock.call(error);
                }
            }

            complete();
        });
    }

    /**
     * Called after OAuth validation has succeeded, so the IMAP path skips the connection checks
     * and only reads the namespace.
     */
    public void validateHelper() {
        if (session.useExchange) {
            validateExchange();
        } else {
            ensureNamespaceForIMAP();
        }
    }
}
