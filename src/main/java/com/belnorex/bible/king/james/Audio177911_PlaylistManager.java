/*
 * Background service that loads, expands and saves a playlist and exposes the result as a static
 * current playlist through static accessors. LOAD, EXPAND and SAVE intents are handled one at a
 * time on the IntentService worker thread. CANCEL is acted on in onStartCommand, so it can flag
 * and stop work that is already running. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static readStatus helpers can report progress without a
 * service instance. Outcomes go out as local broadcasts carrying the filename, the playlist id or
 * the status name. EXPAND works on whatever playlist LOAD or setCurrentPlaylist left behind, and
 * can chain a save of the expanded result.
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

public class Audio177911_PlaylistManager extends IntentService {

    public Audio177911_PlaylistManager() {
        super("Audio177911_PlaylistManager");
    }
    
	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist accept the saved
	 * playlist however old it is. Without this extra, onHandleIntent uses a one-day default
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177911_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    @Override
	public void onCreate() {
		super.onCreate();
		// Every handler broadcasts through this manager, so it must exist before onHandleIntent
		// runs; the service lifecycle calls onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save under way is not marked
		// cancelled when the service stops; an active load is.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when the file opens and is young enough. Every other outcome
	 * returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING; when the
	 * loader was cancelled, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Age comes from the time stored with the file: a max age of 86400000 and a
					// file saved two days earlier give an age of 172800000, which is over the
					// limit and yields STALE. A negative age, meaning a timestamp after now, is
					// also STALE when the max age is above 0.
					long ageMillis = now - storage.timestamp;
					// A non-positive max age accepts a cached playlist of any age
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the loaded playlist here, before onHandleIntent
						// checks for cancellation or publishes the playlist.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A missing playlist or a null or empty filename fails without touching storage. Status is
		// set before broadcastError because the broadcast reads the status field.
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(p);
		if (storage != null) {
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist from internal storage
				Playlist p = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					p = loadPlaylist(filename, maxAgeMillis);
					// A cancel that arrived through onStartCommand during the load discards any
					// result: currentPlaylist is not updated, and receivers get an ERROR broadcast
					// with CANCELLED_LOADING.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				if (p != null) {
					if (p != null) {
						Intent br = new Intent();
						br.setAction(BROADCAST_PLAYLIST_LOADED);
						br.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current one that a later EXPAND
						// or SAVE works on.
						currentPlaylist = p;
						br.putExtra(EXTRA_FILENAME, filename);
						br.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(br);
					}
				} else {
					Intent br = new Intent();
					br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					br.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers whether the result was STALE, NOT_FOUND or
					// ERROR_LOADING. A load that fails without an exception reports ERROR_LOADING.
					br.putExtra(EXTRA_STATUS, status.name());
					br.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(br);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String id = null;
				Playlist p = null;
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs the playlist left by an earlier LOAD or setCurrentPlaylist; with
				// none, it ends in ERROR_EXPANDING and broadcasts no filename or id.
				p = currentPlaylist;
				if (p != null) {
					id = p.id;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// Each of the four resource ids must name a string array, since all four
					// arrays are read and handed to the expander together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still lets a save be
					// requested, and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = ("".equals(filename))? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null){
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypes = r.getStringArray(trackTypesResId);
								// The expander is built from id and name only, so the other
								// descriptive fields are copied over before expanding.
								expander.artwork = p.artwork;
								expander.author = p.author;
								expander.description = p.description;
								expander.category = p.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked after expand returns, so a cancel during expansion drops the
					// result even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist, before the current
						// playlist switches to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent br = new Intent();
							br.setAction(BROADCAST_PLAYLIST_EXPANDED);
							br.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							br.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(br);
						}
						// Saving runs after the EXPANDED broadcast and moves status on to SAVING,
						// then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				Playlist p = null;
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whichever playlist is current at the moment this queued request
				// runs.
				p = currentPlaylist;
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			    
			    
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is persisted with commit, which writes synchronously, so a readStatus call
		// right after sees the new value.
		writeStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_KEY_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the last persisted status from any context and returns UNKNOWN when none was ever
	 * written. Only enum names are stored, and valueOf turns them back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_KEY_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error carries the status name; the filename and playlist id are added only when
		// known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
	
	/**
	 * These fields are volatile because onStartCommand on the main thread sets the cancel flag and
	 * the loader state while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Static, so the playlist outlives each service instance and is reachable from the static
	 * accessors.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;

	// Actions
	private static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio177911.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR  = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The action prefix without its trailing dot names the preferences file.
	 */
	private static final String PREFS_KEY_PLAYLIST_MANAGER = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// Extras
	private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

}
