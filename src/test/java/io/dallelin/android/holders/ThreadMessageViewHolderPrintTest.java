package io.dallelin.android.holders;

import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.openThread;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.registerAndSync;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.shownMessage;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import testsupport.Backends;
import testsupport.MailAccount;

/**
 * T8: a message's more sheet prints it. A class of its own, so that its WebView shadow is the one
 * of every WebView in the sandbox (a method's shadow would meet WebViews made under the plain one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ThreadMessageViewHolderPrintTest.LoadingWebView.class, ThreadMessageViewHolderPrintTest.PrintService.class})
public class ThreadMessageViewHolderPrintTest {
	@Rule public MailAccount mail = new MailAccount();
	@Rule public Backends backends = new Backends();

	/** A device's WebView: each page it is given finishes loading, and its client hears so. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		static String lastPage;

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			lastPage = data;
		}
	}

	/** The device's print service: takes the job that the app hands it. */
	@Implements(PrintManager.class)
	public static class PrintService {
		static String job;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			job = name;
			return null;
		}
	}

	@Test
	public void printHandsThePageWithItsHeaderToThePrintService() throws Exception {
		String sender = MailAccount.unique("ann");
		MimeMessage paper = new MimeMessage(Session.getInstance(new Properties()));
		paper.setFrom(new InternetAddress(sender, "Ann Example"));
		paper.setRecipients(MimeMessage.RecipientType.TO, mail.address);
		paper.setSubject("Paper");
		paper.setContent("<p>Print me</p>", "text/html; charset=utf-8");
		paper.saveChanges();
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(paper);
		registerAndSync(mail);
		ThreadMessageViewHolder message = shownMessage(openThread("Paper"), "Print me");

		message.outlets.moreOption.performClick();
		ThreadMessageViewHolderTest.tapSheetRow("MoreOptions", "Print");
		MailAccount.waitUntil("the print job", () -> PrintService.job != null);
		assertTrue(LoadingWebView.lastPage.contains("<b>Paper</b>"));
		assertTrue(LoadingWebView.lastPage.contains(sender + " To " + mail.address));
		assertTrue(LoadingWebView.lastPage.contains("Print me"));
	}
}
