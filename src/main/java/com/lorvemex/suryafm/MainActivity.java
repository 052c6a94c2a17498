/*
 * Runs the radio screen: a two-page pager whose title and arrow button follow the page, a
 * draggable volume knob and speaker toggle tied to the music stream volume, and an exit button
 * that stops the player and ends the process. Static fields carry state to MusicPlayer,
 * PlayerFragment and NoSwipeableViewPager; currentPage and scrollOffset are written here and read
 * by the pager. onCreate builds the views, binds KillNotificationsService and registers headset
 * and call-state listeners. The first onWindowFocusChanged then creates the notifier and cover
 * generator, binds the volume bar and starts the MusicPlayer service. That happens after layout,
 * when view widths are known.
 */
package com.lorvemex.suryafm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cover.CoverGenerator;
import com.lorvemex.suryafm.notification.NotificationHelper;
import com.lorvemex.suryafm.service.KillNotificationsService;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity extends FragmentActivity {

    /**
     * Built by CoverGenerator.createDefaultCover at the start of onCreate.
     */
    protected static BitmapDrawable coverDrawable;

    public static CircleImageView profileImage;
    public static String statusMessage = "";

    /**
     * True until the first onWindowFocusChanged runs its one-time setup; later focus changes only
     * reset isExiting and resync the knob.
     */
    private boolean firstFocus = true;

    private ImageView nextScreenButton;
    private static ImageView speakerIcon;
    private static TextView statusText;
    private static TextView titleText;
    private static ViewPager viewPager;
    private LinearLayout volumeBar;
    private LinearLayout volumeKnob;
    private Typeface typeface;

    /**
     * One more than the pager index: 1 for item 0 and 2 for item 1. NoSwipeableViewPager ignores
     * taps while it is 2.
     */
    public static int currentPage = 1;
    public static boolean isRunning = true;
    public static boolean isExiting = false;

    public static boolean isActive = true;
    public static boolean isPaused;

    /**
     * Pixel offset from the last onPageScrolled; 0 means the pager is resting on a page.
     */
    public static int scrollOffset = 0;

    private HeadsetReceiver headsetReceiver;
    ServiceConnection serviceConnection;

    /**
     * Volume saved when the speaker mutes, restored on the next touch while muted; it starts at 0,
     * so a touch while already silent and before any mute keeps the volume at 0.
     */
    private int savedVolume;
    private static AudioManager audioManager;

    private ImageView exitButton;

    private static final String TAG = "MainActivity";
    private static Intent serviceIntent;
    private static Context appContext;
    /**
     * Application context stored at the end of onCreate; the static start and stop methods need
     * it, so they depend on onCreate having run.
     */
    private static Context serviceContext;
    public static CoverGenerator coverGenerator;
    private static NotificationHelper notifier;
    public static String currentTrack = "";
    private String lastTrack = "";

    /**
     * Stops the service only while a player exists; MusicPlayer.onDestroy then stops the player
     * and releases the WiFi lock.
     */
    public static void stopPlayback() {
        if (MusicPlayer.hasPlayer()) {
            serviceIntent = new Intent(serviceContext, MusicPlayer.class);
            serviceContext.stopService(serviceIntent);
        }
    }

    /**
     * Needs notifier, which is only created on the first window focus; the title comes from
     * MusicPlayer's current metadata.
     */
    public static void showNotification(String artist) {
        notifier.show(artist, MusicPlayer.getTitle(), false);
    }

    /**
     * Starts the service only when no player exists, so repeated calls do not reopen the stream;
     * MusicPlayer.onStartCommand opens it.
     */
    public static void startPlayback() {
        if (!MusicPlayer.hasPlayer()) {
            serviceIntent = new Intent(serviceContext, MusicPlayer.class);
            serviceContext.startService(serviceIntent);
        }
    }

    /**
     * Places the knob in proportion to the stream volume across the travel width, which is bar
     * width minus knob width. Example: bar 300, knob 60, max 15, volume 5 gives (240 / 15) * 5 =
     * 80. The knob lands at x 0 only at volume 0, which shows the muted icon.
     */
    public void syncVolumeKnob(AudioManager audioManager, LinearLayout volumeBar, LinearLayout knobButton) {
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        float result = ((volumeBar.getWidth() - knobButton.getWidth()) / maxVolume) * volume;

        knobButton.setX(result);
        if (knobButton.getX() == 0) {
            speakerIcon.setImageResource(R.drawable.ic_volume_off_96dp);
        } else {
            speakerIcon.setImageResource(R.drawable.ic_volume_up_96dp);
        }
    }

    /**
     * The listener reads the volumeBar and volumeKnob fields, not the parameter, and centres the
     * knob on the finger. It converts x to a volume step by dividing by pixels per step and
     * truncating. Example: maxX 240, max 15 gives 16 px per step, so a knob at x 100 sets volume
     * 6.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindVolumeBar(LinearLayout volumeBar) {
        volumeBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int maxX = MainActivity.this.volumeBar.getWidth() - volumeKnob.getWidth();

                volumeKnob.setX(event.getX() - volumeKnob.getWidth() / 2);
                // A knob left of 0 sets no volume here; the check below pins it to 0 and mutes.
                if (volumeKnob.getX() < 0) {

                } else {
                    int i = (int) (volumeKnob.getX() / (maxX / maxVolume));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                }

                // The clamp runs after the volume was already set from the unclamped position.
                if (volumeKnob.getX() >= maxX) {
                    volumeKnob.setX(maxX);
                }

                // At or left of the start the knob is pinned, the stream is set to 0 and the muted
                // icon is shown.
                if (volumeKnob.getX() <= 0) {
                    volumeKnob.setX(0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    speakerIcon.setImageResource(R.drawable.ic_volume_off_96dp);
                } else
                    speakerIcon.setImageResource(R.drawable.ic_volume_up_96dp);

                // Returning true consumes the touch, so the move events of the same drag keep
                // arriving here.
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        coverDrawable = CoverGenerator.createDefaultCover(this);

        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/font.otf");

        titleText = findViewById(R.id.radioTitle);
        titleText.setTypeface(typeface);

        exitButton = findViewById(R.id.exit);
        exitButton.setImageResource(R.drawable.ic_power_settings_new_96dp);

        // Exit sets isExiting, stops the shared player directly rather than through stopService,
        // and cancels the notification. It then opens the home screen.
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    isExiting = true;
                    if (MusicPlayer.player != null) {
                        MusicPlayer.player.stop();
                        MusicPlayer.player = null;
                    }
                    NotificationHelper.cancel();
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);
                    // Runs 2000 ms later on the main thread, after the home intent was sent, and
                    // moves the task back before killing the process.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            moveTaskToBack(true);
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    }, 2000);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });

        // ADAPTER
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // VIEW PAGER
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(mainPagerAdapter);
        // The page listener is attached after this call, so the start state comes from the layout
        // and the icon set below.
        viewPager.setCurrentItem(0, true);

        // Reads getCurrentItem rather than position; nextScreenButton is assigned further down but
        // is only used when a page changes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                if (viewPager.getCurrentItem() == 0) {
                    titleText.setText(getResources().getString(R.string.title_1));
                    titleText.setTextColor(Color.parseColor("#ffff0000"));

                    nextScreenButton.setImageResource(R.drawable.ic_menu_96dp);

                    currentPage = 1;
                } else if (viewPager.getCurrentItem() == 1) {
                    titleText.setText(R.string.title_2);
                    titleText.setTextColor(Color.parseColor("#ffff0000"));

                    nextScreenButton.setImageResource(R.drawable.ic_chevron_left_96dp);

                    currentPage = 2;
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Kept so NoSwipeableViewPager can tell a resting pager from one mid-scroll.
                scrollOffset = positionOffsetPixels;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        nextScreenButton = findViewById(R.id.nextScreen);
        nextScreenButton.setImageResource(R.drawable.ic_menu_96dp);

        nextScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two pages with a smooth scroll.
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1, true);
                } else if (viewPager.getCurrentItem() == 1) {
                    viewPager.setCurrentItem(0, true);
                }
            }
        });

        speakerIcon = findViewById(R.id.speaker);
        // Toggles mute: a silent stream gets savedVolume back, otherwise the current level is
        // saved and the stream set to 0. The knob is then moved to match.
        speakerIcon.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                } else {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                syncVolumeKnob(audioManager, volumeBar, volumeKnob);
                return false;
            }
        });

        // Assigned here, before any touch or key handler can read them.
        volumeBar = findViewById(R.id.linearLayout_t);
        volumeKnob = findViewById(R.id.button_t);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // On connect, the bound KillNotificationsService is also started with startService. A
        // notification is posted under its NOTIFICATION_ID whose tap reopens this activity; its
        // title is radio_name repeated with a space.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                KillNotificationsService notificationsService = ((KillNotificationsService.LocalBinder) service).service;
                notificationsService.startService(new Intent(MainActivity.this, KillNotificationsService.class));

                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, 0);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(MainActivity.this);
                builder.setContentTitle(getString(R.string.radio_name) + " " + getString(R.string.radio_name));
                builder.setSmallIcon(R.drawable.ic_play_notif);
                builder.setContentIntent(pendingIntent);
                builder.build();
                Notification notification = builder.getNotification();
                if (mNotificationManager != null) {
                    mNotificationManager.notify(KillNotificationsService.NOTIFICATION_ID, notification);
                }

            }
        };

        bindService(new Intent(this, KillNotificationsService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Registered for headset plug changes and unregistered in onDestroy.
        headsetReceiver = new HeadsetReceiver(getApplicationContext());
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        PhoneStateListener phoneStateListener = new CallStateListener();
        // CallStateListener receives call state changes from the telephony service.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Both hold the application context, so the static methods keep no reference to this
        // activity.
        appContext = getApplicationContext();
        serviceContext = getApplicationContext();

    }

    @Override
    protected void onDestroy() {
        // Marks exit and cancels the notification before unbinding the service and unregistering
        // the headset receiver that onCreate set up.
        isExiting = true;
        NotificationHelper.cancel();
        unbindService(serviceConnection);
        unregisterReceiver(headsetReceiver);
        super.onDestroy();
    }

    /**
     * Volume keys resync the knob. Back and home start the home screen, and the key still goes to
     * super, so default handling runs too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            syncVolumeKnob(audioManager, volumeBar, volumeKnob);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(homeIntent);
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(homeIntent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Resyncs again on release, after the system has applied the volume change.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            syncVolumeKnob(audioManager, volumeBar, volumeKnob);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent lets onResume's getIntent see the extra from a notification tap
        // that reuses this activity.
        if (intent != null) {
            setIntent(intent);
        }
    }

    /**
     * Sets the static paused flag after the framework pause.
     */
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A launch from the stream notification carries this extra. The notification is shown 5000
        // ms later with the current artist, and the extra is then cleared so later resumes of the
        // same intent do not repeat it.
        Intent i = getIntent();
        boolean startedNotification = i.getBooleanExtra("NotificationRadioUtils", false);

        if (startedNotification) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(MusicPlayer.getArtist());
                }
            }, 5000);
            i.putExtra("NotificationRadioUtils", false);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // One-time setup after layout. The status shows the current title, or the tap_to_start
        // prompt when none has arrived yet. profileImage must be found before the cover generator
        // is built, and playback starts last.
        if (firstFocus) {
            String statusTitle = MusicPlayer.getTitle();
            if (statusTitle.length() == 0)
                statusTitle = getString(R.string.tap_to_start);

            PlayerFragment.setStatusText(statusTitle);

            notifier = new NotificationHelper(this);
            notifier.show("Nova Wave", "novawave.example", true);

            profileImage = findViewById(R.id.profile_image);

            coverGenerator = new CoverGenerator(profileImage, PlayerFragment.mainLayout, this);

            bindVolumeBar(volumeBar);

            statusText = findViewById(R.id.radioStatus);
            startPlayback();
            firstFocus = false;
        }
        // Runs on every focus change, so returning to the window clears the exit flag and realigns
        // the knob.
        isExiting = false;
        syncVolumeKnob(audioManager, volumeBar, volumeKnob);
    }
}
