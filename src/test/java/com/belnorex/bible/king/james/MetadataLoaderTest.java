/*
 * Runs MetadataLoader against two local servers and collects what it reports through its listener.
 * One server returns a page that is not in the 7.html format; the other is the real TrackServer
 * with one listener connected. load starts the task, waits for its background part, then idles the
 * main looper so the listener callbacks, which arrive on the main thread, have run before the
 * asserts.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnorex.bible.king.james.server.TrackServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 7.html parse of a live stream's server page. */
@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {
    private final List<TrackMetadata2> results = new ArrayList<>();
    /**
     * Holds each onError call as two entries, the HTML then the status code, so a single error
     * reads as a two-element list.
     */
    private final List<Object> errors = new ArrayList<>();

    private void load(String streamUrl) throws Exception {
        MetadataLoader loader = new MetadataLoader(new MetadataLoader.ResultListener() {
            @Override
            public void onResult(TrackMetadata2 metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String html, int statusCode) {
                errors.add(html);
                errors.add(statusCode);
            }
        });
        loader.execute(streamUrl);
        // Blocks the test thread until the background work ends, for at most 10 seconds, and
        // throws TimeoutException after that.
        loader.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageThatIsNot7HtmlGivesErrorWithThePage() throws Exception {
        String page = "<html><body><h1>Welcome</h1></body></html>";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, yet the loader is given a /stream URL; the page coming back in
        // the error shows that the loader asked the stream's server for /7.html.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            load("http://localhost:" + server.getAddress().getPort() + "/stream");
        } finally {
            server.stop(0);
        }
        // The page comes back with status -1, and one empty metadata result is delivered besides
        // the error.
        assertEquals(List.of(page, -1), errors);
        assertEquals(List.of(TrackMetadata2.empty()), results);
    }

    @Test
    public void pageOfTheTrackServerGivesItsFigures() throws Exception {
        // Port 0 picks a free port; the track is served from the audio directory under the main
        // assets.
        TrackServer server = new TrackServer(0, new File("src/main/assets/audio"));
        server.start();
        try {
            String base = "http://localhost:" + server.getPort();
            // Reading one byte makes this connection a live listener. The stream stays open inside
            // the try while load runs, so the server counts exactly one current, peak and unique
            // listener.
            try (InputStream stream = new URL(base + "/stream").openStream()) {
                stream.read();
                load(base + "/stream");
            }
        } finally {
            server.stop();
        }
        assertEquals(List.of(), errors);
        TrackMetadata2 metadata = results.get(0);
        assertEquals(1, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(1, metadata.peakListeners);
        assertEquals(TrackServer.MAX_LISTENERS, metadata.maxListeners);
        assertEquals(1, metadata.uniqueListeners);
        assertEquals(TrackServer.BITRATE, metadata.bitrate);
        assertEquals("track", metadata.getSongTitle());
    }
}
