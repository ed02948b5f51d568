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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 */
public class Audio177996_PlaylistManager extends IntentService {
    /**
     * Action to load a playlist.
     * <p>
     * Parameters:
     * <ul>
     * <li>PlaylistManager.extra.FILENAME</li>
     * <li>PlaylistManager.extra.MAX_AGE_MILLISECS (optional)</li>
     * </ul>
     */
    public final static String ACTION_LOAD = getActionPrefix()
            + "action.LOAD";
    /**
     * Action to expand a playlist.
     * <p>
     * Parameters:
     * <ul>
     * <li>PlaylistManager.extra.FILES_RES_ID</li>
     * <li>PlaylistManager.extra.TITLES_RES_ID</li>
     * <li>PlaylistManager.extra.DESCRIPTIONS_RES_ID</li>
     * <li>PlaylistManager.extra.TRACK_TYPES_RES_ID</li>
     * </ul>
     */
    public final static String ACTION_EXPAND = getActionPrefix()
            + "action.EXPAND";
    /**
     * Action to save a playlist.
     * <p>
     * Parameters:
     * <ul>
     * <li>PlaylistManager.extra.FILENAME</li>
     * </ul>
     */
    public final static String ACTION_SAVE = getActionPrefix()
            + "action.SAVE";
    /**
     * Action to cancel any running load or expansion. It is acted on in onStartCommand on the main
     * thread, before queueing, so it reaches the intent already being handled on the worker
     * thread.
     */
    public final static String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";
    /**
     * Action broadcast after a playlist has been loaded.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Action broadcast after a playlist was not loaded.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action broadcast after a playlist has been expanded.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Action broadcast after a playlist has been saved.
     */
    public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Action broadcast after an error.
     */
    public final static String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";
    /**
     * Playlist manager status sent with error and not-loaded broadcasts.
     */
    public final static String EXTRA_STATUS =
            "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
    /**
     * Name of the playlist file for ACTION_LOAD or ACTION_SAVE.
     */
    public final static String EXTRA_FILENAME =
            "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
    /**
     * The resource identifier of the array with files defining new
     * tracks to add to a playlist.
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The resource identifier of the array with titles defining new
     * tracks to add to a playlist.
     */
    public final static String EXTRA_TITLES_RES_ID =
            "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The resource identifier of the array with descriptions defining
     * new tracks to add to a playlist.
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The resource identifier of the array with track type defining
     * new tracks to add to a playlist.
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Whether to save the playlist to file after expanding it.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Identifier of the playlist, sent with loaded, expanded and error broadcasts.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum age in milliseconds of a stored playlist for ACTION_LOAD. Zero or less turns the age
     * check off. If the extra is absent, one day (86400000) is used.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Shared preferences file holding the status, so other components can read it through
     * readStatus without binding to the service.
     */
    private final static String PREF_NAME =
            "com.belnorex.bible.king.james.Audio177996.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance. It is set only after a successful load or
     * expansion, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL. It stays true for this instance, so every later load or expansion
     * handled by it ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio177996_PlaylistManager() {
        super("Audio177996_PlaylistManager");
    }

    /**
     * Convenience method for reading the playlist manager status from shared preferences.
     *
     * @param context The context used get access to shared preferences.
     * @return the playlist manager status as read from shared preferences. Returns
     * {@link PlaylistStatus#UNKNOWN} if no status is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // valueOf throws if the stored string is not a constant name, so only storeStatus,
                // which writes name(), may write this key.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Convenience method for determining whether there is any playlist being expanded.
     *
     * @param context context used to read the stored status
     * @return true if there is a playlist being expanded, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last stored status, which stays EXPANDING until a later setStatus
        // overwrites it.
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Convenience method for determining whether there is any playlist being loaded or expanded.
     *
     * @param context context used to read the stored status
     * @return true if there is a playlist being loaded or expanded, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Convenience method for determining whether there is any playlist being saved or expanded.
     *
     * @param context context used to read the stored status
     * @return true if there is a playlist being saved or expanded, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Creates an {@link Intent} that asks this service to load a playlist.
     *
     * @return an {@link Intent} that holds the provided parameters for a potential service to
     * execute.
     * @param filename The name of the file to read the playlist from.
     * @param context          The context used to address this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio177996_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, so loads from this
        // intent accept a stored playlist of any age. The one-day default applies only when the
        // extra is missing.
        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /**
     * Called from static field initializers, so every action and broadcast string carries this
     * prefix. Receivers must match the full string.
     */
    public static String getActionPrefix() {
        String actionPrefix =
                "com.belnorex.bible.king.james.Audio177996.PlaylistManager.";
        return actionPrefix;
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio177996_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * @param playlist the playlist to write
     * @param filename the name of the file to write the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING. An IOException ends there too.
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves this loader running until
            // the write finishes.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy and ACTION_CANCEL can reach the loader while it
            // works.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    // Status becomes SAVED before the broadcast, so receivers calling readStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @param filename The name of the file to read the playlist from.
     * @param maxAge   The maximum age in milliseconds a playlist is valid for a file.
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                PlaylistStatus errorCause = null;
                // The time is taken before the read, so age is measured from when the request
                // started, not from when reading ended.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                if (storage.isCancelled()
                        || storage.hasFailed()) {
                    // Cancelled: no playlist and no status change. Failed: ERROR_LOADING
                    if (storage.hasFailed()) {
                        errorCause = PlaylistStatus.ERROR_LOADING;
                    }
                } else {
                    // Example: timestamp 1,000,000 and now 1,090,000 give age 90,000. That is
                    // fresh with maxAge 86,400,000 and STALE with maxAge 60,000. A timestamp in
                    // the future (negative age) is also STALE when maxAge > 0.
                    long age = now - storage.timestamp;
                    if (maxAge > 0 && (age < 0
                            || age > maxAge)) {
                        result = null;
                        errorCause = PlaylistStatus.STALE;
                    } else {
                        result = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                if (errorCause != null) {
                    setStatus(errorCause);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Update the playlist manager status and write it to shared preferences.
     * <p>
     *
     * @param status the new playlist manager status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts. The stored copy serves readStatus in other
        // components.
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * Broadcast success message to registered broadcast receivers.
     *
     * @param filename file name of saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes a status to shared preferences.
     *
     * @param key    preference key to write
     * @param status status to store under the key
     */
    private void storeStatus(
            String key,
            PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored once setStatus returns.
                // That is acceptable here because callers run on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error message to registered broadcast receivers.
     *
     * @param filename file name related to the error
     * @param playlistId   playlist identifier related to the error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call setStatus before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service context is only usable
        // from onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; other loader work is cancelled
        if (status != PlaylistStatus.SAVING
                && storage != null
                && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null)
                && (builder.isPending()
                || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle intents asynchronously (in a worker thread).
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final PlaylistStatus status = PlaylistStatus.LOADING;
                // LOADING is stored before the filename is checked, so even an invalid request
                // replaces the previous status.
                setStatus(status);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null
                        && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,
                           maxAge);
                    // Cancellation wins over a loaded result: the playlist is dropped and
                    // CANCELLED_LOADING is reported. A cancelled expander left from an earlier
                    // expansion in this instance also counts.
                    if (cancelled
                            || (storage != null
                            && storage.isCancelled())
                            || (builder != null
                            && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS,
                                this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                            null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Variables for passing to the builder
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing resource id extras default to 0. Resources.getStringArray throws
                    // NotFoundException for an invalid id, so all four arrays must be supplied.
                    int expFilesResArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int expTitlesResArrayId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    int expDescriptionsResArrayId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int expTrackTypeResArrayId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING
                    // after the expanded broadcast.
                    boolean persist =
                            ("".equals(filename)
                                    == false)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist newPlaylist = null;
                    // Expand the playlist with tracks from the resource arrays
                    Resources resources = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlist.id);
                        return;
                    } else if (playlist != null
                            && (resources = getResources()) != null) {
                        // Kept in the field so ACTION_CANCEL and onDestroy can cancel it during
                        // expand or build.
                        builder = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name);
                        if (builder != null) {
                            String[] expFilesStringArray =
                                    resources.getStringArray(expFilesResArrayId);
                            String[] expTitlesStringArray =
                                    resources.getStringArray(expTitlesResArrayId);
                            String[] expDescriptionStringArray =
                                    resources.getStringArray(expDescriptionsResArrayId);
                            String[] expTrackTypesStringArray =
                                    resources.getStringArray(expTrackTypeResArrayId);
                            builder.description = playlist.description;
                            builder.artwork =  playlist.artwork;
                            builder.author =  playlist.author;
                            builder.category = playlist.category;
                            newPlaylist = builder.
                                    expand(
                                            expFilesStringArray,
                                            expTitlesStringArray,
                                            expDescriptionStringArray,
                                            expTrackTypesStringArray).build();
                        }
                    }
                    // A cancelled expander overrides any result built, and the expanded playlist
                    // is not stored.
                    if ((builder != null)
                            && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Playlist expandedPlaylist = newPlaylist;
                        AudioService.onPlaylistExpanded(
                                expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // see the expanded one.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast. Status then moves from
                        // EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if (persist) {
                            savePlaylist(expandedPlaylist,
                                    filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(),
                        fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is why cancel flags take
        // effect while the worker is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf ends the service, so intents still queued behind the current one are
                // not handled.
                stopSelf();
            }
        }
        // Cancel intents are still passed on and reach the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
