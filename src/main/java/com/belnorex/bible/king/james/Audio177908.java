/*
 * Shows one audio playlist as a scrolling list with a player bar, and drives playback through a
 * bound AudioService. onCreate either builds the playlist from resource arrays or asks
 * Audio177908_PlaylistManager to load or expand it. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of this.
 * Service broadcasts, the seek bar updater and the blink timer all write into the same lazily
 * found views and the shared playlist and audioService fields. Almost every UI update first calls
 * isServicePlaylist, so the controls show playback only while the service holds this screen's
 * playlist.
 */
package com.belnorex.bible.king.james;

import android.app.Activity;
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
import android.support.v4.content.ContextCompat;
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
import java.lang.ref.WeakReference;

/**
 * One instance serves as the click listener for the player buttons and as the item-click and
 * context-menu listener of the adapter. updateList passes this same instance three times to
 * AudioListAdapter.
 */
public class Audio177908 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	private static boolean defaultEnabled = true;

	/**
	 * Static, so every instance of this activity shares one helper. checkAccess asks it with the
	 * key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Passed to AdGate.getTitle to build fallback share text when no other text could be built.
	 */
	int currentIndex = -1;
	/**
	 * Written only by applyColors when it gets a background other than -1, and then applied to the
	 * music_controls layout.
	 */
	private int backgroundColor;

	private LocalBroadcastManager localBroadcastManager;

	// Pending permission requests
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this keeps a ringtone request alive across a permission
	 * dialog or the system settings screen. The code is 1 for ringtone, 2 for notification and 3
	 * for alarm, and the index is the playlist position. Both are -1 when no request is pending,
	 * and every outcome of the flow sets them back to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Handles AudioService broadcasts for state, position, now-playing text and errors, registered
	 * through LocalBroadcastManager in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from a service that is playing a different playlist are ignored, so
			// another screen's playback never moves this screen's seek bar or title.
			if (!isServicePlaylist()) {
				return;
			}

			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or names no PlaybackState, so the
				// service must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is about to start. The seek bar and elapsed label go back to
					// zero, and the pause button is shown ahead of actual playback.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;

					case Playing:
						// updatePlayerControls reads the new duration and position and queues
						// progressUpdater, which keeps the seek bar moving once a second.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the elapsed-time label blinks until the next state stops
						// it.
						startBlinking();
						break;

					case Stopped:
						if (seekBar == null) {
							// onStop sets seekBar to null, so a Stopped event that arrives after a
							// restart has to look the view up again.
							seekBar = (SeekBar) findViewById(com.belnorex.bible.king.james.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stopped player drops a stale track title but keeps the no_track
						// placeholder if that is what is already shown.
						if (statusText != null && !statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track))) {
							setStatusText("");
						}
						break;

					default:
						break;
				}

				// Every state change refreshes the whole list, so the per-row play, pause and stop
				// markings drawn by the adapter stay in step with the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// One value moves both the seek bar and the elapsed label, which keeps them in
					// step with setMax(getDuration()) in updatePlayerControls.
					int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}

			} else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder. When the service is
				// stopped and a real title is shown, the text is blanked instead, so a stopped
				// player does not name a track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(com.belnorex.bible.king.james.R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setStatusText(nowPlaying);

			} else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				// Only the ERROR action carries a message to show. A missing message leaves the
				// title as it was.
				String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}

		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR actions of SetRingtoneService. It is registered in
	 * onStart and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Handles the results of Audio177908_PlaylistManager. The loaded or expanded playlist does not
     * travel in the intent; it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
       		String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. It is true when the service has no
				// playlist or holds the same playlist as the current one, so the new list is
				// handed over only when the service is not busy with some other playlist.
				boolean shouldPlay = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the swap so the incoming playlist takes the user's
				// saved repeat and shuffle settings rather than whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio177908_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// syncServicePlaylist runs before updateList so the service's current track
					// index is carried into the new playlist before the adapter draws it.
					syncServicePlaylist(playlist);

					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();

					if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

            } else if ("com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The load produced no usable playlist, so the playlist is rebuilt from the
				// resource arrays. expandPlaylist also starts the refresh spinner.
				expandPlaylist();

            } else if ("com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that no save is started here and the
				// player controls are not refreshed. expandPlaylist already asked the manager to
				// save after expanding.
				boolean shouldPlay = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio177908_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}
				// Runs even when no playlist came back, so the spinner started by expandPlaylist
				// always ends.
				hideRefreshProgress();

            } else if (!"com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The ERROR broadcast carries a PlaylistStatus name. Only ERROR_EXPANDING has an
				// effect, which is to stop the spinner. valueOf throws on a name that
				// PlaylistStatus does not define.
				String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
    }

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then or when no display is
	 * available.
	 */
	private int lastRotation = -1;

	/**
	 * Finds the seek bar again on every call, because onStop nulls the field. When there is no
	 * service, or the service plays another playlist, everything is reset to zero, disabled and
	 * given the placeholder title. Otherwise the bar is enabled and sized to the track, the
	 * position and total time are shown, the updater is queued while playing, and a fresh seek
	 * listener is installed.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(com.belnorex.bible.king.james.R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setStatusText(getString(com.belnorex.bible.king.james.R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is known or it is the placeholder, so a
					// title that arrived through NOW_PLAYING_TEXT_CHANGED is not overwritten.
					if (trackTitle == null || statusText == null || statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int trackPosition = audioService.getPosition();
					String trackRunningTime;
					// A position of -1 from the service means it has none to report, and the bar
					// and label show zero instead.
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						trackRunningTime = TimeFormatter.format(trackPosition);
					} else {
						seekBar.setProgress(0);
						trackRunningTime = "0:00";
					}
					setTimeCurrent(trackRunningTime);
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1) {
						trackRunningTime = TimeFormatter.format(trackDuration);
					} else {
						trackRunningTime = "0:00";
					}
					setTimeTotal(trackRunningTime);

					// progressUpdater posts itself again each second while the service reports
					// that it is playing.
					if (audioService.isPlaying()) {
						// Queue the progress updater
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener reacts only to drags by the user, not to the setProgress calls made
				// by broadcasts or the updater. It seeks the service only while the service still
				// plays this playlist, but it always updates the label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The last step leaves exactly one of play and pause visible, matching isPlaying.
				updatePlayPauseButtons(audioService.isPlaying());

			}
		}
	}

	/**
	 * Each run flips blinkOn and shows or hides the elapsed label to match, so runs made between
	 * startBlinking and stopBlinking make it blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once and then reschedules itself only if the service is still playing. The
	 * chain therefore ends on its own after a pause or stop. It does nothing once onStop has
	 * nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();

				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setTimeCurrent("0:00");
				}

				if (audioService.isPlaying()) {
					// Call this runnable again in 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The intent carries only the file name. The playlist itself reaches the manager through its
	 * static setCurrentPlaylist, which is why that call comes before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.belnorex.bible.king.james.Audio177908.PlaylistManager.action.SAVE", null, this, Audio177908_PlaylistManager.class);
		saveIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177908_playlist.json");
		Audio177908_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stopping alone could leave the label in its invisible phase, so it is forced visible
	 * afterwards.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives. onStart tests both to avoid binding twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	/**
	 * Runs when binding completes, after onStart or playTrack. It refreshes the controls, then
	 * reconciles playlists and fires any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through serviceRef and get() may return null, which is
			// why the following steps test audioService before using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			// If paused, start blinking the time current indicator
			if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service has no tracks, it takes this playlist. If it already holds the same
			// playlist, this screen adopts the service's instance so the list shows its current
			// index and state. If it holds a different playlist, that one is left alone.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}

				// autoPlayTrack comes from the launching intent and is consumed here or in
				// updateList, whichever sees both the playlist and the service first. Setting it
				// back to -1 keeps a later rebind from replaying it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * On connect, the cache service is pointed at the shared cache file and given this activity's
	 * own cache file name. A CacheSyncTask then reconciles the playlist's cache records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio177908_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio177908.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Dropped together with the cache connection.
			trackInfoLoader = null;
		}
	};

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with what the audio service is playing. It returns true if any record changed, and only then
	 * does onPostExecute refresh the list. The activity field must be set before execute, and
	 * onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio177908 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			AudioService audioService = activity.audioService;
			boolean result = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// result stays false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			} else {
				// Both settings are read once per run and apply to every item in the loop.
				boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, so no row counts as the one being played.
					boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int numItems = activity.playlist.size();
					// The loop checks isCancelled before each item, so the cancel(true) call in
					// onStop ends it at the next item.
					for (int i = 0; !isCancelled() && i < numItems; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							// Items the cache service has no record for are skipped.
							if (activity.audioCacheService.isAvailable(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									// Flagged item: clear the flag unless its cached file still exists
									boolean isCached = autoCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

									// Because isCached needs autoCacheEnabled, turning auto-cache
									// off clears the flag on every flagged item, even when its
									// file is still on disk.
									if (!isCached) {
										activity.audioCacheService.setItemFlag(key, false);
										result = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded item: flag it if the file exists, otherwise reset it
									boolean isCached = autoCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

									// A DOWNLOADED record always changes here: it becomes flagged
									// if its file exists, or goes back to NONE if the file is
									// gone.
									if (isCached) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// QUEUED items start downloading only with auto-download on, and
								// never for items that are not downloadable or are live streams.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									// Start downloading queued items when auto-download is on
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}

								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A record left as PLAYING or STREAMING from earlier playback
									// is set to STOPPED unless the service is on that very item.
									if (!samePlaylist || !sameItem) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// Mirror the audio service's state for its current item
							if (samePlaylist && sameItem) {
								// The service's current item gets STREAMING or PLAYING depending
								// on isStreaming, or PAUSED when paused. Any other service state
								// leaves its record as it is.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									result = true;

								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}

				} else {
					// No audio service - only check the cached files
					int numItems = activity.playlist.size();
					// Without an audio service no playback state is known, so only the cached-file
					// checks are made.
					for (int i = 0; !isCancelled() && i < numItems; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.isAvailable(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									// Flagged item: clear the flag unless its cached file still exists
									boolean isCached = autoCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

									if (!isCached) {
										activity.audioCacheService.setItemFlag(key, false);
										result = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded item: flag it if the file exists, otherwise reset it
									boolean isCached = autoCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

									if (isCached) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skipped after cancellation, so a task cancelled in onStop does not touch the list.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private TextView timeCurrent;

	/**
	 * Looks the view up once and keeps it. If the layout has no such view, the text is dropped.
	 */
	private void setTimeTotal(String timeTotalText) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(com.belnorex.bible.king.james.R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(timeTotalText);
		}
	}

	/**
	 * Finds the view once and keeps it for later calls. The blink timer and stopBlinking use the
	 * same field.
	 */
	private void setTimeCurrent(String timeCurrentText) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(com.belnorex.bible.king.james.R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(timeCurrentText);
		}
	}

	/**
	 * The text is stored even if no title view exists, because onSaveInstanceState saves
	 * statusText and other methods compare it with the no_track string.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}

	/**
	 * The index is used as an adapter position to fetch the item, and then handed to the service
	 * as TRACK_INDEX together with the whole playlist. Nothing is sent when the adapter has no
	 * item there or the service is not bound, although the playlist's current index has already
	 * been set. If the service is not bound yet, the same intent is used to bind it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Look up the title view again on the next update
				trackTitle = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Both colors are replaced by applyControlColors, which onCreate calls with -1.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * A color of -1 means the text color of the toolbar theme is used. If that theme attribute
	 * does not resolve, primaryColor keeps its previous value. The secondary color is derived from
	 * the same theme. The primary color tints play, pause, previous, next and both time labels;
	 * the secondary color tints the shuffle and repeat indicators, which turn primary while their
	 * mode is active.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Pause is shown only when the caller says playing and the service plays this playlist;
	 * otherwise play is shown. The early return after showing pause skips only the line that would
	 * hide it.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the fields that are present and adds the URI for
	 * remote items. For example, title "Track 1" with only artist "Reader" gives "Track 1
	 * (Reader)". Without a title only the URI is used. The result is then formatted into the
	 * listening_to string.
	 */
	private String getShareText(AudioItem item) {
		String result = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			result = item.title;

			if (hasAlbum || hasArtist || hasYear) {
				result += " (";

				if (hasAlbum) {
					result += album;
					if (hasArtist) {
						result += ", " + artist;
					}
					if (hasYear) {
						result += ", " + year;
					}
				} else {
					if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
				}

				result += ")";
			}

			if (item.isRemote()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			}

		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			result = item.uri;
		}

		return getString(com.belnorex.bible.king.james.R.string.listening_to, result);
	}

	/**
	 * True when the track resources need expansion through the playlist manager. It decides
	 * between loading and building the playlist in onCreate, whether onStop saves it and whether
	 * onRestart reloads it, and it survives recreation through instance state.
	 */
	private boolean playlistExpandable;

	@Override
	protected final void applyColors(int background, int foreground) {
		if (background != -1) {
			backgroundColor = background;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		applyControlColors(foreground);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio177908_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio177908");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(com.belnorex.bible.king.james.R.string.Audio177908_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		// Whether this screen may open is decided by the shared helper under the key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private String statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio177908_activity_title);

		// Inflate music player layout
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's inflated id.
			viewStub.setInflatedId(View.NO_ID);
			View layout = viewStub.inflate();
			if (layout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Add listeners for UI elements in the player
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// There is no null check here, and many later methods call recyclerView.getAdapter()
		// directly, so the layout must contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingTrackInfo = false;

		// On recreation the saved fields come back. showingTrackInfo is also set when a metadata
		// lookup was pending, which changes the maximum playlist age used below.
		if (savedInstanceState != null) {
			// Reinstate saved instance variables

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not start the track
		// again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is requested asynchronously and a plain
		// one is built here from the resource arrays. When the manager is busy, its broadcast will
		// deliver the playlist, and the spinner is shown if it is expanding.
		if (!Audio177908_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177908_track_types, R.array.Audio177908_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Get saved playlist; any age while track info is shown
				long maxAgeMillis = (showingTrackInfo ? 0 : (1000 * 60 * 60 * 24));
				loadPlaylist(maxAgeMillis);

			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio177908/playlist_74";
				// The four resource arrays are read as parallel lists of files, titles,
				// descriptions and types for the same tracks.
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio177908_track_files, R.array.Audio177908_track_titles, R.array.Audio177908_track_descriptions, R.array.Audio177908_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();
				playlist = tracks.build();
				updateList();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets the refresh action and the expandable flag to the
				// same value.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177908_track_types, R.array.Audio177908_track_files);
			}

			if (Audio177908_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyControlColors take its colors from the toolbar theme.
		applyControlColors(-1);

	}

	private boolean blinkOn = false;

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belnorex.bible.king.james.Audio177908.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio177908_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload saved playlist
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onPause() {
		// The list scroll position and player state are written every time the screen leaves the
		// foreground.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean needRefreshAction;

	/**
	 * If the options menu does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the spinner once refreshItem is found.
	 */
	private void showRefreshProgress() {
		boolean notFound = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			notFound = false;
		}
		startProgressWhenReady = notFound;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private boolean startProgressWhenReady;

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio177908_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so that after a restart these views are found again in the current layout.
		trackTitle = null;
		seekBar = null;

		hideRefreshProgress();
		// The blinking stops here; onServiceConnected starts it again while paused.
		stopBlinking();
	}

	@Override
	public void onDestroy() {
		// A pending metadata lookup is cancelled so its callback does not outlive the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	private boolean autoPlayFirst;

	private MenuItem refreshItem;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				MenuItem menuItem2;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem2 = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem2 = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem menuItem2 = subMenu.findItem(itemId);
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.belnorex.bible.king.james.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	private Toast toast = null;

	/**
	 * A single Toast is reused, so quick mode toggles replace the message instead of stacking
	 * toasts. Empty or null messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio177908_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio177908");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isServicePlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap of the repeat button moves OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					trackInfoItem = item;
					// Dialog 3 is the progress dialog. onPrepareDialog starts the metadata lookup
					// for trackInfoItem when the dialog is shown.
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (allowRingtone) {
					// Setting a sound first needs the system write-settings permission. Without
					// it, the user is sent to the settings screen and the request continues in
					// onActivityResult. With it, the flow goes on to the storage permission step.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				break;

			case 2:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				break;

			case 3:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				break;

			case 4:
				if (allowShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String shareText = getShareText(item);
							if (shareText.length() == 0) {
								// getShareText always wraps its text in listening_to. This
								// fallback uses AdGate's title for currentIndex when that text
								// still came out empty.
								shareText = getString(R.string.listening_to, AdGate.getTitle(this, currentIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// PendingIntents with the same code and an equal intent would be reused
						// instead of created.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177908_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
						}
						// The play intent carries a PendingIntent that reloads the saved playlist,
						// plus the playlist id and manager prefix. The download can then start
						// playback of this track later, through the cache service or a DOWNLOAD
						// intent with AUTOPLAY.
						Intent loadIntent = Audio177908_PlaylistManager.createLoadIntent(this, "Audio177908_playlist.json");
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio177908_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio177908");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(item.uri);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getString(R.string.Audio177908_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio177908");
				break;

			case 16:
				// Pause and stop are sent only when the service plays this playlist and the chosen
				// row is its current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// If the row is the service's current track, playback is sought to 0. Either
					// way the cached size for the row's URI is set to 0 when the cache service is
					// bound, and the list is redrawn after any change.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = false;

		// Handle item selection
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					result = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			case R.id.share:
				String shareText = "";
				// Share text comes first from the service's now-playing text, plus the URI for
				// remote items. Without a service track it comes from the playlist's current item.
				// If both are empty, the AdGate title is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = getShareText(audioItem);
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AdGate.getTitle(this, currentIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so updateList can restore it when
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio177908_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio177908");
				Analytics.logEvent("Audio", "Refresh", null);
				result = true;
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Shuffle and repeat modes are kept in one private preferences file, so they persist across
	 * launches and apply to every playlist this screen shows.
	 */
	private SharedPreferences getModePreferences() {
		return this.getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins. Because getSavedRepeatMode defaults to OFF when the key is absent, the
	 * playlist and service fallbacks are used only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Enum.valueOf throws if the stored string names no RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same pattern as getSavedRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both tinted with the primary color. The default branch returns
	 * early after its own tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = secondaryColor;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service and the playlist, the indicator is redrawn, and the mode is
	 * written with commit, which writes synchronously. A toast is shown only for the button path,
	 * which passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}

	}

	/**
	 * SEQUENTIAL resets to the shuffle icon in the secondary color. SHUFFLE keeps the current
	 * drawable and only switches to the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = secondaryColor;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Switching to SHUFFLE reshuffles this playlist. The service's playlist is reshuffled only
	 * when it does not already have the same order as this one, so a playlist shared by both is
	 * not shuffled twice. The mode is then persisted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist oldPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (oldPlaylist != null) {
			oldPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !oldPlaylist.hasSameOrder(playlist))) {
				oldPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Gives the service the new playlist while keeping its current track. Both callers assign the
	 * field before calling, so playlist and newPlaylist are the same object here. If the service
	 * holds a different playlist, the method returns and the service is untouched. Otherwise the
	 * current index is carried over, the player state is copied, and the service receives the new
	 * list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = oldPlaylist.getCurrentIndex();
					// Keep the index only if it still points at the service's current item
					if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index that was not found, -1, fails isValidIndex, so the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog shows them, and
	 * they are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose metadata lookup is pending; null when none is pending. A non-null value in
	 * saved state makes onCreate treat the info dialog as showing.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Volatile, so isValid7Html reads the latest value written by any thread.
	 */
	volatile String lastBad7Html;

	protected LinearLayoutManager layoutManager;

	/**
	 * Asks the playlist manager to load the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.belnorex.bible.king.james.Audio177908.PlaylistManager.action.LOAD", null, this, Audio177908_PlaylistManager.class);
		loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177908_playlist.json");
		loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Builds an expander playlist with this screen's id and modes and publishes it through the
	 * manager's static holder. It then sends the resource ids of the four track arrays so the
	 * manager can expand and save it. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.belnorex.bible.king.james.Audio177908.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177908_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio177908/playlist_74";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist plist = expander.build();

		Audio177908_PlaylistManager.setCurrentPlaylist(plist);

		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177908_track_files);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177908_track_titles);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177908_track_descriptions);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177908_track_types);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177908_playlist.json");
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	void cancelTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void updateTrackInfoText() {
		// The next showing of the info dialog starts at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	private boolean isValid7Html(String html7) {
		// False for null and for the URI last recorded in lastBad7Html, so a live stream recorded
		// there goes straight to empty metadata without a new lookup.
		return (html7 != null && !html7.equals(lastBad7Html));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text = trackInfoTitle;
						if (text == null || text.length() == 0) {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String text = trackInfoArtist;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					text = trackInfoAlbum;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					text = trackInfoYear;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					text = trackInfoShoutcast;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					text = trackInfoDescription;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has been laid out;
								// before layout the content has no height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case 3:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams use MetadataLoader unless the URI is in lastBad7Html, in which
					// case empty metadata is shown at once. Asset items read their asset file
					// through AssetInfoTask, and any other item is read by URI through
					// StreamInfoTask.
					if (item.type.isLiveStream()) {
						boolean html7 = isValid7Html(item.uri);

						if (html7) {
							trackInfoItem = item;

							MetadataLoader.ResultListener callback = new Audio177908$16(this, item);
							MetadataLoader task = new MetadataLoader(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});

						} else {
							showTrackInfo(item, TrackMetadata2.empty());
						}

					} else {
						trackInfoItem = item;

						MetadataCallback callback = new Audio177908$17(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A playlist folder is prefixed to the asset path, so folder
								// "audio" with URI "a.mp3" opens "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								AssetFileDescriptor afd = this.getAssets().openFd(path);

								task.execute(new AssetFileDescriptor[]{afd});

							} catch (IOException ex) {
								ex.printStackTrace();

								// When the asset cannot be opened, the pending lookup is cleared
								// before a runnable is posted to the handler.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio177908$18(this, item));
								}
							}

						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}

				} else {
					if (handler != null) {
						handler.post(new Audio177908$19(this));
					}
					// Reached when dialog 3 is shown without an item, for example after
					// trackInfoItem was cleared.
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Clears the pending lookup, then does all UI work inside a handler post, so callers that may
	 * not be on the main thread can use it. Inside the post it removes the progress dialog, builds
	 * the info texts and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String result;
					// Empty metadata is detected by reference against the shared
					// TrackMetadata2.empty() instance. In that case only the item title is shown
					// and the stream section stays empty.
					if (metadata == null || metadata == TrackMetadata2.empty()) {
						trackInfoTitle = item.title;
						result = "";
					} else {
						String newLine = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							// A song title reported by the stream goes after the item title with a
							// blank line between them.
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The stream section lists status, current and unique listeners, peak and
						// maximum listeners, and bitrate on separate lines.
						result = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;

						result += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
						result += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
						result += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
						result += getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoShoutcast = result;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					Analytics.logEvent("Audio", "Show Track Info", (isValid7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	/**
	 * Creates the adapter once with this activity as all three listeners, and later only swaps its
	 * playlist. It then restores the saved scroll position and handles autoplay. Autoplay starts
	 * only when the service is stopped, or paused on another playlist, so it never interrupts
	 * playback in progress. autoPlayTrack is consumed either way.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177908));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen. If the permission is now
		// granted, the pending request continues to the storage step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports no
		// phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	protected RecyclerView recyclerView;

	/**
	 * Read by onCreateOptionsMenu to decide whether the share item stays in the menu.
	 */
	private boolean showShareAction = true;

	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request is stored first so the asynchronous answers can continue it. checkSelfPermission
	 * returns 0 for PERMISSION_GRANTED. When a rationale is due, a dialog explains the request
	 * before asking. Otherwise the system request is made directly with the same code. With the
	 * permission already held, the sound is set at once and the pending request is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio177908.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package. That
	 * screen returns to onActivityResult with code 50. Declining or cancelling drops the request.
	 */
	private void requestWriteSettings(int requestCode, int pos) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = pos;

		String msg = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(msg, clickListener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Write-settings permission is checked only on API 23 (M) and later; earlier versions
		// always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * This is the test behind most of the UI logic: the service is bound, this screen has a
	 * playlist, and the service is playing that same playlist.
	 */
	private boolean isServicePlaylist() {
		AudioService player = audioService;
		Playlist playlist = this.playlist;
		return (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()));
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(type);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that telephony is present when the type is
	 * TYPE_RINGTONE. Each failure shows its own toast. On success, SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int selectedTrack, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(selectedTrack)) {
					item = playlist.getItem(selectedTrack);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);

						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private TextView timeTotal;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	private TextView trackTitle;
	/**
	 * Bound to the thread that constructs the activity, so posts from showTrackInfo and the lookup
	 * error paths run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Replaced in onStart by the player type stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TrackInfoLoader trackInfoLoader;

	private Playlist playlist;

	/**
	 * Reads the saved top row from this activity's own preferences, with 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that case is stored as row 0.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						// The playlist's player state and current index are stored along with the
						// scroll position, so playerState must not be null here.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
}
