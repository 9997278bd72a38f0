/*
 * Drives the home-screen widget through Robolectric's widget shadow and checks what its list rows
 * show. One test writes a notification's sender and subject straight into the widget manager and
 * reads row 0 from the list adapter. The other delivers and syncs a real mail through the
 * MailAccount rule and pushes the saved threads to the widget. It then taps the row and follows
 * the started intents through MainActivity into MailListActivity until that same thread is the
 * active one. Both idle the main looper so that updates posted by the provider have landed before
 * the views are read.
 */
package core.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import caches.CanaryCoreThreadCache;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.activities.MainActivity;

import managers.CanaryCoreActiveManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import shared.impls.CanaryCoreWidgetManagerImplementation;

import testsupport.MailAccount;

/** A mail announced by a notification shows on the home-screen widget (NT12). */
@RunWith(RobolectricTestRunner.class)
public class EmailWidgetProviderTest {
	/**
	 * Each test gets a fresh account and server; the first test never calls it directly, the
	 * second delivers, registers and syncs through it.
	 */
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void threadFromNotificationShowsOnWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Updates apply inside a widget host, as a launcher does; a list adapter needs one.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// createWidget instantiates the provider for this layout and returns the id used later to
		// fetch the hosted view.
		int id = widgets.createWidget(EmailWidgetProvider.class, R.layout.widget__emails);

		// Writes one thread from notification fields (sender, subject and two further values) into
		// the widget store; nothing is synced, so any row can only come from this call.
		CanaryCoreWidgetManagerImplementation.kWidgets().saveThreadFromNotification("Ann Lee", "Quarterly report", "42", 1700000000L);
		// Runs what the save posted to the main looper, so the widget update is applied before the
		// list is read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = widgets.getViewFor(id).findViewById(R.id.widgetListView);
		// Asks the adapter for row 0 directly instead of laying the list out; the notification's
		// thread is expected first.
		View row = list.getAdapter().getView(0, null, list);
		// The title holds the sender, the subtitle the subject.
		assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.node_title)).getText().toString());
		assertEquals("Quarterly report", ((TextView) row.findViewById(R.id.node_subtitle)).getText().toString());
	}

	/** A synced inbox thread shows on the widget; tapping it opens the thread in the app. */
	@Test
	public void tappingAThreadOnTheWidgetOpensIt() {
		// Delivering before registering means the first sync already sees the message.
		mail.deliver("Team lunch", "Friday at noon");
		mail.register();
		// The single visible mid is kept to compare with the active thread at the end.
		String mid = mail.syncInbox().visibleMids().iterator().next();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int id = widgets.createWidget(EmailWidgetProvider.class, R.layout.widget__emails);
		// The rows may only appear after background work, hence the polling below rather than a
		// single idle.
		CanaryCoreWidgetManagerImplementation.kWidgets().saveThreads();

		ListView list = widgets.getViewFor(id).findViewById(R.id.widgetListView);
		// Each poll idles the looper and forces a measure and layout at a fixed 1080 by 1920 size,
		// because a ListView creates child rows only during layout; polling stops once row 0 shows
		// the delivered subject.
		MailAccount.waitUntil("the thread on the widget", () -> {
			shadowOf(Looper.getMainLooper()).idle();
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 1920);
			return list.getChildCount() > 0 && "Team lunch".equals(((TextView) list.getChildAt(0).findViewById(R.id.node_subtitle)).getText().toString());
		});
		// Drains every start intent queued so far, so the next one read after the click is the one
		// the tap caused.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// The app's own start.
		}
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The tap's intent opens MainActivity, which then starts the next activity; that start may
		// not be immediate, so it is polled for.
		Robolectric.buildActivity(MainActivity.class, open).setup();
		// A one-slot array lets the lambda hand the found intent back out.
		Intent[] next = new Intent[1];
		MailAccount.waitUntil("the mail list", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Robolectric.buildActivity(MailListActivity.class, next[0]).setup();
		// assertSame demands the very cached thread instance, not an equal copy.
		assertSame(CanaryCoreThreadCache.kThreads().threadForMid(mid), CanaryCoreActiveManager.kCore().getActiveThread());
	}
}
