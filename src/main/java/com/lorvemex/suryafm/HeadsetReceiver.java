/*
 * Shows an icon toast and toggles playback when a wired headset is plugged or unplugged, skipping
 * the first broadcast it receives after it is created.
 */
package com.lorvemex.suryafm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetReceiver extends BroadcastReceiver {
    private ToastHelper toastHelper;
    private boolean ignoreFirst = true;
    private Context context;

    public HeadsetReceiver(Context context) {
        this.context = context;
        this.toastHelper = new ToastHelper(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the first (sticky) broadcast after registration is skipped
        if (ignoreFirst) {
            ignoreFirst = false;
            return;
        }

        if (!intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            return;
        }
        // The state extra is 0 for unplugged and 1 for plugged; a missing extra reads as -1 and,
        // like any other value, does nothing.
        switch (intent.getIntExtra("state", -1)) {
            case 0:
                toastHelper.showIconToast(R.drawable.ic_volume_off_light_96dp, "Headset unplugged");
                try {
                    // Stopping needs an existing player and starting needs MusicPlayer.playing to
                    // be false; in both cases exceptions are printed and swallowed so the receiver
                    // carries on.
                    if (MusicPlayer.player != null) {
                        MainActivity.stopPlayback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                toastHelper.showIconToast(R.drawable.ic_headset_light_96dp, "Headset plugged");
            try {
                if (!MusicPlayer.playing) {
                    MainActivity.startPlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
                break;
            default:
                break;
        }
    }
}
