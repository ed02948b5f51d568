/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result through local broadcasts. The current status is kept in a field and
 * mirrored to SharedPreferences, so the static status readers can see it even when no instance is
 * running. Load reads a file and stores the result as the static shared playlist. Expand builds a
 * new playlist from that shared playlist plus four string-array resources, then may save it. Save
 * writes the shared playlist, so expand and save need a prior load, expand or setSharedPlaylist.
 * Cancel is handled on the main thread in onStartCommand, not in the queue.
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

public class Audio177916_PlaylistManager extends IntentService {

    /**
     * Both the request actions and the broadcast actions start with this prefix, and receivers can
     * get it from getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.belnorex.bible.king.james.Audio177916.PlaylistManager.";

    /** Extras use a prefix of their own, without the "Audio177916" part. */
    private static final String EXTRA_PREFIX =
            "com.belnorex.bible.king.james.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * This preferences file holds only the status key: setStatus writes it and readStatus reads
     * it.
     */
    private static final String PREFS_NAME =
            "com.belnorex.bible.king.james.Audio177916.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static so it outlives any one service instance. The loaded and expanded broadcast helpers
     * and setSharedPlaylist replace it, and the EXPAND and SAVE actions read it.
     */
    private static Playlist sSharedPlaylist;
    
    /**
     * In-memory copy of the persisted status: onDestroy checks it, and the error and not-loaded
     * broadcasts put its name in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The playlist loader, if any, used by this instance. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** The playlist expander, if any, used by this instance. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Flag indicating whether the load/expand/save operation is cancelled. */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, and every broadcast helper uses it, so none of them can run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a load intent for the playlist manager.
     *
     * @param context the context.
     * @param filename the filename to load.
     * @return the intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio177916_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 86400000 ms (one day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private static final String NAME = "Audio177916_PlaylistManager";

    /**
     * IntentService needs a no-argument constructor, and the name passed up is used for its worker
     * thread.
     */
    public Audio177916_PlaylistManager() {
        super(NAME);
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the header read was
     * cancelled or failed. A failed read sets ERROR_LOADING; after a cancel the status is left as
     * the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the age is counted from the start of the load
                // rather than after the header read.
                long ts = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with ts 1,000,000 and a file timestamp of 900,000, age is 100,000,
                    // which is fresh under a one-day limit. A negative age means the file
                    // timestamp lies in the future, and that file is treated as stale too.
                    final long age = ts - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L &&
                            (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The body is read only after the age check passes, so a stale file returns
                    // null with STALE before its contents are read.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, but the shared playlist is only replaced later,
                    // when onHandleIntent calls broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, the status stays LOADING here, and onHandleIntent
                // then changes it to CANCELLED_LOADING.
                return playlist;
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf would throw if the stored text were not a
     * constant name, but writeStatusPref only ever stores status.name().
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistPrefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(playlistPrefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Seeds the playlist that a later EXPAND or SAVE request works on.
     */
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        sSharedPlaylist = sharedPlaylist;
    }
    
    /**
     * Checks whether the playlist manager is expanding.
     * @return true iff the status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio177916_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks whether the playlist manager is loading.
     * @return true iff the status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio177916_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks whether the playlist manager is saving.
     * @return true iff the status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio177916_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per instance, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the writer created in savePlaylist, so the loader is
        // left alone and only a reading loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // The loader is cancelled by setting its state directly, the same way
                    // onStartCommand does.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a null or empty name moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0 here, so the one-day default applies only to
                // intents built elsewhere without this extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancel can arrive through onStartCommand while the load runs, so all three
                    // markers are checked; any one of them gives CANCELLED_LOADING, even if a
                    // playlist was read. The cancelled flag is never cleared in this class, so
                    // later loads on the same instance also end here.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                                    (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result without a cancel means stale, missing or failed, and
                            // the status extra tells the receiver which.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = sSharedPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // A missing extra leaves id 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This catches a cancel that arrived before the build starts; the check after
                    // the build catches one that arrives during expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The expander is built from only the id and name, so the rest of
                                // the metadata is copied over from the base playlist.
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.category = basePlaylist.category;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.artwork = basePlaylist.artwork;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the expand wins over any result that was built.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastPlaylistExpanded replaces the shared playlist, so a later SAVE
                        // writes the expanded playlist, not the base one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, so the status goes from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and any saved
                            // broadcast follows the expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist, nothing can be expanded, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever shared playlist is current gets written; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = sSharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancelled flag is set in onStartCommand().
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
     * worker is busy. stopSelf ends the service, and onDestroy then cancels the helpers again. The
     * CANCEL intent is still passed to super and reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING. SAVING
     * is set again here because the expand path calls this method without going through the SAVE
     * action.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader with the writer is what lets onDestroy recognise a save in
            // progress and leave it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are updated together, and commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(final String prefKey,
                                 final PlaylistStatus status) {
        final SharedPreferences playlistPrefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            final SharedPreferences.Editor playlistPrefEditor = playlistPrefs.edit();
            if (playlistPrefEditor != null) {
                playlistPrefEditor.putString(prefKey, status.name());
                playlistPrefEditor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which failure or cancel happened, and the filename and id
     * extras are added only when they are given.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before sending, so receivers that call getSharedPlaylist
        // get the new playlist; only its id travels in the intent.
        sSharedPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Same hand-off as the expanded broadcast: receivers get only the id and filename, and
        // read the playlist itself through getSharedPlaylist.
        sSharedPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns null until a load, an expand or setSharedPlaylist has supplied a playlist.
     */
    static Playlist getSharedPlaylist() {
        return sSharedPlaylist;
    }

}
