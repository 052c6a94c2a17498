/*
 * Stops playback when the phone's call state changes: on any change seen while MusicPlayer reports
 * playing, the shared player is stopped and set to null and the static interrupted flag is raised;
 * an idle state while nothing plays also raises the flag.
 */
package com.lorvemex.suryafm;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateListener extends PhoneStateListener {

    public static boolean interrupted = false;
    private boolean initialized = true;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        try {
            if (initialized) {
                initialized = false;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (!MusicPlayer.isPlaying()) {
                        interrupted = true;
                    }
                    break;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        if (MusicPlayer.isPlaying()) {
            interrupted = true;
            MusicPlayer.player.stop();
            MusicPlayer.player = null;
        }
    }
}
