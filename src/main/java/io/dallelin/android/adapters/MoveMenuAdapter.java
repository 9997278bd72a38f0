/*
 * Lists the folders that threads can be moved to, grouped under section rows, and narrows the list
 * as the user types. The full list of CCSection and CCFolder entries stays in
 * permanentFoldersArray, while the AsyncListDiffer holds the rows now shown. The Filter rebuilds
 * the shown list from the full one for each query, and folder rows are built with the threads to
 * move, the dialog fragment and the selection block.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import io.dallelin.android.R;
import io.dallelin.android.fragments.blocks.SelectionBlock;
import io.dallelin.android.holders.MoveMenuViewHolder;
import io.dallelin.android.holders.SectionViewHolder;

import java.util.ArrayList;

import objects.CCFolder;
import objects.CCFolderObject;
import objects.CCThread;
import objects.blocks.SwipeCompletionHandler;

public class MoveMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Unfiltered source for every query. The constructor gives the differ a copy, so the shown
     * list never shares this ArrayList.
     */
    public ArrayList permanentFoldersArray;

    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            // Two folders have the same contents when they share a path and the very same session
            // object, since session() is compared with ==. Sections match by title alone, and
            // other pairs fall back to equals.
            if (oldItem instanceof CCFolder && newItem instanceof CCFolder) {
                CCFolder oldFolder = (CCFolder) oldItem;
                CCFolder newFolder = (CCFolder) newItem;
                if (oldFolder.path().equals(newFolder.path()) && oldFolder.session() == newFolder.session()) {
                    return true;
                }
            } else if (oldItem instanceof CCSection && newItem instanceof CCSection) {
                CCSection oldSection = (CCSection) oldItem;
                CCSection newSection = (CCSection) newItem;
                return oldSection.title.equals(newSection.title);
            }
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }
    };

    private final AsyncListDiffer<Object> folders = new AsyncListDiffer<>(this, DIFF_CALLBACK);
    Context context;
    public DialogFragment fragment;
    public ArrayList<CCThread> threadsToMove;
    SwipeCompletionHandler completionHandler;
    SelectionBlock selectionBlock;

    public MoveMenuAdapter(ArrayList folders, Context context, ArrayList<CCThread> threadsToMove, DialogFragment fragment, SelectionBlock selectionBlock) {
        this.permanentFoldersArray = folders;
        this.folders.submitList(new ArrayList(folders));
        this.context = context;
        this.threadsToMove = threadsToMove;
        this.fragment = fragment;
        this.selectionBlock = selectionBlock;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread, so
     * the shown list changes only on the main thread.
     */
    private Filter menuSearchFilter = new Filter() {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            ArrayList<Object> filteredList = new ArrayList<Object>();

            // A null or empty query restores every entry.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(permanentFoldersArray);
            } else {
                // The query is lower-cased and trimmed once, and each folder name the same way: "
                // In" matches "Inbox" because "inbox" contains "in".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (Object item : permanentFoldersArray) {
                    // Section rows are always kept, even when no folder under them matches. Any
                    // entry that is not a section must be a CCFolder, or the cast fails.
                    if (item instanceof CCSection) {
                        filteredList.add(item);
                    } else {
                        CCFolder folder = (CCFolder) item;
                        if (folder.localizedDisplayName().toLowerCase().trim().contains(filterPattern)) {
                            filteredList.add(folder);
                        }
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            folders.submitList((ArrayList<Object>) results.values);
        }
    };

    @Override
    public Filter getFilter() {
        return menuSearchFilter;
    }

    @Override
    public int getItemCount() {
        return folders.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        // CCFolderObject entries use the folder row (0); everything else is a section row (1),
        // matching onCreateViewHolder.
        if (folders.getCurrentList().get(position) instanceof CCFolderObject) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder accountHolder = (SectionViewHolder) holder;
            CCSection section = (CCSection) folders.getCurrentList().get(position);
            accountHolder.updateWithSection(section);
        } else if (holder instanceof MoveMenuViewHolder) {
            MoveMenuViewHolder folderHolder = (MoveMenuViewHolder) holder;
            CCFolder folder = (CCFolder) folders.getCurrentList().get(position);
            folderHolder.updateWithFolder(folder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_section, parent, false);
            SectionViewHolder viewHolder = new SectionViewHolder(view);
            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_move_menu, parent, false);
            // Every folder row gets the same dialog, this adapter, the threads to move,
            // completionHandler and the selection block.
            MoveMenuViewHolder holder = new MoveMenuViewHolder(view, fragment, this, threadsToMove, completionHandler, selectionBlock);
            return holder;
        }
    }
}
