/*
 * Drives SplashActivity under Robolectric through its launch paths: a loading dialog, a
 * remote-settings fetch that ends in a success or failure toast, and then, after 500 ms of idle
 * main looper, a start of MainActivity while the splash finishes. Settings reach the app through
 * the stub remote-settings class, whose fetch reads the file named by the remote.settings.url
 * system property. Other cases cover the update prompt's button, cancel and pause paths, the
 * phone-state permission result, and a splash that finds MusicPlayer.player already set.
 */
package com.lorvemex.suryafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.spoledge.aacdecoder.MultiPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import dmax.dialog.SpotsDialog;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void syncSavesLastActivatedUrlsAndOpensMain() throws Exception {
        // The live URL stored here, not the fetched next URL, is the radioUrl asserted after the
        // idle, so this launch runs on values held before the fetch.
        writeProperties(ACTIVATED, "false", "http://radio.test/live", "");
        File source = File.createTempFile("settings", ".properties");
        writeProperties(source, "false", "http://radio.test/next", "http://radio.test/web");
        // The stub fetch reads this property on its own thread when the splash starts it, so it
        // has to be set before launch.
        System.setProperty("remote.settings.url", source.toURI().toString());

        ActivityController<SplashActivity> splash = host.launch();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof SpotsDialog && loading.isShowing());
        // The fetch ends on a background thread and its listener is posted to the main looper, so
        // the test waits for the toast instead of idling a fixed time.
        assertTrue(host.await(() -> ShadowToast.shownToastCount() > 0));
        assertEquals("Sinkronisasi berhasil", ShadowToast.getTextOfLatestToast());
        // Nothing is written to the prefs yet; they appear only once the 500 ms idle below has
        // run.
        assertNull(pref("webUrl"));

        host.idleFor(500);
        assertEquals("http://radio.test/live", pref("radioUrl"));
        // Neither the fetched web URL nor the empty stored one is used; the built-in station page
        // is kept.
        assertEquals("https://radio-site.example/Radio/StationPlayer.html", pref("webUrl"));
        // A fresh start carries no intent flags, unlike the resume case with a player further
        // down.
        assertOpensMain(splash, 0);
        assertFalse(loading.isShowing());
        // The fetched values are activated for the next launch.
        assertEquals("http://radio.test/next", com.google.firebase.e.a.a().a("url_stream_surya_11"));
    }

    @Test
    public void failedSyncGoesOnWithBuiltInUrls() {
        ActivityController<SplashActivity> splash = host.launch();
        assertTrue(host.await(() -> ShadowToast.shownToastCount() > 0));
        assertEquals("Sinkronisasi gagal", ShadowToast.getTextOfLatestToast());
        host.idleFor(500);
        assertEquals("http://stream.example:1072/", pref("radioUrl"));
        assertOpensMain(splash, 0);

        // Opened again in the same process with no player, the splash syncs and goes on again.
        ActivityController<SplashActivity> again = host.launch();
        // The toast count runs across both launches in this test, so the second toast is what
        // brings it above 1.
        assertTrue(host.await(() -> ShadowToast.shownToastCount() > 1));
        host.idleFor(500);
        assertOpensMain(again, 0);
    }

    @Test
    public void updatePromptButtonOpensStorePage() throws Exception {
        ActivityController<SplashActivity> splash = launchWithUpdatePrompt();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Update available", ((TextView) prompt.findViewById(R.id.dialogTitle)).getText().toString());

        prompt.findViewById(R.id.dialogButton).performClick();
        host.idleFor(0);
        // The prompt's button starts a market: intent for this package instead of MainActivity,
        // and the splash finishes.
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.lorvemex.suryafm"), store.getData());
        assertFalse(prompt.isShowing());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void cancelledUpdatePromptGoesOnToMain() throws Exception {
        ActivityController<SplashActivity> splash = launchWithUpdatePrompt();
        ShadowDialog.getLatestDialog().cancel();
        host.idleFor(0);
        assertOpensMain(splash, 0);
    }

    @Test
    public void leavingSplashDismissesUpdatePrompt() throws Exception {
        ActivityController<SplashActivity> splash = launchWithUpdatePrompt();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Pausing the splash closes the prompt and finishes it without starting any activity, as
        // the null check below shows.
        splash.pause();
        host.idleFor(0);
        assertFalse(prompt.isShowing());
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void permissionResultOpensMainAfterToastOnDenial() {
        ActivityController<SplashActivity> splash = launchWithoutSync();
        String[] permissions = {"android.permission.READ_PHONE_STATE"};

        // A denial shows the toast and delays MainActivity by 500 ms; the grant below opens it at
        // once, with no idle.
        splash.get().onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Harap berikan izin yang diminta.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        host.idleFor(500);
        assertOpensMain(splash, 0);

        ActivityController<SplashActivity> granted = launchWithoutSync();
        granted.get().onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpensMain(granted, 0);
    }

    @Test
    public void resumeWithRunningPlayerBringsMainBack() {
        // Any non-null player makes the splash bring back MainActivity instead of syncing; the
        // buffer sizes are arbitrary, since this stub ignores them.
        MusicPlayer.player = new MultiPlayer(null, 1500, 700);
        ActivityController<SplashActivity> splash = host.launch();
        // CLEAR_TOP with SINGLE_TOP makes Android reuse a MainActivity already on the stack
        // instead of stacking a second one.
        assertOpensMain(splash, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The field is static, so it is reset for the tests that follow in the same process.
        MusicPlayer.player = null;
    }

    /**
     * Launches the splash as the host does, its sync marked as already issued.
     */
    private ActivityController<SplashActivity> launchWithoutSync() {
        // The launcher intent makes the activity start as it does from the home screen.
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent);
        // The field has to be set before setup(), because setup() runs onCreate; with it false, no
        // fetch toast or delayed start mixes in with the permission path.
        ReflectionHelpers.setField(splash.get(), "syncPending", false);
        return splash.setup();
    }

    private ActivityController<SplashActivity> launchWithUpdatePrompt() throws Exception {
        // Stored values with the flag "true" are what make the splash show the update prompt.
        writeProperties(ACTIVATED, "true", "", "");
        ActivityController<SplashActivity> splash = host.launch();
        // More than one shown dialog means the prompt has joined the loading dialog.
        assertTrue(host.await(() -> ShadowDialog.getShownDialogs().size() > 1));
        return splash;
    }

    /**
     * Each call takes the next started intent off the queue, so two calls in one test check two
     * separate starts, and the flags must match exactly.
     */
    private void assertOpensMain(ActivityController<SplashActivity> splash, int flags) {
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(flags, next.getFlags());
        assertTrue(splash.get().isFinishing());
    }
}
