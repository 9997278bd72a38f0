package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

/** What the screen tests share: finding a preference row and letting the app's posted work run. */
public final class Screens {
	private Screens() {
	}

	/** The preference with this title, searched through nested groups, or null. */
	public static Preference findByTitle(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				Preference found = findByTitle((PreferenceGroup) preference, title);
				if (found != null) return found;
			} else if (title.equals(String.valueOf(preference.getTitle()))) {
				return preference;
			}
		}
		return null;
	}

	/** Idles the main looper a few times, giving the app's executors time to post back to it. */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
