/*
 * Stand-in for the stream decoder's player, which no registry here serves. It reads an ICY stream
 * on its own thread and reports its metadata (the icy-name and icy-description headers, each
 * in-band StreamTitle). The sound device is not rebuilt: audio bytes are read and dropped, so the
 * buffer sizes are unused and no decoding performance is measured.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class MultiPlayer {

    private final PlayerCallback callback;
    private volatile boolean stopped;
    private volatile InputStream stream;

    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "MultiPlayer").start();
    }

    /**
     * Ends the reading; closing the stream wakes a blocked read.
     */
    public void stop() {
        stopped = true;
        InputStream in = stream;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void play(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            DataInputStream in = new DataInputStream(connection.getInputStream());
            stream = in;
            if (stopped) {
                in.close();
            }
            for (String header : new String[]{"icy-name", "icy-description"}) {
                String value = connection.getHeaderField(header);
                if (value != null && !stopped) {
                    callback.playerMetadata(header, value);
                }
            }
            int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
            byte[] audio = new byte[4096];
            int untilMetadata = metaInterval;
            boolean started = false;
            while (!stopped) {
                int count = in.read(audio, 0, metaInterval > 0 ? Math.min(audio.length, untilMetadata) : audio.length);
                if (count < 0) {
                    break;
                }
                if (!started) {
                    started = true;
                    // playerPCMFeedBuffer and playerAudioTrackCreated are never called in this
                    // stub; the library reports buffer fill and its new AudioTrack through them
                    // while it plays.
                    callback.playerStarted();
                }
                untilMetadata -= count;
                if (metaInterval > 0 && untilMetadata == 0) {
                    readMetadata(in);
                    untilMetadata = metaInterval;
                }
            }
            in.close();
            callback.playerStopped(0);
        } catch (Throwable t) {
            if (stopped) {
                callback.playerStopped(0);
            } else {
                callback.playerException(t);
            }
        }
    }

    /**
     * A length byte counting 16-byte blocks, then text such as "StreamTitle='...';".
     */
    private void readMetadata(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        String text = new String(block, StandardCharsets.UTF_8);
        int start = text.indexOf("StreamTitle='");
        int end = start < 0 ? -1 : text.indexOf("';", start);
        if (end >= 0) {
            callback.playerMetadata("StreamTitle", text.substring(start + "StreamTitle='".length(), end));
        }
    }
}
