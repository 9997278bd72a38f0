/*
 * Shows a titled list filled by a SearchAdapter from a CCSearchGenerationBlock, such as the full
 * thread or attachment list behind a profile's show-more button. The title and block come only
 * from the two-argument constructor; the empty constructor leaves both null. onCreateView builds
 * the toolbar and the list, then asks the adapter to load from the block. On later resumes
 * onResumeFragment only redraws the rows already loaded.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.SearchAdapter;
import io.dallelin.android.databinding.FragmentPersonSearchBinding;
import io.dallelin.android.objects.blocks.CCSearchGenerationBlock;

import shared.CCAnalyticsManager;

public class PersonSearchFragment extends CCFragment {

    // Properties

    private SearchAdapter adapter;
    private String title;
    private CCSearchGenerationBlock generationBlock;
    private FragmentPersonSearchBinding outlets;

    // Init

    public PersonSearchFragment() { }
    /**
     * The title and block are kept only in fields, not in an arguments bundle.
     */
    public PersonSearchFragment(String title, CCSearchGenerationBlock generationBlock) {
        this.title = title; this.generationBlock = generationBlock;
    }

    // Standard Lifecycle Methods

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        outlets = FragmentPersonSearchBinding.inflate(inflater, parent, false);

        // Toolbar
        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        outlets.toolbar.setNavigationOnClickListener(x -> getActivity().onBackPressed());
        outlets.toolbar.setTitle(title);

        // Setup Adapter
        adapter = new SearchAdapter(getContext());
        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        outlets.recyclerView.setAdapter(adapter);

        // Refresh
        adapter.refresh(generationBlock);

        // Insets
        CanaryCorePanesManager.kPanes().implementSystemBarInsets(outlets.recyclerView);

        return outlets.getRoot();
    }
    @Override public void onResume() { super.onResume(); CCAnalyticsManager.kAnalytics().trackScreen("PersonSearchFragment", getContext()); }
    /**
     * This rebinds the current rows and does not call adapter.refresh again.
     */
    @Override public void onResumeFragment() { super.onResumeFragment(); adapter.notifyDataSetChanged(); }
}
