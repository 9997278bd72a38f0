/*
 * Handles taps and buttons on mail notifications: onReceive makes sure an application context
 * exists, then handleNotifications dismisses the notification and routes on the intent's "action"
 * and "type" extras. Read-receipt notifications and tap actions open or activate a thread only
 * when the app is judged online; otherwise MainActivity is started with the same extras.
 * Mark-read, delete, archive and pin first try the notifier and queue the action with the index
 * manager if it reports failure. Online checks and fallback queueing share one serial executor,
 * and isAppClosed carries onReceive's context check into those online checks.
 */
package core.managers.firebase;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.RemoteInput;

import async.Executor;
import async.SerialExecutor;

import caches.CanaryCoreThreadCache;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCMultiProcessStore;

import io.dallelin.android.activities.MainActivity;

import java.util.Objects;

import javax.mail.Flags;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreIndexManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreSendingManager;
import managers.offline.CanaryCoreMoveManager;
import managers.server.CanaryCorePinnedThreadsManager;

import objects.CCSession;
import objects.CCThread;

import shared.CCLog;
import shared.CCNotificationsManager;

public class CCActionReceiver extends BroadcastReceiver {

    /**
     * Serial queue shared by the online checks and the fallback queueing, so these run one at a
     * time in submission order.
     */
    private SerialExecutor executor;
    /**
     * Set true by onReceive when no application context existed yet; while true, isAppOnline
     * reports offline. It is reset at the start of every onReceive.
     */
    private boolean isAppClosed = false;

    public CCActionReceiver()
    {
        executor = new SerialExecutor("canary.action.receiver");
    }

    /**
     * Dismisses the acted-on notification, or its group summary when that notification is the last
     * one left in its group. A summaryId of 0 skips the group check and cancels notifyId directly.
     */
    public static void cancelNotification(Context context, int notifyId, int summaryId) {
        String _groupId = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (summaryId != 0) {
            // The group key comes from the active notification whose id is notifyId; if none
            // matches, the summary is left alone and only notifyId is cancelled.
            StatusBarNotification[] views = notificationManager.getActiveNotifications();
            for(StatusBarNotification view : views){
                if(view.getId() == notifyId){
                    _groupId = view.getGroupKey();
                    break;
                }
            }

            if(_groupId != null) {
                int count = 0;
                for(StatusBarNotification view : views) {
                    if(_groupId.equals(view.getGroupKey())){
                        count++;
                    }
                }

                // If only 1 Notification is left then Dismiss summary Notification as well
                if(count == 2){
                    // The count includes the summary itself, so 2 means notifyId plus its summary
                    // and only summaryId is cancelled here. For example, a summary with 3 messages
                    // counts 4, so only notifyId is cancelled below.
                    notificationManager.cancel(summaryId);
                    return;
                }
            }

        }

        notificationManager.cancel(notifyId);

    }

    /**
     * Intents carrying neither an action nor an md5 extra are dropped before any context setup.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        CCLog.d("[ActionReceiver]", "onReceive");

         isAppClosed = false;

        String action = intent.getStringExtra("action");
        String md5 = intent.getStringExtra("md5");

        if (action == null && md5 == null) {
            return;
        }

        // No application context means the core was not set up in this process. The context is
        // created and the app is marked closed, so tap actions fall back to launching
        // MainActivity.
        if (CanaryCoreContextManager.kApplicationContext() == null) {
            // Ensure Context
            isAppClosed = true;
            CanaryCoreContextManager.kContext().ensureContext(context.getApplicationContext());
        }

        handleNotifications(context, intent);

    }

    public void handleNotifications(Context context, Intent intent) {

        String action = intent.getStringExtra("action");
        String md5 = intent.getStringExtra("md5");

        String notificationType = intent.getStringExtra("type");

        // The notification is cancelled before any action runs; missing id extras read as 0.
        cancelNotification(context, intent.getIntExtra("notificationId", 0), intent.getIntExtra("summaryNotificationId", 0));

        // Read-receipt notifications are routed by md5 alone; everything else is routed by the
        // action string.
        if (md5 != null && Objects.equals(notificationType, "Read_Receipt")) {
            handleReadReceiptNotification(context, md5, intent);
        } else {
            isAppOnline(context, isOnline -> {
                // Non-tap actions always run; on_tap and on_tap_snooze run only when online. For
                // example, on_tap while offline starts MainActivity with the original extras
                // instead, using NEW_TASK because the context is a receiver's.
                if (!action.equals("on_tap") && !action.equals("on_tap_snooze") || isOnline) {
                    handleNotificationsHelper(context, intent, action);

                } else {
                    Executor.executeOnMainThread(() -> {
                        Intent _intent = new Intent(context, MainActivity.class);
                        _intent.putExtras(intent.getExtras());
                        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(_intent);
                    });
                }
            });
        }
    }

    /**
     * Resolves the account from the session extra and a numeric uid, then performs the action;
     * unknown actions do nothing.
     */
    private void handleNotificationsHelper(Context context, Intent intent, String action) {

        CCThread thread;
        String id = intent.getStringExtra("uid");
        String token = intent.getStringExtra("token");

        String mid = intent.getStringExtra("messageID");
        String msgHdr = intent.getStringExtra("mid");
        String aper_id = intent.getStringExtra("session");

        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(aper_id);
        // Without a matching account no action is taken, not even the local _fetch variants.
        if(session == null)
            return;

        // uid stays -1 when there is no uid extra; delete and archive then skip their notifier
        // call entirely.
        long uid = -1;

        if(id != null) {

            // Exchange accounts send a string id, so the numeric uid is the relations manager's
            // hash for it; other accounts send the uid as a decimal number.
            if(session.useExchange) {
                uid = Long.parseLong(String.valueOf(CanaryCoreRelationsManager.kRelations().hashForEid(id)));
            } else {
                uid = Long.parseLong(id);
            }
        }

        switch (action) {
            case "markAsRead":
                CCLog.d("handleNotifications: ", "Mark As Read Action");

                long finalUid1 = uid;
                // The notifier is tried first with the raw id and token; if it reports failure,
                // the read is queued with the index manager on the serial executor.
                CCNotificationsManager.kNotifier().markUidAsRead(id, session, token, (success) -> {
                    if(!success)
                        executor.executeAsync(() -> CanaryCoreIndexManager.kIndex().queueReadActionForSession(session, finalUid1));
                });

                break;
            case "markAsRead_fetch":

                CCLog.d("handleNotifications: ", "mark_as_read_fetch Action");

                // The _fetch variants act on the locally cached thread found by the mid extra, not
                // through the notifier.
                thread = CanaryCoreThreadCache.kThreads().threadForMid(msgHdr);
                if (thread != null) {
                    thread.addFlag(new Flags(Flags.Flag.SEEN));
                }

                break;
            case "delete":

                CCLog.d("handleNotifications: ", "Delete Action");

                // Copied into an effectively final local so the callback lambda can capture it.
                long finalUid = uid;

                if (finalUid >= 0) {
                    CCNotificationsManager.kNotifier().deleteUid(id, session, token, success -> {
                        if(!success)
                            executor.executeAsync(() -> CanaryCoreIndexManager.kIndex().queueDeleteActionForSession(mid, session, finalUid));
                    });
                }

                break;
            case "delete_fetch":

                CCLog.d("handleNotifications: ", "delete_fetch Action");

                // The folder codes 6 here and 7 for archive are passed to the move manager
                // unchanged.
                moveMessage(msgHdr, 6);
                break;

            case "archive":

                CCLog.d("handleNotifications: ", "Archive Action");

                if(uid >= 0) {
                    long finalUid2 = uid;
                    CCNotificationsManager.kNotifier().archiveUid(id, session, token, success -> {
                        if(!success)
                            executor.executeAsync(() -> CanaryCoreIndexManager.kIndex().queueArchiveActionForSession(mid, session, finalUid2));
                    });
                }
                break;

            case "archive_fetch":
                CCLog.d("handleNotifications: ", "archive_fetch Action");
                moveMessage(msgHdr, 7);
                break;
            case "reply":
                CCLog.d("handleNotifications: ", "Reply Action");

                // RemoteInput results are read and the reply is sent on the main thread.
                Executor.executeOnMainThread(() -> {
                    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

                    if (remoteInput != null) {
                        CharSequence reply = remoteInput.getCharSequence("key_reply");
                        if (reply != null && !remoteInput.isEmpty()){
                            // A bare message id is wrapped in angle brackets: "abc@host" becomes
                            // "<abc@host>", while an id that starts with "<" or ends with ">" is
                            // kept as is.
                            String mid2 = mid != null && !mid.startsWith("<") && !mid.endsWith(">") ? "<" + mid + ">" : mid;

                            // The reply goes to the sender and subject extras with the typed text,
                            // under the session extra; its completion is ignored.
                            CanaryCoreSendingManager.kSender().replyToMid(mid2, intent.getStringExtra("sender"), intent.getStringExtra("subject"), reply.toString(), intent.getStringExtra("session"), () -> {});
                        }
                    }
                });
                break;

            case "pin_action":
                CCLog.d("handleNotifications: ", "pin Action");

                long finalUid3 = uid;

                // Unlike delete and archive, pin is tried even when uid is -1, and the message id
                // extra is passed along.
                CCNotificationsManager.kNotifier().pinUid(id, session, token, mid, success -> {
                    if(!success)
                        executor.executeAsync(() -> CanaryCoreIndexManager.kIndex().queuePinActionForSession(session, finalUid3));
                });
                break;

            case "pin_action_fetch":
                CCLog.d("handleNotifications: ", "pin_fetch Action");
                thread = CanaryCoreThreadCache.kThreads().threadForMid(msgHdr);
                CanaryCorePinnedThreadsManager.kPinned().pinThread(thread);
                break;

            case "on_tap_snooze":
                // Snooze taps activate by the Thread_ID extra (0 when absent), with no cache
                // lookup and no second online check.
                long threadId = intent.getLongExtra("Thread_ID", 0);
                CanaryCoreActiveManager.kCore().setActiveThread(threadId);
                break;
            case "on_tap":
                CCLog.d("handleNotifications: ", "on_tap Action");
                // A second online check on the serial executor. If the app is offline, or mid or
                // session is missing, MainActivity is started with the extras instead.
                isAppOnline(context, isOnline -> {
                    if (mid != null && aper_id != null && isOnline) {
                        // Thread is looked up by the hash of the message id joined with the account
                        String midKey = mid + "_" + aper_id;
                        CCThread tappedThread = CanaryCoreThreadCache.kThreads().threadForMid(CanaryCoreRelationsManager.MID_HASH(midKey));
                        if (tappedThread != null) {
                            // Active type 1 is set before activation, as on every other activation
                            // path in this class.
                            tappedThread.setActiveType(1);
                            CanaryCoreActiveManager.kCore().setActiveThread(tappedThread);
                        }
                    } else {
                        Executor.executeOnMainThread(() -> {
                            Intent _intent = new Intent(context, MainActivity.class);
                            _intent.putExtras(intent.getExtras());
                            _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(_intent);
                        });
                    }
                });
                break;
            case "on_tap_fetch":
                CCLog.d("handleNotifications: ", "on_tap_fetch Action");

                // Unlike on_tap, the mid extra is looked up directly, with no hashing and no
                // online check.
                if (msgHdr != null && aper_id != null) {
                    thread = CanaryCoreThreadCache.kThreads().threadForMid(msgHdr);
                    if (thread != null) {
                        thread.setActiveType(1);
                        CanaryCoreActiveManager.kCore().setActiveThread(thread);
                    }
                }
                break;
        }
    }

    /**
     * Online, the md5 maps to a hash, the hash to a message id, and that id's MID_HASH to a cached
     * thread that is activated. Offline, MainActivity is started with the extras.
     */
    public void handleReadReceiptNotification(Context context, String md5,Intent intent) {

        isAppOnline(context, (isOnline) -> {
            boolean needHandleNotification = !isOnline;

            if (needHandleNotification) {
                Executor.executeOnMainThread(() -> {
                    Intent _intent = new Intent(context, MainActivity.class);
                    _intent.putExtras(intent.getExtras());
                    _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(_intent);
                });
            } else {
                String hash = CanaryCoreRelationsManager.kRelations().hashForMd5(md5);
                String mid = CanaryCoreRelationsManager.kRelations().midForHash(hash);
                String msgHeader = CanaryCoreRelationsManager.MID_HASH(mid);

                CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(msgHeader);
                if (thread != null) {
                    thread.setActiveType(1);
                    CanaryCoreActiveManager.kCore().setActiveThread(thread);
                }
            }
        });
    }

    /**
     * Runs on the serial executor and calls back on that thread. Online needs all three:
     * isAppClosed false, the multi-process store's AppIsRunning flag true (false when unset), and
     * a current activity from the panes manager.
     */
    public void isAppOnline(Context context, CCAppOnlineBlock onlineBlock) {
        executor.executeAsync(() -> {
            CCMultiProcessStore store = CCMultiProcessStore.open(context);

            onlineBlock.call(!isAppClosed && store.getBoolean("AppIsRunning", false) && CanaryCorePanesManager.kPanes().getCurrentActivity() != null);
        });
    }

    public void moveMessage(String msgId, int mailFolder) {

        // Moves the thread found by the header id to the given folder code.
        CanaryCoreMoveManager.kMover().moveThreadForNotification(msgId, mailFolder);
    }

    /**
     * Callback through which isAppOnline delivers its result.
     */
    public interface CCAppOnlineBlock {
        void call(boolean isOnline);
    }
}
