/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the process-wide current playlist in a static field and reports each outcome through
 * local broadcasts. Each step writes a PlaylistStatus both to a volatile field and to shared
 * preferences, so other components can poll it through readStatus and the is... helpers without
 * holding a service instance. A cancel intent is handled in onStartCommand on the main thread
 * while work may be running. It sets a flag and cancels the stored loader or expander, and
 * onHandleIntent checks these after its long calls. Expand works on the playlist that a previous
 * load or expand made current, and it can chain into a save.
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

public class Audio178014_PlaylistManager extends IntentService {

	/**
	 * Static, so every instance of the service in the process shares it and it outlives each
	 * instance; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcaster;

	/**
	 * Volatile because it is written on the worker thread and read from onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker; nothing in the class resets
	 * it, so later loads or expands in this instance also report cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in fields, rather than as locals, so that onStartCommand and onDestroy can cancel the
	 * work from the main thread while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio178014_PlaylistManager() {
		super("Audio178014_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; without the max-age extra, onHandleIntent would
	 * fall back to a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio178014_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, fileName);
		
		// A maximum age of 0 disables the staleness check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	/**
	 * Returns UNKNOWN when there are no preferences or no stored key; otherwise it parses back the
	 * enum name that writeStatus stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_SHARED, Context.MODE_PRIVATE);
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
			{ result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); }
		}
		
		return result;
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string below, but not the EXTRA_ strings,
	 * which lack the Audio178014 segment.
	 */
	public static String getActionPrefix() { return "com.belnorex.bible.king.james.Audio178014.PlaylistManager."; }

	/**
	 * CANCEL is handled in onStartCommand; the other three are handled in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file and key for the persisted status, shared by writeStatus and readStatus.
	 */
	public static final String PREFS_SHARED = "com.belnorex.bible.king.james.Audio178014.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Gets the current playlist managed by the application.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Plain static write with no locking; the worker thread calls it after a successful load or
	 * expand.
	 */
	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Returns null unless the playlist is read as fresh. The status left behind tells why: STALE,
	 * NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reports cancelled without throwing.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		
		Playlist result = null;
		
		// The new loader replaces any earlier one in the field, so a cancel reaches whichever load
		// or save is current.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the playlist's age.
				final long timeNow = System.currentTimeMillis();

				loader.open(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = timeNow - loader.timestamp;

					boolean tooOld = false;
					
					// A max age of zero or less skips the check. Example with the one-day default
					// of 86,400,000 ms: a timestamp two hours old gives an age of 7,200,000 and
					// counts as fresh. A timestamp in the future gives a negative age and counts
					// as stale.
					if (maxAgeMillisecs > 0) {
						if (playlistAge < 0 || playlistAge > maxAgeMillisecs)
						{ tooOld = true; }
					}
					
					if (tooOld) {

						// We consider the playlist too old
						
						setStatus(PlaylistStatus.STALE);

					}
					else {
						// Otherwise use the loaded playlist
						
						result = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified before the caller makes the playlist current.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * A null playlist, null file name or empty file name skips straight to ERROR_SAVING and an
	 * error broadcast. A successful save returns early, so the tail runs only on bad input or an
	 * IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist
			
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{ return; }

			try {
				loader.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(fileName);
				
				return;
			}
			catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	}
	
	/**
	 * Keeps the field and the persisted copy in step; commit writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		
		writeStatus(PREF_STATUS, value);
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure occurred, so setStatus
	 * must be called first; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		
		final Intent intent = new Intent();
				
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
		{ intent.putExtra(EXTRA_FILENAME, fileName); }
		
		if (playlistId != null)
		{ intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		localBroadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent is delivered, so every broadcast path can rely on this
		// being set.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While the status is SAVING the loader is not cancelled; a pending or running expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{ expander.cancel(); }
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
				// absent; createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                Playlist result = null;
							
				if (fileName != null && !"".equals(fileName)) {
					result = loadPlaylist(fileName, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
					
					return;
				}
					
				// Checked after loading, so a cancel that arrives mid-load wins over a result. The
				// expander test also sees the expander left from any earlier expand in this
				// instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(fileName, null);
				}
				else {
					
					// On success the playlist becomes current before receivers are told its id.
					if (result != null) {
						if (result != null) {
							final Intent broadcastIntent = new Intent();
									
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(result);
						
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id); // main ID
						
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status extra tells why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a quiet cancel.
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
												
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getCurrentPlaylist();
				
				// Expand needs a current playlist, normally set by an earlier load.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				Playlist result = null;
				
				final String playlistId = playlist.id;
				
				// Only Android resource IDs (internal IDs)
				
				final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null file name passes the empty-string test, so the save then runs and ends in
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlist.id);
					
					return;
				}
				else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The id and name go through the constructor, and artwork, author,
						// category and description are copied from the current playlist. The
						// expander is stored before the long expand call so that a cancel can
						// reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] filenamesArray = res.getStringArray(filenamesResId);

							final String[] titlesArray = res.getStringArray(titlesResId);

							final String[] descriptionsArray = res.getStringArray(descriptionsResId);

							final String[] trackTypesArray = res.getStringArray(trackTypesResId);

							expander.artwork = playlist.artwork;

							expander.author = playlist.author;
							expander.category = playlist.category;

							expander.description = playlist.description;

							result = expander.expand(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				
				// Cancellation is tested before the result, so a cancelled expand is reported as
				// cancelled even if it built a playlist.
				if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
				}
				else if (result != null) {
						// Order: notify AudioService, make the result current, broadcast its id,
						// then optionally save it; the save sends its own SAVED or error
						// broadcast.
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);

						if (result != null) {
							final Intent broadcastIntent = new Intent();
									
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(result);

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
								
						if (saveAfterExpanding)
						{ savePlaylist(result, fileName); }
					}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves whatever playlist is current at this
				// moment.
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(getCurrentPlaylist(), fileName);
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel acts on work already running on
	 * the worker. The cancel intent is still passed to super and queued, but onHandleIntent has no
	 * branch for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null)
				{ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				
				if (expander != null)
				{ expander.cancel(); }
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Stores the enum name so readStatus can turn it back with valueOf.
	 */
	private void writeStatus(final String key, final PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(Audio178014_PlaylistManager.PREFS_SHARED, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				
				editor.commit();
			}
		}		
	}

	/**
	 * These read the persisted status, so they work from any component, and the value can outlive
	 * the service instance that wrote it.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{ return readStatus(ctx) == PlaylistStatus.EXPANDING; }
	
	/**
	 * Reads if the task is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {		
		final PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads if the task is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
