/*
 * Hosts the login navigation flow and registers itself with the panes manager after closing the
 * root activity. On creation it stores the account being reconnected for the onboarding login
 * object, and it ends that reconnect in onDestroy only when the activity is actually finishing.
 * Intent extras choose where the login graph starts: a TYPE bundle starts at the login list, a
 * non-first account starts at the provider list, and otherwise the graph's default start is kept.
 * Back presses are ignored on the personalize, syncing and copilot startup screens, and backing
 * out of the last screen opens the home screen and exits the process.
 */
package io.dallelin.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavInflater;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ActivityLoginBinding;
import io.dallelin.android.fragments.CopilotStartupFragment;
import io.dallelin.android.fragments.PersonalizeFragment;
import io.dallelin.android.fragments.SyncingFragment;
import io.dallelin.android.objects.CCActivity;

import java.util.List;

import managers.CanaryCoreOnboardingManager;

import objects.CCGraphMigration;

/**
 * Login activity.
 */
public class LoginActivity extends CCActivity {

    /**
     * Activity binding
     */
    ActivityLoginBinding activityLoginBinding;
    /**
     * Account returned by the graph migration for the current login object, handed back to
     * reconnectEnded when the activity finishes.
     */
    String reconnectAccount;
    /**
     * Read from the isFirstAccount extra and defaults to true when the extra is absent.
     */
    boolean isFirstAccount;

    @Override
    public int getRootViewId() {
        return R.id.nav_host_login;
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Threshold on the fragment count: 1 for the activity's own fragments, 0 for the nav
        // host's children, so a count equal to the threshold means no screen beyond the base is
        // showing.
        int level = 1;
        // When the only top-level fragment is the nav host, its child fragments are the actual
        // screens, so those are checked instead.
        if (fragments.size() == 1 && fragments.get(0) instanceof NavHostFragment) {
            fragments = fragments.get(0).getChildFragmentManager().getFragments();
            level = 0;
        }
        if (fragments.size() > level) {
            Fragment fragment = fragments.get(fragments.size()-1);
            // Back does nothing on these three screens, so the user cannot leave them with the
            // back button.
            if (!(fragment instanceof PersonalizeFragment)
                    && !(fragment instanceof SyncingFragment)
                    && !(fragment instanceof CopilotStartupFragment)) {
                super.onBackPressed();
            }
        } else if (fragments.size() == level) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            System.exit(0);
            finish();
        } else {
            // Reached only when the count is below the threshold, for example an empty fragment
            // list while level is 1.
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root activity is closed before this one registers itself as the login activity.
        CanaryCorePanesManager.kPanes().finishRootActivity();
        this.activityLoginBinding = ActivityLoginBinding.inflate(getLayoutInflater());
      
        setContentView(this.activityLoginBinding.getRoot());
        CanaryCorePanesManager.kPanes().setLoginActivity(this);

        // Stored so that onDestroy ends this same reconnect; onNewIntent replaces it with a fresh
        // value.
        this.reconnectAccount = CCGraphMigration.reconnectAccount(CanaryCoreOnboardingManager.kOnboard().loginObject);

        isFirstAccount = getIntent().getBooleanExtra("isFirstAccount", true);

        // Only the presence of the TYPE bundle matters here; its contents are not read.
        if (getIntent().getBundleExtra("TYPE") != null) {
            // Changing the start destination takes a freshly inflated graph set on the controller;
            // the two branches differ only in the destination they pick.
            NavController navController = Navigation.findNavController(this, R.id.nav_host_login);
            NavInflater navInflater = navController.getNavInflater();
            NavGraph navGraph = navInflater.inflate(R.navigation.login_nav_graph);

            // update the start destination
            navGraph.setStartDestination(R.id.loginListFragment);

            // call setGraph with your modified graph
            navController.setGraph(navGraph);
        } else if (!isFirstAccount) {
            // An added account skips the login list and starts at the provider list, while a first
            // account keeps the graph's default start.
            NavController navController = Navigation.findNavController(this, R.id.nav_host_login);
            NavInflater navInflater = navController.getNavInflater();
            NavGraph navGraph = navInflater.inflate(R.navigation.login_nav_graph);

            // update the start destination
            navGraph.setStartDestination(R.id.providerListFragment);

            // call setGraph with your modified graph
            navController.setGraph(navGraph);
        }
    }
  
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is recreated for a configuration change, so the
        // reconnect ends only when the activity is really closing.
        if (this.isFinishing()) {
            CCGraphMigration.reconnectEnded(this.reconnectAccount);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance closes the root activity again and refreshes the reconnect account,
        // but it does not rebuild the navigation graph.
        CanaryCorePanesManager.kPanes().finishRootActivity();

        this.reconnectAccount = CCGraphMigration.reconnectAccount(CanaryCoreOnboardingManager.kOnboard().loginObject);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

}
