package testsupport;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import core.objects.CCApplication;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The app's own Application as Android's host starts it: before onCreate the host installs the
 * content providers that the manifest declares (androidx.startup's InitializationProvider among
 * them, which initializes WorkManager). Robolectric doesn't, so robolectric.properties names this.
 */
public class HostApplication extends CCApplication {
	@Override
	public void onCreate() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
			for (ProviderInfo provider : info.providers) {
				ContentProvider instance = (ContentProvider) Class.forName(provider.name).getDeclaredConstructor().newInstance();
				instance.attachInfo(this, provider);
				ShadowContentResolver.registerProviderInternal(provider.authority, instance);
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
