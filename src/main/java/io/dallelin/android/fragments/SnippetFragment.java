/*
 * Shows either signatures or templates in a RecyclerView through SnippetAdapter, and the mode is
 * fixed in onCreateView. Outside compose, a "type" argument of 0 selects signatures and shows a
 * per-account switch bound to a stored preference. Any other value, or compose mode, selects
 * templates. The template list outside compose also gets an add-template menu item and
 * swipe-to-delete in both directions. Compose mode comes from the two-argument constructor; it
 * shows a toolbar with a back arrow and passes the update block to the adapter. A sync observer
 * refreshes the adapter; it is registered in onCreateView and removed in onDestroy.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import core.classes.CCSwipeHelper;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.SnippetAdapter;
import io.dallelin.android.databinding.FragmentSnippetBinding;
import io.dallelin.android.objects.blocks.CCUpdateTemplateBlock;

import java.util.Observer;

import managers.CCSwipeManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreTemplatesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCTemplate;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class SnippetFragment extends CCFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView; the toolbar, the title and the menu all read it afterwards.
     */
    boolean isSignature;
    boolean isDragging = false;

    FragmentSnippetBinding outlets;
    SnippetAdapter adapter;

    /**
     * One Paint is reused for every swipe frame. lastDX holds the previous frame's offset and is
     * passed to the swipe renderer.
     */
    Paint p = new Paint();
    float lastDX = 0;

    ItemTouchHelper swiper;
    ItemTouchHelper.SimpleCallback swiperCallback;

    /**
     * Only the two-argument constructor sets these, so they stay false and null otherwise.
     */
    boolean fromCompose;
    CCUpdateTemplateBlock updateTemplateBlock;

    /**
     * Non-null only while registered for sync notifications.
     */
    private Observer observer;

    /**
     * An instance made this way always runs in non-compose mode with no update block.
     */
    public SnippetFragment() {}

    public SnippetFragment(boolean fromCompose, CCUpdateTemplateBlock updateTemplateBlock) {
        this.fromCompose = fromCompose;
        this.updateTemplateBlock = updateTemplateBlock;
    }

    /**
     * Reads isSignature, so it must run after onCreateView has set that flag, as it does near the
     * end of that method.
     */
    private void validateToolbar() {
        if (fromCompose) {
            outlets.toolbar.setVisibility(View.VISIBLE);
            outlets.toolbar.setNavigationIcon(
                    CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), R.drawable.ic_arrow_back_white_24dp)
            );
            outlets.toolbar.setNavigationOnClickListener((view) -> {
                getActivity().onBackPressed();
            });

            if (isSignature) {
                outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Signatures));
            } else {
                outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Templates));
            }
        } else {
            outlets.toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public String fragmentTitle() {
        if (isSignature) {
            return CCLocalizationManager.STR(R.string.Signatures);
        } else {
            return CCLocalizationManager.STR(R.string.Templates);
        }
    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu) {
        // The add item exists only for the template list outside compose. It uses item id 0, which
        // findItem looks up again. Returning false leaves the click unconsumed.
        if (!isSignature && !fromCompose) {
            menu.add(0, 0, 0, "Add Template").setIcon(R.drawable.round_add_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(@NonNull MenuItem item) {
                    adapter.addNewTemplate();
                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentSnippetBinding.inflate(inflater, container, false);
        View view = outlets.getRoot();

        // A "type" of 0 means signatures. fromBundle turns a missing "type" into 1, so no argument
        // means templates, and compose mode always means templates.
        if (!fromCompose && getArguments() != null && SnippetFragmentArgs.fromBundle(getArguments()).getType() == 0) {
            isSignature = true;
            outlets.switchMaterial.setVisibility(View.VISIBLE);
            // The switch starts from the stored preference. Each toggle writes the new value first
            // and then refreshes the list.
            outlets.switchMaterial.setChecked(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SIG_PER_ACCOUNT));
            outlets.switchMaterial.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SIG_PER_ACCOUNT, true);
                    if (adapter != null) { adapter.refresh(); }
                } else {
                    CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SIG_PER_ACCOUNT, false);
                    adapter.refresh();
                }
            });
        } else {
            isSignature = false;
            outlets.switchMaterial.setVisibility(View.GONE);
        }

        // The adapter is built only after isSignature is known, because the mode is fixed at
        // construction.
        adapter = new SnippetAdapter(CanaryCoreContextManager.kApplicationContext(), isSignature, fromCompose, updateTemplateBlock);
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
        outlets.recyclerview.setAdapter(adapter);

        if (!fromCompose) {
            if (!isSignature) {
                getActivity().invalidateOptionsMenu();

                // Drag flags are 0 and swipe flags are left and right, so rows can be swiped but
                // not reordered.
                swiperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    @Override
                    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                        // A row must travel half its width before the swipe counts and onSwiped
                        // runs.
                        return 0.5f; // 50% swipe distance
                    }

                    @Override
                    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                        // Rows of view type -1 or 1 cannot be swiped. Every other row uses the
                        // directions given to the constructor.
                        if (viewHolder == null || viewHolder.getItemViewType() == -1) {
                            return 0;
                        } else if (viewHolder.getItemViewType() == 1) {
                            return 0;
                        }
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }

                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                        // The position is read before anything is deleted. The cast relies on
                        // swipeable rows holding a CCTemplate.
                        int position = viewHolder.getAdapterPosition();

                        CCTemplate template = (CCTemplate) adapter.getItem(position);

                        // The template is deleted locally, then the deletion is reported to
                        // Firestore, and only then is the adapter told about the swipe and
                        // refreshed.
                        CanaryCoreTemplatesManager.kTemplates().deleteTemplate(template);
                        CanaryCoreFirestoreManager.kFirestore().deletedItem(template);
                        adapter.performSwipeForRow();
                        adapter.refresh();
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        // Drawing happens only while swiping, and not at a zero offset. lastDX is
                        // updated on every swipe frame, so the renderer always gets the previous
                        // frame's offset.
                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                            if (dX != 0) {
                                CCSwipeHelper.renderSwipe(CCSwipeManager.kSwipes().swipeForType(4), c, p, viewHolder, dX, lastDX);
                            }
                            lastDX = dX;
                        }
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                };
                swiper = new ItemTouchHelper(swiperCallback);
                swiper.attachToRecyclerView(outlets.recyclerview);
            } else {
                // In signature mode outside compose, the list is refreshed right away here.
                adapter.refresh();
            }
        }

        validateToolbar();
        CanaryCorePanesManager.kPanes().withCurrentActivity((activity) -> { activity.invalidateOptionsMenu(); });
        // Safe to reach more than once, because setupNotifications returns early while an observer
        // is already registered.
        setupNotifications();

        outlets.switchMaterial.setText(CCLocalizationManager.STR(R.string.Per_Account));

        return view;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared after the event is recorded, so one added template is recorded once.
        if (adapter != null && adapter.didAppTemplate) {
            adapter.didAppTemplate = false;
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventAddedTemplate);
        }

        // Unregistering stops sync notifications from refreshing the adapter of a destroyed
        // fragment.
        unsetUpNotifications();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (!fromCompose) {
            getActivity().invalidateOptionsMenu();
            // The soft keyboard is hidden only if a view has focus, because its window token is
            // needed for the call.
            if (getActivity().getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Only rebinds the rows from the adapter's current data; refresh() is not called.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), getContext());
    }

    public void setupNotifications() {
        // The early return keeps more than one observer from being registered, which would refresh
        // the list twice for each notification.
        if (observer != null) { return; }

        observer = (o, arg) -> {
            // Any NotificationSyncableModified posting refreshes the list, in either mode.
            adapter.refresh();
        };

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.NotificationSyncableModified, observer);
    }

    public void unsetUpNotifications() {
        if (observer != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.NotificationSyncableModified, observer);
            observer = null;
        }
    }

}
