/*
 * Wraps a dialog and the activity that owns it, both held weakly so the helper keeps neither
 * alive.
 */
package io.dallelin.android.objects;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class CCDialogHelper {
    WeakReference<CCActivity> activity;
    WeakReference<Dialog> dialog;

    //
    // MARK: Constructor
    //
    public CCDialogHelper(@NonNull CCActivity activity, @NonNull Dialog dialog) {
        this.activity = new WeakReference<>(activity);
        this.dialog = new WeakReference<>(dialog);
    }

    //
    // MARK: Methods
    //
    public void dismiss() {
        // Dismissal happens only while the activity is alive and not finishing, and only if the
        // dialog is still showing; otherwise the call does nothing.
        CCActivity activity = CCDialogHelper.this.activity.get();
        Dialog dialog = CCDialogHelper.this.dialog.get();

        if (activity != null) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        Dialog dialog = CCDialogHelper.this.dialog.get();

        // Does nothing once the dialog has been collected.
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }

    public boolean show() {
        CCActivity activity = CCDialogHelper.this.activity.get();
        Dialog dialog = CCDialogHelper.this.dialog.get();

        if (activity != null) {
            // Showing is skipped while the activity is finishing or destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (dialog != null) {
                    if (!dialog.isShowing()) {
                        dialog.show();
                        // Returns true only when this call actually displayed the dialog; a dialog
                        // that is already showing returns false.
                        return true;
                    }
                }
            }
        }

        // By default.
        return false;
    }
}
