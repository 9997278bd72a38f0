/*
 * Shows a feature-discovery list whose first entry is a Float progress value, followed by optional
 * "try now" and "done" groups, each made of a CCSection header and its CCFeature entries.
 * createItemsList builds and submits that list to an AsyncListDiffer. getItemViewType maps each
 * entry's runtime class to one of three view types, and onCreateViewHolder and onBindViewHolder
 * follow the same mapping to inflate and fill a matching holder. The constructor and refresh both
 * rebuild the list and then call notifyDataSetChanged.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import io.dallelin.android.R;
import io.dallelin.android.holders.DashboardProgressBarViewHolder;
import io.dallelin.android.holders.DashboardSectionViewHolder;
import io.dallelin.android.holders.FeatureTutorialViewHolder;

import java.util.ArrayList;

import managers.CanaryCoreFeatureManager;

import objects.CCFeature;

import shared.CCLocalizationManager;

public class FeatureDiscoveryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType; onCreateViewHolder compares against these same
     * values, so they must stay distinct.
     */
    static int kSectionType=0;
    static int kTutorialType=1;
    static int kProgressBarType=2;

    /**
     * Headers count as unchanged whenever their titles match, so a header with the same title is
     * not rebound even if other fields differ; every other entry compares with equals.
     */
    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK=new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            if(oldItem instanceof CCSection && newItem instanceof CCSection){
                CCSection oldSection=(CCSection) oldItem;
                CCSection newSection=(CCSection) newItem;
                return oldSection.title.equals(newSection.title);
            }else{
                return oldItem.equals(newItem);
            }
        }
    };

    private final AsyncListDiffer<Object> mDiffer=new AsyncListDiffer<>(this, DIFF_CALLBACK);
    public void createItemsList(){
        ArrayList<Object> items = new ArrayList<>();

        // First item is the overall progress value shown in the progress bar
        items.add(CanaryCoreFeatureManager.kFeatures().featureProgress());

        // An empty group adds no header either; with no completed features the list is the
        // progress value, the Try Now header, then the try-now features.
        if(!CanaryCoreFeatureManager.kFeatures().tryNowFeatures().isEmpty()) {
            items.add(new CCSection(CCLocalizationManager.STR(R.string.Try_Now)));
            items.addAll(CanaryCoreFeatureManager.kFeatures().tryNowFeatures());
        }

        if(!CanaryCoreFeatureManager.kFeatures().completedFeatures().isEmpty()) {
            items.add(new CCSection(CCLocalizationManager.STR(R.string.Done)));
            items.addAll(CanaryCoreFeatureManager.kFeatures().completedFeatures());
        }

        mDiffer.submitList(items);
    }
    public FeatureDiscoveryAdapter() {
        refresh();
    }
    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }
    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);

        Object object = mDiffer.getCurrentList().get(position);
        // Class checks run in this order; anything that is neither a section nor a feature falls
        // through to the progress bar type, and onBindViewHolder casts it to Float.
        if (object instanceof CCSection) return kSectionType;
        if (object instanceof CCFeature) return kTutorialType;
        else return kProgressBarType;
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof DashboardSectionViewHolder){
            DashboardSectionViewHolder dashboardSectionViewHolder=(DashboardSectionViewHolder) holder;
            dashboardSectionViewHolder.updateWithSection((CCSection) mDiffer.getCurrentList().get(position));
            // The section holder's more button is always hidden for headers in this list.
            dashboardSectionViewHolder.outlets.moreButton.setVisibility(View.GONE);
        }else if(holder instanceof FeatureTutorialViewHolder){
            FeatureTutorialViewHolder dashboardTutorialViewHolder=(FeatureTutorialViewHolder) holder;
            // The index passed is counted from just after the progress entry, modulo 4, and
            // headers count too: with a Try Now header at position 1, the first feature at
            // position 2 gets 1 and the one at position 5 gets 0.
            dashboardTutorialViewHolder.updateWithFeature((CCFeature) mDiffer.getCurrentList().get(position),(position-1)% 4);
        }else{
            DashboardProgressBarViewHolder dashboardProgressBarViewHolder=(DashboardProgressBarViewHolder) holder;
            Float value=(Float) mDiffer.getCurrentList().get(position);
            // The value is treated as a fraction and truncated to a whole percent; 0.756f becomes
            // 75.
            dashboardProgressBarViewHolder.updateWithValue((int) (value*100),CCLocalizationManager.STR(R.string.Get_the_most_out_of_Canary));
        }
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType==kSectionType){
            View view= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_dashboard_section,parent,false);
            return new DashboardSectionViewHolder(view);
        }else if(viewType==kTutorialType){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_feature_tutorial, parent, false);
            return new FeatureTutorialViewHolder(view);
        }else{
            View view= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_dashboard_progress_bar,parent,false);
            return new DashboardProgressBarViewHolder(view);
        }
    }

    /**
     * The first submission is applied at once and later ones only after the background diff, so
     * notifyDataSetChanged rebinds against whichever list is current at this point.
     */
    public void refresh(){
        createItemsList();
        notifyDataSetChanged();
    }
}
