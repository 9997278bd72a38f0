/*
 * Checks that CanaryCorePermissionsManager makes two callers asking for the same permission share
 * one system prompt. A login activity is set up and the camera permission is requested twice, with
 * the looper idled in between; the shadow's last requested permission must be the same object both
 * times. Granting the permission and feeding the result back through onRequestPermissionsResult
 * must then call both callbacks with true.
 */
package core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.dallelin.android.activities.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import testsupport.MailAccount;

/** S21: callers that ask for a permission while its prompt is open share that one prompt and its answer. */
@RunWith(RobolectricTestRunner.class)
public class CanaryCorePermissionsManagerTest {
	@Test
	public void callersWaitingOnOnePromptAllGetItsAnswer() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, MailAccount.launch()).setup().get();
		List<Boolean> answers = new ArrayList<>();

		CanaryCorePermissionsManager.kPermissions().requestPermission(Manifest.permission.CAMERA, answers::add);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
		CanaryCorePermissionsManager.kPermissions().requestPermission(Manifest.permission.CAMERA, answers::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(prompt, shadowOf(activity).getLastRequestedPermission());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The prompt's own request code and permissions are passed back, so the answer matches the
		// single prompt both callers joined; granting first makes the app's permission state agree
		// with it.
		activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

		assertEquals(List.of(true, true), answers);
	}
}
