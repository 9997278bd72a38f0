/*
 * Turns push messages into Android notifications for a mail app. onMessageReceived sends read
 * receipts to sendReadNotification, invite events to sendInviteNotification, and any other data
 * message to sendNotification. For new mail, sendNotification picks a per-mailbox channel from
 * three preference stores, read in the order multi-process store, AppPreferences, then plain
 * SharedPreferences. It posts the mail notification with up to three configurable actions and a
 * per-mailbox group summary, then downloads the raw message, writes it to a .eml file and records
 * the path. Preference work runs as tasks on one static SerialExecutor through withPreferences, so
 * callers return before it finishes, and a persisted "Counter" hands out notification ids and
 * PendingIntent request codes.
 */
package core.managers.firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import async.SerialExecutor;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import core.classes.NotificationService;
import core.shared.CCImageManagerAndroid;
import core.shared.CCMultiProcessStore;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import shared.CCLog;

public class CCFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Preference key holding the channel id for read-receipt notifications;
     * getChannelIdForReadReceipt looks it up in all three stores.
     */
    public static String CanaryReadReceiptNotificationKey = "CanaryReadReceiptNotificationKey";
    /**
     * Prefix of the per-mailbox channel keys: for mailbox "box1" the key is
     * "CanaryNotificationKey_box1".
     */
    private static String CanaryNotificationKey = "CanaryNotificationKey";
    /**
     * Prefixes for the fallback channel group and channel ids; each is suffixed with "_" and the
     * session name.
     */
    private static final String CanaryGroup = "CanaryGroup";
    private static final String CanaryFallbackChannel = "CanaryChannelFallback";
    private String TAG = "FirebaseMessaging";
    /**
     * Once the next counter value reaches this limit, getNextCounter saves 0 so that the sequence
     * starts again.
     */
    private final int COUNTER_UPPER_LIMIT = Integer.MAX_VALUE;
    private AppPreferences appMultiProcessPreferencesV1;
    private CCMultiProcessStore appMultiProcessPreferencesV2;
    private SharedPreferences appGroupDefaults;
    private RequestQueue requestQueue;
    /**
     * Static, so every instance of the service submits its tasks to the same executor.
     */
    private static SerialExecutor mQueue;
    /**
     * Preference keys naming which action fills each of the three action slots. Each holds one of
     * the kNotificationAction codes below, and generateNotification defaults them to read, reply
     * and delete.
     */
    private final String NotificationActionKey1 = "io.canary.actions.notification.1";
    private final String NotificationActionKey2 = "io.canary.actions.notification.2";
    private final String NotificationActionKey3 = "io.canary.actions.notification.3";
    /**
     * Action codes understood by getNotificationAction; any other stored code produces no action.
     */
    private final int kNotificationActionRead = 0;
    private final int kNotificationActionReply = 1;
    private final int kNotificationActionArchive = 2;
    private final int kNotificationActionDelete = 3;
    private final int kNotificationActionPin = 4;

    public static final String TABLE_NAME = "eml_table";
    private final String AUTHORITY = "io.dallelin.android.provider";
    private final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
    public final String COLUMN_EML_ID = "eml_id";
    public final String COLUMN_EML_DATA = "eml_data";
    public final String COLUMN_EML_GID = "eml_gid";
    public final String COLUMN_EML_GTID = "eml_gtid";

    /**
     * Lazily opens the private SharedPreferences file "group.ios.canary"; synchronized so that
     * concurrent callers share a single instance.
     */
    private synchronized SharedPreferences appGroupDefaults() {
        if (this.appGroupDefaults == null) {
            this.appGroupDefaults = this.getSharedPreferences("group.ios.canary", Context.MODE_PRIVATE);
        }

        return this.appGroupDefaults;
    }

    /**
     * Lazily creates the AppPreferences store on first use, under the same lock as the other
     * getters.
     */
    private synchronized AppPreferences appProcessSafePreferencesV1() {
        if (this.appMultiProcessPreferencesV1 == null) {
            this.appMultiProcessPreferencesV1 = new AppPreferences(this);
        }
        return this.appMultiProcessPreferencesV1;
    }

    /**
     * Lazily opens the multi-process store. onCreate has already called
     * CCMultiProcessStore.initialize before this can run.
     */
    private synchronized CCMultiProcessStore appProcessSafePreferencesV2() {
        if (this.appMultiProcessPreferencesV2 == null) {
            this.appMultiProcessPreferencesV2 = CCMultiProcessStore.open(this);
        }
        return this.appMultiProcessPreferencesV2;
    }

    /**
     * Creates a per-mailbox channel for new-mail notifications when no usable channel is recorded
     * for the mailbox, and records it for that mailbox. Returns the new channel id, or "" if
     * creation itself fails.
     */
    private String createFallbackChannelForSession(String session, NotificationManager notificationManager, CCMultiProcessStore store) {
        try {
            // For session "box1" this gives group "CanaryGroup_box1" and channel
            // "CanaryChannelFallback_box1", so the ids are the same on every call for a mailbox.
            String groupId = CanaryGroup + "_" + session;

            String channelId = CanaryFallbackChannel + "_" + session;
            // The group is created before the channel so that the channel's setGroup names a group
            // that exists; the session text is the group's visible name.
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, session));
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.New_Email), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setGroup(groupId);
            notificationChannel.enableVibration(true);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            notificationChannel.setSound(defaultSoundUri, audioAttributes);

            // Android treats creating an existing channel id as an update of its name and
            // description only, so the importance, sound and vibration set here apply only the
            // first time.
            notificationManager.createNotificationChannel(notificationChannel);
            // Recorded in the multi-process store, which getChannelIdForSession reads first, so
            // the next lookup for this mailbox finds this channel.
            store.putString(CanaryNotificationKey + "_" + session, channelId);

            CCLog.i(TAG, "[CHANNEL] Created fallback channel for " + session);
            return channelId;
        } catch (Exception e) {
            CCLog.e(TAG, "[CHANNEL] Could not create fallback channel for " + session, e);
            return "";
        }
    }

    /**
     * Creates the executor named "canary.firebase.service" on first use and returns the same one
     * afterwards.
     */
    private synchronized SerialExecutor executor() {
        if (mQueue == null) {
            mQueue = new SerialExecutor("canary.firebase.service");
        }
        return mQueue;
    }

    /**
     * Returns a square ARGB_8888 bitmap whose side is the input's shorter edge; only pixels under
     * the inscribed circle are kept. The input is recycled, so callers must not use it afterwards,
     * and a null input gives null.
     */
    public static Bitmap getBitmapClippedCircle(Bitmap bitmap) {

        if (bitmap == null) return null;

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int outWidth;
        final int outHeight;

        int diameter = Math.min(width, height);

        outWidth = diameter;
        outHeight = diameter;

        Bitmap outputBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        /*
         *  Here, Canvas will help us to cut out a circular area from our source bitmap.
         *  It is done by PorterDuffXfermode
         *
         *  But before drawing our bitmap, we should draw a shape(circle) which would be
         *  visible after applying Xfermode
         */
        canvas.drawCircle(outWidth / 2f, outHeight / 2f, diameter / 2f, paint);

        /*
         *  After setting the Xfermode, any further drawings will be affected by that mode.
         *
         *  SRC_IN - keeps the source only where the destination is
         *
         *  In our example, circle shape is a destination, and bitmap
         *  (the next one, which will be drawn) is a source.
         *
         *  This Xfermode will keep only that part of the bitmap, which is over
         *  the circle.
         *
         *  Other parts of the bitmap will be discarded
         */
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The scale is the diameter divided by the longer edge, so the image is fitted, not
        // cropped. A 200x100 input gives diameter 100, scale 0.5, a 100x50 drawn area and offsets
        // (0, 25). Parts of the circle the image does not cover keep the circle's fill.
        final float minScaleFactor = Math.min((float) outWidth / (float) width, (float) outHeight / (float) height);
        final int scaledWidth = Math.round(minScaleFactor * (float) width);
        final int scaledHeight = Math.round(minScaleFactor * (float) height);
        final int offsetX = (outWidth - scaledWidth) / 2;
        final int offsetY = (outHeight - scaledHeight) / 2;

        canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight), paint);

        // Recycling frees the source pixels at once, because callers only use the returned bitmap.
        bitmap.recycle();
        return outputBitmap;
    }

    /**
     * Endpoint that fetchEML posts to.
     */
    private String kEMLURLPostFormat() {
        return kURLFormat("post/eml");
    }

    /**
     * Joins the notification service base URL with the given path.
     */
    private String kURLFormat(String path) {
        return "https://notifications.mailservice.example/" + path;
    }

    /**
     * Sends params as the JSON body. Volley's JsonObjectRequest uses POST when a body is given and
     * delivers both callbacks on the main thread. The block gets (null, response) on success or
     * (error, null) on failure; with a null block the request still goes out.
     */
    private void post(JSONObject params, String requestURL, NotificationResponseBlock block) {
        JsonObjectRequest request = new JsonObjectRequest(
                requestURL, params,
                response -> {
                    if (block != null) {
                        block.call(null, response);
                    }
                },
                error -> {
                    CCLog.e(TAG, error.toString());
                    if (block != null) {
                        block.call(error, null);
                    }
                });

        // Caching is off, so every fetch goes to the server instead of replaying a stored
        // response.
        request.setShouldCache(false);
        requestQueue().add(request);
    }

    /**
     * One Volley queue per service instance, created lazily on the application context and reused
     * for every post.
     */
    private synchronized RequestQueue requestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Returns the channel a push payload should be sent to, verified against the notification manager
     * so we never target a deleted channel. Prefers the channel recorded for the mailbox and falls
     * back to a per-mailbox channel when none is usable (never recorded, or it no longer exists).
     */
    private String resolveChannelIdForSession(String session, NotificationManager notificationManager,
                                              SharedPreferences appGroupDefaults, AppPreferences appMultiProcessPreferencesV1,
                                              CCMultiProcessStore appMultiProcessPreferencesV2) {
        // An empty result means none of the three stores has a channel recorded for this mailbox.
        String channelId = getChannelIdForSession(session, appGroupDefaults, appMultiProcessPreferencesV1, appMultiProcessPreferencesV2);
        // Checking with the notification manager catches channels deleted after their id was
        // recorded, because getNotificationChannel returns null for those.
        if (!channelId.isEmpty() && notificationManager.getNotificationChannel(channelId) != null) {
            return channelId;
        }
        if (channelId.isEmpty()) {
            CCLog.w(TAG, "[CHANNEL] No channel recorded for " + session + ", using fallback");
        } else {
            CCLog.w(TAG, "[CHANNEL] Recorded channel for " + session + " no longer exists, using fallback");
        }
        return createFallbackChannelForSession(session, notificationManager, appMultiProcessPreferencesV2);
    }

    /**
     * The whole body runs inside withPreferences, so this method returns at once and the
     * notification is built later on the executor.
     */
    private void sendNotification(Map<String, String> payload) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String id = payload.get("session");
        withPreferences((pref0, pref1, prefMultiProcess) -> {
        // The counter advances before the session check, so a notification that is then dropped
        // still uses up an id.
        int notificationId = getNextCounter(prefMultiProcess);
        String groupID = "group_" + id;

        // A fixed id per mailbox: posting the summary again with it replaces the previous summary,
        // so each mailbox keeps one group header.
        int groupNotificationID = groupID.hashCode();

        CCLog.d(TAG, "Received Notification for " + payload.get("subject") + " :" + notificationId);

        // Route the mail notification to the channel recorded for its mailbox. Never post to a
        // channel that does not exist: without a session or a usable channel we cannot place this
        // notification correctly, so it is dropped.
        String notificationChannelId;
        if (id == null) {
            CCLog.e(TAG, "[CHANNEL] Dropping new mail notification: payload carries no session");
            return;
        }
        notificationChannelId = resolveChannelIdForSession(id, notificationManager, pref0, pref1, prefMultiProcess);
        if (notificationChannelId.isEmpty()) {
            CCLog.e(TAG, "[CHANNEL] Dropping new mail notification for " + id + ": no usable channel");
            return;
        }
        Log.d(TAG, "[CHANNEL] sendNotification: sending notification to channel ID: " + notificationChannelId);

        // generateNotification advances the counter again for its tap intent and for each action.
        // With the three default actions, a stored Counter of 10 gives notification id 11, tap
        // request code 12 and action request codes 13, 14 and 15.
        Notification notification = generateNotification(payload, notificationId, groupNotificationID, notificationChannelId, prefMultiProcess);
        // Called after generateNotification, so the payload now also holds "senderName". The
        // download runs on its own and does not change this notification.
        didReceiveNotificationRequest(payload);

        notificationManager.notify(notificationId, notification);
        // The summary uses the same channel and the group key "group_<session>", which is the key
        // generateNotification gives the mail notification, so the system bundles them together.
        Notification summary = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.mipmap.ic_launcher_monochrome)

                .setContentText(id)

                .setStyle(new NotificationCompat.InboxStyle().setSummaryText(id))

                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EMAIL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(groupID)
                .setGroupSummary(true)
                .build();

        notificationManager.notify(groupNotificationID, summary);
        });
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP makes a tap reuse a MailListActivity already at the top
     * and hand it the new intent, rather than stacking another instance.
     */
    private void setFlagForRootActivity(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Only submits the block and returns. The block later receives the three stores, each created
     * on first use, so callers must not rely on its effects being visible when this returns.
     */
    private synchronized void withPreferences(CCFirebaseDefaultsBlock block) {
        executor().executeAsync(() -> block.call(appGroupDefaults(), appProcessSafePreferencesV1(), appProcessSafePreferencesV2()));
    }

    /**
     * Null data gives null; BitmapFactory.decodeStream also returns null for bytes it cannot
     * decode.
     */
    public Bitmap BitmapFromBytes(byte[] data) {
        if (data != null) {
            InputStream inputStream = new ByteArrayInputStream(data);
            return BitmapFactory.decodeStream(inputStream);
        }
        return null;
    }

    /**
     * Encodes as PNG, which ignores the quality value. The input bitmap is recycled, so it cannot
     * be drawn afterwards.
     */
    public byte[] bytesFromBitmap(Bitmap image) {
        if (image != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] result = stream.toByteArray();
            image.recycle();
            return result;
        }
        return null;
    }

    /**
     * Fetches the raw message named by the payload's "uid", using its "session" and "token", then
     * stores it. fetchEML reports failures as uid 0 with null text; the check below rejects those,
     * along with empty or "null" text and a null or "error" uid.
     */
    public void didReceiveNotificationRequest(Map<String, String> payload) {
        String id = payload.get("session");
        String value = payload.get("token");

        fetchEML(payload.get("uid"), id, value, (uid, eml) -> {
            if (eml == null || eml.isEmpty() || uid == null || uid.equals("error") || eml.equals("null")) {
                CCLog.d(TAG, "[" + id + "] EML not stored for " + uid);
                return;
            }

            // Session "box1" and uid "42" give key "EML|box1|42" and file
            // <files>/emls/EML|box1|42.eml. '+' becomes '-', '/' becomes '_' and '=' is removed,
            // so no part of the key adds a path separator.
            String storageKey = "EML|" + id + "|" + uid;
            String formattedFileName = storageKey.replace('+', '-').replace('/', '_').replace("=", "");
            String filePath = emlPathForFileWithName(formattedFileName);

            // Stored as UTF-8 bytes; writeData replaces any earlier file with the same name.
            byte[] bytes = eml.getBytes(StandardCharsets.UTF_8);
            writeData(bytes, filePath);

            String gid = payload.get("gid");
            String gtid = payload.get("gtid");

            // The record holds gid, gtid and protocol only when the payload has them, plus the
            // file path. It is saved under the unsanitised key, for example
            // {"gid":"7","eml_path":".../EML|box1|42.eml"}.
            JSONObject emlInfoJSON = new JSONObject();
            if (gid != null) {
                putJson(emlInfoJSON, "gid", gid);
            }
            if (gtid != null) {
                putJson(emlInfoJSON, "gtid", gtid);
            }

            String protocol = payload.get("protocol");
            if (protocol != null) {
                putJson(emlInfoJSON, "protocol", protocol);
            }

            putJson(emlInfoJSON, "eml_path", filePath);

            appMultiProcessPreferencesV2.putString(storageKey, emlInfoJSON.toString());

            CCLog.d(TAG, "[" + id + "] EML stored successfully for " + uid + " at " + filePath);
            // Indexing is requested only while the app is in the foreground; see
            // enqueueWorkForIndexing.
            enqueueWorkForIndexing();
        });
    }

    /**
     * Returns <files dir>/emls/<fileName>.eml and creates the emls directory on first use. A
     * failed mkdirs is only printed, and the path is returned anyway.
     */
    public String emlPathForFileWithName(String fileName) {
        String dirPath = getFilesDir().getAbsolutePath() + "/" + "emls";
        // Create the directory if it doesn't exist
        File directory = new File(dirPath);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                System.err.println("Failed to create directory: " + dirPath);
            }
        }

        return dirPath + "/" + fileName + ".eml";
    }

    /**
     * Passes NotificationService an intent whose "action" extra is "updateNotificationId", but
     * only when isInBackground reports the foreground.
     */
    public void enqueueWorkForIndexing() {
        if (!isInBackground()) {
            Intent work = new Intent();

            work.putExtra("action", "updateNotificationId");
            NotificationService.enqueueWork(this, work);
        }
    }

    /**
     * Posts user (the session), device, uid and key (the token) to the message endpoint; putMap
     * leaves out any that are null. The result arrives through block, never as a return value.
     */
    public void fetchEML(Object uid, String id, String token, NotificationFetchBlock block) {
        withPreferences((pref0, pref1, prefMultiProcess) -> {
            // The device id comes from the multi-process store first, then AppPreferences, then
            // SharedPreferences, and defaults to "".
            String deviceID = prefMultiProcess.getString("DeviceID", pref1.getString("DeviceID", pref0.getString("DeviceID", "")));
            // uid must be non-null here, because it is logged through toString.
            Log.d(TAG, "[" + id + "] Fetching eml: " + uid.toString());
            Map<String, Object> parameters = new HashMap<>();
            putMap(parameters, "user", id);
            putMap(parameters, "device", deviceID);
            putMap(parameters, "uid", uid);
            putMap(parameters, "key", token);
            JSONObject jsonObject = new JSONObject(parameters);
            post(jsonObject, this.kEMLURLPostFormat(), (error, response) -> {
                if (error == null) {

                    // Only the first key of the response is used: its name becomes the uid and its
                    // string value the message text. For a response {"42":"From: ..."} the block
                    // gets ("42", "From: ...") on the executor, not on the main thread.
                    Iterator<String> keys = response.keys();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        try {
                            String value = response.getString(key);
                            Log.d(TAG, "[" + id + "] Received eml for " + key);
                            executor().executeAsync(() -> {
                                block.call(key, value);
                            });
                            break;
                        } catch (JSONException e) {
                            CCLog.d(TAG, "[" + id + "] Failed to receive eml for " + key);
                            e.printStackTrace();
                            block.call(0, null);
                        }
                    }
                } else {
                    // A failed request reports (0, null), which didReceiveNotificationRequest
                    // ignores.
                    Log.e(TAG, "[" + id + "] Fetch failed with error: " + error.toString());
                    block.call(0, null);
                }

                CCLog.d(TAG, "[" + id + "] Fetching EML completed.");
            });
        });
    }

    /**
     * Builds the notification for one mail. A tap opens MailListActivity with the payload as
     * extras, and the three action slots come from preferences. Each PendingIntent gets its own
     * request code, because PendingIntents that differ only in extras count as the same one.
     * Without distinct codes, FLAG_UPDATE_CURRENT would overwrite the extras of earlier
     * notifications. As a side effect, "senderName" is added to the payload.
     */
    public Notification generateNotification(Map<String, String> payload,
                                             int notificationID, int groupNotificationID,
                                             String channelId, CCMultiProcessStore prefs) {
        String intentAction = "on_tap";
        Intent intent = getActivityIntent(intentAction, payload, notificationID);
        setFlagForRootActivity(intent);
        int requestCode = getNextCounter(prefs);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        int action1 = prefs.getInt(NotificationActionKey1, kNotificationActionRead); // mark read
        int action2 = prefs.getInt(NotificationActionKey2, kNotificationActionReply); // reply
        int action3 = prefs.getInt(NotificationActionKey3, kNotificationActionDelete); // delete

        NotificationCompat.Action actionItem1 = getNotificationAction(action1, payload, notificationID, groupNotificationID, prefs);
        NotificationCompat.Action actionItem2 = getNotificationAction(action2, payload, notificationID, groupNotificationID, prefs);
        NotificationCompat.Action actionItem3 = getNotificationAction(action3, payload, notificationID, groupNotificationID, prefs);

        String emailAddress = "";
        String displayText = "";
        InternetAddress address = null;

        try {
            InternetAddress[] internetAddresses = InternetAddress.parse(payload.get("sender"));
            if (internetAddresses.length > 0) {
                address = internetAddresses[0];
            }
        } catch (AddressException e) {
            e.printStackTrace();
        }

        if (address != null) {
            emailAddress = address.getAddress();
            if (emailAddress == null) {
                emailAddress = "";
            }
            displayText = address.getPersonal();
            if (displayText == null) {
                String[] splits = payload.get("sender").split("@");
                if (splits != null && splits.length == 2) {
                    displayText = splits[0];
                } else {
                    displayText = "";
                }
            }
        }

        String mailboxName = "";
        if (payload.get("session") != null) {
            mailboxName = payload.get("session");
        }

        String emailSubject = payload.get("subject");
        String summary = payload.get("summary") != null ? payload.get("summary") : "";

        // Only a null subject actually changes here; an empty one is already "".
        if (emailSubject == null || emailSubject.isEmpty()) {
            emailSubject = "";
        }

        // Any failure while loading or drawing the avatar is printed and leaves the notification
        // without a large icon.
        Bitmap largeIconBitmap = null;
        try {
            byte[] bytes = getImageByteArrayFromMailbox(emailAddress, displayText);
            if (bytes != null) {
                Bitmap bitmap = BitmapFromBytes(bytes);
                if (bitmap != null) {
                    largeIconBitmap = getBitmapClippedCircle(bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Added after the tap and action intents were built, so their extras do not include it.
        payload.put("senderName", displayText);

        final String groupId = "group_" + mailboxName;

        // When expanded, InboxStyle shows the subject and the summary as two lines under the
        // sender; the mailbox name appears as sub-text.
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                .setLargeIcon(largeIconBitmap)

                .setContentTitle(displayText)

                .setContentText(emailSubject)

                .setSubText(mailboxName)

                .setStyle(new NotificationCompat.InboxStyle().setBigContentTitle(displayText).addLine(emailSubject).addLine(summary))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EMAIL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .addAction(actionItem1)
                .addAction(actionItem2)
                .addAction(actionItem3)
                .setGroup(groupId)
                .build();
    }

    /**
     * Sets allowNotificationIntent=true, the action and the notification id, then adds every
     * payload entry under its own key. A payload key named "action" or "notificationId" therefore
     * replaces the value set here.
     */
    public Intent getActivityIntent(String action, Map<String, String> payload, int notificationID) {
        Intent intent = new Intent(this, MailListActivity.class);

        intent.putExtra("allowNotificationIntent", true);
        intent.putExtra("action", action);
        intent.putExtra("notificationId", notificationID);

        payload.forEach(intent::putExtra);
        return intent;
    }

    /**
     * Targets CCActionReceiver and carries both the mail's notification id and its group summary
     * id. Payload entries are added last and replace extras with the same name.
     */
    public Intent getBroadCastIntent(String action, Map<String, String> payload, int notificationID, int groupNotificationId) {
        Intent intent = new Intent(this, CCActionReceiver.class);
        intent.putExtra("action", action);
        intent.putExtra("notificationId", notificationID);
        intent.putExtra("summaryNotificationId", groupNotificationId);

        payload.forEach(intent::putExtra);
        return intent;
    }

    /**
     * Each store's value wins over the next: the multi-process store, then AppPreferences, then
     * SharedPreferences, then "". All three are read on every call, because the default arguments
     * are evaluated first.
     */
    public synchronized String getChannelIdForReadReceipt(SharedPreferences appGroupDefaults, AppPreferences appMultiProcessPreferencesV1, CCMultiProcessStore appMultiProcessPreferencesV2) {
        return appMultiProcessPreferencesV2.getString(CanaryReadReceiptNotificationKey, appMultiProcessPreferencesV1.getString(CanaryReadReceiptNotificationKey, appGroupDefaults.getString(CanaryReadReceiptNotificationKey, "")));
    }

    /**
     * Same precedence, for the key "CanaryNotificationKey_<session>".
     */
    public synchronized String getChannelIdForSession(String session, SharedPreferences appGroupDefaults, AppPreferences appMultiProcessPreferencesV1, CCMultiProcessStore appMultiProcessPreferencesV2) {
        return appMultiProcessPreferencesV2.getString(CanaryNotificationKey + "_" + session, appMultiProcessPreferencesV1.getString(CanaryNotificationKey + "_" + session, appGroupDefaults.getString(CanaryNotificationKey + "_" + session, "")));
    }

    /**
     * Uses a saved avatar named "<email>_Images.png" if one exists; otherwise it draws a 100-pixel
     * initials tile. A null or empty address gives null, and so does any exception.
     */
    public byte[] getImageByteArrayFromMailbox(String emailAddress, String displayText) {
        if (emailAddress == null || emailAddress.isEmpty()) {
            return null;
        }
        String fileName = emailAddress + "_Images.png";
        try {
            File file = getImageFile(fileName);
            if (file != null && file.exists()) {
                // The 1024 is passed through to CCImageManagerAndroid.BitmapFromFile, and the
                // decoded bitmap is re-encoded as PNG bytes.
                Bitmap bitmap = CCImageManagerAndroid.BitmapFromFile(file, 1024);
                return bytesFromBitmap(bitmap);
            } else {
                return initialsForContact(emailAddress, displayText, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the avatar image file with the given name, creating the avatar directory if needed.
     */
    public File getImageFile(String fileName) {

        // getDir creates the private "AvatarImage" directory when needed; the mkdirs branch below
        // is a second attempt that only logs if it fails.
        File directory = getDir("AvatarImage", Context.MODE_PRIVATE);

        if (directory == null) {

            CCLog.e("[ImageSaver]", "directory is null");

        } else if (!directory.exists()) {

            if (!directory.mkdirs()) {
                CCLog.e("[ImageSaver]", "Error creating directory " + directory);
            }
        }
        return new File(directory, fileName);
    }

    /**
     * Returns the stored "Counter" plus one and saves it, so ids start at 1; a stored 4 returns 5
     * and saves 5. When the next value reaches Integer.MAX_VALUE it is still returned, but 0 is
     * saved, so the following call returns 1.
     */
    public synchronized int getNextCounter(CCMultiProcessStore pref) {
        int counter = pref.getInt("Counter", 0) + 1;
        if (counter < COUNTER_UPPER_LIMIT) {
            CCLog.d(TAG, "Counter: " + counter);
            pref.putInt("Counter", counter);
        } else {
            CCLog.d(TAG, "Counter: 0");
            pref.putInt("Counter", 0);
        }
        return counter;
    }

    @Nullable
    public NotificationCompat.Action getNotificationAction(int key, Map<String, String> payload, int notificationID, int groupNotificationID, CCMultiProcessStore prefs) {

        switch (key) {
            case kNotificationActionRead: {
                Intent intent = getBroadCastIntent("markAsRead", payload, notificationID, groupNotificationID);
                setFlagForRootActivity(intent);
                int requestCode = getNextCounter(prefs);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                return new NotificationCompat.Action.Builder(R.drawable.round_read_24,
                        getResources().getString(R.string.Mark_as_Read), pendingIntent)
                        .build();
            }
            case kNotificationActionReply: {
                Intent intent = getBroadCastIntent("reply", payload, notificationID, groupNotificationID);
                setFlagForRootActivity(intent);
                String replyLabel = "Enter your reply here";
                String replyKey = "key_reply";
                // The typed reply comes back under "key_reply" in the broadcast's RemoteInput
                // results; the label is the hint shown in the input field.
                RemoteInput remoteInput = new RemoteInput.Builder(replyKey).setLabel(replyLabel).build();
                int requestCode = getNextCounter(prefs);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                return new NotificationCompat.Action.Builder(R.drawable.ic_reply_black_24dp,
                        getResources().getString(R.string.Reply), pendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();
            }
            case kNotificationActionArchive: {
                Intent intent = getBroadCastIntent("archive", payload, notificationID, groupNotificationID);
                setFlagForRootActivity(intent);
                int requestCode = getNextCounter(prefs);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                return new NotificationCompat.Action.Builder(R.drawable.round_archive_24,
                        getResources().getString(R.string.Archive), pendingIntent)
                        .build();
            }
            case kNotificationActionDelete: {
                Intent intent = getBroadCastIntent("delete", payload, notificationID, groupNotificationID);
                setFlagForRootActivity(intent);
                int requestCode = getNextCounter(prefs);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                return new NotificationCompat.Action.Builder(R.drawable.round_delete_24,
                        getResources().getString(R.string.Delete), pendingIntent)
                        .build();
            }
            case kNotificationActionPin: {

                Intent intent = getBroadCastIntent("pin_action", payload, notificationID, groupNotificationID);
                setFlagForRootActivity(intent);
                int requestCode = getNextCounter(prefs);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                return new NotificationCompat.Action.Builder(R.drawable.round_push_pin_24,
                        getResources().getString(R.string.Pin), pendingIntent)
                        .build();
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Draws a size-by-size tile filled with a random ARGB colour, alpha included. On it goes the
     * uppercased first character of displayText, or of emailAddress when displayText is empty, in
     * white 43-pixel text. Both strings must be non-null; if both are empty, a single space is
     * drawn.
     */
    public byte[] initialsForContact(String emailAddress, String displayText, double size) {

        String firstInitial = null;

        if (displayText.length() >= 1) {
            firstInitial = displayText.substring(0, 1);
        }

        if (firstInitial == null && emailAddress.length() >= 1) {
            firstInitial = emailAddress.substring(0, 1);
        }

        String initials = firstInitial != null ? firstInitial.toUpperCase() : " ";

        // size is truncated to an int: 100.0 gives a 100x100 bitmap.
        Bitmap bitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);

        int color = new Random().nextInt();

        bitmap.eraseColor(color);

        // The coloured bitmap is copied onto this second bitmap, which carries the text and is the
        // one encoded.
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mutableBitmap);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(43);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawBitmap(bitmap, 0, 0, null);

        // measureText returns the width of "yY", which serves here as the text height; the
        // baseline is that value plus 20 pixels.
        float stringHeight = paint.measureText("yY");

        float stringWidth = paint.measureText(initials);

        // Centres the text horizontally: a 26-pixel-wide initial on a 100-pixel tile starts at x =
        // 37.
        float stringStartX = (mutableBitmap.getWidth() - stringWidth) / 2;

        canvas.drawText(initials, stringStartX, (stringHeight + 20), paint);

        return bytesFromBitmap(mutableBitmap);
    }

    /**
     * Returns true if the application process is in the background, false if it is in the foreground.
     */
    public boolean isInBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Without the activity manager or a process list, the app is treated as being in the
        // background.
        if (activityManager == null) {
            return true;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return true;
        }

        final String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process whose name equals the package name counts; a foreground state in
            // any other process is ignored.
            if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && appProcess.processName.equals(packageName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike Objects.equals, this treats two nulls as unequal, so a missing event never matches.
     */
    public boolean nullSafeEquals(Object obj1, Object obj2) {
        if (obj1 != null && obj2 != null) {
            return obj1.equals(obj2);
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any message is handled, so CCMultiProcessStore is initialised before
        // appProcessSafePreferencesV2 first opens it.
        CCMultiProcessStore.initialize(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CCLog.d(TAG, "From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // Check if message contains a data payload.
        if (data.size() > 0) {
            CCLog.d(TAG, "Message data payload received");
            String type = data.get("type");
            // A "type" of "Read_Receipt" is checked first, so it wins over an "event" of
            // "invite_accepted"; any other data message counts as new mail.
            if (Objects.equals(type, "Read_Receipt")) {
                CCLog.d(TAG, "Received ReadNotification");
                sendReadNotification(data);
                return;
            }

            String event = data.get("event");
            if (nullSafeEquals(event, "invite_accepted")) {
                CCLog.d(TAG, "Received Invite Notification");
                sendInviteNotification(data);
                return;
            }

            CCLog.d(TAG, "Received Notification for New Mail");
            sendNotification(data);
        } else {
            // Messages with no data payload go to the base class.
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String s) {
        // The refreshed token is only logged.
        CCLog.d("Firebase", "Refreshed token: " + s);
    }

    /**
     * Prints and swallows JSONException, so the caller carries on with the key absent.
     */
    public void putJson(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Skips null keys and values, so missing payload fields are left out of the request rather
     * than sent as null.
     */
    public void putMap(Map map, Object key, Object value) {
        if (map != null && key != null && value != null) {
            map.put(key, value);
        }
    }

    /**
     * Invite events are accepted and produce no notification.
     */
    public void sendInviteNotification(Map<String, String> payload) { }

    /**
     * Posts a read receipt on the channel recorded under CanaryReadReceiptNotificationKey. When no
     * channel is recorded nothing is shown, but two counter values are still used up.
     */
    public void sendReadNotification(Map<String, String> payload) {
        withPreferences((pref0, pref1, prefMultiProcess) -> {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String notificationChannelId = getChannelIdForReadReceipt(pref0, pref1, prefMultiProcess);

            int notificationID = getNextCounter(prefMultiProcess);
            String intentAction = "Read_Receipt";
            Intent intent = getActivityIntent(intentAction, payload, notificationID);
            setFlagForRootActivity(intent);
            int requestCode = getNextCounter(prefMultiProcess);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

            if (!notificationChannelId.isEmpty()) {

                // The tracker under "Track_<md5>" is JSON with a "body" text and an optional
                // "read_by" field holding JSON text that maps readers to titles. Say read_by is
                // {"bob":"Bob read it","amy":"Amy read it"}: a receipt from bob shows "Bob read
                // it", removes bob and saves the tracker, and a later one from amy empties the
                // map, so the tracker is deleted.
                String trackerKey = "Track_" + payload.get("md5");
                String readBy = payload.get("read_by");
                // A missing tracker reads as the default text, which skips parsing and gives the
                // default title.
                String trackerData = prefMultiProcess.getString(trackerKey, getResources()
                        .getString(R.string.An_email_you_sent_was_just_read));
                String preferenceText = null;

                // The tracker is dropped unless readers remain in its "read_by" map
                boolean shouldRemoveKeyFromCachedRead = true;

                if (!trackerData.equals(getResources().getString(R.string.An_email_you_sent_was_just_read))) {
                    try {
                        JSONObject preferences = new JSONObject(trackerData);

                        String title = null;

                        if (preferences.has("read_by")) {

                            JSONObject readByMap = new JSONObject(preferences.getString("read_by"));
                            shouldRemoveKeyFromCachedRead = false;
                            if (readBy != null && !readBy.isEmpty() && readByMap.has(readBy)) {
                                title = readByMap.getString(readBy);
                                readByMap.remove(readBy);
                            }

                            // The tracker is kept only while readers remain. A reader not found in
                            // the map leaves it unchanged, and the title falls back to "body".
                            shouldRemoveKeyFromCachedRead = !readByMap.keys().hasNext();

                            if (!shouldRemoveKeyFromCachedRead) {
                                preferences.remove("read_by");
                                preferences.put("read_by", readByMap);
                                prefMultiProcess.putString(trackerKey, preferences.toString());
                            }

                        }

                        if (title == null || title.isEmpty()) {
                            // A tracker without "body" throws here and ends with the default
                            // title.
                            preferenceText = preferences.getString("body");
                        } else {
                            preferenceText = title;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String readReceiptTitle;

                if (preferenceText == null || preferenceText.isEmpty()) {
                    readReceiptTitle = getResources().getString(R.string.An_email_you_sent_was_just_read);
                } else {
                    readReceiptTitle = preferenceText;
                }

                Notification notification = new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.mipmap.ic_launcher_monochrome)

                        .setContentTitle(readReceiptTitle)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .build();

                notificationManager.notify(notificationID, notification);

                // Removal comes after notify. It also happens when the tracker had no "read_by"
                // field or was not valid JSON.
                if (shouldRemoveKeyFromCachedRead) {
                    prefMultiProcess.remove(trackerKey);
                }
            }
        });
    }

    /**
     * Creates the file if needed and replaces its contents with data. Null arguments do nothing,
     * and IO errors are printed, not thrown.
     */
    public void writeData(byte[] data, String filePath) {

        if (data == null || filePath == null) {
            return;
        }

        File file = new File(filePath);

        FileOutputStream out = null;

        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    @FunctionalInterface
    interface CCFirebaseDefaultsBlock {
        void call(SharedPreferences appGroupDefaults, AppPreferences appMultiProcessPreferencesV1, CCMultiProcessStore appMultiProcessPreferencesV2);
    }

    /**
     * On success uid is the response key and eml its text; on failure uid is the integer 0 and eml
     * is null.
     */
    public interface NotificationFetchBlock {
        void call(Object uid, String eml);
    }

    /**
     * error is null on success, and response is null on failure.
     */
    public interface NotificationResponseBlock {
        void call(@Nullable Exception error, @Nullable JSONObject response);
    }

}
