/*
 * Runs playlist work on an IntentService worker thread and reports each outcome through local
 * broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through load() and checks
 * its age, EXPAND builds a new playlist from the static currentPlaylist and four string-array
 * resources, and SAVE writes currentPlaylist through save(). Every step records a PlaylistStatus
 * in both the volatile field and SharedPreferences, so the static query helpers work without a
 * service instance. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * live loader and expander so that the worker's checks after a load or expansion report a
 * CANCELLED status.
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

public class Audio177955_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because these are replaced on the worker thread in load(), save() and
	 * onHandleIntent, but read on the main thread in onStartCommand and onDestroy to cancel them.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL, and nothing shown clears it, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives service instances and is shared through setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio177955_PlaylistManager() {
		super("Audio177955_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio177955.PlaylistManager.";
	}
	
	/**
	 * The max age of 0 makes load() skip the freshness check, so the file is read whatever its
	 * timestamp; an intent without this extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audio177955_PlaylistManager.class);
		
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The super call queues every intent, CANCEL included, for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename is checked, so a missing name goes
				// LOADING then ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				final long maxAgeInMillis = intent.getLongExtra(
						"com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = load(filename, maxAgeInMillis);
					// Cancellation is checked only after load() returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
					         if (playlist != null) {
						         final Intent localIntent = new Intent();
						         localIntent.setAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_LOADED");
						         localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						         // currentPlaylist is replaced before sending, so a receiver
						         // calling getCurrentPlaylist sees the new playlist; the broadcast
						         // itself carries only its id.
						         currentPlaylist = playlist;
						         localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
						         localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						         // Broadcasts the Intent to receivers in this application.
						         broadcaster.sendBroadcast(localIntent); 
							}
						} else {
					         // STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING, the
					         // last also when the loader failed without throwing.
					         final Intent localIntent = new Intent();
					         localIntent.setAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					         localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					         localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
					         localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);

					         // Broadcasts the Intent to receivers in this application.
					         broadcaster.sendBroadcast(localIntent); 
						}
					}
				} else {
					// Reached when the filename extra is null or empty.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				Playlist playlist = null;
				// A local copy of the static, so a setCurrentPlaylist call during expansion does
				// not change the base in use.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistIdBeforeExpanding = basePlaylist.id;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								// All four array ids must be supplied: a missing one defaults to
								// 0, which is not a valid resource id, so getStringArray throws.
								final int filesArrayResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
								final int titlesArrayResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
								final int descriptionsArrayResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
								final int trackTypesArrayResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
								final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
								// Saving after expansion is only requested with a non-empty
								// filename; save() also rejects a null one.
								if (!"".equals(filename)) {
									save = intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
								}
								final String[] files = res.getStringArray(filesArrayResId);
								final String[] titles = res.getStringArray(titlesArrayResId);
								final String[] descriptions = res.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								// The expanded playlist takes its id and name from the constructor
								// above and these four fields from the base.
								expander.category = basePlaylist.category;
								expander.description = basePlaylist.description;
								expander.artwork = basePlaylist.artwork;
								expander.author = basePlaylist.author;
								final Playlist tempList = expander.expand(files, titles, descriptions, trackTypes).build();
								playlist = tempList;
							}

						}
					}
					// A cancel during expand() is seen through the expander; in that case
					// currentPlaylist keeps the base playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdBeforeExpanding);
					} else {
						if (playlist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, which becomes current
							// only below.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
						         final Intent localIntent = new Intent();
						         localIntent.setAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						         localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						         currentPlaylist = playlist;
						         localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						         // Broadcasts the Intent to receivers in this application.
						         broadcaster.sendBroadcast(localIntent); 
							} 
							// save() sets SAVING and then SAVED or ERROR_SAVING, so the persisted
							// EXPANDED status is overwritten when saving is requested.
							if (save) {
								final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
								save(playlist, filename);						
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdBeforeExpanding);
						}
					}
				} else {
					// No current playlist exists to expand, so the error broadcast carries neither
					// a filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// save() sets SAVING again itself and turns a null current playlist or filename
				// into ERROR_SAVING.
				save(currentPlaylist, intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME"));
			} else if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; otherwise it returns null and the status tells why. Example with maxAgeMillis
	 * 86400000: a timestamp 2 hours old gives age 7200000, which is read; 25 hours old gives
	 * 90000000, so STALE; a future timestamp gives a negative age, also STALE.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so that onStartCommand and onDestroy can cancel this loader.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before open(), so the time spent opening is not counted in the age.
				final long currTime = System.currentTimeMillis();
				fileLoader.open(this, filename);
				// A cancelled read, or one that failed without throwing, returns null; a failed
				// one sets the status to ERROR_LOADING.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					final long age = currTime - fileLoader.timestamp;
					if (maxAgeMillis <= 0 /* zero => max age hasn't been set */ || (age >= 0 /* neg => file from the future */ 
							&& age <= maxAgeMillis)) {
						playlist = fileLoader.read(this);
						// If read() throws an IOException, the catch below sets ERROR_LOADING and
						// the playlist stays null.
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any component can query it; with no stored value it returns
	 * UNKNOWN. Stored values are enum names written by writeStatus, which valueOf turns back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = context.getSharedPreferences(
				"com.belnorex.bible.king.james.Audio177955.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPref = getSharedPreferences(
				"com.belnorex.bible.king.james.Audio177955.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made afterwards sees this
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts; the preference feeds the static query
	 * methods.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	/**
	 * STATUS comes from the status field, so callers set the status first; the filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistIdBeforeExpanding) {
		final Intent localIntent = new Intent();
        localIntent.setAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistIdBeforeExpanding != null) {
            localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistIdBeforeExpanding);
        }
        // Broadcasts the Intent to receivers in this application.
        broadcaster.sendBroadcast(localIntent); 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces fileLoader with one wrapping the playlist, then sets SAVED and broadcasts, or on an
	 * IOException sets ERROR_SAVING and broadcasts an error.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
	
	/**
	 * Announces a finished save, carrying the filename written.
	 */
	private void broadcastSaved(String filename) {
		final Intent localIntent = new Intent();
        localIntent.setAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        // Broadcasts the Intent to receivers in this application.
        broadcaster.sendBroadcast(localIntent); 
	}
	
	/**
	 * 
	 * @param context
	 * @return true if the status is currently "EXPANDING"
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Uses the persisted status rather than the field, so it answers without a running
		// service.
		boolean isExpanding = readStatus(context) == PlaylistStatus.EXPANDING;
		return isExpanding;
	}
	
	/**
	 * 
	 * @param context
	 * @return true if the status is currently "LOADING" or "EXPANDING"
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		boolean isLoadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return isLoadingOrExpanding;
	}
	
	/**
	 * 
	 * @param context
	 * @return true if the status is currently "SAVING" or "EXPANDING"
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		boolean isSavingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return isSavingOrExpanding;
	}
	
	@Override
	public void onDestroy() { 
		// The status field decides whether the loader is left alone; the expander below is
		// cancelled in every case.
		if (status == PlaylistStatus.SAVING) {
			// A save in progress is left to finish.
		} else {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
}
