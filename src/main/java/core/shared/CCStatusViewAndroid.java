/*
 * Reports background-work status for the mail screens through the toolbar subtitle and two
 * Snackbars attached to the mail-list fragment, each built the first time it is needed. One
 * Snackbar has an action button and an optional circular progress countdown. The other has a
 * leading icon. The public show overloads choose between dismissing, setting only the subtitle, or
 * updating a Snackbar. They use the last title, button text and start time, kept in superclass
 * fields, to skip repeats. View changes are posted with Executor.executeOnMainThread, but the
 * remembered values are written on the caller's thread before the post.
 */
package core.shared;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import async.Executor;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import managers.blocks.CompletionBlock;

import objects.CCNullSafety;
import objects.blocks.CCStatusItemBlock;

import resource.DrawableNames;

import shared.CCResourceManager;
import shared.impls.CCStatusViewImplementation;

public class CCStatusViewAndroid extends CCStatusViewImplementation {

    private Toolbar toolbar;
    private Snackbar snackbar;
    private Snackbar snackbarWithIcon;
    private ImageView imageview;
    private CircularProgressIndicator progressBar;
    /**
     * Only one countdown runs at a time, because showProgressBar cancels the previous timer before
     * starting a new one.
     */
    CountDownTimer countDownTimer;
    Snackbar.Callback dismissCallback;
    /**
     * The percentage shown by the indicator; it is reset to 0 and raised by 10 on each countdown
     * tick.
     */
    int CurrentProgress;

    public CCStatusViewAndroid(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * True when no title is remembered or the title differs. Repeating show(title, icon) with the
     * same title does nothing until dismissSnackbar clears lastTitle.
     */
    private boolean shouldUpdateSnackBarIcon(String title) {
        return (lastTitle == null || !lastTitle.equals(title));
    }

    /**
     * Builds the action Snackbar inside the callback that receives the mail-list fragment, with an
     * indefinite duration and anchored to the bottom navigation toolbar. Later calls return the
     * same instance.
     */
    private Snackbar getSnackBar() {
        if (this.snackbar == null) {
            CanaryCorePanesManager.kPanes().withMailListFragment(fragment -> {
                snackbar = Snackbar.make(fragment.getView(), "", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAnchorView(R.id.bottom_nav_toolbar);
            });
        }
        return snackbar;
    }

    private Snackbar getSnackBarForIcon() {
        if (this.snackbarWithIcon == null) {
            CanaryCorePanesManager.kPanes().withMailListFragment(fragment -> {
                snackbarWithIcon = Snackbar.make(fragment.getView(), "", Snackbar.LENGTH_INDEFINITE);
                snackbarWithIcon.setAnchorView(R.id.bottom_nav_toolbar);
            });
        }
        return snackbarWithIcon;
    }

    /**
     * Adds an icon only once: while imageview is set, later icons are not applied. The icon is
     * inserted at index 0 of the layout that holds the Snackbar text, which places it before the
     * text. The drawable id comes from CCResourceManager.
     */
    private void addIconInSnackBar(DrawableNames icon) {
        if (imageview == null && icon != null) {

            View snackbarView = getSnackBarForIcon().getView();
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            ViewGroup contentLay = (ViewGroup) textView.getParent();


            imageview = new ImageView(getSnackBar().getContext());
            Drawable mDrawable = ContextCompat.getDrawable(getSnackBar().getContext(), CCResourceManager.kResources().getDrawable(icon).id);
            imageview.setImageDrawable(mDrawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            // The margins are raw pixels: 32 before the icon and 16 between the icon and the text.
            params.setMargins(32, 0, 16, 0);
            contentLay.addView(imageview, 0, params);
        }
    }

    /**
     * Clears the remembered cancel text and title on the caller's thread, so the next show with
     * the same values is not skipped as a repeat. The timeout listener is then detached and each
     * visible Snackbar is dismissed on the main thread.
     */
    private void dismissSnackbar() {
        resetLastCancelText();
        lastTitle = null;
        Executor.executeOnMainThread(() -> {
            if (dismissCallback != null)
                getSnackBar().removeCallback(dismissCallback);
            if (getSnackBar().isShown())
                getSnackBar().dismiss();
            if (getSnackBarForIcon().isShown())
                getSnackBarForIcon().dismiss();
        });
    }

    /**
     * lastTitle is set before the post, so a second show with the same title that arrives before
     * the main thread runs is already treated as a repeat.
     */
    private void updateSnackBarWithIcon(String title, DrawableNames icon) {
        lastTitle = title;
        Executor.executeOnMainThread(() -> {
            addIconInSnackBar(icon);
            getSnackBarForIcon().setText(title);
            getSnackBarForIcon().show();
        });
    }

    /**
     * Stores the button text, message and start time for the repeat checks. On the main thread it
     * then starts the countdown when progressEnd is non-zero or indeterminate is set; otherwise it
     * hides any existing indicator. Finally it sets the text, the action and the optional timeout
     * listener before showing.
     */
    private void updateSnackBar(String text, String buttonText, CCStatusItemBlock onClickBlock, double progressEnd, double startTime, boolean indeterminate, @Nullable CCStatusItemBlock onDismissCompletion) {
        lastCancelTitle = buttonText;
        lastSnackBarTitle = text;
        lastStartTime = startTime;

        // Do the actual work on the main thread.
        Executor.executeOnMainThread(() -> {
            if (progressEnd != 0 || indeterminate) {
                showProgressBar(progressEnd, text, indeterminate);
            } else {
                getSnackBar().setDuration(Snackbar.LENGTH_INDEFINITE);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
            getSnackBar().setText(text);
            // A tap passes true to onClickBlock and clears the remembered cancel text.
            getSnackBar().setAction(buttonText, view -> {
                onClickBlock.call(true);
                resetLastCancelText();
            });
            if (onDismissCompletion != null) {
                dismissCallback = new Snackbar.Callback() {
                    @Override
                    public void onShown(Snackbar sb) {

                    }

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Only a timeout dismissal reports false to onDismissCompletion. Swipes,
                        // action taps and dismiss() calls do not call it.
                        if (event == DISMISS_EVENT_TIMEOUT) {
                            onDismissCompletion.call(false);
                        }
                    }
                };
                snackbar.addCallback(dismissCallback);
            }
            getSnackBar().show();
        });
    }

    private void updateSnackBar(String text, String buttonText, CCStatusItemBlock onClickBlock, double progressEnd, boolean indeterminate, @Nullable CCStatusItemBlock onDismissCompletion) {
        updateSnackBar(text, buttonText, onClickBlock, progressEnd, 0.0, indeterminate, onDismissCompletion);
    }


    /// Progress Bar
    public void showProgressBar(double delay, String text, boolean indeterminate) {
        // Reuses the indicator if it exists. Otherwise it builds one with a 0 to 100 range and
        // inserts it at index 0 of the text's parent layout, ahead of the message.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressBar == null) {
            View snackbarView = getSnackBar().getView();
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            ViewGroup contentLay = (ViewGroup) textView.getParent();
            progressBar = new CircularProgressIndicator(snackbar.getContext());
            progressBar.setMax(100);
            progressBar.setIndicatorSize(60);
            progressBar.setTrackThickness(6);
            // system_accent1_800 exists only from API 31 (S), so older devices use the app's own
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                progressBar.setTrackColor(ContextCompat.getColor(snackbar.getContext(), android.R.color.system_accent1_800));
            } else {
                progressBar.setTrackColor(ContextCompat.getColor(snackbar.getContext(), R.color.snackbarBlueColor));
            }
            progressBar.setIndicatorColor(ContextCompat.getColor(snackbar.getContext(), R.color.grayIconColor));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            params.setMargins(16, 0, 16, 0);
            contentLay.addView(progressBar, 0, params);
        }
        progressBar.setProgress(0);
        CurrentProgress = 0;
        // The delay is truncated to whole seconds and split into ten intervals. For example, a
        // delay of 5.0 gives a 5000 ms timer ticking every 500 ms. Each tick adds 10 to the
        // progress and shows text such as "Sending in 4s...", where the seconds come from integer
        // division. A delay under one second makes both values 0.
        long delayInSeconds = (long) delay;
        long millisInFuture = delayInSeconds * 1000;
        long millisInCount = delayInSeconds * 100;
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(millisInFuture, millisInCount) {
            public void onTick(long millisUntilFinished) {
                CurrentProgress += 10;
                String updatedText = text + " in " + millisUntilFinished / 1000 + "s...";
                getSnackBar().setText(updatedText);
                progressBar.setProgress(CurrentProgress, true);
            }

            public void onFinish() {
                progressBar.setMax(100);
            }
        }.start();

        // The indicator spins indeterminately only when there is no countdown; otherwise it shows
        // the determinate percentage.
        if (delay == 0 && indeterminate) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
        }
    }

    /// Status View Implementation
    @Override
    public void updateTitle(String title) {
        // Sets the title directly on the caller's thread, unlike the subtitle, which is posted to
        // the main thread.
        toolbar.setTitle(title);
    }

    private void updateSubtitle(String title) {
        // Skips the post when CCNullSafety.nullOrEquals matches the new value against
        // lastSubtitle, so repeating the same subtitle causes no view work.
        if (!CCNullSafety.nullOrEquals(lastSubtitle, title)) {
            lastSubtitle = title;
            Executor.executeOnMainThread(() -> {
                toolbar.setSubtitle(title);
            });
        }
    }

    @Override
    public void hide() {
        updateSubtitle("");
        dismissSnackbar();
    }

    @Override
    public void show(String title, DrawableNames icon) {
        // A missing title or icon dismisses the Snackbars instead of showing one. A title equal to
        // the last one returns without touching the view.
        if (title == null || icon == null) {
            dismissSnackbar();
            return;
        } else if (!shouldUpdateSnackBarIcon(title)) {
            return;
        }
        updateSnackBarWithIcon(title, icon);
    }

    @Override
    public void show(String title, CCStatusItemBlock onClickBlock) {
        // Without a click handler the Snackbars are dismissed but the subtitle is still set. With
        // a handler, DEFAULT_CANCEL_TITLE becomes the button text, and nothing is redrawn when
        // shouldUpdateSnackBar reports a repeat.
        if (onClickBlock == null) {
            dismissSnackbar();
        }
        updateSubtitle(title);
        if (shouldUpdateSnackBar(DEFAULT_CANCEL_TITLE, title, 0.0) && onClickBlock != null) {
            updateSnackBar(title, DEFAULT_CANCEL_TITLE, onClickBlock, 0.0, false, null);
        }
    }

    @Override
    public void show(String title, String buttonText, CCStatusItemBlock onClickBlock, double progressEnd, double startTime) {
        // Any missing piece dismisses first. A non-null click handler then still goes through the
        // repeat check and may show the Snackbar again, while a null handler only updates the
        // subtitle.
        if (buttonText == null || buttonText.isEmpty() || onClickBlock == null || title == null) {
            dismissSnackbar();
        }
        if (onClickBlock != null) {
            if (shouldUpdateSnackBar(buttonText, title, startTime)) {
                updateSnackBar(title, buttonText, onClickBlock, progressEnd, startTime, false, null);
            }
        } else {
            updateSubtitle(title);
        }
    }

    @Override
    public void show(String title, boolean indeterminate) {
        if (title == null) {
            dismissSnackbar();
        }
        updateSubtitle(title);
        // The Snackbar has no button or handler here; indeterminate turns on the spinner through
        // updateSnackBar's progress branch.
        if (shouldUpdateSnackBar(null, title, 0.0)) {
            updateSnackBar(title, null, null, 0.0, indeterminate, null);
        }
    }

    @Override
    public void showPermission(String label, double progressEnd, CompletionBlock completion) {
        updateSubtitle(label);
    }

    @Override
    public void show(String label, String buttonText, CCStatusItemBlock onClickBlock, CCStatusItemBlock onDismissCompletion) {
        // This works like show(title, onClickBlock), but the caller chooses the button text and
        // passes a listener that is told when the Snackbar times out.
        if (onClickBlock == null) {
            dismissSnackbar();
        }
        updateSubtitle(label);
        if (shouldUpdateSnackBar(buttonText, label, 0.0) && onClickBlock != null) {
            updateSnackBar(label, buttonText, onClickBlock, 0.0, false, onDismissCompletion);
        }
    }
}
