/*
 * Sends one MIME message for the account named by username, outside any folder: folder() returns
 * null and the operation asks for the SMTP queue. runOperation looks up the session. Exchange
 * accounts send through the Exchange client. Others go through attemptToSendForSMTPSession, which
 * retries transient failures with exponential backoff and, for Outlook accounts, tries a second
 * SMTP session after the first ends in an error. completeWithError ends a send by calling the
 * success or failure block and completing the operation.
 */
package managers.mailcorefolderoperations;

import async.DelayedExecutor;
import async.Executor;

import classes.CCMimeHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreRelationsManager;
import managers.mailcorefolderoperations.blocks.CCSMTPCompletionBlock;

import objects.CCFolder;
import objects.CCSMTPSession;
import objects.CCSession;
import objects.blocks.CCOutboxMessageFailureBlock;
import objects.blocks.CCOutboxMessageProgressBlock;
import objects.blocks.CCOutboxMessageSuccessBlock;

import shared.CCLog;

public class CCSendMessageOperation extends CCFolderBaseOperation {

    // Retry configuration
    private static final int MAX_RETRY_ATTEMPTS = 3;
    /**
     * Backoff base: retries wait 1000, 2000 and 4000 ms for retryCount 1 to 3.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 1000;
    String username;
    MimeMessage data;
    CCOutboxMessageProgressBlock progressBlock;
    CCOutboxMessageSuccessBlock successBlock;
    CCOutboxMessageFailureBlock failureBlock;

    String TAG = "[SendMessage]";

    public static int TEST_SEND_FAILURE = 0;

    /**
     * Never reset, so the Outlook fallback session only gets the retries the first session left
     * unused.
     */
    private int retryCount = 0;

    public CCSendMessageOperation(String username,
                                  MimeMessage messageData,
                                  CCOutboxMessageProgressBlock progressBlock,
                                  CCOutboxMessageSuccessBlock successBlock,
                                  CCOutboxMessageFailureBlock failureBlock) {
        // No folder is passed, because a send is tied to an account rather than a folder.
        super();

        this.username = username;
        this.data = messageData;
        this.progressBlock = progressBlock;
        this.successBlock = successBlock;
        this.failureBlock = failureBlock;
    }

    /**
     * Determines if the given exception represents a transient error that might resolve on retry
     */
    private boolean isTransientError(Exception e) {
        if (e == null) return false;

        String errorMessage = e.getMessage();
        if (errorMessage == null) return false;

        // Check for common transient SMTP errors
        boolean isTransient =
                // 4xx SMTP error codes indicate temporary failures
                errorMessage.contains("421") || // Service temporarily unavailable
                        errorMessage.contains("450") || // Mailbox unavailable
                        errorMessage.contains("451") || // Local error in processing
                        errorMessage.contains("452") || // Insufficient system storage

                        // Common transient error messages
                        errorMessage.contains("Connection timed out") ||
                        errorMessage.contains("Network is unreachable") ||
                        errorMessage.contains("Connection refused") ||
                        errorMessage.contains("SSLHandshakeException") ||
                        errorMessage.contains("Too many connections");

        // Matching uses plain substrings of the message text, and the reason below follows the
        // same order as the checks. Example: a message holding both 450 and Connection refused is
        // logged as Mailbox unavailable.
        if (isTransient) {
            String reason = "";
            if (errorMessage.contains("421")) reason = "Service temporarily unavailable";
            else if (errorMessage.contains("450")) reason = "Mailbox unavailable";
            else if (errorMessage.contains("451")) reason = "Local server error";
            else if (errorMessage.contains("452")) reason = "Insufficient system storage";
            else if (errorMessage.contains("Connection timed out")) reason = "Connection timeout";
            else if (errorMessage.contains("Network is unreachable")) reason = "Network unreachable";
            else if (errorMessage.contains("Connection refused")) reason = "Connection refused";
            else if (errorMessage.contains("SSLHandshakeException")) reason = "SSL handshake failed";
            else if (errorMessage.contains("Too many connections")) reason = "Server at capacity";

            

            CCLog.w(TAG, String.format("Transient error detected [reason: %s, error: %s]", reason, errorMessage));
        } else {
            CCLog.d(TAG, String.format("Non-transient error detected [error: %s]", errorMessage));
        }

        return isTransient;
    }

    public void attemptToSendForSMTPSession(CCSMTPSession smtpSession, CCSMTPCompletionBlock completionBlock) {
        // Without a session the send fails at once, with no retry.
        if (smtpSession == null) {
            CCLog.e(TAG, String.format("SMTP session is null for user: %s", this.username));
            completionBlock.call(new Exception("io.canary.send no smtp"));
            return;
        }

        // The attempt number logged is retryCount + 1, so the first try logs 1.
        CCLog.d(TAG, String.format("Attempting to send message via SMTP [username: %s, attempt: %d]", 
            this.username, this.retryCount + 1));

        smtpSession.SendMessageWithData(data, sendError -> {
            if (sendError != null) {
                // Check if we should retry on transient errors
                if (isTransientError(sendError) && retryCount < MAX_RETRY_ATTEMPTS) {
                    // Example: the first transient failure sets retryCount to 1 and waits 1000 ms,
                    // and the third waits 4000 ms; a fourth failure, with the count at 3, goes to
                    // the completion block.
                    retryCount++;
                    long delayMs = (long) (INITIAL_RETRY_DELAY_MS * Math.pow(2, retryCount - 1)); // Exponential backoff
                    
                    CCLog.w(TAG, String.format("Scheduling retry after transient error [attempt: %d, delay: %dms]", 
                        retryCount, delayMs));

                    // Schedule retry using DelayedExecutor
                    DelayedExecutor.getInstance().executeDelayed(() -> {
                        // The retry reuses the same session and completion block, so the caller's
                        // block fires once, after the last attempt.
                        attemptToSendForSMTPSession(smtpSession, completionBlock);
                    }, delayMs, TimeUnit.MILLISECONDS);
                    // Returning here skips the completion call below until the retry has run.
                    return;
                }
            }

            // Either: no error (success)
            // Or: max retries reached OR non-transient error
            completionBlock.call(sendError);
        });
    }

    @Override
    public void cancelOperation() {
        super.cancelOperation();

        // Reports cancellation on the main thread through the failure block, then drops the
        // message data and every block, so completeWithError finds no block to call.
        final WeakReference<CCSendMessageOperation> weakOp = new WeakReference<>(this);

        Executor.executeOnMainThread(() -> {
            CCSendMessageOperation safeOp = weakOp.get();
            if (safeOp != null && safeOp.failureBlock != null) {
                safeOp.failureBlock.call(new Exception("com.canary.cancel  Send Cancelled"));
            }

            data = null;
            this.failureBlock = null;
            successBlock = null;
            progressBlock = null;
        });
    }

    /**
     * A null exception means success.
     */
    public void completeWithError(Exception e) {
        if (e != null) {
            e.printStackTrace();
            CCLog.e(TAG, String.format("Failed to send message [username: %s] - Error: %s", username, e.getMessage()));
            if (this.failureBlock != null) {
                // The caller receives a wrapped exception whose text includes the original one.
                this.failureBlock.call(new Exception("[SEND] Failed with error: " + e));
            }
        } else {
            CCLog.i(TAG, String.format("Successfully sent message [username: %s]", username));
            if (this.successBlock != null) {
                this.successBlock.call();
            }
        }

        this.completeOperation();
    }

    @Override
    public CCFolder folder() {
        return null;
    }

    public String mid() {
        try {
            // Hashes the Message-ID, read from a new MimeMessage built from data, joined to the
            // username with an underscore. Returns null if reading the Message-ID fails.
            return CanaryCoreRelationsManager.MID_HASH(CCMimeHelper.getMessageID(new MimeMessage(data)) + "_" + this.username);
        } catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean needsSMTPQueue() {
        return true;
    }

    @Override
    public int priority() {
        return 9;
    }

    @Override
    public void runOperation() {
        super.runOperation();
        // The account is looked up by username each run; its useExchange flag chooses between the
        // Exchange client and SMTP.
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.username);
        if (session.useExchange) {
            session.exchange().send(this.data, e -> this.completeWithError(e));
        } else {
            this.attemptToSendForSMTPSession(session.smtp(), e -> {
                // An Outlook account falls back to its smtpOutlook session once the primary
                // session ends with an error; any other account reports that error directly.
                if (e != null && session.isOutlook()) {
                    this.attemptToSendForSMTPSession(session.smtpOutlook(), this::completeWithError);
                } else {
                    this.completeWithError(e);
                }
            });
        }
    }

    @Override
    public CCSession sessionForOperation() {
        return CanaryCoreAccountsManager.kAccounts().accountForUsername(this.username);
    }

    @Override
    public boolean shouldShowStatusMessage() {
        return true;
    }

    @Override
    public String statusMessage() {
        return "Sending Message";
    }

    @Override
    public String toString() {
        return "Sending message";
    }
}
