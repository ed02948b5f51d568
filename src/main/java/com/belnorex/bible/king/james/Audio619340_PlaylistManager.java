/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time: it loads a
 * Playlist from a file, expands the shared Playlist with track data from string-array resources,
 * and saves the shared Playlist to a file. Results go out as local broadcasts carrying the
 * filename, playlist id or status. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so that other components can query progress through the static helpers. The
 * static sharedPlaylist links the jobs: a successful load or expand stores its result there, and
 * expand and save read from it, so a load must come first. Cancel intents are handled on the main
 * thread in onStartCommand, which flags the running loader or expander through volatile fields.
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

public class Audio619340_PlaylistManager extends IntentService {
    private static final String NAMESPACE = "com.belnorex.bible.king.james.Audio619340.PlaylistManager.";
    private static final String ACTION_PREFIX_LOAD = NAMESPACE + "action.";
    public static final String ACTION_PREFIX_BROADCAST = NAMESPACE + "broadcast.";
    public static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX_LOAD + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX_LOAD + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX_LOAD + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX_LOAD + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String PREFS_NAMESPACE = "com.belnorex.bible.king.james.Audio619340.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    public static final long ONE_DAY_IN_MILLISECS = 86400000;

    /**
     * Holds the most recent loaded or expanded Playlist for the whole process. ACTION_EXPAND and
     * ACTION_SAVE read it, and it is set before the LOADED and EXPANDED broadcasts go out, so
     * receivers can fetch it with getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. The same status is also written to preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio619340_PlaylistManager() {
        super("Audio619340_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio619340_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
        // gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built Playlist only when the stored copy opened without failure or cancellation
     * and is within maxAgeMillis. Otherwise it returns null and leaves the reason in status
     * (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Load the Playlist from a file.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is captured before open so that the time spent reading the file does
                // not add to the computed age.
                long utcNow = System.currentTimeMillis();

                playlistStore.open(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long utcWhenLoaded = playlistStore.timestamp;
                    long age = utcNow - utcWhenLoaded;
                    // Example: stored timestamp 1000 and now 5000 give an age of 4000. A
                    // maxAgeMillis of 3600 marks it STALE, while 0 accepts it. A timestamp in the
                    // future gives a negative age, which is STALE whenever a positive limit is
                    // set.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                        // Build a Playlist from the data loaded by the playlistStore.
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Set the AudioService's reference to our Playlist now.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                // Just set a "NOT_FOUND" status and leave playlist null. Catching the exception avoids printing a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component can check progress without a reference to this
     * service. It gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        // NAMESPACE is the common prefix of both the action and the broadcast action strings.
        return NAMESPACE;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio619340_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. A missing argument or an IOException
     * both end in ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     * Only success returns early with a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String earlierFilename) {
        String filename = earlierFilename;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is persisted at once with a synchronous commit, so readStatus in
        // another component sees it as soon as this returns.
        writeStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio619340_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS takes the current status field, so callers set the failure status before
     * calling this. Filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio619340_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this in-process manager. It is created here because onCreate
        // runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If previous status is SAVING when destroyed then still save the file.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist older than one day counts as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio619340_PlaylistManager.ONE_DAY_IN_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // Load the Playlist from a file.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // If a cancel intent has been received, don't accept the loaded playlist but cancel things instead.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    // Otherwise broadcast the loaded or not loaded results.
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(Audio619340_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so receivers can read it right
                            // away.
                            Audio619340_PlaylistManager.sharedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio619340_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // An empty or absent filename is treated as a load error without touching the
                    // file store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Read the passed parameters
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                // Expansion always starts from the shared Playlist, so an expand without a prior
                // successful load ends in ERROR_EXPANDING.
                Playlist sourcePlaylist = sharedPlaylist;
                playlist = sourcePlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when the extra is absent. Each one must name a
                    // string-array resource for the lookups below.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the flag says. A null filename
                    // still follows the flag, and then savePlaylist reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // Covers a cancel that arrived before expansion began.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
                else {
                    Resources resources = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander gets the source playlist's id and name, and below its
                            // author, category, description and artwork, so the expanded playlist
                            // keeps the same identity.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;

                                // The four arrays are passed together to expand, and build
                                // produces a new Playlist that replaces the local reference.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }

                // Again, if a cancel has been requested, don't accept the expanded playlist but cancel things instead.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The AudioService is handed the expanded playlist before receivers hear of it
                    // through the broadcast.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio619340_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio619340_PlaylistManager.sharedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // On this path the status moves EXPANDED, then SAVING, then SAVED or
                    // ERROR_SAVING, and each step is visible through readStatus.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment, which may be null and then
                // gives ERROR_SAVING.
                savePlaylist(Audio619340_PlaylistManager.sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker. This
     * lets a cancel reach a job that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Then cancel any loading or expanding.
                if (playlistStore != null) {
                    // The loader is stopped by setting its state directly, while the expander has
                    // its own cancel method.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the platform to stop the service. onDestroy then cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, so cancel intents are queued too,
        // where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
