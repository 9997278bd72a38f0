package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.CanaryCoreTemplatesManager;
import objects.CCTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TemplateListFragmentTest {
	@Test
	public void templatesOpenFromPreferences() throws Exception {
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("TO", "TEMPLATE");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
		assertTrue(String.valueOf(shown), shown instanceof TemplateListFragment);

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(toolbar.getMenu().performIdentifierAction(2, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Fragment edit = host.getChildFragmentManager().getPrimaryNavigationFragment();
		assertTrue(String.valueOf(edit), edit instanceof EditTemplateFragment);

		View root = edit.getView();
		((EditText) root.findViewById(R.id.template_name)).setText("Greeting");
		((EditText) root.findViewById(R.id.subject)).setText("Hello there");
		root.findViewById(R.id.save).performClick();
		WebView editor = root.findViewById(R.id.msg_webview);
		ShadowWebView web = shadowOf(editor);
		System.out.println("JS: " + web.getLastEvaluatedJavascript());
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + java.net.URLEncoder.encode("<body><div id=\"editor\">Dear all,<br>see you</div></body>", "UTF-8").replace("+", "%20") + "\"");
		for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		for (CCTemplate t : CanaryCoreTemplatesManager.kTemplates().allTemplates()) System.out.println("T: " + t.getTitle() + " / " + t.getSubject() + " / " + t.getHtml());
		System.out.println("now: " + host.getChildFragmentManager().getPrimaryNavigationFragment());
	}
}
