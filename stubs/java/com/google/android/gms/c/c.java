/*
 * Stand-in for the remote-settings SDK's completion listener (see com.google.firebase.e.a).
 */
package com.google.android.gms.c;

public interface c<T> {
    void a(g<T> task);
}
