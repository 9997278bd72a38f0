/*
 * Exercises the template screens in the preferences. Before each test PreferencesActivity opens
 * straight at the template list. shown() idles the looper and returns the current screen, row()
 * lays out the list and finds a row by title, and addTemplate() triggers a toolbar item and
 * returns the editor. pageAnswers() stands in for the editor's WebView by answering its last
 * script with a page holding the body. The tests cover saving and listing, saving through the back
 * dialog, dropping a template without text and deleting one from its row menu. Template names
 * carry a random UUID because the templates manager keeps templates across tests in the process.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import java.net.URLEncoder;
import java.util.UUID;

import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreTemplatesManager;

import objects.CCTemplate;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import testsupport.MailAccount;

/** Templates in the preferences (N1-N3): the list, the editor and the row actions. */
@RunWith(RobolectricTestRunner.class)
public class TemplateListFragmentTest {
	private PreferencesActivity activity;
	private NavHostFragment host;

	@Before
	public void openTheTemplates() {
		// Sets the package that ShadowWebView reports as the current WebView package.
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		// The app's dialog queue is process-wide: a new start has none left from earlier tests' windows.
		CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().clear();
		// TO=TEMPLATE makes the activity open at the template list, as the first test asserts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("TO", "TEMPLATE");
		activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Kept for shown(), which reads the primary navigation fragment from this host.
		host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
	}

	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private View row(String title) {
		RecyclerView rows = shown().getView().findViewById(R.id.recyclerview);
		// measure(0, 0) passes UNSPECIFIED in both directions; the layout to 1000 by 2000 then
		// binds the rows so they can be searched.
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// contentEquals compares with the CharSequence from getText without converting it
			// first.
			if (title.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText())) {
				return rows.getChildAt(i);
			}
		}
		// null means no row has this title; the tests use it to assert a template is not listed.
		return null;
	}

	private EditTemplateFragment addTemplate() {
		// Rebuilding the options menu and idling makes the toolbar hold the current screen's items
		// before one is triggered.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		// performIdentifierAction returns false when no item with id 2 is present, so the assert
		// fails early on a missing item.
		assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(2, 0));
		// The cast throws if the item did not open the editor.
		return (EditTemplateFragment) shown();
	}

	/** The editor page answers the editor's last script with its body, as the WebView would. */
	private static void pageAnswers(EditTemplateFragment edit, String body) throws Exception {
		// The body sits in a div with id "editor" inside the page.
		String page = "<body><div id=\"editor\">" + body + "</div></body>";
		// The value is delivered as a JSON string: the URL-encoded page in double quotes.
		// URLEncoder writes spaces as "+", and the replace turns them into "%20", so "Dear all"
		// goes out as "Dear%20all".
		shadowOf((WebView) edit.getView().findViewById(R.id.msg_webview)).getLastEvaluatedJavascriptCallback()
				.onReceiveValue("\"" + URLEncoder.encode(page, "UTF-8").replace("+", "%20") + "\"");
		// Idling lets the save finish and the navigation back to the list run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** N1, N2: Add opens a new template in the editor; Save stores its name, subject and body and lists it. */
	@Test
	public void addedTemplateIsSavedAndListed() throws Exception {
		assertTrue(shown() instanceof TemplateListFragment);
		EditTemplateFragment edit = addTemplate();
		String name = "Greeting " + UUID.randomUUID();
		((EditText) edit.getView().findViewById(R.id.template_name)).setText(name);
		((EditText) edit.getView().findViewById(R.id.subject)).setText("Hello there");

		// Save must be clicked first so that a script has been evaluated; pageAnswers then answers
		// that script's callback, which carries the save through.
		edit.getView().findViewById(R.id.save).performClick();
		pageAnswers(edit, "Dear all,<br>see you");

		assertTrue(shown() instanceof TemplateListFragment);
		assertTrue(row(name) != null);
		// get() throws if no template has this title, which fails the test.
		CCTemplate saved = CanaryCoreTemplatesManager.kTemplates().allTemplates().stream().filter(t -> name.equals(t.getTitle())).findFirst().get();
		assertEquals("Hello there", saved.getSubject());
		// Jsoup's text() turns the <br> into whitespace, so "Dear all,<br>see you" reads "Dear
		// all, see you".
		assertEquals("Dear all, see you", Jsoup.parse(saved.getHtml()).text());
	}

	/** N2: back with unsaved changes asks first, and Save keeps them. */
	@Test
	public void backAsksToSaveTheChanges() throws Exception {
		EditTemplateFragment edit = addTemplate();
		String name = "Renamed " + UUID.randomUUID();
		((EditText) edit.getView().findViewById(R.id.template_name)).setText(name);

		// With the name changed, back keeps the editor on screen and shows a dialog; its positive
		// button is clicked next.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof EditTemplateFragment);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the dialog's positive button, the body is still read through the page's script, so
		// the page must answer before the list returns.
		pageAnswers(edit, "Hi,<br/>");

		assertTrue(shown() instanceof TemplateListFragment);
		assertTrue(row(name) != null);
	}

	/** A template whose body has no text is not kept. */
	@Test
	public void templateWithoutTextIsNotKept() throws Exception {
		EditTemplateFragment edit = addTemplate();
		String name = "Empty " + UUID.randomUUID();
		((EditText) edit.getView().findViewById(R.id.template_name)).setText(name);

		edit.getView().findViewById(R.id.save).performClick();
		// The body "<br>" has no text, so neither the list nor the templates manager may keep a
		// template with this name.
		pageAnswers(edit, "<br>");

		assertNull(row(name));
		assertFalse(CanaryCoreTemplatesManager.kTemplates().allTemplates().stream().anyMatch(t -> name.equals(t.getTitle())));
	}

	/** N3: a row's menu deletes its template. */
	@Test
	public void rowMenuDeletesTheTemplate() {
		// The template is created and saved through the manager directly, with no editor involved.
		CCTemplate template = CanaryCoreTemplatesManager.kTemplates().createNewTemplate();
		String name = "Old " + UUID.randomUUID();
		template.setTitle(name);
		CanaryCoreTemplatesManager.kTemplates().saveTemplate(template);
		// onResume is called by hand so the list already on screen picks up the template saved
		// behind it.
		shown().onResume();

		// The row's open button shows a popup menu; its listener is then called with the delete
		// item, as a tap on it would do.
		row(name).findViewById(R.id.openButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
		// The removal is polled, as it may not have happened when the listener returns.
		MailAccount.waitUntil("the row's removal", () -> row(name) == null);
		// The template is also gone from the manager, looked up by its uuid.
		assertNull(CanaryCoreTemplatesManager.kTemplates().templateForKey(template.uuid));
	}
}
