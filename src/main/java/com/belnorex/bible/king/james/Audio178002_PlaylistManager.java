/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a file, expands the current playlist from four resource string arrays, and saves a playlist
 * to a file. Each step records a PlaylistStatus in a field and in shared preferences, and the
 * static readers consult the preferences copy. Results go out as local broadcasts, and
 * AudioService is handed each loaded or expanded playlist before the broadcast. The static
 * currentPlaylist ties the steps together: a successful load or expansion stores it, and expand
 * and save read it. A cancel intent is handled in onStartCommand on the main thread, so it can
 * stop a loader or expander that the worker is running.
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

public class Audio178002_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. It is set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read as the input for ACTION_EXPAND
	 * and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
	 * main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the last value persisted by setStatus. The error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set by a cancel intent and checked by the load and expand branches of onHandleIntent.
	 */
	private volatile boolean cancelled = false;


	private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.belnorex.bible.king.james.Audio178002.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	public Audio178002_PlaylistManager() {
		super("Audio178002_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist. An intent without this extra
	 * would instead get the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio178002_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent
	
	/**
	 * Returns null when the read is cancelled or fails, or when the file is stale, missing or
	 * unreadable; the stored status tells which. A cancelled read leaves the status as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String inFile, long maxAge) {
		Playlist playlist = null;
		boolean errorLoading = false;
		boolean notFound = false;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured against the time before the file is opened. For example,
				// with maxAge 500 and a timestamp 1000 ms before now, the age is 1000 and the
				// playlist is STALE. A timestamp in the future gives a negative age and is also
				// STALE.
				long now = System.currentTimeMillis();
				loader.open(this, inFile);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed read is an error; a cancelled one is handled by the caller.
					if (!loader.isCancelled()) {
						errorLoading = true;
					}
				} else {
					long playlistAge = now - loader.timestamp;
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						// leave playlist null
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to AudioService right away.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException x) {
				// When the file is missing, the status becomes NOT_FOUND below. An IO error sets
				// ERROR_LOADING, which is checked first.
				notFound = true;
			} catch (IOException x) {
				x.printStackTrace();
				errorLoading = true;
			}
		}
		if (errorLoading) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		} else if (notFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		return playlist;
	} // loadPlaylist
	
	/**
	 * Reads the status from preferences rather than from an instance field, so callers need no
	 * running service. It falls back to UNKNOWN when the key is absent. valueOf would throw on a
	 * string that is not a constant name, but writeStatus only stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String statusValue = PlaylistStatus.UNKNOWN.name();
		SharedPreferences aPrefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (aPrefs != null && aPrefs.contains(PREFS_KEY_STATUS)) {
			statusValue = aPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
		}
		return PlaylistStatus.valueOf(statusValue);
	}
	
	/**
	 * Matches the leading part of the action, broadcast and preference-file names. The extra names
	 * lack the Audio178002 segment, so they do not start with it.
	 */
	public static String getPrefix() {
		return "com.belnorex.bible.king.james.Audio178002.PlaylistManager.";
	}
	
	/**
	 * Supplies the playlist that a later ACTION_EXPAND or ACTION_SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
	 * broadcast. On success the status becomes SAVED before the saved broadcast is sent.
	 */
	private void savePlaylist(Playlist inPlaylist, String inFile) {
		boolean errorSaving = false;
		if (inPlaylist != null && inFile != null && !"".equals(inFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets onStartCommand reach it. Because the status is
			// SAVING, onDestroy leaves this save running.
			loader = new Playlist.PlaylistLoader(inPlaylist);
			if (loader != null) {
				try {
					loader.save(this, inFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(inFile); 
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			} else {
				errorSaving = true;
			}
		} else {
			errorSaving = true;
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFile, null);
		}
	} // savePlaylist
	
	/**
	 * Every status change goes through here, so the field and the persisted value stay in step.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		writeStatus(PREFS_KEY_STATUS, status);
	} // setStatus
	
	private void broadcastPlaylistSaved(String inFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, inFile);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistSaved
	
	private void writeStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences aPrefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (aPrefs != null) {
			SharedPreferences.Editor aPrefsEditor = aPrefs.edit();
			if (aPrefsEditor != null) {
				aPrefsEditor.putString(key, aStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				aPrefsEditor.commit();
			}
		}
	} // writeStatus
	
	/**
	 * Sends the status field's name, so callers set the error status first. Every call here
	 * follows a setStatus. A null file or id is left out of the extras.
	 */
	private void broadcastError(String inFile, String inPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (inFile != null)
			intent.putExtra(EXTRA_FILENAME, inFile);
		if (inPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
		broadcastManager.sendBroadcast(intent);
	} // broadcastError
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING)
			expanding = true;
		return expanding;
	}
	
	/**
	 * Tests the persisted status. For example, a stored SAVING returns false here but true from
	 * isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Each broadcast helper uses this manager. onCreate runs before any onHandleIntent, so it
		// is set in time.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone. Otherwise a pending or running loader is
		// cancelled by setting its state directly, and the expander through cancel().
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Stop the loader's work in progress
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// LOADING is persisted before the read starts, so isLoadingOrExpanding reports
				// true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				final String inFile = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (inFile != null && !"".equals(inFile)) {
					playlist = loadPlaylist(inFile, maxAge);
					// Cancellation is checked after the read and takes priority over any result.
					// When the playlist is null, the not-loaded broadcast carries the STALE,
					// NOT_FOUND or ERROR_LOADING status that loadPlaylist set.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inFile, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, inFile);
						} else {
							broadcastPlaylistNotLoaded(inFile);
						}
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without opening
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion source is whatever playlist was last loaded, expanded or set.
				Playlist inPlaylist = currentPlaylist;
				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = inPlaylist.id;
				// Each extra names a string-array resource, and 0 is used when the extra is
				// absent. The four arrays are passed to expand in the same order.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String inFile = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// Only a non-empty filename can request a save afterwards. A null filename passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(inFile)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (inPlaylist != null) {
					Resources aRes = this.getResources();
					if (aRes != null) {
						// The expander copies the id and name here, and the description, category,
						// author and artwork just below, so the expanded playlist keeps the
						// source's metadata.
						expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
						if (expander != null) {
							String[] files = aRes.getStringArray(filesResId);
							String[] titles = aRes.getStringArray(titlesResId);
							String[] descriptions = aRes.getStringArray(descriptionsResId);
							String[] trackTypes = aRes.getStringArray(trackTypesResId);
							expander.description = inPlaylist.description;
							expander.category = inPlaylist.category;
							expander.author = inPlaylist.author;
							expander.artwork = inPlaylist.artwork;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel arriving during expansion overrides the built playlist, which is then
				// dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// AudioService gets the expanded playlist before currentPlaylist becomes
					// the expanded one.
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the expanded playlist to AudioService right away.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					// The save runs after the expanded broadcast, by which point currentPlaylist
					// already holds the expanded playlist.
					if (save) {
						savePlaylist(playlist, inFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String inFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, inFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	} // onHandleIntent

	private void broadcastPlaylistLoaded(Playlist aPlaylist, String aPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Loading a playlist also makes it the current one, so a following ACTION_EXPAND works on
		// it.
		currentPlaylist = aPlaylist;
		intent.putExtra(EXTRA_FILENAME, aPath);
		intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistLoaded
	
	private void broadcastPlaylistNotLoaded(String aPath) {
		// No playlist was loaded
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, aPath);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistNotLoaded
	
	private void broadcastPlaylistExpanded(Playlist aPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the source as the current one.
		currentPlaylist = aPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistExpanded

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, not after the queued work, so it
			// can interrupt a load or expansion already in progress. stopSelf then leads to
			// onDestroy, which cancels any work still pending.
			if (ACTION_CANCEL.equals(action)) {
				// Set both the stop flag and stopSelf
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {			
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
} // Audio178002_PlaylistManager
