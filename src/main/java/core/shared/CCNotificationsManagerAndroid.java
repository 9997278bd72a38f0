/*
 * Android side of the mail notification manager. It builds and posts system notifications for new
 * mail headers, plain titled alerts and failed re-authentication, each on a per-session channel
 * inside a per-session channel group. It chooses between Firebase push subscriptions and a
 * periodic WorkManager fetch job, based on canUsePushNotifications. It turns cached EML files,
 * recorded under "EML|" preference keys, into inbox index entries. It wipes that cache once every
 * enabled account has synced, and sets and cancels snooze alarms through AlarmManager. Work is
 * spread over the inherited prefQueue, queue and notificationIndexingQueue, and shares
 * notificationChannelsMap, process-safe preferences and defaultSoundUri.
 */
package core.shared;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import classes.CCMimeHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import core.classes.CCImageHelper;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCoreSoundManager;
import core.managers.firebase.CCActionReceiver;
import core.managers.firebase.CCFirebaseMessagingService;
import core.objects.CCNotificationTask;

import io.dallelin.android.R;
import io.dallelin.android.activities.MainActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreNotificationActionManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreUtilitiesManager;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCNotificationAction;
import objects.CCNotificationsEpoch;
import objects.CCNullSafety;
import objects.CCProperties;
import objects.CCSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCProcessSafeSharedPreference;
import shared.impls.CCNotificationsManagerImplementation;
import shared.impls.CCProcessSafeSharedPreferenceImplementation;
import shared.impls.CCUtilityManagerImplementation;

/**
 * The queues, counter, channel map, key constants and helpers such as post and
 * getChannelIdForSession are inherited; this class supplies the Android platform calls around
 * them.
 */
public class CCNotificationsManagerAndroid extends CCNotificationsManagerImplementation {

    /**
     * Preference keys under this prefix are read as three pipe-separated parts,
     * "EML|<username>|<id>", and their values are JSON holding at least "eml_path".
     */
    private final String kEmlKeyPrefix = "EML|";

    /**
     * Filled lazily by getNotificationService; several other methods fetch the system service
     * directly instead of using this cache.
     */
    private NotificationManager notificationManager;

    private NetworkInfo.State state = NetworkInfo.State.CONNECTED;

    /**
     * sendFailureNotificationForSession and sendLocalNotificationForTitle overwrite this with the
     * session's sound just before building, so it holds whatever the most recent of those calls
     * chose.
     */
    private Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Extra key under which the snooze alarm intent carries the thread id to
     * SnoozeNotificationReceiver.
     */
    public static final String THREAD_ID = "Thread_ID";

    /**
     * Both sync events lead to the same clearEmlsIfNeeded check on prefQueue, so the check runs
     * after either kind of sync completes and off the thread that posted the event.
     */
    public CCNotificationsManagerAndroid() {
        super();
        WeakReference<CCNotificationsManagerAndroid> wref = new WeakReference<>(this);
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationAccountSyncedEmls, (o, arg) -> {
            prefQueue.executeAsync(() -> {
                // The queued task reaches the manager through wref and does nothing once it has
                // been collected.
                CCNotificationsManagerAndroid obj = wref.get();
                if (obj != null) {
                    obj.clearEmlsIfNeeded();
                }
            });
        });
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationAccountSyncedLocally, (o, arg) -> {
            prefQueue.executeAsync(() -> {
                CCNotificationsManagerAndroid obj = wref.get();
                if (obj != null) {
                    obj.clearEmlsIfNeeded();
                }
            });
        });
    }

    /**
     * Passing (int) threadId as the request code makes scheduleNotification and
     * removeScheduledNotification build matching PendingIntents for the same thread, which is how
     * AlarmManager.cancel finds the alarm that was set.
     */
    private PendingIntent getPendingIntentForThread(long threadId) {
        Intent alarmIntent = new Intent(CanaryCoreContextManager.kApplicationContext(), SnoozeNotificationReceiver.class);
        alarmIntent.putExtra(THREAD_ID, threadId);
        return PendingIntent.getBroadcast(CanaryCoreContextManager.kApplicationContext(), (int) threadId, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Set once the EML cache has been wiped and never reset, so the wipe happens at most once per
     * instance.
     */
    private boolean didClearEmls;

    /**
     * Wipes only when every enabled account reports both hasSynchronizedLocally and
     * hasSynchronizedEmls. Because success starts as true, having no enabled accounts clears on
     * the first call. Until the condition holds, each sync event runs the check again.
     */
    public void clearEmlsIfNeeded() {
        if (!didClearEmls) {
            boolean success = true;
            for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
                success &= session.hasSynchronizedLocally && session.hasSynchronizedEmls;
            }
            if (success) {
                didClearEmls = true;
                // Any EML not yet indexed by this point is discarded together with its key and
                // file.
                clearNewKeys();
                CCLog.v(TAG, "Cleared emls");
            }
        }
    }

    /**
     * Walks every stored key, so its cost grows with the whole preference store and not just the
     * matching keys.
     */
    public void clearKeysWithPrefix(String prefix) {
        CCProcessSafeSharedPreferenceImplementation prefs = CCProcessSafeSharedPreference.appProcessSafeDefaults();
        for (String key : prefs.getAllKeys()) {
            if (key.startsWith(prefix)) {
                prefs.remove(key);
            }
        }
    }

    /**
     * Drops the EML pointer keys and recreates <filesDir>/emls, so the pointers and the files they
     * name are cleared together.
     */
    public void clearNewKeys() {
        clearKeysWithPrefix(kEmlKeyPrefix);
        String filepath = CanaryCoreContextManager.kApplicationContext().getFilesDir().getAbsolutePath() + "/emls";
        CanaryCoreUtilitiesManager.kUtils().recreateDirectoryAtPath(filepath);
        CCProcessSafeSharedPreferenceImplementation prefs = CCProcessSafeSharedPreference.appProcessSafeDefaults();
        for (String key : prefs.getAllKeys()) {
            if (key.startsWith(kEmlKeyPrefix)) {
                prefs.remove(key);
            }
        }
    }

    /**
     * Clear the platform notification service.
     */
    @Override
    public void clearNotificationPanel() {
        // cancelAll removes every notification this app has showing, group summaries included.
        NotificationManager manager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Idempotent per session: if notificationChannelsMap already holds CanaryNotificationKey + "_"
     * + sessionName, it returns at once. For a session "work" the key ends in "_work" and the
     * group is CanaryGroup + "_work". The channel id carries a random UUID, so each creation gets
     * a new id. Android revives a deleted channel's old settings if the same id is reused, and the
     * new id avoids that. If any step throws, nothing is stored, so a later call tries again.
     */
    @Override
    protected synchronized void createChannelForSession(@Nonnull String sessionName) {
        String channelKey = CanaryNotificationKey + "_" + sessionName;
        if (notificationChannelsMap.containsKey(channelKey)) {
            return;
        }
        String id = CanaryChannel + "_" + UUID.randomUUID().toString();
        String group = CanaryGroup + "_" + sessionName;
        try {
            NotificationManager notificationManager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Named after the session, so the account's channel is listed under its own heading in
            // system settings.
            NotificationChannelGroup channelGroup = new NotificationChannelGroup(group, sessionName);
            notificationManager.createNotificationChannelGroup(channelGroup);

            // Create channel
            createChannelWithGroup(CCLocalizationManager.STR(R.string.New_Email), id, group);
            // Persisting the id lets it outlive a restart; the map copy is what later lookups in
            // this process read.
            CCProcessSafeSharedPreferenceImplementation prefs = CCProcessSafeSharedPreference.appProcessSafeDefaults();
            prefs.putString(channelKey, id);
            // Set the value in memory otherwise we would have to read from preferences every time when processing the message
            notificationChannelsMap.put(channelKey, id);
            CCLog.i(TAG, "[CHANNEL] Created channel for " + sessionName);
        } catch (Exception e) {
            CCLog.e(TAG, "[CHANNEL] Could not create channel for " + sessionName, e);
        }
    }

    /**
     * Creates a high-importance channel with lights, vibration and the default notification sound.
     * Android fixes a channel's importance and sound once it exists, so edits here only reach
     * channels created afterwards.
     */
    @Override
    protected synchronized void createChannelWithGroup(@Nonnull String channelName, @Nonnull String id, String group) {
        NotificationManager notificationManager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_HIGH);

        // look up the notification sound
        Uri fallbackSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        // A null group leaves the channel outside any group.
        if (group != null) {
            mChannel.setGroup(group);
        }
        mChannel.setSound(fallbackSoundUri, audioAttributes);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Does nothing unless the session has a cached channel. Deleting the group also deletes every
     * channel inside it. The preference entry is removed later on prefQueue, after the map entry
     * and the system group are already gone.
     */
    @Override
    public synchronized void deleteChannelGroupForSession(@Nonnull String sessionName) {

        String group = CanaryGroup + "_" + sessionName;
        String channelKey = CanaryNotificationKey + "_" + sessionName;

        // No need to delete channel if there isn't one
        if (!notificationChannelsMap.containsKey(channelKey)) {
            return;
        }

        // Remove from cache map
        notificationChannelsMap.remove(channelKey);

        NotificationManager notificationManager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannelGroup(group);

        // Remove channel_ID from shared pref
        prefQueue.executeAsync(() -> {
            CCProcessSafeSharedPreferenceImplementation prefs = CCProcessSafeSharedPreference.appProcessSafeDefaults();
            prefs.remove(channelKey);
        });
    }

    /**
     * An empty id means no read-receipt channel is recorded, so there is nothing to delete.
     */
    @Override
    public synchronized void deleteReadReceiptNotificationChannel() {
        String channelToDelete = getChannelIdForReadReceipt();
        if (channelToDelete.isEmpty()) { // Ensure the channel is not already deleted
            return;
        }
        NotificationManager notificationManager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(channelToDelete);
        CCProcessSafeSharedPreferenceImplementation prefs = CCProcessSafeSharedPreference.appProcessSafeDefaults();
        prefs.remove(channelToDelete);
    }

    /**
     * The broadcast reaches CCActionReceiver with the button's action name, this notification's
     * id, its group summary's id and every userinfo pair as a string extra. The receiver can then
     * act on the message and dismiss both notifications.
     */
    public Intent getBroadCastIntent(String actionType, Map<String, String> userinfo, int notificationId, int summaryNotificationId) {
        Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), CCActionReceiver.class);
        intent.putExtra("action", actionType);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("summaryNotificationId", summaryNotificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        userinfo.forEach(intent::putExtra);
        return intent;
    }

    /**
     * Appends "_fetch" to the configured action type to pick a button; for example "archive"
     * becomes "archive_fetch". An unmatched type falls through every case and returns null. Every
     * PendingIntent takes a fresh counter.pop() request code. The intents differ only in extras,
     * which PendingIntent matching ignores, so a shared code would make one button reuse another's
     * intent and data.
     */
    public NotificationCompat.Action getNotificationAction(CCNotificationAction action, Map<String, String> userInfo, int notificationId, int summaryid) {
        NotificationCompat.Action notificationAction = null;

        String buttonIdentifier = action.actionType + "_fetch";
        switch (buttonIdentifier) {
            case "markAsRead_fetch": {
                Intent markAsReadIntent = getBroadCastIntent(buttonIdentifier, userInfo, notificationId, summaryid);
                PendingIntent markAsRead = PendingIntent.getBroadcast(CanaryCoreContextManager.kApplicationContext(), counter.pop(), markAsReadIntent, PendingIntent.FLAG_MUTABLE);
                notificationAction = new NotificationCompat.Action.Builder(R.drawable.round_read_24, action.action, markAsRead).build();
                break;
            }
            case "archive_fetch": {
                Intent archiveIntent = getBroadCastIntent(buttonIdentifier, userInfo, notificationId, summaryid);
                PendingIntent archive = PendingIntent.getBroadcast(CanaryCoreContextManager.kApplicationContext(), counter.pop(), archiveIntent, PendingIntent.FLAG_MUTABLE);
                notificationAction = new NotificationCompat.Action.Builder(R.drawable.round_archive_24, action.action, archive).build();
                break;
            }
            case "delete_fetch": {
                Intent deleteIntent = getBroadCastIntent(buttonIdentifier, userInfo, notificationId, summaryid);
                PendingIntent delete = PendingIntent.getBroadcast(CanaryCoreContextManager.kApplicationContext(), counter.pop(), deleteIntent, PendingIntent.FLAG_MUTABLE);
                notificationAction = new NotificationCompat.Action.Builder(R.drawable.round_delete_24, action.action, delete).build();
                break;
            }
            case "pin_action_fetch": {
                Intent pinIntent = getBroadCastIntent(buttonIdentifier, userInfo, notificationId, summaryid);
                PendingIntent pin = PendingIntent.getBroadcast(CanaryCoreContextManager.kApplicationContext(), counter.pop(), pinIntent, PendingIntent.FLAG_MUTABLE);
                notificationAction = new NotificationCompat.Action.Builder(R.drawable.round_push_pin_24, action.action, pin).build();
                break;
            }
            // The action sent is "reply" and not "reply_fetch". Typed text is attached under the
            // RemoteInput key "key_reply". FLAG_MUTABLE is needed because the system writes that
            // text into the intent.
            case "reply_fetch":
                Intent replyIntent = getBroadCastIntent("reply", userInfo, notificationId, summaryid);
                RemoteInput remoteInput = new RemoteInput.Builder("key_reply").setLabel("Enter your reply here").build();
                PendingIntent reply = PendingIntent.getBroadcast(CanaryCoreContextManager.kApplicationContext(), counter.pop(), replyIntent, PendingIntent.FLAG_MUTABLE);
                notificationAction = new NotificationCompat.Action.Builder(R.drawable.ic_reply_black_24dp, action.action, reply).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
                break;
        }
        return notificationAction;
    }

    /**
     * Looks up the system service on first use and returns the cached instance after that.
     */
    public NotificationManager getNotificationService() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * A null session or a session without an inbox returns before the task is queued. In that case
     * hasSynchronizedEmls is not set and no sync event is posted for that session, so
     * clearEmlsIfNeeded cannot wipe yet.
     */
    @Override
    public void indexFetchedUids(CCSession session) {
        if (session == null) {
            CCLog.v(TAG, "Session is null");
            return;
        }
        if (session.inbox() == null) {
            CCLog.v(TAG, "Session " + session.username() + " is missing inbox");
            if (session.hasSynchronizedLocally) {
                CCLog.v(TAG, "Session " + session.username() + " is missing inbox after local sync");
            }
            return;
        }

        final CCFolder inbox = session.inbox();

        notificationIndexingQueue.executeAsync(() -> {
            // Messages are gathered by uid and handed to the inbox index in one batch after the
            // scan.
            ConcurrentHashMap<Long, MimeMessage> emailMessagesMap = new ConcurrentHashMap<>();
            CCProcessSafeSharedPreferenceImplementation prefsLocked = CCProcessSafeSharedPreference.appProcessSafeDefaults();
            for (String key : prefsLocked.getAllKeys()) {
                try {
                    if (key.startsWith(kEmlKeyPrefix)) {
                        CCLog.d(TAG, "[EML] Indexing key: " + key);
                        // The pipe is escaped because split takes a regex. For example
                        // "EML|name|123" gives ["EML","name","123"]. Any other part count, such as
                        // a username containing a pipe, skips the key and leaves it stored.
                        String[] components = key.split("\\|");
                        if (components.length != 3) {
                            continue;
                        }

                        JSONObject json = new JSONObject(prefsLocked.getString(key, ""));
                        String filepath = CCNullSafety.getJSONString(json, "eml_path");

                        String usernameSuffix = components[1];
                        // Keys belonging to other accounts are left in place for those sessions'
                        // own indexing passes.
                        if (!CCNullSafety.nullSafeEqualsIgnoreCase(session.username(), usernameSuffix)) {
                            continue;
                        }
                        // For Exchange sessions the saved "protocol" must agree with isGraph():
                        // "graph" pairs only with a Graph session. A mismatched entry is deleted
                        // along with its file.
                        if (session.useExchange) {
                            String protocol = CCNullSafety.getJSONString(json, "protocol");
                            if ("graph".equals(protocol) != session.isGraph()) {
                                prefsLocked.remove(key);
                                CanaryCoreUtilitiesManager.kUtils().removeFile(filepath);
                                CCLog.d(TAG, "[EML] Skipped an email saved for the other protocol: " + key);
                                continue;
                            }
                        }

                        // When the file cannot be read, no message is added, but the key and the
                        // file path are still removed below.
                        byte[] bytes = CanaryCoreUtilitiesManager.kUtils().readFile(filepath);

                        if (bytes != null) {
                            long uid = -1;
                            String identification = components[2];
                            // Exchange ids are mapped through hashForEid. IMAP ids must be all
                            // digits, for example "123" becomes 123, and anything else keeps uid
                            // at -1.
                            if (session.useExchange) {
                                uid = CanaryCoreRelationsManager.kRelations().hashForEid(identification);
                            } else if (StringUtil.isNumeric(identification)) {
                                uid = Long.parseLong(identification);
                            }
                            // Keep the key for a later pass when no uid can be resolved yet
                            if (uid == -1) {
                                continue;
                            }
                            CCLog.d(TAG, "[EML] uid: " + uid + " found for eid: " + components[2]);

                            // Parsed only after a uid is known, so unresolved entries cost no MIME
                            // parsing on each pass.
                            MimeMessage mimeMessage = CCMimeHelper.readMimeMessage(bytes);

                            if (session.useExchange) {
                                // For Exchange, attachment data is stored against the uid before
                                // the message reaches the index.
                                session.exchange().insertAttachmentDataForMessage(uid, mimeMessage);
                            }

                            // A bad or failing Gmail message-id header is logged and skipped; the
                            // message is still indexed.
                            try {
                                String xGmMsgId = CCNullSafety.getJSONString(json, "gid");
                                if (!CCNullSafety.nullOrEmpty(xGmMsgId)) {
                                    mimeMessage.setHeader("X-GM-MSGID", xGmMsgId);
                                    CCLog.d(TAG, "[EML][" + uid + "] gid added");
                                }
                            } catch (MessagingException | IllegalArgumentException e1) {
                                e1.printStackTrace();
                                CCLog.d(TAG, "[EML][" + uid + "] failed to add gid");
                            }

                            // Same handling for the Gmail thread id, copied from "gtid" into
                            // X-GM-THRID.
                            try {
                                String xGmThreadId = CCNullSafety.getJSONString(json, "gtid");
                                if (!CCNullSafety.nullOrEmpty(xGmThreadId)) {
                                    mimeMessage.setHeader("X-GM-THRID", xGmThreadId);
                                    CCLog.d(TAG, "[EML][" + uid + "] gtid added");
                                }
                            } catch (MessagingException | IllegalArgumentException e1) {
                                e1.printStackTrace();
                                CCLog.d(TAG, "[EML][" + uid + "] failed to add gtid");
                            }

                            // If two keys resolve to the same uid, the later one in the key
                            // iteration wins.
                            emailMessagesMap.put(uid, mimeMessage);
                        }
                        // Runs for both parsed and unreadable files, so a pointer is consumed once
                        // it has a uid or a missing file.
                        prefsLocked.remove(key);
                        CanaryCoreUtilitiesManager.kUtils().removeFile(filepath);
                        CCLog.d(TAG, "[EML] Removed key: " + key);
                    }
                } catch (IllegalArgumentException | JSONException e) {
                    e.printStackTrace();
                    CCLog.d(TAG, "[EML] Indexing failed:" + e.getMessage());
                }
            }
            // The index call is skipped when nothing was collected.
            if (emailMessagesMap.size() > 0) {
                CCLog.d(TAG, "[EML] Indexing " + emailMessagesMap.size() + " emls");
                inbox.index.indexAccumulatedHeaderDictionary(emailMessagesMap);
            }
            // Set and announced even when nothing was indexed. The constructor's observer then
            // reruns clearEmlsIfNeeded for all accounts.
            session.hasSynchronizedEmls = true;
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationAccountSyncedEmls, session);
        });
    }

    /**
     * Builds the same request-code PendingIntent as scheduleNotification, so only that thread's
     * alarm is cancelled.
     */
    @Override
    public void removeScheduledNotification(long threadId) {
        AlarmManager alarmMgr = (AlarmManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(getPendingIntentForThread(threadId));
    }

    /**
     * RTC_WAKEUP wakes the device at the wall-clock time. For example timeInSeconds 600 fires at
     * now + 600000 ms. A second call for the same thread matches the same PendingIntent and
     * replaces the earlier alarm.
     */
    public void scheduleNotification(long threadId, Context context, long timeInSeconds) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (timeInSeconds * 1000), getPendingIntentForThread(threadId));
    }

    /**
     * Each failure notice takes a fresh counter id, so notices for different sessions do not
     * replace each other on screen.
     */
    @Override
    public void sendFailureNotificationForSession(CCSession session) {
        prefQueue.executeAsync(() -> {
            Uri soundUri = CanaryCoreSoundManager.kSound().soundUriForSession(session.username());
            defaultSoundUri = soundUri != null ? soundUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The channel must exist before the builder looks up its id.
            createChannelIfNeeded(session.username());

            Notification notification = new NotificationCompat.Builder(CanaryCoreContextManager.kApplicationContext(), getChannelIdForSession(session.username()))
                    .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                    .setContentTitle(CCLocalizationManager.STR(R.string.Session_Offline))
                    .setContentText(CCLocalizationManager.STR(R.string.Could_not_re_authenticate_Please_check_your_credentials) + session.username())
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .build();

            getNotificationService().notify(counter.pop(), notification);
        });
    }

    /**
     * Returns without posting when the app reports being in the background or push can be used. A
     * header only produces a local notification while the app is in the foreground and push is
     * unavailable.
     */
    @Override
    public void sendLocalNotificationForHeader(CCHeader header) {
        if (CanaryCoreUtilitiesManager.kUtils().isBackground() || canUsePushNotifications()) {
            return;
        }

        if (header == null || header.mid == null) {
            return;
        }

        // The per-session switch is checked only when the header names a session; headers without
        // one pass this gate.
        if (header.session != null) {
            boolean shouldNotifyForSession = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS, header.session));
            if (!shouldNotifyForSession) {
                return;
            }
        }

        // With smart notifications on, mail that offers an unsubscribe option gets no
        // notification.
        boolean enableSmartNotifications = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_NOTIFICATIONS_SMART);
        if (enableSmartNotifications && header.canUnsubscribe()) {
            return;
        }

        // A one-element array lets the lambda assign the sender name, since a local captured by a
        // lambda must be effectively final.
        final String[] senderNameString = new String[1];
        prefQueue.executeAsync(() -> {
            if (header.sender() != null && header.sender().getPersonal() != null) {
                senderNameString[0] = header.sender().getPersonal();
            } else {
                senderNameString[0] = "New Messages";
            }

            String subject = header.subject;
            // A null session becomes "", so the extras, the group name and the channel lookup
            // below all get a string.
            String session = header.session != null ? header.session : "";

            if (subject == null || subject.isEmpty()) {
                subject = "";
            }

            // For example subject "Hi" with a null summary yields "Hi\n" as the expanded text.
            String summary = subject + "\n" + (header.summary() != null ? header.summary() : "");

            // putMap is the null-safe insert; these pairs become extras on the tap intent and on
            // every action button's intent.
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
            CCNullSafety.putMap(map, "subject", subject);
            CCNullSafety.putMap(map, "sender", header.senderEmail());
            CCNullSafety.putMap(map, "participants", CanaryCoreUtilitiesManager.kUtils().participantsUsingAddresses(header.participants(), session));
            CCNullSafety.putMap(map, "session", session);
            CCNullSafety.putMap(map, "mid", header.mid);
            CCNullSafety.putMap(map, "time", String.valueOf(header.receivedTime));
            // The quick reply reads the Message-ID under "messageID", as push notifications carry it.
            String relationMid = CanaryCoreRelationsManager.kRelations().midForHash(header.mid);
            // Strips the "_<session>" suffix; for example "abc_work" with session "work" gives
            // substring(0, 8 - 4 - 1) = "abc".
            if (relationMid != null && relationMid.endsWith("_" + session)) {
                CCNullSafety.putMap(map, "messageID", relationMid.substring(0, relationMid.length() - session.length() - 1));
            }


            // The child notification gets a fresh counter id on each call, so new headers add
            // entries and do not replace earlier ones.
            int notificationId = counter.pop();
            String group = "group_" + session;
            // The summary id is derived from the session, so every header of one session reposts
            // the same summary and does not stack them. For a null session the group is "group_".
            int summaryId = group.hashCode();

            // Tapping opens MainActivity with "on_tap_fetch", both notification ids and the
            // message pairs as extras.
            Intent onTapIntent = new Intent(CanaryCoreContextManager.kApplicationContext(), MainActivity.class);
            onTapIntent.putExtra("action", "on_tap_fetch");
            onTapIntent.putExtra("notificationId", notificationId);
            onTapIntent.putExtra("summaryNotificationId", summaryId);
            onTapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            map.forEach(onTapIntent::putExtra);

            // Takes its own counter code, and FLAG_UPDATE_CURRENT makes any matching PendingIntent
            // carry these new extras.
            PendingIntent openScreen = PendingIntent.getActivity(CanaryCoreContextManager.kApplicationContext(),
                    counter.pop(), onTapIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The three button slots come from stored action ids, each resolved through kActionMap
            // before being turned into a button.
            int action1Id = CanaryCorePreferencesManager.kPreferences().intForKey("io.canary.actions.notification.1");
            int action2Id = CanaryCorePreferencesManager.kPreferences().intForKey("io.canary.actions.notification.2");
            int action3Id = CanaryCorePreferencesManager.kPreferences().intForKey("io.canary.actions.notification.3");

            CCNotificationAction action1 = (CCNotificationAction) CanaryCoreNotificationActionManager.kActionMap().get(action1Id);
            CCNotificationAction action2 = (CCNotificationAction) CanaryCoreNotificationActionManager.kActionMap().get(action2Id);
            CCNotificationAction action3 = (CCNotificationAction) CanaryCoreNotificationActionManager.kActionMap().get(action3Id);

            NotificationCompat.Action notification1 = getNotificationAction(action1, map, notificationId, summaryId);
            NotificationCompat.Action notification2 = getNotificationAction(action2, map, notificationId, summaryId);
            NotificationCompat.Action notification3 = getNotificationAction(action3, map, notificationId, summaryId);

            // Any failure while loading or clipping the sender's avatar leaves largeIcon null, and
            // the notification posts without it.
            Bitmap largeIcon = null;
            try {
                largeIcon = CCFirebaseMessagingService.getBitmapClippedCircle(CCImageHelper.BitmapFromBytes(CCImageHelper.getImageByteArrayFromMailbox(header.senderEmail(), header.senderName())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            createChannelIfNeeded(session);

            // Same group as the child plus setGroupSummary(true), so the system bundles the
            // session's mail under this entry.
            Notification summaryNotification = new NotificationCompat.Builder(CanaryCoreContextManager.kApplicationContext(), getChannelIdForSession(session))
                    .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                    .setContentText(session)
                    .setStyle(new NotificationCompat.InboxStyle().setSummaryText(session))
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_EMAIL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setGroup(group)
                    .setGroupSummary(true)
                    .build();

            Notification notification = new NotificationCompat.Builder(CanaryCoreContextManager.kApplicationContext(), getChannelIdForSession(header.session))
                    .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(senderNameString[0])
                    .setContentText(subject)
                    .setSubText(session)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(summary))
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_EMAIL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .addAction(notification1)
                    .addAction(notification2)
                    .addAction(notification3)
                    .setContentIntent(openScreen)
                    .setGroup(group)
                    .build();

            // The child is posted before its summary.
            getNotificationService().notify(notificationId, notification);
            getNotificationService().notify(summaryId, summaryNotification);
        });
    }

    /**
     * userInfo is serialized with Gson and passed as the "userInfo" extra alongside
     * "categoryIdentifier" for MainActivity to read on tap.
     */
    @Override
    public void sendLocalNotificationForTitle(String title, String subtitle, String body, ConcurrentHashMap userInfo, String categoryId, String sessionName, String taskId) {
        prefQueue.executeAsync(() -> {

            Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String userData = new Gson().toJson(userInfo);

            intent.putExtra("userInfo", userData);
            intent.putExtra("categoryIdentifier", categoryId);

            Uri soundUri = CanaryCoreSoundManager.kSound().soundUriForSession(sessionName);
            defaultSoundUri = soundUri != null ? soundUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // A fresh counter request code keeps this tap intent from being matched to one created
            // for an earlier notification.
            PendingIntent contentIntent = PendingIntent.getActivity(CanaryCoreContextManager.kApplicationContext(),
                    counter.pop(), intent, PendingIntent.FLAG_IMMUTABLE);

            createChannelIfNeeded(sessionName);

            Notification notification = new NotificationCompat.Builder(CanaryCoreContextManager.kApplicationContext(), getChannelIdForSession(sessionName))
                    .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent)
                    .build();

            // Any exception from notify is caught below, so a failure is logged against the task
            // and not thrown out of the queue.
            int id = counter.pop();
            try {
                getNotificationService().notify(id, notification);
                logTask(taskId, sessionName, "Notification", title, true, 0);
                // epochForTask may return null, in which case only the task log records the
                // outcome; the same holds in the failure branch.
                CCNotificationsEpoch epoch = epochForTask(taskId);
                if (epoch != null) {
                    epoch.notificationsSent++;
                }
            } catch (Exception e) {
                logTask(taskId, sessionName, "Notification", e.getMessage(), false, 0);
                CCNotificationsEpoch epoch = epochForTask(taskId);
                if (epoch != null) {
                    epoch.notificationsFailed++;
                }
            }
        });
    }

    /**
     * Uses the application context, so the alarm is not tied to any activity.
     */
    @Override
    public void sendNotificationForSnooze(long threadId, long timeInSeconds) {
        scheduleNotification(threadId, CanaryCoreContextManager.kApplicationContext(), timeInSeconds);
    }

    /**
     * Clears didFetchNewData, then schedules CCNotificationTask every 15 minutes, WorkManager's
     * minimum period, whenever a network is connected. KEEP leaves an already enqueued job of the
     * same name untouched, so repeated calls do not restart its schedule.
     */
    @Override
    protected void setupForFetchNotifications() {
        didFetchNewData = false;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest myWork = new PeriodicWorkRequest.Builder(CCNotificationTask.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(CanaryCoreContextManager.kApplicationContext()).enqueueUniquePeriodicWork(WorkerName, ExistingPeriodicWorkPolicy.KEEP, myWork);
        resumeFirebaseIfNeeded();
        CanaryCoreSnoozeManager.kSnooze().validate();
    }

    /**
     * Subscribes the device-id topic and registers the FCM token before the accounts. Only enabled
     * accounts are subscribed here.
     */
    @Override
    public void setupForPushNotifications() {
        CanaryCoreFirebaseManager.kFirebase().subscribeToTopic(CanaryCorePreferencesManager.kPreferences().deviceID());
        String token = getFCMToken();
        subscribeDeviceFCMToken(token);

        for (CCSession account : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            subscribeAccount(account);
        }
    }

    /**
     * Checks run in this order and each failing check returns with a log: the account's
     * notification preference, push availability, enabled state and prior subscription. Next,
     * hasPassword is false when a keychain item exists without an OAuth refresh token. hasServer
     * needs the Exchange endpoint or, for IMAP, a host property. Both flags, a username and an
     * inbox path are required.
     */
    @Override
    public void subscribeAccount(CCSession session) {
        queue.executeAsync(() -> {
            if (!CanaryCorePreferencesManager.kPreferences().boolForKey(kSessionKey(session, CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS))) {
                CCLog.d(TAG, "[" + session.username() + "] Push is disabled for this account");
                return;
            }
            if (!canUsePushNotifications()) {
                CCLog.d(TAG, "[" + session.username() + "] Push is disabled");
                return;
            }
            if (!session.isEnabled()) {
                CCLog.d(TAG, "[" + session.username() + "] Session is disabled");
                return;
            }
            if (session.hasSubscribed) {
                CCLog.d(TAG, "[" + session.username() + "] Session already subscribed");
                return;
            }
            boolean hasPassword = true;
            if (session.keychainItem != null && (session.oauth == null || session.oauth.refreshToken() == null)) {
                hasPassword = false;
            }
            boolean hasServer = session.useExchange ? session.exchangeServiceEndpoint != null
                    : session.imap().getProperty(CCProperties.kImapPropertyHost) != null;
            if (session.username() == null || session.inbox() == null || session.inbox().path() == null || !hasServer || !hasPassword) {
                CCLog.d(TAG, "[" + session.username() + "] Session ignored subscription request");
                return;
            }

            // The session's monitor guards the in-flight flag. A call that arrives during a
            // subscription only sets needsSubscribe and returns, and the completion handler then
            // retries once if the account is still unsubscribed.
            synchronized (session) {
                if (session.isSubscribing) {
                    session.needsSubscribe = true;
                    return;
                }
                session.isSubscribing = true;
            }

            // The topic name is the MD5 of "Session_" + username, the same derivation
            // unsubscribeAccount uses, so both address the same topic.
            String identifier = CCUtilityManagerImplementation.kMD5("Session_" + session.username());
            CanaryCoreFirebaseManager.kFirebase().subscribeToTopic(identifier);
            String deviceID = CanaryCorePreferencesManager.kPreferences().deviceID();

            CCLog.d(TAG, "[" + session.username() + "] Subscribing with deviceID: " + deviceID);
            HashMap map = session.getSessionDetailsForAuthentication();

            String REQUEST_URL = kSubscribeURLPostFormat();

            // The reply is handled back on queue. An error leaves hasSubscribed false, so a later
            // call will try again.
            post(new JSONObject(map), REQUEST_URL, (error, json) -> queue.executeAsync(() -> {
                if (error != null) {
                    CCLog.d(TAG, "[" + session.username() + "] Session failed with error: " + error.toString());
                } else {
                    session.hasSubscribed = true;
                    CCLog.d(TAG, "[" + session.username() + "] Subscribe succeeded");
                }
                synchronized (session) {
                    session.isSubscribing = false;
                    if (session.needsSubscribe) {
                        session.needsSubscribe = false;
                        if (!session.hasSubscribed) {
                            subscribeAccount(session);
                        }
                    }
                }
            }));
        });
    }

    /**
     * Delegates to the shared email subscription with the Android newsletter endpoint.
     */
    @Override
    public void subscribeNewsletter(String email) {
        subscribeEmailWithEndpoint(email, "newsletter/android");
    }

    /**
     * Cancels the periodic fetch job by its unique name; with no name set, nothing is cancelled.
     */
    @Override
    protected void unsetupForFetchNotifications() {
        if (WorkerName != null) {
            WorkManager.getInstance(CanaryCoreContextManager.kApplicationContext()).cancelUniqueWork(WorkerName);
        }
    }

    /**
     * Drops the device-id topic, then unsubscribes only the enabled accounts.
     */
    @Override
    protected void unsetupForPushNotifications() {
        CanaryCoreFirebaseManager.kFirebase().unsubscribeFromTopic(CanaryCorePreferencesManager.kPreferences().deviceID());
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            unsubscribeAccount(session);
        }
    }

    /**
     * A null session or username returns before any work is queued. The server is sent the
     * Exchange email address for Exchange accounts and the username otherwise. Success clears
     * hasSubscribed so subscribeAccount will subscribe again later, while a failure leaves the
     * flag as it was.
     */
    @Override
    public void unsubscribeAccount(CCSession session) {
        if (session == null || session.username() == null) {
            return;
        }
        queue.executeAsync(() -> {
            String identifier = CCUtilityManagerImplementation.kMD5("Session_" + session.username());
            CanaryCoreFirebaseManager.kFirebase().unsubscribeFromTopic(identifier);
            String deviceID = CanaryCorePreferencesManager.kPreferences().deviceID();
            CCLog.d(TAG, "[" + session.username() + "] Unsubscribing with deviceID: " + deviceID);

            HashMap<String, String> options = new HashMap<>();
            CCNullSafety.putMap(options, "user", session.useExchange ? session.exchangeEmailAddress : session.username());
            CCNullSafety.putMap(options, "device", deviceID);

            String REQUEST_URL = kUnsubscribeURLPostFormat();
            post(new JSONObject(options), REQUEST_URL, (error, jobject) -> {
                if (error != null) {
                    CCLog.d(TAG, "[" + session.username() + "] Unsubscribe failed with error: " + error.toString());
                } else {
                    session.hasSubscribed = false;
                    CCLog.d(TAG, "[" + session.username() + "] Unsubscribe succeeded");
                }
            });
        });
    }

    /**
     * Subscribes the "Android" topic on every call. It then tears down the mode not in use before
     * setting up the other, so push and periodic fetch are never switched on together by this
     * method.
     */
    @Override
    public synchronized void validateNotifications() {
        FirebaseMessaging.getInstance().subscribeToTopic("Android");
        if (canUsePushNotifications()) {
            unsetupForFetchNotifications();
            setupForPushNotifications();
        } else {
            unsetupForPushNotifications();
            setupForFetchNotifications();
        }
    }
}
