/*
 * Expunges messages marked deleted from one folder over IMAP. On success the session reselects the
 * folder and the folder resyncs; on error the stack trace is printed; in both cases the operation
 * completes. Two expunges of the same folder are mergeable, and merging needs no extra work since
 * one expunge covers both.
 */
package managers.mailcorefolderoperations;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;

public class CCFolderExpungeOperation extends CCFolderBaseOperation implements CCMergeableOperation {


    public CCFolderExpungeOperation(CCFolder f) {
        super(f);
    }

    public boolean canMergeOp(Object o) {

        if(o instanceof CCFolderExpungeOperation) {
            return CCNullSafety.nullSafeEquals(((CCFolderExpungeOperation) o).folder, folder) ;
        }

        return false;
    }

    public void mergeWithOp(Object o) {

    }

    public int priority() {
        return 5;
    }

    public void runOperation() {
        super.runOperation();

        CCFolderExpungeOperation refinedOp = this;
        final CCSession session = this.folder.session();
        session.imap().expungeOperation(folder.path(), error -> {

            if(error != null) {
                error.printStackTrace();
            }
            else {

                // Reselecting comes before the resync, which then reads the folder after the
                // expunge.
                folder().session().imap().reselect(folder.path());
                folder().synchronizeServer();
            }
            refinedOp.completeOperation();
        });

    }

    public CCSession sessionForOperation() {
        return folder.session();
    }

    public String toString() {
        return "Expunging folder" + folder;
    }
}
