/*
 * Checks the AI summary row of a thread. With a referral reward and the feedback preference set, a
 * click on the row sends the thread to the summarize endpoint and shows the stubbed summary. A
 * thumbs up then posts feedback carrying the summary's id, and a second click hides the summary
 * box. Without a reward the click opens PurchaseFragment and nothing is sent. The Backends rule
 * serves canned answers and records requests, and @After resets the process-wide reward and
 * preference.
 */
package io.dallelin.android.holders;

import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.openThread;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.registerAndSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.fragments.PurchaseFragment;

import java.util.concurrent.TimeUnit;

import managers.CanaryCoreReferralManager;
import managers.preferences.CanaryCorePreferencesManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Backends;
import testsupport.MailAccount;

/** A4, A10, T20: a thread is summarised by the AI backend on request, takes feedback and folds away; without a purchase it stays locked. */
@RunWith(RobolectricTestRunner.class)
public class CopilotSummaryViewHolderTest {
	/**
	 * Used both to stub the answer and to wait for or look up the request.
	 */
	static final String SUMMARIZE = "https://ai.mail-assistant.example/summarize";

	@Rule public MailAccount mail = new MailAccount();
	/**
	 * Serves the canned answers set with answer() and records the requests that waitFor() and
	 * sent() read.
	 */
	@Rule public Backends backends = new Backends();

	@After
	public void restore() {
		// Resets the reward and the feedback preference, which are process-wide, so the next test
		// starts without a purchase.
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_HELP_IMPROVE_COPILOT, false);
	}

	@Test
	public void summaryIsShownRatedAndFoldsAway() throws Exception {
		// The reward runs until a time in epoch seconds seven days ahead: a current 1,700,000,000
		// s gives 1,700,000,000 + 604,800 = 1,700,604,800.
		CanaryCoreReferralManager.kRefer().giveReferReward((int) (System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(7)));
		// "Help improve Copilot" on: summaries take a thumbs up or down.
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_HELP_IMPROVE_COPILOT, true);
		// The stubbed answer holds the summary text and an id; the id comes back as reply_id in
		// the feedback.
		backends.answer(SUMMARIZE, "{\"completion\":\"Ann asks whether you can meet for lunch.\",\"id\":\"s1\"}");
		mail.deliver("Lunch on Friday", "Can we meet for lunch at noon on Friday?");
		registerAndSync(mail);
		CopilotSummaryViewHolder summary = summaryRow(openThread("Lunch on Friday").getView());

		summary.itemView.performClick();
		// waitFor blocks until the request arrives; its body is JSON whose "thread" array holds
		// the thread's messages, the first carrying the subject.
		JSONObject request = new JSONObject(Backends.body(backends.waitFor(SUMMARIZE)));
		assertEquals("Lunch on Friday", request.getJSONArray("thread").getJSONObject(0).getString("subject"));
		// The summary is polled because it is shown after the request is answered.
		MailAccount.waitUntil("the summary", () -> "Ann asks whether you can meet for lunch.".contentEquals(summary.outlets.summaryViewTemp.getText()));
		assertEquals(View.VISIBLE, summary.outlets.summaryViewBox.getVisibility());
		summary.outlets.thumbUp.performClick();
		JSONObject feedback = new JSONObject(Backends.body(backends.waitFor("https://ai.mail-assistant.example/debug")));
		assertEquals("s1", feedback.getString("reply_id"));
		// A thumbs up is sent as feedback 1.
		assertEquals(1, feedback.getInt("feedback"));

		// A second click on the row folds the summary box away.
		summary.itemView.performClick();
		assertEquals(View.GONE, summary.outlets.summaryViewBox.getVisibility());
	}

	@Test
	public void withoutPurchaseSummarizeOpensTheUpgrade() throws Exception {
		mail.deliver("Lunch on Friday", "Can we meet for lunch at noon on Friday?");
		registerAndSync(mail);
		CopilotSummaryViewHolder summary = summaryRow(openThread("Lunch on Friday").getView());

		summary.itemView.performClick();
		// Idling lets the navigation to the purchase screen happen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CanaryCorePanesManager.kPanes().getTopVisibleFragment() instanceof PurchaseFragment);
		// sent gives null when no request was made to the endpoint.
		assertNull(backends.sent(SUMMARIZE));
	}

	static CopilotSummaryViewHolder summaryRow(View screen) {
		CopilotSummaryViewHolder[] found = new CopilotSummaryViewHolder[1];
		// Polled because the summary row appears only after the thread screen has loaded.
		MailAccount.waitUntil("the summary row", () -> (found[0] = find(screen)) != null);
		return found[0];
	}

	/**
	 * Searches shown lists first and then their children, depth-first, returning the first summary
	 * holder found whatever it shows.
	 */
	private static CopilotSummaryViewHolder find(View view) {
		if (view instanceof RecyclerView && view.isShown()) {
			RecyclerView list = (RecyclerView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
				if (holder instanceof CopilotSummaryViewHolder) return (CopilotSummaryViewHolder) holder;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CopilotSummaryViewHolder holder = find(((ViewGroup) view).getChildAt(i));
				if (holder != null) return holder;
			}
		}
		return null;
	}
}
