package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import managers.CanaryCoreAlertDialogManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** P2, P3, P8: the key list generates, imports and deletes key rings. */
@RunWith(RobolectricTestRunner.class)
public class PGPKeysFragmentTest {
	@Before
	public void setUp() {
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().clear();
	}

	@Test
	public void generatedKeyIsListed() throws Exception {
		PreferencesActivity activity = open("PGP_GENERATE_KEYS");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.username)).setText("gen@pgp.test");
		((TextView) dialog.findViewById(R.id.passcode)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !managers.pgp.CanaryCorePGPManager.kPGP().allKeys().isEmpty());
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		System.out.println("DBG same=" + (((PGPKeysFragment) shown(activity)).adapter == list.getAdapter()) + " dialogShowing=" + dialog.isShowing() + " keys=" + managers.pgp.CanaryCorePGPManager.kPGP().allKeys().size() + " items=" + list.getAdapter().getItemCount() + " list=" + list.getAdapter() + " frag=" + shown(activity));
		waitUntil(() -> row(activity, "gen@pgp.test") != null);
	}

	@Test
	public void generateWithEmptyFieldsAsksAgainWithWarnings() {
		open("PGP_GENERATE_KEYS");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.username)).setText("typed@pgp.test");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("typed@pgp.test", ((TextView) again.findViewById(R.id.username)).getText().toString());
		assertEquals(View.GONE, again.findViewById(R.id.warningPGPUsername).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.warningPGPPassphrase).getVisibility());
	}

	@Test
	public void importedFileIsListedAndSwipeDeletesIt() throws Exception {
		PreferencesActivity activity = open("PGP_IMPORT_KEYS");
		pick(activity, "bob-public.asc");
		View bob = row(activity, "bob <bob@pgp.test>");
		assertNotNull(bob);

		PGPKeysFragment fragment = (PGPKeysFragment) shown(activity);
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		fragment.swiperCallback.onSwiped(list.getChildViewHolder(bob), ItemTouchHelper.LEFT);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(row(activity, "bob <bob@pgp.test>"));
	}

	@Test
	public void fileWithoutKeysShowsAnError() throws Exception {
		PreferencesActivity activity = open("PGP_IMPORT_KEYS");
		pick(activity, null);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.Could_not_import_keys_from_file),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}

	static PreferencesActivity open(String to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("TO", to);
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static androidx.fragment.app.Fragment shown(PreferencesActivity activity) {
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	/** Answers the file picker the screen started with a copy of a test key file (or a file without keys). */
	static void pick(PreferencesActivity activity, String resource) throws Exception {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		File file = File.createTempFile("keys", ".asc");
		Files.write(file.toPath(), resource == null ? "no keys here".getBytes()
				: PGPKeysFragmentTest.class.getResourceAsStream("/pgp/" + resource).readAllBytes());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list row showing the user ID, scrolled into view; null when the list has none. */
	static View row(PreferencesActivity activity, String userId) {
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			TextView email = holder == null ? null : holder.itemView.findViewById(R.id.emailAddress);
			if (email != null && userId.equals(email.getText().toString())) return holder.itemView;
		}
		return null;
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}
}
