/*
 * Binds one PGP key information row: updateWithKeyInfo copies the key info's high-priority and
 * low-priority texts into the two header views, and the constructor binds those views once per
 * holder.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderPgpKeyInfoBinding;
import io.dallelin.android.objects.CCPGPKeyInfo;

public class PGPKeyInfoViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderPgpKeyInfoBinding outlets;

    public PGPKeyInfoViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderPgpKeyInfoBinding.bind(itemView);
    }

    public void updateWithKeyInfo(final CCPGPKeyInfo keyInfo) {
        outlets.highPriorityHeader.setText(keyInfo.highPriorityText);
        outlets.lowPriorityHeader.setText(keyInfo.lowPriorityText);
    }
}
