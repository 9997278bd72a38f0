package io.dallelin.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;

import javax.mail.Folder;
import javax.mail.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class ScratchDrawerTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void explore() throws Exception {
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		for (String name : new String[]{"Sent", "Trash", "Archive", "Projects"}) {
			Folder f = store.getFolder(name); if (!f.exists()) f.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
		}
		store.close();
		mail.deliver("Hello", "x");
		mail.register();
		objects.CCFolder inbox = mail.syncInbox();
		System.out.println("DBG unread " + inbox.numUnreadEmails() + " mids " + inbox.visibleMids());
		for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		System.out.println("DBG unread 3s later " + inbox.numUnreadEmails());
		System.out.println("DBG unread after refresh " + inbox.numUnreadEmails() + " keys " + caches.CanaryCoreKeyCache.kKeys().keysForFolder(inbox).size() + " unread? " + shared.CCRealm.kRealm().isMidUnread(inbox.visibleMids().iterator().next())+ " flags " + shared.CCRealm.kRealm().flagsForMid(inbox.visibleMids().iterator().next()));
		MailListActivity a = Robolectric.buildActivity(MailListActivity.class).setup().get();
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		RecyclerView menu = a.findViewById(R.id.menuList);
		System.out.println("DBG count " + menu.getAdapter().getItemCount() + " children " + menu.getChildCount() + " h " + menu.getHeight());
		for (classes.CCOutlineNode n : ((io.dallelin.android.adapters.FolderListAdapter) menu.getAdapter()).getCurrentList()) System.out.println("DBG node " + n.el.getClass().getSimpleName() + " '" + n.title() + "' group " + n.isGroup + " count " + n.count() + " exp " + n.isExpanded() + " type " + menu.getAdapter().getItemViewType(((io.dallelin.android.adapters.FolderListAdapter) menu.getAdapter()).getCurrentList().indexOf(n)));
		for (int i = 0; i < menu.getChildCount(); i++) System.out.println("DBG holder " + menu.getChildViewHolder(menu.getChildAt(i)).getClass().getSimpleName() + " pos " + menu.getChildViewHolder(menu.getChildAt(i)).getAdapterPosition());
		for (int i = 0; i < menu.getChildCount(); i++) { System.out.println("DBG row"); print(menu.getChildAt(i), " "); }
	}

	static String name(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return ""; } }
	private static void print(View view, String ind) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) System.out.println("DBG " + ind + name(view) + " '" + ((TextView) view).getText() + "'");
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), ind + " ");
	}
}
