/*
 * Stand-in for the remote-settings SDK's task (see com.google.firebase.e.a): listeners run on the
 * main thread once the work ends, also when they are added after it ended.
 */
package com.google.android.gms.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class g<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<c<T>> listeners = new ArrayList<>();
    private boolean done;
    private boolean successful;

    /**
     * The activity is ignored here, so a listener is never dropped when that activity stops,
     * unlike the library's activity-scoped listeners.
     */
    public g<T> a(Activity activity, c<T> listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    /**
     * Whether the work succeeded.
     */
    public synchronized boolean b() {
        return successful;
    }

    /**
     * Called by the work when it ends.
     */
    public void complete(boolean success) {
        List<c<T>> waiting;
        synchronized (this) {
            successful = success;
            done = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (c<T> listener : waiting) {
            post(listener);
        }
    }

    private void post(final c<T> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(g.this);
            }
        });
    }
}
