/*
 * Shows one audio playlist as a scrollable list with a player bar, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. onCreate builds the controls
 * and gets the playlist in one of two ways: it is built at once from resource arrays, or requested
 * from Audio177982_PlaylistManager, whose answer comes back as a local broadcast that
 * PlaylistManagerReceiver handles. onStart binds both services and registers the receivers; onStop
 * saves, cancels the cache sync, unbinds and unregisters, so services and receivers are live only
 * between those two calls. The playlist, audioService and audioCacheService fields are shared by
 * the receivers, the service connections, the menus and the background CacheSyncTask. Many UI
 * updates first check isPlayingThisPlaylist, so playback of another playlist leaves these controls
 * alone.
 */
package com.belnorex.bible.king.james;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio177982 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the player bar from the service's playback broadcasts. onStart registers it with the
	 * local broadcast manager for the state, now-playing text, position, track and error actions,
	 * and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every action is dropped unless the service holds this activity's playlist, so
			// playback started from another playlist never repaints this bar.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String currentNowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no-track message. Real text with the player
				// stopped becomes blank whenever the bar already shows something other than
				// no_track. For example, a stopped player showing an old title gets "" instead of
				// the new text, while one showing no_track takes the new text.
				if (currentNowPlayingText == null || currentNowPlayingText.length() == 0)
				{
					currentNowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Stopped)
					{
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
						{
							currentNowPlayingText = "";
						}
					}
				}

				setTrackTitle(currentNowPlayingText);
			}
			else if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the extra is missing, so
				// the state must arrive as the constant's exact name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch(playbackState)
				{
					// Preparing a new track: the title is pulled from the service and the pause
					// button shows, but only if the service still holds this playlist. Blinking
					// stops and the position resets to 0:00 before the first POSITION_CHANGED
					// arrives.
					case Preparing:
						if (audioService != null)
						{
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused leaves the position as it is and starts the blinker, which toggles
					// the current-time label until a Preparing, Playing or Stopped state calls
					// stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					case Stopped:
					{
						// onStop clears seekBar, so a Stopped broadcast after a restart has to
						// find the view again before resetting it.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// A stopped player blanks the title unless it already reads no_track,
						// which keeps that message visible.
						if (statusText != null)
						{
							if (!(statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitle("");
							}
						}
					}
				}

				// Every state change redraws all rows, so the per-row markers follow the service.
				// recyclerView is set in onCreate, before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position comes in the same unit the seek bar maximum is set in by
					// updateControls (getDuration); a missing extra reads as 0.
					int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String duration = TimeFormatter.format(position);
					setCurrentTimeText(duration);
				}
			}
			else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String error = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Turns the playlist manager's load and expand results into the activity's playlist, list and
	 * indicators; it is registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced. It is false when no service is bound, or
				// when the service holds a different, non-null playlist. It is true when the
				// service has no playlist or holds one that isSamePlaylist matches. Only when it
				// is true is the service given the loaded list again below.
				boolean shouldRestorePlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!(audioService.getPlaylist().isSamePlaylist(playlist)))))
				{
					shouldRestorePlaylist = false;
				}

				// The modes are read before the swap and copied onto the loaded playlist, so a
				// reload keeps the user's choice rather than whatever modes the saved file
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist audio177982_playlist = Audio177982_PlaylistManager.getCurrentPlaylist();
				if (audio177982_playlist != null)
				{
					playlist = audio177982_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncWithServicePlaylist carries the service's current track and state into
					// the new list and normally hands the list to the service, so the row markers
					// match what is playing.
					syncWithServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only this loaded branch saves at once; the expand request asks the manager
					// to save after expanding instead.
					savePlaylist();

					// audioService is non-null here, because shouldRestorePlaylist can only be
					// true while a service is bound.
					if (shouldRestorePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (Audio177982.this.blinker != null)
							{
								Audio177982.this.blinker.start();
							}
						}
					}
				}
			}
			else if ("com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With nothing loadable, the list is rebuilt from resources through an expand
				// request, which answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean shouldRestorePlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!(audioService.getPlaylist().isSamePlaylist(playlist)))))
				{
					shouldRestorePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist audio177982_playlist = Audio177982_PlaylistManager.getCurrentPlaylist();
				if (audio177982_playlist != null)
				{
					playlist = audio177982_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (shouldRestorePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager has no current playlist, so an empty
				// expand result does not leave it running.
				stopRefreshAnimation();
			}
			else if (!"com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action reaches this branch; PLAYLIST_SAVED matches no branch and
				// changes nothing.
				String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistStatus.valueOf throws for an unknown name. Of the statuses, only
					// ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
					// started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Brings the cache state of every playlist item in line with the player and the cached files.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground dereferences it at once; the cache
		 * connection sets it right after creating the task.
		 */
		Audio177982 activity = null;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs off the UI thread, walking the activity's playlist and bringing each cache
			// entry's flag and state in line with the files on disk and with the player. The
			// Boolean result tells onPostExecute whether any entry changed. A cancel stops the
			// walk at the next item.
			boolean dataChanged = false;
			AudioService audioService = this.activity.audioService;
			if (this.activity.playlist != null)
			{
				if (this.activity.audioCacheService != null)
				{
					boolean cacheEnabled = CacheSettings.isCacheEnabled();
					boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

					if (audioService != null)
					{
						// When the service plays another playlist, currentItem is
						// AudioItem.empty() and isSamePlaylist is false, so no entry in this walk
						// counts as the one playing.
						boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
						AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
						int len = this.activity.playlist.size();
						for (int i = 0; i < len; i++)
						{
							if (isCancelled())
							{
								break;
							}

							AudioItem item = this.activity.playlist.getItem(i);
							if (item == null)
							{
								continue;
							}

							String contentUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (this.activity.audioCacheService.isAvailable(contentUri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(contentUri);

								// A cached flag survives only if caching is on and the file
								// exists. For example, an entry flagged as cached while caching is
								// turned off gets setItemFlag(uri, false), and dataChanged becomes
								// true.
								if (cacheItem.cached)
								{
									if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setItemFlag(contentUri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download that is not yet flagged gets flagged
									// when caching is on and its file exists; otherwise its state
									// goes back to NONE. Both paths count as a change.
									if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))
									{
										this.activity.audioCacheService.setItemFlag(contentUri, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}

								// With auto download on, a QUEUED entry starts downloading, except
								// items that are not downloadable and live streams.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable())
									{
										if (!(item.type.isLiveStream()))
										{
											this.activity.audioCacheService.download(item.uri);
										}
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrentItem))
								{
									// A PLAYING or STREAMING mark left on an entry the service is
									// not playing becomes STOPPED.
									this.activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The playing item's state is copied from the service even for entries
							// where isAvailable was false; a service that is neither playing nor
							// paused leaves it unchanged.
							if (isSamePlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										this.activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								}
								else if (audioService.isPaused())
								{
									this.activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
					else
					{
						// With no playback service bound, only the cached-flag and DOWNLOADED
						// checks run, and playback states are left as they are.
						int len = this.activity.playlist.size();
						for (int i = 0; i < len; i++)
						{
							if (isCancelled())
							{
								break;
							}

							AudioItem item = this.activity.playlist.getItem(i);
							if (item == null)
							{
								continue;
							}

							String contentUri = item.uri;

							if (this.activity.audioCacheService.isAvailable(contentUri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(contentUri);

								if (cacheItem.cached)
								{
									if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setItemFlag(contentUri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))
									{
										this.activity.audioCacheService.setItemFlag(contentUri, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
				else if (this.activity.playlist != null)
				{
					AudioCacheService audioCacheService = this.activity.audioCacheService;
				}
			}

			// Autoboxed so that onPostExecute can unbox the Object result.
			return (Boolean)dataChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread. A cancelled task, such as one stopped in onStop, or a cache
			// that did not change, skips the redraw.
			boolean dataChanged = (Boolean)result;
			if (this.isCancelled() || !dataChanged)
			{
				return;
			}

			if ((this.activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean initialized = true;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. Other code compares it
	 * with the no_track string to tell a real title from the placeholder, and it survives
	 * recreation through the instance state.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced as a whole by loaded or expanded playlists. When the service holds the same
	 * playlist, it is replaced by the service's own instance, so both then share one object.
	 */
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheSyncTask;
	private TrackInfoLoader pendingCache;

	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, while serviceBound is set only when
	 * the connection arrives. onStart checks both so it does not bind twice while a connection is
	 * pending, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private Toast toast = null;

	/**
	 * Saved to and read from the instance state and compared in isNewBad7Html; while it is null,
	 * every non-null URI counts as new.
	 */
	volatile String lastBad7Html;
	private static AndromoActivity.ActivityHelper adManager = new AndromoActivity.ActivityHelper();
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	boolean showingTrackInfo;
	private boolean refreshPending;
	AudioItem pendingItem;
	/**
	 * -1 in both means no permission step is pending. The type is one of the REQUEST_CODE_SET_*
	 * values and the track is a playlist index. Both are kept across the system permission screens
	 * and cleared after each outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Track index from the launching intent, or -1 for none. refreshList or onServiceConnected
	 * uses it, whichever first has both a playlist and a service, and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;
	/**
	 * The track info fields hold the text shown by dialog 2. They are saved and restored with the
	 * instance state, so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int toolbarColor;
	/**
	 * Defaults used until applyThemeColors derives the colors from the toolbar theme. Controls use
	 * activeColor, and the shuffle and repeat indicators use inactiveColor while off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Set when the refresh spinner should run but the menu item does not exist yet;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh action stays in the menu; it is set to true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	// =========================================================================
	// Music Player Controls
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The running track info lookup, if any. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask infoTask;

	/**
	 * Created on the thread that builds the activity, normally the main thread, so runnables
	 * posted from lookup callbacks touch dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and time once, and posts itself again after 1000 ms while the service
	 * plays, so it ends by itself on pause or stop. A position of -1 shows 0:00 as the time.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					String currentTime = "0:00";
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(seekPosition);
					}

					setCurrentTimeText(currentTime);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private boolean titleBlinkVisible = false;
	/**
	 * Each tick shows or hides the current-time label and flips titleBlinkVisible, so the label
	 * alternates while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio177982.this.currentTimeView != null)
			{
				Audio177982.this.currentTimeView.setVisibility(Audio177982.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio177982.this.titleBlinkVisible = !Audio177982.this.titleBlinkVisible;
			}
		}
	});

	/**
	 * The flag stays true when the menu is not built yet, and onCreateOptionsMenu calls this again
	 * once refreshMenuItem exists. With the item present, the action view expands at once and the
	 * flag clears.
	 */
	private void startRefreshAnimation()
	{
		this.startProgressWhenReady = true;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
	}

	/**
	 * Clears the flag even without a menu item, so a later menu creation does not start the
	 * spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Builds a row's context menu. Each entry's group id is the action that onContextItemSelected
	 * switches on, and its item id is the adapter position, so the handler knows both what to do
	 * and for which track. A missing playlist or an invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
	{
		if (this.playlist == null)
		{
			return;
		}

		if (!(this.playlist.isValidIndex(adapterPosition)))
		{
			return;
		}

		AudioItem item = this.playlist.getItem(adapterPosition);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only when ringtones are enabled and hasTelephony is true.
		if (this.ringtoneEnabled && this.hasTelephony())
		{
			menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationEnabled)
		{
			menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled)
		{
			menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled)
		{
			menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int itemPosition)
	{
		// A negative position, such as RecyclerView.NO_POSITION, plays nothing.
		if (itemPosition < 0)
		{
			return;
		}

		playTrack(itemPosition);

		getEventPrefix();
		getString(R.string.Audio177982_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177982");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio177982_activity_title);
	}

	@Override
	protected final boolean checkAccess()
	{
		return Audio177982.adManager.isEnabled(this, "none");
	}

	/**
	 * Reloads the in-content ad in addition to whatever the base class refreshes.
	 */
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. With no service, or
	 * when the service holds another playlist, everything resets to the no-track look. Otherwise
	 * the bar is enabled, sized to the duration and positioned, and while playing it is kept
	 * moving by progressUpdater. The seek bar is looked up on every call because onStop drops it.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				boolean needSync = false;

				// The bar is enabled even when the service has no track; in that case only the
				// position resets.
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced with the service's text when the title view or
					// statusText is not known yet, or when the title still shows no_track; a real
					// title already on screen is left alone.
					if ((trackTitleView != null) && (statusText != null))
					{
						String notLoadedMessage = this.getString(R.string.no_track);
						if (statusText.equals(notLoadedMessage))
						{
							needSync = true;
						}
					}
					else
					{
						needSync = true;
					}

					if (needSync)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					String currentTime = "0:00";
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(currentTime);

					// -1 from getDuration means unknown and shows 0:00.
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1)
					{
						totalTime = TimeFormatter.format(duration);
					}

					setTotalTimeText(totalTime);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service holds this playlist; the
						// time label follows the drag either way. Progress set by code has
						// fromUser false and is ignored here.
						if (fromUser && Audio177982.this.audioService != null)
						{
							if (Audio177982.this.isPlayingThisPlaylist())
							{
								Audio177982.this.audioService.seekTo(progress);
							}

							String currentTime = TimeFormatter.format(progress);
							Audio177982.this.setCurrentTimeText(currentTime);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, which is set
	 * before the SAVE request starts; the file name travels in the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177982.PlaylistManager.action.SAVE", null, this, Audio177982_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177982_playlist.json");
		Audio177982_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	// =========================================================================
	private int rotation = -1;

	// --------------------------------------
	// Activity Lifecycle
	// --------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the player bar and the list, restores saved state and starts getting the
		// playlist; extras from the launching intent are read only on a fresh start.
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setActivityTitle(R.string.Audio177982_activity_title);

		// =====================================================================
		// Music Player Controls

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The music controls come from a stub; if inflation yields nothing, the stub is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// =====================================================================
		// RecyclerView

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// There is no adapter yet; refreshList creates it once a playlist exists.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);


		// =====================================================================
		// Restore State

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");

			// A saved item means a track info lookup was running when the activity went away. It
			// also makes the playlist load below use a max age of 0.
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// =====================================================================
		// Get Intent

		Intent intent = this.getIntent();
		// Reading these only when savedInstanceState is null keeps a rotation from repeating the
		// autoplay.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.refreshPending = false;
		// If the manager is already loading or expanding, for example for an earlier instance, no
		// new request is sent. The result still arrives through PlaylistManagerReceiver once
		// onStart registers it.
		boolean isExpanding = Audio177982_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpanding)
		{
			// An expandable playlist is loaded from its saved file with a max age of 86,400,000 ms
			// (1000 × 60 × 60 × 24), or 0 while track info is showing or pending.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177982_track_types, R.array.Audio177982_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				long maxAgeMillis = 86400000L; // 24 Hours (1000 * 60 * 60 * 24)
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAgeMillis = 0L;
				}

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A fixed playlist is built at once from the track resource arrays and shown
				// without a broadcast round trip; its modes come from the stored preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio177982/playlist_109";
				expander = expander.addTracks(this, R.array.Audio177982_track_files, R.array.Audio177982_track_titles, R.array.Audio177982_track_descriptions, R.array.Audio177982_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClass = this.getClass().getName();

				this.playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// After recreation, the restored flags already hold these values, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177982_track_types, R.array.Audio177982_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Only expansion shows the spinner; a plain load does not.
			if (Audio177982_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// =====================================================================
		// Component Initialization

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			this.rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colors from the toolbar theme.
		this.applyThemeColors(-1);
	}

	// --------------------------------------

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the bar color alone. The foreground is passed on, where -1
		// again means the theme color.
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(foregroundColor);
	}

	/**
	 * Sets activeColor from the argument or, for -1, from the toolbar theme's text color, then
	 * derives inactiveColor as the theme's secondary text color and tints each control. When the
	 * theme attribute cannot be resolved, the earlier colors stay, starting from 0xdfffffff.
	 */
	private void applyThemeColors(int activeColor)
	{
		if (activeColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
			}
		}
		else
		{
			this.activeColor = activeColor;
		}

		this.inactiveColor = this.activeColor;

		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), this.activeColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView track_title = (TextView)findViewById(R.id.track_title);
		if (track_title != null)
		{
			track_title.setTextColor(this.activeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(this.activeColor);
		}

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(this.activeColor);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the adapter position placed there by onCreateItemContextMenu; -1 marks an
		// entry that is not tied to a row.
		int itemPosition = item.getItemId();

		if (itemPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		int itemGroup = item.getGroupId();

		switch (itemGroup)
		{
			case 1: // Ringtone
				if (this.ringtoneEnabled)
				{
					// Setting a sound needs the write-settings grant first and then storage.
					// Without the first, the request is remembered, and onActivityResult continues
					// with the storage step.
					if (this.canWriteSettings())
					{
						this.requestStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, itemPosition);
					}
					else
					{
						this.requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemPosition);
					}
				}
				break;

			case 2: // Notification Sound
				if (this.notificationEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemPosition);
					}
					else
					{
						this.requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemPosition);
					}
				}
				break;

			case 3: // Alarm
				if (this.alarmEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermissionAndSet(REQUEST_CODE_SET_ALARM_SOUND, itemPosition);
					}
					else
					{
						this.requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemPosition);
					}
				}
				break;

			case 4: // Share
				if (this.shareEnabled)
				{
					Intent intent = null;

					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemPosition);

						if (audioItem != null)
						{
							// buildTrackDescription wraps its text in the listening_to string; the
							// fallback below applies only when that result is empty.
							String fullText = this.buildTrackDescription(audioItem);

							if (fullText.length() == 0)
							{
								String currentTrackName = AdGate.getTitle(this, currentIndex);
								fullText = getString(R.string.listening_to, currentTrackName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, fullText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						this.startActivity(intent);
					}
				}
				break;

			case 6: // Show Info
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null)
					{
						this.pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;

			case 11: // Download and play
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if ((audioItem != null) && audioItem.isDownloadable())
					{
						if (!(audioItem.type.isLiveStream()))
						{
							// A download that starts playback when it completes: the PLAY intent
							// is wrapped in a PendingIntent for the cache service to fire. It also
							// carries this playlist's id, the manager's preference prefix and a
							// PendingIntent that reloads the saved playlist file.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemPosition);
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

							if (playlist != null)
							{
								playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177982_PlaylistManager.getPreferencePrefix());

							if (title != null && !(title.isEmpty()))
							{
								playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
							}

							Intent loadIntent = Audio177982_PlaylistManager.createLoadIntent(this, "Audio177982_playlist.json");
							// Separate request codes from IdGenerator keep these PendingIntents
							// apart, since PendingIntents whose intents differ only in extras are
							// otherwise treated as the same one.
							int code = IdGenerator.next();
							PendingIntent playlistLoadIntent = PendingIntent.getService(this, code, loadIntent, 0);

							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoPlayIntent != null)
							{
								// With the cache service bound, the call goes straight to it;
								// otherwise the same request is sent as a DOWNLOAD intent that
								// starts the service.
								if (this.audioCacheService != null)
								{
									this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
									intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
									this.startService(intent);
								}

								getEventPrefix();
								getString(R.string.Audio177982_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio177982");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;

			case 12: // Download
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if ((audioItem != null) && audioItem.isDownloadable())
					{
						if (!(audioItem.type.isLiveStream()))
						{
							Intent serviceIntent = null;
							// Same split as above but without autoplay: a direct call when bound,
							// a DOWNLOAD intent otherwise.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.download(audioItem.uri);
							}
							else
							{
								serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
							}

							if (serviceIntent != null)
							{
								this.startService(serviceIntent);
							}
						}
					}
				}
			}
			break;

			case 13: // Stop Download
			{
				if (this.playlist != null)
				{
					// Cancelling needs the bound cache service; without it, nothing happens.
					if (this.audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
			}
			break;

			case 14: // Play
			case 15:
				playTrack(itemPosition);
				getEventPrefix();
				getString(R.string.Audio177982_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio177982");
				break;

			case 16: // Pause
			{
				if (this.audioService != null)
				{
					if (this.playlist != null)
					{
						// Pause and stop apply only when the row is the service's current track in
						// this playlist; other rows are ignored.
						if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemPosition)))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoResume(false);
							Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
				}
			}
			break;

			case 17: // Stop
			{
				if (this.audioService != null)
				{
					if (this.playlist != null)
					{
						if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemPosition)))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoResume(false);
							Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
				}
			}
			break;

			case 18: // Reset Playback Position
			{
				if ((this.audioService != null) && this.playlist != null)
				{
					// For the current track, the player seeks to 0 and the cache entry's size is
					// set to 0. For any other track, only the size is reset, which needs the cache
					// service. isLoaded then means something changed and the rows need a redraw.
					boolean isLoaded = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition));
					if (isLoaded)
					{
						this.audioService.startIndex = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setItemSize(this.playlist.getUri(itemPosition), 0);
						}

						isLoaded = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setItemSize(this.playlist.getUri(itemPosition), 0);
						isLoaded = true;
					}
					if (isLoaded)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19: // Delete
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null)
					{
						// Delete goes straight to the bound cache service, or through a DELETE
						// intent when the service is unbound.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							this.startService(serviceIntent);
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group consumes the selection.
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				// Play hands this playlist to the service and starts at its current index, or at
				// index 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;

				int currentIndex = 0;
				if (this.playlist != null)
				{
					currentIndex = this.playlist.getCurrentIndex();
				}

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventPrefix();
				getString(R.string.Audio177982_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio177982");
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service holds this playlist, the service moves to the previous track.
			// Otherwise only the list's own cursor moves and the rows are redrawn, so nothing
			// starts playing.
			if (this.isPlayingThisPlaylist())
			{
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			else
			{
				if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingThisPlaylist())
			{
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			else
			{
				if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat below cycles OFF → ONE_TRACK
			// → ALL_TRACKS → OFF, each step with a toast.
			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode)
			{
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;

				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		this.initShareMenu(menu);

		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.ShuffleMode shuffleMode;

		// Checks the radio items in the shuffle and repeat submenus from the current modes; the
		// repeat check falls back to off for any other value.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu menuShuffle = item.getSubMenu();
			if (menuShuffle != null)
			{
				shuffleMode = this.getShuffleMode();
				int checkedMenuItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checked = menuShuffle.findItem(checkedMenuItem);
				if (checked != null)
				{
					checked.setChecked(true);
				}
			}
		}

		Playlist.RepeatMode repeatMode;

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenuSub = repeatMenuItem.getSubMenu();
			if (repeatMenuSub != null)
			{
				repeatMode = this.getRepeatMode();
				int checkedMenuItem = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedMenuItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedMenuItem = R.id.repeat_mode_all;
						break;
				}

				MenuItem checked = repeatMenuSub.findItem(checkedMenuItem);
				if (checked != null)
				{
					checked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True only for a non-null value that differs from lastBad7Html; null gives false.
	 */
	private boolean isNewBad7Html(String html7)
	{
		if ((html7 != null) && !(html7.equals(this.lastBad7Html)))
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean skipParent = false;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.share:
			{
				String fullText = "";

				// When the service has a track, the text is built from it: "listening to" plus the
				// now-playing text, unless that is the no_track message, followed by the URI for
				// remote items. Without a service track, the playlist's current item is described
				// instead, if there is one.
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0)
					{
						String notLoadedMessage = this.getString(R.string.no_track);
						if (!(trackTitle.equals(notLoadedMessage)))
						{
							fullText = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem audioItem = this.audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (fullText.length() > 0)
							{
								fullText += " ";
							}
							fullText += audioItem.uri;
						}
					}
				}
				else if (this.playlist != null)
				{
					if (this.playlist.getCurrentIndex() != -1)
					{
						fullText = this.buildTrackDescription(this.playlist.getCurrentItem());
					}
				}

				// Empty text, for example with no service track and no current item, falls back to
				// a title from AdGate for currentIndex.
				if (fullText.length() == 0)
				{
					String currentTrackName = AdGate.getTitle(this, currentIndex);
					fullText = getString(R.string.listening_to, currentTrackName);
				}

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, fullText);
				this.startActivity(share);
				skipParent = true;
			}
			break;

			case R.id.refresh:
			{
				// A manual refresh saves the scroll position first, then expands the playlist from
				// resources again.
				this.saveListPosition();
				this.expandPlaylist();
				getEventPrefix();
				getString(R.string.Audio177982_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio177982");
				Analytics.logEvent("Audio", "Refresh", null);
				skipParent = true;
			}
			break;

			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				skipParent = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				skipParent = true;
				break;

			// The shuffle items do not set skipParent, so the base class also receives them; the
			// repeat items act only when there is a playlist.
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					skipParent = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					skipParent = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					skipParent = true;
				}
				break;
		}

		if (skipParent)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void initShareMenu(Menu menu)
	{
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		if (shareMenuItem != null)
		{
			// With the share action enabled, the item is always shown in the bar with the share
			// icon; otherwise it is removed.
			if (this.shareActionEnabled)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			else
			{
				menu.removeItem(R.id.share);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The pending item is stored only while a lookup is running, so its absence after a
		// restore means no lookup was running.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored value is saved.
		if (this.showingTrackInfo)
		{
			if (this.trackInfoView != null)
			{
				ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!(this.serviceBound) && !(this.bindRequested))
		{
			this.bindRequested = true;
			Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			// The bind sends the START action with player type 0, and BIND_AUTO_CREATE creates the
			// service if it is not running.
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start until its connection sets cacheServiceBound.
		if (!(this.cacheServiceBound))
		{
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls them, so a start never registers a second copy.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio177982.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the services connect, so the bar shows the no-track state unless a service
		// reference from earlier is still set; onServiceConnected calls this again.
		this.updateControls();
	}

	@Override
	public void onPause()
	{
		// Stores the scroll position on every pause, so a later list refresh can scroll back to
		// it.
		super.onPause();

		saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // Track Info
			{
				// Dialog 2 shows track info. Its view is kept in trackInfoView so that
				// onPrepareDialog and onSaveInstanceState can reach it, and both OK and cancel
				// clear showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = dialogBuilder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Audio177982.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Audio177982.this.showingTrackInfo = false;
									}
								}
						)
						.create();
			}
			break;

			case 3: // Getting Track Info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup, forgets the pending item and
				// removes the dialog, so the next showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (infoTask != null)
								{
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						}
				);
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// onPrepareDialog runs on every showDialog, so dialog 2 is refilled and dialog 3 starts a
		// new lookup each time it is shown.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Each section (artist, album, year, stream data, description) shows its heading,
				// divider and text only when its value is non-empty, and is GONE otherwise. An
				// empty title shows track_has_no_title.
				if (this.showingTrackInfo)
				{
					if (this.trackInfoView != null)
					{
						TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
						if (title != null)
						{
							title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
						TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}

							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}

							if (artist != null)
							{
								artist.setText(trackInfoArtist);
								artist.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}

							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}

							if (artist != null)
							{
								artist.setVisibility(View.GONE);
							}
						}

						View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
						View albumLine = this.trackInfoView.findViewById(R.id.album_line);
						TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}

							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}

							if (album != null)
							{
								album.setText(trackInfoAlbum);
								album.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}

							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}

							if (album != null)
							{
								album.setVisibility(View.GONE);
							}
						}

						View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
						View yearLine = this.trackInfoView.findViewById(R.id.year_line);
						TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}

							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}

							if (year != null)
							{
								year.setText(trackInfoYear);
								year.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}

							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}

							if (year != null)
							{
								year.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}

							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}

							if (shoutcast != null)
							{
								shoutcast.setText(trackInfoShoutcast);
								shoutcast.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}

							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}

							if (shoutcast != null)
							{
								shoutcast.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
						TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}

							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}

							if (description != null)
							{
								description.setText(trackInfoDescription);
								description.setVisibility(View.VISIBLE);
								// Posted so the scroll is applied after the text has been laid
								// out; the offset comes from trackInfoScrollY.
								final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}

							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}

							if (description != null)
							{
								description.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;

			case 3:
			{
				if (this.pendingItem != null)
				{
					AudioItem audioItem = this.pendingItem;
					// For live streams, MetadataLoader fetches stream metadata when isNewBad7Html
					// holds for the URI; otherwise the dialog opens at once with empty metadata.
					if (audioItem.type.isLiveStream())
					{
						String uri = audioItem.uri;
						if (isNewBad7Html(uri))
						{
							pendingItem = audioItem;
							MetadataLoader.ResultListener callback = new Audio177982$16(this, audioItem);
							MetadataLoader metadataLoader = new MetadataLoader(callback);
							infoTask = metadataLoader;
							metadataLoader.execute(uri);
						}
						else
						{
							showTrackInfo(audioItem, TrackMetadata2.empty());
						}
					}
					else
					{
						pendingItem = audioItem;
						MetadataCallback callback = new Audio177982$17(this, audioItem);
						// Assets are read through an AssetFileDescriptor, and any other item goes
						// to StreamInfoTask with its URI. Each task reports to a callback built
						// with this activity and the item.
						if (audioItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;
							try
							{
								String assetName = audioItem.uri;
								// Assets open relative to the playlist folder; for example, folder
								// "audio" and name "a.mp3" give "audio/a.mp3". A null or empty
								// folder uses the name alone, as does a missing playlist.
								String folder = (playlist != null) ? playlist.folder : null;
								String path = assetName;
								if (folder != null && !("".equals(folder)))
								{
									path = folder + "/" + assetName;
								}
								AssetFileDescriptor fd = this.getAssets().openFd(path);
								assetInfoTask.execute(fd);
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio177982$18(this, audioItem));
								}
							}
						}
						else
						{
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// With no pending item, for example after a restore that saved none, a
					// runnable is posted and the error event is logged.
					if (handler != null)
					{
						handler.post(new Audio177982$19(this));
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
			}
			break;
		}
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	static void clearTrackInfo(Audio177982 activity)
	{
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	/**
	 * Makes the next showing of the info dialog start at the top.
	 */
	static void refreshTrackInfo(Audio177982 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	static void prepareTrackInfoDialog(Audio177982 activity)
	{
		activity.removeDialog(2);
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 info)
	{
		// Clears the lookup state at once. The dialog work is posted to the handler, so it runs on
		// that thread even when this is called from a task callback.
		this.infoTask = null;
		this.pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio177982.this.removeDialog(3);
					String trackTitle = "";

					String newLine = System.getProperty("line.separator");
					// With metadata that holds a song title, the title becomes the item title, two
					// line separators, then the song; for example, item "Morning" and song "Hymn"
					// give Morning, a blank line, then Hymn. Otherwise the item title is used
					// alone.
					if (info != null && info != TrackMetadata2.empty() && info.getSongTitle().length() > 0)
					{
						trackTitle = audioItem.title + newLine + newLine + info.getSongTitle();
					}
					else
					{
						trackTitle = audioItem.title;
					}

					String shoutcastData = "";
					// The stream data lists online status (status 0 is offline, anything else
					// online), current and unique listeners, peak, maximum and bitrate, one per
					// line. Without metadata it stays empty, so that section is hidden.
					if (info != null && info != TrackMetadata2.empty())
					{
						int onlineStatus = R.string.metadata_status_offline;
						if (info.status != 0)
						{
							onlineStatus = R.string.metadata_status_online;
						}

						shoutcastData = getString(onlineStatus) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					// Artist, album and year are always blank here, so those sections are hidden.
					// The description comes from the playlist item, and the scroll starts at the
					// top.
					trackInfoTitle = trackTitle;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastData;
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					Audio177982.this.showingTrackInfo = true;
					Audio177982.this.showDialog(2);
					String resultText = "";
					// The logged label depends on isNewBad7Html for the item's URI.
					if (isNewBad7Html(audioItem.uri))
					{
						resultText = "Valid 7.html";
					}
					else
					{
						resultText = "Invalid 7.html";
					}
					Analytics.logEvent("Audio", "Show Track Info", resultText);
				}
			});
		}
	}

	@Override
	protected void onRestart()
	{
		// Coming back to an expandable playlist re-reads the manager's saved status. EXPANDED
		// triggers another expansion, SAVED reloads the file with the 24-hour max age, and any
		// other status does nothing.
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio177982_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000L; // 24 Hours (1000 * 60 * 60 * 24)
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves unless the manager is already saving or expanding.
		if (this.playlistExpandable)
		{
			if (!(Audio177982_PlaylistManager.isSavingOrExpanding(this)))
			{
				savePlaylist();
			}
		}

		// Cancelling stops the walk at the next item and makes onPostExecute skip its redraw.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again; audioService itself stays set
		// until onDestroy.
		if (this.serviceBound || this.bindRequested)
		{
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.cacheServiceBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();

		// onServiceConnected starts the blink again after the next bind if still paused.
		this.stopBlinking();
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so it does not report into a destroyed activity; the
		// service reference is dropped last.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: with the grant, the remembered request goes
		// on to the storage permission step; without it, the request is forgotten.
		if (requestCode == Audio177982.REQUEST_CODE_SYSTEM_WRITE_SETTINGS_PERMISSION)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingPermissionType != -1)
				{
					if (this.pendingPermissionTrack != -1)
					{
						this.requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionTrack);
					}
				}
			}
			else
			{
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each granted request sets the remembered track as that sound type; a denial or an empty
		// result does nothing.
		switch (requestCode)
		{
			case Audio177982.REQUEST_CODE_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case Audio177982.REQUEST_CODE_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case Audio177982.REQUEST_CODE_SET_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending state is cleared after every result, whatever its code.
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	// --------------------------------------
	// AudioActivity Helpers
	// --------------------------------------

	private String buildTrackDescription(AudioItem audioItem)
	{
		// Builds "title (artist, album, year)" from the non-empty parts, adds the URI for remote
		// items, and wraps the whole in the listening_to string. For example, title "Intro" with
		// an empty artist, album "Live" and an empty year gives "Intro (Live)". With no title the
		// URI is used alone, and with neither, an empty name is wrapped.
		String trackTitle = "";
		if (audioItem != null)
		{
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				trackTitle = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
						{
							trackTitle += ", " + album;
						}

						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}

				if (audioItem.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					trackTitle = audioItem.uri;
				}
			}
		}

		String fullText = this.getString(R.string.listening_to, trackTitle);
		return fullText;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			int activeColor = this.activeColor;

			// OFF shows the plain icon in the inactive color, ONE_TRACK shows the repeat-one icon
			// and ALL_TRACKS the plain icon; the final SRC_IN filter decides the tint.
			switch (repeatMode)
			{
				case OFF:
				{
					Drawable d = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(d);
					activeColor = this.inactiveColor;
				}
				break;

				case ONE_TRACK:
				{
					Drawable d = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatView.setImageDrawable(d);
					activeColor = this.activeColor;
				}
				break;

				case ALL_TRACKS:
				{
					Drawable d = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(d);

					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatView.setColorFilter(primaryColor);

					activeColor = this.activeColor;
				}
				break;

				default:
				{
					Drawable d = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(d);
					activeColor = this.inactiveColor;
				}
				break;
			}

			repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			int activeColor = this.activeColor;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					Drawable d = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleView.setImageDrawable(d);
					activeColor = this.inactiveColor;
				}
				break;

				// SHUFFLE keeps the current icon and only switches to the active color.
				case SHUFFLE:
				{
					activeColor = this.activeColor;
				}
				break;

				default:
				{
					Drawable d = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleView.setImageDrawable(d);
					activeColor = this.inactiveColor;
				}
				break;
			}

			shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True when there is no TelephonyManager, or when the phone type is not PHONE_TYPE_NONE. A
	 * device without a radio gives false, so the ringtone entry is left out.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				return true;
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toast messages; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String soundName = "";

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return soundName;
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; list position and player
	 * state use the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Scrolls to the stored first row, or to 0 when nothing is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
		if (activityPrefs != null)
		{
			String numSavedPositionKey = "listIndex";
			int defaultPosition = 0;
			int savedPosition = activityPrefs.getInt(numSavedPositionKey, defaultPosition);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(savedPosition);
			}
		}
	}

	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int firstItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0.
			if (firstItemPosition == -1)
			{
				firstItemPosition = 0;
			}

			SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
			if (activityPrefs != null)
			{
				SharedPreferences.Editor editor = activityPrefs.edit();
				if (editor != null)
				{
					String numSavedPositionKey = "listIndex";
					editor.putInt(numSavedPositionKey, firstItemPosition);

					// The player state name and the current index are stored next to the position
					// when there is a playlist.
					if (this.playlist != null)
					{
						String playerStateKey = "playerState";
						editor.putString(playerStateKey, this.playlist.playerState.name());

						String lastPlayedIndexKey = "currentTrack";
						editor.putInt(lastPlayedIndexKey, this.playlist.getCurrentIndex());
					}

					// commit writes synchronously before the pause continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored mode wins. The playlist's mode, then the service's, then SEQUENTIAL are used only
	 * when loadShuffleMode gives null, which happens when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String shuffleModeKey = "PLAYLIST_MODE";
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleName = prefs.getString(shuffleModeKey, defaultMode);
			// valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
			// constant; a missing key gives SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String repeatModeKey = "REPEAT_MODE";
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String repeatName = prefs.getString(repeatModeKey, defaultMode);
			// Same rule for repeat: an unknown stored name throws, and a missing key gives OFF.
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}

		return repeatMode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Applies the shuffle mode to both the activity's playlist and the service's, shuffling
		// when it is turned on. It then updates the icon, stores the mode and shows the message if
		// it is non-empty.
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null)
		{
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				audioServicePlaylist.shuffleMode = shuffleMode;

				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					// When the service's playlist already has the same order as the activity's,
					// for example because they are the same object, it is not shuffled a second
					// time, so the two orders stay in step.
					boolean shouldShuffle = true;
					if ((this.playlist != null) && audioServicePlaylist.hasSameOrder(this.playlist))
					{
						shouldShuffle = false;
					}

					if (shouldShuffle)
					{
						audioServicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Sends the mode to the service, sets it on the playlist, updates the icon, stores it
		// under REPEAT_MODE and shows the message if it is non-empty.
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void requestStoragePermissionAndSet(int requestCode, int index)
	{
		// Remembers the request, then asks for WRITE_EXTERNAL_STORAGE when it is missing, either
		// through a rationale dialog whose OK asks the system or directly. The answer arrives in
		// onRequestPermissionsResult under the same code. When the permission is already granted,
		// the sound is set at once and the pending state is cleared.
		this.pendingPermissionType = requestCode;
		this.pendingPermissionTrack = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The remembered type doubles as the request code, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Audio177982.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio177982.this.pendingPermissionType);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE: {
								Audio177982.this.pendingPermissionType = -1;
								Audio177982.this.pendingPermissionTrack = -1;
							}
							break;

							default: {
								Audio177982.this.pendingPermissionType = -1;
								Audio177982.this.pendingPermissionTrack = -1;
							}
							break;
						}
					}
				},new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio177982.this.pendingPermissionType = -1;
						Audio177982.this.pendingPermissionTrack = -1;
					}
				});

			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_CODE_SET_RINGTONE:
					this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_SET_NOTIFICATION_SOUND:
					this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_SET_ALARM_SOUND:
					this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	private void setAsRingtone(int index, int ringtoneType)
	{
		// Checks in order: mounted external storage, a playlist, a valid index with an item, not a
		// live stream, and a phone radio for ringtones. The first failure shows a toast and stops.
		// Otherwise SetRingtoneService gets the item, the playlist folder and the type.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (this.playlist.isValidIndex(index))
		{
			audioItem = this.playlist.getItem(index);
		}

		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		this.startService(intent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument;
		// cancelListener handles back presses and taps outside.
		final Context context = this;
		new android.support.v7.app.AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(final int requestCode, final int index)
	{
		// Remembers the request and offers the system write-settings screen for this package. The
		// result comes back in onActivityResult under
		// REQUEST_CODE_SYSTEM_WRITE_SETTINGS_PERMISSION.
		this.pendingPermissionType = requestCode;
		this.pendingPermissionTrack = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
						startActivityForResult(intent,REQUEST_CODE_SYSTEM_WRITE_SETTINGS_PERMISSION);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
						Audio177982.this.pendingPermissionType = -1;
						Audio177982.this.pendingPermissionTrack = -1;
						break;

					default:
						Audio177982.this.pendingPermissionType = -1;
						Audio177982.this.pendingPermissionTrack = -1;
						break;
				}
			}
		},new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio177982.this.pendingPermissionType = -1;
				Audio177982.this.pendingPermissionTrack = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// Below Android 6.0 (API 23), writing settings needs no separate grant, so the result is
		// true there.
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!(Settings.System.canWrite(this)))
			{
				canWriteSettings = false;
			}
		}

		return canWriteSettings;
	}

	private static boolean isExternalStorageMounted()
	{
		// True only when external storage reports MEDIA_MOUNTED; read-only media gives false.
		boolean hasExternalStorage = false;

		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			hasExternalStorage = true;
		}

		return hasExternalStorage;
	}

	private boolean hasCachedFile(String fileName)
	{
		// Needs the bound cache service and a non-empty name, then checks whether a file exists at
		// the path the service gives for that name.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	// Carries the service's current track and state over to a freshly loaded playlist and hands it to the service.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist neither matches this.playlist nor is the same
				// playlist as the new one, the service keeps its own list and nothing is handed
				// over.
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is kept only if it still points at the service's current
					// item; otherwise that item is searched for in the new list, first with
					// indexOf and then by URI. For example, a current item at index 4 in the old
					// list and at 2 in the new one gives 2. An item no longer present gives -1,
					// which leaves the new list's index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, and the service is then
				// given the new list.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void expandPlaylist()
	{
		// Builds a bare playlist with this screen's id and modes and stores it in the manager's
		// static slot. It then asks the manager to expand it from the track resource arrays and
		// save it afterwards. PLAYLIST_EXPANDED or ERROR reports back and stops the spinner
		// started here.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177982.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio177982_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio177982/playlist_109";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClass = getClass().getName();

		Playlist playlist = expander.build();
		Audio177982_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177982_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177982_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177982_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177982_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177982_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177982.PlaylistManager.action.LOAD", null, this, Audio177982_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177982_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void refreshList()
	{
		// Creates the adapter on first use or swaps in the current playlist, then restores the
		// scroll position and handles a pending autoplay. A pending track plays only if the
		// service is stopped, or paused on another playlist, and the request is used up either
		// way.
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177982);
			this.recyclerView.setAdapter(adapter);
		}
		else
		{
			Playlist currentPlaylist = this.playlist;
			AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		this.restoreListPosition();

		if ((this.playlist != null) && (this.audioService != null))
		{
			if (this.autoPlayTrack >= 0)
			{
				Playlist audioServicePlaylist = this.audioService.getPlaylist();
				boolean foundPlaylist = this.playlist.isSamePlaylist(audioServicePlaylist);

				// A paused track of this same playlist is not restarted by the autoplay request.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !foundPlaylist))
				{
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else if (this.refreshPending)
			{
				Playlist audioServicePlaylist = this.audioService.getPlaylist();
				boolean foundPlaylist = this.playlist.isSamePlaylist(audioServicePlaylist);

				if (this.audioService.isStopped() || (this.audioService.isPaused() && !foundPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			this.refreshPending = false;
		}
	}

	private void playTrack(int trackIndex)
	{
		// Moves the playlist cursor, then plays only when the adapter yields an item at that index
		// and a service is bound.
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (listAdapter != null)
		{
			AudioListAdapter adapter = (AudioListAdapter)listAdapter;
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}

		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoResume(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

			// Dropped so that setTrackTitle looks the view up again.
			this.trackTitleView = null;

			// While the connection is not up yet, binding with the play intent lets
			// onServiceConnected refresh the bar; otherwise the bar is refreshed now.
			if (!(this.serviceBound))
			{
				this.bindRequested = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updateControls();
			}
		}
	}

	private void setTrackTitle(String message)
	{
		// The text is stored even when the view cannot be found, so later no_track comparisons
		// still see it.
		this.statusText = message;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(message);
		}
	}

	private void setTotalTimeText(String message)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(message);
		}
	}

	private void setCurrentTimeText(String message)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(message);
		}
	}

	private void stopBlinking()
	{
		// Stops only once the time label has been found, and leaves it visible, so a stop during
		// the hidden phase does not leave it blank.
		if ((this.blinker != null) && (this.currentTimeView != null))
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when the service's playlist is the same playlist as this one, whatever its playback
		// state; false with no service or no playlist.
		AudioService service = this.audioService;

		if (service == null || this.playlist == null)
		{
			return false;
		}

		Playlist audioServicePlaylist = service.getPlaylist();
		boolean samePlaylist = this.playlist.isSamePlaylist(audioServicePlaylist);

		if (samePlaylist)
		{
			return true;
		}

		return false;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing request shows the pause button only when the service holds this playlist; the
		// play and pause buttons are never both visible.
		if (isPlaying)
		{
			isPlaying = isPlayingThisPlaylist();
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isPlaying)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (isPlaying)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the pending sound type;
	 * 50 marks the result of the write-settings screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_SYSTEM_WRITE_SETTINGS_PERMISSION = 50;

	int currentIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	// =========================================================================
	// Service Connections
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Takes the service from the binder, refreshes the bar and restarts the blink if playback
		// is paused. It then lines up the playlists: a service with an empty list gets this one,
		// and a service holding the same playlist gives its instance to the activity and the
		// adapter. A pending autoplay or refresh then plays, and the indicators are redrawn.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			Audio177982.this.audioService = (AudioService)binder.serviceRef.get();
			Audio177982.this.serviceBound = true;

			updateControls();

			if ((audioService != null) && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused)
				{
					if (Audio177982.this.blinker != null)
					{
						Audio177982.this.blinker.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			Audio177982.this.updateShuffleIndicator(getShuffleMode());
			Audio177982.this.updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Audio177982.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Points the cache service at the shared cache file and calls mergeAndDelete with this
			// screen's own cache file; the sync task starts only after both calls return.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio177982_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio177982.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// pendingCache is dropped, while audioCacheService keeps its reference.
			cacheServiceBound = false;
			pendingCache = null;
		}
	};
}
