/*
 * Stand-in for the remote-settings SDK's info, which a.a_9() returns: it hands back the settings.
 */
package com.google.firebase.e;

public class b {

    private final f settings;

    b(f settings) {
        this.settings = settings;
    }

    public f a() {
        return settings;
    }
}
