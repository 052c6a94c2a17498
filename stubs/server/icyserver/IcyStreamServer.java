/*
 * Stand-in for the radio's stream server, whose hosts can't be reached here: a small ICY server on
 * a loopback port. It is not part of the app's build (the tests start it in-process). It answers
 * with icy-name and, when asked for metadata, icy-metaint headers, then an endless body of silent
 * bytes with a StreamTitle='...'; block every metaint bytes, cycling through the titles given.
 *
 * Run: java stubs/server/icyserver/IcyStreamServer.java PORT NAME SECONDS_PER_TITLE TITLE...
 */
package icyserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class IcyStreamServer implements Closeable {

    static final int META_INTERVAL = 8192;
    private final ServerSocket serverSocket;
    private final String name;
    private final long millisPerTitle;
    private final String[] titles;

    public IcyStreamServer(int port, String name, long millisPerTitle, String... titles) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.name = name;
        this.millisPerTitle = millisPerTitle;
        this.titles = titles;
        Thread acceptor = new Thread(this::accept, "icy-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread listener = new Thread(() -> serve(client), "icy-listener");
                listener.setDaemon(true);
                listener.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            String line;
            while ((line = request.readLine()) != null && !line.isEmpty()) {
                metadata |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = socket.getOutputStream();
            String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/aacp\r\nicy-name: " + name + "\r\n"
                    + (metadata ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            byte[] silence = new byte[META_INTERVAL];
            // Each pass sends one chunk and the next title and then sleeps, so the title changes
            // every metaint bytes and the sleep sets the pace, not a bitrate as in a live stream.
            for (int i = 0; !serverSocket.isClosed(); i++) {
                out.write(silence);
                if (metadata) {
                    out.write(metadataBlock("StreamTitle='" + titles[i % titles.length] + "';"));
                }
                out.flush();
                Thread.sleep(millisPerTitle);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        }
    }

    /**
     * A length byte counting 16-byte blocks, then the text padded with zeros.
     */
    static byte[] metadataBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        String[] titles = java.util.Arrays.copyOfRange(args, 3, args.length);
        IcyStreamServer server = new IcyStreamServer(Integer.parseInt(args[0]), args[1],
                Long.parseLong(args[2]) * 1000, titles);
        System.out.println("ICY stream on http://127.0.0.1:" + server.port() + "/ as " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
