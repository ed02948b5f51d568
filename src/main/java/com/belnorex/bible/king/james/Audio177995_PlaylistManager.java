/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent action, and reports each outcome through local broadcasts. The static currentPlaylist is
 * the source for EXPAND and SAVE, and it is replaced when a load or an expansion succeeds. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. CANCEL is handled in
 * onStartCommand on the main thread. It sets flags that the worker checks after it finishes
 * loading or expanding.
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

public class Audio177995_PlaylistManager extends IntentService {
	
	/**
	 * Used for both reading and saving. It is volatile because onStartCommand and onDestroy touch
	 * it on the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a CANCEL intent and cleared nowhere here, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE read it, while a successful
	 * load or expansion and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    public static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio177995.PlaylistManager.";
	}
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.LOAD", null,
    			context, Audio177995_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				(long)0);
		return intent;
    }

	public Audio177995_PlaylistManager() {
        super("Audio177995_PlaylistManager");
    }
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the same preferences file and key that putStatus writes, and yields UNKNOWN until some
	 * status has been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				contextWrapper.getSharedPreferences("com.belnorex.bible.king.james.Audio177995.PlaylistManager",
						Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException reaches the same path after its trace is printed.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// The return keeps a successful save from also running the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) return null;
	    	try {
	    		// The time is taken before open, so the age is measured from the moment this load
	    		// began.
	    		final long currentTimeMillis = System.currentTimeMillis();
	    		this.loader.open(this, filename);
	    		// A cancelled loader returns null without changing the status; onHandleIntent then
	    		// reports CANCELLED_LOADING.
	    		if (this.loader.isCancelled()) return null;
	    		if (this.loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			return null;
	    		}
				final long ageMillis = currentTimeMillis - this.loader.timestamp;
				// For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
				// ageMillis exceeds the limit and the result is STALE. A timestamp in the future
				// gives a negative age and is also stale.
				if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					// Material is stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The body is read only after the failure and age checks on the opened file have
				// passed.
				final Playlist playlist = this.loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, but currentPlaylist is only replaced later, in
				// broadcastPlaylistLoaded.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
	    	} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ioException) {
	    		ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    	return null;
	}

	/**
	 * The value goes to both the field and the preferences, so in-process readers and getStatus
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences("com.belnorex.bible.king.james.Audio177995.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
				filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra comes from this.status, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader also does the saving, so while SAVING it is left alone and a save in progress
		// is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) &&
					(this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.builder != null) &&
				(this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.LOAD".equals(action)) {
				// Set first, so isLoadingOrExpanding is true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default of 1000*60*60*24 = 86,400,000 ms is one
				// day.
				final long maxAgeMillis =
						intent.getLongExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
								1000 * 60 * 60 * 24);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result. A playlist that loaded before the
					// cancel is still reported as CANCELLED_LOADING, and broadcastPlaylistLoaded
					// is skipped, so currentPlaylist stays as it was.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// With no cancel and a null playlist, STATUS carries the reason left by
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// currentPlaylist is read once, so the rest of this job works on one source even
				// if the static field is replaced.
				final Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;
				Playlist playlist = null;
				boolean error = false;
				String filename = null;
				Resources resources = null;
				boolean save = false;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
					// save needs a non-empty filename and the flag. A null filename still passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before this job started ends it here, before any
					// builder is created.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null &&
							((resources = getResources()) != null)) {
						this.builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (this.builder == null)
							error = true;
						else {
							// Attributes
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.builder.description = sourcePlaylist.description;
							this.builder.category = sourcePlaylist.category;
							this.builder.author = sourcePlaylist.author;
							this.builder.artwork = sourcePlaylist.artwork;
							// Expand
							playlist = this.builder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				// A builder cancelled during expand overrides whatever expand returned.
				if (this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (error || (playlist == null)) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. currentPlaylist then becomes
					// the expanded one, and that one is what gets saved.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// Saving runs after the expanded broadcast. savePlaylist moves the status on
					// to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not stay stored.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				} else {
					// With no current playlist there is nothing to expand, and the error carries a
					// null playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if ("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current at this moment. When there is none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(
						"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Done in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast is sent, so receivers calling
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
					filename);
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			this.localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			this.localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread while onHandleIntent may be busy on the worker. Setting the
    	// flags here is what lets a running job see the cancel.
    	final String action = (intent != null) ? intent.getAction() : null;
    	if (action != null) {
    		if ("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.CANCEL"
					.equals(action)) {
    			this.cancelled = true;
    			if (this.loader != null) {
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (this.builder != null) {
    				this.builder.cancel();
    			}
				// Just stop us
				stopSelf();
    		}
    	}
        // The superclass still queues every intent, including CANCEL, for the worker;
        // onHandleIntent does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
