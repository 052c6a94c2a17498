/*
 * Turns a tap on a resting first page into toggling PlayerFragment's floating button, while still
 * passing every touch to ViewPager so swiping works as usual.
 */
package com.lorvemex.suryafm;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSwipeableViewPager extends ViewPager {

    /**
     * Holds "m" after a move; an up appends "u", and the buffer is emptied after each up.
     */
    String gestureBuffer = "";

    public NoSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only acts on page 1 with no scroll in progress. A move replaces the buffer with "m", so
        // a plain tap ends as "u" and a drag as "mu", and both toggle the button. A shown button
        // is hidden and its re-show scheduled with false; a hidden one is scheduled with true.
        if (MainActivity.currentPage != 2 && MainActivity.scrollOffset == 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
                gestureBuffer = "m";
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                gestureBuffer = gestureBuffer + "u";
                if (gestureBuffer.equals("u") || gestureBuffer.equals("mu")) {
                    gestureBuffer = "";

                    if (PlayerFragment.isFabShown()) {
                        PlayerFragment.hideButton();
                        PlayerFragment.scheduleButtonShow(false);
                    } else {
                        PlayerFragment.scheduleButtonShow(true);
                    }
                } else
                    gestureBuffer = "";
            }
        }
        return super.onTouchEvent(event);
    }

}
