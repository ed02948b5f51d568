/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, plus per-track context actions such as share, track info, caching and setting a
 * track as a ringtone, notification or alarm sound. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the service fields are only live between those two calls. The
 * playlist is built from resource arrays in onCreate or, when expandable, obtained from
 * Audio178007_PlaylistManager, which answers load, expand and save requests with broadcasts that
 * PlaylistManagerReceiver turns into currentPlaylist. Playback state flows back from AudioService
 * through AudioServiceReceiver and the progress runnable into the seek bar, time labels and title.
 * Track info uses dialog 3 as a loading spinner while a background task fetches metadata, then
 * dialog 2 to show the result.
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

public class Audio178007 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; checkAccess asks it whether the activity may
	 * open, using the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Background colour last applied to the music controls bar by applyColors(int, int); a -1
	 * background leaves it unchanged.
	 */
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state, and several paths compare
	 * it with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null until the
	 * first connection, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service connection until onServiceDisconnected or onStop; onStart binds
	 * the cache service only while it is false.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service, or null; when null, cache actions fall back to starting
	 * AudioCacheService with an action intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background pass that reconciles cache flags with the playlist; a new one starts on each
	 * cache-service connection and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description in dialog 2. It is saved and restored so a
	 * recreated dialog reopens at the same spot, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings below hold the text sections of dialog 2; an empty or null value hides
	 * that section's heading, divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null means a lookup is pending. It is saved as
	 * "GettingTrackInfo" so a recreated activity knows a lookup was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; cancelling the loading dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata lookup failed with code -1 or -3; isNewHtml
	 * compares against it. It is written by TrackInfoLoadCallback.onError and read on the UI
	 * thread, and volatile makes that write visible across threads.
	 */
	volatile String lastBad7Html;

	// Playlist Manager sets
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or playlist refresh starts track 0 and then clears it.
	 */
	private boolean expandOnLoad;
	private boolean retainingInstance;

	// RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action's menu item, present only while needRefreshAction holds; while it is
	 * null, progress requests are remembered in startProgressWhenReady instead of shown.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
	 * replays the request and the value survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be on screen; it is cleared by the dialog's OK and cancel
	 * handlers and saved in instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this activity lists. It can be the same object the service plays once
	 * onServiceConnected adopts the service's copy.
	 */
	private Playlist currentPlaylist;
	private TrackInfoLoader cacheStatusLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AdGate.getTitle as a fallback when share text would otherwise be empty.
	 */
	int trackIndex = -1;
	/**
	 * The two pending fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and
	 * which track a permission request belongs to, across the permission prompt and the system
	 * settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast so that quick successive messages replace each other
	 * rather than queue up.
	 */
	private Toast toast = null;
	/**
	 * ARGB colours for active (primary) and inactive (secondary) controls; applyColors replaces
	 * these defaults from the theme or the given colour.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is true after onServiceConnected; bindingPending is true from a bindService
	 * call until onStop, so onStart does not bind twice while a connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * These flags gate which entries the track context menu offers and which selections
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled by the blink timer to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra on a fresh start; it is played
	 * once, on service connection or playlist refresh, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; audioService may still be null after
			// this, so the steps below check it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused session of this playlist resumes the blinking time label that marks the
			// paused state.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If the service already holds a non-empty playlist with the same content, the
			// activity adopts the service's instance so both share one current index and state; if
			// the service holds nothing, it is given this activity's playlist instead.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// A track requested by the launch intent takes precedence over expandOnLoad;
				// either way the request is used once and cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					expandOnLoad = false;
				} else if (expandOnLoad) {
					playTrack(0);
					expandOnLoad = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Cache connection: on every connect it chooses the cache file and starts a fresh
	 * CacheSyncTask so the list shows current cache states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the service at the shared audio_cache.dat and passes this activity's own file
			// to mergeAndDelete before the sync task reads cache entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio178007_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio178007.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStatusLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time label's visibility, so the time blinks while playback is
	 * paused; stopBlinking halts it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position, updates the seek bar and label, and reposts itself after 1000 ms
	 * only while the service is playing, so the loop ends on its own once playback pauses or
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio178007.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Expands the refresh action view as a progress indicator. Without a menu item yet, it records
	 * the request so onCreateOptionsMenu can start it once the menu exists.
	 */
	private void startRefreshProgress() {
		boolean startProgress;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
		startProgressWhenReady = startProgress;
	}

	/**
	 * Collapses the refresh indicator and drops any deferred request, so a menu created later does
	 * not start it again.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the player area from the service. When this activity's playlist is the one being
	 * played, it enables seeking, sets the maximum, position, times and title, starts the progress
	 * loop if playing and attaches the seek listener; otherwise it disables the seek bar, resets
	 * times to 0:00, shows no_track and stops blinking.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the shown one only when no title view is cached or no
				// real title is shown, so text set by broadcasts is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int duration = audioService.getDuration();
				setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the one-second progress loop; progressUpdater keeps reposting itself
					// while playback continues.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only while this playlist is the one playing; the
					// label follows the thumb either way.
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
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// Rows are redrawn so the list reflects that this playlist is not playing.
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter and then starts the save
	 * request for Audio178007_playlist.json; the setter comes first so the manager finds the
	 * playlist when the intent arrives.
	 */
	private void savePlaylistFile() {
		Intent savePlayListIntent = new Intent("com.belnorex.bible.king.james.Audio178007.PlaylistManager.action.SAVE", null, this, Audio178007_PlaylistManager.class);
		savePlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178007_playlist.json");
		Audio178007_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(savePlayListIntent);
	}

	/**
	 * Stops the blink timer and forces the time label visible, so it never stays hidden after a
	 * pause ends.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds share text from the item: the title followed, in parentheses, by whichever of artist,
	 * album and year are present (held in locals named actor, recordedFor and author). For title
	 * "Psalm 23", artist "A", no album and year "1990" it gives "Psalm 23 (A, 1990)"; remote items
	 * also get " " plus the URI appended. Without a title it uses the URI alone, and a null item
	 * leaves the text empty before formatting with listening_to.
	 */
	private String getListeningText(final AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String actor = audioItem.artist;
				final String recordedFor = audioItem.album;
				final String author = audioItem.year;
				final boolean hasActor = (actor != null && actor.length() > 0);
				final boolean hasRecordedFor = (recordedFor != null && recordedFor.length() > 0);
				final boolean hasAuthor = (author != null && author.length() > 0);
				if (hasActor || hasRecordedFor || hasAuthor) {
					title += " (";
					if (hasActor) {
						title += actor;
						if (hasRecordedFor) {
							title += ", " + recordedFor;
						}
						if (hasAuthor) {
							title += ", " + author;
						}
					} else if (hasRecordedFor) {
						title += recordedFor;
						if (hasAuthor) {
							title += ", " + author;
						}
					} else if (hasAuthor) {
						title += author;
					}
					title += ")";
				}
				// For a remote item the URI follows the title after a single space; an empty title
				// would give the URI with no leading space.
				trackTitle = audioItem.isRemote() ? ((title.length() > 0) ? title + " " : title) + audioItem.uri : title;
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Asks the manager to load the saved playlist file; expirationMillis is passed as the maximum
	 * accepted file age, and onCreate passes 0 when it is restoring track info.
	 */
	private void requestPlaylistLoad(final long expirationMillis) {
		Intent loadPlayListIntent = new Intent("com.belnorex.bible.king.james.Audio178007.PlaylistManager.action.LOAD", null, this, Audio178007_PlaylistManager.class);
		loadPlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178007_playlist.json");
		loadPlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(loadPlayListIntent);
	}

	/**
	 * Fills the dialog 2 fields for a live stream. When metadata is not the same object
	 * TrackMetadata2.empty() returns, the title gains two line separators and the song title (for
	 * example "Radio" and "Hymn" give "Radio", a blank line, then "Hymn") and the stream section
	 * lists status, listener counts, peak, maximum and bitrate; otherwise only the item title is
	 * used. Artist, album and year are always cleared and the description comes from the item.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
			// A nonzero status selects the online text; 0 selects offline.
			shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	static void clearTrackInfo(Audio178007 activity) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * The info dialog is built afresh for the new info; onPrepareDialog fills its views.
	 */
	static void prepareTrackInfoDialog(Audio178007 activity) {
		activity.removeDialog(2);
	}

	/**
	 * Resets the saved scroll offset so the next dialog 2 opens at the top of its description.
	 */
	static void refreshTrackInfo(Audio178007 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Result path for live-stream lookups. Pending state is cleared at once; the dialog work is
	 * posted to the UI handler, where it removes the loading dialog 3, fills the fields, resets
	 * the scroll, marks the info as showing and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the stream's URI differs from
					// lastBad7Html.
					Analytics.logEvent("Audio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary colour, SHUFFLE keeps the current icon
	 * and uses the primary colour, and any other mode falls back to the secondary look.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, then updates the
	 * icon, stores the mode under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled only when its order differs from the local one (or
			// there is no local one). When both are the same object, the shuffle above already
			// covers it and a second shuffle would be skipped.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			// OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one
			// icon and ALL_TRACKS the plain icon, both in the primary colour; the filter set at
			// the end of the switch replaces any filter set inside it.
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, refreshes the icon, stores it under
	 * REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button code; a back-press or
	 * outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String confirmText, final DialogInterface.OnClickListener dialogListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmText).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// Exactly one of play and pause is visible: pause only while playing this activity's
		// playlist, play in every other case.
		final boolean enablePause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFileValid(final String path) {
		// A cache entry counts as valid only when the cache service is bound, the name is
		// non-empty and the file it maps to exists.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean isNewHtml(String html) {
		// False for null and for the stream whose lookup last failed, so that stream skips the
		// metadata request.
		return html != null && !html.equals(lastBad7Html);
	}

	private void requestStoragePermission(final int requestType, final int trackIndex) {
		// The pending fields are set first because the dialog buttons and
		// onRequestPermissionsResult read them later.
		pendingRequestType = requestType;
		pendingItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// A rationale is shown first when the platform asks for one; OK then requests the
				// permission, using the request type as request code, while Cancel or dismissal
				// clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio178007.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
			}
		} else {
			// Permission has already been granted.
			switch (requestType) {
				// With permission already granted, the type maps straight to a sound: 1 ringtone,
				// 2 notification, 3 alarm. For example, a ringtone request for track 4 calls
				// setAsSound(4, TYPE_RINGTONE) at once and then clears the pending fields.
				case 1: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	private void playlistMergeAndUpdate(Playlist newPlaylist) {
		// Hands a freshly loaded playlist to the service while keeping the playing item selected.
		// If the service's playlist matches neither the current playlist nor the new one, the
		// service is left alone.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.matches(currentPlaylist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// When the service's own index still points at the playing item, that index is
				// reused in the new playlist as is; otherwise the item is searched in the new
				// playlist, first as an item and then by URI, and -1 means it was not found.
				int playingIndex = servicePlaylist.getCurrentIndex();

				// Check to see if the old index of the service playlist matches the currently playing item
				if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						// Find the currently playing item in the new playlist via AudioItem match
						playingIndex = newPlaylist.indexOf(serviceItem);
						if (playingIndex == -1) {
							// Find the currently playing item in the new playlist via Uri match
							playingIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
					} else {
						playingIndex = -1;
					}
				}
				// An index that was not found or is out of range leaves the new playlist's own
				// current index untouched.
				if (newPlaylist.isValidIndex(playingIndex)) {
					newPlaylist.setCurrentIndex(playingIndex);
				}
			}
			// The new playlist takes the service's playback state so the list can show it.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created lazily once and then only its text changes.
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
	 * Explains the request, then opens the system screen for changing system settings for this
	 * package with request code 50; onActivityResult continues from there. Cancel or dismissal
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent requestPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						requestPermissionIntent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
						startActivityForResult(requestPermissionIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void setTotalTimeText(final String newString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newString);
		}
	}

	/**
	 * A colour of -1 means the primary colour comes from the text colour of the toolbar theme; if
	 * that theme attribute is missing, the previous primary colour stays. The secondary colour
	 * equals the primary unless the theme supplies a secondary text colour derived from it.
	 * Buttons, title and times get the primary colour; the shuffle and repeat icons get the
	 * secondary one.
	 */
	private void applyColors(int newColor) {
		if (newColor == -1) {
			final int mainTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (mainTheme != 0) {
				newColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, mainTheme));
				primaryColor = newColor;
			}
		} else {
			primaryColor = newColor;
		}
		secondaryColor = primaryColor;
		final int mainTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (mainTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, mainTheme), primaryColor);
		}
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	private void setAsSound(int trackPosition, int soundType) {
		// Checks run in this order, each ending with its own toast: external storage mounted, a
		// playlist present, a valid index, not a live stream, and for ringtones a phone radio
		// present.
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				final AudioItem audioItem = (currentPlaylist.isValidIndex(trackPosition)) ? currentPlaylist.getItem(trackPosition) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, playlist folder and sound type go to SetRingtoneService, which
					// reports back through broadcasts that SetRingtoneReceiver listens for.
					Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
					setSoundIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
					setSoundIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					setSoundIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setSoundIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(final String newString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newString);
		}
	}

	/**
	 * Selects the track in the local playlist, hands the playlist to the service and sends a play
	 * intent carrying the index. Nothing is sent when the adapter has no item at that index or no
	 * service has connected yet.
	 */
	private void playTrack(final int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
			startService(playTrackIntent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;
			// After a disconnect, the connection is reopened; updatePlayerUi then runs from
			// onServiceConnected instead of here.
			if (!serviceBound) {
				bindingPending = true;
				bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so a later restore or compare
	 * sees the latest title.
	 */
	private void setTrackTitle(final String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private String getRingtoneTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		}
		// Callers pass only the three RingtoneManager types above; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static String getEventName() {
		final String activityName = "Audio";
		return activityName.toLowerCase() + "_event";
	}

	/**
	 * Starts an expand request: a playlist describing this list (id, automatic expand mode,
	 * current shuffle and repeat modes, owner class) is handed to the manager first, then the
	 * intent names the resource arrays and the file and asks the manager to save after expanding.
	 * Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void startExpandingPlaylist() {
		Intent loadPlayListIntent = new Intent("com.belnorex.bible.king.james.Audio178007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178007_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio178007/playlist_129";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = this.getClass().getName();
		Audio178007_PlaylistManager.setLoadedPlaylist(expander.build());

		loadPlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178007_track_files);
		loadPlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178007_track_titles);
		loadPlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178007_track_descriptions);
		loadPlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178007_track_types);
		loadPlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178007_playlist.json");
		loadPlayListIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadPlayListIntent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as its context-menu and click listener;
	 * later calls only swap in the current playlist. The list scroll position is then restored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio178007));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListScroll();
		if (currentPlaylist != null && audioService != null) {
			// Autoplay starts only when the service is stopped or paused on another playlist, so a
			// paused session of this playlist is not restarted. autoPlayTrack is cleared whether
			// or not it played.
			if (autoPlayTrack >= 0) {
				boolean playThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (expandOnLoad) {
				boolean playThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Reached only after one of the two autoplay branches, so expandOnLoad is cleared once
			// it has been acted on.
			expandOnLoad = false;
		}
	}

	/**
	 * Mode settings live in a named preferences file; list position and player state use the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins. getSavedRepeatMode already falls back to OFF when the key is missing,
	 * so the playlist and service fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// A stored name that matches no enum constant makes valueOf throw.
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row index saved by saveListState, or to row 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, which means no row is fully visible,
			// becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						// The playlist's player state and current track are saved alongside the
						// scroll position.
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Central check used by the UI and the receivers: true only when both a service and a local
	 * playlist exist and the service plays a playlist with the same content.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate permission to change system settings, so this is
		// always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhone() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
		// blocks ringtones.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected final void applyColors(int backgroundColor, int controlColor) {
		// A background of -1 keeps the previous controls colour; the control colour always goes
		// through applyColors(int), where -1 means take it from the theme.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyColors(controlColor);
	}

	/**
	 * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
	 * and the item id carries the track index; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
			final AudioItem audioItem = currentPlaylist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs both the allowed flag and a phone; the other sounds and share need
			// only their flag.
			if (ringtoneAllowed && hasPhone()) {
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
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio178007_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio178007");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio178007_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the system screen for changing system settings. If the
		// permission is now granted, the pending request continues to the storage permission;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Play hands the local playlist to the service and plays its current index (0 without a
		// playlist) with player type 0.
		if (v.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getString(R.string.Audio178007_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178007");
			}
		} else if (v.getId() == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (v.getId() == R.id.prev) {
			// Previous and next go to the service while it plays this playlist; otherwise they
			// only move the local selection and redraw the list.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (currentPlaylist != null) {
				currentPlaylist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio178007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio178007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (v.getId() == R.id.indicator_repeat) {
			final Playlist.RepeatMode currentMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (currentMode) {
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
		// The item id holds the track index set in onCreateItemContextMenu; -1 marks an entry not
		// built with a track and passes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: { // Set as Ringtone
				if (ringtoneAllowed) {
					// Setting a sound needs the permission to change system settings first, then
					// storage permission; when the first is missing, the settings route runs and
					// onActivityResult later continues with storage.
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2: { // Set as Notification Sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3: { // Set as Alarm Sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			case 4: { // Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							String trackTitle = getListeningText(audioItem);
							// Share falls back to an AdGate title for the trackIndex field when
							// the listening text is empty.
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, AdGate.getTitle(this, this.trackIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(Audio178007.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio178007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: { // Track Info
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(trackIndex);
					if (track != null) {
						// Dialog 3 opens as a loading spinner; its onPrepareDialog starts the
						// lookup for this item.
						trackInfoItem = track;
						showDialog(3);
					}
				}
				break;
			}
			case 11: { // Download and play
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					// Live streams and items that are not downloadable are not cached.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this pending intent distinct from earlier
						// ones, since PendingIntents with the same intent and request code would
						// be shared.
						int requestCode = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String trackTitle = audioItem.title;
						Intent playTrackIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
						playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							// The intent carries the playlist id, the manager's action prefix and
							// a pending load intent, so the service can play the right track when
							// the download finishes.
							playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
						}
						playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178007_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
						}

						Intent loadPlaylistIntent = Audio178007_PlaylistManager.createLoadIntent(this, "Audio178007_playlist.json");
						playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
						if (playTrackPendingIntent != null) {
							// Use Audio Cache Service
							if (audioCacheService != null) {
								// A bound cache service starts the download directly with the play
								// intent to fire when done; otherwise the same request goes out as
								// a DOWNLOAD intent.
								audioCacheService.startDownload(audioItem.uri, false, true, playTrackPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio178007_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio178007");
						} else {
							Toast.makeText(Audio178007.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: { // Cache Audio File
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Cache without playback; unbound, the request goes out as an intent with
						// AUTOPLAY false.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: { // Stop Caching Audio File
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio178007_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178007");
				break;
			}
			case 16: { // Pause
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: { // Stop
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: { // Rewind to start
				if (audioService != null && currentPlaylist != null) {
					boolean updated = false;
					// For the playing track the service seeks to 0 as well; in both cases the
					// cache service's recorded size for the item is set to 0, and the list is
					// redrawn only when something changed.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
						updated = true;
					}
					if (updated) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Delete downloaded audio file
			case 19: {
				// Deletion uses the bound cache service when present, otherwise a DELETE intent
				// for the item's URI.
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved track-info and menu state, then chooses where
	 * the playlist comes from. When the manager is idle, an expandable playlist is loaded from its
	 * saved file and answered later by broadcast, while a fixed playlist is built right away from
	 * resource arrays. When the manager is busy, the activity waits for its broadcast and shows
	 * refresh progress if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio178007_activity_title);

		// The controls are inflated from a stub; NO_ID keeps the stub's id, music_controls, on the
		// inflated view, which applyColors(int, int) looks up.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton v = (ImageButton) findViewById(R.id.prev);
		if (v != null) v.setOnClickListener(this);
		v = (ImageButton) findViewById(R.id.next);
		if (v != null) v.setOnClickListener(this);
		v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null) v.setOnClickListener(this);
		v = (ImageButton) findViewById(R.id.indicator_repeat);
		if (v != null) v.setOnClickListener(this);

		// Setup RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size.
		recyclerView.setHasFixedSize(true);

		// Create layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when track info was showing or being fetched before recreation; it decides whether
		// the playlist file must be reloaded regardless of its age.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a lookup was running; it counts as restoring track info
			// too.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The autoplay extra is read only on a fresh launch, so recreation does not replay the
			// track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here; only a later assignment can make a load start track 0.
		expandOnLoad = false;

		// A running load or expand will answer with a broadcast, so starting another request here
		// would duplicate it.
		if (!Audio178007_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178007_track_types, R.array.Audio178007_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24*60*60*1000 is 86,400,000 ms, so the saved file is accepted if younger than a
				// day; restoring track info passes 0 instead.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 24*60*60*1000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio178007/playlist_129";
				// A fixed playlist is built synchronously from the four resource arrays, with the
				// saved shuffle and repeat modes.
				Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio178007_track_files, R.array.Audio178007_track_titles, R.array.Audio178007_track_descriptions, R.array.Audio178007_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClass = this.getClass().getName();
				currentPlaylist = loadedExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a running load, expandability still has to be worked out
				// so the refresh menu item is kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178007_track_types, R.array.Audio178007_track_files);
			}
			if (Audio178007_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes the control colours come from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// Dialog 2 shows track info; OK and cancel both clear showingTrackInfo so it is
				// not restored after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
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
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Dialog 3 is the loading spinner; cancelling it cancels the lookup, clears the
				// pending item and removes the dialog so the next request builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, share is forced to show as an action with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a progress request saved earlier
		// is replayed now that the item exists.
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

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case (R.id.goto_current_track):
				Toast.makeText(Audio178007.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case (R.id.refresh):
				saveListState();
				startExpandingPlaylist();
				getEventName();
				getString(R.string.Audio178007_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio178007");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case (R.id.repeat_mode_all):
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case (R.id.repeat_mode_off):
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case (R.id.repeat_mode_single):
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case (R.id.share): {
				String trackTitle = "";
				// Share text prefers the service's now-playing text plus the URI for a remote
				// item; without a service track it uses the selected local item, and when still
				// empty falls back to an AdGate title.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle = trackTitle + " ";
						}
						trackTitle = trackTitle + audioItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					trackTitle = getListeningText(currentPlaylist.getCurrentItem());
				}
				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case (R.id.shuffle_mode_off):
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case (R.id.shuffle_mode_on):
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case (R.id.stop):
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll position and player state every time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills each section from the trackInfo fields,
	 * hiding a section's heading, divider and text when its value is empty, and restores the
	 * description scroll. For dialog 3 it picks and starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleEdit = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleEdit != null) {
					titleEdit.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text has been laid out;
							// an earlier scroll would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams go to MetadataLoader unless their URI is the last failed one, in
				// which case dialog 2 opens straight away with the item's own text.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						MetadataLoader metadataTask = new MetadataLoader(new TrackInfoLoadCallback(this, audioItem));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackMetadata2.empty());
					return;
				}
				// Files use TrackInfoMetadataCallback, which fills dialog 2 from the media tags.
				trackInfoItem = audioItem;
				MetadataCallback infoLoader = new TrackInfoMetadataCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoLoader);
					trackInfoTask = assetTask;
					try {
						String relFilePath = audioItem.uri;
						String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
						// Assets are opened under the playlist folder when one is set: folder
						// "audio" and URI "ps23.mp3" give "audio/ps23.mp3", while a null or empty
						// folder gives "ps23.mp3".
						String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + relFilePath : relFilePath;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// When the asset cannot be opened, the pending state is cleared and
						// TrackInfoErrorRunnable shows dialog 2 with only the item's own title and
						// description.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new TrackInfoErrorRunnable(this, audioItem));
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is read as a stream by URI.
				StreamInfoTask streamTask = new StreamInfoTask(infoLoader);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{audioItem.uri});
				return;
			}
			// Without a pending item there is nothing to look up; the spinner is removed and a
			// toast explains it.
			if (handler != null) {
				handler.post(new TrackInfoToastRunnable(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Update the Shuffle Mode checkbox
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entries that match the current shuffle and repeat modes, so
				// the menu mirrors the icons.
				final MenuItem shuffleOnOff = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleOnOff != null) {
					shuffleOnOff.setChecked(true);
				}
			}
		}

		// Update the Repeat Mode radio button
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
					default: break;
				}
				final MenuItem repeatRadio = subMenu.findItem(menuItemId);
				if (repeatRadio != null) {
					repeatRadio.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 equal the request types set in requestStoragePermission, and the track
	 * comes from pendingItemIndex; the pending fields are cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity, an expandable playlist is refreshed according to the
		// manager's status: EXPANDED starts a new expand, SAVED reloads the file if it is under a
		// day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio178007_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startExpandingPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24*60*60*1000L);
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
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The scroll offset is read from the live dialog so a recreated dialog 2 opens at the same
		// spot.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Connects to the services and receivers and refreshes the player area; each step is
		// guarded so a repeated onStart neither binds nor registers twice.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			// The bind intent carries the START action and player type 0; the connection answer
			// arrives later in onServiceConnected.
			Intent startMusicIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			startMusicIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(startMusicIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only when null; onStop unregisters them and sets
		// them back to null.
		if (audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The player area is drawn from whatever is known now; onServiceConnected redraws it once
		// the service arrives.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio178007_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding covers a bind that has not connected yet, because bindingPending also counts.
		if (serviceBound || bindingPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		stopBlinking();
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for SetRingtoneService's ringtone-set and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's answers. A loaded or expanded playlist replaces currentPlaylist, keeps
	 * the saved shuffle and repeat modes, is merged into the service and redrawn; NOT_LOADED
	 * starts an expand, and an ERROR_EXPANDING status stops refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced: true when the service has no
				// playlist or plays the old current one, so it should switch to the new one.
				boolean playerUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio178007_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// The merge keeps the playing item selected in the new playlist before the
					// list is redrawn.
					playlistMergeAndUpdate(currentPlaylist);
					refreshPlaylistView();
					updateModeIndicators();
					// A freshly loaded playlist is written back at once so the file reflects the
					// modes applied above.
					savePlaylistFile();
					if (playerUpdated) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt by expanding from the resource
				// arrays.
				startExpandingPlaylist();
			} else if ("com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio178007_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					playlistMergeAndUpdate(currentPlaylist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playerUpdated) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				// Progress stops whether or not the manager returned a playlist.
				stopRefreshProgress();
			} else if (!"com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belnorex.bible.king.james.Audio178007.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// A status text that matches no PlaylistStatus constant makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the service's broadcasts into the player area; every broadcast is ignored while the
	 * service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String savedStateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				// The state name from the broadcast is turned back into a PlaybackState.
				AudioService.PlaybackState savedState = AudioService.PlaybackState.valueOf(savedStateName);

				// Preparing and Playing show pause and stop blinking; Stopped resets position,
				// title and buttons; Paused shows play and starts blinking.
				switch (savedState) {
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
						// A real title is blanked on stop, while the no_track text is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after each state change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar follows position broadcasts only while it exists, between
					// onStart and onStop.
					int newPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; while the service is stopped and a
				// real title is shown, an incoming text blanks it instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				// Error broadcasts show their message in place of the title.
				String errorText = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files and the service, then reports
	 * whether anything changed. It reads the activity's fields from its background thread, and
	 * onPostExecute redraws the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the caller before execute; the task reads playlist and services through it.
		 */
		Audio178007 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service the task does nothing and reports false.
			Playlist playlist = activity.currentPlaylist;
			AudioService audioService = activity.audioService;
			boolean updated = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingThisPlaylist = activity.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When this playlist is not playing, the empty item stands in as the
					// comparison target so no row is treated as the service's current item.
					final AudioItem currentServiceAudioItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.currentPlaylist.size();
					// The loop checks for cancellation between items, so onStop can end it early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean currentServiceItem = audioItem.isSameAs(currentServiceAudioItem);
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached flag is cleared when caching is off or the file is
								// gone; a DOWNLOADED item gets the flag when its file is valid,
								// and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when auto-download is on; PLAYING
								// or STREAMING entries are set to STOPPED unless they are the
								// service's current item on this playlist.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentServiceItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused.
							if (playingThisPlaylist && currentServiceItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached flags are reconciled; playback states are
					// left as they are.
					int itemCount = activity.currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground decides whether the list needs redrawing; a
			// cancelled task never redraws.
			final Boolean needRefresh = (Boolean) result;
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Receives the live-stream lookup result: success opens dialog 2 through showTrackInfo, and an
     * error records the stream in lastBad7Html.
     */
    static final class TrackInfoLoadCallback implements MetadataLoader.ResultListener {

        final Audio178007 audio;
        final AudioItem item;

        /**
         * Constructor.
         * 
         * @param audio the audio activity object with which this callback instance is associated
         * @param item the audio item for which track info loading is occurring
         */
        TrackInfoLoadCallback(Audio178007 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata2 trackInfo) {
            audio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Other error codes are dropped, and lastBad7Html keeps its previous value.
            if ((errorCode == -3) ||
                    (errorCode == -1)) {
                // Remember the stream, so its status page is not fetched again.
                audio.lastBad7Html = item.uri;
            }
        }
    }

    /**
     * Receives media tags from AssetInfoTask or StreamInfoTask and fills dialog 2 with the item's
     * title and description plus the artist, album and year from the tags.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {

        final Audio178007 audio;
        final AudioItem item;

        /**
         * Constructor.
         * 
         * @param audio the audio activity object with which this callback instance is associated
         * @param item the audio item for which track info loading is occurring
         */
        TrackInfoMetadataCallback(Audio178007 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata featuredTrackMetadata) {

            // Remove the Loading dialog.
            audio.removeDialog(3);

            // Initialize the loading state of the Track Info dialog.
            Audio178007.clearTrackInfo(audio);

            audio.trackInfoTitle = item.title;

            // Take the metadata values when available.
            if (featuredTrackMetadata != null) {
                audio.trackInfoYear = featuredTrackMetadata.year;
                audio.trackInfoAlbum = featuredTrackMetadata.album;
                audio.trackInfoArtist = featuredTrackMetadata.artist;
            } else {
                audio.trackInfoYear = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoArtist = "";
            }
            // Files have no stream statistics, so that section is emptied and onPrepareDialog
            // hides it.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            // Load into dialog views.
            Audio178007.refreshTrackInfo(audio);

            // Set the "displayed" flag now that the dialog views have been populated.
            audio.showingTrackInfo = true;

            // Show the Track Information dialog.
            Audio178007.prepareTrackInfoDialog(audio);
            // Dialog 2 was just removed, so showDialog rebuilds it and onPrepareDialog fills it
            // from the fields set above.
            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when an asset cannot be opened; opens dialog 2 with only the item's own title and
     * description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio178007 audio;
        final AudioItem item;

        /**
         * Constructor.
         * 
         * @param audio the audio activity object with which this runnable instance is associated
         * @param item the audio item for which track info loading is occurring
         */
        TrackInfoErrorRunnable(Audio178007 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Remove the Loading dialog.
            audio.removeDialog(3);

            // Initialize the loading state of the Track Info dialog.
            Audio178007.clearTrackInfo(audio);
            Audio178007.prepareTrackInfoDialog(audio);

            // Set whatever values are available.
            audio.trackInfoTitle = item.title;
            // The tag sections are emptied so onPrepareDialog hides them.
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            // Load into dialog views.
            Audio178007.refreshTrackInfo(audio);

            // Set the "displayed" flag now that the dialog views have been populated.
            audio.showingTrackInfo = true;

            // Show the Track Information dialog.
            audio.showDialog(2);
            // The analytics label names the asset-open failure.
            Analytics.trackEvent("Audio", "Show Track Info",
                    "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Removes the Loading dialog and shows a Toast when the track information could not be loaded.
     */
    static final class TrackInfoToastRunnable implements Runnable {

        final Audio178007 audio;

        /**
         * Constructor.
         * 
         * @param audio the audio activity object with which this runnable instance is associated
         */
        TrackInfoToastRunnable(Audio178007 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Remove the Loading dialog.
            audio.removeDialog(3);

            // Display the Toast.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
