/*
 * Handles the platform side of sending: it fires a request at a given address, opens compose
 * screens through the panes manager, and plays a sent sound. The sound player is kept in a field
 * between calls. It is created on demand or by setSound, and released when playback ends.
 */
package core.shared;

import android.media.AudioManager;
import android.media.MediaPlayer;

import async.Executor;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCoreSoundManager;

import io.dallelin.android.R;

import managers.CanaryCoreEventsManager;
import managers.CanaryCoreNetworkManager;

import objects.CCCallback;
import objects.CCComposeBuilder;

import okhttp3.Request;

import shared.impls.CCSendingManagerImplementation;

public class CCSendingManagerAndroid extends CCSendingManagerImplementation {


    @Override
    protected void autoTrack(String address) {
        // This event is recorded on the calling thread before any other work. The
        // read-notification event below is instead posted to the main thread.
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventHasTrackedEmails);
        Executor.executeOnMainThread(() -> {
            CanaryCorePanesManager.kPanes().showActivityPane();
        });
        Request request = new Request.Builder()
                .url(address)
                .build();
        // Both handlers are empty, so the response and any failure are ignored.
        CCCallback callback = new CCCallback((call, response) -> {
        }, (call, e) -> {
        });
        CanaryCoreNetworkManager.kNetwork().add(request, callback);

        Executor.executeOnMainThread(() -> {
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventReadNotification);
        });

    }

    @Override
    public void openComposeForBuilder(CCComposeBuilder builder) {
        CanaryCorePanesManager.kPanes().showComposeWithComposeBuilder(builder);
    }

    MediaPlayer sentSound;

    @Override
    public void playSentSound() {
        try {
            int currentRingMode = CanaryCoreSoundManager.kSound().RingerMode();
            // The sound plays only in normal ringer mode; silent and vibrate modes skip it.
            if (currentRingMode == AudioManager.RINGER_MODE_NORMAL) {
                if (sentSound == null) {
                    sentSound = MediaPlayer.create(CanaryCoreContextManager.kApplicationContext(), R.raw.sent);
                }
                // Because the player is released and the field cleared after completion, the next
                // call creates a fresh player.
                sentSound.setOnCompletionListener(mp -> {
                    mp.release();
                    sentSound = null;
                });
                sentSound.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSound(){
        sentSound = MediaPlayer.create(CanaryCoreContextManager.kApplicationContext(), R.raw.sent);
    }
}
