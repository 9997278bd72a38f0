/*
 * Removes one label from messages spread over several source folders of one account. For each
 * source path, a removeLabel request is issued through a shared SerialExecutor, and each callback
 * synchronizes the folder backing the label and records its error. A last task on the same
 * executor reports the first recorded entry to the completion block and completes the operation.
 */
package managers.mailcorefolderoperations;

import async.SerialExecutor;

import classes.CCUidSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreAccountsManager;
import managers.mailcorefolderoperations.blocks.CCIMAPRemoveLabelCompletionBlock;

import objects.CCFolder;
import objects.CCSession;

public class CCFolderRemoveLabelOperation extends CCFolderBaseOperation {
    String                              username;
    String                              label;
    Map<String, CCUidSet>               folderMap;
    CCIMAPRemoveLabelCompletionBlock    completionBlock;
    /**
     * Gets one entry per finished callback, including null for a success, and is appended to under
     * the operation's monitor.
     */
    ArrayList<Exception>                errors;

    public CCFolderRemoveLabelOperation(String username, ConcurrentHashMap folderMap, String label, CCIMAPRemoveLabelCompletionBlock completionBlock) {
        super();
        this.username        = username;
        this.folderMap       = folderMap;
        this.label           = label;
        this.completionBlock = completionBlock;
    }

    @Override
    public CCFolder folder() {
        // Has no folder, so a per-session purge in the recorder matches this operation through
        // sessionForOperation.
        return null;
    }

    @Override
    public int priority() {
        return 9;
    }

    @Override
    public void runOperation() {
        super.runOperation();
        errors = new ArrayList<>();

        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);

        SerialExecutor             executor  = new SerialExecutor();
        for (String srcPath : folderMap.keySet()) {
            CCUidSet uids = folderMap.get(srcPath);
            WeakReference<CCFolderRemoveLabelOperation> weakOp = new WeakReference<>(this);
            executor.executeSync(() -> {
                session.imap().removeLabel(srcPath,
                        uids,
                        label,
                        error -> {
                            if (error != null) {
                                error.printStackTrace();
                            }

                            // The label is mapped back to a folder path, so that folder, rather
                            // than the source, is synchronized.
                            String path = session.pathFromLabel(label);
                            CCFolder folder = CanaryCoreAccountsManager.kGetFolder(session.username(), path);
                            folder.synchronizeServer();

                            synchronized (weakOp.get()) {
                                errors.add(error);
                            }
                        });
                return null;
            });
        }

        executor.executeSync(() -> {
            if (completionBlock != null) {
                // errors.get(0) is the first entry added, which is null when that callback
                // succeeded even if a later one failed; an empty list also gives the caller null.
                completionBlock.call(errors.isEmpty() ? null : errors.get(0));
            }
            completeOperation();
            return null;
        });
    }

    @Override
    public CCSession sessionForOperation() throws MethodNotOverriddenException {
        return CanaryCoreAccountsManager.kAccounts().accountForUsername(username);
    }

    @Override
    public String toString() {
        return "Removing label" + label;
    }
}
