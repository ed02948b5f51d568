/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It reports
 * each outcome as a local broadcast and saves a PlaylistStatus in shared preferences, so other
 * components can read it through loadStatus and the is... helpers. A load reads a file through
 * Playlist.PlaylistLoader, keeps it only if its timestamp is recent enough, and stores it in the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources and may then save it, and a save writes currentPlaylist to a file. CANCEL
 * is acted on in onStartCommand on the main thread while the worker may be busy, which is why
 * loader, expander, status and cancelled are volatile.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178005_PlaylistManager extends IntentService {

    /**
     * Created on the worker by loadPlaylist or savePlaylist, and marked cancelled from the main
     * thread in onStartCommand and onDestroy.
     */
    volatile private Playlist.PlaylistLoader loader;
    /**
     * Replaced for each expand request; onStartCommand and onDestroy call cancel() on it from the
     * main thread.
     */
    volatile private Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance; it is replaced after a successful load or
     * expand and is the input to both expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last value passed to updateStatus; the error and not-loaded broadcasts
     * report it, and onDestroy reads it to spare a running save.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so every later load or expand
     * handled by the same instance is treated as cancelled.
     */
    volatile private boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Without its trailing dot, this also names the shared preferences file that holds STATUS,
     * both here and in saveStatus.
     */
    static private final String PACKAGE_PREFIX = "com.belnorex.bible.king.james.Audio178005.PlaylistManager.";

    /**
     * Reads the value written by saveStatus and gives UNKNOWN when nothing is stored yet;
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus loadStatus(final ContextWrapper cw) {
        // Get playlist status (STATUS sharedPreference)
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;
        sp = cw.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), 0);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() { return PACKAGE_PREFIX; }
    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio178005_PlaylistManager.currentPlaylist = currentPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These checks read the saved value, not the instance field, so any component with a context
     * can use them.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return loadStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a load started through this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio178005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio178005.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio178005.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio178005.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio178005.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.ERROR";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before
     * widening to long.
     */
    private static final long CACHE_MAX_AGE = 24 * 60 * 60 * 1000;

    public Audio178005_PlaylistManager() {
        super("Audio178005_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast in this class goes
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onHandleIntent may be busy on the worker, so CANCEL has to act here to reach a
            // running load or expand; super still queues the intent, and onHandleIntent ignores
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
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
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still pending or running is marked cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day; createLoadIntent always sends 0,
                // meaning no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_MAX_AGE);
                // An empty or missing name fails before any loader is created; broadcastError
                // leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals discards the result, even a playlist that
                // loadPlaylist already read and handed to AudioService.
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status left by loadPlaylist(): NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status becomes CANCELLED_LOADING before the error broadcast, which
                    // reports it.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist, so it needs an earlier load or
                // setCurrentPlaylist; otherwise it ends with ERROR_EXPANDING.
                final Playlist toExpand = Audio178005_PlaylistManager.currentPlaylist;
                String toExpandId = null;
                if (toExpand != null) {
                    toExpandId = toExpand.id;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource ID is 0 when its extra is absent; the four arrays go to expand in
                // this order.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs both the flag and a non-empty filename; a null filename
                // passes this check, but savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlist;
                // A CANCEL that arrived before this point stops the request before any resources
                // are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else if (toExpand != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The new expander takes description, author, category and artwork
                            // from the source playlist, then expand(...).build() produces a
                            // separate Playlist.
                            final Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.description = toExpand.description;
                            currentExpander.author = toExpand.author;
                            currentExpander.category = toExpand.category;
                            currentExpander.artwork = toExpand.artwork;
                            playlist = currentExpander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Cancellation is checked first, so a cancelled expand reports CANCELLED_EXPANDING
                // even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpandId);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist built by the expander.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, a SAVE request writes the expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpand) {
                        // The save runs inside the same worker call, so EXPANDED is soon replaced
                        // by SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, toExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist or no filename it ends
                // with ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio178005_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL is handled in onStartCommand().
            }
        }
    }


    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. It
     * sets the matching status except on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxCacheAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before open(), so time spent opening does not add to the
                // file's age.
                final long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A loader that is cancelled but has not failed leaves the status at LOADING;
                // onHandleIntent then sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing loaded; no playlist is returned.
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With the one-day limit, a file stamped two hours before startTime has age
                    // 7,200,000 and is read, while one stamped 25 hours before has age 90,000,000
                    // and is STALE. A timestamp after startTime gives a negative age, which is
                    // STALE unless maxCacheAge is 0 or less.
                    final long age = startTime - loader.timestamp;
                    if (maxCacheAge <= 0 || (age >= 0 && age <= maxCacheAge)) {
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and decides whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, and the SAVING status set just
            // before keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and its broadcast follow only when save() returns without throwing.
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field and the saved value equal;
     * broadcasts read the field, so this must run before broadcastError.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(final String prefName, final PlaylistStatus value) {
        // Persist the status so that clients can read the current state.
        SharedPreferences sp;
        sp = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), 0);
        if (sp != null) {
            SharedPreferences.Editor spe;
            spe = sp.edit();
            if (spe != null) {
                spe.putString(prefName, value.name());
                // commit() writes synchronously on the worker thread, so a loadStatus call made
                // after it returns sees the new value.
                spe.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is whatever was last set; filename and playlist ID are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(final String filename, final String expandingId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, expandingId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
