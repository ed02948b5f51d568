package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a single playlist on its worker thread. Progress is
 * mirrored to shared preferences so other components can read it with the static helpers without
 * binding. The current playlist is kept in a static field so it outlives each service instance.
 */
public class Audio177974_PlaylistManager extends IntentService {

    public static String getKeyPrefix() { return KEY_PREFIX; }

    /**
     * Returns UNKNOWN when no status has been stored. saveStatus stores the enum name(), so
     * renaming a PlaylistStatus constant makes valueOf throw on a value persisted earlier.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns whether the specified ContextWrapper has a PlaylistManager that is expanding a
     * Playlist. This method checks only the status indicated in the app's shared preferences; it
     * does not check to see if an expander is currently running.
     *
     * @param contextWrapper The ContextWrapper (Service, Activity, etc.) to check
     *
     * @return True if the ContextWrapper has a PlaylistManager that is expanding a Playlist,
     *         otherwise false. However, if the shared preferences don't include a status value for
     *         the PlaylistManager, this method returns false regardless of whether the status is
     *         actually EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio177974_PlaylistManager.getStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the specified ContextWrapper has a PlaylistManager that is loading or
     * expanding a Playlist. This method checks only the status indicated in the app's shared
     * preferences; it does not check to see if a loader or expander is currently running.
     *
     * @param contextWrapper The ContextWrapper (Service, Activity, etc.) to check
     *
     * @return True if the ContextWrapper has a PlaylistManager that is loading or expanding a
     *         Playlist, otherwise false. However, if the shared preferences don't include a status
     *         value for the PlaylistManager, this method returns false regardless of whether the
     *         status is actually LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio177974_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the specified ContextWrapper has a PlaylistManager that is saving or
     * expanding a Playlist. This method checks only the status indicated in the app's shared
     * preferences; it does not check to see if a expander is currently running.
     *
     * @param contextWrapper The ContextWrapper (Service, Activity, etc.) to check
     *
     * @return True if the ContextWrapper has a PlaylistManager that is saving or expanding a
     *         Playlist, otherwise false. However, if the shared preferences don't include a status
     *         value for the PlaylistManager, this method returns false regardless of whether the
     *         status is actually SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio177974_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static so the playlist carries over between intents and service instances; EXPAND and SAVE
     * both act on it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio177974_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio177974_PlaylistManager() {
        super("Audio177974_PlaylistManager");
    }

    /**
     * Creates an Intent to cause the PlaylistManager to load a new Playlist from the specified
     * playlist file.
     *
     * @param context The Context the Intent will be sent from
     * @param filename The filename to load from
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service. The max-age extra set below overrides
        // DEFAULT_MAX_AGE_MILLISECS, which applies only when the extra is absent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio177974_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means the loaded playlist's age isn't limited
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the Playlist contained in the specified playlist file.
     *
     * @param filename The name of the file to load the playlist from
     * @param maxAgeMillis The maximum age of the loaded playlist (in milliseconds); 0 or less
     *                     means no limit
     *
     * @return The loaded playlist, or null if the file didn't exist, the playlist was too old, or
     *         some other error occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading the file does not count toward the
                // playlist's age.
                long nowDate = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled loader returns null without touching the status, so the caller's
                // LOADING stays in place. A failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowDate - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms, a file saved 90,000,000 ms
                    // ago is STALE. A negative age, meaning a saved time in the future, is also
                    // STALE unless there is no limit.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the specified Playlist to the specified playlist file. A PLAYLIST_SAVED broadcast is
     * sent on success, otherwise an ERROR broadcast.
     *
     * @param playlist The Playlist to save
     * @param filename The name of the file to save the playlist in
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // onDestroy checks for SAVING and leaves the loader running while it is set.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            // Returning here skips the error status and broadcast below, which only an IOException
            // reaches.
            return;
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this manager, so it must be set before
        // onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader has no cancel method; cancellation is signalled by setting its
                    // state.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING; otherwise a pending or running load is
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio177974_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so readers of the preferences see LOADING
                // right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio177974_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always passes 0,
                // meaning no limit.
                final long maxAgeMillis = intent.getLongExtra(
                        Audio177974_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audio177974_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // Load a new Playlist
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Make sure the service wasn't cancelled while loading
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // If a playlist was loaded successfully
                if (playlist != null) {
                    // Notify whoever launched the loader
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio177974_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The EXPAND action works on the current playlist
                        Audio177974_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(Audio177974_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audio177974_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio177974_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is NOT_FOUND, STALE or ERROR_LOADING.
                    notLoadedIntent.putExtra(Audio177974_PlaylistManager.EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(Audio177974_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (Audio177974_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Only a playlist already set by LOAD or setCurrentPlaylist can be expanded.
                Playlist playlistToExpand = Audio177974_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                // Get the resources to expand the playlist with and whether to save it afterwards
                int filesResId = intent.getIntExtra(
                        Audio177974_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        Audio177974_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        Audio177974_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId = intent.getIntExtra(
                        Audio177974_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(
                        Audio177974_PlaylistManager.EXTRA_FILENAME);
                boolean saveOnCompleted = false;
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveOnCompleted = intent.getBooleanExtra(
                            Audio177974_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Expand the playlist
                Playlist expandedPlaylist = null;
                // Don't expand if the service was cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpand.id);
                    return;
                }
                // Otherwise, expand the current playlist
                else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(
                                        filesResId);
                                String[] titles = res.getStringArray(
                                        titlesResId);
                                String[] descriptions = res.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = res.getStringArray(
                                        trackTypesResId);
                                // The expanded playlist inherits its source settings from the
                                // playlist being expanded.
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expandedPlaylist = expander.expand(files,
                                        titles, descriptions,
                                        trackTypes).build();
                            }
                    }
                }
                // Make sure the service wasn't cancelled while expanding
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                // If expansion succeeded
                else if (expandedPlaylist != null) {
                    // Notify the service that we're done expanding
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // updated to it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audio177974_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio177974_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(Audio177974_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
                    // status replaces EXPANDED.
                    if (saveOnCompleted) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                // If expansion failed
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (Audio177974_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        Audio177974_PlaylistManager.EXTRA_FILENAME);
                // A null current playlist is reported as ERROR_SAVING.
                savePlaylist(Audio177974_PlaylistManager.currentPlaylist, filename);
            }
            else if (Audio177974_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled by the onStartCommand method
            }
        }
    }

    /**
     * Carries the status name so receivers can tell the cause apart. The filename and playlist ID
     * are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio177974_PlaylistManager.ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio177974_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio177974_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio177974_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendSavedBroadcast(final String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Audio177974_PlaylistManager.ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Audio177974_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Keeps the field and the stored preference in step; getStatus reads only the stored copy.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(Audio177974_PlaylistManager.KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences saveStatePrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (saveStatePrefs != null) {
            SharedPreferences.Editor saveStatePrefsEdit = saveStatePrefs.edit();
            if (saveStatePrefsEdit != null) {
                saveStatePrefsEdit.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step runs
                // on the worker thread.
                saveStatePrefsEdit.commit();
            }
        }
    }

    private static final String PREF_FILE = "com.belnorex.bible.king.james.Audio177974.PlaylistManager";

    private static final String KEY_PREFIX = "com.belnorex.bible.king.james.Audio177974." +
            "PlaylistManager.";
    // Intent extras use a prefix without the "Audio177974." part
    private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james." +
            "PlaylistManager.";
        /**
         * Outgoing broadcast actions; receivers must filter on exactly these strings.
         */
        public static final String ACTION_PLAYLIST_LOADED = KEY_PREFIX +
                "broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_NOT_LOADED = KEY_PREFIX +
                "broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_EXPANDED = KEY_PREFIX +
                "broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_PLAYLIST_SAVED = KEY_PREFIX +
                "broadcast.PLAYLIST_SAVED";
        public static final String ACTION_ERROR = KEY_PREFIX +
                "broadcast.ERROR";
    public static final String ACTION_LOAD = KEY_PREFIX +
            "action.LOAD";
    public static final String ACTION_EXPAND = KEY_PREFIX +
            "action.EXPAND";
    public static final String ACTION_SAVE = KEY_PREFIX +
            "action.SAVE";
    public static final String ACTION_CANCEL = KEY_PREFIX +
            "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +
            "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX +
            "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID";
    /**
     * 1 * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic before widening to
     * long.
     */
    final private static long DEFAULT_MAX_AGE_MILLISECS = (1 * 24 * 60 * 60 * 1000); // 1 day
    /**
     * Package-visible key that getStatus uses to read the status saveStatus writes.
     */
    final static String KEY_STATUS = "STATUS";

    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    volatile private Playlist.PlaylistLoader loader = null;
    volatile private Playlist.PlaylistExpander expander = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    // The cancel flag is never reset to false; once the service is cancelled, it will stop
    // whatever action it was doing and then kill itself
    volatile private boolean cancelled = false;
}
