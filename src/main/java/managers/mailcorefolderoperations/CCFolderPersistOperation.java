/*
 * Saves a folder to the realm store only when its serialized hash has changed since the last save
 * or it has never been persisted, then completes.
 */
package managers.mailcorefolderoperations;

import objects.CCFolder;
import objects.CCSession;

import shared.CCRealm;

public class CCFolderPersistOperation extends CCFolderBaseOperation {
    CCFolder folder;

    public CCFolderPersistOperation(CCFolder folder) {
        super();
        this.folder = folder;
    }

    @Override
    public int priority() {
        return 1;
    }

    @Override
    public void runOperation() {
        super.runOperation();

        int serializedHash = this.folder.serializedHash();

        // The hash is recorded before saving. A folder that is already persisted and whose hash
        // still equals lastPersistedHash skips the write.
        if (serializedHash != this.folder.lastPersistedHash() || !this.folder.isPersisted) {
            this.folder.setLastPersistedHash(serializedHash);
            CCRealm.kRealm().saveFolder(this.folder);
        }

        this.completeOperation();
    }

    @Override
    public CCSession sessionForOperation() {
        return folder.session();
    }

    @Override
    public String toString() {
        return "Persisting folder";
    }
}
