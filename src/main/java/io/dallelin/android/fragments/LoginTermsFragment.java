/*
 * Builds the welcome screen. A tinted greeting is followed by terms and privacy links, which are
 * parsed from HTML and redrawn without underlines. The logo is picked from the theme's icon type
 * and dark mode. A continue button navigates only when the current destination is the startup
 * animation. Each resume records a screen view.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import core.classes.CCURLSpanNoUnderline;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentLoginTermsBinding;

import managers.CanaryCoreThemeManager;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class LoginTermsFragment extends CCFragment {
  /**
   * Assigned in onCreateView.
   */
  FragmentLoginTermsBinding outlets;

  /**
   * Replaces each link span with one that draws no underline.
   */
  public static Spannable removeUnderlines(Spannable spannable) {
    // The span array is taken before the loop, so the replacement spans added inside it are not
    // visited again.
    URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

    for (URLSpan span : spans) {
      int start = spannable.getSpanStart(span);
      int end = spannable.getSpanEnd(span);

      // The old span is removed first, so only the new span covers the range, with the same URL,
      // start and end.
      spannable.removeSpan(span);

      span = new CCURLSpanNoUnderline(span.getURL());

      spannable.setSpan(span, start, end, 0);
    }
    return spannable;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    this.outlets = FragmentLoginTermsBinding.inflate(inflater, container, false);
    LinearLayout context = this.outlets.getRoot();

    Spannable text = new SpannableString(CCLocalizationManager.STR(R.string.Welcome_to));
    text.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.textColor)), 0, text.length(), 0);
    this.outlets.WelcomeText.setText(text);
    this.outlets.WelcomeText.append("\nCanary");
    // LinkMovementMethod makes the URL spans in this text view react to taps.
    this.outlets.termsAndPolicyLinks.setMovementMethod(LinkMovementMethod.getInstance());
    this.outlets.termsAndPolicyLinks.setClickable(true);
    // The space separates any text already in the view from the appended links.
    this.outlets.termsAndPolicyLinks.append(" ");

    String htmlStringPrivacyPolicy =
        " <a href='https://mailclient.example/terms.html'> " + CCLocalizationManager.STR(
            R.string.terms_of_service
        ) + "</a> " + CCLocalizationManager.STR(R.string.and) +
            " <a href='https://mailclient.example/privacy.html'> "
            + CCLocalizationManager.STR(R.string.privacy_policy) + "</a>";

    // In compact mode each anchor tag becomes a URLSpan over its label text.
    Spanned spanText = Html.fromHtml(htmlStringPrivacyPolicy, Html.FROM_HTML_MODE_COMPACT);
    // A mutable Spannable copy is needed because removeUnderlines removes and sets spans in place.
    Spannable spannableText = Spannable.Factory.getInstance()
                                               .newSpannable(spanText);
    spannableText = removeUnderlines(spannableText);
    this.outlets.termsAndPolicyLinks.append(spannableText);

    this.outlets.btnContinue.setOnClickListener(v -> {
      NavController navController = NavHostFragment.findNavController(this);
      CharSequence destinationLabel = navController.getCurrentDestination().getLabel();
      // When the current destination has any other label, the click does nothing.
      if (destinationLabel.equals("fragment_startup_animation")) {
        navigate(R.id.action_startupAnimationFragment_to_startupCopilotFragment);

      }
    });

    // Icon types 0 and 1 each map to a fixed logo; any other value picks the dark or light logo
    // from the current mode.
    switch (CanaryCoreThemeManager.kTheme().iconType()) {
      case 0:
        this.outlets.imageView.setImageResource(R.drawable.g_canary);
        break;
      case 1:
        this.outlets.imageView.setImageResource(R.drawable.a_canary);
        break;
      default:
        if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
          this.outlets.imageView.setImageResource(R.drawable.canary_logo_dark);
        } else {
          this.outlets.imageView.setImageResource(R.drawable.canary_logo_light);
        }
        break;
    }

    return context;
  }

  @Override
  public void onResume() {
    super.onResume();
    CCAnalyticsManager.kAnalytics().trackScreen("LoginTermsFragment", getContext());
  }
}
