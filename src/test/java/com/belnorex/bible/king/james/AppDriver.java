/*
 * Plays the part of the Android system in tests. The constructor starts the shared track server,
 * gives every MediaPlayer a fixed duration, creates the two services and registers their binders
 * so that bindService reaches them. run() then drains Robolectric's list of started service
 * intents, handing each one to the matching service and idling the main looper between deliveries
 * so that chained work goes through. One counter supplies the start ids for every service this
 * driver starts.
 */
package com.belnorex.bible.king.james;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.belnorex.bible.king.james.server.TrackServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.w3c.dom.NodeList;

/**
 * Runs the app's services as Android would for the screens under test: the two bound services,
 * the intents started to them and to the intent services, and the stand-in track server.
 */
final class AppDriver {
    private static final String SERVER_STARTED = "trackserver.started";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Incremented before each onStartCommand, so the first start gets id 1 and no id repeats
     * within one driver.
     */
    private int startId;

    AppDriver() throws IOException {
        startServer();
        // Every data source reports 3000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // A bind with this intent gets the binder of the AudioService created above, so screens
        // and tests work with the same instance.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.belnorex.bible.king.james.audio.action.START", null, app, AudioService.class),
            new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
            new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Starts the stand-in track server on this machine, once for the JVM: each Robolectric sandbox
     * has its own copy of this class, so the mark is kept in the system properties.
     */
    static void startServer() throws IOException {
        // Locking on System.class is meant to keep two sandboxes from starting the server at once.
        synchronized (System.class) {
            if (System.getProperties().get(SERVER_STARTED) == null) {
                try {
                    new TrackServer(TrackServer.configuredPort(), new File("src/main/assets/audio")).start();
                } catch (BindException e) {
                    // A stand-in server started by hand already serves the port.
                }
                // The mark is set even after a BindException, so later calls never try the port
                // again.
                System.getProperties().put(SERVER_STARTED, Boolean.TRUE);
            }
        }
    }

    /** The playlist screens of R.array.activity_000_classes, read from the app's resources. */
    static List<Object[]> playlistScreens() throws Exception {
        // Every item element in the file is read; only names beginning with "Audio" are kept, each
        // wrapped in a one-element array as a parameterized test's row.
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("item");
        List<Object[]> screens = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            String name = items.item(i).getTextContent();
            if (name.startsWith("Audio"))
                screens.add(new Object[] {name});
        }
        return screens;
    }

    /** Delivers every started service intent, and what they start in turn, until none is left. */
    void run() throws Exception {
        Intent intent;
        // Idles first, so that work posted before run() can start services that the loop will then
        // see.
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            // Idles after each delivery, because a service may post work that starts further
            // intents.
            idle();
        }
    }

    void deliver(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (intent.getAction() == null && (cls == AudioService.class || cls == AudioCacheService.class)) {
            // A bind with BIND_AUTO_CREATE, which Robolectric lists with the started services.
            return;
        } else if (cls == AudioService.class) {
            // Started intents go to the long-lived instances created in the constructor, so those
            // instances keep their state across deliveries.
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (cls == AudioCacheService.class) {
            cacheService.onStartCommand(intent, 0, ++startId);
        } else {
            // Any other service is created fresh for this single intent, with the intent passed as
            // its creation intent.
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            Service service = controller.get();
            if (service instanceof IntentService) {
                // The intent's work, on this thread, as the service's worker would run it; then
                // the service stops, as it does when its queue is empty.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                controller.destroy();
            } else {
                // A plain started service is left running; nothing here destroys it.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
