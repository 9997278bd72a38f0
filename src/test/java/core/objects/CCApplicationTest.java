/*
 * Checks that the application Robolectric created and started is the CCApplication singleton, and
 * that its start gave the shared core this application's context and an Android startup manager.
 * assertSame requires the very same objects, not equal ones.
 */
package core.objects;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.managers.CanaryCoreContextManager;
import core.shared.CCStartupManagerAndroid;

import managers.CanaryCoreStartupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting the app (S1) gives the shared core its platform factory and context. */
@RunWith(RobolectricTestRunner.class)
public class CCApplicationTest {
	@Test
	public void onCreateSetsFactoryAndContext() {
		CCApplication app = (CCApplication) RuntimeEnvironment.getApplication();

		assertSame(app, CCApplication.kApp());
		assertSame(app.getApplicationContext(), CanaryCoreContextManager.kApplicationContext());
		assertTrue(CanaryCoreStartupManager.kStartup() instanceof CCStartupManagerAndroid);
	}
}
