/*
 * Shows the user's signatures or templates in a RecyclerView backed by SnippetAdapterV2, in one of
 * two modes picked by the constructor flags. In compose mode it shows its own app bar with a back
 * arrow and has no add item or swipe handling. In standalone mode it adds an "Add" menu item, and
 * swiping a row deletes that signature or template locally and through the Firestore manager.
 * onCreateView builds the adapter, swipe helper and toolbar, then registers an observer that
 * refreshes the adapter on sync-modification notifications. onDestroy removes that observer and
 * records a template-added event if the adapter flagged one.
 */
package io.dallelin.android.fragments;

import android.app.Activity;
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
import io.dallelin.android.adapters.SnippetAdapterV2;
import io.dallelin.android.databinding.FragmentSnippetV2Binding;
import io.dallelin.android.objects.blocks.CCSnippetObjectBlock;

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

// Lists signatures or templates
public class SnippetFragmentV2 extends CCFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * True when opened from compose; this turns off the add menu item and swipe-to-delete and
     * turns on the fragment's own app bar.
     */
    private boolean fromCompose;
    /**
     * Chooses signatures (true) or templates (false); in standalone mode onCreateView may still
     * set it from the navigation argument.
     */
    private boolean isSignature;

    private SnippetAdapterV2 adapter;
    private FragmentSnippetV2Binding outlets;

    private ItemTouchHelper swiper;
    private ItemTouchHelper.SimpleCallback swiperCallback;
    private boolean isDragging = false;

    // For Swipes
    private Paint paint = new Paint();
    /**
     * The dX of the previous swipe frame, kept across onChildDraw calls so the swipe renderer gets
     * both the current and the prior offset.
     */
    private float lastDX = 0;
    /**
     * Handed to the adapter unchanged; only the three-argument constructor sets it.
     */
    private CCSnippetObjectBlock snippetObjectBlock;
    /**
     * Non-null exactly while registered with the notification service; setupNotifications and
     * unsetUpNotifications use it as their guard.
     */
    private Observer observer;

    /**
     * Used when the framework recreates the fragment; both flags then start false, so only the
     * navigation argument can select signatures.
     */
    public SnippetFragmentV2() {
        // Required empty public constructor
    }

    public SnippetFragmentV2(boolean fromCompose, boolean isSignature, CCSnippetObjectBlock snippetObjectBlock) {
        this.fromCompose = fromCompose;
        this.isSignature = isSignature;
        this.snippetObjectBlock = snippetObjectBlock;
    }
    //Compose Mode
    private void validateToolbar(){
        // In compose mode the app bar is shown and titled for the current list type; otherwise it
        // is hidden, because the hosting screen supplies the title through fragmentTitle.
        if (this.fromCompose) {
            this.outlets.appBar.setVisibility(View.VISIBLE);
            this.outlets.toolbar.setNavigationIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(this.getContext(), R.drawable.ic_arrow_back_white_24dp));
            this.outlets.toolbar.setNavigationOnClickListener((view -> {
                // The back arrow routes through the activity's normal back handling rather than
                // closing the fragment directly.
                this.getActivity().onBackPressed();
            }));

            if (this.isSignature) { this.outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Signatures)); }
            else { this.outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Templates)); }
        }
        else {
            this.outlets.appBar.setVisibility(View.GONE);
        }
    }

    // Implementation
    //- CCFragment
    @Override
    public String fragmentTitle() {
        if (this.isSignature) { return CCLocalizationManager.STR(R.string.Signatures); }
        else { return CCLocalizationManager.STR(R.string.Templates); }
    }

    @Override
    public void onCreateFragmentOptionsMenu(@NonNull Menu menu) {
        if (!this.fromCompose) {
            // The item uses id 0 so the next line can find it again; it is only added outside
            // compose mode.
            menu.add(0,0,0, (this.isSignature) ? "Add Signature" : "Add Template").setIcon(R.drawable.round_add_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(0).setOnMenuItemClickListener(item -> {
                if (this.isSignature) { this.adapter.addNewSignature(); }
                else { this.adapter.addNewTemplate(); }

                // Returning false marks the click as not consumed, so normal menu dispatch still
                // runs after the adapter adds the new item.
                return false;
            });
        }
    }

    //- Fragment LifeCycle
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.outlets = FragmentSnippetV2Binding.inflate(inflater, container, false);
        View view = this.outlets.getRoot();

        // The "type" argument is read only in standalone mode; a value of 0 selects signatures,
        // and any other value leaves the constructor's choice.
        if (!this.fromCompose && this.getArguments() != null) {
            if (SnippetFragmentArgs.fromBundle(this.getArguments()).getType() == 0) {
                this.isSignature = true;
            }
        }

        this.adapter = new SnippetAdapterV2(CanaryCoreContextManager.kApplicationContext(), this.isSignature, this.fromCompose, this.snippetObjectBlock);
        this.outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
        this.outlets.recyclerview.setAdapter(this.adapter);

        if (!this.fromCompose) {
            // Rebuilds the options menu now that isSignature is settled, so the add item gets the
            // right label.
            this.getActivity().invalidateOptionsMenu();

            //Swipe to remove
            this.swiperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Rows whose view type is -1 or 1 cannot be swiped; every other row allows the
                    // LEFT|RIGHT directions given to the callback.
                    if (viewHolder == null || viewHolder.getItemViewType() == -1 || viewHolder.getItemViewType() == 1) {
                        return 0;
                    }
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }

                @Override
                public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                    // A row must travel half its width before the gesture counts as a swipe and
                    // onSwiped fires.
                    return 0.5f;
                }

                @Override
                public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Custom drawing runs only for swipes, not drags; the default drawing in super
                    // still moves the row itself.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        // Render swipe (swipe type 4)
                        if (dX != 0) {
                            CCSwipeHelper.renderSwipe(CCSwipeManager.kSwipes().swipeForType(4), c, paint, viewHolder, dX, lastDX);
                        }

                        lastDX = dX;
                    }

                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    // Reordering is not supported; returning false refuses every move.
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                    // The cast below depends on the mode: in signature mode the adapter item at
                    // this position must be a CCSignature, otherwise a CCTemplate.
                    int pos = viewHolder.getAdapterPosition();

                    if (SnippetFragmentV2.this.isSignature) {
                        CCSignature signature = (CCSignature) SnippetFragmentV2.this.adapter.getItem(pos);
                        CanaryCoreSignatureManager.kSignatures().deleteSignature(signature);
                        CanaryCoreFirestoreManager.kFirestore().deletedItem(signature);
                    }
                    else {
                        CCTemplate template = (CCTemplate) SnippetFragmentV2.this.adapter.getItem(pos);
                        CanaryCoreTemplatesManager.kTemplates().deleteTemplate(template);
                        CanaryCoreFirestoreManager.kFirestore().deletedItem(template);
                    }

                    // Refreshing after the deletes reloads the list so the swiped-out row is
                    // removed from view.
                    SnippetFragmentV2.this.adapter.refresh();
                }
            };

            this.swiper = new ItemTouchHelper(this.swiperCallback);
            // Attaching wires the callback to the recycler's touch and draw events; without it no
            // swipe is detected.
            this.swiper.attachToRecyclerView(this.outlets.recyclerview);
            // Swipe code stops here
        }

        this.validateToolbar();
        // Asks whichever activity is current to rebuild its menu, which covers the compose case
        // where the earlier invalidate call is skipped.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> { activity.invalidateOptionsMenu(); });
        // Called on every view creation; the observer guard keeps repeated calls from registering
        // twice.
        this.setupNotifications();

        return view;
    }

    @Override
    public void onDestroy() {
        if (this.adapter != null) {
            // The flag is cleared before the event is recorded, so each flagged addition is
            // counted once.
            if (this.adapter.didAppTemplate) {
                this.adapter.didAppTemplate = false;
                CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventAddedTemplate);
            }
        }

        // Unregisters before super.onDestroy so the observer stops refreshing an adapter that
        // belongs to a dying fragment.
        this.unsetUpNotifications();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (!this.fromCompose) {
            // Outside compose mode, leaving the screen also hides the soft keyboard that is still
            // attached to the focused view, if any.
            this.getActivity().invalidateOptionsMenu();
            if (this.getActivity().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }

        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Only re-binds the adapter's current data; reloading from the managers happens through
        // adapter.refresh in the observer and the swipe handler.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("NewSnippetFragment", this.getContext());
    }

    //- Fragment Notifications (Setup)
    public void setupNotifications() {
        // Returns early if already registered, so the service never holds two observers for one
        // fragment.
        if (this.observer != null) { return; }
        this.observer = (observable, arg) -> {
            this.adapter.refresh();
        };

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.NotificationSyncableModified, this.observer);
    }

    public void unsetUpNotifications() {
        // Safe to call repeatedly; the second call finds a null observer and does nothing.
        if (this.observer != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.NotificationSyncableModified, this.observer);
            this.observer = null;
        }
    }
}
