/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent by intent action. Each step records a PlaylistStatus twice:
 * in the volatile field, and in private shared preferences so that other components can poll it
 * through readStatus and the is... helpers. Outcomes go out as local broadcasts that carry the
 * file name, the playlist id or the status name. Loaded and expanded playlists are kept in a
 * static field; expand and save work on that field, so a load or setCurrentPlaylist must come
 * before them. A cancel is acted on in onStartCommand on the main thread, so it reaches a request
 * that is already running.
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

/**
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Audio178003_PlaylistManager extends IntentService
{
    /**
     * loads the playlist stored under the filename given at EXTRA_FILENAME
     */
    private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.action.LOAD";

    /**
     * default maximum age of a loaded playlist: one day
     */
    private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 24 * 1000 * 60 * 60;

    /**
     * expands the current playlist from string array resources
     */
    private static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.action.EXPAND";

    /**
     * Boolean extra for EXPAND. An empty file name turns saving off, but a missing one leaves it
     * on, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * saves the current playlist
     */
    private static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.action.SAVE";

    /**
     * cancel all tasks
     */
    private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.action.CANCEL";

    /**
     * The four *_RES_ID extras hold string-array resource ids that EXPAND reads with
     * getStringArray; each defaults to 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read by LOAD, by SAVE, and by EXPAND as its save target; it is echoed back on the loaded,
     * saved, not-loaded and error broadcasts.
     */
    static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";

    /**
     * Put on the loaded and expanded broadcasts, and on error broadcasts when an id is known.
     */
    static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds PlaylistStatus.name() on the not-loaded and error broadcasts, so receivers can tell
     * why no playlist arrived.
     */
    private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";

    /**
     * Zero or negative turns the age check off; the one-day default applies only when the extra is
     * missing.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Preferences file in which the status is stored as an enum name under
     * SHARED_PREFS_KEY_STATUS.
     */
    private static final String SHARED_PREFS = "com.belnorex.bible.king.james.Audio178003.PlaylistManager";

    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; the main thread may set its state to CANCELLED while
     * the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Stays set after an expand finishes, so a later LOAD also checks whether this old expander
     * was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Nothing in this class resets it, so after a cancel, later loads and expands on the same
     * instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist sharedPlaylist;

    /**
     * Passes a max age of 0, so a stored playlist is accepted whatever its timestamp; the caller
     * still has to start the service with this intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audio178003_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, fileName);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return msgIntent;
    }

    /**
     * Returns null unless the playlist was read; the status then tells why: NOT_FOUND, STALE,
     * ERROR_LOADING, or still LOADING when the loader ended cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before open, so the age is measured from the time of the request.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86400000 and a playlist saved two hours ago gives
                    // loadedMillis 7200000, so it is FRESH; a timestamp in the future gives a
                    // negative age, which is STALE unless maxAge is 0 or less.
                    long loadedMillis = now - loader.timestamp;
                    if(maxAgeMillisecs <= 0 || (loadedMillis >= 0 && loadedMillis <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field and the preferences are updated together, so the in-process status and the polled
     * status agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // save this status in the shared prefs
        // so other activities that use this service can check to see if it is working
        saveStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    /**
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is the answer when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status field, so callers set the status before calling this; null file or
     * id is simply left off the intent.
     */
    private void broadcastError(String file, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(file != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, file);
        }
        if(id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * action and broadcast names start with this prefix
     */
    public static String getActionPrefix() {
        // Only the action and broadcast names start with this; the extra keys use a different
        // prefix.
        return "com.belnorex.bible.king.james.Audio178003.PlaylistManager.";
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus right after sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if(sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips to ERROR_SAVING; a successful save
     * returns early, so the last two lines run only on failure.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist, which also replaces any loader left from an earlier
            // load.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * These helpers read the persisted status, so any ContextWrapper can check them without the
     * service running; a status left mid-operation stays until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public Audio178003_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio178003_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save runs to the end; otherwise a pending or
        // running loader is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // Runs on the main thread while the worker may be busy, so the flags reach a running
            // request; super still queues the intent, and onHandleIntent then does nothing with
            // it.
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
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
                // LOADING is set before the name is checked, so an empty name also passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // load a playlist from disk based on filename
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT);
                if(file != null && !"".equals(file)) {
                    Playlist playlist = loadPlaylist(file, maxAge);
                    // Cancellation is read from the service flag, the loader and any expander left
                    // from an earlier expand.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers that call getCurrentPlaylist
                                // see the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, file);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status names the cause: NOT_FOUND, STALE, ERROR_LOADING, or
                            // LOADING when the loader ended cancelled.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if(playlist != null) {
                    // Captured here for the cancelled broadcast.
                    String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel is checked before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each expand builds a fresh expander from the current playlist's id
                            // and name; artwork, description, author and category are copied
                            // below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // start from the current playlist's values
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during expand ends as CANCELLED_EXPANDING, using the
                    // id captured earlier.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the shared playlist is replaced and the
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread after the broadcast, so the
                            // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist; if it is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
