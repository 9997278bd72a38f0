package io.dallelin.android.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import managers.CanaryCoreReferralManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import testsupport.Backends;
import testsupport.MailAccount;

/** A5: the chat assistant tab takes questions about the mail; without a purchase it stays locked. */
@RunWith(RobolectricTestRunner.class)
public class CopilotDashBoardFragmentTest {
	@Rule public MailAccount mail = new MailAccount();
	@Rule public Backends backends = new Backends();

	@Before
	public void deviceHasAWebView() {
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
	}

	@After
	public void endTrial() {
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
	}

	@Test
	public void questionIsShownInTheChat() throws Exception {
		SecurityFragmentTest.trial();
		mail.register();
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		((BottomNavigationView) activity.findViewById(R.id.bottom_nav_toolbar)).setSelectedItemId(R.id.app_bar_dashboard);
		shadowOf(Looper.getMainLooper()).idle();
		View chat = CanaryCorePanesManager.kPanes().getTopVisibleFragment().getView();
		EditText question = chat.findViewById(R.id.inputEditText);
		question.setText("What did Ann say about lunch?");
		chat.findViewById(R.id.sendButton).performClick();

		RecyclerView messages = chat.findViewById(R.id.recyclerview);
		MailAccount.waitUntil("the question in the chat", () -> {
			// Laid out tall enough to hold every row.
			messages.measure(0, 0);
			messages.layout(0, 0, 1000, 4000);
			return CopilotFragmentTest.find(messages, "What did Ann say about lunch?") != null;
		});
		assertTrue(question.getText().toString().isEmpty());
	}

	@Test
	public void withoutPurchaseTheChatTabOpensTheUpgrade() throws Exception {
		mail.register();
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		((BottomNavigationView) activity.findViewById(R.id.bottom_nav_toolbar)).setSelectedItemId(R.id.app_bar_dashboard);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CanaryCorePanesManager.kPanes().getTopVisibleFragment() instanceof PurchaseFragment);
	}
}
