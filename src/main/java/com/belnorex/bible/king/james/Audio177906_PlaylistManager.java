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
 * A service (run in the background) for loading, expanding, and saving
 * playlists.
 */
public class Audio177906_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio177906.PlaylistManager.";

	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras

	/**
	 * Name of file to load from or save to
	 */
	public static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";

	// Load
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Expand (PlaylistManager.getCurrentPlaylist() used as original playlist)
	public static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
	// Save after expanding also needs EXTRA_FILENAME extra

	// Broadcasts
	public static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS"; // Available
	// on
	// broadcasts

	private LocalBroadcastManager broadcaster;

	/**
	 * Computed in int before widening: 86,400,000 ms is 24 hours and fits, but 25 or more days
	 * (over 2,147,483,647 ms) would overflow unless written as a long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE act on whatever it holds when
	 * their intent is handled.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Kept in memory for broadcasts and mirrored to SharedPreferences by setStatus so other
	 * components can read it through loadStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL sets this, and nothing here resets it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	// --------------- Methods ---------------

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio177906_PlaylistManager() {
		super("Audio177906_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if a stored
	 * name no longer matches an enum constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferences name must match the one in putStatus; mode 0 is MODE_PRIVATE.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio177906.PlaylistManager", MODE_PRIVATE);

		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.belnorex.bible.king.james.Audio177906.PlaylistManager", MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so loadStatus sees the new value before the
				// following broadcast goes out.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio177906_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); // Is
																							// expanding
																							// also
																							// saving?
	}

	/**
	 * Creates an Intent for loading a playlist, with no expiration.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio177906_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Must be a long: getLongExtra ignores an int extra and would fall back to the 24-hour
		// default. Zero disables the age check in loadPlaylist.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the save loader, so it is left alone while a save is in
		// progress.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); // Cancel expanding
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent serviceIntent, int flags, int startId) {
		// Handled here on the main thread so a cancel takes effect while onHandleIntent is still
		// busy with an earlier intent.
		if ((serviceIntent != null) && ACTION_CANCEL.equals(serviceIntent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading
			}

			if (expander != null) {
				expander.cancel(); // Cancel expanding
			}

			// stopSelf() without a start id stops the service even with intents still queued;
			// onDestroy then cancels any running loader or expander.
			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(serviceIntent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent serviceIntent) {
		if (serviceIntent != null) {
			final String action = serviceIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is absent.
				final long maxAgeMillisecs = serviceIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// Abort the load operation if either the filename is missing or
				// bad, or the process was cancelled mid-load
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled
					// load leaves the status at LOADING.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) { // Fresh
							currentPlaylist = loadedPlaylist;
							broadcastPlaylistLoaded(filename, loadedPlaylist.id);
						} else {
							// Null means stale, not found, or failed; EXTRA_STATUS in the
							// broadcast tells which.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot, so a concurrent setCurrentPlaylist cannot change the playlist being
				// expanded.
				final Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					// All four ids are needed; a missing extra gives 0, and getStringArray(0)
					// throws Resources.NotFoundException.
					final int filesResId = serviceIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = serviceIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = serviceIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = serviceIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveExpandedPlaylist = ((!"".equals(filename)) && serviceIntent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Expand since we have the necessary resources
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Carry the original playlist's settings over
								expander.ownerClass = originalPlaylist.ownerClass;
								expander.repeatMode = originalPlaylist.repeatMode;
								expander.expandMode = originalPlaylist.expandMode;
								expander.shuffleMode = originalPlaylist.shuffleMode;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expansion, so a cancel that arrives during expand() overrides
					// an already built playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								currentPlaylist = expandedPlaylist;
								broadcastPlaylistExpanded(expandedPlaylist.id);
							}

							// Runs after the EXPANDED broadcast; the status then moves to SAVING
							// and then SAVED or ERROR_SAVING.
							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Attempts to load the specified playlist if possible. If the playlist
	 * exists and can be deserialized, then the playlist's save time is checked
	 * against maxAgeMillisecs to see if the playlist meets that expiration
	 * value. The method returns the Playlist if deserialization is successful
	 * and the playlist has not expired; otherwise null is returned.
	 * PlaylistStatus is set accordingly.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the load so the age is measured from the request, not from after
				// the file I/O.
				long now = System.currentTimeMillis(); // Record now
				loader.open(this, filename);

				// If the load was cancelled or failed, abort the load
				// operation; otherwise, if no expiration, keep; otherwise keep
				// if within maxAgeMillisecs, else return null
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failure sets ERROR_LOADING; a cancel leaves the status as set by the
					// caller. No playlist is built.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist; // Cancelled loading (playlist null)
				}

				long lastSaveTime = loader.timestamp;
				long age = now - lastSaveTime;

				// Example: max 86,400,000 and a save 90,000,000 ms ago gives STALE. A negative age
				// (save time in the future) is stale too; maxAgeMillisecs <= 0 keeps any age.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist; // Stale playlist (playlist returned as
										// null)
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);

					return playlist; // Fresh
				}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException is an IOException, so this catch must come first; it
				// prints no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Attempts to save the playlist to the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below.
					return;
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts that a playlist was saved to the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		// The receivers' IntentFilters must list CATEGORY_DEFAULT, because an intent only matches
		// a filter that contains each of its categories.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts that the playlist was not loaded from the filename.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts that the a playlist was loaded from the filename.
	 */
	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts that the a playlist was expanded.
	 */
	private void broadcastPlaylistExpanded(String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts that an error has occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at send time gives the reason for the error.
		broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_STATUS, status.name());

		// Absent rather than null when unknown, so receivers check for the extra itself.
		if (filename != null) {
			broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(Audio177906_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}
}
