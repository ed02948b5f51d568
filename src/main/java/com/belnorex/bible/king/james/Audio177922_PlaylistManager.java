/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus in private
 * SharedPreferences. LOAD reads a cached playlist file, checks its age and, when it is usable,
 * makes it the static current playlist. EXPAND rebuilds the current playlist from four
 * string-array resources and may then save it, while SAVE writes the current playlist to a named
 * file. The static current playlist is the state these actions share, so EXPAND and SAVE need an
 * earlier LOAD or setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main
 * thread: it flags the service and the active loader or expander, and the worker checks those
 * flags after its step finishes.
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

public class Audio177922_PlaylistManager extends IntentService {
	private static final String BROADCAST_PREFIX = "com.belnorex.bible.king.james.Audio177922.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.belnorex.bible.king.james.Audio177922.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Shared by every instance and by setCurrentPlaylist and getCurrentPlaylist. LOAD and a
	 * successful EXPAND replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these, while onStartCommand and onDestroy cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL intent sets this, and it is never cleared, so later loads by this instance,
	 * and expansions of an existing playlist, report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status passed to setStatus. It stays UNKNOWN, and is not
	 * persisted, until the first call; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio177922_PlaylistManager() {
		super("Audio177922_PlaylistManager");
	}

	static final String ACTION_LOAD = BROADCAST_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = BROADCAST_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = BROADCAST_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MSECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when a load intent lacks the
	 * maximum-age extra.
	 */
	private static final long DEFAULT_TIME_TO_KEEP_CACHE = 24L * 60L * 60L * 1000L;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177922_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means the cached content never counts as stale
		intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. The status
	 * set here tells these cases apart; a failed load sets ERROR_LOADING and a cancelled one
	 * leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMSEcs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			boolean cacheCurrent = true;
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// Cancellation is tested first, so a cancelled open skips both the read and the
				// ERROR_LOADING branch.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long creationMillis = playlistLoader.timestamp;
					// Example: with a maximum of 86,400,000, a file stamped one hour ago has an
					// age of 3,600,000 and is fresh. A timestamp later than now gives a negative
					// age and counts as stale.
					long dataAge = now - creationMillis;
					if (maxAgeInMSEcs >  0L) { // If a maximum age is given, check whether the cached content is still 'good'
						if ((dataAge >= 0) && (dataAge <= maxAgeInMSEcs)) {
							cacheCurrent = true;
						} else {
							cacheCurrent = false;
						}
					}

					if (cacheCurrent) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist here, before onHandleIntent checks
						// for cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	public static String getPrefix() {
		return BROADCAST_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio177922_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here keeps the success path from falling through to the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay equal.
	 * commit writes synchronously, so a later readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename) {
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Sends the status field, so callers set the failure status first and the broadcast then names
	 * it, for example ERROR_SAVING. A null filename or id is left out of the intent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. Otherwise valueOf needs the stored text to be a
	 * constant name, which writeStatus provides by storing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio177922_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the stored value rather than a live instance, so any context can call them
	 * without the service running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio177922_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio177922_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is under way, a pending or running loader is marked cancelled. An active
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
		// never overlap.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a request with an empty
				// name still moves from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMSEcs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DEFAULT_TIME_TO_KEEP_CACHE);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMSEcs);

					// Any cancellation, whether through the service flag or either worker, becomes
					// CANCELLED_LOADING with an error broadcast, even when a playlist was read.
					if ((!cancelled) && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here may be STALE, NOT_FOUND or ERROR_LOADING.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever LOAD or setCurrentPlaylist last stored. Without one,
				// it ends in ERROR_EXPANDING with no filename or id.
				Playlist playlistToBeExpanded = currentPlaylist;
				if (playlistToBeExpanded != null) {
					String playlistId = playlistToBeExpanded.id;
					// Each ID names a string array, and the four arrays are passed side by side to
					// expand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlistJustExpanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToBeExpanded.id);
						return;
					} else {
						if (playlistToBeExpanded != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the id and name in its constructor, and the
								// other descriptive fields are copied from the current playlist.
								playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
								if (playlistExpander != null) {
									String[] playlistItems = resources.getStringArray(filesResId);
									String[] playlistItemTitles = resources.getStringArray(titlesResId);
									String[] playlistItemDescriptions = resources.getStringArray(descriptionsResId);
									String[] playlistItemTrackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlistToBeExpanded.description;
									playlistExpander.category = playlistToBeExpanded.category;
									playlistExpander.author = playlistToBeExpanded.author;
									playlistExpander.artwork = playlistToBeExpanded.artwork;
									playlistJustExpanded = playlistExpander.expand(playlistItems, playlistItemTitles, playlistItemDescriptions, playlistItemTrackTypes).build();
								}
							}
						}
					}

					// Checked after expand returns, so a cancel that arrived during expansion
					// discards any result and keeps the old current playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}

					if (playlistJustExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The order is status, AudioService, current playlist, broadcast, then the
						// optional save, whose own broadcast follows the expanded one.
						AudioService.onPlaylistExpanded(playlistJustExpanded);
						if (playlistJustExpanded != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistJustExpanded;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistJustExpanded.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlistJustExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; otherwise this request
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives and before it is queued, so CANCEL
		// reaches a load or expansion still running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for whichever worker
				// is still pending or running.
				stopSelf();
			}
		}
		// CANCEL is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
