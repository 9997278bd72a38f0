package io.dallelin.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCOutlineNode;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.fragments.PurchaseFragment;
import io.dallelin.android.fragments.SupportIntroFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** X10, PR1, U1: the drawer's More rows open the privacy policy, the preferences and the plans. */
@RunWith(RobolectricTestRunner.class)
public class FolderListAdapterTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void moreRowsOpenPrivacyPolicyPreferencesAndPlans() {
		mail.register();
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		drawerRow(activity, activity.getString(R.string.Privacy_Policy)).performClick();
		Intent opened = nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://vendor.example/privacy.html", opened.getDataString());

		drawerRow(activity, activity.getString(R.string.Preferences)).performClick();
		assertEquals(PreferencesActivity.class.getName(), nextStarted().getComponent().getClassName());

		drawerRow(activity, activity.getString(R.string.Get_Pro)).performClick();
		MailAccount.waitUntil("the plans", () -> {
			for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PurchaseFragment) return true;
			}
			return false;
		});
	}

	/**
	 * M16, X13: the drawer's Shared Inbox call to action opens the shared-inbox intro, whose Learn
	 * More opens the product's page. Its sync with the vendor's API starts after the link-session
	 * sign-in, which can't be had here.
	 */
	@Test
	public void sharedInboxCallToActionOpensTheIntro() {
		mail.register();
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		drawerRow(activity, activity.getString(R.string.Shared_Inbox)).findViewById(R.id.ctaBtn).performClick();
		SupportIntroFragment[] intro = new SupportIntroFragment[1];
		MailAccount.waitUntil("the shared-inbox intro", () -> {
			for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof SupportIntroFragment && fragment.getView() != null) intro[0] = (SupportIntroFragment) fragment;
			}
			return intro[0] != null;
		});
		intro[0].getView().findViewById(R.id.learnMore).performClick();
		assertEquals("sharedinbox.example", nextStarted().getData().getHost());
	}

	/** The next activity the app starts; a drawer tap is handled off the main thread. */
	private static Intent nextStarted() {
		AtomicReference<Intent> next = new AtomicReference<>();
		MailAccount.waitUntil("an activity", () -> next.updateAndGet(i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next.get();
	}

	/** The drawer row showing title, scrolled into view. */
	private static View drawerRow(MailListActivity activity, String title) {
		RecyclerView rows = activity.findViewById(R.id.menuList);
		List<CCOutlineNode> nodes = ((FolderListAdapter) rows.getAdapter()).getCurrentList();
		for (int i = 0; i < nodes.size(); i++) {
			if (title.equals(nodes.get(i).title())) {
				rows.scrollToPosition(i);
				shadowOf(Looper.getMainLooper()).idle();
				return rows.findViewHolderForAdapterPosition(i).itemView;
			}
		}
		throw new AssertionError("no drawer row " + title);
	}
}
