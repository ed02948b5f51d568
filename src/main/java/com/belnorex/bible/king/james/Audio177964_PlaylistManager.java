/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, broadcasting
 * each outcome locally with the filename, playlist id or status name. Every phase is recorded
 * through setStatus in both a volatile field and private SharedPreferences, so other components
 * can poll it through readStatus and the is... helpers. onHandleIntent dispatches on the action:
 * load reads a file through PlaylistLoader and checks its age, expand builds a new playlist from
 * the static currentPlaylist plus four string-array resources, and save writes currentPlaylist
 * out. Expand and save act on currentPlaylist, so a load or setCurrentPlaylist must come first.
 * onStartCommand runs on the main thread, so a CANCEL intent can flip the cancelled flag and stop
 * the running loader or expander while onHandleIntent is still busy.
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

public class Audio177964_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by every action and broadcast name; SHARED_PREFS is also derived from it.
	 */
	public static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio177964.PlaylistManager.";
	}

    private static final String ACTION_LOAD_PLAYLIST = 
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
        getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys use their own fixed prefix rather than getActionPrefix, so senders must use these
     * exact constants.
     */
    private static final String EXTRA_STATUS =
        "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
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
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The regex "\\.$" strips only the final dot, so the prefix "...PlaylistManager." becomes the
     * preferences file name "...PlaylistManager".
     */
    private static final String SHARED_PREFS = getActionPrefix().replaceFirst("\\.$", "");
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset anywhere in this class, so it stays true for the
	 * rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced at each load or save and kept in a field so onStartCommand and onDestroy can cancel
	 * the one in flight.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Created in onCreate; every broadcast helper dereferences it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance and is shared with any caller of
	 * setCurrentPlaylist or getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only runs when maxAge >
	 * 0; an intent with no such extra falls back to 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio177964_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

    public Audio177964_PlaylistManager() {
        super("Audio177964_PlaylistManager");
    }

    /**
     * Returns the playlist only on success; every other outcome returns null and leaves the reason
     * in status (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
    	Playlist p = null;

        if (playlistLoader != null) {
	        try {
	        // Taken before open, so the age is measured against the moment loading started.
	        long now = System.currentTimeMillis();

	        playlistLoader.open(this, filename);

	        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	            long age = now - playlistLoader.timestamp;

	            // Example: a file stamped 90,000,000 ms before now with maxAge 86,400,000 is
	            // STALE; a timestamp later than now gives a negative age and is STALE too.
	            if (maxAge > 0L && (age < 0 || age > maxAge)) {
	                setStatus(PlaylistStatus.STALE);
	                return p;
	            }

	            p = playlistLoader.read(this);
	            setStatus(PlaylistStatus.FRESH);
	            // AudioService hears about the playlist before the LOADED broadcast that
	            // onHandleIntent sends afterwards.
	            AudioService.onPlaylistLoaded(p);
	        } else if (playlistLoader.hasFailed()) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	        return p;
	        
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

        return p;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; a successful
     * save returns early so the error path below is only reached on rejection or IOException.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);

	    	playlistLoader = new Playlist.PlaylistLoader(p);
	        if (playlistLoader == null) {
	            return;
	        }
	        try {
	            playlistLoader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);

	            broadcastPlaylistSaved(filename);
	            return;
	            
	        } catch (IOException e) {
                e.printStackTrace();
	        }
        }

    	// broadcastError reads the field, so the status is set first to put ERROR_SAVING into the
    	// broadcast.
    	setStatus(PlaylistStatus.ERROR_SAVING);

        // Notify listeners
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made just after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(SHARED_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {	
	        	editor.putString(key, status.name());
	        	editor.commit();
	        }
    	}
    }
    
    /**
     * Yields UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException for any
     * stored string that is not a PlaylistStatus name, though this class only stores
     * status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
    		String playlistStatus = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		s = PlaylistStatus.valueOf(playlistStatus);
    	}
    	return s;
    }
    
    /**
     * Sends the current status field, so callers set the status before calling; null filename or
     * id are simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;    	
    }

    static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted value, so it works from any component without a reference to the
    	// running service.
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
	    // Created before any intent is handled, since every broadcast helper relies on it.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While status is SAVING the loader is left running so an active save can finish;
    	// otherwise a running or pending loader is marked CANCELLED by writing its state directly.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && 
    		    (playlistLoader.isRunning() || playlistLoader.isPending())) {

    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (playlistExpander != null && 
    		    (playlistExpander.isRunning() || playlistExpander.isPending())) {

    		playlistExpander.cancel();
    	}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String filename;
	        final Resources resources;
            
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	// Persisted before the file is touched, so isLoadingOrExpanding reports true for
            	// the whole load.
            	setStatus(PlaylistStatus.LOADING);

            	filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
                // fits in an int before widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // Load
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                 
                    // Make sure user didn't cancel
                    if (cancelled ||
                    		(playlistLoader != null && playlistLoader.isCancelled()) ||
                    		(playlistExpander != null && playlistExpander.isCancelled())) {

                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (p != null) {
	                    // Notify listeners that the playlist is loaded
                    	if (p != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Stored so later EXPAND and SAVE actions operate on this playlist.
	                        currentPlaylist = p;
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
	                        broadcastManager.sendBroadcast(broadcast);
                    	}
                    } else {

                        // Notify listeners that the playlist is not loaded
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Status here is NOT_FOUND, STALE or ERROR_LOADING.
	                    broadcast.putExtra(EXTRA_STATUS, status.name());
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(broadcast);
                    }
                    
                } else {
                	// A missing or empty filename fails without touching the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	// Persisted first, so isExpanding and the other helpers report it for the whole
            	// expansion.
            	setStatus(PlaylistStatus.EXPANDING);
                
            	Playlist p1 = getCurrentPlaylist();

                if (p1 != null) {
            		String p1Id = p1.id;

                	Playlist p2 = null;
                	// The sender must supply all four array ids; an absent extra defaults to 0,
                	// which is not a valid resource id for getStringArray.
                	int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                	// saveAfter is false for an empty filename or an absent flag; a null filename
                	// passes the first test, and savePlaylist then rejects it with ERROR_SAVING.
                	final boolean saveAfter = !"".equals(filename2) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                // Expand
	        		if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, p1.id);
		                return;

	        		} else if (p1 != null && (resources = getResources()) != null) {

	                    // The expander takes p1's id and name; the remaining metadata is copied
	                    // across afterwards.
	                    playlistExpander = new Playlist.PlaylistExpander(p1.id, p1.name);
	
	                    if (playlistExpander != null) {
		                    String[] files = resources.getStringArray(filesRes);
		                    String[] titles = resources.getStringArray(titlesRes);
		                    String[] descriptions = resources.getStringArray(descriptionsRes);
		                    String[] trackTypes = resources.getStringArray(trackTypesRes);
		                    
		                    // Get data from original playlist
		                    playlistExpander.description = p1.description;
		                    playlistExpander.artwork = p1.artwork;
		                    playlistExpander.author = p1.author;
		                    playlistExpander.category = p1.category;
		                    
		                    // The four arrays are passed in parallel to expand, which yields a
		                    // builder whose build() gives the new playlist.
		                    p2 = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                    }
	        		}

                    // Make sure user didn't cancel
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p1Id);
                        return;
                    }
                    
                    // Order: EXPANDED is stored, AudioService is told, the broadcast goes out,
                    // then an optional save moves status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (p2 != null) {
	                    // Notify listeners that the playlist is expanded
	                    setStatus(PlaylistStatus.EXPANDED);
                        // Receives p2, the expanded playlist, which currentPlaylist also
                        // becomes below.
                        AudioService.onPlaylistExpanded(p2);
                    	if (p2 != null) {
		                    Intent broadcast = new Intent();
		                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = p2;
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p2.id);
		                    broadcastManager.sendBroadcast(broadcast);
                    	}
                    	
	                    if (saveAfter)
	                    	savePlaylist(p2, filename2);
	                    
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, p1Id);
	                }
                } else {
                	// No current playlist to expand, so the error carries neither filename nor id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                

            } else  if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if it is
            	// null.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist p = getCurrentPlaylist();
                savePlaylist(p, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
             }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
	            if (playlistLoader != null) {
	                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null) {
	                playlistExpander.cancel();
	            }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent's empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
