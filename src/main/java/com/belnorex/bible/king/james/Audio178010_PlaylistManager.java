/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, one
 * request at a time. Each outcome is reported by local broadcast, and the latest status is written
 * to private shared preferences so the static helpers can poll it from elsewhere. LOAD reads a
 * file into the static current playlist. EXPAND rebuilds that playlist from four string-array
 * resources and may then save it, and SAVE writes it out, so both need a LOAD or
 * setCurrentPlaylist first. CANCEL takes effect in onStartCommand on the main thread, by flagging
 * the worker and cancelling the loader and expander.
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

public class Audio178010_PlaylistManager extends IntentService
{
   /**
    * The platform creates the service through this no-argument constructor; the string names the
    * worker thread.
    */
   public Audio178010_PlaylistManager()
   {
      super("Audio178010_PlaylistManager");
   }

   /**
    * Intents built here always carry a max age of 0, so the one-day default read in onHandleIntent
    * only applies to LOAD intents that omit that extra.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.LOAD", null, context, Audio178010_PlaylistManager.class);
      intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
      // 0 = no age limit
      intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   //////////////////////////////////////////////////////////////////////////////////////////

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
    * and expander's cancel state while the worker may be using them.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander builder;
   /**
    * Set only by a CANCEL request on the main thread; the worker reads it after loading and before
    * expanding.
    */
   private volatile boolean cancelled;
   /**
    * Assigned in onCreate, so the broadcast methods can only be used after the service has been
    * created.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an error.
    * If cancelled, status is left as the caller set it; if flagged, it is ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();

      if(loader != null)
      {
         try
         {
            // The clock is sampled before opening, so age is measured against when the load began.
            long timeNow = System.currentTimeMillis();

            loader.open(this, filename);

            if(!loader.isCancelled() && !loader.hasFailed())
            {
               long age = (timeNow - loader.timestamp);

               // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago gives
               // an age above the limit and becomes STALE. A timestamp in the future gives a
               // negative age and is also STALE, unless maxAge is 0 or less.
               if(maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds)
               {
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if(loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch(FileNotFoundException e)
         {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps the
    * playlist in a loader, writes it, and ends with SAVED and a PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if(playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Replacing the loader means a CANCEL during the save targets this writer, while
         // onDestroy leaves it alone as long as status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);

         if(loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            }
            catch(IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * Every status change is persisted as well as kept in the field, so the static readers in other
    * components see it.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatus("STATUS", status);
   }

   private void saveStatus(String key, PlaylistStatus value)
   {
      // This preferences name must match the one readStatus opens. commit writes synchronously,
      // which blocks only the worker thread here.
      SharedPreferences sharedPrefs = getSharedPreferences("com.belnorex.bible.king.james.Audio178010.PlaylistManager", Context.MODE_PRIVATE);

      if(sharedPrefs != null)
      {
         SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

         if(sharedPrefsEditor != null)
         {
            sharedPrefsEditor.putString(key, value.name());
            sharedPrefsEditor.commit();
         }
      }
   }

   /**
    * Carries the current status name, so receivers can tell which operation failed and how.
    * Filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();

      intent.setAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());

      if(filename != null)
      {
         intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null)
      {
         intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastSaved(String loadedFilename)
   {
      Intent intent = new Intent();

      intent.setAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", loadedFilename);

      broadcastManager.sendBroadcast(intent);
   }

   //////////////////////////////////////////////////////////////////////////////////////////

   // static methods:
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio178010.PlaylistManager", Context.MODE_PRIVATE);

      if(sharedPrefs != null && sharedPrefs.contains("STATUS"))
      {
         // The stored string must be a PlaylistStatus constant name, since valueOf throws
         // otherwise; saveStatus stores name(), which satisfies this.
         status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Matches the start of this service's action and broadcast names, not of its extra keys.
    */
   public static String getPrefix()
   {
      return "com.belnorex.bible.king.james.Audio178010.PlaylistManager.";
   }

   /**
    * These checks read the persisted status, so they reflect the last write from any instance of
    * the service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.EXPANDING);
   }

   /**
    * LOAD and EXPAND set this, and EXPAND and SAVE read it; it is static, so it outlives each
    * service instance.
    */
   private static Playlist currentPlaylist;

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   //////////////////////////////////////////////////////////////////////////////////////////

   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader that is saving is not cancelled, so a write in progress is not cut short; only
      // pending or running work is touched.
      if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(builder != null && (builder.isPending() || builder.isRunning()))
      {
         builder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // NOTE: This method runs on a background worker thread

      if(intent != null)
      {
         final String action = intent.getAction();

         if("com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is
            // one day.
            long maxAgeMilliseconds = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60 * 60 * 24));
            Playlist playlist = null;

            if(filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               playlist = loadPlaylist(filename, maxAgeMilliseconds);

               // Cancellation is checked after loading because the main thread may mark the loader
               // cancelled while it runs. The builder check also catches an expander cancelled
               // during an earlier EXPAND.
               if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if(playlist == null)
                  {
                     // The status extra carries the reason loadPlaylist recorded, such as STALE,
                     // NOT_FOUND or ERROR_LOADING.
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                     broadcastManager.sendBroadcast(broadcast);
                  }
                  else
                  {
                     if(playlist != null)
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so receivers can fetch it
                        // through getCurrentPlaylist.
                        Audio178010_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                     }
                  }
               }
            }
         }
         else if("com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist currentPlaylist = Audio178010_PlaylistManager.getCurrentPlaylist();
            boolean saveAfterExpanding = false;

            if(currentPlaylist != null)
            {
               String playlistId = currentPlaylist.id;
               // Each id must name a string-array resource; getStringArray throws
               // Resources.NotFoundException for an id that does not exist, such as the 0 default.
               int fileRes = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
               int titleRes = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionRes = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypeRes = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
               // A null filename passes this check because "".equals(null) is false. savePlaylist
               // later rejects it with ERROR_SAVING.
               saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

               // Returning here skips both the expansion and any save.
               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               }
               else
               {
                  if(currentPlaylist != null)
                  {
                     Resources res = getResources();

                     if(res != null)
                     {
                        // The new expander keeps the current playlist's id and name, and the lines
                        // below copy the rest of its metadata onto it.
                        builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if(builder != null)
                        {
                           String[] files = res.getStringArray(fileRes);
                           String[] titles = res.getStringArray(titleRes);
                           String[] descriptions = res.getStringArray(descriptionRes);
                           String[] trackTypes = res.getStringArray(trackTypeRes);

                           builder.author = currentPlaylist.author;
                           builder.artwork = currentPlaylist.artwork;
                           builder.description = currentPlaylist.description;
                           builder.category = currentPlaylist.category;
                           playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // Checked after expanding because a CANCEL arriving on the main thread may cancel
               // the expander while it works.
               if(builder != null && builder.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
               {
                  if(playlist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // The audio service is told before the broadcast and before the current
                     // playlist is replaced.
                     AudioService.onPlaylistExpanded(playlist);

                     if(playlist != null)
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio178010_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                     }

                     // Saving after the broadcast moves the status from EXPANDED through SAVING to
                     // SAVED or ERROR_SAVING.
                     if(saveAfterExpanding)
                     {
                        savePlaylist(playlist, filename);
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
            else
            {
               // EXPAND without a current playlist fails with neither filename nor id in the
               // broadcast.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if("com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.SAVE".equals(action))
         {
            // SAVING is set even for invalid input; savePlaylist then replaces it with
            // ERROR_SAVING or sets SAVING again.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio178010_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME"));
         }
         else if("com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.CANCEL".equals(action))
         {}
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread before the intent is queued, so cancellation acts at once instead
      // of waiting behind queued work. The CANCEL intent is still passed on and does nothing in
      // onHandleIntent.
      if(intent != null && "com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
         cancelled = true;

         if(loader != null)
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(builder != null)
         {
            builder.cancel();
         }

         // Stopping the service leads to onDestroy, which cancels any remaining pending or running
         // work.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

}
