/*
 * Shows the login choices for one LoginType in a RecyclerView and passes itself to
 * LoginListAdapter as the delegate that drives the progress bar, the status text and the end of
 * login. The type comes from the constructor when modal, from the "type" fragment argument, or
 * from the login activity's "TYPE" intent bundle. On success, a login based on an existing session
 * copies the validated credentials into the original session, persists it and closes onboarding;
 * any other login goes on to personalization. A modal instance hides the host activity's action
 * bar while resumed and shows it again on pause.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import core.managers.CanaryCorePanesManager;
import core.shared.CCOAuthenticationAndroid;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.LoginListAdapter;
import io.dallelin.android.databinding.FragmentLoginListBinding;
import io.dallelin.android.objects.CCActivity;

import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreOnboardingManager;

import objects.CCNullSafety;
import objects.CCSession;
import objects.enumerations.LoginType;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class LoginListFragment extends CCFragment implements CCLoginListDelegate {
    private static final int SCROLL_DIRECTION_UP = -1;
    /**
     * True only when built with a LoginType; it decides where onCreateView reads the type and
     * whether the action bar is toggled.
     */
    private boolean isModal;
    private LoginType loginType;

    /**
     * Non-modal path: the type is read later from the arguments or from the login activity's
     * intent.
     */
    public LoginListFragment() { isModal = false; }
    /**
     * Modal path: the given type is used directly, with no lookup.
     */
    public LoginListFragment(LoginType loginType) {
        isModal = true;
        this.loginType = loginType;
    }

    /**
     * Assigned in onCreateView, so hideActivity, showActivity and showInfo need the view to exist
     * first.
     */
    public FragmentLoginListBinding outlets;

    /**
     * Returns null when the fragment is detached or the host is not a CCActivity; callers check
     * for null before using the action bar.
     */
    private CCActivity getCCActivity() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof CCActivity) {
            CCActivity ccActivity = (CCActivity)activity;
            return ccActivity;
        }
        return null;
    }

    /**
     * Does nothing unless both the original and the validated session exist. Exchange sessions get
     * the Exchange fields and return early. All other sessions get the IMAP and SMTP fields
     * instead. Both branches clear the invalid-credentials flag, mark the session for reconnect
     * and persist it.
     */
    private void updateOriginalSessionWithValidatedSession() {
        CCSession originalSession = CanaryCoreOnboardingManager.kOnboard().loginObject.originalSession;
        CCSession validatedSession = CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession;
        if (originalSession != null && validatedSession != null) {
            if (originalSession.useExchange) {
                originalSession.exchangeEmailAddress = validatedSession.exchangeEmailAddress;
                originalSession.exchangeUsername = validatedSession.exchangeUsername;
                originalSession.exchangePassword = validatedSession.exchangePassword;
                originalSession.exchangeServiceEndpoint = validatedSession.exchangeServiceEndpoint;
                originalSession.exchangeApiVersion = validatedSession.exchangeApiVersion;
                // MSAL sessions also take the validated session's MSAL state, stored under the
                // original session's keychain item.
                if (originalSession.isMSAL()) {
                    ((CCOAuthenticationAndroid)originalSession.oauth.getAuthentication()).updateUsingMSAL(((CCOAuthenticationAndroid)validatedSession.oauth.getAuthentication()).msal, originalSession.keychainItem, validatedSession.ignoreCertificate());
                }
                // Resetting comes before the flags are set and the session is persisted, so the
                // next reconnect builds from the copied values.
                originalSession.resetExchange();
                originalSession.hasInvalidCredentials = false;
                originalSession.lastReconnect = null;
                // Clearing lastReconnect and setting needsReconnect make the session reconnect
                // with the new credentials.
                originalSession.needsReconnect = true;
                originalSession.persist();
                // Stops Exchange sessions from falling into the IMAP/SMTP copy below.
                return;
            }
            originalSession.setUsername(validatedSession.username());
            originalSession.password = validatedSession.password;
            originalSession.imapUsername = validatedSession.imapUsername;
            originalSession.imapPassword = validatedSession.imapPassword;
            originalSession.imapHostname = validatedSession.imapHostname;
            originalSession.imapConnectionType = validatedSession.imapConnectionType;
            originalSession.imapPort = validatedSession.imapPort;
            originalSession.smtpUsername = validatedSession.smtpUsername;
            originalSession.smtpPassword = validatedSession.smtpPassword;
            originalSession.smtpHostname = validatedSession.smtpHostname;
            originalSession.smtpAuthType = validatedSession.smtpAuthType;
            originalSession.smtpConnectionType = validatedSession.smtpConnectionType;
            originalSession.smtpPort = validatedSession.smtpPort;
            // OAuth state is updated only when the original session has a keychain item to store
            // it under.
            if (originalSession.keychainItem != null) {
                originalSession.oauth.updateUsingAuth(validatedSession.oauth.getAuthentication().getAuth(), originalSession.keychainItem, validatedSession.ignoreCertificate());
            }
            originalSession.resetUnderlyingSessions();
            originalSession.hasInvalidCredentials = false;
            originalSession.lastReconnect = null;
            originalSession.needsReconnect = true;
            originalSession.persist();
        }
    }

    public void hideActivity() {
        outlets.loginProgressBar.setVisibility(View.GONE);
    }

    public void loginDidSucceed() {
        // A session-based login repairs an existing account and closes onboarding; a new account
        // moves on to the personalize screen.
        if (CanaryCoreOnboardingManager.kOnboard().loginObject.isBasedOnSession) {
            if (CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession != null) {
                updateOriginalSessionWithValidatedSession();
            }
            hideActivity();
            CanaryCorePanesManager.kPanes().hideOnboardingWindow();
        }
        else {
            CanaryCorePanesManager.kPanes().showPersonalize();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.outlets = FragmentLoginListBinding.inflate(inflater, container, false);
        // The lambda below cannot assign a local variable, so the type goes into this holder; it
        // stays null if no source supplies one.
        AtomicReference<LoginType> accountType = new AtomicReference<>();

        CoordinatorLayout context = this.outlets.getRoot();
        if (isModal) {
            accountType.set(this.loginType);
        } else if (getArguments() != null) {
            // valueOf throws if the stored string matches no LoginType constant, or if it is null.
            accountType.set(LoginType.valueOf(getArguments().getString("type")));
        } else {
            // Last resort: reads the type from the login activity's intent extras when neither the
            // constructor nor the arguments gave one.
            CanaryCorePanesManager.kPanes().withLoginActivity((activity) -> {
                Bundle b = activity.getIntent().getBundleExtra("TYPE");
                if (b != null) {
                    accountType.set(LoginType.valueOf(b.getString("type")));
                }
            });
        }

        // The adapter gets the resolved type (possibly null) and this fragment as its delegate.
        LoginListAdapter adapter = new LoginListAdapter(getActivity(), accountType.get(), this);

        this.outlets.toolbar.setNavigationIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), R.drawable.ic_arrow_back_white_24dp));
        this.outlets.toolbar.setNavigationOnClickListener(v -> {
            getActivity().onBackPressed();
        }) ;

        // Only the "Add" text carries the textColor span, which runs from 0 to its length; the
        // appended newline and "Account" text fall outside it.
        Spannable text = new SpannableString(CCLocalizationManager.STR(R.string.Add));
        text.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.textColor)), 0, text.length(), 0);
        this.outlets.WelcomeText.setText(text);
        this.outlets.WelcomeText.append(" \n" + CCLocalizationManager.STR(R.string.Account));

        if (CanaryCoreOnboardingManager.kOnboard().loginObject.isBasedOnProvider) {
            String providerHost = "";
            // A null username becomes "". A username with exactly one "@" splits into two parts,
            // and the second part is the host. With no "@", or with more than one, the length
            // differs and no menu item is added. A trailing "@" also yields length 1, because
            // split drops trailing empty strings.
            String[] usernameParts = ((String) CCNullSafety.ifNullThenDefault(CanaryCoreOnboardingManager.kOnboard().loginObject.username, "")).split("@");
            if (usernameParts.length == 2) {
                providerHost = usernameParts[1];
                outlets.toolbar.getMenu().add(CCLocalizationManager.STR(R.string.Not) + " "+ providerHost+"?").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                outlets.toolbar.setOnMenuItemClickListener(menuItem -> {
                    // Asks for confirmation first; only a yes answer opens the provider list.
                    CanaryCorePanesManager.kPanes().showChangeProvidersAlert((pressedYes) -> {
                        if (pressedYes) {
                            showProviders();
                        }
                    });
                    // Returning true marks the menu click as handled.
                    return true;
                });
            }
        }

        this.outlets.accountRv.setLayoutManager(new LinearLayoutManager(getContext()));
        this.outlets.accountRv.setAdapter(adapter);
        return context;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the action bar that onResume hid for the modal case.
        if (this.isModal && getCCActivity() != null ) {
            getCCActivity().getSupportActionBar().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("LoginListFragment", getContext());
        if (this.isModal && getCCActivity() != null ) {
            getCCActivity().getSupportActionBar().hide();
        }
    }

    public void showActivity() {
        outlets.loginProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the status line and hides the first toolbar menu item, which is the "Not host?" entry
     * when one was added.
     */
    public void showInfo(String text) {
        outlets.loginStatus.setVisibility(View.VISIBLE);
        outlets.loginStatus.setText(text);
        outlets.toolbar.getMenu().getItem(0).setVisible(false);
    }

    /**
     * Leaves for the provider list, the same step the "Not host?" confirmation takes.
     */
    public void showProviders() {
        navigate(R.id.action_loginListFragment_to_providerListFragment);
    }
}
