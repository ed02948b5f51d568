/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A process-wide current playlist is kept in a
 * static field: it is set by a successful load, by a successful expand or through
 * setCurrentPlaylist, and expand and save act on it, so one of those must come first. Every status
 * change goes through setStatus, which also writes the status to shared preferences so the static
 * helpers can query it without the service instance. Cancel requests are caught in onStartCommand
 * on the main thread, because queued intents wait behind the one running.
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

public class Audio178000_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio178000.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.belnorex.bible.king.james.Audio178000.PlaylistManager";
	private static final String SAVED_PREF_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours; it applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio178000_PlaylistManager() {
		super("Audio178000_PlaylistManager");
	}

	/**
	 * Builds an explicit load request with max age 0, which turns the staleness check off, so any
	 * readable file is accepted.
	 */
	static Intent createIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio178000_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the loader was cancelled; the
	 * status set here tells callers which case happened.
	 */
	private Playlist loadPlaylist(String filename, long ageLimit) {
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before opening, so the file's age is measured from the start of
			// the request.
			final long currentTime = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled()
					&& !loader.hasFailed()
			) {
				// Example: with ageLimit 86400000 and a timestamp 90000000 ms old, loadedAge
				// exceeds the limit and the result is STALE; a negative age from a future
				// timestamp is also stale.
				final long loadedAge = currentTime - loader.timestamp;
				if (ageLimit > 0
						&& (loadedAge < 0
							|| loadedAge > ageLimit
						)
				) {
					// The file is too old to be used.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);  /* so the service has the playlist. */
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it still reflects the last step after the service has
	 * stopped; it returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences savePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savePrefs != null
				&& savePrefs.contains(SAVED_PREF_STATUS)
		) {
			persistedStatus = PlaylistStatus.valueOf(savePrefs.getString(SAVED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return persistedStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests act on, without
	 * loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise it wraps the playlist in a loader to write it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist
				|| null == filename
				|| "".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigning the shared loader field means onDestroy sees this loader, but it skips
		// cancelling while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status, which is used for broadcast extras, and the persisted status,
	 * which is used by the static queries, in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SAVED_PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences savePrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savePrefs == null) {
			return;
		}
		final SharedPreferences.Editor save = savePrefs.edit();
		if (save == null) {
			return;
		}
		save.putString(key, status.name());
		// commit writes synchronously, so the stored status is in place before the caller goes on
		// to broadcast.
		save.commit();
	}

	/**
	 * Includes the current status name so receivers can tell the cause; filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus persisted = readStatus(context);
		return persisted == PlaylistStatus.LOADING || persisted == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus persisted = readStatus(context);
		return persisted == PlaylistStatus.SAVING || persisted == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops a pending or running load, but not a save in progress, and cancels any active
		// expander before the worker thread shuts down.
		if (status != PlaylistStatus.SAVING
				&& null != loader
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null
					|| "".equals(filename)
			) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, ageLimit);
			// Cancellation is checked before the null result, so a cancelled load sends an error
			// broadcast with CANCELLED_LOADING instead of NOT_LOADED.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why no playlist
			// was produced.
			if (null == playlist) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			// The shared playlist is replaced only after a successful, uncancelled load.
			currentPlaylist = playlist;
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = currentPlaylist;
			if (null == newPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = newPlaylist.id;
			// Each of these ids must name a string array resource, because each one is passed to
			// getStringArray below.
			final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save runs only when the flag is true and the filename is not empty; a null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			Resources resources;
			// A cancel that arrives before expansion starts is reported without reading any
			// resources.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (newPlaylist != null
					&& (resources = getResources()) != null) {
				expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
				if (null != expander) {
					final String[] fileNames = resources.getStringArray(filesRes);
					final String[] titles = resources.getStringArray(titlesRes);
					final String[] descriptions = resources.getStringArray(descriptionsRes);
					final String[] trackTypes = resources.getStringArray(trackTypesRes);
					// The id and name go to the constructor; these playlist-level fields are
					// copied so the built playlist keeps them.
					expander.artwork = newPlaylist.artwork;
					expander.description = newPlaylist.description;
					expander.author = newPlaylist.author;
					expander.category = newPlaylist.category;
					expandedPlaylist = expander
							.expand(fileNames, titles, descriptions, trackTypes)
							.build();
				}
			}

			// A cancel during expansion takes precedence over any result that was built.
			if (expander != null
					&& expander.isCancelled()
			) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// This passes the expanded playlist; the next line switches to it as well.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				newPlaylist = expandedPlaylist;
				if (newPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is switched before the broadcast, so receivers that call
					// getCurrentPlaylist get the expanded one.
					currentPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving comes after the expanded broadcast and moves the status through SAVING to
				// SAVED, which sends its own saved broadcast.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
			// filename.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf triggers onDestroy, which also marks any active loader and expander
				// cancelled.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass, which queues it; onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
