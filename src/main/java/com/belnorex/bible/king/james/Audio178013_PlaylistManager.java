/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in the static currentPlaylist and reports each outcome as a local broadcast.
 * Every step records a PlaylistStatus both in the instance field and in a private
 * SharedPreferences file, so other components can poll progress through the static getStatus,
 * isLoading, isExpanding and isSaving without binding. Loading reads a named file through
 * Playlist.PlaylistLoader and may reject it by age. Expanding needs a playlist already in
 * currentPlaylist and rebuilds it from four string-array resources, optionally saving it
 * afterwards. A cancel request is caught in onStartCommand on the main thread, flags the active
 * loader and builder, and stops the service.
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

public class Audio178013_PlaylistManager extends IntentService
{
	// Intent actions
	private static final String ACTION_PREFIX =
		"com.belnorex.bible.king.james.Audio178013.PlaylistManager.";
	/**
	 * Request actions are compared with equals in onHandleIntent and onStartCommand, so callers
	 * must use these exact strings.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";	
	
	// Extra names
	private static final String EXTRA_PREFIX =
		"com.belnorex.bible.king.james.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	/**
	 * Resource ids of the string arrays that EXPAND reads; each defaults to 0 when the extra is
	 * absent.
	 */
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Shared preferences file holding the status
	private static final String PREFERENCES_NAME =
		"com.belnorex.bible.king.james.Audio178013.PlaylistManager";
	
	// Stored preference for status
	private static final String STATUS = "STATUS";
	
	/**
	 * Lets receivers build intent filters, since every action and broadcast name starts with this
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	// Current playlist
	private static Playlist currentPlaylist = null;
	
	// Current operation status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Loader and builder
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander builder;
	
	// Current operation cancelation indicator
	private volatile boolean cancelled = false;
	
	// Broadcast manager for broadcasting messages within the app
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio178013_PlaylistManager()
	{
		super("Audio178013_PlaylistManager");
	}
	
	// Private method to retrieve a playlist from persistence.
	// If the newer than parameter is greater than zero, the playlist
	// file age will be compared to the newer than and if it is older,
	// the playlist will not be returned and the status is set to stale.
	private Playlist loadPlaylist(String filename, long newerThan)
	{
		Playlist playlist = null;
		
		// Stored in the field before open so that a cancel arriving in onStartCommand during the
		// read can flag this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				// Return null playlist if the operation was canceled or errored
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the file age if newer than parameter is positive
					if (newerThan > 0) {
						// With newerThan at 86,400,000 (24 hours) and a file stamped 25 hours ago,
						// age is 90,000,000, which exceeds the limit, so STALE is set and null is
						// returned. A timestamp in the future gives a negative age and is also
						// treated as stale.
						long age = now - loader.timestamp;
						if (age < 0 || age > newerThan) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					
					// Only this path sets FRESH and notifies AudioService. A cancelled load returns
					// null and leaves the status as it was; a failed one sets ERROR_LOADING.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Return an intent to load a named playlist.
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(
				ACTION_LOAD,
	            null, context, Audio178013_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
	    // extra gets the 24-hour default.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
	    return(intent);
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Returns UNKNOWN when no status has been written yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(
							prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	// Update the currently loaded playlist.
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist is shared across the process and outlives each service instance.
		currentPlaylist = playlist;
	}
	
	// Private method to persist a playlist.
	// Uses the status variable to indicate the state of the
	// persistence operation.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Set error status if bad params
		if (playlist == null || filename == null || "".equals(filename)) {
			// The broadcast carries ERROR_SAVING, and the filename extra is left out when it is
			// null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so onStartCommand and onDestroy then act on this saving
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// SAVED is set and broadcast only after save returns without throwing.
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
	 * The field feeds broadcastError and onDestroy. The preference feeds the static status
	 * queries.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS, status);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = this.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status can be read by getStatus as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must run before each call to give receivers the
		// right error kind.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Only cancel the loader if it is not currently saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent!= null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				/////////////////////////////////////////////
				// LOAD
				/////////////////////////////////////////////
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86,400,000 ms (24 hours). createLoadIntent
				// always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				
				// Error out if bad parameters
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A cancel takes priority over the loader's result, so even a successful read is
				// reported as CANCELLED_LOADING.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success and before the
							// broadcast, so receivers that call getCurrentPlaylist see the new
							// playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				/////////////////////////////////////////////
				// EXPAND
				/////////////////////////////////////////////
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works from a local snapshot of the static field.
				Playlist current = currentPlaylist;
				
				// Error out if there is no playlist to expand
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist playlist = null;
				String playlistId = current.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then sets ERROR_SAVING.
				boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checking for a cancel first avoids reading resources and building for nothing.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						builder = new Playlist.PlaylistExpander(
								current.id, current.name);
						
						if (builder != null) {
							// getStringArray throws Resources.NotFoundException for an id that
							// does not exist, such as the default 0, so callers must supply all
							// four ids.
							String[] finalFiles = res.getStringArray(filesResId);
							String[] finalTitles = res.getStringArray(titlesResId);
							String[] finalDescriptions = res.getStringArray(descriptionsResId);
							String[] finalTrackTypes = res.getStringArray(trackTypesResId);
							
							// The expander receives only the id and name, so the other metadata is
							// copied over from the current playlist.
							builder.author = current.author;
							builder.category = current.category;
							builder.description = current.description;
							builder.artwork = current.artwork;
							playlist = builder.expand(finalFiles, finalTitles, finalDescriptions, finalTrackTypes).build();
						}
					}
				}
				
				// Checked before success, so a playlist built during a cancel is thrown away.
				if (builder != null && builder.isCancelled()) {
					// if the expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Runs before currentPlaylist is replaced, and receives the expanded
					// playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					// Broadcast expanded
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// After a save the status goes from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING, with a second broadcast.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				/////////////////////////////////////////////
				// SAVE
				/////////////////////////////////////////////
				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, and if none is loaded savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/////////////////////////////////////////////
				// CANCEL
				/////////////////////////////////////////////
				
				// Cancelation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The CANCEL intent is then queued through super and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				// Cancel the loader if it is running
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel the builder if it is running
				if (builder != null) {
					builder.cancel();
				}
				
				// Stopping the service runs onDestroy, which cancels the builder again if it is
				// still running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
