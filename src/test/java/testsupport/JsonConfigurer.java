package testsupport;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * The code is compiled against JSON-java's org.json (unchecked JSONException); this makes the
 * sandbox load that same library instead of the Android platform's copy, whose checked
 * JSONException fails the bytecode check of the code's multi-catch clauses.
 */
public class JsonConfigurer extends AndroidConfigurer {
	public JsonConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquirePackage("org.json.");
	}
}
