/*
 * Lists one swatch for each entry in CanaryCoreColorManager.pickerColors. The hex strings are
 * copied into the adapter's own list and turned into ARGB ints both when a swatch is bound and
 * when getItem is asked for a position.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.shared.CCColorManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.holders.ColorPickerViewHolder;

import java.util.ArrayList;

import managers.CanaryCoreColorManager;

public class ColorPickerAdapter extends RecyclerView.Adapter {

    /**
     * The copy is taken when the adapter is created, so later changes to pickerColors do not reach
     * an existing adapter.
     */
    ArrayList<String> colors = new ArrayList<String>(CanaryCoreColorManager.pickerColors);

    public ColorPickerAdapter(){

    }

    /**
     * Uses the same conversion as onBindViewHolder, so the value returned matches the color drawn
     * at that position.
     */
    public int getItem(int position){
        return CCColorManagerAndroid.hexToColor(this.colors.get(position)).toArgb();
    }

    @Override
    public int getItemCount() {
        return this.colors.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ColorPickerViewHolder viewHolder = (ColorPickerViewHolder)holder;
        viewHolder.updateColor(CCColorManagerAndroid.hexToColor(this.colors.get(position)).toArgb());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_color_picker, parent, false);
        return new ColorPickerViewHolder(view);
    }
}
