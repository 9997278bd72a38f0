/*
 * Exercises SnoozeBottomSheet both as the thread snooze sheet and as compose's schedule-send
 * sheet, using a GreenMail account from MailAccount and stubbed HTTP endpoints from Backends.
 * Snooze tests build the sheet directly with show, pick a row by label prefix with tap, and wait
 * for the thread to move between the inbox and the session's Snoozed folder and for the wake alarm
 * to be set or cleared. Schedule-send tests grant a paid trial through the referral manager, open
 * compose through ComposeFragmentTest's helpers, and read what was posted to the send-later server
 * under SERVER. After each test, endTrialAndDrafts ends the trial and discards every open compose
 * draft.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import caches.CanaryCoreThreadCache;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import java.util.Calendar;

import managers.CanaryCoreReferralManager;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreSendLaterManagerTest;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import shared.impls.CCLinkSessionImplementation;
import shared.impls.CCUtilityManagerImplementation;

import testsupport.Backends;
import testsupport.MailAccount;

/**
 * The snooze sheet: Z1, Z2, a thread snoozed from it leaves the inbox until its alarm, and
 * cancelling brings it back; Z4, as the schedule-send sheet of compose; Z5 and Z6, a message the
 * send-later server holds, moved or sent at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SnoozeBottomSheetTest {
	/**
	 * Base URL of the send-later server; the tests stub and await its /reschedule/v2 and /cancel
	 * paths.
	 */
	static final String SERVER = CCLinkSessionImplementation.kScheduleSendURL;

	@Rule public MailAccount mail = new MailAccount();
	@Rule public Backends backends = new Backends();

	@After
	public void endTrialAndDrafts() {
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
		// Discards one draft at a time until the count reaches zero, so any number of open compose
		// panes is closed.
		while (CanaryCorePanesManager.kPanes().numOpenDrafts() > 0) {
			CanaryCorePanesManager.kPanes().discardComposePane();
		}
	}

	@Test
	public void snoozeUntilTomorrowThenCancel() {
		mail.deliver("Lunch plans", "See you at noon");
		CCSession session = mail.register();
		CCFolder inbox = mail.syncInbox();
		// The inbox holds only the one delivered message, so its first visible mid belongs to that
		// thread.
		String mid = inbox.visibleMids().iterator().next();
		CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();

		// The Tomorrow row snoozes until the instant that tomorrowNine() computes for the check.
		tap(show(activity, thread), "Tomorrow");
		MailAccount.waitUntil("the thread in Snoozed", () -> session.snoozed().visibleMids().contains(mid) && !inbox.visibleMids().contains(mid));
		Calendar tomorrowNine = tomorrowNine();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.ALARM_SERVICE));
		MailAccount.waitUntil("the wake alarm", () -> alarms.peekNextScheduledAlarm() != null);
		// The alarm must fall within 2 seconds of tomorrow at 9:00:00 local time.
		assertTrue(Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - tomorrowNine.getTimeInMillis()) < 2000);

		// A fresh sheet for the same thread offers Cancel snooze, which brings the thread back and
		// leaves no alarm scheduled.
		tap(show(activity, thread), "Cancel snooze");
		MailAccount.waitUntil("the thread back in the inbox", () -> inbox.visibleMids().contains(mid) && !session.snoozed().visibleMids().contains(mid));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/** Z4, C18: a message scheduled from compose for tomorrow morning waits for the send-later server, which can't be had here. */
	@Test
	public void scheduleSendFromCompose() throws Exception {
		// Gives Robolectric's WebView shadow a current package before compose is shown.
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		mail.register().setYourName("Ann Lee");
		// Send later is a paid feature: the invite server granted a two-week trial.
		CanaryCoreReferralManager.kRefer().updateInvitationStatus(new JSONObject().put("reward", System.currentTimeMillis() / 1000 + 14 * 24 * 3600));
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ComposeFragment compose = ComposeFragmentTest.shownCompose(() -> CanaryCorePanesManager.kPanes().showComposePaneForSender());
		compose.outlets.txtTo.setText(MailAccount.unique("friend") + "\n");
		compose.outlets.textSub.setText("Weekly report");
		// The schedule-send menu item opens the sheet tagged Schedule Send instead of sending.
		assertTrue(compose.outlets.toolbar.getMenu().performIdentifierAction(R.id.scheduleSend, 0));
		shadowOf(Looper.getMainLooper()).idle();
		SnoozeBottomSheet sheet = (SnoozeBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("Schedule Send");
		tap(sheet, "Tomorrow");
		// Both values are in milliseconds and are compared in whole seconds after dividing by
		// 1000.
		assertEquals(tomorrowNine().getTimeInMillis() / 1000, compose.sendLaterTime() / 1000);
		assertEquals("Send Later", compose.outlets.toolbarTitle.getText().toString());

		ComposeFragmentTest.send(compose, "Numbers attached");
		// The send-later server can't be reached, so the test waits for the log line saying the
		// message was queued, then checks that GreenMail received nothing.
		MailAccount.waitUntil("the message handed to send later", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("scheduling for later")));
		assertEquals(0, mail.server.getReceivedMessages().length);
	}

	/** Z5: a scheduled message opened for editing and moved to tomorrow replaces the old one at the send-later server. */
	@Test
	public void rescheduleAScheduledMessage() throws Exception {
		mail.createServerFolders("Sent");
		mail.register().setYourName("Ann Lee");
		// scheduledAtServer sets up a message that the stubbed server holds under the given eml
		// id, and returns its mid.
		String mid = CanaryCoreSendLaterManagerTest.scheduledAtServer(backends, mail, "eml-1@example.org", "Weekly report");
		// The reschedule endpoint is stubbed to answer with status 200.
		backends.answer(SERVER + "/reschedule/v2", "{\"status\":200}");
		CanaryCoreReferralManager.kRefer().updateInvitationStatus(new JSONObject().put("reward", System.currentTimeMillis() / 1000 + 14 * 24 * 3600));
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The Edit button of the scheduled message's row in its thread.
		ComposeFragment compose = ComposeFragmentTest.shownCompose(() -> CanaryCorePanesManager.kPanes().editScheduleSendForMid(mid, true));
		assertEquals("Weekly report", compose.outlets.textSub.getText().toString());

		assertTrue(compose.outlets.toolbar.getMenu().performIdentifierAction(R.id.scheduleSend, 0));
		shadowOf(Looper.getMainLooper()).idle();
		tap((SnoozeBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("Schedule Send"), "Tomorrow");
		ComposeFragmentTest.send(compose, "Numbers attached");
		// waitFor returns the request once the endpoint is hit; its JSON body names the old eml id
		// and the new send time.
		JSONObject request = new JSONObject(Backends.body(backends.waitFor(SERVER + "/reschedule/v2")));
		assertEquals("eml-1@example.org", request.getString("old_eml_id"));
		// send_at is compared in whole seconds, like the compose check in scheduleSendFromCompose.
		assertEquals(tomorrowNine().getTimeInMillis() / 1000, request.getLong("send_at") / 1000);
		MailAccount.waitUntil("the old schedule dropped", () -> !CanaryCoreSendLaterManager.kSendLater().isMidScheduled(mid));
	}

	/** Z6: the server's "send now" link opens the scheduled message; sending cancels it at the server and delivers it now. */
	@Test
	public void sendNowLinkSendsTheScheduledMessage() throws Exception {
		mail.createServerFolders("Sent");
		mail.register().setYourName("Ann Lee");
		CanaryCoreSendLaterManagerTest.scheduledAtServer(backends, mail, "eml-2@example.org", "Weekly report");
		backends.answer(SERVER + "/cancel", "{\"status\":200}");
		// The link's message_id is the app's kMD5 of the eml id, an underscore and the account
		// address.
		Uri link = Uri.parse("canary://send_now?message_id=" + CCUtilityManagerImplementation.kMD5("eml-2@example.org_" + mail.address));
		// The VIEW intent goes through MailAccount.launch, and the intent it returns starts
		// MailListActivity, which shows compose for that message.
		Intent next = MailAccount.launch(new Intent(Intent.ACTION_VIEW, link));
		ComposeFragment compose = ComposeFragmentTest.shownCompose(() -> Robolectric.buildActivity(MailListActivity.class, next).setup());

		ComposeFragmentTest.send(compose, "Numbers attached");
		// Sending posts a cancel for the held copy with its eml id, and the message is also
		// delivered at once.
		assertEquals("eml-2@example.org", new JSONObject(Backends.body(backends.waitFor(SERVER + "/cancel"))).getString("eml_id"));
		MailAccount.waitUntil("the message delivered", () -> mail.server.getReceivedMessages().length == 1);
		assertEquals("Weekly report", mail.server.getReceivedMessages()[0].getSubject());
	}

	private static Calendar tomorrowNine() {
		// Next calendar day at 09:00:00 local time, with milliseconds left as they were; for
		// example, 14:35:12.345 today gives 09:00:00.345 tomorrow, which the second-level
		// comparisons absorb.
		Calendar tomorrowNine = Calendar.getInstance();
		tomorrowNine.add(Calendar.DAY_OF_MONTH, 1);
		tomorrowNine.set(Calendar.HOUR_OF_DAY, 9);
		tomorrowNine.set(Calendar.MINUTE, 0);
		tomorrowNine.set(Calendar.SECOND, 0);
		return tomorrowNine;
	}

	/** The sheet as the thread toolbar's snooze button shows it. */
	private static SnoozeBottomSheet show(MailListActivity activity, CCThread thread) {
		// The callback does nothing, so the tests observe the folders and alarms instead.
		SnoozeBottomSheet sheet = new SnoozeBottomSheet(CCNullSafety.newList(thread), snoozed -> {}, 0);
		sheet.show(activity.getSupportFragmentManager(), "Snooze");
		shadowOf(Looper.getMainLooper()).idle();
		return sheet;
	}

	/**
	 * Clicks the first row whose text starts with label, so the row may carry more text after it;
	 * throws AssertionError when no row matches.
	 */
	private static void tap(SnoozeBottomSheet sheet, String label) {
		ListView rows = sheet.getView().findViewById(R.id.listView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (String.valueOf(rows.getAdapter().getItem(i)).startsWith(label)) {
				// performItemClick on the ListView calls its item-click listener with position and
				// id i, and no row view.
				rows.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}
}
