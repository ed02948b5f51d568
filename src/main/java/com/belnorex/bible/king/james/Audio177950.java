/*
 * Runs the audio track-list screen. It gets a playlist in one of two ways: built straight from
 * resource arrays, or loaded or expanded by Audio177950_PlaylistManager, whose result arrives as a
 * local broadcast. It shows that playlist in a RecyclerView and drives an AudioService by sending
 * it start intents such as play, pause, stop, previous and next. Both services are bound in
 * onStart and unbound in onStop, and the three receivers are registered and unregistered at the
 * same points. AudioServiceReceiver copies player state, position and title into the control bar.
 * CacheSyncTask compares each track's cache record with files on disk once AudioCacheService
 * binds. The playlist field is shared by every path and is compared with the service's playlist
 * through isSamePlaylist before any playback is shown as live. Shuffle and repeat modes are kept
 * in shared preferences and copied onto both the activity's and the service's playlist.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener of the control-bar buttons and as the item-click and context-menu
 * listener of AudioListAdapter; onCreate and refreshList pass this same instance to each of them.
 */
public class Audio177950 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Raw AsyncTask that reaches the activity through a plain field. The cache connection sets
     * that field before execute, so doInBackground must not run before the assignment. The result
     * is a Boolean that is true when any cache record was changed, and onPostExecute redraws the
     * list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177950 activity;

        /**
         * Runs off the main thread and reads activity.playlist and both service references
         * directly. With the audio service bound, it also mirrors the current track's live player
         * state into its record. Without that service, only the cached flag and DOWNLOADED records
         * are brought in line with the disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            AudioService audioService = activity.audioService;
            // Both a playlist and a bound cache service are required; without either, the task
            // answers false, so onPostExecute leaves the list alone.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audiocacheservice = activity.audioCacheService;
                }
                return Boolean.valueOf(false);
            }
            // Both settings are read once per run, so a change made while the loop runs only takes
            // effect on the next sync, which starts on the next cache-service connection.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            boolean modified = false;
            if (audioService != null) {
                // playlistIsPlaying says whether the service holds this same playlist. When it
                // does not, currentItem is AudioItem.empty(), and currentTrack plays no part,
                // because every check that uses it below also requires playlistIsPlaying.
                boolean playlistIsPlaying = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                // The loop also ends early once the task is cancelled, which onStop does with
                // cancel(true). Rows already handled keep their changes.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    // Null items are skipped, so a sparse playlist cannot break the pass.
                    if (audioItem == null) continue;
                    String uri = audioItem.uri;
                    boolean currentTrack = audioItem.isSameAs(currentItem);
                    // Only tracks that have a cache record are reconciled; isAvailable guards the
                    // getItem call that follows.
                    if (activity.audioCacheService.isAvailable(uri)) {
                        CacheItem cis = activity.audioCacheService.getItem(uri);
                        // A record flagged as cached loses the flag when caching is switched off
                        // or its file is no longer on disk, so the row stops claiming a local
                        // copy.
                        if (cis.cached) {
                            if (!(cacheEnabled && activity.isCachedFilePresent(cis.fileName))) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                modified = true;
                            }
                        } else if (cis.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.isCachedFilePresent(cis.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                        CacheItem.CacheState cacheState = cis.state;
                        // A QUEUED record starts downloading here only with auto-download on, and
                        // only for a downloadable track that is not a live stream; other queued
                        // records wait.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.download(audioItem.uri);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !currentTrack)) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            modified = true;
                        }
                    }
                    // For the service's current track, the record mirrors the player: STREAMING or
                    // PLAYING while it plays, PAUSED while it is paused. This runs whether or not
                    // the track had a cache record before.
                    if (playlistIsPlaying && currentTrack) {
                        CacheItem.CacheState cacheState;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if (audioService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                        }
                        else {
                            // In any other player state, the record is left as it is and the loop
                            // moves on without setting modified, so a stopped current track does
                            // not force a redraw by itself.
                            continue;
                        }
                        activity.audioCacheService.setItemStatus(uri, cacheState);
                        modified = true;
                    }
                }
            } else {
                // Without the audio service no track can be current, so playback states are left
                // untouched. Only the cached flag and DOWNLOADED records are brought in line with
                // the disk, using the same rules as the branch above.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) continue;
                    String uri = audioItem.uri;
                    if (activity.audioCacheService.isAvailable(uri)) {
                        CacheItem cis = activity.audioCacheService.getItem(uri);
                        if (cis.cached) {
                            if (cacheEnabled && activity.isCachedFilePresent(cis.fileName)) {
                                // A cached record with caching on and its file present needs no
                                // change, so modified stays as it was.
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                            // Records that are neither cached nor DOWNLOADED are outside this
                            // branch's rules and are skipped.
                            if (cis.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.isCachedFilePresent(cis.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        modified = true;
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back and unboxes.
            return modified;
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a cancelled run's
         * result is dropped and the list is not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The whole list is redrawn only when the background pass changed
         * at least one record, the task was not cancelled, and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            boolean flag = ((Boolean)obj).booleanValue();
            if (!isCancelled() && flag && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Registered with the local broadcast manager in onStart and removed in onStop, so the control
     * bar follows the service only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback started from another screen never moves this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name; valueOf throws for a null or unknown
                // name, so the service must send one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing reloads the whole control block: duration, position, title and the
                    // once-a-second poll. It also stops the paused blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused keeps the last position on screen and starts blinking the elapsed
                    // time until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Stopped zeroes the progress and blanks the title, unless the title already
                    // shows the no-track text, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button before any audio
                    // plays, with the bar and elapsed time set back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the rows can reflect the new
                // player state; trackList is assumed set, which onCreate does.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go straight to the bar and elapsed label; the bar's maximum was
                // set from getDuration in refreshPlaybackUi, so both use the service's units.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A non-empty text
                // becomes empty when the service reports Stopped and the title already shows
                // something else. Example: "Psalm 1" arriving after a stop, with the title still
                // showing the old track, blanks the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // An error text replaces the title only when the broadcast carries one; the rest
                // of the bar is left as is.
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the answers to the load, expand and save requests sent to
     * Audio177950_PlaylistManager. The playlist itself is read back from the manager's static
     * current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and becomes false when the service is unbound or holds a different
            // playlist. A service holding no playlist keeps it true, so a true flag also means
            // audioService is non-null for the calls below.
            boolean playlistIsPlaying = true;
            if ("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsPlaying = false;
                }
                // The modes are read before the field is replaced. The stored preferences, or else
                // the old playlist's modes, carry over onto the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177950_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field is reassigned because it compares
                    // the service's playlist with the playlist field.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is written back through the manager's SAVE action,
                    // carrying the modes copied above.
                    savePlaylist();
                    // When the service was idle or already on this playlist, it is given the new
                    // object with startIndex reset to 0.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blink, so a player that is paused on this
                    // playlist needs it started here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the manager is asked to build one from the
                // resource arrays instead.
                expandPlaylist();
            }
            else if ("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, with two differences: nothing is saved here,
                // because expandPlaylist already asks the manager to save after expanding, and the
                // spinner stops even when no playlist came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177950_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes the screen, by stopping the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean sStartupFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; checkAccess asks it
     * whether the screen may open.
     */
    private static AndromoActivity.ActivityHelper sharedActivityState = new AndromoActivity.ActivityHelper();
    /**
     * Set by applyColors from the theme highlight and used as the control bar's background.
     */
    private int backgroundColor;
    /**
     * Last text given to setTrackTitle. It is kept apart from the view so it outlives onStop
     * clearing trackTitleView, and it is saved as StatusText.
     */
    private String trackTitle;
    /**
     * Null until onServiceConnected and cleared in onDestroy. Most uses test it directly or go
     * through isPlayingThisPlaylist, which requires it to be set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is asked for, so onStart does not bind a second time before the
     * connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on each cache-service connection, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and filled again in
     * each onPrepareDialog.
     */
    private View infoDialogView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across recreation and reset to 0
     * whenever new info is shown.
     */
    int infoScrollY;
    /**
     * Texts of the info dialog's sections; onPrepareDialog hides the heading, divider and text of
     * each section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and cleared when the
     * lookup ends or is cancelled, and it is saved as GettingTrackInfo so a recreated activity
     * still has it.
     */
    AudioItem pendingItem;
    /**
     * The metadata task in flight, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the resource arrays need the playlist manager to expand them. Only then does
     * onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; refreshList
     * and onServiceConnected both clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view marks a running expansion. It is null before
     * the menu is built and when refresh is not offered.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; onCreate sets it together with
     * playlistExpandable, and it survives recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is up; its OK and cancel clear it, and it is saved as
     * ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Playlist.PlaylistLoader trackAdapter;
    /**
     * The control views are looked up lazily and cached. onStop clears trackTitleView and seekBar
     * so they are looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int currentIndex = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index kept across the
     * settings page and the permission prompt; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon tints, replaced in applyThemeColors: shuffleColor marks an active mode and the main
     * controls, and repeatColor marks an inactive mode.
     */
    private int shuffleColor = -536870913;
    private int repeatColor = -536870913;
    /**
     * Context-menu switches; with these values only sharing is offered among the sound and share
     * actions.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink tick gives the elapsed-time label; each tick flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra on first creation, or -1 for none. It is used by
     * whichever of refreshList or onServiceConnected first sees both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection;
    {
        // The binder is a ServiceBinder, and the service is read through its serviceRef. The
        // result may be null, which the steps below check before using it.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
                serviceBound = true;
                // The UI is refreshed before the playlist hand-off, so it first shows whatever the
                // service already plays.
                refreshPlaybackUi();

                if (audioService != null && isPlayingThisPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                // Without a playlist yet, the hand-off waits for refreshList or a playlist
                // broadcast, which call syncServicePlaylist or playTrack themselves.
                if (playlist == null || audioService == null) {
                    // Nothing to do
                }
                else {
                    Playlist playlist = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced by this activity's playlist,
                    // with auto resume turned off.
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio177950.this.playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's object, so both sides share one current index, and the
                        // adapter is pointed at it.
                        if (Audio177950.this.playlist.isSamePlaylist(playlist)) {
                            Audio177950.this.playlist = playlist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            AudioListAdapter audioListAdapter = (AudioListAdapter)trackList.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // A pending auto-play request is served here and cleared. autoPlayTrack takes
                    // precedence, and autoPlayPending alone plays track 0.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The mode icons are refreshed last, so they are right even when no playlist was
                // handed over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                updateShuffleIcon(shuffleMode);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                updateRepeatIcon(repeatMode);
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // sets it to null.
                serviceBound = false;
            }
        };
    }

    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection;
    {
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                // Once bound, the cache service is given its data file through setCurrentFile and
                // then mergeAndDelete. Only after these two calls is a new sync task created and
                // started, so it reads records from the file chosen here.
                audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio177950_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio177950.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                trackAdapter = null;
            }
        };
    }

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time label between visible and invisible; resetBlink stops
        // the ticks and leaves the label visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run posts itself again on the seek bar
     * only if isPlaying is still true, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means unknown; the bar receives -1, which ProgressBar clamps to
                // its minimum, and the label reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks Audio177950_PlaylistManager to build the full playlist from the four track resource
     * arrays and save it as Audio177950_playlist.json. Before that, a playlist built with no
     * tracks but with this screen's id, AUTOMATIC expand mode, current modes and owner class is
     * put in the manager's slot. The answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Built with the application context, so the request does not hold on to this activity
        // instance.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177950.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177950_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177950/playlist_90";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177950_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177950_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177950_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177950_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177950_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177950_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner starts right after the request is sent; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    /**
     * maxAgeMillis is the maximum age of the saved file in milliseconds. onCreate and onRestart pass 86400000
     * (24 × 60 × 60 × 1000, one day); onCreate passes 0 while track info is showing or being
     * restored. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Unlike expandPlaylist, a load shows no spinner and puts nothing in the manager's slot
        // first.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177950.PlaylistManager.action.LOAD", null,
                this, Audio177950_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177950_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is kept in
     * startProgressWhenReady. onCreateOptionsMenu starts it once the item is found, and the flag survives
     * recreation through the saved state.
     */
    private void startRefreshSpinner() {
        boolean flag;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            flag = false;
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Also clears the pending request, so a menu built later does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Scrolls to the row saved by saveState under listIndex, or to the top when nothing was saved;
     * mode 0 is MODE_PRIVATE.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            int i = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Gives the base activity the class names from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row index as its item id and
     * the action as its group id, which onContextItemSelected switches on. A playlist whose
     * isValidIndex rejects the row adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    // Track info (group 6) needs a real item. A null item gets the generic header
                    // but still the sound and share entries.
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, as reported by hasTelephony.
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A negative position means no row and is ignored; a row tap plays that track and logs a Play
     * event.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getString(R.string.Audio177950_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio177950");
        }
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the content ad into its layout after the base class has refreshed its own ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter the first time, otherwise points it at the current playlist. Then it
     * restores the saved scroll position and serves a pending auto-play request once the service
     * is bound.
     */
    private void refreshList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(
                        new AudioListAdapter(
                                this,
                                Audio177950.this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio177950));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter)trackList.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the player is stopped, or paused on another
                    // playlist, so a service that is playing is left alone; the request is cleared
                    // either way. Example: launched with AutoPlayTrack 2 while another playlist is
                    // paused, track 2 starts here.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    // Nothing pending, so the method returns before clearing autoPlayPending.
                    return;
                } else {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist's current index to i. Then, if the adapter has an item at i and the
     * service is bound, it hands the playlist to the service and sends the service's play action
     * with TRACK_INDEX i.
     */
    private void playTrack(int i) {
        Intent intent;
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The item is taken from the adapter, not the playlist, so trackList must already exist.
        AudioListAdapter audioListAdapter = (AudioListAdapter)trackList.getAdapter();
        if (audioListAdapter != null) {
            audioItem = (AudioItem)audioListAdapter.getItem(i);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing trackTitleView makes refreshPlaybackUi take the service's now-playing text,
            // since it only replaces the title when the view is null or shows no track.
            trackTitleView = null;
            // If the connection has dropped, the play intent itself is used to bind again, and
            // onServiceConnected then runs refreshPlaybackUi.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Puts the activity's playlist in the manager's slot and asks the manager to write
     * Audio177950_playlist.json; the answer is PLAYLIST_SAVED, which changes nothing on screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177950.PlaylistManager.action.SAVE", null, this, Audio177950_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177950_playlist.json");
        Audio177950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Dispatches the control-bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play sends the playlist's current index, or 0 without a playlist; before the service
            // binds the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio177950_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177950");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go through it. Otherwise
            // they only move the playlist's own selection and redraw the rows; without a playlist
            // a toast explains.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and reports the new state
            // in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each step.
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
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when shuffle turns on. Then it updates the icon, stores the mode under PLAYLIST_MODE and
     * shows the status text when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean randomizingCurrentPlaylist = true;
                if (playlist != null) {
                    // When the service's playlist already has the same order as the activity's
                    // freshly shuffled one, it is not shuffled again, so the two lists stay in
                    // step.
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        randomizingCurrentPlaylist = false;
                    }
                }
                if (randomizingCurrentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key first, so the stored mode wins over any playlist's
                // own mode from then on.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE gets the active tint, and SEQUENTIAL or any other value
     * gets the default icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    break;
                case SHUFFLE:
                    color = shuffleColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat on the service directly and on the activity's playlist. Then it updates the
     * icon, stores the mode under REPEAT_MODE and shows the status text when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and the others the plain repeat icon. ONE_TRACK and
     * ALL_TRACKS end with the active tint, and OFF or any other value with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The item id is the row index and the group id the action. An id of -1, or a group not
     * handled here, goes to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Sound actions first need write-settings access and then storage permission. Each
            // detour stores the group and row in the pending fields so the action can resume
            // afterwards.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, i);
                    } else {
                        requestWriteSettings(1, i);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, i);
                    } else {
                        requestWriteSettings(2, i);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, i);
                    } else {
                        requestWriteSettings(3, i);
                    }
                }
                break;
            case 4:
                // Share sends a plain-text SEND intent with describeTrack's text, or a title from
                // AdGate inside listening_to when that text is empty. A missing item or playlist
                // shows a toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String s = describeTrack(audioItem);
                            if (s.length() == 0) {
                                s = AdGate.getTitle(this, currentIndex);
                                s = getString(R.string.listening_to, s);
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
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
                break;
            // Groups 14 and 15 both play the row and log a Play event.
            case 15:
            case 14:
                playTrack(i);
                getEventName();
                getString(R.string.Audio177950_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177950");
                break;
            // Pausing (16) and stopping (17) act only when the row is the current track of the
            // playlist the service holds; auto resume is turned off first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsPlaying && playlist.isCurrentIndex(i)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsPlaying && playlist.isCurrentIndex(i)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of the playing playlist, the service seeks to 0 and the row's
            // cached size is zeroed. Any other row only has its cached size zeroed, which needs
            // the bound cache service. The list is redrawn after either case.
            case 18:
                boolean stopAndDeselect = false;
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsPlaying && playlist.isCurrentIndex(i)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(i), 0);
                        }
                        stopAndDeselect = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(i), 0);
                        stopAndDeselect = true;
                    }
                    if (stopAndDeselect) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cache entry through the bound cache service or, when it is not
            // bound, through a DELETE intent to it.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheServiceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(cacheServiceIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // pendingItem is set before showDialog(3) because onPrepareDialog for the progress
            // dialog reads it to start the lookup.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a downloadable, non-live track without auto-play, either directly or
            // through a DOWNLOAD intent when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheServiceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; when it is not bound, the request is
            // dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Download-and-play: a PendingIntent for the service's PLAY action goes with the
            // download request. It carries the row index, playlist id, manager prefix, optional
            // title and a second PendingIntent that reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new IdGenerator request code; with flags 0, a
                        // matching earlier PendingIntent would otherwise be reused with its old
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177950_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio177950_PlaylistManager.createLoadIntent(this, "Audio177950_playlist.json");
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getString(R.string.Audio177950_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177950");
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out, adds the URI for remote
     * items, falls back to the bare URI without a title, then wraps the result in listening_to.
     * Example: title "Psalm 23", no artist, album "Psalms", year "1611" gives "Psalm 23 (Psalms,
     * 1611)".
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemTitleLower;
                String trackMetaArist = item.artist;
                boolean artist = trackMetaArist != null && trackMetaArist.length() > 0;
                String trackMetaAlbum = item.album;
                boolean album = trackMetaAlbum != null && trackMetaAlbum.length() > 0;
                String trackMetaYear = item.year;
                boolean year = trackMetaYear != null && trackMetaYear.length() > 0;
                if (artist || album || year) {
                    itemTitleLower = itemTitle + " (";
                    if (artist) {
                        itemTitleLower += trackMetaArist;
                        if (album) {
                            itemTitleLower = itemTitleLower + ", " + trackMetaAlbum;
                        }
                        if (year) {
                            itemTitleLower = itemTitleLower + ", " + trackMetaYear;
                        }
                    } else if (album) {
                        itemTitleLower += trackMetaAlbum;
                        if (year) {
                            itemTitleLower = itemTitleLower + ", " + trackMetaYear;
                        }
                    } else if (year) {
                        itemTitleLower += trackMetaYear;
                    }
                    result = itemTitleLower + ")";
                } else {
                    result = itemTitle;
                }
                // A remote item's URI follows the title after a space, so the shared text also
                // names where it plays from.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the URI alone is used; a null or empty URI leaves the text empty
                // before wrapping.
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Ends the lookup, then on the main thread replaces the progress dialog with the info dialog,
     * filled from item and info and scrolled to the top. The logged label depends on isNewBadHtml
     * for the item's URI.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The answer of the stream's status page.
     */
    static void showTrackInfo(Audio177950 activity, AudioItem item, TrackMetadata2 info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177950 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    static void updateTrackInfoViews(Audio177950 activity) {
        // Only puts the info dialog's saved scroll offset back at the top.
        activity.infoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177950 activity) {
        activity.removeDialog(2);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
        String shoutcastText;
        // TrackMetadata2.empty() is compared by reference. Without info only the title and an empty
        // stream section remain.
        if (info != null && info != TrackMetadata2.empty()) {
            // Example: item title "Psalms" with song title "Psalm 1" gives "Psalms", two line
            // separators, then "Psalm 1"; an empty song title leaves just the item title.
            String property = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + property + property + info.getSongTitle() : item.title;
            // The stream section lists, one per line: online or offline (online when status is
            // nonzero), current and unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty on both paths, so onPrepareDialog hides those
        // sections; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Checks external storage, the playlist, a valid item, that it is not a live stream and, for
     * ringtones, a phone radio, each failure with its own toast. Then it passes the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int stringId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this,
                                getString(stringId, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        int stringId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this,
                                stringId,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    int stringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this,
                            stringId,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                int stringId = R.string.error_no_playlist;
                Toast.makeText(this,
                        stringId,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            result = canWrite;
        }
        return result;
    }

    /**
     * Stores the pending action, then asks the user. OK opens the system write-settings page for
     * this package with request code 50, answered in onActivityResult; Cancel or dismissing the
     * dialog clears the pending action.
     */
    private void requestWriteSettings(int request, int index) {
        pendingPermissionRequest = request;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * On return from the settings page the grant is checked again. If granted, the stored action
     * continues to the storage-permission step; otherwise it is dropped. Every result, code 50
     * included, also goes to the base class.
     */
    @Override
    public void onActivityResult(int req, int res, Intent data) {
        switch (req) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                        checkStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(req, res, data);
    }

    /**
     * The group number doubles as the permission request code, so onRequestPermissionsResult can
     * switch on 1, 2 or 3. When the permission is already granted, the sound is set at once; when
     * a rationale is due, a confirm dialog asks first.
     */
    private void checkStoragePermission(int request, int index) {
        pendingPermissionRequest = request;
        pendingPermissionIndex = index;
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionRequest, which holds the same value as the
                                // request stored above, as the request code.
                                ActivityCompat.requestPermissions(Audio177950.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            switch (request) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending fields are cleared here only after the immediate path; the dialog and
            // prompt paths keep them for their callbacks.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * An empty grantResults array, as when the prompt is interrupted, counts as denied. The row
     * comes from pendingPermissionIndex, and the pending fields are cleared for every request
     * code, including the ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        switch (request) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Rebuilds the control bar from the service. With no service, or another playlist in the
     * service, it shows a disabled idle bar titled no-track. Otherwise it enables seeking, sets
     * the maximum and position, starts the poll while playing and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        int trackLength;
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) Audio177950.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    trackLength = audioService.getDuration();
                    seekBar.setMax(trackLength);
                    // The title is taken from the service only when there is no view yet or the
                    // title shows nothing useful, so text set by a broadcast is kept.
                    if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String title;
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        title = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        title = "0:00";
                    }
                    setTimeCurrent(title);
                    trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        title = TimeFormatter.format(trackLength);
                    } else {
                        title = "0:00";
                    }
                    setTimeTotal(title);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // The poll first runs one second later and keeps posting itself while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count; setProgress calls from the poll and
                        // broadcasts arrive with fromUser false. When the service holds another
                        // playlist, the label moves but the service does not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Shows pause while this playlist plays and play otherwise; a true argument counts only when
     * the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int play = isPlayingThisPlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int pause = isPlayingThisPlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(pause);
        }
    }

    /**
     * Each label setter looks up its view on first use and caches it, and does nothing while the
     * view is missing.
     */
    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored even when the view is missing, so it can be saved as StatusText and
        // shown later.
        this.trackTitle = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queuing several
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

    /**
     * Mode preferences live in a named file, separate from getPreferences, which holds the list
     * position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins. The playlist, the service and OFF are fallbacks only when no
     * preferences object is returned, and since a missing key reads as OFF, a fresh install gets
     * OFF rather than the playlist's mode.
     */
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
        if (prefs != null) {
            // valueOf throws if the stored text is not a RepeatMode constant name.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored text is not a ShuffleMode constant name.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and the playlist's player
     * state and current index in the activity's own preferences. onPause and refresh call it.
     */
    private void saveState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences localPrefs = getPreferences(0);
            if (localPrefs != null) {
                SharedPreferences.Editor editor = localPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playlistPlaybackState = playlist.playerState.name();
                        editor.putString("playerState", playlistPlaybackState);
                        int playlistCurrentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playlistCurrentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * for the file at the service's path on disk. CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches compares with the playlist field, which both callers set to
                // newPlaylist beforehand. When it is false and the service holds another playlist,
                // the method returns and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it points at the item the
                    // service plays. Otherwise that item is searched for in the new playlist,
                    // first with indexOf and then by URI. Example: if index 4 no longer holds the
                    // playing item and the new playlist has it at 6, index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or any other index the new playlist rejects, leaves its
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, which saveState later stores
                // as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Zeroes the bar and the elapsed label, looking up the bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private static boolean isExternalStorageMounted() {
        // The text compared is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The common guard: true only when the service is bound, a playlist exists and isSamePlaylist
     * matches it with the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean present = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                present = true;
            }
        }
        return present;
    }

    private boolean hasTelephony() {
        // When no TelephonyManager is returned the device is treated as having telephony;
        // otherwise any phone type other than NONE counts.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops blinking and leaves the label visible; before the label has been looked up, the call
     * does nothing.
     */
    private void resetBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177950_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // The static helper answers for every instance, using the identifier passed here.
        return sharedActivityState.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(int themeHighlightType, int themeTextColor) {
        // -1 means no value. The control bar then keeps its background, and applyThemeColors
        // resolves the text color from the toolbar theme.
        if (themeHighlightType != -1) {
            backgroundColor = themeHighlightType;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(themeTextColor);
    }

    /**
     * shuffleColor becomes the main tint, either the given color or the toolbar theme's text
     * color, and repeatColor a secondary tint derived from it. With -1 and no toolbar theme,
     * shuffleColor keeps its earlier value. The main tint colors play, pause, previous, next,
     * title and times, and the secondary one the two mode buttons.
     */
    private void applyThemeColors(int toolbarItemTextColor) {
        if (toolbarItemTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarItemTextColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                shuffleColor = toolbarItemTextColor;
            }
        } else {
            shuffleColor = toolbarItemTextColor;
        }
        repeatColor = shuffleColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), shuffleColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(shuffleColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(shuffleColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(shuffleColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(shuffleColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(shuffleColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(shuffleColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(repeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(repeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(shuffleColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls and the list, restores saved state, then gets a playlist. While the
     * manager is loading or expanding, it waits for that broadcast. For expandable tracks it
     * requests a load. Otherwise it builds the playlist from the resource arrays and shows it at
     * once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177950_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in their fields; the other buttons only need their
        // click listener.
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
        // The RecyclerView is assumed present in audio_main; later code calls it without a null
        // check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // A non-null bundle means recreation: dialog texts, scroll offset, title and spinner flags
        // come back under the keys onSaveInstanceState writes.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running, which also counts as restoring track
            // info and shortens the load age to 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            trackTitle = bundle.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on first creation, so a rotation does not play the track
        // again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio177950_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177950_track_types,
                    R.array.Audio177950_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built directly from the four resource arrays with the
                // stored modes, then shown through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177950/playlist_90";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio177950_track_files,
                        R.array.Audio177950_track_titles,
                        R.array.Audio177950_track_descriptions,
                        R.array.Audio177950_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will bring the playlist. A first
            // creation only works out the flags, and a running expansion shows the spinner.
            if (bundle == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177950_track_types,
                        R.array.Audio177950_track_files);
            }
            if (Audio177950_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the info dialog, built once around infoDialogView, and its OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; its cancel stops a running
     * lookup and removes the dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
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

    /**
     * Pins share to the action bar or removes it, and keeps refresh only when needsRefresh is set.
     * A spinner asked for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the pending item and service references before the
        // base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items return false after applying the mode, so the base class also sees them.
     * Any other item not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Go-to-current-track only shows a toast on this screen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, then re-expands the playlist from its
            // sources.
            case R.id.refresh:
                {
                    saveState();
                    expandPlaylist();
                    getEventName();
                    getString(R.string.Audio177950_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio177950");
                    Analytics.logEvent("Audio", "Refresh", null);
                    handled = true;
                    break;
                }
            // The repeat items need a playlist; without one they pass to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // The share text prefers the service's now-playing text plus the URI of a
                    // remote current item. Next comes the playlist's current track through
                    // describeTrack, and last a title from AdGate inside listening_to.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AdGate.getTitle(this, currentIndex)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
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
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground, and
     * clears the retained marker.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        activityRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2, it fills every section of the info view,
     * hiding empty ones, and restores the scroll offset when a description is shown. For 3, it
     * starts the lookup for pendingItem with the task that fits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried only when their URI differs from lastBadHtml; a URI
                // equal to it gets the info dialog at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataLoader.ResultListener listener = new Audio177950$16(this, item);
                        MetadataLoader streamTask = new MetadataLoader(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                pendingItem = item;
                MetadataCallback listener = new Audio177950$17(this, item);
                // Assets are opened inside the playlist folder when it is set. Example: folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio177950$18(this, item));
                        }
                        return;
                    }
                }
                // Other files are read with StreamInfoTask from their URI.
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a runnable is posted and the error is logged.
            if (handler != null) {
                handler.post(new Audio177950$19(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back from stopped: an EXPANDED status triggers a new expansion and a SAVED one loads
     * the file if it is at most a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177950_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back; the info dialog's scroll offset is taken from its view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", trackTitle);
    }

    /**
     * Binds the audio service with a START intent and also the cache service, registers the three
     * local receivers and refreshes the controls. Each step is guarded by a flag or field, so a
     * repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177950.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers, and
     * drops the cached title view and seek bar.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio177950_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The blinking stops here; onServiceConnected starts it again while paused.
        resetBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for any non-null URL other than the one last stored in lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Saved as LastBad7Html in the instance state and read back in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing the dialog with back goes to the cancel listener.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
}
