/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A static current playlist
 * links the actions: a successful load or expand replaces it, expand reads it as its source, and
 * save writes it out, so expand and save need a prior load, expand or setCurrentPlaylist. Every
 * status change goes into a volatile field and is committed to shared preferences, so other
 * components can poll isLoading, isExpanding and isSaving without binding. A cancel intent is
 * caught in onStartCommand on the main thread, where it flags the loader, expander and cancelled
 * field that the worker checks afterwards.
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

public class Audio178012_PlaylistManager extends IntentService {

    /**
     * onHandleIntent picks its branch from these actions, but ACTION_CANCEL does its work in
     * onStartCommand, because a queued intent would only run after the current one finishes.
     */
    static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.action.CANCEL";

    /**
     * These go out through the local broadcaster; NOT_LOADED and ERROR carry EXTRA_STATUS with the
     * name of the status that explains the outcome.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * readStatus and saveStatus both use this preferences file and KEY_STATUS, so renaming either
     * one breaks the static status queries used by other components.
     */
    static final String PREFS_NAME = "com.belnorex.bible.king.james.Audio178012.PlaylistManager";
    static final String KEY_PREFIX = "com.belnorex.bible.king.james.Audio178012.PlaylistManager.";
    static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; the static accessors also read and write it from outside the worker thread.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last committed to preferences; broadcastError and the NOT_LOADED broadcast
     * read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Only ever set to true, by a cancel intent in onStartCommand; the LOAD and EXPAND branches
     * check it.
     */
    private volatile boolean cancelled;

    public Audio178012_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio178012_PlaylistManager");
    }

    /**
     * convenience method to start loading a file using the intent service
     *
     * @param context context invoking the method
     * @param fileName the name of the file to load
     * @return completed intent ready for starting via {@link Context#startService(Intent)}
     */
    static Intent newLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio178012_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero age makes loadPlaylist skip the age test, unlike an intent without this extra,
        // which gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // ignore age
        return intent;
    }

    /**
     * Returns null if the file is missing, unreadable, too old, cancelled or failed. Status
     * becomes NOT_FOUND, ERROR_LOADING or STALE; on cancel it stays as the caller left it.
     */
    private Playlist loadPlaylist(String fileName, final long maxAge) {
        Playlist playlist = null;
        try {
            // Kept in the field so a cancel arriving on the main thread can mark this loader while
            // open or read is blocking.
            storage = new Playlist.PlaylistLoader();
            if (storage != null) {
                // Taken before open, so the age is measured from when the load started.
                long time = System.currentTimeMillis();
                storage.open(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = time - storage.timestamp;
                    // With maxAge 86400000 and a file stamped two hours earlier, age is 7200000
                    // and the playlist is read; a timestamp later than now gives a negative age
                    // and STALE; a maxAge of 0 or less reads the file whatever its age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here even if onHandleIntent later detects
                        // a cancel and drops it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text is an enum name written by
     * saveStatus, and valueOf throws if it matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                String s = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Lets callers seed the source for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio178012_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the given file and broadcasts the result.
     *
     * @param playlist the playlist to save
     * @param fileName the name of the file to write
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        try {
            // A null playlist, a null or empty name, or an IOException all fall through to
            // ERROR_SAVING and an error broadcast carrying the name.
            if (playlist != null && fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // The saver replaces the loader in storage; onDestroy leaves it alone while status
                // is SAVING, so stopping the service does not flag a write in progress.
                storage = new Playlist.PlaylistLoader(playlist);

                if (storage == null) {
                    return;
                }
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory copy and the preferences in one step, so polling components and
     * broadcasts see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows goes out.
                spe.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistID) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whichever status was set just before, such as ERROR_SAVING or CANCELLED_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(i);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report busy for the
     * whole expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so none of the broadcast helpers can work
        // before onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is still pending or running gets flagged, and an expander is
        // cancelled under the same condition.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                // Set before the file name is checked, so isLoading is true from the moment the
                // intent is handled.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over any result: a playlist read before the cancel is
                    // dropped, and currentPlaylist keeps its old value.
                    if (this.cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after a successful load that was not
                            // cancelled.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean savePlaylist = false;
                // Snapshot so the whole expand uses one source even if setCurrentPlaylist runs
                // meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                String id = null;
                if (sourcePlaylist != null) {
                    id = sourcePlaylist.id;
                    // Each missing resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the name is not empty; a null name still
                    // passes here and ends in ERROR_SAVING inside savePlaylist.
                    savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                        // Stored in the field so onStartCommand or onDestroy can cancel it during
                        // the expand.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander takes its id, name and these details from the source,
                            // while expand receives the four resource arrays.
                            expander.artwork = sourcePlaylist.artwork;
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // Runs in the same worker call, so status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING, and the EXPANDED broadcast goes out
                        // before the save result.
                        if (savePlaylist) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // this doesn't do anything
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so it can stop a
        // load or expand that is already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which ends in onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
