package io.dallelin.android.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import core.managers.CanaryCorePanesManager;
import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import objects.CCFolder;
import objects.CCSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class ScratchReadTest {
	@Rule public MailAccount mail = new MailAccount();

	static void dump(View v, String ind) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		String id = ""; try { id = v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
		if (v.getVisibility() == View.VISIBLE) System.out.println("SCRATCH " + ind + v.getClass().getSimpleName() + " " + id + t);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
	}

	static View threadRow(MailListFragment list) {
		for (int i = 0; i < list.outlets.recyclerview.getChildCount(); i++) {
			View c = list.outlets.recyclerview.getChildAt(i);
			if (list.outlets.recyclerview.getChildViewHolder(c) instanceof io.dallelin.android.holders.MailListThreadViewHolder) return c;
		}
		return null;
	}

	static void find(View v, java.util.List<core.webviews.CCWebView> out) {
		if (v instanceof core.webviews.CCWebView) out.add((core.webviews.CCWebView) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void explore() throws Exception {
		PackageInfo wv = new PackageInfo(); wv.packageName = "com.google.android.webview";
		ShadowWebView.setCurrentWebViewPackage(wv);
		mail.deliver("First", "Hello one");
		mail.deliver("Second", "Hello two");
		CCSession s = mail.register();
		CCFolder inbox = mail.syncInbox();
		MailListActivity a = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MailListFragment list = CanaryCorePanesManager.kPanes().getMailListFragment();
		MailAccount.waitUntil("row", () -> threadRow(list) != null);
		org.robolectric.shadows.ShadowLog.stream = System.out;
		threadRow(list).performClick();
		for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			System.out.println("SCRATCH frag " + f);
			for (Fragment c : f.getChildFragmentManager().getFragments()) System.out.println("SCRATCH  child " + c + " " + (c instanceof ThreadFragment ? ((ThreadFragment) c).getThread() : ""));
		}
		Fragment top = CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		System.out.println("SCRATCH top " + top);
		
		for (javax.mail.internet.MimeMessage m : mail.server.getReceivedMessages()) System.out.println("SCRATCH seen? " + m.getSubject() + " " + m.getFlags().contains(javax.mail.Flags.Flag.SEEN));
		java.util.List<core.webviews.CCWebView> wvs = new java.util.ArrayList<>();
		find(top.getView(), wvs);
		for (core.webviews.CCWebView w : wvs) { org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL l = shadowOf(w).getLastLoadDataWithBaseURL(); System.out.println("SCRATCH html " + (l == null ? null : l.data)); }
		ThreadViewPagerFragment pager = (ThreadViewPagerFragment) top;
		pager.viewPager2.setCurrentItem(3);
		for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
		for (Fragment c : pager.getChildFragmentManager().getFragments()) System.out.println("SCRATCH  child " + c + " " + (c instanceof ThreadFragment && ((ThreadFragment) c).getThread() != null ? ((ThreadFragment) c).getThread().subject() : ""));
		for (javax.mail.internet.MimeMessage m : mail.server.getReceivedMessages()) System.out.println("SCRATCH seen? " + m.getSubject() + " " + m.getFlags().contains(javax.mail.Flags.Flag.SEEN));
	}
}
