/*
 * Shows a material alert dialog holding a message, cancelable or not. A dismiss requested while
 * the fragment is not added is remembered in dismissed, and onStart then closes the dialog as soon
 * as it starts.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.dallelin.android.databinding.ProgressDialogBinding;

import shared.CCLog;

public class CCProgressDialog extends DialogFragment {


    ProgressDialogBinding outlets;
    /**
     * Set when dismiss is called while not added; checked in onStart.
     */
    boolean dismissed = false;

    String message;
    boolean cancelable;

    public CCProgressDialog() { }

    public CCProgressDialog(String info) {
        this.message = info;
        this.cancelable = false;
    }

    public CCProgressDialog(String info, boolean cancelable) {
        this.message = info;
        this.cancelable = cancelable;
    }

    @Override
    public void dismiss() {
        // Cancelable dialogs are dismissed allowing state loss, the others with a normal dismiss.
        if(this.getActivity() != null && this.isAdded()) {
            if (this.cancelable) this.dismissAllowingStateLoss();
            else super.dismiss();
        } else {
            this.dismissed = true;
            CCLog.d("[CCProgressDialog]", "CCProgressDialog is not attached to a FragmentManager or activity.");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getActivity());

        this.outlets = ProgressDialogBinding.inflate(this.getActivity().getLayoutInflater(), null, false);
        this.outlets.info.setText(this.message);
        // Applied on the fragment so back presses and outside touches follow the cancelable flag.
        this.setCancelable(this.cancelable);

        builder.setView(this.outlets.getRoot());
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any exception from this late dismiss is logged instead of being rethrown.
            if(this.getDialog() != null && this.dismissed)
                super.dismiss();
        } catch (Exception e) {
            CCLog.e("[CCProgressDialog]", "Error setting dialog properties: " + e.getMessage());
        }
    }
}
