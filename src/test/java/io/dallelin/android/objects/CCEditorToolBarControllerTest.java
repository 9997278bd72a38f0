/*
 * Drives the rich editor's toolbar on the template editor screen of PreferencesActivity. Setup
 * opens that screen, finds the editor and toolbar in the current navigation destination, and fakes
 * the page-finished callback. The tests then check two things: button clicks evaluate the expected
 * JavaScript on the editor, and format states that the page reports through its JavaScript bridge
 * switch the buttons' activated flag. Buttons are found by view tag.
 */
package io.dallelin.android.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.views.CCRichEditor;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** C7: the editor toolbar formats the text and shows the formats at the caret (in the template editor). */
@RunWith(RobolectricTestRunner.class)
public class CCEditorToolBarControllerTest {
	private CCRichEditor editor;
	private LinearLayout toolbar;

	@Before
	public void openTheTemplateEditor() {
		// An empty PackageInfo reports a WebView package as present, the opposite of the null case
		// in CCActivityTest.
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("TO", "TEMPLATE");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Invalidating and then idling rebuilds the options menu, so the toolbar's menu holds its
		// items before one is triggered by id.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The shown page lives in the NavHostFragment's child manager. Its primary navigation
		// fragment is the current destination, and that fragment's view holds the editor and the
		// toolbar.
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		Fragment edit = host.getChildFragmentManager().getPrimaryNavigationFragment();
		editor = edit.getView().findViewById(R.id.msg_webview);
		toolbar = edit.getView().findViewById(R.id.editToolbar);
		// The editor page finishes loading.
		shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/");
	}

	/** The page reports an edit's formats through its bridge, as its script does. */
	private void pageReportsStates(String states) throws Exception {
		// The bridge registered under this name is taken from the WebView shadow, and
		// onStateChange is called by reflection. setAccessible lets the call through whatever the
		// method's access is. The first argument is HTML and the second is a comma-separated state
		// list.
		Object bridge = shadowOf(editor).getJavascriptInterface("CCRichEditorBridge");
		Method report = bridge.getClass().getDeclaredMethod("onStateChange", String.class, String.class);
		report.setAccessible(true);
		report.invoke(bridge, "<b><i>hi</i></b>", states);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void boldFormatsTheSelectionAndTheButtonsFollowTheCaret() throws Exception {
		toolbar.findViewWithTag("BOLD").performClick();
		// The click only evaluates a javascript: URL on the editor; this check does not look at
		// the text on the Java side.
		assertEquals("javascript:RE.exec('bold');", shadowOf(editor).getLastEvaluatedJavascript());

		pageReportsStates("bold,italic");
		assertTrue(toolbar.findViewWithTag("BOLD").isActivated());
		assertTrue(toolbar.findViewWithTag("ITALIC").isActivated());
		assertFalse(toolbar.findViewWithTag("UNDERLINE").isActivated());

		// Each report replaces the previous states, so after "underline" the BOLD button is no
		// longer activated.
		pageReportsStates("underline");
		assertFalse(toolbar.findViewWithTag("BOLD").isActivated());
		assertTrue(toolbar.findViewWithTag("UNDERLINE").isActivated());
	}

	@Test
	public void linkButtonInsertsTheTypedLink() throws Exception {
		toolbar.findViewWithTag("LINK").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// No link at the caret: the page answers false, and the address field starts with the scheme.
		shadowOf(editor).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		EditText link = dialog.findViewById(R.id.link);
		assertEquals("https://", link.getText().toString());
		link.setText("https://example.org/docs");
		((EditText) dialog.findViewById(R.id.title)).setText("the docs");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The slashes in the address come out escaped as \/, and both arguments are single-quoted
		// inside the insertLink call.
		assertEquals("javascript:RE.insertLink('https:\\/\\/example.org\\/docs','the docs');", shadowOf(editor).getLastEvaluatedJavascript());
	}
}
