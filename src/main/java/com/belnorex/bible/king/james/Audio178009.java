/*
 * Shows one audio playlist in a RecyclerView with a strip of transport controls, and drives
 * playback through a bound AudioService and downloaded copies through a bound AudioCacheService.
 * The playlist either comes back from the playlist-manager service (load, expand and save requests
 * answered by local broadcasts) or is built at once from resource arrays when it is not
 * expandable. onStart binds both services and registers three local receivers, and onStop saves,
 * cancels the cache sync, unbinds and unregisters them, so service fields are only usable between
 * those two calls. Context-menu entries open a track-info dialog, set a track as a phone sound
 * through a permission chain, share it or run cache actions.
 */
package com.belnorex.bible.king.james;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio178009 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	private static boolean refreshPending = true;
	/**
	 * Shared by every instance of this screen; checkAccess asks it whether the "none" key is
	 * enabled.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int stripColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Audio178009.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; it is saved and restored with the instance state, so
	 * a rotation reopens the dialog at the same place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. onContextItemSelected sets it before showDialog(3), and
	 * onPrepareDialog reads it to choose a loader. It is cleared when the lookup ends.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoLoadTask;
	/**
	 * URL whose metadata lookup failed; isHtmlUsable compares against it so a live stream that
	 * already failed is not queried again. It is volatile because loader callbacks may set it off
	 * the main thread.
	 */
	volatile String lastHtmlFailed;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Only read as the index passed to AdGate.getTitle when share text comes out empty.
	 */
	int currentIndex = -1;
	/**
	 * Together with pendingSoundType, this carries one set-as-sound request across the
	 * write-settings screen and the storage-permission prompt. A value of -1 means no request is
	 * pending. The request codes are 1 ringtone, 2 notification and 3 alarm.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyColorTheme replaces this during onCreate, so the starting value only applies before
	 * that call.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * True only between onServiceConnected and onStop or a disconnect. bindRequested covers the
	 * gap after bindService while the connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that built it. Loader callbacks
	 * use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Whichever of onServiceConnected or refreshList first has both a playlist and a service
	 * consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrackIndex = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder only holds a reference, so get() can return null. The null checks below
			// depend on that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Restarts the paused-time blink when the screen returns to a track that is already
			// paused.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists. If the service already holds this same playlist, the
			// service's instance is adopted so the current index and state match what is playing.
			// If the service holds nothing or an empty list, it is given ours. A different
			// non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// An explicit auto-play index wins over the generic auto-play flag. Both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The cache service is switched to the shared "audio_cache.dat" file, and entries from
			// this screen's own older file are merged in and that file removed, before the sync
			// task reads any entry.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio178009_cache.dat");
			// The sync task starts only here, once the cache service is bound. doInBackground
			// needs activity.audioCacheService and skips all work without it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio178009.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};
	// Toggles the current-time label while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick shows the label if the flag is set and hides it otherwise, then flips
				// the flag, so the label alternates on every tick.
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays. It stops rescheduling itself as soon as
	 * isPlaying is false, so updateSeekBar must post it again when playback resumes.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet, so the label shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressSeekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(seekRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Background pass that brings each cache entry of the playlist in line with the files on disk
	 * and with the service's playback state. It returns true when any entry changed, and
	 * onPostExecute then redraws the list. The caller must set activity before execute, and onStop
	 * cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio178009 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = activity.playlist;
			// The service is read once, so one branch below is used for the whole pass even if the
			// service disconnects during it.
			AudioService audioService = activity.audioService;
			boolean result = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, an empty item is used instead of the
					// service's current item. isCurrentItem is only acted on together with
					// isPlayingPlaylist.
					AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackListCount = activity.playlist.size();
					result = false;
					// The loop checks isCancelled on each track, so cancel(true) from onStop stops
					// it between items.
					for (int trackIndex = 0; trackIndex < trackListCount && !isCancelled(); trackIndex++) {
						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							boolean isCurrentItem = trackItem.isSameAs(currentItem);
							if (activity.audioCacheService.isAvailable(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// The flag and the file are reconciled both ways. A flagged entry
								// whose file is gone, or whose cache is disabled, loses its flag.
								// An unflagged DOWNLOADED entry gains the flag if its file exists
								// and is reset to NONE otherwise. Example: an entry with
								// cached=true whose file was deleted gets the flag cleared and
								// makes the result true.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are downloaded only when auto-download is on and
								// the track is downloadable and not a live stream. A PLAYING or
								// STREAMING mark left on any entry that is not the service's
								// current item is turned into STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current item's mark follows the service: playing from a stream
							// gives STREAMING, playing otherwise gives PLAYING, and paused gives
							// PAUSED. Any other state leaves the mark unchanged through continue.
							if (isPlayingPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(fromUri, newState);
								result = true;
							}
						}
					}
				} else {
					// With no service bound, only the cached flag is reconciled, with the same
					// rules as above. Playback marks are left as they are.
					int trackListCount = activity.playlist.size();
					result = false;
					for (int trackIndex = 0; trackIndex < trackListCount && !isCancelled(); trackIndex++) {
						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path it returns from, so this unboxing
			// holds. The redraw runs on the main thread and is skipped after cancel.
			Boolean refreshList = (Boolean) result;
			if (!isCancelled() && refreshList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the refresh spinner by expanding the refresh item's action view.
	 */
	private void startRefreshProgress() {
		boolean startWhenReady;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}

		// startProgressWhenReady ends up true only when no refresh menu item exists yet.
		// onCreateOptionsMenu later sees it, calls this method again with the item present, and
		// that call resets the flag to false. The flag is saved as "StartProgressWhenActionReady"
		// so a pending start survives rotation.
		this.startProgressWhenReady = startWhenReady;
	}

	/**
	 * Collapses the spinner and drops any deferred start, so a later onCreateOptionsMenu does not
	 * restart it.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Redraws the whole control strip from the service. The seek bar is looked up again on each
	 * call because onStop clears the cached reference. Only a service that plays this playlist
	 * enables the bar.
	 */
	private void updateSeekBar() {
		this.progressSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.progressSeekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.progressSeekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The bar's range is the track duration, so progress values and seekTo
					// positions share one unit with getPosition.
					this.progressSeekBar.setMax(this.audioService.getDuration());
					// The title is refreshed from the service only when there is no cached view,
					// no status text, or the "no track" text. That keeps a title set by a
					// broadcast from being overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					String currentTimeText;
					if (position != -1) {
						this.progressSeekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else {
						this.progressSeekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					this.setCurrentTime(currentTimeText);
					int duration = this.audioService.getDuration();
					this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// The one-second poll is scheduled only while playing; a paused track keeps
					// its last position.
					if (this.audioService.isPlaying()) {
						this.progressSeekBar.postDelayed(this.seekRunnable, 1000L);
					}
				} else {
					this.progressSeekBar.setProgress(0);
				}

				// The listener is set again on each call. Only drags made by the user seek, and
				// only when the service plays this playlist; otherwise the label alone follows the
				// thumb.
				this.progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio178009.this.audioService != null) {
							if (Audio178009.this.isPlayingThisPlaylist()) {
								Audio178009.this.audioService.seekTo(progress);
							}

							Audio178009.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			// Disconnected or playing another playlist: the strip is reset to an empty state and
			// rows are redrawn so no row stays marked as playing.
			this.progressSeekBar.setEnabled(false);
			this.progressSeekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// The intent carries only the file name. The playlist itself is handed over through the
		// manager's static current-playlist slot, which must be set before startService.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.SAVE", null, this, Audio178009_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178009_playlist.json");
		Audio178009_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts along with
	 * their commas. Example: title "Track 1", artist "A", album empty, year "2001" gives "Track 1
	 * (A, 2001)". A remote item gets its URI appended after a space. An item without a title falls
	 * back to its URI. The result always passes through the listening_to string.
	 */
	private String getTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, description);
	}

	/**
	 * onCreate passes one day (86400000 ms) normally and 0 while a track-info dialog is being
	 * restored. onRestart passes one day. How the age is applied is up to the manager service.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.LOAD", null, this, Audio178009_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178009_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the fields that onPrepareDialog(2) shows. With metadata, the song title goes below the
	 * item title after a blank line, and five status lines (state, listeners, peak, max, bitrate)
	 * fill the shoutcast section. Artist, album and year are always cleared, so those sections
	 * stay hidden for this path.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		String trackInfo;
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String lineSep = System.getProperty("line.separator");
			this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
			trackInfo = new StringBuilder()
					.append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSep)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSep)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSep)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			trackInfo = "";
		}

		this.trackInfoShoutcast = trackInfo;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	static void clearTrackInfo(Audio178009 activity) {
		activity.trackInfoLoadTask = null;
		activity.pendingItem = null;
	}

	static void refreshTrackInfo(Audio178009 activity) {
		// Makes the info dialog open scrolled to the top.
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info; onPrepareDialog fills its views.
	 */
	static void prepareTrackInfoDialog(Audio178009 activity) {
		activity.removeDialog(2);
	}

	/**
	 * Entry point for loader results, which may come from any thread. Task state is cleared at
	 * once so a cancel from the progress dialog finds nothing to cancel. The UI steps are posted
	 * to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		this.trackInfoLoadTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio178009.this.removeDialog(3);
					Audio178009.this.setTrackInfo(item, metadata);
					Audio178009.this.trackInfoScrollY = 0;
					Audio178009.this.showingTrackInfo = true;
					// showingTrackInfo must already be true here, because onPrepareDialog only
					// fills the views when it is set.
					Audio178009.this.showDialog(2);
					Analytics.logEvent("Audio", "Show Track Info", Audio178009.this.isHtmlUsable(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Sequential mode shows the shuffle icon in the secondary color and shuffle mode in the
	 * primary color. The drawable is reset only for sequential, so shuffle keeps whatever icon is
	 * already there.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;
				case SHUFFLE:
					color = this.primaryColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both playlists and stores it. The local list is reshuffled whenever
	 * shuffle is chosen. The service's list is reshuffled only when its order differs from ours or
	 * we have no list, so two lists already in step are not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE" in the shared prefs file. loadShuffleMode reads the
				// same key, so the choice survives restarts and wins over the playlist's own mode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Off shows the plain repeat icon in the secondary color. One-track shows the repeat-one icon
	 * and all-tracks the plain icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.primaryColor;
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then the local playlist, then the indicator and the
	 * "REPEAT_MODE" preference that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, and callers tell them apart by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this playlist. Another playlist playing in the service
		// leaves the play button here.
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False for a missing service or an empty name. Otherwise it checks that the path the
		// cache service gives for that name exists on disk.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	// True unless the URL is the one whose metadata page last failed.
	private boolean isHtmlUsable(String htmlUrl) {
		return htmlUrl != null && !htmlUrl.equals(this.lastHtmlFailed);
	}

	/**
	 * Last step before setting a sound. The request code doubles as the permission request code,
	 * so onRequestPermissionsResult can map it back. If the permission is missing, a rationale
	 * dialog or a direct request follows, and the pending values wait for the answer. If it is
	 * granted, the sound is set now and the pending values are cleared.
	 */
	private void checkStoragePermissionAndSetSound(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingSoundType = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button keeps the pending request alive for the permission
						// result.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio178009.this.pendingRequestCode = -1;
								Audio178009.this.pendingSoundType = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio178009.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio178009.this.pendingRequestCode);
								return;
							default:
								Audio178009.this.pendingRequestCode = -1;
								Audio178009.this.pendingSoundType = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio178009.this.pendingRequestCode = -1;
						Audio178009.this.pendingSoundType = -1;
					}
				});
				return;
			}
			// No rationale needed, so the system prompt is shown at once and its answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.pendingRequestCode);
			return;
		}

		// Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
		// (alarm). getSoundTypeName and SetRingtoneService take the sound type.
		switch (requestCode) {
			case 1:
				this.setItemAsSound(index, 1);
				break;
			case 2:
				this.setItemAsSound(index, 2);
				break;
			case 3:
				this.setItemAsSound(index, 4);
				break;
			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingSoundType = -1;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing the track it
	 * plays. If the service's list does not match ours but is the same playlist as the new one,
	 * the playing track is found in the new list by the old index, then by item, then by URI, and
	 * becomes current. If it is a different playlist altogether, the method returns and the
	 * service is left unchanged.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when the item at that index is the
					// one actually playing. Otherwise the position is searched again.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state, so rows mark the playing or
				// paused track correctly.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace the text instead of queuing several
			// toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Used when the app may not change system settings. The OK button opens the system page for
	 * this package, and onActivityResult picks up request code 50 and continues with the storage
	 * step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingSoundType = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio178009.this.pendingRequestCode = -1;
						Audio178009.this.pendingSoundType = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
						Audio178009.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio178009.this.pendingRequestCode = -1;
						Audio178009.this.pendingSoundType = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio178009.this.pendingRequestCode = -1;
				Audio178009.this.pendingSoundType = -1;
			}
		});
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void applyColorTheme(int color) {
		// A colour of -1 means the text colour of the toolbar theme is used. If that theme
		// attribute is missing, the previous primary colour stays. The secondary colour is then
		// derived from the primary through the same theme.
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}

		this.secondaryColor = this.primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), this.primaryColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}

		TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.primaryColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Checks run in order and each failure shows its own toast: storage mounted, a playlist, an
	 * item at the index, not a live stream, and for ringtones (type 1) a phone radio. The work is
	 * done by SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int index, int soundType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasPhoneService() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * The current index is moved even when nothing can play, so the list highlight follows the
	 * tap. The play intent goes out only when the adapter has that row and the service is bound.
	 * The title view is dropped so the next setTrackTitle looks it up again.
	 */
	private void playTrack(int track) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(track);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(track) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", track);
			this.startService(intent);
			this.trackTitleView = null;
			// The service may have disconnected; binding again with the same intent makes
			// onServiceConnected redraw the strip.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateSeekBar();
		}
	}

	private void setTrackTitle(String text) {
		// The text is kept even when the view is missing, because it is saved as "StatusText" and
		// compared against "no track" elsewhere.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Accepts sound types 1, 2 and 4 only. Passing a request code such as 3 throws
	 * IllegalArgumentException, so callers must convert first.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
		if (soundType != 4) {
			switch (soundType) {
				case 1:
					id = R.string.ringtone;
					break;
				case 2:
					id = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
			}
		} else {
			id = R.string.alarm_sound;
		}

		return this.getString(id);
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. The shell from
	 * the expander carries the id, modes and owner class and is parked in the manager's static
	 * slot first. The spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178009.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio178009_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio178009/playlist_130";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClass = this.getClass().getName();
		Audio178009_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178009_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178009_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178009_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178009_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178009_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * The adapter is created once and later only given the new playlist, which keeps the
	 * RecyclerView's adapter instance. The saved scroll position is applied after each refresh.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio178009));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrackIndex >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on another playlist. A track that is playing, or a pause of
				// this same playlist, is never interrupted.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrackIndex);
				}
				// Cleared whether or not it played, so the index from the launching intent is used
				// only once.
				this.autoPlayTrackIndex = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	private void resetProgress() {
		if (this.progressSeekBar == null) {
			this.progressSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.progressSeekBar != null) {
			this.progressSeekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private SharedPreferences getPrefs() {
		// A fixed file name rather than one per class. Shuffle and repeat choices are stored here,
		// while the list position uses getPreferences(0), which is private to this activity.
		return this.getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getString falls back to OFF when the key is missing, so the playlist and service fallbacks
	 * apply only when no prefs object exists. valueOf throws if the stored name is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = this.getPrefs();
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = this.getPrefs();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no such row) stored as 0, so restoreListPosition
	 * scrolls back to it.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * The service may be playing another screen's playlist. Nearly every playback action here
	 * checks this first.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 the system grants the write-settings right without a prompt, so true is
		// returned there.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing TelephonyManager counts as phone service.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the strip colour unchanged. The foreground is passed on, where
		// -1 selects the theme colour.
		if (backgroundColor != -1) {
			this.stripColor = backgroundColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.stripColor);
			}
		}

		this.applyColorTheme(foregroundColor);
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position.
	 * onContextItemSelected reads them back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored so playTrack only sees real rows.
		if (position < 0) {
			return;
		}

		this.playTrack(position);
		getAnalyticsEvent();
		this.getString(R.string.Audio178009_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio178009");
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio178009_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 is the return from the write-settings page. If the right was granted,
		// the saved request moves on to the storage-permission step. Otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
					this.checkStoragePermissionAndSetSound(this.pendingRequestCode, this.pendingSoundType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingSoundType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play resends the playlist and current index to the service. Previous and next talk to the
	 * service only when it plays this playlist; otherwise they move the local index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEvent();
					this.getString(R.string.Audio178009_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio178009");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Decodes the group and item ids set in onCreateItemContextMenu; the item id is the row
	 * position. Group 6 opens the progress dialog, and its onPrepareDialog starts the info lookup.
	 * Sound groups go through the write-settings check first. Groups 11 to 19 act on the cache or
	 * on playback. Any handled group returns true even when a guard stopped it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (this.ringtoneAllowed) {
							if (this.canWriteSettings()) {
								this.checkStoragePermissionAndSetSound(1, itemId);
							} else {
								this.requestWriteSettingsPermission(1, itemId);
							}
						}
						break;
					case 2:
						if (this.notificationAllowed) {
							if (this.canWriteSettings()) {
								this.checkStoragePermissionAndSetSound(2, itemId);
							} else {
								this.requestWriteSettingsPermission(2, itemId);
							}
						}
						break;
					case 3:
						if (this.alarmAllowed) {
							if (this.canWriteSettings()) {
								this.checkStoragePermissionAndSetSound(3, itemId);
							} else {
								this.requestWriteSettingsPermission(3, itemId);
							}
						}
						break;
					case 4:
						if (this.shareAllowed) {
							Intent share = null;
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									String description = this.getTrackDescription(audioItem);
									// If the description is empty, the title from AdGate for
									// currentIndex is shared instead.
									String text = description.length() == 0 ? this.getString(R.string.listening_to, AdGate.getTitle(this, this.currentIndex)) : description;
									share = new Intent("android.intent.action.SEND");
									share.setType("text/plain");
									share.putExtra("android.intent.extra.TEXT", text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (share != null) {
								this.startActivity(share);
							}
						}
						break;
					default:
						boolean logPlay = false;
						switch (groupId) {
							// Download then play. A PendingIntent for the play action, carrying
							// the playlist id, manager prefix and a reload intent, is given to the
							// cache service to fire once the file is ready. IdGenerator supplies
							// distinct request codes, because PendingIntents differing only in
							// extras would otherwise replace each other.
							case 11:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = audioItem.title;
										Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178009_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
										}
										Intent loadIntent = Audio178009_PlaylistManager.createLoadIntent(this, "Audio178009_playlist.json");
										playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											// A bound cache service is called directly; otherwise
											// the same request is sent as a DOWNLOAD intent that
											// starts the service.
											if (this.audioCacheService != null) {
												this.audioCacheService.startDownload(audioItem.uri, false, true, service);
											} else {
												Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
												downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
												downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", service);
												this.startService(downloadIntent);
											}
											logPlay = true;
										} else {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										}
									}
								}
								break;
							case 12:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										if (this.audioCacheService == null) {
											Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
											this.startService(downloadIntent);
										} else {
											this.audioCacheService.download(audioItem.uri);
										}
									}
								}
								break;
							case 13:
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null) {
										this.audioCacheService.cancelDownload(audioItem.uri);
									}
								}
								break;
							case 14:
							case 15:
								this.playTrack(itemId);
								logPlay = true;
								break;
							case 16:
								// Pause and stop (group 17) reach the service only when the row is
								// the current track of the playlist it plays.
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoResume(false);
									this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
								}
								break;
							case 17:
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoResume(false);
									this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
								}
								break;
							case 18:
								// Restarts the row from the beginning. For the playing track it
								// seeks to 0 and zeroes the cached size; for other rows only the
								// cached size is zeroed. The list is redrawn only if something was
								// changed.
								if (this.audioService != null && this.playlist != null) {
									boolean changed = false;
									if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.startIndex = 0;
										this.audioService.setAutoResume(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
										}
										changed = true;
									} else if (this.audioCacheService != null) {
										this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
										changed = true;
									}

									if (changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;
							case 19:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null) {
										if (this.audioCacheService == null) {
											Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
											deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
											this.startService(deleteIntent);
										} else {
											this.audioCacheService.deleteItem(audioItem.uri);
										}
									}
								}
								break;
							default:
								// Unknown groups go to the superclass and skip the play event
								// below.
								return super.onContextItemSelected(item);
						}

						if (logPlay) {
							getAnalyticsEvent();
							this.getString(R.string.Audio178009_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio178009");
						}
						break;
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the control strip and list, restores the saved state, then chooses how the playlist
	 * arrives. If the manager is idle and the list is expandable, a load is requested. If idle and
	 * not expandable, the list is built from the resource arrays. If the manager is busy, the
	 * screen waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Audio178009_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The RecyclerView must exist here; later methods call getAdapter on it without a null
		// check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastHtmlFailed = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running at save time counts as restoring track info, so the load
			// below asks for maximum age 0 as well.
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh start, so a rotation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		if (!Audio178009_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178009_track_types, R.array.Audio178009_track_files);
			if (this.playlistExpandable) {
				// needRefreshAction keeps the refresh item in the options menu, since only an
				// expandable playlist can be refreshed.
				this.needRefreshAction = true;
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio178009/playlist_130";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio178009_track_files, R.array.Audio178009_track_titles, R.array.Audio178009_track_descriptions, R.array.Audio178009_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = this.getShuffleMode();
				withTracks.repeatMode = this.getRepeatMode();
				withTracks.ownerClass = this.getClass().getName();
				this.playlist = withTracks.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// While the manager is busy the expandable flag comes from the saved state after a
				// rotation, and is computed here only on a fresh start.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178009_track_types, R.array.Audio178009_track_files);
			}

			if (Audio178009_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyColorTheme(-1);
	}

	/**
	 * Dialog 2 is the info dialog. Its inflated view is kept so onPrepareDialog and
	 * onSaveInstanceState can reach it, and both OK and cancel clear showingTrackInfo. Dialog 3 is
	 * the indeterminate "getting info" dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio178009.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio178009.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio178009.this.trackInfoLoadTask != null) {
							Audio178009.this.trackInfoLoadTask.cancel(true);
							Audio178009.this.trackInfoLoadTask = null;
							Audio178009.this.pendingItem = null;
							Audio178009.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists. A spinner start requested before
		// the menu existed is replayed now that the item is available.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy() {
		// A lookup still running would call back into a destroyed activity, so it is cancelled.
		if (this.trackInfoLoadTask != null) {
			this.trackInfoLoadTask.cancel(true);
			this.trackInfoLoadTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list reopens at
				// the same row.
				this.saveListState();
				this.expandPlaylist();
				getAnalyticsEvent();
				this.getString(R.string.Audio178009_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio178009");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// The share text prefers what the service is playing, with a remote URI appended.
			// Without a track it falls back to the playlist's current item, and if all of that is
			// empty it uses the AdGate title.
			case R.id.share: {
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.getTrackDescription(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AdGate.getTitle(this, this.currentIndex)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveListState();
		this.retainedInstance = false;
	}

	/**
	 * Dialog 2 fills five sections, each shown only when its text is non-empty; the headings and
	 * divider lines follow their text. Dialog 3 starts the matching lookup for pendingItem and
	 * stores it in trackInfoLoadTask so cancel and onDestroy can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out;
							// scrolling before layout would have no content height to scroll in.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio178009.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem trackItem = this.pendingItem;
			if (trackItem != null) {
				// A live stream is queried with MetadataLoader unless its URL failed before; in
				// that case the dialog opens at once with empty metadata.
				if (trackItem.type.isLiveStream()) {
					if (this.isHtmlUsable(trackItem.uri)) {
						this.pendingItem = trackItem;
						MetadataLoader.ResultListener listener = new Audio178009$16(this, trackItem);
						MetadataLoader metadataTask = new MetadataLoader(listener);
						this.trackInfoLoadTask = metadataTask;
						metadataTask.execute(new String[]{trackItem.uri});
						return;
					}
					this.showTrackInfo(trackItem, TrackMetadata2.empty());
					return;
				}

				this.pendingItem = trackItem;
				MetadataCallback listener = new Audio178009$17(this, trackItem);
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					this.trackInfoLoadTask = assetTask;
					try {
						String fileName = trackItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Asset tracks are opened from the playlist folder when one is set.
						// Example: folder "audio" and file "t1.mp3" open "audio/t1.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoLoadTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio178009$18(this, trackItem));
						}
						return;
					}
				}
				// Every other track type is read with StreamInfoTask on its URI.
				StreamInfoTask streamTask = new StreamInfoTask(listener);
				this.trackInfoLoadTask = streamTask;
				streamTask.execute(new String[]{trackItem.uri});
				return;
			}

			// Reached when the dialog is prepared with no pending item. This path is logged as an
			// error event.
			if (this.handler != null) {
				this.handler.post(new Audio178009$19(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored modes each time the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps the permission request back to a sound type with the same table as
	 * checkStoragePermissionAndSetSound. A grant result of 0 is PERMISSION_GRANTED. The pending
	 * values are cleared on every path, including a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setItemAsSound(this.pendingSoundType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setItemAsSound(this.pendingSoundType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setItemAsSound(this.pendingSoundType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable list follows the manager's last status. EXPANDED
		// leads to a new expansion and SAVED to a load with a one-day limit. Other statuses change
		// nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio178009_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated for a configuration change; onPause resets
		// it.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the reads in onCreate. The scroll offset is taken from the live dialog view only
	 * while it is showing; otherwise the stored field is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastHtmlFailed);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection is still pending. The START
		// action with player type 0 creates the service if needed.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// All receivers go through LocalBroadcastManager, so only broadcasts sent in this process
		// reach them.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so the strip starts in its reset state and is redrawn
		// by onServiceConnected.
		this.updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is busy saving or expanding.
		if (this.playlistExpandable && !Audio178009_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also covers a bind that has not connected yet, so that pending connection is
		// released too.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.stopBlinking();
		// Cached views are dropped so the next start looks them up afresh.
		this.trackTitleView = null;
		this.progressSeekBar = null;
		this.stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the set-ringtone result and error actions.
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

	/**
	 * Applies playlist-manager results to the screen. A loaded or expanded list replaces ours,
	 * keeps the stored shuffle and repeat modes, is synced into the service and redrawn.
	 * NOT_LOADED falls back to a full expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, because it compares the service's list
				// with the old one. It is false with no service, which also keeps the setPlaylist
				// call below from running on null.
				if (Audio178009.this.audioService == null
						|| Audio178009.this.audioService.getPlaylist() != null && !Audio178009.this.audioService.getPlaylist().isSamePlaylist(Audio178009.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio178009.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio178009.this.getShuffleMode();
				Playlist loadedPlaylist = Audio178009_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio178009.this.playlist = loadedPlaylist;
					Audio178009.this.playlist.repeatMode = repeatMode;
					Audio178009.this.playlist.shuffleMode = shuffleMode;
					Audio178009.this.syncServicePlaylist(Audio178009.this.playlist);
					Audio178009.this.refreshList();
					Audio178009.this.updateModeIndicators();
					// A freshly loaded list is saved back at once. The expanded branch leaves
					// saving to the manager, which is asked to save after expanding.
					Audio178009.this.savePlaylist();
					if (updateService) {
						Audio178009.this.audioService.setPlaylist(Audio178009.this.playlist);
						Audio178009.this.audioService.startIndex = 0;
					}
					Audio178009.this.updateSeekBar();
					if (Audio178009.this.audioService != null && Audio178009.this.isPlayingThisPlaylist()
							&& Audio178009.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio178009.this.startBlinking();
					}
				}
				return;
			}

			if ("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio178009.this.expandPlaylist();
				return;
			}

			if ("com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio178009.this.audioService == null
						|| Audio178009.this.audioService.getPlaylist() != null && !Audio178009.this.audioService.getPlaylist().isSamePlaylist(Audio178009.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio178009.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio178009.this.getShuffleMode();
				Playlist expandedPlaylist = Audio178009_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio178009.this.playlist = expandedPlaylist;
					Audio178009.this.playlist.repeatMode = repeatMode;
					Audio178009.this.playlist.shuffleMode = shuffleMode;
					Audio178009.this.syncServicePlaylist(Audio178009.this.playlist);
					Audio178009.this.refreshList();
					Audio178009.this.updateModeIndicators();
					if (updateService) {
						Audio178009.this.audioService.setPlaylist(Audio178009.this.playlist);
						Audio178009.this.audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				Audio178009.this.stopRefreshProgress();
				return;
			}

			if (!"com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belnorex.bible.king.james.Audio178009.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only an expansion error stops the spinner.
				String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Audio178009.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts onto the control strip. Every broadcast is ignored unless the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio178009.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button and zero progress before any position
					// arrives.
					case Preparing:
						if (Audio178009.this.audioService != null) {
							Audio178009.this.setTrackTitle(Audio178009.this.audioService.getNowPlayingText());
						}
						Audio178009.this.updatePlayPauseButtons(true);
						Audio178009.this.stopBlinking();
						if (Audio178009.this.progressSeekBar != null) {
							Audio178009.this.progressSeekBar.setProgress(0);
						}
						Audio178009.this.setCurrentTime("0:00");
						break;
					// Stopped resets the time and blanks the title, unless the title is the "no
					// track" text.
					case Stopped:
						Audio178009.this.resetProgress();
						Audio178009.this.updatePlayPauseButtons(false);
						Audio178009.this.stopBlinking();
						if (Audio178009.this.statusText != null && !Audio178009.this.statusText.equals(Audio178009.this.getString(R.string.no_track))) {
							Audio178009.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio178009.this.updateSeekBar();
						Audio178009.this.updatePlayPauseButtons(true);
						Audio178009.this.stopBlinking();
						break;
					case Paused:
						Audio178009.this.updatePlayPauseButtons(false);
						Audio178009.this.startBlinking();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change, so the playing mark moves with it.
				RecyclerView.Adapter adapter = Audio178009.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio178009.this.progressSeekBar != null) {
					int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					Audio178009.this.progressSeekBar.setProgress(position);
					Audio178009.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". A new text is blanked while the service is
				// stopped and the title is not already "no track".
				if (text != null && text.length() != 0) {
					if (Audio178009.this.audioService != null && Audio178009.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio178009.this.statusText != null
							&& !Audio178009.this.statusText.equals(Audio178009.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Audio178009.this.getString(R.string.no_track);
				}
				Audio178009.this.setTrackTitle(text);
				return;
			}

			// An error message from the service is shown as the title.
			if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio178009.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
