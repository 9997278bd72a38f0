/*
 * Binds a plain text row; type is an integer tag given at creation, 0 by default, that the holder
 * stores but does not read. updateWithString only sets the text, while updateWithText also
 * restyles it as accent-colored 16sp text with 12px left padding on a transparent background. Both
 * keep the last text in text.
 */
package io.dallelin.android.holders;

import static core.managers.CanaryCoreContextManager.kApplicationContext;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderTextBinding;

public class TextViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderTextBinding  outlets;
    public int                    type;
    public String                 text;

    public TextViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderTextBinding.bind(itemView);
        type = 0;
    }

    public TextViewHolder(@NonNull View itemView, int type) {
        super(itemView);

        outlets = ViewHolderTextBinding.bind(itemView);
        this.type = type;
    }

    public void updateWithString(String text) {
        outlets.textArea.setText(text);
        this.text = text;
    }

    public void updateWithText(String text) {
        outlets.textArea.setTextColor(kApplicationContext().getColor(R.color.colorAccent));
        outlets.textArea.setTextSize(16);
        // Top, right and bottom padding are reset to 0 rather than kept.
        outlets.textArea.setPadding(12, 0, 0, 0);
        outlets.textArea.setText(text);

        this.text = text;

        outlets.getRoot().setBackgroundColor(kApplicationContext().getColor(R.color.transparent));
    }
}
