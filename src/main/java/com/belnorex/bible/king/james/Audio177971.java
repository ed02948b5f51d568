/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, drives playback by sending
 * intents to AudioService, and reflects the service's state back into a seek bar, time labels, a
 * title and play/pause buttons. The playlist is either built in onCreate from resource arrays or,
 * when Playlist.isExpandable says so, loaded or expanded by Audio177971_PlaylistManager; that
 * class hands the result over through its static last-playlist slot and a local broadcast, which
 * PlaylistManagerReceiver adopts. onStart binds AudioService and AudioCacheService and registers
 * the local receivers, and onStop undoes both and saves an expandable playlist. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service playlist. Row
 * context menus drive track-info dialogs, ringtone setting through a chain of permission checks,
 * sharing and cache downloads.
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
import android.content.pm.PackageManager;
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

/**
 * Acts as the click listener for the player control buttons and as the row-click and
 * row-context-menu listener that AudioListAdapter calls back into.
 */
public class Audio177971 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so every instance shares one helper; checkAccess asks it whether this screen is
	 * enabled.
	 */
	private static AndromoActivity.ActivityHelper sStatusHelper = new AndromoActivity.ActivityHelper();
	private int colorBackground;
	/**
	 * Holds the last text given to setTrackTitle, whether or not a view was there to show it. It
	 * is saved across recreation. It is compared with the no_track string to decide whether
	 * service text may overwrite the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every playback
	 * path checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while cacheConnection is connected; onStart binds the cache service only when it is
	 * false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started once the cache service connects and cancelled in onStop, so it never outlives the
	 * binding that started it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields below hold the content of the track info dialog (id 2). onPrepareDialog
	 * fills the dialog from them, and onSaveInstanceState keeps them so a rotated dialog shows the
	 * same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running or about to run. While it is non-null it is saved as
	 * GettingTrackInfo, so onCreate knows a lookup was under way and passes a max age of 0 when
	 * loading the playlist.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isNewBadHtml: a live stream whose uri equals it skips the metadata fetch in
	 * onPrepareDialog and shows its info with empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need expanding through the playlist manager rather than a direct
	 * build; it decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both a playlist and a service exist; cleared after a
	 * single use in refreshList or onServiceConnected.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel, and saved across recreation so the
	 * dialog state can be restored.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. After onServiceConnected finds that the service holds the same
	 * playlist, this may be the very object the service uses.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoaderRef;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int selectedIndex = -1;
	/**
	 * Type and row of a ringtone request that is waiting on a permission answer; -1 in both means
	 * none is pending, and every end of the permission flow resets them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a quick run of messages replaces the shown text instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for play, pause, prev, next, the title, the times and active indicators;
	 * applyThemeColors overwrites it from the theme.
	 */
	private int shuffleColorActive = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to the toolbar's
	 * secondary text colour.
	 */
	private int shuffleColorInactive = -536870913;
	/**
	 * serviceBound is set once the connection arrives and serviceBinding as soon as bindService is
	 * called. onStop unbinds when either is true, so a bind still in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/**
	 * Blink phase of the current-time label: each tick of blinkRunnable shows the label when it is
	 * true, hides it when false, then flips the flag.
	 */
	private boolean trackInfoAnimating = false;
	private final Handler mainHandler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track to auto-play, read from the AutoPlayTrack extra only on a fresh start (no saved
	 * state), so a rotation does not start it again; reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final void refreshAds() {
		// The base class refreshes first; then the content ad is reloaded into the contentAdLayout
		// container of this screen.
		super.refreshAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * startProgressWhenReady records a spinner start that waits for the menu. onCreateOptionsMenu honours
	 * it, and it is saved across recreation.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// the menu item is not there yet; start once the options menu is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the pending-start flag, so an options menu created later does not restart a
	 * spinner that has already been stopped.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Connection to AudioService. Once connected, it syncs the UI, adopts or supplies the playlist
	 * and runs any auto-play that waited for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance is taken from the binder's serviceRef rather than from the
			// binder itself.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Brings the seek bar, times and buttons up to date before the playlist is adopted.
			refreshPlayerState();
			// A paused track of this playlist makes the current time blink, as the Paused
			// broadcast does, since that broadcast may have gone by before the bind.
			if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkRunnable != null) {
					blinkRunnable.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays this same playlist, the activity switches to
					// the service's instance. Both then share one current index and one state, and
					// the adapter is pointed at that instance.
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
				// A track from the launch intent takes precedence over the generic auto-play of
				// track 0; both flags are cleared so auto-play happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored modes now that the service can also supply
			// them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. It points the service at the cache file, merges the
	 * per-activity file into it, and only then starts CacheSyncTask, so the sync reads the merged
	 * records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio177971_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads everything through this field, so it must be set before execute.
			cacheSyncTask.activity = Audio177971.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops trackInfoLoaderRef along with the cache binding.
			trackInfoLoaderRef = null;
		}
	};
	/**
	 * Each tick toggles the current-time label. It is started when playback of this playlist
	 * pauses, and stopBlinking halts it and leaves the label visible.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (trackInfoAnimating) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				trackInfoAnimating = !(trackInfoAnimating);
			}
		}
	});
	/**
	 * Polls the service position once a second and moves the seek bar and current time to it. It
	 * reposts itself only while the service is playing, so polling ends by itself after a pause or
	 * stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();
				// A position of -1 from the service shows as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Re-syncs the player controls with the service. The seek bar is looked up again on every call
	 * because onStop clears it. When the service holds this playlist, the bar is enabled and sized
	 * to the track; otherwise everything resets to the no-track look.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when there is no cached title view,
					// no status text, or the status still says no_track; a message already shown
					// stays. playTrack clears trackTitleView on purpose, so after a new track this
					// always writes the service text.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String textPos;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						textPos = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						textPos = "0:00";
					}
					setCurrentTimeText(textPos);
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second polling; progressRunnable keeps itself going while
					// playback lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on each refresh. A user drag seeks the service
				// only if it still holds this playlist, but the time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if ((fromUser) && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the playlist to Audio177971_PlaylistManager through its static last-playlist slot and
	 * then starts the SAVE action. The slot is filled before startService, so the manager can read
	 * it when the intent arrives.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177971.PlaylistManager.action.SAVE", null, this, Audio177971_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
		Audio177971_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Leaves the current-time label visible, so a blink stopped mid-phase never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkRunnable != null && timeCurrentView != null) {
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text for an item and wraps it in the listening_to string. Title, artist,
	 * album and year are joined so that only present parts appear. For example, title T, artist A,
	 * album B and no year give "T (A, B)"; title T and year Y alone give "T (Y)". A remote item
	 * gets its uri appended after a space. An item without a title falls back to its uri.
	 */
	private String getNowPlayingText(AudioItem audio1) {
		String text = "";
		if (audio1 != null) {
			String title = audio1.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audio1.artist;
				String album = audio1.album;
				String year = audio1.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if ((haveArtist) || (haveAlbum) || (haveYear)) {
					title = title + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) {
							title = title + ", " + album;
						}
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveAlbum) {
						title = title + album;
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (audio1.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audio1.uri;
				}
				text = title;
			} else {
				String uri = audio1.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = audio1.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to LOAD the saved playlist file, passing maxAge in milliseconds;
	 * callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver adopts a LOADED playlist and
	 * falls back to expandPlaylist on NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177971.PlaylistManager.action.LOAD", null, this, Audio177971_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info-dialog fields from a finished lookup and shows dialog 2. The work is posted
	 * to mainHandler, so the dialog calls run on the main thread whichever thread delivers the
	 * result. The task and pending item are cleared first, so the progress dialog's cancel
	 * listener finds nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingAudioItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast;
					// Only real metadata, not the shared empty() instance, adds the song title and
					// the shoutcast status block; otherwise just the item title is shown.
					if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
						String line = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online label. The remaining lines give
						// current/unique, peak and maximum listener counts and the bitrate, each
						// on its own line.
						String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
						status += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + line;
						status += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + line;
						status += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + line;
						status += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
						shoutcast = status;
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are left blank, so onPrepareDialog hides those
					// sections for this lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the item's uri differed from
					// lastBadHtml.
					Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingAudioItem = null;
	}

	/**
	 * Sets the next showing of the info dialog to start scrolled to the top.
	 */
	void updateTrackInfoForDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Tints the shuffle button. SHUFFLE keeps the current drawable and uses the active colour,
	 * while SEQUENTIAL and any other mode reset the icon and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = shuffleColorInactive;
					break;
				case SHUFFLE:
					color = shuffleColorActive;
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(shuffleColorInactive, PorterDuff.Mode.SRC_IN);
					return;
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist and stores it as
	 * PLAYLIST_MODE. When the two are the same object, the local shuffle already reordered it;
	 * hasSameOrder then reports a match and it is not shuffled a second time. The toast appears
	 * only for non-empty text, so menu callers pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = true;
				if (playlist != null) {
					doShuffle = !(servicePlaylist.hasSameOrder(playlist));
				}
				if (doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat icon and tint: ONE_TRACK uses the repeat-one icon, and OFF, ALL_TRACKS and
	 * unknown modes use the plain repeat icon. Only ONE_TRACK and ALL_TRACKS get the active
	 * colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = shuffleColorInactive;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = shuffleColorActive;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = shuffleColorActive;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(shuffleColorInactive, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator, stores
	 * REPEAT_MODE and, for non-empty text, shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share yesListener, which tells them apart by the which argument: -1 is
	 * DialogInterface.BUTTON_POSITIVE. cancelListener covers back presses and taps outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing and holds this playlist; in every
	 * other case the play button shows. Both buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playerIsPlaying) {
		boolean showPause = playerIsPlaying && isCurrentPlaylistPlaying();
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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or without a file name; otherwise it checks that the
	 * service's path for the name exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// false when the uri is the stream whose status page last failed
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Sets a menu row as ringtone (type 1), notification sound (2) or alarm (3) once storage write
	 * permission is there. Without it, the runtime request uses the type as its request code, so
	 * onRequestPermissionsResult knows which sound to set; the row travels in
	 * pendingRingtoneIndex.
	 */
	private void requestRingtonePermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -1:
								// Positive button: ask the system for the permission; any other
								// button drops the pending request.
								ActivityCompat.requestPermissions(Audio177971.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				});
				return;
			}
			// No rationale needed, so the system prompt is raised directly.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			return;
		}
		// Permission already held. Menu type 3 becomes 4, the value getRingtoneTypeLabel maps to
		// the alarm label, while 1 and 2 pass through.
		switch (ringtoneType) {
			case 1:
				setAsRingtone(index, 1);
				break;
			case 2:
				setAsRingtone(index, 2);
				break;
			case 3:
				setAsRingtone(index, 4);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Installs a freshly loaded or expanded playlist into the service while keeping its place. If
	 * the service holds some other playlist, it is left alone. Otherwise the service's index is
	 * reused when it still points at the service's current item, or the item is searched in the
	 * new list by identity and then by uri; for example, found at 6, the new list's current index
	 * becomes 6. The service's playback state is copied over and the service receives the new
	 * playlist.
	 */
	private void reconcilePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state onto the new list, which saveListPosition later stores
				// as playerState.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty text. It creates the shared Toast on first use and then just swaps its
	 * text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sends the user to the system screen that grants write-settings access to this package.
	 * Request code 50 brings the answer to onActivityResult, which resumes the pending ringtone
	 * request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Derives the control colours. An accent of -1 means taking the text colour of the toolbar
	 * theme; if that theme attribute is missing, the previous active colour stays. The inactive
	 * colour is the theme's secondary text colour and falls back to the active one. Shuffle and
	 * repeat get the inactive tint here until their indicators are next updated.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
				shuffleColorActive = accentColor;
			}
		} else {
			shuffleColorActive = accentColor;
		}
		shuffleColorInactive = shuffleColorActive;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			shuffleColorInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), shuffleColorActive);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(shuffleColorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(shuffleColorActive, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(shuffleColorActive);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(shuffleColorActive);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(shuffleColorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(shuffleColorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(shuffleColorInactive, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(shuffleColorInactive, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(shuffleColorActive);
		}
	}

	/**
	 * Checks, in this order, that storage is mounted, that a playlist exists, that the row has an
	 * item, that it is not a live stream, and, for ringtones (type 1), that the device has
	 * telephony. Each failure shows a long toast and stops. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Accepts only 1, 2 and 4 and throws for anything else, so callers must map menu type 3 to 4
	 * before calling.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int type;
		switch (ringtoneType) {
			case 1:
				type = R.string.ringtone;
				break;
			case 2:
				type = R.string.notification_sound;
				break;
			case 4:
				type = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(type);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio177971_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio177971");
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Plays one row. The playlist's current index is set first, so the service receives a list
	 * already pointing at the row. Nothing further happens unless the adapter has an item there
	 * and the service is connected. The play intent goes through startService, so the service
	 * keeps running apart from this binding.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view lets refreshPlayerState write the new track's title.
			trackTitleView = null;
			// While unbound, the connection callback does the refresh; otherwise it is done right
			// away.
			if (!(serviceBound)) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerState();
		}
	}

	/**
	 * statusText is stored even if the title view cannot be found, so the title survives into
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Starts a full EXPAND by the playlist manager from this screen's resource arrays and asks it
	 * to save the result. The slot first gets an empty playlist with this screen's id and current
	 * modes. The spinner is stopped by PLAYLIST_EXPANDED or by an ERROR carrying ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177971_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio177971/playlist_100";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio177971_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177971_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177971_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177971_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177971_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
	 * to the saved row. Pending auto-play runs once both a playlist and a service exist. It fires
	 * only if the service is stopped, or is paused on another playlist; a pause on this same list
	 * is kept. While either the playlist or the service is missing, the auto-play request is kept
	 * for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177971));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Consumed even when the service state prevented playing.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat preferences live in a file whose name does not carry this class's name.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. The playlist's mode, then the service's, then OFF are used only
	 * when loadRepeatMode yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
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
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key reads as OFF. A stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the row saved by saveListPosition from this activity's own preferences, defaulting to
	 * row 0.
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

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist is the same as this one, whether or not anything is
	 * playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * False only for PHONE_TYPE_NONE, as on devices without a phone radio; a missing
	 * TelephonyManager counts as telephony present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	protected final void applyColors(int themeColor, int accentColor) {
		// A theme colour of -1 leaves the controls' background unchanged.
		if (themeColor != -1) {
			colorBackground = themeColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(colorBackground);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Builds the row menu. The group id names the action and the item id carries the row, which
	 * onContextItemSelected reads back. The track-info entry appears only when the row has an
	 * item.
	 */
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
			// The ringtone entry also needs hasTelephony. Notification, alarm and share need
			// only their flags.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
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
	protected final String getActivityTitle() {
		return getString(R.string.Audio177971_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		return sStatusHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request 50 is the return from the write-settings screen. If access was granted, the request
	 * re-enters requestRingtonePermission, which next checks storage permission. If not, the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingRingtoneIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player controls.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// The play intent carries the playlist's current index, or 0 without a
					// playlist.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio177971_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio177971");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service holds this playlist, prev and next become service commands.
				// Otherwise only the local cursor moves and the list is redrawn to show it.
				if (isCurrentPlaylistPlaying()) {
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
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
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
				break;
			case R.id.indicator_shuffle:
				// Shuffle flips between SEQUENTIAL and SHUFFLE with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch (getRepeatMode()) {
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
				break;
			default:
				break;
		}
	}

	/**
	 * Carries out a row menu choice. The item id is the row, and -1 means the item did not come
	 * from the row menu, so super handles it. The group id selects the action, and every handled
	 * group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// Groups 1 to 3 set a sound. Without write-settings access, that access is requested
			// first, and requestRingtonePermission later handles storage permission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							// A zero-length share text is replaced by the listening_to string
							// built from AdGate.getTitle for selectedIndex.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
				// starts the lookup.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingAudioItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Downloads a downloadable, non-live item and plays it when done, through a
				// PendingIntent that targets AudioService.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise be treated as
						// one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177971_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", itemTitle);
						}
						Intent playlistLoadIntent = Audio177971_PlaylistManager.createLoadIntent(this, "Audio177971_playlist.json");
						// Sent along so the play request can reload this playlist from its saved
						// file.
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPending != null) {
							// A bound cache service starts the download directly; otherwise a
							// DOWNLOAD intent with the same uri and autoplay data starts the
							// service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playPending);
							} else {
								Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPending);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio177971_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio177971");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download without playing, again either directly or through a DOWNLOAD intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio177971_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio177971");
				break;
			case 16:
				// Pause (16) and stop (17) act only on the row the service is currently on in this
				// playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Resets a row. The service's current row is also sought to 0, and the cache size
				// record is set to 0 for any row while the cache service is bound. The list is
				// redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean modified = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						modified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						modified = true;
					}
					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached copy, directly or through a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved fields, and picks the playlist source.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio177971_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking one from
			// the stub.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean loadingTrackInfo;
		if (state != null) {
			// A saved pending item means a lookup was under way, which also counts as loading
			// track info.
			loadingTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = loadingTrackInfo;
			lastBadHtml = state.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				loadingTrackInfo = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			loadingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the playlist manager is not busy: an expandable playlist is loaded from its file,
		// and a plain one is built at once from the resource arrays and shown.
		if (!Audio177971_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177971_track_types, R.array.Audio177971_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload from disk right away when a track info dialog is being restored
				loadPlaylistFile(!showingTrackInfo && !loadingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio177971/playlist_100";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio177971_track_files, R.array.Audio177971_track_titles, R.array.Audio177971_track_descriptions, R.array.Audio177971_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClass = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its broadcasts will deliver the playlist. Expandability
			// is recomputed only on a fresh start, since a restore brought it back, and the
			// spinner shows if an expansion is running.
			if (state == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177971_track_types, R.array.Audio177971_track_files);
			}
			if (Audio177971_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so hardware volume keys change media volume on this
		// screen.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during a lookup.
	 * Both are built again after removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case 2:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog, so a later
				// showDialog(3) rebuilds it and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Keeps or removes the share and refresh items. Keeping refresh also stores its MenuItem for
	 * the spinner and starts a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running lookup and drops the service reference; the binding itself was already
	 * released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, and
				// refreshList restores it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio177971_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio177971");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat menu items count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String message = "";
				// Share text comes from the service's now-playing text when it has a track, with a
				// remote item's uri appended. Otherwise it uses the local current item, and as a
				// last resort AdGate's title for selectedIndex.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle menu items return false, so super.onOptionsItemSelected also sees them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and clears retainingInstance, which
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each optional section (artist, album, year,
	 * shoutcast, description) shows its heading, divider and text only when its text is non-empty.
	 * Dialog 3 starts the lookup suited to pendingAudioItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTv != null) {
					titleTv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutHeader != null) {
						shoutHeader.setVisibility(View.VISIBLE);
					}
					if (shoutLine != null) {
						shoutLine.setVisibility(View.VISIBLE);
					}
					if (shoutText != null) {
						shoutText.setText(trackInfoShoutcast);
						shoutText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutHeader != null) {
						shoutHeader.setVisibility(View.GONE);
					}
					if (shoutLine != null) {
						shoutLine.setVisibility(View.GONE);
					}
					if (shoutText != null) {
						shoutText.setVisibility(View.GONE);
					}
				}
				View descHeader = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descHeader != null) {
						descHeader.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeader != null) {
						descHeader.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingAudioItem;
			if (item != null) {
				// A live stream fetches metadata from its uri unless that uri matches lastBadHtml;
				// in that case the dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingAudioItem = item;
						MetadataLoader task = new MetadataLoader(new Audio177971$16(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				pendingAudioItem = item;
				MetadataCallback infoCallback = new Audio177971$17(this, item);
				// A bundled asset is read through a file descriptor; any other item goes to
				// StreamInfoTask with its uri.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The path joins the playlist folder and the item uri: folder tracks and
						// uri a.mp3 give tracks/a.mp3. A null or empty folder leaves the uri
						// alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingAudioItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio177971$18(this, item));
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(infoCallback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// There is no item to look up, so an error runnable is posted and the case is logged.
			if (mainHandler != null) {
				mainHandler.post(new Audio177971$19(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens,
	 * so changes made through the indicator buttons appear.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleChoice != null) {
					shuffleChoice.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatChoice = repeatMenu.findItem(id);
				if (repeatChoice != null) {
					repeatChoice.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the menu types passed by requestRingtonePermission, and type 3 becomes
	 * the alarm value 4. Pending values are cleared in every case, denied and unrelated codes
	 * included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's stored status decides the next step: EXPANDED
	 * expands again, SAVED reloads the file with a 24-hour limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio177971_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the lookup and dialog fields. The scroll position is read from the live dialog
		// only while it is showing; otherwise the last stored value is kept.
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	/**
	 * Binds both services and registers the local receivers, each only if not already done. onStop
	 * releases all of them. The player bind uses the START action with player type 0.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if ((!(serviceBound)) && (!(serviceBinding))) {
			serviceBinding = true;
			Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// Syncs the controls with whatever service reference exists; onServiceConnected syncs
		// again once the bind completes.
		refreshPlayerState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is busy saving or expanding, so the
		// next start can load it from file.
		if (playlistExpandable && !Audio177971_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
		// onServiceConnected starts the blink again after the next bind if still paused.
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint() {
	}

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
	 * Adopts playlists the manager delivers. LOADED and EXPANDED both put the stored shuffle and
	 * repeat modes on the new playlist, reconcile it with the service and redraw the list and
	 * indicators. NOT_LOADED falls back to expansion. An ERROR with ERROR_EXPANDING status stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean refreshAudio = true;
			if ("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, by comparing the service's playlist
				// with the old one. No service, or a service holding a different playlist, leaves
				// the service untouched, which also keeps the later setPlaylist call from running
				// without a service.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					refreshAudio = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio177971_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					reconcilePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back after the modes and current row are
					// applied.
					savePlaylistToFile();
					if (refreshAudio) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerState();
					// A paused track of the adopted playlist makes the time blink.
					if ((audioService != null) && (isCurrentPlaylistPlaying()) && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
					}
				}
				return;
			}
			if ("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as LOADED without the save, since the EXPAND request already asked the
				// manager to save; the spinner is stopped in every case.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					refreshAudio = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio177971_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					reconcilePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (refreshAudio) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			// Only the ERROR broadcast gets past this test; PLAYLIST_SAVED has no effect.
			if (!"com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
	 * service holds this playlist, so playback started from another list leaves these controls
	 * alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					// Preparing: shows the new title and the pause button and resets the bar and
					// time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped: resets the bar and time, shows play, and blanks the title unless it
					// already says no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing: a full refresh restarts the once-a-second polling.
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused: shows play and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list, so rows show the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty text shows as no_track. While the service is stopped and a title other
				// than no_track is showing, new text blanks the title instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED has no effect here; an ERROR puts its message in the title.
			if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Runs on a background thread and makes the cache service's records agree with the files on
	 * disk and with what the service is playing. The result is whether any record changed;
	 * onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio177971 activity;

		@Override
		protected final Boolean doInBackground(Void... args) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playlistMatchesService = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, playlistMatchesService is false.
					// Every PLAYING or STREAMING record is then set to STOPPED, and no item gets a
					// playback state.
					AudioItem currentItem = playlistMatchesService ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.isAvailable(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							// A cached flag stays only if caching is enabled and the file exists.
							// A DOWNLOADED record without the flag gets it when the file is there,
							// and is set back to NONE otherwise.
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(itemUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(itemUri, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheItemState = cacheItem.state;
							// With auto-download on, a QUEUED downloadable non-live item starts
							// downloading. A record still marked PLAYING or STREAMING that is not
							// the service's current item becomes STOPPED.
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
									&& (!playlistMatchesService || !itemIsCurrent)) {
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused. A stopped service leaves it as it was.
						if (playlistMatchesService && itemIsCurrent) {
							CacheItem.CacheState currentState;
							if (audioService.isPlaying()) {
								currentState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								currentState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(itemUri, currentState);
							changed = true;
						}
					}
				} else {
					// Without a service, only the cached and DOWNLOADED records are repaired; no
					// downloads start and no playback states are set.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						if (activity.audioCacheService.isAvailable(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							if (cacheItem.cached) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(itemUri, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for an uncancelled run that changed something and only while the
		 * activity still has its list.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
