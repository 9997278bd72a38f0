package core.managers.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import caches.CanaryCoreThreadCache;

import com.google.firebase.messaging.RemoteMessage;

import core.managers.CanaryCoreContextManager;
import core.shared.CCMultiProcessStore;

import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.fragments.InviteFriendFragment;

import java.lang.reflect.Field;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreRelationsManager;

import objects.CCFolder;
import objects.CCSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import shared.CCNotificationsManager;
import shared.CCProcessSafeSharedPreference;
import shared.impls.CCNotificationsManagerImplementation;

import testsupport.MailAccount;

/**
 * Pushes: NT1, NT2, NT3, a push for new mail shows a notification; tapping it opens the mail, and
 * its "Mark as Read" reaches the server through the app's own sync when the push server can't be
 * had; NT7 read receipts; NT8 accepted invites.
 */
@RunWith(RobolectricTestRunner.class)
public class CCFirebaseMessagingServiceTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void pushShowsTheMailAndTappingOpensIt() throws Exception {
		CCSession session = mail.register();
		MimeMessage sent = mail.deliver("Board meeting", "Agenda inside");
		Notification shown = push(session, sent);
		assertEquals("Board meeting", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(sent.getFrom()[0].toString().split("@")[0], shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(3, shown.actions.length);

		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		Robolectric.buildActivity(MailListActivity.class, tap).setup();
		CCFolder inbox = mail.syncInbox();
		String mid = inbox.visibleMids().iterator().next();
		MailAccount.waitUntil("the mail opened", () -> CanaryCoreActiveManager.kCore().getActiveThread() != null);
		assertSame(CanaryCoreThreadCache.kThreads().threadForMid(mid), CanaryCoreActiveManager.kCore().getActiveThread());
	}

	@Test
	public void markAsReadWithoutThePushServerIsAppliedByTheSync() throws Exception {
		CCSession session = mail.register();
		Notification shown = push(session, mail.deliver("Board meeting", "Agenda inside"));
		for (Notification.Action action : shown.actions) {
			if ("Mark as Read".equals(String.valueOf(action.title))) action.actionIntent.send();
		}
		// The push server can't be had: the action waits for the mail to be indexed.
		MailAccount.waitUntil("the read queued", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("Queueing open action: 1")));
		mail.syncInbox();
		MailAccount.waitUntil("the message read at the server", () -> mail.serverFlag("Board meeting", Flags.Flag.SEEN));
	}

	/** NT7: a read receipt pushed for a sent mail shows "read", and tapping it opens that mail. */
	@Test
	public void readReceiptOpensTheMailThatWasRead() throws Exception {
		mail.deliver("Proposal", "Draft attached");
		mail.register();
		String mid = mail.syncInbox().visibleMids().iterator().next();
		Bundle data = new Bundle();
		data.putString("type", "Read_Receipt");
		data.putString("md5", CanaryCoreRelationsManager.kRelations().md5ForHash(mid));
		// The notifier and the process-safe store outlive this test's application in the test JVM:
		// the store is opened afresh, as by a new process, and the read-receipt channel made anew.
		Field store = CCProcessSafeSharedPreference.class.getDeclaredField("mAppProcessSafeDefaults");
		store.setAccessible(true);
		store.set(null, null);
		CCNotificationsManager.kNotifier().updateReadReceiptNotificationChannel();
		MailAccount.waitUntil("the read-receipt channel", () -> !CCMultiProcessStore.open(CanaryCoreContextManager.kApplicationContext()).getString(CCNotificationsManagerImplementation.CanaryReadReceiptNotificationKey, "").isEmpty());
		Robolectric.setupService(CCFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
		NotificationManager manager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		MailAccount.waitUntil("the receipt notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("An email you sent was just read", shown.extras.getString(Notification.EXTRA_TITLE));

		Robolectric.buildActivity(MailListActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
		MailAccount.waitUntil("the mail opened", () -> CanaryCoreActiveManager.kCore().getActiveThread() != null);
		assertSame(CanaryCoreThreadCache.kThreads().threadForMid(mid), CanaryCoreActiveManager.kCore().getActiveThread());
	}

	/** NT8: an accepted invite posts nothing itself; opened from the tray, the app shows the referral screen. */
	@Test
	public void acceptedInviteOpensTheReferralScreen() {
		mail.register();
		Bundle data = new Bundle();
		data.putString("event", "invite_accepted");
		Robolectric.setupService(CCFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
		NotificationManager manager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		Intent tap = new Intent(CanaryCoreContextManager.kApplicationContext(), MailListActivity.class).putExtra("allowNotificationIntent", true).putExtra("action", "invite_accepted");
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class, tap).setup().get();
		MailAccount.waitUntil("the referral screen", () -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InviteFriendFragment));
	}

	/** What FCM hands the app for a new mail: the push server's data for it. */
	private Notification push(CCSession session, MimeMessage message) throws Exception {
		Bundle data = new Bundle();
		data.putString("session", session.username());
		data.putString("subject", message.getSubject());
		data.putString("sender", message.getFrom()[0].toString());
		data.putString("uid", "1");
		data.putString("token", "push-token");
		data.putString("messageID", message.getMessageID());
		CCFirebaseMessagingService service = Robolectric.setupService(CCFirebaseMessagingService.class);
		service.onMessageReceived(new RemoteMessage(data));
		NotificationManager manager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		MailAccount.waitUntil("the notification", () -> {
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if (n.actions != null) found[0] = n;
			}
			return found[0] != null;
		});
		return found[0];
	}
}
