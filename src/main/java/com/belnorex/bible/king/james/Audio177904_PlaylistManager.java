/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records its progress in the status field and
 * mirrors it into private shared preferences, so the static isLoading, isExpanding and isSaving
 * helpers can read it from any ContextWrapper. Results go out as local broadcasts carrying the
 * filename and playlist id. A loaded or expanded playlist is stored in the static currentPlaylist,
 * which later EXPAND and SAVE intents use. CANCEL is acted on in onStartCommand on the main
 * thread, so it reaches a running loader or expander without waiting in the queue.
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
 * An {@link android.app.IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread.
 */
public class Audio177904_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent on the main thread and read by the worker thread; once set it
     * stays true for this service instance, so later LOAD and EXPAND work in it reports
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which the framework runs before any intent is delivered, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives this service instance: replaced after each successful load or
     * expansion and read as the input to EXPAND and SAVE; null until one of those or
     * setCurrentPlaylist stores a value.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio177904_PlaylistManager() {
        super("Audio177904_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age is 0, which turns off the staleness check in
     * loadPlaylist, so the file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.LOAD", null, context, Audio177904_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Reports SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error broadcast; a
     * null playlist, or a null or empty filename, fails before anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onDestroy can see it; onDestroy leaves it alone while the status is
        // SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        boolean success = false;

        // Only an IOException counts as failure; success is set only after save returns.
        try {
            playlistLoader.save(this, filename);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf needs the stored string to be a
     * PlaylistStatus constant name, which writeStatus always stores.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio177904.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * True while a load or an expansion is in progress, judged from the persisted status only.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getPrefsName() {
        return "com.belnorex.bible.king.james.Audio177904.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the in-memory field first, then persists the name under STATUS so readStatus sees it
     * from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.belnorex.bible.king.james.Audio177904.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // to its next step.
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which step failed or was cancelled; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless the status is SAVING, so a save in
        // progress is left to finish; a pending or running expansion is cancelled regardless.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. A cancelled read
     * sets no status here; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        PlaylistStatus status;

        try {
            // now is taken before open, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long lastModifiedAgeMillis = now - playlistLoader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp two days old, the age
                // 172800000 exceeds it and the result is STALE; a timestamp later than now gives a
                // negative age, also STALE; maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis > 0 && (lastModifiedAgeMillis < 0 || lastModifiedAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // When the service is then destroyed, onDestroy repeats the cancellation for a
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so isLoading is true from the
                // start of every LOAD.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit.
                long maxAgeMillis = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                // even if a playlist was read; the check covers the service flag, the loader and
                // any expander left in the field.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadPlaylistCompleteIntent = new Intent();
                        loadPlaylistCompleteIntent.setAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadPlaylistCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for later EXPAND and SAVE intents.
                        currentPlaylist = playlist;
                        loadPlaylistCompleteIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                        loadPlaylistCompleteIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(loadPlaylistCompleteIntent);
                    }


                } else {
                    Intent loadPlaylistCompleteIntent = new Intent();
                    loadPlaylistCompleteIntent.setAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadPlaylistCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    loadPlaylistCompleteIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                    loadPlaylistCompleteIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(loadPlaylistCompleteIntent);
                }


            } else if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.EXPAND".equals(action)) {
                // With no current playlist this ends in ERROR_EXPANDING and an error broadcast
                // carrying neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio177904_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Kept apart because playlist may be set to null below, and the error
                    // broadcasts still name it.
                    String playlistId = playlist.id;

                    // Each of the four ids must name a string-array resource; a missing extra
                    // gives 0, and getStringArray throws Resources.NotFoundException for an id it
                    // cannot find, which nothing here catches.
                    int filesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes here and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the current id and name and copies description,
                            // artwork, author and category before expand and build produce the new
                            // playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancelled expansion discards any result, even a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        // EXPANDED is set and AudioService told before currentPlaylist is replaced
                        // and PLAYLIST_EXPANDED sent; a requested save then moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandCompleteIntent = new Intent();
                            expandCompleteIntent.setAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandCompleteIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(expandCompleteIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless a null current playlist
                // or a bad filename is rejected first with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio177904_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

}
