/*
 * Exercises FileDownloader's failure paths against a local HTTP server. request builds each
 * intent, errorOf runs it synchronously through onHandleIntent, and each run must end in one ERROR
 * broadcast whose message names the cause, with no file left at the target. The server serves only
 * /page.html, as HTML, so any other path gets a 404, and every request lists text/html as
 * unacceptable. The last test checks that a cancel intent handled on its own produces no broadcast
 * at all.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileDownloader's error paths: each ends in its ERROR broadcast and leaves no file. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Bound to port 0 so the system picks a free port; request reads that port back for each URL.
     */
    private HttpServer server;
    private Application app;
    private File target;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Lives in the cache directory and is checked for absence after every request, so a
        // partial download left behind fails the test.
        target = new File(app.getCacheDir(), "track.ogg");
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The only context; the JDK server answers every other path with 404, which
        // notFoundIsAnError relies on.
        server.createContext("/page.html", exchange -> {
            byte[] body = "<html></html>".getBytes("UTF-8");
            // This type is matched against the request's unacceptable list, and
            // unacceptableMimeTypeIsAnError expects the error message to name it.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is sent up front, so the body written must be exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        // The path is appended to localhost and the server's chosen port, so "/missing.ogg" always
        // reaches this server.
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, "http://localhost:" + server.getAddress().getPort() + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /** Runs the request and returns the message of its ERROR broadcast. */
    private String errorOf(Intent intent) {
        // A one-element array, because the anonymous receiver can only write through an
        // effectively final local.
        final Intent[] result = new Intent[1];
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        // DOWNLOADED is heard too, so a request that succeeds fails on the action check rather
        // than as a missing broadcast.
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        // A filter without the default category would not match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                result[0] = broadcast;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // Called directly, so the whole request runs on the test thread before the idle.
        downloader.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so idling here is what fills result.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before the asserts, so a failed assertion does not leave this receiver
        // listening.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertNotNull("no broadcast", result[0]);
        assertEquals(FileDownloader.BROADCAST_ERROR, result[0].getAction());
        assertFalse(target.exists());
        return result[0].getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
    }

    @Test
    public void notFoundIsAnError() {
        assertTrue(errorOf(request("/missing.ogg")).contains("404"));
    }

    @Test
    public void unacceptableMimeTypeIsAnError() {
        assertTrue(errorOf(request("/page.html")).contains("text/html"));
    }

    @Test
    public void missingTargetIsAnError() {
        Intent intent = request("/missing.ogg");
        intent.removeExtra(FileDownloader.EXTRA_TO_PATH);
        // The message is the invalid-parameters string, not a 404, so the missing target is
        // reported before anything about the missing file.
        assertEquals(app.getString(R.string.error_invalid_parameters), errorOf(intent));
    }

    @Test
    public void aCancelRequestIsNoDownloadOnceItsTurnInTheQueueComes() {
        final int[] broadcasts = new int[1];
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                broadcasts[0]++;
            }
        }, filter);
        // The action is written out in full. The cancel also drops the target path, so if it were
        // handled as a download it would broadcast the invalid-parameters error and the count
        // would be 1.
        Intent cancel = request("/missing.ogg").setAction("com.belnorex.bible.king.james.FileDownloader.action.CANCEL");
        cancel.removeExtra(FileDownloader.EXTRA_TO_PATH);
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        // Zero ERROR broadcasts shows the cancel was not treated as a download.
        assertEquals(0, broadcasts[0]);
    }
}
