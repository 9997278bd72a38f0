/*
 * Shows a page where the user buys either a yearly subscription or a lifetime plan for the account
 * shown at the top. onCreateView inflates the binding, takes the lifetime-only flag from the
 * arguments if any were given, and sets up the toolbar, the option rows and the account details.
 * It then registers an observer that refreshes the account row when a purchase-account update is
 * posted, and wires the confirm button. On confirm, the current flag and radio state decide which
 * purchase call runs, and the page navigates back. fragmentTitle reads the binding, so it depends
 * on onCreateView having run first.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import async.Executor;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.internal.ViewUtils;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.databinding.FragmentPurchasePlanBinding;

import java.util.Observer;

import managers.CanaryCoreContactManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreThemeManager;

import objects.CCContact;

import shared.CCPurchaseManager;

public class PurchasePlanFragment extends CCFragment {
    /**
     * Assigned in onCreateView; every listener and fragmentTitle dereference it, so they must not
     * run before the view is created.
     */
    FragmentPurchasePlanBinding outlets;
    /**
     * When true, only the lifetime option is offered and confirming always buys lifetime.
     */
    private boolean isLifeTime = false;
    private Observer observer;

    public PurchasePlanFragment() {
    }

    /**
     * A Bundle from getArguments replaces this value in onCreateView; a Bundle without the
     * "isLifeTime" key resets it to false.
     */
    public PurchasePlanFragment(boolean isLifeTime) {
        this.isLifeTime = isLifeTime;
    }

    private void managePurchase() {
        outlets.btnConfirm.setOnClickListener(v -> {
            // Radio state is read at click time; if neither button is checked, the subscription
            // path is taken.
            if (isLifeTime || outlets.lifeTimeRB.isChecked()) {
                CCPurchaseManager.kPurchase().handleAllPlatformLifeTimePurchase();
            } else {
                CCPurchaseManager.kPurchase().handleAllPlatformSubscriptionPurchase();
            }

            // Navigates back right after the purchase call returns, without checking its outcome.
            CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
        });
    }

    private void yearlyClickListener() {
        // Both buttons are set explicitly, so after this call exactly one option is checked.
        outlets.yearlyRB.setChecked(true);
        outlets.lifeTimeRB.setChecked(false);

        outlets.yearlyRB.isChecked();
    }

    private void lifetimeClickListener() {
        outlets.lifeTimeRB.setChecked(true);
        outlets.yearlyRB.setChecked(false);

        outlets.lifeTimeRB.isChecked();
    }

    @Override
    public String fragmentTitle() {
        // Builds the title from a fixed prefix plus "Lifetime" or "Yearly", and also shows it on
        // this page's own toolbar.
        String title = "Canary Pro: " + (isLifeTime ? "Lifetime" : "Yearly");
        outlets.toolbar.setTitle(title);
        // Inside the preferences activity, this page hides its own app bar and collapses the
        // activity's app bar instead.
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            outlets.appBar.setVisibility(View.GONE);
            PreferencesActivity preferencesActivity = (PreferencesActivity) CanaryCorePanesManager.kPanes().getCurrentActivity();
            AppBarLayout appBarLayout = preferencesActivity.findViewById(R.id.appBar);
            appBarLayout.setExpanded(false);
        }
        return title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentPurchasePlanBinding.inflate(inflater, container, false);

        if (getArguments() != null) {
            isLifeTime = getArguments().getBoolean("isLifeTime");
        }

        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(getContext(), outlets.toolbar);
        outlets.toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());

        // Lifetime-only mode shows the lifetime row on its own, with no radio button, no arrow and
        // no padding; otherwise the lifetime row stays hidden until the yearly row is tapped, and
        // then appears 16dp below it.
        if (isLifeTime) {
            outlets.yearlyBox.setVisibility(View.GONE);
            outlets.lifeTimeBox.setVisibility(View.VISIBLE);
            outlets.lifeTimeRB.setVisibility(View.GONE);
            outlets.lifeTimeArrow.setVisibility(View.GONE);
            outlets.lifeTimeBox.setPadding(0, 0, 0, 0);
        } else {
            outlets.yearlyBox.setVisibility(View.VISIBLE);
            outlets.lifeTimeBox.setVisibility(View.GONE);
            outlets.lifeTimeBox.setPadding(0, (int) ViewUtils.dpToPx(getContext(), 16), 0, 0);
        }

        String username = CCPurchaseManager.kPurchase().username();

        // When no purchase username is known, placeholder addresses are used for the contact
        // lookup and for the mailbox text.
        CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(username != null ? username : "user@mail.example");
        outlets.avatar.updateWithContact(contact, getContext());
        outlets.username.setText(contact.fullName());
        outlets.mailbox.setText(username == null ? "test@mail.example" : username);
        // The first tap turns the yearly row from a single arrow entry into a two-option choice,
        // then selects yearly.
        outlets.yearlyBox.setOnClickListener(v -> {
            outlets.lifeTimeBox.setVisibility(View.VISIBLE);
            outlets.yearlyRB.setVisibility(View.VISIBLE);
            outlets.yearlyArrow.setVisibility(View.GONE);
            yearlyClickListener();
        });
        outlets.yearlyRB.setOnClickListener(v -> yearlyClickListener());
        outlets.lifeTimeBox.setOnClickListener(v -> lifetimeClickListener());
        outlets.lifeTimeRB.setOnClickListener(v -> lifetimeClickListener());
        outlets.account.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().showAccountListForSignIn();
        });
        // Ignores payloads that are not contacts; the mailbox is read before posting, and the view
        // updates run on the main thread.
        observer = (observable, data) -> {
            if (data instanceof CCContact) {
                String currentUsername = ((CCContact) data).mailbox();
                Executor.executeOnMainThread(() -> {
                    outlets.avatar.updateWithContact((CCContact) data, getContext());
                    outlets.mailbox.setText(currentUsername);
                    outlets.username.setText(((CCContact) data).fullName());
                });
            }
        };
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseAccountUpdate, this.observer);
        // Wired last, once the rows and radio buttons are configured; the purchase choice is
        // evaluated only when the button is clicked.
        managePurchase();
        return outlets.getRoot();
    }
}
