/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist
 * with an age check, expands the current playlist from four string-array resources, and saves a
 * playlist to internal storage. Each job moves a status through setStatus, which stores it in a
 * field and also commits it to private shared preferences, so the static getStatus helpers can
 * read it from any context. Results go out as local broadcasts that carry the file path, the
 * playlist id or the status name. Successful loads and expansions also replace the static
 * currentPlaylist and notify AudioService. A cancel intent is handled in onStartCommand on the
 * main thread, where it marks the loader, the expander and a flag that onHandleIntent checks after
 * its slow steps.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177979_PlaylistManager extends IntentService
{
   private static final String PREFIX = "com.belnorex.bible.king.james.Audio177979.PlaylistManager.";
   /**
    * Extra keys use their own prefix, not PREFIX, so senders must use these constants rather than
    * build keys from getPrefix().
    */
   private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.extra.";
   private static final String PREFS_NAME = "com.belnorex.bible.king.james.Audio177979.PlaylistManager";

   public static final String ACTION_LOAD            = PREFIX + "action.LOAD";
   public static final String ACTION_SAVE            = PREFIX + "action.SAVE";
   public static final String ACTION_EXPAND          = PREFIX + "action.EXPAND";
   public static final String ACTION_CANCEL          = PREFIX + "action.CANCEL";

   public static final String BROADCAST_LOADED       = PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_NOT_LOADED   = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_EXPANDED     = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_SAVED        = PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR        = PREFIX + "broadcast.ERROR";

   public static final String EXTRA_FILES_RESID      = EXTRA_PREFIX + "FILES_RES_ID";
   public static final String EXTRA_TITLES_RESID     = EXTRA_PREFIX + "TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RESID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   public static final String EXTRA_FILENAME         = EXTRA_PREFIX + "FILENAME";
   public static final String EXTRA_STATUS         = EXTRA_PREFIX + "STATUS";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "PLAYLIST_ID";

   // Milliseconds in a day
   public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives any one service instance. The LOADED and EXPANDED broadcasts set it,
    * and setCurrentPlaylist can set it too. EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Written by the worker thread and read in onDestroy on the main thread, hence volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the load job or the save job, whichever ran last; onDestroy uses status to tell them
    * apart.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by onStartCommand on the main thread and read by the worker.
    */
   private volatile boolean cancelled;

   public Audio177979_PlaylistManager()
   {
      super( "Audio177979_PlaylistManager" );
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Obtained in onCreate so it exists before any onHandleIntent call sends a broadcast.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
   }

   public static String getPrefix()
   {
      return PREFIX;
   }

   static void setCurrentPlaylist( Playlist playlist )
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist( )
   {
      return currentPlaylist;
   }

   /**
    * A max age of 0 turns off the age check in loadPlaylist, so this intent reads the file however
    * old its timestamp is.
    */
   static Intent createLoadIntent( Context context, String filepathInternal )
   {
      Intent playlistIntent = new Intent( ACTION_LOAD, null, context, Audio177979_PlaylistManager.class );
      playlistIntent.putExtra( EXTRA_FILENAME, filepathInternal );
      playlistIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
      return playlistIntent;
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         if ( ACTION_LOAD.equals( action ) )
         {
            setStatus( PlaylistStatus.LOADING );
            final String filepath = intent.getStringExtra( EXTRA_FILENAME );
            // When the extra is absent the limit is one day (86,400,000 ms).
            final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

            // A null path yields an error broadcast with no filename extra; an empty path is put
            // into the broadcast as is.
            if ( filepath == null || "".equals( filepath ) )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               sendErrorBroadcast( filepath, null );
            }
            else
            {
               Playlist playlist = loadPlaylist( filepath, maxAgeMillisecs );
               // Cancellation is checked only after loadPlaylist returns, so a cancelled load
               // reports CANCELLED_LOADING even if a playlist was read.
               boolean loaderCancelled = ( loader != null && loader.isCancelled() );
               boolean expanderCancelled = ( expander != null && expander.isCancelled() );
               if ( cancelled || loaderCancelled || expanderCancelled )
               {
                  // Cancelled
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  sendErrorBroadcast( filepath, null );
               }
               else if ( playlist == null )
               {
                  // Here loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and the
                  // broadcast carries that name so receivers can tell a stale file from a missing
                  // one.
                  sendPlaylistNotLoadedBroadcast( filepath );
               }
               else
               {
                  if ( playlist != null )
                  {
                     // The status stays FRESH as set in loadPlaylist; the broadcast method also
                     // stores the playlist as currentPlaylist.
                     sendPlaylistLoadedBroadcast( playlist, filepath );
                  }
               }
            }
         }
         else if ( ACTION_EXPAND.equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );

            // The static is copied to a local, so a later setCurrentPlaylist cannot swap the
            // playlist partway through.
            final Playlist playlistToExpand = currentPlaylist;
            if ( playlistToExpand == null )
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               sendErrorBroadcast( null, null );
               return;
            }

            final String playlistID = playlistToExpand.id;
            // Each missing id defaults to 0, so callers must supply all four array ids.
            final int filesResID = intent.getIntExtra( EXTRA_FILES_RESID, 0 );
            final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RESID, 0 );
            final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RESID, 0 );
            final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RESID, 0 );
            final String filepathInternal = intent.getStringExtra( EXTRA_FILENAME );
            // A null filename passes this test when the flag is true; savePlaylist then rejects it
            // with ERROR_SAVING.
            final boolean savePlaylist = !"".equals( filepathInternal )
                  && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

            Playlist playlist = null;
            // Checked before any resource work, so a cancel that arrives early skips expansion
            // entirely.
            if ( cancelled )
            {
               // Cancelled
               setStatus( PlaylistStatus.CANCELLED_EXPANDING );
               sendErrorBroadcast( null, playlistToExpand.id );
               return;
            }
            else if ( playlistToExpand != null )
            {
               Resources res = getResources();
               if ( res != null )
               {
                  // The expander takes the old playlist's id and name, so the expanded playlist
                  // keeps them; playlistID is kept for the error broadcasts below.
                  expander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.name );
                  if ( expander != null )
                  {
                     String[] files = res.getStringArray( filesResID );
                     String[] titles = res.getStringArray( titlesResID );
                     String[] descriptions = res.getStringArray( descriptionsResID );
                     String[] trackTypes = res.getStringArray( trackTypesResID );

                     // Carries the description, modes and category across, so the expanded playlist keeps
                     // them.
                     expander.description = playlistToExpand.description;
                     expander.shuffleMode = playlistToExpand.shuffleMode;
                     expander.repeatMode = playlistToExpand.repeatMode;
                     expander.category = playlistToExpand.category;

                     // The arrays are passed in this order: files, titles, descriptions, track
                     // types.
                     playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
                  }
               }
            }

            // If a cancel arrives while expand runs, the result is dropped and CANCELLED_EXPANDING
            // is reported, even when a playlist was built.
            if ( expander != null && expander.isCancelled() )
            {
               // Cancelled
               setStatus( PlaylistStatus.CANCELLED_EXPANDING );
               sendErrorBroadcast( null, playlistID );
            }
            else if ( playlist == null )
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               sendErrorBroadcast( null, playlistID );
            }
            else
            {
               // Order of steps: EXPANDED, then AudioService is told, then the broadcast sets
               // currentPlaylist, then the save runs, which moves the status through SAVING to
               // SAVED or ERROR_SAVING.
               setStatus( PlaylistStatus.EXPANDED );
               AudioService.onPlaylistExpanded( playlist );

               if ( playlist != null )
               {
                  sendPlaylistExpandedBroadcast( playlist );
               }
               if ( savePlaylist )
               {
                  savePlaylist( playlist, filepathInternal );
               }
            }
         }
         else if ( ACTION_SAVE.equals( action ) )
         {
            setStatus( PlaylistStatus.SAVING );
            final String filepathInternal = intent.getStringExtra( EXTRA_FILENAME );
            // Saves whatever the static currentPlaylist holds; a null playlist or a null or empty
            // path ends as ERROR_SAVING.
            savePlaylist( currentPlaylist, filepathInternal );
         }
         else if ( ACTION_CANCEL.equals( action ) )
         {
            //none
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches the job in progress
    * instead of waiting behind it. The cancel intent is still queued afterwards, where
    * onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         if ( ACTION_CANCEL.equals( action ) )
         {
            cancelled = true;
            if ( loader != null )
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null )
            {
               expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
         }
      }
      return super.onStartCommand( intent, flags, startId );
   }

   @Override
   public void onDestroy()
   {
      // While saving, loader holds the save job, so it is left alone; only a load job is cancelled
      // here, but the expander is cancelled in either case.
      if ( status != PlaylistStatus.SAVING )
      {
         if ( loader != null
               && ( loader.isPending() || loader.isRunning() ) )
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if ( expander != null
            && ( expander.isPending() || expander.isRunning() ) )
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Opens the file to get its timestamp, then reads the body only if the age check passes. It
    * returns null for stale, missing, failed or cancelled files, and sets the matching status
    * along the way.
    */
   private Playlist loadPlaylist( String filepathInternal, long maxAgeMillisecs )
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if ( loader != null )
      {
         try
         {
            long currentTimeMillis = System.currentTimeMillis();
            loader.open( this, filepathInternal );
            // A loader that was cancelled but has not failed sets no status here, so the status
            // stays LOADING and onHandleIntent turns it into CANCELLED_LOADING.
            if ( !loader.isCancelled() && !loader.hasFailed() )
            {
               long ageMillisecs = currentTimeMillis - loader.timestamp;
               // With a one-day limit, a file 2 hours old (age 7,200,000) passes; a timestamp in
               // the future gives a negative age and counts as stale. A limit of 0 or less accepts
               // any age.
               boolean ageIsOk = ( maxAgeMillisecs <= 0 || ( ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs ) );
               if ( !ageIsOk )
               {
                  setStatus( PlaylistStatus.STALE );
               }
               else
               {
                  playlist = loader.read( this );
                  setStatus( PlaylistStatus.FRESH );
                  // AudioService is told on the worker thread, before the loaded broadcast goes
                  // out.
                  AudioService.onPlaylistLoaded( playlist );
               }
            }
            else if ( loader.hasFailed() )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
            }
         }
         catch ( FileNotFoundException e )
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND.
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }
      return playlist;
   }

   /**
    * Wraps the playlist in a new PlaylistLoader that replaces the loader field, and reports SAVED
    * or ERROR_SAVING by broadcast.
    */
   private void savePlaylist( Playlist playlist, String filepathInternal )
   {
      if ( playlist == null || filepathInternal == null || "".equals( filepathInternal ) )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         sendErrorBroadcast( filepathInternal, null );
         return;
      }

      setStatus( PlaylistStatus.SAVING );
      loader = new Playlist.PlaylistLoader( playlist );
      if ( loader == null )
      {
         return;
      }

      try
      {
         loader.save( this, filepathInternal );
         setStatus( PlaylistStatus.SAVED );
         sendSavedBroadcast( filepathInternal );
      }
      catch ( IOException e )
      {
         e.printStackTrace();
         setStatus( PlaylistStatus.ERROR_SAVING );
         sendErrorBroadcast( filepathInternal, null );
      }
   }

   /**
    * The static helpers read the committed preference, not the field, so callers need only a
    * context, not the service instance.
    */
   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      boolean isProcessing = false;
      PlaylistStatus status = getStatus( context );
      isProcessing = ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
      return isProcessing;
   }

   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      boolean isProcessing = false;
      PlaylistStatus status = getStatus( context );
      isProcessing = ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
      return isProcessing;
   }

   static boolean isExpanding( ContextWrapper context )
   {
      boolean isProcessing = false;
      PlaylistStatus status = getStatus( context );
      isProcessing = ( status == PlaylistStatus.EXPANDING );
      return isProcessing;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; otherwise it converts the enum name
    * written by saveStatus back with valueOf.
    */
   static PlaylistStatus getStatus( ContextWrapper context )
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
      if ( settings != null )
      {
         if ( settings.contains( "STATUS" ) )
         {
            status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
         }
      }
      return status;
   }

   private void setStatus( PlaylistStatus newStatus )
   {
      status = newStatus;
      saveStatus( "STATUS", status );
   }

   private void saveStatus( String key, PlaylistStatus value )
   {
      SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
      if ( settings != null )
      {
         SharedPreferences.Editor editor = settings.edit();
         if ( editor != null )
         {
            editor.putString( key, value.name() );
            // commit writes synchronously, so a getStatus call right after this sees the new
            // value.
            editor.commit();
         }
      }
   }

   private void sendPlaylistLoadedBroadcast( Playlist playlist, String filepath )
   {
      Intent intent = new Intent();
      intent.setAction( BROADCAST_LOADED );
      intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
      // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
      // playlist just loaded.
      currentPlaylist = playlist;
      intent.putExtra( EXTRA_FILENAME, filepath );
      intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
      broadcastManager.sendBroadcast( intent );
   }

   private void sendPlaylistNotLoadedBroadcast( String filepath )
   {
      Intent intent = new Intent();
      intent.setAction( BROADCAST_NOT_LOADED );
      intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_STATUS, status.name() );
      intent.putExtra( EXTRA_FILENAME, filepath );
      broadcastManager.sendBroadcast( intent );
   }

   private void sendPlaylistExpandedBroadcast( Playlist playlist )
   {
      Intent intent = new Intent();
      intent.setAction( BROADCAST_EXPANDED );
      intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
      currentPlaylist = playlist;
      intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
      broadcastManager.sendBroadcast( intent );
   }

   private void sendSavedBroadcast( String filepath )
   {
      Intent intent = new Intent();
      intent.setAction( BROADCAST_SAVED );
      intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_FILENAME, filepath );
      broadcastManager.sendBroadcast( intent );
   }

   /**
    * The status name is always included; filename and playlist id are added only when non-null, so
    * receivers must allow either one to be absent.
    */
   private void sendErrorBroadcast( String filepath, String playlistID )
   {
      Intent intent = new Intent();
      intent.setAction( BROADCAST_ERROR );
      intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_STATUS, status.name() );
      if ( filepath != null )
      {
         intent.putExtra( EXTRA_FILENAME, filepath );
      }
      if ( playlistID != null )
      {
         intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
      }
      broadcastManager.sendBroadcast( intent );
   }
}
