/*
 * Keeps the app's theme choices (dark mode, follow-system, dynamic color, icon type) in an
 * in-memory JSON object mirrored to a file in the database directory, and tints toolbars, menus
 * and drawables. The constructor loads that file, or defaults when it cannot, before calling
 * updateColor. Getters read the JSON and fall back on any error. updateThemFileIfNeeded copies
 * user defaults into the JSON and writes the file on a background task, and updateTheme and
 * updateDynamicTheme both start from that sync.
 */
package core.shared;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import async.ParallelExecutor;

import com.google.android.material.color.DynamicColors;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import managers.preferences.CanaryCorePreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

import shared.CCLog;
import shared.impls.CCThemeManagerImplementation;

import static core.managers.CanaryCoreContextManager.kApplicationContext;
import static core.managers.CanaryCoreContextManager.kContext;
import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreUserDefaults.kDefaults;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_APP_ICON_TYPE;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_APP_MATCH_SYSTEM_COLOR;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE;

public class CCThemeManagerAndroid extends CCThemeManagerImplementation {

	/**
	 * File name under the database directory; it is read once in the constructor and rewritten
	 * whole by storeThemeFile.
	 */
	private static final String ThemeFile = "CanaryTheme";
	/**
	 * Current theme state; setters change it in memory first, so getters see new values before the
	 * background write finishes.
	 */
	private JSONObject theme;

	public CCThemeManagerAndroid() {
		theme = readThemeFile();
		updateColor();
	}

	/**
	 * Used when the file is missing or unreadable; currentIconType is not set here, so iconType
	 * then falls back to 0.
	 */
	private JSONObject getDefaultThemeJSON() {
		JSONObject defaultTheme = new JSONObject();

		try {
			defaultTheme.put("IsDarkTheme", true);
			defaultTheme.put("IsSystemTheme", false);
			defaultTheme.put("MatchSystemColor", DynamicColors.isDynamicColorAvailable());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return defaultTheme;
	}

	private boolean isThemeFileExist() {
		return new File(kContext().getDatabaseFile(), ThemeFile).exists();
	}

	/**
	 * Any read or parse failure, such as an empty or truncated file, yields the defaults instead
	 * of an exception.
	 */
	private JSONObject readThemeFile() {
		if (!isThemeFileExist()) {
			return getDefaultThemeJSON();
		}

		try {
			File file = new File(kContext().getDatabaseFile(), ThemeFile);
			StringBuffer contents = new StringBuffer();
			FileReader reader = new FileReader(file.getAbsolutePath());
			BufferedReader br = new BufferedReader(reader);
			String line;

			while ((line = br.readLine()) != null) {
				contents.append(line).append("\n");
			}

			String json = contents.toString();
			br.close();
			reader.close();

			return new JSONObject(json);
		} catch (Exception e) {
			return getDefaultThemeJSON();
		}
	}

	/**
	 * Overwrites the whole file with the serialized theme; errors are only logged, so the
	 * in-memory state can be newer than the file.
	 */
	private void storeThemeFile(){
		File file = new File(kContext().getDatabaseFile(), ThemeFile);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			FileWriter fileWriter = new FileWriter(file.getAbsolutePath());
			fileWriter.write(theme.toString());
			fileWriter.flush();
			fileWriter.close();
		} catch (Exception e) {
			Log.e("StoreThemeFile: ", "error in storing theme file");
		}
	}

	/**
	 * Tints every menu icon, including those in submenus, and the navigation icon; does nothing
	 * unless given a Context and a Toolbar.
	 */
	@Override
	public void applyThemeForToolbar(Object object, Object toolbar) {
		if ((object instanceof Context) && (toolbar instanceof Toolbar)) {
			Toolbar appCompat = (Toolbar) toolbar;
			applyThemeForMenu(object, appCompat.getMenu());
			applyThemeForDrawable(object, appCompat.getNavigationIcon());
		}
	}

	@Override
	public void applyThemeForMenu(Object object, Object menuObj) {
		if ((object instanceof Context) && (menuObj instanceof Menu)) {
			Menu menu = (Menu) menuObj;
			// Recurses into submenus so nested item icons get the same tint.
			for (int index = 0; index < menu.size(); index++) {
				applyThemeForDrawable(object, menu.getItem(index).getIcon());

				if (menu.getItem(index).hasSubMenu()) {
					applyThemeForMenu(object, menu.getItem(index).getSubMenu());
				}
			}
		}
	}

	@Override
	public void applyThemeForDrawable(Object object, Object iconObj) {
		// A null icon fails instanceof, so items without icons are skipped rather than throwing.
		if ((object instanceof Context) && (iconObj instanceof Drawable)) {
			DrawableCompat.setTint((Drawable) iconObj, getColor(object, R.color.material_on_background_emphasis_high_type));
		}
	}

	@Override
	public int getColor(Object object, int colorRes) {
		if (object instanceof Context) {
			return ContextCompat.getColor((Context) object, colorRes);
		} else {
			// Callers without a Context get 0, which as a color int is fully transparent black.
			return 0;
		}
	}

	@Override
	public int iconType() {
		try {
			return theme.getInt("currentIconType");
		} catch (Exception e) {
			CCLog.d("[Theme]","error in getting icon type");
			return 0;
		}
	}

	@Override
	public boolean isDarkMode() {
		try {
			// When following the system on API 30 or higher, reads the live night-mode flag from
			// the current activity's configuration instead of the stored IsDarkTheme; any failure,
			// such as no current activity, lands in the catch and reports dark.
			if (isSystemTheme() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				return CanaryCorePanesManager.kPanes().getCurrentActivity().getApplicationContext().getResources().getConfiguration().isNightModeActive();
			}

			return theme.getBoolean("IsDarkTheme");
		} catch (Exception e) {
			CCLog.d("[Theme]", "error in getting dark mode");
			return true;
		}
	}

	@Override
	public boolean isSystemTheme() {
		try {
			return theme.getBoolean("IsSystemTheme");
		} catch (Exception e) {
			CCLog.d("[Theme]", "error in getting system theme");
			return false;
		}
	}

	@Override
	public boolean matchSystemColor() {
		try {
			return theme.getBoolean("MatchSystemColor");
		} catch (Exception e) {
			CCLog.d("[Theme]", "error in getting system theme");
			// A missing key falls back to whether dynamic color is available on this device,
			// matching the default JSON.
			return DynamicColors.isDynamicColorAvailable();
		}
	}

	@Override
	public void updateDynamicTheme() {
		// Syncs stored values first, then recreates both the mail list and current activity so
		// they are rebuilt with the new settings.
		updateThemFileIfNeeded();
		kPanes().getMailListActivity().recreate();
		kPanes().getCurrentActivity().recreate();
	}

	@Override
	public void updateIconType() {
		try {
			// Copies the icon type from preferences and persists the whole theme in the
			// background.
			theme.put("currentIconType", CanaryCorePreferencesManager.kPreferences().intForKey(KEY_PREFS_APP_ICON_TYPE));
			ParallelExecutor.kAsync().executeAsync(this::storeThemeFile);
		} catch (JSONException e) {
			Log.e("updateThemFileIfNeeded: ", "theme not updated!");
		}
	}

	@Override
	public void updateThemFileIfNeeded() {
		boolean newMatchSystemColorValue = kDefaults().getBool(KEY_PREFS_APP_MATCH_SYSTEM_COLOR);
		boolean newIsDarkThemeValue;
		boolean newIsSystemThemeValue;
		int newIconType = kDefaults().getInteger(KEY_PREFS_APP_ICON_TYPE);

		// Dark-mode setting 2 means follow the system, as updateTheme also maps it;
		// isNightModeActive exists only from API 30, so older devices take the explicit branch.
		if (kDefaults().getInteger(KEY_PREFS_DARK_MODE) == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			newIsSystemThemeValue = true;

			try {
				newIsDarkThemeValue = kPanes().getCurrentActivity().getApplicationContext().getResources().getConfiguration().isNightModeActive();
			} catch (Exception e) {
				// If reading from the current activity fails, the application context's
				// configuration is used instead.
				newIsDarkThemeValue = kApplicationContext().getResources().getConfiguration().isNightModeActive();
			}
		} else {
			newIsSystemThemeValue = false;
			newIsDarkThemeValue = kDefaults().getBool(KEY_PREFS_DARK_MODE);
		}

		// Writes only when at least one of the four values differs. Example: stored IsSystemTheme
		// false with setting 2 on API 30 makes newIsSystemThemeValue true, so all four keys are
		// rewritten and saved.
		if (isDarkMode() != newIsDarkThemeValue || isSystemTheme() != newIsSystemThemeValue || matchSystemColor() != newMatchSystemColorValue || newIconType != iconType()) {
			try {
				theme.put("IsDarkTheme", newIsDarkThemeValue);
				theme.put("IsSystemTheme", newIsSystemThemeValue);
				theme.put("MatchSystemColor", newMatchSystemColorValue);
				theme.put("currentIconType", newIconType);

				ParallelExecutor.kAsync().executeAsync(this::storeThemeFile);
			} catch (JSONException e) {
				Log.e("updateThemFileIfNeeded: ", "theme not updated!");
			}
		}
	}

	@Override
	public void updateTheme() {
		// updateColor runs before the sync, and night mode is set last from the same preference: 1
		// forces night, 2 follows the system, and any other value, such as 0, forces day.
		updateColor();
		updateThemFileIfNeeded();

		if (CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE) == 1) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		} else if (CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE) == 2) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		} else {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}
	}

}
