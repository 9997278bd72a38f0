/*
 * Binds a snippet's title row, whose open button gets a right-arrow icon tinted to the text color
 * at construction. The signature flag, html, signature and template fields are public slots that
 * the code using the holder sets and reads; updateWithName writes only the title.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderSnippetNameBinding;

import objects.CCSignature;
import objects.CCTemplate;

public class SnippetNameViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderSnippetNameBinding outlets;

    public boolean isSignature;
    public String html;

    public CCSignature signature;
    public CCTemplate  template;

    public SnippetNameViewHolder(@NonNull View itemView, boolean isSignature) {
        super(itemView);

        this.isSignature = isSignature;

        outlets = ViewHolderSnippetNameBinding.bind(itemView);

        outlets.openButton.setImageDrawable(
            CCUtilityManagerAndroid.getTintedImage(R.drawable.round_keyboard_arrow_right_24, R.color.textColor)
        );
    }

    public void updateWithName(String name) {
        outlets.title.setText(name);
    }
}
