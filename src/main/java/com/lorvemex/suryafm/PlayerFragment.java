/*
 * Hosts the player screen and exposes its views through static fields and methods, so other
 * classes can change the status text, button icon and progress ring through the class itself.
 * onCreateView stores the layout, loading image and status text. onViewCreated then stores the
 * floating button, wires its click to start or stop playback, sets ready and schedules the button
 * to appear. Most static helpers use these view fields, so they need the matching view method to
 * have run first. One shared Handler drives all delayed work, including the 30 ms steps of the
 * progress fill.
 */
package com.lorvemex.suryafm;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import java.util.LinkedList;

public class PlayerFragment extends Fragment {
    private View rootView;
    protected static FrameLayout mainLayout;
    private static ImageView loadingView;
    private static FloatingActionButton fab;
    private static LinkedList<ProgressState> animationQueue;
    private static Handler handler = new Handler();
    /**
     * Set to true at the end of onViewCreated, once fab exists; this class never sets it back to
     * false.
     */
    private static boolean ready = false;
    private static TextView statusText;

    private static enum ProgressState {
        INDETERMINATE,
        PROGRESS_POSITIVE,
        PROGRESS_NEGATIVE,
        HIDDEN,
        PROGRESS_NO_ANIMATION,
        PROGRESS_NO_BACKGROUND
    }

    /**
     * Used both as the button's maximum and as the fill's end point, so a finished fill always
     * reaches a full ring.
     */
    private static int maxProgress = 100;

    public static ImageView getLoadingView() {
        return loadingView;
    }

    public static void hideButton() {
        fab.hide(true);
    }

    public static void setStatusColor(int color) {
        statusText.setTextColor(color);
    }

    public static void setStatusText(String text) {
        statusText.setText(text);
    }

    public static void setPlayingIcon(boolean value) {
        if(value) {
            fab.setImageResource(R.drawable.ic_pause);
        } else {
            fab.setImageResource(R.drawable.ic_progress);
        }
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Steps the progress by one every 30 ms and re-posts itself until it passes maxProgress. From
     * 0 to 100 that is 101 steps, about 3 s. After that, hideProgress() runs 200 ms later and
     * PROGRESS_NO_ANIMATION is queued.
     */
    private static void animateProgress(final FloatingActionButton button, final int progress) {
        if(progress <= maxProgress) {
            button.setProgress(progress, false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateProgress(button, progress + 1);
                }
            }, 30);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.hideProgress();
                }
            }, 200);
            // Each completed fill appends one more entry, so the queue grows by one for every
            // setBuffering(false) call.
            animationQueue.offer(ProgressState.PROGRESS_NO_ANIMATION);
        }
    }

    /**
     * true shows the indeterminate ring. false calls hideProgress() and then starts the 0-to-max fill.
     */
    public static void setBuffering(boolean value) {
        if(value) {
            fab.setShowProgressBackground(true);
            fab.setIndeterminate(true);
        } else {
            fab.hideProgress();
            animateProgress(fab, 0);
        }
    }
    public static boolean isFabShown() {
        return fab.isShown();
    }

    public static void scheduleButtonShow(boolean onlyProgress) {
        // With onlyProgress true the button shows after 100 ms; with false, as called from
        // onViewCreated, it shows after 5000 ms.
        int delay = onlyProgress ? 100 : 5000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.show(true);
            }
        }, delay);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_main, container, false);
        mainLayout = rootView.findViewById(R.id.mainView);
        mainLayout.setBackgroundDrawable(MainActivity.coverDrawable);
        loadingView = rootView.findViewById(R.id.loading);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font.otf");
        statusText = rootView.findViewById(R.id.radioStatus);
        statusText.setTypeface(font);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        animationQueue = new LinkedList<>();
        // The queue is rebuilt on each view creation and starts with all six states in declaration
        // order.
        for(ProgressState state : ProgressState.values()) animationQueue.offer(state); // populate queue

        fab = view.findViewById(R.id.fab);
        fab.setMax(maxProgress);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One button toggles: a click stops playback when MusicPlayer has a player and
                // starts it otherwise.
                if (MusicPlayer.hasPlayer()) {
                    MainActivity.stopPlayback();
                } else {
                    MainActivity.startPlayback();
                }
            }
        });

        ready = true;


        // One second after the view is set up, the pause icon is shown if a player already exists.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MusicPlayer.hasPlayer()) {
                    setPlayingIcon(true);
                }
            }
        }, 1000);

        scheduleButtonShow(false);

    }


}
