/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the current playlist in a static field and writes each step's PlaylistStatus to private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers. A
 * LOAD opens a file through a PlaylistLoader, rejects it as STALE when it is older than the
 * requested age, and then broadcasts loaded, not-loaded or error. An EXPAND builds a new playlist
 * from the current one plus four string-array resources, and can save it afterwards. Results go
 * out as local broadcasts named with the action prefix, and a CANCEL is handled on the main thread
 * in onStartCommand so it can reach the loader or expander that is running.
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

public class Audio177987_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate and used by every send...Broadcast method, so no broadcast can be sent
	 * before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last status passed to setStatus. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker, and the error and
	 * not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Set by a CANCEL intent; once true, LOAD results are reported as CANCELLED_LOADING and EXPAND
     * stops before doing any work.
     */
    private volatile boolean cancelled;
    /**
     * The loader or expander of the request in progress, kept in fields so a cancel arriving on
     * the main thread can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * get/setCurrentPlaylist; EXPAND and SAVE read it as their input, and successful load or
     * expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;
	
	public Audio177987_PlaylistManager() {
		super("Audio177987_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context even
	 * when the service is not running. It returns UNKNOWN when no status has been written, and
	 * valueOf throws if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.belnorex.bible.king.james.Audio177987.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
    	    if (preferences.contains("STATUS")) {
    	        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	    }
	    }
	    return status;
	}
	
	public static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio177987.PlaylistManager.";
	}
	
	/**
	 * The max age of 0 makes loadPlaylist skip the staleness check, which only applies to positive
	 * ages; an intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio177987_PlaylistManager.class);
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    /**
     * Dispatches on the action: LOAD, EXPAND and SAVE each set a status first so pollers see the
     * request as busy, and each outcome ends in a status plus a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
                final long maxAgeMilliSecs = intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                Playlist playlist = null;
                // An absent or empty file name never reaches the loader and is reported as
                // ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                	playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked after loading, through the service flag and both
                    // workers' own states, so any cancel turns the result into a CANCELLED_LOADING
                    // error even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {   	
                        	sendLoadedBroadcast(playlist, fileName);
                        } else {
                            // A null result here covers STALE, NOT_FOUND and ERROR_LOADING, and
                            // the broadcast carries whichever status loadPlaylist left.
                            sendNotLoadedBroadcast(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy, so a concurrent setCurrentPlaylist cannot change the base
                // playlist during expansion.
                Playlist basePlaylist = currentPlaylist;
                boolean save = false;
                Playlist playlist = null;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // The caller must supply all four ids, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and a missing
                    // extra defaults to 0.
                    final int filesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
                    // A save is only requested when the name is not empty; a null name passes this
                    // check, and savePlaylist then reports it as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // or onDestroy on the main thread can call cancel on it; the base
                            // playlist's metadata is copied onto it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence, so any playlist that was built
                    // is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (playlist != null) {
                        	// EXPANDED is set before AudioService and the receivers are told, and
                        	// sendExpandedBroadcast also makes the new playlist current before any
                        	// save.
                        	setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, not the base one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                sendExpandedBroadcast(playlist);
                            }
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; savePlaylist itself reports ERROR_SAVING when
                // that playlist is null or the name is empty.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
	/**
	 * Replaces currentPlaylist before broadcasting, so receivers that call getCurrentPlaylist get
	 * the new playlist; a null playlist sends nothing.
	 */
	private void sendLoadedBroadcast(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
			broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void sendNotLoadedBroadcast(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void sendSavedBroadcast(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast .addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The file name and playlist id are only attached when non-null, so receivers must handle
	 * either extra being absent.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a readStatus from elsewhere sees the new value as soon as
	 * setStatus returns.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.belnorex.bible.king.james.Audio177987.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
	}

	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		writeStatus("STATUS", status);
	}
    
	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent waits behind earlier
	 * requests, so a CANCEL can flag the running loader or expander. The intent is still passed to
	 * super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
				    expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
	    // A save in progress is left alone, and only a pending or running load is marked
	    // cancelled; an expander is cancelled regardless of status.
	    if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	    }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		super.onDestroy();
	}
	
    /**
     * Returns the playlist only when the file opens neither cancelled nor failed and is fresh
     * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. Example:
     * with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the
     * limit and the result is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    	Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before open, so the age is measured from the moment the request
                // started.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // If open ends cancelled without throwing, this returns null and the status stays
                // LOADING. If it ends failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMilliSecs = now - loader.timestamp;
                    // A negative age means the timestamp lies in the future, and that is also
                    // treated as stale.
                    if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the loaded broadcast
                        // goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
            	e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }
    
    /**
     * The new loader replaces the loader field, which a CANCEL or onDestroy can reach. Success
     * returns early after SAVED, and every other path, including a null playlist or an empty name,
     * ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                    return;
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

}
