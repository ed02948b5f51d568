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
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on its worker
 * thread. The status is stored in shared preferences so other components can poll it through
 * readStatus.
 */
public class Audio178015_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class resets it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * This playlist might not be the most recently created one but instead the
	 * most recently created one that was made current (either because it was
	 * expanded, or newly loaded, etc.)
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader the worker thread last assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public Audio178015_PlaylistManager() {
		super("Audio178015_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				"com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.LOAD", null, context,
				Audio178015_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the age check in loadPlaylistFile. Without this extra,
		// onHandleIntent defaults to one day.
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Attempts to load a playlist from the specified file's name. Sets status
	 * indicating if the file is older than the maximum allowed age for a
	 * playlist.
	 * 
	 * @param filename
	 *            the playlist's source file
	 * @param maxAgeMilisecs
	 *            the maximum allowed time since the playlist was saved to its
	 *            source file
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylistFile(final String filename,
			final long maxAgeMilisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the read was cancelled, no status is set here. The caller's LOADING stays
				// stored and null is returned.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long lastModified = loader.timestamp;
						long ageMilisecs = now - lastModified;
						// Example: with a limit of 86400000 and a file saved 2 hours ago, the age
						// is 7200000 and the playlist is FRESH. A negative age (modified time
						// after now) counts as STALE unless the limit is 0 or less.
						if (maxAgeMilisecs <= 0
								|| (ageMilisecs >= 0 && ageMilisecs <= maxAgeMilisecs)) {
							// Within the time limit...
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the playlist manager's current status from the preferences. Returned
	 * variable indicates if the expander or loader is working.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus pl_status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper
				.getSharedPreferences("com.belnorex.bible.king.james.Audio178015.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key gives UNKNOWN. A stored string that names no PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException.
			if (prefs.contains("STATUS")) {
				pl_status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return pl_status;
	}

	/**
	 * Gets the prefix shared by the playlist manager's names.
	 * 
	 * @return the name prefix
	 */
	public static String getPrefsName() {
		return "com.belnorex.bible.king.james.Audio178015.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to disk. Broadcasts an intent after saving
	 * stating the save was successful. Otherwise broadcasts an error intent.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the name of the file to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Check arguments.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field. While the status is SAVING, onDestroy leaves this loader
		// alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so receivers that call readStatus already see
			// it.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Use this when setting the status. Sets the status in the preferences so
	 * other components can know the status; that is, this *must* be used to set
	 * the status.
	 * 
	 * @param st
	 *            the status to set
	 */
	private void setStatus(PlaylistStatus st) {
		// The in-memory copy goes into broadcast extras. The preference copy is what the static
		// is* helpers read.
		status = st;
		storeStatus("STATUS", st);
	}

	/**
	 * Broadcasts an intent containing information about the specified filename.
	 * Other components can use it to notify the user or do other actions.
	 * 
	 * @param filename
	 *            the filename used to save the playlist file
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
				"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
				filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the playlist manager's preferences. Other components can read
	 * this to determine the manager's state.
	 * 
	 * @param key
	 *            the preference key
	 * @param st
	 *            the status to store
	 */
	private void storeStatus(final String key, final PlaylistStatus st) {
		SharedPreferences prefs = getSharedPreferences(
				"com.belnorex.bible.king.james.Audio178015.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, st.name());
				// commit writes synchronously, so the status is persisted before any broadcast
				// that follows.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an intent stating that there was an error loading, expanding
	 * or saving a playlist.
	 * 
	 * @param filename
	 *            the file used by the loader, or null
	 * @param playlistId
	 *            the id of the playlist being expanded, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the in-memory status, so setStatus must run before every call to this method.
		intent.putExtra(
				"com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus plStatus = readStatus(wrapper);
		return plStatus == PlaylistStatus.LOADING
				|| plStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus plStatus = readStatus(wrapper);
		return plStatus == PlaylistStatus.SAVING
				|| plStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Kills any reading or expanding operations.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not flagged cancelled on destroy. Only expanding is cancelled
		// regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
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
			if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Stored before the filename check, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				final long maxAgeMS = intent
						.getLongExtra(
								"com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylistFile(filename,
							maxAgeMS);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// rather than PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancelled while loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist == null) {
						// Not found, or stale, or error.
						Intent result = new Intent();
						// The status extra is NOT_FOUND, STALE or ERROR_LOADING.
						result.setAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(
								"com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
								status.name());
						result.putExtra(
								"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
								filename);
						localBroadcastManager.sendBroadcast(result);
					} else {
						if (newPlaylist != null) {
							Intent result = new Intent();
							result.setAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes current only once loaded and not cancelled.
							currentPlaylist = newPlaylist;
							result.putExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
									filename);
							result.putExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							localBroadcastManager.sendBroadcast(result);
						}
					}
				} else {
					// No filename given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}
			} else if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Playlist should already be loaded or otherwise created.
				final Playlist currentPlaylist = com.belnorex.bible.king.james.Audio178015_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// All four array ids must be supplied. The default 0 is not a valid resource
					// id, so getStringArray would throw.
					final int filesResId = intent
							.getIntExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Resources rsrc = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null
							&& (rsrc = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.name);
						if (expander != null) {
							final String[] files = rsrc
									.getStringArray(filesResId);
							final String[] titles = rsrc
									.getStringArray(titlesResId);
							final String[] descriptions = rsrc
									.getStringArray(descriptionsResId);
							final String[] trackTypes = rsrc
									.getStringArray(trackTypesResId);
							// Copies the playback settings so the expanded playlist keeps them.
							expander.category = currentPlaylist.category;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.expandMode = currentPlaylist.expandMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							newPlaylist = expander.expand(files, titles, descriptions,
											trackTypes).build();
						}
					}
					if (expander != null && expander.isCancelled()) {
						// Cancelled while expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The static field is
						// replaced with the expanded one only below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent result = new Intent();
							result.setAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							com.belnorex.bible.king.james.Audio178015_PlaylistManager.currentPlaylist = newPlaylist;
							result.putExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							localBroadcastManager.sendBroadcast(result);
						}
						// Runs after the EXPANDED broadcast. The status then moves on to SAVING,
						// and then to SAVED or ERROR_SAVING.
						if (save) {
							// Only save a non-null playlist.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Expanding produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// An error occurred.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					broadcastError(null, null);
				}
			} else if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. If it is null, savePlaylist reports ERROR_SAVING.
				Playlist pl = com.belnorex.bible.king.james.Audio178015_PlaylistManager.currentPlaylist;
				final String filename = intent
						.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filename);
			} else if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled here on the main thread because onHandleIntent processes queued intents
				// in order and would see CANCEL only after the running work ended.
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

		// CANCEL is still queued by the superclass and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
