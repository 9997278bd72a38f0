/*
 * Entry screen that inflates its layout and sets the launcher icon into its image view.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentEntryBinding;

public class EntryFragment extends CCFragment {

    FragmentEntryBinding outlets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        outlets = FragmentEntryBinding.inflate(inflater, container, false);
        View content = outlets.getRoot();

        outlets.canaryIcon.setImageResource(R.mipmap.ic_launcher);

        return content;
    }

    /**
     * Empty and without a super call, so CCFragment's own onViewCreated does not run for this
     * screen.
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
    }

}
