/*
 * Shows the inbox's feature tutorial cards, one FeatureTutorialCardViewHolder per CCFeature.
 * refresh pulls the current inbox-card features from the feature manager and submits them to an
 * AsyncListDiffer, which diffs them against the shown list in the background and then dispatches
 * row changes. Nothing appears until refresh is called at least once.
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
import io.dallelin.android.holders.FeatureTutorialCardViewHolder;

import managers.CanaryCoreFeatureManager;

import objects.CCFeature;

public class InboxFeatureCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldThread, Object newThread) {
            // Identity and content both rely on equals, so a feature whose equals changes is
            // treated as removed and re-inserted rather than updated in place.
            return oldThread.equals(newThread);
        }

        @Override
        public boolean areContentsTheSame(Object oldNote, Object newNote) {
            return oldNote.equals(newNote);
        }
    };
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    /**
     * Must run on the main thread, as AsyncListDiffer requires for submitList.
     */
    public void refresh() {
        mDiffer.submitList(CanaryCoreFeatureManager.kFeatures().featuresForInboxCards());
    }
    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single row type, so every holder is a FeatureTutorialCardViewHolder.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FeatureTutorialCardViewHolder viewHolder = (FeatureTutorialCardViewHolder) holder;
        // The cast requires every submitted element to be a CCFeature.
        CCFeature thread = (CCFeature) mDiffer.getCurrentList().get(position);
        viewHolder.updateWithFeature(thread);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_holder_feature_tutorial_card, parent, false);
        return new FeatureTutorialCardViewHolder(view);
    }
}
