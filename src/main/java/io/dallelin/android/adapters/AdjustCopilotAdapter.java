/*
 * Builds the option list for a copilot adjust screen and shows it in a RecyclerView. refresh
 * rebuilds a flat list in which each String section header is followed by one CCCopilotToneObject
 * row. It hands that list to an AsyncListDiffer, which diffs it against the current list and
 * dispatches the changes to this adapter. getItemViewType picks a row kind from each item's class
 * and fields, onCreateViewHolder inflates the matching layout, and onBindViewHolder passes the
 * item to the holder.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCCopilotToneObject;

import io.dallelin.android.R;
import io.dallelin.android.fragments.blocks.CCCopilotAdjustDelegate;
import io.dallelin.android.holders.AdjustCopilotSettingViewHolder;
import io.dallelin.android.holders.AdjustCopilotTitleViewHolder;
import io.dallelin.android.holders.AdjustCopilotToneViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AdjustCopilotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    
    /**
     * Receiver for actions from the setting and tone rows; it is handed to those holders when they
     * are created.
     */
    private CCCopilotAdjustDelegate mDelegate;

    public AdjustCopilotAdapter(CCCopilotAdjustDelegate delegate) {
        super();
        mDelegate = delegate;
    }

    /**
     * Both diff checks use this test, so identity and content are the same thing: an item whose
     * equals result changes is seen as one row removed and another inserted, not as an update.
     */
    public static boolean equalObject(@NonNull Object oldItem, @NonNull Object newItem) {
        return oldItem.equals(newItem);
    }

    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return equalObject(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return equalObject(oldItem, newItem);
        }
    };

    /**
     * Holds the displayed list; getItemCount, getItemViewType and onBindViewHolder all read its
     * current list, which changes only through submitList.
     */
    private final AsyncListDiffer mDiffer = new AsyncListDiffer(this, DIFF_CALLBACK);

    static int kTypeTitleTextView = 0;
    static int kTypeEditView = 1;
    static int kTypeToneView = 2;

    public void refresh(boolean isNotRefine) {
        initAllOptions(isNotRefine);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        Object o = mDiffer.getCurrentList().get(position);

        // Strings are headers. A CCCopilotToneObject with a non-null title1 gets the tone layout,
        // and one with a null title1 gets the setting layout; any other object falls back to 0,
        // the header type.
        if (o instanceof  String) return kTypeTitleTextView;
        if (o instanceof CCCopilotToneObject) {
            if (((CCCopilotToneObject) o).title1 != null)  return kTypeToneView;
            return kTypeEditView;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder's class, which onCreateViewHolder chose from the view type, so
        // each cast matches the item kind getItemViewType saw.
        if (holder instanceof AdjustCopilotTitleViewHolder) {
            AdjustCopilotTitleViewHolder vh = (AdjustCopilotTitleViewHolder) holder;
            vh.update((String) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof AdjustCopilotSettingViewHolder) {
            AdjustCopilotSettingViewHolder vh = (AdjustCopilotSettingViewHolder) holder;
            vh.update((CCCopilotToneObject) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof AdjustCopilotToneViewHolder) {
            AdjustCopilotToneViewHolder vh = (AdjustCopilotToneViewHolder) holder;
            vh.update((CCCopilotToneObject) mDiffer.getCurrentList().get(position));
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        if (viewType == kTypeTitleTextView) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_holder_adjust_copilot_title, parent, false);

            return new AdjustCopilotTitleViewHolder(itemView);
        } else if (viewType == kTypeEditView) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_holder_adjust_copilot_setting, parent, false);

            return new AdjustCopilotSettingViewHolder(itemView, mDelegate);
        } else if (viewType == kTypeToneView) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_holder_adjust_copilot_tone, parent, false);

            return new AdjustCopilotToneViewHolder(itemView, mDelegate);
        }
        return null;
    }

    /**
     * Example: with isNotRefine false the list holds eight entries (Refine, Redraft, Translate and
     * its row, Length and Lengthen/Shorten, Tone and Formal/Casual); with true the first two are
     * left out, leaving six.
     */
    private void initAllOptions(boolean isNotRefine) {
        List<Object> items = new ArrayList<>();

        if (!isNotRefine) {
            items.add("Refine");
            items.add(new CCCopilotToneObject("Redraft", R.drawable.ic_redraft, 1));
        }
        items.add("Translate");
        items.add(new CCCopilotToneObject("Translate", R.drawable.ic_translate, 4));
        
        items.add("Length");
        items.add(new CCCopilotToneObject("Lengthen", R.drawable.ic_lengthen,3,
                "Shorten", R.drawable.ic_shorten,4));

        items.add("Tone");
        items.add(new CCCopilotToneObject("Formal", R.drawable.ic_formal,5,
                "Casual", R.drawable.ic_casual,6));

        mDiffer.submitList(items);
    }
}
