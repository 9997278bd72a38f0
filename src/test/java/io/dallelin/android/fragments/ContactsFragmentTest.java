/*
 * Robolectric tests for the contacts screen. Each test has the MailAccount rule deliver a message,
 * then opens the contacts list from a freshly set-up MailListActivity and searches for the sender
 * before acting on that sender's row. open() must run before search(), because search() reads the
 * ContactsFragment that open() stores in a field. The helpers only walk the RecyclerView's
 * currently attached child rows.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreContactManager;
import managers.CanaryCoreReferralManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

/** K1-K4: the people seen in mail are listed, searched, shown in a profile and made favourites. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	/** K2: browse and search. */
	@Test
	public void sendersSeenInMailAreListedAndSearched() throws Exception {
		// The sender's address string is both the search key and the text expected in the row's
		// mailbox view.
		String sender = mail.deliver("Hello", "Hi there").getFrom()[0].toString();
		RecyclerView list = search(open(), sender);
		assertEquals(sender, mailboxes(list).get(0));
	}

	@Test
	public void theHeartMakesTheSenderAFavouriteAndBack() throws Exception {
		String sender = mail.deliver("Hello", "Hi there").getFrom()[0].toString();
		RecyclerView list = search(open(), sender);
		row(list, sender).findViewById(R.id.favourite_button).performClick();

		assertTrue(CanaryCoreContactManager.kContacts().isPinnedMailbox(sender));
		// The pinned mailbox is lower-cased before comparing, so this holds only while the
		// delivered sender address is itself lower case.
		assertEquals(sender, CanaryCoreContactManager.kContacts().pinnedContacts().get(0).mailbox().toLowerCase());

		// The row is looked up again, so this second click toggles the pin back on whatever view
		// now shows the sender.
		row(list, sender).findViewById(R.id.favourite_button).performClick();
		assertFalse(CanaryCoreContactManager.kContacts().isPinnedMailbox(sender));
	}

	@After
	public void endTrial() {
		// Runs after every test, including those that never granted a trial, passing a zero
		// reward.
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
	}

	/** K3: a contact's profile shows the mails from them. */
	@Test
	public void tappingAContactShowsTheirProfileWithTheirMail() throws Exception {
		String sender = mail.deliver("Project kickoff", "Monday").getFrom()[0].toString();
		RecyclerView list = search(open(), sender);
		// Profiles are a paid feature: the invite server granted a two-week trial.
		CanaryCoreReferralManager.kRefer().updateInvitationStatus(new JSONObject().put("reward", System.currentTimeMillis() / 1000 + 14 * 24 * 3600));
		// The reward above is a Unix time in seconds: now plus 14*24*3600 = 1,209,600 seconds.
		// Idling the main looper runs the work the tap posted.
		row(list, sender).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A one-element array, because the lambda can only capture effectively final locals.
		PersonFragment[] person = new PersonFragment[1];
		// Each poll rescans the fragments, since the PersonFragment and its mail may appear only
		// after later polls.
		MailAccount.waitUntil("the profile with the mail", () -> {
			for (Fragment fragment : open.getActivity().getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PersonFragment) person[0] = (PersonFragment) fragment;
			}
			return person[0] != null && texts(person[0].getView()).contains("Project kickoff");
		});
		assertTrue(texts(person[0].getView()).contains(sender));
	}

	/**
	 * Depth-first: collects the text of every TextView under the view, in child order.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * Set by open() and read by search() and by the profile test.
	 */
	private ContactsFragment open;

	/** The contacts list, opened from the mail list as the drawer's contacts row does. */
	private RecyclerView open() {
		mail.register();
		mail.syncInbox();
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		CanaryCorePanesManager.kPanes().showContactsFragment();
		// Idling runs the pending fragment work, so the fragment manager lists the
		// ContactsFragment.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ContactsFragment) open = (ContactsFragment) fragment;
		}
		return open.outlets.recyclerview;
	}

	/** Types the sender's unique name into the search field, until only they are listed. */
	private RecyclerView search(RecyclerView list, String sender) {
		SearchView search = (SearchView) open.outlets.SearchToolBar.getMenu().findItem(R.id.menuSearch).getActionView();
		// For sender "ann@host" the query is "ann", and passing false means the query is not
		// submitted.
		search.setQuery(sender.substring(0, sender.indexOf('@')), false);
		MailAccount.waitUntil("only the sender listed", () -> mailboxes(list).size() == 1 && mailboxes(list).contains(sender));
		return list;
	}

	private static List<String> mailboxes(RecyclerView list) {
		List<String> mailboxes = new ArrayList<>();
		// Only attached children are read, and repeated mailbox texts are kept once.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView mailbox = list.getChildAt(i).findViewById(R.id.mailbox);
			if (mailbox != null && !mailboxes.contains(mailbox.getText().toString())) mailboxes.add(mailbox.getText().toString());
		}
		return mailboxes;
	}

	private static View row(RecyclerView list, String mailbox) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView shown = list.getChildAt(i).findViewById(R.id.mailbox);
			if (shown != null && mailbox.equals(shown.getText().toString())) return list.getChildAt(i);
		}
		// Fails the test when no attached row shows that exact mailbox.
		throw new AssertionError("no row " + mailbox);
	}
}
