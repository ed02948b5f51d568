/*
 * Shows an audio playlist in a RecyclerView with a play/pause/seek control bar, and keeps the
 * screen in step with a bound AudioService for playback and an AudioCacheService for downloaded
 * copies. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves, unbinds and unregisters them, so service references and receivers are live only between
 * those two calls. The playlist is built from string-array resources. When it is expandable, it
 * comes through Audio177976_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. Playback commands go to the service as startService intents, while
 * AudioServiceReceiver and a one-second progress runnable update buttons, seek bar and title.
 * Context-menu groups route per-track actions, and shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity through its two listener interfaces: onItemClick for a
 * row tap and onCreateItemContextMenu for a long press. Button taps in the control bar arrive
 * through onClick.
 */
public class Audio177976 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {

    private static boolean firstRun = true;

	/**
	 * One helper instance is shared by every instance of this activity because the field is
	 * static. checkAccess asks it whether access is enabled for the key "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

	@Override
	public final void refreshAds() {
		// The base refresh runs first, then the content ad is reloaded into the same
		// contentAdLayout container that onCreate fills.
		super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    protected final void applyColors(int accentColor, int primaryColor) {
        // An accent of -1 means no accent was supplied, so the stored accent and the control bar
        // background keep their earlier values. The primary colour below is applied either way.
        if (accentColor != -1) {
            this.accentColor = accentColor;
		    LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
		    if (musicControls != null) {
			    musicControls.setBackgroundColor(this.accentColor);
		    }
        }

        // Passing -1 here makes applyThemeColors read the colour from the toolbar theme instead of
        // using a given value.
        applyThemeColors(primaryColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // The returned class names come straight from the activity_000_classes string array, in
        // resource order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkAccess() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177976_activity_title);
    }

	@Override
	protected final void setContentLayout() {
		// The layout must provide the ids looked up later: recycler (used without a null check),
		// the music_controls stub, contentAdLayout and the control buttons.
		setContentView(R.layout.audio_main);
	}

    @Override
    protected final String getActivityType() {
        // The same "Audio" string is the category passed to every Analytics call in this class.
        return "Audio";
    }

    private static String getEventName() {
        // Lower-casing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR. TRACK_CHANGED has no branch below, so it passes the playlist check
     * and then changes nothing. It is an inner class so it can reach the activity's views and the
     * audioService field directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Every broadcast is dropped while the service is unbound or is playing a playlist
            // that doesn't match this activity's. This keeps the controls from showing another
            // playlist's progress or state.
            if (!isPlayingPlaylist()) {
                return;
            }

			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				// The extra must hold the exact name of a PlaybackState constant. valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException when the
				// extra is missing.
				String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
                // Preparing shows the new track's text from the service, switches to the pause
                // button and rewinds the seek bar and time label to zero before any position
                // arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
				case Stopped:
                    // onStop clears seekBar, so a stop that arrives before updateMusicControls has
                    // run again looks the view up here.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
                    // The title is blanked only when it shows something other than the no-track
                    // text, so that placeholder survives a stop unchanged.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
					break;
				// updateMusicControls reads duration and position from the service and schedules
				// progressUpdater, which then ticks once per second while playing.
				case Playing:
					updateMusicControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
                // Pausing makes the current-time label blink through titleBlinker. Every other
                // state stops the blink and leaves the label visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
				}
                // The list is redrawn after every state change so row indicators follow the
                // playback state. recyclerView is assigned in onCreate and is used here without a
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

			else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
                    // The position uses the same units as the service's getPosition and
                    // getDuration, which set the seek bar range. A missing extra moves the bar to
                    // 0.
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
			}

			else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no-track string, so the title is never left
				// blank by this broadcast.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
                    // With the service stopped and the title already showing real text, the new
                    // text is replaced by "". This matches the Stopped branch above, which also
                    // clears a non-placeholder title.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
				setTrackTitle(text);
			}

			else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				// Only a present message replaces the title. An ERROR broadcast without the extra
				// leaves the title as it was.
				if (text != null) {
                    setTrackTitle(text);
                }
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService. Both
	 * branches have empty bodies, so receiving either action changes nothing on screen.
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
     * Handles the replies to requests sent by loadPlaylist, expandPlaylist and savePlaylist. The
     * resulting playlist is not carried in the intent. It is read from the manager's static
     * current playlist, so that must have been set by the time the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced. It is true when the bound
                // service has no playlist, or has one matching the old local playlist, and in that
                // case the service is handed the new one below.
                boolean wasPlaying = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Modes are captured before replacement so the new playlist inherits them.
                // getRepeatMode and getShuffleMode prefer the stored preference over the
                // playlist's own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177976_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By this point the playlist field already refers to the new playlist.
                    // syncServicePlaylist therefore compares the service's playlist against the
                    // new one when it carries the current track index and the player state across.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A playlist read from file is written back through the manager right away.
                    // The EXPANDED branch below skips this because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    // The playlist is set again here, after the sync, and the start index is reset
                    // to 0, so the service ends up holding the new playlist.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateMusicControls();
                    // If the service was left paused on this playlist, the time label starts
                    // blinking again, matching what the Paused broadcast would have done.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays. expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but this branch neither saves nor calls
                // updateMusicControls, because the expand request already asked the manager to
                // save.
                boolean wasPlaying = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177976_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager has no current playlist, so a
                // finished expansion never leaves it running.
                stopRefreshAnimation();
            } else if ("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws on
                // any other string. Only ERROR_EXPANDING stops the spinner, and other error
                // statuses leave it as it is.
                String statusStr = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Reconciles cache entries with the cached files on disk and with the live playback state, off
     * the main thread. cacheConnection sets the activity field before calling execute. The result
     * is a boxed boolean that is true when any entry changed, and onPostExecute uses it to decide
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object[], Object> {
		Audio177976 activity;

		@Override
		protected Object doInBackground(Object... params) {
            boolean isDirty = false;
            // The service reference is read once per run, so the whole loop works against one
            // service even if the activity's field changes meanwhile.
            AudioService audioService = activity.audioService;

            // With no playlist or no bound cache service there is nothing to check, and false
            // means onPostExecute skips the redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return isDirty;
            }

            // Both settings are read once and applied to every track in this run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (audioService == null) {

                // Without a running audio service only the keep flags and downloaded files are checked

                for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                    // Cancellation is checked before each track, so the cancel(true) in onStop
                    // ends the loop between items. Changes already written for earlier tracks are
                    // kept.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) continue;
                    String key = track.uri;
                    // Tracks with no cache entry under their uri are skipped in this branch, which
                    // has no playback state to mark.
                    if (activity.audioCacheService.isAvailable(key)) {
                        CacheItem cache = activity.audioCacheService.getItem(key);
                        if (cache.cached) { // Keep flag - checked cache file available (if enabled) or not
                            // A kept file counts as available only when caching is enabled, the
                            // entry names a non-empty file, and that file exists at getFilePath.
                            // With caching disabled, every kept entry loses its flag.
                            boolean available = cacheEnabled && activity.audioCacheService != null &&
                                    (cache.fileName != null && cache.fileName.length() > 0 &&
                                     (new File(activity.audioCacheService.getFilePath(cache.fileName))).exists());
                            if (!available) {
                                activity.audioCacheService.setItemFlag(key, false);
                                isDirty = true;
                            }
                        }
                        else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                            // A downloaded entry without the keep flag is settled both ways: it is
                            // flagged when its file is present, or reset to NONE when the file is
                            // missing. Either way the list needs a redraw.
                            boolean available = cacheEnabled && activity.audioCacheService != null &&
                                    (cache.fileName != null && cache.fileName.length() > 0 &&
                                     (new File(activity.audioCacheService.getFilePath(cache.fileName))).exists());
                            if (available) {
                                activity.audioCacheService.setItemFlag(key, true);
                            } else {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                            isDirty = true;
                        }
                    }
                }

            } else {

                // The service's current item is compared only when the service is playing this
                // playlist. Otherwise the empty item from AudioItem.empty() is compared instead.
                boolean isPlaying = activity.playlist.matches(audioService.getPlaylist());
                AudioItem currentTrack = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) continue;
                    String key = track.uri;
                    // Computed before the cache lookup because it is needed both for clearing
                    // stale playing states and for marking the current track below.
                    boolean isTrack = track.isSameAs(currentTrack);
                    if (activity.audioCacheService.isAvailable(key)) {
                        CacheItem cache = activity.audioCacheService.getItem(key);
                        if (cache.cached) { // Keep flag - checks cache file available (if enabled) or not
                            boolean available = cacheEnabled && activity.audioCacheService != null &&
                                    (cache.fileName != null && cache.fileName.length() > 0 &&
                                     (new File(activity.audioCacheService.getFilePath(cache.fileName))).exists());
                            if (!available) {
                                activity.audioCacheService.setItemFlag(key, false);
                                isDirty = true;
                            }
                        }
                        else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean available = cacheEnabled && activity.audioCacheService != null &&
                                    (cache.fileName != null && cache.fileName.length() > 0 &&
                                     (new File(activity.audioCacheService.getFilePath(cache.fileName))).exists());
                            if (available) {
                                activity.audioCacheService.setItemFlag(key, true);
                            } else {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                            isDirty = true;
                        }
                        CacheItem.CacheState cacheState = cache.state;
                        // A queued entry is downloaded only when auto-download is on and the track
                        // is downloadable and not a live stream. Other queued tracks stay queued.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (track.isDownloadable()) {
                                if (!track.type.isLiveStream()) {
                                    activity.audioCacheService.download(track.uri);
                                }
                            }
                        } else {
                            // A PLAYING or STREAMING state left on a track that is not the current
                            // one of this playlist is reset to STOPPED, so only one row shows as
                            // active.
                            if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isTrack) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                    // This marking runs whether or not the track had a cache entry. A streamed
                    // current track is marked STREAMING, a locally played one PLAYING, and a
                    // paused one PAUSED.
                    if (isPlaying && isTrack) {
                        if (audioService.isPlaying()) {
                            boolean isStreaming = audioService.isStreaming();
                            activity.audioCacheService.setItemStatus(key, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            isDirty = true;
                        } else if (audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            isDirty = true;
                        }
                    }
                }
            }

            // The boolean is auto-boxed, and onPostExecute casts it back to Boolean.
            return isDirty;
		}

        @Override
        protected void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;
            // doInBackground returns a boxed boolean on every path, so the cast holds. A cancelled
            // run or an unchanged cache skips the redraw.
            if (isCancelled() || !isDirty) return;
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
	}

	/**
	 * A new task is created on each cache-service connection and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Read only as the fallback index passed to AdGate.getTitle when share text cannot be built
	 * from a track. It starts at -1.
	 */
	int currentIndex = -1;
    /**
     * Assigned when the player service connects and cleared in onDestroy. Almost every use checks
     * it for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection, while bindPending records that bindService has been
     * called but the connection hasn't arrived. onStop unbinds when either is set.
     */
    private boolean serviceBound;
    /**
     * Together with pendingItemIndex, this remembers a sound request (menu group and track index)
     * across permission prompts and the system settings screen. -1 in both means no request is
     * pending.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    private int accentColor;
    /**
     * ARGB white with alpha 0xDF. applyThemeColors overwrites it from the toolbar theme or from a
     * supplied colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
	private boolean bindPending = false;
	/**
	 * With these initial values, onCreateItemContextMenu adds the share entry but not the
	 * ringtone, notification or alarm entries. The same flags gate the matching actions in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the view could not be found. It is
	 * saved and restored with the instance state and compared against the no-track string to
	 * decide when the title may be replaced.
	 */
	private String statusText;
	/**
	 * Each tick applies the current flag and then flips it. Starting from false, the first tick
	 * hides the time label, the second shows it, and so on until stopTitleBlink forces it visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, and used to post dialog
	 * work from lookup callbacks that may run elsewhere.
	 */
	private final Handler handler = new Handler();

    // Broadcast receivers

    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart creates
	 * and registers it, and onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts are delivered only within this app's process, which is where the services
     * and the playlist manager send their replies.
     */
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Captured from the default display in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever
	 * runs first with both a playlist and a bound service (onServiceConnected or refreshList)
	 * plays it and resets it to -1, so it plays once.
	 */
	private int autoPlayTrack = -1;
    /**
     * True when the track list must go through the playlist manager rather than being built
     * directly. It is saved across restarts and gates the saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are available. onCreate
     * resets it to false.
     */
    private boolean needsAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

	// Connections

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on the main thread once bindService in onStart or playTrack succeeds. It syncs the
		// service's playlist with the local one and performs any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName cname, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder returns the service through serviceRef.get(). A null result is allowed
			// for by the null checks on audioService below.
			audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
			// The controls are refreshed before the playlist handover below, so they reflect
			// whatever the service was already playing.
			updateMusicControls();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks is given the local playlist, starting at index 0 with
                // auto-resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
					// Same tracks in the same order, so use the service's playlist
                    playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
				// A track requested by the launch intent wins over the generic auto-play of track
				// 0. Both flags are cleared so the play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
                    needsAutoPlay = false;
				} else if (needsAutoPlay) {
					playTrack(0);
                    needsAutoPlay = false;
				}
            }
            // The indicators are refreshed after binding so their icons match the current modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName cname) {
			// Only the flag is cleared here, and audioService keeps its last value.
			serviceBound = false;
		}
	};

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoLoader playlistAdapter;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache file, folds in this activity's own cache file, then starts a
        // sync task that reconciles entries with files and playback state.
        @Override
        public void onServiceConnected(ComponentName cname, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared file is selected before the per-activity file named on the next line is
            // merged and deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177976_cache.dat");
            // A fresh task is created on every connection because an AsyncTask can execute only
            // once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177976.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName cname) {
            cacheBound = false;
            // playlistAdapter is cleared alongside the bound flag.
            playlistAdapter = null;
        }
    };

    private void savePlaylist() {
        // The playlist travels through the manager's static current playlist, not through the
        // intent. It is set before startService so the service finds it when the SAVE action runs.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177976.PlaylistManager.action.SAVE", null, this, Audio177976_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177976_playlist.json");
        Audio177976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SeekBar seekBar;
	/**
	 * Moves the seek bar and time label once per second. It reposts itself only while the service
	 * reports playing, so a pause or stop ends the loop until updateMusicControls schedules it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
			    if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown. The bar is still set to -1, and
                    // ProgressBar clamps that to 0, while the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
			}
		}
	};

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the service is playing this activity's playlist.
        // Playback of any other playlist leaves the play button showing.
        if (playing && !isPlayingPlaylist()) {
            playing = false;
        }
        // Both buttons are looked up lazily and cached. Exactly one of them is visible after this
        // method returns, provided both exist in the layout.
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

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updateMusicControls() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
        // The bar is enabled only while the bound service is playing this playlist. Otherwise the
        // else branch resets every control to the idle, no-track state.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The track duration sets the bar's range, so progress values here and in
                // progressUpdater share the service's position units.
                int maxTime = audioService.getDuration();
                seekBar.setMax(maxTime);
                // The service's text replaces the title only when no title view has been resolved
                // yet, or the title is empty or still the no-track placeholder. A title view
                // cleared by playTrack or onStop therefore forces a refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The duration is read again for the label. -1 means unknown and is shown as
                // "0:00".
                maxTime = audioService.getDuration();
                if (maxTime == -1) {
                    setTotalTime("0:00");
                } else {
                    setTotalTime(TimeFormatter.format(maxTime));
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags seek the service, and only
            // while it plays this playlist. The time label follows the drag whenever the service
            // is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });
            // Syncs the play and pause buttons with the service's real state at the end of the
            // refresh.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // No playback of this playlist: the bar is disabled and zeroed, both times show
            // "0:00", the title shows the placeholder, and the list is redrawn so no row looks
            // active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
		}
	}

    /**
     * The label is forced visible so a stop in the middle of a blink never leaves it hidden.
     * Nothing happens until currentTimeView has been looked up by setCurrentTime.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the blinker is started here. Each tick toggles the time label as described at
     * titleBlinker.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

	/**
	 * The playlist shown in the list. After a bind it may be the very object the service holds,
	 * when onServiceConnected found the two matching.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across restarts.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner should run but could not start because the menu item did
	 * not exist yet.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until the options menu is built, and null again when the refresh item is removed from
	 * it.
	 */
	private MenuItem refreshMenuItem;

	// Touch listeners and gestures

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the control-bar actions. Taps on other views fall through every
        // branch and are ignored.
        if (view == null) return;
		int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The local playlist is handed to the service before the play intent, so playback
                // starts at this playlist's current index. Index 0 is used when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent newIntent = new Intent(audioService.getPlayAction(), null, Audio177976.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                newIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                newIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(newIntent);
                getEventName();
                getString(R.string.Audio177976_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177976");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent newIntent = new Intent(audioService.getPauseAction(), null, Audio177976.this, audioService.getClass());
                startService(newIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent newIntent = new Intent(audioService.getStopAction(), null, Audio177976.this, audioService.getClass());
                startService(newIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it handles previous and next itself.
            // Otherwise only the local current index moves and the list is redrawn, and no
            // playback starts.
            if (isPlayingPlaylist()) {
                Intent newIntent = new Intent(audioService.getPreviousAction(), null, Audio177976.this, audioService.getClass());
                startService(newIntent);
            } else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent newIntent = new Intent(audioService.getNextAction(), null, Audio177976.this, audioService.getClass());
				startService(newIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as shuffle-on, so a tap always toggles
            // between the two modes and shows a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF and announces the new mode in a
            // toast.
            switch (mode) {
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

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index (onCreateItemContextMenu passes itemIndex as
		// the id), and the group id selects the action. An id of -1 goes straight to super.
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Setting a sound needs WRITE_SETTINGS first (always granted below API 23) and
                    // then the storage permission. Both paths record the pending group and track
                    // so the request can continue after either prompt.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // A missing playlist or item leaves intent null and shows the matching
                        // error toast instead of starting the share chooser.
                        int resId = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String text = describeTrack(selectedItem);
                                // An empty description falls back to a title looked up through
                                // AdGate for currentIndex, wrapped in the same listening_to
                                // format.
                                if (text.length() == 0) {
                                    String trackName = AdGate.getTitle(this, currentIndex);
                                    text = getString(R.string.listening_to, trackName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The item is stored first, and showDialog then triggers onPrepareDialog, which
                // starts the lookup for pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-then-play: builds a PendingIntent that asks AudioService to play this
                // track of this playlist, carrying the playlist id, the manager's prefix, the
                // title and a nested PendingIntent that reloads the playlist file. It is handed to
                // the cache service with autoplay set. Live streams and non-downloadable items are
                // ignored.
                case 11: {
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                    }
                    if (selectedItem != null  &&  selectedItem.isDownloadable()  &&  !selectedItem.type.isLiveStream()) {
                        // Fresh request codes stop PendingIntent.getService from returning an
                        // earlier matching PendingIntent that still carries old extras, since
                        // extras don't count when intents are matched.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", id);
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177976_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio177976_PlaylistManager.newLoadIntent(this, "Audio177976_playlist.json");
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download request is sent as a DOWNLOAD intent to a started service,
                            // with the PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, // key
                                        false, // sync
                                        true, // autoplay
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio177976_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177976");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Download only: the same direct-or-intent choice as above, but with autoplay
                // false and no play intent attached.
                case 12: {
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                    }
                    if (selectedItem != null  &&  selectedItem.isDownloadable()  &&  !selectedItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            // Do local call
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            // Normal service
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling is done only through the bound service. Without a binding, nothing is
                // sent.
                case 13: {
                    if (playlist != null  &&  audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // Do local call for cancel
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Both groups simply play the selected track and log the same analytics event as a
                // row tap.
                case 14:
                case 15: {
                    playTrack(id);
                    getEventName();
                    getString(R.string.Audio177976_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177976");
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. For any other row they do nothing.
                case 16:
                    if (audioService != null  &&  playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
							audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio177976.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null  &&  playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
							audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio177976.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the cached size of the chosen track to 0. When it is the track being
                // played, playback also seeks to the start. The list is redrawn only if something
                // was changed.
                case 18:
                    if (audioService != null  &&  playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        boolean changed = false;
                        if (isPlaying && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
							audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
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
                // Deletes the cached copy, either through the bound service or by a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            Intent intent;
                            if (audioCacheService == null) {
                                // Normal service
                                intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                // Do local call
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

		} else {
			return super.onContextItemSelected(item);
		}
		// Reached after any handled group, telling the framework the selection was consumed.
		return true;
	}

    /**
     * True only when the service is bound, a local playlist exists, and the service's playlist
     * matches it. Most playback-dependent UI checks go through this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public void onActivityResult(int requestId, int resultId, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The result code is not used:
        // whether writing settings is now allowed decides between continuing to the storage
        // permission and dropping the pending request.
        switch (requestId) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1  &&  pendingItemIndex != -1) {
                        // Re-request permission
                        requestSoundPermission(pendingSoundType, pendingItemIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestId, resultId, data);
    }

	// Activity Components

    int trackInfoScrollY;
    /**
     * These fields hold the track-info dialog's content so onPrepareDialog can fill it and
     * onSaveInstanceState can carry it across a restart. showTrackInfo sets artist, album and year
     * to empty strings.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is non-null from the context-menu choice until the
     * lookup finishes or is cancelled, and it is saved so a restart can resume the lookup.
     */
    AudioItem pendingItem;

    /**
     * The running lookup, if any. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile because it may be written off the main thread. isNewHtml compares against it to
     * skip a fresh stream lookup for a uri already recorded here.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is open. Both of its dismiss paths clear it, and it is saved so
     * the dialog is rebuilt after a restart.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * True only for a non-null value that differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri counts as new, and a null argument always yields false.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Callable from the lookup callbacks. It clears the running-task state at once, then posts the
     * dialog work to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem moreItem, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // The metadata is compared by reference with the value returned by
                    // TrackMetadata2.empty(). Only other metadata adds the stream's song title and
                    // the listener and bitrate lines.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = moreItem.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = moreItem.title;
                        }
                        // A non-zero status selects the online text. The five lines are joined
                        // with the system line separator.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = moreItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = moreItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label reports whether the item's uri differed from lastBadHtml
                    // at display time.
                    Analytics.logEvent("Audio", "Show Track Info", isNewHtml(moreItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Static entry points that take the owning activity explicitly, for callers that hold only a
     * reference to it.
     */
    static void showTrackInfo(Audio177976 owner, AudioItem item, TrackMetadata2 metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177976 owner) {
        // Both fields are cleared together, so a later dialog cancel finds no task to abort.
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    /**
     * Only the scroll offset is reset, so the next prepared dialog shows its description from the
     * top.
     */
    static void updateTrackInfoViews(Audio177976 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177976 owner) {
        // Removing the dialog makes the next showDialog call run onCreateDialog again and inflate
        // a fresh view.
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Dialog ids used with showDialog, removeDialog and the dialog callbacks below.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog inflates a new trackInfoView each time it is created. onPrepareDialog
        // fills that view, so the field always refers to the view of the dialog currently built.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // reopened after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Abort the task
                        if (trackInfoTask != null) {
                            // cancel(true) may interrupt the running lookup. The state and the
                            // dialog are cleared only when a task exists.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return trackInfoProgress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call. For the info dialog it copies the saved strings into the
        // views, and for the progress dialog it starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Hide empty fields
                    View heading = null;
                    View line = null;

                    // Each of the five sections here (artist, album, year, stream status,
                    // description) shows or hides its heading, separator line and text as one
                    // unit, depending on whether its string is non-empty. Any view missing from
                    // the layout is skipped.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll runs after the dialog has laid out the new
                                // description text. trackInfoScrollY is 0 after a new lookup or
                                // the value restored from saved state.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, Audio177976.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without a pending item there is nothing to look up, and the else branch posts a
            // runnable and logs an error event instead.
            if (pendingItem != null) {
                final AudioItem data = pendingItem;
                // Live streams get a fresh metadata request only when their uri differs from
                // lastBadHtml. Otherwise the dialog opens at once with empty metadata.
                if (data.type.isLiveStream()) {
                    if (isNewHtml(data.uri)) {
                        pendingItem = data;
                        MetadataLoader loader = new MetadataLoader(new Audio177976$16(this, data));
                        trackInfoTask = loader;
                        loader.execute(new String[]{data.uri});
                    } else {
                        showTrackInfo(data, TrackMetadata2.empty());
                    }
                } else {
                    // Non-live tracks are read from the app's assets when they are bundled, or
                    // fetched from their uri otherwise. Both paths report to the same callback.
                    pendingItem = data;
                    final MetadataCallback listener = new Audio177976$17(this, data);
                    if (data.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = data.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3",
                            // while an empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package. The catch block then clears the lookup
                            // state and posts the failure handling.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio177976$18(this, data));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{data.uri});
                    }
                }
            } else {
                if (handler != null) {
					handler.post(new Audio177976$19(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key written here is read back in onCreate. Fields that are null are stored as null
		// strings.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. onCreate reads it with a
        // default of 0 when it is absent.
        if (showingTrackInfo  &&  trackInfoView != null) {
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
		// Stored under this key and read back into startProgressWhenReady, so the spinner restarts once the
		// menu exists.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised before the superclass builds the retained instance, and onPause
        // lowers it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters in the steps below. The broadcast manager must exist before onStart
		// registers receivers, and the control bar must be inflated before its buttons are looked
		// up.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177976_activity_title);

		// The control bar is a ViewStub in audio_main that is replaced here by the music_controls
		// layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout. applyColors
			// later finds R.id.music_controls as a LinearLayout.
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The same lazily cached button fields as updatePlayPauseButtons, so both see the same
		// view objects.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its content, so setting this lets RecyclerView
		// skip full relayouts when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being fetched before the restart
        boolean needDownloadPlaylist = false;
        // A non-null bundle means the activity is being recreated. Track-info state, the title,
        // the spinner request and the expandable flag come back from it.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needDownloadPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) needDownloadPlaylist = true;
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
        }

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a recreated activity does not
		// play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
        // Reset on every create, so only the launch extra can trigger the first auto-play.
        needsAutoPlay = false;

        // If the manager is already loading, no new request is sent. Only the flags are restored
        // and the spinner is resumed when an expansion is running.
        boolean playlistLoading = Audio177976_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio177976_track_types,
                    R.array.Audio177976_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. An age of 0 is passed instead when
                // the saved state was showing or fetching track info.
                long maxAge = (!showingTrackInfo && !needDownloadPlaylist) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays. It uses the same id as expandPlaylist, so both builds identify the same
                // playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177976/playlist_104";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio177976_track_files,
                        R.array.Audio177976_track_titles,
                        R.array.Audio177976_track_descriptions,
                        R.array.Audio177976_track_types);
                // The built playlist takes its modes from the stored preferences and records this
                // activity's class as its owner.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept. Only a fresh launch recomputes whether
            // the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio177976_track_types,
                        R.array.Audio177976_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that started before the activity was recreated.
            if (Audio177976_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display's rotation at creation is stored in the rotation field.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
	}

    private void applyThemeColors(int theme) {
        // -1 means no colour was supplied, so the toolbar theme's text colour is used when the
        // theme attribute resolves. Otherwise primaryColor keeps its earlier value.
        if (theme == -1) {
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, styleResId));
            }
        } else {
            primaryColor = theme;
        }
        // The indicator colour starts equal to the primary colour and is replaced by the theme's
        // secondary text colour when available. Inactive shuffle and repeat icons use it, while
        // active ones use primaryColor.
        indicatorColor = primaryColor;
        int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, styleResId), primaryColor);
        }
        // Transport buttons, title and times are tinted with the primary colour. SRC_IN keeps each
        // icon's shape and replaces its colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    private TextView trackTitleView;
	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the saved state and the
		// placeholder checks stay accurate.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    private TextView currentTimeView;
	private void setCurrentTime(String title) {
		// Looked up lazily and cached. The blinker toggles the same view through this field.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

    private TextView totalTimeView;
    private void setTotalTime(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private String describeTrack(AudioItem track) {
        // Builds "title (album, artist, year)" with only the parts present, appends the uri for
        // remote tracks, and wraps the result in the listening_to format. For example, title
        // "Song", album "Live" and year "1999" give "Song (Live, 1999)".
        String extraInfo = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = track.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = track.year;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, and the parts are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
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
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The remote uri follows the title after a single space.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                extraInfo = title;
            } else {
                // A track without a title is described by its uri alone. A track with neither
                // title nor uri leaves the text empty.
                String url = track.uri;
                if (url != null  &&  url.length() > 0) {
                    extraInfo = track.uri;
                }
            }
        }
        // A null track also reaches this line, with an empty argument.
        return getString(R.string.listening_to, extraInfo);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other position goes to playTrack, which checks it
        // against the adapter.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio177976_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177976");
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is always shown as an action when allowed. The refresh item is kept only
		// when needRefreshAction is set.
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        // If the spinner was requested before the menu existed, it starts now that the refresh
        // item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflated menu and inflater are passed to the base class's createOptionsMenu, whose
        // result is returned.
        return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A false result lets super.onOptionsItemSelected see the item too, at the return
		// statement at the end.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// The list position is saved before expanding so refreshList can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio177976_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio177976");
            Analytics.logEvent("Audio", "Refresh", null);
			break;

        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off: {
            // Both shuffle items share this case. The item id picks the mode, no toast is shown,
            // and false still lets the base class see the selection.
            Playlist.ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ?
                    Playlist.ShuffleMode.SHUFFLE :
                    Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            result = false;
			break;
        }

        case R.id.repeat_mode_off: {
            // Repeat items are handled only when a playlist exists. Otherwise they fall through to
            // the base class.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
			break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
			break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
			break;
        }

		case R.id.share:
			// Prefers what the service is playing, then the local current track, and finally a
			// title from AdGate for currentIndex, so the shared text is never empty.
			String shareText = "";
            if (audioService != null  &&  audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null  &&  title.length() > 0  &&  !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null  &&  track.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += track.uri;
				}
            } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                // Used only when the service has no track and the local playlist has a current
                // index other than -1.
                shareText = describeTrack(playlist.getCurrentItem());
            }
			// Reached with empty text when the service's title was empty or the placeholder and
			// its track was not remote.
			if (shareText.length() == 0) {
				String trackName = AdGate.getTitle(this, currentIndex);
				shareText = getString(R.string.listening_to, trackName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent newIntent = new Intent(audioService.getStopAction(), null, Audio177976.this, audioService.getClass());
				startService(newIntent);
			}
			break;

		default:
			result = false;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

    private SharedPreferences getPrefs() {
        // REPEAT_MODE and PLAYLIST_MODE are stored in this named preferences file, which is
        // separate from the per-activity preferences used for the list position.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. The playlist, then the service, then SEQUENTIAL are
        // consulted only when loadShuffleMode returns null, which happens only if getPrefs gives
        // null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Falls back to OFF's name when nothing is stored. valueOf throws IllegalArgumentException
        // if the stored string isn't a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the local playlist immediately. Switching to SEQUENTIAL
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is reshuffled only when there is no local playlist or its order
        // differs from the local one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the new mode is stored before any later read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null  &&  toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode is pushed to the service and to the local playlist, the indicator is updated,
        // and the mode is stored, in that order. The toast comes last.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null  &&  toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any unknown mode show the plain icon in the dim indicator colour. SHUFFLE
        // keeps the current icon and only switches to the primary colour.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses its own icon. ALL_TRACKS and OFF share the plain repeat icon and
            // differ only in colour, primary versus indicator.
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu is shown. Any
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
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
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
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

    private String getSoundName(int soundType) {
        String soundName;
        // Sound types are 1 (ringtone), 2 (notification) and 4 (alarm). Any other value throws.
        // For example, menu group 3 reaches here as type 4 and yields the alarm sound name.
        switch (soundType) {
            case 1:
                soundName = getString(R.string.ringtone);
                break;
            case 2:
                soundName = getString(R.string.notification_sound);
                break;
            case 4:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return soundName;
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group passed to requestPermissions, so codes 1 to 3
        // continue a pending sound request. The length check covers an empty result array.
        switch (requestCode) {
			case 1:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
        // The pending request is cleared for every code, whether or not the permission was
        // granted.
        pendingSoundType = -1;
        pendingItemIndex = -1;
	}

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only a phone type of NONE reports
        // no telephony.
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // The request code is the menu group (1, 2 or 3); it maps to sound types 1, 2 and 4
    private void requestSoundPermission(int soundType, int itemIndex) {
        // Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
        // can all reach the same request.
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;
        // Without storage permission the sound cannot be set yet, and the request continues in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation dialog runs first. OK requests
            // the permission, while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio177976.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending request
            // is cleared.
            switch (soundType) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this stays true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        // Recorded before the dialog so onActivityResult can resume the request after the user
        // returns from the settings screen.
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app,
                                // and the result comes back to onActivityResult with request code
                                // 50.
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void setAsSound(int itemIndex, int soundType) {
        // Checks in order: external storage is mounted, a playlist exists, the index is valid, the
        // track is not a live stream, and for a ringtone the device has telephony. Each failure
        // shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || soundType != 1) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type. Its replies go to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String soundName = getSoundName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Nothing is added for a missing playlist or an invalid index. Every entry uses the track
        // index as its item id and the action number as its group.
        if (playlist == null) return;
        if (!playlist.isValidIndex(itemIndex)) return;

        AudioItem track = playlist.getItem(itemIndex);
        if (track != null) {
            // The info entry is offered only when the index resolves to a track. Otherwise a
            // generic header is used.
            menu.setHeaderTitle(track.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check in setAsSound.
        if (ringtoneEnabled ) {
            if (hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
	}

	private static boolean isStorageMounted() {
		// True only when external storage is mounted with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			// One Toast is reused, so rapid mode changes replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177976_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
	public void onPause() {
		super.onPause();
        // Saves the first fully visible row and the playback position so restoreListPosition can
        // return to them.
        saveListPosition();
        retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
        // The player type is re-read from PodcastPreferences each time the activity becomes
        // visible.
        playerType = PodcastPreferences.getPlayerType(this);
		// bindPending blocks a second bind while the first is still connecting. onServiceConnected
		// then finishes the setup.
		if (!serviceBound && !bindPending) {
			bindPending = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound on every start without a live binding. cacheConnection
			// then starts a new sync task.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only when its field is null, which matches
        // onStop unregistering it and setting it to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belnorex.bible.king.james.Audio177976.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // Called before the bind completes, so it first shows the idle state. onServiceConnected
        // refreshes the controls once the service arrives.
        updateMusicControls();
	}

	@Override
	public void onStop() {
		super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio177976_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before unbinding so it stops using the cache service between
        // tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		// Unbinding also covers a bind that has not connected yet, and both flags are reset so
		// onStart binds afresh.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }
		// Cached view references are dropped so setTrackTitle and updateMusicControls look them up
		// again after the next start.
		trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
		// onServiceConnected starts the blink again after the next bind if still paused.
		stopTitleBlink();
	}

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled, and the service reference is dropped, before the
        // base class tears down the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void playTrack(int trackIndex) {
        // The local current index moves first, so the list shows the chosen row even when the
        // service is not bound.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so a missing adapter or an index it does not know
        // means nothing is played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
				audioService.setAutoResume(false);
                // The play intent carries the track index. The service gets the local playlist
                // first, starting at index 0 with auto-resume off.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                startService(intent);
				// Clearing the title view makes updateMusicControls replace the title with the
				// service's text for the new track.
				trackTitleView = null;
                // The play intent is reused for binding when no connection exists. Otherwise the
                // controls are refreshed at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateMusicControls();
				}
            }
        }
    }

    // Carries the track position and playback state over to a reloaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service is not on the local playlist, its state is carried over only if
                // it holds the same playlist in another form. Otherwise the method returns and
                // leaves the service untouched.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the
                    // service's current item. Otherwise that item is searched for in the new
                    // playlist, first as an item and then by uri. For example, an item at index 3
                    // that is found at index 5 makes 5 the new current index.
                    int oldTrack = currentPlaylist.getCurrentIndex();
                    if (oldTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldTrack = newPlaylist.indexOf(currentItem);
                            if (oldTrack == -1) {
                                oldTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrack)) {
                        newPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                // The player state is copied for any service that has a playlist, including when
                // that playlist already matches the local one.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up with the new playlist, starting at index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	private void expandPlaylist() {
        // Uses the application context, so the request does not hold a reference to this activity.
        Intent intent = new Intent(
                "com.belnorex.bible.king.james.Audio177976.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio177976_PlaylistManager.class);
        // The manager is seeded with a playlist built without tracks, carrying the id, modes and
        // owner class. The resource ids in the intent tell the manager which arrays supply the
        // files, titles, descriptions and track types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177976/playlist_104";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177976_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177976_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177976_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177976_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177976_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177976_playlist.json");
        // With this set, the expanded playlist is saved as part of the expansion, which is why the
        // EXPANDED branch of the receiver does not save.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts right away, or once the menu exists. PLAYLIST_EXPANDED or
        // ERROR_EXPANDING stops it.
        startRefreshAnimation();
	}

    private void loadPlaylist(long maxAgeMillis) {
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second triggers an
        // expansion from the resources.
        Intent intent = new Intent(
                "com.belnorex.bible.king.james.Audio177976.PlaylistManager.action.LOAD",
                null,
                this,
                Audio177976_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177976_playlist.json");
        // The manager receives the age limit in milliseconds: one day from onCreate and onRestart,
        // or 0 after restoring track-info state.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // The refresh item is expanded into its action view, which serves as the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
		// Without a menu item, startProgressWhenReady stays true so onCreateOptionsMenu can start the
		// spinner later.
		startProgressWhenReady = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        // Collapses the refresh item, if it exists, and clears the pending request so
        // onCreateOptionsMenu will not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from this activity's own preferences and scrolls so that row is
        // visible. It defaults to row 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int firstVisiblePosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, which is -1 when no row is fully visible, is stored as 0. The player
            // state name and current track index are saved alongside when a playlist exists.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void refreshList() {
        // Creates the adapter once, then only swaps its playlist, restores the saved scroll
        // position, and performs any pending auto-play.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio177976));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		// Restored after every refresh, so a reload returns to the row saved by onPause or before
		// a refresh.
		restoreListPosition();

		// Auto-play needs both a playlist and a service. Without either, the pending values stay
		// for onServiceConnected.
		if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                // The requested track plays only when the service is stopped, or paused on a
                // different playlist, so it never interrupts playback. The request is dropped
                // either way.
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a launch track and with no pending auto-play, the method ends here and
                // leaves needsAutoPlay as it is.
                if (!needsAutoPlay) {
                    return;
                }
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isPlaying)) {
					playTrack(0);
				}
            }
		    needsAutoPlay = false;
		}
    }
}
