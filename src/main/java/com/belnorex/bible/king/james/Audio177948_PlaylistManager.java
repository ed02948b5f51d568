/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist from a file,
 * EXPAND rebuilds the current playlist from four string-array resources, SAVE writes the current
 * playlist to a file, and CANCEL stops whatever loader or expander is active. Results go out as
 * local broadcasts that carry a status name, a file name or a playlist id. The loaded or expanded
 * playlist is kept in a static field that other code reads through getCurrentPlaylist. Each status
 * change is stored in a field and also committed to SharedPreferences, so the static helpers can
 * check progress from any context.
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
 * onHandleIntent runs on one worker thread, one intent at a time, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are how the two sides see each
 * other's changes.
 */
public class Audio177948_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by every instance and by static callers, and it outlives any single service instance.
	 * LOAD and a successful EXPAND write it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced at each load and at each save, so after a save it holds the save loader; CANCEL and
	 * onDestroy act on whichever loader it holds.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// ************************************************************************
	// Constructors
	// ************************************************************************

	public Audio177948_PlaylistManager() {
		// Used to name the worker thread, important only for debugging
		super("Audio177948_PlaylistManager");
	}

	// ************************************************************************
	// Static methods for creating Intents
	// ************************************************************************

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.LOAD",
				null,
				context,
				Audio177948_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// read. The 86400000 ms (24 hour) default in onHandleIntent applies only when this extra
		// is absent.
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// ************************************************************************
	// Static "semi-getters"
	// ************************************************************************

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * context even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = false;
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = false;
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.belnorex.bible.king.james.Audio177948.PlaylistManager.";
	}

	// ************************************************************************
	// Methods that override methods in the base class
	// ************************************************************************

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; only a load that is still
		// running or pending is marked cancelled.
		boolean saving = status == PlaylistStatus.SAVING;
		boolean loaderOk = loader != null;
		if (!saving && loaderOk && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker background thread. If there is more work in the queue, it is moved
	 * to the next Intent. This will run on a worker thread, so it is OK to run
	 * long processes here like downloading files.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(
						"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);
				Playlist playlist;
				// A null or empty file name fails at once with ERROR_LOADING, and the error
				// broadcast carries the file name only when it is not null.
				boolean fileNameOk = (fileName != null && !"".equals(fileName));
				if (!fileNameOk) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result because loadPlaylist returns null
					// on cancel and leaves the status at LOADING; without this branch a cancelled
					// load would be reported as PLAYLIST_NOT_LOADED.
					if (cancelled ||
							loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
									fileName);
							broadcastIntent.putExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(
									broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell a stale file from a
						// missing one.
						broadcastIntent.putExtra(
								"com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
								fileName);
						broadcastManager.sendBroadcast(
								broadcastIntent);
					}
				}
			} else if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist
				// must come first; with no playlist it ends in ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				boolean playlistOk = (oldPlaylist != null);
				if (!playlistOk) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = oldPlaylist.id;
					// Each of these ids must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id that names none, such as the default
					// 0.
					int filesResId = intent.getIntExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String fileName = intent.getStringExtra(
							"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
					// Null passes this test, so a null file name with SAVE_AFTER_EXPANDING set
					// still calls savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(fileName) &&
							intent.getBooleanExtra(
								"com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));
					Playlist playlist;
					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist == null) {
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// The expander is stored in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it partway through.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.name);
							if (expander == null) {
								playlist = null;
							} else {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.
										getStringArray(descriptionsResId);
								String[] trackTypes = resources.
										getStringArray(trackTypesResId);

								// The expanded playlist keeps the description, artwork, author and
								// category of the one it replaces.
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;

								playlist = expander.
										expand(files, titles, descriptions,
												trackTypes).
										build();
							}
						}
					}
					// Checked before the null test, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING; both send the old
					// playlist's id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before any save. With
						// saveAfter set, the status then moves on through SAVING to SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(
									broadcastIntent);
						}
						if (saveAfter) {
							savePlaylist(playlist, fileName);
						}
					}
				}
			} else if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(
						"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if it holds none, savePlaylist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is handled here on the main thread, not in the queue, so it can reach a
				// load or expansion the worker thread is busy with. The intent still goes to super
				// and later reaches onHandleIntent, where it does nothing.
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

	// ************************************************************************
	// Private implementation methods
	// ************************************************************************

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of this
				// load.
				long timestamp = System.currentTimeMillis();
				loader.open(this, fileName);
				// On cancellation or a loader error, null is returned. A loader error sets
				// ERROR_LOADING; after a cancellation the status stays as it was.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
					// now, the age is 90000000, which is over the limit, so STALE is set and null
					// is returned. A stamp in the future gives a negative age and is also treated
					// as stale.
					long loadedAgeMillis = timestamp - loader.timestamp;
					if (maxAgeMillis > 0L && (
							(loadedAgeMillis < 0L ||
							loadedAgeMillis > maxAgeMillis))) {
						// Copy on disk is older than allowed
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch returns a playlist and sets FRESH; every other path
						// returns null.
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String fileName) {
		boolean playlistOk = (playlistToSave != null);
		boolean fileNameOk = (fileName != null && !"".equals(fileName));
		if (!playlistOk || !fileNameOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces whatever loader the field held, so a CANCEL that arrives
			// during the save marks this loader cancelled.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					// SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without
					// an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present, so receivers can tell which operation ended and how,
		// for example CANCELLED_EXPANDING versus ERROR_SAVING.
		broadcastIntent.putExtra(
				"com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(
					"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.belnorex.bible.king.james.Audio177948.PlaylistManager",
				Context.MODE_PRIVATE);
		// With no preferences or no stored key, the result stays UNKNOWN.
		boolean statusOk = (sp != null && sp.contains("STATUS"));
		if (statusOk) {
			readStatus = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				"com.belnorex.bible.king.james.Audio177948.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus in another
				// component already sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
}
