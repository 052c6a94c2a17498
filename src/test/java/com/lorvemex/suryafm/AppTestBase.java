/*
 * Base class for the app's tests. Before each test it puts every static flag the app keeps back to
 * its starting value, removes the file and system property that other tests may set, builds a
 * fresh AppHost and points the stream preference at a port nothing listens on. After each test it
 * stops any player and waits for its reader threads. Helpers read and write the app's preferences,
 * write the properties file, and read notices and image resources.
 */
package com.lorvemex.suryafm;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Resets the app's static state, which lives on from test to test in one JVM, and gives each test
 * an AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Kept in the JVM's temp directory and deleted before every test, so one test's file never
     * reaches the next.
     */
    static final File ACTIVATED = new File(System.getProperty("java.io.tmpdir"), "remote-settings.properties");
    AppHost host;

    @Before
    public void resetApp() throws IOException {
        // A private static field, so it can only be reached by reflection.
        ReflectionHelpers.setStaticField(PlayerFragment.class, "ready", false);
        ACTIVATED.delete();
        System.clearProperty("remote.settings.url");
        // Each of these statics must match a freshly started app, because otherwise a test would
        // see whatever the previous test left behind.
        MusicPlayer.player = null;
        MusicPlayer.playing = false;
        MusicPlayer.currentTitle = "";
        MainActivity.isExiting = false;
        MainActivity.isPaused = false;
        MainActivity.currentPage = 1;
        CallStateListener.interrupted = false;
        // Made after the resets, so each test gets its own kill-notices service and binding.
        host = new AppHost();
        // A refused connection, so the player's stream fails at once unless a test serves one.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is closed before the preference is used, so the port was free a moment
            // ago and connections to it are refused.
            setPref("radioUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    /**
     * Stream readers post to the main looper: they end within their own test.
     */
    @After
    public void stopPlayer() throws InterruptedException {
        // Stops playback so that its stream reader thread can finish.
        if (MusicPlayer.player != null) {
            MusicPlayer.player.stop();
        }
        joinStreamReaders();
    }

    /**
     * Waits up to five seconds for each thread named MultiPlayer; a thread still alive after that
     * is left running.
     */
    static void joinStreamReaders() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MultiPlayer")) {
                thread.join(5000);
            }
        }
    }

    /**
     * commit writes synchronously, so the value is already there when the screen reads it.
     */
    void setPref(String key, String value) {
        host.app.getSharedPreferences("com.lorvemex.suryafm.pref", Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }

    String pref(String key) {
        return host.app.getSharedPreferences("com.lorvemex.suryafm.pref", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Writes the three given values under fixed keys into a properties file, replacing whatever
     * the file held.
     */
    static void writeProperties(File file, String update, String stream, String web) throws IOException {
        Properties values = new Properties();
        values.setProperty("version_update_for_surya_11", update);
        values.setProperty("url_stream_surya_11", stream);
        values.setProperty("url_web_view_surya_11", web);
        try (FileOutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        }
    }

    /**
     * The shadow of the notification manager, for reading posted notices by id.
     */
    ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Opens the main screen with a plain intent that carries no extras.
     */
    ActivityController<MainActivity> openMain() {
        return host.openMain(new Intent(host.app, MainActivity.class));
    }

    /**
     * The resource an image view, or the served button's icon, was set from.
     */
    static int resourceOf(ImageView view) {
        // The floating button keeps its icon apart from getDrawable, so the icon is read through
        // its private getIconDrawable.
        Drawable drawable = view instanceof FloatingActionButton
                ? ReflectionHelpers.callInstanceMethod(view, "getIconDrawable") : view.getDrawable();
        // Gives the resource id the drawable came from, to compare with R.drawable values.
        return shadowOf(drawable).getCreatedFromResId();
    }
}
