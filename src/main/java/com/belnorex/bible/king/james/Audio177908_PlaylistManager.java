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
 * IntentService that performs instructions to load, expand and save playlist files
 * off the main thread. 
 */
public class Audio177908_PlaylistManager extends IntentService {

	/**
	 * Action strings pick the branch in onHandleIntent. CANCEL is acted on in onStartCommand, so
	 * it takes effect while an earlier intent is still being handled.
	 */
	private static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent only through broadcastManager with CATEGORY_DEFAULT, so receivers must match
	 * these exact strings.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys lack the Audio177908 segment that the actions carry, so they do not start with
	 * getPrefix(); senders and readers must use these constants.
	 */
	private static final String EXTRA_FILENAME =
			"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= 
			"com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID= 
			"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Read as a long. A value of 0 or less turns the age check off. An intent without this extra
	 * gets 86400000 ms (24 hours).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	
	/**
	 * Also names the SharedPreferences file that holds the last status under key "STATUS".
	 */
	private static final String APP_PREFS_NAME = "com.belnorex.bible.king.james.Audio177908.PlaylistManager";
	
	/**
	 * Static, so it outlives a single service run. A successful LOAD or EXPAND replaces it, and
	 * SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread. Both
	 * touch these fields.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load and save. onStartCommand and onDestroy can only mark the latest one
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructor. Just calls superclass constructor. All other initialization should 
	 * be done in onCreate().
	 */
	public Audio177908_PlaylistManager() {
		super("Audio177908_PlaylistManager");
	}
	
	/**
	 * Static factory to create an Intent to start the service with the LOAD action.
	 * @param context Context to create Intent from
	 * @param filename Path to playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177908_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so a file of any age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Load playlist from filename
	 * @param filename Playlist file to load
	 * @param maxAgeMillis Maximum allowable age of playlist file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {

				// Taken before reading, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();

				playlistStore.open(this, filename);

				// A cancelled or failed load that throws nothing leaves p null; a failed one sets
				// ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					// Example: lastModified 1000 ms before now gives age 1000. A lastModified in
					// the future gives a negative age, which counts as stale when a max age is
					// set.
					long playlistAge = now - playlistStore.timestamp;

					// With maxAgeMillis 86400000, a file 90000000 ms old is STALE and p stays
					// null, so PLAYLIST_NOT_LOADED is broadcast.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistStore.read(this);
						// FRESH is persisted and AudioService is told before onHandleIntent sets
						// currentPlaylist and broadcasts.
						setStatus(PlaylistStatus.FRESH);

						// Hand the freshly loaded playlist to AudioService
						AudioService.onPlaylistLoaded(p);

					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and must be caught first.
				// Otherwise a missing file would report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Read the last status of the PlaylistManager from persisted SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// Returned when no status was ever written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(APP_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the prefix shared by this service's actions and broadcasts
	 */
	public static String getPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys.
		return APP_PREFS_NAME + ".";
	}

	/**
	 * Set the PlaylistManager's current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio177908_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist to file
	 * @param filename Playlist file to create
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Validate playlist and filename
		if (playlist == null || filename == null || "".equals(filename)) {
			// Null or empty input never reaches the loader. The ERROR broadcast carries the
			// filename only when it is non-null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Persisted before writing, so isSavingOrExpanding is true during the write and onDestroy
		// leaves the loader alone.
		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore != null) {
			try {

				playlistStore.save(this, filename);
				// Reached only when save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Set the status and write the status to SharedPreferences
	 */
	private void setStatus(PlaylistStatus status) {
		// Each change is written through, so the static readers report it without a reference to
		// this instance.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	/**
	 * Broadcast that a playlist was saved to the PLAYLIST_SAVED action, adding
	 * the filename as an extra.
	 */
	private void broadcastPlaylistSaved(String filename) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		// Broadcast intent
		broadcastManager.sendBroadcast(broadcast);

	}
	
	/**
	 * Write the status to SharedPreferences under the given key
	 */
	private void writeStatus(String key, PlaylistStatus status) {

		SharedPreferences sp = this.getSharedPreferences(APP_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) { 
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so setStatus must run before this to report the
	 * right failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { 
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) { 
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast intent
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the PlaylistManager's current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Whether the last persisted status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the last persisted status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the last persisted status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled. Every broadcast in this class uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel any loading or expanding still in progress.
	 */
	@Override
	public void onDestroy() {
		
		// While status is SAVING, the loader is never marked cancelled here.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * All processing is done here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD ACTION
			if (ACTION_LOAD.equals(action)) {
				
				// Persisted before validation, so even a missing filename passes through LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get the suggested max playlist age in milliseconds, passed in from caller
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
															  86400000L);
				
				// Validate required args
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist file
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load returns, so a cancel that arrives mid-load wins over a
				// parsed playlist.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					// Broadcast intent
					if (playlist != null) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						
						// Replaced only on success. A failed load keeps the previous playlist.
						Audio177908_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcast intent
						broadcastManager.sendBroadcast(broadcast);
					}

				// Failed to load playlist
				} else {

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Here status is NOT_FOUND, ERROR_LOADING or STALE.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					// Broadcast intent
					broadcastManager.sendBroadcast(broadcast);
				}
				
			// EXPAND ACTION
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Expands currentPlaylist, so a successful LOAD or setCurrentPlaylist must come
				// first. Otherwise the result is ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist bookPlaylist = Audio177908_PlaylistManager.currentPlaylist;
				final String playlistId;
				Playlist expandedPlaylist = null;
				
				if (bookPlaylist != null) {
					playlistId = bookPlaylist.id; 

				// No current playlist to expand
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The defaults of 0 are not resource ids. getStringArray throws
				// Resources.NotFoundException for them, so callers must supply all four.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Sees only a CANCEL whose onStartCommand ran before this point.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, bookPlaylist.id);
					return;
				} else if (bookPlaylist != null) {

					// Retrieve string arrays with track metadata from resources

					// Get a reference to the Resources object
					Resources resources = getResources();

					if (resources != null) {
						
						playlistExpander = new Playlist.PlaylistExpander(bookPlaylist.id, bookPlaylist.name);
						
						if (playlistExpander != null) {
							// Construct string arrays from resource arrays
							String[] filenames = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descrResourceId);
							String[] trackTypes = resources.getStringArray(typesResourceId);

							// Copy the playlist's index data into the expander
							playlistExpander.description = bookPlaylist.description;
							playlistExpander.artwork = bookPlaylist.artwork;
							playlistExpander.author = bookPlaylist.author;
							playlistExpander.category = bookPlaylist.category;

							// The result of build() becomes the new playlist. A cancel during
							// expansion is caught just below.
							expandedPlaylist = playlistExpander.expand(filenames, 
																	   titles, 
																	   descriptions, 
																	   trackTypes)
									.build();
						}
					}
				}
				
				// Checked before the success path, so a cancelled expansion is never broadcast as
				// EXPANDED or saved.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Notify that playlist expanding is complete (or failed)
				if (expandedPlaylist != null) {

					// AudioService receives expandedPlaylist, which currentPlaylist also becomes.
					setStatus(PlaylistStatus.EXPANDED);

					// Hand the expanded playlist to AudioService
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast intent
					if (expandedPlaylist != null) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						
						Audio177908_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						// Broadcast intent
						broadcastManager.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast. The final status ends as SAVED or
						// ERROR_SAVING, not EXPANDED.
						savePlaylist(expandedPlaylist, filename);
					}
					
				// Failed to expand playlist
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			// SAVE ACTION
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The local name shadows the static field. The value is read once, before saving.
				final Playlist currentPlaylist = Audio177908_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			// CANCEL ACTION
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Handle intents requesting the service to cancel current operations
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset to false, so later LOAD or EXPAND intents in this instance report
				// cancellation.
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
