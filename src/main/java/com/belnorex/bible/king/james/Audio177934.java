/*
 * Shows an audio playlist in a RecyclerView with a play/pause/seek control bar, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist is either
 * built directly from resource arrays, or, when those arrays make it expandable, loaded, expanded
 * and saved in the background by Audio177934_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop saves, cancels, unbinds and unregisters. The player connection callback reconciles
 * the activity's playlist with the service's and runs any pending autoplay, while
 * AudioServiceReceiver mirrors playback state into the seek bar, time labels, title and buttons.
 * Context menu actions carry the track index as item id and the action as group id; the ringtone
 * actions pass through write-settings and storage permission steps that remember
 * pendingRequestCode and pendingTrackIndex between callbacks.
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

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "unused"})
public class Audio177934 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

	// string constants for broadcast intents
	private static final String ACTION_AUDIO_STATE_CHANGED = "com.belnorex.bible.king.james.broadcast.STATE_CHANGED";
	// Broadcast actions and extras shared with the services and the playlist manager; the
	// receivers registered in onStart filter on these exact strings, so a broadcast sent under any
	// other string is not delivered here.
	private static final String EXTRA_AUDIO_STATE = "com.belnorex.bible.king.james.extra.STATE";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT";
	private static final String ACTION_AUDIO_POSITION_CHANGED = "com.belnorex.bible.king.james.broadcast.POSITION_CHANGED";
	private static final String EXTRA_AUDIO_POSITION = "com.belnorex.bible.king.james.extra.SEEK_POSITION";
	private static final String ACTION_AUDIO_TRACK_CHANGED = "com.belnorex.bible.king.james.broadcast.TRACK_CHANGED";
	private static final String ACTION_AUDIO_ERROR = "com.belnorex.bible.king.james.broadcast.ERROR";
	private static final String EXTRA_AUDIO_ERROR_MESSAGE = "com.belnorex.bible.king.james.extra.ERROR_MESSAGE";
	private static final String ACTION_AUDIO_PLAY = "com.belnorex.bible.king.james.audio.action.PLAY";
	private static final String ACTION_AUDIO_START = "com.belnorex.bible.king.james.audio.action.START";
	private static final String EXTRA_TRACK_INDEX = "com.belnorex.bible.king.james.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.belnorex.bible.king.james.extra.PLAYER_TYPE";
	// One file name serves the load, save and expand requests sent to the playlist manager, so all
	// three work on the same stored playlist.
	private static final String PLAYLIST_FILENAME = "Audio177934_playlist.json";
	private static final String ACTION_SET_RINGTONE_COMPLETE = "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.belnorex.bible.king.james.SetRingtoneService.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR = "com.belnorex.bible.king.james.Audio177934.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ERROR_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CACHE_DOWNLOAD = "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.belnorex.bible.king.james.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.belnorex.bible.king.james.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.belnorex.bible.king.james.extra.AUTOPLAY";
	// CACHE_FILENAME is made the cache service's current file on connect; CACHE_PREFS_NAME is
	// handed to mergeAndDelete at the same moment, before the sync task starts.
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_PREFS_NAME = "Audio177934_cache.dat";

	// dialogs
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	// Dialog ids for showDialog, onCreateDialog and onPrepareDialog; removeDialog on either id
	// forces onCreateDialog to build it again next time.
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// preferences
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	// Keys in the file returned by getPrefs; the stored values are enum names that are read back
	// with valueOf.
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// preferences used in this activity
	private static final String PREF_LIST_INDEX = "listIndex";
	// Keys in the per-activity preferences from getPreferences, written together by saveListState;
	// only the list index is read back, by restoreListScroll.
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	// request code for requesting permissions
	private static final int REQUEST_CODE_RINGTONE = 1;
	// Codes 1 to 3 serve both as runtime permission request codes and as the choice of ringtone
	// type in onRequestPermissionsResult and requestStoragePermission; 50 marks the return from
	// the write-settings screen in onActivityResult.
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// settings
	private static boolean cacheEnabled = true;
	// Static, so one helper is shared by every instance; checkAccess asks it with the key "none".
	private static AndromoActivity.ActivityHelper adPolicy = new AndromoActivity.ActivityHelper();

	// UI elements
	private LocalBroadcastManager broadcastManager;
	// The activity's playlist; after onServiceConnected or a playlist broadcast it may be the very
	// instance held by the audio service, so changes to it are seen by both.
	private Playlist playlist;
	private AudioService audioService;

	// playback service
	private boolean serviceBound = false;
	// bindPending is set before bindService returns, so onStart and playTrack do not bind a second
	// time while the connection callback is outstanding; onStop clears both flags.
	private boolean bindPending = false;
	// Item whose info lookup is running; it is saved as a parcelable in onSaveInstanceState, and a
	// non-null value after recreation tells onCreate that a lookup was in progress.
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	// Volatile because it may be read and written outside the main thread; hasNewBadHtml compares
	// against it.
	volatile String lastBadHtml;     // last 7.html that could not be parsed
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	private boolean retainingConfig;
	// Chooses between the manager-driven load/expand/save path and a playlist built once from
	// resources; onRestart and onStop act on it only when true.
	private boolean playlistExpandable;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private TrackInfoLoader playbackDisplay;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;    // set to true to start "spinning" after options created
	private boolean needRefreshAction;  // set to true to display "refresh" action
	private View trackInfoView;
	// Texts shown in the track info dialog; they survive recreation through the saved-instance
	// bundle, and showTrackInfo rewrites all of them at once.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	// Each receiver is null while unregistered; the null checks in onStart and onStop keep every
	// receiver registered at most once.
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	boolean showingTrackInfo;
	// -1 means no ringtone request is waiting; both values are kept while the user is on the
	// write-settings screen or in a permission dialog and are reset once that step ends.
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// miscellaneous stuff
	int currentTrackIndex = -1;
	// -1 until set; the share fallbacks pass it to AdGate.getTitle.
	private PlayerType playerType = PlayerType.STREAM;
	// Kept so the colour can be reused after the controls are inflated; applyColors writes it only
	// when its colour argument is not -1.
	private int musicControlsColor;
	private Toast toast = null;
	// Both are overwritten by applyThemeColors before any icon is tinted.
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// set properties
	private boolean ringtoneAllowed = false;
	// These flags gate both the context menu entries built in onCreateItemContextMenu and the
	// matching handlers in onContextItemSelected, so ringtone, notification and alarm entries are
	// not offered while they are false.
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private String statusText;
	private boolean autoPlayFirst;
	// Created with the activity, so posted runnables run on the thread that built it, the main
	// thread, where views and dialogs may be touched.
	private final Handler handler = new Handler();
	// -1 until onCreate reads the display rotation.
	private int rotation = -1;
	// Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and refreshList
	// or onServiceConnected resets it to -1 once used.
	private int autoPlayTrack = -1;

	private static final String EVENT_SECTION = "Audio";

	// Lowercases the section name and adds a suffix, so "Audio" gives "audio_event".
	private static String getEventKey() {
		return EVENT_SECTION.toLowerCase() + "_event";
	}

	// Runs after bindService succeeds: stores the service, refreshes controls, reconciles
	// playlists and then performs any pending autoplay, because playTrack needs both audioService
	// and the adapter.
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the service; the null checks that follow cover the
			// case where get() yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			// Resumes blinking the time display when the service is already paused on this
			// playlist, since onStop stopped the blink.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// make sure playlist matches the one in audioService
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty playlist that is the same one, the
				// activity adopts the service's instance and hands it to the adapter, so both
				// sides share one current index; if the service has none or an empty one, it
				// receives the activity's playlist. A different non-empty playlist in the service
				// is left untouched.
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// no playlist loaded
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// A specific track from the launch intent wins over autoPlayFirst; both are
				// cleared so autoplay happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Icons are refreshed here because getShuffleMode and getRepeatMode may fall back to
			// the service once it is bound.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// On connect the cache service is pointed at its data file, merges older data from the prefs
	// name, and then a CacheSyncTask reconciles cache flags with the playlist; onStop cancels that
	// task.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Unlike playerConnection, this callback uses the service right away without a null
			// check.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.mergeAndDelete(CACHE_PREFS_NAME);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio177934.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackDisplay = null;
		}
	};

	// blink timer
	private boolean blinkToggle = false;
	// Each tick flips the current-time label between visible and invisible; stopTitleBlink stops
	// the timer and leaves the label visible.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkToggle ? View.VISIBLE : View.INVISIBLE);
				blinkToggle = !blinkToggle;
			}
		}
	});

	// Polls the service each second: while isPlaying() stays true it posts itself again with a
	// 1000 ms delay, so the loop ends by itself once playback stops or the seek bar is gone.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows "0:00"; any other value is formatted, so a position
					// of 65000 ms would appear as the formatter's rendering of that value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// A colour of -1 leaves the control bar unchanged; the status bar colour goes on to
	// applyThemeColors, where -1 means take the colour from the toolbar theme.
	@Override
	protected final void applyColors(int color, int statusBarColor) {
		if (color != -1) {
			musicControlsColor = color;  // save color for when music controls are inflated
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(musicControlsColor);
			}
		}

		applyThemeColors(statusBarColor);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio177934_activity_title);
	}

	// Access depends only on the shared static helper and the key "none".
	@Override
	protected final boolean checkAccess() {
		return adPolicy.isEnabled(this, "none");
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

	// Called on return from the system write-settings screen: the result code is ignored and the
	// permission is checked again, so only a real grant with a request still pending moves on to
	// the storage step; otherwise the pending request is dropped.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Every button of the control bar routes here by view id; a null view is ignored.
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and starts at the playlist's current index,
			// or 0 when there is no playlist; nothing happens until the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {

					// start service
					audioService.setPlaylist(this.playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(serviceIntent);

					// send tracking info
					getEventKey();
					getString(R.string.Audio177934_activity_title);
					Analytics.trackEvent(EVENT_SECTION, "Play", "Audio177934");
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
				// When the service is playing this playlist, prev and next go to the service;
				// otherwise only the local selection moves and the rows are redrawn, so no
				// playback starts.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

				} else {
					// not playing this playlist, select previous track instead
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				} else {
					// not playing this playlist, select next track instead
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes; setShuffleMode also saves the choice and
				// shows the toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// repeat off   -> repeat one -> repeat all -> repeat off
				Playlist.RepeatMode m = getRepeatMode();
				// The cycle wraps from ALL_TRACKS back to OFF; any other value falls to default
				// and changes nothing.
				switch (m) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	// The menu item id carries the track index and the group id carries the action, as set up in
	// onCreateItemContextMenu; group 6 is the track info entry and is handled after the switch.
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1: {   // set ringtone
						if (ringtoneAllowed) {
							// Ringtone changes need the write-settings permission first;
							// canWriteSettings is true before Android M, so older devices go
							// straight to the storage permission step.
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_CODE_RINGTONE, itemId);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
							}
						}
						break;
					}
					case 2: {   // set notification sound
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_CODE_NOTIFICATION, itemId);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, itemId);
							}
						}
						break;
					}
					case 3: {   // set alarm sound
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_CODE_ALARM, itemId);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_ALARM, itemId);
							}
						}
						break;
					}
					case 4: {   // share
						if (shareAllowed) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem a = playlist.getItem(itemId);
								if (a != null) {
									String s = getNowPlayingText(a);
									// An item that yields an empty text falls back to a generic
									// listening-to line built from currentTrackIndex.
									if (s.length() == 0) {
										s = getString(R.string.listening_to, AdGate.getTitle(this, currentTrackIndex));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, s);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
											.show();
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
					// Download-and-play applies only to downloadable items that are not live
					// streams; it builds a PendingIntent that starts AudioService on this track
					// and hands it to the cache service along with the download, either directly
					// when bound or inside a start intent.
					case 11: {  // download and play
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream()) {
								// A fresh request code keeps this PendingIntent from matching an
								// earlier one with an equal intent, which with flags 0 would
								// return that earlier PendingIntent instead.
								int playTrackRequestCode = IdGenerator.next();

								Playlist playlistCopy = playlist;
								String trackTitle = audioItem.title;

								Intent i = new Intent(ACTION_AUDIO_PLAY, null, this,
										AudioService.class);
								i.putExtra(EXTRA_TRACK_INDEX, itemId);
								i.putExtra(EXTRA_PLAYER_TYPE, 0);
								if (playlistCopy != null) {
									i.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlistCopy.id);
								}
								i.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
										Audio177934_PlaylistManager.getPrefsName());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									i.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
								}

								// A second PendingIntent, for reloading the playlist from
								// PLAYLIST_FILENAME, rides inside the play intent as an extra.
								Intent loadIntent =
										Audio177934_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								i.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pi = PendingIntent
										.getService(this, playTrackRequestCode, i, 0);

								if (pi != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, pi);
									} else {
										Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
												getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
										serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
										serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pi);
										startService(serviceIntent);
									}

									// send tracking info
									getEventKey();
									getString(R.string.Audio177934_activity_title);
									Analytics.trackEvent(EVENT_SECTION, "Play", "Audio177934");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}

					case 12: {  // download
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream()) {
								// Plain download without autoplay: the bound service is called
								// directly, otherwise the cache service is started with
								// EXTRA_AUTOPLAY false.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									intent.putExtra(EXTRA_AUTOPLAY, false);
									startService(intent);
								}
							}
						}
						break;
					}

					case 13: {  // remove from download queue
						// Cancelling needs the bound cache service; with no binding the request is
						// silently ignored.
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}

					// Groups 14 and 15 both start the chosen track.
					case 14:
					case 15: {  // play
						playTrack(itemId);

						// send tracking info
						getEventKey();
						getString(R.string.Audio177934_activity_title);
						Analytics.trackEvent(EVENT_SECTION, "Play", "Audio177934");
						break;
					}

					case 16: {  // pause
						// Pause and stop act only when the service plays this same playlist and
						// the chosen row is its current track, so another row's menu cannot pause
						// unrelated playback.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					}

					case 17: {  // stop
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					}

					case 18: {  // restart from the beginning
						// For the current track the service seeks to 0 and the cached size is
						// reset; for any other track only the cached size is reset, which needs
						// the cache service; the rows redraw only when one of these happened.
						if (audioService != null && playlist != null) {
							boolean changed = false;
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
					}

					case 19: {  // delete cached file
						// Deletion goes to the bound cache service, or otherwise starts the
						// service with a DELETE intent for the item's address.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteItem(audioItem.uri);
								} else {
									Intent intent = new Intent(ACTION_CACHE_DELETE, null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									startService(intent);
								}
							}
						}
						break;
					}

					default:
						return super.onContextItemSelected(item);
				}

			} else if (playlist != null) {
				// track info
				AudioItem audioItem = playlist.getItem(itemId);
				// Remembers the item and shows the progress dialog; onPrepareDialog then starts
				// the lookup for pendingItem.
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Every recognised group lands here; only group ids outside the switch and item id -1
			// reach the superclass.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// autoPlay stays false, so autoPlayFirst starts false and only the intent's AutoPlayTrack
		// can start playback on launch.
		boolean autoPlay = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio177934_activity_title);

		// inflate music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the control bar into the stub's place; NO_ID keeps the inflated layout's own
		// id, and a failed inflation hides the stub.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View v = viewStub.inflate();
			if (v == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// playback control button listeners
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

		ImageButton temp = (ImageButton) findViewById(R.id.prev);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.next);
		if (temp != null) {
			temp.setOnClickListener(this);
		}

		// repeat and shuffle
		temp = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (temp != null) {
			temp.setOnClickListener(this);
		}

		temp = (ImageButton) findViewById(R.id.indicator_repeat);
		if (temp != null) {
			temp.setOnClickListener(this);
		}

		// set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A linear layout manager is kept in a field so saveListState and restoreListScroll can
		// read and set the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore saved state
		boolean gettingTrackInfo = false;
		// Restores the dialog texts, spinner flags and status text; gettingTrackInfo is true when
		// a lookup was running, which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// check intent for a track to play automatically
		Intent i = getIntent();
		// The launch extras are read only on first creation, so a recreated activity does not
		// autoplay again.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = autoPlay;

		// If the PlaylistManager is not already working on the playlist, load or create it
		if (!Audio177934_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists show the refresh action; the maximum age is 24 × 60 × 60 × 1000
			// = 86,400,000 ms, and 0 is used while track info is shown or being fetched.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177934_track_types, R.array.Audio177934_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// load the saved playlist, accepting a copy up to a day old unless track info is shown
				requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// set up playlist
				Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
				e.id = "Audio177934/playlist_84";
				e = e.addTracks(this, R.array.Audio177934_track_files, R.array.Audio177934_track_titles,
						R.array.Audio177934_track_descriptions, R.array.Audio177934_track_types);
				e.expandMode = Playlist.ExpandMode.AUTOMATIC;
				e.shuffleMode = getShuffleMode();
				e.repeatMode = getRepeatMode();
				e.ownerClass = getClass().getName();
				playlist = e.build();
				refreshList();
			}
		} else {
			// On recreation the flags come from the bundle; only a fresh start recomputes them,
			// and a running expansion keeps the refresh spinner going.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction =
						Playlist.isExpandable(this, R.array.Audio177934_track_types, R.array.Audio177934_track_files);
			}
			if (Audio177934_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// set volume control stream type to music so the volume keys work
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Read once at creation and stored in rotation.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}

		// -1 makes applyThemeColors take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	// Builds the two dialogs once each; both listeners of the info dialog clear showingTrackInfo,
	// so a later recreation does not show it again.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate spinner that stays up while the metadata task runs.
				ProgressDialog dlg = new ProgressDialog(this);
				d = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// cancelling the progress dialog cancels the running task
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling interrupts the task and drops the item; the dialog is removed
						// rather than just dismissed so it is rebuilt next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	// The share item is forced into the action bar; the refresh item is kept only when
	// needRefreshAction is set, and a spinner request made before the menu existed is carried out
	// now that refreshItem is known.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item;
			item = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}


	// Cancels any metadata lookup so it cannot act on a destroyed activity, and drops the service
	// reference.
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	// consumed starts true; the shuffle items and repeat items without a playlist clear it so the
	// superclass also gets the item, as does any unknown id.
	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		boolean consumed = true;
		switch (i.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the scroll position first, since the expanded playlist replaces the adapter's
			// data.
			case R.id.refresh:
				// save list scroll
				saveListState();

				// call playlist manager
				expandPlaylist();

				// send tracking info
				getEventKey();
				getString(R.string.Audio177934_activity_title);
				Analytics.trackEvent(EVENT_SECTION, "Refresh", "Audio177934");
				Analytics.logEvent(EVENT_SECTION, "Refresh", null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;

			// The share text prefers the service's now-playing text unless it equals the no_track
			// string, then appends the address of a remote current item; without a service track
			// it uses the local current item, and an empty result falls back to a generic line.
			case R.id.share:
				String s = "";
				if (audioService != null && audioService.hasTrack()) {
					String playlistTitle = audioService.getNowPlayingText();
					if (playlistTitle != null && playlistTitle.length() > 0 &&
							!playlistTitle.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, playlistTitle);
					}
					// if there is an item that is currently being played, include that too
					AudioItem a = audioService.getCurrentItem();
					if (a != null && a.isRemote()) {
						if (s.length() > 0) {
							s = s + " ";
						}
						s = s + a.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = getNowPlayingText(playlist.getCurrentItem());
				}
				if (s.length() == 0) {
					s = getString(R.string.listening_to, AdGate.getTitle(this, currentTrackIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);
				break;

			default:
				consumed = false;
				break;
		}
		return consumed || super.onOptionsItemSelected(i);
	}

	// Saves the list scroll and playlist state every time the activity leaves the foreground.
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	// For the info dialog, each section's heading, line and text are shown when its text is
	// non-empty and hidden otherwise; for the progress dialog, the metadata lookup for pendingItem
	// is started here.
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		String s;

		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// track title
				s = trackInfoTitle;
				// An empty or null title still shows a placeholder rather than hiding the row.
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (s != null && s.length() > 0) {
						tv.setText(s);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// track artist
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				// Artist, album, year, shoutcast and description use the same show-or-hide rule,
				// so empty fields leave no empty headings.
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				s = trackInfoArtist;
				if (s != null && s.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(s);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// track album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				s = trackInfoAlbum;
				if (s != null && s.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(s);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// track year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				s = trackInfoYear;
				if (s != null && s.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(s);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// track shoutcast info
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				s = trackInfoShoutcast;
				if (s != null && s.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(s);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// track description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				s = trackInfoDescription;
				if (s != null && s.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(s);
						tv.setVisibility(View.VISIBLE);

						// scroll to where we were before
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Restoring the scroll is posted so it runs after the dialog has laid out
						// its text; scrolling before layout would have no content to move.
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

			}

		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Reads pendingItem into a local so the branches work on a fixed item; a null item
			// posts an error runnable and logs the event.
			final AudioItem trackInfoPendingItem = pendingItem;
			if (trackInfoPendingItem != null) {
				if (trackInfoPendingItem.type.isLiveStream()) {
					// Shoutcast
					if (hasNewBadHtml(trackInfoPendingItem.uri)) {
						// Live streams use MetadataLoader when the address differs from
						// lastBadHtml; a matching address skips the network and shows empty
						// metadata straight away.
						pendingItem = trackInfoPendingItem;

						MetadataLoader loader = new MetadataLoader(
								new Audio177934$16(this, trackInfoPendingItem));
						trackInfoTask = loader;
						loader.execute(new String[]{trackInfoPendingItem.uri});
					} else {
						showTrackInfo(trackInfoPendingItem, TrackMetadata2.empty());
					}

				} else {
					// Media file
					final AudioItem item = trackInfoPendingItem;
					// Media files read their tags either from a packaged asset or from a stream by
					// address, both reporting to the same callback object.
					pendingItem = item;

					MetadataCallback listener = new Audio177934$17(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String fileName = item.uri;

							// Asset paths are prefixed with the playlist's folder when one is set,
							// so folder "audio" and address "track.mp3" open "audio/track.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							final AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});

						} catch (IOException e) {
							// When the asset cannot be opened, the lookup is ended and a runnable
							// is posted to the handler for the item.
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio177934$18(this, item));
							}
						}

					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}

				}

			} else {
				if (handler != null) {
					handler.post(new Audio177934$19(this));
				}

				// send tracking info
				Analytics.logEvent(EVENT_SECTION, "Show Track Info", "Error (AudioItem null)");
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
				item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					default:
					case OFF:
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


	// Runs the ringtone step for codes 1 to 3 when the first result is a grant; the pending values
	// are cleared afterwards whatever the outcome, including for codes passed to the superclass.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE: {
				// An empty grantResults array, which Android can deliver when the request is
				// interrupted, is treated as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Returning to an expandable playlist re-runs the step the manager last reached: EXPANDED
	// triggers a new expansion, SAVED a load that accepts a copy up to 86,400,000 ms old.
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio177934_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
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

	// Marks that the instance is being kept across a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Stores the lookup item, dialog texts, spinner flags and status text so onCreate can restore
	// them; the info dialog's scroll offset is read from its view now, while it still exists.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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

	// Binds the player service at most once per start cycle and the cache service when not bound,
	// then registers the three local receivers; onStop undoes each step.
	@Override
	public void onStart() {
		super.onStart();

		// get player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// don't re-bind service
		if (!serviceBound && !bindPending) {
			// The bind intent carries the START action and player type 0.
			bindPending = true;     // prevent calling bindService more than one time
			Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_AUDIO_POSITION_CHANGED);
			filter.addAction(ACTION_AUDIO_TRACK_CHANGED);
			filter.addAction(ACTION_AUDIO_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE_COMPLETE);
			filter.addAction(ACTION_SET_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date straight away, even before the service connects.
		updateControls();
	}

	// Saves the playlist unless the manager is already saving or expanding, cancels the cache
	// sync, unbinds, unregisters, and drops cached views so they are looked up again on the next
	// start.
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio177934_PlaylistManager.isSavingOrExpanding(this)) {
			// save the playlist
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind service
		if (serviceBound || bindPending) {
			// Unbinds while a bind is still pending too, since bindService was already called with
			// this connection.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		stopRefreshSpinner();
		// The blinking stops here; onServiceConnected starts it again while paused.
		stopTitleBlink();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Records the text in statusText, which is saved across recreation and compared with the
	// no_track string elsewhere; the view is looked up lazily and may be missing.
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Looks up the label once and reuses it; nothing happens if the layout has no such view.
	private void setCurrentTimeText(String text) {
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

	// A colour of -1 takes the toolbar theme's text colour, and leaves primaryColor as it was when
	// the theme attribute is missing; the secondary colour is then derived from the theme and the
	// primary, and both tint the control bar.
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId),
					primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	// Updates the local playlist and the service's playlist; the service's is reshuffled only when
	// its order differs from the local one, so a shared instance is not shuffled twice. The choice
	// is committed to preferences before the toast.
	private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p;
		if (audioService != null) {
			p = audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle playlist
				if (playlist != null) {
					if (!p.hasSameOrder(playlist)) {
						p.shuffle();
					}
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		// save shuffle to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	// Sequential mode gets the plain icon in the secondary colour; shuffle mode keeps the current
	// drawable and takes the primary colour.
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int color;
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets repeat mode on the service and the local playlist, updates the icon, commits the mode
	// name to preferences and shows the toast if given.
	private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// save repeat to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	// OFF and ALL_TRACKS share a drawable and differ by colour; ONE_TRACK has its own drawable.
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// set icon image
		int color;
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
				default:
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Shows exactly one of play and pause: pause only when the argument is true and the service is
	// playing this playlist.
	private void updatePlayPauseButtons(boolean isCurrentPlaylist) {
		boolean playing = isCurrentPlaylist && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Looks up the seek bar again on each call; with no seek bar nothing is updated. When the
	// service plays this playlist, progress, times and title are filled in and seeking is enabled;
	// otherwise everything resets to the no-track display and the rows redraw.
	private void updateControls() {
		// update play button, pause button and SeekBar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Duration is used as the seek bar maximum, so progress values and positions share one
		// unit.
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached, no status is set, or
					// the status still reads no_track, so a text set by a broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String s;
					if (pos != -1) {
						seekBar.setProgress(pos);
						s = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTimeText(s);
					pos = audioService.getDuration();
					if (pos != -1) {
						s = TimeFormatter.format(pos);
					} else {
						s = "0:00";
					}
					setTotalTimeText(s);

					// keep the seek bar updated while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is in the service; updates
				// made in code pass fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTimeText(TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				// cancel title blink timer
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Does nothing until the current-time view has been found, since the visibility reset needs
	// it.
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Reuses one Toast so a new message replaces the text of the previous one.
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

	// Order of precedence: saved preference, then the local playlist, then the service, then
	// SEQUENTIAL.
	private Playlist.ShuffleMode getShuffleMode() {
		// get shuffle state from preferences (null if not saved)
		Playlist.ShuffleMode mode = readSavedShuffleMode();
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

	private Playlist.RepeatMode getRepeatMode() {
		// get repeat state from preferences (null if not saved)
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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

	// Both shuffle and repeat modes live in this one private file, shared by every activity that
	// asks for this name.
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	// The stored string goes through valueOf, which throws IllegalArgumentException for a name
	// that is not a mode; a missing key yields SEQUENTIAL.
	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	// Same as readSavedShuffleMode, with OFF as the default for a missing key.
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	// Scrolls to the index saved by saveListState, or to 0 when nothing was saved.
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	// Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	// player state and current index, all in one synchronous commit.
	private void saveListState() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, i);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Creates the adapter on first use and otherwise swaps its playlist, restores the scroll, and
	// then runs any pending autoplay once the service is bound.
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio177934));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on another playlist; paused on this playlist, it does not start.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returning here keeps autoPlayFirst unchanged, so nothing pending is lost.
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// The track must be reachable through the adapter and the service must be bound; then the
	// service gets this playlist and a play intent for the index, and the controls refresh or a
	// bind is started.
	private void playTrack(int trackIndex) {
		Playlist p = playlist;
		if (p != null) {
			p.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);

			// Clearing the cached title view lets updateControls write the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;     // prevent calling bindService more than one time
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	// True only when the service holds a playlist that isSamePlaylist reports as the activity's
	// own.
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Ends the lookup: nothing runs or is pending any more.
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	// A fresh lookup starts the info dialog at the top.
	void refreshTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	// The info dialog is built afresh for the new info.
	void prepareTrackInfoDialog() {
		// Forces the info dialog to be rebuilt for the new content.
		removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	// hand the loaded playlist to the audio service, keeping the track that is currently playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service playlist matches the local one, only the player state is copied; a
		// service playlist that is a different playlist is left alone. Otherwise the service's
		// current item is found in the new playlist, by item first and then by address, so
		// playback keeps its place.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								// search by address instead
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
				// The service's playback state is copied into the new playlist before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Ends the lookup, then on the handler's thread removes the progress dialog, fills the dialog
	// fields and shows the info dialog.
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String s;
					// Empty metadata is recognised by identity with TrackMetadata2.empty(), not by
					// content.
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// With a song title the dialog title becomes the item title, a blank
							// line and the song title: "Track" and "Song" give "Track", two
							// separators, "Song".
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status counts as online. The lines are joined with the
						// platform line separator.
						s = getString(metadata.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSep +

								getString(R.string.metadata_current_listeners, metadata.currentListeners,
										metadata.uniqueListeners)
								+ lineSep +

								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +

								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +

								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						s = "";
					}
					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Only the item's description is carried over; artist, album and year are
					// blanked for this path.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					// send tracking info
					Analytics.logEvent(EVENT_SECTION, "Show Track Info",
							hasNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			};
			handler.post(runnable);
		}
	}

	// Builds title plus a bracketed list of whichever of artist, album and year are present, then
	// appends the address for remote items: title "Psalm 23", artist "Reader", album "Vol 1" gives
	// "Psalm 23 (Reader, Vol 1)". With no title the address alone is used.
	private String getNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			String titleText = item.title;
			if (titleText != null && titleText.length() > 0) {
				// append metadata to title
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					String s1 = titleText + " (";
					if (haveArtist) {
						s1 += artist;
						if (haveAlbum) {
							s1 += ", " + album;
						}
						if (haveYear) {
							s1 += ", " + year;
						}
					} else if (haveAlbum) {
						s1 += album;
						if (haveYear) {
							s1 += ", " + year;
						}
					} else if (haveYear) {
						s1 += year;
					}
					titleText = s1 + ")";
				}
				if (item.isRemote()) {
					if (titleText.length() > 0) {
						titleText = titleText + " ";
					}
					titleText = titleText + item.uri;
				}
				s = titleText;
			} else if (item.uri != null && item.uri.length() > 0) {
				s = item.uri;
			}
		}
		// The result is always wrapped in the listening_to format, even when the item text is
		// empty.
		return getString(R.string.listening_to, s);
	}

	// Ignores every broadcast while the service is not playing this playlist, so another
	// playlist's events cannot change these controls.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if (ACTION_AUDIO_STATE_CHANGED.equals(action)) {
				// set state for play and pause buttons
				String state = intent.getStringExtra(EXTRA_AUDIO_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws for a missing or unknown state name, so the service must send one
				// of the enum's names.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopTitleBlink();
						// On stop the old title is cleared, unless the no_track text is showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");   // clear out the previous track title
						}
						break;
					}

					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);

						// stop blinking
						stopTitleBlink();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);

						// start blinking the time
						if (blinker != null) {
							// While paused the current time blinks.
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the per-track play indicators
				// match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (ACTION_AUDIO_POSITION_CHANGED.equals(action)) {
				// current SeekBar position
				if (seekBar != null) {
					int progress = intent.getIntExtra(EXTRA_AUDIO_POSITION, 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}

			} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// set status text
				String s = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty text shows no_track; after a stop, a title still on screen is blanked
				// rather than replaced.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}
				setTrackTitleText(s);

			} else if (!ACTION_AUDIO_TRACK_CHANGED.equals(action) && ACTION_AUDIO_ERROR.equals(action)) {
				// Error broadcasts replace the title with the message when one is present.
				String errorMessage = intent.getStringExtra(EXTRA_AUDIO_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	// Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	// item is not a live stream, and the device has telephony for the ringtone type; the first
	// failed check shows a toast, and otherwise SetRingtoneService is started with the item,
	// folder and type.
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		boolean externalStorageMounted = isExternalStorageMounted();
		if (externalStorageMounted) {
			Playlist p = playlist;
			if (p != null) {
				AudioItem a = p.isValidIndex(trackIndex) ? p.getItem(trackIndex) : null;
				if (a != null) {
					// a live stream cannot be used as a ringtone
					if (!a.type.isLiveStream()) {
						// devices without telephony cannot set a ringtone
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", a);
							intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", p.folder);
							intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	// Defaults to true when no telephony manager is available; only PHONE_TYPE_NONE counts as no
	// telephony.
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	// Before Android M no runtime check exists, so writing is assumed allowed.
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	// One listener serves both buttons; it tells them apart by the button argument.
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Records the pending request, then asks for confirmation; OK opens the system screen for this
	// package with request code 50, and cancel or back clears the pending values.
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Without the storage grant, a rationale dialog is shown first when the system asks for one;
	// the result comes back in onRequestPermissionsResult with the same code. With the grant the
	// ringtone step runs at once and the pending values are cleared.
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why the permission is needed before asking again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio177934.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;

										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_CODE_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Writing a ringtone copy needs mounted external storage.
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Maps the three ringtone types to display names; any other value throws
	// IllegalArgumentException.
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// build context menu
		Playlist p = playlist;
		// Entries are added only for a valid index; each uses the track index as item id and the
		// action as group id, so onContextItemSelected can recover both. The ringtone entry also
		// needs telephony.
		if (p != null && p.isValidIndex(trackIndex)) {
			AudioItem audioItem = p.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getString(R.string.Audio177934_activity_title);
		Analytics.trackEvent(EVENT_SECTION, "Play", "Audio177934");
	}

	private void expandPlaylist() {
		// (re)build the playlist in the background and save it afterwards
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177934.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio177934_PlaylistManager.class);
		// The expander playlist is passed through setLoadedPlaylist, and the resource arrays, file
		// name and save-after-expand flag travel as extras; the spinner runs until an EXPANDED or
		// expansion error broadcast arrives.
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
		e.id = "Audio177934/playlist_84";
		e.expandMode = Playlist.ExpandMode.AUTOMATIC;
		e.shuffleMode = getShuffleMode();
		e.repeatMode = getRepeatMode();
		e.ownerClass = getClass().getName();
		Audio177934_PlaylistManager.setLoadedPlaylist(e.build());
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio177934_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio177934_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio177934_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio177934_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void savePlaylist() {
		// The playlist is handed over through setLoadedPlaylist rather than inside the intent; the
		// intent carries only the file name.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177934.PlaylistManager.action.SAVE", null,
				this, Audio177934_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio177934_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void requestPlaylistLoad(long maxAgeMs) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177934.PlaylistManager.action.LOAD", null,
				this, Audio177934_PlaylistManager.class);
		// The maximum age in milliseconds goes to the manager, which answers with LOADED or
		// NOT_LOADED; the latter starts an expansion.
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	// LOADED adopts the manager's playlist, syncs it to the service, refreshes and saves it;
	// NOT_LOADED starts an expansion; EXPANDED adopts without saving and stops the spinner; only
	// an ERROR_EXPANDING error stops the spinner.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// the service's playlist is replaced too if it has none or the same one
				boolean isPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// isPlayingThisPlaylist is computed against the old playlist before it is
				// replaced, so the service switch below follows what was playing before the load.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio177934_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Modes saved in preferences override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// start the refresh
				expandPlaylist();

			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio177934_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();

			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
				// nothing to do

			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				String s = intent.getStringExtra(EXTRA_PLAYLIST_ERROR_STATUS);
				if (s != null) {
					// valueOf throws for a status name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}

			}
		}

	}

	// Registered in onStart for the completion and error broadcasts; both branches currently take
	// no action.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_SET_RINGTONE_COMPLETE.equals(action)) {
				// nothing to do
			} else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
				// nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Without a menu item yet, the request is remembered in startProgressWhenReady and
	// onCreateOptionsMenu starts it.
	private void startRefreshSpinner() {
		// expandActionView on the refresh item shows the spinner in place of the icon.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Collapses the refresh item and drops any spinner request still waiting for the menu.
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// true if the html differs from the last 7.html that could not be parsed
	private boolean hasNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	// True only with a bound cache service and a non-empty name whose file exists at the path the
	// service reports.
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Runs in the background to bring cache flags in line with files on disk and with the player's
	// state, returning whether any row changed; it reads the activity's fields directly from the
	// background thread.
	final class CacheSyncTask extends AsyncTask {
		Audio177934 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean needsRefresh = false;
			if (playlist != null && activity.audioCacheService != null) {
				// keepCachedFiles off makes every cached flag be cleared; resumeQueue restarts
				// downloads left in QUEUED.
				boolean keepCachedFiles = CacheSettings.isCacheEnabled();
				boolean resumeQueue = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean thisPlaylistPlaying = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item.
					AudioItem currentItem =
							thisPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					// Each pass checks isCancelled, so onStop's cancel ends the loop between
					// items.
					int count = activity.playlist.size();
					needsRefresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String trackAddress = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(currentItem);
							if (activity.audioCacheService.isAvailable(trackAddress)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackAddress);
								if (cacheItem.cached) {
									// cached file is gone or caching is off
									if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
										// A cached flag is cleared when the file is missing or
										// caching is off; a DOWNLOADED item is flagged cached when
										// its file is kept, or reset to NONE.
										activity.audioCacheService.setItemFlag(trackAddress, false);
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackAddress, true);
									} else {
										activity.audioCacheService.setItemStatus(trackAddress, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloadable items restart when auto-download is on;
								// items marked PLAYING or STREAMING that are not the service's
								// current track are reset to STOPPED.
								if (resumeQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!thisPlaylistPlaying || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(trackAddress, CacheItem.CacheState.STOPPED);
									needsRefresh = true;
								}
							}

							// mark the track that is currently playing
							if (thisPlaylistPlaying && isCurrentItem) {
								// The current track is marked STREAMING or PLAYING while the
								// service plays, PAUSED while paused, and left unchanged in any
								// other state.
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
								activity.audioCacheService.setItemStatus(trackAddress, newState);
								needsRefresh = true;
							}
						}
					}

				} else {
					// Without the player service only the cache flags are checked against the
					// files.
					int count = activity.playlist.size();
					needsRefresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String trackAddress = playlistItem.uri;
							if (activity.audioCacheService.isAvailable(trackAddress)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackAddress);
								if (cacheItem.cached) {
									if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(trackAddress, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackAddress, true);
									} else {
										activity.audioCacheService.setItemStatus(trackAddress, CacheItem.CacheState.NONE);
									}
								}
								needsRefresh = true;
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return needsRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the rows only when the task finished uncancelled, something changed and the
			// list still exists.
			Boolean needsRefresh = (Boolean) result;
			if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
