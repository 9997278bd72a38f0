/*
 * Hosts a horizontal carousel nested in a copilot list row. The constructor builds, once per
 * holder, the holder's own CopilotDashboardWebviewAdapter, a horizontal LinearLayoutManager, a dot
 * indicator decoration and a pager snap helper. The dot colors come from the current activity's
 * textColor and darkOptionColor. updateWithList only hands the option type and items to that
 * adapter.
 */
package io.dallelin.android.holders;

import static core.managers.CanaryCorePanesManager.kPanes;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import io.dallelin.android.R;
import io.dallelin.android.adapters.CopilotDashboardWebviewAdapter;
import io.dallelin.android.databinding.ViewHolderCopilotDashboardWebviewListBinding;
import io.dallelin.android.listeners.DotsIndicatorDecoration;
import io.dallelin.android.objects.CCChatDetailItem;

public class CopilotDashboardWebviewListViewHolder extends RecyclerView.ViewHolder {
    CopilotDashboardWebviewAdapter adapter;
    public ViewHolderCopilotDashboardWebviewListBinding outlets;

    public CopilotDashboardWebviewListViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderCopilotDashboardWebviewListBinding.bind(itemView);

        this.adapter = new CopilotDashboardWebviewAdapter();

        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        outlets.recyclerView.setAdapter(adapter);

        int activeColor = kPanes().getCurrentActivity().getColor(R.color.textColor);
        int inactiveColor = kPanes().getCurrentActivity().getColor(R.color.darkOptionColor);
        outlets.recyclerView.addItemDecoration(new DotsIndicatorDecoration(10, 4, 10 * 8, inactiveColor, activeColor));
        // PagerSnapHelper makes each fling settle on a single item, so the carousel pages like a
        // pager instead of scrolling freely.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(outlets.recyclerView);

    }

    /**
     * Supplies details to the selection library. The position comes from getAdapterPosition(),
     * which is NO_POSITION (-1) while the adapter is changing. Every holder reports the same
     * empty-string key.
     */
    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                return getAdapterPosition();
            }

            @Override
            public String getSelectionKey() {
                return "";
            }
        };
    }

    /**
     * Each bind resubmits the option type and items to the inner adapter, so a recycled holder
     * replaces its whole carousel content.
     */
    public void updateWithList(CCChatDetailItem detailItem) {
        adapter.submitList(detailItem.optionType, detailItem.items);
    }
}
