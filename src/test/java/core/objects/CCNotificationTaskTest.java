/*
 * Drives fetch-mode notifications end to end with the MailAccount rule: a first mail is delivered,
 * the account registered and synced and notifications validated, then a second mail is delivered
 * and the network reported up so WorkManager's network constraint lets the worker run. One test
 * waits for a notification whose text is the new subject and checks its title and three actions;
 * the other first switches off the account's notifications preference, then checks that the new
 * mail is fetched but nothing is posted. titled and networkUp are static helpers shared by both
 * tests.
 */
package core.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import core.managers.CanaryCoreContextManager;

import java.util.ArrayList;
import java.util.List;

import managers.preferences.CanaryCorePreferencesManager;

import objects.CCSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import shared.CCNotificationsManager;

import testsupport.MailAccount;

/** NT9: fetch-mode notifications: the periodic worker fetches new mail and posts a notification for it. */
@RunWith(RobolectricTestRunner.class)
public class CCNotificationTaskTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void workerPostsANotificationForNewMail() {
		// The first mail is already in the synced inbox before notifications are validated; only
		// the mail delivered afterwards is expected on the shade.
		mail.deliver("Welcome", "Hello");
		mail.register();
		mail.syncInbox();
		CCNotificationsManager.kNotifier().validateNotifications();
		mail.deliver("Fresh news", "Read all about it");
		// Reported only after the second delivery; until then the worker's network constraint
		// keeps it from running, and the wait below would time out.
		networkUp();

		MailAccount.waitUntil("the new-mail notification", () -> titled("Fresh news").size() == 1);
		Notification shown = titled("Fresh news").get(0);
		assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).startsWith("sender"));
		List<String> actions = new ArrayList<>();
		for (Notification.Action action : shown.actions) actions.add(String.valueOf(action.title));
		assertEquals(3, actions.size());
	}

	@Test
	public void noNotificationForAnAccountSwitchedOff() {
		mail.deliver("Welcome", "Hello");
		CCSession session = mail.register();
		mail.syncInbox();
		// SESS_KEY builds the per-account key from the notifications preference key and the
		// username; it is set to false before validateNotifications, so the switch is in place
		// when the work is set up.
		CanaryCorePreferencesManager.kPreferences().setBool(CCSession.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS, session.username()), false);
		CCNotificationsManager.kNotifier().validateNotifications();
		mail.deliver("Quiet news", "Nothing to see");
		networkUp();

		// Two visible mids show that the worker ran and fetched the new mail, and only then does
		// the absence of a notification prove anything.
		MailAccount.waitUntil("the new mail fetched", () -> mail.session.inbox().visibleMids().size() == 2);
		assertEquals(0, titled("Quiet news").size());
	}

	/** The notifications on the shade whose text is the given subject. */
	static List<Notification> titled(String subject) {
		NotificationManager manager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> found = new ArrayList<>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Matching is on EXTRA_TEXT, which carries the subject; String.valueOf turns a missing
			// text into "null", which never equals a real subject.
			if (subject.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) found.add(notification);
		}
		return found;
	}

	/** What the device reports once its network is up, which WorkManager's network constraint waits for. */
	static void networkUp() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The capabilities are attached to the network the shadow already reports as active.
		Network network = connectivity.getActiveNetwork();
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
		// Each callback registered so far is told the network is available and has validated
		// internet access; a callback registered after this call hears nothing.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onAvailable(network);
			callback.onCapabilitiesChanged(network, capabilities);
		}
	}
}
