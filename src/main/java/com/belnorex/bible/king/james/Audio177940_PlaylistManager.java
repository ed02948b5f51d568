/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in a field and in private shared preferences, so the
 * static helpers can report progress to other components. A load reads a file through a
 * Playlist.PlaylistLoader, checks its age, publishes the result as the static shared playlist and
 * broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. An expand builds a new playlist from the
 * shared one plus four string-array resources, replaces the shared playlist and can save it.
 * Cancel requests are handled on the main thread by flagging the running loader or expander, and
 * the worker checks those flags after its long steps.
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
 * A queue-based service that does load/expand/save operations on
 * Playlist objects.
 * 
 * @see Playlist
 */
public class Audio177940_PlaylistManager extends IntentService {
	/**
	 * Static, so it is not tied to one service instance. LOAD and EXPAND replace it just before
	 * broadcasting their success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist sharedPlaylist = null;
	
	/**
	 * These volatile fields are written and read both by the worker thread (onHandleIntent) and by
	 * the main thread (onStartCommand, onDestroy).
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request. LOAD checks it after loading, and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written to preferences. Error and not-loaded broadcasts copy it into
	 * their STATUS extra, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio177940_PlaylistManager() {
		super(Audio177940_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177940.PlaylistManager.action.LOAD", null, context, Audio177940_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any file timestamp is
		// accepted. Without this extra, onHandleIntent uses a 24-hour default.
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, failed or cancelled. The status
	 * names the cause, a failed loader without an exception included; a cancel is left to the
	 * caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
	
		if (this.playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// The timestamp is read by open. For example, with the default max age of
					// 86,400,000 ms and a file written 90,000,000 ms ago, the age is too large, so
					// the status becomes STALE and null is returned. A future timestamp gives a
					// negative age, which is also stale unless the max age is 0 or less.
					long age = now - this.playlistStore.timestamp;
					if (maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller publishes the playlist or
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the current status from shared preferences.
	 * @return The latest status from the shared preferences. If no status exists, return PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This is the same preferences file that saveStatus writes, so this reads the last status
		// from any instance, even after the service has stopped.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio177940.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return  (status == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Returns the prefix of this service's action and broadcast names.
	 */	
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast string used in this class.
		return "com.belnorex.bible.king.james.Audio177940.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setSharedPlaylist(Playlist audioCollection) {
		sharedPlaylist = audioCollection;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, writes nothing. It reports ERROR_SAVING
		// with a broadcast that carries no playlist ID.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore means onDestroy sees the saving loader. The SAVING status
			// keeps onDestroy from cancelling it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here so that the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.belnorex.bible.king.james.Audio177940.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editPrefs = sharedPrefs.edit();
			if (editPrefs != null) {
				editPrefs.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editPrefs.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra, for example ERROR_LOADING versus
	 * CANCELLED_EXPANDING. The filename and ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.belnorex.bible.king.james.Audio177940.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.belnorex.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//cancel right here, since onHandleIntent may still be busy with an earlier request
		if (intent != null && "com.belnorex.bible.king.james.Audio177940.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Setting the loader's state directly lets the worker's isCancelled check see the
			// cancel once open or read returns.
			if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		//a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null && playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expander that is pending or running is cancelled, whatever the current status.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Reads the stored status, so it returns true only for LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//runs on the worker thread
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio177940.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				// LOADING has already been stored, and this branch overwrites it with
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					//no filename -- abort
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); //pass null playlist ID
					return;
				}
				Playlist loadedCollection = loadPlaylist(filename, maxAgeMillisecs);
				//Was the operation cancelled meanwhile?
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); //pass null playlist ID
					return;
				} else {
					if (loadedCollection != null) {
						if (loadedCollection != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.belnorex.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//set before broadcasting so receivers find it
							sharedPlaylist = loadedCollection;
							loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
							loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", loadedCollection.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
						return;
					} else {
						Intent loadIntent = new Intent();
						loadIntent.setAction("com.belnorex.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
						loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(loadIntent);
						return;
					}
				}
			} else if ("com.belnorex.bible.king.james.Audio177940.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist activeCollection = sharedPlaylist; //local copy, in case the shared playlist changes meanwhile
				if (activeCollection == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); //pass null playlist ID
					return;
				}
				String playlistId = activeCollection.id;
				// A missing extra leaves 0, which getStringArray below rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				// An empty filename or an absent flag turns the save off. A null filename passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Resources resources = null;
				Playlist expandedCollection = null;
				if (cancelled) {  //check for cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, activeCollection.id);
					return;
				} else if (activeCollection != null && (resources = getResources()) != null) {
					// The expander keeps the source playlist's ID and name. The next lines copy
					// its author, artwork, description and category.
					expander = new Playlist.PlaylistExpander(activeCollection.id, activeCollection.name);
					if (expander != null) {
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = activeCollection.author;
							expander.artwork = activeCollection.artwork;
							expander.description = activeCollection.description;
							expander.category = activeCollection.category;
							// The four arrays are passed in the same order they are read, and
							// build returns the new playlist.
							expandedCollection = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						
					} else {
						expandedCollection = null;
					}
				}
				//Was the operation cancelled meanwhile?
				if (expander != null && expander.isCancelled()) {  //re-check for cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedCollection != null) {
						// The order is: status EXPANDED, notify AudioService, replace the shared
						// playlist, broadcast, then save if asked. A save then moves the status on
						// to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedCollection);
						if (expandedCollection != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.belnorex.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedCollection;
							expandedIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedCollection.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						//now save, if that was requested
						if (saveAfterExpand) {
							savePlaylist(expandedCollection, filename);
						}
					} else {
						// Reached when getResources returned null or the expander was not created,
						// so there is no result.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				return;
			} else if ("com.belnorex.bible.king.james.Audio177940.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever the shared playlist is at the moment this request is handled. A
				// null playlist ends in ERROR_SAVING.
				savePlaylist(this.sharedPlaylist, intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME"));
			} else if ("com.belnorex.bible.king.james.Audio177940.PlaylistManager.action.CANCEL".equals(action)) {
				//cancelling is handled in onStartCommand()
			}
		}
	}

}
