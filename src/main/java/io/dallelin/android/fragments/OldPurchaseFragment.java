/*
 * Shows a purchase screen as a list with one header row followed by one row per feature from the
 * feature manager. The inner adapter tells rows apart by item class and binds features with a
 * rotating style. It also ties the header holder's observer to that row being attached to the
 * window. The fragment watches purchase-state notifications and, when a purchase exists while
 * hosted in LoginActivity, swaps the onboarding window for the main window. The observer is added
 * in onCreateView and removed in onDestroy.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.databinding.FragmentPurchaseBinding;
import io.dallelin.android.holders.FeatureTutorialViewHolder;
import io.dallelin.android.holders.OldPurchaseHeaderViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreThemeManager;

import objects.CCFeature;

import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class OldPurchaseFragment extends CCFragment
{

    // Constants

    private static int kViewTypeFeature = 0;
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder. Any item that
     * is not a CCFeature maps to the header type.
     */
    private static int kViewTypeHeader = 1;

    // Properties

    FragmentPurchaseBinding outlets;
    /**
     * Kept as a field so onDestroy removes the same instance that onCreateView registered.
     */
    Observer observer;

    // Delegates

    private class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        // Properties

        List items;

        // Constructors

        public PurchaseAdapter() 
        {
            ArrayList list = new ArrayList();
            // The header placeholder sits at index 0, so feature rows start at position 1, and the
            // style calculation in onBindViewHolder relies on that offset.
            list.add( "Header" );
            // Feature elements are copied into this new list once, when the adapter is built.
            // Features added to the manager afterwards only appear with a new adapter.
            list.addAll( CanaryCoreFeatureManager.kFeatures().features() );
            this.items = list;
        }

        // Delegates

        @Override
        public int getItemCount() 
        {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) 
        {
            Object item = this.items.get( position );
            if ( item instanceof CCFeature ) {
                return kViewTypeFeature;
            }
            // Anything that is not a CCFeature gets the header type, and here that is only the
            // "Header" string.
            return kViewTypeHeader;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) 
        {
            if ( holder instanceof FeatureTutorialViewHolder) {
                FeatureTutorialViewHolder featureTutorialViewHolder = (FeatureTutorialViewHolder) holder;
                CCFeature feature = (CCFeature) this.items.get( position );
                // Headers inside each feature row stay visible.
                boolean hideHeaders = false;
                // Cycles styles 0 to 3 across features: position 1 gives 0, position 4 gives 3,
                // and position 5 wraps back to 0.
                int style = ((position - 1) % 4);
                featureTutorialViewHolder.updateWithFeature( feature, hideHeaders, style );
            } else {
                OldPurchaseHeaderViewHolder oldPurchaseHeaderViewHolder = (OldPurchaseHeaderViewHolder) holder;
                // The header holder refreshes itself and takes no item from the list.
                oldPurchaseHeaderViewHolder.update();
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            if ( viewType == kViewTypeFeature ) {
                View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.view_holder_feature_tutorial, parent, false );
                return new FeatureTutorialViewHolder( view );
            } else {
                View view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.view_holder_old_purchase_header, parent, false );
                return new OldPurchaseHeaderViewHolder( view );
            }

        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder)
        {
            super.onViewAttachedToWindow( holder );
            if (holder instanceof OldPurchaseHeaderViewHolder) {
                OldPurchaseHeaderViewHolder oldPurchaseHeaderViewHolder = (OldPurchaseHeaderViewHolder) holder;
                // The header's observer is registered only while its row is on screen. Detaching
                // unregisters it, so a scrolled-away or recycled header stops getting updates.
                oldPurchaseHeaderViewHolder.registerObserver();
            }

        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder)
        {
            super.onViewDetachedFromWindow( holder );
            if (holder instanceof OldPurchaseHeaderViewHolder) {
                OldPurchaseHeaderViewHolder oldPurchaseHeaderViewHolder = (OldPurchaseHeaderViewHolder) holder;
                oldPurchaseHeaderViewHolder.unregisterObserver();
            }
        }
    }

    // Private

    private void validate()
    {
        // Leaves onboarding only when a purchase exists and the host is LoginActivity. In any
        // other host a purchase change does nothing here.
        if (CCPurchaseManager.kPurchase().hasPurchased() && getActivity() instanceof LoginActivity) {
            CanaryCorePanesManager.kPanes().hideOnboardingWindowAndShowMainWindow();
        }
    }

    // CCFragment

    @Override
    public String fragmentTitle() 
    {
        // Besides returning the title, this writes it to the toolbar, so outlets must already be
        // bound when it is called.
        outlets.toolbar.setTitle( CCLocalizationManager.STR( R.string.Get_Canary_Pro ) );
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            // Inside PreferencesActivity this fragment's own toolbar is hidden.
            outlets.toolbar.setVisibility( View.GONE );
        }
        return CCLocalizationManager.STR( R.string.Get_Canary_Pro );
    }

    // Fragment

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
    {
        // Outlets
        outlets = FragmentPurchaseBinding.inflate( inflater, container, false );
        // UI
        outlets.recyclerView.setLayoutManager( new LinearLayoutManager( this.getContext() ) );
        outlets.recyclerView.setAdapter( new PurchaseAdapter() );
        outlets.toolbar.setNavigationIcon( R.drawable.ic_arrow_back_white_24dp );
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar( this.getContext(), outlets.toolbar );
        outlets.toolbar.setNavigationOnClickListener( v -> {
            // The back arrow hands off to the activity's back handling.
            this.getActivity().onBackPressed();
        } );
        // Observers
        observer = (o, arg) -> Executor.executeOnMainThread( () -> {
            // validate switches windows, so it is posted to the main thread whatever thread
            // delivered the notification.
            validate();
        } );
        CanaryCoreNotificationService.kNotifications().addObserver( CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer );
        // Result
        return outlets.getRoot();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the same observer instance, under the same notification key, that
        // onCreateView added.
        CanaryCoreNotificationService.kNotifications().removeObserver( CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer );
    }

}
