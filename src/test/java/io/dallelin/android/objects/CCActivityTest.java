/*
 * Checks that launching LoginActivity while Robolectric reports no system WebView package shows an
 * alert, and that the alert's positive button starts an ACTION_VIEW intent for a support page. The
 * main looper is idled after the launch and after the click so that posted work runs.
 */
package io.dallelin.android.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import io.dallelin.android.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import testsupport.MailAccount;

/** S22: every screen checks for the system WebView, which the app's mail views need. */
@RunWith(RobolectricTestRunner.class)
public class CCActivityTest {
	@Test
	public void screenOnADeviceWithoutWebViewTellsHowToGetIt() {
		Intent next = MailAccount.launch();
		// A null package makes WebView.getCurrentWebViewPackage return null, which is the
		// no-WebView case under test.
		ShadowWebView.setCurrentWebViewPackage(null);

		Robolectric.buildActivity(LoginActivity.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The intent started by the click is taken from the application shadow's queue of started
		// activities.
		Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString(), help.getDataString().startsWith("https://support.google.com/android/"));
	}
}
