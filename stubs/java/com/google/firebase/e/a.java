/*
 * Stand-in for the remote-settings SDK's entry class, which no registry here serves. A fetch reads
 * a Java properties file from the URL (file: or http:) in the system property
 * "remote.settings.url"; activated values are kept in remote-settings.properties under
 * java.io.tmpdir (the app's cache folder on a device), where the next launch reads them.
 */
package com.google.firebase.e;

import com.google.android.gms.c.g;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

public class a {

    public static final String SOURCE_PROPERTY = "remote.settings.url";
    private static a instance;
    private f settings = new f.a().a();
    private Properties fetched;

    public static synchronized a a() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /**
     * The settings are only kept for a_9(), and the fetch never reads them, so developer mode
     * changes nothing here; in the library it relaxes fetch throttling.
     */
    public void a(f settings) {
        this.settings = settings;
    }

    public b a_9() {
        return new b(settings);
    }

    /**
     * The activated value of key, "" when there is none.
     */
    public String a(String key) {
        Properties activated = new Properties();
        File store = store();
        if (store.isFile()) {
            try (InputStream in = new FileInputStream(store)) {
                activated.load(in);
            } catch (IOException e) {
                return "";
            }
        }
        return activated.getProperty(key, "");
    }

    /**
     * Fetches on a background thread. This stand-in keeps no fetch cache, so every call reads the
     * source whatever the expiration. No source, or one that can't be read, fails the task.
     */
    public g<Void> a(long cacheExpirationSeconds) {
        final g<Void> task = new g<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String source = System.getProperty(SOURCE_PROPERTY);
                boolean success = false;
                if (source != null) {
                    try (InputStream in = new URL(source).openStream()) {
                        Properties values = new Properties();
                        values.load(in);
                        synchronized (a.this) {
                            fetched = values;
                        }
                        success = true;
                    } catch (IOException e) {
                        // An unreadable source fails the task.
                    }
                }
                task.complete(success);
            }
        }, "remote-settings-fetch").start();
        return task;
    }

    /**
     * Activates the last fetched values; false when there are none to activate.
     */
    public synchronized boolean a_10() {
        if (fetched == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(store())) {
            fetched.store(out, null);
        } catch (IOException e) {
            return false;
        }
        fetched = null;
        return true;
    }

    private static File store() {
        return new File(System.getProperty("java.io.tmpdir"), "remote-settings.properties");
    }
}
