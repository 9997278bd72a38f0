/*
 * Holds a signature-list row bound to the delete layout and colors its text red once at
 * construction; it has no update methods, so its wording comes from the layout or the caller.
 */
package io.dallelin.android.holders;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderSignatureDeleteBinding;

public class SignatureDeleteViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderSignatureDeleteBinding  outlets;

    public SignatureDeleteViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderSignatureDeleteBinding.bind(itemView);

        outlets.textView.setTextColor(Color.RED);
    }
}
