package com.belnorex.bible.king.james;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belnorex.bible.king.james.Playlist.PlaylistExpander;
import com.belnorex.bible.king.james.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling load, expand and save actions in a background
 * thread.
 */
public class Audio178001_PlaylistManager extends IntentService
{
    /////////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////////

    private static final String PREFS_NAME   = "com.belnorex.bible.king.james.Audio178001.PlaylistManager";
    /**
     * The status is persisted as the enum constant's name. Renaming a PlaylistStatus constant
     * makes valueOf in readStatus throw on a value stored earlier.
     */
    private static final String PREF_STATUS  = "STATUS";

    // Actions
    private static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
    /**
     * These are built from getPrefix() in static initializers. That works only because getPrefix
     * returns a literal and needs no instance state.
     */
    private static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Broadcast receiver actions
    private static final String ACTION_PLAYLIST_LOADED     = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * These are sent only through LocalBroadcastManager, so receivers must be registered in the
     * same process.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED      = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR               = getPrefix() + "broadcast.ERROR";

    // Extra parameter keys
    // Load
    public static final String EXTRA_FILENAME              = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check. If the extra is missing, onHandleIntent uses
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS     = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Expand
    public static final String EXTRA_FILES_RES_ID          = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID         = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID    = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcast receiver
    public static final String EXTRA_STATUS                = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID           = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

    /** Local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /** The status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist loader. */
    private volatile PlaylistLoader loader;

    /** The playlist expander. */
    private volatile PlaylistExpander expander;

    /** The cancelled flag. */
    private volatile boolean cancelled;

    /**
     * IntentService needs a public no-argument constructor. The name passed to super names its
     * single worker thread, which handles intents one at a time, in arrival order.
     */
    public Audio178001_PlaylistManager()
    {
        super("Audio178001_PlaylistManager");
    }

    /**
     * Creates a load intent.
     *
     * @param context the context
     * @param filename the filename to load
     *
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio178001_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file
     *
     * @param filename the filename to load
     * @param maxAgeMillisecs maximum age of the file beyond which it is ignored
     *
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Load the playlist
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The current time is taken before the read, so age is measured from when the load
                // started. For example, with a maxAge of 86,400,000 and a file stamped 90,000,000
                // ms earlier, the result is STALE.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled, neither branch runs, so the status stays as the
                // caller set it. A failed loader sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, counts as stale unless
                    // the check is disabled.
                    if (maxAgeMillisecs <= 0 || !(age < 0 || age > maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the caller broadcasts it
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Gets the prefix of this service's actions
     *
     * @return the prefix
     */
    static public String getPrefix()
    {
        return "com.belnorex.bible.king.james.Audio178001.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // This field is static, so it outlives each service instance. Load, expand and save all
        // share it.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file
     *
     * @param playlist the playlist to save
     * @param filename the filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist
            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Presumably a problem occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here. broadcastError leaves out null extras.
        broadcastError(filename, null);
    }

    /**
     * Reads the status from preferences and returns it.
     *
     * @param context the context
     *
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Broadcasts that this playlist was saved to a file.
     *
     * @param filename the filename
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks whether the current playlist is being expanded.
     *
     * @param context the context
     *
     * @return true, if currently expanding
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is being loaded.
     *
     * @param context the context
     *
     * @return true, if currently loading
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is being saved.
     *
     * @param context the context
     *
     * @return true, if currently saving
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expand can finish with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves the status in preferences.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds broadcastError and onDestroy in this instance. The preference copy lets
        // other components read the status through the static checks.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Saves a status to preferences.
     *
     * @param keySuffix the preference key
     * @param status the status
     */
    @SuppressWarnings("SameParameterValue")
    private void saveStatus(String keySuffix, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(keySuffix, status.name());
                // commit() writes synchronously. readStatus can see the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename the filename
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status, so every caller sets the status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method depends on this being set, and onCreate always runs before
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any load or expand still in progress
        if (status != PlaylistStatus.SAVING) {
            // A loader that is saving is left alone, so the service stopping does not abandon a
            // write partway through.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Static methods
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Overrides
    /////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0. The one-day default applies only to intents
                // built some other way.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The cancel flags are volatile, so a cancel made by onStartCommand on the main
                // thread is seen here on the worker thread.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null)
                    {
                        // Broadcast that the playlist has been loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only by a load that succeeded and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast that the playlist was not loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static playlist is copied into a local once, so the expand works on one
                // snapshot.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                String newFilename = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Any id that is missing defaults to 0. getStringArray then throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int trackFilesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    newFilename           = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        // Get resources
                        Resources res = getResources();
                        if (res != null) {
                            // Expand the playlist
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files        = res.getStringArray(trackFilesResId);
                                String[] titles       = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes   = res.getStringArray(trackTypesResId);
                                // Copying these fields keeps the source playlist's metadata on the
                                // expanded playlist.
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check if the expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled - broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify AudioService of the expansion
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        // Broadcast that the playlist has been expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Save the playlist
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast and sets its own SAVING and
                        // then SAVED or ERROR_SAVING status.
                        savePlaylist(playlist, newFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save always writes the shared current playlist. The intent carries only the
                // filename.
                Playlist sourcePlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued. The cancel therefore
                // takes effect without waiting behind the intent now being handled.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The loader and expander are flagged before stopSelf(). That way onDestroy, and
                // any work still running, see them as cancelled.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
