/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once from onStartCommand on the main thread. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so the static helpers can
 * report progress to any ContextWrapper. A successful load stores the playlist in the static
 * loadedPlaylist. Expand builds a new playlist from that one plus four string-array resources,
 * replaces it, and can then save it. Save writes whatever playlist is current, so expand and save
 * need an earlier load or setLoadedPlaylist. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name.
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

public class Audio177931_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; successful LOAD and EXPAND requests set it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
	 * thread may mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, then read by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.action.SAVE";
	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always puts 0L, so its
	 * intents accept a file of any age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;	// 24 hours
	private static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio177931.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS = "STATUS";
	private static final String PREF_FILE_NAME = "com.belnorex.bible.king.james.Audio177931.PlaylistManager";

	// This constructor is required, and calls the super IntentService(String) constructor with a name for the worker thread.
	public Audio177931_PlaylistManager() {
		super("Audio177931_PlaylistManager");
	}
	
	// Helper method to create an Intent with the action ACTION_LOAD.
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so startService delivers it to this service; the zero max
		// age makes loadPlaylist skip the age test.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177931_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load a playlist object
	//
	// filename	File name of playlist file to load
	// maxAgeMilliseconds	Maximum age of the file; zero or less accepts any age
	//
	// Returns loaded playlist object if successful, or null otherwise
	//
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist result = null;

		// Kept in the field rather than a local so a cancel arriving on the main thread can reach
		// the loader while open or read is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return result;
		}

		try {
			long currentTime = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			// A cancelled open returns null and leaves the status at LOADING; onHandleIntent's
			// cancel check then turns it into CANCELLED_LOADING.
			if (playlistLoader.isCancelled()
					|| playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// Age of the file as measured when loading started. For example, with the 86,400,000
			// ms default and a timestamp 90,000,000 ms old, loadedTime exceeds the limit, so the
			// result is STALE and null. A timestamp in the future gives a negative age, which is
			// also STALE unless the limit is zero or less.
			long loadedTime = currentTime - playlistLoader.timestamp;
			if (	maxAgeMilliseconds <= 0
					|| (	loadedTime >= 0
							&& loadedTime <= maxAgeMilliseconds)) {
				// The file is read only after it passes the age test. AudioService hears of the
				// new playlist here, before onHandleIntent stores it in the static field.
				result = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent; valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(KEY_STATUS)) {
				String statusName = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public static String getPreferencesPrefix() {
		return PREF_FILE_NAME + ".";
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Checked before SAVING is written, so a rejected request goes straight to ERROR_SAVING;
		// setStatus comes first because broadcastError reads the status field.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // Error broadcast
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone, so destroying the service
		// does not cancel a save in progress.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // Error broadcast
			return;
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns; blocking is acceptable here on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		if (sharedPreferencesEditor == null) {
			return;
		}
		sharedPreferencesEditor.putString(key, playlistStatus.name());
		sharedPreferencesEditor.commit();
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status field, so callers must call setStatus first; a null filename or id
	 * is left out of the intent.
	 */
	private void broadcastError(String filename, String loadedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (loadedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; the framework calls onCreate before onStartCommand
		// and onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is only cancelled when no save is running; the expander is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending()
						|| playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending()
					|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	// Called on a worker thread by the Android framework in response to startService(Intent), 
	// handling incoming Intent objects in the order in which they were received. 
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is written before the extras are checked, so isLoadingOrExpanding reports
			// true from the start of the request.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null
					|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
			
			// Cancellation outranks success: even a playlist that loaded is then not stored in the
			// static field, and only a CANCELLED_LOADING error goes out.
			if (	cancelled
					|| playlistLoader != null && playlistLoader.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast is sent, so receivers that call
					// getLoadedPlaylist see the new playlist.
					Audio177931_PlaylistManager.loadedPlaylist = loadedPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// This local copy shadows the static field, so the whole expansion works from one
			// snapshot.
			final Playlist loadedPlaylist = Audio177931_PlaylistManager.loadedPlaylist;
			String loadedPlaylistId = null;
			if (loadedPlaylist != null) {
				loadedPlaylistId = loadedPlaylist.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
			}

			Playlist expandedPlaylist = null;
			// A missing extra gives 0, which getStringArray rejects by throwing
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename is not equal to "", so it passes this test; with the flag set,
			// savePlaylist then reports ERROR_SAVING for it.
			final boolean saveAfterExpanding
					= !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// This flag is checked only once, before building; a cancel that arrives during
			// expansion shows up through playlistExpander.isCancelled below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else if (loadedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					if (playlistExpander != null) {
						String[] urls = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the loaded one's id, name, description,
						// artwork, category and author. Only the tracks come from the resource
						// arrays.
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.artwork = loadedPlaylist.artwork;
						playlistExpander.category = loadedPlaylist.category;
						playlistExpander.author = loadedPlaylist.author;
						expandedPlaylist 
							= playlistExpander.expand(
									urls,
									titles,
									descriptions,
									trackTypeStrings
									)
								.build();
					}
				}
			}
			
			if (	playlistExpander != null
					&& playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
			else if (expandedPlaylist != null) {
				// EXPANDED is set before the optional save, which then moves the status on to
				// SAVING and either SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist; the static field is switched to it just below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio177931_PlaylistManager.loadedPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			// Saves the current static playlist, whether it came from a load, an expand or
			// setLoadedPlaylist; a null one becomes ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	// Allows the request to be cancelled
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the queued CANCEL intent later does nothing in onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through cancel(); stopSelf then asks the framework to stop the
					// service, which leads to onDestroy.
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
	
}
