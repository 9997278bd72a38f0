/*
 * Builds status items for accounts that need attention, and keeps a filter snackbar in step with
 * the active folder filter. Both status methods scan enabled accounts in order and return an item
 * for the first match, or null when none matches. The offline item covers sessions with invalid
 * credentials that do not reconnect through Graph; the reconnect item covers sessions that do.
 * updateSnackBar reads the filter text on the calling thread, then on the main thread shows,
 * retitles or dismisses a single cached snackbar.
 */
package core.shared;

import async.Executor;

import classes.CCFolderFilter;

import com.google.android.material.snackbar.Snackbar;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import managers.CanaryCoreAccountsManager;

import objects.CCGraphMigration;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCStatusItem;

import shared.CCLocalizationManager;
import shared.impls.CCStatusManagerImplementation;

public class CCStatusManagerAndroid extends CCStatusManagerImplementation {

    /**
     * This field is null whenever no snackbar is shown, and updateSnackBar uses that null to
     * decide whether to create one.
     */
    private Snackbar snackbar;

    @Override
    public CCStatusItem offlineStatusForAccount() {

        for ( CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts() ) {
            // Sessions that reconnect through Graph are excluded here, so an account is not
            // offered both an offline item and a reconnect item.
            if ( session.hasInvalidCredentials
                    && CCGraphMigration.reconnectsWithGraph(session) == false ) {
                CCStatusItem item = new CCStatusItem();
                item.title = CCLocalizationManager.STR(R.string.Account_Offline) + session.sessionName();
                item.indeterminate = true;
                item.cancelTitle = CCLocalizationManager.STR(R.string.Fix);

                // The login pane opens only when the user confirms; a false value does nothing.
                item.actionBlock = confirmed -> {
                    if ( confirmed ) {
                        CanaryCorePanesManager.kPanes().showLoginPaneForSession(session);
                    }
                };
                return item;
            }
        }

        return null;
    }

    @Override
    public void updateSnackBar() {

        String activePredicateString = CCFolderFilter.activePredicateString();

        Executor.executeOnMainThread(() ->{
            // The snackbar is shown only when a filter is active and the current activity is a
            // MailListActivity that allows it. Any other state dismisses it.
            if ( activePredicateString != null
                    && CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof MailListActivity
                    && ((MailListActivity) CanaryCorePanesManager.kPanes().getCurrentActivity()).canShowSnackbar() ) {
                String newTitle = CCLocalizationManager.STR(R.string.Filtered_By) + activePredicateString;

                // Example: when the filter text changes, newTitle changes too, so an existing
                // snackbar just gets setText. The same title twice does nothing.
                if ( snackbar == null
                        || CCNullSafety.nullSafeEquals(newTitle, snackbarTitle) == false ) {
                    CanaryCorePanesManager.kPanes().withMailListFragment(currentFragment -> {
                        if ( snackbar == null ) {
                            snackbar = Snackbar.make(currentFragment.getView(), newTitle, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAnchorView(R.id.bottom_nav_toolbar);
                            snackbar.setAction(CCLocalizationManager.STR(R.string.Done), v -> CCFolderFilter.disableFilters());
                            snackbar.show();
                        } else {
                            snackbar.setText(newTitle);
                        }
                        // snackbarTitle is an inherited field set inside the fragment callback, so
                        // it changes only if withMailListFragment runs that callback.
                        snackbarTitle = newTitle;
                    });
                }
            }
            else {
                if ( snackbar != null ) {
                    // Clearing both fields lets the next active filter create a new snackbar.
                    snackbarTitle = null;
                    snackbar.dismiss();
                    snackbar = null;
                }
            }
        });
    }

    @Override
    public CCStatusItem reconnectStatusForAccount() {

        for ( CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts() ) {
            if ( CCGraphMigration.reconnectsWithGraph(session) ) {
                CCStatusItem item = new CCStatusItem();

                item.title = String.format(CCLocalizationManager.STR(R.string.Graph_Reconnect_Status), session.sessionName());
                item.indeterminate = true;
                item.cancelTitle = CCLocalizationManager.STR(R.string.Reconnect);

                item.actionBlock = confirmed -> {
                    if ( confirmed ) {
                        CanaryCorePanesManager.kPanes().showLoginPaneForSession(session);
                    }
                };
                return item;
            }
        }

        return null;
    }

    @Override
    public void showLoginPaneForSession(CCSession session) {
        CanaryCorePanesManager.kPanes().showLoginPaneForSession(session);
    }

    @Override
    public void openUri(String uri) {
        CanaryCoreContextManager.kContext().openUri(uri);
    }

}
