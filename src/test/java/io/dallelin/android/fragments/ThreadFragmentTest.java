/*
 * Checks that a thread opened other than from the list shows its message. It reuses
 * ThreadViewPagerFragmentTest's helpers to deliver, register and sync one message, then takes the
 * thread of the first visible inbox message. Making that thread active must put a ThreadFragment
 * on top showing the message and mark it Seen on the server. After back, showing the same thread
 * as a new pane must give a modal ThreadFragment with the same message.
 */
package io.dallelin.android.fragments;

import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.registerAndSync;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.shownMessage;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import caches.CanaryCoreThreadCache;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.activities.MailListActivity;

import javax.mail.Flags;

import managers.CanaryCoreActiveManager;

import objects.CCThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

/** A thread opened from elsewhere than the list (T2): search, widget and notifications; person and dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ThreadFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void aThreadMadeActiveOrShownModallyShowsItsMessage() {
		mail.deliver("Elsewhere", "Found it");
		registerAndSync(mail);
		// MailListActivity is built so the panes manager has an activity to show thread panes in.
		Robolectric.buildActivity(MailListActivity.class).setup();
		// With one message delivered, the first visible mid is that message; next() throws if the
		// inbox shows none.
		CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mail.session.inbox().visibleMids().iterator().next());

		CanaryCoreActiveManager.kCore().setActiveThread(thread);
		// Idling lets the pane change from the active thread take effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CanaryCorePanesManager.kPanes().getTopVisibleFragment() instanceof ThreadFragment);
		shownMessage(CanaryCorePanesManager.kPanes().getTopVisibleFragment(), "Found it");
		// Opening the thread is expected to set \Seen on the server copy; the wait polls until it
		// does.
		MailAccount.waitUntil("\\Seen on the server", () -> mail.serverFlag("Elsewhere", Flags.Flag.SEEN));
		// Back closes this ThreadFragment before the thread is opened again as a modal pane.
		CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();

		CanaryCorePanesManager.kPanes().showNewThreadPane(thread);
		shadowOf(Looper.getMainLooper()).idle();
		// The cast fails if the top fragment is not a ThreadFragment.
		ThreadFragment modal = (ThreadFragment) CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		assertTrue(modal.isModal);
		shownMessage(modal, "Found it");
	}
}
