package com.belnorex.bible.king.james;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio177945_PlaylistManager extends IntentService {
  // Loads the current playlist, storing it in currentPlaylist. The
  // playlist file may be specified.
  private static final String ACTION_LOAD =
    getActionPrefix() + "action.LOAD";
  
  // Expands the last loaded playlist from string-array resources, storing
  // the result in currentPlaylist. Optionally, the expanded playlist may
  // be saved.
  private static final String ACTION_EXPAND =
    getActionPrefix() + "action.EXPAND";
  
  // Saves the current playlist to the specified file. The playlist file
  // must be specified.
  private static final String ACTION_SAVE =
    getActionPrefix() + "action.SAVE";
  
  // Cancels loading or expanding a playlist.
  private static final String ACTION_CANCEL =
    getActionPrefix() + "action.CANCEL";
  
  private static final String EXTRA_FILENAME =
    "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID =
    "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  // Sent with error and not-loaded broadcasts.
  private static final String EXTRA_STATUS =
    "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
  
  // Identifies a loaded playlist, or a playlist that has been expanded
  // from resources.
  private static final String EXTRA_PLAYLIST_ID =
    "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

  private static final String BROADCAST_PLAYLIST_LOADED =
    getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR =
    getActionPrefix() + "broadcast.ERROR";

  /**
   * This must stay a compile-time constant. getActionPrefix() is called while the action and
   * broadcast constants above are initialized, and a non-constant value would still be null then,
   * giving prefixes of "null.".
   */
  private static final String MY_PREFS_NAME =
    "com.belnorex.bible.king.james.Audio177945.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
  
  /**
   * Static, so it is shared by every instance of the service and outlives a single instance.
   * EXPAND and SAVE work on whatever it holds.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Volatile because onDestroy() reads it on the main thread while onHandleIntent() writes it on
   * the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set from onStartCommand() on the main thread and read on the worker thread. cancelled is only
   * ever set to true, so it stays set for the rest of this instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  /**
   * Creates an intent for loading the playlist. The loaded playlist is
   * accepted regardless of its age.
   *
   * @param context The application for which the intent is being created.
   * @param filename The name of the file containing the playlist to be
   * loaded.
   *
   * @return Returns the created Intent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // A maximum age of 0 makes loadPlaylist() accept a file of any age. Without this extra,
    // onHandleIntent() defaults to one day.
    Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audio177945_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads the specified playlist.
   *
   * @param filename The name of the file from which the playlist should be
   * loaded.
   *
   * @param maxAgeMsecs The oldest time that a playlist file may be, which
   * is compared with now to determine whether the file is "fresh" or
   * "stale." If this value is less than 1, this function considers any
   * playlist file to be "fresh."
   *
   * @return Returns the loaded playlist or null if a failure occurs.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
    Playlist newPlaylist = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before opening, so age is measured from the start of the request. For
        // example, a timestamp 3600000 ms old against a maximum of 86400000 is fresh. A timestamp
        // in the future gives a negative age, which is stale unless maxAgeMsecs is 0 or less.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        // If the loader was cancelled, the status is left unchanged; if it failed without
        // throwing, the status is ERROR_LOADING. Either way null is returned.
        if (!this.loader.isCancelled()
            && !this.loader.hasFailed()) {
          long fileAgeMsecs = now - this.loader.timestamp;
          if (maxAgeMsecs <= 0
              || (fileAgeMsecs >= 0
                  && fileAgeMsecs <= maxAgeMsecs)) {
            newPlaylist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the caller stores it in currentPlaylist
            // and broadcasts.
            AudioService.onPlaylistLoaded(newPlaylist);
          }
          else {
            // The saved playlist file's age is outside the maximum age
            // specified.
            newPlaylist = null;
            // A stale file is never read.
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return newPlaylist;
  }

  /**
   * Reads the saved status from SharedPreferences.
   *
   * @return Returns the status value retrieved from SharedPreferences,
   * which is applicable to the status of an operation just performed.
   * The return value may be PlaylistStatus.UNKNOWN if no status has
   * been stored.
   *
   * @param context The context associated with storage.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      context.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      // A missing key yields UNKNOWN. A stored name that is not a PlaylistStatus constant makes
      // valueOf() throw IllegalArgumentException.
      if (prefs.contains(STATUS_PREF)) {
        String name = prefs.getString(
          STATUS_PREF, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(name);
      }
    }
    return status;
  }

  /**
   * Gets the prefix used by this class for its actions and broadcasts.
   *
   * @return Returns the prefix used by this class for its actions and
   * broadcasts.
   */
  public static String getActionPrefix() {
    return MY_PREFS_NAME + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the specified playlist to storage.
   *
   * @param playlist The playlist to be saved. If the playlist is null,
   * this function fails and calls setStatus() with
   * PlaylistStatus.ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String simpleFilename) {
    // A null playlist, null name or empty name falls through to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null
        && simpleFilename != null
        && !simpleFilename.equals("")) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader means onDestroy() and a cancel now see the save loader. onDestroy()
      // leaves it alone while the status is SAVING.
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, simpleFilename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(simpleFilename);
        // Returning here keeps a successful save off the error path below.
        return;
      }
      catch(IOException ex) {
        ex.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(simpleFilename, null);
  }

  // Stores the status in memory and in shared preferences.
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Persisting the status lets the static isLoading(), isSaving() and isExpanding() answer from
    // any context through preferences.
    putStatusPreference(STATUS_PREF, status);
  }

  // Record the playlist manager's status as a single string in shared
  // preferences. commit() is used so that the write is synchronous.
  private void putStatusPreference(
    String key, PlaylistStatus status) {
    SharedPreferences prefs =
      getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String saveFilename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, saveFilename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status in effect when the error is sent, such as ERROR_SAVING or
    // CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading.
    return (status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as saving.
    return (status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING);
  }
  
  public Audio177945_PlaylistManager() {
    super("Audio177945_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Terminate any loading or expanding that was in progress when the
    // service was stopped.
    if (status != PlaylistStatus.SAVING
      && loader != null
      && (loader.isRunning()
      || loader.isPending())) {
      // The state is set directly, with no call on the loader.
      loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null
      && (expander.isRunning()
      || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // One day.
        final long oneDay = 86400000L;
        long maxAgeMsecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, oneDay);
        Playlist newPlaylist = null;

        // An empty or missing name fails before any loader is created, so the previous loader is
        // kept.
        if (filename == null
          || filename.equals("")) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        newPlaylist = loadPlaylist(filename, maxAgeMsecs);
          
        // If loading failed and wasn't cancelled, then loadPlaylist()
        // has already set the status describing the failure.
        
        if (cancelled
          || (loader != null
            && loader.isCancelled())
          || (expander != null
            && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (newPlaylist != null) {
          // currentPlaylist changes only on a successful load.
          currentPlaylist = newPlaylist;
          
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status may be STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Takes a snapshot of the static field so the rest of this branch works on one playlist.
        Playlist preExpansionPlaylist = currentPlaylist;
        if (preExpansionPlaylist != null) {
          String preExpansionPlaylistID = preExpansionPlaylist.id;
          Playlist playlist = null;

          // A missing extra gives 0, and getStringArray(0) throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // "".equals(null) is false, so a null filename with the flag set still asks to save.
          // savePlaylist() then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)
            && intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false));

          // Once any CANCEL has arrived, every later EXPAND in this instance ends here.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, preExpansionPlaylist.id);
            return;
          }
          else {
            Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistExpander(
                preExpansionPlaylist.id, preExpansionPlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(
                  descriptionsResId);
                String[] trackTypes = resources.getStringArray(
                  trackTypesResId);
                // The expander starts from the current playlist's description, artwork, author
                // and category.
                expander.description = preExpansionPlaylist.description;
                expander.artwork = preExpansionPlaylist.artwork;
                expander.author = preExpansionPlaylist.author;
                expander.category = preExpansionPlaylist.category;
                playlist = expander.expand(files, titles,
                  descriptions, trackTypes).build();
              }
            }
          }

          if (expander != null
            && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, preExpansionPlaylistID);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, before currentPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(playlist);
            
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers reading getCurrentPlaylist() get the
              // expanded one.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            // Saving happens after the EXPANDED broadcast. The status then moves on to SAVING and
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, preExpansionPlaylistID);
          }
        }
        else {
          // A playlist must be loaded before it can be expanded.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds. A null playlist gives ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    
    // The cancel intent is caught here so that it takes effect while
    // a load or expand is still running on the service's thread.
    
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread, so a load or expand running on the worker thread sees the
        // flag.
        this.cancelled = true;
        if (this.loader != null) this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null) this.expander.cancel();

        // Stopping the service makes onDestroy() cancel the work, and IntentService drops queued
        // intents not yet handled.
        stopSelf();
      }
    }

    // CANCEL is queued too and reaches the empty branch in onHandleIntent().
    return super.onStartCommand(intent, flags, startId);
  }
}
