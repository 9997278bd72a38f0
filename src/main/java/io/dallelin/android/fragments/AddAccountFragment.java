/*
 * Screen for adding a mail account by address. Typing enables the Add button only for a valid
 * address, and tapping it either reports a duplicate account or shows a loading overlay while the
 * mail service is looked up asynchronously, with the result passed to handleUsername. The overlay
 * is shown and hidden through the show/hide overrides that the base fragment can call. When
 * onboarding is not modal, a Restore menu item opens the QR code scanner.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentAddAccountBinding;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreOnboardingManager;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class AddAccountFragment extends CCAddAccountFragment {
    private FragmentAddAccountBinding outlets;

    @Override
    public void hideLoadingOverlay() {
        outlets.progressBarHolder.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentAddAccountBinding.inflate(inflater, container, false);
        View view = outlets.getRoot();

        outlets.title.setText(CCLocalizationManager.STR(R.string.Add_any_mail_account));
        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        outlets.toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        outlets.termsAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        outlets.termsAndPolicy.setClickable(true);
        // The terms line is built as HTML with two links, parsed in compact mode, and stripped of
        // underlines. The link movement method makes the links tappable.
        String termsAndPolicy = CCLocalizationManager.STR(R.string.By_continuing_you_agree_to_accept_our)
                + " <a href='https://mailclient.example/terms.html'> " + CCLocalizationManager.STR(R.string.terms_of_service) + "</a> " + CCLocalizationManager.STR(R.string.and) +
                " <a href='https://mailclient.example/privacy.html'> " + CCLocalizationManager.STR(R.string.privacy_policy) + "</a>";
        outlets.addAccount.setText(CCLocalizationManager.STR(R.string.Add_Account));
        Spannable result = LoginTermsFragment.removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(termsAndPolicy,
                Html.FROM_HTML_MODE_COMPACT)));

        outlets.termsAndPolicy.setText(result);

        outlets.username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-validates the whole current text on every change, so clearing or breaking the
                // address disables the button again.
                outlets.addAccount.setEnabled(isEmailValid(String.valueOf(charSequence)));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        outlets.addAccount.setOnClickListener(v -> {
            String username = outlets.username.getText().toString();
            // An address that is already registered only triggers the exists popup. No lookup
            // starts and the overlay stays hidden.
            if (CanaryCoreAccountsManager.kAccounts().isAccountPresent(username)) {
                CanaryCoreAccountsManager.kAccounts().showPopupForAccountAlreadyExists(username);
            } else {
                showLoadingOverlay();
                CanaryCoreAccountsManager.kAccounts().asyncServiceForEmail(username, provider -> handleUsername(username, provider));
            }
        });

        if (!CanaryCoreOnboardingManager.kOnboard().isModal) {
            outlets.toolbar.getMenu().add(CCLocalizationManager.STR(R.string.Restore)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            outlets.toolbar.setOnMenuItemClickListener(menuItem -> {
                navigate(R.id.CCQRCodeScanner);
                return true;
            });
        }
        outlets.username.showAndFocusKeyboard();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("AddAccountFragment", this.getContext());
        // The onboarding login object is reset on resume unless a session has already been
        // validated, so a finished validation is kept.
        if (CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession == null) {
            CanaryCoreOnboardingManager.kOnboard().resetLoginObject();
        }
    }

    @Override
    public void showLoadingOverlay() {
        // The overlay fades in from fully transparent to opaque over 200 ms before becoming
        // visible.
        Animation anim = new AlphaAnimation(0.0f, 1.00f);
        anim.setDuration(200);
        outlets.progressBarHolder.setAnimation(anim);
        outlets.progressBarHolder.setVisibility(View.VISIBLE);
    }
}
