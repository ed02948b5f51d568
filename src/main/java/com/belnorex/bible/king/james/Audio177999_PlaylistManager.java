/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reports each outcome through local broadcasts, and persists a PlaylistStatus to
 * SharedPreferences so static helpers can query progress from any context. A load reads a file
 * into the static loadedPlaylist, an expand builds a new playlist from that base plus four
 * string-array resources and can save it, and a save writes the current loadedPlaylist. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it flags the running loader or
 * expander and stops the service. Status must be set before broadcastError, because the error
 * intent carries the current status.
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

public class Audio177999_PlaylistManager extends IntentService
{
	public Audio177999_PlaylistManager()
	{
		super("Audio177999_PlaylistManager");
		
	}

	private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.Audio177999.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = 
			"com.belnorex.bible.king.james.Audio177999.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = 
			"com.belnorex.bible.king.james.Audio177999.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.belnorex.bible.king.james.Audio177999.PlaylistManager.action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.ERROR";

	
	private static final String EXTRA_FILENAME = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			"com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy write or read these on the main thread while
	 * onHandleIntent uses them on the worker thread; the loader and expander are kept so those
	 * callbacks can cancel the job in progress.
	 */
	private volatile Playlist.PlaylistLoader	playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus	status					= 
			PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance; EXPAND uses
	 * it as its base and SAVE writes it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set in onCreate; every broadcast method depends on it being initialised first.
	 */
	private LocalBroadcastManager broadcaster;



	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio177999_PlaylistManager.class);
		intent.putExtra(Audio177999_PlaylistManager.EXTRA_FILENAME, 
				filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist file loaded
		// through this intent is accepted however old it is.
		intent.putExtra(Audio177999_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				(long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when open reports a cancel or
	 * failure. A failure sets ERROR_LOADING; after a cancel no status is set here, so it stays as
	 * the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist p = null;
		Playlist.PlaylistLoader pl = new Playlist.PlaylistLoader();
		// Published to the field before open so that a CANCEL arriving mid-load can mark this
		// loader cancelled.
		playlistFile = pl;
		if (pl != null)
			try
			{
				long currentDate = System.currentTimeMillis();
				pl.open(this, filename);
				if (pl.isCancelled() || pl.hasFailed())		
				{
					if (pl.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
				}
				// An age below zero means the file's timestamp is in the future, which also counts
				// as stale. Example: max age 86,400,000 and a file written 25 hours ago gives
				// 90,000,000, so the result is STALE.
				long fileAge =
						(currentDate - pl.timestamp);
				if (maxAgeMillisecs > 0 && 
						(fileAge < 0 || 
						fileAge > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				p = pl.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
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
		return p;
	}

	static PlaylistStatus readStatus(ContextWrapper instance)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			instance.getSharedPreferences(
					"com.belnorex.bible.king.james.Audio177999.PlaylistManager", 
					Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, as written by writeStatus;
		// with no stored key the result is UNKNOWN.
		if (settings != null && settings.contains("STATUS"))
			result = PlaylistStatus.valueOf(
					settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPrefix()
	{
		return "com.belnorex.bible.king.james.Audio177999.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty name or a missing playlist fails before any loader is created, and the
		// error broadcast carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader pl = new Playlist.PlaylistLoader(playlist); 
			playlistFile = pl;
			if (pl == null)
				return;
			try
			{
				if (false)
					throw new IOException();
				pl.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and onDestroy, while the persisted copy serves readStatus
		// callers in other components.
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent_ = new Intent();
		intent_.setAction(BROADCAST_PLAYLIST_SAVED);
		intent_.addCategory(Intent.CATEGORY_DEFAULT);
		intent_.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent_); 
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings =
			getSharedPreferences(
					"com.belnorex.bible.king.james.Audio177999.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so by the time a broadcast goes out, readStatus
				// already sees the new status.
				editor.commit();
			}
		}
	}

	private void broadcastError(
		String filename, 
		String id)
	{
		Intent intent_ = new Intent();
		intent_.setAction(BROADCAST_ERROR);
		intent_.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status the caller just set, which is why each caller sets the status
		// before calling here.
		intent_.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent_.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent_.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent_); 
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper instance)
	{
		// These checks read the persisted status, not the instance field, so they work from any
		// Context without a reference to the running service.
		PlaylistStatus status = readStatus(instance);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper instance)
	{
		PlaylistStatus status = readStatus(instance);
		return 
			status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper instance)
	{
		PlaylistStatus status = readStatus(instance);
		return 
			status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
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
		// A loader that is saving is left alone, so destroying the service does not mark a save in
		// progress as cancelled.
		if (status != PlaylistStatus.SAVING && 
				playlistFile != null && (playlistFile.isRunning() ||
				playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null &&
				(expander.isRunning() || expander.isPending()))
			expander.cancel();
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
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit defaults to one day: 1000 × 60 × 60 × 24 =
			// 86,400,000 ms.
			long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					(long)1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
			// loadPlaylist returned a playlist.
			if (cancelled || (playlistFile != null && 
					playlistFile.isCancelled()) || 
					(expander != null &&
					expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null)
			{
				Intent intent_ = new Intent();
				intent_.setAction(BROADCAST_PLAYLIST_LOADED);
				intent_.addCategory(Intent.CATEGORY_DEFAULT);
				// The local loadedPlaylist shadows the static field; this call is what publishes
				// it.
				setLoadedPlaylist(loadedPlaylist);
				intent_.putExtra(EXTRA_FILENAME, filename);
				intent_.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcaster.sendBroadcast(intent_);
			}
			else
			{
				Intent intent_ = new Intent();
				intent_.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent_.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is the one loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				intent_.putExtra(EXTRA_STATUS, status.name());
				intent_.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent_); 
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a base from an earlier LOAD or setLoadedPlaylist; without one the
			// job ends with ERROR_EXPANDING.
			Playlist basePlaylist = loadedPlaylist;
			if (basePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = basePlaylist.id;
			// Each array id must be supplied, because 0 is not a valid resource id and
			// getStringArray throws Resources.NotFoundException for it.
			int filesRes_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 
					0);
			int titlesRes_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
					0);
			int descriptionsRes_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
					0);
			int trackTypesRes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
					0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string blocks saving. A null filename still passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
					false);
			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			}
			else
			{
				Resources resources = basePlaylist != null ?
						getResources() :
						null;
				if (resources != null)
				{
					expander = 
							new Playlist.PlaylistExpander(
							basePlaylist.id, 
							basePlaylist.name);
					if (expander != null)
					{
						String[] files = 
							resources.getStringArray(filesRes_id);
						String[] titles =
							resources.getStringArray(titlesRes_id);
						String[] descriptions = 
							resources.getStringArray(descriptionsRes_id);
						String[] trackTypes = 
							resources.getStringArray(trackTypesRes_id);
						// The expanded playlist takes its description, artwork, author and
						// category from the base.
						expander.description = basePlaylist.description;
						expander.artwork = basePlaylist.artwork;
						expander.author = basePlaylist.author;
						expander.category = basePlaylist.category;
						expandedPlaylist = 
							expander.expand(
							files,
							titles, 
							descriptions, 
							trackTypes)
							.build();
					}
				}
			}
			// A cancel that arrives during expand is checked after the build, so the cancelled
			// status wins over a built playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null)
				{
					Intent intent_ = new Intent();
					intent_.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent_.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the base, so a later SAVE or EXPAND works on
					// it.
					setLoadedPlaylist(expandedPlaylist);
					intent_.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(intent_); 
				}
				// The save sets SAVING and then SAVED or ERROR_SAVING, so the persisted EXPANDED
				// status does not last.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is held statically, which may be null, and savePlaylist then
			// reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}

    @Override
    public int onStartCommand(Intent intent, 
    		int flags, 
    		int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread even while onHandleIntent is busy, which is
            // the only way a cancel can reach a running job; the intent is still passed to super
            // afterwards and queued.
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
