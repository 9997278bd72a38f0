/*
 * Shows the templates in a RecyclerView and lets the user select several of them and delete them.
 * refresh reads every template from the templates manager and gives the list to an
 * AsyncListDiffer, whose current list drives the item count, binding and key lookup. The
 * SelectionTracker, keyed by template uuid, is only built when the adapter is attached to a
 * RecyclerView, so binding and the attach callbacks, which read it, depend on that attach having
 * happened. The tracker's observer copies selections into selectedItems and switches the
 * multi-selection block's editing mode, and deleteSelectedTemplates deletes from that list and
 * then clears all selection state.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.holders.TemplateNameViewHolder;
import io.dallelin.android.objects.blocks.MultiSelectionBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import managers.CanaryCoreTemplatesManager;

import objects.CCNullSafety;
import objects.CCTemplate;

public class TemplateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until onAttachedToRecyclerView builds it; resetTracker checks for null, while
     * updateEditing, onBindViewHolder and onViewAttachedToWindow read it directly.
     */
    SelectionTracker<String> tracker;
    /**
     * Uuids currently selected, kept in step with the tracker by its observer;
     * deleteSelectedTemplates walks this list rather than the tracker's selection.
     */
    List<String> selectedItems = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Uuids that have been deselected; entries are only added by the observer and only removed by
     * resetTracker.
     */
    HashSet<String> deselected = new HashSet<>();

    public TemplateListAdapter(MultiSelectionBlock multiSelectionBlock) {
        super();
        this.multiSelectionBlock = multiSelectionBlock;
    }

    /**
     * Editing stays on while either the tracker selection or the copied list holds at least one
     * uuid, so one uuid left in either keeps it on; each observer callback calls this.
     */
    private void updateEditing() {
        if (tracker.getSelection().size() > 0 || selectedItems.size() > 0) {
            multiSelectionBlock.setEditing(true);
        } else {
            multiSelectionBlock.setEditing(false);
        }
    }

    /**
     * The new template's uuid opens the edit pane, then the whole list is resubmitted so the new
     * row appears once the diff completes.
     */
    public void createTemplate() {

        CCTemplate template = CanaryCoreTemplatesManager.kTemplates().createNewTemplate();

        CanaryCorePanesManager.kPanes().openEditTemplateFragment(template.uuid);

        refresh();
    }

    public void deleteSelectedTemplates() {

        // With nothing selected, the selection state is not reset and the list is not reloaded.
        if (selectedItems.isEmpty()) {
            return;
        }

        for (String uuid : selectedItems) {

            // Uuids the manager no longer knows come back as null and are skipped; the empty
            // callback means the delete result is not used.
            CCTemplate template = CanaryCoreTemplatesManager.kTemplates().templateForKey(uuid);

            if (template != null) {
                CanaryCoreTemplatesManager.kTemplates().deleteTemplate(template, true, result -> {});
            }
        }

        // Runs only after the loop, because resetting empties selectedItems, the list being
        // walked.
        resetTracker();

        refresh();
    }

    /**
     * Receives the editing flag from updateEditing; set once in the constructor.
     */
    MultiSelectionBlock multiSelectionBlock;

    /**
     * Two items are the same row only when both are CCTemplate with equal uuid; any other pairing
     * counts as different. Contents are compared with equals, so a row is rebound when equals
     * reports a change.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

            if (oldItem instanceof CCTemplate && newItem instanceof CCTemplate) {
                return ((CCTemplate) oldItem).uuid.equals(((CCTemplate) newItem).uuid);
            }

            return false;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

            return oldItem.equals(newItem);
        }
    };

    RecyclerView mRecyclerView;

    /**
     * Computes diffs off the main thread and dispatches the changes to this adapter.
     */
    private final AsyncListDiffer mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);
    @Override
    public int getItemViewType(int position) {
        // There is only one row kind, so every position uses view type 0.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_template_name, parent, false);

        return new TemplateNameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof TemplateNameViewHolder) {

            TemplateNameViewHolder templateNameViewHolder = (TemplateNameViewHolder) holder;

            // The cast is unchecked, so every list passed to submitNewList has to hold only
            // CCTemplate objects.
            CCTemplate template = (CCTemplate) mDiffer.getCurrentList().get(position);

            // The last argument tells the holder whether any template is selected, meaning the
            // list is in selection mode.
            templateNameViewHolder.setUpWithTemplate(template, tracker.isSelected(template.uuid), !tracker.getSelection().isEmpty());
        }
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {

        super.onViewAttachedToWindow(holder);

        if (holder instanceof TemplateNameViewHolder) {

            TemplateNameViewHolder templateNameViewHolder = (TemplateNameViewHolder) holder;

            // Subscriptions are set up on each attach and removed in onViewDetachedFromWindow, so
            // only holders on screen receive notifications.
            templateNameViewHolder.setupNotifications();

            if (templateNameViewHolder.template != null) {
                // Selection can change while a holder is off screen, so its selected state is
                // applied again here; a holder with no template yet is skipped.
                templateNameViewHolder.validate(tracker.isSelected(templateNameViewHolder.template.uuid), !tracker.getSelection().isEmpty());
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof TemplateNameViewHolder) {
            ((TemplateNameViewHolder) holder).unsetupNotifications();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;

        // Rebuilt on every attach. Keys are uuids mapped by TemplateListItemKeyProvider in mapped
        // scope, touches are resolved by TemplateListItemDetailsLookup and the selection is stored
        // as strings; the predicate allows any key or position to change state and allows multiple
        // selection.
        tracker = new SelectionTracker.Builder<>(
                "mySelectionTracker",
                mRecyclerView,
                new TemplateListItemKeyProvider(ItemKeyProvider.SCOPE_MAPPED),
                new TemplateListItemDetailsLookup(),
                StorageStrategy.createStringStorage()
        ).withSelectionPredicate(new SelectionTracker.SelectionPredicate<String>() {
            @Override
            public boolean canSetStateForKey(@NonNull String key, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSetStateAtPosition(int position, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSelectMultiple() {
                return true;
            }
        }).build();

        tracker.addObserver(new SelectionTracker.SelectionObserver() {
            @Override
            public void onSelectionRefresh() {
                super.onSelectionRefresh();

                updateEditing();
            }

            // A selected String key is added only when it is absent, so it appears once; a
            // deselected one is removed and recorded in deselected. Keys that are not String only
            // refresh the editing state.
            @Override
            public void onItemStateChanged(@NonNull Object key, boolean selected) {
                super.onItemStateChanged(key, selected);

                if (key != null && key instanceof String) {
                    if (selected) {
                        if (!selectedItems.contains(key)) {
                            CCNullSafety.putList(selectedItems, key);
                        }
                    } else {
                        CCNullSafety.removeList(selectedItems, (String) key);
                        deselected.add((String) key);
                    }
                }

                updateEditing();
            }

            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();

                updateEditing();
            }
        });
    }

    /**
     * Maps a touch point to the holder under it; empty space or a holder of another kind gives
     * null, which the selection library treats as no item.
     */
    public class TemplateListItemDetailsLookup extends ItemDetailsLookup<String> {

        @Override
        public ItemDetails<String> getItemDetails(@NonNull MotionEvent e) {

            View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());

            if (view == null) {
                return null;
            }

            if (mRecyclerView.getChildViewHolder(view) instanceof TemplateNameViewHolder) {
                return ((TemplateNameViewHolder) mRecyclerView.getChildViewHolder(view)).getItemDetails();
            }

            return null;
        }
    }

    public class TemplateListItemKeyProvider extends ItemKeyProvider<String> {

        TemplateListItemKeyProvider(int scope) {
            super(scope);
        }

        @Nullable
        @Override
        public String getKey(int position) {

            // The uuid of the template at that position of the differ's current list.
            return ((CCTemplate)mDiffer.getCurrentList().get(position)).uuid;
        }

        @Override
        public int getPosition(@NonNull String key) {

            // The uuid is resolved through the manager, and indexOf then finds that object in the
            // current list by equals; an unknown uuid, or a template not in the list, gives -1.
            CCTemplate template = CanaryCoreTemplatesManager.kTemplates().templateForKey(key);

            if (template == null) {
                return -1;
            }

            return mDiffer.getCurrentList().indexOf(template);
        }
    }

    public void refresh() {
        submitNewList(CanaryCoreTemplatesManager.kTemplates().allTemplates());
    }

    /**
     * The tracker is cleared first, so any uuids its clearing callbacks put into deselected are
     * wiped by the clears that follow.
     */
    public void resetTracker() {

        if (tracker != null) {
            tracker.clearSelection();
        }

        selectedItems.clear();
        deselected.clear();
    }

    /**
     * The differ swaps lists asynchronously, so getItemCount reports the new size only after the
     * diff has been dispatched.
     */
    public void submitNewList(ArrayList list) {
        mDiffer.submitList(list);
    }
}
