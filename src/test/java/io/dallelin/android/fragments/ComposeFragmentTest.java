package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import java.net.URLEncoder;
import java.time.Duration;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class ComposeFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	/** The page answers the editor's last script with this document, as the WebView would. */
	static void pageAnswers(WebView editor, String html) throws Exception {
		ShadowWebView web = shadowOf(editor);
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + URLEncoder.encode(html, "UTF-8").replace("+", "%20") + "\"");
	}

	@Test
	public void newMessageIsSent() throws Exception {
		ShadowLog.stream = System.out;
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		// The name the user gave on the personalize screen.
		mail.register().setYourName("Ann Example");
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The device has been up a while: the compose tab ignores taps within 2 s of the last one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		activity.findViewById(R.id.floatingActionButton).performClick();
		MailAccount.waitUntil("compose", () -> CanaryCorePanesManager.kPanes().composeFragment != null);
		ComposeFragment compose = CanaryCorePanesManager.kPanes().composeFragment;
		String to = MailAccount.unique("friend");
		compose.outlets.txtTo.setText(to + "\n");
		compose.outlets.textSub.setText("Plans");
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar toolbar = compose.outlets.toolbar;
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.comp_send, 0));
		pageAnswers(compose.outlets.msgWebview, "<html><head></head><body><div id=\"editor\" contenteditable=\"true\"><div id=\"CanaryBody\"><div>See you at noon</div></div></div></body></html>");
		MailAccount.waitUntil("the message at the server", () -> mail.server.getReceivedMessages().length > 0);
		MimeMessage sent = mail.server.getReceivedMessages()[0];
		assertEquals("Plans", sent.getSubject());
		System.out.println(com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(sent));
	}
}
