/*
 * Opens a message containing links through ThreadViewPagerFragmentTest's helpers and drives its
 * CCWebView the way the platform would: tap() passes a hand-built request to the installed
 * WebViewClient's shouldOverrideUrlLoading, and longPress() sets the shadow's hit-test result and
 * asks the view to fill a context menu. An https link must be handled by starting an ACTION_VIEW
 * intent for the URL, and a mailto link by a compose pane with the recipient and subject filled
 * in. From the long-press menus, item 2 on a link copies it to the clipboard, and item 1 on an
 * image inserts a row into MediaStore downloads and shows a toast.
 */
package core.webviews;

import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.openThread;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.registerAndSync;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.fragments.ComposeFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import testsupport.MailAccount;

/** Links and images in a message (T13): tap a link, tap a mailto link, the long-press menus. */
@RunWith(RobolectricTestRunner.class)
public class CCWebViewTest {
	@Rule public MailAccount mail = new MailAccount();

	/**
	 * Each test delivers its own mail, registers, syncs and opens the "Links" thread, then takes
	 * the web view of the message whose body is "Read the news".
	 */
	private CCWebView openMessage() {
		mail.deliver("Links", "Read the news");
		registerAndSync(mail);
		return shownMessage(openThread("Links"), "Read the news").outlets.webview;
	}

	/** A tap on a link, as the WebView hands it to its client. */
	private static boolean tap(CCWebView webView, String url) {
		// Reports a main-frame GET with a user gesture that is not a redirect; only the URL varies
		// between taps, and the headers are null.
		WebResourceRequest request = new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
		// True means the client handled the URL itself instead of letting the WebView load it;
		// idling then runs whatever the client posted to the main looper.
		boolean handled = shadowOf((WebView) webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** A long press on what the hit test finds: the menu the web view builds for it. */
	private static ContextMenuBuilder longPress(CCWebView webView, int type, String extra) {
		ShadowWebView shadow = shadowOf((WebView) webView);
		shadow.setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		// createContextMenu has the view add its items to this builder, and the menu's items can
		// then be run by id.
		ContextMenuBuilder menu = new ContextMenuBuilder(webView.getContext());
		webView.createContextMenu(menu);
		return menu;
	}

	@Test
	public void tappedLinksOpenInTheBrowserOrInCompose() {
		CCWebView webView = openMessage();

		assertTrue(tap(webView, "https://news.example/today"));
		// getNextStartedActivity removes the intent from the application shadow's queue, so a
		// later call will not see it again.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://news.example/today", browser.getDataString());

		assertTrue(tap(webView, "mailto:editor@news.example?subject=Tip"));
		// The compose pane is the top visible fragment right after the tap, but its views come
		// later, so the wait checks that outlets exist before reading the subject taken from
		// "?subject=Tip".
		ComposeFragment compose = (ComposeFragment) CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		MailAccount.waitUntil("the compose subject", () -> compose.outlets != null && "Tip".contentEquals(compose.outlets.textSub.getText()));
		assertEquals("editor@news.example", ((InternetAddress) compose.toArray.get(0)).getAddress());
	}

	@Test
	public void longPressCopiesALinkAndSavesAnImageToDownloads() throws Exception {
		CCWebView webView = openMessage();

		// The assertion below shows that item id 2 on a link copies its URL.
		longPress(webView, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://news.example/story").performIdentifierAction(2, 0);
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://news.example/story", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Files.write(image.toPath(), new byte[]{1, 2, 3});
		longPress(webView, WebView.HitTestResult.IMAGE_TYPE, "file://" + image.getPath()).performIdentifierAction(1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// findFirst().get() throws NoSuchElementException when nothing was inserted into the
		// downloads collection.
		ContentValues saved = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().stream()
				.filter(insert -> insert.getUri().equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)).findFirst().get().getContentValues();
		assertEquals("photo.png", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("Saved to downloads", ShadowToast.getTextOfLatestToast());
	}
}
