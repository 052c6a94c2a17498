/*
 * Runs the app from its launcher intent, through the splash to the main screen, printing each
 * distinct thing a user would see. It first waits until the splash either opens another activity
 * or shows a second dialog. Only if that activity is MainActivity does it open the main screen; it
 * then polls that screen for eight seconds and finally draws the window to a PNG. report and
 * printChange keep the output short by printing each line only the first time it appears.
 */
package com.lorvemex.suryafm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, on Robolectric, and prints what its screen shows as it goes
 * (toasts, title, status text, notices), then saves target/screenshot.png. An example, not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Every line printed so far. A value that changes back to an earlier text is not printed
     * again.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * How many toasts have been printed, compared against the shadow's running count.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        print("splash: loading dialog");
        host.await(() -> {
            report(null);
            // More than one dialog means another dialog has joined the loading one. peek leaves
            // the started activity queued for the next step.
            return shadowOf(host.app).peekNextStartedActivity() != null || ShadowDialog.getShownDialogs().size() > 1;
        });
        // This call takes the activity off the queue. Null means the splash stopped at a dialog.
        Intent next = shadowOf(host.app).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            print("splash: stays, " + (next == null ? "update dialog shown" : "opened " + next));
            return;
        }
        ActivityController<MainActivity> main = host.openMain(next);
        // Each pass moves the fake clock 100 ms but sleeps only 50 ms, so the app sees about twice
        // the real time, roughly sixteen seconds in all.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            host.idleFor(100);
            report(main.get());
            Thread.sleep(50);
        }
        // NATIVE graphics mode makes this draw real pixels, and by now the decor view has its
        // laid-out size.
        View screen = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Fails if there is no target directory under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screenshot: target/screenshot.png");
        // Stopping the player lets its stream threads end before the run finishes.
        if (MusicPlayer.player != null) {
            MusicPlayer.player.stop();
        }
    }

    /**
     * Prints each toast once, and the screen's title, status text and notices when they change.
     */
    private void report(MainActivity main) {
        // Moves the counter up to the shadow's total, printing the latest toast's text for each
        // toast counted.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (main != null) {
            printChange("title: " + ((TextView) main.findViewById(R.id.radioTitle)).getText());
            printChange("status: " + ((TextView) main.findViewById(R.id.radioStatus)).getText());
            NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notice : shadowOf(manager).getAllNotifications()) {
                // Title and text are printed together, so a notice whose title or text changes
                // prints a new line.
                printChange("notice: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private void printChange(String line) {
        if (!shown.contains(line)) {
            shown.add(line);
            print(line);
        }
    }

    private static void print(String line) {
        System.out.println("[app] " + line);
    }
}
