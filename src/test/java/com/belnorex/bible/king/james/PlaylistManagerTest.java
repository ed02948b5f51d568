/*
 * Tests Audio177904_PlaylistManager by calling onHandleIntent directly with load, expand and
 * cancel intents, then checking the single broadcast each run produces and the status the manager
 * persists. Action, broadcast and extra names are written out as strings built from the MANAGER
 * and EXTRA prefixes, so a change to the manager's names must be mirrored here. saveTrack writes a
 * one-track playlist file of a chosen age, and listen records every broadcast for answer to check.
 * The last test adds an AudioService that asked for the list and must receive the expanded one.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The playlist manager's answers to a load of a stale, a missing, an unreadable and a cancelled
 * playlist file, and to an expand after a cancel and for a service waiting for the list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for actions and broadcasts, as in MANAGER + "action.LOAD"; unlike EXTRA it includes
     * the Audio177904 segment.
     */
    private static final String MANAGER = "com.belnorex.bible.king.james.Audio177904.PlaylistManager.";
    private static final String EXTRA = "com.belnorex.bible.king.james.PlaylistManager.extra.";
    private static final String FILE = "Audio177904_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; saveTrack(2 * DAY) backdates the file by two
     * days.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        // A filter without the default category would not match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    private void saveTrack(long ageMillis) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("Audio177904/playlist_72", "Genesis")
                .expand(new String[] {"track.ogg"}, new String[] {"Genesis 1"}, new String[] {""},
                        new String[] {"asset"}).build();
        // Saved under the file name that load uses, then backdated through its modification time,
        // which is what makes the two-day-old file count as stale.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - ageMillis);
    }

    private Intent load() {
        // An explicit intent to the manager with the LOAD action and only a file name; no other
        // extra is set.
        Intent intent = new Intent(MANAGER + "action.LOAD", null, app, Audio177904_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private Intent expand() {
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, app, Audio177904_PlaylistManager.class);
        // Each extra is the resource id of one of the Audio177904 track arrays, passed as an id
        // rather than as the array itself.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio177904_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio177904_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio177904_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio177904_track_types);
        return intent;
    }

    private IntentServiceController<Audio177904_PlaylistManager> manager() {
        return Robolectric.buildIntentService(Audio177904_PlaylistManager.class).create();
    }

    /** Checks the one answer of the manager and its status. */
    private void answer(String action, PlaylistStatus status) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is allowed, so a second answer after the first fails here.
        assertEquals(1, answers.size());
        Intent answer = answers.get(0);
        assertEquals(MANAGER + "broadcast." + action, answer.getAction());
        if (status != null) {
            // The status travels as the enum constant's name in a string extra.
            assertEquals(status.name(), answer.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndLoadsOnlyWithoutOne() throws Exception {
        saveTrack(2 * DAY);

        // Through load(), a two-day-old file is reported as stale and is not loaded.
        manager().get().onHandleIntent(load());
        answer("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        answers.clear();
        // The same file through createLoadIntent is loaded, and afterwards the stored status reads
        // FRESH.
        manager().get().onHandleIntent(Audio177904_PlaylistManager.createLoadIntent(app, FILE));
        answer("PLAYLIST_LOADED", null);
        Playlist loaded = Audio177904_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio177904/playlist_72", loaded.id);
        // getUri returns the URI as it was stored, here the bare asset name.
        assertEquals("track.ogg", loaded.getUri(0));
        assertEquals(PlaylistStatus.FRESH, Audio177904_PlaylistManager.readStatus(app));
    }

    @Test
    public void aMissingFileIsNotFound() {
        app.deleteFile(FILE);

        manager().get().onHandleIntent(load());

        answer("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void aCancelledLoadPublishesNoPlaylist() throws Exception {
        saveTrack(0);
        // Cleared first, so a playlist seen afterwards could only have come from this load.
        Audio177904_PlaylistManager.setCurrentPlaylist(null);
        Audio177904_PlaylistManager manager = manager().get();

        // The cancel goes through onStartCommand ahead of the load, as a cancel sent while the
        // load waits in the queue would.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, app, Audio177904_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load());

        answer("ERROR", PlaylistStatus.CANCELLED_LOADING);
        // A cancelled load leaves the current playlist unset.
        assertNull(Audio177904_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anUnreadableFileIsALoadingError() throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file with bytes that are not a
        // playlist.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        manager().get().onHandleIntent(load());

        answer("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // The error is stored as well, so readStatus reports it after the broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio177904_PlaylistManager.readStatus(app));
    }

    @Test
    public void anExpandAfterACancelIsCancelledOnce() {
        // A current playlist with this id and no tracks is set before the cancel and the expand.
        Audio177904_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio177904/playlist_72", "Genesis").build());
        Audio177904_PlaylistManager manager = manager().get();

        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, app, Audio177904_PlaylistManager.class), 0, 1);
        // The same cancel-then-handle order as for the load, here with an expand.
        manager.onHandleIntent(expand());

        answer("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The cancelled expand is also the persisted status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio177904_PlaylistManager.readStatus(app));
    }

    @Test
    public void anExpandHandsAServiceWaitingForTheListTheExpandedOne() throws Exception {
        AppDriver.startServer();
        // Set up before the playlist is made current, then told to play the list by id with a
        // PendingIntent for the expand as its load intent.
        AudioService service = Robolectric.setupService(AudioService.class);
        // The current playlist has the right id but no tracks, so a first title of "Genesis 1" can
        // only come from the expand.
        Audio177904_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio177904/playlist_72", "Genesis").build());
        service.onStartCommand(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio177904/playlist_72")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, expand(), PendingIntent.FLAG_IMMUTABLE)), 0, 1);

        // The test runs the expand itself; idling then delivers its result to the waiting service.
        manager().get().onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Genesis 1", service.getPlaylist().getItem(0).title);
    }
}
