/*
 * Runs the in-app rating flow as a chain of dialogs. promptNow opens a first question dialog. A
 * negative answer leads to an offer to send feedback, and a positive answer leads to an offer to
 * rate. Accepting the rating offer requests the Play in-app review flow and opens the store
 * listing if that request fails. Each step records an event or sets a preference so the answer is
 * remembered. The No thanks and Ok sure answers of the later dialogs, and the end of the review
 * flow, clear isPrompting.
 */
package core.shared;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import async.Executor;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import managers.CanaryCoreEventsManager;
import managers.preferences.CanaryCorePreferencesManager;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.impls.CCRateManagerImplementation;

public class CCRateManagerAndroid extends CCRateManagerImplementation {
    /**
     * Tries the market: URI first, which opens the store app; if no activity handles it, the same
     * listing opens on the web instead.
     */
    public static void openPlayStoreFallback(Activity context) {
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void promptForAndroid() {
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventSawRatingPopup);
        // The has-rated flag is set and shouldPrompt is cleared before the dialog appears, so both
        // are already set whether or not the user answers.
        CanaryCorePreferencesManager.kPreferences().setBool(kRatePrefHasRated, true);

        shouldPrompt = false;

        // Dialogs are built on the main thread, because Android UI objects must be created and
        // shown there.
        Executor.ensureOnMainThread(() -> {
            CanaryCorePanesManager.kPanes().withCurrentActivity(currentActivity -> {
                final MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(currentActivity);

                alert.setMessage(CCLocalizationManager.STR(R.string.Enjoying_Canary));
                // Not cancelable, so the dialog closes only through one of its two buttons, and
                // each button leads on to a later step.
                alert.setCancelable(false);

                alert.setNegativeButton(CCLocalizationManager.STR(R.string.Not_really), (dialogInterface, i) -> {
                    promptForImproveAndroid();
                });

                alert.setPositiveButton(CCLocalizationManager.STR(R.string.Yes), (dialogInterface, i) -> {
                    promptForRating();

                });

                currentActivity.showDialog(alert.create());
            });
        });
    }

    private void promptForImproveAndroid() {
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventRatedNegative);

        Executor.ensureOnMainThread(() -> {
            CanaryCorePanesManager.kPanes().withCurrentActivity(currentActivity -> {
                final MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(currentActivity);

                alert.setMessage(CCLocalizationManager.STR(R.string.Would_you_mind_giving_us_some_feedback));
                alert.setCancelable(false);

                alert.setNegativeButton(CCLocalizationManager.STR(R.string.No_thanks), (dialogInterface, i) -> {
                    // Declining feedback sets the same no-thanks flag that the rating dialog uses.
                    CanaryCorePreferencesManager.kPreferences().setBool(kRatePrefNoThanks, true);
                    isPrompting = false;
                });

                alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok_sure), (dialogInterface, i) -> {
                    CanaryCorePreferencesManager.kPreferences().setBool(kRatePrefOpenedBugs, true);
                    // Accepting records that feedback was opened and then starts a compose screen
                    // for the feedback.
                    CanaryCorePanesManager.kPanes().openComposeForFeedback();
                    isPrompting = false;
                });

                currentActivity.showDialog(alert.create());
            });
        });
    }

    private void promptForRating() {
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventRatedPositive);

        Executor.ensureOnMainThread(() -> {
            CanaryCorePanesManager.kPanes().withCurrentActivity(currentActivity -> {
                final MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(currentActivity);

                alert.setMessage(CCLocalizationManager.STR(R.string.How_about_a_rating_on_the_Play_Store_then));
                alert.setCancelable(false);

                alert.setNegativeButton(CCLocalizationManager.STR(R.string.No_thanks), (dialogInterface, i) -> {
                    CanaryCorePreferencesManager.kPreferences().setBool(kRatePrefNoThanks, true);
                    isPrompting = false;
                });

                alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok_sure), (dialogInterface, i) -> {
                    // The rated flag is set as soon as the user agrees, before the review flow is
                    // even requested.
                    CanaryCorePreferencesManager.kPreferences().setBool(kRatePrefRated, true);
                    launchReviewPrompt();
                });

                currentActivity.showDialog(alert.create());
            });
        });
    }

    private void promptReview(ReviewManager manager, ReviewInfo reviewInfo) {
        try {
            CanaryCorePanesManager.kPanes().withCurrentActivity(currentActivity -> {
                CCLog.d(TAG, "ReviewInfo Task Successful");
                // The Play review API does not report whether a review was actually written, so a
                // successful and a failed completion are handled the same way below.
                Task<Void> flow = manager.launchReviewFlow(currentActivity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        CCLog.d(TAG, "Success");
                    } else {
                        CCLog.d(TAG, "Failure");
                    }

                    // save that we already have rated
                    CanaryCorePreferencesManager.kPreferences().setBool(kRatePrefHasRated, true);
                    isPrompting = false;
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void launchReviewPrompt() {
        shouldPrompt = false;

        CanaryCorePanesManager.kPanes().withCurrentActivity(currentActivity -> {
            try {
                ReviewManager manager = ReviewManagerFactory.create(currentActivity);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // On success the review is launched from a task posted to the main thread; on
                // failure the store listing opens with the activity that was current when the
                // request was made.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        Executor.executeOnMainThread(() -> {
                            promptReview(manager, reviewInfo);
                        });
                    } else {
                        // In-app review unavailable, fall back to the Play Store listing.
                        CCLog.d(TAG, "ReviewInfo Task Failed");
                        openPlayStoreFallback(currentActivity);
                    }
                });
            } catch (Exception e) {
                // This catch covers only exceptions thrown while creating the manager or
                // requesting the flow, not those thrown later inside the listener.
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void promptNow() {
        promptForAndroid();
    }

}
