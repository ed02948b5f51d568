/*
 * Runs playlist work on the IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * action intents that share one prefix. onHandleIntent dispatches by action: loading reads a file
 * through a PlaylistLoader, expanding builds a full playlist from the current raw playlist plus
 * four resource string arrays through a PlaylistExpander, and saving writes the current playlist
 * through a PlaylistLoader. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll progress through the static readStatus helpers.
 * Results go out as local broadcasts, and the static current playlist carries data between
 * requests. CANCEL is acted on in onStartCommand on the main thread, flagging whatever loader or
 * expander the worker thread is using.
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
import com.belnorex.bible.king.james.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177935_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last status written to preferences; volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, and kept here so onStartCommand and onDestroy can cancel the
	 * one in use.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not reset afterwards, so any later LOAD or EXPAND handled by
	 * this same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; set by the loaded and expanded broadcasts
	 * or by setCurrentPlaylist, and read as input by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist; 


	public Audio177935_PlaylistManager() {
		super("Audio177935_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio177935.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		String actionPrefix = getActionPrefix();
		final Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Audio177935_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent would default to one day (86400000 ms).
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	/* Reads the last status written to the shared preferences; UNKNOWN if none was written yet. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio177935.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;		
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * commit() writes synchronously, so a readStatus call made after setStatus returns already
	 * sees the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.belnorex.bible.king.james.Audio177935.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write because broadcastError and the not-loaded
		// broadcast copy this field into their intents, so callers must set the status before
		// broadcasting.
		this.status = status;
		writeStatus("STATUS", status);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, unless a save is in progress.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can rely on it being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles cancel requests right away, before the queued work reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio177935_PlaylistManager.getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				// onHandleIntent checks this flag after a load returns and before an expansion
				// starts.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String actionPrefix = Audio177935_PlaylistManager.getActionPrefix();
		final String action = intent.getAction();
		if ((actionPrefix + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
			// Defaults to one day if the extra is absent; intents from createLoadIntent pass zero,
			// meaning any age.
			final long maxAgeMillis = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
                return;
            }
            
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over the result: even a playlist that was read is dropped and
			// CANCELLED_LOADING is broadcast.
			if (cancelled 
				|| (loader != null && loader.isCancelled()) 
				|| (expander != null && expander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// Besides broadcasting, this stores the playlist as the current one, which is what
				// a later EXPAND or SAVE uses.
				broadcastLoadedPlaylist(playlist, filename);
			}
				
		} else if ((actionPrefix + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the current playlist, so a LOAD or setCurrentPlaylist must come
			// first; otherwise ERROR_EXPANDING is broadcast.
			final Playlist rawPlaylist = getCurrentPlaylist();
			String[] trackFiles = null;
			Playlist playlist = null;

			String saveFilename = null;
			if (rawPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String playlistId = rawPlaylist.id;
				int trackFilesResId = 0;
				int trackTitlesResId = 0;
				int trackDescriptionsResId = 0;
				int trackTypesResId = 0;
				boolean overwriteOrCreateAfterExpanding = false;
				// Each resource id defaults to zero when its extra is missing.
				trackFilesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
				trackTitlesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", trackTitlesResId);
				trackDescriptionsResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsResId);
				trackTypesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
				saveFilename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; if saving is then requested, savePlaylist
				// rejects the null name and broadcasts ERROR_SAVING after the expansion succeeds.
				if (!"".equals(saveFilename)) {
					overwriteOrCreateAfterExpanding = intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				
				// The early return skips the result handling below, so only CANCELLED_EXPANDING is
				// broadcast.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rawPlaylist.id);
					return;
				} else if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Resources resources = this.getResources();
					if (resources != null) {
			            expander = new PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
		            	if (expander != null) {
		            		// The four arrays are read from the given resource ids and passed to
		            		// expand, while the raw playlist's metadata is copied onto the
		            		// expander before build.
		            		trackFiles = resources.getStringArray(trackFilesResId);
							String[] trackTitles = resources.getStringArray(trackTitlesResId);
							String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
		            		
		            		expander.description = rawPlaylist.description;
		            		expander.artwork = rawPlaylist.artwork;
		            		expander.author = rawPlaylist.author;
		            		expander.category = rawPlaylist.category;
			            	playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
		            	}
					}					
				}

	            // A cancel that arrives during expand is checked first, so its result is dropped
	            // even if build returned a playlist.
	            if (expander != null && expander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            } else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	    			// AudioService gets the expanded playlist.
	    			AudioService.onPlaylistExpanded(playlist);
	            	broadcastExpandedPlaylist(playlist);
	            	// Saving happens after the expanded broadcast, so the status moves from
	            	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	            	if (overwriteOrCreateAfterExpanding) {
	            		savePlaylist(playlist, saveFilename);
	            	}
	            } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	            }
			}
		} else if ((actionPrefix + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the current playlist is; savePlaylist reports ERROR_SAVING if there
			// is none or the filename is empty.
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((actionPrefix + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand.
		}

	}

	
	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @param filename
	 *            Name of the playlist file.
	 * @param maxAgeMillis
	 *            Maximum age in milliseconds; zero or less accepts any age.
	 * 
	 * @return Loaded playlist, or null if it is stale, was cancelled or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
			loader = new PlaylistLoader();
			if (loader == null) return playlist;
			try {
				// The time is taken before opening, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns null; a failure sets ERROR_LOADING, a cancel leaves the status to the caller.
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and STALE is set; a timestamp in the future gives a negative
				// age and is also stale.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// The body is read only for a fresh file, and AudioService receives the
					// playlist as soon as it is read.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field while the status is SAVING means onDestroy leaves this save
		// alone instead of cancelling it.
		loader = new PlaylistLoader(playlist);
		if (loader == null) { 
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is set only after save returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio177935_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
		if (playlist == null) return;
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio177935_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Storing here makes the loaded playlist the input for later EXPAND and SAVE requests.
		currentPlaylist = playlist;;
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist == null) return;
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio177935_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the raw one as current, so a following SAVE writes the
		// expanded form.
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio177935_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, such as ERROR_SAVING, CANCELLED_LOADING or
		// ERROR_EXPANDING; the filename and playlist id are added only when known.
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
