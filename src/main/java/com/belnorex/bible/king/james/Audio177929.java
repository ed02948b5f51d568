/*
 * Lists audio tracks with a control strip (play and pause, previous and next, a seek bar, shuffle
 * and repeat) and drives a bound AudioService that does the playback. The playlist is built from
 * resource arrays, or loaded, expanded and saved by the Audio177929_PlaylistManager service, which
 * answers with local broadcasts that PlaylistManagerReceiver handles. Player broadcasts reach
 * AudioServiceReceiver and update the controls. onStart binds the player and cache services and
 * registers the receivers, and onStop releases them, so broadcasts are handled only between those
 * two calls. A bound AudioCacheService serves downloads and per-track cache states, which
 * TrackCacheTask brings in line in the background; track info dialogs are filled by async lookups
 * and their text survives recreation through the saved instance state.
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

public class Audio177929 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of the activity shares this one helper; checkAccess asks it
	 * whether this screen is enabled.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Last background colour applyColors gave the control strip; it changes only when a colour
	 * other than -1 arrives.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view can't be found and saved
	 * across recreation; other methods compare it with the no_track string to decide whether a
	 * title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * Set when the player binding connects and cleared in onDestroy; it is null until then, so
	 * every use is guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True while the cache service binding is live; onStart binds only when this is false.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service; when it is null, the download and delete paths start AudioCacheService
	 * with an intent instead.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cache-state task started on each cache-service connect and cancelled by cancelTask in
	 * onStop.
	 */
	private TrackCacheTask infoTask;
	/**
	 * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View infoView;
	/**
	 * Scroll offset of the info dialog's text; reset to 0 for new info and reapplied after layout
	 * in onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * Text for the info dialog's sections; a null or empty value hides its heading, divider and
	 * text.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is under way, and it is saved so a
	 * recreated activity treats the info as restoring.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoAsyncTask;
	/**
	 * isNewBadHtml compares a requested uri against this value; it is kept across recreation under
	 * the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding by the playlist manager; then the
	 * playlist is loaded, saved and refreshed through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connect or playlist refresh plays track 0 and clears it.
	 */
	private boolean playFirstPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, or null before the options menu exists or when refresh was removed from
	 * it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be on screen; both dialog buttons and cancel clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; it may be swapped for the service's instance when both hold the
	 * same list, so both then see one current index and order.
	 */
	private Playlist playlist;
	private TrackInfoLoader tracker;
	/**
	 * Looked up again by updatePlaybackControls and set to null in onStop, so a stale view is not
	 * kept.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AdGate.getTitle to build share text when no track text is available.
	 */
	int trackIndex = -1;
	/**
	 * Request code waiting on a permission (1 ringtone, 2 notification, 3 alarm) and, in
	 * pendingSoundType, the playlist index to use; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a new message replaces the text of the shown toast.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for the icons and times until applyThemeColors sets it.
	 */
	private int iconColor = -536870913;
	/**
	 * Tint for shuffle and repeat in their inactive state; applyThemeColors derives it from the
	 * toolbar theme.
	 */
	private int accentColor = -536870913;
	/**
	 * serviceBound is set once the connection arrives; bindRequested stops onStart and playTrackAt
	 * from binding again while a bind is pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	// Which of the context menu choices are offered.
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * True shows share as an always-visible action; false removes it from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Toggled on each blink tick and drives the visibility of the current-time view.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted here run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever comes
	 * first, the service connect or refreshPlaylistView, consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player binding: takes the service from the binder, brings the controls up to date, and
	 * settles whose playlist the service holds before any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{	@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{	audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			// Set before the updates below so later calls can tell the binding is live.
			serviceBound = true;

			// The service's state becomes visible here, so the controls are redrawn at once.
			updatePlaybackControls();

			// Returning to a paused track of this playlist starts the current-time blink.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{	startBlinking();
			}

			if (playlist != null && audioService != null)
			{	// Keep the service's playlist if it matches ours; otherwise give ours to the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Only a non-empty service playlist is kept; a null or empty one is replaced by
				// ours in the else branch.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{	if (playlist.isSamePlaylist(servicePlaylist))
					{	playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{	adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{	audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// A launch auto-play index wins over playFirstPending; both are cleared so a later
				// reconnect doesn't play again.
				if (autoPlayTrack >= 0)
				{	playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{	playTrackAt(0);
					playFirstPending = false;
				}
			}

			// Shuffle and repeat icons are drawn from the stored modes, falling back to the
			// playlist or service.
			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{	serviceBound = false;
		}
	};

	/**
	 * Cache binding: on connect it runs a fresh TrackCacheTask to bring the playlist's cache
	 * states in line.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{	@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The current cache file is named before the per-activity file is passed to
			// mergeAndDelete.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio177929_cache.dat");
			// The task reads playlist, audioService and cacheService through activity, so the
			// field must be set before execute.
			infoTask = new TrackCacheTask();
			infoTask.activity = Audio177929.this;
			infoTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{	cacheBound = false;
			// tracker is dropped along with the binding.
			tracker = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{	@Override
			public final void run()
			{	if (currentTimeView != null)
				{	currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
					// Each tick flips the flag, so the view alternates between shown and hidden.
					titleVisible = !titleVisible;
				}
			}
		}
	);

	/**
	 * Writes the service position into the bar and time label, then reposts itself after one
	 * second while the service is playing; once playback stops it stops rescheduling, and
	 * updatePlaybackControls starts it again.
	 */
	private Runnable seekUpdater = new Runnable()
	{	@Override
		public final void run()
		{	if (audioService != null)
			{	if (seekBar != null)
				{	int seekPos = audioService.getPosition();
					// A position of -1 means none; the bar receives -1 and the label reads 0:00.
					if (seekPos != -1)
					{	seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{	seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{	seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Before the options menu exists there is no item to expand, so the request is stored and
	 * onCreateOptionsMenu calls this again.
	 */
	private void startRefreshSpinner()
	{	if (refreshItem != null)
		{	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{	startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without an item, so a stored request can't start the spinner later.
	 */
	private void stopRefreshSpinner()
	{	if (refreshItem != null)
		{	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service: live
	 * values when the service is on this playlist, a stopped look otherwise.
	 */
	private void updatePlaybackControls()
	{	seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar belongs to the inflated control strip; without it nothing here is updated.
		if (seekBar != null)
		{	if (audioService != null && isPlayingThisPlaylist())
			{	seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{	seekBar.setMax(audioService.getDuration());

					// The title is only overwritten when no view is cached, no text was set, or it
					// reads no_track, so a status or error set from a broadcast stays; playTrackAt
					// clears trackTitleView to force the write.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{	setTrackTitle(audioService.getNowPlayingText());
					}

					String time;
					// A position of -1 gives progress 0 and 0:00, for example before the player is
					// prepared.
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{	seekBar.setProgress(seekPos);
						time = TimeFormatter.format(seekPos);
					}
					else
					{	seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the once-a-second refresh of the position while playing.
					if (audioService.isPlaying())
					{	seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else
				{	seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is playing; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{	@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{	if (fromUser && audioService != null)
						{	if (isPlayingThisPlaylist())
							{	audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				}
				);

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// The service isn't playing this playlist: show the stopped state.
			seekBar.setEnabled(false);
			// No track of ours is playing, so the bar is reset, the title set to no_track and the
			// blink stopped.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Rows are rebound so they reflect the stopped state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{	adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist travels through a static setter, not the intent, so it is set before the
	 * manager service starts; the intent carries only the action and file name.
	 */
	private void savePlaylist()
	{	Intent managerIntent = new Intent("com.belnorex.bible.king.james.Audio177929.PlaylistManager.action.SAVE", null, this, Audio177929_PlaylistManager.class);
		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177929_playlist.json");
		Audio177929_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private void stopBlinking()
	{	if (blinkTimer != null && currentTimeView != null)
		{	blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text: title, then artist, album and year in brackets when any is present,
	 * then the uri for remote items. Example: title Intro, artist Band, no album, year 2001 gives
	 * "Intro (Band, 2001)". With no title the uri alone is used and the bracket and uri suffix are
	 * skipped; a null item formats an empty title.
	 */
	private String getListeningToText(AudioItem audioItem)
	{	String title = "";
		if (audioItem != null)
		{	title = audioItem.title;
			if (title != null && title.length() > 0)
			{	String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{	title += " (";
					if (haveArtist)
					{	title += artist;
						if (haveAlbum)
						{	title += ", " + album;
						}
						if (haveYear)
						{	title += ", " + year;
						}
					}
					else if (haveAlbum)
					{	title += album;
						if (haveYear)
						{	title += ", " + year;
						}
					}
					else if (haveYear)
					{	title += year;
					}
					title += ")";
				}

				// A remote item's uri is appended after a space, so the shared text includes the
				// stream or file address.
				if (audioItem.isRemote())
				{	if (title.length() > 0)
					{	title += " ";
					}
					title += audioItem.uri;
				}
			}
			else
			{	title = audioItem.uri;
				// A missing uri gives an empty title rather than null.
				if (title == null || title.length() == 0)
				{	title = "";
				}
			}
		}

		String updatedText = getString(R.string.listening_to, title);
		return updatedText;
	}

	/**
	 * Asks the manager to load the saved playlist file; the max age goes to the manager with the
	 * request.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{	Intent managerIntent = new Intent("com.belnorex.bible.king.james.Audio177929.PlaylistManager.action.LOAD", null, this, Audio177929_PlaylistManager.class);
		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177929_playlist.json");
		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		// The playlist manager broadcasts when the playlist is ready.
		startService(managerIntent);
	}

	/**
	 * Fills the info fields from metadata. A null metadata or the shared empty instance (an
	 * identity check) gives just the item title and no listener section; otherwise a non-empty
	 * song title is added after two line breaks.
	 */
	private void fillTrackInfo(AudioItem requestedItem, TrackMetadata2 metadata)
	{	if (metadata == null || metadata == TrackMetadata2.empty())
		{	infoTitle = requestedItem.title;
			infoShoutcast = "";
		}
		else
		{	String newline = System.getProperty("line.separator");
			String songTitle = metadata.getSongTitle();
			if (songTitle.length() > 0)
			{	infoTitle = requestedItem.title + newline + newline + songTitle;
			}
			else
			{	infoTitle = requestedItem.title;
			}
			String status;
			// A non-zero status is shown as online, zero as offline.
			if (metadata.status != 0)
			{	status = getString(R.string.metadata_status_online);
			}
			else
			{	status = getString(R.string.metadata_status_offline);
			}
			String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
			// Listener status, counts and bitrate, one per line, form the listener section.
			infoShoutcast = status + newline
				+ current + newline
				+ peak + newline
				+ max + newline
				+ bitrate;
		}
		// Artist, album and year are always cleared here, so those dialog sections stay hidden;
		// the description comes from the item.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = requestedItem.description;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the UI handler: remove the
	 * progress dialog, fill the fields, reset the scroll and show dialog 2, which onPrepareDialog
	 * fills.
	 */
	void showTrackInfo(final AudioItem requestedItem, final TrackMetadata2 metadata)
	{	infoAsyncTask = null;
		pendingItem = null;
		if (handler != null)
		{	handler.post(
				new Runnable()
				{	@Override
					public final void run()
					{	removeDialog(3);
						fillTrackInfo(requestedItem, metadata);
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						// The logged label depends on whether the uri differs from lastBadHtml.
						String label = isNewBadHtml(requestedItem.uri) ? "Valid 7.html" : "Invalid 7.html";
						Analytics.logEvent("Audio", "Show Track Info", label);
					}
				}
			);
		}
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	void resetTrackInfo()
	{	infoAsyncTask = null;
		pendingItem = null;
	}

	/**
	 * The next showing of the info dialog starts at the top.
	 */
	void refreshTrackInfo()
	{	infoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	void prepareTrackInfoDialog()
	{	removeDialog(2);
	}

	/**
	 * SHUFFLE is drawn in the icon colour and keeps its drawable; SEQUENTIAL and any other value
	 * reset the drawable and use the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{	switch (mode)
			{	case SEQUENTIAL:
				{	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{	shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on our playlist and on the service's, persists it under PLAYLIST_MODE and
	 * shows the toast. Our list is reshuffled whenever SHUFFLE is chosen; the service list only
	 * when its order differs from ours or we have none, so a shared instance isn't shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{	if (playlist != null)
		{	playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{	playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{	servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{	boolean shuffleNeeded = playlist == null || !servicePlaylist.hasSameOrder(playlist);
				if (shuffleNeeded)
				{	servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		// commit writes synchronously, so the mode is stored before a later getShuffleMode reads
		// it back.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{	SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{	editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{	showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the icon
	 * colour, OFF and others with the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{	ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{	switch (mode)
			{	case OFF:
				{	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service, our playlist, the icon and the REPEAT_MODE preference all get the same mode, so
	 * menus and icons read back a consistent value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{	if (audioService != null)
		{	audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{	playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{	SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{	editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{	showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons; callers tell OK from Cancel by the which argument, and a
	 * back-press goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{	new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the player is playing and holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean playerIsPlaying)
	{	boolean playActive = playerIsPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{	playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{	if (playActive)
			{	playButton.setVisibility(View.GONE);
			}
			else
			{	playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{	if (playActive)
			{	pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{	pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks the file at the cache
	 * service's path.
	 */
	private boolean isCachedFilePresent(String fileName)
	{	return cacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml; with lastBadHtml null every non-null uri
	 * counts as new.
	 */
	private boolean isNewBadHtml(String requestingUrl)
	{	return requestingUrl != null && !requestingUrl.equals(lastBadHtml);
	}

	/**
	 * Stores the pending code and index first, since the permission callbacks read them. Without
	 * the storage permission it either shows a rationale dialog or asks directly, and
	 * onRequestPermissionsResult finishes the job; with the permission it sets the sound now and
	 * clears the pending values.
	 */
	private void requestPermissionThenSet(int requestCode, int index)
	{	pendingRequestCode = requestCode;
		pendingSoundType = index;
		// The request code doubles as the permission request code, so onRequestPermissionsResult
		// maps 1, 2 and 3 back to the sound type.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{	if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{	showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{	@Override
						public final void onClick(DialogInterface dialog, int which)
						{	switch (which)
							{	case DialogInterface.BUTTON_NEGATIVE:
								{	pendingRequestCode = -1;
									pendingSoundType = -1;
									return;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{	ActivityCompat.requestPermissions(Audio177929.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									return;
								}
								default:
								{	pendingRequestCode = -1;
									pendingSoundType = -1;
									return;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{	@Override
						public final void onCancel(DialogInterface dialogInterface)
						{	pendingRequestCode = -1;
							pendingSoundType = -1;
						}
					}
				);
				// Only OK in the rationale dialog asks for the permission; Cancel, other buttons
				// and back-press clear the pending request.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Codes map to ringtone, notification and alarm; any other code does nothing and is
		// cleared.
		switch (requestCode)
		{	case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service. If the service holds another list
	 * that isn't the same playlist as the new one, it returns without handing it over; otherwise
	 * the service's current track and state carry over to the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{	if (audioService != null && newPlaylist != null)
		{	Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{	Playlist.prepare();
				// A service list matching our old one needs no index carried over and goes
				// straight to copying the state.
				if (!servicePlaylist.matches((Object)playlist))
				{	if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{	return;
					}
					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service index is trusted only when it still points at the current item;
					// otherwise the item is looked up in the new list, first by item and then by
					// uri. Example: the current item at index 3 in the old list but 5 in the new
					// one is found by indexOf and becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{	AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{	index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{	index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{	index = -1;
						}
					}
					// A lookup that fails (-1) leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{	newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player state so rows and saved state match the service.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service has no playlist, in which case the new one is set
			// without carrying anything over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String s)
	{	if (s != null && s.length() > 0)
		{	if (toast == null)
			{	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{	toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Asks the user to allow changing system settings; OK opens the system screen for this package
	 * with request code 50, and onActivityResult retries the request when access was granted.
	 */
	private void requestWriteSettings(int requestCode, int index)
	{	pendingRequestCode = requestCode;
		pendingSoundType = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{	@Override
				public final void onClick(DialogInterface dialog, int which)
				{	switch (which)
					{	case DialogInterface.BUTTON_NEGATIVE:
						{	pendingRequestCode = -1;
							pendingSoundType = -1;
							return;
						}
						// The pending code and index stay set so onActivityResult can resume with
						// them.
						case DialogInterface.BUTTON_POSITIVE:
						{	Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
							startActivityForResult(intent, 50);
							return;
						}
						default:
						{	pendingRequestCode = -1;
							pendingSoundType = -1;
							return;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{	@Override
				public final void onCancel(DialogInterface dialogInterface)
				{	pendingRequestCode = -1;
					pendingSoundType = -1;
				}
			}
		);
	}

	/**
	 * The view is looked up lazily and cached; onStop doesn't clear it.
	 */
	private void setTotalTime(String timeText)
	{	if (totalTimeView == null)
		{	totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{	totalTimeView.setText(timeText);
		}
	}

	/**
	 * A colour of -1 means take the toolbar theme's text colour; if that theme attribute is
	 * missing iconColor keeps its previous value. The accent is the theme's secondary text colour,
	 * derived with iconColor passed in, or iconColor itself without a theme.
	 */
	private void applyThemeColors(int color)
	{	if (color == -1)
		{	int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{	color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
				iconColor = color;
			}
		}
		else
		{	iconColor = color;
		}
		accentColor = iconColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{	accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), iconColor);
		}

		// Play, pause, prev, next, title and times get the icon colour; shuffle and repeat get the
		// accent until their mode icons repaint them.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{	play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{	pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{	title.setTextColor(iconColor);
		}
		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null)
		{	current.setTextColor(iconColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{	prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{	next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{	shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{	repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null)
		{	total.setTextColor(iconColor);
		}
	}

	/**
	 * Checks in order external storage, a playlist, a valid index, a non-live item, and telephony
	 * for ringtones, toasting the reason on the first failure. The work goes to
	 * SetRingtoneService, which reports back by broadcast.
	 */
	private void setTrackAsSound(int index, int soundType)
	{	if (!isStorageMounted())
		{	String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(index))
		{	audioItem = playlist.getItem(index);
		}

		if (audioItem == null)
		{	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream())
		{	String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// A ringtone can't be set on a device without telephony; notification and alarm sounds
		// still can.
		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
		{	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
		ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(ringtoneIntent);
	}

	/**
	 * Looked up lazily and cached; the same cached view is what the blink timer toggles.
	 */
	private void setCurrentTime(String timeText)
	{	if (currentTimeView == null)
		{	currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{	currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the playlist index, hands the playlist to the service and sends a play intent with the
	 * position. The position indexes both the playlist and the adapter, so both must list the same
	 * tracks in the same order.
	 */
	private void playTrackAt(int position)
	{	if (playlist != null)
		{	playlist.setCurrentIndex(position);
		}

		// Without an adapter row or a service nothing is played, though the playlist index has
		// already moved.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem != null && audioService != null)
		{	audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// The action comes from the service instance, so the intent targets the running
			// service's own class.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing the cached title view makes updatePlaybackControls write the new
			// now-playing text.
			trackTitleView = null;
			// When not yet bound, binding with the same intent lets onServiceConnected refresh the
			// controls later.
			if (!serviceBound)
			{	bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackControls();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and later comparisons
	 * still see it.
	 */
	private void setTrackTitle(String title)
	{	statusText = title;
		if (trackTitleView == null)
		{	trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{	trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{	int type;
		switch (soundType)
		{	case RingtoneManager.TYPE_RINGTONE:
			{	type = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{	type = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{	type = R.string.alarm_sound;
				break;
			}
			// Reached only with a type outside the three RingtoneManager ones.
			default:
			{	throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
			}
		}
		return getString(type);
	}

	/**
	 * Gives audio_event: the lower-cased activity type plus _event.
	 */
	private static String getEventKey()
	{	return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service: an empty
	 * playlist carrying the current modes and owner class is handed over first, the arrays travel
	 * as resource ids, and the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist()
	{	Intent managerIntent = new Intent("com.belnorex.bible.king.james.Audio177929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177929_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio177929/playlist_80";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// Set before startService since the manager reads the playlist through the static setter.
		Audio177929_PlaylistManager.setCurrentPlaylist(expander.build());

		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177929_track_files);
		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177929_track_titles);
		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177929_track_descriptions);
		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177929_track_types);
		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177929_playlist.json");
		managerIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, restores the scroll
	 * position, then runs any pending auto-play.
	 */
	private void refreshPlaylistView()
	{	if (recyclerView == null)
		{	return;
		}

		// The activity serves as context and both listeners.
		if (recyclerView.getAdapter() == null)
		{	recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio177929
			));
		}
		else
		{	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{	adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{	if (autoPlayTrack >= 0)
			{	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist, so
				// running playback isn't interrupted; && binds tighter than ||.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{	playTrackAt(autoPlayTrack);
				}
				// The launch index is used up even when nothing was played.
				autoPlayTrack = -1;
			}
			else
			{	if (!playFirstPending)
				{	return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{	playTrackAt(0);
				}
			}
			// Reached after either branch played or skipped, so the request isn't repeated.
			playFirstPending = false;
		}
	}

	/**
	 * Modes are kept under a fixed preferences name, while list position goes to getPreferences,
	 * which is specific to this activity class.
	 */
	private SharedPreferences getPlayerPrefs()
	{	return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns null only without preferences, so the playlist and service fallbacks
	 * apply just in that case; a missing key gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{	Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{	if (playlist != null)
			{	mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{	mode = audioService.getRepeatMode();
			}
			else
			{	mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{	Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{	if (playlist != null)
			{	mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{	mode = audioService.getShuffleMode();
			}
			else
			{	mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void startBlinking()
	{	if (blinkTimer != null)
		{	blinkTimer.start();
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{	SharedPreferences prefs = getPlayerPrefs();
		// Enum.valueOf throws IllegalArgumentException if the stored name is not a constant.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{	SharedPreferences prefs = getPlayerPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the saved first visible row, 0 when none was saved.
	 */
	private void restoreListPosition()
	{	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{	int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{	layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current track when
	 * there is a playlist.
	 */
	private void saveListPosition()
	{	if (layoutManager != null)
		{	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, for example an empty list, and is stored
			// as 0.
			if (position == -1)
			{	position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{	SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{	editor.putInt("listIndex", position);
					if (playlist != null)
					{	editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Repaints both indicators from the stored or fallback modes.
	 */
	private void updateModeIcons()
	{	updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * True only when the service holds the same playlist as this screen; controls and broadcasts
	 * act on the service only then.
	 */
	private boolean isPlayingThisPlaylist()
	{	return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A background of -1 leaves the strip as it is; the foreground goes to applyThemeColors, where
	 * -1 means the theme colour.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{	if (backgroundColor != -1)
		{	controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{	controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the playlist position, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{	if (playlist != null && playlist.isValidIndex(position))
		{	AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{	menu.setHeaderTitle(audioItem.title);
				// Track info is offered only for an item that exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone choice also needs telephony, matching the check in setTrackAsSound.
			if (ringtoneEnabled && hasTelephony())
			{	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{	menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{	return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{	return "Audio";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{	if (position < 0)
		{	return;
		}

		// Same path as a context-menu play: set the index, hand over the playlist and send the
		// play intent.
		playTrackAt(position);

		getEventKey();
		getString(R.string.Audio177929_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio177929");
	}

	@Override
	protected final String getActivityTitle()
	{	return getString(R.string.Audio177929_activity_title);
	}

	/**
	 * Asks the shared helper with a fixed key whether this screen is enabled.
	 */
	@Override
	protected final boolean checkAccess()
	{	return sharedHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{	setContentView(R.layout.audio_main);
	}

	/**
	 * Besides the base refresh, the content ad slot in this layout is reloaded.
	 */
	@Override
	public final void refreshAds()
	{	super.refreshAds();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request 50 returns from the write-settings screen; with access now granted the stored
	 * request continues into the storage permission step, and without it the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	if (requestCode == 50)
		{	if (canWriteSettings())
			{	if (pendingRequestCode != -1 && pendingSoundType != -1)
				{	requestPermissionThenSet(pendingRequestCode, pendingSoundType);
				}
			}
			else
			{	pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{	super.onBackPressed();
	}

	/**
	 * Handles the control strip. Play hands our playlist to the service and plays its current
	 * index (0 without a playlist); prev and next go to the service when it plays this playlist
	 * and otherwise only move the local selection; shuffle toggles; repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{	if (view == null)
		{	return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{	if (audioService != null)
			{	audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The intent carries the track index; without a playlist it asks for index 0.
				playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventKey();
				getString(R.string.Audio177929_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio177929");
			}
		}
		else if (id == R.id.pause)
		{	if (audioService != null)
			{	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{	if (audioService != null)
			{	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{	if (isPlayingThisPlaylist())
			{	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			// Without playback of ours, previous only moves the playlist's index and redraws the
			// rows.
			if (playlist != null)
			{	playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{	adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{	if (isPlayingThisPlaylist())
			{	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			// Counted as a manual advance, the same as the player's next action.
			if (playlist != null)
			{	playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{	adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{	switch (getRepeatMode())
			{	case OFF:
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

	/**
	 * Item id -1 goes to super; otherwise the group id picks the action and the item id is the
	 * playlist position set in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{	int itemId = menuItem.getItemId();
		if (itemId == -1)
		{	return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Info doesn't start the lookup here: showDialog(3) leads to onPrepareDialog, which starts
		// it for pendingItem.
		if (groupId == 6)
		{	if (playlist != null)
			{	AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{	pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Groups 1 to 3 first need system write-settings access, then storage permission; each is
		// checked again against its enabled flag.
		switch (groupId)
		{	case 1:
			{	if (ringtoneEnabled)
				{	if (canWriteSettings())
					{	requestPermissionThenSet(1, itemId);
					}
					else
					{	requestWriteSettings(1, itemId);
					}
				}
				break;
			}
			case 2:
			{	if (notificationEnabled)
				{	if (canWriteSettings())
					{	requestPermissionThenSet(2, itemId);
					}
					else
					{	requestWriteSettings(2, itemId);
					}
				}
				break;
			}
			case 3:
			{	if (alarmEnabled)
				{	if (canWriteSettings())
					{	requestPermissionThenSet(3, itemId);
					}
					else
					{	requestWriteSettings(3, itemId);
					}
				}
				break;
			}
			// Shares the listening-to text for the chosen item, with a fallback built from AdGate
			// when that text is empty.
			case 4:
			{	if (shareEnabled)
				{	Intent sendIntent = null;
					if (playlist != null)
					{	AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{	String shareText = getListeningToText(audioItem);
							if (shareText.length() == 0)
							{	shareText = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{	startActivity(sendIntent);
					}
				}
				break;
			}
			// Downloads the item and plays it once the download ends: a play intent for this index
			// and playlist goes into a PendingIntent that the cache service receives. Live streams
			// and items that aren't downloadable are skipped.
			case 11:
			{	if (playlist != null)
				{	AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{	// The service plays the track once the download finishes.
						// A fresh request code keeps this PendingIntent separate from ones made
						// earlier with equal intents.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{	playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177929_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{	playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
						}
						// A PendingIntent that loads this playlist file rides along in the play
						// intent.
						Intent loadIntent = Audio177929_PlaylistManager.createLoadIntent(this, "Audio177929_playlist.json");
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playIntentPending != null)
						{	if (cacheService != null)
							{	cacheService.startDownload(audioItem.uri, false, true, playIntentPending);
							}
							else
							{	Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playIntentPending);
								startService(downloadIntent);
							}

							getEventKey();
							getString(R.string.Audio177929_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio177929");
						}
						else
						{	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download without playing, directly or through an intent as above.
			case 12:
			{	if (playlist != null)
				{	AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{	if (cacheService == null)
						{	Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{	cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
			{	if (playlist != null && cacheService != null)
				{	AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{	cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups play the item at this position.
			case 14:
			case 15:
			{	playTrackAt(itemId);

				getEventKey();
				getString(R.string.Audio177929_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio177929");
				break;
			}
			// Pauses only when the item is the current one of this playlist in the service.
			case 16:
			{	if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{	audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{	if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{	audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// For the current playing item, seeks to 0 and resets the cached size; for others only
			// the size is reset, which needs the cache service. Rows redraw only when something
			// changed.
			case 18:
			{	if (audioService != null && playlist != null)
				{	boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{	audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{	cacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{	cacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{	RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{	adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, directly or through an intent when the cache service isn't
			// bound.
			case 19:
			{	if (playlist != null)
				{	AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{	if (cacheService == null)
						{	Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{	cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
			{	return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Inflates the control strip, wires the buttons and list, restores the info and menu state,
	 * then builds the playlist directly or asks the manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	super.onCreate(savedInstanceState);

		// Receivers are registered with this manager in onStart, so broadcasts stay inside the
		// app.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio177929_activity_title);

		// The strip is inflated before the buttons are looked up, since they live in it.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{	musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps its own id.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null)
			{	musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{	playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{	playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{	pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{	prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{	next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{	shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{	repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Info counts as restoring when the dialog was showing or a lookup was pending.
		boolean restoringInfo;
		if (savedInstanceState != null)
		{	restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{	restoringInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A saved title is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{	setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{	restoringInfo = false;
		}

		// The launch extras are read only on a fresh start, so recreation doesn't replay the
		// auto-play.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// No play-first request is carried into a new instance.
		playFirstPending = false;

		// When the manager is already loading, no second load is started; the spinner is shown if
		// it is expanding.
		if (!Audio177929_PlaylistManager.isLoading(this))
		{	playlistExpandable = Playlist.isExpandable(this, R.array.Audio177929_track_types, R.array.Audio177929_track_files);
			if (playlistExpandable)
			{	needRefresh = true;

				// Load the saved playlist; it is re-expanded when older than a day.
				loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
			}
			else
			{	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio177929/playlist_80";
				expander = expander.addTracks
					(this,
					R.array.Audio177929_track_files,
					R.array.Audio177929_track_titles,
					R.array.Audio177929_track_descriptions,
					R.array.Audio177929_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{	if (savedInstanceState == null)
			{	playlistExpandable = Playlist.isExpandable(this, R.array.Audio177929_track_types, R.array.Audio177929_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio177929_PlaylistManager.isExpanding(this))
			{	startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is on top.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation is read from the default display of the window manager.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{	rotation = display.getRotation();
		}

		// -1 takes the tint from the toolbar theme until applyColors gives another.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while the lookup
	 * runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{	Dialog dialog;
		switch (id)
		{	case 2:
			{	infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{	@Override
							public final void onClick(DialogInterface anInterface, int which)
							{	showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{	@Override
							public final void onCancel(DialogInterface aDialog)
							{	showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}
			// Cancelling the progress dialog cancels the lookup, clears its state and removes the
			// dialog so it is built again next time; with no lookup running it does nothing more.
			case 3:
			{	ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{	@Override
						public final void onCancel(DialogInterface dialogInterface)
						{	if (infoAsyncTask != null)
							{	infoAsyncTask.cancel(true);
								infoAsyncTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			}
			default:
			{	dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share becomes an always-shown action or is removed; refresh stays only when needRefresh is
	 * set, and a stored spinner request starts now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{	MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{	menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{	refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{	startRefreshSpinner();
			}
		}
		else
		{	refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class adds its own items to the same menu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running info lookup and drops the service reference; the binding itself is
	 * released in onStop.
	 */
	@Override
	public void onDestroy()
	{	if (infoAsyncTask != null)
		{	infoAsyncTask.cancel(true);
			infoAsyncTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; the shuffle choices return false, so those items also reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	boolean handled;
		switch (item.getItemId())
		{	case R.id.goto_current_track:
			{	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the list position before the playlist is rebuilt by expandPlaylist.
			case R.id.refresh:
			{	saveListPosition();
				expandPlaylist();

				getEventKey();
				getString(R.string.Audio177929_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio177929");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{	if (playlist != null)
				{	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{	if (playlist != null)
				{	setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{	if (playlist != null)
				{	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// Prefers the service's now-playing text, appending the uri for remote items;
			// otherwise uses the playlist's current item, and as a last resort the AdGate title.
			case R.id.share:
			{	String shareText = "";
				// A no_track title is not shared, though a remote uri still is.
				if (audioService != null && audioService.hasTrack())
				{	String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{	shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{	if (shareText.length() > 0)
						{	shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{	shareText = getListeningToText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{	shareText = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{	if (audioService != null)
				{	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{	handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{	super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the info fields; dialog 3 starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{	super.onPrepareDialog(id, dialog);
		// Skipped when the info shouldn't be showing or the view was never inflated.
		if (id == 2)
		{	if (!showingTrackInfo || infoView == null)
			{	return;
			}

			// An empty title shows the track_has_no_title string instead.
			TextView textView = (TextView)infoView.findViewById(R.id.title_text);
			if (textView != null)
			{	textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
			}

			// Each section's heading, divider and text are shown or hidden together, depending on
			// whether its field has text.
			View heading = infoView.findViewById(R.id.artist_heading);
			View line = infoView.findViewById(R.id.artist_line);
			textView = (TextView)infoView.findViewById(R.id.artist_text);
			if (infoArtist != null && infoArtist.length() > 0)
			{	if (heading != null)
				{	heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{	line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{	textView.setText(infoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{	if (heading != null)
				{	heading.setVisibility(View.GONE);
				}
				if (line != null)
				{	line.setVisibility(View.GONE);
				}
				if (textView != null)
				{	textView.setVisibility(View.GONE);
				}
			}

			heading = infoView.findViewById(R.id.album_heading);
			line = infoView.findViewById(R.id.album_line);
			textView = (TextView)infoView.findViewById(R.id.album_text);
			if (infoAlbum != null && infoAlbum.length() > 0)
			{	if (heading != null)
				{	heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{	line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{	textView.setText(infoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{	if (heading != null)
				{	heading.setVisibility(View.GONE);
				}
				if (line != null)
				{	line.setVisibility(View.GONE);
				}
				if (textView != null)
				{	textView.setVisibility(View.GONE);
				}
			}

			heading = infoView.findViewById(R.id.year_heading);
			line = infoView.findViewById(R.id.year_line);
			textView = (TextView)infoView.findViewById(R.id.year_text);
			if (infoYear != null && infoYear.length() > 0)
			{	if (heading != null)
				{	heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{	line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{	textView.setText(infoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{	if (heading != null)
				{	heading.setVisibility(View.GONE);
				}
				if (line != null)
				{	line.setVisibility(View.GONE);
				}
				if (textView != null)
				{	textView.setVisibility(View.GONE);
				}
			}

			heading = infoView.findViewById(R.id.shoutcast_heading);
			line = infoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
			if (infoShoutcast != null && infoShoutcast.length() > 0)
			{	if (heading != null)
				{	heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{	line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{	textView.setText(infoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{	if (heading != null)
				{	heading.setVisibility(View.GONE);
				}
				if (line != null)
				{	line.setVisibility(View.GONE);
				}
				if (textView != null)
				{	textView.setVisibility(View.GONE);
				}
			}

			heading = infoView.findViewById(R.id.description_heading);
			line = infoView.findViewById(R.id.description_line);
			textView = (TextView)infoView.findViewById(R.id.description_text);
			if (infoDescription != null && infoDescription.length() > 0)
			{	if (heading != null)
				{	heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{	line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{	textView.setText(infoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the scroll position once the layout has been drawn.
					final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
					// Posting waits until layout, so scrollTo has content to scroll within.
					if (scrollView != null)
					{	scrollView.post(
							new Runnable()
							{	@Override
								public final void run()
								{	scrollView.scrollTo(0, infoScrollY);
								}
							}
						);
					}
				}
			}
			else
			{	if (heading != null)
				{	heading.setVisibility(View.GONE);
				}
				if (line != null)
				{	line.setVisibility(View.GONE);
				}
				if (textView != null)
				{	textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{	final AudioItem requestedItem = pendingItem;
			// A null pending item leads to the error path at the end.
			if (requestedItem != null)
			{	if (requestedItem.type.isLiveStream())
				{	if (isNewBadHtml(requestedItem.uri))
					{	pendingItem = requestedItem;
						// A live stream with a new uri gets a MetadataLoader; a stream whose uri
						// equals lastBadHtml shows the empty metadata at once.
						MetadataLoader streamTask = new MetadataLoader(new Audio177929$16(this, requestedItem));
						infoAsyncTask = streamTask;
						streamTask.execute(new String[]{requestedItem.uri});
						return;
					}
					showTrackInfo(requestedItem, TrackMetadata2.empty());
					return;
				}

				// Files are read as assets through AssetInfoTask or fetched through
				// StreamInfoTask, both with the same callback.
				pendingItem = requestedItem;
				MetadataCallback fileListener = new Audio177929$17(this, requestedItem);
				if (requestedItem.isAsset())
				{	AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					infoAsyncTask = assetTask;
					try
					{	String uri = requestedItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A folder is prefixed with a slash: folder audio and uri a.mp3 give
						// audio/a.mp3; a null or empty folder leaves a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{	e.printStackTrace();
						// A failed open clears the lookup state before the posted follow-up runs.
						infoAsyncTask = null;
						pendingItem = null;
						if (handler != null)
						{	handler.post(new Audio177929$18(this, requestedItem));
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
				infoAsyncTask = remoteTask;
				remoteTask.execute(new String[]{requestedItem.uri});
				return;
			}

			// No item to look up: a follow-up is posted and the error is logged.
			if (handler != null)
			{	handler.post(new Audio177929$19(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{	MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
		if (groupItem != null)
		{	SubMenu submenu = groupItem.getSubMenu();
			if (submenu != null)
			{	int shuffleMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = submenu.findItem(shuffleMenuItemId);
				if (shuffleMenuItem != null)
				{	shuffleMenuItem.setChecked(true);
				}
			}
		}
		groupItem = menu.findItem(R.id.repeat_mode);
		if (groupItem != null)
		{	SubMenu submenu = groupItem.getSubMenu();
			if (submenu != null)
			{	Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
				// off item.
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{	case ONE_TRACK:
					{	repeatMenuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{	repeatMenuItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{	break;
					}
				}
				MenuItem repeatMenuItem = submenu.findItem(repeatMenuItemId);
				if (repeatMenuItem != null)
				{	repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones requestPermissionThenSet used; when granted the stored index is
	 * set as that sound, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{	switch (requestCode)
		{	case 1:
			{	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{	setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{	setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{	setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the answer.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED triggers another expansion and
	 * SAVED a load with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{	super.onRestart();
		if (playlistExpandable)
		{	AdManager.refresh();

			PlaylistStatus status = Audio177929_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{	expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{	loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{	super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{	super.onResume();
	}

	/**
	 * The flag stays true until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{	retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup item, the info dialog fields and scroll, the menu flags and the
	 * title text, which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{	super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the key is not
		// written and onCreate falls back to 0.
		if (showingTrackInfo && infoView != null)
		{	View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{	infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services, registers the three local receivers, then refreshes the
	 * controls.
	 */
	@Override
	public void onStart()
	{	super.onStart();

		// Read on every start, so a changed preference applies on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while one from playTrackAt or an earlier start is
		// pending.
		if (!serviceBound && !bindRequested)
		{	bindRequested = true;
			Intent playService = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			playService.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(playService, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receiver is created only when null; onStop unregisters it and sets it back to null.
		if (audioReceiver == null)
		{	IntentFilter audioFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{	broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null)
		{	IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{	broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{	IntentFilter playlistFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{	broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// The controls show the last-known state until the service connects and refreshes them.
		updatePlaybackControls();
	}

	/**
	 * Saves the playlist, cancels the cache task, unbinds both services, unregisters the receivers
	 * and drops cached views, undoing onStart.
	 */
	@Override
	public void onStop()
	{	super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio177929_PlaylistManager.isSavingOrExpanding(this))
		{	savePlaylist();
		}

		cancelTask();

		// Unbinds even while the bind is only pending, since bindService was already called.
		if (serviceBound || bindRequested)
		{	unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{	unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{	broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{	broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{	broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		// A spinner request is not carried over to the next start.
		stopRefreshSpinner();
	// The blinking stops here; onServiceConnected starts it again while paused.
	stopBlinking();
	}

	/**
	 * Cancels the cache task and drops it; a new one starts on the next cache connect.
	 */
	private void cancelTask()
	{	if (infoTask != null)
		{	infoTask.cancel(true);
			infoTask = null;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	String action = intent.getAction();
			if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{	"com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces ours, a not-loaded
	 * result triggers expansion, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	String action = intent.getAction();

			if ("com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{	boolean shouldPlay = true;
				// shouldPlay is computed before the swap: the service must exist and hold our old
				// playlist or none.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{	shouldPlay = false;
				}

				// Keep the modes the user picked.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The stored modes read above override the ones in the loaded playlist.
				Playlist currentPlaylist = Audio177929_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{	playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					// Reached only with shouldPlay true, which needs a non-null service.
					if (shouldPlay)
					{	audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackControls();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{	startBlinking();
					}
				}
				return;
			}
			// No saved playlist is usable, so it is rebuilt from the resource arrays.
			if ("com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{	expandPlaylist();
				return;
			}
			// Same swap as loading, without saving the playlist here; the spinner stops either
			// way.
			if ("com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{	boolean shouldPlay = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{	shouldPlay = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio177929_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{	playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (shouldPlay)
					{	audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
				return;
			}
			// Only ERROR with an ERROR_EXPANDING status stops the spinner; PLAYLIST_SAVED is
			// ignored, and valueOf throws on an unknown status name.
			if (!"com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.belnorex.bible.king.james.Audio177929.PlaylistManager.broadcast.ERROR".equals(action))
			{	String extra = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (extra != null)
				{	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extra);
					switch (playlistStatus)
					{	case ERROR_EXPANDING:
						{	stopRefreshSpinner();
							break;
						}
						default:
						{	break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service is playing this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	String action = intent.getAction();

			// Broadcasts about another playlist are ignored.
			if (!isPlayingThisPlaylist())
			{	return;
			}

			// Preparing shows the new title and pause button; Stopped resets bar and time; Playing
			// refreshes everything; Paused shows play and starts the blink. Rows are redrawn after
			// each state.
			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{	String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{	case Preparing:
					{	if (audioService != null)
						{	setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{	seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{	if (seekBar == null)
						{	seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{	seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// A real title is blanked on stop, while no_track stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{	setTrackTitle("");
						}
						break;
					}
					case Playing:
					{	updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{	updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{	break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{	adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position comes from the broadcast, 0 when missing; it only updates a seek bar
			// that is already cached.
			if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{	if (seekBar != null)
				{	int seekPos = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				return;
			}
			// An empty text shows no_track; a real text is blanked when the service is stopped and
			// a real title is showing.
			if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{	String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{	if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{	text = "";
					}
				}
				else
				{	text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Only ERROR with a message changes the title; TRACK_CHANGED is ignored here.
			if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
				&& "com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
			{	String error = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (error != null)
				{	setTrackTitle(error);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class TrackCacheTask extends AsyncTask
	{	Audio177929 activity;

		/**
		 * Walks the playlist until done or cancelled and sets cache flags and states. A cached
		 * flag without a present file, or with caching off, is cleared; a DOWNLOADED item is
		 * flagged when its file exists and reset to NONE otherwise. With a player, queued items
		 * download when auto-download is on, and PLAYING or STREAMING marks on other items become
		 * STOPPED. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{	Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			// Without a playlist or cache service nothing changes and the result is false.
			if (currentPlaylist != null && activity.cacheService != null)
			{	boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{	boolean playingThis = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used, so no row
					// counts as current.
					AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{	AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{	String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isAvailable(uri))
							{	CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{	if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
									{	activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{	if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{	activity.cacheService.setItemFlag(uri, true);
									}
									else
									{	activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// The status is read from the item fetched before any updates
								// above.
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{	if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{	activity.cacheService.download(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
								{	activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playingThis && isCurrent)
							{	if (audioService.isPlaying())
								{	if (audioService.isStreaming())
									{	activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{	activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{	activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{	int count = activity.playlist.size();
					// Without a player only the file and flag checks run; items already in line
					// are skipped with continue.
					for (int i = 0; i < count && !isCancelled(); i++)
					{	AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{	String uri = audioItem.uri;
							if (activity.cacheService.isAvailable(uri))
							{	CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{	if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{	continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{	continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{	activity.cacheService.setItemFlag(uri, true);
									}
									else
									{	activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{	AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Rows are redrawn only when the task finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{	Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{	adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
