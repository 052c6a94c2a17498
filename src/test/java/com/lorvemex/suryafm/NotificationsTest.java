/*
 * Checks the track notice in four cases: its title and tap target when posted while the screen
 * binds the kill-notices service, how it follows showNotification until exit, its removal when the
 * task goes away, and its re-post a few seconds after a tap on it opens the screen. Notices are
 * read back by KillNotificationsService.NOTIFICATION_ID through the shadow notification manager.
 */
package com.lorvemex.suryafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.lorvemex.suryafm.notification.NotificationHelper;
import com.lorvemex.suryafm.service.KillNotificationsService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationsTest extends AppTestBase {

    @Test
    public void boundServiceNoticeOpensMainScreen() {
        // Built with no intent, no focus and no host-started services; idleFor(0) runs what
        // creation posted.
        Robolectric.buildActivity(MainActivity.class).setup();
        host.idleFor(0);
        Notification notice = notices().getNotification(KillNotificationsService.NOTIFICATION_ID);
        assertEquals("Nova Wave Nova Wave", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The intent saved in the PendingIntent shows that the notice opens MainActivity.
        Intent target = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void trackNoticeFollowsTitleUntilExit() {
        openMain();
        // The notice's text comes from the player's current title, and its title comes from the
        // argument.
        MusicPlayer.currentTitle = "FIRST SONG";
        MainActivity.showNotification("ARTIST ONE");
        Notification notice = notices().getNotification(KillNotificationsService.NOTIFICATION_ID);
        assertEquals("ARTIST ONE", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("FIRST SONG", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_play_notif, notice.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // With isExiting set, the later show call posts nothing, so the notice stays cancelled.
        MainActivity.isExiting = true;
        NotificationHelper.cancel();
        MainActivity.showNotification("ARTIST TWO");
        assertNull(notices().getNotification(KillNotificationsService.NOTIFICATION_ID));
    }

    @Test
    public void removedTaskClearsNotice() {
        openMain();
        assertTrue(notices().getNotification(KillNotificationsService.NOTIFICATION_ID) != null);
        // Called directly, as the shadow never removes tasks; afterwards the notice is gone and
        // the service has stopped itself.
        host.killService.onTaskRemoved(new Intent());
        assertNull(notices().getNotification(KillNotificationsService.NOTIFICATION_ID));
        assertTrue(shadowOf(host.killService).isStoppedBySelf());
    }

    @Test
    public void noticeTapRepostsNoticeAfterFiveSeconds() {
        // This extra marks the screen as opened from the notice.
        Intent tap = new Intent(host.app, MainActivity.class).putExtra("NotificationRadioUtils", true);
        MainActivity main = host.openMain(tap).get();
        // Cancelled first, so only the delayed re-post can bring the notice back.
        NotificationHelper.cancel();
        // The re-post is due 5 s after onResume, which came 100 ms before the first focus.
        host.idleFor(4800);
        assertNull(notices().getNotification(KillNotificationsService.NOTIFICATION_ID));
        // At 5 s the notice is back, and the screen's intent extra now reads false.
        host.idleFor(200);
        assertEquals("Nova Wave", notices().getNotification(KillNotificationsService.NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(main.getIntent().getBooleanExtra("NotificationRadioUtils", true));
    }
}
