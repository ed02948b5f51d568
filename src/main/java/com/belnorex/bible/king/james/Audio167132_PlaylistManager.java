/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file, EXPAND
 * builds a full playlist from the loaded playlist plus four string-array resources, and SAVE
 * writes the loaded playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through the static getters. Outcomes
 * go out as local broadcasts carrying the filename, playlist id or status. CANCEL is acted on in
 * onStartCommand on the main thread, which is why the fields it touches are volatile.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist}s in the background.
 */
public class Audio167132_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and by callers. EXPAND reads it as the shell to expand and replaces
   * it with the result. LOAD replaces it only when a load finishes without cancellation.
   */
  private static         Playlist                   loadedPlaylist;
  private        volatile Playlist.PlaylistExpander  expander;
  /**
   * Set by CANCEL in onStartCommand. Nothing clears it, so it stays set for the rest of this
   * instance's life.
   */
  private        volatile boolean                    cancelled;
  /**
   * Created in onCreate, and every broadcast goes through it, so broadcasts stay inside the app
   * process.
   */
  private        LocalBroadcastManager               broadcastManager;
  private        volatile Playlist.PlaylistLoader    loader;
  /**
   * Mirrors the last status written to preferences. Error broadcasts read their status extra from
   * here.
   */
  private        volatile PlaylistStatus               status =
    PlaylistStatus.UNKNOWN;

  public Audio167132_PlaylistManager() {
    super("Audio167132_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit.
   */
  static android.content.Intent createLoadIntent(
    final android.content.Context context,
    final String                  filename) {
    final android.content.Intent loadIntent =
      new   android.content.Intent(
        "com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.LOAD", null,
        context, Audio167132_PlaylistManager.class);

    loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                        filename);
    loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);
    return(
      loadIntent);
  }

  /**
   * Opens the file first to learn its timestamp, and reads the playlist only when the age check
   * passes. It returns null on cancellation, on a stale file, on a failed open or on an exception,
   * and the status tells these cases apart.
   */
  private Playlist loadPlaylist(
    final String filename,
    final long   maxAgeMillis) {
    this.loader =
      new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      try {
        final long preLoad = System.currentTimeMillis();
        this.loader.open(this, filename);
        // A cancelled read leaves the status unchanged and a failed one sets ERROR_LOADING; both
        // return null.
        if (!this.loader.isCancelled()) {
          if (!this.loader.hasFailed()) {
            // Age is measured from just before open. Example: with maxAgeMillis 86400000, a file
            // stamped 10 hours earlier has an age of 36000000 and is read, while one stamped 30
            // hours earlier is STALE. A negative age is also STALE unless maxAgeMillis is 0 or
            // less.
            final long age = preLoad - this.loader.timestamp;
            if ((maxAgeMillis <= 0) ||
                ((age >= 0) &&
                 (age <= maxAgeMillis))) {
              playlist = this.loader.read(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is told before onHandleIntent checks for cancellation.
              AudioService.onPlaylistLoaded(playlist);
            } else
              setStatus(PlaylistStatus.STALE);
          } else
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        // FileNotFoundException is caught before its superclass IOException so that a missing file
        // gets its own status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return(playlist);
  }

  /**
   * @return  Stored status of the manager, or
   *          UNKNOWN if none is stored.
   */
  static PlaylistStatus getStatus(
    final android.content.ContextWrapper cw) {
    // Reads what any instance last persisted, so it works without a reference to the running
    // service. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
    // name.
    PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
    final SharedPreferences
      p = cw.getSharedPreferences(
            "com.belnorex.bible.king.james.Audio167132.PlaylistManager", MODE_PRIVATE);
    if ((p != null) && (p.contains("STATUS")))
      status = PlaylistStatus.valueOf(
                 p.getString("STATUS",
                             PlaylistStatus.UNKNOWN.name()));
    return(status);
  }

  /**
   * Action and broadcast names begin with this prefix. The extra keys use a different prefix that
   * lacks the Audio167132 part.
   */
  public static String getKeyPrefix() {
    return("com.belnorex.bible.king.james.Audio167132.PlaylistManager.");
  }

  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. On success it
   * sends PLAYLIST_SAVED and returns. The bad-input and IOException paths fall through to an ERROR
   * broadcast that carries the filename.
   */
  private void savePlaylist(final Playlist playlist,
                            final String   filename) {
    if ((playlist == null) ||
        (filename == null) ||
        ("".equals(filename)))
      setStatus(PlaylistStatus.ERROR_SAVING);
    else {
      setStatus(PlaylistStatus.SAVING);
      this.loader =
        new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
      }
    }
    sendErrorBroadcast(filename,
                       null);
  }

  /**
   * Updates the field and the preferences together so that the field and getStatus agree.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void sendSavedBroadcast(final String filename) {
    final Intent savedIntent = new Intent();

    savedIntent.setAction("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(savedIntent);
  }

  private void persistStatus(final String         key,
                             final PlaylistStatus status) {
    final SharedPreferences
      preferences = getSharedPreferences(
                      "com.belnorex.bible.king.james.Audio167132.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor
        editor = preferences.edit();
      if (editor != null) {
        editor.putString(key,
                         status.name());
        // commit writes synchronously on this worker thread, so the status is stored before any
        // broadcast that follows it.
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so setStatus must run before this is called.
   */
  private void sendErrorBroadcast(
    final String file,
    final String playlistId) {
    final Intent errorIntent = new Intent();

    errorIntent.setAction("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
                         this.status.name());
    if (file != null)
      errorIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                           file);
    if (playlistId != null)
      errorIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                           playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getLoadedPlaylist() {
    return(
      loadedPlaylist);
  }

  static boolean isExpanding(final android.content.ContextWrapper cw) {
    return(getStatus(cw) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(final android.content.ContextWrapper cw) {
    final PlaylistStatus status =
      getStatus(cw);
    return((status == PlaylistStatus.LOADING) ||
           (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(final android.content.ContextWrapper cw) {
    final PlaylistStatus status =
      getStatus(cw);
    return((status == PlaylistStatus.SAVING) ||
           (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager =
      LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled. A running or pending load is marked CANCELLED through
    // its state field, while the expander is stopped through cancel().
    if ((this.status != PlaylistStatus.SAVING) &&
        (this.loader != null) &&
        ((this.loader.isRunning()) ||
         (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) &&
        ((this.expander.isRunning()) ||
         (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Runs on the worker thread, handling one intent at a time in arrival order.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
          intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the default is 86400000 ms, which is one day.
        final long maxAgeMillis =
          (intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               86400000L));
        if ((filename != null) &&
            (!"".equals(filename))) {
          final Playlist playlist =
            loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked only after loadPlaylist returns. A playlist already read and
          // passed to AudioService is therefore still reported as CANCELLED_LOADING and is not
          // stored in loadedPlaylist.
          if (this.cancelled ||
              ((this.loader != null) &&
               this.loader.isCancelled()) ||
              ((this.expander != null) &&
               this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename,
                               null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent loadedIntent = new Intent();

              loadedIntent.setAction("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so that receivers can fetch it with getLoadedPlaylist.
              loadedPlaylist = playlist;
              loadedIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                                    filename);
              loadedIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // A null playlist without cancellation means STALE, NOT_FOUND or ERROR_LOADING. The
            // receiver gets that status.
            final Intent errorIntent = new Intent();

            errorIntent.setAction("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
                                 this.status.name());
            errorIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                                 filename);
            this.broadcastManager.sendBroadcast(errorIntent);
          }
        } else {
          // A null or empty filename never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename,
                             null);
        }
      } else if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The shell is whatever LOAD or setLoadedPlaylist last stored. Without one, the result is
        // ERROR_EXPANDING with no playlist id.
        final Playlist shell =
          loadedPlaylist;
        if (shell != null) {
          final Playlist  playlist;
          final String    basePlaylistId =
            shell.id;
          final int
            filesResId =
              intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                                 0),
            titlesResId =
              intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                                 0),
            descsResId =
              intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                 0),
            typesResId =
              intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                 0);
          final String
            filename =
              intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test. Saving can then still be requested, and
          // savePlaylist fails it with ERROR_SAVING.
          final boolean
            saveAfterExpanding =
              ((!"".equals(filename)) &&
               (intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                       false)));
          // Unlike LOAD, EXPAND checks cancellation before any work starts and checks again after
          // expanding.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null,
                          shell.id);
            return;
          } else if (shell == null)
            playlist = null;
          else {
            final Resources resources =
              getResources();
            if (resources == null)
              playlist = null;
            else {
              this.expander =
                new Playlist.PlaylistExpander(
                  shell.id,
                  shell.name);
              if (this.expander != null) {
                // The four arrays are fetched by the resource ids above and passed to expand in
                // this order: urls, titles, descriptions, track types.
                final String[]
                  urls          = resources.getStringArray(filesResId),
                  titles        = resources.getStringArray(titlesResId),
                  descriptions  = resources.getStringArray(descsResId),
                  trackTypes    = resources.getStringArray(typesResId);
                // Author, category, artwork and description are carried from the shell onto the
                // expander before expand runs.
                this.expander.author =
                  shell.author;
                this.expander.category =
                  shell.category;
                this.expander.artwork =
                  shell.artwork;
                this.expander.description =
                  shell.description;
                playlist =
                  this.expander.expand(urls,
                                       titles,
                                       descriptions,
                                       trackTypes).build();
              } else
                playlist = null;
            }
          }
          // The cancel check comes first, so a playlist produced after a cancel is neither stored
          // nor broadcast as expanded.
          if ((this.expander != null) &&
              this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null,
                               basePlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist. loadedPlaylist is replaced by it just
            // below, before the broadcast.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent expandedIntent =
                new Intent();

              expandedIntent.setAction(
                "com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;
              expandedIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
              this.broadcastManager.sendBroadcast(
                expandedIntent);
            }
            // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first. A failed
            // save sends its own ERROR broadcast.
            if (saveAfterExpanding)
              savePlaylist(playlist,
                           filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null,
                               basePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null,
                             null);
        }
      } else if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.SAVE".equals(action)) {
       // SAVE writes whatever loadedPlaylist holds, and a null one ends in ERROR_SAVING.
       setStatus(PlaylistStatus.SAVING);
       savePlaylist(loadedPlaylist,
                    intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME"));
      } else if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.CANCEL".equals(action)) {
       // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final android.content.Intent intent,
                            final int                    flags,
                            final int                    startId) {
    // This runs on the main thread when the intent arrives, before super queues it, so it can
    // interrupt the intent that onHandleIntent is currently processing.
    if ((intent != null) &&
        ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // A CANCEL intent is still handed to super and queued, and onHandleIntent does nothing with
    // it.
    return(super.onStartCommand(intent, flags, startId));
  }
}
