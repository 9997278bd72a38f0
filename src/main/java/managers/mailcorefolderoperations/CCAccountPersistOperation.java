/*
 * Saves one account, or deletes it when it is flagged for full deletion, but only when its
 * serialized hash has changed since the last save or it was never persisted. It then completes at
 * once; it returns no folder and runs at priority 9.
 */
package managers.mailcorefolderoperations;

import objects.CCFolder;
import objects.CCSession;

import shared.CCRealm;

public class CCAccountPersistOperation extends CCFolderBaseOperation {
    public CCSession session;

    public CCAccountPersistOperation(CCSession session) {
        this.session = session;
    }

    @Override
    public CCFolder folder() {
        return null;
    }

    @Override
    public int priority() {
        return 9;
    }

    @Override
    public CCSession sessionForOperation() {
        return this.session;
    }

    @Override
    public void runOperation() {
        super.runOperation();
        long hash = session.serializedHash();
        // For example, a stored hash of 7 and a current hash of 7 on a persisted session skips all
        // storage work. The hash is recorded before either branch, so a deletion also counts as
        // persisted.
        if (hash != session.lastPersistedHash() || !session.isPersisted) {
            session.setLastPersistedHash(hash);

            if (session.needsFullDeletion) {
                CCRealm.kRealm().deleteAccount(session);
            }
            else {
                CCRealm.kRealm().saveAccount(session);
            }
        }

        completeOperation();
    }

    @Override
    public String toString() {
        return "Saving " + session.username();
    }
}
