/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, chosen by action strings under ACTION_PREFIX. Each job records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers. Results go out as local broadcasts. The last
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE read it, so they need
 * it to have been set first. A CANCEL intent is handled in onStartCommand on the main thread and
 * flags the current loader and expander while a job may still be running.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178007_PlaylistManager extends IntentService {
	
	/**
	 * Loader and expander are replaced by each new job on the worker thread and read from
	 * onStartCommand and onDestroy on the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
	 * of this service instance's life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any single service instance for as long as the process lives, and
	 * package code can set it directly.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio178007_PlaylistManager() {
		super("Audio178007_PlaylistManager");
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts, and the persisted copy is what getStatus
	 * reads from other contexts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences data = getSharedPreferences("com.belnorex.bible.king.james.Audio178007.PlaylistManager", MODE_PRIVATE);
		if (null == data) {
			return;
		}
		SharedPreferences.Editor prefEditor = data.edit();
		if (null == prefEditor) {
			return;
		}
		prefEditor.putString(key, status.name());
		// commit writes synchronously, so a getStatus call made after setStatus returns already
		// sees the new value.
		prefEditor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; because the value sits in preferences, the
	 * last stored status is returned even after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences data = cw.getSharedPreferences("com.belnorex.bible.king.james.Audio178007.PlaylistManager", MODE_PRIVATE);
		if (null != data) {
			if (data.contains("STATUS")) {
				s = PlaylistStatus.valueOf(data.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs before the intent is queued, so it can reach a job already running in
	    // onHandleIntent; the CANCEL intent itself is still queued and is ignored there.
	    if ((intent != null) && ("com.belnorex.bible.king.james.Audio178007.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
	        cancelled = true;
	        if (loader != null) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander != null) {
	            expander.cancel();
	        }
	        // Stopping also triggers onDestroy, which repeats the cancel checks for any loader or
	        // expander still running or pending.
	        stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null)) { //don't cancel a saving operation
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		long maxAge = 0; // 0 disables the age check.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178007.PlaylistManager.action.LOAD", null, context, Audio178007_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		// Intents built here always carry 0, so the 24-hour default read in onHandleIntent applies
		// only to LOAD intents that lack this extra.
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}
	
	/**
	 * Returns null whenever the load is cancelled, fails, is stale, the file is missing or reading
	 * throws, leaving the matching status set; only a full read sets FRESH and notifies
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		currentPlaylist:
		if (loader != null) {
			try {
				long now = System.currentTimeMillis(); // current time
				loader.open(this, filename);
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Leaves the labelled block with playlist still null; a cancelled loader
					// leaves the status at LOADING here.
					break currentPlaylist;
				}
				// Example: now 10000, timestamp 4000 gives an age of 6000, so a limit of 5000
				// marks the file STALE; a timestamp later than now gives a negative age and is
				// stale too.
				long fileAgeMillis = now - loader.timestamp;
				// A maxAgeMillis of zero or below skips the age check entirely.
				if (maxAgeMillis > 0) {
					if ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						break currentPlaylist;
					}
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio178007.PlaylistManager.";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // default: 24 hours
			if ((null == filename) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before success, so a playlist that was read fully is still
			// reported as CANCELLED_LOADING if a cancel arrived meanwhile.
			if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) { //loading/expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				//send a broadcast that we loaded the playlist, broadcast it.
				broadcastPlaylistLoaded(playlist, filename);
			} else { //error loading
				// The broadcast carries the status set by loadPlaylist, such as STALE, NOT_FOUND
				// or ERROR_LOADING, so receivers can tell the cause.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistLoaded = getLoadedPlaylist();
			Playlist playlist;
			if (playlistLoaded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = playlistLoaded.id;
			// The four string arrays come from resource ids passed in the intent and are handed to
			// expand in files, titles, descriptions, track types order.
			final int filesResID = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResID = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResID = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResID = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
			// An empty filename disables saving here; a null filename still passes and is turned
			// into ERROR_SAVING by savePlaylist.
			final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistLoaded.id);
				return;
			} else if (playlistLoaded != null) {
				Resources res = getResources();
				if (null == res) {
					playlist = null;
				} else {
					// The expanded playlist keeps the loaded playlist's id and name, and its
					// author, artwork, description and category are copied onto the expander
					// below.
					expander = new Playlist.PlaylistExpander(playlistLoaded.id, playlistLoaded.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						expander.author = playlistLoaded.author;
						expander.artwork = playlistLoaded.artwork;
						expander.description = playlistLoaded.description;
						expander.category = playlistLoaded.category;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				}
			} else {
				playlist = null;
			}
			// Checked before the null test, so a cancelled expansion reports CANCELLED_EXPANDING
			// even when expand returned a result.
			if ((expander != null) && (expander.isCancelled())) { //expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				// Order matters: AudioService hears first, the broadcast then replaces the static
				// loaded playlist, and the save runs last, so SAVED or a save error follows
				// EXPANDED.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever playlist is held in the static field; a null there is reported
			// as ERROR_SAVING by savePlaylist.
			Playlist playlistLoaded = getLoadedPlaylist();
			final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistLoaded, filename);
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((null == playlistToSave) ||
				(null == filename) ||
				("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING before the write makes onDestroy leave this loader running.
		setStatus(PlaylistStatus.SAVING);
		// The loader now wraps the playlist being saved, replacing any loader left from a load.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static loaded playlist is set just before receivers are told, so a receiver can read
		// it through getLoadedPlaylist.
		setLoadedPlaylist(playlist);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setLoadedPlaylist(playlist);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * STATUS is always sent; load and save errors pass the filename and expand errors pass the
	 * playlist id, and a null argument leaves that extra out.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandedPlaylistId != null) {
			broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
