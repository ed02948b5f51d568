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
 * Loads, expands and saves the playlist on a background thread.
 * Callers can query the current status through the static helper methods,
 * and results are reported with local broadcasts.
 */
public class Audio177937_PlaylistManager extends IntentService {
    
    /**
     * Prefix shared by the action and broadcast names; the EXTRA_ names below do not use it.
     */
    public static final String KEYPREFIX = "com.belnorex.bible.king.james.Audio177937.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_LOADED =
        KEYPREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        KEYPREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        KEYPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        KEYPREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
        KEYPREFIX + "broadcast.ERROR";
    /**
     * Any max age of 0 or less makes loadPlaylist accept a playlist of any age.
     */
    public static final long PLAYLIST_IGNORE_MAX_AGE = 0L;
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = 
        KEYPREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME =
        "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_CANCEL =
        KEYPREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
        KEYPREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID =
        "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE =
        KEYPREFIX + "action.SAVE";
    /**
     * Static, so it outlives a single service instance. broadcastLoaded, broadcastExpanded and
     * setLoadedPlaylist replace it, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Make an {@link Intent} to load the specified playlist.
     * 
     * @param context
     * @param filename
     * @return the requested Intent
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context,
            Audio177937_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent would default to a one-day limit, so loads started
        // here always ignore age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_IGNORE_MAX_AGE);
        return result;
    }
    
    /**
     * Load the playlist from the specified filename, returning it.
     * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     * 
     * @param filename
     * @param maxAgeMillisecs maximum age of the playlist, in milliseconds.
     *     If 0, it ignores the max age.
     * @return the requested playlist, which may be null if an error occurs or
     *     the playlist is older than the requested number of milliseconds
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in a field so onStartCommand and onDestroy can cancel the load from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the timestamp before loading
                final long now = System.currentTimeMillis();
                // Load the playlist file
                loader.open(this, filename);
                // On cancel no status is set here, so the caller's LOADING stays until it checks
                // again. A failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or failed
                    result = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check the age of the playlist
                    final long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the age limit is off.
                    if (maxAgeMillisecs <= 0
                            || (age >= 0 && age <= maxAgeMillisecs)) {
                        // The playlist was loaded successfully
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // The playlist was stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Return the status of the PlaylistManager.
     * 
     * @param context
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(
            "com.belnorex.bible.king.james.Audio177937.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            // The stored text must be a current PlaylistStatus name, because valueOf throws on
            // anything else, so renaming a constant breaks stored values.
            result = PlaylistStatus.valueOf(sp.getString(
                STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * @return the keyPrefix
     */
    public static String getKeyPrefix() {
        return KEYPREFIX;
    }

    /**
     * @param loadedPlaylist the loadedPlaylist to set
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio177937_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Save the given playlist with the given filename.
     * 
     * @param plist
     * @param filename
     */
    private void savePlaylist(final Playlist plist, final String filename) {
        boolean success = false;
        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING.
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(plist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers both rejected input and an IOException from save.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Set the current status and then put it in SharedPreferences.
     * 
     * @param value
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        // Also stored so other components can read the status through readStatus without a
        // reference to this service.
        putStatus(STATUS_KEY, value);
    }
    
    /**
     * Broadcast that a playlist was saved successfully.
     * 
     * @param filename
     */
    private void broadcastSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Write the given value to the SharedPreferences file.
     * 
     * @param key
     * @param p
     */
    private void putStatus(final String key, final PlaylistStatus p) {
        final SharedPreferences sp = getSharedPreferences(
            "com.belnorex.bible.king.james.Audio177937.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, p.name());
                // commit() writes synchronously, which is acceptable because this runs on the
                // worker thread.
                spe.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which operation failed.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * @return the currently loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Return true if the playlist is currently expanding.
     * 
     * @param context
     * @return
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the playlist is currently loading.
     * 
     * @param context
     * @return
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        // EXPANDING counts as loading, and also as saving in isSaving.
        return ps == PlaylistStatus.LOADING
            || ps == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Return true if the playlist is currently saving.
     * 
     * @param context
     * @return
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING
            || ps == PlaylistStatus.EXPANDING;
    }
    
    public Audio177937_PlaylistManager() {
        super("Audio177937_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so the file write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService runs queued intents one at a time on a single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from the specified filename and set
                // appropriate status and variables
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 24 hours: 60 * 60 * 24 * 1000 = 86,400,000 ms.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        60 * 60 * 24 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist newData =
                        loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load, so a cancel during loading discards even a
                    // successful result.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Scrap this data and return
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newData != null) {
                        broadcastLoaded(newData, filename);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newData = null;
                // Expansion starts from the playlist already in memory; with none, it falls
                // through to ERROR_EXPANDING.
                Playlist previousData = loadedPlaylist;
                String filename = null;
                String playlistId = null;
                if (previousData != null) {
                    // Extract all the other parameters from the Intent
                    playlistId = previousData.id;
                    // Each resource-id extra must be supplied; a missing one reads as 0.
                    final int filesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    if (cancelled) {
                        // Scrap this data and return
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousData.id);
                        return;
                    } else if (previousData != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    previousData.id,
                                    previousData.name);
                            if (expander != null) {
                                final String[] files =
                                    res.getStringArray(filesId);
                                final String[] titles =
                                    res.getStringArray(titlesId);
                                final String[] descriptions =
                                    res.getStringArray(descriptionsId);
                                final String[] trackTypes =
                                    res.getStringArray(trackTypesId);
                                expander.description = previousData.description;
                                expander.author = previousData.author;
                                expander.category = previousData.category;
                                expander.artwork = previousData.artwork;
                                newData = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while the expander is building discards its result.
                    if (expander != null && expander.isCancelled()) {
                        // Scrap this data and return
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newData != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newData);
                        // This also replaces loadedPlaylist with the expanded data.
                        broadcastExpanded(newData);
                        // Save the file if requested
                        if (saveAfterExpanding) {
                            // Saving runs only after the expanded broadcast, so receivers hear of
                            // the expansion before any save result.
                            savePlaylist(newData, filename);
                        }
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist is at this moment; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Broadcast that a playlist was expanded successfully.
     * 
     * @param data
     */
    private void broadcastExpanded(Playlist data) {
        Intent localIntent = new Intent();
        localIntent.setAction(
            Audio177937_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before the broadcast so receivers calling getLoadedPlaylist get the new data.
        loadedPlaylist = data;
        if (data != null) {
            localIntent.putExtra(Audio177937_PlaylistManager.EXTRA_PLAYLIST_ID,
                data.id);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast that a playlist was not loaded successfully.
     * 
     * @param filename
     */
    private void broadcastNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast that a playlist was loaded successfully.
     * 
     * @param data
     * @param filename
     */
    private void broadcastLoaded(Playlist data, String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = data;
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // data is never null here; onHandleIntent calls this only with a loaded playlist.
        localIntent.putExtra(EXTRA_PLAYLIST_ID, data.id);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent would only see it
            // after the current job finished.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in the service clears this flag, so it stays set until this instance is
                // destroyed.
                cancelled = true;
                if (loader != null) {
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still running.
                stopSelf();
            }
        }
        // The cancel intent still reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
