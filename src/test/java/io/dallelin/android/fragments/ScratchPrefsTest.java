package io.dallelin.android.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import managers.preferences.CanaryCorePreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class ScratchPrefsTest {
	@Test
	public void gate() throws Exception {
		android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo(); webView.packageName = "com.android.webview"; org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
		Robolectric.buildActivity(io.dallelin.android.activities.MainActivity.class).setup();
		for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		core.managers.CanaryCorePanesManager.kPanes().showPremiumPane();
		for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		System.out.println("AFTER TA " + host.getNavController().getCurrentDestination().getLabel() + " top " + core.managers.CanaryCorePanesManager.kPanes().getTopVisibleFragment());
		System.out.println("TEXTS " + texts(activity.getWindow().getDecorView()));
	}

	@Test
	public void general() throws Exception {
		android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo(); webView.packageName = "com.android.webview"; org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle(); System.out.println("LATEST " + ShadowDialog.getLatestDialog() + " shown " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) + " activityState destroyed=" + activity.isDestroyed());
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		System.gc();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		NavController nav = host.getNavController();
		System.out.println("QUEUE " + managers.CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().size());
		for (Object o : managers.CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue()) { java.lang.reflect.Field f = o.getClass().getDeclaredField("dialog"); f.setAccessible(true); Object dd = ((java.lang.ref.WeakReference) f.get(o)).get(); AlertDialog ad = (AlertDialog) dd; if (ad == null) { System.out.println("Q gone"); continue; } System.out.println("Q showing=" + ad.isShowing() + " " + texts(ad.getWindow().getDecorView())); }
		click(host, "General");
		click(host, "Theme");
		System.out.println("CUR " + (core.objects.CCApplication.kApp().getCurrentActivity() == activity) + " " + core.objects.CCApplication.kApp().getCurrentActivity() + " Q=" + managers.CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().size() + " theme=" + find(host, "Theme"));
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + d + " showing " + (d != null && d.isShowing()));
		ListView lv = ((AlertDialog) d).getListView();
		shadowOf(lv).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("DARK " + CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE) + " night=" + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode()
			+ " isDark=" + managers.CanaryCoreThemeManager.kTheme().isDarkMode());
		System.out.println("SUMMARY " + find(host, "Theme").getSummary());
		click(host, "Language");
		d = ShadowDialog.getLatestDialog();
		lv = ((AlertDialog) d).getListView();
		System.out.println("LANGS " + lv.getAdapter().getCount() + " first " + lv.getAdapter().getItem(0) + " 2nd " + lv.getAdapter().getItem(1));
		shadowOf(lv).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("LANG " + CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_LANGUAGE));
		host = (NavHostFragment) ((PreferencesActivity) core.managers.CanaryCorePanesManager.kPanes().getCurrentActivity()).getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		System.out.println("LANG SUMMARY " + find(host, "Language"));
		click(host, "Browser");
		d = ShadowDialog.getLatestDialog();
		lv = ((AlertDialog) d).getListView();
		System.out.println("BROWSERS " + lv.getAdapter().getCount());
		click(host, "Thread Actions");
		System.out.println("AFTER TA " + host.getNavController().getCurrentDestination().getLabel() + " top " + core.managers.CanaryCorePanesManager.kPanes().getTopVisibleFragment());
	}

	static String texts(android.view.View v) { if (v.getVisibility() != android.view.View.VISIBLE) return ""; if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|"; String r = ""; if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) r += texts(((android.view.ViewGroup) v).getChildAt(i)); return r; }
	static void click(NavHostFragment host, String title) {
		Preference p = find(host, title);
		p.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	static Preference find(NavHostFragment host, String title) {
		Fragment root = host.getChildFragmentManager().getPrimaryNavigationFragment();
		return findByTitle(((PreferencesFragment) root).getPreferenceScreen(), title);
	}
	private static Preference findByTitle(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (!(preference instanceof PreferenceGroup) && title.equals(String.valueOf(preference.getTitle()))) return preference;
			if (preference instanceof PreferenceGroup) {
				Preference found = findByTitle((PreferenceGroup) preference, title);
				if (found != null) return found;
			}
		}
		return null;
	}
}
