package org.util.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Turns the speakerphone off when a headset is plugged in and on when it is pulled out.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    private AudioManager audioManager;

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (audioManager == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
        int state = intent.getIntExtra("state", -1);
        if (state == 1) {
            audioManager.setSpeakerphoneOn(false);
        } else if (state == 0) {
            audioManager.setSpeakerphoneOn(true);
        }
    }
}
