// Stand-in for the host of the tracks, which can't be had here. On this machine only (localhost),
// it serves the files of a folder (the app's test audio), any /tracks/<name>.ogg as track.ogg, an
// RSS 2.0 feed /feed.xml whose items point at /tracks/, an endless live stream /stream, and the
// stream's Shoutcast v1 page /7.html, computed from its own state.
// Start: java -cp <classes> com.belnorex.bible.king.james.server.TrackServer [folder]
// (folder defaults to src/main/assets/audio; port from -Dtrackserver.port, default 18604).
package com.belnorex.bible.king.james.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrackServer {
    public static final int DEFAULT_PORT = 18604;
    /** The rate the stream is sent at, in kbit/s: the 7.html bitrate. */
    public static final int BITRATE = 16;
    public static final int MAX_LISTENERS = 32;
    private static final String TRACK = "track.ogg";
    private static final int FEED_ITEMS = 3;

    private final int requestedPort;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    /** Open /stream connections by their client's address. */
    private final Map<HttpExchange, String> listeners = new HashMap<>();
    private int peakListeners;

    public TrackServer(int port, File folder) {
        this.requestedPort = port;
        this.folder = folder;
    }

    /** The port from the system property trackserver.port, default 18604. */
    public static int configuredPort() {
        return Integer.getInteger("trackserver.port", DEFAULT_PORT);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port it listens on (the bound one when it was asked for port 0). */
    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html; charset=UTF-8", sevenHtml().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feed.xml")) {
                send(exchange, 200, "application/rss+xml; charset=UTF-8", feed().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = path.startsWith("/tracks/") && path.endsWith(".ogg")
                        ? new File(folder, TRACK) : new File(folder, path.substring(1));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    send(exchange, 404, "text/html; charset=UTF-8",
                            "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, file.getName().endsWith(".ogg") ? "audio/ogg" : "application/octet-stream",
                            Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    /** Sends track.ogg over and over at BITRATE until the client goes or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, TRACK).toPath());
        synchronized (listeners) {
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Length 0 makes HttpServer send the body chunked after an HTTP 200 status line, and
            // any Icy-MetaData request header is ignored, so no icy-metaint or in-stream titles
            // are sent. A Shoutcast v1 server instead answers with an ICY 200 OK line and
            // interleaves song titles when a client asks.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // 16 * 1000 / 8 / 4 gives 500 bytes every 250 ms, which is 2000 bytes/s or 16 kbit/s
            // whatever the file's own encoded rate. A Shoutcast server instead relays its source
            // at the rate the source sends.
            int chunk = BITRATE * 1000 / 8 / 4;
            for (int pos = 0, n; ; pos = (pos + n) % audio.length) {
                n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(exchange);
            }
        }
    }

    /**
     * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"; the
     * song is the file the stream plays, status 1 (its source is on) while the server runs.
     */
    private String sevenHtml() {
        int current, peak, unique;
        synchronized (listeners) {
            current = listeners.size();
            peak = peakListeners;
            unique = new HashSet<>(listeners.values()).size();
        }
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE + "," + TRACK.substring(0, TRACK.indexOf('.')) + "</body></html>";
    }

    private String feed() {
        String base = "http://localhost:" + getPort();
        StringBuilder items = new StringBuilder();
        long length = new File(folder, TRACK).length();
        for (int i = 1; i <= FEED_ITEMS; i++) {
            items.append("<item><title>Reading ").append(i).append("</title>")
                    .append("<description>Reading ").append(i).append(" of the feed</description>")
                    .append("<enclosure url=\"").append(base).append("/tracks/reading").append(i)
                    .append(".ogg\" length=\"").append(length).append("\" type=\"audio/ogg\"/>")
                    .append("<guid>").append(base).append("/tracks/reading").append(i).append(".ogg</guid></item>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Readings</title><link>" + base + "/</link><description>Stand-in feed</description>\n"
                + items + "</channel></rss>\n";
    }

    public static void main(String[] args) throws IOException {
        TrackServer server = new TrackServer(configuredPort(), new File(args.length > 0 ? args[0] : "src/main/assets/audio"));
        server.start();
        System.out.println("TrackServer listening on http://localhost:" + server.getPort() + "/");
    }
}
