/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is kept in a volatile field
 * and also committed to private shared preferences, so readStatus and the is* checks can report
 * progress to other callers. A load stores the read playlist in the static loadedPlaylist. A later
 * expand uses it as its stub and a save writes it out, so both depend on an earlier successful
 * load or expand. Cancel requests are caught in onStartCommand on the main thread and reach the
 * running loader or expander through shared volatile fields.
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

public class Audio177997_PlaylistManager extends IntentService {

  // IntentService can perform, e.g. ACTION_LOAD
  static private final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio177997.PlaylistManager.";
  /**
   * Each action string is matched against Intent.getAction in onHandleIntent; in this class only
   * ACTION_LOAD has a factory, createLoadIntent.
   */
  static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // the broadcast receiver gets one of these results to identify playlist action
  static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  /**
   * Receivers register for these actions with LocalBroadcastManager, so the broadcasts stay inside
   * the app process. BROADCAST_ERROR covers both failures and cancellations, and the status extra
   * tells them apart.
   */
  static public final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  // intent and broadcast extras use a prefix without the activity name
  static private final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.extra.";

  // load intent extras
  static final String LOAD_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  /**
   * A value of zero or less turns off the age check in loadPlaylist; createLoadIntent always sends
   * 0, so its loads accept a file of any age.
   */
  static final String LOAD_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a load intent has no max age extra.
   */
  static public final long DEFAULT_MAX_AGE_MILLISECS = (1000l * 60l * 60l * 24l); // 24 hours

  // expand intent extras
  static final String EXPAND_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXPAND_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * LOAD_EXTRA_FILENAME, EXPAND_EXTRA_FILENAME and BROADCAST_EXTRA_FILENAME resolve to the same
   * key string, which is why handleActionSave can read its filename with LOAD_EXTRA_FILENAME.
   */
  static final String EXPAND_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  // these are bundled with all of the broadcasts
  static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  // receive crude signal to stop loading or expanding
  private volatile boolean cancelled;

  // remember status with shared preferences
  static private final String PREFERENCES_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  /**
   * The preferences file name is ACTION_PREFIX without its trailing dot, e.g.
   * "...PlaylistManager." becomes "...PlaylistManager"; status is stored under this single key as
   * the enum constant name.
   */
  static private final String PREFERENCES_KEY_STATUS = "STATUS";

  /**
   * These fields are written by onStartCommand and onDestroy on the main thread and read by the
   * worker thread running onHandleIntent, so volatile makes the writes visible across threads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance; it hands the playlist from a load to later
	 * expand or save requests and to other classes through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
  private LocalBroadcastManager broadcaster;

	public Audio177997_PlaylistManager() {
		// IntentService gives this name to its worker thread.
		super("Audio177997_PlaylistManager");
	}

  static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

  static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

  // generate loading intent
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service; a max age of 0 makes loadPlaylist skip the
		// freshness check and read the file whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177997_PlaylistManager.class);
		intent.putExtra(LOAD_EXTRA_FILENAME, filename);
		intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
		}

  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus playListStatus = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when no status has been persisted yet.
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_KEY_STATUS)) {
				String s = preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				playListStatus = PlaylistStatus.valueOf(s);
			}
		}
		return playListStatus;
	}

  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus playListStatus = readStatus(wrapper);
    // EXPANDING also counts, so this is true throughout an expand as well as a load.
    return playListStatus == PlaylistStatus.LOADING || playListStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
			return playlistStatus == PlaylistStatus.EXPANDING;
		}

  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
			// EXPANDING also counts here, covering the save that handleActionExpand can run after
			// it finishes expanding.
			return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
		}

	@Override
	public void onCreate() {
		super.onCreate();
    // Set before any intent is handled, because every handler broadcasts through it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// attempt preemptive strike on this.loader and this.expander
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				// tell this.loader to stop as soon as it finds it's state is not Running
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			// tell this.expander to stop as soon as it finds it's state is not Running
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead
   * of waiting behind the request the worker is running.
   */
  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    // a cancel request stops loading, expanding and the service
		if (intent != null) {
      // listen for this intent
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The load and expand handlers check this flag on the worker thread.
				this.cancelled = true;
        // tell loader to stop as soon as it finds it's state is not Running
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
        // tell this.expander to stop as soon as it finds it's state is not Running
        if (this.expander != null) {
          this.expander.cancel();
        }
        // stop the service
				this.stopSelf();
			}
		}
		// Cancel intents still go to super and are queued, so they later reach onHandleIntent,
		// which ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

  @Override
	protected void onHandleIntent(Intent intent) {
    // check it's an intent we understand
		if (intent != null) {
			// Requests run one at a time in arrival order on the worker thread; null intents and
			// unknown actions do nothing.
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
        this.handleActionLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
        this.handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
        this.handleActionSave(intent);
			} else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
			}
		}
	}

  /**
   * Status moves from LOADING to FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING, and
   * each path sends one broadcast.
   */
  private void handleActionLoad(Intent intent) {
    // handle playlist load action
    this.setStatus(PlaylistStatus.LOADING);
    // get filename and max age extras from intent
    String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
    // Falls back to 24 hours only when the extra is absent.
    long max_age_millisecs = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS,
        DEFAULT_MAX_AGE_MILLISECS);

    // if filename not supplied, immediately record an error and get out of here
    if (filename == null || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_LOADING);
      this.broadcastError(filename, null);
      return;
    }

    // Cancellation is checked after loading returns, so a cancel takes precedence even if a
    // playlist was read. That playlist is then not broadcast, although loadPlaylist may already
    // have passed it to AudioService.onPlaylistLoaded.
    Playlist playlist = this.loadPlaylist(filename, max_age_millisecs);
    // check loading or expanding has not been cancelled
    if (cancelled
        || (loader != null && loader.isCancelled())
        || (this.expander != null && this.expander.isCancelled())) {
      this.setStatus(PlaylistStatus.CANCELLED_LOADING);
      this.broadcastError(filename, null);
    } else if (playlist == null) {
      // Without a cancel, a null playlist means STALE, NOT_FOUND or ERROR_LOADING, and the status
      // extra tells the receiver which one.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
      broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
      this.broadcaster.sendBroadcast(broadcastIntent);
    } else {
      this.broadcastPlaylistLoaded(filename, playlist);
    }
  }

  /**
   * Builds a full playlist from the loaded stub's id, name, author, category, description and
   * artwork, plus four parallel string-array resources named by the id extras.
   */
  private void handleActionExpand(Intent intent) {
    this.setStatus(PlaylistStatus.EXPANDING);
    Playlist stubPlaylist = getLoadedPlaylist();
    if (stubPlaylist == null) {
      this.setStatus(PlaylistStatus.ERROR_EXPANDING);
      this.broadcastError(null, null);
      return;
    }
    String playlistID = stubPlaylist.id;
    // Each id defaults to 0. Resources.getStringArray throws Resources.NotFoundException for an id
    // that is not a string-array resource, so callers must send all four ids.
    int files_res_id = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
    int titles_res_id = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
    int descriptions_res_id = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
    int track_types_res_id = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
    String filename = intent.getStringExtra(EXPAND_EXTRA_FILENAME);
    // Saving needs the flag and a filename other than the empty string. A missing filename passes
    // this test, and savePlaylist then reports ERROR_SAVING.
    boolean save = !("".equals(filename))
        && intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);

    Playlist playlist = null;

    // A cancel that has already arrived ends the expand before any resources are read.
    if (cancelled) {
      this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      this.broadcastError(null, stubPlaylist.id);
      return;
    } else if (stubPlaylist != null) {
      Resources resources = this.getResources();
      if (resources != null) {
        this.expander = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.name);
        if (this.expander != null) {
          String[] files = resources.getStringArray(files_res_id);
          String[] titles = resources.getStringArray(titles_res_id);
          String[] descriptions = resources.getStringArray(descriptions_res_id);
          String[] track_types = resources.getStringArray(track_types_res_id);
          this.expander.author = stubPlaylist.author;
          this.expander.category = stubPlaylist.category;
          this.expander.description = stubPlaylist.description;
          this.expander.artwork = stubPlaylist.artwork;
          playlist = this.expander.expand(files, titles, descriptions, track_types)
              .build();
        }
      }
    }

    // Checked after build because a cancel can arrive from the main thread while expand is
    // running.
    if (this.expander != null && this.expander.isCancelled()) {
      this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      this.broadcastError(null, playlistID);
    } else if (playlist != null) { // expanded playlist has been returned
      // onPlaylistExpanded is called before the broadcast. broadcastPlaylistExpanded then replaces
      // the static loaded playlist with the expanded one, so later save requests write the full
      // playlist.
      this.setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(playlist);
      this.broadcastPlaylistExpanded(playlist);
      if (save) {
        // The save sends its own SAVED or error broadcast after the EXPANDED one, and moves status
        // through SAVING to SAVED or ERROR_SAVING.
        this.savePlaylist(playlist, filename);
      }
    } else {
      this.setStatus(PlaylistStatus.ERROR_EXPANDING);
      this.broadcastError(null, playlistID);
    }
  }

  /**
   * Writes whatever getLoadedPlaylist holds; if there was no earlier load or expand it is null,
   * and savePlaylist reports ERROR_SAVING.
   */
  private void handleActionSave(Intent intent) {
    this.setStatus(PlaylistStatus.SAVING);
    Playlist playlist = getLoadedPlaylist();
    String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
    this.savePlaylist(playlist, filename);
	}

	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and passes the
	 * age check; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName,
			long max_age_millisecs) {
		Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long date_time_now = System.currentTimeMillis();
        this.loader.open(this, fileName);
				// A cancelled open sets no status here and leaves LOADING, which handleActionLoad
				// replaces with CANCELLED_LOADING.
				if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
          long age_millisecs = date_time_now - this.loader.timestamp;
          // Example: a timestamp 3,600,000 ms before now, with the default max age of 86,400,000
          // ms, gives FRESH. A timestamp after now gives a negative age, which is STALE unless the
          // max age is 0 or less.
          if (max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs)) {
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
      } catch (FileNotFoundException ex) {
				// Java requires this catch to come before the IOException one, because
				// FileNotFoundException extends IOException.
				this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The playlist is wrapped in a new loader stored in this.loader, which onDestroy leaves alone
	 * while status is SAVING. A null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast; success returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
          this.loader.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(fileName);
					return;
        } catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
		}

  /**
   * Each change goes to the field, which the broadcasts read, and to shared preferences, which
   * readStatus reads.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.persistStatus(PREFERENCES_KEY_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so receivers can call getLoadedPlaylist
			// when the broadcast arrives.
			Audio177997_PlaylistManager.setLoadedPlaylist(playlist);
			broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
      this.broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio177997_PlaylistManager.setLoadedPlaylist(playlist);
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
      this.broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    this.broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status carries the reason, e.g. CANCELLED_EXPANDING or ERROR_SAVING; the filename and
		// playlist id are added only when they are known.
		broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist_id);
		}
    this.broadcaster.sendBroadcast(broadcastIntent);
	}
}
