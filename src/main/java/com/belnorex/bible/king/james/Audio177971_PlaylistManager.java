/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the rest of the app through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in a private preferences file, so other components can poll
 * progress through the static readStatus helpers. The static lastPlaylist links the actions: a
 * load or expand stores its result there, and later expand and save intents read it. A cancel
 * intent is handled on the main thread and sets volatile flags and loader states, which the worker
 * checks after each long step.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177971_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built by appending to this prefix, so all of them share
     * one namespace with the preferences file name.
     */
    private static final String ACTION_PREFIX =
        "com.belnorex.bible.king.james.Audio177971.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.belnorex.bible.king.james.PlaylistManager.extra.";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    /**
     * Staleness limit for a load. When the extra is absent, the one-day default below applies, and
     * a value of zero or less turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // One day.
    private static final long MAX_PLAYLIST_CACHE_AGE_MILLISECS = 86400000L;

    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only honoured for a non-empty filename. After a successful expansion, the result is then
     * written to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    /**
     * This is the action prefix without its trailing dot, so the preferences file is named
     * "com.belnorex.bible.king.james.Audio177971.PlaylistManager".
     */
    static final String SETTINGS_NAME =
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Names of the outcome broadcasts sent through LocalBroadcastManager, so only receivers inside
     * this process see them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Created in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the load or save in progress, because savePlaylist reuses this field.
     * onDestroy relies on status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus. Error and not-loaded broadcasts copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service instance within the process. Load and expand replace
     * it on success, while expand and save read it.
     */
    private static Playlist lastPlaylist;


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = (playlist != null) ? playlist : null;
    }

    /**
     * Sets the max-age extra to 0, so loads started through this intent skip the staleness check
     * and return any readable file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null,
            context, Audio177971_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has ever been written. Only putStatus writes this key, using
     * name(), so the valueOf round-trip matches an existing constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status =
                    PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * and even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }


    public Audio177971_PlaylistManager() {
        super("Audio177971_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Attempt to cleanly cancel any active loads unless saving.
        if (status != PlaylistStatus.SAVING) {
            // A save also keeps its loader in store, so skipping this block while SAVING lets a
            // write run to completion instead of being marked cancelled.
            if (store != null &&
                (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Attempt to cleanly cancel any active expansions.
        if (expander != null &&
            (expander.isPending() ||
            expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Attempt to cleanly cancel any active loads.
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Attempt to cleanly cancel any active expansions.
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still handed to super below and queued, but onHandleIntent does
                // nothing for ACTION_CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before any validation, so pollers see LOADING even if the
                // request fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_CACHE_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancel checks come before the null test, so a load cancelled mid-read
                    // reports CANCELLED_LOADING rather than a not-loaded result.
                    if (cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the loaded playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expansion produced. Without a prior
                // successful load, it fails with ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
                else {
                    // The id is kept separately, so cancel and error broadcasts can name the
                    // playlist that was being expanded.
                    String original_playlist_id = playlist.id;
                    // All four resource ids must be supplied. The default of 0 is passed to
                    // getStringArray, which throws Resources.NotFoundException for an id that does
                    // not exist.
                    int files_res_id =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist.
                    Playlist expandedPlaylist = null;
                    // Checking the flag before building an expander skips the work entirely when a
                    // cancel arrived while this intent was queued.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it during the expansion.
                            expander =
                                new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name);
                            if (expander != null) {
                                String[] file_names =
                                    resources.getStringArray(files_res_id);
                                String[] audio_titles =
                                    resources.getStringArray(titles_res_id);
                                String[] descriptions =
                                    resources.getStringArray(descriptions_res_id);
                                String[] track_types =
                                    resources.getStringArray(track_types_res_id);
                                // Copies the playlist-level metadata that the expander constructor
                                // does not take, so the expanded playlist keeps it.
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expandedPlaylist =
                                    expander.expand(file_names, audio_titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Notify the user about expansion results.
                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original_playlist_id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, so it already holds the
                        // new playlist when receivers react.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the expanded playlist.
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist to disk if requested.
                        if (savePlaylist) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVED or ERROR_SAVING, and a second broadcast follows.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, original_playlist_id);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets this status again or overrides it with ERROR_SAVING. Setting
                // it here marks the request as saving straight away.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Always saves lastPlaylist. Callers must load or expand first, or the null check
                // in savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns null unless the file opens, was not cancelled, and is fresh enough. Each null path
     * leaves a distinct status for the not-loaded broadcast: STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Load the playlist.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            long startTimeMillisecs = -1L;
            try {
                // The clock is read before open, so the time spent opening does not count toward
                // the file's age.
                startTimeMillisecs = System.currentTimeMillis();
                store.open(this, filename);
                // Don't return the playlist if an error occurred or it was cancelled.
                if (store.isCancelled() ||
                    store.hasFailed()) {
                    playlist = null;
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // The timestamp is read after open and before read. A stale file is rejected
                    // without reading its contents.
                    final long lastSaveTimeMillisecs = store.timestamp;
                    final long dataAgeMillisecs =
                        startTimeMillisecs - lastSaveTimeMillisecs;
                    // If the playlist is stale (age is beyond allowance or seems bogus), return null.
                    if (maxAge > 0L &&
                        (dataAgeMillisecs < 0 ||
                        dataAgeMillisecs > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // read runs only after the age check passes. FRESH is set before
                        // AudioService is told about the playlist.
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any loader
     * is created. Otherwise a new loader wraps the playlist and replaces store, and a successful
     * write ends in SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers learn which failure happened only from EXTRA_STATUS, so callers must call
     * setStatus before this. The filename and playlist id extras are left out when null.
     */
    private void sendErrorBroadcast(String filename, String original_playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (original_playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, original_playlist_id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The field serves the broadcasts sent by this instance. The preference serves the static
     * readers, which may run in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right after a broadcast
                // already sees the new value.
                edit.commit();
            }
        }
    }
}
