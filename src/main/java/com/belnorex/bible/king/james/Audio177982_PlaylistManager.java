/*
 * Runs playlist work on the IntentService worker thread, one request at a time: a load request
 * reads a playlist file and checks its age, an expand request builds the full track list from
 * string-array resources, and a save request writes the current playlist to a file. Each step
 * records a status twice, in a volatile field and in a private SharedPreferences entry, so other
 * components can poll it through the static readStatus helpers. Results go out as local broadcasts
 * that carry the filename, the playlist id or the status as extras. The loaded or expanded
 * playlist is held in a static field, which later expand and save requests read, so those requests
 * depend on an earlier successful load or on setCurrentPlaylist. Cancel intents take effect in
 * onStartCommand on the main thread, even while the worker is busy.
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

public class Audio177982_PlaylistManager extends IntentService {

    /**
     * Serves as the SharedPreferences file name and as the prefix of every action and broadcast
     * name; the extras use the shorter EXTRA_PREFIX instead.
     */
    private static final String PREF_PREFIX = "com.belnorex.bible.king.james.Audio177982.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager";

    protected static final String ACTION_LOAD = PREF_PREFIX + ".action.LOAD";
    protected static final String ACTION_EXPAND = PREF_PREFIX + ".action.EXPAND";
    protected static final String ACTION_SAVE = PREF_PREFIX + ".action.SAVE";
    protected static final String ACTION_CANCEL = PREF_PREFIX + ".action.CANCEL";

    protected static final String BROADCAST_PLAYLIST_LOADED = PREF_PREFIX + ".broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = PREF_PREFIX + "" +
            ".broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = PREF_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = PREF_PREFIX + ".broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = PREF_PREFIX + ".broadcast.ERROR";

    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra" +
            ".SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Equals 86,400,000 ms, which still fits in an int. It is the default maximum age when a load
     * intent carries no max-age extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    // Only a single playlist is handled at a time, so keep a static reference to it here
    private static Playlist currentPlaylist;

    public Audio177982_PlaylistManager() {
        super("Audio177982_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its age. Without this extra, the one-day default would apply.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio177982_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null if the loader was cancelled or failed, or if the file is stale, missing or
     * unreadable. Each case except cancel sets its own status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load gets a new loader, kept in the field so that onStartCommand or onDestroy can
        // mark it cancelled while open or read runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The current time is taken before the file is opened, so the age is measured
                // against the moment the load began.
                long currentMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled loader leaves the status at LOADING and returns null. onHandleIntent
                // then sees isCancelled and reports CANCELLED_LOADING.
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
                    // if the loader was cancelled or stopped, then abort
                    if(playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
                    // ago, the age is over the limit, so the result is STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    long ageMillis = currentMillis - playlistLoader.timestamp;
                    if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist body is read only after the age check passes, and
                        // AudioService is told about it before the caller broadcasts anything.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException err) {
                // playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
     * storeStatus via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_PREFIX,
                Context.MODE_PRIVATE);
        if(pref != null) {
            final String key = "STATUS";
            if(pref.contains(key)) {
                status = PlaylistStatus.valueOf(pref.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Adds a trailing dot, so callers can append key names directly.
     */
    public static String getPreferencePrefix() {
        return PREF_PREFIX + ".";
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends exactly as a failed
     * write does: status ERROR_SAVING and an error broadcast. The loader field is replaced by one
     * that wraps the playlist, and onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }
        if(saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field value is what broadcastError and the not-loaded broadcast report, so setStatus
     * must run before either of them.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously. That is acceptable here because the callers run on the worker
     * thread, and a readStatus call that follows sees the new value.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if(pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Either id extra is added only when it is non-null. Expand errors pass only the playlist id,
     * and load and save errors pass only the filename.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they answer even when no instance of
     * the service is running. A status written by an instance that ended mid-task stays as it was.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loading is cancelled when the service is destroyed, but saving is not, so that a write
        // in progress is not cut short. The loader is cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistLoader != null
                && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses the one-day default only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

                if ( filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The flag, set by a cancel intent, and the loader's own state are both
                    // checked, because a cancel can arrive after open has returned.
                    if(cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() ||
                            this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // send broadcast that playlist loaded
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful load. A
                                // stale, missing or unreadable file leaves the previous one in
                                // place.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // send broadcast that playlist not loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing loaded. It is STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename fails without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared playlist. When there is none, it fails
                // with ERROR_EXPANDING and a null playlist id.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                    // All four ids must name string arrays. A missing extra gives 0, which is not
                    // a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes the emptiness test, because "".equals(null) is
                    // false. With the flag set, savePlaylist then receives null and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        // if we were cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            // expand the playlist
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before it runs, so
                                // onStartCommand can cancel it during expand.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] tracks = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] types = res.getStringArray(typesResId);
                                    // Artwork, author, description and category are copied from
                                    // the source playlist, so the expanded playlist keeps its
                                    // metadata alongside the new tracks.
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    expandedPlaylist = playlistExpander.expand(files, tracks, descriptions, types)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel during expand is reported as a cancellation even if expand still
                    // produced a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // if the expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told first. The shared playlist is then replaced and
                            // the broadcast sent, so receivers see the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // send broadcast that playlist expanded
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Save playlist to disk
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING here and again in savePlaylist when the inputs are
                // valid, so pollers see SAVING from the start of the request.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches a task
        // the worker is already running. The cancel intent is still passed to super and arrives at
        // onHandleIntent, where it does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service also triggers onDestroy, which repeats the cancellation of any
            // loader or expander that is still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
