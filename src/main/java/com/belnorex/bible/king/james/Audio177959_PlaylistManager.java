/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load opens a file with PlaylistLoader, rejects
 * it if it is older than the requested maximum age, reads it and publishes it as the static
 * current playlist. An expand takes that current playlist, fills it out from four string-array
 * resources with PlaylistExpander, and can then save the result. A save writes the current
 * playlist to a file. Load, expand and save store their PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so static helpers in other components can query progress. A
 * cancel is handled in onStartCommand on the main thread: it flags the running loader or expander
 * and stops the service.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belnorex.bible.king.james.Playlist.PlaylistExpander;
import com.belnorex.bible.king.james.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio177959_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent matches these with equals. CANCEL is also acted on in onStartCommand, so it
	 * takes effect while another request is still running.
	 */
	private static final String ACTION_LOAD        = "com.belnorex.bible.king.james.Audio177959.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE        = "com.belnorex.bible.king.james.Audio177959.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND      = "com.belnorex.bible.king.james.Audio177959.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL      = "com.belnorex.bible.king.james.Audio177959.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast action shares the prefix from getActionPrefix and is sent with category
	 * DEFAULT, so receivers can register for them with these constants.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private
	volatile boolean cancelled;

	/**
	 * The loader and expander of the running task are kept in fields so a cancel from the main
	 * thread can reach them. savePlaylist reuses playlistLoader for writing.
	 */
	private
	volatile Playlist.PlaylistLoader playlistLoader;
	private
	volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value persisted under key STATUS. Broadcasts report it through EXTRA_STATUS.
	 */
	private
	volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a service instance and is shared with getCurrentPlaylist
	 * callers. The load and expand broadcasts replace it.
	 */
	private static
	Playlist currentPlaylist;

	private
	LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that makes this service load the playlist stored in
	 * the given file, regardless of its age.
	 *
	 * @see IntentService
	 */
	static
	Intent createLoadIntent(Context context, String filename) {
		// loadPlaylist accepts any maxAgeMillis of zero or less, so a max age of 0 turns off the
		// staleness check.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177959_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio177959_PlaylistManager() {
		super("Audio177959_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, one day. This applies when the extra is absent,
				// which never happens for createLoadIntent intents.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and ends in ERROR_LOADING plus an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any of the three sources wins even when the playlist was read.
					// The result is CANCELLED_LOADING and an error broadcast instead of a result.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled() )) {
						if(playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Returning here keeps the loaded and not-loaded paths from falling
						// through to the error broadcast below.
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// filename may be null here, in which case broadcastError leaves EXTRA_FILENAME
				// out.
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already published by a load, an earlier expand or
				// setCurrentPlaylist. Without one it reports ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist != null) {
					Playlist playlist = null;

					String unexpandedId = unexpandedPlaylist.id;
					// A missing resource id defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". A missing filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The constructor takes only id and name; configureExpander copies the
							// remaining metadata before expand runs.
							playlistExpander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if(playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// The arrays go to expand in the order files, titles,
								// descriptions, track types, and build() produces the new
								// playlist.
								playlist = configureExpander(unexpandedPlaylist).expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built while a
					// cancel arrived is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before
						// broadcastPlaylistExpanded replaces currentPlaylist with it.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving runs after the expanded broadcast. Status then moves on to
						// SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
						if(saveAfterExpanding) {
							savePlaylist(playlist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If there is no current playlist, or the filename is null or empty, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Requires playlistExpander to be set. Copies the description, artwork, author and category onto
	 * it before expand() runs.
	 */
	private PlaylistExpander configureExpander(Playlist unexpandedPlaylist) {
		playlistExpander.description = unexpandedPlaylist.description;
		playlistExpander.artwork = unexpandedPlaylist.artwork;
		playlistExpander.author = unexpandedPlaylist.author;
		playlistExpander.category = unexpandedPlaylist.category;
		return playlistExpander;
	}

	static
	boolean isExpanding(ContextWrapper contextWrapper) {
		// These static queries read the persisted status, not the field. They work without a
		// service instance and return whatever status was written last.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static
	boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static
	boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any handler sends a broadcast, since every broadcast method uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stopping the service, including through the stopSelf of a cancel, first cancels pending
		// or running IO.
		cancelIO();
		super.onDestroy();
	}

	private
	void cancelIO() {
		// While saving, the loader is left alone, because savePlaylist writes through this same
		// field and a save in progress should not be marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
	}

	private
	Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stored before open so onStartCommand can cancel this load from the main thread.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			Playlist playlist = null;
			try {
				long currentTime = System.currentTimeMillis();

				playlistLoader.open(this, filename);

				// A failed open sets ERROR_LOADING; a cancel is reported by onHandleIntent.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// open sets the timestamp. With maxAgeMillis 86,400,000, a file 3,600,000 ms old
				// is FRESH. A file 90,000,000 ms old is STALE, and so is one dated in the future
				// (negative age).
				long playlistTimeAgo = currentTime - playlistLoader.timestamp;
				if (!(maxAgeMillis <= 0 || playlistTimeAgo >= 0 && playlistTimeAgo <= maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before onHandleIntent broadcasts it and sets
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to map to
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// After a caught exception playlist is still null, and onHandleIntent sends it as not
			// loaded with the status set here.
			return playlist;
		} else {
			return null;
		}
	}

	private
	void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null or empty filename, or an IOException from save each end in
		// ERROR_SAVING with an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left by an earlier load, which is why cancelIO checks for
			// SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private
	void setStatus(PlaylistStatus status) {
		// commit() writes synchronously on the worker thread, so the static readers see the new
		// status as soon as this returns.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private
	void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private
	void broadcastPlaylistExpanded(final Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private
	void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private
	void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason from the status set just before the call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public
	static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio177959.PlaylistManager.";
	}

	private
	void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				// Stored by enum name so getStatus can turn it back with valueOf.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private
	static
	SharedPreferences getSharedPreferences(ContextWrapper contextWrapper) {
		String prefsName = "com.belnorex.bible.king.james.Audio177959.PlaylistManager";
		// Instance writes and static reads both go through this method, so they use the same
		// private preferences file.
		return contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private
	SharedPreferences getSharedPreferences() {
		return getSharedPreferences(this);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		String key = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = getSharedPreferences(contextWrapper);
		if(sharedPreferences != null && sharedPreferences.contains(key)) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. Every stored value comes from status.name(), so renaming a constant would
			// break reading values already stored.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets other code publish a playlist that a later EXPAND or SAVE request works on.
	 */
	static
	void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static
	Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public
	int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here so they reach a task that is already running.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy and cancelIO.
				stopSelf();
			}
		}
		// The intent is still queued by IntentService, a CANCEL included, which later reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
