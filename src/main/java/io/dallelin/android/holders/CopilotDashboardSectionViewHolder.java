/*
 * Renders a copilot text row in one of two modes. updateWithSection shows plain section text, and
 * at position 0 it plays an intro once: the animation view shows, then after 500 ms the text is
 * revealed with a scale-in and a bounce. updateWithHelp instead shows the "anything else" prompt
 * with yes and no replies that post kNotificationCopilotListUpdated. Once the user has replied, it
 * shows only the purple yes. Both methods reset the visibility of all three reply views, because a
 * recycled holder may still carry the other mode's state.
 */
package io.dallelin.android.holders;

import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreNotificationService.kNotificationCopilotListUpdated;
import static managers.CanaryCoreNotificationService.kNotifications;
import static shared.CCLocalizationManager.STR;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.adapters.CopilotDashboardAdapter;
import io.dallelin.android.databinding.ViewHolderCopilotDashboardTextviewBinding;
import io.dallelin.android.objects.CCCardItemHelp;

public class CopilotDashboardSectionViewHolder extends RecyclerView.ViewHolder {
    CopilotDashboardAdapter adapter;
    public ViewHolderCopilotDashboardTextviewBinding outlets;
    /**
     * Cleared by the first intro so the delayed scale-in runs at most once per holder. A later
     * bind at position 0 shows the text directly.
     */
    boolean animate = true;

    public CopilotDashboardSectionViewHolder(@NonNull View itemView, CopilotDashboardAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        outlets = ViewHolderCopilotDashboardTextviewBinding.bind(itemView);
    }


    public void updateWithHelp(CCCardItemHelp cardItemHelp) {
        outlets.textView.setVisibility(View.VISIBLE);
        outlets.animation.setVisibility(View.GONE);
        outlets.textView.setText(STR(R.string.Can_i_help_you_with_anything_else));
        outlets.textViewYes.setVisibility(View.VISIBLE);
        // No starts INVISIBLE rather than GONE, so it keeps its space while the replied check
        // below decides its final state.
        outlets.textViewNo.setVisibility(View.INVISIBLE);
        outlets.textViewYesPurple.setVisibility(View.GONE);

        if (!cardItemHelp.hasUserReplied) {
            outlets.textViewNo.setVisibility(View.VISIBLE);
            outlets.textViewYes.setOnClickListener(view -> {
                // The payload "yes" marks acceptance, while the No button posts an empty string,
                // so observers tell the two answers apart only by this string.
                kNotifications().postNotification(kNotificationCopilotListUpdated, "yes");
            });

            outlets.textViewNo.setOnClickListener(view -> {
                kNotifications().postNotification(kNotificationCopilotListUpdated, "");
            });
        } else {
            outlets.textViewYes.setVisibility(View.GONE);
            outlets.textViewNo.setVisibility(View.GONE);
            outlets.textViewYesPurple.setVisibility(View.VISIBLE);
        }
    }

    public void updateWithSection(String section, int position) {
        outlets.textViewYes.setVisibility(View.GONE);
        outlets.textViewYesPurple.setVisibility(View.GONE);
        outlets.textViewNo.setVisibility(View.GONE);

        // The text is set here but kept hidden, so the delayed block only has to switch visibility
        // and animate.
        if (animate && position == 0) {
            animate = false;
            outlets.animation.setVisibility(View.VISIBLE);
            outlets.textView.setText(section);
            outlets.textView.setVisibility(View.GONE);

            // The Handler uses the looper of the calling thread, so the reveal runs on that thread
            // 500 ms later.
            new Handler().postDelayed(() -> {
                Animation animation = new ScaleAnimation(
                        0f, 1f, // Start and end values for the X axis scaling
                        0f, 1f, // Start and end values for the Y axis scaling
                        3, 1f, // Pivot point of X scaling
                        3, 1f); // Pivot point of Y scaling
                // Without fill-after, the layout would snap back to its pre-animation scale when
                // the 350 ms run ends.
                animation.setFillAfter(true); // Needed to keep the result of the animation
                animation.setDuration(350);

                outlets.textView.setVisibility(View.VISIBLE);
                outlets.animation.setVisibility(View.GONE);
                outlets.layout.startAnimation(animation);
                kPanes().setBouncingEffect(outlets.layout,true);
            }, 500);
            // Returning skips the plain path below, which would make the text visible at once and
            // defeat the delayed reveal.
            return;
        }

        outlets.animation.setVisibility(View.GONE);
        outlets.textView.setText(section);
        outlets.textView.setVisibility(View.VISIBLE);
    }
}
