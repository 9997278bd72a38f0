/*
 * Login form text row whose entered text lives in the bound field object rather than only in the
 * view. The constructor attaches a watcher that writes each edit into the field's value. update
 * sets the hint and text, wires the keyboard Next and Done actions, and then picks an input type
 * from the field's name: email, password with a visibility toggle, username, host or endpoint, or
 * port.
 */
package io.dallelin.android.holders;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;

import core.managers.CanaryCorePanesManager;
import core.objects.CCLoginListField;

import io.dallelin.android.databinding.ViewHolderAccountTextFieldBinding;
import io.dallelin.android.models.LoginListViewModel;

public class LoginListFieldEditText extends LoginListBaseViewHolder {

    public ViewHolderAccountTextFieldBinding outlets;

    public LoginListFieldEditText(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderAccountTextFieldBinding.bind(itemView);
        outlets.textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads field at call time, so after a rebind edits go to the new field; the
                // setText in update also fires this and writes the shown string back.
                field.value = s;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void update(CCLoginListField field) {
        super.update(field);

        // Strings are used as is, other non-null values through toString, and null becomes an
        // empty string.
        String value = field.value instanceof String ? (String) field.value : field.value != null ? field.value.toString() : "";

        outlets.textLayout.setHint(field.placeholder);
        outlets.textField.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {

                // If a view below exists but refuses focus, the keyboard is hidden, focus cleared
                // and the action consumed; when no view is found, or focus moves, false leaves the
                // default handling.
                View next = v.focusSearch(View.FOCUS_DOWN);
                if (next != null && !next.requestFocus(View.FOCUS_FORWARD)) {

                    CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(activity));
                    outlets.textField.clearFocus();

                    return true;
                }
                return false;
            }
            return false;
        });

        outlets.textField.setText(value);
        // Reset on every bind because holders are reused; only the password branch turns the
        // toggle back on.
        outlets.textLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);

        // Each branch returns, so a name matches at most one; the email field also shows the
        // keyboard and takes focus.
        if (field.name.equals(LoginListViewModel.kFieldEmailAddress)) {
            outlets.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            outlets.textField.showAndFocusKeyboard();
            return;
        }

        if (field.name.equals(LoginListViewModel.kFieldPassword) || field.name.equals(LoginListViewModel.kFieldIMAPPassword) || field.name.equals(LoginListViewModel.kFieldSMTPPassword) || field.name.equals(LoginListViewModel.kFieldExchangePassword)) {
            outlets.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            outlets.textLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
            return;
        }

        if (field.name.equals(LoginListViewModel.kFieldIMAPUsername) || field.name.equals(LoginListViewModel.kFieldSMTPUsername) || field.name.equals(LoginListViewModel.kFieldExchangeUsername)) {
            outlets.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            return;
        }

        if (field.name.equals(LoginListViewModel.kFieldExchangeEndpoint) || field.name.equals(LoginListViewModel.kFieldIMAPHostname) || field.name.equals(LoginListViewModel.kFieldSMTPHostname)) {
            outlets.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            return;
        }

        // A name matching no branch keeps whatever input type the view already had.
        if (field.name.equals(LoginListViewModel.kFieldIMAPPort) || field.name.equals(LoginListViewModel.kFieldSMTPPort)) {
            outlets.textField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }
}
