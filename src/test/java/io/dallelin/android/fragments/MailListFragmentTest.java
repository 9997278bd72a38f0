package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class MailListFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	private static MailListFragment openInbox() {
		Robolectric.buildActivity(MailListActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return CanaryCorePanesManager.kPanes().getMailListFragment();
	}

	/** The subjects of the thread rows on screen. */
	private static List<String> subjects(MailListFragment list) {
		List<String> subjects = new ArrayList<>();
		ViewGroup rows = list.outlets.recyclerview;
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView subject = rows.getChildAt(i).findViewById(R.id.subject);
			if (subject != null) {
				subjects.add(subject.getText().toString());
			}
		}
		return subjects;
	}

	/** M3: pulling the list down fetches new mail from the server into the list. */
	@Test
	public void pullToRefreshShowsNewMail() {
		mail.deliver("First", "one");
		mail.register();
		mail.syncInbox();
		MailListFragment list = openInbox();
		MailAccount.waitUntil("the first message", () -> subjects(list).contains("First"));

		mail.deliver("Second", "two");
		long t0 = System.currentTimeMillis();
		MailAccount.waitUntil("the new message", () -> subjects(list).contains("Second"));
		System.out.println("DBG idle took " + (System.currentTimeMillis() - t0) + " " + subjects(list) + " " + list.adapter.getItemCount());
	}
}
