/*
 * Shows the tracks of one playlist and controls their playback through a bound audio service,
 * while a second bound service tracks downloaded copies of those tracks. The playlist is either
 * built directly from array resources or, when those resources need expanding, loaded or expanded
 * by a separate playlist-manager service. That service replies by local broadcast, and the
 * receiver adopts the manager's current playlist, reconciles it with the audio service's playlist
 * and refreshes the list. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the local and the service playlist. A per-track context menu
 * offers metadata lookup, sharing, download and cache actions, and setting a track as a sound
 * after permission checks.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.belnorex.bible.king.james.Playlist.RepeatMode;
import com.belnorex.bible.king.james.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio177991 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	/**
	 * Request codes for the storage permission. The same three values also serve as context-menu
	 * group ids for the sound actions, so onContextItemSelected and onRequestPermissionsResult
	 * both switch on them. They are not the sound types themselves: ringtone maps to type 1,
	 * notification to 2 and alarm (code 3) to type 4.
	 */
	static private final int RINGTONE_PERMISSION = 1;
	static private final int NOTIFICATION_PERMISSION = 2;
	static private final int ALARM_PERMISSION = 3;
	/**
	 * Request code for the system screen that grants permission to modify settings;
	 * onActivityResult matches it to resume a pending sound request.
	 */
	static private final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Ids for the managed dialogs: DIALOG_TRACK_INFO shows the gathered metadata, and
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the lookup.
	 */
	static private final int DIALOG_TRACK_INFO = 2;
	static private final int DIALOG_GETTING_TRACK_INFO = 3;

	static private boolean defaultEnabled = true;					// Enabled by default?

	/**
	 * Shared by all instances of this screen; checkAccess asks it whether the screen is enabled.
	 */
	static private AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Binding completes
	 * asynchronously after onStart, so most methods test it for null before use.
	 */
	private AudioService audioService;							// Audio service object
	/**
	 * After onServiceConnected or syncServicePlaylist this may be the same object the service
	 * holds, so changing its modes or current index can also change the service's list.
	 */
	private Playlist playlist;									// Current playlist

	// Index used for the default share text
	int playingIndex = -1;

	// Used with system permission checks for setting audio files as sounds
	private int pendingPermissionCode = -1;
	/**
	 * Together with pendingPermissionCode, remembers which sound request is waiting for a
	 * permission answer. -1 in either field means none is pending, and every answer path resets
	 * both.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;			// Player type

	private int layoutColor;									// The color to use for the layout background
	/**
	 * Reused by setTransientMessage so a new message replaces the one on screen instead of
	 * queueing a second toast.
	 */
	private Toast toast = null;									// Transient message

	// Media button settings
	private int activeIconColor = -536870913;
	/**
	 * Both colors start at the same fixed value and are replaced in applyThemeColors. The active
	 * color tints play, pause and the skip buttons and the shuffle or repeat indicator when its
	 * mode is on; the inactive color tints an indicator whose mode is off.
	 */
	private int inactiveIconColor = -536870913;

	/**
	 * serviceBound turns true only inside onServiceConnected, while bindRequested is set as soon
	 * as bindService is called. onStop unbinds when either is true, so a bind that is still
	 * pending is released as well.
	 */
	private boolean serviceBound = false;						// Is the audio service bound?
	private boolean bindRequested = false;						// Have we requested binding?
	/**
	 * Each flag gates both the matching context-menu entry in onCreateItemContextMenu and its
	 * handler in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;					// Is setting an MP3 file as a ringtone allowed?
	private boolean notificationAllowed = false;				// Is setting an MP3 file as a notification sound allowed?
	private boolean alarmAllowed = false;						// Is setting an MP3 file as an alarm sound allowed?
	private boolean shareAllowed = true;						// Is sharing a track allowed?

	/**
	 * Bound in onStart and unbound in onStop. When it is null, the download and delete actions
	 * fall back to starting the cache service with an intent.
	 */
	private AudioCacheService cacheService;						// Audio cache service
	private boolean cacheBound;

	private TrackInfoLoader currentLoader;

	// Broadcast receivers and manager
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so it is never registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Looked up again in updateControls and nulled in onStop; the progress runnable and the
	 * receivers check it for null before use.
	 */
	private SeekBar seekBar;							// Progress bar
	private TextView currentTimeView;					// Current time
	private TextView totalTimeView;						// Total time
	private TextView titleView;							// Track title
	private ImageButton playButton;						// Play button
	private ImageButton pauseButton;					// Pause button
	/**
	 * Copy of the title text. It is saved across rotation and compared against the no-track string
	 * without reading the view.
	 */
	private String statusText;							// Status text to display

	protected RecyclerView recyclerView;							// RecyclerView for items in this playlist
	protected LinearLayoutManager layoutManager;					// Layout manager

	/**
	 * needRefreshAction decides whether the refresh item stays in the options menu; refreshItem
	 * holds that item only while it does.
	 */
	private boolean needRefreshAction;					// Do we need the refresh action?
	private boolean showShareAction = true;				// Do we need the share action?
	private MenuItem refreshItem;						// Refresh menu item from options menu
	/**
	 * Set when the spinner is asked to start before the menu exists; onCreateOptionsMenu starts it
	 * once the refresh item is found.
	 */
	private boolean startProgressWhenReady;				// Start the progress indefinite when action menu ready
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;					// Is this playlist expandable?

	// Track info dialog
	boolean showingTrackInfo;							// Are we showing track info?
	/**
	 * The text for the sections of the track info dialog. showTrackInfo or the metadata callbacks
	 * fill it before the dialog is shown, and onSaveInstanceState saves it so the dialog can be
	 * refilled after rotation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, reapplied in onPrepareDialog after the
	 * description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it only when it exists, and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;

	// Track info loaders
	TrackInfoTask trackInfoTask;						// Task for getting metadata
	/**
	 * Non-null while a lookup is pending. It is saved as a parcelable so that a recreated activity
	 * still knows which item the progress dialog belongs to.
	 */
	AudioItem trackInfoItem;							// Item corresponding to the track info loader
	/**
	 * Written by the loader's error callback and read by differsFromLastBad. It is volatile so
	 * that a write from another thread is seen on the main thread, and it is saved across
	 * rotation.
	 */
	volatile String lastBadHtml;						// Last stream address whose metadata was bad

	/**
	 * Read from the launching intent only on a fresh start, and reset to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;				// If >= 0, auto-play the track with this index

	// Cache settings objects
	private CacheSyncTask cacheTask;

	/**
	 * Flipped on each blinker tick. The view is made visible when the flag was true before the
	 * flip, so two ticks make one blink.
	 */
	private boolean blinkVisible = false;				// Current time blink state

	/**
	 * Cleared in onCreate and after each auto-play. When it is set and no explicit track is given,
	 * refreshList and onServiceConnected play track 0.
	 */
	private boolean pendingAutoPlay;									// Autoplay if service becomes connected?
	private boolean retainingConfig;									// Retaining configuration?

	// Music controls
	private final Handler handler = new Handler();

	// Last rotation setting
	private int lastRotation = -1;

	// Blinks the current time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick toggles the time label. stopBlink later forces the label visible, because the
		// timer may stop right after a hiding tick.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Supplies the layout that the base activity sets as content. onCreate expects it to contain
	 * the music_controls stub and the recycler view.
	 */
	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * The base class refreshes its own ads first; the content ad slot inside this layout is then
	 * loaded again.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();							// Do the main UI initialization

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of -1 means keep the current layout color. The icon color is passed on to
	 * applyThemeColors, where -1 likewise means derive it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int iconColor) {
		if (backgroundColor != -1) {
			layoutColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(layoutColor);
			}
		}
		applyThemeColors(iconColor);
	}

	/**
	 * Builds the per-track menu. Each entry carries the track position as its item id and the
	 * action as its group id, and onContextItemSelected reads both back. Group 6 is track info and
	 * group 4 is share, while the sound entries reuse the permission request codes as groups.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony; hasTelephony treats a missing telephony
			// manager as present.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the class names from the activity_000_classes array resource.
	 */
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
		return getString(R.string.Audio177991_activity_title);
	}

	/**
	 * Asks the shared helper whether this screen is enabled, passing the string none.
	 */
	@Override
	protected final boolean checkAccess() {
		return activityHelper.isEnabled(this, "none");
	}

	/**
	 * Show the track info dialog
	 * @param item the AudioItem
	 * @param info the track metadata
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		// The lookup state is cleared first, so onSaveInstanceState stops saving the item and a
		// late cancel finds no task.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Dialog calls go through the handler, which belongs to the thread that created the
			// activity, so they run there whatever thread calls this method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing, not dismissing, discards the progress dialog, so the next lookup
					// gets a newly created one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// Identity comparison with the shared empty metadata. A stream already known
					// to be bad arrives with that object and gets only the item's title and
					// description.
					if (info != null && info != TrackMetadata2.empty()) {
						String newline = System.getProperty("line.separator");
						// When the station reports a song title, it follows the item title after
						// two line separators; for example, item Morning and song Hymn give
						// Morning, a blank line, then Hymn.
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// A status of 0 selects the offline text and any other value selects the
						// online text. Listener counts and bitrate follow, one per line, in the
						// station section.
						shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = shoutcast;
					// Station lookups yield no artist, album or year, so these are cleared and
					// onPrepareDialog hides their rows.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Showing the dialog triggers onPrepareDialog, which copies the fields above
					// into its view.
					showDialog(DIALOG_TRACK_INFO);

					// The result is false when item.uri is null or equals lastBadHtml; it only
					// chooses which analytics label is logged.
					final boolean differsFromLastBad = differsFromLastBad(item.uri);
					Analytics.logEvent("Audio", "Show Track Info", differsFromLastBad ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	void cancelTimedOutProgressDialog() {
		// Called by the metadata callbacks after they remove the progress dialog, so a later save
		// or cancel does not see a finished lookup.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void updateDisplay() {
		// Resets the stored offset so a freshly shown dialog starts at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	void closeSwipeTouchListener() {
		// removeDialog drops the cached dialog, so onCreateDialog inflates a new view that
		// onPrepareDialog then fills.
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Check if the stream url differs from the last one confirmed to be bad.
	 * @param realMp3Url the stream url
	 * @return true if the address differs, false if it matches the saved address or is null
	 */
	private boolean differsFromLastBad(String realMp3Url) {
		// When lastBadHtml is null, any non-null address differs from it; only an exact string
		// match counts as known bad.
		return realMp3Url != null && !realMp3Url.equals(lastBadHtml);
	}

	/**
	 * Set up the audio player controls
	 */
	private void updateControls() {
		// Get the handle for the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without the seek bar the controls layout is absent, so nothing else here is updated.
		if (seekBar == null) {
			return;
		}

		// If the service is connected, then we can do the current state
		if (audioService == null || !isPlayingThisPlaylist()) {
			// Disable the seek bar and reset controls

			seekBar.setEnabled(false);
			// No service, or the service plays another playlist: every control is reset to an idle
			// state, and the seek listener is not attached in this case.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			// Refresh the RecyclerView so it doesn't attempt to show the current track
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// Rebinding all rows lets the adapter redraw without a current-track highlight.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		// Enable the seek bar
		seekBar.setEnabled(true);

		// If the service is loaded, then update the controls
		if (audioService.hasTrack()) {
			// Set seek bar maximum
			seekBar.setMax(audioService.getDuration());

			// Set the title if none is displayed yet
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				// Only an empty or placeholder title is replaced, unless titleView was cleared (as
				// playTrack and onStop do), which forces a refresh from the service.
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Set its proper place and start the progress updater if we are playing
			final int pos = audioService.getPosition();
			// getPosition returns -1 when no position is known, and that case shows 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// Set the total time
			final int total = audioService.getDuration();
			// A duration of -1 shows 0:00 instead of formatting a negative time.
			final String timeStr = total == -1 ? "0:00" : TimeFormatter.format(total);
			setTotalTime(timeStr);

			if (audioService.isPlaying()) {
				// Starts the once-a-second updater, which reposts itself only while the service
				// reports playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// Seek when the user moves the seek bar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only user drags act; the progress updater and the receivers also call setProgress,
			// and those calls must not seek the player.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser || audioService == null) {
					return;
				}

				// Notify the service that we are seeking and update the time
				if (isPlayingThisPlaylist()) {
					// Seeks only when the service is playing this playlist, but the time label
					// follows the drag either way.
					audioService.seekTo(progress);
				}
				final String timeStr = TimeFormatter.format(progress);
				setCurrentTime(timeStr);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Reached only with a bound service playing this playlist; the buttons are set from its
		// current state.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Save the playlist
	 */
	private void savePlaylist() {
		// The playlist travels through a static holder on the manager, not as an intent extra. The
		// holder must therefore be set before startService, and the intent carries only the action
		// and file name.
		final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177991.PlaylistManager.action.SAVE", null, this, Audio177991_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177991_playlist.json");
		Audio177991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Attempt to set the track as a sound
	 * @param trackIndex index of track to set as the sound
	 * @param type is type of sound: 1 is ringtone, 2=notification, 4=alarm
	 */
	private void setAsSound(final int trackIndex, final int type) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for a ringtone. The first failure shows a long toast, and nothing is sent
		// to the ringtone service.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Don't allow live streams to be set as a sound
					if (item.type.isLiveStream()) {
						// getSoundTypeName throws for any type other than 1, 2 or 4, so callers
						// must pass one of those.
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG
						).show();
						return;
					}

					// Type 1 is the ringtone; a device without telephony can still set
					// notification and alarm sounds.
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The sound is written by the ringtone service, which gets the item, the
					// playlist folder and the type; its replies arrive at SetRingtoneReceiver.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Stop blinking the time display (if blinking)
	 */
	private void stopBlink() {
		// Forces the label visible, because the blinker may have stopped right after a hiding
		// tick.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update the shuffle mode icon based on a shuffle mode
	 * @param mode the shuffle mode
	 */
	private void updateShuffleIcon(final ShuffleMode mode) {
		// For SHUFFLE only the tint changes, and the drawable already on the button stays.
		// SEQUENTIAL and any other mode reset the shuffle drawable with the inactive tint.
		final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set shuffle mode
	 * @param newMode new shuffle mode
	 * @param msg message to show (if not null or empty)
	 */
	private void setShuffleMode(final ShuffleMode newMode, final String msg) {
		// Set the playlist and service shuffle mode
		if (playlist != null) {
			// The local playlist gets the mode first, and choosing SHUFFLE reorders it at once.
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service may hold a different playlist object, or the same one as the local field.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;

			// Shuffle the service playlist if it differs from this one
			if (newMode == ShuffleMode.SHUFFLE) {
				// When hasSameOrder reports that the service list already matches the local order,
				// it is left alone; otherwise it is shuffled separately. For example, when both
				// fields are the same object, the shuffle above has already reordered it.
				boolean differentList;
				if (playlist != null) {
					differentList = !servicePlaylist.hasSameOrder(playlist);
				} else {
					differentList = true;
				}
				if (differentList) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the UI
		updateShuffleIcon(newMode);

		// Save mode preferences
		SharedPreferences settings = getPrefs();
		// The mode is stored by enum name. getSavedShuffleMode reads it back with valueOf, so a
		// stored name that no longer matches a constant makes that read throw.
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show nothing; the indicator button passes a message that
		// is shown as a toast.
		if (msg != null && msg.length() > 0) {
			setTransientMessage(msg);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable. ALL_TRACKS, OFF and any other mode show the plain
	 * repeat drawable, and only the two repeating modes get the active tint.
	 */
	private void updateRepeatIcon(final RepeatMode mode) {
		final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case ONE_TRACK:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This call replaces the filter set on the line above, so the active icon
					// color is what shows.
					repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service receives the mode through its own setter; the local playlist and
	 * the stored preference are updated as well.
	 */
	private void setRepeatMode(final RepeatMode newMode, final String msg) {
		// Set the service and playlist repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// Update the UI
		updateRepeatIcon(newMode);

		// Save mode preferences
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			setTransientMessage(msg);
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; callers treat
	 * anything other than BUTTON_POSITIVE as a refusal.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. A playing flag counts only when the service plays
	 * this playlist, so playback started from another playlist still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing) {
			// Check to see if we're actually playing this playlist
			playing = isPlayingThisPlaylist();
		}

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

	/**
	 * Show a short message, reusing the same Toast
	 * @param msg message to show
	 */
	private void setTransientMessage(String msg) {
		// Null or empty messages are ignored. The single toast is created on first use, and later
		// calls only replace its text and show it again.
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

	/**
	 * Runs on the UI thread through seekBar.postDelayed and reposts itself every 1000 ms while the
	 * service reports playing. Once playback stops, it simply does not repost.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			// Update the progress bar only if the service is available,
			// and set the current time
			if(audioService == null)
			{
				return;
			}
			if(seekBar == null)
			{
				return;
			}
			int pos = audioService.getPosition();
			// A known position moves the bar and the label; for example, a returned position is
			// formatted by TimeFormatter exactly as the seek listener formats a drag.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				// A position of -1 is passed to the seek bar unchanged, while the label shows
				// 0:00.
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			// If we are playing, do this again after 1 second
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Called when the audio service is connected
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Order matters: controls are updated first, then the blinker starts if the service is
		// paused on this playlist. After that the playlists are reconciled and any pending
		// auto-play runs, and the mode icons are refreshed last.
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder myBinder = (ServiceBinder)service;
			audioService = (AudioService)myBinder.serviceRef.get();
			serviceBound = true;
			updateControls();

			// If it was last paused, then start it blinking
			if (audioService != null) {
				// A paused service on this playlist resumes the blink that onStop stopped.
				if (isPlayingThisPlaylist()) {
					final AudioService.PlaybackState currentState = audioService.getState();
					if (currentState == AudioService.PlaybackState.Paused) {
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}

			// Handle playlist
			if (playlist != null && audioService != null) {
				// Get the current playlist
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it; if that playlist is this same one,
				// the activity adopts the service's copy so both share one object. An empty or
				// missing service playlist is replaced by the local one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already has this playlist, use the service's copy
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each time a playlist is handed to or adopted from the service,
						// startIndex is set to 0 and auto-resume is turned off.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						// Update the RecyclerView adapter
						final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Queue service with current playlist and set it to start from the beginning
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// An explicit auto-play index from the launching intent wins over pendingAutoPlay,
				// which plays the first track. Both are consumed, so a later reconnect does not
				// replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);				// Auto play the specified track
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);							// Play the first track in the playlist
					pendingAutoPlay = false;
				}
			}

			// Update modes
			updateShuffleIcon(getShuffleMode());			// Set shuffle icon appropriately
			updateRepeatIcon(getRepeatMode());				// Set repeat icon appropriately
		}

		// Called when the connection to the service is lost, not on unbind. bindRequested stays
		// true, so onStart does not bind again, and onStop still unbinds.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Called when the cache service is connected
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache service is pointed at its current file and asked to merge and delete this
		// screen's own cache file. A CacheSyncTask then reconciles the playlist's cache states in
		// the background.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Set cache service object and bind status
			final ServiceBinder myBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)myBinder.serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio177991_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		// The loader reference is cleared together with the bind flag.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			currentLoader = null;
		}
	};

	/**
	 * Start playing a track through the service.
	 * The service is reused so the track does not have to match any service currently running.
	 */
	private void playTrack(int trackIndex) {
		// The chosen index becomes current even when playback cannot start, so the list highlight
		// moves regardless.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter, which may hold the service's playlist after
			// onServiceConnected. A null item or a missing service ends the method here.
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			// Set audioService's playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// Start the play intent
			final Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startService.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
			startService(startService);
			// Clearing titleView makes the next updateControls look the view up again and, because
			// it was null, replace the title with the service's now-playing text.
			titleView = null;

			// If the service is not connected yet, then bind to it
			if (!serviceBound) {
				// If not yet bound, binding with the same play intent lets onServiceConnected
				// refresh the controls; otherwise they are refreshed now.
				bindRequested = true;
				this.bindService(startService, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * See if we are playing the current playlist
	 * @return true if so, false if not
	 */
	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing. The play/pause state, the seek
		// handling and every audio service broadcast are filtered through this check.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Set the display title for the track
	 * @param title track title
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text still survives rotation
		// and comparisons against the no-track string still work.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Set the display for the total time
	 * @param timeStr total time string
	 */
	private void setTotalTime(String timeStr) {
		// Looked up on first use and cached; onStop does not clear this one.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Set the display for the current time
	 * @param timeStr current time string
	 */
	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Build the share text for a track
	 * @param item the track
	 * @return the share text
	 */
	private String describeTrack(final AudioItem item) {
		// Builds the title followed by a parenthesised, comma-joined list of the non-empty artist,
		// album and year, then appends the address for remote items. Example: title A, artist B
		// and year 1999 give A (B, 1999); album C alone gives A (C). With no title the text is the
		// bare address, or empty.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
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
						// Neither artist nor album is present, so only the year can be here,
						// because at least one of the three is.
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
				// For remote items the address follows the title after a space; local items share
				// only the title.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is inserted into the listening_to string even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Check the storage permission and then set the track as a sound
	 * @param code permission request code
	 * @param trackIndex index of the track
	 */
	private void requestRingtonePermission(final int code, final int trackIndex) {
		// The request is stored first, because the answer arrives later in
		// onRequestPermissionsResult or in the dialog listeners, which read these fields.
		pendingPermissionCode = code;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog explains the request. Only OK goes on to
			// the system prompt, while Cancel, back or a tap outside clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio177991.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
										break;

									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No rationale is due, either on a first request or after the user asked not to be
			// asked again, so the system prompt is requested directly and
			// onRequestPermissionsResult continues.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
			return;
		}
		// Permission is already granted: the request code maps to a sound type (1 ringtone, 2
		// notification, 4 alarm) and the sound is set at once for the stored track.
		switch (code) {
			case RINGTONE_PERMISSION:
				setAsSound(pendingTrackIndex, 1);
				break;

			case NOTIFICATION_PERMISSION:
				setAsSound(pendingTrackIndex, 2);
				break;

			case ALARM_PERMISSION:
				setAsSound(pendingTrackIndex, 4);
				break;

			default:
				break;
		}
		// Cleared only on this granted path; the other paths clear it in their own callbacks.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ask the user to allow modifying system settings
	 * @param code permission request code
	 * @param trackIndex index of the track
	 */
	private void requestWriteSettings(final int code, final int trackIndex) {
		// Stores the request, then offers to open the system screen for modifying settings. Its
		// result returns through onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST, which
		// continues with the storage check.
		pendingPermissionCode = code;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The data URI names this app's package, so the settings screen
								// opens for this app.
								intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;

							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Get the display name of a sound type
	 * @param type 1 is ringtone, 2=notification, 4=alarm
	 * @return the name
	 */
	private String getSoundTypeName(final int type) {
		// Only 1, 2 and 4 are valid, and any other type throws IllegalArgumentException. For
		// example, 3, the alarm request code, must first be translated to 4 by the caller.
		final int nameId;
		switch (type) {
			case 1:
				nameId = R.string.ringtone;
				break;

			case 2:
				nameId = R.string.notification_sound;
				break;

			case 4:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameId);
	}

	/**
	 * Expand the playlist resources through the playlist manager
	 */
	private void expandPlaylist() {
		// As in savePlaylist, the playlist skeleton goes through the manager's static holder, and
		// the intent carries the resource ids of the track arrays. The manager is told to save
		// after expanding and answers with PLAYLIST_EXPANDED or ERROR.
		final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177991_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id string is used for the resource-built playlist in onCreate.
		expander.id = "Audio177991/playlist_114";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio177991_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177991_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177991_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177991_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177991_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177991_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
		// it.
		startRefreshSpinner();
	}

	/**
	 * Show the current playlist in the list and start any pending playback
	 */
	private void refreshList() {
		// Creates the adapter on the first call and afterwards only swaps its playlist, then
		// scrolls back to the saved list position.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177991));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The && binds before the ||, so auto-play starts only when the service is stopped
				// or is paused on another playlist; a service paused on this same playlist keeps
				// its track.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The index is consumed even when playback was skipped, so it cannot fire twice.
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Hand a newly loaded playlist to the service, keeping the service's current track
	 * @param newPlaylist the loaded playlist
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Keeps the service on its current track when a loaded list replaces the one it holds. If
		// the service list neither matches the old local one nor is the same playlist as the new
		// one, the service is left untouched. Otherwise the current index is carried over,
		// searched by item and then by address when the old index is stale.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the item the service
					// is playing.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service plays item X at index 3 of its old list, and X
							// sits at index 5 of the new list, so the index becomes 5. If neither
							// item nor address is found, it stays -1 and no current index is set.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's playback state, which saveListPosition later
				// stores.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist, in which case the new list is handed
			// over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise it checks the file at
	 * the path the cache service derives from the name.
	 */
	private boolean isCachedFilePresent(final String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat preferences; the list position uses the activity's own
		// preferences instead.
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved value defaults to OFF and is non-null whenever preferences are available, so the
	 * playlist and service fallbacks apply only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private RepeatMode getSavedRepeatMode() {
		final SharedPreferences settings = getPrefs();
		// valueOf throws when the stored name matches no constant.
		return settings != null ? RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private ShuffleMode getSavedShuffleMode() {
		final SharedPreferences settings = getPrefs();
		return settings != null ? ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		// Scrolls to the first fully visible row stored by saveListPosition, or to the top when
		// nothing is stored.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row was fully visible, and it is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The playlist's player state and current index are written in the same
						// commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no per-app switch to check, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE hides the
		// ringtone options.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * An empty override: the base class's version is not called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the activity with its title
		setActivityTitle(R.string.Audio177991_activity_title);

		// Inflate the music controls layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
		// its own id, so later lookups such as the one in applyColors find the inflated layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up music controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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
		final ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Get a handle for the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Improve performance if item change does not affect layout size
		recyclerView.setHasFixedSize(true);

		// Initialize the layout manager
		layoutManager = new LinearLayoutManager(this);
		// The recycler view is used without a null check here, so the content layout must provide
		// it.
		recyclerView.setLayoutManager(layoutManager);

		// If we've saved state due to a rotation, restore it
		boolean gettingTrackInfo = false;
		// On recreation, the track-info fields, the last bad stream address, the title and the
		// menu flags are restored from the bundle written by onSaveInstanceState; the keys must
		// match that method.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup item means the progress dialog was up; it also keeps the playlist's
			// max age at 0 below.
			gettingTrackInfo = trackInfoItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If we were started with an intent, check it for a track to auto-play
		final Intent newIntent = getIntent();
		// The intent is read only on a fresh start, so a rotation does not auto-play again.
		if (newIntent != null && savedInstanceState == null) {
			autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
			newIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// Playlist info
		if (!Audio177991_PlaylistManager.isLoadingOrExpanding(this)) {
			// With the manager idle, this decides how the playlist is obtained. If the manager is
			// already loading or expanding, its broadcast will deliver the playlist, so only the
			// menu flag and the spinner are set in the else branch.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio177991_track_types,
					R.array.Audio177991_track_files
			);

			if (playlistExpandable) {
				// Load the playlist asynchronously through the manager
				needRefreshAction = true;
				// The max age stays 0 while track info is showing or being fetched, and is
				// 86,400,000 ms, which is 24 hours, otherwise.
				long maxAge = 0;
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAge = 86400000;
				}
				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// leads to expandPlaylist.
				requestPlaylistLoad(maxAge);
			} else {
				// Build the playlist from the track resources
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio177991/playlist_114";
				final Playlist.PlaylistExpander tracks = expander.addTracks(
						this,
						R.array.Audio177991_track_files,
						R.array.Audio177991_track_titles,
						R.array.Audio177991_track_descriptions,
						R.array.Audio177991_track_types
				);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();

				// Built synchronously, so the list fills at once. The audio service is not bound
				// yet, so refreshList skips its auto-play part and onServiceConnected handles it.
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start recomputes whether
			// the playlist is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio177991_track_types,
						R.array.Audio177991_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			// Restarts the spinner for an expansion that is still running from before.
			if (Audio177991_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Set up volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Advertising
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Init other stuff
		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initialize theme color settings
		applyThemeColors(-1);
	}

	/**
	 * Apply the icon and text colors of the music controls.
	 * @param color the color to use, or -1 to derive it from the toolbar theme
	 */
	private void applyThemeColors(final int color)
	{
		// Set the active color
		if (color == -1) {
			// With -1 the active color becomes the toolbar theme's text color; if that theme
			// attribute resolves to 0, the previous active color is kept.
			final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeIconColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
			}
		} else {
			activeIconColor = color;
		}
		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary text color when a toolbar theme exists.
		inactiveIconColor = activeIconColor;

		// Set the inactive icon color from the toolbar theme
		final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			final int colorPrimary = ThemeUtils.resolveColor(ThemeUtils.wrapTheme(this, toolbarThemeId), R.attr.colorPrimary);
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId), activeIconColor);
		}

		// Set play and pause icon colors
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Set text view colors
		final TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeIconColor);
		}
		final TextView currentTimeTV = (TextView)findViewById(R.id.time_current);
		if (currentTimeTV != null) {
			currentTimeTV.setTextColor(activeIconColor);
		}

		// Set skip controls
		final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Set mode indicators
		final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		// Mode indicators start with the inactive color; updateShuffleIcon and updateRepeatIcon
		// recolor them once the modes are known.
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time display
		final TextView remainingTimeTV = (TextView)findViewById(R.id.time_total);
		if (remainingTimeTV != null) {
			remainingTimeTV.setTextColor(activeIconColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu from the xml config file
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set the share menu item as an action
		if (showShareAction) {
			// The share entry is always shown in the action bar, with the share icon.
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Update the icon
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Set up the refresh menu item
		if (needRefreshAction) {
			// The refresh item is kept so the spinner can be expanded and collapsed later, and a
			// start requested before the menu existed is carried out now.
			final MenuItem item = menu.findItem(R.id.refresh);
			refreshItem = item;
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base activity's menu builder provides the return value.
		return super.createOptionsMenu(menuInflater, menu);
	}

	private void startRefreshSpinner() {
		// Start the refresh progress, or remember to start it when the menu is ready
		if (refreshItem != null) {
			// The expanded action view of the refresh item is the spinner; stopRefreshSpinner
			// collapses it again.
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills each section and
	 * hides any whose text is empty. For the progress dialog it starts the metadata lookup, so
	 * showing that dialog is what launches the work.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				// Title
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty or missing title shows a placeholder string instead.
					if (trackTitle == null || trackTitle.length() <= 0) {
						title.setText(getString(R.string.track_has_no_title));
					} else {
						title.setText(trackTitle);
					}
				}

				// Artist
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, station and description follow one pattern: the heading,
				// divider and text are hidden together when the value is null or empty, and shown
				// with the text otherwise.
				if (trackArtist == null || trackArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				// Album
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum == null || trackAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				// Year
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear == null || trackYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				// Shoutcast
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast == null || trackShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				// Description
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription == null || trackDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the view has been laid out with the
							// new text.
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Get metadata for the trackInfoItem
			final AudioItem item = trackInfoItem;
			// Live streams use the station metadata loader; other items read tags from an asset
			// file descriptor or from the online file.
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Get the station metadata
					final boolean differsFromLastBad = differsFromLastBad(item.uri);
					// A stream recorded in lastBadHtml skips the network and shows the empty
					// metadata at once.
					if (!differsFromLastBad) {
						// The stream's metadata is known to be bad
						showTrackInfo(item, TrackMetadata2.empty());
					} else {
						// Get the metadata in a background thread
						trackInfoItem = item;
						// The listener calls showTrackInfo on a result, or records the stream as
						// bad for certain error codes.
						trackInfoTask = new MetadataLoader(new TrackInfoResultListener(this, item));
						((MetadataLoader)trackInfoTask).execute(item.uri);
					}
				} else {
					trackInfoItem = item;
					final MetadataCallback callback = new TrackMetadataCallback(this, item);
					// For assets the path is prefixed with the playlist folder when one is set;
					// for example, folder audio and uri a.mp3 give audio/a.mp3.
					if (item.isAsset()) {
						// File to get metadata for is an asset
						trackInfoTask = new AssetInfoTask(callback);
						try {
							String assetPath = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is cleared and an error
							// runnable shows the dialog with only the title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						// File to get metadata for is online
						trackInfoTask = new StreamInfoTask(callback);
						((StreamInfoTask)trackInfoTask).execute(item.uri);
					}
				}
			} else {
				// Without an item there is nothing to look up: the progress dialog is removed and
				// a toast is shown.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates each managed dialog once, and onPrepareDialog fills it. removeDialog elsewhere
		// forces a new creation.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = factory
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Both OK and cancel clear showingTrackInfo, so
										// onSaveInstanceState stops saving the scroll offset and
										// onCreate restores the dialog as closed.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				final Audio177991 mActivity = this;
				// Cancelling stops the running task and clears the lookup; if no task is running,
				// the dialog is cancelled without being removed.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						final TrackInfoTask task = trackInfoTask;
						if (task != null) {
							task.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							mActivity.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save long-running loads so they do not have to be restarted if the user rotates the device
		final AudioItem item = trackInfoItem;
		// Only a pending lookup is saved; onCreate reads its presence back to choose the playlist
		// max age.
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise none
		// is saved, and onCreate falls back to 0.
		if (showingTrackInfo) {
			final View v = trackInfoView;
			if (v != null) {
				final View sv = v.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// The remaining strings and flags are saved every time, under the keys that onCreate
		// reads.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set the player type in case it has been changed
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if it is not bound and binding was not requested
		if (!serviceBound && !bindRequested) {
			// The flag is set before binding, so a second onStart before the connection arrives
			// does not bind twice.
			bindRequested = true;
			final Intent startService = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			this.bindService(startService, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound on each start while it is not bound; its connection
			// callback starts the cache sync.
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register the broadcast message receivers
		if (audioReceiver == null) {
			// Filter for audio service update messages
			final IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			// These five actions are the audio service's broadcasts handled by
			// AudioServiceReceiver.
			iFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				// Registered with the local broadcast manager, so only broadcasts sent through
				// that manager inside this app arrive.
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Filter for ringtone service messages
			final IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		if (playlistReceiver == null) {
			// Filter for playlist manager messages
			final IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}

		// Refreshes the controls with what is known now; if the service is still binding,
		// onServiceConnected updates them again.
		updateControls();
	}

	/**
	 * Load the playlist asynchronously through the playlist manager
	 * @param maxAge the maximum acceptable age for a saved file in milliseconds
	 */
	private void requestPlaylistLoad(long maxAge) {
		// The manager replies with PLAYLIST_LOADED when a saved file no older than maxAge exists,
		// or with PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177991.PlaylistManager.action.LOAD", null, this, Audio177991_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177991_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save current playlist
		if (playlistExpandable && !Audio177991_PlaylistManager.isSavingOrExpanding(this)) {
			// Only expandable playlists are saved, and not while the manager is already saving or
			// expanding.
			savePlaylist();
		}

		// The sync task is cancelled because the cache service is about to be unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are reset so the next onStart binds afresh.
		if (serviceBound || bindRequested) {
			this.unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}

		// Remove receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Null out data
		titleView = null;
		// The views are dropped here and looked up again on the next update.
		seekBar = null;

		// Hide the progress indefinite if we were showing it
		stopRefreshSpinner();

		// onServiceConnected starts the blink again after the next bind if still paused.
		stopBlink();
	}

	@Override
	public void onDestroy() {
		// Cancel async tasks
		if (trackInfoTask != null) {
			// Cancels with interruption so a running lookup stops before the activity goes away.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Discard long-running loads
		trackInfoItem = null;

		// Cleared last so the progress runnable and the receivers see no service if they run after
		// this.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved in onPause, which also runs before the activity is destroyed on rotation.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to a stopped screen: if the manager's last status is EXPANDED the playlist is
		// expanded again; if it is SAVED, the saved file is loaded when younger than 24 hours.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio177991_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			// The result code is ignored and the permission is checked directly. If granted, the
			// flow continues with the storage check; otherwise the pending request is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION:
				// An empty result array is treated like a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;

			case NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;

			case ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, including those passed on to the
		// base class.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action, as set up in
		// onCreateItemContextMenu; an id of -1 goes to the base class.
		final int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			switch (group) {
				case RINGTONE_PERMISSION:
					if (!ringtoneAllowed) {
						break;
					}
					// Without settings-write access the user is sent to the settings screen first,
					// and the storage check follows from onActivityResult.
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_PERMISSION, index);
					} else {
						requestWriteSettings(RINGTONE_PERMISSION, index);
					}
					break;

				case NOTIFICATION_PERMISSION:
					if (!notificationAllowed) {
						break;
					}
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_PERMISSION, index);
					} else {
						requestWriteSettings(NOTIFICATION_PERMISSION, index);
					}
					break;

				case ALARM_PERMISSION:
					if (!alarmAllowed) {
						break;
					}
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_PERMISSION, index);
					} else {
						requestWriteSettings(ALARM_PERMISSION, index);
					}
					break;

				case 6:
					// Track info
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The item is set before showDialog because onPrepareDialog reads it
							// to start the lookup.
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 4:
					// Share the track
					if (shareAllowed) {
						Intent sendIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = describeTrack(audioItem);

								// If no text was generated, use the default
								if (text.length() == 0) {
									// When the describing text is empty, AdGate.getTitle for
									// playingIndex fills the share text instead.
									text = getString(R.string.listening_to, AdGate.getTitle(this, playingIndex));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Invoke the share dialog
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				// Groups 14 and 15 both play the track at the item's index.
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getString(R.string.Audio177991_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio177991");
					break;

				case 16:
					// Pause the track
					if (audioService != null && playlist != null) {
						// Pause, stop and reset act on the service only when this playlist is the
						// service's and the index is its current track.
						boolean isPlayingThisPlaylist = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							isPlayingThisPlaylist = playlist.isCurrentIndex(index);
						}
						if (isPlayingThisPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 17:
					// Stop the track
					if (audioService != null && playlist != null) {
						boolean isPlayingThisPlaylist = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							isPlayingThisPlaylist = playlist.isCurrentIndex(index);
						}
						if (isPlayingThisPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 18:
					// Reset the saved position
					if (audioService != null && playlist != null) {
						// Reset seeks the current track to its start and zeroes its cached size.
						// For a track not playing here, only the size is zeroed, and the list is
						// redrawn when any change was made.
						boolean isPlayingThisPlaylist = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							isPlayingThisPlaylist = playlist.isCurrentIndex(index);
						}
						if (isPlayingThisPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(index), 0);
							}
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
							isPlayingThisPlaylist = true;
						}
						if (isPlayingThisPlaylist) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 12:
				{
					// Download the track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							Intent svc = null;
							// Without a bound cache service the download is requested by starting
							// the service with an intent.
							if (cacheService == null) {
								svc = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
								svc.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
								startService(svc);
							} else {
								cacheService.download(audioItem.uri);
							}
						}
					}
					break;
				}

				case 11:
				{
					// Download the track and play it when done
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download and play: a pending intent wrapping a PLAY request for this
							// index and playlist is handed to the cache service, which can start
							// playback through it. A second pending intent that loads this
							// playlist's saved file travels inside the PLAY request.
							final int requestId = IdGenerator.next();

							// Intent that the cache service uses to start playback
							final Playlist p = playlist;
							final String title = audioItem.title;
							Intent serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
							if (p != null) {
								serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", p.id);
							}
							serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177991_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
							}

							// Include a PendingIntent that loads the playlist
							final Intent loadIntent = Audio177991_PlaylistManager.createLoadIntent(this, "Audio177991_playlist.json");

							// Each pending intent gets its own request code from IdGenerator, so
							// separate requests are not merged into one PendingIntent.
							final PendingIntent loadPi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", loadPi);

							// Initiate the download
							final PendingIntent pendingIntent = PendingIntent.getService(
									this, requestId, serviceIntent, 0);
							if (pendingIntent != null) {
								final AudioCacheService service = cacheService;
								final String mp3Url = audioItem.uri;
								if (service != null) {
									service.startDownload(mp3Url, false, true, pendingIntent);
								} else {
									Intent svc = null;
									svc = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									svc.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
									svc.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
									svc.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(svc);
								}
								getEventName();
								getString(R.string.Audio177991_activity_title);
								Analytics.trackEvent("Audio", "Play",  "Audio177991");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 13:
					// Remove the download
					if (playlist != null && cacheService != null) {
						// Cancelling needs a bound cache service; without one this entry does
						// nothing.
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 19:
					// Delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deleting works either way: through the bound service, or by starting
							// it with a DELETE intent.
							if (cacheService == null) {
								Intent svc = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
								startService(svc);
							} else {
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group returns true, even when its guards made it do nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onItemClick(final int position) {
		// The play button was clicked
		if (position >= 0) {
			// Negative positions are ignored.
			playTrack(position);
			getEventName();
			getString(R.string.Audio177991_activity_title);
			Analytics.trackEvent("Audio", "Play",  "Audio177991");
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This entry only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshList scrolls back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio177991_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio177991");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat choices count as handled only when a playlist exists; otherwise they fall
				// through to the base class.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.share:
			{
				String text = "";
				// The share text prefers the service's now-playing text plus the address of a
				// remote current item. Without a loaded track it describes the playlist's current
				// item, and as a last resort it uses AdGate.getTitle.
				if (audioService != null && audioService.hasTrack()) {
					final String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackName);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				final String shareText = text.length() == 0
						? getString(R.string.listening_to, AdGate.getTitle(this, playingIndex)) : text;
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				// Shuffle changes are applied but reported as unhandled, so the base class also
				// sees the selection.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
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
		// Unhandled items fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(final View v) {
		// Handle control button clicks
		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) {
			// Play button was clicked
			if (audioService != null) {
				// Play hands the local playlist to the service and starts at the playlist's
				// current index, or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getString(R.string.Audio177991_activity_title);
				Analytics.trackEvent("Audio", "Play",  "Audio177991");
			}
		} else if (id == R.id.pause) {
			// Pause button was clicked
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			// Stop button was clicked - stop playing track
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go through it; otherwise
			// only the local current index moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				// Go to next track
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
				final String msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(ShuffleMode.SHUFFLE, msg);
			} else {
				final String msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(ShuffleMode.SEQUENTIAL, msg);
			}
		} else if (id == R.id.indicator_repeat) {
			// Toggle repeat mode
			switch (getRepeatMode()) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each.
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set shuffle mode menu item state
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry for the current mode each time the menu opens; repeat falls
		// back to the off entry for any other mode.
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			if (shuffleModeMenu != null) {
				final MenuItem shuffleModeItem = shuffleModeMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		// Set repeat mode menu item state
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatModeId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				final MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither branch takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local one
	 * with the preferred modes applied, is synced with the service and shown. A not-loaded reply
	 * starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to a service that has none or already has this one
				final boolean expandedSafely = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Apply the preferred shuffle and repeat modes
				final RepeatMode selectedRepeatMode = getRepeatMode();
				// The modes are read before the swap below; the old playlist is consulted only
				// when preferences are unavailable.
				final ShuffleMode selectedShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio177991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// expandedSafely was computed against the previous local playlist, before this
					// assignment.
					playlist = loadedPlaylist;
					playlist.repeatMode = selectedRepeatMode;
					playlist.shuffleMode = selectedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					// Update interface components
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist
					savePlaylist();

					// When the service had no playlist or had this one, it is given the new list
					// directly, after syncServicePlaylist has already handed it over.
					if (expandedSafely) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					// If paused, start the blinker
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist does not exist or is too old, so expand the playlist resources
				expandPlaylist();
			} else if ("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the playlist to a service that has none or already has this one
				final boolean expandedSafely = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Apply the preferred shuffle and repeat modes
				final RepeatMode selectedRepeatMode = getRepeatMode();
				final ShuffleMode selectedShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio177991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = selectedRepeatMode;
					playlist.shuffleMode = selectedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					// Update interface components
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (expandedSafely) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Playlist is saved by the manager, so no need to do it here
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();
			} else if ("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist has been saved
			} else if ("com.belnorex.bible.king.james.Audio177991.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred
				String statusStr = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws when the status names no PlaylistStatus constant; only
					// ERROR_EXPANDING has any effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for audio service messages and updates the GUI widgets appropriately.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If we are not playing this playlist, then quit right now
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another playlist are ignored, so this screen's controls reflect
				// only its own playback.
				return;
			}

			final String action = intent.getAction();

			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {
					case Preparing:
						// The audio track is being prepared
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button shows, the position is zeroed and the
						// title is taken from the service.
						updatePlayPauseButtons(true);
						stopBlink();

						// Reset the progress
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Playing
						updateControls();
						// updateControls just reset the maximum, the position and the updater for
						// the new track; the buttons are set here and any blink ends.
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						// Paused
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						// Stopped
						if (seekBar == null) {
							// onStop may have nulled the seek bar, so it is looked up again.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// Clear the currently playing track display
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// The title is cleared rather than set to the no-track text, which
							// also leaves statusText empty.
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Forces the currently playing item to be updated
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				// A new position has been reached - update the progress bar
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					final int pos = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					final String timeStr = TimeFormatter.format(pos);
					setCurrentTime(timeStr);
				}
			} else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. A non-empty text while the service is
				// stopped and a real title is showing clears the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// The player is stopped, so clear the track title instead of setting it
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
				// The title is updated by the now playing text message
			} else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				// There was an error during audio service call
				final String error = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	};

	/**
	 * Brings the cache states of the playlist's tracks in line with the stored files and the player state
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			// Runs on a worker thread and reads the activity's fields. The service reference is
			// copied once, so a null written by onDestroy during the loop does not affect it.
			final AudioService audioService = Audio177991.this.audioService;
			if (playlist != null && cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, each item is compared against
					// AudioItem.empty() instead of the service's item.
					final AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							// For each known cache entry, a cached flag is cleared when caching is
							// off or its file is gone. A downloaded entry is flagged cached if its
							// file exists, and otherwise reset to NONE.
							if (cacheService.isAvailable(url)) {
								final CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
										cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setItemFlag(url, true);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState status = cacheItem.state;
								// Queued entries are downloaded when auto-download is on. A
								// playing or streaming mark on any track other than the service's
								// current one becomes STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is then marked STREAMING, PLAYING or PAUSED from
							// the service's live state; this also runs for tracks the cache
							// service does not report as available.
							if (playingThis && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cached flag and the downloaded state are
					// reconciled, and play states are left as they are.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (cacheService.isAvailable(url)) {
								final CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.cached) {
									if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									cacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setItemFlag(url, true);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Redraws the list only when some state changed and the task was not cancelled by
			// onStop.
			if (!isCancelled() && changed && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Connects the station metadata loader to the activity. A result shows the info dialog; an
	 * error whose byte count is -3 or -1 records the stream address in lastBadHtml, so later
	 * requests for it skip the lookup.
	 */
	static final class TrackInfoResultListener implements MetadataLoader.ResultListener {

		final Audio177991 owner;

		final AudioItem item;

		TrackInfoResultListener(Audio177991 owner, AudioItem item) {

			this.owner = owner;
			this.item = item;
		}

		@Override

		public final void onResult(TrackMetadata2 trackInfo) {

			owner.showTrackInfo(item, trackInfo);
		}

		@Override

		public final void onError(String url, int bytesReceived) {

			// Other error codes leave lastBadHtml unchanged.
			if (bytesReceived == -3 || bytesReceived == -1) {

				owner.lastBadHtml = item.uri;
			}
		}
	}

	/**
	 * Receives tag metadata for items that are not live streams and shows the info dialog with
	 * title, artist, album, year and description. A null result leaves the three tag rows empty,
	 * and onPrepareDialog then hides them.
	 */
	static final class TrackMetadataCallback implements MetadataCallback {

		final Audio177991 owner;

		final AudioItem item;

		TrackMetadataCallback(Audio177991 owner, AudioItem item) {

			this.owner = owner;
			this.item = item;
		}

		@Override

		public final void onMetadata(TrackMetadata trackInformation) {

			// Order matters: the progress dialog is removed and the lookup cleared, the fields are
			// filled, and the old info dialog is removed before showDialog so it is rebuilt rather
			// than reused.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO); // track loading dialog
			owner.cancelTimedOutProgressDialog();
			owner.trackTitle = item.title;

			if (trackInformation != null) {

				owner.trackArtist = trackInformation.artist;
				owner.trackAlbum = trackInformation.album;
				owner.trackYear = trackInformation.year;

			} else {

				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackYear = "";
			}

			owner.trackShoutcast = "";

			owner.trackDescription = item.description;
			owner.updateDisplay();
			owner.showingTrackInfo = true;
			// Drops the cached info dialog so showDialog builds a fresh one.
			owner.closeSwipeTouchListener();
			owner.showDialog(DIALOG_TRACK_INFO); // track info dialog

			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the info dialog with only the item's title and description after the asset could not
	 * be opened, using the same teardown as the metadata callback.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		final Audio177991 owner;

		final AudioItem item;

		TrackInfoErrorRunnable(Audio177991 owner, AudioItem item) {

			this.owner = owner;
			this.item = item;
		}

		@Override

		public final void run() {

			owner.removeDialog(DIALOG_GETTING_TRACK_INFO); // track loading dialog
			owner.cancelTimedOutProgressDialog();
			owner.closeSwipeTouchListener();
			owner.trackTitle = item.title;
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			owner.updateDisplay();
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO); // track info dialog

			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes the progress dialog and shows a long toast when no item was available for a lookup.
	 */
	static final class UnableToGetInfoRunnable implements Runnable {

		final Audio177991 owner;

		UnableToGetInfoRunnable(Audio177991 owner) {

			this.owner = owner;
		}

		@Override

		public final void run() {

			owner.removeDialog(DIALOG_GETTING_TRACK_INFO); // track loading dialog

			Toast.makeText(owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
