/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and to private shared preferences, so other components can poll it with
 * readStatus, isLoading, isExpanding and isSaving. A loaded or expanded playlist is handed over in
 * the static currentPlaylist field, and broadcasts carry only its id and filename. Expand and save
 * work on whatever playlist an earlier load or setCurrentPlaylist left there. Cancel intents are
 * caught in onStartCommand on the main thread, which marks the running loader or expander while
 * the worker is still busy.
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

/**
 * Loads, expands and saves playlists in a background thread.
 */
public class Audio177976_PlaylistManager extends IntentService {

   /**
    * Ends with a dot so the action, broadcast and preference names can be built by appending to
    * it.
    */
   private static final String PM_INTENT_PREFIX = "com.belnorex.bible.king.james.Audio177976.PlaylistManager.";
   // Extras use their own prefix, without the "Audio177976" part.
   private static final String PM_INTENT_EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.extra.";
   public static final String PM_INTENT_ACTION_LOAD =  PM_INTENT_PREFIX + "action.LOAD";
   public static final String PM_INTENT_ACTION_SAVE =  PM_INTENT_PREFIX + "action.SAVE";
   public static final String PM_INTENT_ACTION_EXPAND =  PM_INTENT_PREFIX + "action.EXPAND";
   public static final String PM_INTENT_ACTION_CANCEL =  PM_INTENT_PREFIX + "action.CANCEL";
   public static final String PM_INTENT_EXTRA_FILENAME = PM_INTENT_EXTRA_PREFIX + "FILENAME";
   public static final String PM_INTENT_EXTRA_STATUS = PM_INTENT_EXTRA_PREFIX + "STATUS";
   public static final String PM_INTENT_EXTRA_FILES_RES_ID =  PM_INTENT_EXTRA_PREFIX + "FILES_RES_ID";
   public static final String PM_INTENT_EXTRA_TITLES_RES_ID =  PM_INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
   public static final String PM_INTENT_EXTRA_DESCRIPTIONS_RES_ID =  PM_INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public static final String PM_INTENT_EXTRA_TRACK_TYPES_RES_ID =  PM_INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public static final String PM_INTENT_EXTRA_PLAYLIST_ID = PM_INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
   public static final String PM_INTENT_EXTRA_SAVE_AFTER_EXPANDING =  PM_INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * A long in milliseconds; a value of 0 or less skips the age check, and a load intent without
    * this extra gets one day (86400000).
    */
   public static final String PM_INTENT_EXTRA_MAX_AGE_MILLISECS =  PM_INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   public static final String PM_INTENT_BROADCAST_PREFIX = PM_INTENT_PREFIX + "broadcast.";
   // Send this in a broadcast-action after a playlist was loaded.
   public static final String PM_INTENT_BROADCAST_PLAYLIST_LOADED =  PM_INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";

   // Send this in a broadcast-action if a playlist was NOT loaded.
   public static final String PM_INTENT_BROADCAST_PLAYLIST_NOT_LOADED =  PM_INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

   // Send this in a broadcast-action after a playlist was saved.
   public static final String PM_INTENT_BROADCAST_PLAYLIST_SAVED =  PM_INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";

   // Send this in a broadcast-action if an error happens while loading, expanding or saving a playlist.
   public static final String PM_INTENT_BROADCAST_ERROR =  PM_INTENT_BROADCAST_PREFIX + "ERROR";

   // Send this in a broadcast-action after a playlist was expanded.
   public static final String PM_INTENT_BROADCAST_PLAYLIST_EXPANDED =  PM_INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

   /**
    * Drops the trailing dot, so the preferences file is named "...Audio177976.PlaylistManager";
    * getPrefsPrefix puts the dot back for callers building keys.
    */
   private static final String PM_PREFS_NAME = PM_INTENT_PREFIX.substring(0, PM_INTENT_PREFIX.length() - 1);
   public static String getPrefsPrefix() {
      return PM_PREFS_NAME + ".";
   }

   private final static String PM_PREFS_STATUS_KEY = "STATUS";

   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced on every load and save; the main thread sets its state to CANCELLED from
    * onStartCommand or onDestroy while the worker may still be using it.
    */
   private volatile Playlist.PlaylistLoader loader;

   private volatile Playlist.PlaylistExpander expander;

   /**
    * Set by a cancel intent and not cleared anywhere in this class; the load branch checks it
    * after loading, and the expand branch checks it before reading resources.
    */
   private volatile boolean cancelled;

   /**
    * Static so the playlist outlives the service instance, which the system destroys once its
    * intent queue is empty.
    */
   private static Playlist currentPlaylist;

   public Audio177976_PlaylistManager() {
      // The name labels the worker thread that runs onHandleIntent.
      super(Audio177976_PlaylistManager.class.getSimpleName());
   }

   static Intent newLoadIntent(Context ctx, String filename){
      Intent i = new Intent(PM_INTENT_ACTION_LOAD, null, ctx, Audio177976_PlaylistManager.class);
      i.putExtra(PM_INTENT_EXTRA_FILENAME, filename);
      // A maximum age of 0 disables the age check when loading.
      i.putExtra(PM_INTENT_EXTRA_MAX_AGE_MILLISECS, 0l);

      return i;
   }

   /**
    * Returns null without changing the status when the loader is cancelled, so the status stays
    * LOADING. A failed loader sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {

      // Stored in the field before open, so a cancel arriving during the read can mark this same
      // loader.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before open, so the age measures the file timestamp against the moment loading
            // began.
            long time = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
               if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }
            // Example: time 1,000,000 and timestamp 900,000 give an age of 100,000, which is fresh
            // for the one-day default. A timestamp later than time gives a negative age and also
            // counts as stale.
            long age = time - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
               // Older than the given maximum age.
               setStatus(PlaylistStatus.STALE);
               return null;
            }

            // Reached only after the age check, so a stale file is opened but its playlist is
            // never read.
            Playlist pl = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the AudioService.
            AudioService.onPlaylistLoaded(pl);

            return pl;
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      // Reached only after one of the caught exceptions has set an error status.
      return null;
   }

   /**
    * Reads from shared preferences rather than the field, so any component can see the last status
    * a service instance wrote. It returns UNKNOWN when the key is absent, and a stored name that
    * matches no constant makes valueOf throw.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences pref = ctx.getSharedPreferences(PM_PREFS_NAME, MODE_PRIVATE);
      if (pref != null && pref.contains(PM_PREFS_STATUS_KEY)) {
         status = PlaylistStatus.valueOf(pref.getString(PM_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      Audio177976_PlaylistManager.currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast,
      // and nothing is written.
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);

      // The loader wraps the playlist to be written. onDestroy leaves it running because the
      // status is SAVING at that point.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return; // done.
         } catch (IOException e) {
            e.printStackTrace();
            // Fall through to error-handling.
         }
      }

      // Reached only after save threw an IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Keeps the field and the stored preference in step. commit writes synchronously, so a poller
    * sees the new status before any broadcast that follows.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatus(PM_PREFS_STATUS_KEY, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PM_INTENT_BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(PM_INTENT_EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * The first parameter is used as the preference key; setStatus always passes
    * PM_PREFS_STATUS_KEY.
    */
   private void putStatus(String status, PlaylistStatus value) {
      SharedPreferences pref = getSharedPreferences(PM_PREFS_NAME, MODE_PRIVATE);
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString(status, value.name());
            editor.commit();
         }
      }
   }

   /**
    * Carries the current status name so receivers learn which step ended it, such as ERROR_SAVING
    * or CANCELLED_LOADING. The filename and id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PM_INTENT_BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(PM_INTENT_EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(PM_INTENT_EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(PM_INTENT_EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper ctx){
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * An expansion in progress also counts as loading.
    */
   static boolean isLoading(ContextWrapper ctx){
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * An expansion in progress also counts as saving, since it may end with a save.
    */
   static boolean isSaving(ContextWrapper ctx){
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Created here, before any intent is handled, because every broadcast below goes through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running load is marked cancelled, but a save whose status is SAVING is left
      // to finish.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // mark the loader as cancelled
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel(); // ask the expander to stop expanding
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (PM_INTENT_ACTION_LOAD.equals(action)) {
            // LOADING is stored before the file is opened, so pollers see it for the whole read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(PM_INTENT_EXTRA_FILENAME);
            // Defaults to one day.
            long maxAgeMillis = intent.getLongExtra(PM_INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
               Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
               // Checked after loading. A cancel flag, a cancelled loader or an expander cancelled
               // earlier all turn the result into CANCELLED_LOADING, overriding whatever status
               // loadPlaylist set.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return; // done.
               }
               if (newPlaylist != null) {
                  // The playlist itself is handed over in the static field,
                  // the broadcast carries only its id.
                  if (newPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PM_INTENT_BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before sending, so a receiver that calls getCurrentPlaylist gets this
                     // playlist.
                     currentPlaylist = newPlaylist;
                     broadcastIntent.putExtra(PM_INTENT_EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(PM_INTENT_EXTRA_PLAYLIST_ID, newPlaylist.id);

                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(PM_INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status may be STALE, NOT_FOUND or ERROR_LOADING.
                  broadcastIntent.putExtra(PM_INTENT_EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(PM_INTENT_EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               // A missing or empty filename is reported as a loading error without touching any
               // file.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }


         } else if (PM_INTENT_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier load or from setCurrentPlaylist; without
            // one it ends as ERROR_EXPANDING.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return; // done.
            }

            boolean saveAfterExpanding = false;
            Playlist playlist = null;

            String currentPlaylistId = currentPlaylist.id;
            // All four ids must be supplied. The default 0 is not a valid resource id, and
            // getStringArray throws for it.
            final int filesResId = intent.getIntExtra(PM_INTENT_EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(PM_INTENT_EXTRA_TITLES_RES_ID, 0);
            final int descrResId = intent.getIntExtra(PM_INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(PM_INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(PM_INTENT_EXTRA_FILENAME);
            // Example: an empty filename gives false even if the extra is true. A null filename
            // passes this check, and savePlaylist then ends with ERROR_SAVING.
            saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(PM_INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, currentPlaylist.id);
               return; // done.
            } else {
               Resources res = getResources();
               if (res != null) {
                  // Kept in the field so a cancel intent or onDestroy can reach it during expand.
                  expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                  if (expander != null) {
                     String[] files = res.getStringArray(filesResId);
                     String[] titles = res.getStringArray(titlesResId);
                     String[] descrs = res.getStringArray(descrResId);
                     String[] trackTypes = res.getStringArray(trackTypesResId);

                     // Reads the volatile field once, so every call below uses the same expander.
                     final Playlist.PlaylistExpander currentExpander = expander;
                     currentExpander.name = currentPlaylist.name;
                     currentExpander.author = currentPlaylist.author;
                     currentExpander.description = currentPlaylist.description;
                     currentExpander.artwork = currentPlaylist.artwork;
                     playlist = currentExpander.expand(files, titles, descrs, trackTypes).build();
                  }
               }
            }
            // A cancel during expand discards the built playlist, and nothing is stored or
            // broadcast.
            if (expander != null && expander.isCancelled()) {
               // Expander was asked to cancel
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, currentPlaylistId);
               return; // done.
            }
            if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);

               // The AudioService is told about the expanded playlist.
               AudioService.onPlaylistExpanded(playlist);

               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(PM_INTENT_BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaces the shared playlist before the broadcast, so receivers that read it
                  // by id get the expanded one.
                  Audio177976_PlaylistManager.currentPlaylist = playlist;
                  broadcastIntent.putExtra(PM_INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }

               // Saves to the filename from the same intent; save status and broadcasts then
               // follow the EXPANDED broadcast.
               if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
                  return; // done.
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, currentPlaylistId);
               return; // done.
            }


         } else if (PM_INTENT_ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is currently shared; savePlaylist stores SAVING again and
            // handles a null playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(PM_INTENT_EXTRA_FILENAME);
            savePlaylist(playlist, filename);

         } else if (PM_INTENT_ACTION_CANCEL.equals(action)) {
            // Cancelled in onStartCommand()...
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
    * takes effect while the worker is still busy. The cancel intent itself is still queued and
    * ignored by onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (PM_INTENT_ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // mark the loader as cancelled
            }
            if (expander != null) {
               expander.cancel(); // ask the expander to stop expanding
            }
            // Stops the service. onDestroy then cancels any loader or expander that is still
            // pending or running.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
