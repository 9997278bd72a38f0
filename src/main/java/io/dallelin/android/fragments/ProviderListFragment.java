/*
 * Lets the user add an email account by typing an address or tapping a provider tile. A typed
 * address gets a basic format check and a duplicate check, then a provider lookup passes the
 * result to handleUsername. Gmail and Office 365 tiles start OAuth2 or MSAL sign-in, and their
 * results are sent back to the main thread. A new session is stored on the shared onboarding login
 * object by personalizeValidatedSession. Personalization is shown only while the fragment is
 * resumed, so a session that arrives while paused waits for the next onResume. Other tiles may
 * apply a matching enterprise config and then open the login pane for their type.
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
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.ProviderListAdapter;
import io.dallelin.android.databinding.FragmentProviderListBinding;
import io.dallelin.android.listeners.CCItemClickSupport;
import io.dallelin.android.models.ProviderListViewModel;

import java.util.UUID;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreOnboardingManager;

import objects.CCEnterpriseConfig;
import objects.CCMicrosoftGraph;
import objects.CCProvider;
import objects.CCSession;
import objects.enumerations.LoginType;

import shared.CCAnalyticsManager;
import shared.CCConnectivity;
import shared.CCLocalizationManager;

public class ProviderListFragment extends CCAddAccountFragment {
    ProviderListAdapter adapter;
    /**
     * Set in onResume and cleared in onPause. It gates showPersonalizeIfNeeded.
     */
    public boolean isFragmentResumed;
    /**
     * Set when a new session arrives and cleared once personalization is shown, so it is shown
     * only once per session.
     */
    public boolean needsPersonalize;
    RecyclerView recyclerView;
    FragmentProviderListBinding outlets;

    private void handleAddAccount() {
        CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(this);

        String accountUsername = (this.outlets.accountText.getText() != null)
                ? this.outlets.accountText.getText().toString().trim()
                : "";

        if ((accountUsername.length() > 0)
                && accountUsername.contains("@")
                && accountUsername.contains(".")) {

            // An address already added as an account only shows a popup and starts no login.
            if (CanaryCoreAccountsManager.kAccounts().isAccountPresent(accountUsername))
                CanaryCoreAccountsManager.kAccounts().showPopupForAccountAlreadyExists(accountUsername);

            else {
                // The overlay goes up before the async lookup, and the username is stored on the
                // shared login object so later login steps can read it.
                this.showLoadingOverlay();
                CanaryCoreOnboardingManager.kOnboard().loginObject.username = accountUsername;
                CanaryCoreAccountsManager.kAccounts().asyncServiceForEmail(accountUsername, provider -> {
                    this.handleUsername(accountUsername, provider);
                });
            }

        }

        else this.outlets.accountText.setError("Please enter a valid email address");

    }

    @Override
    public void hideLoadingOverlay() {
        // The fade-in animation is cleared first, and INVISIBLE keeps the holder's layout space.
        this.outlets.progressBarHolder.clearAnimation();
        this.outlets.progressBarHolder.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        this.outlets = FragmentProviderListBinding.inflate(inflater, container, false);
        View root = outlets.getRoot();
        
        // The Restore action, which opens the QR code scanner, is added only when no accounts
        // exist yet.
        if (CanaryCoreAccountsManager.kAccounts().allAccounts.size() == 0) {
            this.outlets.toolbar.getMenu()
                    .add(CCLocalizationManager.STR(R.string.Restore))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            this.outlets.toolbar.setOnMenuItemClickListener(item -> {
                this.navigate(R.id.CCQRCodeScanner);
                return true;
            });
        }
        this.outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        this.outlets.toolbar.setNavigationOnClickListener(view -> {
            this.getActivity().onBackPressed();
        });
        
        Spannable spanColor = new SpannableString(CCLocalizationManager.STR(R.string.Add));
        // Only the "Add" text gets the textColor span. The appended "Account" line takes the
        // view's default style.
        spanColor.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.textColor)), 0 /*start*/, spanColor.length(), 0);
        this.outlets.WelcomeText.setText(spanColor);
        this.outlets.WelcomeText.append(" \n" + CCLocalizationManager.STR(R.string.Account));

        // The login object is reset on each view creation. A String ctx then pre-fills the
        // username, and other ctx types are ignored.
        CanaryCoreOnboardingManager.kOnboard().resetLoginObject();
        if (ctx != null){
            if (ctx instanceof String)
                CanaryCoreOnboardingManager.kOnboard().loginObject.username = (String) ctx;
        }

        this.recyclerView = this.outlets.providersList;

        // Provider tiles wrap into centered rows.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(root.getContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        flexboxLayoutManager.setAlignItems(AlignItems.CENTER);

        this.recyclerView.setLayoutManager(flexboxLayoutManager);

        // The click handler uses this same view model instance, so click positions match the
        // adapter's list.
        ProviderListViewModel providerListViewModel = new ProviderListViewModel();

        this.adapter = new ProviderListAdapter(providerListViewModel.getProviderList());

        this.recyclerView.setAdapter(this.adapter);

        this.outlets.addAccount.setOnClickListener(view -> handleAddAccount());

        this.outlets.accountText.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The keyboard's Go action does the same as the add button. Other editor actions are left
        // unhandled.
        this.outlets.accountText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                this.handleAddAccount();
                return true;
            }
            return false;
        });

        CCItemClickSupport.addTo(this.recyclerView).setOnItemClickListener(
                (recycler, position, view1) -> {
                    CCProvider selectedProvider = (CCProvider) providerListViewModel.getProviderList().get(position);

                    if (selectedProvider.getProviderType() == LoginType.LOGIN_GMAIL) {
                        showLoadingOverlay();
                        // A random UUID gives each Gmail attempt its own keychain item name.
                        // Success goes to personalizeValidatedSession and failure only hides the
                        // overlay, both on the main thread.
                        String keychainName = UUID.randomUUID().toString();
                        String usernameHint = CanaryCoreOnboardingManager.kOnboard().loginObject.username;
                            
                        CCConnectivity.kConnectivity().initiateOAuth2ForKeychainItemName(
                                keychainName,
                                false,
                                ccSession ->
                                        Executor.executeOnMainThread(
                                                () -> this.personalizeValidatedSession(ccSession)
                                        ),
                                ccError ->
                                        Executor.executeOnMainThread(
                                                this::hideLoadingOverlay
                                        ),
                                usernameHint);
                        // The OAuth paths return early so the generic login pane below is not
                        // opened.
                        return;
                    }
                    else if (selectedProvider.getProviderType() == LoginType.LOGIN_OFFICE365) {
                        showLoadingOverlay();
                        // Unlike Gmail, the Office 365 keychain name is derived from the current
                        // login object.
                        String keychainName = CCMicrosoftGraph.keychainItemForOffice365SignIn(CanaryCoreOnboardingManager.kOnboard().loginObject);
                        String usernameHint = CanaryCoreOnboardingManager.kOnboard().loginObject.username;
                        CCConnectivity.kConnectivity().initiateMSALForKeychainItemName(
                                keychainName,
                                usernameHint,
                                false,
                                ccSession ->
                                        Executor.executeOnMainThread(
                                                () -> this.personalizeValidatedSession(ccSession)
                                        ),
                                ccError ->
                                        Executor.executeOnMainThread(
                                                this::hideLoadingOverlay
                                        ),
                                CanaryCorePanesManager.kPanes().getCurrentActivity());
                        return;
                    }
                    
                    else if (position < providerListViewModel.getConfigList().size()) {
                        CCEnterpriseConfig config = (CCEnterpriseConfig) providerListViewModel.getConfigList().get(position);

                        if (selectedProvider.getProviderType() == config.providerType())
                            CanaryCoreOnboardingManager.kOnboard().resetLoginObjectWithConfig(config);
                    }
                        
                    CanaryCorePanesManager.kPanes().showLoginPaneForType(selectedProvider.getProviderType());
                }
        );
        
        return root;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // With this false, a session that arrives while paused is held until onResume.
        this.isFragmentResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        CCAnalyticsManager.kAnalytics().trackScreen("ProviderListFragment", this.getContext());

        // The flag must be set before showPersonalizeIfNeeded, or that check would return early.
        this.isFragmentResumed = true;
        this.showPersonalizeIfNeeded();

        // ctx re-fills the username only while no session has been validated, so a completed
        // sign-in is not overwritten.
        if (CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession == null) {
            if (ctx != null){
                if (ctx instanceof String)
                    CanaryCoreOnboardingManager.kOnboard().loginObject.username = (String) ctx;
            }
        }
    }

    public void personalizeValidatedSession(CCSession session) {
        // A session for an account that is already present hides the overlay and shows the popup.
        // Otherwise the overlay stays up while personalization opens.
        if (CanaryCoreAccountsManager.kAccounts().isAccountPresent(session.username())) {
            this.hideLoadingOverlay();
            CanaryCoreAccountsManager.kAccounts().showPopupForAccountAlreadyExists(session.username());
        }
        else {
            this.needsPersonalize = true;
            CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession = session;

            this.showPersonalizeIfNeeded();
        }
    }
    
    @Override
    public void showLoadingOverlay() {
        // Fades the progress holder in over 200 ms.
        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(200);
        this.outlets.progressBarHolder.setAnimation(inAnimation);
        this.outlets.progressBarHolder.setVisibility(View.VISIBLE);
    }
    
    public void showPersonalizeIfNeeded() {
        if (!isFragmentResumed || !needsPersonalize) return;
        // The flag is cleared before showing, so a second call does nothing until a new session
        // sets it again.
        needsPersonalize = false;
        CanaryCorePanesManager.kPanes().showPersonalize();
    }

}
