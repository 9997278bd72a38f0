/*
 * Checks that CanaryCorePanesManager's copyToClipboard puts the text on the system clipboard and
 * shows a toast naming what was copied. The app is launched and a PreferencesActivity opened from
 * the drawer first. The main looper is idled after each step so that posted work has run before
 * the clipboard and the latest toast are read.
 */
package core.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.dallelin.android.activities.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.MailAccount;

/** X14: copying puts the text on the clipboard and says what was copied. */
@RunWith(RobolectricTestRunner.class)
public class CanaryCorePanesManagerTest {
	@Test
	public void copyPutsTheTextOnTheClipboardAndSaysSo() {
		MailAccount.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();

		CanaryCorePanesManager.kPanes().copyToClipboard("Subject", "Quarterly report");
		shadowOf(Looper.getMainLooper()).idle();

		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Quarterly report", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The toast joins the given label with the word Copied, so the label, not the copied text,
		// is what it shows.
		assertEquals("Subject Copied", ShadowToast.getTextOfLatestToast());
	}
}
