package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio177963_PlaylistManager extends IntentService {

	/**
	 * Private, so load requests come only through createLoadIntent, which always sets both the
	 * filename and the max age.
	 */
	private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio177963.PlaylistManager.broadcast.ERROR";
	// broadcast extras
	public static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	// shared preferences extras
	private static final String EXTRA_STATUS_VALUE = "STATUS";
	private static final String PREFS_NAME = "com.belnorex.bible.king.james.Audio177963.PlaylistManager";


	/**
	 * Mirrored into shared preferences by setStatus; the static is* and readStatus helpers read
	 * the stored copy, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance. Load and expand replace it; expand and
	 * save read it, so a load or setLoadedPlaylist must come before either.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates a load intent.
	 *
	 * @param context an instance of the application context.
	 * @param filename the filename.
	 *
	 * @return the load intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		// instantiate the intent
		Intent i = new Intent(ACTION_LOAD, null, context, Audio177963_PlaylistManager.class);
		// add the arguments
		i.putExtra(EXTRA_FILENAME, filename);
		// NOTE: this will cause the playlist to be loaded no matter how old it is!
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	/**
	 * Loads a playlist.
	 *
	 * @param filename the name of the playlist file.
	 * @param maxAgeMills the acceptable playlist age.
	 * <p>
	 * Specify 0 (or less) to allow any age.
	 *
	 * @return the playlist -or- null if none was found.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMills) {
		Playlist playlist;
		PlaylistStatus status;
		long age;
		long now;

		playlist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {

			try {
				// Taken before load so the time spent loading does not count toward the playlist's
				// age.
				now = System.currentTimeMillis();
				storage.open(this, filename);
				// A cancelled or failed load that throws nothing returns null; a cancelled one
				// leaves the status at LOADING and a failed one sets ERROR_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					age = now - storage.timestamp;
					// maxAgeMills of 0 or less accepts any age. Otherwise, e.g. a timestamp 1000
					// ms old against the one-day default of 86,400,000 is FRESH; a timestamp in
					// the future gives a negative age and is STALE.
					if (maxAgeMills <= 0L || (age >= 0L && age <= maxAgeMills)) {
						playlist = storage.read(this);
						// aka. loaded
						status = PlaylistStatus.FRESH;
						setStatus(status);
						// Runs on the worker thread before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
				} else if (storage.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separate from read errors; both return
				// null.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return playlist;
	}

	/**
	 * Reads the playlist manager status from the shared preferences file.
	 *
	 * @param contextWrapped an instance of the application context, e.g., from a service.
	 *
	 * @return the status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapped) {
		// Reads the persisted value so callers without the service instance still see the last
		// status written.
		PlaylistStatus playlistOperationStatus;
		SharedPreferences sp;

		playlistOperationStatus = PlaylistStatus.UNKNOWN;
		sp = contextWrapped.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(EXTRA_STATUS_VALUE)) {
				// The stored string must be a PlaylistStatus name as putStatus writes it; any
				// other value makes valueOf throw IllegalArgumentException.
				playlistOperationStatus = PlaylistStatus.valueOf(sp.getString(EXTRA_STATUS_VALUE, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistOperationStatus;
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix.
	 */
	public static String getPrefix() {
		// Same leading text as the action and broadcast names above.
		return "com.belnorex.bible.king.james.Audio177963.PlaylistManager.";
	}

	/**
	 * Sets the playlist loaded by the service.
	 *
	 * @param playlist the playlist.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 *
	 * @param playlist the playlist.
	 * @param filename the playlist filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		PlaylistStatus status;

		status = PlaylistStatus.SAVING;
		// SAVING is set only for valid arguments; a null playlist or a null or empty filename goes
		// straight to ERROR_SAVING.
		if (playlist != null 
						&& filename != null 
						&& !"".equals(filename)) {
			setStatus(status);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				// While the status is SAVING, onDestroy leaves this loader's state alone.
				storage.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);
				// notify interested parties that the playlist was saved
				broadcastPlaylistSaved(filename);
				// Skips the error path; an IOException falls through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	/**
	 * Sets the playlist manager status in memory and in the shared preferences file.
	 *
	 * @param status the playlist manager status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError puts this field's name into its broadcast.
		this.status = status;
		// persist the value so when the system shuts us down we do not lose it
		putStatus(EXTRA_STATUS_VALUE, status);
	}

	/**
	 * Sends a broadcast announcing that the playlist was saved.
	 * {@link #BROADCAST_PLAYLIST_SAVED}
	 *
	 * @param filename the playlist filename.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent i;

		// intent to be broadcast
		i = new Intent();
		// add the action so listeners can filter and handle this intent
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		// add the category
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// add the filename
		i.putExtra(EXTRA_FILENAME, filename);
		// broadcast the intent
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Puts a status in the preferences file.
	 *
	 * @param key the preferences key.
	 * @param status the status.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sp;
		SharedPreferences.Editor spe;

		sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				spe.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast.
	 *
	 * @param filename the playlist filename, or null.
	 * @param playlistId the playlist id, or null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// EXTRA_STATUS carries the current field, so callers call setStatus before this.
		Intent i;

		// intent to be broadcast summarizing the error
		i = new Intent();
		// add the action so listeners can filter and handle this intent
		i.setAction(BROADCAST_ERROR);
		// add the category
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// add the status
		i.putExtra(EXTRA_STATUS, status.name());
		// add the filename
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		// add the playlist id
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcast the intent
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Gets the loaded playlist.
	 *
	 * @return the loaded playlist; else null if no playlist was loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicates if the playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapped) {
		// Reflects the last persisted status, which stays until the next setStatus, even across
		// restarts.
		PlaylistStatus status;

		status = readStatus(contextWrapped);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapped) {
		PlaylistStatus status;

		status = readStatus(contextWrapped);
		return status == PlaylistStatus.LOADING
						|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapped) {
		PlaylistStatus status;

		status = readStatus(contextWrapped);
		return status == PlaylistStatus.SAVING
						|| status == PlaylistStatus.EXPANDING;
	}

	public Audio177963_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio177963_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled; a pending or running expander always
		// is.
		if (status != PlaylistStatus.SAVING
						&& storage != null
						&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
						&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final boolean SAVE_AFTER_EXPANDING_DEFAULT = false;
		// One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. Used only when a load intent lacks the
		// extra, since createLoadIntent always sends 0.
		final long MAX_AGE_MILLISECS_DEFAULT = 1000L * 60L * 60L * 24L;
		PlaylistStatus status;
		String action;
		int filesId;
		int titlesId;
		int descriptionsId;
		int trackTypesId;
		Playlist loadedPlaylist;
		Playlist playlist;
		Resources res;
		String filename;
		Intent i;
		String playlistIdGrabbed;
		boolean saveAfterExpanding;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				status = PlaylistStatus.LOADING;
				setStatus(status);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMills = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMills);
					// Cancellation is seen through three flags: the service flag from
					// onStartCommand, the loader state and the expander state.
					if (!cancelled) {
						if (storage == null || !storage.isCancelled()) {
							if (expander == null || !expander.isCancelled()) {
								// The static reference is set before broadcasting so receivers can
								// fetch it with getLoadedPlaylist.
								if (playlist != null) {
									// intent to be broadcast summarizing the playlist
									i = new Intent();
									// add the action so listeners can filter and handle this intent
									i.setAction(BROADCAST_PLAYLIST_LOADED);
									// add the category
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// save the playlist so listeners can acquire a reference
									Audio177963_PlaylistManager.loadedPlaylist = playlist;
									// add the filename
									i.putExtra(EXTRA_FILENAME, filename);
									// add the playlist id
									i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									// broadcast the intent
									broadcaster.sendBroadcast(i);
									return;
								}

								// intent to be broadcast announcing that no playlist was loaded
								i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
								i.putExtra(EXTRA_STATUS, this.status.name());
								i.putExtra(EXTRA_FILENAME, filename);
								broadcaster.sendBroadcast(i);
								return;
							}
						}
					}
					// Reached only when one of the cancellation flags was set.
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}
				// if we reach here the result has to be an error
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				// Expansion works on the playlist left by the last load; without one it ends in
				// ERROR_EXPANDING with no id or filename.
				loadedPlaylist = Audio177963_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					playlist = null;
					// save the id so we can double check
					playlistIdGrabbed = loadedPlaylist.id;
					// retrieve the resource ids
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// An absent resource id extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// retrieve the filename to save the expanded playlist to
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// allow defaults for null, but care for empty strings
					saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									SAVE_AFTER_EXPANDING_DEFAULT);
					// A cancel that arrived before expansion started skips the work entirely.
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// another thread while expand runs.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								files = res.getStringArray(filesId);
								titles = res.getStringArray(titlesId);
								descriptions = res.getStringArray(descriptionsId);
								trackTypes = res.getStringArray(trackTypesId);
								// copy related fields from the loaded playlist
								expander.description = loadedPlaylist.description;
								expander.artwork = loadedPlaylist.artwork;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								// The four arrays are read from resources and passed together; the
								// folder, suffix, prefix and format come from the loaded playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked even if a playlist was built, so a cancel during expand discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistIdGrabbed);
						return;
					}
					if (playlist != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						// Receives the expanded playlist, before the static reference is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// intent to be broadcast summarizing the playlist
							i = new Intent();
							// add the action so listeners can filter and handle this intent
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							// add the category
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// save the expanded playlist so listeners can acquire a reference
							Audio177963_PlaylistManager.loadedPlaylist = playlist;
							// add the playlist id
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// broadcast the intent
							broadcaster.sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast; a null filename with the flag
						// set ends in ERROR_SAVING inside savePlaylist.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistIdGrabbed);
					}
				} else {
					// if we reach here the result has to be an error and we don't
					// know the playlist id or the filename yet ...
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				loadedPlaylist = Audio177963_PlaylistManager.loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Runs on the main thread while onHandleIntent works on the worker thread, so a cancel
		// takes effect mid-operation instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Only ever set to true here, so it stays set for the rest of this instance and later
			// queued intents see it.
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued and reaches onHandleIntent, which does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
