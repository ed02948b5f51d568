/*
 * Shows one audio playlist as a list with transport controls, drives playback through a bound
 * AudioService, and uses a bound AudioCacheService to track downloaded copies of tracks. The
 * playlist is built directly from resource arrays or, when those arrays make it expandable, is
 * loaded or expanded by the Audio177930_PlaylistManager service. That service returns its results
 * as local broadcasts and through its static last-playlist slot. onStart binds the services and
 * registers the receivers, and onStop saves, unbinds and unregisters. The playlist field is
 * reconciled with the service's playlist on connect and after each load, and shuffle and repeat
 * modes are stored in preferences and pushed to both copies.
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

/**
 * Registers itself as the click listener for the control buttons and as the adapter's context-menu
 * and item-click listener, so row taps and long presses come back into playTrack and
 * onContextItemSelected.
 */
public class Audio177930 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog: 2
     * is the finished track info dialog and 3 is the indeterminate progress dialog shown while the
     * info is fetched.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GET_TRACK_INFO_ID = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track position in the item id, and onContextItemSelected switches on the group. The three
     * MENU_SET_ values also serve as permission request codes, so onRequestPermissionsResult can
     * switch on them directly.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_TRACK_INFO = 6;

    /**
     * onCreateItemContextMenu in this class adds none of the cache, stream, pause, stop, reset or
     * delete groups; onContextItemSelected is the only place that handles them.
     */
    private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_CANCELDOWNLOAD = 13;

    private static final int MENU_STREAM = 14;
    private static final int MENU_DOWNLOAD = 15;

    private static final int MENU_PAUSE_BUTTON = 16;
    private static final int MENU_STOP_BUTTON = 17;

    private static final int MENU_CACHE_RESETITEM = 18;
    private static final int MENU_CACHE_DELETEITEM = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue the sound-setting chain.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean debugEnabled = true;

    /**
     * Single static helper shared by every instance; checkAccess asks it whether this activity is
     * enabled.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. It may be a separate object from the service's playlist, so
     * isSamePlaylist is used to compare them. It is replaced after a load or expansion broadcast
     * and by the service's own object when both describe the same list.
     */
    private Playlist playlist;

    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState, restored
     * in onCreate and applied in onPrepareDialog, and showTrackInfo resets it to 0 for new
     * content.
     */
    int infoScrollY;

    /**
     * Text sections of the track info dialog, kept in fields so they survive recreation through
     * the saved state bundle. onPrepareDialog hides each section whose string is null or empty,
     * and showTrackInfo sets artist, album and year to empty strings.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * True while the info dialog is meant to be open; the dialog's OK and cancel handlers clear
     * it. In onCreate it makes the playlist load use a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;

    /**
     * pendingItem is the track whose info is being fetched, saved as a parcelable so a lookup that
     * was in progress is re-run after recreation. infoTask is the running lookup; it is cancelled
     * when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    private TrackInfoLoader pendingTask;
    /**
     * When a live stream's URL equals this value, isNewHtml returns false and the info lookup
     * shows the title without fetching metadata. It is volatile and is kept across recreation
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Root view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View infoView;

    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and is kept in the saved state.
     */
    private boolean needRefresh;

    /**
     * playlistExpandable selects the load/expand path over direct building and gates saving in
     * onStop. reloadPending asks for track 0 to play once the service connects or the list
     * refreshes.
     */
    private boolean playlistExpandable;
    private boolean reloadPending;

    private boolean retaining;

    /**
     * Refresh menu item whose action view is expanded and collapsed to show progress. It is null
     * before the menu is created and when the item has been removed.
     */
    private MenuItem refreshItem;

    /**
     * Passed to AdGate.getTitle to build fallback share text; nothing in this class changes it
     * from -1.
     */
    int lastIndex = -1;

    /**
     * Remember which sound action and which track are waiting while a permission dialog or the
     * settings screen is open. -1 means nothing is pending, and every path that ends the chain
     * resets both values.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamSetting = PlayerType.STREAM;

    private int controlsColor;

    private Toast toast = null;

    /**
     * Starting tints for the control icons; applyThemeColors replaces them from the accent color
     * or the toolbar theme.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    private boolean cacheConnected;

    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true in onServiceConnected. bindPending is set when bindService is
     * called. onStop unbinds if either flag is set, so a bind that has not connected yet is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private PlaylistCacheTask cacheTask;

    // Allow ringtone, notification sound, alarm sound, and share
    //   options on context menu.
    private boolean ringtoneAllowed = false;
    /**
     * Only share starts out allowed. Nothing in this class assigns these flags, so the ringtone,
     * notification and alarm entries are never added, and their handlers check the same flags
     * before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share action is shown in the options menu or removed from it.
     */
    private boolean shareVisible = true;

    private boolean timerVisible = false;

    /**
     * Created when the activity is constructed, so it is tied to that thread's looper. Lookup
     * callbacks post dialog work through it so the work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played by
     * onServiceConnected or refreshList, whichever gets there first with a playlist and a service,
     * and is then set back to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle. Callers compare it with the no_track string to tell a
     * placeholder title from real status text.
     */
    private String statusText;
    /**
     * Each tick flips the current-time view between visible and invisible, so the time blinks
     * while playback is paused. It is started on the Paused state and stopped by stopBlink, which
     * also forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // timerVisible holds what the next tick shows and is then inverted, so successive
                // ticks alternate VISIBLE, INVISIBLE, VISIBLE.
                if (timerVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timerVisible = ! timerVisible;
            }
        }
    });

    /**
     * View references are looked up lazily on first use. onStop clears seekBar and trackTitleView
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the
     * service is playing this activity's playlist, so another list's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the state extra is null or names no PlaybackState
                // constant, so the service must send a constant's exact name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // updatePlaybackUi reloads duration and position and starts the one-second
                // progress polling; blinking stops because playback resumed.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // While preparing, the track has no position yet, so the bar and time are reset to
                // zero and the title comes straight from the service.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // onStop may have cleared seekBar, so it is looked up again before being
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();

                    // The title is left alone when statusText is null or equals the no_track
                    // string. Any other text, including a message shown from an ERROR broadcast,
                    // is blanked.
                    if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                        // Not in error situation, just clear and leave blank
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so rows can show the current track's play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which
                    // updatePlaybackUi sets from getDuration, and TimeFormatter formats it for
                    // display.
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Non-empty text is blanked when
                // the service has stopped and the title shows something other than null or
                // no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                        // Not in error situation, just clear and leave blank
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and is stored in statusText, so later
                // Stopped or now-playing broadcasts treat it as real status text.
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt
     * Audio177930_PlaylistManager.getLastPlaylist(), NOT_LOADED starts an expansion from
     * resources, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one. A service holding no playlist counts as the same list; an
                // unbound service gives false.
                boolean samePlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                             || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap so the new playlist inherits the modes currently
                // in effect; getRepeatMode and getShuffleMode prefer the values saved in
                // preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local shadows the field; the field is reached as Audio177930.this.playlist
                // in the lines below.
                Playlist playlist = Audio177930_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio177930.this.playlist = playlist;
                    Audio177930.this.playlist.repeatMode = repeatMode;
                    Audio177930.this.playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the adapter already sees the current index and
                    // player state carried over from the service.
                    applyLoadedPlaylist(Audio177930.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio177930.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Blinking stopped in onStop, so a paused session shows the blinking time
                    // again once the new list is in place.
                    if ((audioService != null) && isPlayingThisPlaylist()
                             && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load returned no playlist, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                             || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio177930_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio177930.this.playlist = playlist;
                    Audio177930.this.playlist.repeatMode = repeatMode;
                    Audio177930.this.playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio177930.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio177930.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist, so the refresh
                // indicator does not stay expanded.
                stopRefreshAnimation();
            }
            else if ("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so it must be a PlaylistStatus constant
                // name. Only ERROR_EXPANDING does anything here.
                String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Carries the audio service's current track and play state over to the
         * loaded playlist and hands the playlist to the audio service.
         * @param loadedPlaylist - the playlist that was just loaded
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            if ((audioService == null) || (loadedPlaylist == null)) {
                return;
            }
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (! audioServicePlaylist.matches(playlist)) {
                    if (! audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when the item at that index is its current
                    // item. Otherwise the current item is searched in the loaded list, first with
                    // indexOf and then by URI. Example: service index 4 holds its current track,
                    // so the loaded list's index becomes 4 if valid. If that slot held another
                    // item and the current track sits at 7 in the loaded list, the index becomes
                    // 7.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || ! AudioItem.areSame(audioServicePlaylist.getItem(index),
                                                audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loadedPlaylist.indexOf(track);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so list rows show the right state
                // immediately.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist, when its list matches the loaded one, or
            // when the index was carried over. In each case the service takes over the loaded
            // object and its start index is reset.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Taken from the binder on connect and kept after a disconnect; onDestroy sets it to null.
     * Most callers check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service comes from serviceRef.get() on the binder, and the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()
                     && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the playlists. An empty service gets this activity's list. A service
            // holding the same list gives its object to the activity and adapter, so both share
            // one current index and order. A different non-empty list is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if ((otherPlaylist == null) || (otherPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // refresh the list
                        AudioListAdapter adapter
                                = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }

                // An autoplay track from the launching intent takes priority over reloadPending,
                // which would play track 0. Both are cleared so they play only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // the service's modes once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept; bindPending still tells onStop to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Points the cache service at audio_cache.dat and passes it Audio177930_cache.dat
            // through mergeAndDelete before the reconciliation task starts, so the task reads the
            // entries after those calls.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheConnected = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio177930_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio177930.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingTask is cleared together with the connection flag, so onStart binds the cache
            // service again next time.
            cacheConnected = false;
            pendingTask = null;
        }
    };

    /**
     * Runs in the background, walking every track to align each cache entry's flag and state with
     * the files on disk and with the service's playback. It returns whether anything changed so
     * onPostExecute can redraw the list. The owner activity is assigned before execute, and onStop
     * cancels the task, which the loops check before each track.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Boolean, Object> {

        Audio177930 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without a playlist and a bound cache service, nothing is checked and the result is
            // false.
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                boolean sameList;
                AudioItem playlistCurrentItem;
                if (audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() stands as the
                    // current item so no track here counts as current.
                    sameList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    playlistCurrentItem = (sameList ? audioService.getCurrentItem() : AudioItem.empty());

                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(playlistCurrentItem);
                            // Only entries the cache service already knows are adjusted; unknown
                            // paths are skipped.
                            if (activity.cacheService.isAvailable(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A flagged entry loses its flag when caching is disabled or its
                                // file is missing. With caching disabled, every flagged entry is
                                // unflagged.
                                if (cacheItem.cached) {
                                    boolean cached = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                    if (! cached) {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state from the entry fetched above, not a fresh read
                                // after the updates.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading unless
                                // the track cannot be downloaded or is a live stream.
                                if (autoCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((! sameList) || ! isCurrent) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service, even for paths the
                            // cache does not know: STREAMING or PLAYING while playing, PAUSED
                            // while paused. A stopped service leaves the status unchanged.
                            if (sameList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service there is no play state to mirror, so only the
                    // file-presence checks run.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.isAvailable(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                if (cacheItem.cached) {
                                    boolean cached = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                    if (! cached) {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                        if (cached) {
                                            activity.cacheService.setItemFlag(path, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && (activity.recyclerView != null)){
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, resolved by the
     * cache service, exists on disk.
     */
    private boolean isFileCached(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service before sending the play action, so the play
            // button can switch the service from another list to this one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio177930.this, audioService.getClass());
                    // The playlist's current index goes in the TRACK_INDEX extra; without a
                    // playlist, 0 is sent.
                    int index = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.belnorex.bible.king.james.extra.TRACK_INDEX",
                            index);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    analyticsEventName();
                    getString(R.string.Audio177930_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177930");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio177930.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio177930.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the list's selection moves and the rows redraw, and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio177930.this, audioService.getClass());

                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio177930.this, audioService.getClass());

                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, and the toast states the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; other modes
                // are ignored.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    protected final void applyColors(int actionBarColor, int accentColor) {

        // -1 means no action bar color was given, so the controls keep their background. Icon
        // tints are applied in either case.
        if (actionBarColor != -1) {
            controlsColor = actionBarColor;

            LinearLayout controlsLayout
            = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list scroll position uses
     * getPreferences, the activity's own file, instead.
     */
    private SharedPreferences getPrefs() {
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", mode);
    }

    private void applyThemeColors(int accentColor) {
        // With no accent color, the toolbar theme's text color becomes the active tint. If that
        // theme attribute does not resolve, activeTint keeps its earlier value.
        if (accentColor == -1) {
            // Get the theme color
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, styleResId));
                activeTint = accentColor;
            }
        }
        else {
            activeTint = accentColor;
        }

        // The inactive tint starts equal to the active one and becomes the theme's secondary text
        // color when the theme resolves. Shuffle and repeat start inactive, and their update
        // methods switch them later.
        inactiveTint = activeTint;
        int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.wrapTheme(this, styleResId), activeTint);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeTint);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeTint);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        String name = Audio177930.this.getString(R.string.Audio177930_activity_title);
        return name;
    }

    @Override
    protected final boolean checkAccess() {
        // Asks the shared helper whether this activity may open, passing the literal key none.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // The banner is reloaded into contentAdLayout after the superclass refresh.
        super.refreshAds();
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, banner);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for valid positions. Each uses the action as group id and the
        // position as item id, which onContextItemSelected splits apart again. A missing track
        // gets the generic header and no info entry.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GET_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone radio; isPhoneDevice counts a
            // missing TelephonyManager as a phone.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored before any playback starts.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getString(R.string.Audio177930_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177930");
    }

    /**
     * Builds share text wrapped in the listening_to format. Example: title Intro, artist Band, no
     * album, year 1999 gives "Intro (Band, 1999)". A remote track appends a space and its URI.
     * With no title, the URI alone is used, and a null track gives empty text inside the format.
     */
    private String getListeningToText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                boolean needComma = false;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        needComma = true;
                    }
                    if (hasAlbum) {
                        if (needComma) {
                            text += ", ";
                        }
                        text += album;
                        needComma = true;
                    }
                    if (hasYear) {
                        if (needComma) {
                            text += ", ";
                        }
                        text += year;
                    }

                    text += ")";
                }
                else {
                    text = title;
                }

                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            }
            else {
                title = track.uri;
                if ((title != null) && (title.length() > 0)) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Clears the lookup state first, then posts the dialog work through the handler, so a lookup
     * callback on another thread can call it. The posted work closes the progress dialog, fills
     * the info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GET_TRACK_INFO_ID);

                    String shoutcastInfo;

                    // Without metadata, or with the empty marker, only the item title is shown and
                    // the statistics section stays empty, so onPrepareDialog hides it.
                    if ((metadata == null) || (metadata == TrackMetadata2.empty())) {
                        shoutcastInfo = "";
                        infoTitle = item.title;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: item
                        // Radio with song Tune gives Radio, two line separators, then Tune.
                        infoTitle = (metadata.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                        : item.title);
                        // The statistics are one line each: online or offline depending on whether
                        // status is non-zero, current and unique listeners, peak, max, and bitrate
                        // last with no trailing separator.
                        shoutcastInfo
                            = (getString(
                                    (metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                        + lineSeparator);
                        shoutcastInfo
                                += getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                        + lineSeparator;
                        shoutcastInfo
                                += getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + lineSeparator;
                        shoutcastInfo
                                += getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + lineSeparator;
                        shoutcastInfo
                                += getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    infoShoutcast = shoutcastInfo;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    // The analytics value records whether the URL differs from lastBadHtml.
                    boolean validHtml = isNewHtml(item.uri);
                    String valueText = (validHtml ? "Valid 7.html": "Invalid 7.html");
                    Analytics.logEvent("Audio", "Show Track Info", valueText);
                }
            });
        }
    }

    /**
     * Shows the figures of a stream, or its title alone where none came.
     */
    static void setTrackInfoViewContents(Audio177930 activity, AudioItem item, TrackMetadata2 metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void releaseMetadataRetriever() {
        infoTask = null;
        pendingItem = null;
    }

    void addAmazonTags() {
        // Only resets infoScrollY, so the next info dialog opens at its top.
        infoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void loadAdInfo() {
        removeDialog(DIALOG_TRACK_INFO_ID);
    }

    private static String analyticsEventName() {
        String activityName = "Audio";
        // Lowercases the activity type and adds _event; "Audio" gives "audio_event".
        String analyticsEventName = activityName.toLowerCase() + "_event";
        return analyticsEventName;
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or one equal to lastBadHtml; a null lastBadHtml matches no URL.
        return ((url != null) && ! url.equals(lastBadHtml));
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument. The
        // cancel listener covers back-press and outside-touch dismissals.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Maps the three RingtoneManager types to display names; any other type throws, and every
        // caller here passes one of the three.
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the
            // drawable and uses the active tint. Other values get the inactive look and return
            // early.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;
            case SHUFFLE:
                color = activeTint;
                break;
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Shuffling this list and the service's list separately keeps them in step. The service
        // list is reshuffled only when its order differs from this one's. When both fields hold
        // the same object after onServiceConnected, it is shuffled once and hasSameOrder then
        // prevents a second shuffle.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? ! otherPlaylist.hasSameOrder(playlist) : true)) {
                otherPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by constant name under PLAYLIST_MODE with a synchronous
                // commit, and getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the active tint. The final
            // setColorFilter decides the tint.
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio177930.this,
                        R.attr.colorPrimary));
                color = activeTint;
                break;
            default:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service gets the mode first, then the local list, the icon and the preference under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playback is running and
        // the service holds this playlist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast is reused, so a quick run of messages replaces the shown text instead of queuing
     * separate toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void stopBlink() {
        // Forces the time view visible so blinking never stops with the time hidden; nothing
        // happens if the view has not been looked up yet.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            // Menu item isn't ready yet; start once the options menu is created
            pending = true;
        }
        // When the menu item does not exist yet, the flag defers the animation until
        // onCreateOptionsMenu finds the item.
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so later checks still
        // see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setAsSound(int index, int type) {
        // Checks run in this order: external storage mounted, playlist present, valid item, not a
        // live stream, and ringtones only on phone devices. Each failure shows its own toast. On
        // success, SetRingtoneService gets the item, the playlist folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Stores the track and shows the progress dialog; onPrepareDialog then starts the
            // actual lookup for pendingItem.
            case MENU_GET_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                }
                break;
            }
            // Sound actions first need the write-settings grant; requestWriteSettings leads back
            // into checkStoragePermission through onActivityResult, and setAsSound runs once
            // storage permission is also granted.
            case MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_RINGTONE, itemIndex);
                    }
                    else {
                        requestWriteSettings(MENU_SET_RINGTONE, itemIndex);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_NOTIFICATION, itemIndex);
                    }
                    else {
                        requestWriteSettings(MENU_SET_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case MENU_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_ALARM, itemIndex);
                    }
                    else {
                        requestWriteSettings(MENU_SET_ALARM, itemIndex);
                    }
                }
                break;
            case MENU_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    int messageResId = 0;
                    String text = "";
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // Builds a plain-text ACTION_SEND intent. The AdGate fallback applies
                            // only when the listening text is empty, and a toast explains a
                            // missing playlist or track.
                            text = getListeningToText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AdGate.getTitle(Audio177930.this, lastIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            messageResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        messageResId = R.string.error_no_playlist;
                    }
                    if (messageResId != 0) {
                        Toast.makeText(Audio177930.this, messageResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_CACHE_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    // Only downloadable tracks that are not live streams qualify.
                    if ((track != null) && track.isDownloadable() && ! track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so a
                        // later request is not folded into an earlier PendingIntent with equal
                        // intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // This play intent runs only after the download finishes. It carries the
                        // track index, playlist id, manager prefix, optional title, and a
                        // PendingIntent that loads Audio177930_playlist.json, so the service can
                        // restore the list without this activity.
                        Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177930_PlaylistManager.getActionPrefix());
                        if ((title != null) && ! title.isEmpty()) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio177930_PlaylistManager.createLoadIntent(this,
                                "Audio177930_playlist.json");
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download is started directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio177930_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177930");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if ((track != null) && track.isDownloadable() && ! track.type.isLiveStream()) {
                        // Without a bound cache service, the download is requested through a
                        // service intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", track.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.download(track.uri);
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_CANCELDOWNLOAD: {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case MENU_STREAM:
            case MENU_DOWNLOAD:
                playTrack(itemIndex);
                analyticsEventName();
                getString(R.string.Audio177930_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177930");
                break;
            case MENU_PAUSE_BUTTON:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio177930.this, audioService.getClass()));
                }
                break;
            case MENU_STOP_BUTTON:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio177930.this, audioService.getClass()));
                }
                break;
            case MENU_CACHE_RESETITEM: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // The current track of the active list is also rewound to position 0. In both
                    // cases the cache entry's size is set to 0, and the list is redrawn only if
                    // something was changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_DELETEITEM: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        // Without a bound cache service, deletion goes through a DELETE service
                        // intent carrying the track URI.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(track.uri);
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
        else {
            return super.onContextItemSelected(item);
        }
    }

    private void requestWriteSettings(int type, int item) {
        // The pending action and track are stored before the dialog opens. OK opens the system
        // write-settings screen for this package, whose result arrives in onActivityResult, and
        // any other button or a cancel clears them.
        pendingPermissionType = type;
        pendingTrackIndex = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Dialog or permission denied
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void checkStoragePermission(int type, int item) {
        // Pending values are stored first because the permission result arrives later in
        // onRequestPermissionsResult. Without the grant, a rationale dialog or a direct request
        // runs with the menu type as request code. With the grant, the sound is set at once and
        // the pending values cleared.
        pendingPermissionType = type;
        pendingTrackIndex = item;
        if (ContextCompat.checkSelfPermission(Audio177930.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the type stored above, so the
                                // request code matches a MENU_SET_ value.
                                ActivityCompat.requestPermissions(Audio177930.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Dialog or permission denied
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // The result arrives in onRequestPermissionsResult(), where the
                //   ringtone/alarm/notification is actually set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
            case MENU_SET_RINGTONE:
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_SET_NOTIFICATION:
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_SET_ALARM:
                setAsSound(item, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the MENU_SET_ type. An empty result array counts as a denial.
        // Pending values are cleared after any code, including codes passed on to the superclass.
        switch (requestCode) {
        case MENU_SET_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MENU_SET_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MENU_SET_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            // The result code is ignored; canWriteSettings is checked directly. The chain
            // continues only when both pending values are still set.
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Order matters here: the controls stub must be inflated before the buttons are looked up,
        // and the list must be ready before refreshList or a playlist broadcast uses it.
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177930_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's own root, which applyColors later finds
            // as R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must contain this view; later code uses recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringDialog;
        if (savedState != null) {
            // Restores dialog and title state. A saved pendingItem means a lookup was running,
            // which also counts as restoring a dialog.
            restoringDialog = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringDialog;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringDialog = true;
            }
            infoTitle = savedState.getString("TrackInfoTitle");
            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoYear = savedState.getString("TrackInfoYear");
            infoShoutcast = savedState.getString("TrackInfoShoutcast");
            infoDescription = savedState.getString("TrackInfoDescription");
            infoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringDialog = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if (intent != null && savedState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;

        // While the manager is idle, an expandable list is loaded from its JSON file with a max
        // age of 86400000 ms, 24 hours, or 0 when a dialog is being shown or restored. A
        // non-expandable list is built directly from the resource arrays with the saved modes.
        if (! Audio177930_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177930_track_types,
                    R.array.Audio177930_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((! showingTrackInfo && ! restoringDialog) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio177930/playlist_81";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio177930_track_files,
                        R.array.Audio177930_track_titles,
                        R.array.Audio177930_track_descriptions,
                        R.array.Audio177930_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start only recomputes whether the list is
            // expandable and waits for its broadcasts; an expansion in progress shows the refresh
            // animation.
            if (savedState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177930_track_types,
                        R.array.Audio177930_track_files);
            }
            if (Audio177930_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog's scroll view; if the dialog is not
        // showing, the earlier infoScrollY is not written.
        if (showingTrackInfo && (infoView != null)) {
            View scrollerView = infoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                infoScrollY = scrollerView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu is prepared; repeat falls back to the off entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleOptionItem
                        = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }


        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                default: break;
                }
                MenuItem repeatItem
                        = repeatSubMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_GET_TRACK_INFO_ID:
            // Cancelling the progress dialog cancels a running lookup and clears the pending
            // track, so a late result is not waited for.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                }
            });
            break;

        case DIALOG_TRACK_INFO_ID:
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in infoView so onPrepareDialog can fill it each time the
            // dialog is shown.
            infoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
            break;
        default: dialog = super.onCreateDialog(id); break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO_ID:
            // Each section shows a heading, a divider and its text only when the text is
            // non-empty; otherwise all three are hidden. A missing title shows the
            // track_has_no_title string.
            if ((showingTrackInfo) && (infoView != null)) {

                TextView infoTextView;

                infoTextView = (TextView) infoView.findViewById(R.id.title_text);
                if (infoTextView != null) {
                    String text;
                    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        text = infoTitle;
                    }
                    else {
                        text = getString(R.string.track_has_no_title);
                    }
                    infoTextView.setText(text);
                }

                View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                View artistLineView = infoView.findViewById(R.id.artist_line);
                infoTextView = (TextView) infoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(infoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = infoView.findViewById(R.id.album_heading);
                View albumLineView = infoView.findViewById(R.id.album_line);
                infoTextView = (TextView) infoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(infoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = infoView.findViewById(R.id.year_heading);
                View yearLineView = infoView.findViewById(R.id.year_line);
                infoTextView = (TextView) infoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(infoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                infoTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(infoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                View descriptionLineView = infoView.findViewById(R.id.description_line);
                infoTextView = (TextView) infoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(infoDescription);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        return;
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                    return;
                }

                // scrollTo is posted so it runs after the dialog's content has been laid out;
                // scrolling earlier would have no height to scroll through.
                final ScrollView scrollerView
                        = (ScrollView) infoView.findViewById(R.id.scrollview);
                if (scrollerView != null) {
                    scrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollerView.scrollTo(0, infoScrollY);
                        }
                    });
                }
            }
            break;

        case DIALOG_GET_TRACK_INFO_ID: {
            final AudioItem track = pendingItem;
            if (track != null) {
                // A live stream whose URL passes isNewHtml gets a MetadataLoader lookup; one that
                // fails the check shows its title right away with empty metadata.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingItem = track;
                        MetadataLoader task = new MetadataLoader(new Audio177930$16(this, track));
                        infoTask = task;
                        task.execute(new String[] {track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackMetadata2.empty());
                    return;
                }
                // Non-stream tracks share one MetadataCallback. Assets use an AssetInfoTask on a
                // file descriptor, and anything else uses a StreamInfoTask on the URI.
                pendingItem = track;
                MetadataCallback listener = new Audio177930$17(this, track);
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String filename = track.uri;
                        // A non-empty playlist folder prefixes the asset path: folder audio and
                        // URI a.mp3 give audio/a.mp3.
                        String sub = playlist != null ? playlist.folder : null;
                        if ((sub != null) && ! "".equals(sub)) {
                            filename = sub + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[] {afd});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio177930$18(this, track));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[] {track.uri});
                return;
            }
            // With no pending track, follow-up work is posted to the handler and the failure is
            // logged.
            if (handler != null) {
                handler.post(new Audio177930$19(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked. If the manager's status says EXPANDED, expansion runs
        // again; SAVED reloads the file with the 24-hour max age. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status
                    = Audio177930_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.belnorex.bible.king.james.Audio177930.PlaylistManager.action.LOAD", null, this,
                Audio177930_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177930_playlist.json");
        intent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.belnorex.bible.king.james.Audio177930.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177930_PlaylistManager.class);
        // The manager's last-playlist slot is seeded with an empty playlist that carries the id,
        // modes and owner class, before the EXPAND request with the resource array ids is sent.
        // The request also asks the manager to save the result to the JSON file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio177930/playlist_81";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio177930_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177930_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177930_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177930_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177930_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177930_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, and the saved scroll
        // position is reapplied each time.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio177930));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the service is stopped, or paused on a different list, so
            // current playback is never interrupted. The pending track is cleared whether or not
            // it played.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                if (! reloadPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Because the preference read has a default, the result is null only when getPrefs returns
        // null; the playlist, then the service, then OFF are used as fallbacks in that case.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key gives OFF; a stored string that names no constant makes valueOf throw.
        return ((prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key gives SEQUENTIAL; the value is written by setShuffleMode under
        // PLAYLIST_MODE.
        return ((prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null);
    }

    private void restoreListPosition() {
        // Reads listIndex from the activity's own preferences, default 0, and scrolls the list
        // there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 (none) saved as 0, along with the
            // playlist's player state and current index.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        streamSetting = PodcastPreferences.getPlayerType(this);

        // A new bind is made only when none is active or in progress; the bind intent carries the
        // START action.
        if (! serviceBound && ! bindPending) {
            bindPending = true;

            Intent bindIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only while their fields are null. onStop
        // unregisters them and sets the fields to null, so each start registers exactly one of
        // each.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so the controls first show the no-track state and are
        // refreshed in onServiceConnected.
        updatePlaybackUi();
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service is unbound, there is no playlist, or the service holds a
        // different list; isSamePlaylist decides the last case.
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so this is true.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a phone type of NONE returns false.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updatePlaybackUi() {

        // The seek bar is looked up fresh each time, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title has
                    // been set or it shows the no_track placeholder, so error or status text is
                    // kept.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String title;
                    // A position of -1 means none is known, and the bar shows 0:00; the total time
                    // uses the same rule on the duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        title = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        title = "0:00";
                    }
                    setCurrentTime(title);

                    position = audioService.getDuration();
                    title = ((position != -1)
                            ? TimeFormatter.format(position)
                                    : "0:00");
                    setTotalTime(title);

                    if (audioService.isPlaying()) {
                        // Polling starts only while playing; progressUpdater then schedules itself
                        // every 1000 ms.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without a bound service playing this list, the controls are reset and disabled
                // and the title shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and time once, then schedules itself again after 1000 ms while playing. The
     * chain ends when playback stops or onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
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

    @Override
    public void onPause() {
        super.onPause();
        // List position is saved on every pause, so restoreListPosition can reapply it.
        saveListState();
        retaining = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // would write the file anyway.
        if (playlistExpandable && ! Audio177930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache task stops its loop early and makes onPostExecute skip the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding covers a connected service and a bind still in progress; both flags are
        // cleared so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        // Cached views are cleared so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
        // The blinking stops here; onServiceConnected starts it again while paused.
        stopBlink();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.belnorex.bible.king.james.Audio177930.PlaylistManager.action.SAVE", null, this,
                Audio177930_PlaylistManager.class);
        saveIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177930_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE request for
        // Audio177930_playlist.json is started.
        Audio177930_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's index is set before the adapter item is read at the same position;
            // without a list item or a service, nothing plays.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null)
                        ? (AudioItem) adapter.getItem(index)
                            : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio177930.this, audioService.getClass());
            intent.putExtra(
                    "com.belnorex.bible.king.james.extra.TRACK_INDEX",
                    index);
            // The service gets this playlist and the index in the play intent, and the title view
            // is cleared so the next update looks it up again.
            startService(intent);

            trackTitleView = null;

            // If not bound yet, the play intent is reused to bind, and onServiceConnected
            // refreshes the controls when the bind completes.
            if (! serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled, and the service reference is dropped before the
        // superclass finishes destroying the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is visible it is shown as an action with the share icon; otherwise it is
        // removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a deferred animation starts now
        // that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share: {
            String text = "";
            // With a track loaded, the share text is the service's now-playing text in the
            // listening_to format, plus the URI for remote items. Without a service track, the
            // playlist's current item is used. Empty text falls back to the AdGate title.
            if ((audioService != null) && audioService.hasTrack()) {
                String message = audioService.getNowPlayingText();
                if ((message != null)
                        && (message.length() > 0)
                        && ! message.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, message);
                }
                else {
                    message = "";
                }

                text = message;

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = getListeningToText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                int resId = R.string.listening_to;
                text = getString(resId, AdGate.getTitle(this, lastIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);

            handled = true;
            break;
        }

        case R.id.goto_current_track:
            // Always shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;

        // The shuffle entries leave handled false, so the superclass also sees the item.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio177930.this, audioService.getClass());

                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before expansion replaces the list, so refreshList can
            // scroll back to it.
            saveListState();

            expandPlaylist();

            analyticsEventName();
            getString(R.string.Audio177930_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio177930");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;

        default:
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public final String[] getActivityClasses() {

        // The class names are read from the activity_000_classes resource array.
        String[] strings = getResources().getStringArray(
                R.array.activity_000_classes);
        return strings;
    }

}
