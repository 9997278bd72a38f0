/*
 * Hosts an OAuth sign-in page in a WebView and catches the provider's redirect. The address comes
 * from the fragment's url argument and goes through openURL, which may first clear cookies and the
 * cache. When a page starts loading at the out-of-band URN or the https callback address, that
 * address is rewritten onto the app's own scheme. If it carries an error parameter, the user is
 * sent back to the login list. Otherwise a loading overlay appears and the rewritten address is
 * opened with a view intent.
 */
package io.dallelin.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.FragmentEmbeddedOAuthBinding;

import shared.CCAnalyticsManager;

public class EmbeddedOAuthFragment extends CCFragment {

    FragmentEmbeddedOAuthBinding outlets;
    FrameLayout frameLayout;

    /**
     * Out-of-band redirect URN; any page address starting with it is treated as the callback.
     */
    public static final String OOB = "urn:ietf:wg:oauth:2.0:oob";

    public String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        outlets = FragmentEmbeddedOAuthBinding.inflate(inflater, container, false);
        View content = outlets.getRoot();

        frameLayout = outlets.progressBarHolder;

        outlets.webview.getSettings().setJavaScriptEnabled(true);
        outlets.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Intercept the OAuth redirect and hand it to the app's callback handler
                if (url.startsWith(OOB) || url.startsWith("https://mailapp.example/callback")) {
                    // Rewrites both callback forms onto the app's custom scheme, so the view
                    // intent carries that scheme rather than https.
                    String interceptUrl = url.replace(OOB, "mailapp://mailapp.example/callback");
                    interceptUrl = interceptUrl.replace("https", "mailapp");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(interceptUrl));

                    // Hides the web view so the callback page itself is not shown.
                    view.setVisibility(View.GONE);
                    Uri uri = Uri.parse(interceptUrl);
                    // The provider's error value is passed on to the login list, and no intent is
                    // started.
                    if (uri.getQueryParameterNames().contains("error")) {
                        CanaryCorePanesManager.kPanes().backToLoginListFromEmbeddedView(uri.getQueryParameter("error"));
                    } else {
                        showLoadingOverlay();
                        Executor.executeOnMainThread(() -> {
                            startActivity(intent);
                        });
                    }
                }
            }
        });

        // Requires a url argument; getArguments() must be non-null at this point.
        url = getArguments().getString("url");
        openURL(url);

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("EmbeddedOAuthFragment", getContext());
    }

    public void openURL(String url) {
        // A link using the custom auth scheme is turned into an https address before loading.
        if (url != null && url.startsWith("canary-auth")) {
            url = url.replace("canary-auth", "https");
        }

        // prompt=login asks for a fresh sign-in, so stored cookies and the web cache are cleared
        // first to drop any existing session.
        if ((url != null) && (url.contains("prompt=login"))) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            outlets.webview.clearCache(true);
        }

        this.url = url;

        if (this.url != null) {
            outlets.webview.loadUrl(this.url);
        }
    }

    /**
     * Fades the progress holder in from transparent to opaque over 200 ms.
     */
    public void showLoadingOverlay() {
        Animation fadeAnimation = new AlphaAnimation(0, 1);
        fadeAnimation.setDuration(200);
        frameLayout.setAnimation(fadeAnimation);
        frameLayout.setVisibility(View.VISIBLE);
    }

}
