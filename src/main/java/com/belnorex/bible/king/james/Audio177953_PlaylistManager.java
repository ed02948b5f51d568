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

/**
 * An {@link IntentService} subclass for performing playlist loader tasks on a handler thread.
 */
public class Audio177953_PlaylistManager extends IntentService {

	// Intent actions and extras
	private static final String ACTION_LOAD_PLAYLIST = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.action.LOAD";
	/**
	 * CANCEL is acted on in onStartCommand and ignored when it later reaches onHandleIntent.
	 */
	private static final String ACTION_SAVE_PLAYLIST = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_LOAD_AND_EXPAND = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions and extras
	private static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

	// SharedPreferences
	private static final String PREFS_NAME = "com.belnorex.bible.king.james.Audio177953.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist
	 * without one.
	 */
	private static Playlist currentPlaylist; // Currently loaded playlist

	/**
	 * Replaced on every load and save, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore; // For loading and saving playlists
	private volatile Playlist.PlaylistExpander expander; // For expanding playlists

	/**
	 * Set by a cancel request and never cleared in this instance; a new instance starts with
	 * false.
	 */
	private volatile boolean cancelled; // Whether playlist load/expand has been cancelled

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a new {@link Intent} to load a playlist.
	 * 
	 * @param context Context used to address this service
	 * @param filename Filename to load the playlist from
	 * @return Intent that starts loading the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio177953_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the age check
		return intent;
	}

	/**
	 * Load a playlist file.
	 * 
	 * @param filename Filename to load the playlist from
	 * @param maxAgeMillis Maximum age (in milliseconds) that a playlist can be to be considered fresh. Set to 0 to disable this check.
	 * 
	 * @return The loaded playlist, or null if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Returns null when the file is missing, stale, unreadable, cancelled or failed; a
		// failure sets ERROR_LOADING and a cancel keeps whatever status the caller set.
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before read so the time spent reading does not count toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) { // Execution completed
					// Check age. A negative age counts as stale
					long age = currentTimeMillis - playlistStore.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp one hour old give age
					// 3,600,000, which is fresh.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist over to AudioService
						AudioService.onPlaylistLoaded(playlist);
					} else { // Stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// No file found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				// FileNotFoundException is an IOException, so it must be caught above this handler
				// to end in NOT_FOUND.
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/** 
	 * Get the current status of the playlist manager
	 * 
	 * @return Status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN when the key was never written. A stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public final static String getPreferencePrefix() {
		return "com.belnorex.bible.king.james.Audio177953.PlaylistManager.";
	}

	/**
	 * Set a new value for the current playlist. To be used to force a new playlist manually.
	 * 
	 * @param playlist New playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Only replaces the field; there is no status change and no broadcast.
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 * 
	 * @param playlist Playlist to save
	 * @param filename Filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING with
		// an error broadcast.
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING keeps onDestroy from cancelling the store while it writes.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					// Status is committed before the broadcast so receivers calling readStatus see
					// SAVED.
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
				} 
			}
		}

		if (!success) {
			// Report the save error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Private method to handle settings of status.
	 * 
	 * @param status New status
	 */
	private void setStatus(PlaylistStatus status) {
		// Save status in local variable and SharedPreferences
		this.status = status;
		// commit() writes synchronously, so static readers such as isExpanding see the new status
		// once this returns. The field serves onDestroy and broadcastError.
		saveStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Send broadcast that a playlist has been saved.
	 * 
	 * @param filename Filename of the saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		// Add data
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Every category on the intent must appear in a receiver's filter, so filters must list
		// CATEGORY_DEFAULT.
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a playlist status onto SharedPreferences so it can be read back with {@link #readStatus(ContextWrapper)}.
	 * 
	 * @param key Key to save as
	 * @param status Status to save
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Send error intent for broadcast.
	 * 
	 * @param filename Filename (for loading and saving errors)
	 * @param playlistId Playlist ID (for expansion errors)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Getter for the current playlist.
	 * 
	 * @return Current saved playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check whether the playlist manager is in the process of expanding a playlist.
	 * 
	 * @return Whether a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, which keeps the last value written even by an earlier
		// process of this app.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether the playlist manager is in the process of loading or expanding a playlist.
	 * 
	 * @return Whether a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether the playlist manager is in the process of saving or expanding a playlist.
	 * 
	 * @return Whether a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio177953_PlaylistManager() {
		super("Audio177953_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(Audio177953_PlaylistManager.this);
	}

	@Override
	public void onDestroy () {

		// Make sure any loader (still) running is cancelled when this service is destroyed. Saving is not cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Make sure any expander still running is cancelled when this service is destroyed
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		// Cancels first, then lets IntentService stop its worker looper.
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Intents are handled one at a time on the worker thread in arrival order, so a save
		// queued after a load sees that load's currentPlaylist.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// Set before the filename check, so an empty filename goes from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				// Parse intent data
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the maximum age is 86,400,000 ms, which is 24 hours;
				// createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {

					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Send results
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Publish results
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// Keep the result in memory so it can be read back via getCurrentPlaylist()
								setCurrentPlaylist(playlist);
								// Add data to intent
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// Send broadcast
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else { // Other reasons for failure to load and reflect back the status of loading
							// Publish results
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Add data
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Send broadcast
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// No filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Read once so a concurrent setCurrentPlaylist cannot swap the playlist during
				// expansion.
				final Playlist currentPlaylistCopy = currentPlaylist;
				if (currentPlaylistCopy != null) {
					final String playlistId = currentPlaylistCopy.id;

					// Expand playlist
					Playlist playlist = null;

					// Parse intent data
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


					// A cancel handled before this intent skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The constructor takes only id and title; the other metadata is
							// copied from the current playlist below.
							expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylistCopy.description;
								expander.category = currentPlaylistCopy.category;
								expander.author = currentPlaylistCopy.author;
								expander.artwork = currentPlaylistCopy.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the playlist that was expanded over to AudioService
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Publish results
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Keep the result in memory so it can be read back via getCurrentPlaylist()
							setCurrentPlaylist(playlist);
							// Add data to intent
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Send broadcast
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the broadcast, so status moves on from EXPANDED to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Parse intent data
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL_LOAD_AND_EXPAND.equals(action)) {
				// Ignore intent meant to be caught via onStartCommand
			}

		}

	}

	/**
	 * Handles cancel requests right away instead of queueing them for onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as soon as the intent arrives, so a cancel reaches the loader or
		// expander while the worker thread is busy.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_LOAD_AND_EXPAND.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which applies the same cancellation.
				stopSelf();
			}
		}

		// The cancel intent is still queued by IntentService, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
