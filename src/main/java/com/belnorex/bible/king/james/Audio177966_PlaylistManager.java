/*
 * Runs playlist jobs (load from a file, expand with string-array resources, save to a file,
 * cancel) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Each step records a PlaylistStatus in a field and in SharedPreferences, so the static
 * readStatus and is* helpers can query it from other components without a service instance. The
 * result of a load or expand becomes the static currentPlaylist, and EXPAND and SAVE both work on
 * it, so a load or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the
 * main thread, which sets the volatile flags that the busy worker checks.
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

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio177966_PlaylistManager extends IntentService {
	private static final String GLOBAL_KEY_PREFIX = "com.belnorex.bible.king.james.";
	private static final String PACKAGE_NAME = "com.belnorex.bible.king.james";

	public static final String LOAD_PLAYLIST = PACKAGE_NAME + ".Audio177966.PlaylistManager.action.LOAD";
	public static final String EXPAND_PLAYLIST = PACKAGE_NAME + ".Audio177966.PlaylistManager.action.EXPAND";
	public static final String SAVE_PLAYLIST = PACKAGE_NAME + ".Audio177966.PlaylistManager.action.SAVE";
	public static final String CANCEL = PACKAGE_NAME + ".Audio177966.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_LOADED = PACKAGE_NAME + ".Audio177966.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio177966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio177966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PACKAGE_NAME + ".Audio177966.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PACKAGE_NAME + ".Audio177966.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFKEY_STATUS = "STATUS";

	/**
	 * Shared by every instance of the service and read by EXPAND and SAVE; set by
	 * setCurrentPlaylist and whenever a load or expand is broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio177966_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio177966_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist from a local file.
	 * 
	 * @param context
	 * @param filename
	 *            a filename or relative path, may be fully qualified
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio177966_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the freshness check; without this extra,
		// onHandleIntent defaults to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename
	 *            a relative or fully qualified filename
	 * @param maxAgeMillisecs
	 *            if 0 < maxAgeMillisecs, the local playlist must be fresher
	 *            than maxAgeMillisecs
	 * @return the loaded playlist, or null if a fresh one could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field rather than a local so CANCEL or onDestroy can mark it cancelled
		// while open or read is still running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not add to the measured age.
				long nowMillisecs = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 86,400,000 and a timestamp 3,600,000 ms old gives age
					// 3,600,000, so the playlist is read and marked FRESH; a timestamp in the
					// future gives a negative age and counts as STALE.
					long ageMillisecs = nowMillisecs - loader.timestamp;
					if (0 < maxAgeMillisecs) {
						if (0 <= ageMillisecs && ageMillisecs <= maxAgeMillisecs) {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							// Notify the AudioService of the loaded playlist.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the AudioService of the loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the file is stale, missing, unreadable or cancelled, and the status tells
		// which case occurred.
		return playlist;
	}

	/**
	 * 
	 * @param context
	 * @return the status of the last save, load or expand operation. Status may
	 *         persist while the app is shut down.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one used in writeStatus, or the stored status is
		// never found.
		final SharedPreferences prefs = context.getSharedPreferences(GLOBAL_KEY_PREFIX + "Audio177966.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name; the default is unused because contains was checked.
			status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return GLOBAL_KEY_PREFIX + "Audio177966.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save also goes through the loader field, but onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error reporting below, which is reached only by bad
					// input or an IOException.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the status and persists it to the shared prefs.
	 * 
	 * @param status
	 *            the current status
	 */
	private void setStatus(PlaylistStatus status) {
		// The broadcasters read this field for EXTRA_STATUS, so each caller sets the status before
		// it broadcasts.
		this.status = status;
		writeStatus(PREFKEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Writes a status to shared prefs. If the prefs or their editor are not
	 * available, nothing is written.
	 * 
	 * @param key
	 *            prefs key
	 * @param status
	 *            the status to write.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(GLOBAL_KEY_PREFIX + "Audio177966.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made just after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return null if no playlist has been loaded or created.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted value, so a status left by a process that died mid-job (for
	 * example LOADING) stays in effect until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and below as saving as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress; a pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours (86,400,000 ms) when the intent has no max age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancelled job reports CANCELLED_LOADING even if a playlist was read,
					// because any of the three cancel markers takes precedence.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				boolean saveAfterExpanding = false;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					// Each id defaults to 0 if missing; getStringArray throws
					// Resources.NotFoundException for an id that is not a string-array resource,
					// so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descRsrcId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set the later
					// savePlaylist call rejects it and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Kept in the field so CANCEL and onDestroy can call cancel on it
							// during expand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] extTitles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descRsrcId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's properties to the expander
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;

								newPlaylist = expander.expand(files, extTitles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a playlist built before the cancel took
					// effect is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the AudioService of the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							// broadcastPlaylistExpanded also makes the new playlist current, so a
							// later SAVE writes the expanded version.
							broadcastPlaylistExpanded(newPlaylist);
						}

						if (saveAfterExpanding) {
							// The save then moves the status from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING, and sends its own broadcast after the
							// expanded one.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST.equals(action)) {
				// Set here and set again by savePlaylist; with null input it ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent msg = new Intent();
		msg.setAction(PLAYLIST_EXPANDED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the current one before listeners hear about it.
		currentPlaylist = playlist;
		msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(msg);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent msg = new Intent();
		msg.setAction(PLAYLIST_NOT_LOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msg);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent msg = new Intent();
		msg.setAction(PLAYLIST_LOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast, so receivers calling
		// getCurrentPlaylist get it.
		currentPlaylist = playlist;
		msg.putExtra(EXTRA_FILENAME, filename);
		msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Runs on the main thread when the intent arrives, so a CANCEL takes effect while the worker
	 * is still busy instead of waiting behind the job in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
