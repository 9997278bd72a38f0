package core.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.dallelin.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import shared.impls.CanaryCoreWidgetManagerImplementation;

/** A mail announced by a notification shows on the home-screen widget (NT12). */
@RunWith(RobolectricTestRunner.class)
public class EmailWidgetProviderTest {
	@Test
	public void threadFromNotificationShowsOnWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Updates apply inside a widget host, as a launcher does; a list adapter needs one.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int id = widgets.createWidget(EmailWidgetProvider.class, R.layout.widget__emails);

		CanaryCoreWidgetManagerImplementation.kWidgets().saveThreadFromNotification("Ann Lee", "Quarterly report", "42", 1700000000L);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = widgets.getViewFor(id).findViewById(R.id.widgetListView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.node_title)).getText().toString());
		assertEquals("Quarterly report", ((TextView) row.findViewById(R.id.node_subtitle)).getText().toString());
	}
}
