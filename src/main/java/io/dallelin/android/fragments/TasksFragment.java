/*
 * Lists background tasks in a RecyclerView that mixes parent header rows with task rows, and keeps
 * the list current while the screen is resumed. onResume refreshes once and registers with the
 * drawing manager's timer. From then on the timer's update calls trigger a refresh about every
 * second, until onPause unregisters. Each refresh fetches tasks from CCTasksGenerator off the main
 * thread and hands the whole list to the adapter on the main thread. The isRefreshing flag
 * prevents overlapping fetches.
 */
package io.dallelin.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import async.Executor;
import async.ParallelExecutor;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentTasksBinding;
import io.dallelin.android.databinding.ViewHolderTaskBinding;
import io.dallelin.android.databinding.ViewHolderTaskParentBinding;

import java.util.ArrayList;

import managers.CanaryCoreDrawingManager;
import managers.render.CCUpdateDelegate;

import objects.CCTaskObject;
import objects.CCTaskParentObject;
import objects.CCTasksGenerator;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class TasksFragment extends CCFragment implements CCUpdateDelegate {

    // ------------------------------------------------------------------------|
    // MARK: - Vars -
    // ------------------------------------------------------------------------|

    private FragmentTasksBinding outlets;
    private TasksAdapter adapter;

    /**
     * True from the start of a refresh until its results are applied on the main thread. Any
     * refresh call in between returns immediately.
     */
    private boolean isRefreshing;
    /**
     * Seconds accumulated from timer ticks since the last timer-driven refresh.
     */
    private double accumDt;

    @Override
    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Tasks);
    }

    // ------------------------------------------------------------------------|
    // MARK: - Lifecycle -
    // ------------------------------------------------------------------------|

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentTasksBinding.inflate(inflater, container, false);

        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        outlets.toolbar.setNavigationOnClickListener((view) -> getActivity().onBackPressed());
        adapter = new TasksAdapter();

        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Change animations are turned off right after this, so the full rebind every second does
        // not animate each changed row.
        outlets.recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) outlets.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Hides the fragment's own toolbar when usesAppBarForTitle reports that the title belongs
        // in the app bar.
        if (usesAppBarForTitle()) {
            outlets.toolbar.setVisibility(View.GONE);
        } else {
            outlets.toolbar.setVisibility(View.VISIBLE);
        }

        return outlets.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops timer-driven refreshes while the screen is paused. A fetch already running still
        // completes and updates the adapter.
        CanaryCoreDrawingManager.kTimer().unregisterUpdateDelegate(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes at once instead of waiting up to a second for the first timer-driven refresh.
        refresh();
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
        CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), getContext());
    }

    // ------------------------------------------------------------------------|
    // MARK: - TIMER -
    // ------------------------------------------------------------------------|

    @Override
    public synchronized void refresh() {
        // The synchronized modifier guards the check and set of the flag against concurrent
        // callers. The flag is cleared later on the main thread, outside the lock.
        if (isRefreshing) {
            return;
        }

        isRefreshing = true;

        super.refresh();

        ParallelExecutor.kAsync().executeAsync(() -> {
            // The fetch runs on a background executor. The result reaches the adapter only on the
            // main thread, which RecyclerView updates require.
            ArrayList tasks = CCTasksGenerator.fetchTasks();
            Executor.executeOnMainThread(() -> {
                adapter.updateWithTasks(tasks);
                isRefreshing = false;
            });
        });
    }

    @Override
    public void update(double dt) {
        // Adds each tick's dt and refreshes once the sum reaches one second, then resets to zero
        // and drops any excess. With 0.4 s ticks the sum goes 0.4, 0.8, 1.2, which triggers a
        // refresh and resets.
        if ((this.accumDt += dt) >= 1.) {
            this.accumDt = 0;
            refresh();
        }
    }

    // ------------------------------------------------------------------------|
    // MARK: - Adapter -
    // ------------------------------------------------------------------------|

    private class TasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Mixed list of CCTaskParentObject headers and CCTaskObject rows, in display order.
         */
        private ArrayList<Object> tasks = new ArrayList<>();

        private static final int kTaskViewTypeParent = 0;
        private static final int kTaskViewTypeTask = 1;

        @Override
        public int getItemCount() {
            return this.tasks.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Parent objects get the header type and anything else is treated as a task row. The
            // list must therefore hold only these two kinds, or binding fails on the cast.
            if (this.tasks.get(position) instanceof CCTaskParentObject) {
                return kTaskViewTypeParent;
            }

            return kTaskViewTypeTask;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast follows the holder that onCreateViewHolder built for this position's view
            // type.
            if (holder instanceof TaskParentViewHolder) {
                ((TaskParentViewHolder)holder).update((CCTaskParentObject)this.tasks.get(position));;
            } else {
                ((TaskViewHolder)holder).update((CCTaskObject) this.tasks.get(position));;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == kTaskViewTypeParent) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_task_parent, parent, false);
                TaskParentViewHolder vh = new TaskParentViewHolder(v);

                return vh;
            }

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_task, parent, false);
            TaskViewHolder vh = new TaskViewHolder(v);

            return vh;
        }

        public void updateWithTasks(ArrayList<Object> tasks) {
            // Replaces the list reference rather than copying it, then rebinds every row.
            this.tasks = tasks;
            this.notifyDataSetChanged();
        }
    }

    // ------------------------------------------------------------------------|
    // MARK: - TaskParentViewHolder -
    // ------------------------------------------------------------------------|

    private class TaskParentViewHolder extends RecyclerView.ViewHolder {
        public CCTaskParentObject object;
        public ViewHolderTaskParentBinding outlets;

        public TaskParentViewHolder(@NonNull View itemView) {
            super(itemView);

            outlets = ViewHolderTaskParentBinding.bind(itemView);
        }

        public void update(CCTaskParentObject object) {
            this.object = object;

            // Header rows show only the parent's task name.
            outlets.text.setText(this.object.taskName);
        }
    }

    // ------------------------------------------------------------------------|
    // MARK: - TaskViewHolder -
    // ------------------------------------------------------------------------|

    private class TaskViewHolder extends RecyclerView.ViewHolder {
        public CCTaskObject object;
        public ViewHolderTaskBinding outlets;

        public TaskViewHolder(@NonNull View itemView) {
            super(itemView);

            outlets = ViewHolderTaskBinding.bind(itemView);
        }

        public void update(CCTaskObject object) {
            this.object = object;

            // Builds a line such as "Sync (Work (Inbox))" from the description, account and
            // folder.
            String desc = this.object.taskDescription + " (" + this.object.taskAccount + " (" + this.object.taskFolder + "))";

            outlets.text.setText(desc);
            // The state text is always bold, set apart from the description.
            outlets.state.setTypeface(null, Typeface.BOLD);
            outlets.state.setText(this.object.taskState);
        }
    }
}
