/*
 * Android implementation of the shared alert-dialog manager. It builds Material dialogs for
 * generic prompts, draft-save failures, key-overwrite questions, certificate warnings and PGP
 * passphrase entry. Several methods build on the activity that withCurrentActivity supplies and
 * hand the dialog to activity.showDialog. The clear-passphrase, overwrite and passphrase dialogs
 * instead read getCurrentActivity directly and show themselves. Button handlers pass the user's
 * choice to the supplied callback blocks. showNow displays the head of the inherited
 * alertDialogQueue. The passphrase prompt checks the entry by extracting the private key and opens
 * a new prompt whenever that fails.
 */
package core.shared;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import async.Executor;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.AlertGetPasswordBinding;
import io.dallelin.android.objects.CCDialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.CanaryCoreEnterpriseManager;
import managers.blocks.AlertDialogNegativeCallbackBlock;
import managers.blocks.AlertDialogPositiveCallbackBlock;
import managers.blocks.CCPGPPasswordPromptCompletionBlock;
import managers.blocks.CompletionBlock;
import managers.pgp.BouncyCastlePGP;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.ClearPasswordCompletionBlock;
import managers.pgp.blocks.OverWriteCompletionBlock;
import managers.pgp.objects.CCAlertAction;
import managers.pgp.objects.CCPGPKeyRing;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCDraft;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

import shared.CCLocalizationManager;
import shared.impls.CCAlertDialogManagerImplementation;

public class CCAlertDialogManagerAndroid extends CCAlertDialogManagerImplementation
{
    /**
     * Wraps its work in Executor.executeOnMainThread, which the instance methods below do not do.
     * The dialog cannot be cancelled, and its only button calls finishAffinity, which finishes
     * every activity in the task.
     */
    public static void showCorruptedAppDialog()
    {
        Executor.executeOnMainThread(() ->
        {
            CanaryCorePanesManager.kPanes().withCurrentActivity((activity) ->
            {
                AlertDialog.Builder b = new MaterialAlertDialogBuilder(activity);
                b.setTitle("Re-install App");
                b.setMessage("This copy of app is corrupted and can't be run. Please install original version from Google play.");
                b.setPositiveButton(CCLocalizationManager.STR(R.string.Continue), (dialog, ids) -> { activity.finishAffinity(); });
                b.setCancelable(false);

                activity.showDialog(b.create());
            });
        });
    }


    /**
     * action1 labels the positive button and action2 the negative one. The dialog cannot be
     * cancelled, so back presses and outside taps do not close it without a choice.
     */
    @Override
    public void showAlertWithTitle(String title, String message, String action1, String action2, AlertDialogPositiveCallbackBlock positiveCallbackBlock, AlertDialogNegativeCallbackBlock negativeCallbackBlock)
    {
        CanaryCorePanesManager.kPanes().withCurrentActivity((activity) ->
        {
            AlertDialog.Builder b = new MaterialAlertDialogBuilder(activity);
            b.setTitle(title);
            b.setMessage(message);
            b.setCancelable(false);
            b.setPositiveButton(action1, (dialog, ids) -> positiveCallbackBlock.call());
            b.setNegativeButton(action2, (dialog, ids) -> negativeCallbackBlock.call());

            activity.showDialog(b.create());
        });
    }

    @Override
    public void showAlertWithTitle(String title, String message, ArrayList<CCAlertAction> actions)
    {
        CanaryCorePanesManager.kPanes().withCurrentActivity((activity) ->
        {
            AlertDialog.Builder b = new MaterialAlertDialogBuilder(activity);
            b.setTitle(title);
            b.setMessage(message);
            b.setCancelable(false);
            // Actions map by position: index 0 becomes positive, 1 negative and 2 neutral. A
            // fourth or later action gets no button, and an empty list yields a dialog with no
            // buttons.
            if (actions.size() > 0) { b.setPositiveButton(actions.get(0).name, (dialog, ids) -> actions.get(0).block.call()); }
            if (actions.size() > 1) { b.setNegativeButton(actions.get(1).name, (dialog, ids) -> actions.get(1).block.call()); }
            if (actions.size() > 2) { b.setNeutralButton(actions.get(2).name, (dialog, ids) -> actions.get(2).block.call()); }

            activity.showDialog(b.create());
        });
    }

    /**
     * Single-button variant whose button carries the localized Ok label.
     */
    @Override
    public void showAlertWithTitle(String title, String message, AlertDialogPositiveCallbackBlock callbackBlock)
    {
        CanaryCorePanesManager.kPanes().withCurrentActivity((activity) ->
        {
            AlertDialog.Builder b = new MaterialAlertDialogBuilder(activity);
            b.setTitle(title);
            b.setMessage(message);
            b.setCancelable(false);
            b.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, ids) -> callbackBlock.call());

            activity.showDialog(b.create());
        });
    }

    @Override
    public void showClearPassAlert(ClearPasswordCompletionBlock cb)
    {
        // Calls Builder.show directly instead of activity.showDialog. The dialog stays cancelable
        // and Cancel does nothing, so cb runs only on Continue.
        AlertDialog.Builder b = new MaterialAlertDialogBuilder(CanaryCorePanesManager.kPanes().getCurrentActivity());
        b.setTitle(CCLocalizationManager.STR(R.string.Are_you_sure));
        b.setMessage(CCLocalizationManager.STR(R.string.The_passphrase_for_this_key_will_be_deleted));
        b.setPositiveButton(CCLocalizationManager.STR(R.string.Continue), (dialog, ids) -> cb.call());
        b.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, ids) -> {});
        b.show();
    }

    @Override
    public void showDraftFailedWarning(CCDraft draft, AlertDialogPositiveCallbackBlock retry, AlertDialogNegativeCallbackBlock negativeCallbackBlock)
    {
        CanaryCorePanesManager.kPanes().withCurrentActivity((activity) ->
        {
            AlertDialog.Builder b = new MaterialAlertDialogBuilder(activity);
            b.setTitle(CCLocalizationManager.STR(R.string.Error));
            b.setMessage(CCLocalizationManager.STR(R.string.Failed_to_save_a_draft_Would_you_like_to_try_again));
            b.setCancelable(false);
            // Save runs the retry block and Discard runs negativeCallbackBlock; the dialog cannot
            // be cancelled, so one of them always runs.
            b.setPositiveButton(CCLocalizationManager.STR(R.string.Save),(dialog, ids) -> retry.call());
            b.setNegativeButton(CCLocalizationManager.STR(R.string.Discard), (dialog, ids) -> negativeCallbackBlock.call());

            activity.showDialog(b.create());
        });
    }

    @Override
    public void showNow()
    {
        // Shows nothing when the queue is empty; otherwise it shows only the head.
        if (alertDialogQueue.isEmpty()) { return; }

        // Uses peek, not poll, so the entry stays at the head while visible, and the dismiss
        // listener then calls the inherited remove. The cast requires queued entries to be
        // CCDialogHelper instances.
        CCDialogHelper d = (CCDialogHelper) alertDialogQueue.peek();
        d.setOnDismissListener((dialog) -> remove());

        // Any exception from show is printed and swallowed rather than passed to the caller.
        try
        {
            d.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void showOverwriteDomainAlert(String keyId, OverWriteCompletionBlock completionBlock)
    {
        AlertDialog.Builder b = new MaterialAlertDialogBuilder(CanaryCorePanesManager.kPanes().getCurrentActivity());
        b.setTitle(CCLocalizationManager.STR(R.string.Error));
        // keyId must be a decimal long string, because Long.parseLong throws NumberFormatException
        // otherwise; for example, "255" parses to 255 before formatting. Overwrite reports true
        // and Cancel false. The builder's default makes the dialog cancelable, so a back press or
        // outside tap leaves completionBlock uncalled.
        b.setMessage(CCLocalizationManager.STR(R.string.This_domain_is_already_associated_with_key_ID) + BouncyCastlePGP.formatFingerPrint(Long.parseLong(keyId)) + " " + CCLocalizationManager.STR(R.string.Would_you_like_to_associate_it_with_this_key_instead));
        b.setPositiveButton(CCLocalizationManager.STR(R.string.Overwrite), (dialog, ids) -> completionBlock.call(true));
        b.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, ids) -> completionBlock.call(false));
        b.show();
    }

    @Override
    public void showOverwriteMailboxAlert(String keyId, OverWriteCompletionBlock completionBlock)
    {
        AlertDialog.Builder b = new MaterialAlertDialogBuilder(CanaryCorePanesManager.kPanes().getCurrentActivity());
        b.setTitle(CCLocalizationManager.STR(R.string.Error));
        // Same flow as the domain alert; only the message text differs.
        b.setMessage(CCLocalizationManager.STR(R.string.This_email_address_is_already_associated_with_key_ID) + BouncyCastlePGP.formatFingerPrint(Long.parseLong(keyId)) + " " + CCLocalizationManager.STR(R.string.Would_you_like_to_associate_it_with_this_key_instead));
        b.setPositiveButton(CCLocalizationManager.STR(R.string.Overwrite), (dialog, ids) -> completionBlock.call(true));
        b.setNegativeButton( CCLocalizationManager.STR(R.string.Cancel), (dialog, ids) -> completionBlock.call(false));
        b.show();
    }

    @Override
    public void showPGPPasswordWindowForIdentifier(PGPSecretKeyRing ring, CCPGPPasswordPromptCompletionBlock cb, boolean invalid)
    {
        // A secret key stored without passphrase protection needs no prompt. The callback gets an
        // empty string at once, and no dialog is built.
        if (ring.getSecretKey().getKeyEncryptionAlgorithm() == SymmetricKeyAlgorithmTags.NULL)
        {
            cb.call("");
            return;
        }

        AlertDialog.Builder b = new MaterialAlertDialogBuilder(CanaryCorePanesManager.kPanes().getCurrentActivity());
        b.setTitle(CCLocalizationManager.STR(R.string.Enter_Passphrase));

        AlertGetPasswordBinding alertBinding = AlertGetPasswordBinding.inflate(CanaryCorePanesManager.kPanes().getCurrentActivity().getLayoutInflater());
        View alertView = alertBinding.getRoot();

        // The signature key supplies the label, showing only its first user ID. If the key has
        // none, the label stays as laid out.
        PGPSecretKey key = CanaryCorePGPManager.kPGP().getSignatureKey(new CCPGPKeyRing(ring));
        Iterator Identifiers = key.getUserIDs();

        if (Identifiers.hasNext())
        {
            String keyName = (String)Identifiers.next();
            // The label keeps the last four hex digits of the key ID in upper case; for example,
            // ID 0x1A2B3C4D gives "name (3C4D)".
            String keyId = Long.toHexString(key.getKeyID());
            alertBinding.emailAddress.setText(keyName + " (" + keyId.substring(keyId.length() - 4).toUpperCase() + ")");
        }

        // When enterprise policy enforces the remember-password preference, both checkboxes are
        // disabled, which locks in the default chosen below.
        boolean showSaveOptions = !CanaryCoreEnterpriseManager.kEnterprise().shouldEnforcePreference(CanaryCorePreferencesManager.KEY_PREFS_REMEMBER_KEY_PASSWORD);

        alertBinding.saveToKeychain.setEnabled(showSaveOptions);
        alertBinding.saveToTimedCache.setEnabled(showSaveOptions);

        // The preference sets the initial choice: 0 checks neither box, 1 checks the timed cache,
        // and any other value, such as 2, checks the keychain.
        int defKeyAction = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_REMEMBER_KEY_PASSWORD);

        if (defKeyAction == 0){
            alertBinding.saveToKeychain.setChecked(false);
            alertBinding.saveToTimedCache.setChecked(false);
        }
        else if (defKeyAction == 1){
            alertBinding.saveToKeychain.setChecked(false);
            alertBinding.saveToTimedCache.setChecked(true);
        } else{
            alertBinding.saveToKeychain.setChecked(true);
            alertBinding.saveToTimedCache.setChecked(false);
        }

        // These flags mirror the checkboxes and are wrapped so the lambdas can change them. The
        // listeners flip a flag instead of reading isChecked, which works because CompoundButton
        // fires only on a real change.
        AtomicBoolean saveToKeychainState = new AtomicBoolean(alertBinding.saveToKeychain.isChecked());
        AtomicBoolean saveToTimedCacheState = new AtomicBoolean(alertBinding.saveToTimedCache.isChecked());

        // Example: with the keychain off and the timed cache on, checking the keychain flips its
        // flag to true and unchecks the timed box. That box's listener flips its own flag to
        // false, and the set(false) here agrees, so at most one flag is true.
        alertBinding.saveToKeychain.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
        {
            saveToKeychainState.set(!saveToKeychainState.get());
            if (saveToKeychainState.get())
            {
                alertBinding.saveToTimedCache.setChecked(false);
                saveToTimedCacheState.set(false);
            }
        });

        alertBinding.saveToTimedCache.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
        {
            saveToTimedCacheState.set(!saveToTimedCacheState.get());
            if (saveToTimedCacheState.get())
            {
                alertBinding.saveToKeychain.setChecked(false);
                saveToKeychainState.set(false);
            }
        });

        b.setCancelable(false);
        b.setView(alertView);

        // The warning is shown on each new prompt opened after an empty, wrong or failed entry.
        if (invalid) { alertBinding.warningPGPPassphrase.setVisibility(View.VISIBLE); }

        b.setPositiveButton(CCLocalizationManager.STR(R.string.Submit), (dialog1, ids) -> {
            try
            {
                CanaryCorePGPManager pgp_manager = CanaryCorePGPManager.kPGP();

                // An empty entry opens a new prompt with the warning visible; the positive button
                // has already closed this one.
                if (alertBinding.passcode.getText().toString().isEmpty())
                {
                    showPGPPasswordWindowForIdentifier(ring, cb, true); return;
                }

                String password = Objects.requireNonNull(alertBinding.passcode.getText()).toString();
                PGPSecretKey secretKey = CanaryCorePGPManager.kPGP().getSignatureKey(new CCPGPKeyRing(ring));
                // Extracting the private key checks the passphrase. A wrong passphrase throws, and
                // the catch below prints the error and opens a new prompt with the warning; a null
                // key also leads to a new prompt.
                PGPPrivateKey pk = secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password.toCharArray()));

                if (pk != null)
                {
                    // The timed cache is checked first. handlePassword takes false for the timed
                    // cache and true for the keychain. With neither box checked, handlePassword is
                    // not called.
                    if (saveToTimedCacheState.get())
                    {
                        pgp_manager.handlePassword(password, new CCPGPKeyRing(ring), false);
                    }
                    else if (saveToKeychainState.get())
                    {
                        pgp_manager.handlePassword(password, new CCPGPKeyRing(ring), true);
                    }

                    // The caller receives the checked passphrase only after any storage call has
                    // returned.
                    cb.call(password);
                }
                else
                {
                    showPGPPasswordWindowForIdentifier(ring, cb, true);
                }
            }
            catch (Exception e) { e.printStackTrace(); showPGPPasswordWindowForIdentifier(ring, cb, true); dialog1.cancel(); }
        });

        // Cancel reports null, which callers can tell apart from the empty string given for an
        // unprotected key.
        b.setNegativeButton("Cancel", (dialog, ids) -> { cb.call(null); dialog.cancel(); });

        // Only the show step is moved to the UI thread; the dialog and its inflated view are built
        // on the calling thread.
        CanaryCorePanesManager.kPanes().getCurrentActivity().runOnUiThread(b::show);
    }

    @Override
    public void showWarningForInsecurePermission(String host, CompletionBlock completionBlock)
    {
        // Runs through Executor.ensureOnMainThread. Proceed reports true and Cancel false, and the
        // dialog cannot be cancelled, so one of the two always runs.
        Executor.ensureOnMainThread(() ->
        {
            CanaryCorePanesManager.kPanes().withCurrentActivity((activity) ->
            {
                AlertDialog.Builder b = new MaterialAlertDialogBuilder(activity);
                b.setTitle("Certificate Error");
                b.setMessage("Failed to validate certificate for " + host +  ".\n Proceed anyway?");
                b.setCancelable(false);
                b.setPositiveButton(CCLocalizationManager.STR(R.string.Proceed), (dialog, ids) -> { completionBlock.call(true); });
                b.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, ids) -> { completionBlock.call(false); });

                activity.showDialog(b.create());
            });
        });
    }
}
