/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, handling one
 * queued intent at a time and reporting each outcome through local broadcasts. Every step is first
 * recorded by setStatus in private SharedPreferences, so readStatus and the
 * isLoading/isSaving/isExpanding queries can read progress from any component. The static
 * currentPlaylist links the actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so
 * EXPAND and SAVE need an earlier load or setCurrentPlaylist. CANCEL is caught in onStartCommand
 * on the main thread, which flags the active loader or expander. The worker then checks those
 * flags after its blocking step.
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

public class Audio177956_PlaylistManager extends IntentService {
    /**
     * A filename equal to this constant is rejected the same way as a null filename in the LOAD,
     * SAVE and save-after-expand paths.
     */
    private static final String NOT_SPECIFIED = "";
    /**
     * Static, so it outlives each service instance, which stops once its queue drains; it is
     * written from the worker thread in onHandleIntent and read by callers through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; sendErrorBroadcast and the PLAYLIST_NOT_LOADED
     * broadcast read it, so each status must be set before the matching broadcast goes out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio177956_PlaylistManager() {
        super("Audio177956_PlaylistManager");
    }

    /**
     * Without the max-age extra, onHandleIntent falls back to 86400000 ms (24 × 60 × 60 × 1000,
     * one day).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent =
                new Intent("com.belnorex.bible.king.james.Audio177956.PlaylistManager.action.LOAD", null /* no data */,
                        context, Audio177956_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 loads the playlist regardless of its age.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing or fails to load, or when the loader is
     * cancelled or reports an error. A cancel sets no status here, so it stays at the caller's
     * LOADING; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // The loader is stored in the field before open so that a CANCEL or onDestroy on the main
        // thread can mark it cancelled during a slow read.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the load began.
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long lastModified = this.loader.timestamp;
                    final long age = now - lastModified;
                    // Example: with maxAge 86400000 and a file modified 90000000 ms ago, age
                    // exceeds maxAge and the result is STALE with null returned. A timestamp in
                    // the future gives a negative age, which also counts as stale unless maxAge is
                    // 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and before it publishes currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the broadcast that usually
     * follows.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings =
                this.getSharedPreferences("com.belnorex.bible.king.james.Audio177956.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
     * name() in putStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus notSpecified = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper
                .getSharedPreferences("com.belnorex.bible.king.james.Audio177956.PlaylistManager", MODE_PRIVATE);
        return (settings == null || !settings.contains("STATUS")) ?
                notSpecified : PlaylistStatus
                .valueOf(settings.getString("STATUS", notSpecified.name()));
    }

    /**
     * The playlist is wrapped in a new loader that replaces the loader field. Because onDestroy
     * skips marking the loader while the status is SAVING, it leaves a running save alone, but a
     * CANCEL intent still flags it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || NOT_SPECIFIED.equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendPlaylistSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Action and broadcast names start with this prefix; the extra keys do not, as they lack the
     * class part.
     */
    public static String getPrefix() {
        return "com.belnorex.bible.king.james.Audio177956.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio177956_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio177956_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These queries read the persisted status, not the instance field, so they work from any
     * context without a running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so none can be sent before onCreate has run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is still running or pending is marked, so a worker still inside open
        // or read sees the cancellation.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and changes no status.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177956.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first so that isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                final long maxAge = intent
                        .getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename == null || NOT_SPECIFIED.equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // There are three cancel signals: the service flag from onStartCommand, the
                    // loader's own state, and an expander left in the field by an earlier EXPAND
                    // in this instance. Any one of them gives CANCELLED_LOADING, even when a
                    // playlist was read. AudioService has already been told by loadPlaylist, but
                    // currentPlaylist is not replaced.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.belnorex.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The static is replaced before sendBroadcast, so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                Audio177956_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.belnorex.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177956.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps this run on the playlist that was current when EXPAND
                // began, even if the static changes meanwhile.
                final Playlist currentPlaylist = Audio177956_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so callers must
                    // supply all four array ids for getStringArray to succeed.
                    final int filesResId = intent
                            .getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent
                            .getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent
                            .getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent
                            .getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                    // A null filename passes the first test because equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !NOT_SPECIFIED.equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resource work, so a CANCEL that arrived earlier skips
                    // expansion completely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand so that
                            // onStartCommand or onDestroy can cancel it while it runs.
                            this.expander =
                                    new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                // Copies the current playlist's metadata onto the expander so the
                                // built playlist keeps it.
                                this.expander.description = currentPlaylist.description;
                                this.expander.artwork = currentPlaylist.artwork;
                                this.expander.author = currentPlaylist.author;
                                this.expander.category = currentPlaylist.category;
                                Playlist.PlaylistExpander expander =
                                        this.expander.expand(files, titles, descriptions, types);
                                expandedPlaylist = expander.build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled run that still built
                    // a playlist is reported as CANCELLED_EXPANDING and not published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.belnorex.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            Audio177956_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker pass after the EXPANDED broadcast,
                        // moving the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, currentPlaylistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set; the error broadcast then
                    // carries neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
            } else if ("com.belnorex.bible.king.james.Audio177956.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist overwrites SAVING with
                // ERROR_SAVING if the playlist or filename is missing.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Audio177956_PlaylistManager.currentPlaylist, filename);
            } else if ("com.belnorex.bible.king.james.Audio177956.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null
                && "com.belnorex.bible.king.james.Audio177956.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra takes the current status field, so each caller runs setStatus first.
     * Filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio177956.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
