/*
 * Shows the templates list through TemplateListAdapter and keeps the fragment's title, menu and
 * row style in step with the adapter's selection mode. The adapter reports selection changes
 * through a MultiSelectionBlock. The fragment then stores isEditing, posts
 * kNotificationSelectTemplate and asks for a new menu, which holds either delete or add. While the
 * view exists, an observer of NotificationSyncableModified reloads the adapter, and onResume
 * reloads it again.
 */
package io.dallelin.android.fragments;

import static managers.CanaryCoreNotificationService.NotificationSyncableModified;
import static managers.CanaryCoreNotificationService.kNotificationSelectTemplate;
import static managers.CanaryCoreNotificationService.kNotifications;
import static shared.CCLocalizationManager.STR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import async.Executor;

import io.dallelin.android.R;
import io.dallelin.android.adapters.TemplateListAdapter;
import io.dallelin.android.databinding.FragmentTemplateListBinding;
import io.dallelin.android.objects.blocks.MultiSelectionBlock;

import java.util.Observer;

import shared.CCAnalyticsManager;

/**
 * The templates list in the preferences. A long press starts multi-selection, whose delete action
 * removes the selected templates; otherwise the menu adds a new template.
 */
public class TemplateListFragment extends CCFragment {

    FragmentTemplateListBinding outlets;
    TemplateListAdapter adapter;
    /**
     * True while the adapter is in multi-selection. Only setEditing changes it; the title, the
     * menu and clearSelection read it.
     */
    boolean isEditing;

    /**
     * Template changes can be reported from any thread; the list reloads on the main thread.
     */
    private final Observer observer = (o, arg) -> Executor.executeOnMainThread(() -> {
        if (adapter != null) adapter.refresh();
    });

    @Override
    public String fragmentTitle() {
        return STR(R.string.Templates);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentTemplateListBinding.inflate(inflater, container, false);

        // The block is the adapter's way back into the fragment: it reports selection titles and
        // the start and end of editing.
        adapter = new TemplateListAdapter(new MultiSelectionBlock() {
            @Override
            public void updateTitle(String title) {
                // While editing, the title the adapter passes is shown; otherwise the fragment's
                // own title comes back.
                setFragmentTitle(isEditing ? title : fragmentTitle());
            }

            @Override
            public void setEditing(boolean editing) {
                // Repeated reports of the same state are dropped, so the notification and the menu
                // rebuild happen once per change.
                if (isEditing == editing) return;
                isEditing = editing;
                // Rows switch between their checkbox and their overflow button.
                kNotifications().postNotification(kNotificationSelectTemplate, editing);
                // The rebuilt menu holds delete while editing and add otherwise.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void setSelectAll(boolean state) {
            }
        });
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        outlets.recyclerview.setAdapter(adapter);

        // Registered here and removed in onDestroyView, so reloads reach the adapter only while
        // this view exists.
        kNotifications().addObserver(NotificationSyncableModified, observer);
        return outlets.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        kNotifications().removeObserver(NotificationSyncableModified, observer);
    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu) {
        super.onCreateFragmentOptionsMenu(menu);
        // Both items share group 1 and show as icons in the bar; only one of them exists at a
        // time, chosen by isEditing.
        if (isEditing) {
            MenuItem delete = menu.add(1, 1, 0, STR(R.string.Delete));
            delete.setIcon(R.drawable.round_delete_outline_24);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            delete.setOnMenuItemClickListener(item -> {
                // Deletion goes through the adapter, which holds the selection.
                adapter.deleteSelectedTemplates();
                return true;
            });
        } else {
            MenuItem add = menu.add(1, 2, 0, STR(R.string.Add));
            add.setIcon(R.drawable.round_add_24);
            add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            add.setOnMenuItemClickListener(item -> {
                adapter.createTemplate();
                return true;
            });
        }
    }

    /**
     * Ends multi-selection. Returns false when nothing was selected, so back can leave the list.
     */
    public boolean clearSelection() {
        if (!isEditing) {
            return false;
        }
        // Clearing the tracker drops the selection, and the full rebind redraws every row from the
        // cleared state.
        adapter.resetTracker();
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list on each return to the screen, so templates changed elsewhere show up,
        // and rebuilds the menu to match isEditing.
        adapter.refresh();
        getActivity().invalidateOptionsMenu();
        CCAnalyticsManager.kAnalytics().trackScreen("TemplateListFragment", getContext());
    }
}
