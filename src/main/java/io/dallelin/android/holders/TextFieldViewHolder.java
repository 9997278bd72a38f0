/*
 * Binds a text-field row from a field description: the description's hint is shown in the field
 * and its name is stored in name, identifying which field the row holds.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderTextFieldBinding;
import io.dallelin.android.objects.CCTextField;

public class TextFieldViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderTextFieldBinding outlets;
    public String name;

    public TextFieldViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderTextFieldBinding.bind(itemView);
    }

    public void updateWithHint(CCTextField textField) {
        outlets.textField.setHint(textField.hint);
        name = textField.name;
    }
}
