/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by the intent's action. Each step records a PlaylistStatus in the volatile
 * field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers, and reports its outcome with a local broadcast. Loaded or expanded playlists
 * go into the static currentPlaylist, which EXPAND and SAVE work on, so it must be set by a load
 * or by setCurrentPlaylist before either can succeed. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, by flagging the loader and expander the worker is using.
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

public class Audio177981_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save; onStartCommand and onDestroy read it on the main thread
     * while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status given to setStatus; broadcastError and broadcastPlaylistNotLoaded copy its name
     * into their intents, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL in onStartCommand and not cleared within this instance; the worker checks it
     * before expanding and after loading.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance and can be read by other classes
     * through getCurrentPlaylist; it is written only by the two broadcast helpers and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio177981_PlaylistManager() {
        super("Audio177981_PlaylistManager");
    }

    /**
     * Matches the start of the action names; the extra keys use a different prefix without
     * Audio177981.
     */
    public static String getKeyPrefix() {
        return "com.belnorex.bible.king.james.Audio177981.PlaylistManager.";
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is read
     * whatever its timestamp; without this extra the service would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.LOAD", null, context, Audio177981_PlaylistManager.class);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);    // always load

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can check progress
     * without binding to the service; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio177981.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(contextWrapper);

        expanding = (status == PlaylistStatus.EXPANDING);

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = readStatus(contextWrapper);

        loadingOrExpanding =
                ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

        return loadingOrExpanding;
    }

    /**
     * EXPANDING counts here because an expand ends with a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = readStatus(contextWrapper);

        savingOrExpanding =
                ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because the service's context is only usable once onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is writing the file, so it is not marked cancelled; a pending
        // or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending() || loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, one day, when the extra is absent; createLoadIntent
                // always sends 0.
                long maxAgeMillis = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // An empty or missing filename fails before any file access; a null filename is
                // simply left out of the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A CANCEL that arrives while loadPlaylist runs discards the result even if a
                    // playlist was read, so currentPlaylist stays unchanged, although
                    // AudioService.onPlaylistLoaded has already been called.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null playlist here means not found, stale or failed; the not-loaded
                    // broadcast carries the status that tells these cases apart.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by the last load or expand.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistKey = playlist.id;

                    // Each resource id falls back to 0 when its extra is missing, so callers must
                    // send all four string-array ids.
                    int filesResId =
                            intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId =
                            intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId =
                            intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId =
                            intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =
                            intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");

                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // A new expander for each request, given the playlist's id, name and
                            // descriptive fields so the built playlist keeps them; it is kept in
                            // the field so onStartCommand can cancel it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);

                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;

                                playlist =
                                        expander
                                                .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                                .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked after expand returns, so a CANCEL during expansion overrides a
                    // playlist that was already built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistKey);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the broadcast helper then replaces
                        // currentPlaylist with the expanded playlist before any save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistKey);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier intent; super still queues the CANCEL,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests that the service stop; onDestroy then cancels any expander that is
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file to get the loader's timestamp and reads the playlist only when it is fresh
     * enough, so a stale file is never read in full. Returns null on cancel, failure, staleness or
     * a missing file; every case except cancel leaves its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            final long now = System.currentTimeMillis();

            loader.open(this, filename);

            // A failed load sets ERROR_LOADING, which goes out with the not-loaded broadcast.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            final long playlistAge = now - loader.timestamp;

            // Example: maxAge 86,400,000, now 200,000,000 and timestamp 100,000,000 give an age of
            // 100,000,000, which is over the limit, so STALE. A timestamp later than now gives a
            // negative age and is STALE too. With maxAge 0 neither test applies.
            if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            } else {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its handler has to come first
            // to give a missing file its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Every path that does not reach SAVED ends in ERROR_SAVING with an error broadcast naming the
     * file, including a null playlist, an empty filename or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist being saved; because status is SAVING,
            // onDestroy does not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Either identifier may be null, and then its extra is left out; receivers read the STATUS
     * extra to learn which step failed.
     */
    private void broadcastError(String filename, String playlistKey) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistKey != null) {
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistKey);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.belnorex.bible.king.james.Audio177981.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }
}
