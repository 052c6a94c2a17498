/*
 * Stand-in for the remote-settings SDK's settings and their builder f.a (see a.java).
 */
package com.google.firebase.e;

public class f {

    private final boolean developerMode;

    private f(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean a() {
        return developerMode;
    }

    public static class a {
        private boolean developerMode;

        public a a(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        public f a() {
            return new f(developerMode);
        }
    }
}
