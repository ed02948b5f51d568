/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with download and cache state coming from a bound AudioCacheService. At creation
 * the playlist is either built at once from array resources or requested from
 * Audio177975_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field. onStart binds both services and registers the receivers, and
 * onStop undoes all of it. Once the audio service connects, the activity's playlist and the
 * service's playlist are reconciled so that they share one instance, and a track may then be
 * auto-played. From then on, service broadcasts update the seek bar, times, title and play/pause
 * buttons. Shuffle and repeat modes persist in SharedPreferences, and context-menu actions cover
 * track info, sharing, ringtones, downloads and transport control.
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

/**
 * The list adapter reports taps through onItemClick and long presses through
 * onCreateItemContextMenu. The chosen row index travels as the menu item id into
 * onContextItemSelected.
 */
public class Audio177975 extends AndromoActivity implements View.OnClickListener,
  AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the audio service broadcasts that onStart registers through the LocalBroadcastManager.
   * onReceive runs on the main thread, so it can touch views directly.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A broadcast about some other playlist, or one that arrives while no service is bound, must
      // not change these controls, so it is dropped here.
      if (!isPlayingPlaylist()) {
        return;
      }

      // State change broadcast
      if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
        intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the extra is missing or is not a PlaybackState constant name, so
        // the sender must always include a valid state name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // A new track is starting: the title comes from the service, the pause button shows, any
          // paused-time blink stops, and the position resets to 0:00 until POSITION_CHANGED
          // broadcasts arrive.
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
            resetProgress();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // The "no track" label is kept, while any other leftover title (for example an error
            // message) is blanked. statusText mirrors the last text passed to setTrackTitle.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updateControls reloads the duration and the position from the service and restarts
            // the one-second progress poll, which had stopped because progressRunnable only
            // reschedules itself while playing.
            updateControls();

            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // The current time then blinks until a Preparing, Stopped or Playing state calls
            // stopTitleBlink.
            startTitleBlink();
            break;
          default:
            break;
        }

        // Every state change refreshes the rows so that their per-item play indicators follow the
        // service. recyclerView is set in onCreate and is not checked for null here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      // Progress update broadcast
      else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is in the same units as the seek bar maximum, which updateControls sets
          // from audioService.getDuration(). A missing extra gives 0.
          int pos = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      }
      // Now playing update broadcast
      else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String msg = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
        // An empty text falls back to the no_track label. If the service is stopped and a real
        // title is showing, the title is blanked instead. Example: msg "Psalm 1", state Stopped,
        // statusText "Psalm 1" gives "".
        if (msg == null || msg.length() == 0) {
          msg = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          msg = "";
        }
        setTrackTitle(msg);
      }
      // Track change broadcast
      else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update on a track change
      }
      // Error update broadcast
      else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
        // A null message leaves the current title in place. Otherwise the error text replaces the
        // track title.
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's per-item records with the files on disk and with the audio
   * service's play state, off the main thread. The activity field must be set before execute().
   * The result is a Boolean that says whether any record changed, and onPostExecute uses it to
   * refresh the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio177975 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // The service reference is read once, so the whole pass works against one service even if
      // the field changes on the main thread meanwhile.
      AudioService audioService = activity.audioService;
      // Validate playlist
      if (activity.playlist == null || activity.cacheService == null) {
        // Without a playlist or a bound cache service there is nothing to compare. The false
        // result makes onPostExecute skip the refresh.
        return false;
      }

      boolean performResync = false;

      // Both settings are read once per run, so a change made during the pass takes effect on the
      // next sync.
      boolean cacheEnabled = CacheSettings.isCacheEnabled();
      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

      // Get the item that is playing in the service
      if (audioService != null) {
        // See if this playlist is the playlist that is playing in the service
        boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
        // Get the currently playing item
        AudioItem playingAudioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
        // Check against every item in the playlist
        int playlistSize = activity.playlist.size();
        // The loop checks isCancelled() on every item, so the cancel(true) in onStop ends the pass
        // between items.
        for (int i = 0; i < playlistSize && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) {
            continue;
          }

          String uri = audioItem.uri;

          // When this is not the service's playlist, playingAudioItem is the empty item, so
          // isPlayingItem is false for every row.
          boolean isPlayingItem = audioItem.isSameAs(playingAudioItem);

          // Check to see if item is cached
          if (activity.cacheService.isAvailable(uri)) {
            // Get the current state
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            // Verify Stream cached items
            if (cacheItem.cached) {
              // Unsync the item unless disk caching is on and the file is on disk
              if (!(cacheEnabled && activity.isCachedOnDisk(cacheItem.fileName))) {
                activity.cacheService.setItemFlag(uri, false);
                performResync = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // If disk caching is on and file cached on disk then set cached.
              if (cacheEnabled && activity.isCachedOnDisk(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(uri, true);
              } else {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
              }
              performResync = true;
            }

            CacheItem.CacheState cacheState = cacheItem.state;

            // Resume queued downloads when downloading is on
            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                activity.cacheService.download(audioItem.uri);
              }
            }
            // If the old state was playing/streaming and the playlist is not the same playlist
            // or the item is not playing then set the state to stopped.
            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
              && (!samePlaylist || !isPlayingItem)) {
              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
              performResync = true;
            }
          }

          // audioService is known to be non-null in this branch. A stopped service leaves the
          // row's status as it was, and a playing service sets STREAMING or PLAYING according to
          // isStreaming().
          if (samePlaylist && isPlayingItem) {
            // Check play states (depends on the service state)
            if (audioService.isPlaying()) {
              if (audioService.isStreaming()) {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
              } else {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
              }
              performResync = true;
            } else if (audioService.isPaused()) {
              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
              performResync = true;
            }
          }
        }
      }
      // The service is not running, so only verify the cached files
      else {
        int playlistSize = activity.playlist.size();
        // Check against every item in the playlist
        for (int i = 0; i < playlistSize && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) {
            continue;
          }
          String uri = audioItem.uri;

          // Only verify cached items
          if (activity.cacheService.isAvailable(uri)) {
            CacheItem cacheItem = activity.cacheService.getItem(uri);

            // Verify Stream cached items
            if (cacheItem.cached) {
              // Flagged items whose file is still on disk with caching on need no change. Every
              // other flagged item loses its flag.
              if (cacheEnabled && activity.isCachedOnDisk(cacheItem.fileName)) {
                continue;
              }
              activity.cacheService.setItemFlag(uri, false);
            } else {
              // Unflagged items are only checked when DOWNLOADED, and all other states are skipped
              // without a resync.
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              // If disk caching is on and file cached on disk then set cached.
              if (cacheEnabled && activity.isCachedOnDisk(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(uri, true);
              } else {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
              }
            }
            // Reached only after a flag or status was changed on this item.
            performResync = true;
          }
        }
      }

      return performResync;
    }

    @Override
    protected final void onPostExecute(Object o) {
      // doInBackground returns a Boolean on every path, so this unboxing cannot see null.
      boolean performResync = (Boolean) o;
      // The list is redrawn only when the task ran to completion and changed something. A
      // cancelled task leaves the view alone.
      if (!isCancelled() && performResync && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Receives the results of the LOAD, EXPAND and SAVE requests sent to
   * Audio177975_PlaylistManager. The new playlist is read from the manager's static current
   * playlist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Loaded broadcast received
      if ("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // autoPlay is false when no service is bound. It is true when the service has no playlist
        // or already has one with the same identity as the current field. Example: the service is
        // busy with a different playlist, so it is left alone.
        final boolean autoPlay = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
        // Save repeat and shuffle setting of current playlist
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Get the current playlist from the Playlist Manager class
        final Playlist newPlaylist = Audio177975_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Apply saved settings
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyPlaylist may already have handed the playlist to the service. The autoPlay branch
          // below sets it again when the old playlist matched.
          applyPlaylist(playlist);
          refreshPlaylistView();
          updateIndicators();
          // After a load the playlist is saved back. The expand path skips this because its
          // request already asks the manager to save after expanding.
          savePlaylist();
          if (autoPlay) {
            // Only the playlist is handed over here. Playback itself starts through playTrack or
            // the play button.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          // Restores the paused blink that updateControls stopped, if the service is paused on
          // this playlist.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      } else if ("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager has no stored playlist to give back, the playlist is rebuilt from the
        // array resources.
        expandPlaylist();
      } else if ("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean autoPlay = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;

        // Save repeat and shuffle setting of current playlist
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Get the current playlist from the Playlist Manager class
        final Playlist newPlaylist = Audio177975_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Apply saved settings
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshPlaylistView();
          updateIndicators();
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when no new playlist came back, so a failed expansion does not
        // leave it running.
        stopRefreshSpin();
      } else if ("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // valueOf throws on an unknown status name. Only ERROR_EXPANDING has a visible effect,
          // which is ending the refresh spinner that expandPlaylist started.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private static boolean isFirstLaunch = true;
  /**
   * Shared by every instance. checkAccess asks it whether this screen may open.
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  /**
   * Ids used with showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code passed with the system write-settings screen. onActivityResult matches on it to
   * resume a pending ringtone request.
   */
  private final int REQUEST_CODE_OVERLAY_PERMISSION = 50;
  /**
   * Created with the activity on the main thread, so callbacks from background lookups post their
   * UI work through it.
   */
  private final Handler handler = new Handler();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;
  /**
   * serviceBound becomes true in onServiceConnected. bindRequested is true from the bindService
   * call until onStop, which keeps onStart from binding twice while a bind is pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private TrackInfoLoader cacheListener;
  private CacheSyncTask cacheSyncTask;
  /**
   * These flags decide which context-menu entries appear and whether onContextItemSelected acts on
   * them.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  private Playlist playlist;
  /**
   * Passed to AdGate.getTitle to build a fallback share text when no track description is
   * available.
   */
  int lastTrackIndex = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed once, either
   * when the service connects or in refreshPlaylistView, whichever has both the playlist and the
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * When true, the first track is played as soon as both the playlist and the service are
   * available.
   */
  private boolean pendingRefresh;
  /**
   * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and its row index. They
   * survive the permission dialogs and the settings screen, and -1 in either means nothing is
   * pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private boolean playlistExpandable;
  private boolean needRefreshAction;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner was asked for before the menu item existed, so
   * onCreateOptionsMenu can start it later. It is also saved across re-creation.
   */
  private boolean startProgressWhenReady;
  /**
   * Phase of the paused blink, flipped on each tick of blinkHelper.
   */
  private boolean titleBlinkVisible = false;
  /**
   * True between onRetainCustomNonConfigurationInstance and the following onPause.
   */
  private boolean configChanging;
  private int rotation = -1;
  /**
   * Last text given to setTrackTitle. It is saved in the instance state and compared against the
   * no_track label to decide whether a title may be overwritten.
   */
  private String statusText;
  /**
   * Colors for the control icons and text. applyThemeColors replaces these defaults, and tintColor
   * is used for inactive shuffle and repeat indicators.
   */
  private int accentColor = 0xdfffffff;
  private int tintColor = 0xdfffffff;
  private int backgroundColor;
  private View trackInfoView;
  /**
   * Contents of the track info dialog. fillTrackInfo writes them, onPrepareDialog reads them, and
   * they are saved so the dialog can be rebuilt after rotation.
   */
  int infoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * The item whose info is being looked up and the task doing it. While pendingItem is non-null
   * the lookup survives re-creation through the GettingTrackInfo key.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Stream URI that isNewBadHtml treats as already known. When it equals a live item's URI, the
   * metadata lookup is skipped. It is saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;

  /**
   * Connection for AudioService. On connect it reconciles the two playlists and starts any pending
   * auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The service comes through the binder's serviceRef, and audioService is checked for null
      // below before the playlist work.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Controls are synced before the playlist reconciliation, so they reflect whatever the
      // service was already doing.
      updateControls();

      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }

      // If the playlist was loaded or expanded before the service connected,
      // it won't be the service's playlist this activity is tied to, so set it.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Service playlist is empty, set it and go
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        }
        // The service already plays this playlist, so use the service's copy
        else {
          // When the service already holds this playlist, the activity switches to the service's
          // instance so that current index and play state are shared, and the adapter is pointed
          // at that same instance.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // If a track was selected play it when the service is bound
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        }
        // Or if the playlist arrived then auto play the first item
        else if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }

      // The indicators are redrawn because getShuffleMode and getRepeatMode may fall back to the
      // service's values.
      updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService. Each connect starts a fresh CacheSyncTask, which onStop
   * cancels.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // The current cache file is selected before mergeAndDelete runs, so the merge acts on the
      // file just selected.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio177975_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // The task reads the playlist and cacheService through this reference, so both must be in
      // place before execute().
      cacheSyncTask.activity = Audio177975.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheListener = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Polls the service for the position while it plays. It reposts itself every second only while
   * isPlaying(), so pausing or stopping ends the loop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null || seekBar == null) {
        return;
      }

      int seekPos = audioService.getPosition();
      // A position of -1 means the service has none. SeekBar clamps the negative progress to its
      // minimum, and the label shows 0:00.
      if (seekPos == -1) {
        seekBar.setProgress(seekPos);
        setCurrentTime("0:00");
      } else {
        seekBar.setProgress(seekPos);
        setCurrentTime(TimeFormatter.format(seekPos));
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * The playing flag is forced to false unless the service holds this activity's playlist, so
   * another screen's playback never shows a pause button here. Exactly one of play and pause is
   * visible afterwards.
   */
  private void updatePlayPauseButtons(boolean playing) {
    if (playing && isPlayingPlaylist()) {
      playing = true;
    } else {
      playing = false;
    }

    if (playButton == null) {
      // The buttons are looked up lazily, because they live in the stub inflated in onCreate.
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
   * Returns false when the cache service is unbound or the path is null or empty. Otherwise it
   * checks the file at the path that the cache service resolves. CacheSyncTask calls it from its
   * background thread.
   */
  private boolean isCachedOnDisk(String cachePath) {
    boolean exists = false;
    if (cacheService != null && cachePath != null && cachePath.length() > 0) {
      File file = new File(cacheService.getFilePath(cachePath));
      exists = file.exists();
    }
    return exists;
  }

  /**
   * If the menu item does not exist yet, startProgressWhenReady stays true, and onCreateOptionsMenu
   * repeats the call once the item exists.
   */
  private void startRefreshSpin() {
    startProgressWhenReady = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
  }

  /**
   * Clearing startProgressWhenReady keeps a later onCreateOptionsMenu from restarting a spinner
   * that was already stopped.
   */
  private void stopRefreshSpin() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void updateControls() {
    // The seek bar is looked up on every call because onStop drops the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // Without a service, or with the service on another playlist, everything resets: seek bar
    // disabled at 0, both times 0:00, the no_track title, and no blink.
    if (audioService == null || !isPlayingPlaylist()) {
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

      return;
    }

    // From here on the service is known to be non-null and to hold this activity's playlist.
    seekBar.setEnabled(true);

    if (audioService.hasTrack()) {
      // The seek bar maximum is the track duration, so progress values from getPosition() and from
      // POSITION_CHANGED line up with it.
      int maxPos = audioService.getDuration();
      seekBar.setMax(maxPos);

      // The service's title is applied only when nothing meaningful is showing, so an error or
      // custom message already displayed is kept.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      String timeText;
      int seekPos = audioService.getPosition();
      if (seekPos != -1) {
        seekBar.setProgress(seekPos);
        timeText = TimeFormatter.format(seekPos);
      } else {
        seekBar.setProgress(0);
        timeText = "0:00";
      }
      setCurrentTime(timeText);

      int totalTime = audioService.getDuration();
      // A duration of -1 means it is unknown, and the total then shows 0:00.
      if (totalTime != -1) {
        timeText = TimeFormatter.format(totalTime);
      } else {
        timeText = "0:00";
      }
      setTotalTime(timeText);

      if (audioService.isPlaying()) {
        // Starts the one-second progress poll. progressRunnable keeps it going for as long as the
        // service plays.
        seekBar.postDelayed(progressRunnable, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    // The listener is installed again on every call. Only user drags seek, and only while the
    // service holds this playlist, but the time label follows the thumb in either case.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
          return;
        }

        if (audioService == null) {
          return;
        }

        if (isPlayingPlaylist()) {
          audioService.seekTo(progress);
        }
        setCurrentTime(TimeFormatter.format(progress));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // The final button state comes from the service, after the earlier reset paths returned.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
    if (playlist != null && playlist.isValidIndex(selectedIndex)) {
      AudioItem audioItem = playlist.getItem(selectedIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Group 6: track info
        menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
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
  public final void onItemClick(int selectedIndex) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (selectedIndex < 0) {
      return;
    }

    // Play
    playTrack(selectedIndex);
    getEventName();
    getString(R.string.Audio177975_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio177975");
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio177975_activity_title);
  }

  @Override
  protected final boolean checkAccess() {
    // Access for this screen is decided by the shared helper from the key given here.
    return helper.isEnabled(this, "none");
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
    if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
      if (canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands this playlist to the service and starts it at the playlist's current index.
        // With no playlist the index sent is 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", selectedIndex);
        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getString(R.string.Audio177975_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177975");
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
      // When the service holds this playlist, previous and next are sent as service commands.
      // Otherwise only the local selection moves and the list redraws.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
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
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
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
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      // Shuffle toggles between its two modes and shows a toast naming the new one.
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 6: // track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            pendingItem = audioItem;
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the lookup.
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case 4: { // share
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // describeTrack wraps its text in the listening_to string. The AdGate title is used
              // instead only when the result is empty.
              String trackInfo = describeTrack(audioItem);
              if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, AdGate.getTitle(this, lastTrackIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
      }
      break;
      case 1: { // ringtone
        if (ringtoneAllowed) {
          // Ringtone, notification and alarm sounds first need permission to write system
          // settings, and then storage permission inside setRingtoneWithPermission. The group
          // numbers 1 to 3 double as the request codes.
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, index);
          } else {
            requestSettingsPermission(1, index);
          }
        }
      }
      break;
      case 2: { // notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, index);
          } else {
            requestSettingsPermission(2, index);
          }
        }
      }
      break;
      case 3: { // alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, index);
          } else {
            requestSettingsPermission(3, index);
          }
        }
      }
      break;
      // Download, then play: builds a play intent for AudioService with the row, the playlist id,
      // the manager prefix, the title and a PendingIntent that reloads the playlist file, and
      // hands it to the cache service to fire after the download.
      case 11: { // download, then play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own IdGenerator request code, so two requests for
            // different rows are not merged into one PendingIntent by the system.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177975_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
            }
            Intent loadIntent = Audio177975_PlaylistManager.createLoadIntent(this, "Audio177975_playlist.json");
            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache service is called directly. Otherwise the same request goes as a
              // DOWNLOAD intent with AUTOPLAY set.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
              } else {
                Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(serviceIntent);
              }
              getEventName();
              getString(R.string.Audio177975_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio177975");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;
      case 12: { // download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            Intent serviceIntent;

            if (cacheService == null) {
              serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
            } else {
              // The break leaves the switch, so startService is skipped and the method returns
              // true. serviceIntent is only used when the cache service is unbound.
              cacheService.download(audioItem.uri);
              break;
            }

            startService(serviceIntent);
          }
        }
      }
      break;
      case 13: // cancel download
        // Cancelling needs a bound cache service. Without one, this entry does nothing.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 19: { // delete cached file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            Intent serviceIntent;

            if (cacheService == null) {
              serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
            } else {
              // As with download, a bound service deletes directly, while an unbound one gets a
              // DELETE intent.
              cacheService.deleteItem(audioItem.uri);
              break;
            }

            startService(serviceIntent);
          }
        }
      }
      break;
      case 14:
      // Both groups play the row the same way a tap does.
      case 15: // play
        playTrack(index);
        getEventName();
        getString(R.string.Audio177975_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177975");
        break;

      case 16: // pause
        // Pause and stop act only when the row is the current item of the playlist the service
        // holds, so a menu on another row cannot pause the one playing.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);

          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      case 17: // stop
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);

          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      case 18: // rewind
        if (audioService != null && playlist != null) {
          // Rewinding the playing row seeks to 0 and resets its cached size. Any other row only
          // has its size reset, which needs a bound cache service. The list redraws when either
          // path ran.
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

          if (playing) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(index), 0);
            }
          } else if (cacheService != null) {
            cacheService.setItemSize(playlist.getUri(index), 0);
            playing = true;
          }

          if (playing) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio177975_activity_title);

    // The controls stub is inflated once. With NO_ID, the inflated root keeps the id from its
    // layout, which applyColors uses to find it.
    ViewStub m = (ViewStub) findViewById(R.id.music_controls);
    if (null != m) {
      m.setLayoutResource(R.layout.music_controls);
      m.setInflatedId(View.NO_ID);
      View v = m.inflate();
      if (v == null) {
        m.setVisibility(View.GONE);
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must contain the recycler. Later methods use this field without null checks.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean savedTrackInfo = false;
    // Restores the track info dialog state, the title, and the menu flags that onSaveInstanceState
    // wrote.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        savedTrackInfo = true;
      }
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so rotation does not trigger auto-play again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingRefresh = false;
    // If the manager is already loading or expanding, no new request is sent, and its broadcast
    // will deliver the playlist.
    if (!Audio177975_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio177975_track_types, R.array.Audio177975_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Allow a saved playlist up to a day old unless track info is being restored
        boolean allowOldPlaylist = false;
        if (!showingTrackInfo && savedTrackInfo == false) {
          allowOldPlaylist = true;
        }
        // The maximum age is in milliseconds: 86400000 is one day, and 0 is passed while track
        // info is being restored.
        loadPlaylist(allowOldPlaylist ? 86400000L : 0);
      } else {
        // Build the playlist directly from the array resources
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio177975/playlist_103";
        Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this,
          R.array.Audio177975_track_files,
          R.array.Audio177975_track_titles,
          R.array.Audio177975_track_descriptions,
          R.array.Audio177975_track_types
        );
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClass = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // After re-creation the flags come from the saved state instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio177975_track_types, R.array.Audio177975_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio177975_PlaylistManager.isExpanding(this)) {
        // The menu may not exist yet, in which case startRefreshSpin leaves startProgressWhenReady
        // set for onCreateOptionsMenu.
        startRefreshSpin();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the accent from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * An accent of -1 takes the text color of the toolbar theme when one is set, and otherwise keeps
   * the current accentColor. Since -1 is opaque white as an ARGB int, that color cannot be passed
   * explicitly.
   */
  private void applyThemeColors(int accent) {
    if (accent == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // Take the accent color from the toolbar theme when there is one
      if (toolbarTheme != 0) {
        accent = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
        accentColor = accent;
      }
    } else {
      accentColor = accent;
    }

    tintColor = accentColor;

    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      // Inactive indicators use the theme's secondary text color, derived from the accent. Without
      // a toolbar theme they use the accent itself.
      tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
    }

    // Play and pause
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Track title and current time
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    // Prev and next buttons
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat indicators
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Total time
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  @Override
  protected final void applyColors(int background, int accent) {
    if (background != -1) {
      backgroundColor = background;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(backgroundColor);
      }
    }

    applyThemeColors(accent);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling works only while a task exists. It also drops pendingItem and removes the
            // dialog, so the next showDialog builds it fresh.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      }
      break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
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

    // The refresh action is only offered for expandable playlists
    if (needRefreshAction) {
      // refreshMenuItem is assigned before startRefreshSpin runs, so a spinner requested before
      // the menu existed can now expand it.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpin();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
      case R.id.refresh:
        // The list position is saved first, so refreshPlaylistView scrolls back to it after the
        // expansion.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio177975_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio177975");
        Analytics.logEvent("Audio", "Refresh", null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          result = false;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.share: {
        String shareText = "";
        String trackName = "";
        // Share prefers the service's now-playing text plus the item URI when it is remote, then
        // this playlist's current item, then the AdGate title. Example: now playing "Track A" at
        // remote URI U gives listening_to("Track A") + " U".
        if (audioService != null && audioService.hasTrack()) {
          trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackName);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeTrack(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AdGate.getTitle(this, lastTrackIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
      }
      break;

      default:
        result = false;
        break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    this.configChanging = false;
  }

  /**
   * Asks the playlist manager to load the saved file. The manager replies with PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.belnorex.bible.king.james.Audio177975.PlaylistManager.action.LOAD", null, this, Audio177975_PlaylistManager.class);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177975_playlist.json");
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (infoTitle != null && infoTitle.length() > 0) {
            textView.setText(infoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View titleView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        View view = trackInfoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            textView = (TextView) view;
            textView.setText(infoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        titleView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        view = trackInfoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            textView = (TextView) view;
            textView.setText(infoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        titleView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        view = trackInfoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            textView = (TextView) view;
            textView.setText(infoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        view = trackInfoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            textView = (TextView) view;
            textView.setText(infoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        titleView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        view = trackInfoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            textView = (TextView) view;
            textView.setText(infoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so that it runs after the dialog's layout, when the saved
              // offset can be reached.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live streams go to MetadataLoader unless their URI equals lastBadHtml, which shows the
      // empty metadata at once. Assets go to AssetInfoTask. Everything else goes to
      // StreamInfoTask. Each task reports through a callback object.
      final AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        // Fire the task to get info and display
        if (audioItem.type.isLiveStream()) {
          // Skip the 7.html lookup for a stream already known to have none
          if (isNewBadHtml(audioItem.uri)) {
            pendingItem = audioItem;
            MetadataLoader loader = new MetadataLoader(new Audio177975$16(this, audioItem));
            pendingTask = loader;
            loader.execute(new String[]{audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, TrackMetadata2.empty());
          return;
        }

        pendingItem = audioItem;
        MetadataCallback callback = new Audio177975$17(this, audioItem);

        if (audioItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          pendingTask = assetTask;
          try {
            String assetPath = audioItem.uri;
            String playlistFolder = playlist != null ? playlist.folder : null;
            if (playlistFolder != null && !"".equals(playlistFolder)) {
              // Assets are resolved relative to the playlist folder. Example: folder "audio" and
              // uri "a.mp3" give "audio/a.mp3".
              assetPath = playlistFolder + "/" + assetPath;
            }
            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            assetTask.execute(new AssetFileDescriptor[]{afd});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              // Show the track info that is known without the file metadata
              handler.post(new Audio177975$18(this, audioItem));
            }
            return;
          }
        }

        StreamInfoTask streamTask = new StreamInfoTask(callback);
        pendingTask = streamTask;
        streamTask.execute(new String[]{audioItem.uri});
        return;
      }

      // Reached when the dialog was shown with no pending item. The failure is posted to the main
      // thread and logged.
      if (handler != null) {
        handler.post(new Audio177975$19(this));
      }

      Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * Ends the lookup: nothing runs or is pending any more.
   */
  static void clearTrackInfo(Audio177975 activity) {
    activity.pendingTask = null;
    activity.pendingItem = null;
  }

  /**
   * Puts the info dialog's scroll back to the top.
   */
  static void refreshTrackInfo(Audio177975 activity) {
    activity.infoScrollY = 0;
  }

  /**
   * The info dialog is built afresh for the new info.
   */
  static void prepareTrackInfoDialog(Audio177975 activity) {
    activity.removeDialog(DIALOG_TRACK_INFO);
  }

  private void startTitleBlink() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  private void stopTitleBlink() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shuffle mode
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkItem = subMenu.findItem(checkId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    // Repeat mode
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            checkId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem checkItem = subMenu.findItem(checkId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio177975_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Load the saved playlist if it is at most a day old
        loadPlaylist(86400000);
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
    // Marks a configuration change so later code can tell rotation apart from leaving the screen.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        infoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Get the player type preference when the activity starts
    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested keeps a second bind from being issued while the first is still pending.
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register the local broadcast receivers
    if (audioReceiver == null) {
      // Each receiver is created only when its field is null. onStop nulls the fields, so every
      // start registers exactly one instance.
      IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
      iFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, iFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.belnorex.bible.king.james.Audio177975.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, iFilter);
      }
    }

    updateControls();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save the playlist unless the playlist manager is already saving or expanding it
    if (playlistExpandable) {
      if (!Audio177975_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // cacheSyncTask is cancelled so it does not run on after the activity stops.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also happens when only a bind was requested, since bindService was already called
    // for that connection.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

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

    // These views are looked up again on the next use, because the layout may be re-created before
    // the next start.
    titleView = null;
    seekBar = null;

    stopRefreshSpin();

    // onServiceConnected starts the blink again after the next bind if still paused.
    stopTitleBlink();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // Save the playlist for back navigation and for rotation re-creation
  private void savePlaylist() {
    String file = "Audio177975_playlist.json";
    Intent intent = new Intent("com.belnorex.bible.king.james.Audio177975.PlaylistManager.action.SAVE", null, this, Audio177975_PlaylistManager.class);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", file);
    Audio177975_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds "title (album, artist, year)" using only the parts present, appends the URI for remote
   * items, and uses the bare URI when there is no title. Examples: album A and year Y give "T (A,
   * Y)"; artist R alone gives "T (R)". The result always goes through listening_to.
   */
  private String describeTrack(AudioItem audioItem) {
    String trackInfo = "";
    if (audioItem != null) {
      if (!(audioItem.title == null || audioItem.title.length() <= 0)) {
        // Determine which items we have to construct a title with
        boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
        boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
        boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

        // Combine our items in the proper order
        if (hasAlbum || hasArtist || hasYear) {
          trackInfo = audioItem.title + " (";
          if (hasAlbum) {
            trackInfo += audioItem.album;
            if (hasArtist) {
              trackInfo += ", " + audioItem.artist;
            }
            if (hasYear) {
              trackInfo += ", " + audioItem.year;
            }
          } else if (hasArtist) {
            trackInfo += audioItem.artist;
            if (hasYear) {
              trackInfo += ", " + audioItem.year;
            }
          } else if (hasYear) {
            trackInfo += audioItem.year;
          }
          trackInfo += ")";
        } else {
          trackInfo = audioItem.title;
        }

        // Append the uri for items that have a web uri
        if (audioItem.isRemote()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }
          trackInfo += audioItem.uri;
        }
      } else if (!(audioItem.uri == null || audioItem.uri.length() <= 0)) {
        trackInfo = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, trackInfo);
  }

  // Update the playlist while the activity is already running
  private void expandPlaylist() {
    // The application context is used for this intent, so the request does not depend on this
    // activity.
    Intent intent = new Intent("com.belnorex.bible.king.james.Audio177975.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177975_PlaylistManager.class);

    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    playlistBuilder.id = "Audio177975/playlist_103";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClass = getClass().getName();
    // An empty playlist shell with this screen's id and modes becomes the manager's current
    // playlist. The manager fills it from the resource ids below and saves it afterwards.
    Audio177975_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177975_track_files);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177975_track_titles);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177975_track_descriptions);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177975_track_types);

    String filename = "Audio177975_playlist.json";
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshSpin();
  }

  private void setTotalTime(String timeDescription) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeDescription);
    }
  }

  private void setCurrentTime(String timeDescription) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeDescription);
    }
  }

  // Show the current playlist in the list view
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // If no adapter yet then create a new one
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177975);
      recyclerView.setAdapter(adapter);
    }
    // If there is an adapter then just update it
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean eqPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !eqPlaylist)) {
          playTrack(autoPlayTrack);
        }
        // The launch track is consumed whether or not it played.
        autoPlayTrack = -1;
      } else {
        if (!pendingRefresh) {
          // Without a pending refresh this returns early, and pendingRefresh stays as it was.
          return;
        }
        boolean eqPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !eqPlaylist)) {
          playTrack(0);
        }
      }
      pendingRefresh = false;
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  // Hands a newly loaded playlist to the service, keeping the playing track selected
  private void applyPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = currentPlaylist.getCurrentIndex();
          // When the stored index no longer points at the service's item, that item is searched
          // for in the new list, first by identity and then by URI. Example: the item was at 4 and
          // now sits at 6, so 6 is selected.
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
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
        // The new playlist inherits the service's state so rows can show it.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Shuffle and repeat modes live in this named preferences file. The list position uses the
   * activity's own preferences instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    // A missing key gives SEQUENTIAL. Enum.valueOf throws if the stored value is not a constant
    // name.
    return prefs != null
      ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
      : null;
  }

  /**
   * The saved preference comes first. Only if it yields null does the mode come from the playlist,
   * then the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
   * Applies the mode to both the activity's and the service's playlist, updates the indicator,
   * persists the mode synchronously with commit, and shows a toast only for a non-empty message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      // The service's playlist is shuffled again only if its order differs from the activity's.
      // Example: both fields hold the same instance, so after playlist.shuffle() the orders match
      // and it is not shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
        currentPlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    // Save the setting
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      // SEQUENTIAL restores the plain icon in the inactive tint. SHUFFLE keeps the icon and uses
      // the accent color.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;

        case SHUFFLE:
          color = accentColor;
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

  /**
   * Applies the repeat mode to the service and the playlist, redraws the indicator, persists the
   * mode, and shows a toast only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    // Save the setting
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int color;
      // ONE_TRACK uses its own icon. The color filter applied after the switch replaces any filter
      // set inside a case.
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * One Toast is reused, so quick repeated taps replace its text instead of queueing several
   * toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void restoreListPosition() {
    // Restores the scroll position written by saveListPosition, or the top when none was stored.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved. The playlist's player state and current track are
      // stored alongside it.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        // The adapter is empty or the first item is taller than the list; use 0.
        firstVisibleItem = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Selects the row, then asks the service to play it, provided the adapter has an item there and
   * a service is bound. The playlist is handed over first, so the index refers to this list.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      // The item is read through the adapter, which after onServiceConnected may hold the
      // service's playlist instance.
      audioItem = adapter.getItem(index);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
      startService(intent);
      // The title view is dropped so the next setTrackTitle looks it up again.
      titleView = null;
      // If the service is not yet bound, it is bound with the play intent, and onServiceConnected
      // then syncs the controls.
      if (!serviceBound) {
        this.bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  private boolean isNewBadHtml(String htmUrl) {
    // False for null and for the URI stored in lastBadHtml. Any other URI counts as new.
    return htmUrl != null && !htmUrl.equals(lastBadHtml);
  }

  private void setTrackTitle(String title) {
    // statusText is recorded even when the view is missing, so the title survives state saving.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private boolean isPlayingPlaylist() {
    // True only when a service is bound and holds a playlist with the same identity as this one.
    // Most control and broadcast paths check it.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label. Any type other than alarm, ringtone or notification
   * throws IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType) {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;

        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;

        default:
          throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
    } else {
      resId = R.string.alarm_sound;
    }

    return getString(resId);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
   * phone radio for ringtones. Each failure shows a toast and stops.
   */
  private void setRingtone(int pos, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Only the ringtone type needs telephony. Example: on a device without a phone radio,
    // notification and alarm sounds still go through.
    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
      // SetRingtoneService receives the item, the playlist folder and the type.
      Intent serviceIntent = new Intent(this, SetRingtoneService.class);
      serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
      serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(serviceIntent);
    } else {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    }
  }

  private boolean hasTelephony() {
    // Reports telephony as present when no TelephonyManager is available. Only PHONE_TYPE_NONE
    // counts as absent.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }

    return true;
  }

  private boolean canWriteSettings() {
    // Writing system settings needs no runtime check below Android M, so older versions always get
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Stores the request, then checks storage permission. If it is missing, this either explains
   * first or asks at once, with pendingRequestCode as the request code so
   * onRequestPermissionsResult knows the type.
   */
  private void setRingtoneWithPermission(int requestId, int index) {
    this.pendingRequestCode = requestId;
    this.pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String requestMessage = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener message_click = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio177975.this.pendingRequestCode = -1;
                Audio177975.this.pendingTrackIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio177975.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio177975.this.pendingRequestCode);
                break;

              default:
                Audio177975.this.pendingRequestCode = -1;
                Audio177975.this.pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Audio177975.this.pendingRequestCode = -1;
            Audio177975.this.pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(requestMessage, message_click, cancel_listener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.pendingRequestCode);
      }
      // The request continues in onRequestPermissionsResult. The pending values stay set until
      // then.
      return;
    }

    // Permission is already held, so the request runs now and is cleared.
    switch (this.pendingRequestCode) {
      case 1:
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. A cancel goes
   * to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener message_click, DialogInterface.OnCancelListener cancel_listener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, message_click)
      .setNegativeButton(android.R.string.cancel, message_click)
      .setOnCancelListener(cancel_listener)
      .create()
      .show();
  }

  /**
   * Records the request and explains it. Accepting opens the system screen for writing settings,
   * and onActivityResult later resumes or drops the request.
   */
  private void requestSettingsPermission(int requestId, int index) {
    this.pendingRequestCode = requestId;
    this.pendingTrackIndex = index;

    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener message_click = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio177975.this.pendingRequestCode = -1;
            Audio177975.this.pendingTrackIndex = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
            startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
            break;

          default:
            Audio177975.this.pendingRequestCode = -1;
            Audio177975.this.pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Audio177975.this.pendingRequestCode = -1;
        Audio177975.this.pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(message, message_click, cancel_listener);
  }

  void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
    // Lookup callbacks can call this off the main thread, so only the pending fields are cleared
    // here and all dialog work is posted.
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info is filled. The info dialog is then
          // shown with its scroll at the top.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(audioItem, metadata);
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Without metadata, or with the empty sentinel (compared by identity), only the item title and
   * description are shown. Artist, album and year are always blanked, so their sections stay
   * hidden.
   */
  private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
    String status;
    if (metadata != null && metadata != TrackMetadata2.empty()) {
      String lineSeparator = System.getProperty("line.separator");

      if (metadata.getSongTitle().length() > 0) {
        // A stream song title is placed under the item title after two line separators. Example:
        // item title "Y" and song title "X" give "Y", a blank line, then "X".
        infoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        infoTitle = audioItem.title;
      }

      // A non-zero status selects the "online" text. The listener counts and the bitrate follow,
      // one per line.
      if (metadata.status != 0) {
        status = getString(R.string.metadata_status_online);
      } else {
        status = getString(R.string.metadata_status_offline);
      }

      status += lineSeparator;
      status += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
      status += lineSeparator;
      status += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
      status += lineSeparator;
      status += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
      status += lineSeparator;
      status += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
    } else {
      infoTitle = audioItem.title;
      status = "";
    }

    infoShoutcast = status;
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";

    infoDescription = audioItem.description;
  }
}
