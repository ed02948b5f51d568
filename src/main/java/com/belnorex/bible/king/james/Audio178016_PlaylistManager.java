/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts and records a status value in shared preferences.
 * onHandleIntent picks the work from the intent action. Loading reads a file through a
 * PlaylistLoader and checks its age, expanding builds a new playlist from string-array resources
 * plus the cached playlist, and saving writes the cached playlist to a file. The result is kept in
 * a static field that expand and save read, so a load must succeed first. Cancellation arrives
 * through onStartCommand on the main thread and reaches the worker through volatile fields.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belnorex.bible.king.james.Playlist.PlaylistExpander;
import com.belnorex.bible.king.james.Playlist.PlaylistLoader;
import com.belnorex.bible.king.james.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178016_PlaylistManager extends IntentService
{
	/**
	 * Action strings choose the work in onHandleIntent, broadcast strings are the actions of
	 * outgoing local broadcasts, and extra keys name intent extras. preferencesName is the
	 * SharedPreferences file where the status is stored under the key "STATUS".
	 */
	static final String ACTION_LOAD_PLAYLIST
			= "com.belnorex.bible.king.james.Audio178016.PlaylistManager.action.LOAD",
			ACTION_EXPAND_PLAYLIST
			= "com.belnorex.bible.king.james.Audio178016.PlaylistManager.action.EXPAND",
			ACTION_SAVE_PLAYLIST_AS
			= "com.belnorex.bible.king.james.Audio178016.PlaylistManager.action.SAVE",
			ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST
			= "com.belnorex.bible.king.james.Audio178016.PlaylistManager.action.CANCEL",
			BROADCAST_PLAYLIST_LOADED
			= "com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED
			= "com.belnorex.bible.king.james.Audio178016" +
					".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED
			= "com.belnorex.bible.king.james.Audio178016" +
					".PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED
			= "com.belnorex.bible.king.james.Audio178016" +
					".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_ERROR
			= "com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.ERROR",
			EXTRA_FILES_RES_ID
			= "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID
			= "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID
			= "com.belnorex.bible.king.james" +
					".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID
			= "com.belnorex.bible.king.james" +
					".PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_FILENAME
			= "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS
			= "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID
			= "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING
			= "com.belnorex.bible.king.james" +
					".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS
			= "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS",
			preferencesName
			= "com.belnorex.bible.king.james.Audio178016.PlaylistManager";

	/**
	 * Mirrors the last value written by setStatus, so broadcastError and onDestroy can read it
	 * without touching preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread;
	 * volatile makes the newest loader visible to a cancel request.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist survives after this service instance is destroyed and is visible
	 * through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set to true only by a cancel request, and nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;


	public static String getPreferencesName()
	{
		return "com.belnorex.bible.king.james.Audio178016.PlaylistManager.";
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Sends go through a process-local manager, so only receivers inside this app get them;
		// every broadcast helper depends on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public int onStartCommand(Intent intent,
	                          int flags,
	                          int startId)
	{
		if (intent != null)
		{
			String action;
			action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach a load or expand that is still running on the worker. The cancel intent is
			// still queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST
					.equals(action))
			{
				cancelled = true;

				// The loader is cancelled by writing its state directly, while the expander has
				// its own cancel method.
				if (playlistLoader != null)
					playlistLoader.state = LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf with no start id stops the whole service, which also runs onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist
				playlist
				=
				null;
		String filename;
		if (intent != null)
		{
			final String
					action
					=
					intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// load the playlist (cache it)
				// then send a broadcast

				setStatus(PlaylistStatus.LOADING);
				filename
						=
						intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default of 86,400,000 ms (24 hours) applies.
				// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				final long
						maxAgeMillisecs
						=
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				// A null or empty name is reported as ERROR_LOADING, and broadcastError then adds
				// no filename extra when the name is null.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist
							=
							loadPlaylist(filename,
							             maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist read just before
					// the cancel arrived is dropped and reported as CANCELLED_LOADING. An expander
					// left over from an earlier expand also counts.
					if (cancelled ||
							(playlistLoader != null &&
									playlistLoader.isCancelled()) ||
							(playlistExpander != null &&
									playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is set before the broadcast, so receivers calling
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							                         playlist.id);

							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// A null result without a cancel: EXTRA_STATUS tells receivers why, as
						// STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader cancelled
						// itself internally.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager
								.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// expand the loaded playlist
				// then send a broadcast

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the cached playlist. With nothing cached, the else branch
				// reports ERROR_EXPANDING without any ids.
				playlist
						=
						loadedPlaylist;
				if (playlist != null)
				{
					final String
							id
							=
							playlist.id;
					final Playlist
							sourcePlaylist
							=
							playlist;
					int
							filesResID,
							titlesResID,
							descriptionsResId,
							trackTypesResId;
					boolean
							saveAfterExpanding;

					// Cleared so that, from here on, it holds only the expansion result, and null
					// afterwards means expansion did not produce a playlist.
					playlist
							=
							null;
					// All four ids must name string-array resources; the default 0 is not a valid
					// resource id, so getStringArray would throw for a missing extra.
					filesResID
							=
							intent.getIntExtra(EXTRA_FILES_RES_ID,
							                   0);
					titlesResID
							=
							intent.getIntExtra(EXTRA_TITLES_RES_ID,
							                   0);
					descriptionsResId
							=
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							                   0);
					trackTypesResId
							=
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							                   0);
					filename
							=
							intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a name that is not "". A null name
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding
							=
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							                       false);
					// This is checked before any resources are read, so a cancel that arrived
					// while queued skips the expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources
								resources
								=
								getResources();
						if (resources != null)
						{
							// A new expander is made for each request, seeded with the source id
							// and name; description, category, author and artwork are copied just
							// below.
							playlistExpander =
									new PlaylistExpander(sourcePlaylist.id,
									                     sourcePlaylist.name);

							if (playlistExpander != null)
							{
								// expand the playlist

								final String[]
										fileArray
										=
										resources.getStringArray(filesResID),
										titlesArray
												=
												resources.getStringArray(titlesResID),
										descriptionsArray
												=
												resources.getStringArray(descriptionsResId),
										trackTypesArray
												=
												resources.getStringArray(trackTypesResId);

								playlistExpander.description =
										sourcePlaylist.description;
								playlistExpander.category =
										sourcePlaylist.category;
								playlistExpander.author =
										sourcePlaylist.author;
								playlistExpander.artwork =
										sourcePlaylist.artwork;

								// The four arrays are passed together to expand, and build turns
								// the expander's output into the new Playlist.
								playlist
										=
										playlistExpander.expand(fileArray,
										                        titlesArray,
										                        descriptionsArray,
										                        trackTypesArray)
												.build();
							}
						}
					}

					// if the expander was cancelled, don't count this as
					// an error -- broadcast an error and return

					if (playlistExpander != null
							&& playlistExpander.isCancelled())
					{
						// This is reached only after expand returns, so a cancel during expansion
						// wins over any result it produced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);

						// broadcast
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source in the cache, so a later
							// expand or save works on the expanded version.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							                         playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// The save runs after the EXPANDED broadcast, so status then moves on
							// to SAVING, and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}

					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST_AS.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null cached playlist or a missing filename sends savePlaylist straight to
				// ERROR_SAVING and an error broadcast.
				savePlaylist(loadedPlaylist,
				             intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}


	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	static void setLoadedPlaylist(Playlist value)
	{
		loadedPlaylist = value;
	}


	public Audio178016_PlaylistManager()
	{
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio178016_PlaylistManager");
	}


	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while status is SAVING, since playlistLoader then holds the
		// loader doing the save.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = LoaderState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * @return {@code Playlist} object with the loaded contents,
	 * if load is not cancelled or stale
	 */

	private Playlist loadPlaylist(String filename,
	                              long maxAgeMilliseconds)
	{
		// The local status shadows the field and is assigned only in the catch blocks; the other
		// paths call setStatus directly.
		Playlist
				playlist
				=
				null;

		PlaylistStatus
				status;
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before open, so the time spent opening the file does not count
				// toward the playlist's age.
				long
						currentTime
						=
						System.currentTimeMillis();
				playlistLoader
						.open(this,
						      filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long
							playlistAge
							=
							currentTime -
									playlistLoader.timestamp;
					// Example: with a max of 86,400,000 and a timestamp 90,000,000 ms old, the age
					// exceeds the limit, giving STALE and null. A timestamp in the future gives a
					// negative age, which is also stale. A max of 0 or less skips the check.
					if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist
							=
							playlistLoader.read(this);

					setStatus(PlaylistStatus.FRESH);
					// FRESH is stored before AudioService hears of the playlist, so a status read
					// during that callback already shows success.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the loader was cancelled without throwing, null comes back and status stays
				// LOADING.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// The FileNotFoundException catch must stay ahead of the IOException catch,
				// because it is a subclass; otherwise NOT_FOUND would never be recorded.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * @return status of the most recent load, expand or save
	 */

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Reads the stored value rather than the instance field, so it works without a running
		// service and reflects the last status any instance wrote. valueOf throws if the stored
		// text names no PlaylistStatus constant.
		PlaylistStatus
				status
				=
				PlaylistStatus.UNKNOWN;
		SharedPreferences
				preferences
				=
				context.getSharedPreferences(preferencesName,
				                             Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status
					=
					PlaylistStatus.valueOf(preferences.getString("STATUS",
					                                            PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus
				status
				=
				readStatus(context);

		// Both LOADING and EXPANDING are written at the start of their actions and replaced only
		// when the action finishes.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus
				status
				=
				readStatus(context);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context)
				==
				PlaylistStatus.EXPANDING;
	}


	static Intent createLoadIntent(Context context,
	                               String filename)
	{
		// A max age of 0 makes the load ignore how old the file is.
		Intent
				intent
				=
				new Intent(ACTION_LOAD_PLAYLIST,
				           null,
				           context,
				           Audio178016_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME,
		                filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
		                (long) 0);
		return intent;
	}


	/**
	 * Saves {@code playlist} to {@code filename}
	 */

	private void savePlaylist(Playlist playlist,
	                          String filename)
	{
		// The playlist must be non-null and the name must be neither null nor ""; anything else
		// falls through to ERROR_SAVING below.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces the field, so a cancel request now sets the
			// state of this saving loader.
			playlistLoader = new PlaylistLoader(playlist);

			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this,
				                    filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast

				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus newStatus)
	{
		// The field and the stored preference are updated together, keeping readStatus in line
		// with the running service.
		status = newStatus;
		saveStatus("STATUS",
		           newStatus);
	}


	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,
		                         filename);
		broadcastManager
				.sendBroadcast(broadcastIntent);
	}


	private void saveStatus(String name, PlaylistStatus value)
	{
		final SharedPreferences
				preferences
				=
				getSharedPreferences(preferencesName,
				                     Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor
					editor
					=
					preferences.edit();
			if (editor != null)
			{
				editor.putString(name,
				                 value.name());
				// commit writes synchronously on the worker thread, so once setStatus returns, a
				// readStatus call from any thread sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
	                            String playlistId)
	{
		// broadcast
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with every error, so receivers can tell a cancel, a missing file
		// or a failed save apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME,
			                         filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
			                         playlistId);
		}
		broadcastManager
				.sendBroadcast(broadcastIntent);
	}
}
