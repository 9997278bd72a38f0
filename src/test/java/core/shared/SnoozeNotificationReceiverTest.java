/*
 * Snoozes the only thread of a freshly synced inbox until kCurrTime() plus 3, waits for it to
 * leave the inbox, for a wake alarm to be scheduled and for the thread to come back, then fires
 * that alarm. The notification on the shade must have "Snooze: " plus the main participant's
 * display name as its title and the subject as its text, and replaying its content intent into
 * MailListActivity must make the snoozed thread the active one.
 */
package core.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import caches.CanaryCoreThreadCache;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.activities.MailListActivity;

import managers.CanaryCoreActiveManager;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCFolder;
import objects.CCThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import testsupport.MailAccount;

/** Z3: when a snooze ends the thread is back in the inbox, a notification tells of it, and tapping it opens the thread. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeNotificationReceiverTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void snoozeEndsWithANotificationThatOpensTheThread() {
		mail.deliver("Quarterly report", "Numbers attached");
		mail.register();
		CCFolder inbox = mail.syncInbox();
		String mid = inbox.visibleMids().iterator().next();
		CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
		// The wake time is only 3 past kCurrTime(), so the test waits for the thread's return in
		// real time instead of moving a clock.
		CanaryCoreSnoozeManager.kSnooze().snoozeThread(thread, CanaryCoreSnoozeManager.kCurrTime() + 3);
		MailAccount.waitUntil("the thread snoozed", () -> !inbox.visibleMids().contains(mid));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.ALARM_SERVICE));
		// The return to the inbox is awaited before the alarm is fired, so that assertion does not
		// depend on the alarm.
		MailAccount.waitUntil("the wake alarm", () -> alarms.peekNextScheduledAlarm() != null);
		MailAccount.waitUntil("the thread back in the inbox", () -> inbox.visibleMids().contains(mid));
		// Robolectric does not fire scheduled alarms by itself; this call delivers the intent of
		// the alarm found above.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());

		NotificationManager notifications = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		MailAccount.waitUntil("the snooze notification", () -> shadowOf(notifications).getAllNotifications().size() > 0);
		// The wait only ensures that at least one notification exists, and the first one is taken
		// as the snooze notification.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Snooze: " + thread.mainParticipant().displayName(), shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Quarterly report", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		Robolectric.buildActivity(MailListActivity.class, tap).setup();
		// Compared by identity with the thread object snoozed earlier, so the active thread must
		// be that same instance from the cache.
		MailAccount.waitUntil("the thread opened", () -> CanaryCoreActiveManager.kCore().getActiveThread() == thread);
		assertSame(thread, CanaryCoreActiveManager.kCore().getActiveThread());
	}
}
