/*
 * Row of three reply choices that report an index to a delegate: 0 for positive, 1 for negative, 2
 * for delay. The constructor subscribes to the copilot result animation notification and collapses
 * the row to zero height when it arrives. updateItem restores the wrap-content height and rebinds
 * the buttons, so it must run to show the row again after a collapse.
 */
package io.dallelin.android.holders;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.databinding.ViewHolderMoreOptionBinding;
import io.dallelin.android.fragments.blocks.CCCopilotUpdateDelegate;

import managers.CanaryCoreNotificationService;

public class MoreOptionViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderMoreOptionBinding outlets;
    private CCCopilotUpdateDelegate mDelegate;

    public MoreOptionViewHolder(@NonNull View itemView, CCCopilotUpdateDelegate delegate) {
        super(itemView);

        outlets = ViewHolderMoreOptionBinding.bind(itemView);
        // Each constructed holder adds its own observer, and the height change is routed onto the
        // main thread because the notification may arrive on another thread.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, (observable, arg) -> Executor.ensureOnMainThread(() -> {

            ViewGroup.LayoutParams layoutParams = outlets.layout.getLayoutParams();
            layoutParams.height = 0;
            outlets.layout.setLayoutParams(layoutParams);
        }));

        mDelegate = delegate;
    }

    public void updateItem() {
        ViewGroup.LayoutParams layoutParams = outlets.layout.getLayoutParams();
        // Wrap-content undoes any zero height set by the notification observer.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        outlets.layout.setLayoutParams(layoutParams);
        outlets.positive.setOnClickListener((view) -> mDelegate.didPressReplyOption(0));
        outlets.negative.setOnClickListener((view) -> mDelegate.didPressReplyOption(1));
        outlets.delay.setOnClickListener((view) -> mDelegate.didPressReplyOption(2));
    }
}
