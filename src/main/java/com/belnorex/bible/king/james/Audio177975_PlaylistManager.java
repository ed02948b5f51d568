/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through PlaylistLoader, rejects
 * it as STALE when it is older than the requested age, and makes the result the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four string-array
 * resources and can then save it, while SAVE writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through getStatus and its helpers. A CANCEL intent acts in onStartCommand, on the
 * main thread, by flagging the service and the active loader or expander and then stopping the
 * service.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.belnorex.bible.king.james.Playlist.PlaylistExpander;
import com.belnorex.bible.king.james.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177975_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio177975.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.";
	/**
	 * Preferences file whose only key in this class is STATUS, holding a PlaylistStatus name.
	 */
	private static final String PREFS_NAME = "com.belnorex.bible.king.james.Audio177975.PlaylistManager";

	private static final String STATUS = "STATUS";

	private static final int DEFAULT_MAX_AGE_DAYS = 1;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, worked out in int arithmetic, which stays below the int
     * limit.
     */
    private static final long MILLISECS_IN_A_DAY = 1000 * 60 * 60 * 24;

    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";

	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	private static final String LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Broadcasts sent through this manager reach only receivers registered in the same app
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError copies it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, 
				Audio177975_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
		// maxAgeMillis > 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; on
	 * cancellation it returns null and leaves the status for onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Stopped before completion; a failure is marked ERROR_LOADING, a cancel
                    // leaves the status to the caller
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
                // start, the age exceeds the limit and the result is STALE; a timestamp later than
                // start gives a negative age and is also STALE.
                long ageMillis = start - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The file is read only after the age check passes, so a stale file is never
                // parsed.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
        return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audio177975_PlaylistManager() {
		super("Audio177975_PlaylistManager");
	}

	/**
	 * The field and the preference are updated together; commit writes synchronously, so a
	 * receiver that calls getStatus right after a broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(STATUS, status);
	}
	
	private void putStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Takes the status from the field, so every caller sets the status before it broadcasts.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left untouched here, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread with queued intents in order, so at most
		// one job runs at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_DAYS * MILLISECS_IN_A_DAY);
				// Load the playlist from file
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a cancel can arrive from onStartCommand while
				// loadPlaylist is still running.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent errorIntent = new Intent();
					errorIntent.setAction(NOT_LOADED_BROADCAST);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carried here is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorIntent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean saveAfterExpanding;
				String filename, sourcePlaylistId;
				Playlist resultPlaylist = null;
				// Expansion works from the currentPlaylist that is in place when this intent is
				// handled.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
	            sourcePlaylistId = sourcePlaylist.id;
	            // Each resource id falls back to 0 when its extra is missing.
	            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving even when the flag is set; a null filename
				// passes this test and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// while expand runs.
						expander = new PlaylistExpander(sourcePlaylist.id, 
								sourcePlaylist.name);
	                    if (expander != null) {
	                    	String[] files = resources.getStringArray(filesResId);
	                    	String[] titles = resources.getStringArray(titlesResId);
	                    	String[] descriptions = resources.getStringArray(descriptionsResId);
	                    	String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    	// The expanded playlist takes its author, artwork, description and
	                    	// category from the source playlist.
	                    	expander.author = sourcePlaylist.author;
	                    	expander.artwork = sourcePlaylist.artwork;
	                    	expander.description = sourcePlaylist.description;
	                    	expander.category = sourcePlaylist.category;
	                        resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    }
	                }
				}
				// A cancel during expand takes priority over any result that was built.
				if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which becomes currentPlaylist
					// below.
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(EXPANDED_BROADCAST);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = resultPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					// Saving runs only after the EXPANDED broadcast, and it reports through its
					// own SAVED or ERROR broadcast.
					if (saveAfterExpanding)
						savePlaylist(resultPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				String filename;
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whichever playlist is current when this intent is reached in the
				// queue.
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename fails at once with ERROR_SAVING and does not touch the
		// loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one that holds the playlist to write; while the status is
		// SAVING, onDestroy will not mark it cancelled.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancellation takes effect while
		// the worker is still busy with an earlier job.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
