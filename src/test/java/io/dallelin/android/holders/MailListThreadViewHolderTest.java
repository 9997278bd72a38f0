/*
 * Checks that a delivered HTML message carrying schema.org JSON-LD with a ViewAction shows that
 * action as a button in its mail list row, and that tapping the button starts a view intent for
 * the action's URL. The test delivers the message to the test server's user, syncs the account
 * with registerAndSync and builds the list activity. Sync and row binding can finish after setup
 * returns, so it polls actionButton until a row's button is shown before checking it.
 */
package io.dallelin.android.holders;

import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.registerAndSync;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.fragments.MailListFragment;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** The smart action of a message's metadata in its list row (T14). */
@RunWith(RobolectricTestRunner.class)
public class MailListThreadViewHolderTest {
	/**
	 * The rule supplies the account's address and the test mail server that the message is
	 * delivered to.
	 */
	@Rule public MailAccount mail = new MailAccount();

	/** The shown action button of a list row, or null. */
	private static TextView actionButton() {
		// Returns null instead of failing while the list fragment or its outlets do not exist yet,
		// so the method can serve as a polling condition.
		MailListFragment list = CanaryCorePanesManager.kPanes().getMailListFragment();
		if (list == null || list.outlets == null) {
			return null;
		}
		RecyclerView rows = list.outlets.recyclerview;
		// Only the attached child views are scanned, so a row that is not laid out is not found;
		// the first shown button wins.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView button = rows.getChildAt(i).findViewById(R.id.metadataButton);
			// isShown also requires every ancestor to be visible, so rows whose button is hidden
			// are skipped.
			if (button != null && button.isShown()) {
				return button;
			}
		}
		return null;
	}

	@Test
	public void theMessagesViewActionOpensItsPage() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("ship@shop.example", "Shop"));
		message.setRecipients(MimeMessage.RecipientType.TO, mail.address);
		message.setSubject("Shipped");
		// The potentialAction's name and url in this JSON-LD are what the assertions below expect
		// as the button text and the intent's data.
		message.setContent("<html><head><script type=\"application/ld+json\">{\"@context\":\"http://schema.org\",\"@type\":\"EmailMessage\","
				+ "\"description\":\"Your order shipped\",\"potentialAction\":{\"@type\":\"ViewAction\",\"url\":\"https://shop.example/track/1\",\"name\":\"Track package\"}}"
				+ "</script></head><body><p>Your order is on its way</p></body></html>", "text/html; charset=utf-8");
		// saveChanges fills in headers such as Message-ID and Content-Type before the server
		// stores the message.
		message.saveChanges();
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(message);
		registerAndSync(mail);
		Robolectric.buildActivity(MailListActivity.class).setup();

		// The condition is rechecked until a shown button exists; the next line calls actionButton
		// again to take that button.
		MailAccount.waitUntil("the row's action", () -> actionButton() != null);
		TextView button = actionButton();
		assertEquals("Track package", button.getText().toString());
		button.performClick();
		// getNextStartedActivity takes the intent that the click started off Robolectric's record
		// of started activities.
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://shop.example/track/1", page.getDataString());
	}
}
