/*
 * Binds the row where a signature's name is typed, setting its hint, capitalized-sentence input
 * and what the keyboard's Next and Done actions do. updateWithName only puts text into the field;
 * reading the edited value back is left to whoever holds outlets.
 */
package io.dallelin.android.holders;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.ViewHolderSignatureNameBinding;

public class SignatureNameViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderSignatureNameBinding outlets;

    public SignatureNameViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderSignatureNameBinding.bind(itemView);

        outlets.textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) { }
        });

        outlets.textLayout.setHint("Signature Name");
        outlets.textField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // On Next or Done, focus moves to the view below; if one exists but refuses focus, the
        // keyboard is hidden through the panes manager, the field loses focus and the action is
        // consumed. In every other case false is returned so the default IME handling runs.
        outlets.textField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                View nextFocus = v.focusSearch(View.FOCUS_DOWN);

                if (nextFocus != null && !nextFocus.requestFocus(View.FOCUS_FORWARD)) {
                    CanaryCorePanesManager.kPanes()
                            .withCurrentActivity(activity -> CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(activity));

                    outlets.textField.clearFocus();

                    return true;
                }
            }
            return false;
        });
    }

    public void updateWithName(String name) {
        outlets.textField.setText(name);
    }
}
