/*
 * Fills the two name fields from the onboarding's validated session and wires the Advanced and
 * Continue buttons. On Continue, the trimmed entries overwrite the session's names and the session
 * is registered. The next screen then depends on the showAdvance flag and on whether the app may
 * post notifications.
 */
package io.dallelin.android.fragments;

import static shared.CCLocalizationManager.STR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentPersonalizeBinding;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreOnboardingManager;

import objects.CCNullSafety;
import objects.CCSession;

import shared.CCAnalyticsManager;

/**
 * Onboarding step after a sign-in succeeds: the user names the validated account and themselves,
 * and Continue registers the account and goes on to the notification steps.
 */
public class PersonalizeFragment extends CCFragment {

    /**
     * Set when the advanced options were opened; their notification choice then stands and the
     * notification steps are skipped.
     */
    public static boolean showAdvance = false;

    FragmentPersonalizeBinding outlets;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentPersonalizeBinding.inflate(inflater, container, false);
        // validatedSession may be null; the fields then start empty and Continue does nothing.
        CCSession session = CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession;

        outlets.description.setHint(STR(R.string.Description));
        outlets.yourName.setHint(STR(R.string.Your_Name));
        if (session != null) {
            outlets.description.setText(session.displayName);
            outlets.yourName.setText(session.yourName);
        }

        outlets.btnAdvanced.setText(STR(R.string.Advanced));
        outlets.btnAdvanced.setOnClickListener(v -> CanaryCorePanesManager.kPanes().showAdvancePersonalizePane());

        outlets.btnContinue.setText(STR(R.string.Continue));
        outlets.btnContinue.setOnClickListener(v -> didPressContinue());
        return outlets.getRoot();
    }

    /**
     * Reads the session again at press time rather than keeping the one seen in onCreateView.
     */
    private void didPressContinue() {
        CCSession session = CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession;
        if (session == null) {
            return;
        }
        // Disabled before registering, so further taps do not register the same session again.
        outlets.btnContinue.setEnabled(false);

        // Trimming turns a field of only spaces into an empty string, so that field too keeps the
        // session's value.
        String description = String.valueOf(outlets.description.getText()).trim();
        String yourName = String.valueOf(outlets.yourName.getText()).trim();
        // An empty field keeps the account's own default.
        if (!CCNullSafety.nullOrEmpty(description)) session.displayName = description;
        if (!CCNullSafety.nullOrEmpty(yourName)) session.yourName = yourName;

        // Registration happens after the names are set, so it carries the edited names.
        CanaryCoreAccountsManager.kAccounts().registerAccount(session);

        // The flag is cleared as it is used, so a later pass through this screen takes the
        // notification route unless Advanced is opened again.
        if (showAdvance) {
            showAdvance = false;
            CanaryCorePanesManager.kPanes().finishOnboarding();
        } else if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
            navigate(R.id.NotificationRequestFragment);
        } else {
            navigate(R.id.pushNotificationRequestFragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("PersonalizeFragment", getContext());
    }
}
