/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from string-array resources on top of the current one, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. Outcomes go out as local broadcasts. A loaded or expanded playlist is kept in the
 * static currentPlaylist that EXPAND and SAVE read, so one of those must have run (or
 * setCurrentPlaylist been called) first. CANCEL is acted on in onStartCommand on the main thread
 * rather than in the worker queue.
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

public class Audio177929_PlaylistManager extends IntentService {

    /**
     * Every action string shares the prefix that getActionPrefix extracts from ACTION_LOAD; the
     * extras below use a shorter prefix without "Audio177929.", so that helper does not match
     * them.
     */
    private static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Local broadcast actions; each one carries the extras filled in by the broadcast* methods at
     * the end of the class.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key under which setStatus persists the status name and readStatus reads
     * it back.
     */
    private static final String PLAYLIST_STATUS_PREFS_NAME = "com.belnorex.bible.king.james.Audio177929.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFS_KEY = "STATUS";

    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Both are replaced on the worker thread and cancelled from onStartCommand or onDestroy on the
     * main thread, so they are volatile; one loader field serves loading and saving alike.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once by a CANCEL intent and never cleared, so it blocks every later LOAD and EXPAND
     * handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it.
     */
    private static Playlist currentPlaylist;

    public Audio177929_PlaylistManager() {
        super("Audio177929_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio177929_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio177929_PlaylistManager.currentPlaylist;
    }

    /**
     * Keeps everything before "action.", trailing dot included:
     * "com.belnorex.bible.king.james.Audio177929.PlaylistManager.".
     */
    public static String getActionPrefix() {
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action."));
    }

    /**
     * Only builds the intent; the caller must start the service with it. Because loadPlaylist
     * checks staleness only when maxAge is above 0, passing 0 makes the file be read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio177929_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Specify 0 for maximum age of loaded playlist in order to always reload.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or flagged with an
     * error. A cancel sets no status here, so the caller still sees LOADING; an error flag
     * without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Local variable that shadows the static field; the static one is set later by
        // broadcastPlaylistLoaded.
        Playlist currentPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before open, so the age is measured from the start of the load
                // rather than after reading the header.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.timestamp;

                    // Example: now 1,000,000,000 and timestamp 913,600,000 give an age of
                    // 86,400,000, which is not above a 24 h maxAge, so the file is read; a
                    // negative age (timestamp in the future) always counts as stale.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // The status becomes FRESH and AudioService is told before onHandleIntent
                        // sends the loaded broadcast.
                        currentPlaylist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(currentPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise saves
     * through a loader that wraps the playlist and reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // SAVING is set before the loader is replaced, so onDestroy, which skips loaders while
        // SAVING, leaves this save's loader state untouched.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is persisted at once, so status readers in other components follow the service
     * step by step.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(PLAYLIST_STATUS_PREFS_KEY, status);
    }

    private void writeStatus(final String key, final PlaylistStatus value)
    {
        int mode = MODE_PRIVATE;

        SharedPreferences sharedPref = this.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, mode);
        if (sharedPref == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously; this runs on the worker thread, so blocking here does
            // not stall the UI.
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        int mode = MODE_PRIVATE;

        SharedPreferences sharedPref =
            context.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, mode);

        if ((sharedPref != null) &&
            (sharedPref.contains(PLAYLIST_STATUS_PREFS_KEY))) {
            String name = sharedPref.getString(PLAYLIST_STATUS_PREFS_KEY, status.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * EXPANDING counts as loading as well, so callers wait on either step.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus status =
            readStatus(context);

        return ((status == PlaylistStatus.EXPANDING) ||
                (status == PlaylistStatus.LOADING));
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        PlaylistStatus status =
            readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status =
            readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
       super.onCreate();

       broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loaders are marked cancelled only while running or pending and not during a save; the
        // loader is cancelled by setting its state, whereas the expander is cancelled through its
        // cancel method.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
            ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService delivers intents here one at a time, in arrival order, on a single worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing name still shows
                // LOADING briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Force reload after 24 hrs.
                final long defaultMaxAge = 86400000L;

                // Used when the intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist currentPlaylist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after loading, so a load interrupted by CANCEL reports
                // CANCELLED_LOADING instead of the status loadPlaylist left, which may still be
                // LOADING.
                if ((cancelled) ||
                    ((loader != null) && (loader.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and that
                // status travels in the not-loaded broadcast.
                if (currentPlaylist != null) {
                    broadcastPlaylistLoaded(filename, currentPlaylist);

                } else {
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Audio177929_PlaylistManager.getCurrentPlaylist();

                // EXPAND works only on top of an existing current playlist; without one it ends
                // with ERROR_EXPANDING and no ids in the error broadcast.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured up front so the cancel and error broadcasts below can name
                // the playlist.
                final String currentPlaylistId = currentPlaylist.id;

                final String[] files;
                final String[] titles;
                final String[] descriptions;
                final String[] trackTypes;

                Playlist newPlaylist = null;

                // Missing extras default to resource id 0, for which getStringArray throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here; a null filename still follows the
                // extra, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    (("".equals(filename)) ?
                        false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                } else if (currentPlaylist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            // Carry over the details of the playlist
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;

                            // The new playlist keeps the current playlist's id and name and the
                            // four details copied above, with tracks taken from the resource
                            // arrays.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expansion may have been cancelled meanwhile
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // Order matters: EXPANDED is stored, AudioService gets the playlist, the broadcast
                // makes it current, and only then is it saved if requested.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given newPlaylist. broadcastPlaylistExpanded then stores
                    // newPlaylist as the current one.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    broadcastPlaylistExpanded(newPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist cp = Audio177929_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(cp, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // No implementation
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
        // expander that the worker is busy with.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // running or pending.
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, CANCEL included, where that
        // action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Besides broadcasting, this makes the loaded playlist current, which later EXPAND and SAVE
     * intents depend on.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        if (playlist != null) {
            Intent act = new Intent();
            act.setAction(BROADCAST_PLAYLIST_LOADED);
            act.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            act.putExtra(EXTRA_FILENAME, filename);
            act.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(act);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        Intent act = new Intent();
        act.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        act.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell why nothing was loaded, e.g. STALE versus NOT_FOUND.
        act.putExtra(EXTRA_STATUS, status.name());
        act.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(act);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null) {
            Intent act = new Intent();
            act.setAction(BROADCAST_PLAYLIST_EXPANDED);
            act.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            act.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(act);
        }
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent act = new Intent();
        act.setAction(BROADCAST_PLAYLIST_SAVED);
        act.addCategory(Intent.CATEGORY_DEFAULT);
        act.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(act);
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * given, so receivers must allow for either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent act = new Intent();
        act.setAction(BROADCAST_ERROR);
        act.addCategory(Intent.CATEGORY_DEFAULT);
        act.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            act.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            act.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(act);
    }
}
