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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio177977_PlaylistManager extends IntentService {
	/**
	 * Actions are matched by exact string. CANCEL is acted on in onStartCommand; the other three
	 * run one at a time on the worker thread.
	 */
	private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus also persists it to prefs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster; // Broadcasts alerts to registered BroadcastReceivers

	/* parameter names */
	static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio177977_PlaylistManager() {
		super("Audio177977_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename) {
		/* Package a filename to load into an intent. Used to launch an intent to load a playlist */
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177977_PlaylistManager.class);
		intent.putExtra(Audio177977_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
		// 86400000 ms (one day).
		intent.putExtra(Audio177977_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load playlist from a file
	// Set maxAge to 0 to skip the age check
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before open(), so age is measured from when the load started.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled open returns null without changing status, so status stays LOADING.
				// A failed one sets ERROR_LOADING.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					long age = now - playlistFile.timestamp;
					// A negative age (file dated in the future) also counts as stale. Example:
					// maxAge 86400000 and a file two days old gives age 172800000, so STALE and
					// null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) { // Playlist file is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = playlistFile.read(this);

						// Success
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read status from shared prefs
	 *
	 * @param context - ContextWrapper
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This prefs name must match the one in writeStatusPref.
		SharedPreferences prefs = context.getSharedPreferences("com.belnorex.bible.king.james.Audio177977.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name is no longer an enum constant, so renaming
				// constants breaks reading older stored values.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the key prefix of this class
	 *
	 * @return String - the key prefix
	 */
	public static String getKeyPrefix() {
		// This is the prefs file name plus a trailing dot.
		return "com.belnorex.bible.king.james.Audio177977.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Save playlist to the given file
	private void savePlaylist(Playlist playlist, String filename) {
		// Any path that does not reach the end of the try (null playlist, null or empty filename,
		// write failure) ends in ERROR_SAVING plus an error broadcast.
		boolean alreadySaved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				alreadySaved = true;
				setStatus(PlaylistStatus.SAVED);
				// Sent after SAVED is committed, so receivers that check readStatus see SAVED.
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!alreadySaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set and save the status
	 *
	 * @param playlistStatus - PlaylistStatus enum
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		writeStatusPref("STATUS", playlistStatus);
	}

	/**
	 * Broadcasts saved message
	 *
	 * @param filename - filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Save status to shared prefs
	 *
	 * @param keySuffix      - key pair key
	 * @param playlistStatus - PlaylistStatus enum
	 */
	private void writeStatusPref(String keySuffix, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences("com.belnorex.bible.king.james.Audio177977.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(keySuffix, playlistStatus.name());
				// commit() writes synchronously, so static readers calling readStatus see the new
				// value at once.
				ed.commit();
			}
		}
	}

	/**
	 * Used to broadcast playlist errors, and carry any available status, filename or ID info
	 *
	 * @param filename - filename
	 * @param playlistID - playlist ID
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus last stored, which tells receivers which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a boolean indicating true if playlist status is EXPANDING
	 *
	 * @param context - ContextWrapper
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value. A status written before the process ended stays until the
		// next setStatus.
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Returns a boolean indicating true if playlist status is LOADING or EXPANDING
	 *
	 * @param context - ContextWrapper
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Returns a boolean indicating true if playlist status is SAVING or EXPANDING
	 *
	 * @param context - ContextWrapper
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	// Lifecycle methods

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this. onCreate runs before any intent is delivered.
		broadcaster = LocalBroadcastManager.getInstance(this); // Instantiate the broadcaster
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a read or write in progress is flagged, which
		// the loader must check for itself.
		if (status != PlaylistStatus.SAVING) { // Don't abort a file save
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Flag the loader to stop
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @param intent - intent passed in
	 *               Processes intent by determining if it is LOAD, SAVE, EXPAND or CANCEL, and dealing with accordingly
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even if a playlist was read, and that playlist is then
					// discarded. cancelRequested stays set for the rest of this instance's life.
					if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success
						if (playlist != null) {
							// Broadcast playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast that playlistfile was not loaded and populated, and flag filename
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This can be STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // Make broadcast reflect any error status
						broadcastIntent.putExtra(EXTRA_FILENAME, filename); // If load failed, flag up which filename was attempted in the error report
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist1 = getCurrentPlaylist();
				if (playlist1 != null) {
					String playlistID = playlist1.id;
					Playlist playlist2 = null;
					// Fetch parameters
					final int filesParam = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesParam = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsParam = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesParam = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameParam = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filenameParam) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist1.id);
						return;
					} else if (playlist1 != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesParam);
								final String[] titles = resources.getStringArray(titlesParam);
								final String[] descriptions = resources.getStringArray(descriptionsParam);
								final String[] trackTypes = resources.getStringArray(trackTypesParam);
								playlistBuilder.description = playlist1.description;
								playlistBuilder.artwork = playlist1.artwork;
								playlistBuilder.author = playlist1.author;
								playlistBuilder.category = playlist1.category;
								playlist2 = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist2 != null) {
							// Success
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist2);

							// Broadcast playlist has been expanded
							if (playlist2 != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting so receivers get the expanded
								// playlist from getCurrentPlaylist.
								currentPlaylist = playlist2;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Save after expanding
							if (saveAfterExpanding) {
								// This moves status on from EXPANDED to SAVING and then SAVED or
								// ERROR_SAVING.
								savePlaylist(playlist2, filenameParam);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist file
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist. If none is set, the result is ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here in onHandleIntent(), cancellation logic is actioned in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent queues intents; a cancel sent
			// there would wait until the running task finished.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the current task
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// This triggers onDestroy, which also cancels a running loader or expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but it does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
