/*
 * Shows a fixed help page in an embedded WebView, with back and forward navigation either as
 * options-menu items (when the fragment has arguments) or through its own toolbar (when it has
 * none). Hardware back presses step back through the WebView history until it is empty, or until
 * the close button has set shouldClose. Finished page loads and each navigation step call
 * refreshActionItem, which enables or disables the back and forward items from the WebView
 * history. mailto links are handed to the core context manager instead of being loaded in the
 * page.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentCustomWebviewBinding;
import io.dallelin.android.objects.CCActivity;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class CCCustomWebviewFragment extends CCFragment {

    /**
     * View binding created in onCreateView; every method below reads the WebView and toolbar
     * through it, so they depend on the view having been created.
     */
    private FragmentCustomWebviewBinding outlets;

    /**
     * Menu whose back and forward items refreshActionItem updates; set from the host's options
     * menu in pref mode or from the toolbar's own menu otherwise, and null until one of those
     * runs.
     */
    private Menu menu;

    /**
     * Set only by the toolbar close button, so that the back press it triggers closes the fragment
     * instead of stepping back in the WebView history.
     */
    private boolean shouldClose;

    /**
     * True when the fragment was created with arguments; decides whether navigation lives in the
     * host's options menu (toolbar hidden) or in this fragment's own toolbar.
     */
    private boolean isPrefActivity;

    @Override
    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Help);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press after going one page back; returning false lets
        // the host handle it, which happens when shouldClose is set or there is no history.
        if(!shouldClose && this.outlets.webview.canGoBack()) {
            this.outlets.webview.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu) {
        // Items are added only in pref mode, since otherwise the fragment's own toolbar handles
        // navigation. Both listeners return false even after navigating, so the click is not
        // reported as consumed.
        if(this.isPrefActivity) {
            MenuItem back = menu.add(Menu.NONE, R.id.action_back, Menu.NONE, CCLocalizationManager.STR(R.string.Back));
            back.setIcon(R.drawable.outline_arrow_back_ios_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem forward = menu.add(Menu.NONE, R.id.action_forward, Menu.NONE, CCLocalizationManager.STR(R.string.Forward));
            forward.setIcon(R.drawable.outline_arrow_forward_ios_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            menu.findItem(R.id.action_back).setOnMenuItemClickListener(item -> {
                if(this.outlets.webview.canGoBack()) {
                    this.outlets.webview.goBack();
                    this.refreshActionItem();
                }
                return false;
            });
            menu.findItem(R.id.action_forward).setOnMenuItemClickListener(item -> {
                if(this.outlets.webview.canGoForward()) {
                    this.outlets.webview.goForward();
                    this.refreshActionItem();
                }
                return false;
            });

            // Kept so later page loads can enable or disable these two items.
            this.menu = menu;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.outlets = FragmentCustomWebviewBinding.inflate(inflater, container, false);
        View view = this.outlets.getRoot();

        // Asks the current activity to rebuild its options menu so onCreateFragmentOptionsMenu
        // gets a chance to add this fragment's items.
        CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::invalidateOptionsMenu);

        // Must be set before validateToolbar, which branches on it.
        this.isPrefActivity = (this.getArguments() != null);

        this.validateToolbar();

        return view;
    }

    @Override
    public void onPause() {
        // Requests a rebuild of the host's options menu, which this fragment filled with its own
        // items in pref mode.
        if(this.isPrefActivity)
            this.getActivity().invalidateOptionsMenu();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("CCCustomWebviewFragment", this.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // JavaScript, content access and DOM storage are switched on for the help site.
        WebSettings settings = outlets.webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);

        // A plain client is set before the first load so the URL opens inside the WebView; it is
        // then replaced by the client that refreshes the menu and intercepts mailto links.
        outlets.webview.setWebViewClient(new WebViewClient());
        outlets.webview.loadUrl("https://mailclient.example/help/category/android/");

        outlets.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished load, including back and forward steps, updates the enabled state
                // of the navigation items.
                CCCustomWebviewFragment.this.refreshActionItem();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // mailto links go to the core context manager, and returning true stops the
                // WebView from loading them; every other URL loads in place.
                if ("mailto".equals(request.getUrl().getScheme())) {
                    CanaryCoreContextManager.kContext().openUri(request.getUrl());
                    return true;
                }
                return false;
            }
        });
    }

    public void refreshActionItem() {
        // Does nothing until a menu is known, or when either item is absent from it, so it is
        // harmless to call from onPageFinished in either mode.
        if(this.menu != null) {
            MenuItem backItem = this.menu.findItem(R.id.action_back);
            MenuItem forwardItem = this.menu.findItem(R.id.action_forward);

            if(backItem != null && forwardItem != null) {
                backItem.setEnabled(this.outlets.webview.canGoBack());
                forwardItem.setEnabled(this.outlets.webview.canGoForward());
            }
        }
    }

    public void validateToolbar() {
        // In pref mode the host's menu carries navigation, so the toolbar is hidden.
        if(this.isPrefActivity) {
            this.outlets.toolbar.setVisibility(View.GONE);
        } else {
            this.outlets.toolbar.setVisibility(View.VISIBLE);
            this.outlets.toolbar.setNavigationIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(this.getContext(), R.drawable.ic_close_white_24dp));
            this.outlets.toolbar.setNavigationOnClickListener(v -> {
                // Marks the back press that follows as a close, so onBackPressed returns false
                // instead of going back in history.
                this.shouldClose = true;
                this.getActivity().onBackPressed();
            });
            this.outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Help));

            this.menu = outlets.toolbar.getMenu();
            this.refreshActionItem();

            // Returns true only when a navigation step was actually taken; otherwise the click is
            // left unhandled.
            this.outlets.toolbar.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if(id == R.id.action_back) {
                    if(this.outlets.webview.canGoBack()) {
                        this.outlets.webview.goBack();
                        this.refreshActionItem();
                        return true;
                    }
                } else if(id == R.id.action_forward) {
                    if(this.outlets.webview.canGoForward()) {
                        this.outlets.webview.goForward();
                        this.refreshActionItem();
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
