/*
 * Shows a list of providers, each row holding an image and a name, read straight from the list
 * passed to the constructor. On screens below the medium width class, each row's image width is
 * set to 11% of the screen width when its holder is created.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderProviderListBinding;

import java.util.List;

import managers.CanaryCoreUtilitiesManager;

import objects.CCProvider;

public class ProviderListAdapter extends RecyclerView.Adapter<ProviderListAdapter.ProviderViewHolder>{

    /**
     * Held by reference, so later changes to the caller's list show up after the adapter is
     * notified.
     */
    List<CCProvider> providerList ;

    public ProviderListAdapter(List<CCProvider> inputList) {
        this.providerList = inputList;
    }

    @Override
    public int getItemCount() {
        return providerList.size();
    }

    @Override
    public void onBindViewHolder(ProviderListAdapter.ProviderViewHolder holder, int position) {
        CCProvider provider = providerList.get(position);
        // The image id is cast to Integer and used as a drawable resource id.
        holder.outlets.providerImage.setImageResource((Integer) provider.getImageId());
        holder.outlets.providerListText.setText(provider.getProviderName());
    }

    @Override
    public ProviderListAdapter.ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_provider_list, parent, false);
        return new ProviderListAdapter.ProviderViewHolder(view, parent.getContext());
    }

    public class ProviderViewHolder extends RecyclerView.ViewHolder {
        ViewHolderProviderListBinding outlets;
        int width;
        public ProviderViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            outlets = ViewHolderProviderListBinding.bind(itemView);
            // At medium width class and above the image keeps the width set in the layout.
            if (!CanaryCoreUtilitiesManager.kUtils().isMediumWidthClass()){

                try {
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

                    int deviceWidth = displayMetrics.widthPixels;

                    // Image takes 11% of the screen width
                    width = ((deviceWidth)*11)/100;

                    // A screen 1080 pixels wide gives 1080 × 11 / 100 = 118 pixels, because
                    // integer division drops the fraction.
                    outlets.providerImage.getLayoutParams().width = width;
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
