package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import classes.CCLimiter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import core.managers.CanaryCorePermissionsManager;

import io.dallelin.android.activities.MainActivity;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreStartupManager;
import managers.CanaryCoreActiveManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCLoginObject;
import objects.CCSession;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import shared.impls.CCViewManagerImplementation;

/**
 * A mail account for tests: a GreenMail IMAP+SMTP server on free loopback ports with one user of
 * a unique address. As a JUnit rule it starts before and cleans up after each test:
 * <pre>
 * &#64;Rule public MailAccount mail = new MailAccount();
 *
 * CCSession session = mail.register();     // launches the app (MainActivity, foreground), signs in
 *                                          // through the manual IMAP/SMTP login (S11) and registers
 *                                          // the session as PersonalizeFragment does (S13)
 * mail.deliver("Subject", "Body");         // a message from a unique sender lands in the server inbox
 * CCFolder inbox = mail.syncInbox();       // the app's own sync until its inbox lists every message
 *                                          // of the server inbox
 * MailAccount.waitUntil("a reply", () -> ...); // idles the main looper while the app's executors work
 * </pre>
 * {@link #launch()} alone starts the app as the host does; {@link #login()} gives the typed
 * settings, for tests that drive the sign-in screen themselves. After the test the account is
 * deleted through the app's own path and the server stops.
 */
public class MailAccount extends ExternalResource {
	private static final AtomicInteger counter = new AtomicInteger();
	private static final long TIMEOUT_MS = 60000;

	public final String address = unique("user");
	public final String password = "secret-" + counter.incrementAndGet();
	public GreenMail server;
	/** The registered account; set it when a test registers through the screens, so it is deleted. */
	public CCSession session;

	/** A fresh address on every call, so tests don't see each other's mail. */
	public static String unique(String name) {
		return name + counter.incrementAndGet() + "-" + Long.toString(System.nanoTime(), 36) + "@example.org";
	}

	@Override
	protected void before() {
		server = new GreenMail(new ServerSetup[]{ServerSetup.IMAP.dynamicPort(), ServerSetup.SMTP.dynamicPort()});
		server.start();
		server.setUser(address, address, password);
	}

	@Override
	protected void after() {
		try {
			if (session != null) {
				AtomicReference<Boolean> deleted = new AtomicReference<>();
				CanaryCoreAccountsManager.kAccounts().deleteAccountAsync(session, false, deleted::set);
				waitUntil("the account's deletion", () -> deleted.get() != null);
				// Deleting the account of the shown folder leaves none shown: back to All Inboxes.
				CanaryCoreActiveManager.kCore().setInboxForSessionActive(null);
				// These refresh the views through the app's limiter, whose pass blocks a pool thread
				// on the main looper. Robolectric clears that looper when the test ends (a device's
				// never is), which would leave the limiter busy for the tests after: let it finish.
				waitUntil("the views' refresh", () -> !viewsLimiter().isUpdating);
			}
		} finally {
			server.stop();
		}
	}

	private static CCLimiter viewsLimiter() {
		try {
			Field limiter = CCViewManagerImplementation.class.getDeclaredField("limiter");
			limiter.setAccessible(true);
			return (CCLimiter) limiter.get(CanaryCoreViewManager.kViews());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The settings a user types into the manual IMAP/SMTP form for this account. */
	public CCLoginObject login() {
		CCLoginObject login = new CCLoginObject();
		login.username = address;
		login.password = password;
		login.imapUsername = "";
		login.imapPassword = "";
		login.smtpUsername = "";
		login.smtpPassword = "";
		login.imapHostname = server.getImap().getBindTo();
		login.imapPort = server.getImap().getPort();
		login.imapConnectionType = 0;
		login.smtpHostname = server.getSmtp().getBindTo();
		login.smtpPort = server.getSmtp().getPort();
		login.smtpConnectionType = 0;
		// Plain connections to a server without a trusted certificate.
		login.allowInsecureCertificate = true;
		return login;
	}

	/**
	 * Starts the app as the host does on a device with a WebView: the launcher MainActivity runs the
	 * app's startup, and the process comes to the foreground (Robolectric runs no androidx.startup
	 * provider, which would report that on a device). Returns the activity that the app asked for
	 * next, left unstarted.
	 */
	public static Intent launch() {
		return launch(null);
	}

	/** {@link #launch()} by an intent from another app, e.g. a link the app handles; null for the launcher's. */
	public static Intent launch(Intent intent) {
		// The device has a WebView, as Android devices do. The app's dialog queue is process-wide: a
		// new start has none left from earlier tests' windows.
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().clear();
		// Its startup routes to the first screen again, and no permission requests are left that
		// earlier tests' windows never answered.
		CanaryCoreStartupManager.kStartup().main = false;
		try {
			Field permissions = Class.forName(CanaryCorePermissionsManager.class.getName() + "$Loader").getDeclaredField("INSTANCE");
			permissions.setAccessible(true);
			permissions.set(null, new CanaryCorePermissionsManager());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// What the androidx.startup provider does for a new process on a device: WorkManager for this app.
		WorkManagerImpl.setDelegate(null);
		WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
		LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
		process.setCurrentState(Lifecycle.State.RESUMED);
		(intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent)).setup();
		AtomicReference<Intent> next = new AtomicReference<>();
		waitUntil("the app's first screen", () -> next.updateAndGet(i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next.get();
	}

	/**
	 * Launches the app and signs in through the manual IMAP/SMTP login with {@link #login()};
	 * returns the validated, not yet registered session.
	 */
	public CCSession signIn() {
		launch();
		AtomicReference<Object> outcome = new AtomicReference<>();
		CanaryCoreAccountsManager.kAccounts().attemptToLoginWithObject(login(), outcome::set, outcome::set, (title, current, max) -> {});
		waitUntil("the sign-in", () -> outcome.get() != null);
		if (!(outcome.get() instanceof CCSession)) {
			fail("sign-in failed: " + outcome.get());
		}
		return (CCSession) outcome.get();
	}

	/** Signs in and registers the session as PersonalizeFragment does; returns once it has an inbox. */
	public CCSession register() {
		session = signIn();
		CanaryCoreAccountsManager.kAccounts().registerAccount(session);
		waitUntil("the account's folders", () -> session.inbox() != null);
		return session;
	}

	/** Delivers a message from a unique sender to this account's server inbox; returns it. */
	public MimeMessage deliver(String subject, String body) {
		try {
			MimeMessage message = GreenMailUtil.createTextEmail(address, unique("sender"), subject, body, server.getSmtp().getServerSetup());
			server.getManagers().getUserManager().getUser(address).deliver(message);
			return message;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Creates folders on the server (GreenMail starts with INBOX only), e.g. "Sent", "Drafts". */
	public void createServerFolders(String... names) {
		try {
			Store store = server.getImap().createStore();
			store.connect(address, password);
			try {
				for (String name : names) {
					store.getFolder(name).create(Folder.HOLDS_MESSAGES);
				}
			} finally {
				store.close();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Number of messages in a folder on the server, as the server itself holds them. */
	public int serverCount(String folder) {
		try {
			Store store = server.getImap().createStore();
			store.connect(address, password);
			try {
				Folder f = store.getFolder(folder);
				return f.exists() ? f.getMessageCount() : 0;
			} finally {
				store.close();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the server's INBOX holds the message with this subject with the flag set. */
	public boolean serverFlag(String subject, Flags.Flag flag) {
		try {
			Store store = server.getImap().createStore();
			store.connect(address, password);
			try {
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				for (Message message : inbox.getMessages()) {
					if (subject.equals(message.getSubject())) return message.isSet(flag);
				}
				throw new AssertionError("no message " + subject);
			} finally {
				store.close();
			}
		} catch (MessagingException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the app's own inbox sync: the server sync until the app has stored every message of the
	 * server inbox, then the local sync until its inbox lists them all (threads in headers()).
	 */
	public CCFolder syncInbox() {
		assertNotNull("register() first", session);
		CCFolder inbox = session.inbox();
		int expected = serverCount("INBOX");
		inbox.synchronizeServer();
		waitUntil("the inbox's server sync of " + expected + " messages", () -> inbox.localUids().count() >= expected && !inbox.isSyncing());
		inbox.synchronizeLocally();
		waitUntil("the inbox listing " + expected + " messages", () -> inbox.visibleMids().size() >= expected);
		return inbox;
	}

	/** Idles the main looper, letting the app's background executors run, until done holds. */
	public static void waitUntil(String what, BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
