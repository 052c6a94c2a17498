/*
 * Checks the main screen's controls through the real layout, driving them as a user would. Covered
 * are the button that flips between the player and web pages, the web view's link routing and
 * error page, the volume bar and speaker, the exit, back and home keys, and the tap that hides the
 * play button. Each test opens the screen through AppHost, so its focus and services are set up
 * first. touch and tap build raw MotionEvents at a given x and dispatch them to a view.
 */
package com.lorvemex.suryafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.lorvemex.suryafm.service.KillNotificationsService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class MainScreenTest extends AppTestBase {

    @Test
    public void nextScreenButtonFlipsPagesTitleAndIcon() {
        MainActivity main = openMain().get();
        ViewPager pager = main.findViewById(R.id.pager);
        TextView title = main.findViewById(R.id.radioTitle);
        ImageView next = main.findViewById(R.id.nextScreen);
        // The adapter holds exactly the player page at index 0 and the web page at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(((MainPagerAdapter) pager.getAdapter()).getItem(0) instanceof PlayerFragment);
        assertTrue(((MainPagerAdapter) pager.getAdapter()).getItem(1) instanceof WebViewFragment);

        // The first click moves to the web page and swaps the button icon to a left chevron; after
        // it, currentPage reads 2.
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Web", title.getText().toString());
        assertEquals(R.drawable.ic_chevron_left_96dp, resourceOf(next));
        assertEquals(2, MainActivity.currentPage);

        // A second click goes back to the player page and its menu icon.
        next.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Radio", title.getText().toString());
        assertEquals(R.drawable.ic_menu_96dp, resourceOf(next));
    }

    @Test
    public void webPageLoadsStoredUrlAndRoutesLinks() {
        // Stored before opening, because the web page reads it while the screen is being created.
        setPref("webUrl", "http://radio.test/home");
        MainActivity main = openMain().get();
        WebView web = main.findViewById(R.id.WebViewStat);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://radio.test/home", shadow.getLastLoadedUrl());
        // A first open keeps the cache, unlike the paused case in the next test.
        assertFalse(shadow.wasClearCacheCalled());
        WebViewClient client = shadow.getWebViewClient();

        // true means the web view stays on the current page and the link is handed to another app
        // as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://youtube.test/watch"));
        Intent external = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://youtube.test/watch"), external.getData());

        // This scheme opens a share chooser instead of loading a page.
        client.shouldOverrideUrlLoading(web, "shareapps:friends");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.app).getNextStartedActivity().getAction());

        client.shouldOverrideUrlLoading(web, "market://details?id=com.radio.test");
        assertEquals(Uri.parse("market://details?id=com.radio.test"), shadowOf(host.app).getNextStartedActivity().getData());

        // A plain web link loads inside the web view and starts no other app.
        client.shouldOverrideUrlLoading(web, "http://radio.test/page2");
        assertEquals("http://radio.test/page2", shadow.getLastLoadedUrl());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // A link that no app on the device handles leaves the page as it is.
        shadowOf(host.app).checkActivities(true);
        // With checkActivities on, a start that no app resolves throws, so this passes only if the
        // client handles that failure.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:studio@radio.test"));
        assertEquals("http://radio.test/page2", shadow.getLastLoadedUrl());

        // A load error swaps in the app's bundled error page.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://radio.test/page2");
        assertEquals("file:///android_asset/error-page.html", shadow.getLastLoadedUrl());
    }

    @Test
    public void webPageClearsCacheAndHistoryAfterMainScreenPaused() {
        // Pausing and resuming leaves isPaused set, and a screen recreated after that clears its
        // web view's cache and history.
        ActivityController<MainActivity> controller = openMain();
        controller.pause().resume();
        assertTrue(MainActivity.isPaused);
        controller.recreate();
        ShadowWebView web = shadowOf((WebView) controller.get().findViewById(R.id.WebViewStat));
        assertTrue(web.wasClearCacheCalled());
        assertTrue(web.wasClearHistoryCalled());
    }

    @Test
    public void volumeBarFollowsAndSetsMusicVolume() {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Set before opening, because the knob's first position comes from the current volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MainActivity main = openMain().get();
        View bar = main.findViewById(R.id.linearLayout_t);
        View knob = main.findViewById(R.id.button_t);
        ImageView speaker = main.findViewById(R.id.speaker);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The number of pixels the knob's left edge can travel. The bar must already be laid out
        // for this to be positive.
        float range = bar.getWidth() - knob.getWidth();
        assertTrue(range > 0);
        // Knob x is range / max × volume; for instance, a 300 px range with a maximum of 15 puts
        // volume 7 at 140 px.
        assertEquals(range / max * audio.getStreamVolume(AudioManager.STREAM_MUSIC), knob.getX(), 0.01f);
        assertEquals(R.drawable.ic_volume_up_96dp, resourceOf(speaker));

        // Dragging to a point sets the step under the knob's centre; past the left end, 0.
        touch(bar, MotionEvent.ACTION_MOVE, knob.getWidth() / 2f + range / max * 3 + 1);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(bar, MotionEvent.ACTION_MOVE, -20);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0f, knob.getX(), 0f);
        // At zero the speaker shows its muted icon.
        assertEquals(R.drawable.ic_volume_off_96dp, resourceOf(speaker));

        // The speaker mutes and restores the saved volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // ACTION_DOWN alone toggles. The first press saves 5 and mutes; the second press restores
        // 5.
        touch(speaker, MotionEvent.ACTION_DOWN, 1);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(speaker, MotionEvent.ACTION_DOWN, 1);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A volume key resyncs the knob.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // onKeyUp is called directly, since the test has already set the volume on the audio
        // manager.
        main.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // At full volume the knob sits at the far end of the range.
        assertEquals(range, knob.getX(), 0.01f);
    }

    @Test
    public void exitStopsPlayerClearsNoticeAndOpensHome() {
        MainActivity main = openMain().get();
        // Opening the screen alone starts the player and posts the track notice.
        assertTrue(MusicPlayer.hasPlayer());
        assertTrue(notices().getNotification(KillNotificationsService.NOTIFICATION_ID) != null);
        // Drops the activities started so far, so the next one read is the one exit starts.
        shadowOf(host.app).clearNextStartedActivities();

        // Exit removes the player, sets isExiting, cancels the notice and starts the home screen.
        main.findViewById(R.id.exit).performClick();
        assertFalse(MusicPlayer.hasPlayer());
        assertTrue(MainActivity.isExiting);
        assertNull(notices().getNotification(KillNotificationsService.NOTIFICATION_ID));
        assertHome(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void backAndHomeKeysOpenHomeScreen() {
        MainActivity main = openMain().get();
        shadowOf(host.app).clearNextStartedActivities();
        // Pressing back opens the home screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertHome(shadowOf(host.app).getNextStartedActivity());
        // Releasing back also takes its default handling, which closes the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        // HOME is passed straight to onKeyDown, and it too opens the home screen.
        main.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertHome(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void tapOnPlayerPageTogglesPlayButton() {
        MainActivity main = openMain().get();
        View pager = main.findViewById(R.id.pager);
        FloatingActionButton fab = main.findViewById(R.id.fab);
        // This is fake time only; by six seconds the play button is showing.
        host.idleFor(6000);
        assertTrue(fab.isShown());

        // A tap hides the button for about five seconds: it is still hidden at 4 s and back by 5.1
        // s.
        tap(pager);
        assertTrue(fab.isHidden());
        host.idleFor(4000);
        assertTrue(fab.isHidden());
        host.idleFor(1100);
        assertFalse(fab.isHidden());

        // When the button is already hidden, a tap shows it again within 200 ms.
        fab.hide(false);
        tap(pager);
        host.idleFor(200);
        assertFalse(fab.isHidden());
    }

    /**
     * The intent a device uses to open its home screen: MAIN with the HOME category.
     */
    private static void assertHome(Intent intent) {
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, y is fixed at 5, and no meta keys are set.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 5, 0));
    }

    /**
     * A down and then an up at the same point, with no time between them.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5);
        touch(view, MotionEvent.ACTION_UP, 5);
    }
}
