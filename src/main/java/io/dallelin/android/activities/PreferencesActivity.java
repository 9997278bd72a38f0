/*
 * Hosts the preferences navigation under a toolbar, registers itself with the panes manager and
 * can jump straight to a particular screen based on launch extras. The TO extra picks a template,
 * thread action, PGP import or PGP generate screen, or an account's folder settings. Without TO, a
 * FROM of COMPOSE opens the PGP key screen, filtered by SEARCH when one is given. Back handling
 * first shows the action bar again, then lets the purchase, template list and template edit
 * screens consume the press. The options menu is rebuilt from the current fragment each time,
 * after group 1 is cleared.
 */
package io.dallelin.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ActivityPreferencesBinding;
import io.dallelin.android.fragments.CCFragment;
import io.dallelin.android.fragments.EditTemplateFragment;
import io.dallelin.android.fragments.PGPKeysFragment;
import io.dallelin.android.fragments.PurchaseFragment;
import io.dallelin.android.fragments.TemplateListFragment;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceFragment;

import managers.CanaryCoreThemeManager;

import shared.CCLocalizationManager;

public class PreferencesActivity extends CCActivity {

    ActivityPreferencesBinding outlets;


    /**
     * Removes all items in menu group 1 before the current fragment adds its own.
     */
    public void cleanButtons(Menu menu) {
        menu.removeGroup(1);
    }

    @Override
    public int getRootViewId() {
        return R.id.nav_host_preferences;
    }

    @Override
    public void onBackPressed() {
        // These checks apply to the activity the panes manager reports as current, which need not
        // be this instance.
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            PreferencesActivity preferencesActivity = (PreferencesActivity) CanaryCorePanesManager.kPanes().getCurrentActivity();

            // Shows that activity's action bar again before anything else; usesAppBar returns true
            // in this class.
            if (preferencesActivity.usesAppBar()) {
                if (preferencesActivity.getSupportActionBar() != null) {
                    preferencesActivity.getSupportActionBar().show();
                }   
            }
            
            Fragment fr = CanaryCorePanesManager.kPanes().getTopVisibleFragment();
            if (fr instanceof PurchaseFragment) {
                PurchaseFragment purchaseFragment = (PurchaseFragment) fr;
                // With the details panel open, the fragment handles back itself and the activity
                // does not pop.
                if (purchaseFragment.isSeeDetailsOpen) {
                    purchaseFragment.validateBackPress();
                    return;
                }
            } else if (fr instanceof TemplateListFragment) {
                final TemplateListFragment templateListFragment = (TemplateListFragment) fr;
                // A true result means a selection was cleared, and that counts as the whole back
                // action.
                if (templateListFragment.clearSelection()) {
                    return;
                }
            } else if (fr instanceof EditTemplateFragment) {
                final EditTemplateFragment frag = (EditTemplateFragment) fr;
                // If saveIfNeeded returns true the press is consumed; otherwise a normal back runs
                // here, and the return below prevents a second one.
                if (!frag.saveIfNeeded()) {
                    super.onBackPressed();
                }
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Four of these extras are removed after being read, so reading this intent again finds no
        // TO, FROM, SEARCH or BLOCK_KEY; SESSION stays.
        final String comeFrom = getIntent().getStringExtra("FROM");
        final String search = getIntent().getStringExtra("SEARCH");
        final String toLink = getIntent().getStringExtra("TO");
        final String blockKey = getIntent().getStringExtra("BLOCK_KEY");
        final String sessionID = getIntent().getStringExtra("SESSION");
        getIntent().removeExtra("FROM");
        getIntent().removeExtra("SEARCH");
        getIntent().removeExtra("TO");
        getIntent().removeExtra("BLOCK_KEY");

        this.outlets = ActivityPreferencesBinding.inflate(getLayoutInflater());
        setContentView(this.outlets.getRoot());

        // The support action bar exists only after this call, so the two getSupportActionBar calls
        // below depend on it.
        setSupportActionBar(this.outlets.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        CanaryCorePanesManager.kPanes().setPreferencesActivity(this);

        // TO takes priority: when it is set, FROM and SEARCH are ignored.
        if (toLink != null) {
            switch (toLink) {
                case "TEMPLATE":
                    CanaryCorePanesManager.kPanes().jumpToTemplateFragment();
                    break;
                case "THREAD_ACTION":
                    CanaryCorePanesManager.kPanes().jumpToThreadActionsFragment();
                    break;
                case "PGP_IMPORT_KEYS":
                    // BLOCK_KEY goes to both PGP key screens and is null when the extra was
                    // absent.
                    CanaryCorePanesManager.kPanes().jumpToPGPImportKeyFragment(blockKey);
                    break;
                case "PGP_GENERATE_KEYS":
                    CanaryCorePanesManager.kPanes().jumpToGeneratePGPKey(blockKey);
                    break;
                default:
                    // A TO value other than the four cases and FOLDERS_PREF opens nothing.
                    if (toLink.equals("FOLDERS_PREF")) {
                        // Opens account settings for the SESSION extra, which is null when absent.
                        CanaryCorePanesManager.kPanes().showAccountSettingPane(sessionID);
                    }
                    break;
            }
        } else if (comeFrom != null && comeFrom.equals("COMPOSE")) {
            if (search != null) {
                CanaryCorePanesManager.kPanes().jumpToPGPKeyFragment(search, true);
            } else {
                CanaryCorePanesManager.kPanes().jumpToPGPKeyFragment();
            }
        }

        CanaryCorePanesManager.kPanes().implementSystemBarInsets(findViewById(R.id.nav_host_preferences));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.cleanButtons(menu);

        // A CCFragment from getCurrentFragment fills the menu; otherwise the top navigation
        // fragment is used, and only while it is visible.
        Fragment frag = this.getCurrentFragment();
        if (frag instanceof CCFragment) {
            CCFragment ccFragment = (CCFragment) frag;
            ccFragment.onCreateFragmentOptionsMenu(menu);
        } else {
            frag = this.topNavigationFragment();
            if (frag instanceof TemplateListFragment) {
                // The app bar collapses without animation for the template list, whether or not
                // that fragment is visible.
                this.outlets.appBar.setExpanded(false, false);
            }
            if (frag != null && frag.isVisible() && frag instanceof CCFragment) {
                CCFragment optionsCoordinator = (CCFragment) frag;
                optionsCoordinator.onCreateFragmentOptionsMenu(menu);
            } else if (frag != null && frag.isVisible() && frag instanceof CCPreferenceFragment) {
                CCPreferenceFragment optionsCoordinator = (CCPreferenceFragment) frag;
                optionsCoordinator.updateOptionsMenu(menu);
            } else if (frag != null && frag.isVisible() && frag instanceof PGPKeysFragment) {
                // The keys screen only sets the toolbar title and adds no items.
                this.outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Keys));
            }
        }

        super.onCreateOptionsMenu(menu);
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(this, this.outlets.toolbar);
        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow runs the same custom back handling, and the item is still passed to the
            // superclass afterwards.
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean usesAppBar() {
        return true;
    }
}
