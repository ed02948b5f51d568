/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves playlists, all on its worker thread. Progress goes into a
 * status that is kept in a field and also persisted in SharedPreferences, so other components can
 * query it through readStatus and the is* helpers. Results are reported by local broadcasts. The
 * static currentPlaylist links the actions: a load sets it, an expand reads it and replaces it,
 * and a save writes it to a file. A cancel intent is caught in onStartCommand, which flags the
 * loader and expander and stops the service.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177993_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this prefix, and extra keys use EXTRA_PREFIX, so receivers
     * must match each one exactly.
     */
    private static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio177993.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.";

    private static final String NAME = "Audio177993_PlaylistManager";
    /**
     * This preferences file holds a single key, "STATUS", whose value is the name of a
     * PlaylistStatus constant.
     */
    private static final String PREFERENCES_NAME = "com.belnorex.bible.king.james.Audio177993.PlaylistManager";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent key for the staleness limit. A value of 0 turns the age check off, and a missing
     * extra falls back to one day in onHandleIntent.
     */
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME_NAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID_NAME = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID_NAME = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID_NAME = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_NAME = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID_NAME = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so it outlives any one service instance and any one intent. Each action reads or
     * replaces it, and other classes in the package reach it through the getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile for the same reason as status: onStartCommand and onDestroy cancel it on the main
     * thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request on the main thread and checked by the load and expand branches on
     * the worker thread.
     */
    private volatile boolean cancelled;

    public Audio177993_PlaylistManager() {
        super(NAME);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio177993_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME_NAME, filename);
        // With 0 the age test in loadPlaylist is skipped, so a file of any age is read.
        result.putExtra(MAX_AGE_MILLISECS, 0L);     // Load regardless of the file's age.
        return result;
    }

    /**
     * Opens the file, checks whether the loader was cancelled or failed, checks the file's age
     * against the limit, and only then reads the playlist. Each exit that doesn't return a
     * playlist sets a status (NOT_FOUND, STALE, or ERROR_LOADING), except a cancel. onHandleIntent
     * puts that status into its not-loaded broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus resultCode;
            try {
                // The time is taken before open, so the age is measured from the start of the
                // load.
                final long time = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancel returns null without setting a status, so the caller's LOADING stays
                // stored. A failure sets ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long lastModified = playlistLoader.timestamp;
                long age = time - lastModified;
                // With the one-day default, maxAge is 86,400,000. A file stamped 90,000,000 ms ago
                // gives age > maxAge, so the result is STALE. A timestamp in the future gives a
                // negative age, which is also STALE.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The read happens only after the freshness test passes. AudioService is then told
                // about the new playlist before onHandleIntent broadcasts it.
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfe) {
                resultCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultCode = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(resultCode);
        }
        return playlist;
    }

    /**
     * A null playlist or a missing filename is reported as ERROR_SAVING without touching any file.
     * Otherwise the status goes to SAVING, and then to SAVED with a saved broadcast, or to
     * ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader field means a later cancel request targets this save loader.
        // onDestroy, though, leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_NAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error broadcast carries the current status name, so every caller sets the status first.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_NAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_NAME, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory status and the persisted copy together, so readStatus from another
     * component agrees with this instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been written. Otherwise it converts the stored name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String stringStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stringStatus);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio177993_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers let callers outside the service check whether work is in progress without
     * binding to it, because they read only the persisted status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All result broadcasts go through LocalBroadcastManager, so only receivers registered in
        // this app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leave the loader alone while saving.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, which is the same way
            // onStartCommand does it.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. A cancel
     * intent is also queued here, but it matches no branch and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
            // When the extra is absent the limit is one day. Intents built by createLoadIntent
            // pass 0 instead.
            final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // After loading, any cancel signal wins over the result. Those signals are the
            // cancelled flag, a cancelled loader, or a cancelled expander. The outcome is
            // CANCELLED_LOADING and an error broadcast, even if a playlist was read.
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the shared current playlist before receivers
                    // hear about it, so a receiver that calls getCurrentPlaylist sees the new one.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_FILENAME_NAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID_NAME, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }

            } else {
                // The status name tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                resultIntent.putExtra(EXTRA_FILENAME_NAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The expansion works from a snapshot of the shared playlist. That playlist gives the
            // id and name for the new one, and its id is used in error broadcasts.
            final Playlist playlistToExpand = Audio177993_PlaylistManager.currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            int playlistFilesResId = 0;
            int playlistTitlesResId = 0;
            int playlistDescriptionsResId = 0;
            int playlistTrackTypesResId = 0;
            Playlist playlist = null;
            String playlistId = playlistToExpand.id;
            String filename = "";
            boolean saveAfterExpanding = false;
            // A cancel that arrived before expansion starts stops the work here, with no resources
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Each resource id defaults to 0 when its extra is missing. The ids are passed
                    // as given to getStringArray.
                    playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_NAME, playlistFilesResId);
                    playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_NAME, playlistTitlesResId);
                    playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_NAME,
                            playlistDescriptionsResId);
                    playlistTrackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID_NAME, playlistTrackTypesResId);
                    filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            saveAfterExpanding);
                    // An empty filename turns save-after-expanding off, so an expand with no
                    // target file never reaches savePlaylist.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }

                    this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                            playlistToExpand.name);
                    if (this.playlistExpander != null) {
                        String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                        String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                        String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
                        String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
                        // The new playlist keeps the owner and the repeat, expand and shuffle
                        // modes of the playlist it was expanded from.
                        this.playlistExpander.ownerClass = playlistToExpand.ownerClass;
                        this.playlistExpander.repeatMode = playlistToExpand.repeatMode;
                        this.playlistExpander.expandMode = playlistToExpand.expandMode;
                        this.playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                        playlist = this.playlistExpander.expand(
                                playlistFiles,
                                playlistTitles,
                                playlistDescriptions,
                                playlistTrackTypes).build();
                    }
                }
            }
            // A cancel during expansion discards the result and leaves currentPlaylist unchanged.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The order is: set EXPANDED, notify AudioService, replace currentPlaylist, broadcast
            // the new id, then optionally save. A save therefore moves the status on to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID_NAME, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is the current playlist at this moment. A null current playlist or a
            // missing filename ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_NAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
            // still busy with an earlier intent. stopSelf then asks the service to stop, and
            // onDestroy cancels again anything still pending or running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The intent is still passed on to the base class, which queues it for onHandleIntent as
        // with any other intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
