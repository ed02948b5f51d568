/*
 * Shows one fixed audio playlist, drives a bound playback service and a bound cache service, and
 * keeps the seek bar, time labels, play/pause buttons, title and list rows in step with the
 * service's state. The playlist is either built directly from resource arrays or loaded, expanded
 * and saved by a playlist-manager service that reports back through local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist for the list and the service. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters, so nearly
 * every control path first checks that audioService and playlist are non-null. Shuffle and repeat
 * modes are stored in shared preferences and read back before any playlist value. Track info runs
 * as context menu, then progress dialog 3, then a loader started in onPrepareDialog, then
 * callbacks that fill the trackInfo fields, then info dialog 2.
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

public class Audio178003 extends AndromoActivity
		implements
			View.OnClickListener,
			AudioListAdapter.ContextMenuListener,
			AudioListAdapter.ItemClickListener
{

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares it; checkAccess asks it whether access is
	 * enabled under the key "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Only set by applyColors when it gets a primary color other than -1; it then becomes the
	 * background of the music controls bar.
	 */
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists so
	 * onSaveInstanceState can store it. Several paths compare it with the no_track string to
	 * decide whether a newer title may replace it.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; null before the first
	 * connection, and every control path checks for that.
	 */
	private AudioService audioService;
	private Audio178003.AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private Audio178003.SetRingtoneReceiver setRingtoneReceiver;
	private Audio178003.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task starts each time the cache service connects, and onStop cancels it so it cannot
	 * touch the list after the activity stops.
	 */
	private Audio178003.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState stores it, onPrepareDialog
	 * posts a scrollTo with it, and refreshTrackInfo sets it back to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the info dialog; onPrepareDialog hides a section's heading,
	 * divider and text when its string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info was asked for from the context menu. Non-null means a lookup is pending; it
	 * is saved across recreation so onCreate can tell a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata lookup failed with error -3 or -1. While it
	 * matches, isNewHtml is false and the dialog is shown with empty metadata and no new lookup.
	 * It is volatile because a loader callback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist-manager service rather than being built in
	 * onCreate; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh entry of the options menu. Expanding its action view is how refresh progress is
	 * shown; it stays null until the menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
	 * can apply it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh entry stays in the options menu; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set just before dialog 2 is shown and cleared by its OK or cancel. onPrepareDialog fills the
	 * dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown here. When it is the same playlist as the service's, onServiceConnected swaps
	 * in the service's own object so both share one current index.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackLoader;
	int lastTrackIndex = -1;
	/**
	 * Pending set-as-sound request, -1 when there is none. It survives the write-settings screen
	 * and the permission dialogs. Types 1, 2 and 3 stand for ringtone, notification and alarm, and
	 * become sound types 1, 2 and 4.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast;
	private int activeColor;
	private int inactiveColor;
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean showShareAction;
	private boolean blinkVisible;
	/**
	 * Made by the instance initializer while the activity is being constructed, so it posts to
	 * that thread's looper; the track info paths use it to run dialog work later.
	 */
	private final Handler handler;
	private int displayRotation;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
	 * Whichever path plays it resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinker;
	private Runnable progressUpdater;

	{
		toast = null;
		// Both colors start at the same placeholder until applyThemeColors replaces them.
		activeColor = -536870913;
		inactiveColor = -536870913;
		serviceBound = false;
		bindRequested = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		showShareAction = true;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		// Runs when the playback service binds. It syncs the controls, starts the pause blink if
		// needed, reconciles the playlists, runs any pending autoplay and refreshes the shuffle
		// and repeat icons.
		audioConnection = new ServiceConnection()
		{

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder carries a reference to the service; the null checks below allow for
				// it giving none.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				// Called before the playlists are reconciled. If the service is playing another
				// playlist, this shows the idle controls.
				updatePlaybackControls();
				if (audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						// A paused service playing this list makes the elapsed time blink, as the
						// Paused broadcast would.
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
				if (playlist != null && audioService != null)
				{
					Playlist otherPlaylist = audioService.getPlaylist();
					// An empty or missing service playlist gets ours. A different non-empty one is
					// left alone, so another screen's playback is not replaced.
					if (otherPlaylist == null || otherPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					} else
					if (playlist.isSamePlaylist(otherPlaylist))
					{
						// For the same playlist, the service's object is adopted so its current
						// index and state show in the list. The adapter gets it too.
						playlist = otherPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(otherPlaylist);
						}
					}
					// An intent's track wins over autoPlayFirst. Both are cleared so a later
					// reconnect does not play again.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else
					if (autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
				}
				// The icons come from the stored preferences first, so they match what the user
				// picked last.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared. audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}

		};
		// When the cache service binds, it is pointed at the shared cache file, given this
		// activity's own cache file name through mergeAndDelete, and a CacheSyncTask is started.
		// The activity field must be set before execute because doInBackground reads every field
		// through it.
		cacheConnection = new ServiceConnection()
		{

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio178003_cache.dat");
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio178003.this;
				cacheTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				// trackLoader is dropped with the cache binding.
				trackLoader = null;
			}

		};
		// Each tick flips the elapsed-time view between 0 (VISIBLE) and 4 (INVISIBLE).
		// stopBlinkTimer stops the ticks and forces it visible again.
		blinker = new BlinkTimer(new Runnable()
		{

			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? 0 : 4);
					blinkVisible = !blinkVisible;
				}
			}

		});
		// Moves the seek bar and elapsed time once a second. A position of -1 from the service
		// shows 0:00.
		progressUpdater = new Runnable()
		{

			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int progressMS = audioService.getPosition();
						if (progressMS != -1)
						{
							seekBar.setProgress(progressMS);
							setCurrentTimeText(TimeFormatter.format(progressMS));
						} else
						{
							seekBar.setProgress(progressMS);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying())
						{
							// It reschedules itself only while the service reports playing. Once
							// playback stops the loop ends, and updatePlaybackControls restarts
							// it.
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}

		};
	}

	/**
	 * If the menu is not built yet, the flag stays true and onCreateOptionsMenu calls this again.
	 * Otherwise the action view is expanded and the flag is cleared.
	 */
	private void showRefreshProgress()
	{
		startProgressWhenReady = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Clears the flag even with no menu item, so a later menu build does not show stale progress.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the controls with the service. The seek bar is looked up again each time because
	 * onStop drops it. With no service, or while the service plays another playlist, everything
	 * resets to idle: disabled bar, 0:00 times, no_track title, no blink.
	 */
	private void updatePlaybackControls()
	{
		seekBar = (SeekBar) findViewById(com.belnorex.bible.king.james.R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(com.belnorex.bible.king.james.R.string.no_track));
			stopBlinkTimer();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when the title view is not cached, no status text exists,
			// or it shows no_track. playTrack drops the cached view so a new track gets its title,
			// while text from broadcasts is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int current = audioService.getPosition();
			if (current != -1)
			{
				seekBar.setProgress(current);
				setCurrentTimeText(TimeFormatter.format(current));
			} else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			// A duration of -1 shows 0:00 as the total.
			int total = audioService.getDuration();
			if (total != -1)
			{
				setTotalTimeText(TimeFormatter.format(total));
			} else
			{
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				// Starts the once-a-second progress loop; it stops itself when playback ends.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else
		{
			seekBar.setProgress(0);
		}
		// A fresh listener is attached on every call, replacing the old one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
			{
				// Only user drags act; the code's own setProgress calls pass fromUser false. A
				// drag while another playlist plays moves only the time label, not the service.
				if (fromUser && audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekbar)
			{
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekbar)
			{
			}

		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist goes through the manager's static current-playlist slot, set before the service
	 * starts so the SAVE action can find it. It is written to the shared json file name.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.belnorex.bible.king.james.Audio178003.PlaylistManager.action.SAVE", null, this, Audio178003_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178003_playlist.json");
		Audio178003_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Does nothing if the elapsed-time view was never found, which leaves the blinker running.
	 */
	private void stopBlinkTimer()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text as "title (artist, album, year)", leaving out empty parts, and adds
	 * the uri for remote items. For example, title "Intro" with album "Vol 1", year "2001" and no
	 * artist gives "Intro (Vol 1, 2001)". With no title, the uri is used alone. The result always
	 * goes through the listening_to format.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				description = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// present; the commas join just the parts that exist.
				if (hasArtist || hasAlbum || hasYear)
				{
					description = (new StringBuilder()).append(description).append(" (").toString();
					if (hasArtist)
					{
						description = (new StringBuilder()).append(description).append(artist).toString();
						if (hasAlbum)
						{
							description = (new StringBuilder()).append(description).append(", ").append(album).toString();
						}
						if (hasYear)
						{
							description = (new StringBuilder()).append(description).append(", ").append(year).toString();
						}
					} else
					if (hasAlbum)
					{
						description = (new StringBuilder()).append(description).append(album).toString();
						if (hasYear)
						{
							description = (new StringBuilder()).append(description).append(", ").append(year).toString();
						}
					} else
					if (hasYear)
					{
						description = (new StringBuilder()).append(description).append(year).toString();
					}
					description = (new StringBuilder()).append(description).append(")").toString();
				}
				String location = item.uri;
				if (item.isRemote())
				{
					// A space separates the uri from the text only when text already precedes it.
					if (description.length() > 0)
					{
						description = (new StringBuilder()).append(description).append(" ").toString();
					}
					description = (new StringBuilder()).append(description).append(location).toString();
				}
			} else
			{
				String location = item.uri;
				if (location != null && location.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		return getString(com.belnorex.bible.king.james.R.string.listening_to, description);
	}

	/**
	 * Asks the playlist manager to LOAD the saved json file; maxAgeMS travels with the request as
	 * an extra.
	 */
	private void loadPlaylist(long maxAgeMS)
	{
		Intent loadPlaylistIntent = new Intent("com.belnorex.bible.king.james.Audio178003.PlaylistManager.action.LOAD", null, this, Audio178003_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178003_playlist.json");
		loadPlaylistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(loadPlaylistIntent);
	}

	/**
	 * Fills the info fields for a live stream. The title is followed by a blank line and the song
	 * title when one exists. The stream block lists status, then current and unique listeners,
	 * peak, max and bitrate, one per line. Artist, album and year are always blank here.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata)
	{
		// The empty marker is compared by reference with what TrackMetadata2.empty() returns,
		// which is what onPrepareDialog passes for a stream whose last lookup failed.
		if (metadata == null || metadata == TrackMetadata2.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = item.title;
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = (new StringBuilder()).append(trackInfoTitle).append(lineSeparator).append(lineSeparator).append(metadata.getSongTitle()).toString();
			}
			// A non-zero status picks the online text; zero picks offline.
			trackInfoShoutcast = getString(metadata.status != 0 ? com.belnorex.bible.king.james.R.string.metadata_status_online : com.belnorex.bible.king.james.R.string.metadata_status_offline);
			trackInfoShoutcast = (new StringBuilder()).append(trackInfoShoutcast).append(lineSeparator).append(getString(com.belnorex.bible.king.james.R.string.metadata_current_listeners, new Object[] {
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
			})).toString();
			trackInfoShoutcast = (new StringBuilder()).append(trackInfoShoutcast).append(lineSeparator).append(getString(com.belnorex.bible.king.james.R.string.metadata_peak_listeners, new Object[] {
				Integer.valueOf(metadata.peakListeners)
			})).toString();
			trackInfoShoutcast = (new StringBuilder()).append(trackInfoShoutcast).append(lineSeparator).append(getString(com.belnorex.bible.king.james.R.string.metadata_max_listeners, new Object[] {
				Integer.valueOf(metadata.maxListeners)
			})).toString();
			trackInfoShoutcast = (new StringBuilder()).append(trackInfoShoutcast).append(lineSeparator).append(getString(com.belnorex.bible.king.james.R.string.metadata_bitrate, new Object[] {
				Integer.valueOf(metadata.bitrate)
			})).toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler. The progress
	 * dialog is removed, the fields are filled, and the scroll is reset. showingTrackInfo is set
	 * before showDialog(2) because onPrepareDialog fills the views only while it is true.
	 */
	private void showTrackInfo(final AudioItem infoItem, final TrackMetadata2 infoMetadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(infoItem, infoMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether this uri differs from the last one whose
					// lookup failed.
					Analytics.logEvent("Audio", "Show Track Info", isNewHtml(infoItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}

			});
		}
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	static void resetTrackInfo(Audio178003 activity)
	{
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * New info always opens scrolled to the top.
	 */
	static void refreshTrackInfo(Audio178003 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info; onPrepareDialog fills its views.
	 */
	static void prepareTrackInfo(Audio178003 activity)
	{
		activity.removeDialog(2);
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it inactive. SHUFFLE keeps the current icon and
	 * tints it with the active color. Nothing happens if the layout has no shuffle button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;
		int shuffleColor;
		switch (mode)
		{
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_shuffle_black_24dp));
			shuffleColor = inactiveColor;
			break;

		case SHUFFLE:
			shuffleColor = activeColor;
			break;

		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on this activity's playlist and on the service's playlist. With SHUFFLE, the
	 * service's list is reshuffled only when its order differs from ours; if both are the same
	 * object, it was already shuffled once and is left alone. The mode is saved by enum name under
	 * PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes at once, so an immediate getShuffleMode already sees the new mode.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon inactive. ONE_TRACK shows the repeat-one icon, and
	 * ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView) findViewById(com.belnorex.bible.king.james.R.id.indicator_repeat);
		if (repeatButton == null)
			return;
		int repeatColor;
		switch (mode)
		{
		case OFF:
			repeatButton.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_black_24dp));
			repeatColor = inactiveColor;
			break;

		case ONE_TRACK:
			repeatButton.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_one_black_24dp));
			repeatColor = activeColor;
			break;

		case ALL_TRACKS:
			repeatButton.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.belnorex.bible.king.james.R.attr.colorPrimary));
			repeatColor = activeColor;
			break;

		default:
			repeatButton.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon, and stores the enum name
	 * under REPEAT_MODE. The toast shows only for a non-empty message, so the menu paths pass
	 * null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the button id; back or touching
	 * outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClosed, DialogInterface.OnCancelListener onCanceled)
	{
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClosed).setNegativeButton(android.R.string.cancel, onClosed).setOnCancelListener(onCanceled).create().show();
	}

	/**
	 * The pause button shows only when playing and when the service's playlist is this one;
	 * otherwise the play button shows. Both views are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null uri except the last one whose metadata lookup failed. For example,
	 * with lastBadHtml "u1", "u1" gives false and "u2" gives true.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Hands a newly loaded playlist to the service and keeps its current track. If the service's
	 * playlist neither matches the old one nor is the same as the new one, this returns without
	 * attaching, because another playlist is playing. Otherwise the position comes from the
	 * service's current index when that item is the one playing. If not, the new list is searched
	 * by item, then by uri. A valid position becomes the new current index, and the service's
	 * playback state is copied before the handover.
	 */
	private void attachPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// An index of -1, or an item at it that differs from what the service is
					// playing, sends the lookup into the new list.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Records the request first so the asynchronous answers can find it. When storage write is
	 * already granted, the sound is set at once and the request is cleared. Otherwise a rationale
	 * dialog or the system prompt asks, and onRequestPermissionsResult continues later.
	 */
	private void requestStoragePermission(final int permissionType, final int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED;
		if (!hasPermission)
		{
			boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (needRationale)
			{
				String message = getString(com.belnorex.bible.king.james.R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{

						// The request code equals the permission type, so onRequestPermissionsResult
						// can tell which sound to set.
						case DialogInterface.BUTTON_POSITIVE: 
							ActivityCompat.requestPermissions(Audio178003.this, new String[] {
									"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE: 
							// Refusing or dismissing the rationale drops the pending request so a
							// later result cannot act on it.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}

				});
			} else
			{
				// The request code is the permission type, so onRequestPermissionsResult maps 1, 2
				// and 3 to sound types 1, 2 and 4.
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, permissionType);
			}
		} else
		{
			// Types 1, 2 and 3 map to the sound types getSoundTypeName knows: 1, 2 and 4.
			switch (permissionType)
			{
			case 1:
				setAsSound(trackIndex, 1);
				break;

			case 2:
				setAsSound(trackIndex, 2);
				break;

			case 3:
				setAsSound(trackIndex, 4);
				break;

			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// One Toast is reused, so rapid messages replace each other instead of queueing.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Records the request, then offers the system write-settings screen for this package. It
	 * starts with request code 50, which onActivityResult checks to continue into the storage
	 * step.
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		String message = getString(com.belnorex.bible.king.james.R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{

			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE: 
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE: 
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;

				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener()
		{

			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	/**
	 * The view is found once and kept; a layout without it makes this do nothing.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(com.belnorex.bible.king.james.R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * An argument of -1 takes the active color from the toolbar theme's text color. If there is no
	 * toolbar theme, the active color keeps its previous value. The inactive color is the theme's
	 * secondary text color given the active one. Playback controls, title and times get the active
	 * color, and the shuffle and repeat icons start inactive until their indicators update.
	 */
	private void applyThemeColors(int colorPrimary)
	{
		if (colorPrimary == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, com.belnorex.bible.king.james.R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				colorPrimary = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				activeColor = colorPrimary;
			}
		} else
		{
			activeColor = colorPrimary;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, com.belnorex.bible.king.james.R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
		}
		ImageView playImage = (ImageView) findViewById(com.belnorex.bible.king.james.R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(com.belnorex.bible.king.james.R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(com.belnorex.bible.king.james.R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(activeColor);
		}
		TextView currentText = (TextView) findViewById(com.belnorex.bible.king.james.R.id.time_current);
		if (currentText != null)
		{
			currentText.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) findViewById(com.belnorex.bible.king.james.R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(com.belnorex.bible.king.james.R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(com.belnorex.bible.king.james.R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(com.belnorex.bible.king.james.R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) findViewById(com.belnorex.bible.king.james.R.id.time_total);
		if (totalText != null)
		{
			totalText.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony when the type is 1 (ringtone). Each failure shows a long toast (duration 1 is
	 * LENGTH_LONG). On success the item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(com.belnorex.bible.king.james.R.string.unable_to_set_no_external_storage, new Object[] {
				getSoundTypeName(ringtoneType)
			}), 1).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(com.belnorex.bible.king.james.R.string.unable_to_set_live_stream, new Object[] {
						getSoundTypeName(ringtoneType)
					}), 1).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == 1)
				{
					Toast.makeText(this, com.belnorex.bible.king.james.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setRingtoneIntent);
			} else
			{
				Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the elapsed-time view lazily, as setTotalTimeText does.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(com.belnorex.bible.king.james.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the playlist's current index before anything else, so the playlist handed to the
	 * service already points at the chosen track. The item comes from the adapter; if there is no
	 * adapter or item, or no service, nothing plays even though the index moved.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem trackItem = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			trackItem = adapter.getItem(trackIndex);
		}
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view lets updatePlaybackControls write the new track's
			// title.
			trackTitleView = null;
			// If no service is bound, the play intent doubles as the bind intent.
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updatePlaybackControls();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(com.belnorex.bible.king.james.R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid; any other value throws
	 * IllegalArgumentException. The callers here pass only these three.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{

		case 1:
			resId = com.belnorex.bible.king.james.R.string.ringtone;
			break;

		case 2:
			resId = com.belnorex.bible.king.james.R.string.notification_sound;
			break;

		case 4:
			resId = com.belnorex.bible.king.james.R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
		}
		return getString(resId);
	}

	/**
	 * A primary of -1 leaves the controls bar background alone; the accent color goes to
	 * applyThemeColors, where -1 means a theme lookup.
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor)
	{
		if (primaryColor != -1)
		{
			controlsColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(com.belnorex.bible.king.james.R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * The group id encodes the action and the item id encodes the track, which
	 * onContextItemSelected decodes. Group 6 (info) is added only when the item exists, and 1
	 * (ringtone, which also needs telephony), 2, 3 and 4 (share) depend on the allowed flags. With
	 * the flags as initialized, only info and share appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, trackIndex, 0, com.belnorex.bible.king.james.R.string.audio_context_menu_track_info);
		} else
		{
			contextMenu.setHeaderTitle(com.belnorex.bible.king.james.R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony())
		{
			contextMenu.add(1, trackIndex, 0, com.belnorex.bible.king.james.R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			contextMenu.add(2, trackIndex, 0, com.belnorex.bible.king.james.R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			contextMenu.add(3, trackIndex, 0, com.belnorex.bible.king.james.R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			contextMenu.add(4, trackIndex, 0, com.belnorex.bible.king.james.R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(com.belnorex.bible.king.james.R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Negative indexes are ignored; otherwise the track plays and a Play event is logged.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
			return;
		playTrack(trackIndex);
		getEventName();
		getString(com.belnorex.bible.king.james.R.string.Audio178003_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio178003");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(com.belnorex.bible.king.james.R.string.Audio178003_activity_title);
	}

	@Override
	protected final boolean checkAccess()
	{
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(com.belnorex.bible.king.james.R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		LinearLayout layout = (LinearLayout) findViewById(com.belnorex.bible.king.james.R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Request 50 returns from the write-settings screen. The result code is not used;
	 * canWriteSettings is checked directly. If writing is allowed, a complete pending request
	 * moves on to the storage step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play always hands our playlist to the service and starts its current track, or 0 without a
	 * playlist. Pause and stop just send the service's actions. Prev and next control the service
	 * only while it plays this playlist; otherwise they move the highlighted track locally. The
	 * shuffle icon toggles, and the repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == com.belnorex.bible.king.james.R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(com.belnorex.bible.king.james.R.string.Audio178003_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178003");
			}
		} else
		if (id == com.belnorex.bible.king.james.R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else
		if (id == com.belnorex.bible.king.james.R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else
		{
			if (id == com.belnorex.bible.king.james.R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == com.belnorex.bible.king.james.R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (id == com.belnorex.bible.king.james.R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.belnorex.bible.king.james.R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.belnorex.bible.king.james.R.string.audio_shuffle_is_off));
				}
			} else
			if (id == com.belnorex.bible.king.james.R.id.indicator_repeat)
			{
				switch (getRepeatMode())
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.belnorex.bible.king.james.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.belnorex.bible.king.james.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.belnorex.bible.king.james.R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index, and -1 goes to the superclass. Groups 1 to 3 check
	 * write-settings access first (API 23 and up) and then storage. 4 shares, and 6 opens info. 16
	 * and 17 pause and stop, and 18 restarts, only when that track is current in the service's
	 * playlist. 14 and 15 play. 11 downloads and then plays, 12 downloads, 19 deletes, and 13
	 * cancels a download. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				if (!ringtoneAllowed)
					break;
				if (canWriteSettings())
				{
					requestStoragePermission(1, trackIndex);
				} else
				{
					requestWriteSettingsPermission(1, trackIndex);
				}
				break;

			case 2:
				if (!notificationAllowed)
					break;
				if (canWriteSettings())
				{
					requestStoragePermission(2, trackIndex);
				} else
				{
					requestWriteSettingsPermission(2, trackIndex);
				}
				break;

			case 3:
				if (!alarmAllowed)
					break;
				if (canWriteSettings())
				{
					requestStoragePermission(3, trackIndex);
				} else
				{
					requestWriteSettingsPermission(3, trackIndex);
				}
				break;

			case 4:
				if (!shareAllowed)
					break;
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem sendItem = playlist.getItem(trackIndex);
					if (sendItem != null)
					{
						// describeTrack always goes through the listening_to format, and the
						// AdGate title is the fallback for a zero-length result.
						String sendText = describeTrack(sendItem);
						if (sendText.length() == 0)
						{
							sendText = getString(com.belnorex.bible.king.james.R.string.listening_to, new Object[] {
								AdGate.getTitle(this, lastTrackIndex)
							});
						}
						sendIntent = new Intent("android.intent.action.SEND");
						sendIntent.setType("text/plain");
						sendIntent.putExtra("android.intent.extra.TEXT", sendText);
					} else
					{
						Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
				break;

			case 6:
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(trackIndex);
					if (infoItem != null)
					{
						// Only records the item and shows dialog 3; onPrepareDialog starts the
						// lookup when that dialog is prepared.
						pendingTrackItem = infoItem;
						showDialog(3);
					}
				}
				break;

			case 16:
				if (audioService != null && playlist != null)
				{
					boolean playThisTrack = false;
					// The pause goes through only if this playlist is the service's and the chosen
					// track is its current one.
					boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (fromThisPlaylist)
					{
						playThisTrack = playlist.isCurrentIndex(trackIndex);
					}
					if (playThisTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					boolean playThisTrack = false;
					boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (fromThisPlaylist)
					{
						playThisTrack = playlist.isCurrentIndex(trackIndex);
					}
					if (playThisTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null)
				{
					boolean refreshRequired = false;
					boolean playThisTrack = false;
					boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (fromThisPlaylist)
					{
						playThisTrack = playlist.isCurrentIndex(trackIndex);
					}
					// For the current track, playback seeks to 0 and the cached size is reset. Any
					// other track only has its cached size reset, which needs the cache service.
					// Either way the list is redrawn.
					if (playThisTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
						refreshRequired = true;
					} else
					if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						refreshRequired = true;
					}
					if (refreshRequired)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getString(com.belnorex.bible.king.james.R.string.Audio178003_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178003");
				break;

			case 11:
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(trackIndex);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code, so it is not merged with
						// an earlier one. The play intent carries the track, the playlist id, the
						// manager prefix and a PendingIntent that reloads the saved playlist file.
						// The play side can then rebuild the list once the download finishes.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = cacheItem.title;
						Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178003_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio178003_PlaylistManager.createLoadIntent(this, "Audio178003_playlist.json");
						playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service starts the download directly; otherwise the
							// cache service starts with a DOWNLOAD intent carrying the uri and the
							// autoplay PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
							} else
							{
								Intent startIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", cacheItem.uri);
								startIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								startIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startIntent);
							}
							getEventName();
							getString(com.belnorex.bible.king.james.R.string.Audio178003_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio178003");
						} else
						{
							Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(trackIndex);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
					{
						Intent startIntent;
						// With a bound service the download starts directly, and break skips the
						// startService below. Without one, a DOWNLOAD intent with autoplay off is
						// sent.
						if (audioCacheService == null)
						{
							startIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", cacheItem.uri);
							startIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
						} else
						{
							audioCacheService.download(cacheItem.uri);
							break;
						}
						startService(startIntent);
					}
				}
				break;

			case 19:
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(trackIndex);
					if (cacheItem != null)
					{
						Intent deleteIntent;
						// Delete follows the same pattern: a direct call when bound, otherwise a
						// DELETE intent.
						if (audioCacheService == null)
						{
							deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", cacheItem.uri);
						} else
						{
							audioCacheService.deleteItem(cacheItem.uri);
							break;
						}
						startService(deleteIntent);
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it this does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cacheItem = playlist.getItem(trackIndex);
					if (cacheItem != null)
					{
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);

			}
		} else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the screen in order. It inflates the controls stub, wires the buttons and the list,
	 * restores saved state, and reads the autoplay extra on a fresh start only. Then it picks the
	 * playlist source. It ends with the content ad, the display rotation and the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(com.belnorex.bible.king.james.R.string.Audio178003_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(com.belnorex.bible.king.james.R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(com.belnorex.bible.king.james.R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.belnorex.bible.king.james.R.id.recycler);
		// Rows do not change the list's own size, so the layout can skip some measuring.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// The keys mirror onSaveInstanceState. A saved pendingTrackItem means a lookup was
			// running when the activity was recreated.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Read only on a fresh start, so recreating the activity does not autoplay again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is loaded from the saved file. maxAge
		// is 0 while track info is shown or being fetched, and the fixed constant otherwise. A
		// fixed playlist is built right here from the resource arrays. When the manager is busy,
		// its broadcast will deliver the playlist, and refresh progress shows while it expands.
		if (!Audio178003_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.belnorex.bible.king.james.R.array.Audio178003_track_types, com.belnorex.bible.king.james.R.array.Audio178003_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMS = 0L;
				if (!showingTrackInfo && !gettingTrackInfo)
				{
					maxAgeMS = 0x5265c00L;
				}
				loadPlaylist(maxAgeMS);
			} else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio178003/playlist_125";
				expander = expander.addTracks(this, com.belnorex.bible.king.james.R.array.Audio178003_track_files, com.belnorex.bible.king.james.R.array.Audio178003_track_titles, com.belnorex.bible.king.james.R.array.Audio178003_track_descriptions, com.belnorex.bible.king.james.R.array.Audio178003_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				setupList();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start during a busy manager, the flags are still worked out so the
				// refresh entry and save logic apply.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.belnorex.bible.king.james.R.array.Audio178003_track_types, com.belnorex.bible.king.james.R.array.Audio178003_track_files);
			}
			if (Audio178003_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		setVolumeControlStream(3);
		LinearLayout layout = (LinearLayout) findViewById(com.belnorex.bible.king.james.R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		// "window" is Context.WINDOW_SERVICE; the display's rotation is stored.
		WindowManager windowManager = (WindowManager) getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id until removeDialog. Dialog 3 is an indeterminate
	 * progress dialog, and cancelling it cancels and clears the lookup. Dialog 2 keeps its
	 * inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{

		default:
			dialog = super.onCreateDialog(id);
			break;

		case 3:
			ProgressDialog gettingInfoScreen = new ProgressDialog(this);
			dialog = gettingInfoScreen;
			gettingInfoScreen.setMessage(getString(com.belnorex.bible.king.james.R.string.getting_track_info));
			gettingInfoScreen.setIndeterminate(true);
			gettingInfoScreen.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}

			});
			break;

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(com.belnorex.bible.king.james.R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setTitle(com.belnorex.bible.king.james.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{

				@Override
				public final void onClick(DialogInterface dialogInterface, int which)
				{
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}

			}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Share is forced onto the action bar with an icon, or removed. Refresh is kept only when the
	 * playlist is expandable, and a progress request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.belnorex.bible.king.james.R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(com.belnorex.bible.king.james.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.belnorex.bible.king.james.R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(com.belnorex.bible.king.james.R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.belnorex.bible.king.james.R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(com.belnorex.bible.king.james.R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels any lookup and drops the pending item and the service reference before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat entries need a playlist. Shuffle entries set the mode and still pass to the
	 * superclass. Go-to-current always shows the no_current_track toast. Share prefers the
	 * service's now-playing text plus a remote uri, then the playlist's current item. Refresh
	 * saves the scroll position and starts an expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		if (id == com.belnorex.bible.king.james.R.id.repeat_mode_off && playlist != null)
		{
			setRepeatMode(Playlist.RepeatMode.OFF, null);
		} else
		if (id == com.belnorex.bible.king.james.R.id.repeat_mode_single && playlist != null)
		{
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		} else
		if (id == com.belnorex.bible.king.james.R.id.repeat_mode_all && playlist != null)
		{
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		} else
		if (id == com.belnorex.bible.king.james.R.id.goto_current_track)
		{
			Toast.makeText(this, com.belnorex.bible.king.james.R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else
		if (id == com.belnorex.bible.king.james.R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else
		if (id == com.belnorex.bible.king.james.R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else
		if (id == com.belnorex.bible.king.james.R.id.share)
		{
			String sendText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.belnorex.bible.king.james.R.string.no_track)))
				{
					sendText = getString(com.belnorex.bible.king.james.R.string.listening_to, new Object[] {
						trackTitle
					});
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (sendText.length() > 0)
					{
						sendText = (new StringBuilder()).append(sendText).append(" ").toString();
					}
					sendText = (new StringBuilder()).append(sendText).append(currentItem.uri).toString();
				}
			} else
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				sendText = describeTrack(playlist.getCurrentItem());
			}
			if (sendText.length() == 0)
			{
				sendText = getString(com.belnorex.bible.king.james.R.string.listening_to, new Object[] {
					AdGate.getTitle(this, lastTrackIndex)
				});
			}
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.TEXT", sendText);
			startActivity(sendIntent);
		} else
		if (id == com.belnorex.bible.king.james.R.id.refresh)
		{
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(com.belnorex.bible.king.james.R.string.Audio178003_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio178003");
			Analytics.logEvent("Audio", "Refresh", null);
		} else
		if (id == com.belnorex.bible.king.james.R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else
		{
			handled = false;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The list position is saved each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section for artist, album, year, stream details and description shows its
	 * heading, divider and text only when its text is non-empty. For dialog 3, the lookup starts
	 * by item kind: MetadataLoader for a live stream not marked bad, AssetInfoTask for a bundled
	 * asset, StreamInfoTask otherwise. A missing item shows a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.belnorex.bible.king.james.R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog is laid out; scrolling
							// earlier would have no content height to use.
							scrollView.post(new Runnable()
							{

								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
						// Description is the last section, so returning here skips nothing.
						return;
					}
				} else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else
		if (id == 3)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
						MetadataLoader metadataLoader = new MetadataLoader(listener);
						trackInfoTask = metadataLoader;
						metadataLoader.execute(new String[] {
							item.uri
						});
						return;
					}
					// A stream whose last lookup failed shows at once with empty metadata, so
					// fillTrackInfo leaves the stream section blank.
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				pendingTrackItem = item;
				MetadataTrackInfoCallback listener = new MetadataTrackInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String filePath = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and the file. For example,
						// folder "audio" and file "a.mp3" give "audio/a.mp3", and a null or empty
						// folder gives "a.mp3".
						String assetPath = audioFolder != null && !"".equals(audioFolder) ? (new StringBuilder()).append(audioFolder).append("/").append(filePath).toString() : filePath;
						assetTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(assetPath)
						});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new TrackInfoErrorRunnable(this, item));
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(listener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[] {
					item.uri
				});
				return;
			}
			if (handler != null)
			{
				handler.post(new TrackInfoToastRunnable(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Checks the submenu entry that matches the stored modes; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(com.belnorex.bible.king.james.R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int checkId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					checkId = com.belnorex.bible.king.james.R.id.shuffle_mode_off;
				} else
				{
					checkId = com.belnorex.bible.king.james.R.id.shuffle_mode_on;
				}
				MenuItem shuffleCheck = shuffleSubMenu.findItem(checkId);
				if (shuffleCheck != null)
				{
					shuffleCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.belnorex.bible.king.james.R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkId;
				switch (repeatMode)
				{
				case ONE_TRACK:
					checkId = com.belnorex.bible.king.james.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkId = com.belnorex.bible.king.james.R.id.repeat_mode_all;
					break;

				default:
					checkId = com.belnorex.bible.king.james.R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatCheck = repeatSubMenu.findItem(checkId);
				if (repeatCheck != null)
				{
					repeatCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the permission type. A first result of 0 (PERMISSION_GRANTED) sets the
	 * sound for pendingTrackIndex, because the result carries no track. The pending request is
	 * cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setAsSound(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setAsSound(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setAsSound(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react. The manager's stored status decides: EXPANDED re-runs the
	 * expansion, and SAVED reloads the file with the fixed maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio178003_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(0x5265c00L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read from the live view only while the info dialog shows; otherwise no
	 * scroll is stored and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.scrollview);
			if (scrollView != null)
			{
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

	/**
	 * bindRequested keeps a second bind from starting while the first is pending. The cache
	 * service binds only when not bound. Each receiver registers only when its field is null,
	 * which keeps registrations paired with the unregistering in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				AudioServiceReceiver receiver = audioServiceReceiver;
				broadcastManager.registerReceiver(receiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				SetRingtoneReceiver receiver = setRingtoneReceiver;
				broadcastManager.registerReceiver(receiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				PlaylistManagerReceiver receiver = playlistManagerReceiver;
				broadcastManager.registerReceiver(receiver, filter);
			}
		}
		// Runs last so the controls show the bound state; if the service has not connected yet,
		// they show idle until onServiceConnected.
		updatePlaybackControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * cancels the cache sync, unbinds both services, and unregisters the three receivers. Finally
	 * it drops the cached views so updatePlaybackControls finds them again after a restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio178003_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind that was requested but never connected is still undone, since bindService
		// registered the connection.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			AudioServiceReceiver receiver = audioServiceReceiver;
			broadcastManager.unregisterReceiver(receiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			SetRingtoneReceiver receiver = setRingtoneReceiver;
			broadcastManager.unregisterReceiver(receiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			PlaylistManagerReceiver receiver = playlistManagerReceiver;
			broadcastManager.unregisterReceiver(receiver);
			playlistManagerReceiver = null;
		}
		stopBlinkTimer();
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the activity's own
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The preference read supplies OFF's name as its default, so it gives a mode whenever
	 * preferences exist. The playlist and service values are used only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the preference, which defaults to SEQUENTIAL, then the
	 * playlist, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		String sectionName = "Audio".toLowerCase();
		return (new StringBuilder()).append(sectionName).append("_event").toString();
	}

	/**
	 * Builds a playlist shell with the fixed id, the current modes and this class as owner, and
	 * puts it in the manager's slot. It then asks the manager to EXPAND it from the resource
	 * arrays and save it to the json file. The result comes back as a PLAYLIST_EXPANDED broadcast,
	 * which hides the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.belnorex.bible.king.james.Audio178003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178003_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio178003/playlist_125";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio178003_PlaylistManager.setCurrentPlaylist(newPlaylist);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", com.belnorex.bible.king.james.R.array.Audio178003_track_files);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", com.belnorex.bible.king.james.R.array.Audio178003_track_titles);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.belnorex.bible.king.james.R.array.Audio178003_track_descriptions);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.belnorex.bible.king.james.R.array.Audio178003_track_types);
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178003_playlist.json");
		expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll.
	 * Autoplay runs only when the service is stopped, or paused on another playlist. For example,
	 * a service paused on this same playlist just clears autoPlayTrack without playing.
	 */
	private void setupList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, com.belnorex.bible.king.james.R.layout.audio_list_row_audio178003);
			recyclerView.setAdapter(adapter);
		} else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && not this
				// playlist).
				if (audioService.isStopped() || audioService.isPaused() && !fromThisPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayFirst)
				{
					return;
				}
				boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !fromThisPlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * valueOf throws if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatModePref()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences savedState = getPreferences(0);
		if (savedState != null)
		{
			int firstPosition = savedState.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (none visible) stored as 0, plus the playlist's
	 * player state and current track, in the activity's own preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisibleItemPosition == -1)
			{
				completelyVisibleItemPosition = 0;
			}
			SharedPreferences state = getPreferences(0);
			if (state != null)
			{
				SharedPreferences.Editor stateEditor = state.edit();
				if (stateEditor != null)
				{
					stateEditor.putInt("listIndex", completelyVisibleItemPosition);
					if (playlist != null)
					{
						stateEditor.putString("playerState", playlist.playerState.name());
						stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					stateEditor.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing; otherwise it asks whether the service's playlist is the
	 * same playlist as ours.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so this counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		if (tm != null)
		{
			// Without a TelephonyManager, telephony is assumed present.
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * "mounted" is Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		return "mounted".equals(Environment.getExternalStorageState());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
	 * attach it to the service, and refresh the list and icons. LOADED also saves and refreshes
	 * the controls; EXPANDED hides progress. NOT_LOADED falls back to an expansion. An ERROR
	 * carrying ERROR_EXPANDING hides progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isLoaded = "com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (isLoaded)
			{
				// Worked out before playlist is replaced, so it compares the service's playlist
				// with the old one.
				boolean switchToNewPlaylist =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio178003_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					setupList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (switchToNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackControls();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
				return;
			}
			if ("com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean switchToNewPlaylist =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio178003_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					setupList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (switchToNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			// SAVED is excluded, so this reduces to the action being ERROR.
			if (!"com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belnorex.bible.king.james.Audio178003.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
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
	 * Every broadcast is ignored while the service plays another playlist. A state change updates
	 * the buttons, seek bar, title and blink, then redraws the rows. A position change moves the
	 * bar and time. A text change updates the title, and an error message becomes the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkTimer();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// When stopped, the title is blanked unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(com.belnorex.bible.king.james.R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkTimer();
						if (statusText != null && !statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						// The full refresh restarts the progress loop, which stops once playback
						// ends.
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinkTimer();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progressMS = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progressMS);
					setCurrentTimeText(TimeFormatter.format(progressMS));
				}
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and the title is not
				// no_track, new text is replaced by blank, matching the Stopped handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(com.belnorex.bible.king.james.R.string.no_track);
				} else
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED is excluded, so only ERROR reaches this block.
			if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs off the main thread and checks every playlist track against the cache service. A cached
	 * file that no longer exists clears the item's flag. A downloaded one is flagged or reset to
	 * NONE. Queued items may start downloading. Stale PLAYING or STREAMING marks become STOPPED,
	 * and the item the service is playing gets its live status. It returns whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Audio178003 activity;

		@Override
		protected final Object doInBackground(Object params[])
		{
			AudioService audioService = activity.audioService;
			boolean changesMade = false;
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			} else
			{
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloading = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in, so no track here
					// counts as the current one.
					AudioItem playingMediaItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					int i = 0;
					changesMade = false;
					// Cancellation is checked per track, so onStop stops the scan between items.
					while (i < trackCount && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isSameItem = item.isSameAs(playingMediaItem);
							if (activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								CacheItem.CacheState cacheState;
								if (cacheItem.cached)
								{
									String fileName = cacheItem.fileName;
									boolean cacheFileValid;
									// A cache file counts as valid only when caching is enabled,
									// its name is non-empty, and the file exists at the cache
									// service's path.
									if (!cachingEnabled || activity.audioCacheService == null || fileName == null || fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(fileName))).exists())
									{
										cacheFileValid = false;
									} else
									{
										cacheFileValid = true;
									}
									if (!cacheFileValid)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changesMade = true;
									}
								} else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									String fileName = cacheItem.fileName;
									boolean cacheFileValid;
									if (!cachingEnabled || activity.audioCacheService == null || fileName == null || fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(fileName))).exists())
									{
										cacheFileValid = false;
									} else
									{
										cacheFileValid = true;
									}
									// A downloaded item is flagged cached if its file is valid,
									// and reset to NONE if not; either way it counts as a change.
									if (cacheFileValid)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									} else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
								cacheState = cacheItem.state;
								// Queued items download only with auto-download on, and only when
								// the item is downloadable and not a live stream.
								if (autoDownloading && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								} else
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on anything but the service's
									// current item of this playlist becomes STOPPED.
									if (!isPlayingThisPlaylist || !isSameItem)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingThisPlaylist && isSameItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								} else
								if (audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
						i++;
					}
				} else
				{
					// Without a playback service, only the file-validity checks run; no status is
					// touched.
					int trackCount = activity.playlist.size();
					int i = 0;
					changesMade = false;
					while (i < trackCount && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									String fileName = cacheItem.fileName;
									boolean cacheFileValid;
									if (!cachingEnabled || activity.audioCacheService == null || fileName == null || fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(fileName))).exists())
									{
										cacheFileValid = false;
									} else
									{
										cacheFileValid = true;
									}
									if (!cacheFileValid)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changesMade = true;
									}
								} else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									String fileName = cacheItem.fileName;
									boolean cacheFileValid;
									if (!cachingEnabled || activity.audioCacheService == null || fileName == null || fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(fileName))).exists())
									{
										cacheFileValid = false;
									} else
									{
										cacheFileValid = true;
									}
									if (cacheFileValid)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									} else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
						i++;
					}
				}
			}
			return Boolean.valueOf(changesMade);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean changesMade = (Boolean) obj;
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && changesMade.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Gets MetadataLoader's result for a live stream. Success goes to showTrackInfo, which posts
     * the dialog.
     */
    static final class TrackInfoLoadListener implements MetadataLoader.ResultListener {

    	TrackInfoLoadListener(Audio178003 activity, AudioItem item) {
    		this.outer = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(TrackMetadata2 trackMetadata) {
    		this.outer.showTrackInfo(this.item, trackMetadata);
    	}

    	@Override
    	public final void onError(String bad, int httpError) {
    		// Remember the stream's uri only for error codes -3 and -1.
    		if (httpError == -3
    				|| httpError == -1) {
    			// Once recorded, isNewHtml is false for this uri, so the next request shows empty
    			// metadata without a new lookup.
    			outer.lastBadHtml = this.item.uri;
    		}
    	}
    	private final AudioItem item;
    	private final Audio178003 outer;

    }

    /**
     * Gets metadata for asset and stream items. It removes the progress dialog and clears the
     * lookup, takes artist, album and year from the metadata (or blanks them when it is null), and
     * leaves the stream section empty. It then removes dialog 2 so a fresh one is built, and shows
     * it.
     */
    static final class MetadataTrackInfoCallback implements
    MetadataCallback {

    	MetadataTrackInfoCallback(Audio178003 activity, AudioItem item) {
    		this.outer = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata trackMetadata) {
    		outer.removeDialog(3);
    		Audio178003.resetTrackInfo(outer);
    		outer.trackInfoTitle = item.title;
    		if (trackMetadata != null) {
    			outer.trackInfoArtist = trackMetadata.artist;
    			outer.trackInfoAlbum = trackMetadata.album;
    			outer.trackInfoYear = trackMetadata.year;
    		} else {
    			outer.trackInfoArtist = "";
    			outer.trackInfoAlbum = "";
    			outer.trackInfoYear = "";
    		}
    		outer.trackInfoShoutcast = "";
    		outer.trackInfoDescription = item.description;
    		Audio178003.refreshTrackInfo(outer);
    		outer.showingTrackInfo = true;
    		Audio178003.prepareTrackInfo(outer);
    		outer.showDialog(2);
    		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    	private final AudioItem item;
    	private final Audio178003 outer;

    }

    /**
     * Posted when a bundled asset cannot be opened. It shows the info dialog with only the item's
     * title and description, all metadata fields blank.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

    	TrackInfoErrorRunnable(Audio178003 activity, AudioItem item) {
    		this.outer = activity;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		outer.removeDialog(3);
    		Audio178003.resetTrackInfo(outer);
    		Audio178003.prepareTrackInfo(outer);
    		outer.trackInfoTitle = item.title;
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    		outer.trackInfoShoutcast = "";
    		outer.trackInfoDescription = item.description;
    		Audio178003.refreshTrackInfo(outer);
    		outer.showingTrackInfo = true;
    		outer.showDialog(2);
    		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    	private final AudioItem item;
    	private final Audio178003 outer;

    }

    /**
     * Posted when info is asked for with no pending item; it removes the progress dialog and shows
     * the unable_to_get_track_info toast.
     */
    static final class TrackInfoToastRunnable implements Runnable {

    	TrackInfoToastRunnable(Audio178003 activity) {
    		this.outer = activity;
    	}

    	@Override
    	public final void run() {
    		outer.removeDialog(3);
    		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    	private final Audio178003 outer;

    }
}
