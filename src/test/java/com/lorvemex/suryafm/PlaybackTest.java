/*
 * Checks playback against the MusicPlayer service. It covers starting and stopping from the play
 * button, a service started before the screen, stream titles reaching the status text and notice,
 * errors and title shaping, cover colours, and headset and call handling. Each test either leaves
 * the stream at a refused port, so it fails at once, or serves one locally with IcyStreamServer.
 * metadata feeds tags straight to the running service, and await waits for background threads to
 * post.
 */
package com.lorvemex.suryafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.lorvemex.suryafm.service.KillNotificationsService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;

import icyserver.IcyStreamServer;

public class PlaybackTest extends AppTestBase {

    /**
     * Null unless a test serves a stream; closed after the test.
     */
    private IcyStreamServer server;

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void playButtonStopsAndStartsPlayerService() {
        MainActivity main = openMain().get();
        ShadowWifiManager wifi = shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE));
        assertEquals("Tap to start", ((TextView) main.findViewById(R.id.radioStatus)).getText().toString());
        assertTrue(MusicPlayer.hasPlayer());
        // One Wi-Fi lock is held while the player exists, and it is released along with the
        // player.
        assertEquals(1, wifi.getActiveLockCount());

        // The click stops the service; the host then destroys it and sets musicPlayer to null.
        main.findViewById(R.id.fab).performClick();
        host.idleFor(0);
        assertNull(host.musicPlayer);
        assertFalse(MusicPlayer.hasPlayer());
        assertEquals(0, wifi.getActiveLockCount());

        // A second click starts a new service, which takes the lock again.
        main.findViewById(R.id.fab).performClick();
        host.idleFor(0);
        assertNotNull(host.musicPlayer);
        assertTrue(MusicPlayer.hasPlayer());
        assertEquals(1, wifi.getActiveLockCount());
    }

    @Test
    public void serviceStartedBeforePlayerScreenReportsToItLater() throws InterruptedException {
        // Built directly rather than through the host, so its stream meets the refused port.
        MusicPlayer service = Robolectric.buildService(MusicPlayer.class).create().get();
        service.onStartCommand(new Intent(host.app, MusicPlayer.class), 0, 1);
        // Waits for the failed reader thread to end before the screen opens.
        joinStreamReaders();
        host.idleFor(0);
        assertFalse(MusicPlayer.isPlaying());

        // The screen opens on the existing player, whose stream then starts.
        MainActivity main = openMain().get();
        // Signals the playback start by hand; the screen opened afterwards still switches to the
        // pause icon.
        service.playerStarted();
        host.idleFor(0);
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, resourceOf((ImageView) main.findViewById(R.id.fab)));
    }

    @Test
    public void streamTitleReachesStatusAndNotice() throws IOException {
        // Served before opening, so the player's first connection reaches this server.
        serveStream("Artist One - First Song");
        MainActivity main = openMain().get();
        ImageView loading = main.findViewById(R.id.loading);
        FloatingActionButton fab = main.findViewById(R.id.fab);
        // The loading animation runs while the stream connects.
        assertNotNull(loading.getAnimation());
        Notification foreground = shadowOf(host.musicPlayer.get()).getLastForegroundNotification();
        // The service's own notice uses the package name as its channel, which differs from the
        // track notice's channel.
        assertEquals("com.lorvemex.suryafm", foreground.getChannelId());

        TextView status = main.findViewById(R.id.radioStatus);
        // The tag "Artist One - First Song" shows upper-cased, with the song first.
        assertTrue(host.await(() -> status.getText().toString().equals("FIRST SONG - ARTIST ONE")));
        assertTrue(MusicPlayer.isPlaying());
        // Once playing, the loading animation stops and the button shows pause.
        assertNull(loading.getAnimation());
        assertEquals(R.drawable.ic_pause, resourceOf(fab));
        Notification notice = notices().getNotification(KillNotificationsService.NOTIFICATION_ID);
        assertEquals("ARTIST ONE", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("FIRST SONG", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void statusTextShowsStreamErrorThenShapedTitles() {
        MainActivity main = openMain().get();
        TextView status = main.findViewById(R.id.radioStatus);
        // The refused connection's exception name reaches the status text.
        assertTrue(host.await(() -> status.getText().toString().contains("ConnectException")));
        assertFalse(MusicPlayer.isPlaying());
        // With no stream, the button shows the progress icon.
        assertEquals(R.drawable.ic_progress, resourceOf((ImageView) main.findViewById(R.id.fab)));

        // A 60-character song name is cut to its first 50 characters plus "...", and the artist
        // follows.
        String song = "ABCDEFGHIJ".repeat(6);
        metadata("StreamTitle", "artist - " + song.toLowerCase());
        assertEquals(song.substring(0, 50) + "... - ARTIST", status.getText().toString());
        // A trailing dash with no artist leaves only the upper-cased song.
        metadata("StreamTitle", "Station jingle -");
        assertEquals("STATION JINGLE", status.getText().toString());
        assertEquals("STATION JINGLE", MusicPlayer.getTitle());
        // This title shows as COMMERCIAL BREAK in both the status text and the player.
        metadata("StreamTitle", "~+spot=12");
        assertEquals("COMMERCIAL BREAK", status.getText().toString());
        assertEquals("COMMERCIAL BREAK", MusicPlayer.getTitle());
        // A blank description replaces the title and artist with fixed fallback values.
        metadata("icy-description", " ");
        assertEquals("novawave.example", MusicPlayer.getTitle());
        assertEquals("Nova Wave", MusicPlayer.getArtist());
        // A genre tag leaves the title unchanged.
        metadata("icy-genre", "Jazz");
        assertEquals("novawave.example", MusicPlayer.getTitle());
    }

    @Test
    public void coverChangesWithArtist() {
        MainActivity main = openMain().get();
        Drawable background = main.findViewById(R.id.mainView).getBackground();
        // The screen starts on the shared default cover drawable.
        assertSame(MainActivity.coverDrawable, background);

        metadata("StreamTitle", "One - Song");
        // The background and the profile image get the same colour, and that colour differs from
        // the default.
        int one = colorOf(main.findViewById(R.id.mainView).getBackground());
        assertEquals(one, colorOf(MainActivity.profileImage.getDrawable()));
        assertNotEquals(colorOf(background), one);
        metadata("StreamTitle", "Two - Song");
        Drawable two = main.findViewById(R.id.mainView).getBackground();
        assertNotEquals(one, colorOf(two));
        // Same artist, new song: the background is still the same drawable object, so no new cover
        // was made.
        metadata("StreamTitle", "Two - Other Song");
        assertSame(two, main.findViewById(R.id.mainView).getBackground());
    }

    @Test
    public void headsetUnplugStopsAndPlugStartsPlayback() {
        openMain();
        // Plugging in while the player runs shows no toast.
        headset(1);
        assertEquals(0, ShadowToast.shownToastCount());

        headset(0);
        assertEquals("Headset unplugged", ShadowToast.getTextOfLatestToast());
        // The toast's first child is an ImageView, which relies on HostToast's layout.
        assertTrue(((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0) instanceof ImageView);
        assertFalse(MusicPlayer.hasPlayer());

        headset(1);
        assertEquals("Headset plugged", ShadowToast.getTextOfLatestToast());
        // Unplugging dropped the player, and plugging back in creates one.
        assertTrue(MusicPlayer.hasPlayer());
    }

    @Test
    public void callWhilePlayingDropsPlayer() throws IOException {
        serveStream("Artist - Song");
        openMain();
        assertTrue(host.await(MusicPlayer::isPlaying));
        // Cleared after the start, so only the call can set it.
        CallStateListener.interrupted = false;

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call drops the player and marks playback as interrupted.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertNull(MusicPlayer.player);
        assertTrue(CallStateListener.interrupted);
    }

    /**
     * Points the player at a stand-in stream server sending this title.
     */
    private void serveStream(String title) throws IOException {
        // Port 0 lets the server pick any free port, which port() reads back.
        server = new IcyStreamServer(0, "Test Radio", 60000, title);
        setPref("radioUrl", "http://127.0.0.1:" + server.port() + "/");
    }

    private void metadata(String key, String value) {
        // Feeds the tag straight to the running service, then pumps the looper so the screen
        // update lands.
        host.musicPlayer.get().playerMetadata(key, value);
        host.idleFor(0);
    }

    private void headset(int state) {
        // In the headset broadcast, state 1 means plugged in and 0 means unplugged.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        host.idleFor(0);
    }

    private static int colorOf(Drawable cover) {
        // Covers are a single colour, so one pixel gives the colour.
        return ((BitmapDrawable) cover).getBitmap().getPixel(0, 0);
    }
}
