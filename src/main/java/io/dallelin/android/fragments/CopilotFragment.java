/*
 * Shows the AI compose assistant as a bottom sheet that opens fully expanded and hosts a
 * RecyclerView driven by CopilotAdapter, passing user actions on to that adapter. The adapter
 * reports back through the CCCopilotUpdateDelegate methods. When generation finishes,
 * didGenerateComplete stores the result and shows the try-again/looks-good row and, where allowed,
 * the toolbar's first menu item. "Looks good" passes the result's text and subject to the caller's
 * block as a map, then dismisses. onDismiss removes every observer registered under the copilot
 * notification names and clears the text shared by result view holders.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import async.Executor;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.CopilotAdapter;
import io.dallelin.android.databinding.FragmentCopilotBinding;
import io.dallelin.android.fragments.blocks.AdjustCopilotDismissBlock;
import io.dallelin.android.fragments.blocks.CCCopilotGenerateCompleteBlock;
import io.dallelin.android.fragments.blocks.CCCopilotLooksGoodBlock;
import io.dallelin.android.fragments.blocks.CCCopilotUpdateDelegate;
import io.dallelin.android.holders.CopilotResultViewHolder;

import java.util.HashMap;

import managers.CanaryCoreEventsManager;
import managers.CanaryCoreNotificationService;
import managers.views.kComposeGenerateType;

import objects.CCCopilotAdjustOperation;
import objects.CCCopilotResult;
import objects.CCHeader;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class CopilotFragment extends BottomSheetDialogFragment implements CCCopilotUpdateDelegate {
    FragmentCopilotBinding outlets;
    CopilotAdapter adapter;
    
    CCHeader header;
    kComposeGenerateType type;
    String senderEmail;
    String senderName;
    String sendingTo;
    private CCCopilotLooksGoodBlock mLooksGoodBlock;
    private AdjustCopilotDismissBlock mDismissBlock;
    private CCCopilotGenerateCompleteBlock mGenerateCompleteBlock;
    private CCCopilotResult result;
    private CCCopilotAdjustOperation operation;
    String composeBody;

    /**
     * The no-argument constructor leaves header, type, the sender fields and the looks-good block
     * null, and onCreateView still passes those values to the adapter.
     */
    public CopilotFragment() {
    }
    public CopilotFragment(CCHeader header, kComposeGenerateType type, String sendingTo, String senderEmail, String senderName, CCCopilotLooksGoodBlock looksGoodBlock) {
        this.header = header;
        this.type = type;
        this.sendingTo = sendingTo;
        this.senderEmail = senderEmail;
        this.senderName = senderName;
        this.mLooksGoodBlock = looksGoodBlock;
        // didPressRedraft posts this notification, which hides the try-again/looks-good row. The
        // observer is registered at construction rather than in a view lifecycle method, and
        // onDismiss clears it by removing all observers for this notification name.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, (o, arg) -> {
            Executor.ensureOnMainThread(() -> {
                outlets.linearLayout.setVisibility(View.GONE);
            });
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToParent is false because the dialog fragment attaches the returned root itself.
        outlets = FragmentCopilotBinding.inflate(inflater, container, false);
        // The adapter receives the operation held at this moment, so setAdjustOperationForText
        // only reaches it if called before the view is created.
        adapter = new CopilotAdapter(header, type, sendingTo, senderEmail, senderName, this.operation, this);
        // composeBody is set only by setAdjustOperationForText. When it is present, the adapter's
        // prompt starts from that text.
        if( composeBody != null ) {
            adapter.resetPrompt(composeBody);
        }
        outlets.recyclerview.setAdapter(adapter);
        CoordinatorLayout root = outlets.getRoot();

        // The first menu item (the adjust action) stays hidden until didGenerateComplete shows it.
        outlets.toolbar.getMenu().getItem(0).setVisible(false);
        Dialog dialog = getDialog();		
        // Once shown, the sheet is forced to STATE_EXPANDED so it does not open at peek height.
        // design_bottom_sheet is the Material dialog's sheet container.
        dialog.setOnShowListener( d -> {		
            BottomSheetDialog b = (BottomSheetDialog) d;		
            FrameLayout bottomSheet = b.findViewById(R.id.design_bottom_sheet);		
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);		
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);		
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        outlets.recyclerview.setLayoutManager( new LinearLayoutManager( view.getContext() ) );
        outlets.recyclerview.setAdapter( adapter );

        outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.AI_Sidekick));
        outlets.toolbar.setTitleTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Headline);
        // Opens the adjust pane for this fragment. The second argument is true when this sheet was
        // opened with an adjust operation.
        outlets.toolbar.getMenu().getItem(0).setOnMenuItemClickListener(item -> {
            CanaryCorePanesManager.kPanes().showAdjustCopilot(this, this.operation != null);
            return true;
        });

        ViewGroup.LayoutParams layoutParams = outlets.coordinatorLayout.getLayoutParams();
        // Multiplies before dividing so integer math keeps precision. For example, a 2400 px tall
        // display gives 2400 * 90 / 100 = 2160 px.
        layoutParams.height = getResources().getDisplayMetrics().heightPixels * 90 / 100;
        outlets.coordinatorLayout.setLayoutParams(layoutParams);

        outlets.tryAgain.setOnClickListener( e -> didGenerateTryAgain() );
        outlets.looksGood.setOnClickListener( e -> {
            // With no generated result yet, the sheet just closes without recording the event or
            // calling the looks-good block.
            if (result == null) {
                dismissFragment();
                return;
            }

            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventCopilotLooksGood);
            HashMap<String, Object> copilotResult = new HashMap<>();
            // "result" and "subject" are the keys the looks-good block receives.
            copilotResult.put("result", result.text);
            copilotResult.put("subject", result.subject);
            didPressLooksGood(copilotResult);
            dismissFragment();
        });
    }

    /**
     * Call this before the view is created. onCreateView reads both fields once when it builds the
     * adapter.
     */
    public void setAdjustOperationForText( CCCopilotAdjustOperation operation, String text) {
        this.operation = operation;
        this.composeBody = text;
    }
    public void refresh() {
        adapter.refresh();
    }

    @Override
    public void didPressReplyOption(int row) {
        adapter.pressReplyOption(row);
    }

    @Override
    public void didPressLooksGood(HashMap map) {
        // The block is null when the no-argument constructor was used, so "looks good" then only
        // dismisses.
        if (mLooksGoodBlock != null) {
            mLooksGoodBlock.call(map);
        }
    }

    @Override
    public void didGenerateTryAgain() {
        // UI changes go through the main thread while the adapter call runs on the caller's
        // thread. The action row and adjust item stay hidden until the next completion.
        Executor.ensureOnMainThread(() -> {
            outlets.linearLayout.setVisibility(View.GONE);
            outlets.toolbar.getMenu().getItem(0).setVisible(false);
        });
        adapter.didPressTryAgainButton();
    }

    @Override
    public void didPressRedraft() {
        // Triggers the constructor's observer, which hides the action row while the redraft runs.
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, (Object) null);
        Executor.ensureOnMainThread(() -> outlets.toolbar.getMenu().getItem(0).setVisible(false));
        adapter.didPressRedraft();
    }

    @Override
    public void didPressSuggestion(String prompt) {
        adapter.didPressSuggestionBtn(prompt);
    }

    @Override
    public void didGenerateComplete(CCCopilotResult result) {
        // Stored before the main-thread block so the looks-good click can read it. If result is
        // null, try again stays visible and "looks good" just dismisses.
        this.result = result;
        if (mGenerateCompleteBlock != null) {
            mGenerateCompleteBlock.complete();
        }
        Executor.ensureOnMainThread(() -> {
            // The adjust action is offered only when this sheet is not already running an adjust
            // operation.
            if (this.operation == null) {
                outlets.toolbar.getMenu().getItem(0).setVisible(true);
            }
            outlets.linearLayout.setVisibility(View.VISIBLE);
            // Operation results hide try again and leave only "looks good".
            if (result != null && result.isOperationResult) {
                outlets.tryAgain.setVisibility(View.GONE);
            } else {
                outlets.tryAgain.setVisibility(View.VISIBLE);
            }
            // Posted after the views are updated, so observers see the completed state.
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCopilotGenerateComplete, (Object) null);
        });
    }

    @Override
    public void didPressAdjustOperation(Object operation) {
        adapter.didPressAdjustSetting(operation);
    }

    /**
     * Dismiss the current adjust copilot dialog.
     */
    @Override
    public void dismissAdjustCopilot() {
        // Does nothing until onAdjustCopilotDismiss has registered a block.
        if (mDismissBlock != null) {
            mDismissBlock.onDismiss();
        }
    }

    @Override
    public void dismissFragment() {
        dismiss();
    }

    @Override
    public void needToUpdateFragment(String prompt) {
        adapter.fragmentUpdate(prompt);
    }

    @Override
    public void onAdjustCopilotDismiss(AdjustCopilotDismissBlock block) {
        this.mDismissBlock = block;
    }

    @Override
    public void onGenerateComplete(CCCopilotGenerateCompleteBlock completeBlock) {
        this.mGenerateCompleteBlock = completeBlock;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Clears observers by notification name, including the one the constructor added under
        // kNotificationCopilotResultAnimate.
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotFragmentOption);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotFragmentSuggestion);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotFragmentTryAgain);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotFragmentUpdate);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotResultAnimate);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotFragmentLooksGood);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotFragmentDismiss);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotGenerateComplete);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotFragmentSetting);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationCopilotFragmentSettingDismiss);
        // Resets the static text held on CopilotResultViewHolder so it does not carry over into
        // the next sheet.
        CopilotResultViewHolder.text = "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-renders the adapter, including the first one after creation.
        refresh();
        CCAnalyticsManager.kAnalytics().trackScreen("CopilotFragment", getContext());
    }

}
