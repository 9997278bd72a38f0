package objects.search;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.search.SearchView;
import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.fragments.SearchFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class ScratchSOSearchTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void search() throws Exception {
		mail.deliver("Quarterly invoice", "Body one");
		mail.deliver("Lunch plans", "Body two");
		javax.mail.Store st = mail.server.getImap().createStore(); st.connect(mail.address, mail.password);
		javax.mail.Folder arch = st.getFolder("Archive"); arch.create(javax.mail.Folder.HOLDS_MESSAGES);
		arch.appendMessages(new javax.mail.Message[]{com.icegreen.greenmail.util.GreenMailUtil.createTextEmail(mail.address, "old@example.org", "Old invoice from March", "archived body", mail.server.getSmtp().getServerSetup())});
		st.close();
		objects.CCSession s = mail.register();
		mail.syncInbox();
		System.out.println("ARCHIVE " + s.archive() + " local " + (s.archive() == null ? null : s.archive().localUids().count()));
		MailListActivity a = Robolectric.buildActivity(MailListActivity.class).setup().get();
		idle(20);
		BottomNavigationView nav = a.findViewById(R.id.bottom_nav_toolbar);
		System.out.println("NAV " + nav);
		nav.setSelectedItemId(R.id.app_bar_search);
		idle(20);
		SearchFragment f = null;
		for (Fragment x : a.getSupportFragmentManager().getFragments()) { System.out.println("Fragment: " + x); if (x instanceof SearchFragment) f = (SearchFragment) x; }
		SearchView sv = f.getView().findViewById(R.id.searchView);
		sv.show();
		idle(10);
		sv.getEditText().setText("invoice");
		for (int i = 0; i < 12; i++) { idle(40); System.out.println("--- " + i); androidx.recyclerview.widget.RecyclerView rv = f.getView().findViewById(R.id.recyclerViewSearchResults); System.out.println("vis " + rv.getVisibility() + " count " + rv.getAdapter().getItemCount() + " sr " + f.getView().findViewById(R.id.searchResultLayout).getVisibility()+ " sel " + f.getView().findViewById(R.id.select_result_layout).getVisibility()); for (int k = 0; k < rv.getAdapter().getItemCount(); k++) System.out.println("  item " + ((io.dallelin.android.adapters.SearchAdapter) rv.getAdapter()).getItem(k)); printTexts(f.getView().findViewById(R.id.recyclerViewSearchResults)); }
	}

	static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40); } }

	private static void printTexts(View view) {
		if (view == null) { System.out.println("null view"); return; }
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("Text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
