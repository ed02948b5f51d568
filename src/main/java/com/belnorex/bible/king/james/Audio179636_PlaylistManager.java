/*
 * Runs playlist jobs (load from a file, expand the current playlist with entries from string-array
 * resources, and save) one intent at a time on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Progress is kept in a status that setStatus writes both to a field
 * and to private SharedPreferences, so other components can poll it through the static isLoading,
 * isSaving and isExpanding helpers. The playlist being worked on lives in a static field shared
 * across the app: a successful load or expand replaces it, and SAVE writes it out. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the loader, the expander and a
 * volatile field that the worker checks.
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

public class Audio179636_PlaylistManager extends IntentService {
	public Audio179636_PlaylistManager() {
		super("Audio179636_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with max age 0, which makes loadPlaylist skip the staleness check and
	 * accept a file of any age; the string literals match ACTION_LOAD, EXTRA_FILENAME and
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
				"com.belnorex.bible.king.james.Audio179636.PlaylistManager.action.LOAD",
				null, context, Audio179636_PlaylistManager.class);
		intent.putExtra(
				"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or the loader is cancelled or
	 * failed. A failure sets ERROR_LOADING; after a cancel no status is set here, so it stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before open, so the time spent opening does not count
				// toward the file's age.
				long millis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is now minus the timestamp stored with the file; e.g. with maxAge
					// 86400000 (24 hours) and a timestamp 30 hours old, age is 108000000, which
					// exceeds the limit and marks the file STALE without reading it.
					final long ageInMillisecs = millis - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale; a maxAge of zero or less turns the check off.
					if ((maxAgeMillisecs > 0L)
							&& ((ageInMillisecs < 0L) || (ageInMillisecs 
									> maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist here, before the static shared
						// field is set in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist); 
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			} 
		} 
		return playlist;
	} 

	/**
	 * Reads the status last committed by setStatus, returning UNKNOWN when none is stored; a
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.belnorex.bible.king.james.Audio179636.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		return retVal;
	} 

	public static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio179636.PlaylistManager.";
	} 

	public static final String BROADCAST_ACTION_PREFIX =
			"com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.";

	public static final String ACTION_PREFIX =
			"com.belnorex.bible.king.james.Audio179636.PlaylistManager.action.";

	public static final String EXTRA_PREFIX =
			"com.belnorex.bible.king.james.PlaylistManager.extra.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * These extras name string-array resources read by EXPAND; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Created in onCreate; every broadcast goes through it, so results are delivered only within
	 * this app's process.
	 */
	private LocalBroadcastManager broadcaster; 

	/**
	 * These are volatile because onStartCommand and onDestroy flag them on the main thread while
	 * onHandleIntent runs on the worker thread; each job replaces them with a fresh instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; 

	private volatile Playlist.PlaylistExpander playlistExpander; 
	
	/**
	 * Mirror of the persisted status; broadcastError and broadcastPlaylistNotLoaded report its
	 * name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent and never reset in this class, so once it is set, every later LOAD
	 * and EXPAND handled by this service instance reports cancellation.
	 */
	private volatile boolean cancelled; 

	/**
	 * Static, so it outlives the service instance; it is set after a successful load or expand and
	 * is the source for EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist; 

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	} 
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio179636_PlaylistManager.sharedPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller sees an expand as
	 * busy for both.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == playlistStatus) || 
				(PlaylistStatus.EXPANDING == playlistStatus);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == playlistStatus) || 
				(PlaylistStatus.EXPANDING == playlistStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	} 

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so teardown does not interrupt a write in
		// progress; only a pending or running load is flagged CANCELLED.
		if ((PlaylistStatus.SAVING != status) && 
				(playlistLoader != null) && 
				(playlistLoader.isPending() || 
				playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && 
				(playlistExpander.isPending() || 
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastError(final String filename, 
			final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after setStatus
	 * sees the new value.
	 */
	private void putStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.belnorex.bible.king.james.Audio179636.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	} 

	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus("STATUS", newStatus);
	} 

	private void broadcastPlaylistSaved(final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	} 

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
	 * the playlist in a new loader, replacing the field, and writes it, ending in SAVED or
	 * ERROR_SAVING with a matching broadcast.
	 */
	private void savePlaylist(final Playlist playList, final String filename) {
		if ((playList == null) || 
				(filename == null) || 
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playList);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	} 

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so pollers see the job as busy even if the filename
				// is rejected right after.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				final long requestedMaxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								86400000L);
				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, 
							requestedMaxAgeMillisecs);
					// Cancellation is checked after the load returns: the service flag, the
					// loader's own state or a cancelled expander sends the result to
					// CANCELLED_LOADING even when a playlist was read.
					if (!cancelled && 
							(playlistLoader == null || 
							!playlistLoader.isCancelled()) && 
							(playlistExpander == null || 
							!playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// A null result without cancellation covers STALE, NOT_FOUND and
							// ERROR_LOADING; the receiver tells them apart by EXTRA_STATUS.
							broadcastPlaylistNotLoaded(filename);
						}
					} 
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = 
						Audio179636_PlaylistManager.sharedPlaylist;
				if (currentPlaylist != null) {
					// The id is captured now, so error broadcasts still name the playlist the
					// expansion started from.
					final String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces save off; a null filename keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					boolean save = ("".equals(filename)) ? false : 
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} 
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, 
									currentPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(
										filesResId);
								final String[] titles = 
										resources.getStringArray(titlesResId);
								final String[] descriptions = 
										resources.getStringArray(descrResId);
								final String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								// Metadata not passed to the constructor is copied over before
								// expand, so the built playlist keeps it.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.artwork = currentPlaylist.artwork;
								final Playlist.PlaylistExpander expander = 
										playlistExpander.expand(files, 
												titles, 
												descriptions, 
												trackTypes);
								expandedPlaylist = expander.build();
							}
						}
					} 
					// Expander cancellation is checked after build, so a cancel during expand
					// discards the result even when build returned a playlist.
					if ((playlistExpander != null) && 
							playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// sharedPlaylist only switches to the expanded one in
						// broadcastPlaylistExpanded, which runs after this.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// The save runs only after the expanded playlist has become the shared
						// one, and it is passed the expanded playlist directly.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// The shared playlist is saved as it is now; savePlaylist sets SAVING again
				// itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio179636_PlaylistManager.sharedPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			} 
		} 
	} 

	/**
	 * Sets the shared playlist before broadcasting, so a receiver calling getCurrentPlaylist sees
	 * the loaded one.
	 */
	private void broadcastPlaylistLoaded(final String filename, 
			final Playlist playlist) {
		if (playlist != null) {
			final Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			localIntent.addCategory(
					Intent.CATEGORY_DEFAULT);
			Audio179636_PlaylistManager.sharedPlaylist = playlist;
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(localIntent);
		}
	} 

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio179636_PlaylistManager.sharedPlaylist = playlist;
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(localIntent);
	} 

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a job is
	 * still running on the worker; the intent is then queued like any other and ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, 
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				} 
				// stopSelf leads to onDestroy, which flags any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		} 
		return super.onStartCommand(intent, flags, startId);
	} 
}
