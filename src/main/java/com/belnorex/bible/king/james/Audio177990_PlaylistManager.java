/*
 * Runs playlist loading, expansion and saving as queued background work, with each job chosen by
 * an intent action and its result reported through in-process local broadcasts. A load reads a
 * file through a Playlist.PlaylistLoader and can reject it as stale. An expand builds a new
 * playlist from the last one plus string-array resources. A save writes the last playlist to a
 * file. The static lastPlaylist field carries a playlist from a load or expand to later expand and
 * save requests. Each status change is also committed to private shared preferences, so other
 * components can poll it through the static helpers, while a cancel intent is caught in
 * onStartCommand on the main thread.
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

public class Audio177990_PlaylistManager extends IntentService {

	public static String getPrefix() {
		return("com.belnorex.bible.king.james.Audio177990.PlaylistManager.");
	}

	public static final String BROADCAST_SIGNATURE = getPrefix()
			+ "broadcast.";
	
	public static final String ACTION_SIGNATURE = getPrefix() + "action.";
	
	public static final String EXTRA_SIGNATURE =
		"com.belnorex.bible.king.james.PlaylistManager.extra.";
	
	static final String ACTION_LOAD = ACTION_SIGNATURE + "LOAD";
	
	static final String ACTION_SAVE = ACTION_SIGNATURE + "SAVE";

	static final String ACTION_EXPAND = ACTION_SIGNATURE + "EXPAND";

	static final String ACTION_CANCEL = ACTION_SIGNATURE + "CANCEL";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_SIGNATURE + "PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_SIGNATURE + "PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_SIGNATURE + "PLAYLIST_SAVED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_SIGNATURE + "PLAYLIST_EXPANDED";
	
	static final String BROADCAST_ERROR = BROADCAST_SIGNATURE + "ERROR";

	static final String EXTRA_FILENAME = EXTRA_SIGNATURE + "FILENAME";
	
	static final String EXTRA_FILES_RES_ID =
		EXTRA_SIGNATURE + "FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID =
		EXTRA_SIGNATURE + "TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_SIGNATURE + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_SIGNATURE + "TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS = EXTRA_SIGNATURE + "STATUS";

	static final String EXTRA_PLAYLIST_ID =
		EXTRA_SIGNATURE + "PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_SIGNATURE + "SAVE_AFTER_EXPANDING";

	/**
	 * Status is stored as the enum constant's name under PREF_STATUS in this preferences file;
	 * readStatus and writeStatus both use these two names.
	 */
	static final String PREFS_NAME =
		"com.belnorex.bible.king.james.Audio177990.PlaylistManager";

	static final String PREF_STATUS = "STATUS";

	static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_SIGNATURE + "MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives single intents within the process; a load or expand sets it, and
	 * expand and save read it, reporting an error when it is still null.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread; savePlaylist also stores its saving loader
	 * here.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager
	broadcastManager;

	/**
	 * Mirrors the last value setStatus wrote to preferences; error and not-loaded broadcasts send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent in onStartCommand, and read by load and expand; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;


	public Audio177990_PlaylistManager() {

		super("Audio177990_PlaylistManager");
	}

	static Intent createLoadIntent(Context context,
			String filename) {

		Intent intent = new Intent(
				Audio177990_PlaylistManager.ACTION_LOAD, //action
				null, //data
				context, //package context
				Audio177990_PlaylistManager.class); // cls

		intent.putExtra(Audio177990_PlaylistManager.EXTRA_FILENAME,
				filename);

		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
		// the file whatever its age; an intent without this extra gets the one-day default in
		// onHandleIntent.
		intent.putExtra(Audio177990_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				(long) 0);
		
		return(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {

			try {

				// The time is taken before opening, so time spent in open does not count toward
				// the measured age.
				long currentTimeMillis = System.currentTimeMillis();

				this.loader.open(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

					long playlistAgeMillis =
						currentTimeMillis - this.loader.timestamp;

					// Stale when the stored timestamp is in the future (negative age) or older
					// than the limit; e.g. with a limit of 86,400,000 ms and a timestamp
					// 90,000,000 ms before now, the age exceeds the limit, so the status becomes
					// STALE and null is returned without reading. A limit of 0 or less never marks
					// a file stale.
					if (maxAgeMillis > 0
							&& (playlistAgeMillis < 0
									|| playlistAgeMillis > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = this.loader.read(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				// A missing file gets its own status, so the not-loaded broadcast lets receivers
				// tell it apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise maps the stored name back to
	 * the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs
		= contextWrapper.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sharedPrefs != null) {

			if (sharedPrefs.contains(PREF_STATUS)) {

				status = PlaylistStatus.valueOf(sharedPrefs.getString(
						PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return(status);
	}


	static void setLastPlaylist(Playlist playlist) {

		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING. On success the
	 * method sets SAVED, broadcasts and returns early, so only the reject and IOException paths
	 * reach the error lines at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null
				&& filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onStartCommand and onDestroy act on this saving loader
			// while it runs.
			loader =
				new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {

					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so other
	 * components see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String prefName, PlaylistStatus status) {

		SharedPreferences sharedPrefs = getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE); //MODE_PRIVATE

		if (sharedPrefs != null) {

			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {

				editor.putString(prefName, status.name());

				editor.commit();
			}
		}
	}

	/**
	 * A null filename or playlist id is left out of the intent rather than stored as an extra.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {

		return(lastPlaylist);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {

		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored status rather than an instance field, so any component can
	 * call them with just a context; they show only the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override

	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override

	public void onDestroy()
	{
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled. The expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {

			if (this.loader != null
					&& (this.loader.isPending() || this.loader.isRunning())) {

				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {

			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);

				// The default is one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when the extra is
				// missing.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					Playlist playlist = loadPlaylist(
							filename, maxAgeMillis);

					// Any of the three cancel signals takes precedence over the load result, even
					// when a playlist was read.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						// A null result follows from STALE, NOT_FOUND or ERROR_LOADING among other
						// cases; the status extra tells receivers which one happened.
						if (playlist == null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);

						} else {

							if (playlist != null) {

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is set before sending, so a receiver that calls
								// getLastPlaylist gets this playlist.
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				final Playlist playlist;

				setStatus(PlaylistStatus.EXPANDING);

				// The shared static is copied to a local, so a setLastPlaylist call from another
				// thread during expansion does not change which playlist is expanded.
				Playlist lastPlaylist = Audio177990_PlaylistManager.lastPlaylist;

				if (lastPlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = lastPlaylist.id;

				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);

				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);

				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(
						EXTRA_FILENAME);

				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before expansion starts returns here without reading
				// resources.
				if (this.cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;

				} else if (lastPlaylist != null) {

					Resources resources = getResources();

					if (resources != null) {

						this.expander =
							new Playlist.PlaylistExpander(
									lastPlaylist.id,
									lastPlaylist.name);

						if (this.expander != null) {

							// Four string arrays are read using the resource ids from the intent
							// extras, each of which defaults to 0 when absent.
							String[] files = resources.getStringArray(
									filesResId);

							String[] titles = resources.getStringArray(
									titlesResId);

							String[] descriptions =
								resources.getStringArray(
										descriptionsResId);

							String[] trackTypes =
								resources.getStringArray(
										trackTypesResId);

							// The id and name go through the constructor; these four descriptive
							// fields are copied from the last playlist so the expanded one keeps
							// them.
							this.expander.description = lastPlaylist.description;
							this.expander.artwork = lastPlaylist.artwork;
							this.expander.author = lastPlaylist.author;
							this.expander.category = lastPlaylist.category;

							playlist = this.expander
									.expand(files, titles, descriptions, trackTypes)
									.build();

						} else {

							playlist = null;
						}

					} else {

						playlist = null;
					}

				} else {

					playlist = null;
				}

				// A cancel during expansion takes precedence over a built playlist.
				if ((this.expander != null && this.expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else {

					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; the static field is replaced
						// with it just below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio177990_PlaylistManager.lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs on this worker thread right after the expanded broadcast
						// and uses the newly expanded playlist.
						if (saveAfterExpanding) {

							savePlaylist(playlist, filename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {

				// SAVING is set before the playlist is read, so onDestroy leaves this loader
				// running; savePlaylist sets it again if it passes its checks.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio177990_PlaylistManager.lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override

	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread when the intent arrives, so a cancel reaches the current
		// loader or expander while onHandleIntent is still busy with earlier work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			this.cancelled = true;

			if (this.loader != null) {

				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null) {

				this.expander.cancel();
			}

			// Requests a stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}

		return(super.onStartCommand(intent, flags, startId));
	}
}
