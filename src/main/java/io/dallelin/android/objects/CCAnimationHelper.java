/*
 * Swaps two views with a horizontal flip: the first view shrinks to zero width, then is hidden
 * while the second view is shown and grows back to full width, so the whole swap takes twice the
 * given duration.
 */
package io.dallelin.android.objects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import core.classes.views.CCRoundedImageViewWithStatus;

public class CCAnimationHelper {
    public static void flipAvatar(
            final View hideView,
            final View showView,
            int duration,
            boolean shouldShowView) {
        // The hider runs first; the shower starts only from the hider's end callback, so a
        // duration of 200 gives 400 ms in total.
        ObjectAnimator hider = ObjectAnimator.ofFloat(hideView, "scaleX", 1f, 0f);
        final ObjectAnimator shower = ObjectAnimator.ofFloat(showView, "scaleX", 0f, 1f);
        hider.setInterpolator(new AccelerateDecelerateInterpolator());
        shower.setInterpolator(new AccelerateDecelerateInterpolator());
        hider.setDuration(duration);
        shower.setDuration(duration);

        hider.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                hideView.setVisibility(View.GONE);
                showView.setVisibility(View.VISIBLE);

                // The view whose selection flag is set must be a CCRoundedImageViewWithStatus;
                // only the shown view gets updateStatus.
                if (shouldShowView) {
                    ((CCRoundedImageViewWithStatus)showView).isThreadSelected = false;
                    ((CCRoundedImageViewWithStatus)showView).updateStatus();
                }
                else {
                    ((CCRoundedImageViewWithStatus)hideView).isThreadSelected = true;
                }

                shower.start();
            }
        });
        hider.start();
    }
}
