/*
 * Drives the mail list's chat tab under Robolectric. Each test registers the test mail account and
 * opens the tab through the bottom bar with openChat. It then waits on the chat RecyclerView with
 * laidOut, which runs the main looper and forces a layout until the wanted row appears. Two tests
 * call SecurityFragmentTest.trial first. The third skips it and expects a PurchaseFragment on top
 * instead of the chat. The MailAccount and Backends rules wrap each test, the WebView package is
 * set before each, and the referral reward is set back to 0 after each.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.icegreen.greenmail.util.GreenMailUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import java.time.Duration;
import java.util.function.Supplier;

import javax.mail.internet.MimeMessage;

import managers.CanaryCoreReferralManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import testsupport.Backends;
import testsupport.MailAccount;

/** A5, A6: the chat assistant tab takes questions about the mail and acts on the mails its cards show; without a purchase it stays locked. */
@RunWith(RobolectricTestRunner.class)
public class CopilotDashBoardFragmentTest {
	@Rule public MailAccount mail = new MailAccount();
	@Rule public Backends backends = new Backends();

	@Before
	public void deviceHasAWebView() {
		// An empty PackageInfo is enough here: code that asks which WebView package the device has
		// gets a non-null answer.
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
	}

	@After
	public void endTrial() {
		// Runs after every test, including the one that never calls trial, through the shared
		// manager that kRefer() returns.
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
	}

	@Test
	public void questionIsShownInTheChat() throws Exception {
		SecurityFragmentTest.trial();
		mail.register();
		View chat = openChat();
		EditText question = chat.findViewById(R.id.inputEditText);
		question.setText("What did Ann say about lunch?");
		chat.findViewById(R.id.sendButton).performClick();

		RecyclerView messages = chat.findViewById(R.id.recyclerview);
		laidOut(messages, "the question in the chat", () -> CopilotFragmentTest.find(messages, "What did Ann say about lunch?"));
		// An empty box after the send shows the text was taken out of the input, not only copied
		// into the chat.
		assertTrue(question.getText().toString().isEmpty());
	}

	/** A6: the Newsletters card lists a newsletter, and tapping it unsubscribes through its List-Unsubscribe link. */
	@Test
	public void newsletterCardUnsubscribes() throws Exception {
		SecurityFragmentTest.trial();
		// GreenMail builds the message from the test server's SMTP setup, and it is delivered
		// straight to the user's mailbox, so it is in the inbox before register and syncInbox run.
		MimeMessage letter = GreenMailUtil.createTextEmail(mail.address, "news@example.org", "Weekly news", "read on", mail.server.getSmtp().getServerSetup());
		// The URL inside the angle brackets is the one the final wait expects as the started
		// activity's data.
		letter.setHeader("List-Unsubscribe", "<https://news.example.org/unsubscribe?u=7>");
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(letter);
		mail.register();
		mail.syncInbox();
		View chat = openChat();
		RecyclerView messages = chat.findViewById(R.id.recyclerview);

		// The option cards come in one by one; a tap counts once they all show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		((View) laidOut(messages, "the Newsletters card", () -> CopilotFragmentTest.find(messages, "Newsletters")).getParent()).performClick();
		View newsletter = laidOut(messages, "the newsletter's card", () -> CopilotFragmentTest.find(messages, "Weekly news"));
		((View) newsletter.getParent()).performClick();
		// Runs queued work so the confirmation dialog exists before its positive button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// getNextStartedActivity removes each intent it returns. An intent that doesn't match is
		// therefore dropped, and the next poll looks at the following one.
		MailAccount.waitUntil("the unsubscribe page", () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && "https://news.example.org/unsubscribe?u=7".equals(String.valueOf(next.getData()));
		});
	}

	@Test
	public void withoutPurchaseTheChatTabOpensTheUpgrade() throws Exception {
		mail.register();
		openChat();
		// No trial was started here, so the tab leaves the purchase page on top.
		assertTrue(CanaryCorePanesManager.kPanes().getTopVisibleFragment() instanceof PurchaseFragment);
	}

	/** The mail list's chat tab, as its bottom bar opens it. */
	static View openChat() {
		// setup() takes the activity through create, start and resume. The idle after it lets
		// posted work finish before the bottom bar is touched.
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((BottomNavigationView) activity.findViewById(R.id.bottom_nav_toolbar)).setSelectedItemId(R.id.app_bar_dashboard);
		shadowOf(Looper.getMainLooper()).idle();
		// The view comes from whatever fragment the panes manager reports on top. In the locked
		// case that is not the chat, so callers can't count on the chat's ids being there.
		return CanaryCorePanesManager.kPanes().getTopVisibleFragment().getView();
	}

	/** Waits for the view that find gives, with the chat laid out tall enough to hold every row. */
	static View laidOut(RecyclerView messages, String what, Supplier<View> find) {
		// A one-element array lets the lambda hand the found view back out, since a lambda can't
		// assign a local variable.
		View[] found = new View[1];
		MailAccount.waitUntil(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// measure(0, 0) passes UNSPECIFIED specs, and the fixed 1000 by 4000 layout then gives
			// the list room to bind its rows; a list never laid out has no row views for find to
			// search.
			messages.measure(0, 0);
			messages.layout(0, 0, 1000, 4000);
			return (found[0] = find.get()) != null;
		});
		return found[0];
	}
}
