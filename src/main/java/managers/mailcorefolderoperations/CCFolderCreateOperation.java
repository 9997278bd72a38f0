/*
 * Creates a folder on the IMAP server for an account, after checking locally that no folder with a
 * clashing name exists. runOperation compares the requested path against every known folder,
 * case-insensitively, on full paths and on last path segments. Any clash reports failure and
 * completes without a server call. Otherwise the createFolder callback reports the error, or
 * resyncs the account and reports success, and then completes. Cancel reports failure with a null
 * error.
 */
package managers.mailcorefolderoperations;

import java.util.ArrayList;

import managers.CanaryCoreAccountsManager;
import managers.mailcorefolderoperations.blocks.OperationFailureBlock;
import managers.mailcorefolderoperations.blocks.OperationSuccessBlock;

import objects.CCFolder;
import objects.CCSession;

import shared.CCLog;

public class CCFolderCreateOperation extends CCFolderBaseOperation {

    /**
     * Holds the account username, which is resolved to a session when the operation runs.
     */
    String                  session;
    String                  folderPath;
    OperationSuccessBlock   successBlock;
    OperationFailureBlock   failureBlock;

    public CCFolderCreateOperation(String username, String path, OperationSuccessBlock success, OperationFailureBlock failure) {
        super();
        this.session = username;
        this.folderPath = path;
        this.successBlock = success;
        this.failureBlock = failure;
    }

    public void cancelOperation() {

        super.cancelOperation();

        if(failureBlock != null) {
            // A null error tells the caller the operation was cancelled rather than failed.
            failureBlock.call(null);
        }
    }

    public int priority() {
        return 7;
    }

    public void runOperation() {

        super.runOperation();




        CCSession session = null;
        // An unknown username yields a null session, and the exception this causes is caught below
        // and reported through the failure block.
        try {
            session = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);

            //Check if folder already exists
            ArrayList<CCFolder> folders = session.folders();
            for (CCFolder localFolder : folders) {
                String remote_path = localFolder.path();

                // Exact match ignoring case, e.g. existing "Work" and requested "work".
                boolean equals_to_local_path = remote_path.toLowerCase().equals(folderPath.toLowerCase());
                if(equals_to_local_path) {
                    CCLog.e("[Folder]", "Folder already exists");
                    failureBlock.call(
                            new Exception("Folder already Exists")
                    );
                    completeOperation();
                    return;
                }
                else {
                    String remote_full_path    = remote_path.toLowerCase();
                    // Last segment after '/'; with no '/', lastIndexOf returns -1 and the whole
                    // path is used, so "Work/Reports" gives "reports" and "Reports" gives
                    // "reports".
                    String remote_partial_path = remote_path.substring(remote_path.lastIndexOf('/') + 1).toLowerCase();
                    String local_partial_path  = folderPath.substring(folderPath.lastIndexOf('/') + 1).toLowerCase();

                    // Cross-checks catch names that clash across hierarchy levels: existing
                    // "Archive/Reports" against requested "Reports" matches on remote partial
                    // versus local full, and "Projects/Reports" against "Other/Reports" matches on
                    // the two partials.
                    boolean is_local_partial_path_same_as_remote_full = remote_full_path.equals(local_partial_path);
                    boolean is_local_full_path_same_as_remote_partial = remote_partial_path.equals(folderPath.toLowerCase());
                    boolean is_local_partial_path_same_as_remote_partial = remote_partial_path.equals(local_partial_path);

                    if(is_local_partial_path_same_as_remote_full ||
                            is_local_full_path_same_as_remote_partial ||
                            is_local_partial_path_same_as_remote_partial)
                    {
                        CCLog.e("[Folder]", "Folder already exists");
                        failureBlock.call(
                                new Exception("Folder already Exists")
                        );
                        completeOperation();
                        return;
                    }
                }
            }

            CCSession finalSession = session;
            // The server call is asynchronous, so completion happens inside its callback rather
            // than after this line.
            session.imap().createFolder(folderPath, error -> {

                if(error != null) {
                    CCLog.d("[FOLDER]", "Folder create failed for path " + folderPath + " exception: " + error.getLocalizedMessage());
                    failureBlock.call(error);
                }
                else {
                    CCLog.d("[FOLDER]", "Folder create successful for path " + folderPath);
                    // A successful create triggers a full account resync so the new folder appears
                    // in the folder list.
                    CCFolderSynchronizationManager.kSync().synchronizeServerContentForAccount(finalSession);
                    successBlock.call();
                }
                completeOperation();
            });

        } catch (Exception e) {
            // Any exception during the check or the request setup is reported as a failure, and
            // the operation is completed so the queue is not held up.
            e.printStackTrace();
            failureBlock.call(e);
            completeOperation();
            return;
        }
    }

    public CCSession sessionForOperation() {
        return CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
    }

    public String toString() {
        return "Creating folder: " + folderPath;
    }
}
