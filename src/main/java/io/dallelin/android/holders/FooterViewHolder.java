/*
 * Renders a footer line in one of three styles and hides the whole footer while a purchase is in
 * progress. The constructor subscribes an observer to purchase-state notifications, and each
 * notification re-runs updateVisibility on the main thread. registerObserver and
 * unregisterObserver add or remove that same observer, but do nothing while a purchase is running.
 * update picks a branch from the footer text: HTML starting with an anchor tag, text containing
 * "Sign in", or plain text. It always ends by centering the text and refreshing visibility.
 */
package io.dallelin.android.holders;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderFooterBinding;
import io.dallelin.android.fragments.LoginTermsFragment;
import io.dallelin.android.objects.CCFooter;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import shared.CCPurchaseManager;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderFooterBinding outlets;

    /**
     * One observer instance is kept so the same object can be added and later removed from the
     * notification service.
     */
    private Observer observer;

    public FooterViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderFooterBinding.bind(itemView);

        // View changes must run on the main thread, so the callback hops there whichever thread
        // posts the notification.
        observer = (o, arg) -> Executor.executeOnMainThread(() -> updateVisibility());

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    public void registerObserver() {
        // While purchasing, the subscription is left as it is.
        if(CCPurchaseManager.kPurchase().getIsPurchasing()) {
            return;
        }

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    public void unregisterObserver() {
        if(CCPurchaseManager.kPurchase().getIsPurchasing()) {
            return;
        }

        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    public void update(CCFooter ccFooter) {
        if(ccFooter.footer.startsWith("<a href")) {
            this.outlets.textTitle.setTextColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.textColor));
            // Without LinkMovementMethod the anchor spans produced from the HTML would not react
            // to taps.
            this.outlets.textTitle.setMovementMethod(LinkMovementMethod.getInstance());

            // The HTML is parsed compactly and wrapped in a Spannable, which removeUnderlines can
            // restyle before the text is shown.
            Spannable text = LoginTermsFragment.removeUnderlines(Spannable.Factory.getInstance().newSpannable(
                    Html.fromHtml(ccFooter.footer, Html.FROM_HTML_MODE_COMPACT)));
            this.outlets.textTitle.setText(text);
            this.outlets.textTitle.setVisibility(View.VISIBLE);

        } else if (ccFooter.footer.contains("Sign in")) {
            this.outlets.textTitle.setTextColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.textColor));

            SpannableString ss = new SpannableString(ccFooter.footer);
            // For the footer "Already have an account? Sign in", start is 25 and end is 32, so
            // only those seven characters become clickable.
            int start = ccFooter.footer.indexOf("Sign in");
            int end = start + "Sign in".length();

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    CanaryCorePanesManager.kPanes().showAccountListForSignIn();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Drops the default link underline and paints the span in the accent color, so
                    // it looks like an inline action rather than a web link.
                    ds.setUnderlineText(false);
                    ds.setColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.colorAccent));
                }
            };

            ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.outlets.textTitle.setText(ss);
            // The movement method is what routes taps to the ClickableSpan's onClick.
            this.outlets.textTitle.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Plain footers use the section color instead of the normal text color used by the two
            // link branches.
            this.outlets.textTitle.setTextColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.sectionColor));

            this.outlets.textTitle.setVisibility(View.VISIBLE);
            this.outlets.textTitle.setText(ccFooter.footer);
        }

        // Applied after every branch, so all three footer styles come out centered.
        this.outlets.textTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        // Re-checking here makes a freshly bound footer match the current purchase state, without
        // waiting for the next notification.
        updateVisibility();
    }

    public void updateVisibility() {
        if(CCPurchaseManager.kPurchase().getIsPurchasing()) {
            // INVISIBLE rather than GONE keeps the footer's space, so the list does not shift when
            // a purchase starts or ends.
            outlets.layout.setVisibility(View.INVISIBLE);
        } else {
            outlets.layout.setVisibility(View.VISIBLE);
        }
    }
}
