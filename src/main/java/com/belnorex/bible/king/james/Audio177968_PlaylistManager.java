/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is caught in onStartCommand on the main thread, so it can reach a loader or
 * expander that is already at work. Each step records its progress with setStatus, which keeps the
 * status both in a field and in private shared preferences under the key STATUS, so the static is*
 * helpers can query it from any context. Outcomes go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The static currentPlaylist is shared state: load
 * and expand replace it, expand reads it as its source, and save writes it out.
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

// The <code>PlaylistManager</code> class loads, expands and saves playlists.

public class Audio177968_PlaylistManager extends IntentService {

	// Actions supported by <code>PlaylistManager</code>.
    private static final String ACTION_LOAD_PLAYLIST       = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST       = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST     = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLISTMGR  = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.action.CANCEL";

    // Broadcast actions sent out by <code>PlaylistManager</code>.
    static final String BROADCAST_ERROR                    = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED          = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED      = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED        = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED           = "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /* Extra codes used in Intents received by <code>PlaylistManager</code> */
    private static final String EXTRA_FILENAME              = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; an intent without this
     * extra falls back to one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID           = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These four extras hold ids of string array resources read during an expand; a missing one
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID          = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honored only when the filename extra is not the empty string; savePlaylist still rejects a
     * null filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers can tell NOT_FOUND,
     * STALE, ERROR_LOADING and the cancel states apart.
     */
    private static final String EXTRA_STATUS                = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";

    // Name of the shared preferences holding the status
    private static final String PREFS_NAME                  = "com.belnorex.bible.king.james.Audio177968.PlaylistManager";

    // The current playlist displayed to the user
    private static Playlist currentPlaylist;

    // Used to load a playlist from a file
    private volatile Playlist.PlaylistLoader loader;

    // Used to expand the current playlist
    private volatile Playlist.PlaylistExpander expander;

    // Used to broadcast to objects waiting for the current playlist
    private LocalBroadcastManager broadcaster;

    // The current status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a cancel request arrives, so that pending operations stop
    private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio177968_PlaylistManager() {
        super("Audio177968_PlaylistManager");
    }
    
    // Gets the current playlist
    static Playlist getCurrentPlaylist() {
    	// The playlist lives in a static field, so every caller in the process shares it;
    	// onHandleIntent writes it from the worker thread with no locking.
    	return currentPlaylist;
    }

    // Sets the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    // Loads the playlist from a file. This runs in a worker thread.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Steps run in order: open the file, stop on cancel or failure, reject a playlist older
    	// than maxAgeMillisecs, then read it in full. Every failure returns null with the status
    	// already set, except a cancel, which leaves the status for onHandleIntent to report.
    	Playlist playlist = null;
    	
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it from
        // the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return null;
        }

        try {
            // The clock is read before open, so time spent opening the file never counts toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A failure sets ERROR_LOADING. After a cancel the status stays LOADING, and
            // onHandleIntent then uses loader.isCancelled() to report CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
            	if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	return null;
            }
            
            // See if the playlist is fresh enough to use
            long ageMillisecs = now - loader.timestamp;
            // Example: with maxAgeMillisecs 86400000 and a timestamp 172800000 ms before now, the
            // age exceeds the limit and the result is STALE. A timestamp later than now gives a
            // negative age, which is also STALE. With maxAgeMillisecs 0 neither test runs.
            if (maxAgeMillisecs > 0 &&
            	(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            	setStatus(PlaylistStatus.STALE);
            	return null;
            }

            // The status turns FRESH and AudioService is told only after the full read succeeds;
            // an IOException from read skips both.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (java.io.FileNotFoundException fileNotFoundException) {
            // This catch must precede the IOException one, since FileNotFoundException is its
            // subclass; a missing file therefore reports NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
        	ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        // Still null on every path except a successful read.
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast carrying the filename. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist; onDestroy leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                // The broadcast follows setStatus(SAVED), so a receiver that reads the status back
                // sees SAVED.
                broadcastPlaylistSaved(filename);
            } catch (IOException ioException) {
            	ioException.printStackTrace();
            }

        }

        // Reached after a rejected argument or a failed write. The status must be set before
        // broadcastError, which copies status.name() into the intent.
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    // Returns true if we are currently expanding the playlist.
    static boolean isExpanding(ContextWrapper context) {
    	// These helpers read the last status written to shared preferences, not the service field,
    	// so they work without a running instance. The value stays until the next setStatus, even
    	// after the service stops.
    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }
    
    // Returns true if we are currently loading or expanding a playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }

    // Returns true if we are currently saving or expanding the playlist.
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }

    // ========================================================================
    // Status //

    // Sets the status of this service
    private void setStatus(PlaylistStatus status) {
    	// The field feeds this instance's broadcasts, and the preference copy feeds the static
    	// readers.
    	this.status = status;
    	saveStatus("STATUS", status);
    }

    // Broadcasts that the playlist has been saved.
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // Notify all registered receivers that the playlist has been saved
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Broadcasts an error message. We need the filename and playlistUuid
    // parameters to identify the caller.
    private void broadcastError(String filename, String playlistUuid) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status at the moment of the call, which is why every caller sets the status
        // first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // helps identify the caller
        if (filename != null) {
        	// Each identifier is added only when known: expand errors pass the playlist id and no
        	// filename, while load and save errors pass the filename.
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistUuid != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistUuid);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Writes a PlaylistManager status value into the shared preferences for
    // this application, saving it as a String.
    private void saveStatus(String playlistManagerKey, PlaylistStatus status) {
        // commit writes before returning, so a readStatus call right after sees the new value;
        // setStatus is reached only from the worker thread.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(playlistManagerKey, status.name());
            	editor.commit();
            }
        }
    }

    // Reads the saved status from the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the preferences hold no status yet.
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        String key = null;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            key = "STATUS";
            if (prefs.contains(key)) {
            	String statusString = prefs.getString(key, PlaylistStatus.UNKNOWN.name());

            	// valueOf() throws IllegalArgumentException
            	statusValue = PlaylistStatus.valueOf(statusString);
            }
        }

        return statusValue;
    }

    // ========================================================================
    // Service callbacks //
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and the framework runs onCreate before any
        // intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander that the worker thread is using at that moment. Other actions pass straight through
     * to the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be used to send commands to the PlaylistManager.
        if (intent != null && ACTION_CANCEL_PLAYLISTMGR.equals(intent.getAction())) {
            /* Cancel all pending operations here */
            cancelled = true;
            if (loader != null) {
                // loadPlaylist checks isCancelled right after open, and onHandleIntent checks it
                // again after loadPlaylist returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is cancelled, except while the status is SAVING, so an
        // active save is left to finish.
        if (status != PlaylistStatus.SAVING                                  &&
            loader != null                                                   &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null                                                 &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // Set before any check, so isLoadingOrExpanding returns true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            // A null or empty filename fails at once with ERROR_LOADING, and no load is attempted.
            if (filename != null && ! "".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The cancel checks come before the result test, so a playlist read in full is still
            // discarded when a cancel arrived meanwhile.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if ((loader != null && loader.isCancelled()) ||
                       (expander != null && expander.isCancelled())) {

                // The expander field may be left over from an earlier expand handled by this
                // instance, and its cancelled state also marks this load as cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
            	if (playlist != null) {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                // The shared playlist is replaced before the broadcast, so a receiver calling
	                // getCurrentPlaylist gets the one named in the intent.
	                currentPlaylist = playlist;
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	                // Notify all registered receivers that the playlist has been loaded
	                broadcaster.sendBroadcast(broadcastIntent);
            	}

            } else {

                // The status sent here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // helps identify the caller
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                // Notify all registered receivers
                broadcaster.sendBroadcast(broadcastIntent);

            }

            // END of IF ACTION_LOAD_PLAYLIST.equals(action).
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // The shared field is copied once, so a setCurrentPlaylist call during the expand does
            // not change the source.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null) {
                String playlistUuid = sourcePlaylist.id;

                // All four ids must be supplied: a missing extra leaves 0, and getStringArray
                // throws Resources.NotFoundException for an id that names no resource.
                int expandPlaylistFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int expandPlaylistTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int expandPlaylistDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int expandPlaylistTrackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an empty filename gives false. A null filename passes this test because
                // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this intent ran stops the expand before any
                // resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;

                } else if (sourcePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Expand the playlist with the tracks listed in the resource arrays.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] expansionFiles = resources.getStringArray(expandPlaylistFilesResourceId);
                            String[] expansionTitles = resources.getStringArray(expandPlaylistTitlesResourceId);
                            String[] expansionDescriptions = resources.getStringArray(expandPlaylistDescriptionsResourceId);
                            String[] expansionTrackTypes = resources.getStringArray(expandPlaylistTrackTypesResourceId);
                            // The constructor receives only the id and name; description, artwork,
                            // author and category are copied from the source before expand runs.
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            playlist = expander.expand(expansionFiles, expansionTitles, expansionDescriptions, expansionTrackTypes).build();
                        }
                    }
                }

                // A cancel during expand overrides a built playlist, which is then dropped without
                // replacing currentPlaylist.
                if (expander != null && expander.isCancelled() == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistUuid);

                } else if (playlist != null) {
                    // Order: status EXPANDED, AudioService notified, shared playlist replaced,
                    // then the broadcast with the new playlist's id.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and receivers get the expanded
                    // playlist's uuid.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Notify all registered receivers that the playlist has been expanded
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast and overwrites the status with
                    // SAVING, then SAVED or ERROR_SAVING, so isSavingOrExpanding stays true across
                    // both steps.
                    if (saveAfterExpanding == true) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // Reached when resources were unavailable or the build gave null; the error
                    // names the source playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistUuid);

                }

            } else {
                // With no current playlist there is nothing to expand, and the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }


            // END of IF ACTION_EXPAND_PLAYLIST.equals(action).
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again and turns a null current playlist or a missing
            // filename into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            // END of IF ACTION_SAVE_PLAYLIST.equals(action).
        } else if (ACTION_CANCEL_PLAYLISTMGR.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * The intent targets this service explicitly, and its max age of 0 makes loadPlaylist accept a
     * file of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio177968_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
	    return intent;
    }

    /**
     * Matches the start of the action and broadcast names; the extra keys omit the Audio177968
     * segment, so this prefix does not cover them.
     */
    public static String getPrefix() {
        return "com.belnorex.bible.king.james.Audio177968.PlaylistManager.";
    }
}
