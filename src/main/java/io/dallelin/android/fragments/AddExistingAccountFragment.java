/*
 * Lists the email-shaped accounts on the device so the user can pick one to sign in with, or sends
 * the user on to the provider list. checkForExistingAccounts asks for the contacts permission and
 * gathers accounts on a background thread into the shared accounts field. It then posts
 * didFetchAccounts to the main thread, which either binds the list adapter or navigates away.
 * Tapping a row shows the loading overlay, looks up the email's service asynchronously and hands
 * the result to handleUsername. The outlets binding is set in onCreateView, and every later method
 * that touches views relies on it.
 */
package io.dallelin.android.fragments;

import static shared.CCLocalizationManager.STR;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import async.Executor;
import async.ParallelExecutor;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCorePermissionsManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentAddExistingAccountsBinding;
import io.dallelin.android.databinding.ViewExistingAccountBinding;
import io.dallelin.android.views.CCExistingAccountView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import managers.CanaryCoreAccountsManager;

import objects.CCNullSafety;

import shared.CCAnalyticsManager;

public class AddExistingAccountFragment extends CCAddAccountFragment {
    private FragmentAddExistingAccountsBinding outlets;

    /**
     * Builds a new CCExistingAccountView for every position and ignores convertView, so row views
     * are not recycled.
     */
    private class ExistingAccountAdapter extends ArrayAdapter {
        private ArrayList<Account> accounts;

        public ExistingAccountAdapter(@NonNull Context context, int resource, @NonNull List objects) {
            super(context, resource, objects);
            // The cast requires an ArrayList; didFetchAccounts passes the fragment's ArrayList, so
            // any other List type would throw ClassCastException here.
            accounts = (ArrayList) objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // When the list has entries, index 0 holds the null placeholder, so the first row is
            // updated with a null account.
            Account existingAccount = CCNullSafety.getList(accounts, position);
            CCExistingAccountView existingAccountView = new CCExistingAccountView(getContext());
            existingAccountView.update(existingAccount);

            ViewExistingAccountBinding viewBinding = ViewExistingAccountBinding.bind(existingAccountView.rootView);
            viewBinding.account.setOnClickListener(view -> {
                Account account = accounts.get(position);
                // A null entry is the placeholder row added at index 0; tapping it goes to the
                // provider list instead of starting a sign-in.
                if(account == null) {
                    NavController nav = Navigation.findNavController(getActivity(), R.id.nav_host_login);
                    nav.navigate(R.id.action_addExistingAccountFragment_to_providerListFragment);
                    return;
                }
                showLoadingOverlay();
                String name = account.name;
                // The lookup finishes asynchronously, so the overlay stays up until handleUsername
                // receives the email and its resolved provider.
                CanaryCoreAccountsManager.kAccounts().asyncServiceForEmail(name, provider -> {
                    handleUsername(name, provider);
                });
            });
            return existingAccountView.rootView;
        }
    }

    /// MARK - loading accounts

    private ArrayList<Account> accounts;

    /**
     * Refreshes the accounts field and always ends in didFetchAccounts on the main thread, whether
     * permission is granted or denied.
     */
    public void checkForExistingAccounts() {
        // Reading device accounts depends on this permission; if it is denied, the list is left
        // empty and didFetchAccounts redirects to the provider list.
        CanaryCorePermissionsManager.kPermissions().requestPermission(Manifest.permission.READ_CONTACTS, accessGranted -> {
            if (accessGranted) {
                // The AccountManager scan runs off the main thread, and only the finished list is
                // handed back.
                ParallelExecutor.kAsync().executeAsync(() -> {
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    Account[] systemAccounts = AccountManager.get(CanaryCoreContextManager.kApplicationContext()).getAccounts();
                    ArrayList<Account> accounts = new ArrayList<>();
                    HashSet<String> emails = new HashSet<>();
                    for (Account account : systemAccounts) {
                        if (emailPattern.matcher(account.name).matches()) {
                            if (!emails.contains(account.name)) {
                                accounts.add(account);
                                emails.add(account.name);
                            }
                        }
                    }
                    // The null placeholder goes in only when at least one email was found, so
                    // three emails become four rows, while an empty result stays empty and
                    // triggers the redirect.
                    if (accounts.size() > 0) {
                        accounts.add(0, null);
                    }
                    // Assigned on the background thread, then read on the main thread by the
                    // posted didFetchAccounts.
                    this.accounts = accounts;
                    Executor.executeOnMainThread(this::didFetchAccounts);
                });
            } else {
                this.accounts = new ArrayList<Account>();
                Executor.executeOnMainThread(this::didFetchAccounts);
            }
        });
    }

    /**
     * A non-empty list means at least one real email plus the placeholder; an empty list skips
     * this screen entirely.
     */
    public void didFetchAccounts() {
        if (accounts.size() > 0) {
            updateExistingAccountsVisibility(View.VISIBLE);
            // The adapter is created with the current activity from the panes manager, not with
            // this fragment's context.
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                ExistingAccountAdapter adapter = new ExistingAccountAdapter(activity, R.layout.view_existing_account, accounts);
                outlets.existingAccounts.setAdapter(adapter);
            });
        } else {
            // This navigates by destination id, unlike the row placeholder, which uses the action
            // id.
            navigate(R.id.providerListFragment);
        }
    }

    /// View Lifecycle

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentAddExistingAccountsBinding.inflate(inflater, container, false);
        ConstraintLayout layout = outlets.getRoot();

        // Adds a Restore item that always shows in the toolbar; the listener below ignores which
        // item was tapped and always opens the QR scanner.
        outlets.toolbar.getMenu().add(STR(R.string.Restore)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        outlets.toolbar.setOnMenuItemClickListener(item -> {
            navigate(R.id.CCQRCodeScanner);
            return true;
        });

        // The list container is made visible right away, before the asynchronous fetch has
        // finished.
        checkForExistingAccounts();
        updateExistingAccountsVisibility(View.VISIBLE);
        return layout;
    }
    @Override
    public void hideLoadingOverlay() {
        // Hides the overlay at once, without the fade used when showing it.
        outlets.progressBarHolder.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showLoadingOverlay() {
        // Fades the overlay from fully transparent to opaque over 200 ms.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        outlets.progressBarHolder.setAnimation(animation);
        outlets.progressBarHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("AddExistingAccountFragment", getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the toolbar listener when the view is torn down, so the lambda no longer holds
        // this fragment.
        outlets.toolbar.setOnMenuItemClickListener(null);
    }

    /// ACTIONS
    public void updateExistingAccountsVisibility(int visibility) {
        // The 300 ms fade applies only to existing_accounts_parent; beginDelayedTransition
        // animates the visibility change made on the next line.
        Fade inTransition = new Fade();
        inTransition.setDuration(300);
        inTransition.addTarget(R.id.existing_accounts_parent);

        TransitionManager.beginDelayedTransition(outlets.existingAccountsParent, inTransition);
        outlets.existingAccountsParent.setVisibility(visibility);
    }

    /**
     * Returns this screen's navigation action to the provider list.
     */
    @Override
    public int providerAction() {
        return R.id.action_addExistingAccountFragment_to_providerListFragment;
    }
}
