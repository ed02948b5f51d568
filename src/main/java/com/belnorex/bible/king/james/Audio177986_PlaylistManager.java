/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes the current PlaylistStatus name to
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
 * A load reads the named file through a PlaylistLoader, rejects it as STALE when it is older than
 * the allowed age, and on success stores it in the static currentPlaylist. An expand needs that
 * playlist to exist already: it rebuilds it from four string-array resources through a
 * PlaylistExpander, replaces currentPlaylist and may then save the result. A cancel intent is
 * caught in onStartCommand on the main thread, where it sets a volatile flag and marks the active
 * loader or expander cancelled, and the worker checks these after each long step.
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

public class Audio177986_PlaylistManager extends IntentService
{
   /**
    * The one SharedPreferences key for the status: saveStatus writes it and getStatus reads it, so
    * each setStatus call overwrites the previous value.
    */
   static private String preferenceKey = "STATUS";
   static private String prefix = "com.belnorex.bible.king.james.Audio177986.PlaylistManager.";
   // Extras use a shorter prefix than actions and broadcasts
   static private String extraPrefix = "com.belnorex.bible.king.james.PlaylistManager.";
   static private String preferencesName = "com.belnorex.bible.king.james.Audio177986.PlaylistManager";

   private static final String ACTION_LOAD = prefix + "action.LOAD";
   private static final String ACTION_EXPAND = prefix + "action.EXPAND";
   private static final String ACTION_SAVE = prefix + "action.SAVE";
   private static final String ACTION_CANCEL = prefix + "action.CANCEL";

   private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";

   private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
   private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

   private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

   public static String getPrefix()
   {
      return prefix;
   }

   /**
    * A max age of 0 turns off the staleness test in loadPlaylist, so intents built here load the
    * file however old it is; intents that lack the extra fall back to 86400000 ms (24 hours).
    */
   static Intent createLoadIntent(Context context, String playlistFilename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio177986_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * These fields are written on the worker thread and read in onStartCommand and onDestroy on the
    * main thread, hence volatile; playlistFile holds the loader of the latest load or save.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives each service instance and is shared with callers of the get and set
    * methods; an expand reads it, and a successful load or expand replaces it.
    */
   private static Playlist currentPlaylist;

   /**
    * Returns UNKNOWN when no status has been written yet; otherwise valueOf parses the stored
    * text, which saveStatus only ever writes from an enum name().
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = contextWrapper.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

      if(null != prefs && prefs.contains(preferenceKey))
      {
         String statusString = prefs.getString(preferenceKey, PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(statusString);
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   public Audio177986_PlaylistManager()
   {
      super("Audio177986_PlaylistManager");
   }

   /**
    * IntentService calls this on its single worker thread, one queued intent at a time, so a load,
    * expand and save never overlap.
    */
   @Override
   protected void onHandleIntent(Intent intent) 
   {
      if(null == intent)
         return;

      final String action = intent.getAction();

      if(ACTION_LOAD.equals(action))
      {
         setStatus(PlaylistStatus.LOADING);
         Playlist playlist = null;

         String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

         long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

         if(null == playlistFilename || "".equals(playlistFilename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(playlistFilename, null);
         }
         else
         {
            playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMilliseconds);		

            // An expander left from an earlier expand in the same service instance also counts
            // here, as does the flag set by any earlier cancel.
            if(cancelled 
               || (null != playlistFile && playlistFile.isCancelled()) 
               || (null != expander && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(playlistFilename, null);
            }
            else if(null == playlist)
            {
               // The status sent is whatever loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if(null != playlist)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // Assigned before the broadcast, so a receiver that calls getCurrentPlaylist
               // already sees the new playlist.
               currentPlaylist = playlist;

               broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
      }
      else if(ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off; a null filename keeps the extra's value,
			// and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(playlistFilename) ? false
			   : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         final Playlist oldPlaylist = currentPlaylist;

			// Expanding works only on a playlist that a load or setCurrentPlaylist has already
			// stored.
			if(null == oldPlaylist)
			{
            setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist newPlaylist = null;
			String playlistId = oldPlaylist.id;

			if(cancelled)
			{
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();

				if(null != resources)
				{
					// The new playlist keeps the old id and name, and the lines below copy
					// description, artwork, author and category, so only the track list comes from
					// the resources.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

					if(null != expander)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

                  expander.description = oldPlaylist.description;
                  expander.artwork = oldPlaylist.artwork;
                  expander.author = oldPlaylist.author;
                  expander.category = oldPlaylist.category;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation is tested first, so a cancelled expansion never replaces
			// currentPlaylist even when build returned a playlist.
			if(null != expander && expander.isCancelled())
			{
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else
			{
				boolean expanded = null != newPlaylist;

				if(expanded && null != oldPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);
               // AudioService is given the new playlist, before currentPlaylist is replaced below.
               AudioService.onPlaylistExpanded(newPlaylist);

					if(null != newPlaylist)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(newPlaylist, playlistFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
      }
      else if(ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         Playlist playlist = currentPlaylist;
         String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever currentPlaylist holds at this moment; if nothing is loaded, savePlaylist
         // broadcasts ERROR_SAVING.
         savePlaylist(playlist, playlistFilename);
      }		
      else if(ACTION_CANCEL.equals(action))
      {
         // cancelling is handled in onStartCommand()
      }
   }

   private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMilliseconds)
   {
      Playlist playlist = null;

      playlistFile = new Playlist.PlaylistLoader();

      if(null != playlistFile)
      {
         try
         {
            // Example: a file timestamp of now minus 90000000 ms with the default 86400000 ms
            // limit gives an age over the limit, so the status becomes STALE, read is never called
            // and null is returned.
            long now = System.currentTimeMillis();
            playlistFile.open(this, playlistFilename);

            // A loader that is cancelled but has not failed leaves the status at LOADING;
            // onHandleIntent then reports CANCELLED_LOADING.
            if(playlistFile.isCancelled() || playlistFile.hasFailed())
            {
               // cancelled or failed
               if(playlistFile.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
               long ageMilliseconds = now - playlistFile.timestamp;  

               // A negative age means the file's timestamp is ahead of the clock, and that is
               // treated as stale too.
               if(maxPlaylistAgeMilliseconds > 0 
                  && (ageMilliseconds < 0 || ageMilliseconds > maxPlaylistAgeMilliseconds)) 
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  // FRESH is set only after read returns; if read throws an IOException, the catch
                  // below sets ERROR_LOADING instead.
                  playlist = playlistFile.read(this);

                  setStatus(PlaylistStatus.FRESH);

                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch(FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String playlistFilename)
   {
      // A null playlist, a null filename or an empty filename skips the write and reports
      // ERROR_SAVING with the filename.
      boolean error = null == playlist || null == playlistFilename || "".equals(playlistFilename);

      if(!error)
      {
         setStatus(PlaylistStatus.SAVING);
         // Stored in the shared field so that onStartCommand and onDestroy can reach the saving
         // loader.
         playlistFile = new Playlist.PlaylistLoader(playlist);

         if(null == playlistFile)
            return;

         try
         {
            playlistFile.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFilename);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            error = true;
         }
      }

      if(error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(playlistFilename, null);
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING, the loader is left alone so the write in progress is not
      // marked cancelled; otherwise a pending or running load is cancelled.
      if(PlaylistStatus.SAVING != status)
      {
         if(null != playlistFile
            && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(null != expander
         && (expander.isPending() 
               ||  expander.isRunning()))
            expander.cancel();

      super.onDestroy();
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while an
    * earlier intent is still running; the cancel intent is still passed to super, so it is queued
    * and then ignored in onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(null != intent)
      {
         String action = intent.getAction();

         if(ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if(null != playlistFile)
               playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if(null != expander)
               expander.cancel();

            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * The field feeds the broadcasts, and the preference lets the static queries see the status;
    * commit writes it before this method returns.
    */
   private void setStatus(PlaylistStatus newValue)
   {
      status = newValue;
      saveStatus(preferenceKey, newValue);
   }

   private void saveStatus(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

      if(null != prefs)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if(null != editor)
         {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }

   /**
    * Always carries the current status name; the filename and playlist id are added only when they
    * are not null.
    */
   private void broadcastError(String playlistFilename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if(null != playlistFilename)
         broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
      if(null != playlistId)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastSaved(String playlistFilename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
