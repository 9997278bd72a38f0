/*
 * Deletes one folder on the IMAP server. The callback reports the error, or resyncs the account
 * and reports success, and then completes in both cases. Cancel reports failure with a null error.
 */
package managers.mailcorefolderoperations;

import managers.mailcorefolderoperations.blocks.OperationFailureBlock;
import managers.mailcorefolderoperations.blocks.OperationSuccessBlock;

import objects.CCFolder;
import objects.CCSession;

public class CCFolderDeleteOperation extends CCFolderBaseOperation {


    OperationSuccessBlock       successBlock;
    OperationFailureBlock       failureBlock;
    /**
     * This field hides the inherited one, and the implicit super() leaves the base field unset.
     * The inherited folder() accessor therefore returns null, while sessionForOperation and
     * runOperation use this field.
     */
    CCFolder                    folder;

    public CCFolderDeleteOperation(CCFolder f, OperationSuccessBlock success, OperationFailureBlock failure) {
        this.successBlock = success;
        this.failureBlock = failure;
        this.folder = f;
    }

    public void cancelOperation() {

        super.cancelOperation();

        if(failureBlock != null) {
            failureBlock.call(null);
        }
    }

    public int priority() {
        return 9;
    }


    public void runOperation() {

        super.runOperation();


        final CCSession finalSession = sessionForOperation();

        final OperationFailureBlock finalFailure = failureBlock;
        final OperationSuccessBlock finalSuccess = successBlock;

        // completeOperation runs after either branch, so the queue is released whether or not the
        // delete succeeded.
        finalSession.imap().deleteFolder(folder, error -> {

            if(error != null) {
                finalFailure.call(error);
            }
            else {
                CCFolderSynchronizationManager.kSync().synchronizeServerContentForAccount(finalSession);
                finalSuccess.call();
            }
            completeOperation();
        });
    }

    public CCSession sessionForOperation() {
        return folder.session();
    }

    public String toString() {
        return "Syncing delete status with server";
    }
}
