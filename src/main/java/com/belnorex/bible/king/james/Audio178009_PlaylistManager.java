/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome through local broadcasts. Every
 * status change goes through setStatus, which keeps it in a volatile field and also commits it to
 * private SharedPreferences, so the static helpers can read it from any ContextWrapper. The static
 * currentPlaylist is what EXPAND and SAVE work on; a successful load or expansion replaces it just
 * before the matching broadcast. CANCEL is caught in onStartCommand on the main thread, outside
 * the worker queue, where it sets the flags and loader or expander state that the worker checks
 * after each step.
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

public class Audio178009_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later load or expansion handled
	 * by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the loaded or expanded playlist outlives this service instance and can be read
	 * through getCurrentPlaylist; EXPAND and SAVE use whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Obtained in onCreate; every broadcast method uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
    public Audio178009_PlaylistManager()
	{
		// The name given to IntentService labels its worker thread; the initial UNKNOWN status is
		// kept in memory only and is not written to preferences.
		super("Audio178009_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * Builds a LOAD intent for startService carrying the file name and an explicit max age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			"com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.LOAD", null, context, Audio178009_PlaylistManager.class);

		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		
		//  A max age of zero accepts a stored playlist of any age.
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when loading is cancelled, the playlist is stale, the file is missing or
	 * reading fails. A cancelled load leaves the status unchanged; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylistFromFile(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// mark it cancelled while open or read runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before opening, so the stored timestamp is compared with the time the
				// request began.
				long millisecsBeforeLoading = System.currentTimeMillis();
				
				loader.open(this,filename);
				
				// A cancel that lands during open leaves the status at LOADING here;
				// onHandleIntent then replaces it with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					//  Loading was cancelled.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long millisecsAfterLoading = loader.timestamp;
					
					// With a max age of 86400000, a start time of 100000000 and a timestamp of
					// 10000000 give an age of 90000000, which exceeds the limit and marks the file
					// STALE; a timestamp later than the start gives a negative age, also rejected
					// when a limit is set.
					long ageMilliSecs = millisecsBeforeLoading - millisecsAfterLoading;
					
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
					{
						//  Playlist was too old, discard it.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService receives the playlist here, before the broadcast and before
						// broadcastLoaded stores it in currentPlaylist.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				//  It is not an error if the file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status committed by setStatus, so callers outside the service can query it; with
	 * no saved entry it returns UNKNOWN. A saved name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
			"com.belnorex.bible.king.james.Audio178009.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			//  Get the saved status name, or unknown if not found.
			if (preferences.contains("STATUS"))
			{
				String statusName = preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return playlistStatus;
	}
	
	public static String getPrefix()
	{
		return "com.belnorex.bible.king.james.Audio178009.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio178009_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
		// broadcast; so does an IOException from save.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The saver reuses the loader field; onDestroy checks for SAVING so it does not mark
			// this one cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this,filename);

				// The status is committed before the broadcast, so a receiver calling readStatus
				// already sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				saved = true;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/**
	 * Every status change passes through here so the field used in broadcasts and the persisted
	 * value seen by readStatus stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		putStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
    	
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(
			"com.belnorex.bible.king.james.Audio178009.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the caller sends
				// its broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers set the failing status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
    	
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they answer from the last setStatus of any
	 * instance, whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy()
    {
    	// A save in progress holds the loader field, so only a pending or running load is marked
    	// cancelled; a pending or running expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING)
    	{
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.LOAD".equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
    			String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
    			// The one-day default applies only when the extra is missing; createLoadIntent
    			// always sends 0, which accepts any age.
    			long maxAgeMilliSecs = intent.getLongExtra(
    				"com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			
    			if (filename != null && !"".equals(filename))
    			{
    				Playlist playlist = loadPlaylistFromFile(filename, maxAgeMilliSecs);
    				// Cancellation takes precedence even if a playlist was read: FRESH is replaced
    				// by CANCELLED_LOADING and the playlist is not broadcast or stored. The
    				// expander test can see an expander left from an earlier EXPAND in this
    				// instance.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
    				{
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
    				}
    				else if (playlist != null)
    				{
    					broadcastLoaded(filename,playlist);
    				}
    				else
    				{
    					// Status here is NOT_FOUND, STALE or ERROR_LOADING.
    					Intent outIntent = new Intent();
        				outIntent.setAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status name lets receivers tell a missing, stale and failed file
        				// apart.
        				outIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        				outIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
    					broadcastManager.sendBroadcast(outIntent);
    				}
    			}
    			else
    			{
    				// A null or empty filename fails without opening anything; the error broadcast
    				// carries no filename when it was null.
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
    			}
            }
            else if ("com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expansion works on the playlist from the last load, expansion or
            	// setCurrentPlaylist; with none it fails at once.
            	Playlist playlist = currentPlaylist;
            	
            	if (playlist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null,null);
            		return;
            	}
                
                Resources resources = null;
                // Each resource id extra that is missing stays 0 and is passed to getStringArray
                // as is.
                int resIds[] = {0,0,0,0};
                
                String playlistId = playlist.id;
                	
                resIds[0] = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                resIds[1] = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                resIds[2] = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                resIds[3] = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so save can be true without a name;
                // savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(filename)
                	&& intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                
                Playlist expandedPlaylist = null;
                
                // A cancel received earlier stops the request before any resources are read.
                if (cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	
					broadcastError(null,playlist.id);
					return;
				}
                else if (playlist != null)
                {
                	resources = getResources();
                	if (resources != null)
                	{
                		// Kept in the field so CANCEL or onDestroy can stop it while expand runs;
                		// the source playlist's author, category, artwork and description are
                		// copied onto it before expanding.
                		expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
                		if (expander != null)
                		{
		                	String[] fileNames = resources.getStringArray(resIds[0]);
		                	String[] trackNames = resources.getStringArray(resIds[1]);
		                	String[] descriptions = resources.getStringArray(resIds[2]);
		                	String[] trackTypes = resources.getStringArray(resIds[3]);
						
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;

							// The four arrays are passed in the order files, titles, descriptions,
							// track types, matching the extras read above.
							expandedPlaylist = expander.expand(fileNames, trackNames, descriptions, trackTypes).build();
                		}
                	}
                }
                
                // A cancel during expand takes precedence over any result it produced.
                if (expander != null && expander.isCancelled())
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
                }
                else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist, although currentPlaylist is replaced only
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (playlist != null)
					{
						Intent outIntent = new Intent();
	    				outIntent.setAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Replaced before the broadcast so a receiver calling getCurrentPlaylist
	    				// gets the expanded playlist.
	    				currentPlaylist = expandedPlaylist;
	                	outIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(outIntent);
					}

					// Saving runs after the EXPANDED broadcast, so the final persisted status
					// becomes SAVED or ERROR_SAVING.
					if (save)
					{
						savePlaylist(expandedPlaylist,filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
            }
            else if ("com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.SAVE".equals(action))
            {
            	// currentPlaylist may be null here, in which case savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
            	
    			savePlaylist(currentPlaylist,filename);
            }
            else if ("com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.CANCEL".equals(action))
            {
            	//  Cancelling is handled in onStartCommand().
            }
        }
	}

    private void broadcastLoaded(String filename, Playlist playlist)
	{
    	if (playlist != null)
		{
    		Intent intent = new Intent();
			intent.setAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Stored before the broadcast so receivers reading getCurrentPlaylist see the newly
    		// loaded playlist.
    		currentPlaylist = playlist;
        	intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        	intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    		
    		broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL takes
	 * effect while an earlier request is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.CANCEL".equals(action))
            {
				//  Stop any load or expansion that is still in progress.
            	cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
            	if (expander != null)
            	{
            		expander.cancel();
            	}
            	
				// Stopping the service leads to onDestroy, which repeats the cancellation of a
				// pending or running loader or expander.
				stopSelf();
            }
		}

       	// The CANCEL intent still reaches the queue through super and does nothing in
       	// onHandleIntent.
       	return super.onStartCommand(intent, flags, startId);
	}
}
