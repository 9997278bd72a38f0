/*
 * Warning for a move whose target folder type is not mapped in the thread's account. It shows an
 * alert on the main thread with a Fix button that opens that account's folder list, and an Ok
 * button that does nothing.
 */
package managers.offline.warnings;

import async.Executor;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreUtilitiesManager;

import objects.CCFolder;
import objects.CCSession;
import objects.CCThread;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class CCMoveWarning extends CCBaseWarning {


    public CCMoveWarning(CCThread thread, CCFolder source, CCFolder target, int targetType) {
        super(thread, source, target, targetType);
    }

    @Override
    public String message() {
        // Looks up the account by the thread's session name; when it is missing, a fixed message
        // is returned instead of a folder name.
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.thread.session);
        if (session == null) {
            return ("Action cannot be completed due to missing session.");
        }
        String folderName = session.nameForType(this.targetType);
        // Uses the account's display name when it is set, and otherwise its username.
        String accountName = session.sessionName() == null ? session.username() : session.sessionName();
        return "Action cannot be completed since " + folderName + " is not mapped for " + accountName;
    }

    @Override
    public void show() {
        // The alert is posted to the main thread, so show can be called from any thread.
        Executor.executeOnMainThread(() -> CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(LocalStrings.Error), this.message(),
                CCLocalizationManager.STR(LocalStrings.Fix), CCLocalizationManager.STR(LocalStrings.Ok),
                () -> CanaryCoreUtilitiesManager.kUtils().showFolderList(this.thread.session),
                () -> {
                }
        ));
    }
    
}
