package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import caches.CanaryCoreThreadCache;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import java.util.Calendar;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import testsupport.MailAccount;

/** Z1, Z2: a thread snoozed from the snooze sheet leaves the inbox until its alarm; cancelling brings it back. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeBottomSheetTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void snoozeUntilTomorrowThenCancel() {
		mail.deliver("Lunch plans", "See you at noon");
		CCSession session = mail.register();
		CCFolder inbox = mail.syncInbox();
		String mid = inbox.visibleMids().iterator().next();
		CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();

		tap(show(activity, thread), "Tomorrow");
		MailAccount.waitUntil("the thread in Snoozed", () -> session.snoozed().visibleMids().contains(mid) && !inbox.visibleMids().contains(mid));
		Calendar tomorrowNine = Calendar.getInstance();
		tomorrowNine.add(Calendar.DAY_OF_MONTH, 1);
		tomorrowNine.set(Calendar.HOUR_OF_DAY, 9);
		tomorrowNine.set(Calendar.MINUTE, 0);
		tomorrowNine.set(Calendar.SECOND, 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.ALARM_SERVICE));
		MailAccount.waitUntil("the wake alarm", () -> alarms.peekNextScheduledAlarm() != null);
		assertTrue(Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - tomorrowNine.getTimeInMillis()) < 2000);

		tap(show(activity, thread), "Cancel snooze");
		MailAccount.waitUntil("the thread back in the inbox", () -> inbox.visibleMids().contains(mid) && !session.snoozed().visibleMids().contains(mid));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/** The sheet as the thread toolbar's snooze button shows it. */
	private static SnoozeBottomSheet show(MailListActivity activity, CCThread thread) {
		SnoozeBottomSheet sheet = new SnoozeBottomSheet(CCNullSafety.newList(thread), snoozed -> {}, 0);
		sheet.show(activity.getSupportFragmentManager(), "Snooze");
		shadowOf(Looper.getMainLooper()).idle();
		return sheet;
	}

	private static void tap(SnoozeBottomSheet sheet, String label) {
		ListView rows = sheet.getView().findViewById(R.id.listView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (String.valueOf(rows.getAdapter().getItem(i)).startsWith(label)) {
				rows.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}
}
