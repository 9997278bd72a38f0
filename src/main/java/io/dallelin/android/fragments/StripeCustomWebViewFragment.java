/*
 * Shows a checkout page for the paid tier inside a WebView and leaves the screen when the page
 * navigates to the app's return page. The page address comes from the constructor, or from the
 * "url" argument when the fragment was created with arguments. Having arguments also switches to a
 * mode that hides the fragment's own toolbar and adds a Contact Us item to the host's menu
 * instead. After each page finishes, and after the toolbar is set up, a delayed script hides the
 * cancel link. Leaving through back asks the purchase manager to reconcile the purchase with the
 * server.
 */
package io.dallelin.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

import async.DelayedExecutor;
import async.Executor;

import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentCustomWebviewBinding;

import java.util.concurrent.TimeUnit;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class StripeCustomWebViewFragment extends CCFragment {

    // ------------------------------------------------------------------------|
    // MARK: - Vars -
    // ------------------------------------------------------------------------|

    private FragmentCustomWebviewBinding outlets;

    /**
     * Page to load in onViewCreated. The constructor sets it, and the "url" argument replaces it
     * when arguments exist.
     */
    private String url;

    /**
     * True when the fragment was created with an arguments bundle. It chooses between the
     * hidden-toolbar-plus-menu-item mode and the fragment's own toolbar.
     */
    private boolean isPrefActivity;

    /**
     * Set true when the toolbar's back arrow is tapped, just before the activity's back press
     * runs.
     */
    private boolean shouldClose;

    // ------------------------------------------------------------------------|
    // MARK: - Lifecycle -
    // ------------------------------------------------------------------------|

    public StripeCustomWebViewFragment() {}

    public StripeCustomWebViewFragment(String url) {
        this.url = url;
    }

    @Override
    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Canary_Pro);
    }

    @Override
    public boolean onBackPressed() {
        // Starts the server purchase call and returns at once. Only when its completion runs,
        // whatever its result, is the receipt rechecked and the purchasing flag cleared.
        CCPurchaseManager.kPurchase().serverPurchaseWithCompletion((resp, error, success) -> {
            CCPurchaseManager.kPurchase().checkReceipt();
            CCPurchaseManager.kPurchase().setIsPurchasing(false);
        });

        return false;
    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu) {
        if (isPrefActivity) {
            // Only in argument mode, where the fragment's own toolbar is hidden, does the help
            // entry go into the host's menu. The value 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM.
            menu.add(0, R.id.action_help, 0, "Contact Us")
                    .setIcon(R.drawable.outline_chat_24)
                    .setShowAsAction(1);
            MenuItem help = menu.findItem(R.id.action_help);
            help.setOnMenuItemClickListener(item -> {
                CCAnalyticsManager.kAnalytics().showMessenger();
                // Returning false leaves the click unconsumed after the messenger is opened.
                return false;
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentCustomWebviewBinding.inflate(inflater, container, false);
        ConstraintLayout fragment = outlets.getRoot();
        CanaryCorePanesManager.kPanes().withCurrentActivity(ctx -> {
            ctx.invalidateOptionsMenu();
        });
        // This must run before validateToolbar and before onViewCreated reads url, since both
        // depend on the mode and address set here.
        isPrefActivity = getArguments() != null;
        if(isPrefActivity) {
            url = getArguments().getString("url");
        }
        validateToolbar();
        return fragment;
    }

    @Override
    public void onPause() {
        if(isPrefActivity) {
            getActivity().invalidateOptionsMenu();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), getContext());
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // JavaScript is turned on for the hosted checkout page.
        outlets.webview.getSettings().setJavaScriptEnabled(true);
        outlets.webview.loadUrl(url);
        outlets.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page load schedules the cancel-link hiding again.
                refreshActionItem();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Any URL containing the return page's address, whichever op it carries, ends the
                // flow with a back press on the current activity.
                if (request.getUrl().toString().contains("https://mailapp.example/open.html?op=purchase-success")
                        || request.getUrl().toString().contains("https://mailapp.example/open.html?op=purchase-cancel")
                        || request.getUrl().toString().contains("https://mailapp.example/open.html")
                        ) {
                    CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                } else {
                    // Every other link loads in this same WebView. Returning true below stops the
                    // WebView's own handling of the request.
                    view.loadUrl(request.getUrl().toString());
                }
                return true;
            }
        });
    }

    // ------------------------------------------------------------------------|
    // MARK: - Async -
    // ------------------------------------------------------------------------|

    public void refreshActionItem() {
        // Hide the cancel link on the checkout page once it has rendered
        DelayedExecutor.getInstance().executeDelayed(() -> Executor.executeOnMainThread(() -> {
            // Runs 500 ms later on the main thread, where WebView calls must happen. Passing a
            // null callback discards the script's result.
            outlets.webview.evaluateJavascript("javascript:document.querySelector('a[href=\"https://mailapp.example/open.html?op=purchase-cancel\"]').hidden = true;", null);
        }), 500L, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------------|
    // MARK: - UI -
    // ------------------------------------------------------------------------|

    public void validateToolbar() {
        // In argument mode the toolbar is hidden entirely and none of the setup below runs.
        if (isPrefActivity) {
            outlets.toolbar.setVisibility(View.GONE);
        } else {
            outlets.toolbar.setVisibility(View.VISIBLE);

            outlets.toolbar.setNavigationIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), R.drawable.ic_arrow_back_white_24dp));
            outlets.toolbar.setNavigationOnClickListener((ctx) -> {
                // Marks an explicit close before handing off to the activity's back handling.
                shouldClose = true;
                getActivity().onBackPressed();
            });

            outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Canary_Pro));

            // Schedules the cancel-link script during view creation, before the page has finished
            // loading. onPageFinished schedules it again for each load.
            refreshActionItem();

            outlets.toolbar.setOnMenuItemClickListener((item) -> {
                if (item.getItemId() == R.id.action_help) {
                    CCAnalyticsManager.kAnalytics().showMessenger();
                    return true;
                }
                return false;
            });

            // Hides the toolbar menu's second and third items by position. This relies on the menu
            // having at least three items, or getItem throws.
            outlets.toolbar.getMenu().getItem(1).setVisible(false);
            outlets.toolbar.getMenu().getItem(2).setVisible(false);
        }
    }

}
