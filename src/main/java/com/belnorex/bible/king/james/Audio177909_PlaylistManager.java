/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so static helpers such as readStatus and isLoadingOrExpanding
 * let other components check progress without reaching the service instance. A successful load or
 * expand stores its result in the static currentPlaylist, which a later expand or save reads, so a
 * playlist must be loaded or set before either of them. A cancel request is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

// Manages loading, expanding and saving of playlists in the background.
public class Audio177909_PlaylistManager extends IntentService {

	/**
	 * Common prefix of the action and broadcast strings below; getActionPrefix hands it to other
	 * classes.
	 */
	private static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio177909.PlaylistManager.";

	// Name of the shared preferences that hold the last status.
	private static final String PREFS_NAME = "com.belnorex.bible.king.james.Audio177909.PlaylistManager";
	
	// Following actions are asynchronous and return a local broadcast.
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// This action cancels the currently executing action.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Local broadcast constants
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR           = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.extra.";
	
	// used to pass PlaylistManager status back to calling activity
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Used to transfer data around.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	// Resource ID of a string array of track types.
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// Boolean value
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is shared by all instances and outlives each service run; it is set on a
	 * successful load or expand or through setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	// if we have a running PlaylistLoader, then we can cancel it if asked.
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Written only through setStatus, which also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Built for each expand request and kept after it ends, so onDestroy and onStartCommand can
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by onStartCommand on a cancel request and never cleared, so every later load or
	 * expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast helper uses it, so none of them can run before the
	 * service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio177909_PlaylistManager () {
		super("Audio177909_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes loadPlaylist skip its staleness check.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio177909_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Returns null if the playlist is missing, stale, cancelled or can't be read.
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds ) {

		loader = new Playlist.PlaylistLoader();
		if ( loader == null ) return null;

		long now;
		Playlist playlist = null;
		
		try {
			// The time is taken before open, and the age compares it with loader.timestamp as it
			// stands after open.
			now = System.currentTimeMillis();
			loader.open(this, filename);
			
			// A failure sets ERROR_LOADING. A cancel returns without touching the status, so it
			// stays at whatever the caller last set, normally LOADING.
			if ( loader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
			if ( loader.isCancelled() || loader.hasFailed() ) return playlist;

			final long ageMilliseconds = now - loader.timestamp;
			// Only a positive max age enables this check, and a timestamp in the future also
			// counts as stale. With max age 86400000 and a timestamp 90000000 ms before now, the
			// age of 90000000 exceeds the limit, so the status becomes STALE and null is returned
			// without reading.
			if ( maxAgeMilliseconds > 0 && ( ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) ) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// FRESH is set and AudioService is told only after read returns; an IOException from
			// read skips both and lands in a catch below.
			playlist = loader.read(this);

			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);

		} catch ( FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Falls back to UNKNOWN when no status has been stored yet.
		if (preferences != null && preferences.contains("STATUS")) {
			final String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			// The stored text must be the name of a PlaylistStatus constant; valueOf throws
			// IllegalArgumentException for any other text.
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX; 
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves the playlist and broadcasts the result.
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if ( playlist != null && filename != null && !"".equals(filename) ) {

			setStatus(PlaylistStatus.SAVING);
			
			// The loader is replaced while status is SAVING, and onDestroy leaves a loader alone
			// in that state, so the write is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {

				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					// Returning here keeps the success path out of the error reporting below.
					return;
					
				} catch (IOException ioe ) {
					ioe.printStackTrace();
				}
			}
		}
		
		// Reached for bad input or an IOException; because the status is set first, the error
		// broadcast carries ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Persisting every change lets the static status helpers see the state from outside this
		// instance.
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( sp != null ) {
			final SharedPreferences.Editor editor = sp.edit();
			if ( editor != null ) {
				editor.putString(name, status.name() );
				// commit writes synchronously on the calling thread, so the stored value is in
				// place before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes whatever status was last set, so each caller sets its error or cancel status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than an instance field, so they need only a
	 * ContextWrapper of the same app.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// stop the loader, unless we're saving right now!
		if ( status != PlaylistStatus.SAVING && loader != null ) {

			// Only a loader that is still pending or running is marked CANCELLED.
			if ( loader.isRunning() || loader.isPending() ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
		}
		
		// cancel expander
		if ( expander != null && (expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// LOADING is stored before the filename check, so an invalid request shows as loading
			// until ERROR_LOADING replaces it.
			setStatus(PlaylistStatus.LOADING);

			final String filename  = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to 86400000 ms, while createLoadIntent always supplies 0,
			// which disables the age check.
			final long maxAgeMilliseconds  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// cannot handle null/empty passed in filename
			if ( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist.
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// && binds tighter than ||, so each null check guards only its own isCancelled call;
			// any one of the three makes the load count as cancelled even when a playlist was
			// read.
			if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
				
				// cancelled?
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			
			// success?
			} else if ( playlist != null ) {
				
				if ( playlist != null ) {
					
					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// initialize currently loaded playlist
					currentPlaylist = playlist;
					
					if ( filename != null ) newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
	
					broadcastManager.sendBroadcast(newIntent);
				}
				
			// Couldn't load non-empty playlist.
			} else {
				
				final Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				newIntent.putExtra(EXTRA_STATUS, status.name());
				newIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(newIntent);
			}

		//
		// Expand currently loaded playlist
		//
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Uses the static playlist left by an earlier load, expand or setCurrentPlaylist;
			// without one the request fails at once.
			final Playlist playlist = currentPlaylist;
			if ( playlist == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;

			// All four array ids must be supplied: a missing extra gives 0, which names no
			// resource, so getStringArray throws Resources.NotFoundException.
			final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename still passes this test: with filename null and SAVE_AFTER_EXPANDING
			// true, needToSave is true and savePlaylist then reports ERROR_SAVING.
			final boolean needToSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			// A cancel received before this request began ends it here, before any arrays are
			// read.
			if ( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				final Resources resources = getResources();
				if ( resources != null ) {
					// Stored in the field and not only locally, so a cancel on the main thread can
					// reach it while expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if ( expander != null ) {
						final String[] fileNames = resources.getStringArray(fileNamesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						final Playlist.PlaylistExpander playlistExpander = expander;
						// Category, artwork, description and author are copied from the current
						// playlist onto the expander before expanding.
						playlistExpander.category = playlist.category;
						playlistExpander.artwork = playlist.artwork;
						playlistExpander.description = playlist.description;
						playlistExpander.author = playlist.author;
						expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during expand takes priority over any result, so a cancelled expand never
			// replaces currentPlaylist.
			if ( expander != null && expander.isCancelled() ) {

				// cancelled?
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if ( expandedPlaylist != null ) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if ( expandedPlaylist != null ) {
					
					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// initialize currently loaded playlist
					currentPlaylist = expandedPlaylist;
					
					newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id );
	
					broadcastManager.sendBroadcast(newIntent);
				}

				// The save runs on the same worker after the expanded broadcast is sent, so its
				// saved or error broadcast follows it.
				if ( needToSave ) savePlaylist(expandedPlaylist, filename);

			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			}
			
		//
		// Save currently loaded playlist to disk.
		//
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename  = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// handled in onStartCommand
			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked here on the main thread because IntentService queues intents and handles them
		// one at a time, so a cancel handled in onHandleIntent would wait until the running load
		// or expand had finished.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			// The intent still goes to super below and is queued, and onHandleIntent then does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
