/*
 * Plays the radio stream as a started service. onStartCommand makes a main-thread handler,
 * registers an "icy" URL handler, opens a MultiPlayer on the saved or default URL and moves to the
 * foreground with a notification. Each player callback that changes state posts its work to
 * mainHandler. There it updates the static playing, title and artist fields, and the fragment,
 * notification and cover only while PlayerFragment.isReady(). The static player field is shared
 * with MainActivity, which checks hasPlayer before starting or stopping the service and can stop
 * the player itself on exit. A WiFi lock is held from onCreate to onDestroy.
 */
package com.lorvemex.suryafm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ImageView;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class MusicPlayer extends Service implements PlayerCallback {

    /**
     * Created in onStartCommand before startStream, so it exists before the player can call back.
     */
    private static Handler mainHandler;
    public static MultiPlayer player;
    private ImageView coverView;
    private String lastArtist = "";
    private ShakeAnimator playbackUi;
    private WifiManager.WifiLock wifiLock;
    private static final String TAG = MusicPlayer.class.getSimpleName();
    /**
     * True after playerStarted; false after a stop, an exception or onDestroy.
     */
    public static boolean playing = false;
    /**
     * Empty until the first metadata arrives; MainActivity then shows its tap prompt instead.
     */
    public static String currentTitle = "";
    public static String artist = "Nova Wave";

    public static String getTitle() {
        return currentTitle;
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static String getArtist() {
        return artist;
    }

    @Override
    public void playerStarted() {
        // Sets the playing flag, switches the fragment to the playing state and stops the loading
        // animation. It then schedules the fragment button to be hidden.
        MusicPlayer.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.playing = true;
                if (PlayerFragment.isReady()) {
                    PlayerFragment.setPlayingIcon(true);
                    PlayerFragment.setBuffering(false);
                    if (playbackUi != null)
                        playbackUi.stop();
                }
                clearUi();
            }
        });
    }

    /**
     * Stops and clears the shared player so hasPlayer returns false.
     */
    private void releasePlayer() {
        if (MusicPlayer.player != null) {
            MusicPlayer.player.stop();
            MusicPlayer.player = null;
        }
    }

    public static boolean hasPlayer() {
        return MusicPlayer.player != null;
    }

    private void clearUi() {
        if (PlayerFragment.isReady())
            PlayerFragment.scheduleButtonShow(false);
    }

    /**
     * A full-mode WiFi lock keeps WiFi active while streaming; it is acquired once per service
     * instance and released in onDestroy.
     */
    @SuppressLint("NewApi")
    private void acquireWifiLock() {
        wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "ps_wifi_lock");
        wifiLock.acquire();
    }

    /**
     * Notification for releases before Android O; startForeground with id 1 keeps the service in
     * the foreground.
     */
    private void showLegacyNotification() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity.onResume reads this extra. FLAG_UPDATE_CURRENT keeps the PendingIntent for
        // every tap.
        intent.putExtra("NotificationRadioUtils", true);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), "com.lorvemex.suryafm")
                        .setContentTitle("Nova Wave Station")
                        .setContentText("Streaming is running in background")
                        .setSmallIcon(R.drawable.ic_play_notif)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher_round))
                        .setContentIntent(pendingIntent)
                        .build();
        startForeground(1, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showChannelNotification() {
        NotificationChannel notificationChannel =
                new NotificationChannel("com.lorvemex.suryafm",
                        "Nova Wave Streaming Service",
                        NotificationManager.IMPORTANCE_NONE);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        notificationManager.createNotificationChannel(notificationChannel);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("NotificationRadioUtils", true);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), "com.lorvemex.suryafm")
                        .setOngoing(true)
                        .setContentTitle("Nova Wave Station")
                        .setContentText("Streaming is running in background")
                        .setSmallIcon(R.drawable.ic_play_notif)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher_round))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent)
                        .build();
        startForeground(1, notification);
    }

    /**
     * Drops any previous player first, so a restart opens one stream. The buffering state and
     * animation are shown only when the fragment is ready. The URL is read from the "radioUrl"
     * preference, with a built-in default when unset.
     */
    public void startStream() {
        releasePlayer();
        if (PlayerFragment.isReady()) {
            PlayerFragment.setBuffering(true);
            playbackUi.start();
        }

        player = new MultiPlayer(this, 1500, 700);
        String url = getApplicationContext()
                .getSharedPreferences("com.lorvemex.suryafm.pref", Context.MODE_PRIVATE)
                .getString("radioUrl", null);
        if (url == null)
            url = "http://stream.novawave.example:1072/";
        player.playAsync(url);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound: binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance even if onStartCommand runs many times.
        acquireWifiLock();
    }

    @Override
    public void onDestroy() {
        // playing is cleared and the player stopped before the WiFi lock is released.
        super.onDestroy();
        playing = false;
        releasePlayer();
        wifiLock.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Made here on the main thread, so posted callbacks run on the UI thread.
        MusicPlayer.mainHandler = new Handler();
        // The loading view and its animator are set up only when the fragment is ready at start.
        if (PlayerFragment.isReady()) {
            coverView = PlayerFragment.getLoadingView();
            playbackUi = new ShakeAnimator(coverView);
        }

        // The URL stream handler factory can be set only once per JVM; a later call throws, which
        // is caught and logged so a repeat start command still plays. Returning null for other
        // protocols leaves the default handlers in place.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d(TAG, "Asking for stream handler for protocol: '" + protocol + "'");
                    if ("icy".equals(protocol)) {
                        return new IcyURLStreamHandler();
                    }
                    return null;
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }

        startStream();

        // Starts the stream first, then enters the foreground with the notification that fits the
        // platform level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showChannelNotification();
        } else {
            showLegacyNotification();
        }
        // Asks the system to restart the service after it is killed, using the compatibility form
        // of sticky.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack atrack) {

    }

    @Override
    public void playerException(final Throwable t) {

        // Stops the loading animation, clears the playing flag and, when the fragment is ready,
        // shows the error text and the stopped state.
        MusicPlayer.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playbackUi != null)
                    playbackUi.stop();
                MusicPlayer.playing = false;
                if (PlayerFragment.isReady()) {
                    PlayerFragment.setStatusText(t.toString());
                    PlayerFragment.setPlayingIcon(false);
                    PlayerFragment.setBuffering(false);
                }
            }
        });
    }

    @Override
    public void playerMetadata(final String key, final String value) {
        // Only the stream title, station name and station description keys update the display;
        // every other key is ignored.
        if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key)) {

            MusicPlayer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String stitle = value.toUpperCase();
                    String newTitle;

                    // A blank value resets artist and title to their defaults without changing the
                    // status text.
                    if (stitle.trim().equals("")) {
                        artist = "Nova Wave";
                        newTitle = "novawave.example";
                    } else {
                        // Either marker replaces the title with fixed text and sets the status.
                        // That text then goes through the split below as one part, so the status
                        // is set again to the same text and the artist stays at its default.
                        if (stitle.contains("~+") || stitle.contains("AD|")) {
                            artist = "Nova Wave";
                            stitle = "COMMERCIAL BREAK";
                            if (PlayerFragment.isReady())
                                PlayerFragment.setStatusText("COMMERCIAL BREAK");
                        }
                        // A trailing '-' is stripped from stitle, which the rest of this block reads.
                        if (stitle.length() > 0 && stitle.charAt(stitle.length() - 1) == '-') {
                            artist = "Nova Wave";
                            stitle = stitle.substring(0, stitle.length() - 1).trim();
                        }
                        // "ARTIST - SONG" sets artist to ARTIST and shows "SONG - ARTIST". A
                        // song part over 50 characters is cut to 50 plus "...". Any other number
                        // of parts shows the whole string.
                        String[] parts = stitle.split(" - ");
                        if (parts.length == 2) {
                            if (parts[1].length() > 50) {
                                String song = parts[1].substring(0, 50) + "...";
                                if (PlayerFragment.isReady())
                                    PlayerFragment.setStatusText(song + " - " + parts[0]);
                            } else {
                                if (PlayerFragment.isReady())
                                    PlayerFragment.setStatusText(parts[1] + " - " + parts[0]);
                            }

                            artist = parts[0];
                            newTitle = parts[1];
                        } else {
                            if (PlayerFragment.isReady())
                                PlayerFragment.setStatusText(stitle);

                            artist = "Nova Wave";
                            newTitle = stitle;
                        }
                    }
                    // Every branch above sets newTitle, so the title always follows the latest
                    // metadata.
                    currentTitle = newTitle;

                    if (PlayerFragment.isReady()) {
                        MainActivity.showNotification(getArtist());
                    }

                    // The cover is regenerated only when the artist changes. lastArtist updates
                    // even while the fragment is not ready, so that artist's cover is not
                    // requested later.
                    if (!lastArtist.equals(getArtist())) {
                        lastArtist = getArtist();

                        if (PlayerFragment.isReady())
                            MainActivity.coverGenerator.start(getArtist());

                        Log.i("IcyInputStream", "MainActivity.coverGenerator.start(" + getArtist() + ")");
                    }
                }
            });
        }
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
    }

    @Override
    public void playerStopped(int perf) {
        // Clears the playing flag and shows the stopped icon; the buffering state is left as it
        // is.
        MusicPlayer.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.playing = false;
                if (PlayerFragment.isReady()) {
                    PlayerFragment.setPlayingIcon(false);
                }
            }
        });
    }
}
