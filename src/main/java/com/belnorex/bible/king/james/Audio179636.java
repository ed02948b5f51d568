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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. A row tap lands in onItemClick and a long press in
 * onCreateItemContextMenu, and the chosen menu action comes back through onContextItemSelected.
 */
public class Audio179636 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	/**
	 * Lower-cases the literal before appending, so the result is always "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It survives
	 * recreation through onSaveInstanceState and is compared with the no_track string to decide
	 * whether a stop should blank the title.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart for the five service actions and unregistered in onStop. A broadcast
     * is dropped unless isPlayingThisPlaylist, so events about another playlist leave this
     * screen's controls as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (!isPlayingThisPlaylist()) {
        		return;
        	}
        	if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
        		// The STATE extra carries a PlaybackState constant name. valueOf throws
        		// IllegalArgumentException for an unknown name and NullPointerException when the
        		// extra is absent, so the service must send it with this action.
        		String playerTypeName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
            	int playerType = intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
        		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerTypeName);
        		switch (state) {
        			// A new track is starting: take the title from the service, show the pause
        			// button, and reset the seek bar and current time to zero before any position
        			// broadcast arrives.
        			case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
        				updatePlayPauseButtons(true);
        				stopStatusBlink();
        				if (seekBar != null) {
        					seekBar.setProgress(0);
        				}
        				setCurrentTimeText("0:00");
        				break;
        			case Stopped:
    					// onStop nulls seekBar, so a stop that arrives after a restart looks the
    					// view up again before resetting it.
    					if (seekBar == null) {
    						seekBar = (SeekBar)findViewById(R.id.seekbar);
    					}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
    					updatePlayPauseButtons(false);
    					stopStatusBlink();
    					// The title is blanked only when it shows real track text; if it already
    					// shows the no_track string, that message is left in place.
    					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    				setTrackTitle("");
    					}
        				break;
        			case Playing:
        				// updatePlaybackControls re-reads duration and position from the service
        				// and posts progressUpdater, so the seek bar starts moving once playback
        				// begins.
        				updatePlaybackControls();
        				updatePlayPauseButtons(true);
        				stopStatusBlink();
        				break;
        			case Paused:
        				updatePlayPauseButtons(false);
        				// While paused the current-time label blinks. Preparing, Stopped and
        				// Playing all call stopStatusBlink, which ends the blinking and leaves the
        				// label visible.
        				if (statusBlinker != null) {
        					statusBlinker.start();
        				}
        				break;
        			default:
        				break;
        		}
				// Every state change redraws the list so each row can show the new playback state.
				// recyclerView is set in onCreate, before onStart registers any receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
				    adapter.notifyDataSetChanged();
				}
        	} else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
		        	// SEEK_POSITION is in the same units as the seek bar maximum, which
		        	// updatePlaybackControls sets from getDuration. TimeFormatter turns the value
		        	// into the label text.
		        	int seekPos = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(seekPos);
		        	setCurrentTimeText(TimeFormatter.format(seekPos));
				}
        	} else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track string. Non-empty text is blanked
				// instead when the service is stopped and the title currently shows real text,
				// matching what the Stopped case does.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				        nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
        	} else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
        	} else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
            	// A service error replaces the title with its message; a broadcast without the
            	// extra changes nothing.
            	String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
        		if (errorMessage != null) {
        			setTrackTitle(errorMessage);
        		}
        	}
        }
    }
    
    /**
     * Registered in onStart for the two SetRingtoneService actions; both branches are empty, so
     * neither outcome changes the screen.
     */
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
     * Receives the replies to the LOAD, EXPAND and SAVE requests this activity sends to
     * Audio179636_PlaylistManager. The loaded playlist itself is read from the manager's static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, because isSamePlaylist must compare the
				// service's playlist with the old one. It also counts as true when the service
				// holds no playlist at all.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat and shuffle modes are read before the swap, since getRepeatMode and
				// getShuffleMode can fall back to the current playlist's own modes. They are then
				// copied onto the loaded playlist, so the user's settings win over whatever the
				// loaded copy carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio179636_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist gives the service the new list while keeping its current
					// track selected. The list view, indicators and saved file are then refreshed
					// from the new playlist.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
		            savePlaylistFile();
		            // syncServicePlaylist can return without touching the service. So when the
		            // service was on this playlist before the swap, it is handed the new one again
		            // here, with startIndex reset to 0.
		            if (playingThisPlaylist) {
		            	audioService.setPlaylist(playlist);
		            	audioService.startIndex = 0;
		            }
					updatePlaybackControls();
					// A reload while paused would otherwise leave the time label steady, so the
					// blink is restarted for a paused service on this playlist.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
			} else if ("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no usable saved playlist, so the tracks are rebuilt from the
				// resource arrays through an EXPAND request.
				expandPlaylist();
			} else if ("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, but without savePlaylistFile, since expandPlaylist
				// asks the manager to save after expanding. The refresh spinner is stopped at the
				// end whether or not a playlist came back.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio179636_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
		            if (playingThisPlaylist) {
		            	audioService.setPlaylist(playlist);
		            	audioService.startIndex = 0;
		            }
				}
				stopRefreshAnimation();
			} else if ("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// Only ERROR_EXPANDING has an effect, stopping the spinner started by
            	// expandPlaylist; other statuses are ignored. valueOf throws on a name
            	// PlaylistStatus does not declare.
            	String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
            	if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    /**
     * Reconciles the cache service's record for each playlist track with the files on disk and,
     * when the service plays this playlist, with the current playback state. The activity field
     * must be set before execute, as cacheConnection does. The task returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio179636 activity;
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns an autoboxed boolean, so the cast unboxes it; a cancelled
			// task leaves the list alone.
			boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override 
		protected final Object doInBackground(Object[] tasks) {
			AudioService audioService = activity.audioService;
			boolean changed = false;
			// do { } while (false) lets each guard break straight to the return with changed as it
			// stands, for example false when the playlist or cache service is missing.
			do {
				if (activity.playlist == null) {
					break;
				}
				// Without a bound cache service there are no records to check.
				if (activity.audioCacheService == null) {
					break;
				}
				
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				int trackCount = 0;
				if (audioService != null) {
					Playlist audioPlaylist = null;
					AudioItem currentAudioItem = null;
					String audioUri = null;
					CacheItem audioCacheItem = null;
					audioPlaylist = activity.playlist;
					// Playback states are trusted only when the service holds this same playlist.
					// Otherwise the current item is an AudioItem.empty() placeholder, and
					// serviceActive being false makes the STOPPED demotion below apply to every
					// track marked playing or streaming.
					boolean serviceActive = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (serviceActive) {
						currentAudioItem = audioService.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}
					trackCount = audioPlaylist.size();
					// The loop checks isCancelled on every pass, so the cancel issued in onStop
					// ends a long scan early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = audioPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						audioUri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
						// Only tracks the cache service knows about are reconciled; unknown URIs
						// skip straight to the playback-state step.
						if (activity.audioCacheService.isAvailable(audioUri)) {
							audioCacheItem = activity.audioCacheService.getItem(audioUri);
							// A record flagged cached keeps the flag only if caching is enabled,
							// the record has a file name, and that file exists. Example: with
							// caching disabled, trackIsCached stays false, the flag is cleared and
							// changed becomes true.
							if (audioCacheItem.cached) {
								boolean trackIsCached = false;
								do {
									if (!cachingEnabled) {
										break;
									}
									boolean serviceRunning = activity.audioCacheService != null;
									if (!serviceRunning) {
										break;
									}
									String cacheFileName = audioCacheItem.fileName;
									boolean hasCacheFileName = cacheFileName != null && cacheFileName.length() > 0;
									if (!hasCacheFileName) {
										break;
									}
									File cacheFile = new File(activity.audioCacheService.getFilePath(cacheFileName));
									trackIsCached = cacheFile.exists();
									break;
								} while (false);
								if (!trackIsCached) {
									activity.audioCacheService.setItemFlag(audioUri, false);
									changed = true;
								}
							} else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean trackIsCached = false;
								do {
									if (!cachingEnabled) {
										break;
									}
									boolean serviceRunning = activity.audioCacheService != null;
									if (!serviceRunning) {
										break;
									}
									String cacheFileName = audioCacheItem.fileName;
									boolean hasCacheFileName = cacheFileName != null && cacheFileName.length() > 0;
									if (!hasCacheFileName) {
										break;
									}
									File cacheFile = new File(activity.audioCacheService.getFilePath(cacheFileName));
									trackIsCached = cacheFile.exists();
									break;
								} while (false);
								if (trackIsCached) {
									activity.audioCacheService.setItemFlag(audioUri, true);
								} else {
									activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// With auto-download on, a QUEUED track is downloaded only if it is
							// downloadable and not a live stream.
							CacheItem.CacheState cacheState = audioCacheItem.state;
							if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								boolean isStreamUrl = audioItem.isDownloadable();
								if (isStreamUrl && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING 
									|| cacheState == CacheItem.CacheState.STREAMING) {
								if (!serviceActive || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and unchanged otherwise. This runs
						// even for URIs the cache service does not know.
						if (serviceActive && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					Playlist audioPlaylist = null;
					AudioItem audioItem = null;
					String audioUri = null;
					CacheItem audioCacheItem = null;
					audioPlaylist = activity.playlist;
					trackCount = audioPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						audioItem = audioPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						audioUri = audioItem.uri;
						if (activity.audioCacheService.isAvailable(audioUri)) {
							audioCacheItem = activity.audioCacheService.getItem(audioUri);
							if (audioCacheItem.cached) {
								boolean trackIsCached = false;
								do {
									if (!cachingEnabled) {
										break;
									}
									boolean serviceRunning = activity.audioCacheService != null;
									if (!serviceRunning) {
										break;
									}
									String cacheFileName = audioCacheItem.fileName;
									boolean hasCacheFileName = cacheFileName != null && cacheFileName.length() > 0;
									if (!hasCacheFileName) {
										break;
									}
									File cacheFile = new File(activity.audioCacheService.getFilePath(cacheFileName));
									trackIsCached = cacheFile.exists();
									break;
								} while (false);
								if (!trackIsCached) {
									activity.audioCacheService.setItemFlag(audioUri, false);
									changed = true;
								}
							} else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean trackIsCached = false;
								do {
									if (!cachingEnabled) {
										break;
									}
									boolean serviceRunning = activity.audioCacheService != null;
									if (!serviceRunning) {
										break;
									}
									String cacheFileName = audioCacheItem.fileName;
									boolean hasCacheFileName = cacheFileName != null && cacheFileName.length() > 0;
									if (!hasCacheFileName) {
										break;
									}
									File cacheFile = new File(activity.audioCacheService.getFilePath(cacheFileName));
									trackIsCached = cacheFile.exists();
									break;
								} while (false);
								if (trackIsCached) {
									activity.audioCacheService.setItemFlag(audioUri, true);
								} else {
									activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} while (false);
			// true && changed is just changed.
			return true && changed;
		}
	}
    
    /**
     * Starts at -1. It is read only as the index given to AdGate.getTitle when share text would
     * otherwise be empty.
     */
    int lastTrackIndex = -1;
    
    private static boolean sAutoStartEnabled = true;
    /**
     * Menu group and track position of a ringtone, notification or alarm request waiting on a
     * permission; -1 in both means nothing is pending. They outlive the permission dialogs and the
     * trip to the system settings screen, and every outcome resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarBackgroundColor;
	/**
	 * Both colors are overwritten by applyThemeColors at the end of onCreate and again through
	 * applyColors. The active color tints the buttons and texts; the inactive color tints the
	 * shuffle and repeat indicators when off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound only when the
	 * connection arrives. onStop unbinds when either is set, so a bind still in flight is released
	 * too, and onStart skips binding again while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the next blinker tick applies; each tick flips it.
	 */
	private boolean statusBlinkVisible = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the activity, the main
	 * thread. Async track-info results reach the dialogs through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation at creation time.
	 */
	private int lastRotation = -1;
	/**
	 * Set when a spinner was requested before the options menu built refreshMenuItem;
	 * onCreateOptionsMenu starts the spinner then. Kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. Set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist is built by the manager service rather than directly from resources. It
	 * drives the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both playlist and service are ready. It is consumed by
	 * refreshTrackList or onServiceConnected, whichever sees the two first.
	 */
	private boolean autoPlayFirstPending;
	/**
	 * Track index from the AutoPlayTrack launch extra, -1 for none. Like autoPlayFirstPending it
	 * is consumed once, and it takes precedence over that flag.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * The list this screen shows. It is replaced by a loaded or expanded copy from the manager, or
	 * by the service's own instance when onServiceConnected finds the same playlist there.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each tick flips the current-time label between visible and invisible. stopStatusBlink stops
	 * this and leaves the label visible, so blinking runs only where start() is called, while
	 * paused.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Starting from false, the first tick hides the label and flips the flag. Ticks
				// then alternate hide and show until stopStatusBlink restores visibility.
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
	private TrackInfoLoader trackInfoLoader;
	private SetRingtoneReceiver ringtoneReceiver;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	/**
	 * URI of the live stream whose metadata lookup last failed with action -3 or -1. A track with
	 * this URI skips MetadataLoader in onPrepareDialog and shows empty metadata. Saved across
	 * recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup, cancelled from the progress dialog or onDestroy. pendingTrackInfoItem
	 * names the item it is for and is saved across recreation so the lookup can resume.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	/**
	 * True between cacheConnection connecting and onStop unbinding; guards both binding and
	 * unbinding.
	 */
	private boolean cacheServiceBound;
	/**
	 * Refreshes the seek bar and time label from the service once a second. Each run reposts
	 * itself after 1000 ms while the service is playing, and the chain ends as soon as it is not.
	 * A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int seekPos = audioService.getPosition();
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			} else {
				seekBar.setProgress(seekPos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Expanding the refresh item's action view shows the progress view. Before the options menu
	 * exists there is no item, so the request is remembered in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }

	/**
	 * Clears the deferred flag too, so a menu built later does not start a spinner for work that
	 * already ended.
	 */
	private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
	}
	
	/**
	 * Brings every control in line with the service. seekBar is looked up anew on each call
	 * because onStop nulls it. With this playlist on the service the seek bar follows the current
	 * track; otherwise all controls show the idle state.
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is used only when no title is shown yet or
					// the title shows no_track, so an error message or an existing title is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// getPosition and getDuration use -1 for unknown, which shows as 0:00 with
					// progress 0.
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progressUpdater chain only while audio is actually
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. User drags seek the service only while
				// it holds this playlist; the time label follows the thumb regardless.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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
				stopStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist, set before
	 * startService. The intent carries only the SAVE action and the fixed file name, which LOAD
	 * uses as well.
	 */
	private void savePlaylistFile() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio179636.PlaylistManager.action.SAVE", null, this, Audio179636_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio179636_playlist.json");
        Audio179636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Stops the blinker and makes the time label visible.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null) {
			if (currentTimeView != null) {
				statusBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the share text for an item. A title gains parentheses holding the non-empty artist,
	 * album and year joined by commas, and remote items append a space and their URI; with no
	 * title the URI is used alone. Example: title "Track", artist "Choir", no album, year "1990"
	 * gives "Track (Choir, 1990)". The result is always wrapped in the listening_to string, even
	 * when empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					String metadata = title + " (";
					if (haveArtist) {
						metadata += artist;
						if (haveAlbum) {
							metadata += ", " + album;
						}
						if (haveYear) {
							metadata += ", " + year;
						}
					} else if (haveAlbum) {
						metadata += album;
						if (haveYear) {
							metadata += ", " + year;
						}
					} else if (haveYear) {
						metadata += year;
					}
					metadata += ")";
					title = metadata;
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlaying = title;
			} else {
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age as an extra. The
	 * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio179636.PlaylistManager.action.LOAD", null, this, Audio179636_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio179636_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * The info dialog is built afresh for the new info.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(TRACK_INFO_DIALOG_ID);
	}

	/**
	 * Makes the next preparation of the info dialog scroll the description back to the top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Result path for live-stream lookups, also called directly with TrackMetadata2.empty() for a
	 * URI in lastBadHtml. Task state is cleared at once, and the dialog work is posted to
	 * uiHandler so it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
				// Dismisses and discards the progress dialog, so a later showDialog(3) builds and
				// prepares it afresh.
				removeDialog(3);
				// With real metadata, the title gains the stream's song title and the statistics
				// text is built. The != check is an identity comparison with the object
				// TrackMetadata2.empty() returns.
				if (metadata != null && metadata != TrackMetadata2.empty()) {
					String newline = System.getProperty("line.separator");
					// Example: item title "Radio" and song title "Hymn" give "Radio", a blank
					// line, then "Hymn"; an empty song title leaves just "Radio".
					trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newline
							+ newline + metadata.getSongTitle() : audioItem.title;
					// A non-zero status selects the online text, followed line by line by current
					// and unique listeners, peak, maximum and bitrate.
					trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ newline
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ newline
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ newline
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}
				// Live streams get no artist, album or year here, so those dialog sections stay
				// hidden. The scroll resets so the dialog opens at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG_ID);
				String loggedEvent = null;
				// Logged as valid only when the URI is non-null and differs from lastBadHtml.
				loggedEvent = isDifferentFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
				Analytics.logEvent("Audio", "Show Track Info", loggedEvent);
	    	} });
    	}
    }

	/**
	 * SEQUENTIAL and unknown modes restore the plain shuffle icon with the inactive tint. SHUFFLE
	 * keeps the current icon and switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
	        int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
			        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        color = inactiveColor;
			        break;
				case SHUFFLE:
					color = activeColor;
			        break;
				default:
			        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				    return;
			}
	        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, persists it, and shows
	 * an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String snackbarText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist shufflePlaylist = null;
		if (audioService != null) {
			shufflePlaylist = audioService.getPlaylist();
		}
		if (shufflePlaylist != null) {
			shufflePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when hasSameOrder reports an order
				// different from the shown one, so a service already in step with the list is not
				// reshuffled. With no shown playlist it is always shuffled.
				boolean sameAsPlaylist = false;
				if (playlist != null) {
					sameAsPlaylist = shufflePlaylist.hasSameOrder(playlist);
				}
				if (!sameAsPlaylist) {
					shufflePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored under PLAYLIST_MODE by constant name, which loadShuffleMode reads back
				// through valueOf; commit writes it before returning.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (snackbarText != null && snackbarText.length() > 0) {
			showToast(snackbarText);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, and both end with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
	        int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        color = inactiveColor;
			        break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
			        break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
			        break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through setRepeatMode rather than through a field
	 * on its playlist. The mode is stored under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String snackbarText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (snackbarText != null && snackbarText.length() > 0) {
			showToast(snackbarText);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or
	 * outside-touch dismissal goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener buttonClickListener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, buttonClickListener);
		builder.setNegativeButton(android.R.string.cancel, buttonClickListener);
		builder.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The argument asks for the pause button, but it is shown only when the service also holds
	 * this playlist; exactly one of the two buttons is visible afterwards. Both buttons are looked
	 * up lazily.
	 */
	private void updatePlayPauseButtons(boolean pausing) {
	    boolean showingPauseButton = pausing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
		    if (showingPauseButton) {
		        playButton.setVisibility(View.GONE);
		    } else {
		        playButton.setVisibility(View.VISIBLE);
		    }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    if (showingPauseButton) {
		        pauseButton.setVisibility(View.VISIBLE);
		    } else {
		        pauseButton.setVisibility(View.GONE);
		    }
		}
	}

	/**
	 * A null name counts as not different, so a live stream without a URI goes straight to
	 * showTrackInfo with empty metadata.
	 */
	private boolean isDifferentFromLastBad(String fileName) {
		return fileName != null && !fileName.equals(lastBadHtml);
	}

	// Hands the playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist no longer matches the shown one, it must be the same
				// playlist as newPlaylist. Otherwise the service is left alone, since the return
				// skips setPlaylist.
				if (!serviceCurrentPlaylist.matches(playlist)) {
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept if it still points at the service's current
					// item; otherwise the current item is searched for in the new list, first as
					// an item and then by URI. Example: index 4 now holds a different track and
					// the playing track sits at 6 in the new list, so 6 is selected.
					int currentTrackIndex = serviceCurrentPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(serviceCurrentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index that is -1 or out of range leaves the new list's current index as
					// it was.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list records the service's state, which saveListPosition later stores.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a rationale
	 * dialog or the system request follows. With it, the ringtone, notification or alarm is set at
	 * once and the pending request cleared.
	 */
	private void requestStoragePermissionForItem(int menuGroupId, int itemId) {
		pendingPermissionType = menuGroupId;
		pendingPermissionItem = itemId;
	    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
			            switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
			        			// The menu group id doubles as request code, so
			        			// onRequestPermissionsResult can tell the three sound types apart.
			        			ActivityCompat.requestPermissions(Audio179636.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
						        break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
					            break;
			            }
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), buttonClickListener, cancelListener);
	        } else {
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroupId);
	        }
	    } else {
	    	// Permission has already been granted
	    	switch (menuGroupId) {
				case MENU_GROUP_RINGTONE:
			    	setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
			    	break;
				case MENU_GROUP_NOTIFICATION_SOUND:
			    	setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
			    	break;
				case MENU_GROUP_ALARM_SOUND:
			    	setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
			    	break;
	    	}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
	    }
	}

	/**
	 * WRITE_SETTINGS is granted by the user on a system settings screen. The OK button opens it
	 * with REQUEST_WRITE_SETTINGS, so onActivityResult can continue into the storage permission
	 * step with the remembered group and track.
	 */
	private void requestWriteSettingsPermission(final int menuGroupId, final int menuItemId) {
		pendingPermissionType = menuGroupId;
		pendingPermissionItem = menuItemId;
		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
	            switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com" + "." + "holy" + "." + "bible" + "." + "king" + "." + "james"));
						startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
				        break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
				        break;
	            }
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), buttonClickListener, cancelListener);
    }
	
	/**
	 * Looks the view up lazily; calls made while the layout lacks it are ignored.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * -1 means take the active color from the text color of the toolbar theme; if that theme
	 * attribute is absent, activeColor keeps its previous value. The inactive color is the theme's
	 * secondary text color derived from the active one, or the active color itself without a
	 * toolbar theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// try to get color from theme
			int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResourceId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResourceId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResourceId), activeColor);
		}
		// Buttons, title and times use the active color. Shuffle and repeat start inactive until
		// their update methods run.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone-capable device. Each failure shows a long toast. Only
     * then does SetRingtoneService get the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int itemId, int ringtoneType) {
		boolean mounted = isExternalStorageMounted();
		if (!mounted) {
			Toast.makeText(Audio179636.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			boolean validIndex = playlist.isValidIndex(itemId);
			if (validIndex) {
				audioItem = playlist.getItem(itemId);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(Audio179636.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					boolean phoneCapable = isPhoneCapable();
					if (!phoneCapable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio179636.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(Audio179636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio179636.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }
	
    // 
    // Permission request results
    //
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the system write-settings screen: if writing is now allowed and a request is
		// pending, continue with the storage permission for it; otherwise drop the request.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
						requestStoragePermissionForItem(pendingPermissionType, pendingPermissionItem);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * The request code is the menu group id set in requestStoragePermissionForItem, and the track
	 * comes from pendingPermissionItem. The pending request is cleared after every result,
	 * including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
			case MENU_GROUP_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	    }
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	@Override
    public void onClick(View targetView) {
		if (targetView == null) {
			return;
		}
		int id = targetView.getId();
		// Play hands the shown playlist to the service and starts playback at the list's current
		// index, or at 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
		    	audioService.setPlaylist(playlist);
            	audioService.startIndex = 0;
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
	            startService(intent);
	            // report play to analytics
	        	String eventName = getAnalyticsEventName();
	        	String eventPage = getString(R.string.Audio179636_activity_title);
	        	Analytics.trackEvent("Audio", "Play", "Audio179636");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
	            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service holds this playlist, the service moves the track. Otherwise only
			// the list's current selection moves and the list redraws, with nothing played.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio179636.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio179636.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes; any mode other than SEQUENTIAL counts as on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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

	/**
	 * The steps run in order: inflate the controls, wire the buttons, set up the list, restore
	 * saved state and read the autoplay extra. It then obtains the playlist, either by starting a
	 * manager load or by building it directly. Services are not bound yet; that happens in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio179636_activity_title);
		// inflate the "music controls" view stub
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ids from the inflated layout, so the button lookups below find them.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// This local shadows the field and is used only to choose the load's maximum age. A lookup
		// still pending also counts as showing track info.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
	        startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
	        needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
	        playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_APPENDABLE);
		} else {
			showingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on first creation, so a rotation does not start the track again.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstPending = false;
		// When the manager is not already loading, an expandable playlist is requested from it and
		// answered by a broadcast later, while a plain one is built at once from the four resource
		// arrays. If a load is running, the flags are set only on a fresh start, and the spinner
		// is resumed when the manager is expanding.
		if (!Audio179636_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179636_track_types, R.array.Audio179636_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age is 0 while track info was showing, otherwise 86400000 ms, which is
				// 24 hours.
				startPlaylistLoad(showingTrackInfo ? 0L : 86400000L);
			} else {
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        // The id and owner class identify this playlist; expandPlaylist uses the same
		        // values.
		        expander.id = "Audio179636/playlist_92";
		        expander = expander.addTracks(this, 
				R.array.Audio179636_track_files, 
				R.array.Audio179636_track_titles, 
				R.array.Audio179636_track_descriptions, 
				R.array.Audio179636_track_types);
		        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		        expander.shuffleMode = getShuffleMode();
		        expander.repeatMode = getRepeatMode();
		        expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179636_track_types, R.array.Audio179636_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio179636_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: TRACK_INFO_DIALOG_ID is an alert around the audio_track_info layout, and
	 * both its OK and its cancel clear showingTrackInfo. Id 3 is the indeterminate progress dialog
	 * of a running lookup. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
				};
				builder.setPositiveButton(android.R.string.ok, buttonClickListener);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
				};
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the lookup and discards the dialog;
					// without a running task nothing is cleaned up.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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

	/**
	 * When enabled, the share item is forced to show as an action with its icon; otherwise it is
	 * removed. The refresh item is kept only when needRefreshAction, and a spinner deferred by
	 * startRefreshAnimation starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
	        MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null) {
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null) {
		            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        } else {
	        menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
    	    if (startProgressWhenReady) {
    	    	startRefreshAnimation();
    	    }
		} else {
			refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * onStop has already undone the binding and receivers; here the running lookup is cancelled
	 * and the service reference dropped.
	 */
	@Override 
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			// Refresh remembers the list position, then rebuilds the playlist through the manager.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
	        	String eventName = getAnalyticsEventName();
	        	String eventPage = getString(R.string.Audio179636_activity_title);
	        	Analytics.trackEvent("Audio", "Refresh", "Audio179636");
				Analytics.logEvent("Audio", "Refresh", null);
				return true;
			case R.id.goto_current_track:
				Toast.makeText(Audio179636.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.stop:
				if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
				}
				return true;
			// Shuffle items break out to the super call below, while repeat items return true only
			// when a playlist exists.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.share:
				// Share text comes from the service when it has a track, adding the URI for remote
				// items. Otherwise it comes from the list's current item through
				// buildNowPlayingText, and last from AdGate.getTitle when still empty.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, audioTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(audioItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AdGate.getTitle(Audio179636.this, lastTrackIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item) || false;
	}

	/**
	 * Saves the first fully visible row so refreshTrackList can scroll back to it.
	 */
	@Override 
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each of artist, album, year, the
	 * trackInfoShoutcast text and description hides its heading, divider and text when empty. An
	 * empty title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackInfoText != null) {
						String trackInfo = trackInfoTitle;
						if (trackInfo == null || trackInfo.length() == 0) {
							trackInfo = getString(R.string.track_has_no_title);
						}
						trackInfoText.setText(trackInfo);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoArtist);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoAlbum);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoYear);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoShoutcast);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoDescription);
							trackInfoText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, restoring
							// trackInfoScrollY saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								Runnable runnable = new Runnable() {
									@Override
									public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}};
								scrollView.post(runnable);
							}
						}
					}
				}
				break;
			case 3:
				// Each showDialog(3) starts a fresh lookup for pendingTrackInfoItem. A null item
				// posts a failure toast, and a live stream uses MetadataLoader unless its URI is
				// lastBadHtml. An asset is read through its file descriptor, and anything else
				// goes to StreamInfoTask with the URI.
				final AudioItem initialTrackInfo = pendingTrackInfoItem;
				if (initialTrackInfo == null) {
					if (uiHandler != null) {
						uiHandler.post(new UnableToGetTrackInfoRunnable(this));
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				} else {
					if (initialTrackInfo.type.isLiveStream()) {
						if (isDifferentFromLastBad(initialTrackInfo.uri)) {
					    	pendingTrackInfoItem = initialTrackInfo;
					    	trackInfoTask = new MetadataLoader(new TrackInfoResultListener(this, initialTrackInfo));
			    			trackInfoTask.execute(new String[]{initialTrackInfo.uri});
						} else {
							showTrackInfo(initialTrackInfo, TrackMetadata2.empty());
						}
					} else {
				    	pendingTrackInfoItem = initialTrackInfo;
				    	MetadataCallback callback = new TrackInfoMetadataCallback(this, initialTrackInfo);
				    	if (initialTrackInfo.isAsset()) {
				    		AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					    	trackInfoTask = assetInfoTask;
			    			try {
				    			String path = initialTrackInfo.uri;
				    			String audioFolder = playlist != null ? playlist.folder : null;
				    			// Asset paths are relative to the playlist folder. Example: folder
				    			// "audio" and URI "t1.mp3" open "audio/t1.mp3"; a null or empty
				    			// folder keeps the URI as is.
				    			if (audioFolder != null && !"".equals(audioFolder)) {
				    				path = audioFolder + "/" + path;
				    			}
				    			assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					        } catch (IOException ioe) {
					        	// If the asset cannot be opened, the lookup is abandoned and
					        	// TrackInfoErrorRunnable shows the title and description without
					        	// metadata.
					        	ioe.printStackTrace();
					        	trackInfoTask = null;
						    	pendingTrackInfoItem = null;
					        	if (uiHandler != null) {
					        		uiHandler.post(new TrackInfoErrorRunnable(this, initialTrackInfo));
					        	}
					        }
				    	} else {
				    		StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
					    	trackInfoTask = streamInfoTask;
			    			streamInfoTask.execute(new String[]{initialTrackInfo.uri});
				    	}
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries for the current modes; repeat falls back to the off entry for any
	 * mode not listed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		Playlist.RepeatMode repeatMode = null;
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				repeatMode = getRepeatMode();
		    	int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result || false;
	}

	/**
	 * Only expandable playlists are re-synced on return. EXPANDED status expands again, SAVED
	 * loads the file with a one-day maximum age, and other statuses change nothing.
	 */
	@Override 
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio179636_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll position is read from the live view, then all info texts and flags are
	 * stored for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_APPENDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with its START intent unless a bind exists or is pending, binds the
	 * cache service, and registers each receiver once; onStop reverses every step.
	 * updatePlaybackControls runs at once and runs again from onServiceConnected when the
	 * connection arrives.
	 */
	@Override 
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
	            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
	            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belnorex.bible.king.james.Audio179636.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
	            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updatePlaybackControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels the sync
	 * task, unbinds, unregisters and stops the blink. titleView and seekBar are dropped so later
	 * calls look them up again.
	 */
	@Override 
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio179636_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopStatusBlink();
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. A cleared reference leaves
            // audioService null, which each step below checks.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            	if (statusBlinker != null) {
            		statusBlinker.start();
            	}
            }
    		if (playlist != null && audioService != null) {
    			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the activity
                // adopts the service's instance so both share one current index; otherwise the
                // service takes the shown playlist. Auto-resume is turned off either way.
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
					boolean sameAsPlaylist = playlist.isSamePlaylist(serviceCurrentPlaylist);
					if (sameAsPlaylist) {
						playlist = serviceCurrentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceCurrentPlaylist);
						}
					}
                } else {
        			audioService.setPlaylist(playlist);
        			audioService.startIndex = 0;
    				audioService.setAutoResume(false);
                }
    			// A pending launch index wins over first-track autoplay; with both playlist and
    			// service present, the request acted on is consumed here.
    			if (autoPlayTrackIndex >= 0) {
    				playTrackAt(autoPlayTrackIndex);
    				autoPlayTrackIndex = -1;
    				autoPlayFirstPending = false;
    			} else if (autoPlayFirstPending) {
    				playTrackAt(0);
    				autoPlayFirstPending = false;
    			}
    		}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    
	/**
	 * Selects the position in the list, then plays it only if the adapter has an item there and
	 * the service is known; the service is given the shown playlist before the PLAY intent. If not
	 * bound, the same intent is used to bind; otherwise the controls refresh at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
	            startService(intent);
	            // Forces setTrackTitle to look the title view up again.
	            titleView = null;
	            if (!serviceBound) {
	            	bindRequested = true;
	                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	            } else {
					updatePlaybackControls();
	            }
			}
		}
	}
    
    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String status) {
    	statusText = status;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for anything else.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int stringId = 0;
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    	}
    	return getString(stringId);
    }
    
    /**
     * Builds a playlist shell with the same id, owner and modes as onCreate but without adding
     * tracks, and hands it to the manager statically. The track resource ids travel in the intent,
     * and the manager is asked to save after expanding. The spinner runs until PLAYLIST_EXPANDED
     * or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio179636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179636_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio179636/playlist_92";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio179636_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179636_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179636_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179636_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179636_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio179636_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll position and handles a pending autoplay if the service is connected.
     */
    private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new AudioListAdapter(this, this, Audio179636.this, playlist, R.layout.audio_list_row_audio179636));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Play starts only if the service is stopped, or paused on another playlist, since
				// && binds tighter than ||. Example: a service paused on this same playlist and
				// not stopped plays nothing, yet the request is still consumed.
				if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaylist) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayFirstPending) {
				boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaylist) {
					playTrackAt(0);
				}
			} else {
				// No autoplay is pending, so there is nothing else to do.
				return;
			}
			autoPlayFirstPending = false;
		}
    }
    
    /**
     * Private preference file holding the shuffle and repeat modes, its name built by
     * concatenation. It is separate from getPreferences(0), which holds the list position.
     */
    private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com" + "." + "holy" + "." + "bible" + "." + "king" + "." + "james" + ".".concat("A".concat("u".concat("d".concat("i".concat("o".concat("A".concat("c".concat("t".concat("i".concat("v".concat("i".concat("t".concat("y"))))))))))))), MODE_PRIVATE);
		return prefs;
    }

    /**
     * loadRepeatMode defaults a missing key to OFF, so the playlist and service fallbacks apply
     * only when no preferences object is returned.
     */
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

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's own preferences, as written by saveListPosition,
     * defaulting to the top row.
     */
    private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int scrollPos = prefs.getInt("listIndex", 0);
		    if (layoutManager != null) {
		    	layoutManager.scrollToPosition(scrollPos);
		    }
		}
    }

    /**
     * Each entry's item id is the track position and its group is the action;
     * onContextItemSelected reads both back. The ringtone entry needs a phone-capable device, and
     * track info needs an item at the position.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			boolean positionValid = playlist.isValidIndex(position);
			if (positionValid) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && isPhoneCapable()) {
					menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
		        	menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 is not a track position, so it goes straight to super.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int menuGroupId = item.getGroupId();
		switch (menuGroupId) {
			// Ringtone, notification and alarm run two permission steps before
			// setAsRingtoneOrSound: write-settings first when missing, then storage.
			case MENU_GROUP_RINGTONE: {
				if (ringtoneMenuEnabled) {
					boolean allowed = canWriteSettings();
					if (allowed) {
						requestStoragePermissionForItem(menuGroupId, itemId);
					} else {
						requestWriteSettingsPermission(menuGroupId, itemId);
					}
				}
				break; }
			case MENU_GROUP_NOTIFICATION_SOUND: {
				if (notificationMenuEnabled) {
					boolean allowed = canWriteSettings();
					if (allowed) {
						requestStoragePermissionForItem(menuGroupId, itemId);
					} else {
						requestWriteSettingsPermission(menuGroupId, itemId);
					}
				}
				break; }
			case MENU_GROUP_ALARM_SOUND: {
				if (alarmMenuEnabled) {
					boolean allowed = canWriteSettings();
					if (allowed) {
						requestStoragePermissionForItem(menuGroupId, itemId);
					} else {
						requestWriteSettingsPermission(menuGroupId, itemId);
					}
				}
				break; }
	    	case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AdGate.getTitle(Audio179636.this, lastTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(Audio179636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio179636.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			break;
			// Prepares a PLAY intent for this track and playlist, wraps it and a playlist LOAD
			// intent in PendingIntents, and gives them to the cache service to play after the
			// download. When unbound, the same happens through a DOWNLOAD intent with AUTOPLAY
			// set.
			case MENU_GROUP_PLAY_WHEN_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					boolean playable = false;
					String trackUri = null;
					if (audioItem != null) {
						playable = audioItem.isDownloadable();
						trackUri = audioItem.uri;
						if (playable && !audioItem.type.isLiveStream()) {
					    	int audioNotificationId = IdGenerator.next();
			        		Playlist currentPlaylist = playlist;
			        		String title = audioItem.title;
			        		Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, Audio179636.this, AudioService.class);
							intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
							    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio179636_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
						        intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
							}
							Intent loadIntent = Audio179636_PlaylistManager.createLoadIntent(Audio179636.this, "Audio179636_playlist.json");
							// Distinct request codes from IdGenerator keep the two PendingIntents
							// from matching and replacing each other.
							intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						    PendingIntent playIntent = PendingIntent.getService(this, audioNotificationId, intent, 0);
						    if (playIntent != null) {
						    	if (audioCacheService != null) {
							    	audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
						    	} else {
					                Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
					                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
					                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playIntent);
					                startService(serviceIntent);
						    	}
					        	String eventName = getAnalyticsEventName();
					        	String eventPage = getString(R.string.Audio179636_activity_title);
					        	Analytics.trackEvent("Audio", "Play", "Audio179636");
					        } else {
								Toast.makeText(Audio179636.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					        }
						}
					}
				}
				break;
			// Downloads a downloadable non-live track, directly through the bound service or else
			// through a DOWNLOAD intent with AUTOPLAY off.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					boolean playable = false;
					String trackUri = null;
					if (audioItem != null) {
						playable = audioItem.isDownloadable();
						trackUri = audioItem.uri;
						if (playable && !audioItem.type.isLiveStream()) {
					        if (audioCacheService != null) {
					        	audioCacheService.download(trackUri);
					        } else {
					        	Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        	intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", trackUri);
					        	intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
					        	startService(intent);
					        }
						}
					}
				}
				break;
			// Cancel needs the bound cache service, while delete below falls back to a DELETE
			// intent.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					String trackUri = null;
					if (audioItem != null) {
						trackUri = audioItem.uri;
			        	audioCacheService.cancelDownload(trackUri);
					}
				}
				break;
			case MENU_GROUP_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					String trackUri = null;
					if (audioItem != null) {
						trackUri = audioItem.uri;
						if (audioCacheService != null) {
				        	audioCacheService.deleteItem(trackUri);
						} else {
				        	Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        	intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", trackUri);
				        	startService(intent);
						}
					}
				}
				break;
			// Both groups simply play the track, as a row tap does.
			case MENU_GROUP_PLAY_FROM_CACHE:
			case MENU_GROUP_PLAY_ITEM: {
				playTrackAt(itemId);
				// report play to analytics
			    String eventName = getAnalyticsEventName();
			    String eventPage = getString(R.string.Audio179636_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179636");
				break; }
			// Stop and pause act only on the service's current track of this same playlist; other
			// positions are ignored.
			case MENU_GROUP_STOP_ITEM:
				boolean addressedPlayingSong = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						addressedPlayingSong = true;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
				        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				        startService(intent);
					}
				}
				break;
			case MENU_GROUP_PAUSE_ITEM:
				addressedPlayingSong = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						addressedPlayingSong = true;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
				        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				        startService(intent);
					}
				}
				break;
			// For the current track the service also seeks to 0. In both cases the cache item size
			// is reset to 0 and the list redrawn; without a cache service, that happens only for
			// the current track.
			case MENU_GROUP_SET_POSITION:
				boolean listChanged = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						listChanged = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							listChanged = true;
						}
					}
					if (listChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// The chosen item becomes the pending lookup, and showDialog(3) starts it through
			// onPrepareDialog.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
	    	default:
	    		return super.onContextItemSelected(item);
	    }
	    return true;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * A background of -1 leaves the controls bar as it is. The foreground goes to
	 * applyThemeColors, where -1 means take the color from the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			// music controls toolbar
			LinearLayout musicControlsToolbar = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsToolbar != null) {
				musicControlsToolbar.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyThemeColors(foregroundColor);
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
		playTrackAt(position);
		// report play to analytics
		String eventName = getAnalyticsEventName();
		String eventPage = getString(R.string.Audio179636_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179636");
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio179636_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		return accessChecker.isEnabled(this, "none");
	}

    private static AndromoActivity.ActivityHelper accessChecker = new AndromoActivity.ActivityHelper();

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}
	
	/**
	 * Before Android M, writing settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * True when the service holds the same playlist, whether playing, paused or stopped; it says
	 * nothing about audio actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED, meaning the storage is readable and
	 * writable.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
	}
	
	@Override 
	protected void onUserLeaveHint() {    
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index, in the activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate.
	 */
	static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_PLAYLIST_IS_APPENDABLE = "PlaylistIsExpandable";
    static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * The progress dialog uses the literal id 3 alongside this one.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    // Request codes for permissions requests
    static final int REQUEST_WRITE_SETTINGS = 50;
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Groups 1 to 3 double as storage-permission request codes, kept apart from
     * REQUEST_WRITE_SETTINGS.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_WHEN_CACHED = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_ITEM = 14;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_SET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
	/**
	 * Null while the options menu lacks a refresh item; startRefreshAnimation and
	 * stopRefreshAnimation depend on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * On each connection the cache service switches to its current file and merges this playlist's
	 * file into it. Only then does a fresh CacheSyncTask start, so the sync reads merged records;
	 * the task reference is kept for onStop to cancel.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio179636_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio179636.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        	trackInfoLoader = null;
        }
    };
    /**
     * One Toast is reused, so a new message replaces the shown one instead of queuing after it.
     */
    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio179636.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
    }

/**
 * Carries a live-stream lookup result back to its activity and item.
 */
final class TrackInfoResultListener
		implements MetadataLoader.ResultListener
{
	final Audio179636 audio;
	final AudioItem item;


	TrackInfoResultListener(final Audio179636 audio_,
	                        final AudioItem item_)
	{
		super();

		audio = audio_;
		item = item_;
	}


	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
		audio.showTrackInfo(item,
		               metadata);
	}


	/**
	 * Only action codes -3 and -1 keep the stream's uri in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String error, int action)
	{
		if (action == -3 || action == -1)
		{
			audio.lastBadHtml = item.uri;
		}
	}
}

/**
 * Result path for asset and stream lookups. It closes the progress dialog, clears task state and
 * fills the dialog fields, blanking artist, album and year when metadata is null.
 */
final class TrackInfoMetadataCallback
		implements MetadataCallback
{
	final Audio179636 audio;
	final AudioItem item;


	TrackInfoMetadataCallback(final Audio179636 audio,
	                          final AudioItem item)
	{
		super();

		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;

		if (metadata != null)
		{
			audio.trackInfoArtist =
					metadata.artist;
			audio.trackInfoAlbum =
					metadata.album;
			audio.trackInfoYear =
					metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		// The cached info dialog is removed before showing, so onCreateDialog builds it again and
		// onPrepareDialog fills it.
		audio.prepareTrackInfoDialog();
		audio.showDialog(TRACK_INFO_DIALOG_ID);
		Analytics.trackEvent("Audio",
		                    "Show Track Info",
		                    "MediaMetadata");
	}
}

/**
 * Posted when the asset file descriptor cannot be opened; shows the dialog with only title and
 * description.
 */
final class TrackInfoErrorRunnable
		implements Runnable
{
	final Audio179636 audio;
	final AudioItem item;


	TrackInfoErrorRunnable(final Audio179636 audio,
	                       final AudioItem item)
	{
		super();

		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		// the metadata could not be read, so just show
		// the title and description
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(TRACK_INFO_DIALOG_ID);
		Analytics.trackEvent("Audio",
		                    "Show Track Info",
		                    "Error (AssetFileDescriptor)");
	}
}

/**
 * Posted when the progress dialog is prepared with no pending item; closes it and shows a long
 * toast.
 */
final class UnableToGetTrackInfoRunnable
		implements Runnable
{
	final Audio179636 audio;


	UnableToGetTrackInfoRunnable(final Audio179636 audio)
	{
		super();

		this.audio = audio;
	}


	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio,
		               R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG)
				.show();
	}
}
}
