/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent picks the path by action.
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a fuller playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. The static currentPlaylist is the state these paths share, so EXPAND and SAVE depend on an
 * earlier LOAD or setCurrentPlaylist call. After construction, each status change goes through
 * setStatus, which also writes it to shared preferences where the static queries read it. A CANCEL
 * request is acted on in onStartCommand, ahead of the queue.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177978_PlaylistManager extends IntentService
{

	/**
	 * Request actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand.
	 */
	public static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.action.SAVE";
	/**
	 * Broadcast actions sent through LocalBroadcastManager; ERROR and PLAYLIST_NOT_LOADED carry
	 * the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_ACTION_ERROR = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLISTLOADED = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLISTNOTLOADED = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLISTSAVED = "com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Extra keys; the four resource-id extras name the string arrays read during EXPAND.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Preference file holding the last status under PLAYLIST_MANAGER_PREF_STATUS.
	 */
	private static final String PLAYLIST_MANAGER_PREF_NAME = "com.belnorex.bible.king.james.Audio177978.PlaylistManager";
	public static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors.
	 * LOAD, EXPAND and setCurrentPlaylist write it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are shared between the main thread (onStartCommand, onDestroy) and the worker
	 * thread running onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio177978_PlaylistManager()
	{
		super("Audio177978_PlaylistManager");
		// Assigned directly, so nothing is written to preferences until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD request for the given file. The literal keys equal EXTRA_FILENAME and
	 * EXTRA_MAX_AGE_MILLISECS, so onHandleIntent reads them as usual.
	 */
	static Intent createLoadIntent(android.content.Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177978_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// 0 = accept a playlist of any age
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or IOException. A cancelled open
	 * returns without setting a status, so the status stays as the caller left it; a failed one
	 * sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maximumAgeMilliseconds)
	{
		try
		{
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null)
			{
				// The time is taken before open, so the age is measured from the start of the
				// call.
				long nowMills = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Example: with a maximum of 86,400,000 and a file stamped 90,000,000 ms earlier,
				// the age exceeds the maximum, so the result is STALE. A future timestamp gives a
				// negative age and is also STALE. A maximum of 0 or less turns the check off.
				long playlistAge = nowMills - playlistLoader.timestamp;
				if (maximumAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maximumAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				Playlist playlist = playlistLoader.read(this);
				
				// AudioService is notified here, before onHandleIntent stores currentPlaylist and
				// broadcasts PLAYLIST_LOADED.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Reads the persisted status so callers without a service instance can query it, giving
	 * UNKNOWN when nothing has been stored yet. The stored value is an enum name written by
	 * saveStatus.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, android.content.Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS))
    	{
    		String statusCode = prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(statusCode);
    	}
    	return result;
	}

	public static String getPreferencesName()
	{
		return PLAYLIST_MANAGER_PREF_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio177978_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Invalid input is reported as ERROR_SAVING, with an error broadcast carrying the filename if
	 * there is one.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || filename.equals(""))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Starting from error means any path that misses the success line, including an
		// IOException, ends in ERROR_SAVING and an error broadcast.
		boolean errorFound = true;	// Assume error
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				errorFound = false;	
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (errorFound)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step. broadcastError reads the field, so callers set
	 * the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		saveStatus(PLAYLIST_MANAGER_PREF_STATUS, playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_PLAYLISTSAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void saveStatus(String propertyName, PlaylistStatus playlistStatus)
	{
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, android.content.Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(propertyName, playlistStatus.name());
    			// commit writes synchronously, so a readStatus right after sees the new value.
    			editor.commit();
    		}
    	}
	}

	/**
	 * Sends the current status name; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This and the next two queries rest on the persisted status, so they work from any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING|| playlistStatus == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
		// A loader is left alone while saving, so a write already underway is not cut off;
		// otherwise pending or running work is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null)
        {
			if (this.playlistLoader.isPending() || this.playlistLoader.isRunning())
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (this.playlistExpander != null)
        {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
				this.playlistExpander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the maximum age defaults to 1000·60·60·24 = 86,400,000 ms, one
			// day; createLoadIntent passes 0 instead.
			final long maximumAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

			if (filename == null || filename.equals(""))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maximumAgeMilliseconds);
			// Cancellation wins over a loaded playlist. If the flag or either worker was
			// cancelled, the result is dropped and CANCELLED_LOADING is reported.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_ACTION_PLAYLISTLOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
			}
			else
			{
				// The status sent here is the reason left by loadPlaylist: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING after a cancelled open.
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_ACTION_PLAYLISTNOTLOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The playlist from the last LOAD, EXPAND or setCurrentPlaylist serves as the
			// template. Without one, EXPAND ends in ERROR_EXPANDING with no id.
			Playlist playlistTemplate = currentPlaylist;
			if (playlistTemplate != null)
			{
				String originalPlaylistId = playlistTemplate.id;
				Playlist playlist = null;

				// A missing resource-id extra reads as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean saveAfterExpanding = false;
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING with
				// its error broadcast.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					saveAfterExpanding = true;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistTemplate.id);
					return;
				}
				else if (playlistTemplate != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander takes the template's id and name, then its metadata. The
						// four arrays supply the tracks, and expand(...).build() produces the new
						// playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.name);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = playlistTemplate.description;
							playlistExpander.category = playlistTemplate.category;
							playlistExpander.author = playlistTemplate.author;
							playlistExpander.artwork = playlistTemplate.artwork;	
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// If onStartCommand or onDestroy cancels the expander mid-expansion, the result is
				// CANCELLED_EXPANDING even if a playlist came back.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					
					// Saving comes after the EXPANDED broadcast, so listeners hear of the
					// expansion before the save outcome.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; with none, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = Audio177978_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}	
	}
    

	/**
     * Acts on a cancel request as soon as it arrives, before the queued intents are handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// The flag and the cancelled workers are seen by the checks in onHandleIntent on the
    	// worker thread. stopSelf ends the service, which brings onDestroy and its own
    	// cancellation. The cancel intent is still handed to super, and onHandleIntent does
    	// nothing with it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		this.cancelled = true;
    		if (playlistLoader != null)
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (this.playlistExpander != null)
    			this.playlistExpander.cancel();
    		
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
