/*
 * Shows one audio playlist in a RecyclerView above a control panel, and drives playback by binding
 * to AudioService and sending it intents. A second bound service, AudioCacheService, handles
 * downloads, and CacheSyncTask checks each row's cache entry against the files on disk. onCreate
 * either builds the playlist from resource arrays or asks Audio178005_PlaylistManager to load or
 * expand it. The result comes back as a local broadcast that PlaylistManagerReceiver handles.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so the service and receiver fields are live only between those calls. Repeat
 * and shuffle modes are stored in shared preferences and copied to both the on-screen playlist and
 * the service's playlist. Context-menu actions are dispatched by group id; track info runs a
 * loading dialog (3) that starts a lookup, then shows a result dialog (2).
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

@SuppressWarnings("deprecation")
public class Audio178005 extends AndromoActivity
	implements View.OnClickListener,
	AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so it is shared by every instance of the activity; checkAccess asks it whether
	 * access is enabled for the key "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Shadowed by the local listIndex in onContextItemSelected, so that method reaches this field
	 * only as this.listIndex. It is used only as the argument to AdGate.getTitle when a share
	 * needs a fallback title.
	 */
	int listIndex = -1;

	/**
	 * Set true when the activity hands over a non-configuration instance and set false again in
	 * onPause.
	 */
	private boolean retainedInstance;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so a non-null value means the receiver is registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Non-null only after playerConnection has connected, and nulled in onDestroy. Every use is
	 * guarded, because intents can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. When it is null, the download, delete and purge actions
	 * fall back to startService intents or do nothing.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The playlist shown on screen. It may be a different object from the service's playlist;
	 * isSamePlaylist decides whether the two refer to the same list, and playerConnection can
	 * replace this with the service's instance.
	 */
	private Playlist playlist;

	// control panel part of display
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both tints start equal; applyThemeColors recomputes them from the toolbar theme, and
	 * inactiveColor becomes the theme's secondary text colour.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Background colour of the music_controls layout, taken from the toolbar text colour in
	 * applyColors.
	 */
	private int controlsColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * The last text given to setTrackTitleText, kept even if the view was missing. It is saved
	 * across recreation and compared against R.string.no_track to decide whether the title may be
	 * overwritten or cleared.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * A single Toast is reused, so a new mode message replaces the one showing instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Read again from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested becomes true as
	 * soon as bindService is called, so onStart does not bind twice and onStop still unbinds while
	 * the connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	/**
	 * Gate the context-menu entries and their handlers; ringtone, notification and alarm start off
	 * and share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true and no specific track is requested, track 0 starts once both the service and the
	 * playlist are ready; onCreate always resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Records a refresh-progress request made before the options menu existed; onCreateOptionsMenu
	 * honours it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) should be shown. It is cleared by that dialog's OK
	 * button or cancel, and saved so a recreated activity can fill the dialog again.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog and onSaveInstanceState
	 * find the info rows and the scroll view through it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is saved in onSaveInstanceState, reset
	 * to 0 for fresh info, and reapplied after the description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is loading. It is saved as a Parcelable so the lookup can
	 * restart after recreation, and cleared when the lookup finishes or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup. It is cancelled by the loading dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private MenuItem refreshMenuItem;
	/**
	 * volatile, so a value written on another thread is visible to the main thread. isNewBad7Html
	 * compares a uri against it, and it is saved across recreation.
	 */
	volatile String lastBad7Html;

	/**
	 * Both values are -1 when nothing is pending. The type is 1 (ringtone), 2 (notification) or 3
	 * (alarm), and the same number serves as the permission request code, so
	 * onRequestPermissionsResult can map the result back.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created while the activity is constructed, so the runnables posted by showTrackInfo and the
	 * loading-dialog paths run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by whichever of playerConnection or refreshPlaylistView finds both the service and the
	 * playlist ready first.
	 */
	private int autoPlayTrack = -1;
	private boolean titleBlinkVisible = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks
	 * while paused. It is started on the Paused state and stopped by resetTitleBlink, which also
	 * leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if(currentTimeView != null) {
				if(titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied, so ticks alternate: visible, invisible,
				// visible.
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * False when the service is not bound or no playlist is loaded, so callers treat "not bound"
	 * and "playing another list" alike.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if(audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so this always answers
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * With no TelephonyManager available, the device is treated as having a phone. Otherwise
	 * PHONE_TYPE_NONE means it cannot take calls, which setAsRingtone and the context menu use to
	 * refuse the ringtone option.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if(manager == null) {
			return true;
		}
		return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Progress is shown by expanding the refresh item's action view. If the menu has not been
	 * created yet, the request is stored in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, so a stopped expansion cannot start progress later when
	 * the menu appears.
	 */
	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

///////////////////////////////////////////////////////////////////////////////
// Section:		Service helpers
///////////////////////////////////////////////////////////////////////////////

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service is read from its serviceRef; the
			// same pattern is used in playerConnection.
			ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;
			// Selects audio_cache.dat as the cache's current file, then merges in and deletes the
			// file named after this activity. This must run before CacheSyncTask reads any
			// entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio178005_cache.dat");
			// The sync task starts here rather than in onStart because it needs audioCacheService;
			// onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio178005.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			// Redraws the controls first, so the seek bar and buttons reflect the service before
			// the playlists are reconciled below.
			refreshControls();
			if(audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if(state == AudioService.PlaybackState.Paused) {
					if(titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			if(playlist != null) {
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service already holds this same playlist, the activity and adapter
					// adopt the service's instance, so both share one current index and player
					// state. If the service has no usable playlist, it is given the on-screen one.
					// If it holds a different non-empty list, it is left alone.
					if(servicePlaylist != null && servicePlaylist.size() != 0) {	// service has a viable playlist
						if(playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					}
					// Auto-play waits until here because it needs a bound service. A specific
					// autoPlayTrack takes precedence over the generic autoPlayPending, which
					// starts track 0, and both are cleared so the track plays only once.
					if(autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if(autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Looks up the seek bar again on every call, because onStop nulls it. When the service is
	 * playing another playlist or is unbound, the panel is disabled and reset to 0:00 and "no
	 * track".
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null) {
			return;
		}
		if(audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if(audioService.hasTrack()) {
				// The seek bar's range is the service's duration, so the progress values and the
				// seekTo calls in the listener below use the same units.
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached or it still shows no_track, so
				// an error message or other status set earlier stays visible.
				if(trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				// A position of -1 is treated as unknown and shown as 0:00.
				if(seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				if(totalTime != -1) {
					setTotalTimeText(TimeFormatter.format(totalTime));
				} else {
					setTotalTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					// Starts the once-per-second progress loop; progressUpdater keeps reposting
					// itself only while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only when the service is playing this playlist. Otherwise
			// the time label follows the thumb but playback is untouched.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar v, int value, boolean fromUser)
				{
					if(fromUser && audioService != null) {
						if(isPlayingThisPlaylist()) {
							audioService.seekTo(value);
						}
						setCurrentTimeText(TimeFormatter.format(value));
					}
				}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// service is not bound or is bound, but not playing this playlist
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			resetTitleBlink();
			// Rows are redrawn so they reflect that this playlist is not the one playing.
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Polls the service once per second through seekBar.postDelayed. The loop ends on the first
	 * tick where the service is not playing or the seek bar has been nulled by onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if(audioService != null) {
				if(seekBar != null) {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View element)
	{
		if(element != null) {
			final int id = element.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Play hands the on-screen playlist to the service before the PLAY intent, and
					// passes the playlist's current index (0 when there is no playlist) as the
					// track to start.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String eventActionPlay = getString(R.string.Audio178005_activity_title);
					String eventLabelPlay = getEventPrefix() + eventActionPlay;
					Analytics.logEvent("Audio", "Play", "Audio178005");
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if(id == R.id.prev) {
				// When the service is playing this list, it moves to the previous track itself.
				// Otherwise only the on-screen selection moves, and the rows are redrawn to show
				// it.
				if(isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if(playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if(playlist != null) {
					// Same split as previous: the service advances when it is playing this list,
					// otherwise the local playlist moves with reason MANUAL.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is
				// treated as on and switches to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
				// the new mode each time.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF: // repeat off, now repeat one
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK: // repeat one, now repeat all
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS: // repeat all is on, now repeat off
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// Section:		Utilities and helpers
///////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the playlist's repeat mode. The mode saved to
	 * persistent storage is used first; otherwise it is taken
	 * from the playlist, then from the audio service.
	 *
	 * @return Repeat mode specified by Playlist.RepeatMode enum.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// readSavedRepeatMode falls back to OFF when the key is absent, so the playlist and
		// service values are consulted only when getPrefs returns null.
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Gets the playlist's shuffle mode. The mode saved to
	 * persistent storage is used first; otherwise it is taken
	 * from the playlist, then from the audio service.
	 *
	 * @return Shuffle mode specified by Playlist.ShuffleMode enum.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same rule as getRepeatMode: with preferences available, an unset key yields SEQUENTIAL,
		// and the playlist or service value is never reached.
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads repeat mode from SharedPreferences.
	 *
	 * @return Saved repeat mode or null if the preferences are unavailable.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if(preferences != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
			// name, so only values written by setRepeatMode should be stored under this key.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Reads shuffle mode from SharedPreferences.
	 *
	 * @return Saved shuffle mode or null if the preferences are unavailable.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if(preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Restores the saved list scroll position.
	 */
	private void restoreListScroll()
	{
		// Uses the activity-private preferences from getPreferences, not getPrefs, so the scroll
		// position is stored apart from the repeat and shuffle modes.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			final int index = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the list scroll position, current track index,
	 * and player state to SharedPreferences.
	 */
	private void saveListScroll()
	{
		if(layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// A list with no fully visible row reports NO_POSITION; storing 0 keeps
			// restoreListScroll from scrolling to -1.
			if(firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstItem);
					if(playlist != null) {
						// playerState and currentTrack are written alongside the scroll index;
						// restoreListScroll reads back only listIndex.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Updates the shuffle and repeat indicators from the current modes.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void playTrack(int listIndex)
	{
		if(playlist != null) {
			// The playlist's current index is set first, so the adapter and any service that
			// shares this playlist agree on which row is current.
			playlist.setCurrentIndex(listIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item is looked up through the adapter. When there is no adapter, no item at that
		// index, or no bound service, nothing is sent.
		AudioItem item = (adapter != null ? adapter.getItem(listIndex) : null);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent
					= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", listIndex);
			startService(serviceIntent);
			// Clearing the cached title view makes refreshControls' title check true, so the new
			// track's now-playing text replaces the old title.
			trackTitleView = null;
			if(!serviceBound) {
				serviceBindRequested = true;
				// The same PLAY intent is reused to bind, so a service that was never connected is
				// created and connected while it starts.
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached. statusText is updated even when the view is
	 * missing, so the text is saved and reapplied after recreation.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar()
	{
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Null or empty text is ignored, and the single Toast is updated in place and shown again.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// The on-screen playlist is reshuffled whenever SHUFFLE is chosen. Choosing SEQUENTIAL
		// only changes the flag and leaves the current order as it is.
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the
				// on-screen one. When both names refer to the same object, the shuffle above
				// already reordered it, hasSameOrder is true, and it is not shuffled a second
				// time.
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					// on screen playlist does not match audio service playlist
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// Stored under PLAYLIST_MODE, the key readSavedShuffleMode reads, so the choice
				// outlives the activity and wins over playlist values in getShuffleMode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The service is told first, so a track already playing follows the new mode; the
		// on-screen playlist and the stored preference follow.
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Gets preferences file for this activity.
	 *
	 * @return The preferences file.
	 */
	private SharedPreferences getPrefs()
	{
		// One named private preferences file holds the repeat and shuffle modes.
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Show or hide play or pause button in main view.
	 * @param playing True if audio playing, false for stopped or paused.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A true argument is downgraded to false when the service is playing another playlist, so
		// the play button stays available for this one.
		if(playing) {
			// verify that service is playing something from this playlist
			playing = isPlayingThisPlaylist();
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Update repeat indicator icon.
	 * @param mode Playlist repeat mode enum.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// The drawable tells ONE_TRACK apart from the other modes, and the tint tells OFF
		// (inactiveColor) from the repeating modes (activeColor).
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			int color;
			switch(mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

				color = activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Update shuffle indicator icon.
	 * @param mode Playlist shuffle mode enum.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// SHUFFLE only retints and keeps whatever drawable is current; SEQUENTIAL resets the
		// drawable and applies inactiveColor.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			int color;
			switch(mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isNewBad7Html(String urlString)
	{
		// A null uri always gives false; otherwise the result is true unless the uri equals
		// lastBad7Html.
		return urlString != null && !urlString.equals(lastBad7Html);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the ringtone type chosen in requestRingtonePermission (1, 2 or 3),
		// and pendingTrackIndex supplies the track. Both pending fields are reset afterwards,
		// whether or not the grant succeeded.
		switch(requestCode) {
		case 1: { // ringtone
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: { // notification sound
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: { // alarm sound
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Runs after the write-settings check. It stores the pending request, then either explains and
	 * asks, asks directly, or, when storage access is already granted, sets the sound immediately
	 * and clears the pending state.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex)
	{
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED ) {	// don't have permission
			if( ActivityCompat.shouldShowRequestPermissionRationale( this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE: // cancel
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE: // OK
							// Uses pendingRequestType, not the ringtoneType argument, as the
							// request code; it was assigned from that argument at the start of
							// this method and can only be cleared to -1 by the other dialog
							// choices.
							ActivityCompat.requestPermissions( Audio178005.this,
									new String[] {
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType );
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				String[] permissions = new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions( this, permissions, ringtoneType );
			}
		} else {	// already have permission
			// permission is granted; so proceed and reset type
			switch(ringtoneType) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * On API 23 and later, changing the default sounds needs the system write-settings grant,
	 * which only the settings screen can give. OK opens that screen for this package with request
	 * code 50, and onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch( which ) {
				case DialogInterface.BUTTON_NEGATIVE: // cancel
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE: // OK
					Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
					intent.setData( Uri.parse( "package:com.belnorex.bible.king.james" ) );
					startActivityForResult( intent, 50 );
					break;
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 returns from the write-settings screen. If the grant is now present and a
		// request is still pending, the flow moves on to the storage-permission step with the same
		// type and track; otherwise the pending state is dropped.
		switch(requestCode) {
		case 50: {
			// Toggled WRITE_SETTINGS permission
			if(canWriteSettings()) {
				if(pendingRequestType != -1 && pendingTrackIndex != -1) {
					// permission is granted; proceed
					requestRingtonePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager service to expand the track resource arrays into a full
		// playlist and save it as Audio178005_playlist.json. The outcome arrives later as a
		// PLAYLIST_EXPANDED or ERROR broadcast.
		final Intent intent = new Intent("com.belnorex.bible.king.james.Audio178005.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio178005_PlaylistManager.class);

		// The expander gets the id, current modes and owner class but no tracks here; the playlist
		// it builds is placed in the manager's static slot before the intent is sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio178005/playlist_127"; // set the auto-generated folder name
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio178005_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178005_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178005_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178005_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178005_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178005_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Progress stays visible until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshProgress();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private TrackInfoLoader trackInfoLoader;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * The adapter is created once, with this activity as its context-menu and click listener;
	 * later calls only swap its playlist. Auto-play runs only when the service is stopped, or
	 * paused on a different playlist, so a paused track of this list is not restarted. The
	 * auto-play flags are cleared either way.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178005));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restored after the adapter is set, so the saved row index can be reached.
		restoreListScroll();
		if(playlist == null || audioService == null) {
			return;
		}
		if(autoPlayTrack >= 0) {
			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped()
					|| (audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if(autoPlayPending) {
			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped()
					|| (audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled, the share action is shown in the bar with its icon; otherwise it
		// is removed from the menu.
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is started now that refreshMenuItem is set.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items this method does not mark as handled are passed to the superclass. The two shuffle
		// items return false, so the superclass also sees them after the mode changes.
		boolean result = false;

		final int id = item.getItemId();

		if(id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if(id == R.id.refresh) {
			saveListScroll();
			expandPlaylist();
			String eventActionPlay = getString(R.string.Audio178005_activity_title);
			String eventLabelPlay = getEventPrefix() + eventActionPlay;
			Analytics.logEvent("Audio", "Refresh", "Audio178005");
			Analytics.logEvent("Audio", "Refresh", null);
			result = true;
		} else if(id == R.id.share) {
			// The share text comes from the service's now-playing text, with the stream uri
			// appended for remote items. Failing that, it is built from the on-screen current
			// item, and failing both, from the title AdGate gives.
			String artistNameTitleDisplayed = "";
			if(audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					artistNameTitleDisplayed = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isRemote()) {
					if(artistNameTitleDisplayed.length() > 0) {
						artistNameTitleDisplayed += " ";
					}
					artistNameTitleDisplayed += currentItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				artistNameTitleDisplayed = buildTrackLabel(playlist.getCurrentItem());
			}
			if( artistNameTitleDisplayed.length() == 0 ) {
				String appName = AdGate.getTitle(this, listIndex);
				artistNameTitleDisplayed = getString( R.string.listening_to, appName );
			}
			Intent shareIntent = new Intent( Intent.ACTION_SEND );
			shareIntent.setType( "text/plain" );
			shareIntent.putExtra(Intent.EXTRA_TEXT, artistNameTitleDisplayed);
			startActivity(shareIntent);
			result = true;
		} else if(id == R.id.repeat_mode_off) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if(id == R.id.repeat_mode_single) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if(id == R.id.repeat_mode_all) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if(id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
		} else if(id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			result = true;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens and checks the submenu entries that match the current
		// modes. A repeat mode other than ALL_TRACKS or ONE_TRACK is shown as off.
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				int id = R.id.shuffle_mode_on;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				item = subMenu.findItem(id);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem( R.id.repeat_mode );
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				int id;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(id);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it when possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Keeps the service's track selected in the new playlist. If the service's list neither
		// matches the on-screen playlist nor is the same playlist as the new one, it is left
		// unchanged. For example, if the service's index 3 no longer holds its current item and
		// that item sits at index 5 of the new list, the new list's current index becomes 5.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							// Looked up by item first, then by uri, so a track can still be found
							// when the new list holds an equal uri under a different item.
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before this.playlist is replaced. It is false when the service is
				// unbound or is playing a playlist other than the one on screen, so a loaded list
				// never takes over a service busy with another list.
				boolean syncPlayerWithPlaylistOnLoad = true;
				if(audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncPlayerWithPlaylistOnLoad = false;
				}
				// save repeat and shuffle modes, in case these
				// were changed while saving (backing out) or
				// loading (rotating).
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist is passed through the manager's static slot, not through the
				// broadcast intent.
				Playlist loadedPlaylist = Audio178005_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded playlist is saved back at once, and the controls and pause blink
					// are refreshed because the playlist instance changed.
					savePlaylistFile();
					if(syncPlayerWithPlaylistOnLoad) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if(audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if(state == AudioService.PlaybackState.Paused) {
							if(titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except nothing is saved here, because
				// expandPlaylist asks the manager to save after expanding.
				boolean syncPlayerWithPlaylistOnLoad = true;
				if(audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncPlayerWithPlaylistOnLoad = false;
				}
				// save repeat and shuffle modes, in case these
				// were changed while saving (backing out) or
				// loading (rotating).
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio178005_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if(syncPlayerWithPlaylistOnLoad) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress is stopped even when no playlist came back, so the refresh indicator
				// cannot stay visible.
				stopRefreshProgress();
			} else if("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws for a status string that is not a PlaylistStatus constant.
					// Only ERROR_EXPANDING has an effect: it ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu items carry the row index as their item id and the action as their group id,
		// matching how onCreateItemContextMenu and the adapter add them.
		int listIndex = item.getItemId();
		boolean result = true;
		if(listIndex != View.NO_ID) {
			switch(item.getGroupId()) {
			case 6: // track info
				if(playlist != null) {
					final AudioItem infoItem = playlist.getItem(listIndex);
					if(infoItem != null) {
						// Dialog 3 is only the loading indicator; its onPrepareDialog reads
						// pendingTrackItem and starts the lookup.
						pendingTrackItem = infoItem;
						showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				// Each sound type first makes sure settings can be written. With the grant
				// present, it goes straight to the storage-permission step; otherwise it starts at
				// the settings screen, which leads back to the same step.
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(1, listIndex);
					} else {
						requestWriteSettingsPermission(1, listIndex);
					}
				}
				break;
			case 2: // notification sound
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(2, listIndex);
					} else {
						requestWriteSettingsPermission(2, listIndex);
					}
				}
				break;
			case 3: // alarm sound
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(3, listIndex);
					} else {
						requestWriteSettingsPermission(3, listIndex);
					}
				}
				break;
			case 4: // share
				if(shareEnabled) {
					Intent shareIntent = null;
					if( playlist != null ) {
						AudioItem shareItem = playlist.getItem(listIndex);
						if(shareItem != null)
						{
							String shareText = buildTrackLabel(shareItem);
							if( shareText.length() == 0 ) {
								shareText = getString( R.string.listening_to,
										com.belnorex.bible.king.james.AdGate.getTitle( this, this.listIndex ) );
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11: // download and play
				if(playlist != null) {
					AudioItem playItem = playlist.getItem(listIndex);
					if(playItem != null && playItem.isDownloadable()
							&& !playItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise resolve to one
						// shared instance, and the track index and title carried here would be
						// lost.
						int requestCode = IdGenerator.next();

						final Playlist listPlaylist = playlist;
						final String trackTitle = playItem.title;

						Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

						if(listPlaylist != null) {
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", listPlaylist.id);
						}
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178005_PlaylistManager.getActionPrefix());

						if(trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
						}

						// add intent to load playlist as backup in case
						// playlist was purged from memory
						Intent loadIntent = Audio178005_PlaylistManager.createLoadIntent(this, "Audio178005_playlist.json");
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent onCompleteIntent =
							PendingIntent.getService(this, requestCode, playIntent, 0);
						if(onCompleteIntent != null) {
							// When the cache service is bound, it downloads directly and fires
							// onCompleteIntent to start playback. Otherwise a DOWNLOAD intent with
							// AUTOPLAY true and the same completion intent starts it.
							if(audioCacheService != null) {
								audioCacheService.startDownload(playItem.uri, false, true, onCompleteIntent);
							} else {
								Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", playItem.uri);
								intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", onCompleteIntent);
								startService(intent);
							}
							String eventActionPlay = getString(R.string.Audio178005_activity_title);
							String eventLabelPlay = getEventPrefix() + eventActionPlay;
							Analytics.logEvent("Audio", "Play", "Audio178005");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download
				if(playlist != null) {
					AudioItem downloadItem = playlist.getItem(listIndex);
					if(downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.type.isLiveStream() ) {
						// Same dispatch as download-and-play but without autoplay: a direct call
						// when bound, otherwise a DOWNLOAD intent.
						if(audioCacheService == null) {
							Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(downloadItem.uri);
						}
					}
				}
				break;
			case 13: // purge
				// Cancelling needs the bound cache service; without it, the purge action does
				// nothing.
				if(playlist != null && audioCacheService != null) {
					AudioItem purgeItem = playlist.getItem(listIndex);
					if(purgeItem != null) {
						audioCacheService.cancelDownload(purgeItem.uri);
					}
				}
				break;
			case 14:
			case 15: { // play selected
				playTrack(listIndex);
				String eventActionPlay = getString(R.string.Audio178005_activity_title);
				String eventLabelPlay = getEventPrefix() + eventActionPlay;
				Analytics.logEvent("Audio", "Play", "Audio178005");
				break;
			}
			case 16: { // pause
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; on any other row they do nothing.
				if(audioService != null && playlist != null) {
					boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
					if(isCurrentService && playlist.isCurrentIndex(listIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			}
			case 17: { // stop
				if(audioService != null && playlist != null) {
					boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
					if(isCurrentService && playlist.isCurrentIndex(listIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			}
			case 18: { // rewind selected
				if(audioService != null && playlist != null) {
					boolean doUpdate = false;
					boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the track playing now, the service seeks to 0 and the cache entry's size
					// is set to 0. For any other row, only the cache entry is changed, which needs
					// the bound cache service, and the rows are redrawn only when something
					// changed.
					if(isCurrentService && playlist.isCurrentIndex(listIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
						}
						doUpdate = true;
					} else {
						if(audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
							doUpdate = true;
						}
					}
					if(doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // delete download
				if(playlist != null) {
					AudioItem deleteItem = playlist.getItem(listIndex);
					if(deleteItem != null) {
						// Deletion goes through a DELETE intent when the cache service is unbound,
						// and through a direct call otherwise.
						if(audioCacheService == null) {
							Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(deleteItem.uri);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	private String buildTrackLabel(AudioItem item)
	{
		// Builds "title (artist, album, year)" with only the parts that are present, then the uri
		// for remote items. For example, title "A", no album, artist "B" and year "2" give "A (B,
		// 2)". An item with no title falls back to its uri. The result is always wrapped in the
		// listening_to string.
		String label = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				label = title;
				if(hasArtist || hasAlbum || hasYear) {
					label += " (";
					if(hasArtist) {
						label += artist;
						if(hasAlbum) {
							label += ", " + album;
						}
						if(hasYear) {
							label += ", " + year;
						}
					} else if(hasAlbum) {
						label += album;
						if(hasYear) {
							label += ", " + year;
						}
					} else if(hasYear) {
						label += year;
					}
					label += ")";
				}
				if(item.isRemote()) {
					if(label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				final String url = item.uri;
				if(url != null && url.length() > 0) {
					label = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
	{
		// An invalid index or missing playlist leaves the menu empty. Each entry's group id is the
		// action code that onContextItemSelected switches on, and its item id is the row index.
		if(playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem selectedItem = playlist.getItem(listIndex);
			if(selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone-capable device, matching the check
			// setAsRingtone repeats.
			if(ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Fills the track info dialog fields from an item and its stream metadata.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata2 info)
	{
		// TrackMetadata2.empty() is compared by reference, so only that shared instance, or null,
		// counts as "no metadata". With metadata, the title becomes the item title, a blank line,
		// then the stream's song title, and the stream block lists status, listeners, peak,
		// maximum and bitrate, one per line.
		if(info != null && info != TrackMetadata2.empty()) {
			String linefeed = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + linefeed + linefeed + info.getSongTitle()
					: item.title;
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + linefeed
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + linefeed
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + linefeed
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those three rows of
		// the info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfo()
	{
		// Fresh info starts at the top of the dialog's scroll view.
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info; onPrepareDialog fills its views.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
	{
		// The lookup is finished, so the task and pending item are cleared before the dialog
		// switch runs.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			// The dialog changes are posted to handler and run on the activity's thread: the
			// loading dialog is removed, the fields are filled, and dialog 2 is shown at the top.
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logEvent("Audio", "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 2: { // track info
			// Skipped when no info is meant to be shown or the dialog view was never inflated,
			// which leaves the views as they were.
			if(!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(view != null) {
				view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			{
				// Each optional section (artist, album, year, stream metadata, description) shows
				// its heading, divider and text together when its field is non-empty, and hides
				// all three otherwise.
				View labelView = (View)trackInfoView.findViewById(R.id.artist_heading);
				View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}

			{
				View labelView = (View)trackInfoView.findViewById(R.id.album_heading);
				View lineView = (View)trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}

			{
				View labelView = (View)trackInfoView.findViewById(R.id.year_heading);
				View lineView = (View)trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}

			{
				View labelView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				View lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}

			{
				View labelView = (View)trackInfoView.findViewById(R.id.description_heading);
				View lineView = (View)trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier could be clamped to the shorter content. Only
							// the description section restores the scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case 3: { // loading track info
			// Showing the loading dialog is what starts the lookup, so dialog 3 must be shown only
			// after pendingTrackItem has been set.
			if(pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if(item.type.isLiveStream()) {
					// Live streams fetch their metadata with MetadataLoader when the uri differs
					// from lastBad7Html; otherwise the basic info is shown at once without a
					// request.
					if(isNewBad7Html(item.uri)) {
						// Internet radio: load the stream's metadata
						pendingTrackItem = item;
						MetadataLoader task = new MetadataLoader(new Audio178005$16(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// stream metadata is known to be unavailable, so show the basic info
						showTrackInfo(item, TrackMetadata2.empty());
					}
					break;
				}
				// local or Internet file
				pendingTrackItem = item;
				MetadataCallback callback = new Audio178005$17(this, item);
				if( item.isAsset() ) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String assetPath = item.uri;
						String dir = playlist != null ? playlist.folder : null;
						// An asset uri is resolved under the playlist's folder when one is set;
						// for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if( dir != null
								&& !"".equals( dir ) ) {
							assetPath = dir + "/" + assetPath;
						}
						task.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
					} catch( IOException e ) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if(handler != null) {
							handler.post(new Audio178005$18(this, item));
						}
					}
				} else {
					// Tracks that are not assets are read from their uri by StreamInfoTask.
					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				}
			} else {
				// With no pending item, for example when the dialog is prepared again after the
				// lookup ended, a runnable is posted instead and the error is logged.
				if(handler != null) {
					handler.post(new Audio178005$19(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		}
	}

	private static String getEventPrefix()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone for the ringtone type. The first check that fails shows its own toast. Only
		// then does SetRingtoneService get the item, folder and type.
		if(isExternalStorageMounted()) {
			AudioItem item = null;
			if(playlist != null) {
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						String name = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
								Toast.LENGTH_LONG).show();
					} else if(!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String name = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types have names; any other value throws, so callers
			// must pass one of them.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as NO_POSITION (-1), are ignored.
		if(position < 0) {
			return;
		}
		playTrack(position);
		String eventActionPlay = getString(R.string.Audio178005_activity_title);
		String eventLabelPlay = getEventPrefix() + eventActionPlay;
		Analytics.logEvent("Audio", "Play", "Audio178005");
	}

	////////////////////////////////////////////////// playlist changes

	private void loadPlaylistFile(long maxAge)
	{
		// Asks the playlist manager to load Audio178005_playlist.json, passing maxAge in
		// milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		final Intent intent = new Intent(
				"com.belnorex.bible.king.james.Audio178005.PlaylistManager.action.LOAD", null,
				this, Audio178005_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178005_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistFile()
	{
		final Intent intent = new Intent(
				"com.belnorex.bible.king.james.Audio178005.PlaylistManager.action.SAVE", null, this,
				Audio178005_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178005_playlist.json");
		// The playlist to save is handed over through the manager's static slot before the SAVE
		// intent is sent.
		Audio178005_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected final void applyColors(int toolbarTextColor, int toolbarIconColor)
	{
		// -1 means no colour was given, and the controls background keeps its current colour.
		if(toolbarTextColor != -1) {
			controlsColor = toolbarTextColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(toolbarIconColor);
	}

	private void applyThemeColors(int color)
	{
		// without a given color, take the active color from toolbar_theme
		if(color == -1) {
			int theme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if( theme != 0 ) {
				color = ThemeUtils.getTextColor( ThemeUtils.wrapTheme( this, theme ) );
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if( theme != 0 ) {
			// The inactive tint is the theme's secondary text colour derived from activeColor;
			// without toolbar_theme it equals activeColor.
			inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.wrapTheme( this, theme ), activeColor );
		}

		// apply colors only to UI elements specified in layout
		ImageView iv = (ImageView)findViewById(R.id.play);
		if(iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if(iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if(iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if(iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateModeIcons retints them once the
		// modes are known.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if(iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if(iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	////////////////////////////////////////////////// Handle AndromoActivity activity abstract methods

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio178005_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean checkAccess()
	{
		// The base activity calls this to decide whether the screen may be used.
		return adHelper.isEnabled(this, "none");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The activity runs through these steps in order: base setup, inflating the controls stub,
		// wiring the buttons, the list, restoring saved state, reading auto-play, and obtaining
		// the playlist. The playlist step can call refreshPlaylistView, which needs the
		// RecyclerView and layout manager set up first.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio178005_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo;
		if(savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was in progress, so it counts as restoring track
			// info even if the dialog was not yet showing.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity after
		// rotation does not start the track again.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading or expanding, an expandable playlist is loaded
		// from its saved file and a fixed playlist is built here from the resource arrays. When
		// the manager is busy, its broadcast will deliver the playlist.
		if(!Audio178005_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178005_track_types,
					R.array.Audio178005_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the maximum age used on a fresh display; 0 is passed
				// when track info is being restored.
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio178005/playlist_127";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio178005_track_files,
						R.array.Audio178005_track_titles,
						R.array.Audio178005_track_descriptions,
						R.array.Audio178005_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();
				// A fixed playlist is built synchronously, so the list can be filled immediately
				// without waiting for a broadcast.
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				// Both flags are recomputed only on a fresh start; after recreation they were
				// already restored from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178005_track_types,
						R.array.Audio178005_track_files);
			}
			if(Audio178005_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	public void onDestroy()
	{
		// The lookup is cancelled so its result is not delivered to a destroyed activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id) {
		case 2: { // track info
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its rows.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
			break;
		}
		case 3: { // loading track info
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the loading dialog stops the lookup and removes the dialog, so the next
			// request builds a new one. If no task is running, the cancel changes nothing.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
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
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, so returning to the activity restores the
		// same rows.
		saveListScroll();
		retainedInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reloaded on return. A list left in the EXPANDED state is
		// expanded again; a SAVED one is reloaded if its file is less than 24 hours old.
		if(playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio178005_PlaylistManager.loadStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60000); // 24 hours in milliseconds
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
		// Marks that the activity is being recreated with a retained instance, for example on a
		// configuration change.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if( pendingTrackItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem );
		}
		outState.putString( "LastBad7Html", lastBad7Html );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// When the info dialog is showing, the scroll offset is read from the live scroll view so
		// the recreated dialog reopens at the same place.
		if( showingTrackInfo
				&& trackInfoView != null) {
				View v = trackInfoView.findViewById( R.id.scrollview );
				if( v != null ) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
		// serviceBindRequested blocks a second bind until onStop unbinds.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once per start, because onStop nulls the field after
		// unregistering it.
		if(serviceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio178005.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Runs before the connection arrives, so the panel first shows the disabled state;
		// onServiceConnected refreshes it again.
		refreshControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, which would
		// write the file itself.
		if(playlistExpandable) {
			if(!Audio178005_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even if only a bind was requested, so a pending connection is released along
		// with a live one.
		if(serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		resetTitleBlink();

		// The cached views are dropped, so the next lookups find the current layout.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Runs on a background thread after the cache service binds. For each playlist row, it makes
	 * the cache entry agree with the file on disk, and, when the player is bound, with what is
	 * actually playing. doInBackground returns whether any entry changed, and onPostExecute then
	 * redraws the list on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio178005 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The service reference is read once, so the whole pass uses the same service even if
			// the field changes meanwhile.
			AudioService audioService = activity.audioService;
			boolean needNotify = false;
			if(activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is playing, so isSameTrack
					// matches no row.
					AudioItem playItem = (isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					for(int i = 0, c = activity.playlist.size(); i < c; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							boolean isNowPlayingTrack = item.isSameAs(playItem);
							if(activity.audioCacheService.isAvailable(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								// A pinned entry is unpinned when caching is off or its file is
								// missing. A DOWNLOADED entry becomes pinned if its file exists
								// and caching is on; otherwise its state is reset to NONE. For
								// example, a DOWNLOADED entry whose file name is set but whose
								// file was deleted ends up as NONE.
								if(ci.cached) {
									if(!(cacheEnabled && (activity.audioCacheService != null
										&& ci.fileName != null && ci.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) )) {
										activity.audioCacheService.setItemFlag(url, false); // unpinned if no longer cached
										needNotify = true;
									}
								} else if(ci.state == CacheItem.CacheState.DOWNLOADED) { // cached
									if(cacheEnabled && (activity.audioCacheService != null
										&& ci.fileName != null && ci.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) ) {
										activity.audioCacheService.setItemFlag(url, true); // pinned if cached
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE); // removed state if no longer cached
									}
									needNotify = true;
								}
								CacheItem.CacheState state = ci.state;
								// With auto-download on, QUEUED rows start downloading, unless the
								// item is not downloadable or is a live stream.
								if(autoDownload
										&& (state == CacheItem.CacheState.QUEUED)) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									if(!isPlayingThisPlaylist || !isNowPlayingTrack) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										needNotify = true;
									}
								}
							}
							// The row now playing gets STREAMING or PLAYING while the service
							// plays, or PAUSED when it is paused. In any other player state, the
							// row is left as it is.
							if(isPlayingThisPlaylist
									&& isNowPlayingTrack) {
								CacheItem.CacheState state;
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if(audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue; // not playing or paused, so continue
								}

								activity.audioCacheService.setItemStatus(url, state);
								needNotify = true;
							}
						}
					}
				} else {
					// Without a bound player, only the on-disk checks run, and playback states are
					// left alone.
					for(int i = 0, c = activity.playlist.size(); i < c; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							if(activity.audioCacheService.isAvailable(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								if(ci.cached) {
									if(!(cacheEnabled && (activity.audioCacheService != null
										&& ci.fileName != null && ci.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) )) {
										activity.audioCacheService.setItemFlag(url, false); // unpinned if no longer cached
										needNotify = true;
									}
								} else if(ci.state == CacheItem.CacheState.DOWNLOADED) { // cached
									if(cacheEnabled && (activity.audioCacheService != null
										&& ci.fileName != null && ci.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) ) {
										activity.audioCacheService.setItemFlag(url, true); // pinned if cached
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE); // removed state if no longer cached
									}
									needNotify = true;
								}
							}
						}
					}
				}
			} else if( activity.playlist != null ) {
				// we have a playlist, but cache service not bound yet
				AudioCacheService acs = activity.audioCacheService;
			}
			return needNotify;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needNotify = (Boolean)result;
			// The list is redrawn only if some entry changed and the task was not cancelled, for
			// example by onStop.
			if(!isCancelled()
					&& needNotify) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void resetTitleBlink()
	{
		// Needs the time view to exist. It stops the blinker and leaves the elapsed time visible,
		// whatever phase the blink was in.
		if(titleBlinker != null
				&& currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist or is unbound, so
			// they cannot overwrite this screen's panel.
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state) {
				// Preparing shows the new title, the pause button and a zeroed position before
				// playback begins.
				case Preparing: {
					if(audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetTitleBlink();
					// Stopping blanks the title unless it already shows no_track, which stays.
					if(statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				}
				case Playing: {
					refreshControls();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;
				}
				case Paused:
					updatePlayPauseButtons(false);
					if(titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows, so each row reflects the new playback
				// state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The broadcast's position drives the seek bar and label directly, alongside
					// the once-per-second poll.
					final int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped, unless the title still reads no_track, which matches the Stopped
				// handling above.
				if(nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if(audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitleText(nowPlayingText);
			} else if("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
}
