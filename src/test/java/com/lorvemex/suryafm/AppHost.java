/*
 * Drives the app under Robolectric as a device would. It builds activities from the intents the
 * app or the launcher gives and pumps the main looper on a fake clock. After every pump it hands
 * started services to real service objects and destroys stopped ones. One KillNotificationsService
 * is made per host and answers every bind to that component. idleFor is the only way time passes,
 * so all service bookkeeping happens there; await adds real waiting on top of it for background
 * threads.
 */
package com.lorvemex.suryafm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lorvemex.suryafm.service.KillNotificationsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out, for the tests and AppLauncher alike: launches
 * the splash as Android does, hands the bound KillNotificationsService's binder over, creates the
 * started services and destroys the stopped ones, and gives the main screen its first focus.
 */
public class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final KillNotificationsService killService;
    ServiceController<MusicPlayer> musicPlayer;

    public AppHost() {
        // Created before any activity, because MainActivity binds at start and the shadow must
        // already know which binder to return.
        killService = Robolectric.buildService(KillNotificationsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KillNotificationsService.class), killService.onBind(null));
    }

    /**
     * Asks the package manager for the launcher intent, so it opens whichever activity the
     * manifest marks as the launcher. setup takes it through create, start, resume and visible.
     */
    public ActivityController<SplashActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /**
     * Opens the main screen from the intent the app started, as Android would, up to its first
     * focus and the services that starts.
     */
    public ActivityController<MainActivity> openMain(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The first layout pass comes with a frame, before the window gets focus.
        idleFor(100);
        // Robolectric never gives focus on its own, and the main screen's services start only from
        // this focus.
        main.windowFocusChanged(true);
        // Runs what the focus posted and picks up the services it started.
        idleFor(0);
        return main;
    }

    /**
     * Runs the main looper for the given fake time, following the services the app starts and stops.
     */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        followServices();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds,
     * letting background threads (a fetch, a stream reader) post to it; false after ten seconds.
     */
    public boolean await(BooleanSupplier condition) {
        // The ten-second budget is wall-clock time. Each pass moves the fake clock 10 ms and
        // sleeps 10 ms, so both clocks advance at about the same pace.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idleFor(10);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait counts as the condition never holding.
                return false;
            }
        }
        return false;
    }

    private void followServices() {
        Intent intent;
        // Drains, in order, every start request queued since the last pump.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MusicPlayer.class.getName())) {
                // Built only once and then kept, so a repeated start reaches the same service
                // object, as it would on a device.
                if (musicPlayer == null) {
                    musicPlayer = Robolectric.buildService(MusicPlayer.class, intent).create();
                }
                // Called directly, as the controller's startCommand would also run the looper.
                musicPlayer.get().onStartCommand(intent, 0, 1);
            } else {
                // Any other started service is passed to the kill-notices service.
                killService.onStartCommand(intent, 0, 1);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // Only MusicPlayer is torn down. Destroying it and dropping the controller means the
            // next start builds a fresh service; tests see this as musicPlayer being null.
            if (musicPlayer != null && intent.getComponent().getClassName().equals(MusicPlayer.class.getName())) {
                musicPlayer.destroy();
                musicPlayer = null;
            }
        }
    }
}
