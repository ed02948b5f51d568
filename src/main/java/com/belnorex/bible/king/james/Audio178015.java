/*
 * Runs one audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * controls playback by sending intents to a bound AudioService, then mirrors the service's state
 * in the seek bar, time labels, title and play/pause buttons. onStart binds the playback and cache
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so service references and receivers are live only between those two calls. Playlists arrive from
 * the playlist manager service as PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, after which the
 * list, the local playlist and the service's playlist are brought into step. Shuffle and repeat
 * choices are kept in shared preferences and take precedence over a playlist's own modes, while a
 * per-track context menu offers track info, sharing, cache actions and setting a track as a
 * ringtone, notification or alarm sound.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons, its own
 * context-menu and item-click listener for the list adapter, and the owner of all playback and
 * cache UI state. Most methods null-check audioService, playlist and the cached views because any
 * of them can be missing depending on where the activity is in its lifecycle and whether a service
 * connection has arrived.
 */
public class Audio178015 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	private static boolean firstRun = true;

	/**
	 * Assigned only in applyColors when a colour other than -1 is passed, and painted onto the
	 * music_controls layout at the same time.
	 */
	private int backgroundColor;		// Background color for Music Controls Layout (-1 for default)
	/**
	 * Saved and restored under StatusText across recreation, and compared with the no_track string
	 * to decide whether a service title may overwrite what is shown.
	 */
	private String statusText;			// Current status (track title) text

	/**
	 * Filled from the binder in onServiceConnected and nulled in onDestroy; because it is absent
	 * until binding completes, nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Marks a bind call that is in flight, so onStart does not issue a second bindService before
	 * the first connects; onStop unbinds when either this or serviceBound is set and then clears
	 * both.
	 */
	private boolean serviceBinding = false;
	/**
	 * Runs when the playback service binds. It stores the service, refreshes the controls,
	 * reconciles the local playlist with the service's playlist, and then fires any auto-play that
	 * was waiting for the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		    IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// When the service is already paused on this playlist, the time label blinks just as a
			// Paused broadcast would make it, so reopening the screen on a paused track looks the
			// same.
			if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused)
				if (blinkTask != null)
					blinkTask.start();
			// Check if the playlist has changed
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// Three outcomes: a service with no playlist or an empty one gets this playlist
				// outright; a service holding the same playlist replaces the local copy, so both
				// sides share one object and its current index; a service holding a different
				// non-empty playlist is left untouched.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Keep Audio Service up to date...
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					// Use the existing Playlist if it is the same one
					playlist = audioServicePlaylist;

					// Reset skip count
					audioService.startIndex = 0;

					audioService.setAutoResume(false);

					Playlist playlistCopy = playlist;
					// The adapter is pointed at the shared instance so its rows reflect the index
					// the service moves.
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlistCopy);
				}
				// autoPlayTrack, read from the AutoPlayTrack extra of the launching intent, takes
				// priority over autoPlayPending. Both are cleared after use so the start happens
				// once; for example AutoPlayTrack 3 plays index 3 and resets the field to -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);	// start from the beginning
					autoPlayPending = false;
				}
			}
			// Icons are redrawn after binding, when the service can also be consulted by the mode
			// getters.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
	    }

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
	    }
    };

	private AudioCacheService audioCacheService;
	/**
	 * True between a cache connection and either its disconnection or onStop; onStart binds the
	 * cache service only while this is false.
	 */
	private boolean cacheBound;

	/**
	 * When the cache service connects, the cache file is selected and merged first and only then
	 * is a CacheSyncTask started, so the task runs against the file chosen here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio178015_cache.dat");
			// A fresh task per connection; the activity reference is set before execute because
			// doInBackground reads every input through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio178015.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Clears the loader reference along with the flag.
			trackInfoLoader = null;
		}
	};

	/**
	 * Passed to AdGate.getTitle when a share text could not be built from a track.
	 */
	int currentTrackIndex = -1;

	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so a null field means that receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop, which also stops its per-track loop at the next isCancelled
	 * check.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// State Saved For Rotation
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog: captured from the live dialog in
	 * onSaveInstanceState, restored in onCreate, and applied in onPrepareDialog after the
	 * description is made visible.
	 */
	int trackInfoScrollY;
	/**
	 * The dialog's text fields are filled by showTrackInfo and restored from the bundle;
	 * onPrepareDialog hides a section's heading, line and text whenever its value is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is outstanding. It is saved as GettingTrackInfo, read back in
	 * onCreate, and consumed by onPrepareDialog when the progress dialog is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; cancelled with interruption when the progress dialog is cancelled or
	 * the activity is destroyed, and nulled once a result is shown.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a track uri by isNewBadHtml and saved under LastBad7Html; volatile makes a
	 * write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Set in onCreate from Playlist.isExpandable and saved across recreation; it gates the save in
	 * onStop and the reload or re-expansion in onRestart.
	 */
	private boolean playlistExpandable;	// Whether to attempt to expand playlist
	private boolean autoPlayPending;	// Whether to play immediately after expanding playlist

	// Tracking Activity State
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null when needRefreshAction
	 * is false, so the progress helpers must check it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;	// Saved state of progress indicator
	private boolean needRefreshAction;	// Whether to show refresh Action in Progress Menu
	/**
	 * True while the track info dialog is open. Its OK and cancel handlers clear it, and when it
	 * is restored as true in onCreate the playlist load is requested with a maximum age of 0
	 * instead of a day.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;										// Current Playlist
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Views are cached lazily by their setters; onStop nulls seekBar and trackTitleView so the
	 * next use looks them up in the current layout.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * requestCode and pendingTrackIndex carry the chosen sound type and track across the
	 * asynchronous permission dialogs and callbacks. A value of -1 means nothing is pending, and
	 * each path that ends the flow resets both.
	 */
	private int requestCode = -1;	// Used by Runtime Permission handling
	private int pendingTrackIndex = -1;	// Used by Runtime Permission handling

	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Toast shown when Shuffle or Repeat mode is changed
	private Toast toast = null;

	// Music Player Accent Color
	private int accentColor = 0xDFFFFFFF;
	/**
	 * ARGB defaults until applyTheme runs. The accent colour tints the transport controls and
	 * active shuffle or repeat icons, and the indicator colour tints inactive ones.
	 */
	private int indicatorColor = 0xDFFFFFFF;

	// File Save enabled (set to true as needed to support Ringtone, Alarm or Notification)
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both the context menu entries and the matching branches in
	 * onContextItemSelected, so a selection in a disabled group does nothing.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Track Sharing Enabled
	private boolean shareAllowed = true;
	/**
	 * onCreateOptionsMenu either pins the share action to the toolbar or removes it; shareAllowed
	 * separately controls the per-track share entry.
	 */
	private boolean showShareAction = true;

	// Blinking time display while paused
	private boolean titleBlinkOn = false;
	/**
	 * Created during construction, so it posts to the main looper; showTrackInfo and the info
	 * lookups post through it so dialog work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask unusedSyncTask;

	// Display rotation at creation
	private int displayRotation = -1;

	/**
	 * Static, so every instance shares one helper; checkAccess asks it whether access is enabled.
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

	// Track to play once the playlist is available
	private int autoPlayTrack = -1;

	/**
	 * Each tick flips time_current between visible and invisible. Paused broadcasts and
	 * onServiceConnected start it, and stopBlinking stops it and forces the label visible again so
	 * it does not stay hidden.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleBlinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				// Toggled after each tick, so successive ticks alternate between showing and
				// hiding.
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself a second later only while the service is
	 * playing, so the loop ends on pause or stop; refreshPlaybackUi starts it again.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					String position;
					// A position of -1 is passed through to the seek bar but the label shows 0:00
					// instead of formatting it.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						position = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(currentPosition);
						position = "0:00";
					}
					setCurrentTimeText(position);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressTask, 1000);
				}
			}
		}
	};

	private static final int DIALOG_TRACK_INFO = 2;		// ID of Track Info Dialog

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;	// ID of Track Info Progress Dialog

	/**
	 * Request codes double as sound-type selectors: the value given to requestPermissions comes
	 * back in onRequestPermissionsResult and is matched against these constants, as is the stored
	 * code in the already-granted branch of requestStoragePermission.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * start Refresh progress indicator action
	 */
	private void startRefreshProgress() {
		// Before the menu exists, startProgressWhenReady records the request so onCreateOptionsMenu can
		// start the indicator once the refresh item is found.
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view serves as the busy indicator;
			// stopRefreshProgress collapses it again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * stop Refresh progress indicator action (if refreshMenuItem available)
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Cleared even without a menu, so a later onCreateOptionsMenu does not restart an
		// indicator that has already been stopped.
		startProgressWhenReady = false;
	}

	/**
	 * Refresh Playback UI to match state of AudioService
	 */
	private void refreshPlaybackUi() {
		// Looked up on each refresh because onStop nulls the field; if the layout has no seek bar,
		// nothing else is refreshed.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		// The controls follow the service only while it holds this activity's playlist, in any
		// playback state; otherwise everything is reset to the idle no_track state below.
		if (audioService != null && isPlayingQueue()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// Audio is Loaded, so set Seek Bar to match current state of service
				seekBar.setMax(audioService.getDuration());
				// The service title is used only when the title view has not been looked up yet,
				// no text is set, or it still reads no_track, so an error or status text from a
				// broadcast is not overwritten.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getPosition();
				String position;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					position = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					position = "0:00";
				}
				setCurrentTimeText(position);
				String audioLength;
				int totalAudioLength = audioService.getDuration();
				if (totalAudioLength != -1)
					audioLength = TimeFormatter.format(totalAudioLength);
				else
					audioLength = "0:00";
				setTotalTimeText(audioLength);
				// Starts the once-a-second progress loop, which keeps re-posting itself while
				// playback continues.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTask, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is installed again on each refresh. A drag by the user seeks the
			// service only while this playlist is loaded there, but the time label follows the
			// thumb whenever the service exists.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingQueue())
							audioService.seekTo(progress);
						String time = TimeFormatter.format(progress);
						setCurrentTimeText(time);
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Play or pause visibility reflects the service's real playing state.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			String time = "0:00";
			setCurrentTimeText(time);
			time = "0:00";
			setTotalTimeText(time);
			setTrackTitle(getString(R.string.no_track));
			// The idle state also stops any blink and redraws the list so no row keeps a
			// now-playing marker.
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Save Current Playlist to internal storage
	 */
	private void savePlaylist() {
		// Save Current Playlist
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.SAVE",
				null,
				this,
				Audio178015_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178015_playlist.json");
		// The playlist object goes to the manager through setCurrentPlaylist, not through the
		// intent, which carries only the target file name; it is set before startService so it is
		// in place when the request is handled.
		Audio178015_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			// Forced visible because the last blink tick may have left the label hidden.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Build Track Label for track sharing in the format:
	 * 		"Title (Album, Artist, Year) Link"
	 * @param track track to build the label for
	 * @return "listening to" text for the track
	 */
	private String buildTrackLabel (AudioItem track) {
		String trackInfo = "";
		String result;
		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				// Add Title
				result = track.title;

				// Check contents of extended fields (album, artist, year)
				boolean album = track.album != null && track.album.length() > 0;
				boolean artist = track.artist != null && track.artist.length() > 0;
				boolean year = track.year != null && track.year.length() > 0;

				// Example: title Intro with an empty album, artist Reader and year 1999 gives
				// Intro (Reader, 1999); with an album, every present field follows it, comma
				// separated.
				if (album || artist || year) {
					// Add extended fields
					result += " (";
					if (album) {
						result += track.album;
						if (artist)
							result += ", " + track.artist;
						if (year)
							result += ", " + track.year;
					} else if (artist) {
						result += track.artist;
						if (year) {
							result += ", " + track.year;
						}
					} else if (year) {
						result += track.year;
					}
					result += ")";
				}
				// Add link
				if (track.isRemote()) {
					// Remote tracks get their uri appended after a space.
					if (result.length() > 0)
						result += " ";
					result += track.uri;
				}
				trackInfo = result;
			} else {
				// Use the uri if title not set
				if (track.uri != null && track.uri.length() > 0)
					trackInfo = track.uri;
			}
		}
		// A null track, or one with neither a title nor a uri, is formatted with an empty string
		// argument.
		trackInfo = getString(R.string.listening_to, trackInfo);
		return trackInfo;
	}
	
	/**
	 * Request that PlaylistManager Service load playlist from storage
	 * @param maxAgeMilliSecs Maximum age of playlist to load (in milliseconds)
	 */
	private void requestPlaylistLoad (long maxAgeMilliSecs) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.LOAD",
				null,
				this,
				Audio178015_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178015_playlist.json");
		// Tells the manager how old a saved playlist may be. onCreate and onRestart pass 86400000
		// ms, which is 24 hours, and onCreate passes 0 while track info is being shown or
		// restored.
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Show result of Track Info Request
	 * @param item AudioItem with track details
	 * @param trackMetadata TrackInfo to display
	 */
	void showTrackInfo (final AudioItem item, final TrackMetadata2 trackMetadata) {
		// The pending pair is cleared before the UI work is queued, so cancelling the progress
		// dialog after this point finds no task to cancel.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// Posting to the handler runs the dialog changes on the main thread whichever thread
			// calls this method.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String shoutcastCastInfo;
					// A null value or the very TrackMetadata2.empty() object (compared by
					// identity) means there is no stream data; only the item title is shown and
					// the stream section stays empty, which hides it.
					if (trackMetadata == null || trackMetadata == TrackMetadata2.empty()) {
						// No Data, show Title & Description Only
						trackInfoTitle = item.title;
						shoutcastCastInfo = "";
					} else {
						String separator = System.getProperty("line.separator");
						// Example: item title A and song title B give a dialog title of A, a blank
						// line, then B; an empty song title leaves just A.
						if (trackMetadata.getSongTitle().length() > 0) {
							// Show Request Title, Otherwise leave it empty
							trackInfoTitle = item.title
									+ separator
									+ separator
									+ trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status is shown as online and zero as offline; the current
						// and unique listener counts, peak, maximum and bitrate follow on their
						// own lines.
						String status = getString((trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastCastInfo = status
								+ separator
								+ getString(R.string.metadata_current_listeners,
									trackMetadata.currentListeners, trackMetadata.uniqueListeners);
						shoutcastCastInfo += separator
								+ getString(R.string.metadata_peak_listeners,
									trackMetadata.peakListeners);
						shoutcastCastInfo += separator
								+ getString(R.string.metadata_max_listeners,
									trackMetadata.maxListeners);
						shoutcastCastInfo += separator
								+ getString(R.string.metadata_bitrate,
									trackMetadata.bitrate);
					}
					trackInfoShoutcast = shoutcastCastInfo;
					// Artist, album and year are blanked so that onPrepareDialog hides those three
					// sections for this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					String trackDescription = item.description;
					trackInfoDescription = trackDescription;
					// The scroll offset is reset so a new description opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
					// The event logged next records Valid when the item uri differs from
					// lastBadHtml, and Invalid when it is equal or null.
					showDialog(DIALOG_TRACK_INFO);
					// Record Whether html has changed
					Analytics.logEvent(getActivityType(),
														"Show Track Info",
														isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Update Shuffle indicator to match Shuffle State
	 * @param shuffleState new State for Shuffle
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode shuffleState) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE only retints and keeps whatever drawable is already set; SEQUENTIAL and
			// every other mode restore the shuffle drawable in the inactive indicator colour.
			switch (shuffleState) {
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set shuffle indicator to new State
	 * @param shuffleState new State for Shuffle
	 */
	private void setShuffleMode (Playlist.ShuffleMode shuffleState, String announcement) {
		// The local playlist takes the mode, and switching to SHUFFLE reshuffles it at once.
		if (playlist != null) {
			playlist.shuffleMode = shuffleState;
			if (shuffleState == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		else
			audioServicePlaylist = null;
		// The service's playlist takes the same mode. For SHUFFLE it is reshuffled only when there
		// is no local playlist or hasSameOrder reports that its order differs from the local one.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleState;
			if (shuffleState == Playlist.ShuffleMode.SHUFFLE) {
				boolean activePlaylistNotMatch = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
				if (activePlaylistNotMatch)
					audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleState);
		// Saved under PLAYLIST_MODE as the enum name, which loadShuffleMode parses back with
		// valueOf; a stored name that is not a ShuffleMode constant would make valueOf throw.
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleState.name());
				edit.commit();
			}
		}
		// The options menu passes null, so only the indicator button shows a toast.
		if (announcement != null && announcement.length() > 0)
			showToast(announcement);
	}

	/**
	 * Update Repeat indicator to match Repeat State
	 * @param repeatState new State for Repeat
	 */
	private void updateRepeatIcon (Playlist.RepeatMode repeatState) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ALL_TRACKS and ONE_TRACK are tinted with the accent colour and OFF with the
			// indicator colour; ONE_TRACK also swaps in the repeat-one drawable, and any other
			// value is drawn as OFF.
			switch (repeatState) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode (Playlist.RepeatMode repeatState, String announcement) {
		// Repeat is set on the service itself, then on the local playlist, the icon and the
		// REPEAT_MODE preference, whatever playlist the service currently holds.
		if (audioService != null)
			audioService.setRepeatMode(repeatState);
		if (playlist != null)
			playlist.repeatMode = repeatState;
		updateRepeatIcon(repeatState);
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				String preferenceName = "REPEAT_MODE";
				String preferenceValue = repeatState.name();
				edit.putString(preferenceName, preferenceValue);
				edit.commit();
			}
		}
		if (announcement != null && announcement.length() > 0)
			showToast(announcement);
	}

	// Confirm Setting of RingTone, Notification & Alarm
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument; back or
		// an outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Update Play/Pause buttons based on playback state and type
	 * @param isPlaying Whether player is currently playing
	 */
	private void updatePlayPauseButtons (boolean isPlaying) {
		// Exactly one of play and pause is visible once the views are found: pause only while the
		// service is playing this activity's playlist, so playback of another playlist still shows
		// play here.
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingQueue();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	void prepareTrackInfoDialog() {
		// removeDialog discards the cached managed dialog, so the next showDialog calls
		// onCreateDialog again and inflates a new view.
		removeDialog(DIALOG_TRACK_INFO);
	}

	void refreshTrackInfo() {
		// Only the remembered scroll offset is reset, so the next dialog preparation scrolls the
		// description to the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Check whether text differs from the last bad 7.html content
	 * @param text 7.html Content
	 * @return true if text is set and differs from the last bad content
	 */
	private boolean isNewBadHtml (String text) {
		if (text == null)
			return false;
		// A null lastBadHtml makes any non-null text count as new, because equals(null) is false.
		return !text.equals(lastBadHtml);
	}
	
	@Override
	public final void onItemClick (int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			
			// Log event
			String eventName = Audio178015.getEventName();
			String eventValue = Audio178015.this.getString(R.string.Audio178015_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio178015");
		}
	}

	private void requestStoragePermission (int requestCode, int trackIndex) {
		// The arguments are stored first because the rationale dialog and the system permission
		// callback arrive later and read them back from the fields.
		this.requestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Three paths: explain and then ask, ask directly, or act at once when storage permission
		// is already granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick (DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The code passed to the system is the stored one, so
										// onRequestPermissionsResult can map it back to the sound
										// type.
										ActivityCompat.requestPermissions(Audio178015.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio178015.this.requestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Audio178015.this.requestCode = -1;
										Audio178015.this.pendingTrackIndex = -1;
										break;
									default:
										Audio178015.this.requestCode = -1;
										Audio178015.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel (DialogInterface dialog) {
								Audio178015.this.requestCode = -1;
								Audio178015.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already granted
			switch (this.requestCode) {
				// The stored code picks the RingtoneManager type; an unknown code does nothing,
				// and the pending pair is cleared afterwards in either case.
				case REQUEST_RINGTONE:
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.requestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Allow requesting of permission to write to settings
	 * @param requestCode Request Code for permission request
	 * @param trackIndex Track Index to process with permission request
	 */
	private void requestWriteSettingsPermission (int requestCode, int trackIndex) {
		this.requestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Always asks through a dialog. OK opens the system write-settings screen for this package
		// with request code 50, which onActivityResult matches to continue with the storage
		// permission step.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Audio178015.this.requestCode = -1;
								Audio178015.this.pendingTrackIndex = -1;
								break;
							default:
								Audio178015.this.requestCode = -1;
								Audio178015.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						Audio178015.this.requestCode = -1;
						Audio178015.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Show Toast with text specified, reusing the same Toast
	 * @param text text to display
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created lazily with empty text; the text is set on each call before showing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Set Total Time Text "m:ss" or "h:mm:ss"
	 * @param time formatted time
	 */
	private void setTotalTimeText (String time) {
		// Looked up once and cached; a missing view simply drops the update.
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	/**
	 * Applies Theme Color
	 * @param themeColor Theme Color (if -1, default accent color applied)
	 */
	private void applyTheme (int themeColor) {
		// With -1 the accent comes from the toolbar theme's text colour when a toolbar_theme
		// attribute resolves; otherwise the field keeps its current value.
		if (themeColor == -1) {
			int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarStyleResId));
			}
		} else {
			accentColor = themeColor;
		}
		// The indicator colour starts as the accent and, when a toolbar theme resolves, is
		// replaced by ThemeUtils.getSecondaryTextColor for that theme, given the accent.
		indicatorColor = accentColor;
		int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleResId != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarStyleResId), accentColor);
		}

		// The transport controls, title and times use the accent; shuffle and repeat get the
		// indicator colour here, which updateShuffleIcon and updateRepeatIcon later override per
		// mode.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}
	
	@Override
	public final String[] getActivityClasses() {
		String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
		return activityClasses;
	}
	
	private static String getEventName () {
		String sectionName = "Audio";
		// Yields audio_event.
		return sectionName.toLowerCase() + "_event";
	}
	
	@SuppressWarnings("deprecation")
	private void setAsSound (int trackIndex, int type) {
		// Checks run in order: storage mounted, playlist present, index valid, track not a live
		// stream, and for ringtones a phone radio. Each failure shows a toast and stops.
		if (isStorageMounted()) {
			if (playlist != null) {
				boolean isValidItem = playlist.isValidIndex(trackIndex);
				AudioItem item;
				if (isValidItem)
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the RingtoneManager type go to
					// SetRingtoneService, whose outcome arrives as the RINGTONE_SET or ERROR
					// broadcasts registered in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					// Couldn't get selected Item
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage not available
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Set Current Time Text "m:ss" or "h:mm:ss"
	 * @param time formatted time
	 */
	private void setCurrentTimeText (String time) {
		// Looked up once and cached; the blink timer and stopBlinking use the same cached view.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void playTrackAt (int index) {
		// The local current index moves first, and the item is then fetched through the adapter;
		// with no adapter item or no service nothing is sent to the service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			// The service gets this playlist before the PLAY intent, and the intent carries the
			// index so playback starts at that track.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;	// get fresh view
			// Without a live binding the same intent is used to bind, and onServiceConnected
			// refreshes the controls when it arrives; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so the title still reaches
		// onSaveInstanceState.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Get name for AudioSystem Stream Type
	 * @param type Select sound type constant
	 * @return name for sound type
	 */
	private String getSoundTypeName (int type) {
		int typeNameResId;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeNameResId);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio178015_activity_title);
	}

	/**
	 * Expand this Activity's track resources into a playlist.
	 */
	private void expandPlaylist () {
		// No tracks are added here, unlike the direct build in onCreate. An expander with only the
		// id, modes and owner becomes the manager's current playlist, and the four track resource
		// array ids travel in the intent.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178015.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
		Audio178015_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// The same id string as the playlist built in onCreate.
		playlistExpander.id = "Audio178015/playlist_136";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();
		// The playlist is set before startService so the manager finds it when the request is
		// handled.
		Audio178015_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178015_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178015_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178015_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178015_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178015_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The indicator is stopped by a PLAYLIST_EXPANDED broadcast, an ERROR broadcast with
		// ERROR_EXPANDING status, or onStop.
		startRefreshProgress();
	}

	/**
	 * Setup List using current Playlist
	 */
	private void setupList () {
		if (recyclerView == null)
			return;
		// The adapter is created once; later calls only swap its playlist and then restore the
		// saved scroll position.
		if (recyclerView.getAdapter() == null) {
			// Initializing Adapter & playlist for the first time...
			recyclerView.setAdapter(new AudioListAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_audio178015));
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Manage playback when playlist is available
		if (playlist == null || audioService == null)
			return;
		// Auto-play waits until both the playlist and the service exist. It starts only if the
		// service is stopped, or paused on a different playlist, so anything playing, or paused
		// here, is not restarted.
		boolean playing;
		if (autoPlayTrack >= 0) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped()) || (audioService.isPaused() && !playing))
					playTrackAt(autoPlayTrack);
			// Cleared even when nothing was played, so a launch request is acted on at most once.
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending)
				return;
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped()) || (audioService.isPaused() && !playing))
				playTrackAt(0);
		}
		// Reached from both branches, so a pending start from the beginning is also one-shot.
		autoPlayPending = false;
	}

	/**
	 * Sync the Audio Service with a newly loaded playlist
	 * @param newPlaylist playlist to hand to the service
	 */
	private void syncServicePlaylist (Playlist newPlaylist) {
		// Hands a freshly loaded playlist to the service, carrying over the service's current
		// track and playback state so the list can show what is really playing.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist does not match the old local one, work continues only
				// if it is the same playlist as the new one; otherwise the method returns without
				// giving the service anything.
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Make current track reflect Playback State
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's stored index is used only if it points at the item actually
					// playing; otherwise the playing item is looked up in the new list with
					// indexOf and then by uri. Example: item X at old index 4 and new index 6
					// makes 6 the new current index.
					if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the matching track in the updated list
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(track.uri);
						} else {
							trackIndex = -1;
						}
					}
					// A result of -1, or any index out of range, leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist records the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, which hands it the new one
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Get Preferences for this class
	 * @return SharedPreferences for reading and writing values
	 */
	private SharedPreferences getPrefs () {
		// Shuffle and repeat live in this named preferences file, separate from the
		// activity-private preferences that hold the list position.
		String preferences = "com.belnorex.bible.king.james.AudioActivity";
		int mode = Context.MODE_PRIVATE;
		SharedPreferences prefs = getSharedPreferences(preferences, mode);
		return prefs;
	}

	/**
	 * Get Repeat Mode
	 * @return Repeat Mode
	 */
	private Playlist.RepeatMode getRepeatMode () {
		// The stored preference comes first; the playlist, service and OFF fallbacks apply only
		// when loadRepeatMode returns null.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Get Shuffle Mode
	 * @return Shuffle Mode
	 */
	private Playlist.ShuffleMode getShuffleMode () {
		// Same order as for repeat: preference first, then playlist, service and finally
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Load Repeat Mode status from Shared Preferences
	 * @return saved status from Shared Preferences or null (if preferences unavailable)
	 */
	private Playlist.RepeatMode loadRepeatMode () {
		Playlist.RepeatMode mode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			// A missing key defaults to OFF, so null comes back only when getPrefs returns null;
			// an unrecognised stored name makes valueOf throw.
			String strMode = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(strMode);
		}
		return mode;
	}

	/**
	 * Load Shuffle Mode status from Shared Preferences
	 * @return saved status from Shared Preferences or null (if preferences unavailable)
	 */
	private Playlist.ShuffleMode loadShuffleMode () {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			// A missing key defaults to SEQUENTIAL, with the same null and valueOf behaviour as
			// loadRepeatMode.
			String strMode = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(strMode);
		}
		return mode;
	}
	
	/**
	 * Restore List Position from Activity private preferences
	 */
	private void restoreListPosition () {
		// Set position from Activity Preferences
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			// With no saved position the list scrolls to row 0.
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Save List Position to Activity private preferences
	 */
	private void saveListPosition () {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, when no row is fully visible, is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			// Save position in Preferences
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					// When a playlist exists, its player state name and current index are written
					// next to the list position.
					final String playbackState = "playerState";
					if (playlist != null) {
						String playerState = playlist.playerState.name();
						edit.putString(playbackState, playerState);

						int currentTrack = playlist.getCurrentIndex();
						edit.putInt("currentTrack", currentTrack);
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Get whether current Playlist is playing
	 * @return true if currently Playing
	 */
	private boolean isPlayingQueue () {
		boolean isPlaying;
		// Compares playlists only, so it is true while the service is paused or stopped on this
		// playlist too; callers that need real playback also check isPlaying.
		if (audioService == null || playlist == null) {
			isPlaying = false;
		} else {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			Playlist currentPlaylist = playlist;
			isPlaying = currentPlaylist.isSamePlaylist(audioServicePlaylist);
		}
		return isPlaying;
	}
	
	/**
	 * Request whether writing settings that affect the app is allowed
	 * @return whether making changes to setting is allowed
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// Settings.System.canWrite exists only from API 23, Build.VERSION_CODES.M.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;	// No need to worry about permissions on older versions of Android
		}
		return canWriteSettings;
	}

	/**
	 * Check if device has a Phone
	 * @return true if device has a Phone, false if it does not
	 */
	private boolean hasPhone () {
		boolean hasPhone = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// PHONE_TYPE_NONE means the device has no voice radio; setAsSound and the context menu
			// then refuse ringtones.
			hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasPhone = true; 	// Assume phone if Telephony Manager not found
		}
		return hasPhone;
	}
	
	/**
	 * Check if External storage is mounted
	 * @return true if external storage is available, false otherwise
	 */
	private static boolean isStorageMounted () {
		boolean isMounted = false;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
		isMounted = Environment.MEDIA_MOUNTED.equals(state);
		return isMounted;
	}

	@Override
	protected final boolean checkAccess() {
		return adHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();

		// Try Loading Content Ads
		LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		// Content ads go into contentAdLayout on every ad refresh, as in onCreate.
		AdManager.loadContentAd(this, contentLayout);
	}

	/**
	 * Applies theme colors
	 * @param infoBgColor new Info Area background color (-1 if unchanged)
	 * @param themeColor new Theme Color (-1 for default)
	 */
	@Override
	protected final void applyColors (int infoBgColor, int themeColor) {
		// A value of -1 leaves the background untouched; the theme colour is always applied, with
		// -1 meaning the toolbar-derived default.
		if (infoBgColor != -1) {
			backgroundColor = infoBgColor;
			LinearLayout musicbar = (LinearLayout)findViewById(R.id.music_controls);
			if (musicbar != null)
				musicbar.setBackgroundColor(backgroundColor);
		}
		applyTheme(themeColor);
	}

	/**
	 * Handle Permission Request Response
	 * @param requestCode original Request Code
	 * @param permissions granted or denied permissions
	 * @param grantResults result code
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				// Empty grantResults, as when the request is interrupted, or a denial does
				// nothing.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared on every result, including codes passed to the superclass.
		this.requestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the one used when opening the write-settings screen. If writing is now
		// allowed and a request is pending, the flow continues with the storage permission;
		// otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission Granted
				if (this.requestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(this.requestCode, pendingTrackIndex);
				}
			} else {
				// Permission Requested Denied
				this.requestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick (View view) {
		if (view == null)
			return;
		// Each control is routed by view id; an unknown id falls through without effect.
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play always hands this playlist to the service and starts at the playlist's
				// current index, or 0 with no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", currentTrackIndex);
				serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				String eventName = Audio178015.getEventName();
				String eventValue = Audio178015.this.getString(R.string.Audio178015_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio178015");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go to the service only while it holds this playlist; otherwise
			// they only move the local current index and redraw the list without playing.
			if (isPlayingQueue()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio178015.this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingQueue()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio178015.this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each with a
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode current = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
			switch (current) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this
							.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this
							.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, this
							.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int position) {
		// Each item id carries the track position and each group id the action, which
		// onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		// Set header title and build menu
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio.
		if (ringtoneAllowed && hasPhone()) {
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

	@Override
	public boolean onContextItemSelected (MenuItem menuItem) {
		// The item id is the track position set when the menu was built; INVALID_POSITION and
		// unknown groups go to the superclass.
		int index = menuItem.getItemId();
		if (index == ListView.INVALID_POSITION)
			return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			default: // Pass to adapter
				return super.onContextItemSelected(menuItem);
			case 6: { // Show Track Info
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						// Showing the progress dialog makes Android call onPrepareDialog, which
						// starts the lookup for pendingItem.
						pendingItem = track;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			}
			break;
			case 1: // Set Ringtone
				if (ringtoneAllowed) {
					// When settings cannot be written yet, write-settings permission is obtained
					// first and the storage permission step follows in onActivityResult; both
					// paths end in setAsSound.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, index);
					}
				}
				break;
			case 2: // Set Notification Sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
					}
				}
				break;
			case 3: // Set Alarm Sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM, index);
					}
				}
				break;
			case 4: { // Share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String trackInfo = buildTrackLabel(track);
							// An empty label falls back to the AdGate title for currentTrackIndex.
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to,
										AdGate.getTitle(this, currentTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							// Couldn't get selected Item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						// No playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
			}
			break;
			// Downloads a remote, non-live track into the cache and arranges for it to play when
			// done: a PLAY intent for AudioService, wrapped in a PendingIntent, is handed to the
			// cache as its autoplay action.
			case 11: {
				// Download File to cache and play it when it is done
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isRemote() && !track.type.isLiveStream()) {
						// A fresh request code keeps PendingIntent.getService from returning an
						// existing PendingIntent whose extras would not be replaced.
						int uniqueId = IdGenerator.next();	// Used to change PendingIntents
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
								Audio178015_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
						// A second PendingIntent carries a load request for the saved playlist
						// file, so it travels with the play request.
						Intent loadIntent = Audio178015_PlaylistManager.createLoadIntent(this, "Audio178015_playlist.json");
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent handlePlaylistCompleteIntent = PendingIntent.getService(this,
								uniqueId,
								playIntent,
								0);
						if (handlePlaylistCompleteIntent != null) {
							Intent serviceIntent;
							if (audioCacheService == null) {
								// CacheService not running, attempt to start cache while
								// sending Intent
								serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT",
										handlePlaylistCompleteIntent);

								// Start Service
								startService(serviceIntent);
							} else {
								// CacheService running, just send Intent
								audioCacheService.startDownload(track.uri,
										false, true, handlePlaylistCompleteIntent);
							}
							String eventName = Audio178015.getEventName();
							String eventValue = getString(R.string.Audio178015_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio178015");
						} else {
							// Unable to start AudioService
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			// Same download path without autoplay; local tracks and live streams are skipped.
			case 12: {
				// Download File to cache without playing it
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isRemote() && !track.type.isLiveStream()) {
						Intent serviceIntent;
						if (audioCacheService == null) {
							// CacheService not running, attempt to start cache while
							// sending Intent
							serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);

							// Start Service
							startService(serviceIntent);
						} else {
							// CacheService running, just send Intent
							audioCacheService.download(track.uri);
						}
					}
				}
			}
			break;
			case 13: {
				// Cancelling needs a bound cache service; without one the selection does nothing.
				if (playlist == null || audioCacheService == null)
					break;
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
			// Groups 14 and 15 both play the track and log a Play event.
			case 14:
			case 15: {
				playTrackAt(index);
				String eventName = Audio178015.getEventName();
				String eventValue = getString(R.string.Audio178015_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio178015");
			}
			break;
			// Pause, and stop in group 17, act only when the service holds this playlist and this
			// track is its current one.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio178015.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio178015.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			// Restarts the track from 0 when it is current here, and resets the track's cache size
			// record to 0 whenever the cache service is bound; the list redraws whenever either
			// was touched.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updatePlayer = playlist.isSamePlaylist(
							audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					boolean updateCache;
					if (updatePlayer) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}
						updateCache = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(index), 0);
						updateCache = true;
					} else {
						updateCache = false;
					}
					if (updateCache) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: {
				// Remove file from cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						Intent serviceIntent;
						if (audioCacheService == null) {
							// CacheService not running, send the request with an Intent
							serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);

							// Start Service
							startService(serviceIntent);
						} else {
							// CacheService running, call it directly
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
			}
			break;
		}
		// Every group handled here returns true, including when a guard made the action do
		// nothing.
		return true;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcasts from the services
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio178015_activity_title);

		// Show Music Controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The music controls come from a ViewStub, and the stub is hidden if inflation returns
		// nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the root id of the inflated layout in place.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// The transport and indicator buttons share this activity as their listener, and onClick
		// routes by view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		// Set up List
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// The layout manager is kept in a field because the list position is saved and restored
		// through it.
		recyclerView.setLayoutManager(layoutManager);
		
		boolean restoringTrackInfo;
		// Recreation: dialog state, title, the progress indicator request and expandability come
		// back from the bundle, and a pending lookup item also counts as restoring track info.
		if (savedInstanceState != null) {
			// Data Set by Restarting Activity
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Track to play once the playlist is available
		Intent activityIntent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreating the activity does not start
		// the track again.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

			boolean launchedFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending starts false here, so only autoPlayTrack can start playback
		// automatically. The branch below either requests a load or builds the playlist, or, when
		// the manager is already loading or expanding, starts neither and only restores the flags
		// and indicator.
		autoPlayPending = false;

		// Build or load the playlist
		if (!Audio178015_PlaylistManager.isLoadingOrExpanding(this)) {
			// Specify whether playlist is saved to
			// internal storage and should be auto-expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio178015_track_types,
					R.array.Audio178015_track_files);
			// Expandable playlists are loaded from storage asynchronously; otherwise the playlist
			// is built here from the four track resource arrays and the list is set up at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Check if reloading saved playlist
				boolean rebuildPlaylist = !showingTrackInfo && !restoringTrackInfo;
				// 86400000 ms is 24 hours; 0 is sent while track info is shown or being restored.
				long maxAge = rebuildPlaylist ? 86400000L : 0L;
				requestPlaylistLoad(maxAge);
			} else {
				// Generate Playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio178015/playlist_136";
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Audio178015_track_files,
						R.array.Audio178015_track_titles,
						R.array.Audio178015_track_descriptions,
						R.array.Audio178015_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClass = getClass().getName();
				playlist = playlistExpander.build();
				setupList();
			}
		} else {
			if (savedInstanceState == null) {
				// Specify whether playlist is saved to
				// internal storage and should be auto-expanded
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio178015_track_types,
						R.array.Audio178015_track_files);
				// Restored from the bundle instead when recreating.
				needRefreshAction = playlistExpandable;
			}
			// Shows the busy indicator while an expansion is still running.
			if (Audio178015_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ads
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Remember the current display rotation
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();		
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Applies the default accent colour derived from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// A fresh view is inflated on each creation and kept in trackInfoView for
			// onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo.
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
				return dialog;
			case DIALOG_TRACK_INFO_PROGRESS:
				// Indeterminate progress shown while a lookup runs. Cancelling it cancels the
				// pending task with interruption and discards the dialog so it is created again
				// next time; with no pending task, cancelling does nothing more.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
			}
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either pinned to the toolbar with its icon or removed.
		if (showShareAction) {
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

		// Only allow Refresh Playlist action if playlist is expandable
		// and supports refreshing
		if (needRefreshAction) {
			// Refresh is offered only when needRefreshAction is set, and a start requested before
			// the menu existed is carried out now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public void onDestroy () {
		// A running lookup is cancelled so it does not deliver a result to a destroyed activity,
		// and the service reference is dropped.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track: // Go To Current Track
				Toast.makeText(Audio178015.this,
								R.string.no_current_track,
								Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_off: // Turn playlist shuffle off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on: // Turn playlist shuffle on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh: {
				// Save the current track list position so that it can be restored
				saveListPosition();
				// Load Playlist
				expandPlaylist();
				String eventName = Audio178015.getEventName();
				String eventValue = Audio178015.this.getString(R.string.Audio178015_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio178015");
				Analytics.logEvent(getActivityType(), "Refresh", null);
				handled = true;
				break;
			}
			// The repeat entries act only with a playlist; otherwise the superclass gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				// Share text preference: the service's now-playing text plus the uri of a remote
				// current item, then a label for the local current item, and finally the AdGate
				// title.
				String playlistInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					// Use current playing title if available
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						playlistInfo = getString(R.string.listening_to, trackTitle);
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (playlistInfo.length() > 0)
							playlistInfo += " ";
						playlistInfo += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Build list of track details as if playing
					playlistInfo = buildTrackLabel(playlist.getCurrentItem());
				}
				if (playlistInfo.length() == 0) {
					playlistInfo = getString(R.string.listening_to,
							AdGate.getTitle(this, currentTrackIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playlistInfo);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Stop is reported as handled even without a service.
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio178015.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause, so setupList can scroll back to the last
		// visible row.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id)  {
			case DIALOG_TRACK_INFO:
				// Runs before each showing; every section is filled from the fields, and any empty
				// field hides its heading, divider line and text.
				if (showingTrackInfo && trackInfoView != null) {
					// Show Track Title
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								textView.setText((CharSequence) trackInfoTitle);
							else
								textView.setText(getString(R.string.track_has_no_title));
						}
						// Show/Hide Artist Heading, Line & Text
						View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
						View line = (View) trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							// Show Artist
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							// Hide Artist
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
						// Show/Hide Album Heading, Line & Text
						heading = (View) trackInfoView.findViewById(R.id.album_heading);
						line = (View) trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							// Show Album
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							// Hide Album
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
						// Show/Hide Year Heading, Line & Text
						heading = (View) trackInfoView.findViewById(R.id.year_heading);
						line = (View) trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							// Show Year
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							// Hide Year
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
						// Show/Hide Shoutcast Heading, Line & Text
						heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
						line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							// Show Shoutcast
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							// Hide Shoutcast
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
						// Show/Hide Description Heading, Line & Text
						heading = (View) trackInfoView.findViewById(R.id.description_heading);
						line = (View) trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							// Show Description
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								
								// Restore scroll position (has to be done after view made visible)
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							// Hide Description
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
				}
				break;
			case DIALOG_TRACK_INFO_PROGRESS: {
				// Starts the lookup for pendingItem: live streams fetch stream metadata unless the
				// uri equals lastBadHtml, bundled assets read the asset file, and other tracks
				// read from their uri.
				final AudioItem track = pendingItem;
				if (track != null) {
					if (track.type.isLiveStream()) {
						// A uri equal to lastBadHtml skips the network fetch and shows the dialog
						// with empty metadata.
						if (isNewBadHtml(track.uri)) {
							// Get shoutcast info for this STREAM
							pendingItem = track;
							MetadataLoader shoutcastTask = new MetadataLoader(new Audio178015$16(this, track));
							pendingTask = shoutcastTask;
							shoutcastTask.execute(new String[] {track.uri});
						} else {
							showTrackInfo(track, TrackMetadata2.empty());
						}
					} else {
						// Get details of audio file
						pendingItem = track;
						MetadataCallback trackInfoListener = new Audio178015$17(this, track);
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
							pendingTask = assetTask;
							try {
								String filePath = track.uri;
								String filePrefix = playlist != null ? playlist.folder : null;
								// Example: folder audio and uri a.mp3 open audio/a.mp3; a null or
								// empty folder opens the uri as given.
								String filePathName = (filePrefix != null && !"".equals(filePrefix)) ? filePrefix + "/" + filePath : filePath;
								// openFd throws IOException when the asset is missing or stored
								// compressed; the catch clears the pending state and posts a
								// follow-up to the handler.
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePathName)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio178015$18(this, track));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
							pendingTask = streamTask;
							streamTask.execute(new String[] { track.uri });
						}
					}
				} else {
					// A missing item posts a follow-up to the handler and logs an error event.
					if (handler != null) {
						handler.post(new Audio178015$19(this));
					}
					Analytics.logEvent(getActivityType(),
														"Show Track Info",
														"Error (AudioItem null)");
				}
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the submenu entry that matches the current shuffle mode; any mode other
				// than SEQUENTIAL counts as on.
				int shuffleMenuItemResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleItem = shuffleMenu.findItem(shuffleMenuItemResId);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		MenuItem repeatEnabledItem = menu.findItem(R.id.repeat_mode);
		if (repeatEnabledItem != null) {
			SubMenu repeatMenu = repeatEnabledItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatState = getRepeatMode();
				int repeatMenuItemResId = R.id.repeat_mode_off;
				// OFF and any other value keep repeat_mode_off checked.
				switch (repeatState) {
					case ONE_TRACK:
						repeatMenuItemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatEnabledItem = repeatMenu.findItem(repeatMenuItemResId);
				if (repeatEnabledItem != null)
					repeatEnabledItem.setChecked(true);
			}
		}

		// Use default enabled/disabled state
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-synced on restart: an EXPANDED status starts a new
		// expansion, and a SAVED status reloads a file up to 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio178015_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// PlaylistManager has a playlist that needs to be loaded
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onResume () {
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
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// TrackInfoScrollY is written and the restored value defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	public void onStart() {
		super.onStart();

		// The player type is reloaded from preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags prevent a second bind while one is pending or live.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				// Binding with BIND_AUTO_CREATE creates the service if needed; the START action
				// and player type 0 ride along in the intent.
				Intent serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.START",
						null,
						this,
						AudioService.class);
				serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
				
		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this process reach them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// The controls are refreshed now and again once onServiceConnected fires.
		refreshPlaybackUi();
	}
	
	@Override
	public void onStop () {
		// The playlist is saved only when expandable and the manager is not already saving or
		// expanding.
		super.onStop();
		// Save Playlist (if it may have changed)
		if (playlistExpandable && !Audio178015_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceBinding also counts, because a bindService issued in onStart must be undone even
		// if the connection never arrived.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		stopBlinking();
		// Dropping the cached views makes the next use look them up in the current layout.
		trackTitleView = null;

		seekBar = null;

		// Stop refresh indicator
		stopRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the service broadcasts registered in onStart; every event is dropped unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore events unless this playlist is playing
			if (!isPlayingQueue())
				return;
			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				// Recover State Information
				String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
				// or null name.
				AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
				switch (currentState) {
					// Preparing shows pause, resets the position to 0:00 and takes the title from
					// the service.
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped blanks the title unless it already reads no_track.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Paused shows play and starts the blinking time; Preparing, Playing and
					// Stopped stop it.
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking the current time
						if (blinkTask != null)
							blinkTask.start();
						break;
					default:
						break;
				}
					// Refresh List Adapter for Track change indicator
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// The list is redrawn for every state change so the current-track marker
					// follows.
					if (adapter != null)
						adapter.notifyDataSetChanged();
			} else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				}
			} else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track; while stopped with a real title shown, the
				// title is blanked instead.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					trackTitle = "";	// Don't reset title if stopped
				setTrackTitle(trackTitle);
			} else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title area when a message is present.
				String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Background pass that reconciles each track's cache record with the files on disk and with
	 * the player's state, and reports whether anything changed so the list redraws.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; every field the task reads is taken through this reference.
		 */
		Audio178015 activity;

		@Override
		protected final void onCancelled() {
			// Do Nothing
		}

		@Override
		protected final Object doInBackground(Object[] parameters) {
			// The service and playlist are read once at the start; a null playlist or cache
			// service ends the pass with false.
			AudioService audioService = activity.audioService;
			boolean listUpdated = false;
			Playlist playlist = activity.playlist;
			if (playlist == null 
					|| activity.audioCacheService == null) {
				listUpdated = false;
			} else {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// Check if this playlist is playing
					boolean playingQueue = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack;
					// When another playlist is playing, currentTrack is AudioItem.empty(), and
					// playingTrack is further gated by playingQueue below.
					if (playingQueue) {
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
							continue;
						String filename = track.uri;
						boolean playingTrack = track.isSameAs(currentTrack);
						if (activity.audioCacheService.isAvailable(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(filename);
							// A record flagged as cached loses the flag when caching is disabled,
							// its file name is empty, or the file is gone.
							if (cacheItem.cached) {
									boolean cacheOriginalExists = cacheEnabled && (activity.audioCacheService != null)
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!cacheOriginalExists) {
									activity.audioCacheService.setItemFlag(filename, false);
									listUpdated = true;
								}
							} else {
								// Downloaded items without a cached file are reset
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record without the flag regains it if the file
									// exists, and is reset to NONE otherwise; either way it counts
									// as an update.
									boolean cacheFileExists = cacheEnabled && (activity.audioCacheService != null)
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (cacheFileExists) {
										activity.audioCacheService.setItemFlag(filename, true);
									} else
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									listUpdated = true;
								} 
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued remote non-live tracks are downloaded;
							// PLAYING or STREAMING records for any track not playing here are
							// demoted to STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (track.isRemote()
										&& !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingQueue || !playingTrack) {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
										listUpdated = true;
									}
							}
						}

						// If player is active and this is the current track
							if (playingQueue && playingTrack) {
								// The current track is then marked STREAMING or PLAYING by the
								// service's mode, or PAUSED, whether or not the cache lists it.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(
												filename, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(
												filename, CacheItem.CacheState.PLAYING);
									}
									listUpdated = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(
											filename, CacheItem.CacheState.PAUSED);
									listUpdated = true;
								}
							}
					}
				} else {
					// Audio Service not available, only check cached files
					int trackCount = activity.playlist.size();
					// Without a service only the file checks run; player states are left as they
					// are.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) continue;
						String filename = track.uri;
						if (activity.audioCacheService.isAvailable(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(filename);
							if (cacheItem.cached) {
									boolean cacheOriginalExists = cacheEnabled && (activity.audioCacheService != null)
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!cacheOriginalExists) {
									activity.audioCacheService.setItemFlag(filename, false);
									listUpdated = true;
								}
							} else {
								// Downloaded items without a cached file are reset
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = cacheEnabled && (activity.audioCacheService != null)
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (cacheFileExists) {
										activity.audioCacheService.setItemFlag(filename, true);
									} else
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									listUpdated = true;
								} 
							}
						}
					}
				}
			}
			// Returned as a Boolean, which onPostExecute unboxes.
			return listUpdated;
		}

		@Override
		protected final void onPostExecute(Object updated) {
			Boolean result = (Boolean)updated;
			// onPostExecute runs on the main thread, so the adapter is notified here rather than
			// in the background.
			if (!isCancelled() && result.booleanValue()) {
				// Cache State was updated
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
	 * missing one triggers expansion, and an expansion error stops the busy indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old local one, so it should follow the new one.
				boolean syncPlayingTrack = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the swap so that the user's choices, not those in the
				// loaded playlist, are applied to it.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio178015_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Use the Repeat and Shuffle Modes selected by the user
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the list so setupList sees the service's
					// current state when deciding on auto-play.
					syncServicePlaylist(playlist);
					setupList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Written back so the saved file carries the applied modes.
					savePlaylist();

					if (syncPlayingTrack) {
						// Sync Service Playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Restore UI (in case it was out of sync)
					refreshPlaybackUi();

					// Start Blinking if paused
					if (audioService != null && isPlayingQueue()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			} else if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist, it is expanded from the resources instead.
				expandPlaylist();
			} else if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, except that it is not saved here and the
				// busy indicator is stopped afterwards.
				boolean syncPlayingTrack = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio178015_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Use the Repeat and Shuffle Modes selected by the user
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (syncPlayingTrack) {
						// Sync Service Playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist saved successfully
			} else if ("com.belnorex.bible.king.james.Audio178015.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Handle error returned from PlaylistManager
				String playlistStatus = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
