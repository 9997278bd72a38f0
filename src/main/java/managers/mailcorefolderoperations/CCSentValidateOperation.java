/*
 * Checks that a just-sent MIME message is in the account's sent folder and reports its uid through
 * the completion block. runOperation picks a path by account type. Exchange and Outlook report
 * success at once, and copy-on-send accounts append the message straight away. All other accounts
 * search the sent folder by mid and retry after a delay. Once the searches run out, non-Gmail
 * accounts append a copy, while Gmail reports success without one. On every path that runOperation
 * starts, the block is called before completeOperation.
 */
package managers.mailcorefolderoperations;

import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import managers.mailcorefolderoperations.blocks.CCSentMessageCompletionBlock;

import objects.CCFolder;
import objects.CCSession;

import shared.CCHandler;
import shared.CCLog;

public class CCSentValidateOperation extends CCFolderBaseOperation
{
    public CCSession session;
    public String mid;
    public MimeMessage data;

    /**
     * May be null, and every call site checks it first. The uid it receives is 0 when none was
     * looked up and -1 for QQ accounts.
     */
    CCSentMessageCompletionBlock completionBlock;

    public CCSentValidateOperation(CCSession session, String mid, MimeMessage data, CCSentMessageCompletionBlock completionBlock) {
        this.session = session;
        this.mid = mid;
        this.data = data;
        this.completionBlock = completionBlock;
    }

    @Override
    public void cancelOperation()
    {
        // Reports failure with uid 0 and a cancellation exception; completeOperation is not called
        // on this path.
        super.cancelOperation();
        if (null!=completionBlock) {
            completionBlock.call(0, false, new Exception("com.canary.cancel Validate Cancelled"));
        }
    }


    public void copyToSentFolder()
    {
        // Appends the stored message already flagged SEEN. The callback treats an error or a uid
        // of -1 as failure, and uses an "invalid uid" exception when error is null.
        this.session.imap().appendMessageWithFolder(session.sent().path(), this.data, new Flags(Flags.Flag.SEEN), (error, uid)-> {
            if ((null!=error)||(uid==-1)) {
                CCLog.e("copyToSentFolder: ", "SENT: Failed to copy sent message: "
                        + this.session.username());

                if (null!=completionBlock) {
                    completionBlock.call(0, false, null==error?new Exception("invalid uid"):error);
                }
            }
            else {
                this.session.setNumSentCopied(this.session.numSentCopied()+1);

                CCLog.d("copyToSentFolder: ", "SENT: Successfully copied to sent: "
                        + this.session.username());

                if (null!=completionBlock) {
                    completionBlock.call(uid, true, null);
                }
            }

            // Sits outside both branches, so the operation finishes whether the append succeeded
            // or not.
            completeOperation();

        });


    }

    @Override
    public CCFolder folder() {
        return this.session.sent();
    }

    @Override
    public int priority() {
        return FolderOperationPriority.FOLDER_OPERATION_PRIORITY_VERY_HIGH;
    }

    @Override
    public void runOperation()
    {
        super.runOperation();


        // Exchange and Outlook accounts skip every check and report success with uid 0.
        if (this.session.useExchange) {
            if (completionBlock!=null) {
                completionBlock.call(0, true, null);
            }
            completeOperation();
            return;
        }
        else
        if (this.session.isOutlook()) {
            if (completionBlock!=null) {
                completionBlock.call(0, true, null);
            }
            completeOperation();
            return;
        }
        else {

            // Copy-on-send accounts append immediately instead of searching first. All others fall
            // through to a search allowed two attempts.
            if (this.session.prefersCopyOnSend()) {
                copyToSentFolder();
                return;
            }

        }

        // try get message by mid
        // if cannot, save to sent folder
        validateSentFolderWithAttempts(2, null);

    }

    @Override
    public CCSession sessionForOperation() {
        return this.session;
    }

    @Override
    public boolean shouldShowStatusMessage() {
        return true;
    }

    @Override
    public String statusMessage() {
        return "Validating Message";
    }

    @Override
    public String toString()
    {
        return "Validating message";
    }

    public void validateCopyToFolder()
    {
        // Reached once the search attempts are used up: Gmail reports success with uid 0 and no
        // append, and other accounts append a copy.
        if (this.session.isGmail()) {
            if (completionBlock!=null) {
                completionBlock.call(0, true, null);
            }
            completeOperation();
        }
        else {
            copyToSentFolder();
        }
    }

    public void validateSentFolderWithAttempts(int attemptsLeft, Exception error)
    {
        // QQ accounts report success with uid -1 and never search or copy. This check runs before
        // the attempt count, so it also applies on retries.
        if (this.session.isQQ()) {
            if (completionBlock!=null) {
                completionBlock.call(-1, true, null);
            }
            this.completeOperation();
            return;
        }

        // Starting from runOperation's 2: a failed fetch retries with 1, a second failure retries
        // with 0 and lands here, so at most two searches run before the copy fallback.
        if (0==attemptsLeft) {
            validateCopyToFolder();
            return;
        }

        this.session.imap().fetchMessagesForMid(this.folder().path(), this.mid,
                this.session.isQQ(),
                (error2, set)-> {

            if (null!=set && set.size()>0) {
                // The AtomicLong lets the lambda store the uid. With several matches, only the
                // last index that enumerateIndexes visits is kept and reported.
                AtomicLong uid = new AtomicLong(0);
                set.enumerateIndexes(index ->
                        uid.set(index)
                );

                if (null!=completionBlock) {
                    completionBlock.call(uid.get(), true, null);
                }
                CCLog.d("[SentValidate]", "validateSentFolderWithAttempts: SENT: Successfully validated sent message for: "
                        + (null!=this.session?this.session.username():"null"));
                completeOperation();
                return;
            }

            if (null!=error2) {
                CCLog.e("[SentValidate]", "validateSentFolderWithAttempts: SENT: Failed to validate sent message for: "
                        + (null!=this.session?this.session.username():"null")
                        + " with error: "
                        + error2.getMessage());
            }
            else {
                CCLog.e("[SentValidate]", "validateSentFolderWithAttempts: SENT: No messages found for sent message for: "
                        + (null!=this.session?this.session.username():"null"));
            }

            // Validation failed, retry
            CCHandler.postDelayed(()->{
                // After CCHandler's delay of 5, the retry is queued on the session's imapQueue
                // with one attempt fewer and this callback's error.
                this.session.imapQueue.executeAsync(()-> {
                    validateSentFolderWithAttempts(attemptsLeft - 1, error2);
                });
            }, 5);
        });
    }






}
