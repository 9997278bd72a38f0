package core.shared;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.color.DynamicColors;
import com.ibm.icu.text.BreakIterator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import managers.preferences.CanaryCorePreferencesManager;

import org.apache.commons.io.FileUtils;

import shared.impls.CCUtilityManagerImplementation;

import static core.managers.CanaryCoreContextManager.kApplicationContext;
import static core.managers.CanaryCorePanesManager.kPanes;
import static shared.CCLocalizationManager.kLocale;

public class CCUtilityManagerAndroid extends CCUtilityManagerImplementation  {

	public static Drawable copyOfImage(Drawable current) {
		return DrawableCompat.wrap(current.getConstantState().newDrawable());
	}

	public static Drawable getTintedImage(int imageId, int colorId) {
		Drawable copyOfImage = copyOfImage(kPanes().getCurrentActivity().getDrawable(imageId));
		copyOfImage.setTint(kPanes().getCurrentActivity().getColor(colorId));

		return copyOfImage;
	}

	public static Drawable getTintedImage(int imageId, String color){
		Drawable copyOfImage = copyOfImage(kPanes().getCurrentActivity().getDrawable(imageId));
		copyOfImage.setTint(Color.parseColor(color));

		return copyOfImage;
	}

	@Override
	public String OsVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public String defaultAppName() {
		return kApplicationContext().getApplicationInfo().loadLabel(kApplicationContext().getPackageManager()).toString();
	}

	@Override
	public Object fullPackageVersion() {
		return "4.19 (469)";
	}

	@Override
	public String getEmojiExpression() {
		if(emojiExpression == null) {
			emojiExpression = "(?:(([\\U0001F1E6-\\U0001F1FF][\\U0001F1E6-\\U0001F1FF])|(\\p{Emoji_Modifier_Base}\\p{Emoji_Modifier})|(\\p{Emoji}\\uFE0F)|([\\p{Emoji_Presentation}\\u26F1])))(?:\\u200D(?:(([\\U0001F1E6-\\U0001F1FF][\\U0001F1E6-\\U0001F1FF])|(\\p{Emoji_Modifier_Base}\\p{Emoji_Modifier})|(\\p{Emoji}\\uFE0F)|([\\p{Emoji_Presentation}\\u26F1]))))*";
		}

		return emojiExpression;
	}

	@Override
	public int getNumberOfWords(String text) {
		String localeIdentifier = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_LANGUAGE);
		Locale locale = (localeIdentifier == null) ? Locale.getDefault() : new Locale(localeIdentifier);
		BreakIterator iterator = BreakIterator.getWordInstance(locale);
		iterator.setText(text);

		int start = iterator.first();
		int end = iterator.next();
		List<String> words = new ArrayList<>();
		while (end != BreakIterator.DONE) {
			String word = text.substring(start, end).trim();
			if (!word.isEmpty()) words.add(word);
			start = end;
			end = iterator.next();
		}

		return words.size();
	}

	@Override
	public String globalHighlightColor() {
		return String.format("#%06X", (0xFFFFFF & Color.valueOf(0.0F, 0.478F, 1.0F).toArgb()));
	}

	@Override
	public String globalHighlightColor(double alpha) {
		return globalHighlightColor().replace("#", "#" + alphaToHexadecimal(alpha));
	}

	@Override
	public String globalYellowColor() {
		return String.format("#%06X", (0xFFFFFF & Color.valueOf(1.0F, 1.0F, 0.0F).toArgb()));
	}

	@Override
	public String globalYellowColor(double alpha) {
		return globalYellowColor().replace("#", "#" + alphaToHexadecimal(alpha));
	}

	@Override
	public boolean isBackground() {
		if(kApplicationContext() == null){
			return true;
		}

		ActivityManager activityManager = (ActivityManager) kApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

		if(runningAppProcesses == null) {
			return true;
		}

		String packageName = kApplicationContext().getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcesses) {
			if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				if (appProcessInfo.processName.equals(packageName)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean isDynamicColorAvailable(){
		return DynamicColors.isDynamicColorAvailable();
	}

	@Override
	public boolean isMediumWidthClass() {
		if(kPanes().getCurrentActivity() == null){
			return false;
		}

		Configuration config = kPanes().getCurrentActivity().getResources().getConfiguration();

		if (config != null) {
			return (config.screenWidthDp >= 600 && config.screenHeightDp >= 480);
		}

		return false;
	}

	@Override
	public boolean isNewerVersion(Object versionA, Object versionB) {
		return ((Integer) versionA) > ((Integer) versionB);
	}
	
	@Override
	public boolean isProblematicMiEditTextVersion() {
		List<String> miVersionKeywords = Arrays.asList("redmi", "xiaomi","poco","pocophone");
		return miVersionKeywords.contains(Build.MANUFACTURER.toLowerCase()) && Build.VERSION.SDK_INT == 29;
	}

	@Override
	public boolean isRightToLeft() {
		return kLocale().isRTL || kApplicationContext().getResources().getConfiguration().getLayoutDirection() == 1;
	}

	@Override
	public Object packageVersion() {
		return 469;
	}

	public boolean readMIVersion() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);

			String miVersionCode = (String) get.invoke(c, "ro.miui.ui.version.code");
			String miVersionName = (String) get.invoke(c, "ro.miui.ui.version.name");

			Log.d("[MI VERSION]", "Version Code: " + miVersionCode);
			Log.d("[MI VERSION]", "Version Name: " + miVersionName);
			
			return miVersionName != null && miVersionName.equalsIgnoreCase("v11");
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public String shortPackageVersion() {
		return packageVersion().toString();
	}

	@Override
	public void showFolderList(String mailServiceUid) {
		kPanes().activityJumpToFoldersPref(mailServiceUid);
	}

	@Override
	public String timeFormat() {
		if(DateFormat.is24HourFormat(kApplicationContext())){
			return "H:mm";
		}

		return "h:mm a";
	}

	@Override
	public void wipeDecryptedDirectory() {
		String dbPath = kApplicationContext().getFilesDir().getPath() + "/CanaryDB";
		String deletePath = dbPath + "/cache/decrypted";

		File deleteDir = new File(deletePath);
		if (deleteDir.exists()) {
			try {
				FileUtils.deleteDirectory(deleteDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
