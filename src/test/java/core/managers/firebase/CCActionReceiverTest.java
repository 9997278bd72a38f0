/*
 * Exercises the buttons of new-mail notifications end to end against the test mail server of the
 * MailAccount rule. Each test delivers a message, registers and syncs the inbox, and has
 * CCNotificationsManager post a local notification for the first visible header. press then finds
 * a button by title and sends its pending intent, carrying a typed reply as remote input where one
 * is given. Results are checked at the server or in the pinned-threads manager, with waitUntil
 * polling because the actions finish asynchronously.
 */
package core.managers.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreThreadCache;

import com.icegreen.greenmail.util.GreenMailUtil;

import core.managers.CanaryCoreContextManager;

import java.util.Collections;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreNotificationActionManager;
import managers.server.CanaryCorePinnedThreadsManager;

import objects.CCFolder;
import objects.CCThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.CCNotificationsManager;

import testsupport.MailAccount;

/** NT3-NT6: the buttons of a new-mail notification act on the mail at the server. */
@RunWith(RobolectricTestRunner.class)
public class CCActionReceiverTest {
	/**
	 * The rule supplies the server, address and session that every test and helper here uses.
	 */
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void markAsReadSetsTheFlagAtTheServer() throws Exception {
		press(notify("Dinner?"), "Mark as Read", null);
		MailAccount.waitUntil("the message read at the server", () -> mail.serverFlag("Dinner?", Flags.Flag.SEEN));
	}

	/** NT4: delete; archive takes the same path to the archive folder. */
	@Test
	public void deleteMovesTheMessageOutOfTheInbox() throws Exception {
		press(notify("Dinner?"), "Delete", null);
		MailAccount.waitUntil("the message gone from the server inbox", () -> mail.serverCount("INBOX") == 0);
		// Read only after the inbox count reaches zero, so the move has finished; the Trash folder
		// exists because notify creates it.
		assertTrue(mail.serverCount("Trash") == 1);
	}

	/** NT6, C19: a reply typed into the notification goes to the sender. */
	@Test
	public void quickReplyIsSentToTheSender() throws Exception {
		// The original's Message-ID is kept so it can be compared with the reply's In-Reply-To
		// header.
		MimeMessage original = mail.deliver("Dinner?", "At eight?");
		// The name typed on the personalize screen.
		mail.register().setYourName("Ann Lee");
		// notification rather than notify, because the message is already delivered and the
		// account registered here.
		press(notification("Dinner?"), "Reply", "Sounds good");
		String sender = original.getFrom()[0].toString();
		MailAccount.waitUntil("the reply at the sender", () -> received(sender) != null);
		MimeMessage reply = received(sender);
		assertTrue(GreenMailUtil.getWholeMessage(reply).contains("Sounds good"));
		assertEquals(original.getMessageID(), reply.getHeader("In-Reply-To", null));
	}

	/** NT13: a reply from the notification that can't be sent while the app is in the background is announced. */
	@Test
	public void aReplyThatFailsInTheBackgroundIsAnnounced() throws Exception {
		mail.createServerFolders("Sent");
		mail.deliver("Dinner?", "At eight?");
		mail.register().setYourName("Ann Lee");
		Notification notification = notification("Dinner?");
		// The app's only process is reported as cached, which puts the app in the background, and
		// the SMTP service is stopped so the reply cannot be sent.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(CanaryCoreContextManager.kApplicationContext().getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		mail.server.getSmtp().stopService();

		press(notification, "Reply", "Sounds good");
		NotificationManager manager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for a notification titled Sending Failed whose big text names the subject of the
		// mail replied to.
		MailAccount.waitUntil("the failure notification", () -> shadowOf(manager).getAllNotifications().stream()
				.anyMatch(n -> "Sending Failed".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
						&& String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains("Dinner?")));
	}

	/** NT5: with Pin chosen for a button, it pins the thread. */
	@Test
	public void pinPinsTheThread() throws Exception {
		CanaryCoreNotificationActionManager actions = CanaryCoreNotificationActionManager.kNotificationsActions();
		// Slot 3 is set to entry 4 of allActions so that a button titled Pin is offered; the
		// finally block puts entry 3 back so the change does not outlive this test.
		actions.setNotificationAction(actions.allActions().get(4), CanaryCoreNotificationActionManager.NotificationActionKey3);
		try {
			press(notify("Dinner?"), "Pin", null);
			// The thread is looked up from the first visible mid of the synced inbox, which holds
			// the single message notify delivered.
			CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mail.session.inbox().visibleMids().iterator().next());
			MailAccount.waitUntil("the thread pinned", () -> CanaryCorePinnedThreadsManager.kPinned().isThreadPinned(thread));
		} finally {
			actions.setNotificationAction(actions.allActions().get(3), CanaryCoreNotificationActionManager.NotificationActionKey3);
		}
	}

	/** A new mail in the synced inbox, announced as the fetch-mode notifier does. */
	private Notification notify(String subject) {
		mail.createServerFolders("Trash");
		mail.deliver(subject, "At eight?");
		mail.register();
		return notification(subject);
	}

	/**
	 * Syncs the inbox, posts a notification for the header of its first visible mid, then polls
	 * the notification manager for one whose text is the subject; if several match, the last one
	 * found wins.
	 */
	private Notification notification(String subject) {
		CCFolder inbox = mail.syncInbox();
		String mid = inbox.visibleMids().iterator().next();
		CCNotificationsManager.kNotifier().sendLocalNotificationForHeader(CanaryCoreHeaderCache.kHeaders().headerForMid(mid));
		NotificationManager manager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		MailAccount.waitUntil("the notification", () -> {
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if (subject.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) found[0] = n;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps a button of the notification, typing the reply first where it asks for one. */
	private static void press(Notification notification, String title, String typed) throws Exception {
		// Only the first button with exactly this title is sent; a missing title fails the test.
		for (Notification.Action action : notification.actions) {
			if (title.equals(String.valueOf(action.title))) {
				Intent fillIn = new Intent();
				// The reply is stored under the key_reply remote-input key in a fill-in intent,
				// which send merges into the button's pending intent.
				if (typed != null) {
					Bundle results = new Bundle();
					results.putCharSequence("key_reply", typed);
					RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("key_reply").build()}, fillIn, results);
				}
				action.actionIntent.send(CanaryCoreContextManager.kApplicationContext(), 0, fillIn);
				return;
			}
		}
		throw new AssertionError("no button " + title);
	}


	/**
	 * Returns the first received message whose first recipient is the address, or null while none
	 * has arrived, which is what waitUntil polls on.
	 */
	private MimeMessage received(String address) {
		for (MimeMessage message : mail.server.getReceivedMessages()) {
			try {
				if (message.getAllRecipients() != null && message.getAllRecipients()[0].toString().equals(address)) return message;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return null;
	}
}
