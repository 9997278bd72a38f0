/*
 * Shows the signatures or templates as a list through NewSnippetAdapter, and it can run in two
 * modes. The constructor flags pick the mode. Outside compose, a navigation argument can also
 * switch it to signatures. Outside compose, the fragment adds a menu item that creates a new
 * entry. It also attaches a swipe helper that deletes the swiped item through the signature or
 * template manager, reports the deletion to the Firestore manager, then refreshes the adapter. An
 * observer on NotificationSyncableModified refreshes the adapter. It is registered at the end of
 * onCreateView, after the adapter exists, and is removed in onDestroy.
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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import core.classes.CCSwipeHelper;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.NewSnippetAdapter;
import io.dallelin.android.databinding.FragmentNewSnippetBinding;
import io.dallelin.android.objects.blocks.CCUpdateTemplateBlock;

import java.util.Observer;

import managers.CCSwipeManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreTemplatesManager;
import managers.signatures.CanaryCoreSignatureManager;

import objects.CCSignature;
import objects.CCTemplate;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class NewSnippetFragment extends CCFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * View binding created in onCreateView; validateToolbar and the swipe helper read it, so they
     * must run after inflation.
     */
    private FragmentNewSnippetBinding outlets;
    private NewSnippetAdapter adapter;
    private Observer observer;
    /**
     * fromCompose decides whether the app bar is shown and whether the add menu item and
     * swipe-to-delete are set up; isSignature decides whether rows hold signatures or templates.
     */
    private boolean fromCompose, isSignature;
    private CCUpdateTemplateBlock updateTemplateBlock;

    /**
     * Leaves both flags false and the block null, so only the navigation argument can switch this
     * instance to signatures.
     */
    public NewSnippetFragment(){
    }

    /**
     * Fixes both modes at construction; the block is passed unchanged to the adapter.
     */
    public NewSnippetFragment(boolean fromCompose, boolean isSignature, CCUpdateTemplateBlock updateTemplateBlock){
        this.fromCompose = fromCompose;
        this.isSignature = isSignature;
        this.updateTemplateBlock = updateTemplateBlock;
    }

    private ItemTouchHelper swiper;
    private ItemTouchHelper.SimpleCallback swiperCallback;
    private boolean isDragging = false;
    /**
     * Reused for every swipe frame drawn by renderSwipe instead of allocating a Paint per frame.
     */
    private Paint p = new Paint();
    /**
     * Offset from the previous swipe frame, passed to renderSwipe together with the current one.
     */
    private float lastDX = 0;

    /**
     * In compose mode the app bar gets a back arrow that hands off to the activity's back
     * handling, plus a title matching the mode; otherwise the bar is removed from layout.
     */
    private void validateToolbar() {
        if (fromCompose) {
            outlets.appBar.setVisibility(View.VISIBLE);
            outlets.toolbar.setNavigationIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(this.getContext(), R.drawable.ic_arrow_back_white_24dp));
            outlets.toolbar.setNavigationOnClickListener(v -> {
                this.getActivity().onBackPressed();
            });

            if(isSignature)
                outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Signatures));
            else
                outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Templates));
        }
        else {
            outlets.appBar.setVisibility(View.GONE);
        }
    }

    @Override
    public String fragmentTitle() {
        if(isSignature)
            return CCLocalizationManager.STR(R.string.Signatures);
        return CCLocalizationManager.STR(R.string.Templates);
    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu) {
        if (!fromCompose) {
            // The item is added with id 0, which findItem(0) below depends on.
            menu.add(0, 0, 0, isSignature ? "Add Signature" : "Add Template").setIcon(R.drawable.round_add_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            menu.findItem(0).setOnMenuItemClickListener(item -> {
                if(isSignature)
                    adapter.addNewSignature();
                else
                    adapter.addNewTemplate();
                // Returning false does not consume the click, so normal menu dispatch still runs
                // after the adapter adds the entry.
                return false;
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentNewSnippetBinding.inflate(inflater, container, false);
        View root = this.outlets.getRoot();

        // Only when not in compose and arguments exist: a type of 0 turns on signature mode, e.g.
        // type 1 keeps whatever isSignature already held.
        if(!fromCompose)
            if(this.getArguments() != null)
                if (SnippetFragmentArgs.fromBundle(this.getArguments()).getType() == 0)
                    isSignature = true;

        // The adapter gets the application context, not the fragment's, and receives both mode
        // flags.
        adapter = new NewSnippetAdapter(CanaryCoreContextManager.kApplicationContext(), isSignature, fromCompose, updateTemplateBlock);
        RecyclerView list = this.outlets.recyclerview;
        list.setLayoutManager(new LinearLayoutManager(root.getContext()));
        list.setAdapter(adapter);

        if(!fromCompose) {
            // Forces the menu to be rebuilt so onCreateFragmentOptionsMenu adds the add item.
            getActivity().invalidateOptionsMenu();

            // Drag directions are 0, so rows can only be swiped left or right, never reordered.
            swiperCallback = new ItemTouchHelper.SimpleCallback(
                    0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Null holders and view types -1 and 1 return 0 and cannot be swiped; all
                    // other rows use both directions.
                    if (viewHolder == null || viewHolder.getItemViewType() == -1 || viewHolder.getItemViewType() == 1)
                        return 0;
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public float getSwipeThreshold(RecyclerView.ViewHolder v) {
                    // A row must travel past half its width before the swipe counts and onSwiped
                    // fires.
                    return 0.5f;
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        // The swipe background is drawn only for a nonzero offset, but lastDX is
                        // updated on every swipe frame so the next frame compares against the true
                        // previous value.
                        if (dX != 0)
                            CCSwipeHelper.renderSwipe(CCSwipeManager.kSwipes().swipeForType(4), c, p, viewHolder, dX, lastDX);
                        lastDX = dX;
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    // The item is cast by mode, so in signature mode the adapter must hold a
                    // CCSignature at this position and a CCTemplate otherwise.
                    int position = viewHolder.getAdapterPosition();

                    if(isSignature) {
                        CCSignature signature = (CCSignature) adapter.getItem(position);
                        CanaryCoreSignatureManager.kSignatures().deleteSignature(signature);
                        CanaryCoreFirestoreManager.kFirestore().deletedItem(signature);
                    }
                    else {
                        CCTemplate template = (CCTemplate) adapter.getItem(position);
                        CanaryCoreTemplatesManager.kTemplates().deleteTemplate(template);
                        CanaryCoreFirestoreManager.kFirestore().deletedItem(template);
                    }
                    // Reloads the adapter so the deleted row disappears.
                    adapter.refresh();
                }
            };

            swiper = new ItemTouchHelper(swiperCallback);
            swiper.attachToRecyclerView(this.outlets.recyclerview);
        }

        validateToolbar();
        // Also invalidates the menu of whichever activity the panes manager holds as current.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            activity.invalidateOptionsMenu();
        });
        setupNotifications();
        return root;
    }

    @Override
    public void onDestroy() {
        // Records the added-template event at most once per flag set, clearing the flag first.
        if (adapter != null)
            if (adapter.didAppTemplate) {
                adapter.didAppTemplate = false;
                CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventAddedTemplate);
            }
        // Removes the observer before the fragment is torn down so later notifications stop
        // reaching this adapter.
        unsetUpNotifications();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Outside compose, rebuilds the menu and hides the soft keyboard if a view still has
        // focus.
        if (!fromCompose) {
            getActivity().invalidateOptionsMenu();
            if(getActivity().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Only tells the adapter its data changed; unlike the observer it does not call refresh.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks the screen on every resume, not only the first.
        CCAnalyticsManager.kAnalytics().trackScreen("NewSnippetFragment", this.getContext());
    }

    public void setupNotifications() {
        // Keeps a single registration even if called repeatedly.
        if(observer != null)
            return;

        observer = (o, arg) -> {
            adapter.refresh();
        };
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.NotificationSyncableModified, observer);
    }

    public void unsetUpNotifications() {
        if(observer != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.NotificationSyncableModified, observer);
            // Clearing the field lets setupNotifications register again later.
            observer = null;
        }
    }
}
