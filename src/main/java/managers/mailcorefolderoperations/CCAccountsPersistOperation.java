/*
 * Operation not tied to any session or folder that persists every account through the accounts
 * manager in one synchronous step, then completes.
 */
package managers.mailcorefolderoperations;

import managers.CanaryCoreAccountsManager;

import objects.CCFolder;
import objects.CCSession;

public class CCAccountsPersistOperation extends CCFolderBaseOperation {
    public CCAccountsPersistOperation() {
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
        // Returns null because the work spans all accounts rather than one session.
        return null;
    }

    @Override
    public void runOperation() {
        super.runOperation();
        CanaryCoreAccountsManager.kAccounts().persistAccounts();
        completeOperation();
    }

    @Override
    public String toString() {
        return "Persisting accounts";
    }
}
