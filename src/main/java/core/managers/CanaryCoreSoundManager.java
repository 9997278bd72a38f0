/*
 * Singleton that reads notification sound settings from Android notification channels. It resolves
 * the channel for a session or for read receipts, asking the notifications manager to create it
 * first. From that channel it reports the ringtone title or the raw sound URI, and it also reports
 * the device ringer mode.
 */
package core.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import io.dallelin.android.R;

import shared.CCLocalizationManager;
import shared.CCNotificationsManager;

public class CanaryCoreSoundManager
{


    public static synchronized CanaryCoreSoundManager kSound()
    {
        return Loader.INSTANCE;
    }


    private static class Loader
    {
        static volatile CanaryCoreSoundManager INSTANCE = new CanaryCoreSoundManager();
    }


    /**
     * Returns null when no channel exists under this id, and otherwise builds a Ringtone from the
     * channel's sound URI.
     */
    private Ringtone getRingtone( String channelId  )
    {
        NotificationManager manager = (NotificationManager)CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel( channelId );
         if (channel == null)
         {
             return null;
         }

        Uri soundUri = channel.getSound();

        return RingtoneManager.getRingtone(CanaryCoreContextManager.kApplicationContext(), soundUri);
    }

    /**
     * A null session, or a channel with no ringtone, gives the localized Default label; creating
     * the channel first lets the lookup find it for a new session.
     */
    public String soundForSession( String session )
    {
        if( session == null ) { return CCLocalizationManager.STR( R.string.Default ); }
        CCNotificationsManager.kNotifier().createChannelIfNeeded( session );
        Ringtone ringtone = getRingtone( CCNotificationsManager.kNotifier().getChannelIdForSession( session ) );
        if(ringtone != null)
        {
            return ringtone.getTitle(CanaryCoreContextManager.kApplicationContext());
        }
        else
        {
            return CCLocalizationManager.STR( R.string.Default );
        }
    }


    public String soundForReadReceipt(){
        CCNotificationsManager.kNotifier().createReadReceiptChannelIfNeeded();
        Ringtone ringtone = getRingtone( CCNotificationsManager.kNotifier().getChannelIdForReadReceipt() );
        if(ringtone != null)
        {
            return ringtone.getTitle(CanaryCoreContextManager.kApplicationContext());
        }
        else
        {
            return CCLocalizationManager.STR( R.string.Default );
        }
    }


    /**
     * Uses the same channel lookup as soundForSession but returns the raw sound URI, or null when
     * the channel is missing; there is no null-session check here.
     */
    public Uri soundUriForSession( String session )
    {

       CCNotificationsManager.kNotifier().createChannelIfNeeded(session );

        NotificationManager manager = (NotificationManager)CanaryCoreContextManager.kApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel c = manager.getNotificationChannel( CCNotificationsManager.kNotifier().getChannelIdForSession( session ) );
         if (c == null)
         {
             return null;
         }

         return c.getSound();
    }


    /**
     * Returns AudioManager's ringer mode constant: silent, vibrate or normal.
     */
    public int RingerMode(){
        AudioManager am = (AudioManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode();
    }
}
