/*
 * Keeps the referral state for a single shared instance and drives invitations through the
 * account's link session. Persisted flags, the invite ID, the sender username and the reward value
 * are loaded at construction, and then the server status is fetched. getFromSession picks and
 * checks the account used as sender. inviteMailbox runs a callback chain of invite ID, then
 * dynamic link, then sendInvitationWithCompletion, then compose and send. invitesDict,
 * invitingMail and invitationUrl are shared mutable state that these callbacks read and write.
 */
package managers;

import async.Executor;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.InternetAddress;

import managers.blocks.InviteMailBoxBlock;
import managers.pgp.objects.CCAlertAction;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreTrackingManager;

import objects.CCComposeBuilder;
import objects.CCInviteObject;
import objects.CCNullSafety;
import objects.CCSession;

import org.json.JSONArray;
import org.json.JSONObject;

import resource.LocalStrings;

import shared.CCAnalyticsManager;
import shared.CCLinkSession;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCNotificationsManager;
import shared.CCPurchaseManager;
import shared.CCResourceManager;
import shared.impls.CCAnalyticsManagerImplementation;

public class CanaryCoreReferralManager 
{
	/**
	 * volatile makes sure a thread that sees a non-null instance also sees it fully constructed,
	 * which double-checked locking depends on.
	 */
	private static volatile CanaryCoreReferralManager mInstance;
	
	private static CanaryCoreReferralManager getInstance()
	{
		// The outer check skips the lock once the instance exists, and the inner check stops two
		// threads that both passed the outer check from each constructing one.
		if (mInstance == null) {
			synchronized (CanaryCoreReferralManager.class) {
				if (mInstance == null)
					mInstance = new CanaryCoreReferralManager();
			}
		}
		return mInstance;
	};
	
	public static CanaryCoreReferralManager kRefer()
	{
		return getInstance();
	}
	
	// Keys
	public static final String kReferInviteIDKey = "io.canary.refer.inviteid";
	/**
	 * These strings are storage keys in the user defaults and preferences stores, not values.
	 */
	public static final String kReferInvitationAccepted = "io.canary.refer.invitationaccepted";
	public static final String kReferFromSession = "io.canary.refer.fromsession";
	public static final String kReferTrialExpiryDate = "io.canary.refer.trialexpirydate";
	public static final String kReferFirstInvitationAcceptChecked = "io.canary.refer.firstinvitationacceptchecked";
	
	/**
	 * Mirrors of persisted values, written back to storage whenever the setters below change them.
	 */
	public boolean isInvitationAccepted;
	public boolean isFirstInvitationAcceptChecked;
	/**
	 * getRewardTrialExpiryDate reads this as seconds since the epoch.
	 */
	public int trialExpiryDate;
	public String invitedID;
	public String fromSession;
	/**
	 * Set by inviteMailbox just before sendInvitationWithCompletion reads it to fill the template.
	 */
	public String invitationUrl;
	/**
	 * Maps an invited mailbox to its invite record and is rebuilt from server responses;
	 * setFromUsername clears it.
	 */
	public HashMap<String,CCInviteObject> invitesDict;
	/**
	 * Mailboxes whose invitation is still in flight, so the UI can query isMailBoxInviting.
	 */
	public HashSet<String> invitingMail;
	
	public CanaryCoreReferralManager()
	{
		// Seeds both flags with false when absent, so the reads below get false on first launch.
		CanaryCoreUserDefaults.kDefaults().ensureObject(kReferInvitationAccepted, false);
		CanaryCoreUserDefaults.kDefaults().ensureObject(kReferFirstInvitationAcceptChecked, false);
		
		isInvitationAccepted = CanaryCorePreferencesManager.kPreferences().boolForKey(kReferInvitationAccepted);
		isFirstInvitationAcceptChecked = CanaryCorePreferencesManager.kPreferences().boolForKey(kReferFirstInvitationAcceptChecked);
		trialExpiryDate = CanaryCorePreferencesManager.kPreferences().intForKey(kReferTrialExpiryDate);
		fromSession = CanaryCorePreferencesManager.kPreferences().stringForKey(kReferFromSession);
		invitedID = getSecureString(kReferInviteIDKey);
		invitesDict = new HashMap<String,CCInviteObject>();
		invitingMail = new HashSet<String>();
		
		// Fetch latest invitation status
		fetchInvitationStatus();
	}
	
	/**
	 * When no sender is cached, takes the first enabled account whose link session is
	 * authenticated and persists its username. On every call it then checks that the cached
	 * account still exists, is enabled and is authenticated. If not, it returns null but keeps
	 * fromSession.
	 */
	public CCLinkSession getFromSession() 
	{
		if (fromSession == null) {
			for (CCSession session: CCNullSafety.modifiableList(CanaryCoreAccountsManager.kAccounts().allAccounts))
			{
				if (session.isEnabled())
				{
					CCLinkSession linkSession = CanaryCoreLinkManager.kLinks().getSession(session.username());
					if (linkSession.isAuthenticated()) {
						fromSession = session.username();
						setSecureString(fromSession, kReferFromSession);
						break;
					}
				}
			}
		}
			
		if (fromSession != null) {
			CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(fromSession);
			CCLinkSession linkSession = CanaryCoreLinkManager.kLinks().getSession(fromSession);
			if (session != null && session.isEnabled() && linkSession.isAuthenticated()) {
				return linkSession;
			}
		}
		
		return null;
	}
	
	public String getInvitedID() 
	{ 
		return invitedID; 
	}
	
	/**
	 * A new sender owns a different invite list, so the old entries are dropped and the status is
	 * fetched again for the new account.
	 */
	public void setFromUsername(String username)
	{
		if (username != null && !username.equals(fromSession)) {
			fromSession = username;
			setSecureString(username, kReferFromSession);
			invitesDict.clear();
			
			// Update invitation status
			fetchInvitationStatus();
		}
	}
	
	/**
	 * A non-null fromSession is returned without checking the account again. Only when it is null
	 * does getFromSession run to discover and cache one.
	 */
	public String getFromUsername()
	{
		if (fromSession == null && getFromSession() == null) 
			return null;
		else
			return fromSession;
	}
	
	/**
	 * A null string removes the key instead of storing null.
	 */
	public void setSecureString(String string, String key)
	{
		if (string != null)
			CanaryCoreUserDefaults.kDefaults().setString(key, string);
		else
			CanaryCoreUserDefaults.kDefaults().removeObject(key);
	}
	
	public String getSecureString(String key) 
	{
		return CanaryCoreUserDefaults.kDefaults().getString(key);
	}
	
	/**
	 * The reward is stored as received and read later as the expiry timestamp. The receipt check
	 * then lets purchase state take it into account.
	 */
	public void giveReferReward(int rewardDays)
	{
		trialExpiryDate = (int)(rewardDays);
		CanaryCoreUserDefaults.kDefaults().setInteger(kReferTrialExpiryDate, trialExpiryDate);
		CCPurchaseManager.kPurchase().checkReceipt();
	}
	
	/**
	 * result is an HTTP status code. Only 200 marks the invitation accepted; any other code shows
	 * the warning dialog.
	 */
	public void invitationAccepted(int result)
	{
		if (result == HttpURLConnection.HTTP_OK) {
			isInvitationAccepted = true;
			CanaryCoreUserDefaults.kDefaults().setBool(kReferInvitationAccepted, isInvitationAccepted);
			
			// Fetch latest invitation status
			fetchInvitationStatus();
			
			// Track code
			ConcurrentHashMap<String, String> extra = new ConcurrentHashMap<String, String>();
			extra.put("event", CCAnalyticsManagerImplementation.kAnalyticsPropertyInviteAccepted);
			CCNotificationsManager.kNotifier().sendLocalNotificationForTitle(
					"Canary Pro Extended!", 
					"You accepted the invite! Want Pro for longer? Invite more people!",
					extra, 
					null, null, null);
			
			CCAnalyticsManager.kAnalytics().trackEvent(CCAnalyticsManagerImplementation.kAnalyticsPropertyInviteAccepted);
		}
		else {
			showInvitationWarning();
		}
		
		// Set on both branches, so the first acceptance attempt counts as checked whether it
		// succeeded or failed.
		isFirstInvitationAcceptChecked = true;
		CanaryCorePreferencesManager.kPreferences().setBool(kReferFirstInvitationAcceptChecked, isFirstInvitationAcceptChecked);
	}
	
	/**
	 * Stores the ID, or removes it when null, then accepts only if a valid sender exists and no
	 * invitation was accepted before. The warning is skipped when there are no enabled accounts.
	 */
	public void updateWithInviteID(String string)
	{
		invitedID = string;
		setSecureString(string, kReferInviteIDKey);
		
		if (getFromSession() != null && shouldAcceptInvitation()) {
			getFromSession().getLinkSessionImpl().acceptInvitationIfNeeded();
		}
		else {
			if (CanaryCoreAccountsManager.kAccounts().enabledAccounts() != null && CanaryCoreAccountsManager.kAccounts().enabledAccounts().size() > 0) {
				showInvitationWarning();
			}
		}
	}
	
	public void showInvitationWarning()
	{	
		// The dialog is shown on the main thread, and isInvitationAccepted is read when the
		// runnable runs, which picks the message.
		Executor.executeOnMainThread(new Runnable() {
			public void run() {
				if (isInvitationAccepted) {
					CanaryCoreAlertDialogManager.kDialog().warning(
							CCLocalizationManager.STR(LocalStrings.Error), 
							CCLocalizationManager.STR(LocalStrings.You_have_already_accepted_an_invitation));
				}
				else {
					CanaryCoreAlertDialogManager.kDialog().warning(
							CCLocalizationManager.STR(LocalStrings.Error), 
							CCLocalizationManager.STR(LocalStrings.Could_not_accept_invitation));
				}
			}
		});
	}
	
	public void fetchInvitationStatus() {
		// The invite server reports the sender's invites and the reward they earned.
		CCLinkSession session = getFromSession();
		if (session != null) {
			// The server response is delivered to updateInvitationStatus.
			session.getLinkSessionImpl().fetchInvitedMailboxStatus(this::updateInvitationStatus);
		}
	}
	/**
	 * Merges the server list into invitesDict. A mailbox not yet known is added, and a known one
	 * is replaced only when the new status is "accepted", ignoring case. For example, a local
	 * "Pending" entry stays when the server says "pending" but is replaced by "Accepted".
	 */
	public void updateInvitationStatus(JSONObject jsonDic) { 
		if (jsonDic.has("invites"))
		{
			JSONArray arrayInvitedMails = CCNullSafety.getJSONArray(jsonDic, "invites");
			for (int i = 0; i < arrayInvitedMails.length(); i++)
			{
				CCInviteObject invite = new CCInviteObject(CCNullSafety.getJSONObjectFromArray(arrayInvitedMails, i));
				String invitedMail = invite.getMailbox();
				String status = invite.getInviteStatus();
				if (!invitesDict.containsKey(invitedMail) || status.equalsIgnoreCase("accepted"))
					invitesDict.put(invitedMail, invite);
			}
		}
		
		// The reward is applied on every response, including ones without an "invites" array.
		int reward = CCNullSafety.getJSONInt(jsonDic, "reward");
		giveReferReward(reward);
		
		// Observers of the refer-friend update reload their views from the new state.
		CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationReferFriendUpdated, null);
	}
	
	/**
	 * Builds a local invite record in the JSON shape CCInviteObject is built from, and overwrites
	 * any existing entry for that mailbox.
	 */
	public void addInvitedObj(final String mailbox, final String status)
	{
		JSONObject dic = new JSONObject();
		CCNullSafety.putInJSONObject(dic, "invited_email", mailbox);
		CCNullSafety.putInJSONObject(dic, "status", status);
		CCInviteObject invite = new CCInviteObject(dic);
		
		invitesDict.put(mailbox, invite);
	}
	
	public boolean shouldAcceptInvitation() { return (invitedID != null && !isInvitationAccepted); }
	
	public boolean shouldShowRefer() { return false; }
	
	/**
	 * Returns a copy in HashMap order, so callers may change the list without touching
	 * invitesDict.
	 */
	public ArrayList<CCInviteObject> getInviteList() { return new ArrayList<CCInviteObject>(invitesDict.values()); }
	
	public boolean firstInvitationAcceptChecked() { return isFirstInvitationAcceptChecked; }
	
	public boolean isMailBoxInvited(final String mailbox) { return invitesDict.containsKey(mailbox); }
	
	public boolean isMailBoxInviting(final String mailbox) { return invitingMail.contains(mailbox); }
	
	/**
	 * The long literal makes the multiplication happen in long. For example, 1700000000 × 1000
	 * exceeds the int range but gives 1700000000000 ms as a long.
	 */
	public Date getRewardTrialExpiryDate() 
	{
		return new Date(trialExpiryDate * 1000l);
	}
	
	/**
	 * The block gets false right away for a null mailbox, an already invited mailbox, or no usable
	 * sender; the last case also shows an error alert.
	 */
	public void inviteMailbox(final String mailbox, final InviteMailBoxBlock block)
	{
		if (mailbox == null || isMailBoxInvited(mailbox)) {
			block.call(false);
			return;
		}
		
		if (getFromSession() == null) {
			ArrayList<CCAlertAction> actions = new ArrayList<CCAlertAction>();
			actions.add(CCAlertAction.actionWithTitle(
					CCLocalizationManager.STR(LocalStrings.Ok), () -> {}));
			CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(
					CCLocalizationManager.STR(LocalStrings.Error),
					CCLocalizationManager.STR(LocalStrings.This_account_cannot_be_used_to_refer_a_friend),
					actions);
			block.call(false);
			return;
		}
		
		// Marked as in flight before the async chain, and removed on every completion path below
		// before the block is called.
		invitingMail.add(mailbox);
		
		getFromSession().withInviteID(mailbox,
				(inviteID, error) -> {
					if (inviteID == null) {
						invitingMail.remove(mailbox);
						block.call(false);
						return;
					}

					CanaryCoreLinkManager.kLinks().generateDynamicLink(inviteID,
							(successful, result) -> {
								if (successful) {
									// Stored in the shared field because
									// sendInvitationWithCompletion takes only the mailbox and the
									// block.
									invitationUrl = result;
									sendInvitationWithCompletion(mailbox, success -> {
										// Only a sent invitation is recorded, as "Pending", until
										// a server response reports it accepted.
										if (success) 
											addInvitedObj(mailbox, "Pending");

										invitingMail.remove(mailbox);
										block.call(success);
									});
								}
								else {
									invitingMail.remove(mailbox);
									block.call(false);
								}
							});

					// Runs as soon as the link request is issued, without waiting for it to
					// finish.
					CanaryCoreActiveManager.kCore().refreshFocusedFoldersIfNeeded();
				});
	}
	
	/**
	 * Builds a single-recipient message whose HTML comes from the InviteMsg.html template read as
	 * UTF-8. The [[To]], [[Download]] and [[From]] placeholders are replaced with the contact's
	 * preferred name, invitationUrl and the sender's name.
	 */
	public void sendInvitationWithCompletion(final String mailbox, final InviteMailBoxBlock block)
	{
		CCComposeBuilder builder = new CCComposeBuilder();
		InternetAddress address = new InternetAddress();
		address.setAddress(mailbox);
		ArrayList<InternetAddress> list = new ArrayList<InternetAddress>();
		list.add(address);
		builder.to = list;
		builder.subject = "You should try Canary Mail";
		
		// The sender account is looked up by the cached username in fromSession.
		CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(fromSession);
		URL url = CCResourceManager.kResources().getUrlForResource("InviteMsg.html");
		try {
			builder.baseHtml = Resources.toString(url, StandardCharsets.UTF_8)
					.replace("[[To]]", CanaryCoreContactManager.kContacts().contactForMailbox(mailbox).preferredName())
					.replace("[[Download]]", invitationUrl)
					.replace("[[From]]", session.yourName);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		builder.fromSession = session;
		builder.type = 0;
		builder.attachments = new ArrayList<>();
		builder.inlineForwardedAttachments = new ArrayList<>();
		builder.inlineDisplayedAttachments = new ConcurrentHashMap<>();

		// Generates the EML first, then sends it from the current sender's link username. The
		// archive-on-send preference is passed through. Both success and failure report to the
		// block and post the refer-friend update notification; only success is tracked in
		// analytics.
		builder.generateEMLWithCallbackBlock(
				result -> {
					// Send msg
					CanaryCoreSendingManager.kSender().sendMessageWithSession(
							getFromSession().getLinkSessionImpl().username, 
							result.builder, 
							builder, 
							null, 
							null, 
							null,
							() -> {
								CCLog.d("[Referral][Invite sent]", "Success");
								block.call(true);
								
								CCAnalyticsManager.kAnalytics().trackEvent(CCAnalyticsManagerImplementation.kAnalyticsPropertyInviteSent);
								
								CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationReferFriendUpdated, null);
							},
							error -> {
								// A null error is logged as an empty string.
								CCLog.d("[Referral][Invite sent] Failed:", (error!=null)?error.toString():"");

								block.call(false);
								
								CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationReferFriendUpdated, null);
							},
							CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ARCHIVE_ON_SEND),
							10L,
							null);
				},
				CanaryCoreTrackingManager.kTrack().shouldTrackMessage()
		);
	}
}
