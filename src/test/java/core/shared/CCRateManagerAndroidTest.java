/*
 * Walks the rating prompt through MailListActivity: with the has-rated preference and the prompt
 * state cleared, one sent-mail event and two read-mail events bring up the "Enjoying" question, a
 * positive answer brings up the Play Store question, and a second positive answer starts an
 * activity whose data is the market URI for this package. The @After method clears the same two
 * values again, so later tests start unrated with no prompt pending. message() reads the text of
 * the latest dialog, and only while it is showing.
 */
package core.shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreEventsManager;
import managers.CanaryCoreRateManager;
import managers.preferences.CanaryCorePreferencesManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shared.impls.CCRateManagerImplementation;
import testsupport.MailAccount;

/** X6: after a sent and a read mail the app asks for a rating; with no in-app review it opens the Play Store listing. */
@RunWith(RobolectricTestRunner.class)
public class CCRateManagerAndroidTest {
	@Rule public MailAccount mail = new MailAccount();

	@After
	public void forgetRating() {
		CanaryCorePreferencesManager.kPreferences().setBool(CCRateManagerImplementation.kRatePrefHasRated, false);
		CanaryCoreRateManager.kRating().setPromptState(false);
	}

	@Test
	public void happyUserIsSentToThePlayStoreListing() {
		mail.register();
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		// Idling first lets main-looper work posted during setup run before the rate state is
		// reset below.
		shadowOf(Looper.getMainLooper()).idle();
		// Not rated yet, and no earlier prompt is waiting for an answer.
		CanaryCorePreferencesManager.kPreferences().setBool(CCRateManagerImplementation.kRatePrefHasRated, false);
		CanaryCoreRateManager.kRating().setPromptState(false);

		// A mail sent, then two read, each at its own time.
		CanaryCoreRateManager.kRating().incrementEvent(CanaryCoreEventsManager.kFeatureEventSentEmail);
		shadowOf(Looper.getMainLooper()).idle();
		CanaryCoreRateManager.kRating().incrementEvent(CanaryCoreEventsManager.kFeatureEventReadEmail);
		shadowOf(Looper.getMainLooper()).idle();
		CanaryCoreRateManager.kRating().incrementEvent(CanaryCoreEventsManager.kFeatureEventReadEmail);
		// Compared with the string from the app's resources, so the check follows whatever text
		// the resources hold.
		MailAccount.waitUntil("the rating question", () -> message().equals(activity.getString(R.string.Enjoying_Canary)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MailAccount.waitUntil("the Play Store question", () -> message().equals(activity.getString(R.string.How_about_a_rating_on_the_Play_Store_then)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AtomicReference<Intent> opened = new AtomicReference<>();
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so
		// updateAndGet keeps the first one seen; otherwise a later poll would get null or a
		// different intent.
		MailAccount.waitUntil("the Play Store", () -> opened.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
		// Built from the running package name, so the expected URI matches whatever application id
		// the build uses.
		assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(), opened.get().getDataString());
	}

	private static String message() {
		// Returns "" when there is no dialog or it has been dismissed, so the waits always compare
		// a non-null string and keep polling.
		if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) return "";
		TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return text == null ? "" : text.getText().toString();
	}
}
