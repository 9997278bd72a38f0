/*
 * Holder for a single text line, filled from a CCDescription's description field or from a plain
 * string. Both update methods write to the same bound text view.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderDescriptionBinding;
import io.dallelin.android.objects.CCDescription;

public class DescriptionViewHolder extends RecyclerView.ViewHolder {


    ViewHolderDescriptionBinding outlets;


    public DescriptionViewHolder(View itemView) {
        super(itemView);

        outlets = ViewHolderDescriptionBinding.bind(itemView);
    }


    public void updateWithDescription(CCDescription description) {
        outlets.description.setText(description.description);
    }


    public void updateWithString(String description) {
        outlets.description.setText(description);
    }
}
