/*
 * An Android activity that lists one fixed set of audio tracks in a RecyclerView and drives
 * playback through a bound AudioService, while a bound AudioCacheService keeps per-track download
 * state. The playlist is either built directly from resource arrays in onCreate or loaded and
 * expanded by the Audio177909_PlaylistManager service, whose broadcasts PlaylistManagerReceiver
 * turns into playlist, adapter and service updates. onStart binds both services and registers
 * three local receivers, and onStop saves, unbinds and unregisters them, so service references and
 * receivers are only live between those two calls. Playback broadcasts from AudioServiceReceiver
 * update the seek bar, play and pause buttons, title text and the paused-time blink. Track info
 * flows through two managed dialogs: the waiting dialog starts a background lookup, and
 * showTrackInfo later swaps in the info dialog with the result.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks from the music control buttons, plus the list adapter's per-row context menu and
 * row clicks; all three land back in the playlist and service logic below.
 */
public class Audio177909 extends AndromoActivity
		implements View.OnClickListener,
		           AudioListAdapter.ContextMenuListener,
		           AudioListAdapter.ItemClickListener {

	/**
	 * Managed dialog ids for showDialog and removeDialog; showing DIALOG_WAIT_FOR_TRACK_INFO is
	 * what starts a track info lookup, in onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms, the maximum playlist age passed to
	 * loadPlaylist.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Context menu group ids pick the action and the menu item id carries the track index; the
	 * first three also serve as runtime permission request codes, so onRequestPermissionsResult
	 * can map a code back to a sound type.
	 */
	private static final int AUDIO_CONTEXT_MENU_ID_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_MENU_ID_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_MENU_ID_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_ID_INFO = 6;
	/**
	 * These groups are handled in onContextItemSelected, which reads the track index from the item
	 * id for each of them.
	 */
	private static final int AUDIO_CONTEXT_MENU_ID_START_PLAYING = 11;
	private static final int AUDIO_CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_ID_STOP_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_ID_PLAY = 14;
	private static final int AUDIO_CONTEXT_MENU_ID_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_ID_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_ID_CLEAR_CACHE = 18;
	private static final int AUDIO_CONTEXT_MENU_ID_DELETE = 19;

	private static boolean firstRun = true;

	/**
	 * Shared by every instance of this activity; checkAccess asks it whether the screen is
	 * enabled.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
	private int backgroundColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the view is not found; it is saved across
	 * recreation and compared with the no_track string to decide whether a title may be replaced.
	 */
	private String statusText;

	/**
	 * True while the track info dialog should be on screen: set in showTrackInfo, cleared by its
	 * OK button or cancel, and saved so a recreated activity reopens it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog: fillTrackInfo writes them, onPrepareDialog shows each
	 * non-empty one, and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set when a refresh animation is requested before the options menu exists, so
	 * onCreateOptionsMenu can start it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu; it is set only for playlists
	 * that can be expanded.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * Passed to AdGate.getTitle to build fallback share text when no track text is available.
	 */
	int selectedIndex = -1;
	private TrackInfoLoader currentAdapter;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sound type and track index kept while a permission dialog or the settings screen is open; -1
	 * in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colors for the controls until applyColorTheme derives them from the theme or from
	 * applyColors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set by the connection callback, while bindingRequested is set as soon as
	 * bindService is called; checking both keeps onStart from binding twice while a connection is
	 * still pending, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean ringtoneAllowed = false;
	private boolean needsAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	private boolean playlistExpandable;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	private TrackInfoTask trackInfoTask;
	private AudioItem pendingTrackItem;
	/**
	 * Declared volatile so a value written on one thread is seen on another; isNewBadHtml compares
	 * against it, and it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Visibility the blink timer applies on its next tick; it is toggled after each tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; whichever runs
	 * first with both a playlist and a service plays it and resets it, the service connection
	 * callback or setupPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding to AudioService: once connected, the activity and the service are brought onto one
	 * shared playlist object, then any pending auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder only holds a reference to the service, and the checks below allow for the
			// result being null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The seek bar, times and buttons are refreshed first so they show the service's state
			// before any auto-play changes it.
			refreshPlaybackUi();
			// onStop stops the blink, so it is restarted here when the service is paused on this
			// playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// If the service already holds a non-empty playlist equal to ours, we adopt its object
			// so index and state are shared; if it holds none or an empty one, we hand ours over.
			// A different non-empty playlist in the service is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service already holds this playlist, so use its copy.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// An intent-supplied track wins over the generic start-at-first-track request, and
				// both flags are reset so the play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
			// Mode icons are repainted because getShuffleMode and getRepeatMode may now fall back
			// to the service's values.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding to AudioCacheService: once connected it selects the shared cache file, merges this
	 * screen's own cache file into it, then starts CacheSyncTask, which reads audioCacheService
	 * and so must start after that field is set.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio177909_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio177909.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			currentAdapter = null;
		}
	};

	/**
	 * Flips the visibility of the current-time view on each tick. titleVisible holds the state
	 * applied on the next tick. startTitleBlink() runs the timer (on pause), and stopTitleBlink()
	 * stops it and forces the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays: each run reschedules itself through the seek
	 * bar only if isPlaying is still true, so the loop ends by itself on pause or stop. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The refresh item exists only after onCreateOptionsMenu; without it the request is stored in
	 * startProgressWhenReady and replayed there.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a stopped refresh is not restarted when
	 * the menu is built later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call because onStop clears it. Without a service or when
	 * the service plays another playlist, the controls are disabled and reset to "no track";
	 * otherwise they mirror the service's duration, position, title and play state, and the
	 * once-a-second poller starts while it plays.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text is used only when no title view has been found yet,
					// nothing was shown, or only "no track" was shown; playTrack clears
					// trackTitleView to force this.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each refresh; a user drag seeks only while the
				// service plays this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) { // seek
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Passing the real play state lets updatePlayPauseButtons also check that the
				// service is on this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed to the manager through
	 * its static current playlist, which must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177909.PlaylistManager.action.SAVE", null, this, Audio177909_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177909_playlist.json");
		Audio177909_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Forces the time view visible after stopping, since the blink may have left it hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Builds share text from an item's fields. For example, title "Psalm 23" with album "Psalms"
	 * and no artist or year gives "Psalm 23 (Psalms)", and with artist "A" and album "B" gives
	 * "Psalm 23 (A, B)". A remote item also gets " " and its uri appended, and an item with no
	 * title falls back to its uri alone. The result is always wrapped in the listening_to string,
	 * so a null item still yields that string around an empty value.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String extra = title + " (";
					if (hasArtist) {
						extra += artist;
						if (hasAlbum) {
							extra += ", " + album;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							extra += album;
							if (hasYear) {
								extra += ", " + year;
							}
						}
						else if (hasYear) {
							extra += year;
						}
					}
					extra += ")";
					title = extra;
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Asks the manager service to load the saved playlist file no older than maxAgeMillis; the
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177909.PlaylistManager.action.LOAD", null, this, Audio177909_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177909_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Metadata counts only when it is non-null and not the shared empty instance, compared by
	 * reference. The song title then follows the item title after a blank line made of two system
	 * line separators, and the status block lists online state, listeners, peak, maximum and
	 * bitrate on separate lines. Artist, album and year are reset to empty on both paths, so
	 * onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata2 trackInfo) {
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackMetadata2.empty()) {
			String windowsBreak = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + windowsBreak + windowsBreak + trackInfo.getSongTitle()
					: item.title;

			// A nonzero status means the stream reports itself online.
			shoutcast = getString(trackInfo.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline);
			shoutcast += windowsBreak + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
			shoutcast += windowsBreak + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			shoutcast += windowsBreak + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			shoutcast += windowsBreak + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Receives lookup results and clears the task and pending item first, so onSaveInstanceState
	 * stops saving the item. The dialog work is posted to the handler so it runs on the UI thread:
	 * the waiting dialog is removed, the fields are filled, scroll is reset, and the info dialog
	 * is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_SHOW_TRACK_INFO);

					// The event label is picked by isNewBadHtml for the item's uri.
					Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	static void clearTrackInfo(Audio177909 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * Resets scroll so the next info dialog opens at the top.
	 */
	static void refreshTrackInfo(Audio177909 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	static void prepareTrackInfoDialog(Audio177909 activity) {
		activity.removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * Shuffle keeps the current drawable and only tints it with the primary color; sequential and
	 * any other mode reset the drawable and use the dimmer secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy. When the service shares or
	 * mirrors our order, shuffling the local playlist has already covered it, so only a service
	 * playlist in a different order is shuffled again. The mode is stored under PLAYLIST_MODE with
	 * a synchronous commit, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
					// already shuffled above
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One-track repeat switches to the repeat-one drawable; one-track and all-tracks use the
	 * primary tint, while off and unknown modes use the secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets repeat on the service first so playback follows at once, then on the local playlist,
	 * the icon and the REPEAT_MODE preference, then shows any non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(question);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * The pause button shows only while playing and the service is on this playlist, otherwise the
	 * play button shows; the buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name, and checks the file that service maps the
	 * name to.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then checks storage write permission. If it is missing, the user
	 * either sees a rationale dialog whose OK asks for it, or is asked directly; either way the
	 * request code is the sound mode, so onRequestPermissionsResult knows which type to set. If it
	 * is already granted, the sound is set at once and the pending values are cleared.
	 */
	private void requestRingtonePermission(int mode, int id) {
		pendingRequestCode = mode;
		pendingItemId = id;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio177909.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
			}
		} else {
			switch (mode) {
			case AUDIO_CONTEXT_MENU_ID_RINGTONE:
				setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case AUDIO_CONTEXT_MENU_ID_NOTIFICATION_SOUND:
				setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case AUDIO_CONTEXT_MENU_ID_ALARM_SOUND:
				setAsSound(id, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service. If the service's playlist does not match our
	 * current one and is also a different playlist from the new one, we return and the service
	 * keeps its own. Otherwise the service's current track is found in the new list, first by the
	 * service's index if it still points at the service's current item, then by item, then by uri.
	 * The player state is copied across, and a service with no playlist just receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// match the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a second message replaces the text of the toast on screen instead of
	 * queueing another.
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
	 * Sends the user to the system's modify-system-settings screen for this package;
	 * onActivityResult then re-enters requestRingtonePermission if the grant was given, and a
	 * refusal in the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int mode, final int id) {
		pendingRequestCode = mode;
		pendingItemId = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface di) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * A color of -1 means take the text color of the toolbar theme; if that attribute is missing,
	 * primaryColor keeps its previous value. secondaryColor starts equal to primary and becomes
	 * the theme's secondary text color when the theme exists. Transport buttons and time and title
	 * texts get primary, shuffle and repeat get secondary, and updateModeIcons later re-tints an
	 * active mode.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
			}
		}
		else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView selectedSongView = (TextView) findViewById(R.id.track_title);
		if (selectedSongView != null) {
			selectedSongView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView selectedTimeView = (TextView) findViewById(R.id.time_total);
		if (selectedTimeView != null) {
			selectedTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones, the device has a phone radio; only then does
	 * SetRingtoneService receive the item, the playlist folder and the type. Each failed check
	 * shows its own toast instead.
	 */
	private void setAsSound(int selectedIndex, int type) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName throws for anything but the three RingtoneManager
						// types, which are the only ones passed in by the callers shown.
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else { // external storage not available
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * The local current index moves even when nothing plays. Playback needs both an adapter item
	 * and a service: the service gets our playlist and a play intent with the index.
	 * trackTitleView is cleared so the next refreshPlaybackUi replaces the title, and binding is
	 * redone when the connection flag is down, so the connection callback does the refresh.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", i);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindingRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text survives in saved state even if
	 * the controls are not inflated.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private static String getAnalyticsEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist shell with the id, expand mode, current modes and owner class, hands it to
	 * the manager, and passes the resource array ids so the manager fills in the tracks. The
	 * manager saves after expanding and answers with PLAYLIST_EXPANDED, or ERROR with
	 * ERROR_EXPANDING; both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177909.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177909_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio177909/playlist_75";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio177909_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177909_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177909_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177909_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177909_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177909_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. Auto-play fires only while
	 * the service is stopped, or is paused on a different playlist. autoPlayTrack is cleared
	 * either way, and needsAutoPlay is cleared only when one of those branches ran.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio177909));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is applied only after the adapter is set, so there are rows to
		// scroll to.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (needsAutoPlay) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Returning here leaves needsAutoPlay untouched, since neither request was
				// pending.
				return;
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * Re-finds the seek bar if onStop cleared it and shows the start position.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Modes are stored in this named preference file, which is separate from the activity-private
	 * file that getPreferences uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatModePref returns OFF for a missing key and null only without a preference file, so
	 * the playlist and service fallbacks run only in that case. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode: preference (SEQUENTIAL when unset), then playlist,
	 * service, and SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or row 0 if none was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The gate for most controls: true only when a service is bound and it holds a playlist equal
	 * to ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
	 * without a phone radio, such as a Wi-Fi-only tablet.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override // AndromoActivity
	protected final void applyColors(int background, int foreground) {
		// -1 means keep the current background; the foreground is passed on, where -1 again means
		// use theme colors.
		if (background != -1) {
			backgroundColor = background;
			LinearLayout controlsMain = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsMain != null) {
				controlsMain.setBackgroundColor(backgroundColor);
			}
		}
		applyColorTheme(foreground);
	}

	/**
	 * Each added entry uses the action as group id and the row index as item id, which is how
	 * onContextItemSelected gets both. The info entry and item title appear only when the row has
	 * an item, and the ringtone entry also needs telephony.
	 */
	@Override // ContextMenuListener
	public final void onCreateItemContextMenu(ContextMenu menu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(AUDIO_CONTEXT_MENU_ID_INFO, i, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(AUDIO_CONTEXT_MENU_ID_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_ID_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_ID_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_ID_SHARE, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override // AndromoActivity
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override // AndromoActivity
	protected final String getActivityType() {
		return "Audio";
	}

	@Override // ItemClickListener
	public final void onItemClick(int i) {
		// Negative indexes, such as a row without a valid position, are ignored.
		if (i < 0) {
			return;
		}
		playTrack(i);
		getAnalyticsEventName();
		getString(R.string.Audio177909_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio177909");
	}

	@Override // AndromoActivity
	protected final String getActivityTitle() {
		return getString(R.string.Audio177909_activity_title);
	}

	@Override // AndromoActivity
	protected final boolean checkAccess() {
		// The "none" key is the access rule passed to the shared helper.
		return sharedHelper.isEnabled(this, "none");
	}

	@Override // AndromoActivity
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override // AndromoActivity
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * On return from the settings screen a still-pending request is retried only if writing
	 * settings is now allowed; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestRingtonePermission(pendingRequestCode, pendingItemId);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play resends our playlist with its current index (or 0 without a playlist) to the service.
	 * Previous and next go through the service when it plays this playlist; otherwise they move
	 * only the local selection and redraw the list. Shuffle toggles between its two modes, and
	 * repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF.
	 */
	@Override // OnClickListener
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getString(R.string.Audio177909_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio177909");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				}
				else {
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					String msg = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
					break;
				case ONE_TRACK:
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
					break;
				case ALL_TRACKS:
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, msg);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track index; an id of -1 or an unknown
	 * group goes to super. Handled groups return true even when a guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case AUDIO_CONTEXT_MENU_ID_RINGTONE:
				// Ringtone, notification and alarm all follow the same steps: the write-settings
				// grant comes first and storage permission second, with each step able to pause
				// for a system screen.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(AUDIO_CONTEXT_MENU_ID_RINGTONE, itemId);
					}
					else {
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ID_RINGTONE, itemId);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_ID_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(AUDIO_CONTEXT_MENU_ID_NOTIFICATION_SOUND, itemId);
					}
					else {
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ID_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_ID_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(AUDIO_CONTEXT_MENU_ID_ALARM_SOUND, itemId);
					}
					else {
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ID_ALARM_SOUND, itemId);
					}
				}
				break;
			// Share text comes from buildNowPlayingText, with the AdGate title as fallback for an
			// empty text, and is sent as plain text through the system chooser.
			case AUDIO_CONTEXT_MENU_ID_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					AudioItem audioItem;
					int messageId;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}
					else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and shows the waiting dialog; onPrepareDialog for that dialog
			// picks and starts the lookup.
			case AUDIO_CONTEXT_MENU_ID_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
				break;
			// Both groups play the row's track the same way as a row click.
			case AUDIO_CONTEXT_MENU_ID_PLAY:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getString(R.string.Audio177909_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio177909");
				break;
			// Pause and stop act only when the row is the current track of a playlist equal to the
			// service's, so they never touch another screen's playback.
			case AUDIO_CONTEXT_MENU_ID_PAUSE:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(itemId);
					if (playingThisTrack) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_ID_STOP:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(itemId);
					if (playingThisTrack) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the playing track the service also rewinds to 0 first; in both cases the cached
			// size for the uri is reset to 0 and the list redraws.
			case AUDIO_CONTEXT_MENU_ID_CLEAR_CACHE:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(itemId);
					boolean refresh = false;
					if (playingThisTrack) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service, or starts the service with a DELETE intent
			// when not bound.
			case AUDIO_CONTEXT_MENU_ID_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Only downloadable, non-live items are queued, through the bound service or a
			// DOWNLOAD intent with auto-play off.
			case AUDIO_CONTEXT_MENU_ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Builds a PendingIntent that asks AudioService to play this index of this playlist,
			// with a nested PendingIntent that reloads the playlist file, and gives it to the
			// cache service to fire when the download is done. Each PendingIntent gets a fresh
			// IdGenerator request code, because PendingIntent.getService returns the existing one
			// for an equal intent and request code, and extras do not count toward equality.
			case AUDIO_CONTEXT_MENU_ID_START_PLAYING:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist activePlaylist = playlist;

							String title = audioItem.title;

							Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

							if (activePlaylist != null) {
								playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", activePlaylist.id);
							}
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177909_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
							}
							Intent loadIntent = Audio177909_PlaylistManager.createLoadIntent(this, "Audio177909_playlist.json");
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
									intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getString(R.string.Audio177909_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio177909");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_ID_STOP_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the music controls, wires the buttons to onClick and sets up the list. It then
	 * restores track-info, title and refresh state from a saved bundle, reads auto-play only on a
	 * fresh start, and obtains the playlist. When the manager is idle, an expandable playlist is
	 * loaded asynchronously and a fixed one is built at once from resource arrays; when the
	 * manager is busy, its broadcast later delivers the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio177909_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so lookups by R.id.music_controls still
			// find the controls container.
			stub.setInflatedId(View.NO_ID);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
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

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved lookup item means the waiting dialog was up, so track info counts as pending
			// even if the info dialog itself was not showing.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start; after recreation an auto-play would replay
		// a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsAutoPlay = false;

		if (!Audio177909_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177909_track_types, R.array.Audio177909_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored track info dialog or lookup loads with a max age of 0 instead of one
				// day.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLISECS : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio177909/playlist_75";
				Playlist.PlaylistExpander filled = builder.addTracks(this,
						R.array.Audio177909_track_files,
						R.array.Audio177909_track_titles,
						R.array.Audio177909_track_descriptions,
						R.array.Audio177909_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClass = getClass().getName();
				playlist = filled.build();
				setupPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// While the manager is busy on a fresh start, expandability is computed here so
				// the refresh action matches the playlist kind.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177909_track_types, R.array.Audio177909_track_files);
			}
			if (Audio177909_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 selects colors from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * The share action is pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and is cached so a refresh animation requested earlier can start
	 * now; without it refreshMenuItem is cleared so later requests wait.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Managed dialogs are created once and reused until removeDialog; their contents are filled in
	 * onPrepareDialog on each showDialog. The info dialog's view is kept in trackInfoView for that
	 * step and for saving scroll, and cancelling the waiting dialog cancels the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
					});
			dialog = builder.create();
		}
		break;
		case DIALOG_WAIT_FOR_TRACK_INFO: {
			ProgressDialog progress = new ProgressDialog(Audio177909.this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
			});
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Cancels any running lookup so its result does not try to show a dialog on this activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text uses the service's now-playing text (skipping "no track") plus a remote uri, then
	 * the local current item, then the AdGate title. Refresh saves the list position before
	 * expanding so restoreListPosition can return there.
	 */
	@Override // Activity
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		case R.id.share:
			String playing = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					// skip the "No Track" text
					if (!title.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, title);
						playing = title;
					}
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote()) {
					String url = item1.uri;
					if (playing.length() > 0) {
						playing += " ";
					}
					playing += url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				playing = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (playing.length() == 0) {
				playing = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, playing);
			startActivity(share);
			consumed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getString(R.string.Audio177909_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio177909");
			Analytics.logEvent("Audio", "Refresh", null);
			consumed = true;
			break;
		default:
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on each pause so a later restoreListPosition returns to the same row.
		saveListPosition();

		configChanging = false;
	}

	/**
	 * For the info dialog, the title falls back to a "no title" text, and each of the other five
	 * sections shows heading, line and text only when its text is non-empty. For the waiting
	 * dialog, the lookup is chosen by item kind: a live stream uses MetadataLoader or shows empty
	 * metadata at once, an asset is read from the app's assets, and anything else uses
	 * StreamInfoTask. The task is kept in trackInfoTask so cancel and onDestroy can stop it.
	 */
	@Override // Activity
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out the new text;
						// scrolling earlier would have no content height to scroll into.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
			}
		}
		break;
		case DIALOG_WAIT_FOR_TRACK_INFO: {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// A live stream gets a network metadata lookup only when isNewBadHtml is true for
				// its uri; otherwise it shows the item with empty metadata at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						MetadataLoader.ResultListener listener = new Audio177909$16(this, audioItem);
						MetadataLoader loader = new MetadataLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackMetadata2.empty());
					return;
				}
				pendingTrackItem = audioItem;
				MetadataCallback listener = new Audio177909$17(this, audioItem);

				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String track = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset tracks are opened from the playlist folder when one is set, as
						// "folder/uri", else by the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + track : track;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio177909$18(this, audioItem));
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(listener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item the lookup cannot start, so a runnable goes to the handler and
			// the error is logged.
			if (handler != null) {
				handler.post(new Audio177909$19(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, as read by the
	 * same getters used for the icons.
	 */
	@Override // Activity
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
			if (shuffleSubmenu != null) {
				int shuffleItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubmenu.findItem(shuffleItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
				int repeatModeId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatSubmenu.findItem(repeatModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 map back to ringtone, notification and alarm and use the track index
	 * stored earlier; pending values are cleared whether the grant was given or not.
	 */
	@Override // Activity
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case AUDIO_CONTEXT_MENU_ID_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case AUDIO_CONTEXT_MENU_ID_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case AUDIO_CONTEXT_MENU_ID_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: EXPANDED status triggers a new expansion,
	 * while SAVED status reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio177909_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override // Activity
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is going away for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Scroll is read from the live dialog view only while the info dialog is shown, so older saved
	 * values are not overwritten by a detached view.
	 */
	@Override // Activity
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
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
	 * Binds AudioService with its START action unless a binding is already pending, binds the
	 * cache service, and registers the three receivers with the local broadcast manager.
	 * refreshPlaybackUi may run before the service connects, showing the disabled state until
	 * onServiceConnected refreshes again.
	 */
	@Override // Activity
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, Audio177909.this, AudioService.class);
			intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist when the manager is not already saving or expanding, cancels
	 * the cache sync, unbinds both services and unregisters the receivers. Cached views are
	 * cleared so the next refresh finds them again, and the refresh animation stops.
	 */
	@Override // Activity
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio177909_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindingRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// stopTitleBlink stops the blinking; onServiceConnected starts it again while paused.
		stopTitleBlink();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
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
	 * Turns manager broadcasts into playlist updates. Both the loaded and expanded paths first
	 * record whether the service was on the old playlist or had none, because the comparison uses
	 * the playlist field that is replaced next. The user's stored modes then override those in the
	 * file, the service and adapter are synced, and the service gets the new object if it was on
	 * the old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio177909_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIcons();
					// A loaded playlist is written back after the modes are applied; the expanded
					// path skips this because the manager already saves after expanding.
					savePlaylist();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			// No usable saved file, so the playlist is built from resources by expansion.
			if ("com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio177909_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIcons();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only an ERROR broadcast with status ERROR_EXPANDING stops the refresh animation; an
			// unknown status name makes valueOf throw.
			if (!"com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belnorex.bible.king.james.Audio177909.PlaylistManager.broadcast.ERROR".equals(action)) {
				String intentStatus = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (intentStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(intentStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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
	 * Drops all broadcasts unless the service plays this playlist, so another screen's playback
	 * cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button before sound starts; Stopped blanks any real
				// title but keeps "no track"; Playing redoes the full refresh, which restarts the
				// position poller; Paused starts the blink. The list redraws after any state
				// change.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows "no track", and a real text that arrives while stopped, over
				// a real title, is blanked to match the Stopped handling.
				String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache records in line with files on disk and with the service's
	 * playback. For each playlist item it repairs the cached flag, queues auto-downloads, marks
	 * stale PLAYING or STREAMING entries STOPPED, and gives the current item its live state. It
	 * returns whether anything changed, so onPostExecute redraws the list only then; each loop
	 * checks isCancelled so onStop can end it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio177909 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			AudioService audioService = activity.audioService;
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playlistsMatch = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When the playlists differ, each later current-item check also tests
					// playlistsMatch, so this placeholder cannot make any row count as current.
					AudioItem currentItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// first make sure cache flags are up to date on queued or downloaded items
							if (activity.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// A cached entry whose caching is off or whose file is gone
									// loses its cached flag.
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// The state comes from the record read before the repairs above,
								// so an entry just reset to NONE is still handled by its earlier
								// state here.
								CacheItem.CacheState state = cacheItem.state;

								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistsMatch || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the service, overriding whatever the record held.
							if (playlistsMatch && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the cached flags are repaired; playback
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The background result is boxed as a Boolean; a cancelled task or a torn-down list
			// view skips the redraw.
			Boolean result = (Boolean) o;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
