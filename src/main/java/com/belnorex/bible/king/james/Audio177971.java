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

public class Audio177971 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean sFirstLaunch = true;
	private static AndromoActivity.ActivityHelper sStatusHelper = new AndromoActivity.ActivityHelper();
	private int colorBackground;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingAudioItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoaderRef;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int selectedIndex = -1;
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int shuffleColorActive = -536870913;
	private int shuffleColorInactive = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	private boolean trackInfoAnimating = false;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	@Override
	public final void refreshAds() {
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

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerState();
			if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkRunnable != null) {
					blinkRunnable.start();
				}
			}
			// If the player already holds a playlist equal to ours, its instance is adopted so
			// both share one current index and state. If the player has none or an empty one, ours
			// is pushed to it.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
				// A track from the AutoPlayTrack intent extra takes precedence over
				// autoPlayPending. Both are cleared once used, so a rebind does not restart
				// playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * The cache service switches to the shared cache file and folds this screen's own cache file
	 * into it.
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
			cacheSyncTask.activity = Audio177971.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoaderRef = null;
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible, which makes the paused
	 * time blink.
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
	 * Posts itself every 1000 ms while the player is playing and stops once it is not. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();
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
	 * The seekbar is looked up again on each call because onStop clears it. The title is replaced
	 * only when none is shown or it reads no-track. The 1 s progress loop restarts only while
	 * playing.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String textPos;
					int position3 = audioService.getPosition();
					if (position3 != -1) {
						seekBar.setProgress(position3);
						textPos = TimeFormatter.format(position3);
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Dragging seeks the player only when it holds this playlist, but the time
						// label always follows the thumb.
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
	 * The playlist is handed over through a static field before the service is started, so the
	 * service can read it.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177971.PlaylistManager.action.SAVE", null, this, Audio177971_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
		Audio177971_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stopping the blinker alone could leave the label hidden, so it is forced visible.
	 */
	private void stopBlinking() {
		if (blinkRunnable != null && timeCurrentView != null) {
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With title "T", artist "X" and album "Y", the result is "T (X, Y)". Named items get their
	 * uri appended after a space. An empty title falls back to the uri. When both are empty, an
	 * empty string is passed to the listening_to text.
	 */
	private String getNowPlayingText(AudioItem audio1) {
		String text2 = "";
		if (audio1 != null) {
			String title7 = audio1.title;
			if ((title7 != null) && (title7.length() > 0)) {
				String artist13 = audio1.artist;
				String album8 = audio1.album;
				String year9 = audio1.year;
				boolean haveArtist3 = (artist13 != null) && (artist13.length() > 0);
				boolean haveAlbum4 = (album8 != null) && (album8.length() > 0);
				boolean haveYear5 = (year9 != null) && (year9.length() > 0);
				if ((haveArtist3) || (haveAlbum4) || (haveYear5)) {
					title7 = title7 + " (";
					if (haveArtist3) {
						title7 = title7 + artist13;
						if (haveAlbum4) {
							title7 = title7 + ", " + album8;
						}
						if (haveYear5) {
							title7 = title7 + ", " + year9;
						}
					} else if (haveAlbum4) {
						title7 = title7 + album8;
						if (haveYear5) {
							title7 = title7 + ", " + year9;
						}
					} else if (haveYear5) {
						title7 = title7 + year9;
					}
					title7 = title7 + ")";
				}
				if (audio1.isRemote()) {
					if (title7.length() > 0) {
						title7 = title7 + " ";
					}
					title7 = title7 + audio1.uri;
				}
				text2 = title7;
			} else {
				String uri = audio1.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text2 = audio1.uri;
				}
			}
		}
		return getString(R.string.listening_to, text2);
	}

	private void loadPlaylistFile(long maxAge2) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177971.PlaylistManager.action.LOAD", null, this, Audio177971_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge2);
		startService(intent);
	}

	/**
	 * May be called from a task callback, so the UI work is posted to the main handler. The task
	 * and pending item are cleared first, so onSaveInstanceState does not store a finished
	 * request.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingAudioItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast10;
					// Listener and bitrate lines appear only when real metadata came back;
					// TrackMetadata2.empty() counts as none. Artist, album and year are always
					// blanked, so onPrepareDialog hides those sections.
					if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
						String line8 = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line8 + line8 + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status3 = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line8;
						status3 += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + line8;
						status3 += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + line8;
						status3 += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + line8;
						status3 += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
						shoutcast10 = status3;
					} else {
						trackInfoTitle = item.title;
						shoutcast10 = "";
					}
					trackInfoShoutcast = shoutcast10;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The label depends on isNewBadHtml, which is false once this uri's status
					// page has failed.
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
	 * New info opens scrolled to the top.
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
	 * SHUFFLE keeps the current drawable and only changes the tint to the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode2) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int clr6;
			switch (shuffleMode2) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					clr6 = shuffleColorInactive;
					break;
				case SHUFFLE:
					clr6 = shuffleColorActive;
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(shuffleColorInactive, PorterDuff.Mode.SRC_IN);
					return;
			}
			btn.setColorFilter(clr6, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE. The player's playlist is
	 * shuffled as well only when it does not hold the same tracks as ours. The mode is stored with
	 * commit, so it is written before the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode2, String toastText3) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode2;
			if (shuffleMode2 == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist5 = null;
		if (audioService != null) {
			playlist5 = audioService.getPlaylist();
		}
		if (playlist5 != null) {
			playlist5.shuffleMode = shuffleMode2;
			if (shuffleMode2 == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle6 = true;
				if (playlist != null) {
					doShuffle6 = !(playlist5.hasSameOrder(playlist));
				}
				if (doShuffle6) {
					playlist5.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode2);
		SharedPreferences prefs8 = getAudioPreferences();
		if (prefs8 != null) {
			SharedPreferences.Editor ed9 = prefs8.edit();
			if (ed9 != null) {
				ed9.putString("PLAYLIST_MODE", shuffleMode2.name());
				ed9.commit();
			}
		}
		if (toastText3 != null && toastText3.length() > 0) {
			showToast(toastText3);
		}
	}

	/**
	 * For ALL_TRACKS the primary-colour filter is replaced by the SRC_IN active tint below. The
	 * tint that remains equals ONE_TRACK's, and the drawable tells the two apart.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode2) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int clr6;
			switch (repeatMode2) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					clr6 = shuffleColorInactive;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					clr6 = shuffleColorActive;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					clr6 = shuffleColorActive;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(shuffleColorInactive, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(clr6, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode2, String toastText3) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode2);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode2;
		}
		updateRepeatIndicator(repeatMode2);
		SharedPreferences prefs8 = getAudioPreferences();
		if (prefs8 != null) {
			SharedPreferences.Editor ed9 = prefs8.edit();
			if (ed9 != null) {
				ed9.putString("REPEAT_MODE", repeatMode2.name());
				ed9.commit();
			}
		}
		if (toastText3 != null && toastText3.length() > 0) {
			showToast(toastText3);
		}
	}

	private void showPermissionDialog(String message1, DialogInterface.OnClickListener yesListener2, DialogInterface.OnCancelListener cancelListener3) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message1).setPositiveButton(android.R.string.ok, yesListener2).setNegativeButton(android.R.string.cancel, yesListener2).setOnCancelListener(cancelListener3).create().show();
	}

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
	 * False when the cache service is not bound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// false when the uri is the stream whose status page last failed
	private boolean isNewBadHtml(String uri1) {
		return uri1 != null && !uri1.equals(lastBadHtml);
	}

	/**
	 * The type and index are kept in fields so they survive the rationale dialog and the system
	 * permission prompt. The ringtone type doubles as the permission request code, which
	 * onRequestPermissionsResult maps back. Both fields return to -1 once the request is finished
	 * or declined.
	 */
	private void requestRingtonePermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = index;
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog12, int which13) {
						switch (which13) {
							// -1 is DialogInterface.BUTTON_POSITIVE; any other button drops the
							// pending request.
							case -1:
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
					public final void onCancel(DialogInterface dialog25) {
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			return;
		}
		// Menu type 3 (alarm) maps to ringtone type 4. Types 1 and 2 pass through unchanged. Any
		// other value does nothing.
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
	 * Hands a newly loaded playlist to the player without losing the track it is on. If the player
	 * holds a playlist other than both the current one and the new one, the new one is not pushed
	 * and the method returns early. Otherwise the player's current track is located in the new
	 * list: first by its index, if that index still points at the same track, then by item, then
	 * by uri.
	 */
	private void reconcilePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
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
					// An index of -1 or one out of range leaves the new playlist's selection
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player's state so list rows show the right play/pause
				// marks.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", 0);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Opens the system write-settings screen with request code 50. onActivityResult resumes the
	 * ringtone request when access is granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType1, int index2) {
		pendingRingtoneType = ringtoneType1;
		pendingRingtoneIndex = index2;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog6, int which7) {
				switch (which7) {
					case -1:
						Intent intent9 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent9.setData(Uri.parse("package:com.belnorex.bible.king.james"));
						startActivityForResult(intent9, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog20) {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String text1) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text1);
		}
	}

	/**
	 * -1 means no accent was given, so the toolbar theme's primary colour is used. If that theme
	 * attribute is 0, the previous active colour stays. The inactive colour starts equal to the
	 * active one and is replaced by the theme colour when one resolves.
	 */
	private void applyThemeColors(int accentColor1) {
		if (accentColor1 == -1) {
			int theme3 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme3 != 0) {
				accentColor1 = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme3));
				shuffleColorActive = accentColor1;
			}
		} else {
			shuffleColorActive = accentColor1;
		}
		shuffleColorInactive = shuffleColorActive;
		int theme5 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme5 != 0) {
			shuffleColorInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme5), shuffleColorActive);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(shuffleColorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause6 = (ImageView) findViewById(R.id.pause);
		if (pause6 != null) {
			pause6.setColorFilter(shuffleColorActive, PorterDuff.Mode.SRC_IN);
		}
		TextView title7 = (TextView) findViewById(R.id.track_title);
		if (title7 != null) {
			title7.setTextColor(shuffleColorActive);
		}
		TextView time8 = (TextView) findViewById(R.id.time_current);
		if (time8 != null) {
			time8.setTextColor(shuffleColorActive);
		}
		ImageView prev9 = (ImageView) findViewById(R.id.prev);
		if (prev9 != null) {
			prev9.setColorFilter(shuffleColorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView next10 = (ImageView) findViewById(R.id.next);
		if (next10 != null) {
			next10.setColorFilter(shuffleColorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle11 = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle11 != null) {
			shuffle11.setColorFilter(shuffleColorInactive, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat12 = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat12 != null) {
			repeat12.setColorFilter(shuffleColorInactive, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal13 = (TextView) findViewById(R.id.time_total);
		if (timeTotal13 != null) {
			timeTotal13.setTextColor(shuffleColorActive);
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not live,
	 * telephony check for type 1. The first failure shows a long toast, and no service is started.
	 */
	private void setAsRingtone(int index1, int ringtoneType2) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType2)), 1).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
			return;
		}
		AudioItem item7 = null;
		if (playlist.isValidIndex(index1)) {
			item7 = playlist.getItem(index1);
		}
		if (item7 == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
			return;
		}
		if (item7.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType2)), 1).show();
			return;
		}
		if (!isTelephonyIdle() && ringtoneType2 == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
			return;
		}
		Intent intent21 = new Intent(this, SetRingtoneService.class);
		intent21.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item7);
		intent21.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent21.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType2);
		startService(intent21);
	}

	/**
	 * Accepts only 1, 2 and 4. Type 3 from the menu must be mapped to 4 first, or this throws.
	 */
	private String getRingtoneTypeLabel(int ringtoneType1) {
		int type;
		switch (ringtoneType1) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType1);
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
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The selection is set before the player gets the playlist, so the play intent's TRACK_INDEX
	 * and the playlist agree. If the player is not bound, it is bound with flag 1
	 * (BIND_AUTO_CREATE), and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter2 = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item3 = (adapter2 != null) ? (AudioItem) adapter2.getItem(position) : null;
		if ((item3 != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent10 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent10.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
			startService(intent10);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			if (!(serviceBound)) {
				serviceBinding = true;
				bindService(intent10, playerConnection, 1);
				return;
			}
			refreshPlayerState();
		}
	}

	private void setTrackTitle(String title1) {
		statusText = title1;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title1);
		}
	}

	private void setCurrentTimeText(String timeText1) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText1);
		}
	}

	/**
	 * Expansion starts from an empty playlist with this id and the current modes. The service
	 * fills it from the resource arrays, saves it afterwards and replies with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent4 = new Intent("com.belnorex.bible.king.james.Audio177971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177971_PlaylistManager.class);
		Playlist.PlaylistExpander expander6 = new Playlist.PlaylistExpander(this);
		expander6.id = "Audio177971/playlist_100";
		expander6.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander6.shuffleMode = getShuffleMode();
		expander6.repeatMode = getRepeatMode();
		expander6.ownerClass = getClass().getName();
		Audio177971_PlaylistManager.setLastPlaylist(expander6.build());
		intent4.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177971_track_files);
		intent4.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177971_track_titles);
		intent4.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177971_track_descriptions);
		intent4.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177971_track_types);
		intent4.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
		intent4.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent4);
		startRefreshProgress();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177971));
		} else {
			AudioListAdapter adapter6 = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter6 != null) {
				adapter6.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist12 = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so autoplay happens when the player is stopped, or
				// when it is paused on a different playlist. It never interrupts playback of the
				// same list.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist12) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay, autoPlayPending is left as it is.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist18 = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist18) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", 0);
	}

	/**
	 * loadRepeatMode returns null only when preferences are unavailable; a missing key yields OFF.
	 * The playlist and the player are consulted only in that null case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode1 = loadRepeatMode();
		if (repeatMode1 == null) {
			if (playlist != null) {
				repeatMode1 = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode1 = audioService.getRepeatMode();
			} else {
				repeatMode1 = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode1;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode1 = loadShuffleMode();
		if (shuffleMode1 == null) {
			if (playlist != null) {
				shuffleMode1 = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode1 = audioService.getShuffleMode();
			} else {
				shuffleMode1 = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode1;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs2 = getAudioPreferences();
		// valueOf throws if the stored text is not a RepeatMode name.
		return prefs2 != null ? Playlist.RepeatMode.valueOf(prefs2.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs2 = getAudioPreferences();
		// valueOf throws if the stored text is not a ShuffleMode name.
		return prefs2 != null ? Playlist.ShuffleMode.valueOf(prefs2.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		SharedPreferences prefs1 = getPreferences(0);
		if (prefs1 != null) {
			int listIndex = prefs1.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * -1 from the layout manager, meaning no row is fully visible, is stored as 0.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs6 = getPreferences(0);
			if (prefs6 != null) {
				SharedPreferences.Editor editor = prefs6.edit();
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

	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so this reports true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * True when no TelephonyManager is returned or the phone type is anything but 0,
	 * PHONE_TYPE_NONE.
	 */
	private boolean isTelephonyIdle() {
		TelephonyManager tm4 = (TelephonyManager) getSystemService("phone");
		return tm4 == null || tm4.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	protected final void applyColors(int themeColor1, int accentColor2) {
		if (themeColor1 != -1) {
			colorBackground = themeColor1;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(colorBackground);
			}
		}
		applyThemeColors(accentColor2);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu1, int position2) {
		if (playlist != null && playlist.isValidIndex(position2)) {
			AudioItem item4 = playlist.getItem(position2);
			if (item4 != null) {
				menu1.setHeaderTitle(item4.title);
				menu1.add(6, position2, 0, R.string.audio_context_menu_track_info);
			} else {
				menu1.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isTelephonyIdle. Notification, alarm and share need
			// only their flags.
			if (ringtoneAllowed && isTelephonyIdle()) {
				menu1.add(1, position2, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu1.add(2, position2, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu1.add(3, position2, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu1.add(4, position2, 0, R.string.audio_context_menu_share);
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

	@Override
	public void onActivityResult(int requestCode1, int resultCode2, Intent data3) {
		// Request code 50 comes only from requestWriteSettingsPermission. If access is still
		// denied, the pending request is dropped.
		if (requestCode1 == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingRingtoneIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode1, resultCode2, data3);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view1) {
		if (view1 == null) {
			return;
		}
		switch (view1.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// The track index is the playlist's selection, or 0 with no playlist.
					Intent intent7 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent7.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent7.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(intent7);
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
				// When this playlist is not the one playing, prev and next only move the local
				// selection and redraw the list.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter7 = recyclerView.getAdapter();
					if (adapter7 != null) {
						adapter7.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter8 = recyclerView.getAdapter();
					if (adapter8 != null) {
						adapter8.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem item1) {
		// In context items the item id holds the list position and the group id selects the
		// action. onCreateContextMenu here adds groups 1 to 4 and 6.
		final int position2 = item1.getItemId();
		if (position2 == -1) {
			return super.onContextItemSelected(item1);
		}
		switch (item1.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position2);
					} else {
						requestWriteSettingsPermission(1, position2);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position2);
					} else {
						requestWriteSettingsPermission(2, position2);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position2);
					} else {
						requestWriteSettingsPermission(3, position2);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent8 = null;
					if (playlist != null) {
						AudioItem item10 = playlist.getItem(position2);
						if (item10 != null) {
							String text11 = getNowPlayingText(item10);
							if (text11.length() == 0) {
								text11 = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
							}
							intent8 = new Intent("android.intent.action.SEND");
							intent8.setType("text/plain");
							intent8.putExtra("android.intent.extra.TEXT", text11);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					if (intent8 != null) {
						startActivity(intent8);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item84 = playlist.getItem(position2);
					if (item84 != null) {
						pendingAudioItem = item84;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item26 = playlist.getItem(position2);
					if (item26 != null && item26.isDownloadable() && !item26.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. With flags 0, a matching
						// existing PendingIntent is returned with its old extras, so a reused code
						// could start the wrong track index.
						int requestCode29 = IdGenerator.next();
						Playlist playlist30 = playlist;
						String itemTitle31 = item26.title;
						Intent intent36 = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						intent36.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position2);
						intent36.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
						if (playlist30 != null) {
							intent36.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist30.id);
						}
						intent36.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177971_PlaylistManager.getActionPrefix());
						if (itemTitle31 != null && !itemTitle31.isEmpty()) {
							intent36.putExtra("com.belnorex.bible.king.james.extra.TITLE", itemTitle31);
						}
						Intent playlistLoadIntent55 = Audio177971_PlaylistManager.createLoadIntent(this, "Audio177971_playlist.json");
						// This load intent lets the player reload this playlist from its saved
						// JSON file when the download starts playback.
						intent36.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent55, 0));
						PendingIntent playPending70 = PendingIntent.getService(this, requestCode29, intent36, 0);
						if (playPending70 != null) {
							// When the cache service is bound, the download starts directly.
							// Otherwise the same request goes out as a DOWNLOAD intent that
							// carries the autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item26.uri, false, true, playPending70);
							} else {
								Intent intent79 = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent79.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item26.uri);
								intent79.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								intent79.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPending70);
								startService(intent79);
							}
							getEventName();
							getString(R.string.Audio177971_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio177971");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item86 = playlist.getItem(position2);
					if (item86 != null && item86.isDownloadable() && !item86.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent95 = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent95.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item86.uri);
							intent95.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
							startService(intent95);
						} else {
							audioCacheService.download(item86.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item102 = playlist.getItem(position2);
					if (item102 != null) {
						audioCacheService.cancelDownload(item102.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position2);
				getEventName();
				getString(R.string.Audio177971_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio177971");
				break;
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position2)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position2)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean modified20 = false;
					// Only the playlist the service holds is rewound and seeked to 0. In both
					// branches the cached size for the file is set to 0 and the list is redrawn.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position2)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position2), 0);
						}
						modified20 = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position2), 0);
						modified20 = true;
					}
					if (modified20) {
						RecyclerView.Adapter adapter22 = recyclerView.getAdapter();
						if (adapter22 != null) {
							adapter22.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item24 = playlist.getItem(position2);
					if (item24 != null) {
						if (audioCacheService == null) {
							Intent intent30 = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent30.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item24.uri);
							startService(intent30);
						} else {
							audioCacheService.deleteItem(item24.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item1);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle state1) {
		super.onCreate(state1);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio177971_activity_title);
		// The stub is inflated into the controls layout. setInflatedId(-1) is View.NO_ID, so the
		// inflated view keeps the id from its layout.
		ViewStub stub7 = (ViewStub) findViewById(R.id.music_controls);
		if (stub7 != null) {
			stub7.setLayoutResource(R.layout.music_controls);
			stub7.setInflatedId(-1);
			if (stub7.inflate() == null) {
				stub7.setVisibility(View.GONE);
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
		ImageButton prev13 = (ImageButton) findViewById(R.id.prev);
		if (prev13 != null) {
			prev13.setOnClickListener(this);
		}
		ImageButton next14 = (ImageButton) findViewById(R.id.next);
		if (next14 != null) {
			next14.setOnClickListener(this);
		}
		ImageButton btn15 = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn15 != null) {
			btn15.setOnClickListener(this);
		}
		ImageButton btn19 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn19 != null) {
			btn19.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean loadingTrackInfo26;
		// A restored pendingAudioItem means a track-info load was in progress, which counts as
		// loading track info.
		if (state1 != null) {
			loadingTrackInfo26 = state1.getBoolean("ShowingTrackInfo");
			showingTrackInfo = loadingTrackInfo26;
			lastBadHtml = state1.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) state1.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				loadingTrackInfo26 = true;
			}
			trackInfoTitle = state1.getString("TrackInfoTitle");
			trackInfoAlbum = state1.getString("TrackInfoAlbum");
			trackInfoArtist = state1.getString("TrackInfoArtist");
			trackInfoYear = state1.getString("TrackInfoYear");
			trackInfoShoutcast = state1.getString("TrackInfoShoutcast");
			trackInfoDescription = state1.getString("TrackInfoDescription");
			trackInfoScrollY = state1.getInt("TrackInfoScrollY", 0);
			statusText = state1.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state1.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state1.getBoolean("NeedRefreshAction");
			playlistExpandable = state1.getBoolean("PlaylistIsExpandable");
		} else {
			loadingTrackInfo26 = false;
		}
		Intent intent42 = getIntent();
		if (intent42 != null && state1 == null) {
			autoPlayTrack = intent42.getIntExtra("AutoPlayTrack", -1);
			intent42.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is loading or expanding, nothing is started here; its broadcast will
		// deliver the playlist.
		if (!Audio177971_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177971_track_types, R.array.Audio177971_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload from disk right away when a track info dialog is being restored
				loadPlaylistFile(!showingTrackInfo && !loadingTrackInfo26 ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander560 = new Playlist.PlaylistExpander(this);
				expander560.id = "Audio177971/playlist_100";
				Playlist.PlaylistExpander expander66 = expander560.addTracks(this, R.array.Audio177971_track_files, R.array.Audio177971_track_titles, R.array.Audio177971_track_descriptions, R.array.Audio177971_track_types);
				expander66.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander66.shuffleMode = getShuffleMode();
				expander66.repeatMode = getRepeatMode();
				expander66.ownerClass = getClass().getName();
				playlist = expander66.build();
				refreshList();
			}
		} else {
			if (state1 == null) {
				// On a fresh start while the manager is busy, only the expandable flag and the
				// refresh-action flag are derived.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177971_track_types, R.array.Audio177971_track_files);
			}
			if (Audio177971_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display disp3 = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (disp3 != null) {
			displayRotation = disp3.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id1) {
		Dialog d2;
		switch (id1) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				d2 = new android.support.v7.app.AlertDialog.Builder(this)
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
				ProgressDialog a2 = new ProgressDialog(this);
				d2 = a2;
				a2.setMessage(getString(R.string.getting_track_info));
				a2.setIndeterminate(true);
				a2.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog8) {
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
				d2 = super.onCreateDialog(id1);
				break;
		}
		return d2;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu1);
		if (shareActionVisible) {
			MenuItem shareItem = menu1.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu1.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. Keeping a reference lets a
		// deferred spinner start now.
		if (needRefreshAction) {
			refreshMenuItem = menu1.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu1.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu1);
	}

	@Override
	public void onDestroy() {
		// The track-info task is cancelled so its callback does not post dialogs after destroy.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item1) {
		boolean handled;
		switch (item1.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio177971_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio177971");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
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
				String message5 = "";
				// Share text comes first from the player's current track, then from the playlist's
				// selected item. If both yield nothing, the AdGate label for selectedIndex is
				// used.
				if (audioService != null && audioService.hasTrack()) {
					String title6 = audioService.getNowPlayingText();
					if (title6 != null && title6.length() > 0 && !title6.equals(getString(R.string.no_track))) {
						message5 = getString(R.string.listening_to, title6);
					}
					AudioItem item15 = audioService.getCurrentItem();
					if (item15 != null && item15.isRemote()) {
						if (message5.length() > 0) {
							message5 = message5 + " ";
						}
						message5 = message5 + item15.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message5 = getNowPlayingText(playlist.getCurrentItem());
				}
				if (message5.length() == 0) {
					message5 = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
				}
				Intent shareIntent29 = new Intent("android.intent.action.SEND");
				shareIntent29.setType("text/plain");
				shareIntent29.putExtra("android.intent.extra.TEXT", message5);
				startActivity(shareIntent29);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// Returning false still lets the superclass see the shuffle items.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
		return handled || super.onOptionsItemSelected(item1);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id1, Dialog dialog2) {
		super.onPrepareDialog(id1, dialog2);
		if (id1 == 2) {
			// Each section is shown only when its text is non-empty. Otherwise its heading, rule
			// and text are all set to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTv5 = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTv5 != null) {
					titleTv5.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeader11 = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine13 = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText16 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader11 != null) {
						artistHeader11.setVisibility(View.VISIBLE);
					}
					if (artistLine13 != null) {
						artistLine13.setVisibility(View.VISIBLE);
					}
					if (artistText16 != null) {
						artistText16.setText(trackInfoArtist);
						artistText16.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader11 != null) {
						artistHeader11.setVisibility(View.GONE);
					}
					if (artistLine13 != null) {
						artistLine13.setVisibility(View.GONE);
					}
					if (artistText16 != null) {
						artistText16.setVisibility(View.GONE);
					}
				}
				View albumHeader30 = trackInfoView.findViewById(R.id.album_heading);
				View albumLine32 = trackInfoView.findViewById(R.id.album_line);
				TextView albumText35 = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader30 != null) {
						albumHeader30.setVisibility(View.VISIBLE);
					}
					if (albumLine32 != null) {
						albumLine32.setVisibility(View.VISIBLE);
					}
					if (albumText35 != null) {
						albumText35.setText(trackInfoAlbum);
						albumText35.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader30 != null) {
						albumHeader30.setVisibility(View.GONE);
					}
					if (albumLine32 != null) {
						albumLine32.setVisibility(View.GONE);
					}
					if (albumText35 != null) {
						albumText35.setVisibility(View.GONE);
					}
				}
				View yearHeader49 = trackInfoView.findViewById(R.id.year_heading);
				View yearLine51 = trackInfoView.findViewById(R.id.year_line);
				TextView yearText54 = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader49 != null) {
						yearHeader49.setVisibility(View.VISIBLE);
					}
					if (yearLine51 != null) {
						yearLine51.setVisibility(View.VISIBLE);
					}
					if (yearText54 != null) {
						yearText54.setText(trackInfoYear);
						yearText54.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader49 != null) {
						yearHeader49.setVisibility(View.GONE);
					}
					if (yearLine51 != null) {
						yearLine51.setVisibility(View.GONE);
					}
					if (yearText54 != null) {
						yearText54.setVisibility(View.GONE);
					}
				}
				View shoutHeader68 = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutLine70 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutText73 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutHeader68 != null) {
						shoutHeader68.setVisibility(View.VISIBLE);
					}
					if (shoutLine70 != null) {
						shoutLine70.setVisibility(View.VISIBLE);
					}
					if (shoutText73 != null) {
						shoutText73.setText(trackInfoShoutcast);
						shoutText73.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutHeader68 != null) {
						shoutHeader68.setVisibility(View.GONE);
					}
					if (shoutLine70 != null) {
						shoutLine70.setVisibility(View.GONE);
					}
					if (shoutText73 != null) {
						shoutText73.setVisibility(View.GONE);
					}
				}
				View descHeader87 = trackInfoView.findViewById(R.id.description_heading);
				View descLine89 = trackInfoView.findViewById(R.id.description_line);
				TextView descText92 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descHeader87 != null) {
						descHeader87.setVisibility(View.VISIBLE);
					}
					if (descLine89 != null) {
						descLine89.setVisibility(View.VISIBLE);
					}
					if (descText92 != null) {
						descText92.setText(trackInfoDescription);
						descText92.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the restored text is not laid out yet.
							// An immediate scrollTo would be clamped to 0.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeader87 != null) {
						descHeader87.setVisibility(View.GONE);
					}
					if (descLine89 != null) {
						descLine89.setVisibility(View.GONE);
					}
					if (descText92 != null) {
						descText92.setVisibility(View.GONE);
					}
				}
			}
		} else if (id1 == 3) {
			// This runs each time the progress dialog is prepared. pendingAudioItem is restored
			// from the saved state, so a rotation during loading starts the load again.
			final AudioItem item4 = pendingAudioItem;
			if (item4 != null) {
				// A live stream whose status page failed last time is not fetched again; the
				// dialog opens with empty metadata.
				if (item4.type.isLiveStream()) {
					if (isNewBadHtml(item4.uri)) {
						pendingAudioItem = item4;
						MetadataLoader task27 = new MetadataLoader(new Audio177971$16(this, item4));
						trackInfoTask = task27;
						task27.execute(new String[]{item4.uri});
						return;
					}
					showTrackInfo(item4, TrackMetadata2.empty());
					return;
				}
				pendingAudioItem = item4;
				MetadataCallback infoCallback6 = new Audio177971$17(this, item4);
				if (item4.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback6);
					trackInfoTask = assetTask;
					try {
						String uri13 = item4.uri;
						String folder14 = playlist != null ? playlist.folder : null;
						// With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3". An
						// empty or null folder uses the uri as given.
						String path = folder14 != null && !"".equals(folder14) ? folder14 + "/" + uri13 : uri13;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the request is dropped and the dialog
						// still opens with empty metadata.
						e.printStackTrace();
						trackInfoTask = null;
						pendingAudioItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio177971$18(this, item4));
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(infoCallback6);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item4.uri});
				return;
			}
			// With no item there is nothing to load, so the progress dialog is removed and an
			// error toast is shown.
			if (mainHandler != null) {
				mainHandler.post(new Audio177971$19(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu1) {
		MenuItem item3 = menu1.findItem(R.id.shuffle_mode);
		if (item3 != null) {
			SubMenu menu6 = item3.getSubMenu();
			if (menu6 != null) {
				MenuItem item10 = menu6.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item10 != null) {
					item10.setChecked(true);
				}
			}
		}
		MenuItem item4 = menu1.findItem(R.id.repeat_mode);
		if (item4 != null) {
			SubMenu menu5 = item4.getSubMenu();
			if (menu5 != null) {
				int id22 = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id22 = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id22 = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item13 = menu5.findItem(id22);
				if (item13 != null) {
					item13.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode1, String[] permissions2, int[] grantResults3) {
		// Request codes 1, 2 and 3 are the menu types; 3 is applied as type 4, the alarm. A grant
		// of 0 is PERMISSION_GRANTED. A denial or empty result only clears the pending fields.
		switch (requestCode1) {
			case 1:
				if (grantResults3.length > 0 && grantResults3[0] == 0) {
					setAsRingtone(pendingRingtoneIndex, 1);
				}
				break;
			case 2:
				if (grantResults3.length > 0 && grantResults3[0] == 0) {
					setAsRingtone(pendingRingtoneIndex, 2);
				}
				break;
			case 3:
				if (grantResults3.length > 0 && grantResults3[0] == 0) {
					setAsRingtone(pendingRingtoneIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode1, permissions2, grantResults3);
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Coming back to the screen: an EXPANDED status triggers a fresh expand, and a SAVED one
	 * reloads the file if it is under 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status1 = Audio177971_PlaylistManager.readStatus(this);
			if (status1 == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status1 == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState1) {
		super.onRestoreInstanceState(savedInstanceState1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState1) {
		super.onSaveInstanceState(outState1);
		// A pending track-info request is saved so onCreate can restart it after recreation.
		if (pendingAudioItem != null) {
			outState1.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState1.putString("LastBad7Html", lastBadHtml);
		outState1.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the track info dialog is open and has a scroll
		// view.
		if (showingTrackInfo && trackInfoView != null) {
			View view11 = trackInfoView.findViewById(R.id.scrollview);
			if (view11 != null) {
				trackInfoScrollY = view11.getScrollY();
				outState1.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState1.putString("TrackInfoTitle", trackInfoTitle);
		outState1.putString("TrackInfoAlbum", trackInfoAlbum);
		outState1.putString("TrackInfoArtist", trackInfoArtist);
		outState1.putString("TrackInfoYear", trackInfoYear);
		outState1.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState1.putString("TrackInfoDescription", trackInfoDescription);
		outState1.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState1.putBoolean("NeedRefreshAction", needRefreshAction);
		outState1.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState1.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// serviceBinding prevents a second bind while the first is still pending. onStop resets
		// both flags.
		if ((!(serviceBound)) && (!(serviceBinding))) {
			serviceBinding = true;
			Intent a16 = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			a16.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(a16, playerConnection, 1);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
		}
		// Each receiver is registered once and set to null on unregister in onStop, so start and
		// stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter a38 = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			a38.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			a38.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			a38.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			a38.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			a38.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, a38);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter a149 = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			a149.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			a149.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, a149);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter a177 = new IntentFilter("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_LOADED");
			a177.addAction("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			a177.addAction("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_SAVED");
			a177.addAction("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			a177.addAction("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.ERROR");
			a177.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, a177);
			}
		}
		refreshPlayerState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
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
		// Cleared views are looked up again after the next start.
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
		public void onReceive(Context context1, Intent intent2) {
			String action3 = intent2.getAction();
			if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action3)) {
				"com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action3);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context1, Intent intent2) {
			String action3 = intent2.getAction();
			boolean refreshAudio = true;
			if ("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action3)) {
				// refreshAudio is false when no player is bound or the player holds a different
				// playlist. In that case the player's playlist is not replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					refreshAudio = false;
				}
				// Repeat and shuffle are read before the playlist is swapped, so the loaded
				// playlist inherits the current modes rather than whatever it was saved with.
				Playlist.RepeatMode r4 = getRepeatMode();
				Playlist.ShuffleMode s5 = getShuffleMode();
				Playlist loadedPlaylist = Audio177971_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = r4;
					playlist.shuffleMode = s5;
					reconcilePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The reconciled playlist is written back so the file matches what is shown.
					savePlaylistToFile();
					if (refreshAudio) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerState();
					if ((audioService != null) && (isCurrentPlaylistPlaying()) && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
					}
				}
				return;
			}
			// When no saved playlist could be loaded, the playlist is rebuilt from the resource
			// arrays.
			if ("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action3)) {
				expandPlaylist();
				return;
			}
			if ("com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action3)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					refreshAudio = false;
				}
				Playlist.RepeatMode r88 = getRepeatMode();
				Playlist.ShuffleMode s91 = getShuffleMode();
				Playlist expandedPlaylist = Audio177971_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = r88;
					playlist.shuffleMode = s91;
					reconcilePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (refreshAudio) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops whether or not an expanded playlist was delivered.
				stopRefreshProgress();
				return;
			}
			// Only ERROR broadcasts reach the status check. PlaylistStatus.valueOf throws when the
			// STATUS extra holds an unknown name.
			if (!"com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action3)
					&& "com.belnorex.bible.king.james.Audio177971.PlaylistManager.broadcast.ERROR".equals(action3)) {
				String statusName118 = intent2.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusName118 != null) {
					switch (PlaylistStatus.valueOf(statusName118)) {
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
		public void onReceive(Context context1, Intent intent2) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context1, Intent intent2) {
			String action3 = intent2.getAction();
			// Broadcasts about a playlist other than this screen's are ignored, so another audio
			// screen's playback does not drive these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action3)) {
				String stateValue8 = intent2.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent2.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name. valueOf throws on null or
				// unknown text.
				switch (AudioService.PlaybackState.valueOf(stateValue8)) {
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
						// When playback stops, the title is cleared unless it already shows the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter33 = recyclerView.getAdapter();
				if (adapter33 != null) {
					adapter33.notifyDataSetChanged();
				}
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action3)) {
				if (seekBar != null) {
					int seekPos38 = intent2.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos38);
					setCurrentTimeText(TimeFormatter.format(seekPos38));
				}
				return;
			}
			if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action3)) {
				String nowPlayingText44 = intent2.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows the no-track text. While stopped, non-empty text is
				// blanked if a title is already showing.
				if (nowPlayingText44 != null && nowPlayingText44.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText44 = "";
					}
				} else {
					nowPlayingText44 = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText44);
				return;
			}
			if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action3)
					&& "com.belnorex.bible.king.james.broadcast.ERROR".equals(action3)) {
				String errorText76 = intent2.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				if (errorText76 != null) {
					setTrackTitle(errorText76);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's per-track records in line with the playlist
	 * and the player. The activity field must be set before execute, because doInBackground reads
	 * it without a null check. The loop checks isCancelled for each item, so cancelling in onStop
	 * ends the walk early. The Boolean result is true when any record changed and the list needs a
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio177971 activity;

		@Override
		protected final Boolean doInBackground(Void... args1) {
			Playlist playlist3 = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed2 = false;
			if (playlist3 != null && activity.audioCacheService != null) {
				// Rules for each cached item: a flagged entry keeps its flag only while
				// keepOffline is on and its file is still on disk. An unflagged DOWNLOADED entry
				// gets the flag under the same test; otherwise it drops back to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playlistMatchesService10 = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When this playlist is not the one in the service, AudioItem.empty() is used
					// as the current item, so no track matches as current.
					AudioItem currentItem7 = playlistMatchesService10 ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount12 = activity.playlist.size();
					for (int i13 = 0; i13 < itemCount12 && !isCancelled(); i13++) {
						AudioItem item15 = activity.playlist.getItem(i13);
						if (item15 == null) {
							continue;
						}
						String itemUri16 = item15.uri;
						boolean itemIsCurrent17 = item15.isSameAs(currentItem7);
						if (activity.audioCacheService.isAvailable(itemUri16)) {
							CacheItem cacheItem19 = activity.audioCacheService.getItem(itemUri16);
							if (cacheItem19.cached) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem19.fileName))) {
									activity.audioCacheService.setItemFlag(itemUri16, false);
									changed2 = true;
								}
							} else if (cacheItem19.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem19.fileName)) {
									activity.audioCacheService.setItemFlag(itemUri16, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUri16, CacheItem.CacheState.NONE);
								}
								changed2 = true;
							}
							CacheItem.CacheState cacheItemState20 = cacheItem19.state;
							// A QUEUED entry is started here only when auto download is on and the
							// item can be cached and is not live. A track other than the service's
							// current one that is still marked PLAYING or STREAMING is set to
							// STOPPED.
							if (autoDownload && cacheItemState20 == CacheItem.CacheState.QUEUED) {
								if (item15.isDownloadable() && !item15.type.isLiveStream()) {
									activity.audioCacheService.download(item15.uri);
								}
							} else if ((cacheItemState20 == CacheItem.CacheState.PLAYING || cacheItemState20 == CacheItem.CacheState.STREAMING)
									&& (!playlistMatchesService10 || !itemIsCurrent17)) {
								activity.audioCacheService.setItemStatus(itemUri16, CacheItem.CacheState.STOPPED);
								changed2 = true;
							}
						}
						// The service's current track takes its state from the player: STREAMING
						// or PLAYING while playing, PAUSED while paused. A stopped player leaves
						// the record unchanged.
						if (playlistMatchesService10 && itemIsCurrent17) {
							CacheItem.CacheState currentState;
							if (audioService.isPlaying()) {
								currentState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								currentState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(itemUri16, currentState);
							changed2 = true;
						}
					}
				} else {
					// With no player bound, only the offline-flag and DOWNLOADED rules apply, and
					// play states are not touched.
					int itemCount73 = activity.playlist.size();
					for (int i74 = 0; i74 < itemCount73 && !isCancelled(); i74++) {
						AudioItem item76 = activity.playlist.getItem(i74);
						if (item76 == null) {
							continue;
						}
						String itemUri77 = item76.uri;
						if (activity.audioCacheService.isAvailable(itemUri77)) {
							CacheItem cacheItem79 = activity.audioCacheService.getItem(itemUri77);
							if (cacheItem79.cached) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem79.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(itemUri77, false);
							} else {
								if (cacheItem79.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem79.fileName)) {
									activity.audioCacheService.setItemFlag(itemUri77, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUri77, CacheItem.CacheState.NONE);
								}
							}
							changed2 = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed2;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed1) {
			// The redraw is skipped when the task was cancelled or nothing changed.
			if (!isCancelled() && changed1 && activity.recyclerView != null) {
				RecyclerView.Adapter adapter5 = activity.recyclerView.getAdapter();
				if (adapter5 != null) {
					adapter5.notifyDataSetChanged();
				}
			}
		}
	}
}
