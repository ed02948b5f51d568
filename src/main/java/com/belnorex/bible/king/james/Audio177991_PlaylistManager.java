/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and publishes the result
 * as the static current playlist. An expand builds a new playlist from that current one plus
 * string-array resources, and may then save it. A save writes the current playlist to a file. Each
 * status change is kept in a field and written to private SharedPreferences, so the static status
 * helpers can read it without a service instance.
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
 * Service to handle playlist management tasks on a separate thread.
 */
public class Audio177991_PlaylistManager extends IntentService {

	/**
	 * Loader and expander of the job in progress are volatile because the worker thread assigns
	 * them while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request, and nothing here resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
	 * report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance; it is replaced by each successful load or
	 * expand, is the template for EXPAND and is what SAVE writes.
	 */
	private static Playlist currentPlaylist;

	public Audio177991_PlaylistManager()
	{
		super("Audio177991_PlaylistManager");

	}

	/**
	 * Shared start of the four ACTION_ strings, exposed through getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the persisted status under STATUS_KEY.
	 */
	private static final String PREFS_NAME =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME =
		"com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID =
		"com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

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

	private static final String EXTRA_STATUS =
		"com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ACTION_ERROR =
		"com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.ERROR";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		// Reads the status once so both comparisons test the same value.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this service; the caller passes it to startService.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio177991_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero disables the staleness check.
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist playlist = null;

		// Stored in the field before open so a cancel arriving on the main thread can flag this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
				try {
					// Captured before open, so the age is measured from the start of the load.
					final long loadStartTime = System.currentTimeMillis();
					loader.open(this, filename);
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Example: with a timestamp of 1,000 and a start time of 86,402,000, the
						// age is 86,401,000 ms. That exceeds a one-day limit of 86,400,000, so the
						// playlist is STALE and is not read.
						final long ageInMilliseconds = loadStartTime - loader.timestamp;
						// A negative age, meaning a timestamp later than the start time, also
						// counts as stale, but only while a positive limit is set.
						if (maxAgeMillis > 0 &&
							(ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							
							AudioService.onPlaylistLoaded(playlist);
						}
					} else if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException ex) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(preferences.getString(
					STATUS_KEY, defaultStatus.name()));
		}

		return status;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips straight to the error report below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
					
					// Returning here keeps a successful save from reaching the ERROR_SAVING
					// report.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for rejected input or an IOException from save; the filename may be null in the
		// broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field first, then persists the value; commit writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast method uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left alone so only load work is flagged here; a running or
		// pending expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				// Defaults to one day
				final long oneDayMilliseconds = 1000L * 60L * 60L * 24L;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, oneDayMilliseconds);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null)
						{
							final Intent loadedBroadcastIntent = new Intent();

							loadedBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							
							loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedBroadcastIntent);
						}
						return;
					} else {
						final Intent notLoadedBroadcastIntent = new Intent();

						notLoadedBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever load or earlier expand last set as the current
				// playlist.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					final String templatePlaylistId =
						templatePlaylist.id;
					// Absent resource-id extras read as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&	// Must be file to save
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null){
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field so a cancel request can reach the expander while
							// expand runs.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the template so the expanded playlist
								// keeps its author, category, description and artwork.
								expander.author = templatePlaylist.author;
								expander.category = templatePlaylist.category;
								expander.description = templatePlaylist.description;
								expander.artwork = templatePlaylist.artwork;
								expandedPlaylist = expander.expand(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion discards any playlist it
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the template, so a later SAVE writes
							// the expanded form.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast and sends its own SAVED or
						// error broadcast, moving the status past EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}

						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input; setting it here also covers
				// input it rejects.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
			// waiting behind the job in progress on the worker queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
