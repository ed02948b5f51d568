/*
 * Loads, expands and saves a single audio playlist on the IntentService worker thread. It reports
 * each outcome as a local broadcast and stores a status name in shared preferences, so other
 * components can poll it through readStatus and the is… helpers. A load reads a file through
 * PlaylistLoader, checks its age and keeps the result in the static loadedPlaylist. An expand
 * needs that playlist (or one given to setLoadedPlaylist) and builds a new one from four
 * string-array resources, optionally saving it. A cancel is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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

public class Audio177934_PlaylistManager extends IntentService {

	/**
	 * Written only in onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile; once set to true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Also used as the shared preferences file name by storeStatus and readStatus.
	 */
	private static final String NAME = "com.belnorex.bible.king.james.Audio177934.PlaylistManager";

	private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =  "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Key under which the status enum name is stored in the NAME preferences file.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Replaced by each load or save; onDestroy and a cancel intent mark it CANCELLED from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static so the playlist outlives the service instance; it is written on the worker thread and
	 * read through getLoadedPlaylist with no locking.
	 */
	private static Playlist loadedPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
		
	public Audio177934_PlaylistManager() {
		super("Audio177934_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness test, whereas a load intent without
	 * this extra defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio177934_PlaylistManager.ACTION_LOAD, null,
				context, Audio177934_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. All but
	 * cancelled change the status here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgePlaylist) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return playlist;

		try {
			// The time is taken before open, so the age is measured from the start of the call.
			long now = System.currentTimeMillis();
			playlistFile.open(this, fileName);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				long age = now - playlistFile.timestamp;
				// A check only when maxAgePlaylist is positive, for example a max of 86400000 with
				// a timestamp 90000000 ms old gives STALE and null; a timestamp in the future
				// (negative age) also counts as stale.
				if (maxAgePlaylist > 0 && (age < 0 || age > maxAgePlaylist)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);			
		}
			
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}

	/**
	 * Returns NAME followed by a dot, while storeStatus and readStatus open the file named by NAME
	 * itself.
	 */
	public static String getPrefsName() {
		return NAME + '.';
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast
	 * with no write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);	
			return;
		}
		
		// SAVING is stored before writing, so isSavingOrExpanding reports true and onDestroy
		// leaves this loader running.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
			return;

		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		}			
	}
	
	/**
	 * Keeps the field and the stored preference in step; callers set the status before
	 * broadcasting, because broadcasts carry status.name().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);	
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			    editor.putString(key, status.name());
			    // commit writes synchronously on the worker thread, so a component calling
			    // readStatus after receiving a broadcast sees the new value.
			    editor.commit();
			}
		}
	}

	/**
	 * Either identifier may be null and is then left out; the receiver distinguishes the failure
	 * by the status extra.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;		
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // The broadcast helpers and onHandleIntent use broadcaster, so it must be set before any
	    // intent is handled.
	    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a loader that is saving is left to finish
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each intent is handled here one at a time on the worker thread; an intent of an unknown
		// action does nothing.
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			String fileName;
			long maxAgePlaylist;

			setStatus(PlaylistStatus.LOADING);

			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 × 60 × 60 × 1000, one day.
			maxAgePlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);	
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAgePlaylist);
			// Cancellation is checked after the load returns; the expander's flag from an earlier
			// expand in this instance also counts.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))  {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);	
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is set before the broadcast, so receivers calling
						// getLoadedPlaylist get this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra tells receivers why no playlist came back, such as STALE,
					// NOT_FOUND or ERROR_LOADING set in loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
				
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Does not expand the PlaylistItems in its current Playlist,
			// but creates and returns a new one
			String playlistId;
			Playlist expandedPlaylist = null;

			// Expanding needs a loaded playlist; without one the action ends with ERROR_EXPANDING
			// and an error broadcast.
			Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);	
				return;
			}
			
			boolean saveAfterExpanding = false;
			// Missing ids default to 0; the four ids must name string-array resources, since
			// getStringArray throws Resources.NotFoundException for an unknown id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(fileName))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);	
				return;
			} else if (playlist != null) {
				Resources resources = getResources();			
				if (resources != null) {
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					// The new expander gets the old playlist's id, name and metadata, so the
					// expanded playlist keeps the same id.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.author = playlist.author;
						playlistExpander.artwork = playlist.artwork;
						playlistExpander.description = playlist.description;
						playlistExpander.category = playlist.category;
						expandedPlaylist = 
							playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// The expander may have been cancelled from onStartCommand or onDestroy while expand
			// was running.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is told of the expanded playlist before it replaces the old one in
				// loadedPlaylist.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces loadedPlaylist before the broadcast, so a
						// later save or expand uses it.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
				}

				// EXPANDED is overwritten by SAVING and then SAVED or ERROR_SAVING, with a
				// separate saved or error broadcast.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);	
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever loadedPlaylist holds; savePlaylist reports an error if nothing has
			// been loaded.
			savePlaylist(loadedPlaylist, fileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancel is acted on in onStartCommand; by the time the intent arrives here nothing is
			// left to do.
			;
		}
	}
	
	/**
	 * This runs on the main thread when the intent arrives, so a cancel takes effect while the
	 * worker is busy with an earlier intent; the cancel intent is still passed to super, which
	 * queues it for onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}
	
}
