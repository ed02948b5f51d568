/*
 * Exercises AudioCacheService end to end against a local HTTP server that serves SIZE zero bytes.
 * A DOWNLOAD intent must make the service start a FileDownloader request, which the test runs
 * inline. The service is then expected to mark the item as downloaded, keep a file of that size,
 * broadcast DOWNLOADED and send the autoplay PendingIntent. A DELETE intent must then remove the
 * file and broadcast DELETED.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService's download-complete and delete paths, driven through its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PLAY = "com.belnorex.bible.king.james.test.PLAY";
    /**
     * The body length the server announces and sends; it is checked against the cached file's
     * length.
     */
    private static final int SIZE = 20000;

    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;
    private String url;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Declaring the length up front sends the body with a fixed length rather than in
            // chunks.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE]);
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/track.ogg";
        IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.belnorex.bible.king.james.AudioCache.broadcast.DELETED");
        filter.addAction("com.belnorex.bible.king.james.AudioCache.broadcast.ERROR");
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...broadcast.DOWNLOADED" is stored
                // as "DOWNLOADED".
                broadcasts.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Removes the cached file so that the next test downloads afresh; delete() just returns
        // false when the file is already gone.
        new File(service.getFilePath(url)).delete();
        // LocalBroadcastManager outlives the test, so the receivers leave with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /** Asks the service to download and play, then runs the FileDownloader request it made. */
    private void download() {
        // A fresh request code keeps this PendingIntent from being matched with one made earlier.
        PendingIntent play = PendingIntent.getService(app, IdGenerator.next(),
                new Intent(PLAY, null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", url);
        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", play);
        // onStartCommand is called directly, and the service is expected to answer by starting
        // FileDownloader, which then appears in the started-services list.
        service.onStartCommand(intent, 0, 1);
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // onHandleIntent runs synchronously here, so the download is finished before the looper is
        // idled.
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        // Idling runs what the download queued on the main looper, including the local broadcasts,
        // which LocalBroadcastManager delivers through a main-thread handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completedDownloadIsCachedAndPlays() {
        download();
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(SIZE, new File(service.getFilePath(url)).length());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The autoplay PendingIntent was made with getService, so sending it shows up as a started
        // service.
        Intent played = shadowOf(app).getNextStartedService();
        assertNotNull("autoplay intent not sent", played);
        assertEquals(PLAY, played.getAction());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", url);
        service.onStartCommand(intent, 0, 2);
        // Deletion completes asynchronously, so this loop polls for about five seconds at most,
        // idling the looper so that posted broadcasts arrive, and stops early once DELETED or
        // ERROR is seen.
        for (int i = 0; i < 500 && !broadcasts.contains("DELETED") && !broadcasts.contains("ERROR"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The broadcast list serves as the failure message, so it shows an ERROR if that is what
        // arrived.
        assertTrue(broadcasts.toString(), broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));
    }
}
