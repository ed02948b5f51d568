package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.belnorex.bible.king.james.Playlist.PlaylistExpander;
import com.belnorex.bible.king.james.Playlist.PlaylistLoader;
import com.belnorex.bible.king.james.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.belnorex.bible.king.james.PlaylistStatus.*;

/**
 * Loads, expands and saves playlists in the background.
 * <p>
 * Other classes start it with <code>startService</code>, using
 * {@link #createLoadIntent(Context, String)} and the other static methods,
 * and receive its results as local broadcasts with action names prefixed by
 * {@link #getActionPrefix()}. The current status is kept in the shared
 * preferences, so it can be read with {@link #getStatus(ContextWrapper)}
 * even after the service instance has been destroyed.
 * <p>
 * A CANCEL action stops any running loader or expander cooperatively.
 */
public class Audio177992_PlaylistManager extends IntentService
{
  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status                   = UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private static final String STATUS_KEY                   = "STATUS";
  /**
   * Static so it outlives each service instance; EXPAND and SAVE take their input from it.
   */
  private static Playlist                                  currentPlaylist = null ;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private volatile boolean cancelRequested;

  /**
   * Creates a new Intent holding the arguments for loading a playlist so that
   * it can be passed to startService()
   *
   * @param context The Context starting the service
   * @param filename the playlist file to load
   * @return an Intent that can be passed to startService()
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent (LOAD_ACTION, null, context, Audio177992_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    // A max age of 0 accepts a file of any age. An intent that lacks this extra gets a one-day
    // limit in onHandleIntent instead.
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
    return intent;
  }

  /**
   * Handles LOAD_ACTION events for onHandleIntent().
   * @param filename the playlist file to load
   * @param maxAgeMillisecs the maximum accepted age of the file, or 0 for any age
   * @return the loaded playlist, or null
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    Playlist loadedPlaylist = null;

    loader = new PlaylistLoader();
    if (loader == null) return loadedPlaylist;
    try {
      // Example: a header stamped 90,000 ms before this time gives an age of 90,000. A stamp in
      // the future gives a negative age, which is rejected as STALE when a limit is set.
      final long mostRecentPlaylistAge = System.currentTimeMillis();
      loader.open(this, filename);
      // Returns null. A failure sets ERROR_LOADING; a cancel leaves the status as it is, so the
      // caller reports whatever status was set last.
      if (loader.hasFailed()) setStatus(ERROR_LOADING);
      if (loader.isCancelled() || loader.hasFailed()) return loadedPlaylist;
      final long playlistAge = mostRecentPlaylistAge - loader.timestamp;
      if (maxAgeMillisecs > 0) {
        if (playlistAge < 0 || playlistAge > maxAgeMillisecs) {
          setStatus(STALE);
          return loadedPlaylist;
        }
      }
      loadedPlaylist = loader.read(this);
      setStatus(FRESH);
      // AudioService is told before onHandleIntent sends the loaded broadcast.
      AudioService.onPlaylistLoaded(loadedPlaylist);
    }
    catch (FileNotFoundException nf) {
      setStatus(NOT_FOUND);
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(ERROR_LOADING);
    }
    return loadedPlaylist;
  }

  /**
   * Returns the status of the PlaylistManager, whether or not it is running.
   * @param context the context under which the service should be running
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    PlaylistStatus status = UNKNOWN;
    // This preferences name must match the one used in saveStatus, or the status is never found.
    final SharedPreferences prefs = context.getSharedPreferences
      ("com.belnorex.bible.king.james.Audio177992.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      // The stored value is an enum name written by saveStatus. A name that matches no constant
      // makes valueOf throw.
      status = PlaylistStatus.valueOf
        (prefs.getString(STATUS_KEY, UNKNOWN.name()));
    }
    return status;
  }

  public Audio177992_PlaylistManager() {
    super(Audio177992_PlaylistManager.class.getSimpleName());
  }

  public static String getActionPrefix() {
    return actionPrefix;
  }

  private static final String actionPrefix =
    "com.belnorex.bible.king.james.Audio177992.PlaylistManager.";
  private static final String LOAD_ACTION           = actionPrefix + "action.LOAD";
  private static final String EXPAND_ACTION         = actionPrefix + "action.EXPAND";
  private static final String SAVE_ACTION           = actionPrefix + "action.SAVE";
  private static final String CANCEL_ACTION         = actionPrefix + "action.CANCEL";

  // Parameters (extras) passed to the PlaylistManager
  private static final String FILENAME_EXTRA                = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
  private static final String FILES_RES_ID_EXTRA            = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA           = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA     = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA      = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA    = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String MAX_AGE_MILLISECS_EXTRA       = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Information returned by the PlaylistManager
  private static final String STATUS_EXTRA                  = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
  private static final String PLAYLIST_ID_EXTRA             = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

  // Broadcasts sent by the PlaylistManager
  private static final String loaded_broadcast = actionPrefix + "broadcast.PLAYLIST_LOADED";
  private static final String notloaded_broadcast = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String expanded_broadcast = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
  private static final String saved_broadcast = actionPrefix + "broadcast.PLAYLIST_SAVED";
  private static final String error_broadcast = actionPrefix + "broadcast.ERROR";

  /** Sets the status of the PlaylistManager */
  private void setStatus(final PlaylistStatus status) {
    // The field is set first because broadcastError copies it into STATUS_EXTRA; callers set the
    // status before broadcasting.
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  /**
   * Saves the status of the PlaylistManager in the shared preferences.
   * @param key the preference key
   * @param status the current status of the loading or expanding process
   */
  private void saveStatus(final String key, final PlaylistStatus status)
  {
    final SharedPreferences prefs =
      getSharedPreferences("com.belnorex.bible.king.james.Audio177992.PlaylistManager", MODE_PRIVATE);
    if (prefs == null) return;
    final SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putString(key, status.name());
    // commit writes synchronously, so getStatus already sees the new value when the following
    // broadcast goes out.
    editor.commit();
  }

  /** Broadcasts the playlist that was just saved */
  private void broadcastPlaylistSaved(final String filename) {
    final Intent loadedIntent = new Intent();
    loadedIntent.setAction(saved_broadcast);
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(loadedIntent);
  }

  /** Broadcasts that an error occurred while loading, expanding or saving the playlist */
  private void broadcastError(final String filename, final String playlistID) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(error_broadcast);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before this call, which tells receivers why the operation ended.
    errorIntent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) {
      errorIntent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistID != null) { // If it has a playlist ID it's an expanding error
      errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, before any intent reaches onHandleIntent, which uses it for every broadcast.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a running loader or expander
   */
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left to finish
    if (status != SAVING) {
      // Only a loader that is still loading or saving is marked cancelled; the loader checks its
      // own state to stop.
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Loads, expands or saves the playlist in the background (Load, Expand or
   * Save actions), reporting the result as a local broadcast.
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        setStatus(LOADING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Without this extra a file older than one day is treated as STALE.
        final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

        if (filename != null && ! "".equals(filename))
        {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

          // Stop if cancel called
          if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          // Handle error on playlist load
          if (loadedPlaylist == null) {
            final Intent errorIntent = new Intent();
            errorIntent.setAction(notloaded_broadcast);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            errorIntent.putExtra(STATUS_EXTRA, status.name());
            errorIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(errorIntent);
            return;
          }

          // Broadcast PLAYLIST_LOADED
          if (loadedPlaylist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(loaded_broadcast);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced only on success and before the broadcast, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra(FILENAME_EXTRA, filename);
            loadedIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }

        } else {
          setStatus(ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

      } else if (EXPAND_ACTION.equals(action)) {
        setStatus(EXPANDING);

        int filesResID = 0;
        int titlesResID = 0;
        int descriptionsResID = 0;
        int trackTypesResID = 0;
        String filename = "";
        boolean saveAfterExpanding = false;

        // Expansion works on the playlist from the last load, expansion or setCurrentPlaylist
        // call. With none, the error broadcast carries no filename and no ID.
        final Playlist oldPlaylist = Audio177992_PlaylistManager.currentPlaylist;
        if (oldPlaylist == null) {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        final String oldPlaylistID = (oldPlaylist == null ? null : oldPlaylist.id);

        // Get the expanding parameters
        filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        filename = intent.getStringExtra(FILENAME_EXTRA);
        // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
        saveAfterExpanding = (!"".equals(filename))
          && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

        if (cancelRequested) {
          setStatus(CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;

        } else if (oldPlaylist != null) {

          // Expand the playlist with the string arrays from the resources,
          // keeping the properties of the old playlist
          final Resources resources = getResources();
          if (resources != null) {

            // The expanded playlist keeps the ID, title, description, version, author and language
            // of the old one.
            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
            if (expander != null) {
              final String []files = resources.getStringArray(filesResID);
              final String []titles = resources.getStringArray(titlesResID);
              final String []descriptions = resources.getStringArray(descriptionsResID);
              final String []trackTypes = resources.getStringArray(trackTypesResID);
              expander.description = oldPlaylist.description;
              expander.artwork = oldPlaylist.artwork;
              expander.author = oldPlaylist.author;
              expander.category = oldPlaylist.category;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // If canceled, even if we successfully expanded, leave the cancelled status
        if (expander != null && expander.isCancelled()) {
          setStatus(CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistID);

        } else if (expandedPlaylist == null) {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, oldPlaylistID);

        } else {
          // The playlist was expanded fully
          setStatus(EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);

          // Broadcast PLAYLIST_EXPANDED
          if (expandedPlaylist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(expanded_broadcast);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Swapped in before the broadcast, so receivers see the expanded playlist.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }

          if (saveAfterExpanding) {
            // Runs in the same worker call after the EXPANDED broadcast, moving the status on to
            // SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, filename);
          }
          return;
        }

      } else if (SAVE_ACTION.equals(action)) {
        setStatus(SAVING);

        final Playlist oldPlaylist = Audio177992_PlaylistManager.currentPlaylist;
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // A null current playlist or a missing filename ends in ERROR_SAVING.
        savePlaylist(oldPlaylist, filename);

      } else if (CANCEL_ACTION.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  /**
   * Saves the playlist without creating a Service or AsyncTask, etc.
   * @param playlist the playlist to save
   * @param filename the filename of a text or binary playlist file
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // A null playlist, or a null or empty filename, skips saving and falls through to
    // ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(SAVING);
      // Stored in the field so that onDestroy and a CANCEL request can reach the loader while it
      // saves.
      loader = new PlaylistLoader(playlist);
      if (loader == null) return;
      try {
        loader.save(this, filename);
        setStatus(SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (final IOException ioe) {
        // Falls through to the ERROR_SAVING status and the error broadcast below.
        ioe.printStackTrace();
      }
    }
    setStatus(ERROR_SAVING);
    broadcastError(filename, null);
  }

  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == EXPANDING;
  }

  static boolean isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading. The persisted status is read, so the result reflects the last
    // write even when the service is not running.
    return (status == LOADING || status == EXPANDING);
  }

  static boolean isSaving(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING also counts as saving, since an expansion may end in a save.
    return (status == SAVING || status == EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /** Handles startService() calls, cancelling any running work on CANCEL_ACTION */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if (CANCEL_ACTION.equals(action)) {
        // onStartCommand runs on the main thread before the intent is queued, so this reaches work
        // that onHandleIntent is still doing on the worker thread.
        cancelRequested = true;
        if (loader != null) {
          loader.state = LoaderState.CANCELLED;
        }
        if (expander != null) expander.cancel();
        // Stopping the service also runs onDestroy, which cancels the loader and expander again.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
