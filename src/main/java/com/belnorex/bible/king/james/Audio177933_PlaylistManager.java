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

/**
 * Loads, expands and saves playlists on the single worker thread of an IntentService, so these
 * requests run one at a time in arrival order. Each step is reported twice: as a status persisted
 * in shared preferences, readable without a service instance, and as a local broadcast. The loaded
 * playlist is kept in a static field so it outlives each service instance.
 */
public class Audio177933_PlaylistManager extends IntentService {
    // --------------------------------------------------------------------------------------------
    // Constants:
    // --------------------------------------------------------------------------------------------
    private static final String PLAYLIST_MANAGER_ACTION_LOAD
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.action.LOAD";
    /**
     * This action is handled in onStartCommand on the main thread, because a cancel queued to the
     * worker thread would only run after the load or expansion it is meant to stop. When it later
     * reaches onHandleIntent, no branch matches it.
     */
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.action.SAVE";

    /**
     * This is also the shared preferences file name. readStatus and persistStatus must use the
     * same name, or status reads fall back to UNKNOWN.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager";

    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR
            = "com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME
            = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";

    /**
     * A value of zero or less disables the age check in loadPlaylist; when the extra is absent, a
     * one-day limit applies.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS
            = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID
            = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_STATUS
            = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID
            = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID
            = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID
            = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID
            = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING
            = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // --------------------------------------------------------------------------------------------
    // Static fields:
    // --------------------------------------------------------------------------------------------
    /**
     * The current playlist that is loaded and available for use.
     */
    private static Playlist currentPlaylist;

    // --------------------------------------------------------------------------------------------
    // Fields:
    // --------------------------------------------------------------------------------------------
    /**
     * The remembered status of the most recent playlist load, save, or expand operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist loader. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Flag used to trigger cancellation of loading or expanding a playlist.
     */
    private volatile boolean cancelled;

    /** The playlist expander. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Broadcast manager used to send broadcast intents back to interested parties. */
    private LocalBroadcastManager broadcastManager;

    // --------------------------------------------------------------------------------------------
    // Methods:
    // --------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of this class.
     */
    public Audio177933_PlaylistManager() {
        // IntentService gives this name to the worker thread it creates.
        super("Audio177933_PlaylistManager");
    }

    // ----------------------------------------
    // Public methods:
    // ----------------------------------------

    // ----------------------------------------
    /**
     * Creates an intent to load a playlist file without an age limit.
     * 
     * @param context
     *            The context.
     * @param filename
     *            the playlist filename
     * 
     * @return the created intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context,
                Audio177933_PlaylistManager.class);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // A value of 0 turns the age check off; without this extra, onHandleIntent would apply its
        // one-day default.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // ----------------------------------------
    public static String getPackagePrefix() {
        return PLAYLIST_MANAGER_PREFS_NAME + ".";
    }

    // ----------------------------------------
    /**
     * Reads the current playlist loading or expanding status from persistent storage.
     * 
     * @param contextWrapper
     *            the context wrapper through which {@link SharedPreferences} retrieved
     * 
     * @return the status of the most recent playlist load, save, or expand operation
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        // This reads the value last written by persistStatus, possibly by another instance or
        // before a restart. With no stored key, the result is UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                                                                      Context.MODE_PRIVATE);

        String statusString = prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)
                                ? prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS,
                                                        defaultStatus.name())
                                : null;

        // The stored text must be the name of a PlaylistStatus constant; any other value makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus result = statusString != null
                                    ? PlaylistStatus.valueOf(statusString)
                                    : defaultStatus;

        return result;
    }

    // ----------------------------------------
    /**
     * Tests for whether a playlist is currently being expanded according to the playlist loading
     * status in persistent storage.
     * 
     * @param contextWrapper
     *            the context wrapper through which {@link SharedPreferences} retrieved
     * @return {@code true} if currently expanding, otherwise {@code false}
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // onDestroy does not reset the stored status, so a load or expansion that ends before its
        // final setStatus still reads as in progress.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    // ----------------------------------------
    /**
     * Tests for whether a playlist is currently being loaded or expanded, according to the playlist
     * loading status in persistent storage.
     * 
     * @param contextWrapper
     *            the context wrapper through which {@link SharedPreferences} retrieved
     * @return {@code true} if currently loading or expanding, otherwise {@code false}
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // ----------------------------------------
    /**
     * Tests for whether a playlist is currently being saved or expanded, according to the playlist
     * loading status in persistent storage.
     * 
     * @param contextWrapper
     *            the context wrapper through which {@link SharedPreferences} retrieved
     * @return {@code true} if currently saving or expanding, otherwise {@code false}
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // --------------------------------------------------------------------------------------------
    // Method overrides:
    // --------------------------------------------------------------------------------------------

    // ----------------------------------------
    /**
     * Called when {@link Audio177933_PlaylistManager} is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This is set up here because the service context is usable only from onCreate on. All
        // broadcasts go through it, so they stay within this app.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // ----------------------------------------
    /**
     * Called by Android when this service is destroyed.
     */
    @Override
    public void onDestroy() {
        // This runs on the main thread while the worker may still be inside open() or save().
        // Setting the loader state lets the worker see the cancellation. A save in progress is not
        // marked cancelled.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistLoader != null
                && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {

            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null
                && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {

            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // ----------------------------------------
    /**
     * Called in response to an intent starting the service. (Runs on the thread allocated to this
     * service).
     * <p>
     * The following action values are handled:
     * <ul>
     * <li><code>{@value #PLAYLIST_MANAGER_ACTION_LOAD}</code>: Attempts to load a playlist from a
     * file, parsing it to <code>Playlist</code> in the process.</li>
     * <li><code>{@value #PLAYLIST_MANAGER_ACTION_EXPAND}</code>: Expands the current playlist with
     * string array resources and optionally saves the result.</li>
     * <li><code>{@value #PLAYLIST_MANAGER_ACTION_SAVE}</code>: Saves the current playlist to a
     * file.</li>
     * </ul>
     * </p>
     * 
     * @param intent
     *            The <code>Intent</code> used to start the service. May be {@code null}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) { // Load playlist:
                // loadPlaylist() (synchronous):
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                // 86,400,000 ms is one day (24 * 60 * 60 * 1000). Intents from createLoadIntent
                // always carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra(
                            PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                            86400000L
                        );

                // Null and empty filenames both end in ERROR_LOADING and an error broadcast,
                // without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation from any source wins over the load result. The flag and loader
                    // state are set by a cancel intent or onDestroy, and an expander left from an
                    // earlier cancelled expansion also counts. Nothing here sets the flag back to
                    // false, so it applies to every later intent this instance handles.
                    if (this.cancelled != true
                            && (this.playlistLoader == null
                                    || this.playlistLoader.isCancelled() != true)
                            && (this.playlistExpander == null
                                    || this.playlistExpander.isCancelled() != true)) {

                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The playlist is null when stale, missing or failed, and the
                            // broadcast carries the status loadPlaylist left.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // The status is set before broadcasting because broadcastError copies it
                        // into the intent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This is a snapshot of the static field, so a setCurrentPlaylist call elsewhere
                // during expansion does not switch playlists midway.
                Playlist playlistCopy = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistCopy != null) {
                    // The id is kept for error broadcasts, which report the playlist that was
                    // being expanded.
                    final String originalPlaylistId = playlistCopy.id;

                    // Retrieve and verify expansion parameters:
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    // A missing resource extra leaves an id of 0. getStringArray throws
                    // Resources.NotFoundException for 0, so all four ids must be supplied.
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                    // Only an empty string turns saving off here. A null filename with the flag
                    // set reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpand = !"".equals(filename)
                                                            && intent.getBooleanExtra(
                                                                    PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                                                                    false
                                                                );

                    // Expand the currently loaded playlist:
                    if (this.cancelled) {
                        // Here nothing is expanded and the current playlist is unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopy.id);
                        return;
                    } else if (playlistCopy != null) {
                        Resources res = this.getResources();

                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.name);

                            if (this.playlistExpander != null) {
                                // Load resources and expand the playlist:
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander carries over the details of the snapshot, and
                                // the resource arrays are passed to expand() separately.
                                this.playlistExpander.description = playlistCopy.description;
                                this.playlistExpander.artwork = playlistCopy.artwork;
                                this.playlistExpander.author = playlistCopy.author;
                                this.playlistExpander.category = playlistCopy.category;

                                // Expand and build the expanded playlist:
                                expandedPlaylist = this.playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // The current playlist is replaced before receivers are told; see
                        // broadcastPlaylistExpanded.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // This runs after EXPANDED has been reported. savePlaylist then overwrites
                        // the status with SAVING, followed by SAVED or ERROR_SAVING.
                        if (shouldSaveAfterExpand) {
                            // Save the newly expanded playlist:
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist is loaded, so there is no id to report.
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the currently loaded playlist:
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            }
            // Cancellation is handled in onStartCommand().
        }
    }

    // ----------------------------------------
    /**
     * Called every time a client starts the service. A cancel request is acted on here, before it
     * reaches {@link #onHandleIntent(Intent)}: the cancellation flag is set, any running load or
     * expansion is cancelled and the service is stopped.
     * 
     * @param intent
     *            The {@link Intent} supplied to {@link android.content.Context#startService}. May
     *            be {@code null}.
     * @param flags
     *            additional data about this start request
     * @param startId
     *            A unique integer representing this specific request to start.
     * 
     * @return the value returned by the superclass implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // This stops the service right away. IntentService's onDestroy quits its looper,
                // so intents still queued are dropped, while the one in progress runs on and sees
                // the cancelled state.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // ----------------------------------------
    /**
     * Saves a playlist to a file.
     * 
     * @param playlist
     *            the playlist to save
     * @param filename
     *            the filename to which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
        // an error broadcast with the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader is stored in the field so onStartCommand can mark it cancelled; onDestroy
            // leaves it alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // ----------------------------------------
    /**
     * Loads a playlist file, parsing it to <code>Playlist</code> in the process.
     * 
     * @param filename
     *            the playlist filename
     * @param maxAgeMillis
     *            the maximum age of the playlist; zero or less means no limit
     * 
     * @return the parsed playlist, or {@code null} if it is stale, cancelled or an error occurs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader is made for every load, so state from an earlier load or save does not
        // carry over.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {

            try {
                // The time is captured before loading, so the age is measured from when this load
                // started.
                final long currentTimeMillis = System.currentTimeMillis();

                this.playlistLoader.open(this, filename);

                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: now 100,000,000 and timestamp 10,000,000 give an age of
                    // 90,000,000, over the one-day limit of 86,400,000, so the playlist is STALE.
                    // A timestamp later than now gives a negative age, which is also treated as
                    // STALE.
                    final long playlistAge = currentTimeMillis - this.playlistLoader.timestamp;

                    // With a max age of zero or less, neither the future-time check nor the age
                    // check applies.
                    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist playlist = this.playlistLoader.read(this);

                    setStatus(PlaylistStatus.FRESH);
                    // The status becomes FRESH here, but the playlist becomes current only when
                    // onHandleIntent broadcasts it after its cancel check.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // This is also reached when the loader was cancelled or failed without throwing.
        return null;
    }

    // ----------------------------------------
    /**
     * Sets the status of the playlist load, save or expand operation and persists it.
     * 
     * @param status the new status of playlist load, save or expand operation.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted on every change so readStatus works across instances and for
        // callers without a service reference.
        persistStatus(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status);
    }

    // ----------------------------------------
    /**
     * Sends a broadcast to inform interested parties that a playlist has been loaded.
     * 
     * @param playlist
     *            the loaded playlist
     * @param filename
     *            the filename of the playlist
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            // Broadcast an intent to notify any interested parties that a new playlist was loaded:
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is set before sending, so receivers calling getCurrentPlaylist already
            // see the new one.
            Audio177933_PlaylistManager.setCurrentPlaylist(playlist);

            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    // ----------------------------------------
    /**
     * Sets the current playlist.
     * 
     * @param playlist
     *            the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio177933_PlaylistManager.currentPlaylist = playlist;
    }

    // ----------------------------------------
    /**
     * Sends a broadcast to inform interested parties that a playlist has been expanded.
     * 
     * @param expandedPlaylist
     *            the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            // Broadcast an intent to notify any interested parties that the playlist expansion is
            // complete:
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            Audio177933_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    // ----------------------------------------
    /**
     * Sends a broadcast to inform interested parties that a playlist has been saved.
     * 
     * @param filename
     *            the filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast an intent to notify any interested parties that a playlist was saved:
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    // ----------------------------------------
    /**
     * Sends a broadcast to inform interested parties that a playlist could not be loaded.
     * 
     * @param filename
     *            the filename of the playlist
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Broadcast an intent to notify any interested parties that a new playlist could not be
        // loaded:
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status first; it tells receivers why the load failed, such as STALE or
        // NOT_FOUND.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    // ----------------------------------------
    /**
     * Sends a broadcast to inform interested parties that an error has occurred or an operation
     * was cancelled, together with the current status.
     * 
     * @param filename
     *            the playlist filename (may be {@code null})
     * @param playlistId
     *            the playlist id (may be {@code null} before playlist is loaded)
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an intent to notify any interested parties that an error occurred:
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // this.status is read here, so callers must call setStatus before this method.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    // ----------------------------------------
    /**
     * Gets the current playlist.
     * 
     * @return the current playlist (may be {@code null})
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ----------------------------------------
    /**
     * Helper method that stores a status under the given {@link SharedPreferences} key in
     * persistent storage.
     * 
     * @param key
     *            the key under which to store the status
     * @param status
     *            the status to store
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                                                            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so each status is stored
                // before the broadcast that follows it is sent.
                prefEditor.commit();
            }
        }
    }
} // End com/belnorex/bible/king/james/Audio177933_PlaylistManager.java
