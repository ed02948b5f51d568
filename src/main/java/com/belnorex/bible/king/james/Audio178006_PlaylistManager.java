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
 * Background service that loads, expands and saves playlists.
 * Start it with an Intent passed to startService(Intent) and monitor the status of your
 * requests through local broadcast Intents.
 */
public class Audio178006_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives any one service instance and is shared with every caller in
     * the process. LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist  sCurrentPlaylist;
    
    // Loader and expander currently in use, kept so that they can be cancelled.
    private volatile Playlist.PlaylistLoader  loader;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander  expander;
    
    // Broadcast manager.
    private LocalBroadcastManager    broadcaster;

    // Current status of the playlist operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a cancel request arrives.
    private volatile boolean cancelled;


    /**
     * Convenience method for creating an Intent to load a playlist file and return the intent.
     * This method does not actually start loading the playlist; it just builds the request.
     * You must pass the method return value to startService(Intent) to send it off.
     * 
     * @param context the context to use to create the Intent
     * @param filename the name of the file where the playlist is saved
     * @return the Intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent intent = new Intent(
                    "com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.LOAD", null, context,
                    Audio178006_PlaylistManager.class);
        
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        // This explicit 0 overrides the 86400000 ms default in onHandleIntent, so loads started
        // through this method are never rejected as STALE.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);   // zero means no age limit
                
        return intent;
    }

    /**
     * Attempts to load the specified playlist file from disk and returns it.
     * 
     * @param filename the name of the file where the playlist is stored
     * @param maxAgeMillis the maximum acceptable age of the playlist in milliseconds
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
                
        Playlist playlist = null;
        
        // Stored in the field before load() starts, so a CANCEL arriving on the main thread can
        // reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            
            try {
                // Load the playlist from disk.
                long loadTime = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns null. A failed load is stored as ERROR_LOADING; a cancelled one is
                // reported by onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                // If the playlist was loaded successfully, check its age.
                long ageMillis = loadTime - loader.timestamp;
                // A timestamp later than loadTime also counts as stale. Example: with maxAgeMillis
                // 86400000, a file stamped 90000000 ms before loadTime is stale, and so is one
                // stamped 5 ms after it.
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                // Convert the loaded playlist to a Playlist object.
                playlist = loader.read(this);
                // FRESH is stored before the audio service gets the playlist, so anything it
                // triggers reads the new status.
                setStatus(PlaylistStatus.FRESH);

                // Set the new value in the audio service.
                AudioService.onPlaylistLoaded(playlist);
                
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Returns the value of the status setting that is stored in shared preferences.
     * 
     * @param wrapper the wrapper instance to use to access the shared preferences
     * @return  the status value
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Read from SharedPreferences, so the result is the last persisted status, possibly from
        // an earlier service instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.belnorex.bible.king.james.Audio178006.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string does not match a
                // current PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }
    
    /**
     * Constructor.
     */
    public Audio178006_PlaylistManager() {
        // The worker thread that runs onHandleIntent gets this name.
        super("Audio178006_PlaylistManager");
    }

    /**
     * Returns the prefix for all intent actions, events, and broadcasts specific to this class.
     * 
     * @return  the prefix as a constant string
     */
    public static String getActionPrefix() {
        // Action and broadcast strings start with this prefix. Extra keys use
        // "com.belnorex.bible.king.james.PlaylistManager." and do not.
        return "com.belnorex.bible.king.james.Audio178006.PlaylistManager.";
    }
    
    /**
     * Sets the current playlist that is being used in the current session.
     * You may use null to clear the current playlist.
     * 
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Saves the current playlist to the specified file.
     * 
     * @param playlist the playlist to save
     * @param filename the name of the file where the playlist is to be stored
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
        // without a FILENAME extra when filename is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Start saving.
        setStatus(PlaylistStatus.SAVING);
        
        // Create a new playlist loader instance.
        loader = new Playlist.PlaylistLoader(playlist);
        // Replaces any load loader in the field. onDestroy skips cancelling it while status is
        // SAVING.
        if (loader == null) {
            return;
        }

        // Save the file.
        try {
            loader.save(this, filename);
            // SAVED is persisted before the broadcast, so receivers calling getStatus see it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Reached only when save() threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sets the current status of the playlist file.
     * It is stored in memory and in SharedPreferences.
     * 
     * @param status the new status of the playlist file
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() blocks the calling thread, which is the worker thread in every shown caller.
        storeStatus("STATUS", this.status);
    }    

    /**
     * Tells the world that this service finished saving the specified playlist.
     * 
     * @param filename the filename of the saved playlist
     */
    private void broadcastSaved(String filename) {
        // Broadcast the good news!
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);  // local broadcast to other components in this process
    }

    /**
     * Stores the status value in SharedPreferences.
     * 
     * @param key   the key value for the shared prefs entry to update
     * @param status the status value to store
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.belnorex.bible.king.james.Audio178006.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();  // transaction is synchronous
            }
        }
    }
    
    /**
     * Tells the world that this service encountered an error.
     * 
     * @param filename the filename of the playlist file
     * @param playlistId the ID of the playlist that was being processed
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the disheartening news!
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus stored last, so callers must set the error status before
        // calling this.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);  // local broadcast to other components in this process
    }

    /**
     * Returns the current playlist that is being used in the current session.
     * 
     * @return the current playlist or null if none
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Returns true if the playlist is currently being expanded.
     * 
     * @param wrapper the wrapper instance to use to access the shared preferences
     * 
     * @return  true if expanding now, false if not
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Based on the persisted status, so this works from any context without a bound service.
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if the playlist is currently being loaded or expanded.
     * 
     * @param wrapper the wrapper instance to use to access the shared preferences
     * 
     * @return true or false
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the playlist is currently being saved or expanded.
     * 
     * @param wrapper the wrapper instance to use to access the shared preferences
     * 
     * @return true or false
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get a broadcast manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
            
        // Cancel any loader or expander that is still working.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel actions.
     *
     * @param intent the incoming intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename ends as
                // ERROR_LOADING. Without a MAX_AGE extra, loads default to an 86400000 ms (24
                // hour) limit.
                setStatus(PlaylistStatus.LOADING);

                // The filename is required.
                String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");

                // The max file age can be specified.
                long maxAge = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                
                // Parameters checked out okay: load the playlist.
                if ((filename != null) && (!"".equals(filename))) {
                    
                    // Do the dirty work.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a finished load, even though loadPlaylist may already
                    // have handed the playlist to AudioService.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Note the results for the world.
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the good news.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);  // local broadcast to other components in this process
                        }
                    } else {
                        // Broadcast the disheartening news.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);  // local broadcast to other components in this process
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if ("com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the current playlist, so it needs an earlier successful LOAD or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist sourcePl = getCurrentPlaylist();
                if (sourcePl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // The source id is kept so error broadcasts can still name the playlist after the
                // current playlist changes.
                String id = sourcePl.id;

                // The track information resource IDs.
                int filesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                // A missing extra leaves 0, which is never a valid resource ID, so getStringArray
                // throws Resources.NotFoundException.
                int titlesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                
                // The filename (for save) and its flag.
                String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpand = false;
                // A null filename passes this check. If saving is also requested, savePlaylist
                // then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpand = intent.getBooleanExtra(
                            "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                
                Playlist expanded = null;
                
                // cancelled is only ever set to true, so every later intent handled by this
                // instance takes this path.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePl.id);
                    return;

                } else {
                
                    // Check out the resources.
                    Resources res = getResources();
                    if (res != null) {
                        // Create the expander object.
                        expander = new Playlist.PlaylistExpander(sourcePl.id, sourcePl.name);
                        if (expander != null) {
                            
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] types = res.getStringArray(typesResId);
                            
                            // Copy info from the source playlist to the expander.
                            expander.description = sourcePl.description;
                            expander.artwork = sourcePl.artwork;
                            expander.author = sourcePl.author;
                            expander.category = sourcePl.category;
                            
                            // Expand away!
                            expanded = expander.expand(files, titles, descs, types).build();
                        }
                    }
                }
                
                // Broadcast status info to the caller(s).
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    
                    // EXPANDED is stored first. The audio service is told about the expanded
                    // playlist, not the source one.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Signal the audio service that the playlist was expanded.
                    AudioService.onPlaylistExpanded(expanded);
                    
                    // Broadcast the good news.
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as current before receivers
                        // hear about it.
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(broadcast);  // local broadcast to other components in this process
                    }

                    // The save runs after the EXPANDED broadcast, so the final persisted status
                    // becomes SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expanded, filename);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                
            } else if ("com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING, so this only marks the request
                // as started.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME"));
                
            } else if ("com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.

            }
        }
    }

    /**
     * Runs on the main thread as soon as startService is called. A CANCEL therefore takes effect
     * at once instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle cancellation.
        if ((intent != null)
                && "com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            
            // Cause the cancellation to happen.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            
            // Cause the service to shut down when the onHandleIntent(Intent) method returns.
            stopSelf();
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
