/*
 * Tests the AI sheet opened from the compose toolbar. Each test starts a draft with
 * ComposeFragmentTest.newMessage and fires a toolbar menu action. It then parses, as JSON, the
 * request body read through backends.waitFor and Backends.body. Where an answer is stubbed with
 * backends.answer beforehand, the test also checks what ends up in the draft. shownCopilot, row,
 * shownText and find poll or walk views until the sheet's parts exist, and find is also used by
 * the dashboard test. After each test every open draft is discarded and the referral reward is set
 * back to 0.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.holders.CopilotResultViewHolder;

import managers.CanaryCoreReferralManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import testsupport.Backends;
import testsupport.MailAccount;

/** A1, A2, A3 (C17, from the compose menu): the AI writes and reworks compose text through the AI backend; without a purchase it stays locked. */
@RunWith(RobolectricTestRunner.class)
public class CopilotFragmentTest {
	/**
	 * Base URL of the AI backend. Each endpoint stubbed or awaited is this string plus a path such
	 * as v2/reply or rewrite/shorten.
	 */
	static final String AI = "https://ai.mail-assistant.example/";

	@Rule public MailAccount mail = new MailAccount();
	@Rule public Backends backends = new Backends();

	@Before
	public void setUp() {
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
	}

	@After
	public void restore() {
		// Calls discardComposePane as long as numOpenDrafts reports any, so no draft from one test
		// stays open into the next.
		while (CanaryCorePanesManager.kPanes().numOpenDrafts() > 0) {
			CanaryCorePanesManager.kPanes().discardComposePane();
		}
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
	}

	@Test
	public void promptWritesTheMessage() throws Exception {
		SecurityFragmentTest.trial();
		mail.register().setYourName("Ann Example");
		// Java and JSON each unescape once, so the completion holds a literal backslash followed
		// by n. The test later expects that pair to come out as <br> in the evaluated JavaScript,
		// and expects the Subject: prefix gone from the subject field.
		backends.answer(AI + "v2/reply", "{\"completion\":\"Hi Bob,\\\\nLunch at noon?\",\"subject\":\"Subject: Lunch\",\"id\":\"r1\"}");
		ComposeFragment compose = ComposeFragmentTest.newMessage();
		// The newline after the address is what a typed Enter would add.
		compose.outlets.txtTo.setText("bob@example.org\n");

		compose.outlets.toolbar.getMenu().performIdentifierAction(R.id.enter_prompt, 0);
		CopilotFragment copilot = shownCopilot(compose);
		// Row 0 of the sheet's list holds the prompt box; row waits until the RecyclerView has
		// bound a holder at that position.
		EditText prompt = ((CopilotResultViewHolder) row(copilot, 0)).outlets.editText;
		prompt.setText("Ask Bob to lunch at noon please");
		// onEditorAction with IME_ACTION_GO acts as the keyboard's Go key, which submits the
		// prompt.
		prompt.onEditorAction(EditorInfo.IME_ACTION_GO);

		JSONObject request = new JSONObject(Backends.body(backends.waitFor(AI + "v2/reply")));
		assertEquals("Ask Bob to lunch at noon please", request.getString("text"));
		assertEquals(mail.address, request.getString("user"));
		// The test waits for looksGood to show. The click then applies the text, and the idle lets
		// that reach the compose screen.
		MailAccount.waitUntil("the generated text", () -> copilot.outlets.looksGood.isShown());
		copilot.outlets.looksGood.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Lunch", compose.outlets.textSub.getText().toString());
		// The body is checked through the last JavaScript the WebView shadow recorded, not by
		// reading the page.
		assertTrue(shadowOf(compose.outlets.msgWebview).getLastEvaluatedJavascript().contains("Hi Bob,<br>Lunch at noon?"));
	}

	@Test
	public void shortenReworksTheWrittenText() throws Exception {
		SecurityFragmentTest.trial();
		mail.register().setYourName("Ann Example");
		backends.answer(AI + "rewrite/", "{\"completion\":\"Lunch at noon?\",\"id\":\"r2\"}");
		ComposeFragment compose = ComposeFragmentTest.newMessage();

		compose.outlets.toolbar.getMenu().performIdentifierAction(R.id.adjust, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The adjust menu is a fragment tagged AdjustCopilot in the activity's fragment manager,
		// looked up after the looper has run.
		AdjustCopilotFragment adjust = (AdjustCopilotFragment) compose.getActivity().getSupportFragmentManager().findFragmentByTag("AdjustCopilot");
		RecyclerView options = adjust.getView().findViewById(R.id.recyclerview);
		// The Shorten label's parent row holds the layout2 view that takes the click.
		View shorten = shownText(adjust.getView(), "Shorten");
		((View) shorten.getParent()).findViewById(R.id.layout2).performClick();
		// Gives the draft's WebView the page to hand back. The request checked below must contain
		// this page's text.
		ComposeFragmentTest.pageAnswers(compose.outlets.msgWebview, "<html><body><div id=\"CanaryBody\"><div>Would you like to have lunch together at noon tomorrow</div></div></body></html>");

		CopilotFragment copilot = shownCopilot(compose);
		// The answer was registered for AI plus rewrite/, while the wait names the full shorten
		// path.
		JSONObject request = new JSONObject(Backends.body(backends.waitFor(AI + "rewrite/shorten")));
		// The email field doubles as the assertion message, so a failure prints what was sent.
		assertTrue(request.getString("email"), request.getString("email").contains("lunch together at noon tomorrow"));
		MailAccount.waitUntil("the shorter text", () -> copilot.outlets.looksGood.isShown());
		copilot.outlets.looksGood.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(compose.outlets.msgWebview).getLastEvaluatedJavascript().contains("Lunch at noon?"));
	}

	@Test
	public void proofreadSendsTheWrittenText() throws Exception {
		SecurityFragmentTest.trial();
		mail.register().setYourName("Ann Example");
		ComposeFragment compose = ComposeFragmentTest.newMessage();

		compose.outlets.toolbar.getMenu().performIdentifierAction(R.id.proofread, 0);
		ComposeFragmentTest.pageAnswers(compose.outlets.msgWebview, "<html><body><div id=\"CanaryBody\"><div>Wood you like too have lunch at noon</div></div></body></html>");

		// No answer is stubbed here; only the outgoing request is checked, not a result.
		JSONObject request = new JSONObject(Backends.body(backends.waitFor(AI + "rewrite/proofread")));
		assertTrue(request.getString("email"), request.getString("email").contains("Wood you like too have lunch"));
		assertEquals(mail.address, request.getString("user"));
	}

	@Test
	public void withoutPurchaseThePromptOpensTheUpgrade() throws Exception {
		mail.register().setYourName("Ann Example");
		ComposeFragment compose = ComposeFragmentTest.newMessage();

		compose.outlets.toolbar.getMenu().performIdentifierAction(R.id.enter_prompt, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(CanaryCorePanesManager.kPanes().getTopVisibleFragment() instanceof PurchaseFragment);
		// No Copilot fragment and nothing sent under the AI base URL: the lock stops the flow
		// before any request.
		assertNull(compose.getActivity().getSupportFragmentManager().findFragmentByTag("Copilot"));
		assertNull(backends.sent(AI));
	}

	static CopilotFragment shownCopilot(ComposeFragment compose) {
		shadowOf(Looper.getMainLooper()).idle();
		CopilotFragment[] shown = new CopilotFragment[1];
		// Waits for both the tagged fragment and its outlets, since outlets can still be null
		// right after the fragment is found and callers read it straight away.
		MailAccount.waitUntil("the AI sheet", () -> (shown[0] = (CopilotFragment) compose.getActivity().getSupportFragmentManager().findFragmentByTag("Copilot")) != null && shown[0].outlets != null);
		return shown[0];
	}

	/** The text view on screen under view that shows text. */
	static View shownText(View view, String text) {
		View[] found = new View[1];
		MailAccount.waitUntil("the text " + text, () -> (found[0] = find(view, text)) != null);
		return found[0];
	}

	static View find(View view, String text) {
		// contentEquals compares against the CharSequence itself, so styled text matches too. The
		// search is depth-first, returns the first match in child order, and returns null when
		// nothing matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static RecyclerView.ViewHolder row(CopilotFragment copilot, int position) {
		RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
		MailAccount.waitUntil("the AI sheet's row " + position, () -> (holder[0] = copilot.outlets.recyclerview.findViewHolderForAdapterPosition(position)) != null);
		return holder[0];
	}
}
