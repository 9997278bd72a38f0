/*
 * Handles a snooze broadcast by reading a thread id from the intent, looking the thread up in the
 * thread cache and posting a notification for its main participant. Tapping the notification opens
 * MailListActivity with the thread's session and id. Nothing is posted if the id is missing, the
 * thread is not cached or it has no main participant.
 */
package core.shared;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import caches.CanaryCoreThreadCache;

import classes.PersistentCounter;

import core.managers.CanaryCoreContextManager;
import core.objects.CCApplication;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import objects.CCContact;
import objects.CCThread;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCNotificationsManager;
import shared.CCResourceManager;

/**
 * Posts a notification for the snoozed thread passed in the intent.
 */
public class SnoozeNotificationReceiver extends BroadcastReceiver
{
    // Builds the intent that opens the mail list for a notification action
    public Intent getBroadCastIntent(String action, int notificationId)
    {
        // The receiving activity reads these extras to tell which action fired and which
        // notification it came from.
        Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), MailListActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("allowNotificationIntent", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra yields 0, which the check below treats as no thread.
        long tid = intent.getLongExtra("Thread_ID", 0);
        // Shared setup is done before the thread cache and the other managers are used.
        CCApplication.setupSharedAPIIfNeeded();

        if (tid > 0)
        {
            CCThread thread = CanaryCoreThreadCache.kThreads().threadForTid(tid);
            if (thread != null)
            {
                CCContact contact = thread.mainParticipant();
                if (contact != null)
                {
                    // The value taken from the persistent counter is both the pending intent
                    // request code and the notification id, so a notification and its tap intent
                    // stay paired.
                    int popped = new PersistentCounter("snooze").pop();

                    Intent mailIntent = getBroadCastIntent("on_tap_snooze", popped);
                    // setFlags replaces the NEW_TASK and CLEAR_TASK flags set by
                    // getBroadCastIntent rather than adding to them.
                    mailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mailIntent.putExtra("session", thread.session);
                    mailIntent.putExtra("Thread_ID", thread.tid);
                    PendingIntent finallyStartActivity = PendingIntent.getActivity(CanaryCoreContextManager.kApplicationContext(), popped, mailIntent, PendingIntent.FLAG_IMMUTABLE);

                    String channelId = CCNotificationsManager.kNotifier().getChannelIdForSession(thread.session);
                    String stringTitle = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Snooze));
                    // The title is the localized snooze string, a colon and the contact's display
                    // name; the body is the thread subject.
                    String safeTitle = stringTitle + ": " + contact.displayName();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(safeTitle)
                            .setContentText(thread.subject())
                            .setAutoCancel(true)
                            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentIntent(finallyStartActivity);

                    NotificationManagerCompat.from(context).notify(popped, builder.build());
                }
            }
        }
    }
}
