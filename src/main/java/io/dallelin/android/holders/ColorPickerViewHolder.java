/*
 * Shows one colour swatch in a colour picker list by setting the background of its card view to
 * the given colour int.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderColorPickerBinding;

public class ColorPickerViewHolder extends RecyclerView.ViewHolder {
    ViewHolderColorPickerBinding outlets;

    public ColorPickerViewHolder(View itemView) {
        super(itemView);

        this.outlets = ViewHolderColorPickerBinding.bind(itemView);
    }

    public void updateColor(int color) {
        this.outlets.color.setCardBackgroundColor(color);
    }
}
