/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * a bound playback service and a bound cache service. onStart binds both services and registers
 * three local broadcast receivers; onStop saves the playlist, unbinds and unregisters them. While
 * bound, service broadcasts flow into the seek bar, time labels, title and play/pause buttons. The
 * playlist is either built straight from string-array resources or, when expandable, loaded,
 * expanded and saved by a separate playlist manager service whose broadcasts replace the screen's
 * playlist. Row context menus start sharing, downloads, cache changes, a permission chain for
 * setting sounds, or a track info dialog fed by background metadata tasks.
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
import android.content.res.Resources;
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
 * Handles clicks on the control buttons through View.OnClickListener, and row taps and row context
 * menus through the two AudioListAdapter callbacks. Context menu items carry the row position as
 * their item id and the action as their group id.
 */
public class Audio177904 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener,
	AudioListAdapter.ItemClickListener {

	/**
	 * Shared by every instance of this screen; checkAccess asks it whether access is enabled for
	 * the key "none".
	 */
	private static AndromoActivity.ActivityHelper adChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the track rows. refreshList installs an AudioListAdapter on it, and later code casts
	 * getAdapter() back to that type or simply calls notifyDataSetChanged to redraw the rows.
	 */
	protected RecyclerView playlistView;

	/**
	 * onStop sets this to null, which ends the progressUpdater loop; updateControls looks the view
	 * up again each time it runs.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the visible
	 * toast instead of queueing another one.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager. It is kept across
	 * recreation, and onRestart and onStop only reload or save through the manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Null until the menu is created, and also when the refresh item was removed;
	 * startRefreshProgress checks it to know whether the progress view can be shown yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
	 * can start it later; it is saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Filled from the binder's serviceRef in onServiceConnected, so it can be null even after a
	 * connection; nearly every use checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Started afresh each time the cache service connects, and cancelled in onStop so it stops
	 * reading activity fields once the screen is no longer visible.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Starting tint for the active controls; applyThemeColors overwrites it with the theme or the
	 * applied text color.
	 */
	private int activeColor = -536870913;
	private int backgroundColor;
	private int inactiveColor = -536870913;

	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view was found; saved and
	 * restored so the title survives recreation.
	 */
	private String statusText;
	/**
	 * Together with bindingPending this keeps onStart from binding the playback service twice;
	 * both flags are cleared in onStop after unbinding.
	 */
	private boolean serviceConnected = false;
	private boolean bindingPending = false;
	private boolean cacheBound;
	/**
	 * Asks for the first track to play once both the service and the playlist are ready;
	 * onServiceConnected and refreshList consume and clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a retained instance on a configuration change and cleared
	 * again in onPause.
	 */
	private boolean resumingFromRetain;

	/**
	 * Compared with an item's uri by isNewTrackInfo; while they are equal, a live stream's info is
	 * shown without fetching metadata. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * A TrackInfoLoader field, cleared when the cache service disconnects; the local variables
	 * named adapter in the methods below are AudioListAdapter instances that shadow it.
	 */
	private TrackInfoLoader adapter;
	/**
	 * The row whose track info is being fetched. The progress dialog reads it to start the lookup,
	 * and it is saved as a parcelable so that a recreated screen forces a fresh playlist load.
	 */
	AudioItem pendingItem;

	/**
	 * True while the info dialog is open; its OK button and cancel both clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private View infoDialogView;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and applied again
	 * after layout in onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * These track info strings are filled by setTrackInfo, displayed by onPrepareDialog and saved
	 * across recreation; an empty or null value hides its section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The metadata lookup currently running; cancelling the progress dialog or destroying the
	 * screen cancels it and sets it back to null.
	 */
	TrackInfoTask currentTask;

	/**
	 * With these three off, onCreateItemContextMenu adds no ringtone, notification or alarm items,
	 * and groups 1 to 3 in onContextItemSelected do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, the toolbar share item is always shown as an action icon; when false it is
	 * removed from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Value the next blink tick applies to the current time view; each tick flips it.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Stays -1 in the shown code; it is passed to AdGate.getTitle to build the fallback share
	 * text.
	 */
	int currentTrack = -1;
	/**
	 * With pendingTrackIndex this carries the chosen sound type (1 ringtone, 2 notification, 3
	 * alarm) and the row through permission dialogs, the system settings screen and the runtime
	 * permission callback; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so posted
	 * runnables can touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Row to play automatically, read from the launching intent's "AutoPlayTrack" extra on a fresh
	 * start; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private static boolean autoPlayEnabled = true;

	/**
	 * Connection to the playback service. On connect it syncs the screen's playlist with the
	 * service and performs any pending auto play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service that may already be cleared, so
			// audioService can come out null here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;
			// Refreshes the controls at once; the playlist sync below can then change which
			// playlist the service reports.
			updateControls();
			if (audioService != null) {
				// The blink was stopped in onStop, so it is restarted here when the service is
				// paused on this same playlist.
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			// Sync the playlist with the service
			if (playlist != null && audioService != null) {
				// A service with no playlist or an empty one gets ours. A service holding the same
				// playlist hands its instance to us and the adapter, so both sides share one
				// cursor and state. A service on a different playlist is left alone.
				Playlist aPlaylist = audioService.getPlaylist();
				if (aPlaylist == null || aPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Playback always starts from index 0 of the service's own ordering, and
					// automatic resume is turned off before any track is started from this screen.
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(aPlaylist)) {
						playlist = aPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(aPlaylist);
						}
					}
				}
				// An explicit auto-play row wins over the generic pending flag; both are cleared
				// so the auto play happens at most once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Shows the persisted shuffle and repeat modes, which getShuffleMode and getRepeatMode
			// read from preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value, and bindingPending
			// stays as it is.
			serviceConnected = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects the cache file, passes this screen's
	 * cache file name to mergeAndDelete, then starts a CacheSyncTask to reconcile row cache
	 * states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio177904_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference, so it must be
			// set before execute.
			cacheSyncTask.activity = Audio177904.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag lets the next onStart bind the cache service again.
			cacheBound = false;
			adapter = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies titleBlinkVisible and then flips it; starting from false, the
			// first tick hides the time and the next shows it. stopTitleBlink forces the view
			// visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// onStop sets progressBar to null, so this check is what ends the loop once the screen
			// stops.
			if (audioService == null || progressBar == null) {
				return;
			}

			int seekPos;

			seekPos = audioService.getPosition();
			// The service reports -1 when it has no position; the label then shows 0:00.
			if (seekPos != -1) {
				progressBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			} else {
				progressBar.setProgress(seekPos);
				setCurrentTimeText("0:00");
			}

			// The update is rescheduled every 1000 ms only while playing, so the loop ends by
			// itself on pause or stop; updateControls starts it again.
			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected final void applyColors(int newBackgroundColor, int newTextColor) {
		if (newBackgroundColor != -1) {
			backgroundColor = newBackgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(newTextColor);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item is offered only on devices that report telephony.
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
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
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

		buildEventName();
		getString(R.string.Audio177904_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio177904");
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio177904_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		return adChecker.isEnabled(this, "none");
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}

			// Hands the whole playlist to the service, then starts playback at the playlist's
			// current row, or at 0 when there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			i.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			startService(i);

			buildEventName();
			getString(R.string.Audio177904_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio177904");

		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(i);

		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(i);

		} else if (viewId == R.id.prev) {
			// When the service is playing this playlist it moves to the previous track itself;
			// otherwise only the local cursor moves and the rows are redrawn to show it.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
				return;
			}

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			playlist.previous();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else if (viewId == R.id.next) {
			// Same rule as previous: the service advances when it owns this playlist, otherwise
			// the local cursor advances with a MANUAL reason.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
				return;
			}

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			playlist.next(Playlist.AdvanceReason.MANUAL);

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode newMode;
			// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode updates both playlists, the
			// indicator and the preferences, and shows the toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
			} else {
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode curMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			switch (curMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:  // Ringtone
			// Setting a sound needs write-settings access first and then storage permission; each
			// step remembers the sound type and row in the pending fields.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:  // Notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:  // Alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		case 4: {  //  Share
			if (shareAllowed) {
				// Shares a plain-text description of the chosen row; when the description is empty
				// the text falls back to the AdGate title.
				AudioItem audioItem = null;
				Intent intent = null;

				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String sendText = describeTrack(audioItem);
						if (sendText.length() == 0) {
							sendText = getString(R.string.listening_to, AdGate.getTitle(this, currentTrack));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sendText);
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
		}

		case 6:  // Track Info
			// The progress dialog created as id 3 starts the metadata lookup in onPrepareDialog,
			// using pendingItem.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case 11: { // Download to device
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Only downloadable items that are not live streams can be downloaded.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

				// IdGenerator gives each PendingIntent its own request code, so intents that
				// differ only in extras are not merged into one PendingIntent by the system.
				int intentId = IdGenerator.next();

				Playlist curPlaylist = playlist;
				String trackName = audioItem.title;

				// Create an intent to play the starting track and player type. The playlist will be set on completion
				Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				if (curPlaylist != null) {
					playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", curPlaylist.id);
				}
				playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
					Audio177904_PlaylistManager.getPrefsName());
				if (trackName != null && !trackName.isEmpty()) {
					playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackName);
				}

				// Build the load request
				Intent loadIntent = Audio177904_PlaylistManager.createLoadIntent(this, "Audio177904_playlist.json");

				PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", pi);

				PendingIntent intent = PendingIntent.getService(this, intentId, playIntent, 0);
				if (intent != null) {
					// A bound cache service starts the download directly with the play
					// PendingIntent to run afterwards; otherwise the cache service is started with
					// a DOWNLOAD intent carrying the same PendingIntent as its auto-play action.
					if (cacheService != null) {

						cacheService.startDownload(audioItem.uri, false, true, intent);

					} else {
						Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", intent);
						startService(downloadIntent);
					}

					buildEventName();
					getString(R.string.Audio177904_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio177904");
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}

		case 12: { // Cache for playing later
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				// Caches the file for later without playing it: directly when bound, or through a
				// DOWNLOAD intent with auto play set to false.
				if (cacheService != null) {
					cacheService.download(audioItem.uri);
				} else {
					Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
		}

		case 13: {
			// Cancelling a download needs the bound cache service; without it this does nothing.
			if (playlist == null || cacheService == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				cacheService.cancelDownload(audioItem.uri);
			}
			break;
		}

		case 14:
		// Both groups play the chosen row and log a play event.
		case 15: {  // Play item
			playTrack(trackIndex);

			buildEventName();
			getString(R.string.Audio177904_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio177904");
			break;
		}

		case 16: {  // Pause
			// Pauses only when the service holds this playlist and the chosen row is its current
			// track; other rows are ignored.
			if (audioService == null || playlist == null) {
				break;
			}
			boolean playingSelectedList = playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex);
			if (playingSelectedList) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		case 17: {  // Stop
			if (audioService == null || playlist == null) {
				break;
			}
			boolean playingSelectedList = playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex);
			if (playingSelectedList) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		case 18: {  // Reset position
			// For the current track the service seeks to 0 and the cached size is reset; for any
			// other row only the cache record is reset, which needs the cache service. The rows
			// are redrawn only when something changed.
			if (audioService == null || playlist == null) {
				break;
			}
			boolean playingSelectedList = playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex);
			boolean someChange = false;
			if (playingSelectedList) {
				someChange = true;
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				audioService.seekTo(0);
				if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(trackIndex), 0);
				}
			} else {
				if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(trackIndex), 0);
					someChange = true;
				}
			}
			if (someChange) {
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}

		case 19: { // Delete cached file
			// Removes the cached file directly when bound, or through a DELETE intent to the cache
			// service otherwise.
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (cacheService != null) {
					cacheService.deleteItem(audioItem.uri);
				} else {
					Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}
		// Returning true marks the context item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Sets up the controls, restores saved state, then gets a playlist: built from resources,
		// loaded from the manager's saved file, or waited for while the manager is already
		// loading.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio177904_activity_title);

		// Inflate the music controls pane
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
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

		// The list view and its linear layout manager exist before any playlist, so refreshList
		// and restoreListPosition can use them.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// If your RecyclerView has a fixed size, enable this which may improve performance
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean startProgress = false;
		// A saved pendingItem means a track info lookup was interrupted; startProgress then forces
		// the playlist load below to use a max age of 0.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startProgress = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON file and a plain one is built straight from the four resource arrays. When it is
		// loading, the screen waits for the manager's broadcast and shows refresh progress if it
		// is expanding.
		if (!Audio177904_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177904_track_types, R.array.Audio177904_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge;
				if (showingTrackInfo || startProgress) {
					maxAge = 0;
				} else {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a max age of 0 is passed while
					// the info dialog is open or a lookup is being resumed.
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAge);
			} else {
				// The id, mode and owner set here match those used in expandPlaylist, so both
				// paths describe the same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio177904/playlist_72";
				expander = expander.addTracks(this, R.array.Audio177904_track_files, R.array.Audio177904_track_titles,
					R.array.Audio177904_track_descriptions, R.array.Audio177904_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio177904_track_types, R.array.Audio177904_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio177904_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(infoDialogView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		}
		case 3: {
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						Audio177904.this.removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata lookup and drops the service reference before the
		// superclass tears down.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh: {
			savePlaybackState();

			expandPlaylist();
			buildEventName();
			getString(R.string.Audio177904_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio177904");
			Analytics.logEvent("Audio", "Refresh", null);
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			return super.onOptionsItemSelected(item);

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			return super.onOptionsItemSelected(item);

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			return super.onOptionsItemSelected(item);

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			return super.onOptionsItemSelected(item);

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			return super.onOptionsItemSelected(item);

		case R.id.share: {
			// Share text prefers the service's now-playing text, plus the uri for remote items,
			// then the local current row, then the AdGate title.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The placeholder "no track" text is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = describeTrack(audioItem);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AdGate.getTitle(this, currentTrack));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		// Saves the list position and current track each time the screen leaves the foreground.
		super.onPause();
		savePlaybackState();
		resumingFromRetain = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {   // Track info
			// The info dialog is filled only while it is meant to be showing and its view exists.
			if (!showingTrackInfo) {
				break;

			} else if (infoDialogView == null) {
				break;
			}

			TextView label = null;
			View heading = null;
			View line = null;
			View body = null;

			label = (TextView) infoDialogView.findViewById(R.id.title_text);
			if (label != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					label.setText(trackInfoTitle);
				} else {
					label.setText(getString(R.string.track_has_no_title));
				}
			}

			heading = infoDialogView.findViewById(R.id.artist_heading);
			line = infoDialogView.findViewById(R.id.artist_line);
			body = infoDialogView.findViewById(R.id.artist_text);
			// Each section's heading, line and body are hidden together when its text is empty,
			// and shown with the text otherwise.
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					((TextView) body).setText(trackInfoArtist);
					body.setVisibility(View.VISIBLE);
				}
			}

			heading = infoDialogView.findViewById(R.id.album_heading);
			line = infoDialogView.findViewById(R.id.album_line);
			body = infoDialogView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					((TextView) body).setText(trackInfoAlbum);
					body.setVisibility(View.VISIBLE);
				}
			}

			heading = infoDialogView.findViewById(R.id.year_heading);
			line = infoDialogView.findViewById(R.id.year_line);
			body = infoDialogView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					((TextView) body).setText(trackInfoYear);
					body.setVisibility(View.VISIBLE);
				}
			}

			heading = infoDialogView.findViewById(R.id.shoutcast_heading);
			line = infoDialogView.findViewById(R.id.shoutcast_line);
			body = infoDialogView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					((TextView) body).setText(trackInfoShoutcast);
					body.setVisibility(View.VISIBLE);
				}
			}

			heading = infoDialogView.findViewById(R.id.description_heading);
			line = infoDialogView.findViewById(R.id.description_line);
			body = infoDialogView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					((TextView) body).setText(trackInfoDescription);
					body.setVisibility(View.VISIBLE);

					// The scroll position is applied in a posted runnable so it runs after the
					// dialog has laid out its content.
					final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, infoScrollY);
							}
						});
					}

				}
			}
			break;
		}
		case 3: {   // Progress
			// Without an item there is nothing to look up; a runnable is posted to the handler and
			// the failure is logged.
			if (pendingItem == null) {
				if (handler != null) {
					handler.post(new Audio177904$19(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
			final AudioItem afinal = pendingItem;
			// Live streams fetch metadata by uri unless the uri matches lastBadHtml, in which case
			// the dialog shows with empty metadata.
			if (afinal.type.isLiveStream()) {
				if (isNewTrackInfo(afinal.uri)) {
					pendingItem = afinal;
					MetadataLoader oAsync = new MetadataLoader(new Audio177904$16(this, afinal));
					currentTask = oAsync;
					oAsync.execute(new String[] { afinal.uri });
				} else {
					showTrackInfo(afinal, TrackMetadata2.empty());
				}
			} else {
				pendingItem = afinal;
				MetadataCallback callback = new Audio177904$17(this, afinal);
				// Asset tracks are opened from the playlist's folder; with folder "audio" and uri
				// "a.mp3" the descriptor opened is "audio/a.mp3". Other tracks are read through
				// StreamInfoTask by uri.
				if (afinal.isAsset()) {
					AssetInfoTask oAsync = new AssetInfoTask(callback);
					currentTask = oAsync;
					try {
						String uri = afinal.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							uri = playlistFolder + "/" + uri;
						}
						AssetFileDescriptor afd = getAssets().openFd(uri);
						oAsync.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio177904$18(this, afinal));
						}
					}
				} else {
					StreamInfoTask oAsync = new StreamInfoTask(callback);
					currentTask = oAsync;
					oAsync.execute(new String[] { afinal.uri });
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus result = Audio177904_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		resumingFromRetain = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Check for player type change
		playerType = PodcastPreferences.getPlayerType(this);

		// The pending flag stops a second bind while the first is still connecting.
		if (!serviceConnected && !bindingPending) {
			bindingPending = true;
			Intent i = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, so the pair stays balanced.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio177904_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceConnected || bindingPending) {
			// A completed or pending connection is unbound; clearing bindingPending lets the next
			// onStart bind again.
			unbindService(serviceConnection);
			serviceConnected = false;
			bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes updateControls and setTrackTitle look them up again, and ends
		// the progress update loop.
		trackTitleView = null;
		progressBar = null;

		stopRefreshProgress();
		// The blinking stops here; onServiceConnected starts it again while paused.
		stopTitleBlink();
	}

	private void startRefreshProgress() {
		// Expands the refresh item's action view to show progress. Without the item it records a
		// wait, which onCreateOptionsMenu acts on once the menu exists.
		boolean waiting;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			waiting = false;
		} else {
			// The menu is not ready yet; start once it is created
			waiting = true;
		}
		progressWhenReady = waiting;
	}

	private void stopRefreshProgress() {
		// Collapses the progress view if the menu has one, and clears any waiting request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int textColor) {
		// -1 asks for the toolbar theme's text color; if the theme cannot be resolved, activeColor
		// keeps its previous value. The inactive tint comes from the theme's secondary text color,
		// or equals the active one.
		if (textColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), activeColor);
		}

		// Play, pause, previous and next, the title and both time labels get the active color;
		// shuffle and repeat start inactive until their indicators are updated.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

	}

	/**
	 * Gives the manager, through a static setter, a playlist built with this screen's id, modes
	 * and owner but no tracks added here, plus the resource ids and file name. The manager
	 * expands, saves and broadcasts PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio177904_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio177904/playlist_72";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio177904_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177904_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177904_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio177904_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177904_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177904_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Holds the shuffle and repeat modes. The list position and current track go to the activity's
	 * own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	private void refreshList() {

		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			int layoutId = R.layout.audio_list_row_audio177904;
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, layoutId));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
			// Parsed as stopped OR (paused AND a different playlist): a stopped service or one
			// paused elsewhere starts the track; one paused on this playlist is left as it is.
			if (audioService.isStopped() || audioService.isPaused() && !match) {
				playTrack(autoPlayTrack);
			}
			// The requested row is cleared even when nothing was played, so it is tried once only;
			// the trailing line also clears autoPlayPending.
			autoPlayTrack = -1;

		} else if (autoPlayPending) {
			boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !match) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// A missing key yields OFF, and a stored name that is not a RepeatMode makes valueOf
		// throw. Null comes back only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeat);
		}
		return repeatMode;
	}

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

	private Playlist.ShuffleMode loadShuffleMode() {
		// Same rule as loadRepeatMode, with SEQUENTIAL as the default when no mode is stored.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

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

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to read the saved playlist file with the given age limit in
		// milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
		// latter triggers expandPlaylist.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.LOAD", null, this,
			Audio177904_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177904_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void restoreListPosition() {
		// Scrolls to the index saved by savePlaybackState, or to 0 when none was saved.
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaybackState() {

		if (layoutManager == null) {
			return;
		}

		// The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the screen goes
				// further into the background.
				editor.commit();
			}
		}
	}

	private void savePlaylist() {
		// The playlist is handed over through a static field rather than the intent, so it must be
		// set before the service starts reading it.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177904.PlaylistManager.action.SAVE", null, this,
			Audio177904_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177904_playlist.json");
		// Pass private playlist instance
		Audio177904_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isNewTrackInfo(String html) {
		// Null, or a uri equal to lastBadHtml, counts as not new.
		return html != null && !html.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		// May be reached from a lookup callback, so the dialog work is posted to the main-thread
		// handler. It closes the progress dialog, stores the info, resets the scroll and opens the
		// info dialog.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio177904.this.removeDialog(3);
					setTrackInfo(audioItem, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					Audio177904.this.showDialog(2);
					Analytics.logEvent("Audio", "Show Track Info",
						isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	static void clearTrackInfo(Audio177904 activity) {
		activity.currentTask = null;
		activity.pendingItem = null;
	}

	/**
	 * The next info dialog opens scrolled to the top.
	 */
	static void refreshTrackInfo(Audio177904 activity) {
		activity.infoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	static void prepareTrackInfoDialog(Audio177904 activity) {
		activity.removeDialog(2);
	}

	private void setTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
		// With real metadata the title is the item title, two line separators and the song title,
		// for example "Radio", a blank line, then "Song". The stream block lists status,
		// listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
		// always set to empty, so those sections stay hidden.
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? audioItem.title + separator + separator + metadata.getSongTitle()
				: audioItem.title;
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ separator
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Moves the local cursor first, then looks up the row through the adapter; a missing adapter
	 * or item stops here with the cursor already moved.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {

			// The whole playlist goes to the service, and the play intent names the row to start.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
			startService(i);

			// Clearing the view lets updateControls replace the title with the service's
			// now-playing text.
			trackTitleView = null;

			// If the connection dropped, the play intent is also used to bind again, and the
			// controls refresh when the connection completes.
			if (!serviceConnected) {
				bindingPending = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateControls();

		}
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop drops it; without it nothing is
		// updated.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar == null) {
			return;
		}

		// When the service holds this playlist the bar is enabled, scaled to the track duration
		// and filled with the current position, and the update loop starts if playing. Otherwise
		// every control is reset and the rows are redrawn.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			progressBar.setEnabled(true);
			if (audioService.hasTrack()) {
				progressBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached, no text was set, or the
				// text is the "no track" placeholder, so a newer title from a broadcast is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos;
				seekPos = audioService.getPosition();
				if (seekPos != -1) {
					progressBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					progressBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				seekPos = audioService.getDuration();
				setTotalTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				progressBar.setProgress(0);
			}
			progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only while the service holds this playlist;
					// updates made by code, such as the progress loop, are ignored.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The view is found on first use and cached; if the layout lacks it, the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String newText) {
		// The text is stored before the view lookup, so statusText is kept even when the view is
		// missing.
		statusText = newText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}

	private void stopTitleBlink() {
		// Does nothing until the current time view has been found, since that is the view the
		// blinker hides; it leaves the view visible.
		if (titleBlinker == null || currentTimeView == null) {
			return;
		}
		titleBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only while playing this playlist, play
		// in every other case.
		boolean showPlay = !(isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private String describeTrack(AudioItem audioItem) {
		// With title "Intro", album "A", artist "B" and no year, the name is "Intro (A, B)".
		// Remote items add a space and the uri. Without a title the uri is used. The name is
		// always wrapped in the listening_to string.
		String trackName = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				trackName = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackName = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is bound, the name is not empty, and the file exists at
		// the path the service gives for it.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void selectPlaylist(Playlist playlist) {
		// Points the service at a freshly loaded playlist. If the service holds another instance
		// of the same playlist, the new one takes its current track and state; if it holds a
		// different playlist, nothing changes.
		if (audioService == null || playlist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.matches(this.playlist)) {
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					return;
				}
				// The service's index is reused only while it still points at the item the service
				// is playing; otherwise the item is found in the new playlist by equality, then by
				// uri.
				int currentTrackIndex = servicePlaylist.getCurrentIndex();
				if (currentTrackIndex == -1
					|| !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						currentTrackIndex = playlist.indexOf(serviceItem);
						if (currentTrackIndex == -1) {
							currentTrackIndex = playlist.indexOfUri(serviceItem.uri);
						}
					} else {
						currentTrackIndex = -1;
					}
				}
				// An index that is not valid in the new playlist leaves its cursor as it was.
				if (playlist.isValidIndex(currentTrackIndex)) {
					playlist.setCurrentIndex(currentTrackIndex);
				}
			}
			playlist.playerState = audioService.getState();
		}

		// Update currently playing playlist
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service and the playlist both exist and the service holds this same
		// playlist.
		return !(audioService == null || playlist == null
			|| !playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// A service list that hasSameOrder as ours is not shuffled again here, since ours was
				// just shuffled above.
				boolean likePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!likePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newShuffleMode);

		// Persist the mode
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		// Show the toast confirmation.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIndicator(newRepeatMode);

		// Persist the mode
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		// Show the toast confirmation.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}

		switch (newRepeatMode) {
		case OFF: {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		case ONE_TRACK: {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		case ALL_TRACKS: {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		default: {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {

		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView == null) {
			return;
		}

		switch (newShuffleMode) {
		case SEQUENTIAL:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) no runtime grant exists for writing system settings, so this is true
		// there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void requestStoragePermissionAndSet(final int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio177904.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}

		} else {
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private void showConfirmDialog(String title,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(Audio177904.this)
			.setMessage(title)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private String soundTypeName(int requestCode) {
		// Accepts only the three RingtoneManager type constants and throws for any other value.
		int stringId;
		switch (requestCode) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + requestCode);
		}
		return getString(stringId);
	}

	private void setAsSound(int trackIndex, int requestCode) {
		// Checks in order: external storage mounted, playlist present, valid row, not a live
		// stream, and telephony when a ringtone is requested. Each failure shows a toast and
		// stops. SetRingtoneService receives the item, folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				soundTypeName(requestCode)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(
				this, getString(R.string.unable_to_set_live_stream, soundTypeName(requestCode)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && requestCode == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", requestCode);

		startService(intent);
	}

	/**
	 * Reacts only while the service holds this playlist. State changes switch the buttons, blink,
	 * title and position, and the rows are redrawn after each one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Paused shows play and starts the time blink; Preparing shows the new title and
				// resets the position; Playing refreshes everything; Stopped resets the position
				// and blanks a real title.
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				case Preparing:
					if (audioService != null) {
						String newTitle = audioService.getNowPlayingText();
						setTrackTitle(newTitle);
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Stopped:
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar is not cached, for example after
				// onStop.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty text shows the "no track" placeholder; a new text arriving while the
				// service is stopped and a real title is shown blanks the title instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);

			} else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				// An error message replaces the track title.
				if (error != null) {
					setTrackTitle(error);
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
	 * Runs on a background thread, reconciling each row's cache record with the files on disk and
	 * with the service's playback state, and returns whether any record changed. The loops check
	 * isCancelled each step, and onPostExecute redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio177904 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			// Needs both the playlist and the cache service; without them nothing changes and
			// false is returned.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingThisList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared with
					// each row as the current item.
					AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached flag is cleared when caching is off or the file is
								// gone; a downloaded but unflagged record is flagged when its file
								// exists, or reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued records start downloading when auto download is on and
								// the item is downloadable and not live. A PLAYING or STREAMING
								// mark on any row that is not the current track becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisList || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and it is left alone in
							// any other state.
							if (playingThisList && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the cached flag and the downloaded state are
					// reconciled with the files.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object boolObject) {
			Boolean changed = (Boolean) boolObject;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the playlist manager's replies: a loaded or expanded playlist replaces the screen's
	 * one and is synced with the service, a missing file triggers an expansion, and an expansion
	 * error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist; a service holding no playlist counts as the same.
				boolean sameAsService = audioService != null;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						sameAsService = servicePlaylist.isSamePlaylist(playlist);
					}
				}
				// The persisted modes are read before the swap and applied to the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio177904_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio177904.this.playlist = playlist;
					Audio177904.this.playlist.repeatMode = repeatMode;
					Audio177904.this.playlist.shuffleMode = shuffleMode;
					selectPlaylist(Audio177904.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back to the manager's file after applying the
					// modes and the service's current track.
					savePlaylist();
					if (sameAsService) {
						audioService.setPlaylist(Audio177904.this.playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					// The blink stopped by onStop is restarted when the service is paused on this
					// playlist.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}

			} else if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist could be loaded, so the manager is asked to build one from the
				// resources.
				expandPlaylist();

			} else if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, without a separate save, since
				// expandPlaylist asked the manager to save after expanding; the refresh progress
				// ends here.
				boolean sameAsService = audioService != null;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						sameAsService = servicePlaylist.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio177904_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio177904.this.playlist = playlist;
					Audio177904.this.playlist.repeatMode = repeatMode;
					Audio177904.this.playlist.shuffleMode = shuffleMode;
					selectPlaylist(Audio177904.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameAsService) {
						audioService.setPlaylist(Audio177904.this.playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();

			} else if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.belnorex.bible.king.james.Audio177904.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only ERROR_EXPANDING ends the refresh progress; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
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
}
