package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.dallelin.android.adapters.AdjustCopilotAdapter;
import io.dallelin.android.databinding.FragmentAdjustCopilotBinding;
import io.dallelin.android.fragments.blocks.CCCopilotAdjustDelegate;

import shared.CCAnalyticsManager;

/**
 * Bottom sheet of the AI text adjustments (redraft, translate, length, tone). A picked option goes
 * to the delegate, which then closes this sheet through the dismiss block it was given.
 */
public class AdjustCopilotFragment extends BottomSheetDialogFragment {

    FragmentAdjustCopilotBinding outlets;
    private CCCopilotAdjustDelegate delegate;
    /**
     * True leaves the Refine (redraft) option out.
     */
    private boolean isQuestion;

    public AdjustCopilotFragment() {
    }

    public AdjustCopilotFragment(CCCopilotAdjustDelegate delegate, boolean isQuestion) {
        this.delegate = delegate;
        this.isQuestion = isQuestion;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        outlets = FragmentAdjustCopilotBinding.inflate(inflater, container, false);
        return outlets.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system without a delegate, the sheet has nothing to report to.
        if (delegate == null) {
            dismissAllowingStateLoss();
            return;
        }
        AdjustCopilotAdapter adapter = new AdjustCopilotAdapter(delegate);
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
        outlets.recyclerview.setAdapter(adapter);
        adapter.refresh(isQuestion);
        delegate.onAdjustCopilotDismiss(this::dismissAllowingStateLoss);
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("AdjustCopilotFragment", getContext());
    }
}
