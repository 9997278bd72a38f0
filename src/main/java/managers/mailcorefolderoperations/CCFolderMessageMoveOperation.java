/*
 * Moves message headers from this folder to a destination folder by copying their server UIDs and
 * then, when purging applies, queuing a DELETED flag on the source. UIDs are gathered from the
 * valid, non-temporary keys of each message. When purging, those keys are deactivated and their
 * modseq bumped before the copy, and the display is reloaded. After a successful copy, any UID
 * mapping returned is applied to the destination. Every path ends in completeOperation, which
 * synchronizes the destination with the server.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreKeyCache;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Flags;

import managers.CanaryCoreIndexManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCKey;
import objects.CCSession;

public class CCFolderMessageMoveOperation extends CCFolderBaseOperation {
    ArrayList<CCHeader> messages;
    CCFolder destination;
    boolean isMovingSource;
    boolean shouldPurgeOnMove;
    int type;

    public CCFolderMessageMoveOperation(CCFolder folder, ArrayList<CCHeader> messages, CCFolder destination, boolean isMovingSource) {
        super(folder);
        this.messages = messages;
        this.destination = destination;
        this.isMovingSource = isMovingSource;
        // Purging applies to any folder type above 0, and to type 0 only when isMovingSource is
        // set; a type 0 folder without it is copied but not flagged for deletion.
        this.shouldPurgeOnMove = this.folder.type() > 0 || (this.folder.type() == 0 && this.isMovingSource);
    }


    public void completeOperation() {
        super.completeOperation();
        this.destination.synchronizeServer();
    }


    public int priority() {
        return 5;
    }


    public void runOperation() {
        super.runOperation();
        final CCSession session = this.folder.session();
        final CCUidSet uidsSelected = CCUidSet.newSet();
        Set<CCKey> removeKeys = new HashSet<>();
        for (CCHeader message : this.messages) {
            for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForFolder(folder.path(), message.mid)) {
                // Temporary keys are skipped, so only UIDs the server knows are copied.
                if (!key.isTemporary()) {
                    uidsSelected.addIndex(key.uid);
                    removeKeys.add(key);
                    if (this.shouldPurgeOnMove) {
                        // Each deactivated key bumps the modseq of its message, so the display
                        // reload below reflects the removal before the server confirms.
                        key.setIsActive(false);
                        CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
                    }
                }
            }
        }
        CanaryCoreViewManager.kViews().reloadMailDisplayView();

        if (uidsSelected.size() > 0) {
            // UIDPLUS support is passed along; a non-null result is used to map the removed keys
            // onto their new UIDs in the destination.
            session.imap().copyMessagesOperationWithFolder(this.folder, uidsSelected, this.destination, session.supportUIDPLUS(), (e, result) -> {
                if (e == null) {
                    if (shouldPurgeOnMove) {
                        Flags deleteFlags = new Flags();
                        deleteFlags.add(Flags.Flag.DELETED);
                        // The deletion goes through the synchronization manager's addFlag, using
                        // the source path and the session's username.
                        CCFolderSynchronizationManager.kSync().addFlag(deleteFlags, uidsSelected, CCFolderMessageMoveOperation.this.folder.path(), CCFolderMessageMoveOperation.this.sessionForOperation().username());
                    }
                    if (result != null) {
                        CanaryCoreIndexManager.kIndex().mapUidsUsingDict(result, new ArrayList<>(removeKeys), CCFolderMessageMoveOperation.this.destination);
                    }
                }
                this.completeOperation();
            });

        } else {
            // When no UIDs were found, any valid keys of these messages are set active again if
            // purging applies, and the operation completes without a server call.
            for (CCHeader message : this.messages) {
                for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForFolder(folder.path(), message.mid)) {
                    if (this.shouldPurgeOnMove) {
                        key.setIsActive(true);
                    }
                }
            }
            this.completeOperation();
        }
    }

    public CCSession sessionForOperation() {
        return this.folder.session();
    }

    public boolean shouldShowStatusMessage() {
        return true;
    }

    public String statusMessage() {
        return "Moving Messages";
    }

    public String toString() {
        return "Moving messages " + this.messages.size();
    }
}
