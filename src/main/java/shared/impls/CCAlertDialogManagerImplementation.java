/*
 * Base class for the alert-dialog manager, whose display methods throw a "Stub!!" RuntimeException
 * unless a subclass overrides them. Only the queueing and warning helpers run here. warning and
 * warningForSendMail move the work onto the main thread through Executor.ensureOnMainThread.
 * showDialog and remove act on the queue of the CanaryCoreAlertDialogManager.kDialog() instance,
 * whose head is the dialog being shown; remove drops that head and calls showNow for the next one.
 */
package shared.impls;

import async.Executor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import managers.CanaryCoreAlertDialogManager;
import managers.blocks.AlertDialogNegativeCallbackBlock;
import managers.blocks.AlertDialogPositiveCallbackBlock;
import managers.blocks.CCPGPPasswordPromptCompletionBlock;
import managers.blocks.CompletionBlock;
import managers.pgp.ClearPasswordCompletionBlock;
import managers.pgp.blocks.OverWriteCompletionBlock;
import managers.pgp.objects.CCAlertAction;

import objects.CCDraft;

import org.bouncycastle.openpgp.PGPSecretKeyRing;

abstract public class CCAlertDialogManagerImplementation {

    /**
     * Public and also returned by the getter, so other code can change it directly.
     */
    public Queue<Object> alertDialogQueue = new ArrayDeque<>();

    public Queue<Object> getAlertDialogQueue() {
        return alertDialogQueue;
    }

    public void showSendMailAlert() {
        throw new RuntimeException("Stub!!");
    }

    public void showOverwriteMailboxAlert(String mailbox, OverWriteCompletionBlock completion) {
        throw new RuntimeException("Stub!!");
    }

    public void showOverwriteDomainAlert(String domain, OverWriteCompletionBlock completion) {
        throw new RuntimeException("Stub!!");
    }
    public void showPGPPasswordWindowForIdentifier(PGPSecretKeyRing secret, CCPGPPasswordPromptCompletionBlock completion, boolean replacesCurrentDialog) {
        throw new RuntimeException("Stub!!");
    }
    public void showClearPassAlert(ClearPasswordCompletionBlock completion) {
        throw new RuntimeException("Stub!!");
    }

    public void warningForSendMail() {
        Executor.ensureOnMainThread(this::showSendMailAlert);
    }

    /**
     * The empty lambda means dismissing the alert triggers nothing else.
     */
    public void warning(String header, String message) {
        Executor.ensureOnMainThread(() -> {
            this.showAlertWithTitle(header, message, () -> {
            });
        });
    }

    /**
     * Polls the head, the dialog just closed, then calls showNow even if the queue is now empty.
     */
    public void remove() {
        CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().poll();
        CanaryCoreAlertDialogManager.kDialog().showNow();
    }

    /**
     * Only an empty queue shows the dialog immediately, through this instance's showNow; otherwise
     * it waits for remove to advance the queue.
     */
    public void showDialog(Object dialog) {
        if (CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().isEmpty()) {
            CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().add(dialog);
            showNow();
        } else {
            CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().add(dialog);
        }

    }

    public void showNow() {
        throw new RuntimeException("Stub!!");
    }

    public void showDraftFailedWarning(CCDraft draft, AlertDialogPositiveCallbackBlock cancelBlock, AlertDialogNegativeCallbackBlock resendBlock) {
        throw new RuntimeException("Stub!!");
    }

    public void showAlertWithTitle(String title, String message, String callbackTitle, String cancelText, AlertDialogPositiveCallbackBlock positiveBlock, AlertDialogNegativeCallbackBlock negativeBlock) {
        throw new RuntimeException("Stub!!");
    }

    public void showAlertWithTitle(String title, String message, ArrayList<CCAlertAction> actions) {
        throw new RuntimeException("Stub!!");
    }

    public void showAlertWithTitle(String title, String message, AlertDialogPositiveCallbackBlock positiveBlock) {
        throw new RuntimeException("Stub!!");
    }

    public void showWarningForInsecurePermission(String warnings, CompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }


}
