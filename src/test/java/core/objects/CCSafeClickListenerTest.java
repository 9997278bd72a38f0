/*
 * Attaches a CCSafeClickListener to a plain View and clicks it on Robolectric's clock: a first
 * click counts, one 500 ms later is ignored, and one 2 s after that counts again.
 */
package core.objects;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Compose's back arrow (C1) ignores a second tap that follows within the listener's interval. */
@RunWith(RobolectricTestRunner.class)
public class CCSafeClickListenerTest {
	@Test
	public void secondTapWithinIntervalIsIgnored() {
		int[] calls = {0};
		View view = new View(RuntimeEnvironment.getApplication());
		view.setOnClickListener(new CCSafeClickListener(() -> calls[0]++));

		// Moving the clock ahead first keeps the first click clear of the listener's interval.
		SystemClock.sleep(5000);
		view.performClick();
		SystemClock.sleep(500);
		view.performClick();
		assertEquals(1, calls[0]);

		SystemClock.sleep(2000);
		view.performClick();
		assertEquals(2, calls[0]);
	}
}
