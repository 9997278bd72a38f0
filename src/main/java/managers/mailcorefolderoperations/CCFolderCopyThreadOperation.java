/*
 * Copies the messages of some threads from a source folder to a destination folder over IMAP. The
 * constructor first gives messages that lack a key in the destination a temporary, active key
 * there, so they show up at once. runOperation gathers the source uids of the real keys and issues
 * a single copy request. On success it passes the server's uid map to the index manager for the
 * destination, then drops the temporary keys and completes. completeOperation empties the
 * temporary-key set and resyncs the destination.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreKeyCache;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import managers.CanaryCoreIndexManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCKey;
import objects.CCSession;
import objects.CCThread;

public class CCFolderCopyThreadOperation extends CCFolderBaseOperation {


    ArrayList<CCThread>   threads;
    CCFolder              destination;
    int                   type;
    /**
     * Placeholder keys created in the destination; removed from the cache after the copy or on
     * cancel.
     */
    Set<CCKey>            temporaryKeys;

    public CCFolderCopyThreadOperation(CCFolder source, ArrayList<CCThread> threads, CCFolder destination, int type) {
        super(source);

        this.threads = new ArrayList<>();
        this.threads = threads;
        this.destination = destination;
        this.type = type;
        this.temporaryKeys = new HashSet<>();


        for (CCThread thread : threads) {
            for (String mid : thread.iterableMids()) {

                if(CanaryCoreKeyCache.kKeys().highestKeyForFolder(destination.path(), mid) == null) {
                    CCKey current = CanaryCoreKeyCache.kKeys().validKeyForMid(mid);
                    // The temporary key is registered under the source folder's account username,
                    // with the gid of the message's current valid key.
                    CCKey cached = CanaryCoreKeyCache.kKeys().registerTemporaryKeyForFolder(destination.path(), mid, source.session().username(), current.gid);
                    if(cached != null) {
                        temporaryKeys.add(cached);
                    }
                    CanaryCoreKeyCache.kKeys().setKeyForFolderActive(destination.path(), mid);
                }
            }
        }
    }

    public void cancelOperation() {
        super.cancelOperation();

        for(CCKey key : temporaryKeys) {
            CanaryCoreKeyCache.kKeys().removeKey(key);
        }
    }

    public void completeOperation() {
        super.completeOperation();
        temporaryKeys.clear();
        destination.synchronizeServer();
    }

    public int priority() {
        return 5;
    }

    public void runOperation() {
        super.runOperation();

        ArrayList<CCKey> copyFromKeys = new ArrayList<>();
        CCUidSet indices = CCUidSet.newSet();
        for (CCThread thread : threads) {
            for (String mid : thread.iterableMids()) {
                // One key per message in the source folder; temporary keys are left out, so only
                // keys already held for the source feed the copy.
                CCKey key = CanaryCoreKeyCache.kKeys().highestValidKeyForFolder(folder.path(), mid);

                if(key != null && key.isTemporary() == false) {
                    indices.addIndex(key.uid);
                    copyFromKeys.add(key);
                }
            }
        }

        // With nothing to copy, the operation completes without contacting the server.
        if(indices.size() == 0) {
            completeOperation();
            return;
        }

        CCSession session = sessionForOperation();

        CCSession tempSession = session;

        // With UIDPLUS the server can report the uids the copies received in the destination.
        boolean supportsUid = session.supportUIDPLUS();

        tempSession.imap().copyMessagesOperationWithFolder(folder, indices, destination, supportsUid, (error, map) -> {

            // Besides an explicit error, a missing uid map is treated as failure for Yahoo
            // sessions and for sessions supporting UIDPLUS, where a map is expected.
            if(error != null || (tempSession.isYahoo() && map == null) || (tempSession.supportsUIDPlus() && map == null)) {

                if(error != null) {
                    error.printStackTrace();
                }
                if(tempSession.isYahoo()) {

                }
            }
            else {
                if(map != null) {
                    // The returned map lets the index manager give the copied keys their uids in
                    // the destination.
                    CanaryCoreIndexManager.kIndex().mapUidsUsingDict(map, copyFromKeys, destination);
                }
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }

            // The temporary keys are removed before completeOperation, since completing clears the
            // set that tracks them.
            for(CCKey key : temporaryKeys) {
                CanaryCoreKeyCache.kKeys().removeKey(key);
            }
            completeOperation();
        });
    }


    public CCSession sessionForOperation() {
        return folder.session();
    }

    public boolean shouldShowStatusMessage() {
        return true;
    }

    public String statusMessage() {
        // Gmail folders act as labels, so a copy there is shown to the user as adding labels.
        return folder.session().isGmail() ? "Adding Labels" : "Copying Messages";
    }

    public String toString() {
        return "Copying threads" + threads.size();
    }
}
