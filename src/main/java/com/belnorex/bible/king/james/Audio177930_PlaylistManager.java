/*
 * Background service that handles one queued intent at a time on a worker thread. It loads a
 * playlist from a file, expands the last loaded playlist with tracks from string-array resources,
 * or saves that playlist. Every step records a PlaylistStatus twice: in a volatile field, and in
 * shared preferences under "STATUS" for the static query methods. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist is
 * kept in a static field so later expand and save intents, and other classes, act on it. Cancel
 * intents are caught in onStartCommand before queuing, so they can reach a loader or expander that
 * is already running.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177930_PlaylistManager extends IntentService {
	  public Audio177930_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio177930_PlaylistManager");
	}

// ----------------------------------------------------------
  // Constants
  private static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio177930.PlaylistManager";
  /**
   * Package-private, unlike the other actions, so other classes in the package can build a cancel
   * intent.
   */
  static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
  private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
  /**
   * These three are package-private so receivers elsewhere can filter on them.
   */
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

  // Extras use a shorter prefix than actions and broadcasts.
  private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.extra";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
  /**
   * Status, filename and max age are readable by receivers and callers in the package.
   */
  static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

  // ----------------------------------------------------------
  // Bookeeping
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on every load and save; onStartCommand on the main thread may set its state to
   * CANCELLED while the worker is using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever assigned true, in onStartCommand; a fresh service instance starts with it false.
   */
  private volatile boolean cancelled;

  // ----------------------------------------------------------
  // Collaborators
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  // ----------------------------------------------------------
  // Data
  private static Playlist lastPlaylist;

  // ----------------------------------------------------------
  /** Creates an intent for loading a generic playlist. */
  static Intent createLoadIntent(final Context context, String filename) {
    // Explicit component, so this service receives the intent whatever filters exist.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio177930_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // For a simple, quick load, simply accept any existing file regardless of its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  // ----------------------------------------------------------
  /** Loads a playlist from the given file and sets the status according to the result. */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Stays null unless the file is opened, is fresh enough and reads without error.
    Playlist result = null;

    // Stored in the field so a cancel intent or onDestroy can reach the loader in use.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      // If open leaves the loader cancelled but not failed, neither branch sets a status, and
      // result stays null.
      try {
    	  // Get starting time
    	  long startTime = System.currentTimeMillis();

        // open must come first because the age check below reads loader.timestamp.
        this.loader.open(this, filename);

          // If not cancelled or failed, load the file...
          if (! (this.loader.isCancelled() || this.loader.hasFailed())) {

            // If a max age is set, see if we've got a fresh enough playlist...
        	  long age = startTime - this.loader.timestamp;

            // A max age of zero or less accepts any file. Otherwise the age must lie in 0..max, so
            // a timestamp in the future counts as stale. Example with max 86400000: a file one
            // hour old has age 3600000 and is read; one two days old is STALE.
            if (maxAgeMillis <= 0
                || (age >= 0 && age <= maxAgeMillis)) {
              // If read throws IOException, the catch below sets ERROR_LOADING and FRESH is never
              // recorded.
              result = this.loader.read(this);
        	  setStatus(PlaylistStatus.FRESH);
          	// AudioService hears of the playlist before onHandleIntent sends the loaded broadcast.
          	AudioService.onPlaylistLoaded(result);
            } else
              // Playlist found is old...
          	  setStatus(PlaylistStatus.STALE);
          } else if (this.loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
      } catch (FileNotFoundException e) {
    	  // This catch must come before IOException, since FileNotFoundException is a subclass.
    	  setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  // ----------------------------------------------------------
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    // Returned when nothing has been stored yet.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    // Same preferences name as saveStatus, so any context in the app reads what the service wrote.
    SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name is not a constant of the enum.
      result = PlaylistStatus.valueOf(statusName);
    }

    return result;
  }

  // ----------------------------------------------------------
  public static String getActionPrefix() {
	  // The trailing dot means that appending "action.CANCEL" gives ACTION_CANCEL.
	  return ACTION_PREFIX + ".";
  }

  // ----------------------------------------------------------
  static void setLastPlaylist(Playlist lastPlaylist) {
	  // Static, so the playlist outlives any single service instance within the process.
	  Audio177930_PlaylistManager.lastPlaylist = lastPlaylist;
  }

  // ----------------------------------------------------------
  /** Saves the given playlist under the given filename and broadcasts the result. */
  private void savePlaylist(Playlist playlist, String filename) {
    // Only a completed save clears this. A null playlist, a null or empty filename, or an
    // IOException all end in ERROR_SAVING and an error broadcast.
    boolean shouldBroadcastError = true;

    if (playlist != null && filename != null && ! "".equals(filename)) {
    	setStatus(PlaylistStatus.SAVING);

    	// While status is SAVING, onDestroy leaves this loader alone.
    	this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader == null)
        return;

        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // Cleared before broadcasting, so the error path below cannot also run.
          shouldBroadcastError = false;
		  broadcastPlaylistSaved(filename);

        } catch (IOException e) {
          e.printStackTrace();
        }
    }

    if (shouldBroadcastError) {
    	// Set before broadcastError, which reads this.status into the broadcast.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
  }

  // ----------------------------------------------------------
  private void setStatus(PlaylistStatus status) {
    // The field feeds this instance's broadcasts; the preference copy feeds the static status
    // checks.
    this.status = status;
    saveStatus("STATUS", status);
  }

  // ----------------------------------------------------------
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    // broadcaster is set in onCreate, so this works only after the service is created.
    broadcaster.sendBroadcast(broadcast);
  }

  // ----------------------------------------------------------
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as name() so readStatus can restore it with valueOf.
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is persisted once setStatus returns.
        editor.commit();
      }
    }
  }

  // ----------------------------------------------------------
  private void broadcastError(String filename, String playlistId) {
    // Broadcast that an error happened with the loading.
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status first, so the broadcast carries the reason for the error.
    broadcast.putExtra(EXTRA_STATUS, this.status.name());
    // Null arguments are left out; receivers then get null from getStringExtra.
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcaster.sendBroadcast(broadcast);
  }

  // ----------------------------------------------------------
  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  // ----------------------------------------------------------
  static boolean isExpanding(ContextWrapper wrapper) {
    // These checks read the persisted value, so a status written by an earlier instance still
    // counts.
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  // ----------------------------------------------------------
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  // ----------------------------------------------------------
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  // ----------------------------------------------------------
  // IntentService overrides
  // ----------------------------------------------------------
  @Override
  public void onCreate() {
    // The base service must be created before the broadcaster is looked up. The broadcaster is
    // ready before any intent is handled.
    super.onCreate();

    // Collaborators
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  // ----------------------------------------------------------
  @Override
  public void onDestroy() {
    // Cancel any current loading or expanding; a save in progress is left to finish.
    if (this.status != PlaylistStatus.SAVING) {
      // A loader is cancelled by setting its state directly; an expander is cancelled whatever the
      // status.
      if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel();

    super.onDestroy();
  }

  // ----------------------------------------------------------
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
		  // Recorded before validation, so status readers see LOADING even for a bad request.
		  setStatus(PlaylistStatus.LOADING);

	      final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      // Default maximum age is one day.
	      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	      // A null or empty filename fails at once with ERROR_LOADING.
	      if (filename == null || "".equals(filename)) {
			  setStatus(PlaylistStatus.ERROR_LOADING);
			  broadcastError(filename, null);
	      } else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load, because a cancel in onStartCommand may have arrived
				// while loading.
				boolean loaderCancelled = (this.loader != null && this.loader.isCancelled());
				boolean expanderCancelled = (this.expander != null && this.expander.isCancelled());
				// Cancellation wins even when a playlist was read, and the result is then
				// discarded.
				if (this.cancelled || loaderCancelled || expanderCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Broadcast the loaded playlist.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver calling getLastPlaylist gets this
							// playlist.
							lastPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Broadcast that loaded playlist is not loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
	}
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy, so a later change to the static field does not affect this expansion.
        Playlist current = lastPlaylist;
        if (current != null) {
          String playlistId = current.id;
          Playlist playlist = null;

          // An absent extra gives 0, which is not a valid resource id, so getStringArray would
          // throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still gives true when the flag is set; savePlaylist then rejects it
          // and broadcasts ERROR_SAVING.
          boolean wantsSave = ! "".equals(filename) &&
          					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Cancellation is checked once before expanding, then again after expand returns.
          if (this.cancelled) {
			  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  broadcastError(null, current.id);
			  return;
          } else if (current != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in the field so onStartCommand and onDestroy can cancel it mid-expansion.
              this.expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Author, category, description and artwork carry over from the loaded playlist.
                this.expander.author = current.author;
                this.expander.category = current.category;
                this.expander.description = current.description;
                this.expander.artwork = current.artwork;
                // expand fills the tracks from the four arrays, and build produces the new
                // playlist.
                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expand takes priority over any playlist it returned.
          boolean expanderCancelled = (this.expander != null && this.expander.isCancelled());
          if (expanderCancelled) {
			  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  broadcastError(null, playlistId);
          } else if (playlist != null) {
			  setStatus(PlaylistStatus.EXPANDED);
        	// AudioService, lastPlaylist and the broadcast get the expanded playlist.
        	AudioService.onPlaylistExpanded(playlist);
	            if (playlist != null) {
	              // Broadcast the expanded playlist.
	              Intent broadcast = new Intent();
	              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	              // The expanded playlist replaces the loaded one for later expand and save
	              // intents.
	              lastPlaylist = playlist;
	              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	              broadcaster.sendBroadcast(broadcast);
	            }
	            // Saving happens after the broadcast, so status moves EXPANDED, then SAVING, then
	            // SAVED or ERROR_SAVING.
	            if (wantsSave) {
	            	savePlaylist(playlist, filename);
	            }
	          } else {
	        	  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  // Broadcast that expanded playlist is not setup
				  broadcastError(null, playlistId);
	          }
        	} else {
          // With no loaded playlist, the error broadcast carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
      	  broadcastError(null, null);
        	}
        } else if (ACTION_SAVE.equals(action)){
    	setStatus(PlaylistStatus.SAVING);
        // A null lastPlaylist or filename ends in ERROR_SAVING.
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
      }
    }

  // ----------------------------------------------------------
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so this can flag work
    // already running. The cancel intent still reaches onHandleIntent, where it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;

      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (this.expander != null)
        this.expander.cancel();

      // Stopping leads to onDestroy, which repeats the cancellation of a pending or running loader
      // or expander.
      stopSelf();
    }
    return super.onStartCommand (intent, flags, startId);
  }
}
