/*
 * Makes one end-to-end pass over the notification logs pane. A task entry is written through the
 * notifier, and the preferences activity is opened on the logs pane. The entry's text is then
 * looked for among the preference summaries. Next, the pane's options menu is filled into a
 * Robolectric RoboMenu and its first item, Email, is clicked. The mail list activity was built
 * before the preferences activity. After the preferences window is destroyed, it is paused and
 * resumed. The test then waits for a ComposeFragment in its fragment manager and checks its
 * subject and the attached HTML page.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.activities.PreferencesActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import shared.CCNotificationsManager;

import testsupport.MailAccount;

/** NT11 (and C20's "Email" of the logs): the notification logs are shown, and e-mailed to support as an attached page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLogsFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void logsAreShownAndEmailed() throws Exception {
		mail.register();
		// The mail list is built first and kept, because compose is later looked for in this
		// activity, not in the preferences one.
		ActivityController<MailListActivity> mailList = Robolectric.buildActivity(MailListActivity.class).setup();
		// The same text is logged, then searched for in the summaries and again in the attached
		// page.
		String logged = MailAccount.unique("subject");
		CCNotificationsManager.kNotifier().logTask("fetch-" + logged, mail.address, "Notification", logged, true, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		ActivityController<PreferencesActivity> preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		CanaryCorePanesManager.kPanes().showNotificationLogsPane();
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) preferences.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		NotificationLogsFragment logs = (NotificationLogsFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
		assertTrue(summaries(logs.getPreferenceScreen()).contains(logged));

		Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		// updateOptionsMenu is called directly on an in-memory RoboMenu, so the Email item can be
		// clicked without a toolbar.
		logs.updateOptionsMenu(menu);
		MenuItem email = menu.getItem(0);
		assertEquals("Email", String.valueOf(email.getTitle()));
		((RoboMenuItem) email).click();
		// Compose opens in the mail list: the preferences window closes and the mail list comes back.
		preferences.pause().stop().destroy();
		mailList.pause().resume();
		// A single-element array, because the lambda may only capture effectively final locals and
		// so writes its find through it.
		ComposeFragment[] compose = new ComposeFragment[1];
		MailAccount.waitUntil("the compose pane", () -> {
			for (Fragment fragment : mailList.get().getSupportFragmentManager().getFragments()) {
				// If several ComposeFragments are present, the last one in the list is kept.
				if (fragment instanceof ComposeFragment) compose[0] = (ComposeFragment) fragment;
			}
			return compose[0] != null;
		});
		assertEquals("Push Debug Logs", compose[0].dataObject.subject);
		// The first attachment is cast to File; any other type there throws ClassCastException.
		File page = (File) compose[0].dataObject.atts.get(0);
		assertTrue(page.getName().endsWith("debug.logs.html"));
		// The page's full text must contain the logged value, which shows the log reached the
		// attachment.
		assertTrue(new String(Files.readAllBytes(page.toPath())).contains(logged));
	}

	/**
	 * Collects summaries depth-first, each group's own summary before its children's.
	 * String.valueOf turns a missing summary into the text "null".
	 */
	private static List<String> summaries(PreferenceGroup group) {
		List<String> summaries = new ArrayList<>();
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			summaries.add(String.valueOf(preference.getSummary()));
			if (preference instanceof PreferenceGroup) summaries.addAll(summaries((PreferenceGroup) preference));
		}
		return summaries;
	}
}
