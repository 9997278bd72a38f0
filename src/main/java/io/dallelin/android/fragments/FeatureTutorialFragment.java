/*
 * Shows a tutorial for one feature as a vertical list. refresh asks the feature manager for the
 * feature's tutorial steps, appends the feature itself and hands the list to the adapter. The
 * feature can arrive in four ways: through the constructor, through updateWithFeature, from the
 * arguments read in onCreateView, or from saved state read in onCreate, where it is stored as its
 * type's integer. The toolbar arrow, the toolbar's Later item and the options-menu LATER item all
 * lead to backPressed, and after a pause the next resume rebuilds the list.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.adapters.FeatureTutorialAdapter;
import io.dallelin.android.databinding.FragmentFeatureTutorialBinding;

import java.util.ArrayList;

import managers.CCFeatureType;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreThemeManager;

import objects.CCFeature;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class FeatureTutorialFragment extends CCFragment {

    public static final String kFeatureTypeKey = "featureTypeKey";

    private FeatureTutorialAdapter adapter;
    private CCFeature feature;
    private FragmentFeatureTutorialBinding outlets;
    private ArrayList items;
    private String title;

    public FeatureTutorialFragment() {
        adapter = new FeatureTutorialAdapter();
    }

    /**
     * Calls refresh before any view exists, so the adapter already holds the list when
     * onCreateView attaches it to the RecyclerView.
     */
    public FeatureTutorialFragment(CCFeature feature) {
        this.feature = feature;
        this.adapter = new FeatureTutorialAdapter();
        this.refresh();
    }

    /**
     * Inside a PreferencesActivity that uses an app bar, re-shows the host's support action bar
     * before handing back navigation to the activity.
     */
    public void backPressed() {
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            PreferencesActivity preferencesActivity = (PreferencesActivity) CanaryCorePanesManager.kPanes().getCurrentActivity();

            if (preferencesActivity.usesAppBar()) {
                if (preferencesActivity.getSupportActionBar() != null) {
                    preferencesActivity.getSupportActionBar().show();
                }
            }
        }

        this.getActivity().onBackPressed();
    }

    /**
     * Besides returning the localized title, sets it on the fragment's toolbar and hides the
     * fragment's app bar inside a PreferencesActivity. It reads outlets and feature, so
     * onCreateView must have run and a feature must be set.
     */
    @Override
    public String fragmentTitle() {
        this.outlets.toolBar.setTitle(CCLocalizationManager.STR(feature.title));

        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            this.outlets.appBar.setVisibility(View.GONE);
        }

        return CCLocalizationManager.STR(feature.title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Restores the feature from the type integer written by onSaveInstanceState.
        if (savedInstanceState != null) {
            Integer featureTypeKey = savedInstanceState.getInt(kFeatureTypeKey);

            if (featureTypeKey != null) {
                feature = CanaryCoreFeatureManager.kFeatures().featureForType(CCFeatureType.getE(featureTypeKey));
            }
        }
    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu) {
        // The LATER item is added with id 0, and findItem(0) fetches it again to attach the back
        // handler.
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            menu.add(0, 0, 0,"LATER").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(0).setOnMenuItemClickListener(item -> {
                this.backPressed();
                return false;
            });
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.outlets = FragmentFeatureTutorialBinding.inflate(inflater, container, false);

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            Integer featureTypeKey = arguments.getInt(kFeatureTypeKey);

            if (featureTypeKey != null) {
                feature = CanaryCoreFeatureManager.kFeatures().featureForType(CCFeatureType.getE(featureTypeKey));
                this.refresh();
            }

            // Removing the key after use means a later onCreateView on this instance keeps its
            // current feature, for example one set by updateWithFeature, instead of re-reading the
            // argument.
            arguments.remove(kFeatureTypeKey);
        }

        View root = this.outlets.getRoot();

        this.outlets.toolBar.setTitle(CCLocalizationManager.STR(feature.title));
        this.outlets.toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        MenuItem menuItem = this.outlets.toolBar.getMenu().add(CCLocalizationManager.STR(R.string.Later));
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(this.getContext(), this.outlets.toolBar);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        this.outlets.toolBar.setOnMenuItemClickListener(menuItem1 -> {
            this.backPressed();
            return true;
        });

        this.outlets.toolBar.setNavigationOnClickListener((view) -> {
            this.backPressed();
        });

        this.outlets.rv.setLayoutManager(new LinearLayoutManager(root.getContext()));
        this.outlets.rv.setAdapter(this.adapter);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the list stale so the next onResume rebuilds it from the feature manager.
        this.adapter.shouldReload = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.adapter.shouldReload) {
            this.refresh();
        }

        CCAnalyticsManager.kAnalytics().trackScreen("FeatureTutorialFragment", this.getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Requires a non-null feature; its type is saved as the int that onCreate converts back
        // with CCFeatureType.getE.
        savedInstanceState.putInt(kFeatureTypeKey, feature.type.getI());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void refresh() {
        // With no feature there is nothing to list, and the adapter keeps whatever it last
        // received.
        if (this.feature == null) {
            return;
        }

        this.items = new ArrayList();

        this.title = CCLocalizationManager.STR(feature.title);
        ArrayList features = new ArrayList();

        // Steps come first and the feature is appended last; three steps give the adapter four
        // items, with the feature at index 3.
        features.addAll(CanaryCoreFeatureManager.kFeatures().tutorialStepsForFeature(feature.type));
        features.add(feature);

        this.items = features;
        this.adapter.submitList(features);
    }

    public void updateWithFeature(CCFeature feature) {
        this.feature = feature;
        this.refresh();
    }
}
