/*
 * Sends per-message mail actions (archive, delete, mark read, fetch EML, pin) to a notification
 * server, subscribes devices and emails, and builds local notifications for new messages and for
 * read receipts. Server calls go through post and get, which wrap OkHttp requests and pass the
 * response text or the error to a callback; per-message actions are first queued on the serial
 * queue, so their requests are issued in call order. Notification channel ids are cached in
 * notificationChannelsMap in front of process-shared preferences, and every read or change of them
 * runs inside synchronized methods. Background fetch work is logged into epochs keyed by task id,
 * and taskDidCompleteForTaskId closes a fetch by taking the pending completion through
 * completeWithResult, then logging and printing that task's epoch.
 */
package shared.impls;

import async.ParallelExecutor;
import async.SerialExecutor;

import caches.CanaryCoreHeaderCache;

import classes.PersistentCounter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.mail.internet.InternetAddress;

import managers.CCFeatureType;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCNotificationFetchBlock;
import managers.blocks.CCNotificationResponseBlock;
import managers.blocks.CompletionBlock;
import managers.blocks.TextCompletionBlock;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CCTrackingStruct;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import objects.CCCallback;
import objects.CCContact;
import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCFolderObject;
import objects.CCHeader;
import objects.CCNotificationsEpoch;
import objects.CCNotificationsLog;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCSession;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCProcessSafeSharedPreference;
import shared.CCRealm;
import shared.CCResourceManager;
import shared.CCTime;

abstract public class CCNotificationsManagerImplementation
{
	protected static String TAG = "[NOTIFICATIONS]";

	/**
	 * Prefix for per-session channel keys, joined as prefix + "_" + session; for session "work"
	 * the key is "CanaryNotificationKey_work".
	 */
	protected static String CanaryNotificationKey = "CanaryNotificationKey";
	public static String CanaryGroup = "CanaryGroup";
	public static String CanaryChannel = "CanaryChannel";
	/**
	 * Key under which the read-receipt channel id is kept, both in notificationChannelsMap and in
	 * process-shared preferences.
	 */
	public static String CanaryReadReceiptNotificationKey = "CanaryReadReceiptNotificationKey";

	protected String WorkerName = "FetchNotificationTask";

	/**
	 * Within this class it is only ever OR-ed with each task's result, so once a fetch reports new
	 * data it stays true.
	 */
	protected boolean didFetchNewData;
	public int lastKnownUnreadCount;
	/**
	 * Serial queue for server actions, so requests from archive, delete, read, EML and email
	 * subscription are added to the network in the order they were asked for.
	 */
	protected SerialExecutor queue = new SerialExecutor("canary.notifications");
	/**
	 * Runs channel creation and the preference write that records the new channel id.
	 */
	protected SerialExecutor prefQueue = new SerialExecutor("canary.notifications.prefs");
	protected SerialExecutor notificationIndexingQueue = new SerialExecutor("canary.notifications.indexing");
	/**
	 * In-memory cache of channel ids keyed by the same strings used in process-shared preferences;
	 * compound check-then-put steps on it happen inside synchronized methods.
	 */
	protected ConcurrentHashMap notificationChannelsMap = new ConcurrentHashMap();
    /**
     * Maps task id to its CCNotificationsEpoch; filled lazily by epochForTask.
     */
    private ConcurrentHashMap logs;

    /**
     * Device push token last passed to registerDeviceToken.
     */
    private String token;

    protected PersistentCounter counter = new PersistentCounter("FetchNotificationCounter");

	/**
	 * Pending fetch completion; completeWithResult takes it and clears it under the object lock,
	 * so each stored completion runs at most once.
	 */
	private CCNotificationFetchResult fetchCompletionBlock;

	private double lastSyncTime;

	private Set hashes;
	/**
	 * Set to null once a pending completion has been called.
	 */
	private HashSet syncHashes;

	/**
	 * Completions in a row that reported no new data; validateNoDataState returns it to 0 when it
	 * reaches 3.
	 */
	private int consecutiveNoData;

	public CCNotificationsManagerImplementation()
	{
		super();

        logs = new ConcurrentHashMap();

		this.syncHashes = new HashSet();

		// Channel setup runs on prefQueue, and the method queues its own preference write there as
		// well, so that write runs after this job ends.
		this.prefQueue.executeAsync(() -> this.createReadReceiptChannelIfNeeded());
		
		ParallelExecutor.kAsync().executeAsync(()->
		{
			// Replays stored logs into the in-memory epochs with isBackgroundThread false, so
			// logTask does not write them back to the database a second time.
			CCRealm.kRealm().enumerateAllLogsWithBlock((taskId, account, operation, logText, success, value, date) ->
			{
				CCNotificationsManagerImplementation.this.logTask(taskId, account, operation, logText, success, value, date, false);
			});
		});


		// When the feature lock state changes, notifications are validated again off the notifying
		// thread.
		CanaryCoreNotificationService.kNotifications().addObserver((CanaryCoreNotificationService.NotificationFeatureLockUpdated), (observer, arg) ->
		{
			ParallelExecutor.kAsync().executeAsync(CCNotificationsManagerImplementation.this::validateNotifications);
		});
	}

	private String kArchivePostFormat()
	{
		return this.kURLFormat("post/archive");
	}

	private String kDeletePostFormat()
	{
		return this.kURLFormat("post/delete");
	}

	private String kEMLURLPostFormat()
	{
		return this.kURLFormat("post/eml");
	}

	private String kNewsletterPostFormat()
	{
		return this.kURLFormat("newsletter");
	}

	/**
	 * Pin requests use their own host, with the session hash and the message hash as path
	 * segments.
	 */
	private String kPinUrl(String sessionHash, String hash)
	{
		return "https://receipts.mailapp.example/pin/" + sessionHash + "/" + hash;
	}

	private String kReadPostFormat()
	{
		return this.kURLFormat("post/read");
	}

	/**
	 * Every endpoint except pin and subscribeEmailWithEndpoint shares this base; for example,
	 * kArchivePostFormat gives the base followed by "post/archive".
	 */
	private String kURLFormat(String ver)
	{
		return "https://notifications.mailapp.example/" + ver;
	}

    /**
     * Returns the field itself rather than a copy, so callers see and can change the live epochs.
     */
    public ConcurrentHashMap allLogs()
	{
		return this.logs;
	}

    /**
     * Posts user, device, uid, key and target folder to the archive endpoint; the completion gets
     * true only when post reports no error.
     */
    public void archiveUid(Object uid, CCSession session, String key, @Nonnull CompletionBlock completionBlock)
	{
		// When any argument is null the completion is called at once on the caller's thread with
		// false and no request is made.
		if(uid != null && session != null && key != null)
		{
			this.queue.executeAsync(()->
			{
				String deviceId = CanaryCorePreferencesManager.kPreferences().deviceID();
				CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Archiving: " + uid.toString());

				HashMap body = new HashMap();

				CCNullSafety.putMap(body, "user", session.username());
				CCNullSafety.putMap(body, "device", deviceId);
				CCNullSafety.putMap(body, "uid", uid);
				CCNullSafety.putMap(body, "key", key);

				String folder = session.archivePath();

				// Sessions with no archive path fall back to a folder named "Archive".
				CCNullSafety.putMap(body, "folder", folder == null ? "Archive" : folder);

				this.post(new JSONObject(body), this.kArchivePostFormat(), (e, data) ->
				{
					if(e != null)
					{
						CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Archiving failed: " + e.toString());
					}
					else
					{
						CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Successfully Archived: " + uid);
					}
					completionBlock.call(e == null);
				});
			});
		}
		else
		{
			completionBlock.call(false);
		}
	}

	public boolean canUsePushNotifications()
	{
		// Both the user preference for server notifications and the push notification feature must
		// be on.
		return CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS) && CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePushNotifications);
	}

	public void clearNotificationPanel()
	{
		throw new RuntimeException("Stub!!");
	}

	/**
	 * Finishes a pending fetch: the stored completion is taken and cleared under the lock, so when
	 * several tasks complete concurrently only one call sees it and returns true.
	 */
	public boolean completeWithResult(boolean result)
	{
		synchronized(this)
		{
			CCNotificationFetchResult completion = this.fetchCompletionBlock;
			this.fetchCompletionBlock = null;
			// A true result refreshes the active folder and the views even when no completion is
			// pending.
			if(result)
			{
				CanaryCoreActiveManager.kCore().withActiveFolder((CCFolderObject folder) ->
				{
					// Outline folders are groups that regenerate their merged headers; other
					// folders drop redundant headers.
					if(folder.isOutline())
					{
						((CCFolderGroup)folder).generateHeadersNow();
					}
					else
					{
						((CCFolder)folder).purgeRedundantHeadersNow();
					}
				});

				CanaryCoreViewManager.kViews().refreshViewsIfNeeded();
			}

			// The return value tells taskDidCompleteForTaskId whether it should run the
			// end-of-fetch steps.
			if(completion != null)
			{
				completion.call(result);
				this.syncHashes = null;
				return true;
			}

			return false;
		}
	}

	protected synchronized void createChannelForSession(@Nonnull String session)
	{
		throw new RuntimeException("Stub!!");
	}

	public synchronized void createChannelIfNeeded(@Nonnull String session)
    {
        // An empty id means neither the cache nor preferences hold a channel for this session.
        if(this.getChannelIdForSession(session).isEmpty())
                    {
                        this.createChannelForSession(session);
                    }
	}

	protected synchronized void createChannelWithGroup(@Nonnull String name, @Nonnull String channel, String groupId)
	{
		throw new RuntimeException("Stub!!");
	}

	public synchronized void createReadReceiptChannelIfNeeded()
	{
		// A random UUID suffix gives each newly created channel a distinct id, such as
		// "CanaryChannel_" followed by a UUID.
		String channel = CanaryChannel + "_" +  UUID.randomUUID().toString();
		if(CCNullSafety.nullOrEmpty(this.getChannelIdForReadReceipt()))
		{
			// The map is updated before the queued creation runs, so lookups made in the meantime
			// already return the new id.
			this.notificationChannelsMap.put(CanaryReadReceiptNotificationKey, channel);

			this.prefQueue.executeAsync(() ->
			{
				this.createChannelWithGroup(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Read_Receipts)), channel, null);
				// Persisting the id lets later lookups and other processes find the channel
				// through getChannelIdForReadReceipt.
				CCProcessSafeSharedPreference.appProcessSafeDefaults().putString(CanaryReadReceiptNotificationKey, channel);
			});
		}
	}

	public synchronized void deleteChannelGroupForSession(@Nonnull String session)
	{
		throw new RuntimeException("Stub!!");
	}

	public synchronized void deleteReadReceiptNotificationChannel()
	{
		throw new RuntimeException("Stub!!");
	}

	/**
	 * Same flow as archiveUid without the folder field: null arguments complete with false at
	 * once, otherwise the result is true only when post reports no error.
	 */
	public void deleteUid(Object uid, CCSession session, String key, @Nonnull CompletionBlock completionBlock)
	{
		if(uid != null && session != null && key != null)
		{
			this.queue.executeAsync(() ->
			{
				String deviceId = CanaryCorePreferencesManager.kPreferences().deviceID();
				CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Deleting: " + uid.toString());

				HashMap body = new HashMap();

				CCNullSafety.putMap(body, "user", session.username());
				CCNullSafety.putMap(body, "device", deviceId);
				CCNullSafety.putMap(body, "uid", uid);
				CCNullSafety.putMap(body, "key", key);

				this.post(new JSONObject(body), this.kDeletePostFormat(), (e, data) ->
				{
					if(e != null)
					{
						CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Deleting failed: " + e.toString());
					}
					else
					{
						CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Successfully Deleted: " + uid);
					}

					completionBlock.call(e == null);
				});
			});
		}
		else
		{
			completionBlock.call(false);
		}
	}

	public CCNotificationsEpoch epochForTask(String taskId)
	{
        // A null task id yields a new epoch that is not stored, so callers always get an epoch to
        // work with.
        if(taskId == null)
            return new CCNotificationsEpoch();

        if(!this.logs.containsKey(taskId))
		{
			this.logs.put(taskId, new CCNotificationsEpoch());
		}

		return (CCNotificationsEpoch)this.logs.get(taskId);
	}

	/**
	 * Posts user, device, uid and key to the EML endpoint and reads the reply as a JSON object.
	 */
	public void fetchEML(Object uid, CCSession session, String key, @Nonnull CCNotificationFetchBlock completionBlock)
	{
		this.queue.executeAsync(() ->
		{
			String deviceId = CanaryCorePreferencesManager.kPreferences().deviceID();
			CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Fetching eml: " + uid.toString());

			HashMap body = new HashMap();

			CCNullSafety.putMap(body, "user", session.username());
			CCNullSafety.putMap(body, "device", deviceId);
			CCNullSafety.putMap(body, "uid", uid);
			CCNullSafety.putMap(body, "key", key);

			this.post(new JSONObject(body), this.kEMLURLPostFormat(), (e, data) ->
			{
				JSONObject completion;
				try
				{
					if(e == null)
					{
						completion = new JSONObject(data);
						Iterator<String> keys = completion.keys();
						// The first key whose value reads as a string is passed with that value to
						// the completion and ends the callback; a key whose value is not a string
						// logs, calls the completion with (0, null) and moves on to the next key.
						while(keys.hasNext())
						{
							String takeNText = keys.next();
							try
							{
								completionBlock.call(takeNText, completion.getString(takeNText));
								return;
							}
							catch(JSONException exception)
							{
								exception.printStackTrace();
								completionBlock.call(0, null);
							}
						}
					}
					else
					{
						CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Fetch failed with error: " + e.toString());
						completionBlock.call(0, null);
					}
				}
				catch (JSONException parsingException)
				{
					parsingException.printStackTrace();
				}
			});
		});
	}

	public void get(String url, TextCompletionBlock completionBlock)
	{
		// Plain GET; the response body text goes to the completion with a null error.
		Request request = new Request.Builder().url(url).build();

		CCCallback callback = new CCCallback((call, response) ->
		{
			// requireNonNull throws if the response has no body.
			completionBlock.call(null, Objects.requireNonNull(response.body()).string());
		}, (call, e) ->
		{
			// On a transport failure the exception text is wrapped in a new Exception and passed
			// with null data.
			completionBlock.call(new Exception(e.toString()), null);
		});

		CanaryCoreNetworkManager.kNetwork().add(request, callback);
	}

	/**
	 * Checks the cache first, then preferences; returns an empty string when neither holds an id.
	 * Only non-empty stored ids are cached, so a missing id is looked up in preferences again on
	 * each call.
	 */
	public synchronized String getChannelIdForReadReceipt()
	{
		if(this.notificationChannelsMap.containsKey(CanaryReadReceiptNotificationKey))
		{
			return (String)this.notificationChannelsMap.get(CanaryReadReceiptNotificationKey);
		}

		String channel = CCProcessSafeSharedPreference.appProcessSafeDefaults().getString(CanaryReadReceiptNotificationKey, "");
		if(!channel.isEmpty())
		{
			this.notificationChannelsMap.put(CanaryReadReceiptNotificationKey, channel);
		}
		return channel;
	}

	/**
	 * Same lookup as getChannelIdForReadReceipt, keyed by the session prefix plus the session,
	 * with an empty string meaning no channel.
	 */
	public synchronized String getChannelIdForSession(String session)
	{
		String key = CanaryNotificationKey + "_" +  session;

		if(this.notificationChannelsMap.containsKey(key))
		{
			return (String)this.notificationChannelsMap.get(key);
		}

		String channel = CCProcessSafeSharedPreference.appProcessSafeDefaults().getString(key, "");
		if(!channel.isEmpty())
		{
			this.notificationChannelsMap.put(key, channel);
		}
		return channel;
	}

    public String getFCMToken()
    {
        return this.token;
    }

    /**
     * The result is based on didFetchNewData, so call it after taskDidCompleteForTaskId has folded
     * in the current result.
     */
    public void incrementConsecutiveCounts()
	{
		if(this.didFetchNewData)
        {
            this.consecutiveNoData = 0;
        }
		else
        {
            this.consecutiveNoData += 1;
        }
	}

	/**
	 * Calls the per-session overload for each enabled account; that overload has an empty body
	 * here.
	 */
	public void indexFetchedUids()
	{
		Iterator accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts().iterator();
		while (accounts.hasNext())
		{
			CCSession session = (CCSession)accounts.next();
			this.indexFetchedUids(session);
		}
	}

	public void indexFetchedUids(CCSession session) {}

	/**
	 * For key "sync" and username "user1" this returns "sync_user1".
	 */
	protected String kSessionKey(CCSession session, String key)
	{
		return key + "_" + session.username();
	}

	public String kSubscribeDeviceFCMTokenPostFormat()
	{
		return this.kURLFormat("post/subscribe/device");
	}

	protected String kSubscribeURLPostFormat()
	{
		return this.kURLFormat("post/subscribe");
	}

	protected String kUnsubscribeURLPostFormat()
	{
		return this.kURLFormat("post/unsubscribe");
	}

	/**
	 * Short form used during live work: no date, and the entry is persisted to the database.
	 */
	public void logTask(String taskId, String path, String operation, String log, boolean success, int value)
	{
		this.logTask(taskId, path, operation, log, success, value, null, true);
	}

	/**
	 * Adds one entry to the task's epoch; null task ids are ignored.
	 */
	public void logTask(String taskId, String account, String operation, String logText, boolean success, int value, Date date, boolean isBackgroundThread)
	{
        if(taskId == null)
            return;

		CCNotificationsEpoch epoch = this.epochForTask(taskId);
		List logs = epoch.logs;
		CCNotificationsLog log = new CCNotificationsLog(taskId, account, operation, logText, success, value, date);

		// startDate moves forward whenever an entry is later, so it ends up holding the latest
		// entry date.
		if (epoch.startDate.compareTo(log.date) < 0)
		{
			epoch.startDate = log.date;
		}

		// Success is AND-ed, so a single failed entry marks the whole epoch as failed.
		epoch.success = epoch.success & (success);

		logs.add(log);

		// Only live entries are written to the database; replayed entries pass false so they are
		// not stored twice.
		if (isBackgroundThread)
		{
			CCRealm.kRealm().logTask(log.taskId, log.account, log.operation, log.log, log.success, log.value, log.date);
			CCLog.d(CCNotificationsManagerImplementation.TAG, "logTask: BG: " + log);
		}
	}

	/**
	 * Posts user, device, uid and key to the read endpoint; the completion gets false at once for
	 * null arguments, otherwise true when post reports no error.
	 */
	public void markUidAsRead(Object uid, CCSession session, String key, @Nonnull CompletionBlock completionBlock)
	{
		if(uid != null && session != null && key != null)
		{
			this.queue.executeAsync(() ->
			{
				String deviceId = CanaryCorePreferencesManager.kPreferences().deviceID();
				CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Marking read: " + uid.toString());

				HashMap body = new HashMap();

				CCNullSafety.putMap(body, "user", session.username());
				CCNullSafety.putMap(body, "device", deviceId);
				CCNullSafety.putMap(body, "uid", uid);
				CCNullSafety.putMap(body, "key", key);

				this.post(new JSONObject(body), this.kReadPostFormat(), (e, data) ->
				{
					if(e != null)
					{
						CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Marking read failed " + e.toString());
					}
					completionBlock.call(e == null);
				});
			});
		}
		else
		{
			completionBlock.call(false);
		}
	}

	/**
	 * Firebase and Firestore are paused only while the app is in the background.
	 */
	public void pauseFirebaseIfNeeded()
	{
		if(CanaryCoreUtilitiesManager.kUtils().isBackground())
        {
            CanaryCoreFirebaseManager.kFirebase().pause();
            CanaryCoreFirestoreManager.kFirestore().pause();
        }
	}

	/**
	 * Sends a GET to the pin URL built from two hashes: an MD5 of "Session_" plus the session
	 * text, and the key plus session passed through MID_HASH and then md5ForHash.
	 */
	public void pinUid(String uid, CCSession session, String hash, String key, @Nonnull CompletionBlock completionBlock)
	{
		if(uid != null && session != null && hash != null)
		{
			HashMap body = new HashMap();

			String sessionHash = CCUtilityManagerImplementation.kMD5("Session_" + session.toString());
			String midHash = CanaryCoreRelationsManager.MID_HASH(key + "_" + session.toString());
			String finalHash = CanaryCoreRelationsManager.kRelations().md5ForHash(midHash);

			CCNullSafety.putMap(body, "user", session.username());

			this.get(this.kPinUrl(sessionHash, finalHash), (e, data) ->
			{
				if(e != null)
				{
					CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Pinning failed: " + e.toString());
				}
				else
				{
					CCLog.d(CCNotificationsManagerImplementation.TAG, "[" + session.username() + "] Successfully Pinned: " + uid);
				}
				completionBlock.call(e == null);
			});
		}
		else
		{
			completionBlock.call(false);
		}
	}

	/**
	 * The JSON object is sent as the request body; on success the raw response text is logged and
	 * passed on. A null completion is allowed.
	 */
	protected void post(JSONObject headers, String url, CCNotificationResponseBlock completionBlock)
	{
		RequestBody body = RequestBody.create(CanaryCoreNetworkManager.JSON, headers.toString());
		Request request = new Request.Builder().url(url).post(body).build();

		CCCallback callback = new CCCallback((call, response) ->
		{
			String data = response.body().string();
			CCLog.d(CCNotificationsManagerImplementation.TAG, data);
			if(completionBlock != null)
			{
				completionBlock.call(null, data);
			}
		}, (call, e) ->
		{
			CCLog.d(CCNotificationsManagerImplementation.TAG, e.toString());
			if(completionBlock != null)
			{
				completionBlock.call(e, null);
			}
		});

		CanaryCoreNetworkManager.kNetwork().add(request, callback);
	}

	/**
	 * Logs a readable summary of one task's epoch, with entries grouped under their account.
	 */
	public void printEpochForTaskId(String taskId)
	{
		CCNotificationsEpoch epoch = this.epochForTask(taskId);
		Map map = new ConcurrentHashMap();

		// Works on a copy so that logTask calls on other threads can keep adding entries while
		// this list is read.
		List copyLogs = new ArrayList(epoch.logs);

		Iterator copyLogsIterator = copyLogs.iterator();
		while(copyLogsIterator.hasNext())
		{
			CCNotificationsLog log = (CCNotificationsLog)copyLogsIterator.next();
			if(!map.containsKey(log.account))
			{
				map.put(log.account, new ArrayList());
			}

			((ArrayList)map.get(log.account)).add(log);
		}

		// The header line shows the epoch's startDate, which logTask keeps as the latest entry
		// date.
		String m = "PUSH: ----------------------------\nPUSH: Push at " + epoch.startDate + "\n";

		Set sessions = new HashSet(map.keySet());

		Iterator sessionIterator = sessions.iterator();

		while(sessionIterator.hasNext())
		{
			String account = (String)sessionIterator.next();
			m = m + "\tPUSH: ACCOUNT: " + account + "\n";
			List logs = (List)(map.get(account) != null ? (ArrayList)map.get(account) : CCNullSafety.newList(new Object[0]));


			Iterator logsIterator = logs.iterator();
			while(logsIterator.hasNext())
			{
				CCNotificationsLog log = (CCNotificationsLog)logsIterator.next();
				m = m + "\t\tPUSH: " + log + "\n";
			}
		}

		m += "PUSH: ----------------------------\n";
		CCLog.d(CCNotificationsManagerImplementation.TAG, "printEpochForTaskId: " + m);
	}

	/**
	 * Stores the token, then revalidates notifications while holding the object lock.
	 */
	public synchronized void registerDeviceToken(String token)
	{
		this.token = token;
		this.validateNotifications();
	}

	public void removeScheduledNotification(long mid)
	{
		throw new RuntimeException("Stub!!");
	}

	/**
	 * Like pauseFirebaseIfNeeded, this acts only while the app is in the background.
	 */
	public void resumeFirebaseIfNeeded()
	{
		if(CanaryCoreUtilitiesManager.kUtils().isBackground())
        {
            CanaryCoreFirebaseManager.kFirebase().resume();
            CanaryCoreFirestoreManager.kFirestore().resume();
        }
	}


	public void sendFailureNotificationForSession(CCSession session)
	{
		throw new RuntimeException("Stub!!");
	}

	public void sendLocalNotificationForHeader(CCHeader header)
	{
		throw new RuntimeException("Stub!!");
	}

	public void sendLocalNotificationForMid(String mid, String session)
	{
        this.sendLocalNotificationForMid(mid, null, session);
	}


    /**
     * Builds a local notification for a cached header; it returns silently when the header or its
     * mid is missing, or when notifications are turned off for the header's session.
     */
    public void sendLocalNotificationForMid(String mid, String title, String session)
	{
		CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
		if(header == null || header.mid == null || (header.session != null && !CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS, header.session))))
		{
			return;
		}

		boolean smart = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_NOTIFICATIONS_SMART);
		// With the smart setting on, messages whose header can be unsubscribed from (such as
		// newsletters) are skipped; with it off, nothing is skipped here.
		if(smart && (!smart || header.canUnsubscribe()))
		{
			return;
		}

		// The title is the sender's personal name, prefixed with the title when one is given, e.g.
		// "Team: Sam".
		String channel = title != null ? title + ": " + header.sender().getPersonal() : header.sender().getPersonal();
		// The body is the subject, a newline, then the summary, or nothing after the newline when
		// there is no summary.
		String user = header.subject + "\n" + (header.summary() != null ? header.summary() : "");

        ConcurrentHashMap options = new ConcurrentHashMap();
		CCNullSafety.putMap(options, "subject", header.subject);
		CCNullSafety.putMap(options, "sender", header.senderEmail());
		CCNullSafety.putMap(options, "participants", CanaryCoreUtilitiesManager.kUtils().participantsUsingAddresses(header.participants(), header.session));
		CCNullSafety.putMap(options, "session", header.session);
		CCNullSafety.putMap(options, "mid", header.mid);
		CCNullSafety.putMap(options, "time", (long)header.receivedTime);

		// "MessageReceived" goes in the bodyText slot, the header's session as subtext, and the
		// caller's session as the final argument.
		this.sendLocalNotificationForTitle(channel, user, options, "MessageReceived", header.session, session);
	}

	public void sendLocalNotificationForSubject(String subject, InternetAddress fromContact, String session, String summary, String mid, String channel)
	{
		// Acts only in the background; a null session counts as allowed, otherwise that session's
		// notification preference must be on.
		if(CanaryCoreUtilitiesManager.kUtils().isBackground() && (session == null || CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS, session))))
		{
			// The title is "name - session" when both are known, just the sender's name when only
			// the contact is known, otherwise the localized new-message text.
			String channel1 = session != null && fromContact != null ? fromContact.getPersonal() + " - " + session : (fromContact != null ? fromContact.getPersonal() : CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.New_Message)) );
			// An empty subject is passed on as null.
			String user = subject == null || subject.isEmpty() ? null : subject;

			CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

			boolean smart = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_NOTIFICATIONS_SMART);
			if(smart && (!smart || header.canUnsubscribe()))
			{
				return;
			}

            ConcurrentHashMap options = new ConcurrentHashMap();
			CCNullSafety.putMap(options, "subject", header.subject);
			CCNullSafety.putMap(options, "sender", header.senderEmail());
			CCNullSafety.putMap(options, "participants", CanaryCoreUtilitiesManager.kUtils().participantsUsingAddresses(header.participants(), header.session));
			CCNullSafety.putMap(options, "session", header.session);
			CCNullSafety.putMap(options, "mid", header.mid);
			CCNullSafety.putMap(options, "time", (long)header.receivedTime);

			// The summary goes into the options only when the summary preference is on; it is
			// passed as the message either way.
			if(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_NOTIFICATIONS_SUMMARY))
			{
				CCNullSafety.putMap(options, "summary", summary);
			}
			this.sendLocalNotificationForTitle(channel1, user, summary, options, "MessageReceived", header.session, channel);
		}
	}

	public void sendLocalNotificationForTitle(String channel1, String channel, String message, ConcurrentHashMap options, String bodyText, String subtext, String session)
	{
		throw new RuntimeException("Stub!!");
	}

	/**
	 * Fills the second title slot with null.
	 */
	public void sendLocalNotificationForTitle(String channel, String message, ConcurrentHashMap options, String bodyText, String subtext, String session)
	{
        this.sendLocalNotificationForTitle(channel, null, message, options, bodyText, subtext, session);
	}

	public void sendNotificationForSnooze(long mid, long message)
	{
		throw new RuntimeException("Stub!!");
	}


	/**
	 * Shows a local notification for each new read-receipt time recorded for a message. It runs
	 * only when the header is cached, its session allows notifications, and the platform is not
	 * Android or push is unavailable.
	 */
	public void sendReadNotificationForMid(String mid)
	{
		CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
		if(header != null)
		{
			if(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS, header.session)))
			{
				if(CanaryCorePreferencesManager.platformType != CCPlatformType.ANDROID || !this.canUsePushNotifications())
				{
					CCTrackingStruct tracker = CanaryCoreTrackingManager.kTrack().getTrackerForMid(header.mid);
					if(tracker != null)
					{
						// Read times come from the readBy values when present; otherwise the
						// tracker's single timestamp is used.
						ArrayList tracking = tracker.readBy != null && !tracker.readBy.isEmpty() ? new ArrayList(tracker.readBy.values()) : CCNullSafety.newList(new Long[]{tracker.timeStamp});
						String sessionDidTrackKey = CanaryCorePreferencesManager.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_TRACKED_NOTIF, header.session);
						// lastTracked is read once before the loop, so every time above it
						// notifies; with lastTracked 100 and times 90 and 150, only 150 notifies.
						long lastTracked = CanaryCorePreferencesManager.kPreferences().longForKey(sessionDidTrackKey);
						Iterator tracking_iterator = tracking.iterator();
						while(tracking_iterator.hasNext())
						{
							long i = (long)tracking_iterator.next();
							if(i > lastTracked)
							{
								// The default label is the participant list for type 14; a reader
								// matched below replaces it.
								String header_recipient = CanaryCoreUtilitiesManager.kUtils().participantsUsingAddresses(header.participantsForType(14), header.session);
								if(tracker.readBy != null && !tracker.readBy.isEmpty())
								{
									Iterator keyO = tracker.readBy.keySet().iterator();
									while(keyO.hasNext())
									{
										String key = (String)keyO.next();
										Object val = tracker.readBy.get(key);
										if(val.equals(i))
										{
											Iterator header_recipient_iterator = (new HashSet(header.contactsForRecipientsExcludingSelf())).iterator();
											while(header_recipient_iterator.hasNext())
											{
												CCContact recipient = (CCContact)header_recipient_iterator.next();
												// A readBy key is matched by comparing it with the
												// MD5 of each recipient's lowercased mailbox,
												// skipping the user's own address.
												if(CCUtilityManagerImplementation.kMD5(recipient.mailbox().toLowerCase()).equals(key))
												{
													// Only the first word of the display name is used;
													// if it is empty the loop stops and the default
													// label stays.
													String first = recipient.displayName().split(" ")[0];
													if(first != null && !first.isEmpty())
													{
														header_recipient = first;
														break;
													}
													else
													{
														break;
													}
												}
											}
										}
									}
								}

								CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventReadNotification);

								// Read times are seconds and are converted to milliseconds for
								// Date.
								Date date = new Date(i * 1000L);
								String date_formatted = CanaryCoreUtilitiesManager.kUtils().readString(date);
								// An empty formatted time falls back to "Just Read".
								if(date_formatted.length() <= 0)
								{
									date_formatted = "Just Read";
								}

								String channel = date_formatted + "\n" + header.subject;

								ConcurrentHashMap options = new ConcurrentHashMap();
								CCNullSafety.putMap(options,"subject", header.subject != null ? header.subject : "");
								CCNullSafety.putMap(options,"sender", header.senderEmail() != null ? header.senderEmail() : "");
								CCNullSafety.putMap(options,"participants", CanaryCoreUtilitiesManager.kUtils().participantsUsingAddresses(header.participants(), header.session));
								CCNullSafety.putMap(options,"session", header.session);
								CCNullSafety.putMap(options,"mid", header.mid);
								CCNullSafety.putMap(options,"time", (long)header.receivedTime);

								this.sendLocalNotificationForTitle(header_recipient != null ? header_recipient : "", channel, options, "MessageReceived", header.session, null);
								// A time later than the current system time is logged as corrupt
								// and clamped before it is stored, so a bad future value cannot
								// block later receipts.
								if(i > CCTime.kSystemTime())
								{
									CCLog.d("[Receipt]", "receipt corrupt with time:" + i + " for header:" + header);
									i = (long) CCTime.kSystemTime();
								}
								// Storing the time per session means the next run skips every
								// receipt at or before it.
								CanaryCorePreferencesManager.kPreferences().setLong(sessionDidTrackKey, i);
							}
						}
					}
				}
			}
		}
	}

	protected void setupForFetchNotifications()
	{
		throw new RuntimeException("Stub!!");
	}

	public void setupForPushNotifications()
	{
		throw new RuntimeException("Stub!!");
	}

	public void subscribeAccount(CCSession session)
	{
		throw new RuntimeException("Stub!!");
	}

	public void subscribeDeviceFCMToken(String fcmToken)
	{
		// Nothing is sent on Windows or for a null or empty token.
		if(CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS || CCNullSafety.nullOrEmpty(fcmToken))
        {
            return;
        }

		String deviceId = CanaryCorePreferencesManager.kPreferences().deviceID();
		// The server request needs a device id, so without one the call logs an error and stops.
		if(CCNullSafety.nullOrEmpty(deviceId))
		{
			CCLog.e(CCNotificationsManagerImplementation.TAG, "[PUSH] Device ID is empty, cannot subscribe device FCM token");
			return;
		}

		CCLog.v(CCNotificationsManagerImplementation.TAG, "[PUSH] Subscribing device FCM token: " + fcmToken);
		JSONObject postData = new JSONObject();
		// put can throw JSONException, which is logged rather than passed on.
		try
		{
			postData.put("device", deviceId);
			postData.put("token", fcmToken);
			this.post(postData, this.kSubscribeDeviceFCMTokenPostFormat(), (error, data) ->
			{
				if(error != null)
				{
					CCLog.e(CCNotificationsManagerImplementation.TAG, "[PUSH] Failed to subscribe device FCM token: " + error + " with response: " + data);
				}
				else
				{
					CCLog.v(CCNotificationsManagerImplementation.TAG, "[PUSH] Successfully subscribed device FCM token with response: " + data);
				}
			});
		}
		catch(JSONException e)
		{
			CCLog.e(CCNotificationsManagerImplementation.TAG, "[PUSH] Failed to subscribe device FCM token: " + e);
		}
	}

	/**
	 * Posts only the email to the newsletter endpoint; a null or empty email completes with false
	 * at once.
	 */
	public void subscribeEmail(String email, @Nonnull CompletionBlock completionBlock)
	{
		if(email != null && email.length() != 0)
		{
			this.queue.executeAsync(() ->
			{
				CanaryCorePreferencesManager.kPreferences().deviceID();
				CCLog.d(CCNotificationsManagerImplementation.TAG, "[EMAIL] Subscribing: " + email);

				HashMap body = new HashMap();

				CCNullSafety.putMap(body, "email", email);

				this.post(new JSONObject(body), this.kNewsletterPostFormat(), (e, data) ->
				{
					if (e != null)
					{
						CCLog.d(CCNotificationsManagerImplementation.TAG, "[EMAIL] Subscribing failed: " + e.toString());
					}
					completionBlock.call(e == null);
				});
			});
		}
		else
		{
			completionBlock.call(false);
		}
	}

	/**
	 * Posts the email to a fixed backend base plus the given path; both must be non-empty. Only
	 * failures are logged, and the caller gets no result.
	 */
	public void subscribeEmailWithEndpoint(String email, String ver)
	{
		if(!CCNullSafety.nullOrEmpty(email) && !CCNullSafety.nullOrEmpty(ver))
		{
			String url = "https://backend.mailapp.example:9101/" +  ver;
			HashMap body = new HashMap();
			CCNullSafety.putMap(body, "email", email);

			this.queue.executeAsync(() ->
			{
				this.post(new JSONObject(body), url, (e, data) ->
				{
					if (e != null)
					{
						CCLog.d("[Mailjet]", "["+ver+"] Failed");
					}
				});
			});
		}
	}

	public void subscribeNewsletter(String email)
	{
		throw new RuntimeException("Stub!!");
	}

	public void taskDidCompleteForTaskId(String taskId, boolean didFetch)
	{
		// The OR keeps a true result from any earlier task in this fetch.
		this.didFetchNewData = didFetch | this.didFetchNewData;

		// The follow-up steps run only for the call that found a pending completion, so they
		// happen once per fetch.
		if (this.completeWithResult(this.didFetchNewData))
		{
			this.pauseFirebaseIfNeeded();
			this.incrementConsecutiveCounts();

			this.validateNoDataState();

			// Logging "Finished" before printing puts the finish entry in the printed summary; 1
			// means new data, 0 means none.
			this.logTask(taskId, "All", "Push", "Finished", true, this.didFetchNewData ? 1 : 0);

			this.printEpochForTaskId(taskId);
		}
	}

	protected void unsetupForFetchNotifications()
	{
		throw new RuntimeException("Stub!!");
	}

	protected void unsetupForPushNotifications()
	{
		throw new RuntimeException("Stub!!");
	}

	public void unsubscribeAccount(CCSession session)
	{
		throw new RuntimeException("Stub!!");
	}

	/**
	 * Replaces the session's channel: the lookup first loads any stored id into the cache, then
	 * both copies are removed, so createChannelIfNeeded always creates a new one.
	 */
	public synchronized void updateNotificationChannelForSession(@Nonnull String session)
    {
            {
                String key = CanaryNotificationKey + "_" + session;

                if(!this.getChannelIdForSession(session).isEmpty())
                {
                    CCProcessSafeSharedPreference.appProcessSafeDefaults().remove(key);
                    this.notificationChannelsMap.remove(key);
                }
                this.createChannelIfNeeded(session);
            }
    }

	/**
	 * Same replacement for the read-receipt channel; the new id gets a fresh UUID suffix.
	 */
	public synchronized void updateReadReceiptNotificationChannel()
	{
		if(!this.getChannelIdForReadReceipt().isEmpty())
		{
			CCProcessSafeSharedPreference.appProcessSafeDefaults().remove(CanaryReadReceiptNotificationKey);
			this.notificationChannelsMap.remove(CanaryReadReceiptNotificationKey);
		}
		this.createReadReceiptChannelIfNeeded();
	}

	public void validateNoDataState()
	{
		// Three completions in a row without data bring the count to 3, which is then reset to 0.
		if(this.consecutiveNoData >= 3)
		{
			this.consecutiveNoData = 0;
		}
	}

	public synchronized void validateNotifications()
	{
		throw new RuntimeException("Stub!!");
	}
}
