/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each stage writes a PlaylistStatus both to a volatile
 * field and to private shared preferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can be queried without a reference to the service. The last loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist has to come before either. A CANCEL intent is acted on in onStartCommand on
 * the main thread, flagging the loader or expander while onHandleIntent may still be busy with
 * them.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178004_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name
	 * into the STATUS extra, so setStatus has to be called before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in volatile fields so onStartCommand and onDestroy on the main thread can mark the
	 * loader or expander in use on the worker thread as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and not cleared in this code, so after one cancel every later LOAD or
	 * EXPAND handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; EXPAND, SAVE, getCurrentPlaylist and
	 * setCurrentPlaylist all share it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio178004_PlaylistManager() {
		super("Audio178004_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the age check and
	 * read a playlist of any age; a LOAD intent without that extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(Audio178004_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio178004_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist read from fileName, or null when the load was cancelled, failed, found
	 * no file or found one older than maxAgeMilliSecs; the matching status is set before each null
	 * return except on cancel.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader(); 
		if (loader == null) return null;
		try {
			// Sampled before open and compared below against the timestamp the loader reports for
			// the stored playlist.
			long currentTime = System.currentTimeMillis();
			loader.open(this, fileName);
			// A cancelled or failed load returns null. A failed load sets ERROR_LOADING, a cancel
			// sets no status. The caller tells a cancel apart by checking the loader.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			long age = currentTime - loader.timestamp; 
			// A max age of zero or less disables the check. With a one-day limit (86,400,000 ms),
			// a file stamped 25 hours ago gives an age of 90,000,000 ms and is STALE; a timestamp
			// in the future gives a negative age and is STALE too.
			if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE); 
				return null;
			}
			Playlist playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent makes it current and
			// broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND); 
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the status persisted by saveStatus, falling back to UNKNOWN when nothing has been
	 * stored yet; any context can call it, not only the running service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio178004.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio178004.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio178004_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences("com.belnorex.bible.king.james.Audio178004.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after setStatus already
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
	 * without writing anything. Otherwise the status moves from SAVING to SAVED, or to
	 * ERROR_SAVING if the loader's save throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so onDestroy can see it; onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null); 
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Audio178004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends broadcast.ERROR with the current status name, adding the file name and playlist id
	 * only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio178004_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return Audio178004_PlaylistManager.currentPlaylist; }
	
	/**
	 * These checks read the persisted status, so they reflect the last step any instance recorded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio178004_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				// The loader is cancelled by setting its state directly, and the expander through
				// its cancel method.
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				this.stopSelf();
			}		
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio178004_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				// LOAD sets the status to LOADING, then a missing file name ends in ERROR_LOADING;
				// otherwise the outcome picks one of three broadcasts.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancel is checked first because loadPlaylist returns null on cancel without
					// setting a status; this branch gives that case CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio178004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Any other null result means loadPlaylist already set NOT_FOUND, STALE or
						// ERROR_LOADING, and that status name goes into the STATUS extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio178004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((Audio178004_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND builds a new playlist from the current one plus four string-array
				// resources whose ids come from the extras; without a current playlist it ends in
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					int filesResourceId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedFileName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
					// Saving is skipped for an empty file name; a null name still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(expandedFileName) ? false : intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlayList = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// The four arrays go to expand in the order files, titles,
								// descriptions, track types, and the playlist's category,
								// description, author and artwork are copied onto the expander so
								// the built playlist keeps them.
								String fileNames[] = resources.getStringArray(filesResourceId);
									String titles[] = resources.getStringArray(titlesResourceId);
									String descriptions[] = resources.getStringArray(descriptionsResourceId);
									String trackTypes[] = resources.getStringArray(trackTypesResourceId);
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expandedPlayList = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancel takes priority: an expander found cancelled after expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlayList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlayList);
						if (expandedPlayList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio178004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before the optional save, which writes this new playlist.
							currentPlaylist = expandedPlayList;
							broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedPlayList.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);							
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlayList, expandedFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((Audio178004_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes the current playlist; savePlaylist sets SAVING again and handles a
				// missing playlist or file name.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ((Audio178004_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
				;
		}
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING so the save can finish; otherwise a
		// running or pending loader is marked cancelled. A running or pending expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
}
