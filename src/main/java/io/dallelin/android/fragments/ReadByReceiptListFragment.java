/*
 * Dialog that lists read receipts for one message in a RecyclerView. The adapter is built from the
 * message id passed to the constructor. onCreateDialog puts the inflated list into a Material
 * dialog, and onCreateView clears the window background.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.dallelin.android.adapters.ReadByReceiptListAdapter;
import io.dallelin.android.databinding.FragmentReadByReciptListBinding;

import shared.CCAnalyticsManager;

public class ReadByReceiptListFragment extends DialogFragment {
    private FragmentReadByReciptListBinding outlets;
    private ReadByReceiptListAdapter adapter;

    //
    // For Android.
    //
    public ReadByReceiptListFragment() {

    }

    /**
     * The message id is used only to build the adapter and is not kept in arguments. An instance
     * made with the no-argument constructor has no adapter.
     */
    public ReadByReceiptListFragment(String msgId) {
        this.adapter = new ReadByReceiptListAdapter(msgId, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        
        // Pass null as the parent view because its going in the dialog layout
        outlets = FragmentReadByReciptListBinding.inflate(getActivity().getLayoutInflater(), null, false);
        View root = outlets.getRoot();

        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(root.getContext()));
        // Without an adapter the dialog dismisses itself, but a dialog is still built and returned
        // below.
        if (this.adapter == null) {
            this.dismiss();
        }
        outlets.recyclerview.setAdapter(this.adapter);

        builder.setView(root);
        
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // DialogFragment creates its dialog before onCreateView, so getDialog is set here. The
        // window background is made transparent.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is tracked under the class's simple name.
        CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), this.getContext());
    }
    
}
