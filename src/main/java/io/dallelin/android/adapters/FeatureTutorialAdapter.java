/*
 * Shows a feature tutorial as a list of String step rows plus footer rows for any non-String
 * entry, which is bound as a CCFeature. Callers pass a ready list to submitList; the
 * AsyncListDiffer swaps it in after a background diff, and view type, inflation and binding all
 * branch on whether the entry is a String. The public shouldReload flag, when a caller sets it,
 * makes every retained entry count as changed, and the commit callback clears it once the
 * submitted list is current.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.holders.FeatureFooterViewHolder;
import io.dallelin.android.holders.FeatureStepViewHolder;

import java.util.List;

import objects.CCFeature;
import objects.CCNullSafety;

public class FeatureTutorialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * STEPTYPE marks String entries; every other entry uses FOOTERTYPE.
     */
    private int STEPTYPE=0;
    private int FOOTERTYPE=1;

    private final DiffUtil.ItemCallback DIFF_CALLBACK=new DiffUtil.ItemCallback() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            // Forces every item to rebind until the pending list has been committed
            if(shouldReload) return false;
            return CCNullSafety.nullSafeEquals(oldItem,newItem);
        }
    };

    private final AsyncListDiffer mDiffer=new AsyncListDiffer<>(this, DIFF_CALLBACK);
    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }
    @Override
    public int getItemViewType(int position) {
        Object object=mDiffer.getCurrentList().get(position);

        // Any non-String entry takes the footer type and is cast to CCFeature when bound.
        if(object instanceof String) return STEPTYPE;
        else return FOOTERTYPE;
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof FeatureStepViewHolder){
            FeatureStepViewHolder stepviewholder=(FeatureStepViewHolder) holder;
            String description=(String) mDiffer.getCurrentList().get(position);
            stepviewholder.updateText(description);
        }else{
            FeatureFooterViewHolder footerViewHolder=(FeatureFooterViewHolder) holder;
            CCFeature feature=(CCFeature) mDiffer.getCurrentList().get(position);
            footerViewHolder.updateWithFeature(feature);
        }
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType==STEPTYPE){
            View view= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_feature_step,parent,false);
            return new FeatureStepViewHolder(view);
        }else{
            View view= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_feature_footer,parent,false);
            return new FeatureFooterViewHolder(view);
        }
    }

    /**
     * Set to true before calling submitList to force retained entries to rebind; the diff callback
     * reads it on the background diff thread.
     */
    public boolean shouldReload;
    public void submitList(List items){
        // Clearing the flag in the commit callback limits it to the diff that produced this list,
        // so later submissions compare contents normally again.
        mDiffer.submitList(items,() -> shouldReload = false);
    }
}
