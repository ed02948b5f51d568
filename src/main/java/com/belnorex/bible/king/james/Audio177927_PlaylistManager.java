/*
 * Runs playlist work on an IntentService worker thread. LOAD opens a playlist, rejects it if it is
 * too old, and reads it. EXPAND builds a new playlist from the current one plus four string-array
 * resources named in the intent. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through the static helpers, and it reports the outcome through local broadcasts. The
 * result is kept in a static field that all instances share, and a CANCEL intent is acted on in
 * onStartCommand instead of waiting in the queue.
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
 * A service to handle background operations: loading, expanding and saving playlists.
 */
public class Audio177927_PlaylistManager extends IntentService
{
    /**
     * Builds an explicit LOAD intent for this service. The max age is always 0, which loadPlaylist
     * treats as no age limit, so intents built here never get the one-day default that
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177927.PlaylistManager.action.LOAD", 
                null, context, Audio177927_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * These are written on the worker thread and read or changed from onStartCommand and onDestroy
     * on the main thread, hence volatile. The loader field holds whichever loader ran last, for
     * loading or for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is set by a CANCEL request and never cleared in this class, so every later LOAD or
     * EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance. It is replaced after a successful load or
     * expand and is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /** Used to send local broadcasts indicating various playlist manager events. */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Each instance starts at UNKNOWN, while the preference copy may still hold the last status
     * written by an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio177927_PlaylistManager()
    {
        super("Audio177927_PlaylistManager");
    }
    
    /**
     * Returns the read playlist, or null when opening failed, the loader was cancelled, the data
     * is too old, or an I/O error occurred. Each null case except cancellation leaves a status
     * that explains it. On success the status becomes FRESH and AudioService is told before the
     * caller broadcasts.
     */
    private Playlist loadPlaylist(String url, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // The loader is stored in the field before opening, so a CANCEL arriving in onStartCommand
        // can mark it cancelled while open is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try
        {
            // The start time is taken before open, so the age is measured against the moment
            // loading began.
            long startTimeMillisecs = System.currentTimeMillis();

            loader.open(this, url);
            
            // A failure sets ERROR_LOADING. After a cancel the status is left unchanged here. The
            // caller has already set it to LOADING, and its own cancellation check decides what
            // gets broadcast.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return null;
            
            // Example: with maxAge 86400000 (one day), a timestamp 90000000 ms before the start
            // gives an age over the limit and STALE. A timestamp later than the start gives a
            // negative age, which also counts as STALE. A maxAge of 0 or less skips the check.
            long ageMillisecs = startTimeMillisecs - loader.timestamp;
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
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

        return playlist;
    }
    
    /** Sets and saves the new status. */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first because broadcastError reads it for its STATUS extra.
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }
    
    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast carrying the file name. Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String file)
    {
        boolean playlistSaved = false;
        
        if (playlist != null && file != null && !"".equals(file))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // This replaces the field, so the saving loader is the one onDestroy sees. onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            
            try
            {
                loader.save(this, file);
                playlistSaved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(file);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        // On failure, record the error and send an error broadcast.
        if (!playlistSaved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }
    
    private void broadcastPlaylistSaved(String file)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnorex.bible.king.james.Audio177927.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /** Writes the status to preferences. */
    private void writeStatus(String key, PlaylistStatus status)
    {
        // The file name must match the one readStatus uses. commit writes synchronously, which is
        // acceptable because setStatus is only reached from onHandleIntent on the worker thread.
        SharedPreferences managerPrefs = getSharedPreferences("com.belnorex.bible.king.james.Audio177927.PlaylistManager", MODE_PRIVATE);
        if (managerPrefs == null)
            return;
        
        SharedPreferences.Editor managerPrefsEd = managerPrefs.edit();
        if (managerPrefsEd == null)
            return;
        
        managerPrefsEd.putString(key, status.name());
        managerPrefsEd.commit();
    }
    
    /**
     * The STATUS extra comes from the field, so callers set the status before calling this, and
     * every caller here does. The file name and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnorex.bible.king.james.Audio177927.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns the status last committed by any instance, or UNKNOWN when the preferences or the
     * key are missing. Enum valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences managerPrefs = contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio177927.PlaylistManager", MODE_PRIVATE);
        if (managerPrefs == null)
            return status;
        
        if (managerPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted copy, so they need no service instance, but they reflect
     * only the last committed step.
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

    /**
     * Matches the start of the action and broadcast names used in this class.
     */
    public static String getPrefix()
    {
        return "com.belnorex.bible.king.james.Audio177927.PlaylistManager.";
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a broadcast manager to send local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only when the status is not SAVING, so a save is not
        // interrupted from here. The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    /** The IntentService calls this method from the default worker thread based its internally managed queue. */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        
        String action = intent.getAction();

        if ("com.belnorex.bible.king.james.Audio177927.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is written before the URL is checked, so even the empty-URL error passes
            // through LOADING in the preferences.
            setStatus(PlaylistStatus.LOADING);
            
            String url = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    86400000L);
            
            if (url == null || "".equals(url))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(url, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(url, maxAgeMillisecs);
            
            // This check runs after loading and overrides whatever status loadPlaylist set, FRESH
            // included, so a cancel during the read discards the playlist. An expander cancelled
            // during an earlier EXPAND also triggers it, because that field is kept.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(url, null);
                return;
            }
            
            if (playlist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.belnorex.bible.king.james.Audio177927.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before sending, so receivers that call
                // getCurrentPlaylist see the new one.
                Audio177927_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", url);
                broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.belnorex.bible.king.james.Audio177927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so receivers
                // can tell a missing file from an outdated one.
                broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", url);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if ("com.belnorex.bible.king.james.Audio177927.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Get the current playlist that was loaded; if there was no playlist loaded, then we cannot
            // expand a playlist, so send a broadcast as an error.
            Playlist playlist, currentPlaylist = Audio177927_PlaylistManager.getCurrentPlaylist();
            String playlistId = (currentPlaylist != null ? currentPlaylist.id : null);
            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            // Get the information for the expansion from the intent.
            playlist = null;
            // Each id names a string array. The four arrays are passed to the expander together,
            // in this order.
            int mediaUrlsResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
            // An empty file name forces false, but a null one does not. With a null name,
            // savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ? false : 
                intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            
            // Do the expansion on the playlist that was loaded and get the "client" playlist resource
            // references needed for the expansion.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (currentPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander is stored in the field before expanding, so onStartCommand or
                    // onDestroy can cancel it mid-run. The id and name go through the constructor,
                    // and the remaining metadata is copied from the loaded playlist.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null)
                    {
                        String[] mediaUrls = resources.getStringArray(mediaUrlsResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        expander.description = currentPlaylist.description;
                        expander.artwork = currentPlaylist.artwork;
                        expander.author = currentPlaylist.author;
                        expander.category = currentPlaylist.category;
                        
                        playlist = expander.expand(mediaUrls, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // Cancellation is checked before the result, so a cancelled expansion is reported as
            // CANCELLED_EXPANDING even if expand produced a playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (playlist != null)
            {
                // The order is: set EXPANDED, notify AudioService, replace the current playlist,
                // broadcast, then optionally save. A save afterwards moves the persisted status on
                // to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.belnorex.bible.king.james.Audio177927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio177927_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.belnorex.bible.king.james.Audio177927.PlaylistManager.action.SAVE".equals(action))
        {
            // This saves the static current playlist, so a SAVE before any load or expand reports
            // ERROR_SAVING. savePlaylist sets SAVING again when its inputs are valid.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio177927_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.belnorex.bible.king.james.Audio177927.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancel requests are handled in onStartCommand(Intent, int, int).
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Intents other than CANCEL go to the normal IntentService queue. CANCEL is handled here
        // on the main thread right away.
        if (intent == null || !"com.belnorex.bible.king.james.Audio177927.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);

        cancelled = true;
        
        // Stop the running work right away instead of waiting for the queue to reach the cancel request.
        if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            expander.cancel();
        
        // The service is asked to stop. The CANCEL intent is still handed to super and queued, and
        // its branch in onHandleIntent does nothing.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
