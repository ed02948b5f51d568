/*
 * Shows one audio playlist as a scrolling list and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of the tracks. onStart binds both
 * services and registers local broadcast receivers, and onStop unbinds and unregisters them, so
 * service and manager events reach the UI only while the activity is started. An expandable list
 * comes from a playlist manager service that loads, expands and saves it as JSON and answers by
 * broadcast; otherwise the list is built from resource arrays. Buttons, row taps and menus become
 * service intents, shuffle and repeat modes persist in shared preferences, and track details and
 * ringtone setting run as dialog, task and permission flows.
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

/**
 * The activity is its own click listener for the player buttons, and it is also the adapter's
 * row-click and context-menu listener, so every user action on the list or controls is routed back
 * into this class.
 */
public class Audio178011 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {
    /**
     * Shared by every instance of the activity; in this class it is only consulted by checkAccess.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;

    /**
     * Both are set once in onCreate. Most later code calls recyclerView without a null check, so
     * the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row in saveListPosition and to scroll back to it in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily on first use. onStop sets trackTitleView and seekBar back
     * to null, so the next update finds them again instead of writing to views from an older
     * layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
     * and restored across recreation, and comparing it with the no_track string decides whether a
     * new title may overwrite it.
     */
    private String statusText;
    /**
     * Only set by applyColors, and only when the supplied background color is not -1.
     */
    private int backgroundColor;
    /**
     * shuffleColor is the main tint for the transport buttons, the time and title texts, and
     * active shuffle or repeat indicators. repeatColor is the secondary tint for inactive
     * indicators. applyThemeColors recomputes both.
     */
    private int shuffleColor = 0xdfffffff;
    private int repeatColor = 0xdfffffff;

    /**
     * Holds the refresh action only after onCreateOptionsMenu has run with a refreshable playlist.
     * While it is null, startRefreshing can only set a flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed. onCreateOptionsMenu honours
     * it, and it is saved across recreation under StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in the next onPause.
     */
    private boolean retainingInstance;

    /**
     * audioService is filled when the binder connects. serviceBound is true only after that
     * callback. bindRequested is true from the bindService call until onStop, which keeps onStart
     * from binding a second time while a connection is still pending.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Filled by cacheConnection. CacheSyncTask and the download, delete and reset menu actions use
     * it directly when it is set, and fall back to service intents when it is not.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * The list shown by the adapter. It can be replaced by the manager's loaded or expanded list,
     * or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays. It selects between
     * loading through the manager and building the list in place, and it controls saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
     */
    private boolean playlistRefreshable;
    /**
     * When true and no autoPlayTrack is pending, a connection or list refresh starts track 0. Each
     * consumer resets it after acting.
     */
    private boolean pendingRefresh;
    /**
     * Only passed to AdGate.getTitle to build fallback share text when no track description is
     * available.
     */
    int lastPlayedIndex = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, with -1 meaning none.
     * onServiceConnected or refreshList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's success and
     * error actions, which setAsRingtone causes to be sent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns the audio service's local broadcasts into UI updates. LocalBroadcastManager delivers
     * on the main thread, so views can be touched directly. Every event is ignored while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This guard covers every action, including errors and title changes, so another
            // list's playback never changes this screen.
            if(!isPlayingThisPlaylist()) return;
            if("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                int audioPlayer = intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant. A
                // missing or unknown value throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    // Preparing shows the service's title and the pause button, stops any pause
                    // blink, and resets the bar and the clock to 0:00 before the new track reports
                    // its position.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so a Stopped event after a restart has
                        // to find the bar again before it can reset it.
                        if(seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // The title is blanked only when it holds real text. The no_track
                        // placeholder stays visible after a stop.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reloads duration, position and title from the service and
                        // starts the one-second progress updates while playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause makes the current-time text blink. The next Preparing, Stopped
                        // or Playing event stops the blink through showCurrentTime.
                        if(titleBlinker != null) titleBlinker.start();
                        break;
                }
                // Rows are redrawn after each state change so their per-track state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position uses the same units as the bar's maximum, which updateSeekBar
                    // takes from getDuration, and the clock text is formatted from that same
                    // value.
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track placeholder. A real title is
                // blanked instead if the service is stopped and the current text is real, so a
                // stopped player keeps an empty title rather than showing the new one.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if(audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title. A null message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Created at the start of onCreate. onStart needs it to register the receivers and onStop
     * needs it to unregister them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the playlist manager's replies to loadPlaylist, expandPlaylist and savePlaylist. The
     * manager hands over its list through the static getCurrentPlaylist slot, not inside the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decides whether the new list may also be given to the service. Service null
                // gives false, service without a playlist gives true, a service on the same
                // playlist gives true, and a service on any other list gives false, so another
                // list's playback is never replaced.
                boolean syncService = true;
                if(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncService = false;
                }
                // The modes are read before the playlist is replaced so that the user's stored
                // shuffle and repeat choices override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Can be null if the manager has not set a list. In that case nothing here
                // changes.
                Playlist newPlaylist = Audio178011_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList. It carries the service's current track
                    // index into the new list, so the adapter first draws the new list with the
                    // right row selected.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back right away. savePlaylist also puts this
                    // instance into the manager's static slot.
                    savePlaylist();
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // updateSeekBar just stopped any blinking, so a paused player on this list has
                    // to restart it.
                    if(audioService != null && isPlayingThisPlaylist()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(titleBlinker != null) titleBlinker.start();
                        }
                    }
                }
            }
            else if("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved list, so it is asked to build one from the
                // resource arrays. That expansion answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is requested here, because
                // expandPlaylist asked the manager to save after expanding, and the seek bar is
                // not refreshed.
                boolean syncService = true;
                if(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio178011_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends even when the manager supplied no list.
                stopRefreshing();
            }
            else if("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable hides the statusText field, so a manager error never changes
                // the shown title.
                String statusText = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // valueOf needs an exact PlaylistStatus constant name; any other string
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        // Only ERROR_EXPANDING is handled. Any other status leaves the refresh
                        // progress running.
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callbacks arrive on the main thread after the bindService calls in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because serviceRef.get() can yield null, the code below checks audioService before
            // using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if(audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if(titleBlinker != null) titleBlinker.start();
            }
            // Reconciles the two lists. An empty service list receives ours; a service on the same
            // playlist gives us its instance, so both share one current index and order; a service
            // on another list is left alone.
            if(playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if(newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if(playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // A requested autoplay track wins over a pending refresh. Both requests are
                // cleared once used, so a reconnection does not replay them.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if(pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn after connecting because getShuffleMode and getRepeatMode
            // can fall back on the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService and bindRequested stay set, so onStart does
            // not bind again and onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for it. For example, an empty name returns false without touching
     * the disk.
     */
    private boolean isFileCached(String filename) {
        return audioCacheService != null &&
                filename != null && filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service's current cache file is set and the second file merged before the sync
            // task starts, so the task reads cache entries from the file just chosen.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio178011_cache.dat");
            // Each connection starts a fresh task. The activity field has to be set before
            // execute, because doInBackground reads everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio178011.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // trackInfoLoader is dropped along with the cache binding.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * True while the info dialog is open. OK and cancel clear it, onPrepareDialog fills the dialog
     * only when it is set, and on recreation it makes onCreate pass a max age of 0 to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and kept so that onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * These strings are the dialog contents. The callbacks and showTrackInfo fill them, and they
     * are saved and restored so a recreated dialog shows the same data. A null or empty value
     * hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved scroll offset of the info dialog. It is reapplied after layout, and set to 0 whenever
     * fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the lookup.
     * It is also saved as a Parcelable so that a recreated activity starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * The lookup task in flight. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata request failed with status -3 or -1.
     * hasNewTrackInfo compares against it so that stream is not requested again. volatile makes a
     * write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Flipped on each blink tick. showCurrentTime does not reset it, so a later blink resumes from
     * whichever phase was last set.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With blinkVisible starting false, the first tick hides the time and the next shows
            // it, alternating for as long as the timer runs.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TrackInfoLoader trackInfoLoader;
    /**
     * One Toast is reused so that quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * These flags decide which context-menu entries appear and are checked again when an entry is
     * chosen. Ringtone, notification and alarm start off, and sharing starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share action stays in the toolbar or is removed in onCreateOptionsMenu.
     */
    private boolean shareActionVisible = true;

    /**
     * Created with the thread that builds the activity, which is the main thread, so posted
     * runnables can safely show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation, or -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio178011_activity_title);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background color of -1 means none was supplied. The font color goes to applyThemeColors,
     * which treats -1 as a request to take colors from the toolbar theme.
     */
    @Override
    protected void applyColors(int backColor, int fontColor) {
        if(backColor != -1) {
            backgroundColor = backColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if(controlsView != null) {
                controlsView.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(fontColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio178011_activity_title);

        // The controls are inflated from a stub. If nothing is inflated, the stub is hidden so it
        // takes no space.
        ViewStub controlsView = findViewById(R.id.music_controls);
        if(controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();
            if(inflated == null) controlsView.setVisibility(View.GONE);
        }

        // The fields are still null at this point. The checks match the lazy lookups in
        // updatePlayPauseButtons, which reuse whatever is found here.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the list that adapter changes do not change the view's own size,
        // so updates skip a full relayout.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info lookup was in progress before recreation. It then forces
        // a max age of 0 below.
        boolean loadingPlaylist = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here has to match the one written in onSaveInstanceState, including
            // the spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                loadingPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and updateSeekBar
            // rewrites it.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags restore the refresh progress request and the refresh item's visibility
            // without asking Playlist again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            playlistRefreshable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch intent's autoplay request is read only on a fresh start, so a rotation does
        // not play the track a second time.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        // If the manager is not already loading, an expandable list is requested asynchronously
        // and arrives through PlaylistManagerReceiver. A plain list is built here from the
        // resource arrays and shown at once.
        if(!Audio178011_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio178011_track_types,
                    R.array.Audio178011_track_files);
            if(playlistExpandable) {
                playlistRefreshable = true;
                // A max age of 0 replaces the usual 86400000 ms (24 hours) when the info dialog
                // was open or a lookup was pending before recreation.
                long maxAgeMillis = showingTrackInfo || loadingPlaylist
                        ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // The id is the same string expandPlaylist uses, so lists built either way carry
                // the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio178011/playlist_132";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio178011_track_files,
                        R.array.Audio178011_track_titles,
                        R.array.Audio178011_track_descriptions,
                        R.array.Audio178011_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // A load is already running, for example after a rotation. The flags are recomputed
            // only on a fresh start, since saved ones were restored above, and the progress is
            // shown again if the manager is expanding.
            if(savedInstanceState == null) {
                playlistExpandable = playlistRefreshable = Playlist.isExpandable(this,
                        R.array.Audio178011_track_types,
                        R.array.Audio178011_track_files);
            }
            if(Audio178011_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys now adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) displayRotation = display.getRotation();

        // This runs last, after the controls are inflated, so the tint lookups find their views.
        applyThemeColors(-1);
    }

    /**
     * shuffleColor becomes the given accent or, for -1, the toolbar theme's text color; without a
     * toolbar theme it keeps its previous value. repeatColor is the theme's secondary text color,
     * computed with shuffleColor as its second argument, or equals shuffleColor when there is no
     * theme. SRC_IN recolors each icon while keeping its shape.
     */
    private void applyThemeColors(int themeAccentColor) {
        // Apply accent color to drawables and text views.
        if(themeAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                shuffleColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else {
            shuffleColor = themeAccentColor;
        }
        repeatColor = shuffleColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), shuffleColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(shuffleColor);
        TextView currentText = findViewById(R.id.time_current);
        if(currentText != null)
            currentText.setTextColor(shuffleColor);
        ImageView prevImage = findViewById(R.id.prev);
        if(prevImage != null)
            prevImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = findViewById(R.id.next);
        if(nextImage != null)
            nextImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        // Both indicators start with the secondary tint. updateShuffleIndicator and
        // updateRepeatIndicator switch an active mode to shuffleColor.
        if(shuffleImage != null)
            shuffleImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
            repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        TextView totalText = findViewById(R.id.time_total);
        if(totalText != null)
            totalText.setTextColor(shuffleColor);
    }

    /**
     * These are managed dialogs. showDialog calls this once per id until removeDialog discards the
     * dialog, and onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        Dialog rarelyUsed;

        switch(id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because the dialog's own views are filled
                // later in onPrepareDialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                rarelyUsed = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity
                                // neither refills nor reopens the dialog.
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

            case DIALOG_GETTING_TRACK_INFO: {
                // A spinner stays up while onPrepareDialog's lookup runs. Each result path removes
                // this dialog.
                ProgressDialog gettingTrackInfoBox = new ProgressDialog(this);
                rarelyUsed = gettingTrackInfoBox;
                gettingTrackInfoBox.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoBox.setIndeterminate(true);
                gettingTrackInfoBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the task and clears both pending fields. Removing the
                        // dialog makes the next request build it again.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                rarelyUsed = super.onCreateDialog(id);
                break;
        }

        return rarelyUsed;
    }

    /**
     * The info case copies the trackInfo fields into the views. The progress case starts the
     * lookup for pendingItem, so pendingItem must be set before this dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless a result has set showingTrackInfo and the view exists.
                if(!showingTrackInfo ||
                        trackInfoView == null) {
                    break;
                }
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if(trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Each optional field has a heading, a line and a text view that are hidden or
                // shown together. For example, an artist of "" hides all three artist views, and a
                // non-empty album shows the album views with its text.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist == null ||
                        trackInfoArtist.length() <= 0) {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artistText != null) artistText.setVisibility(View.GONE);
                }
                else {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null ||
                        trackInfoAlbum.length() <= 0) {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(albumText != null) albumText.setVisibility(View.GONE);
                }
                else {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null ||
                        trackInfoYear.length() <= 0) {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(yearText != null) yearText.setVisibility(View.GONE);
                }
                else {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() <= 0) {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                else {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null ||
                        trackInfoDescription.length() <= 0) {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                else {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the description's
                        // height is only known after layout; scrolling earlier would not reach the
                        // saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingItem;
                // With no item, a failure runnable is posted that closes the progress dialog and
                // shows a toast.
                if(item == null) {
                    if(handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                else if(item.type.isLiveStream()) {
                    if(hasNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask task = new MetadataLoader(new TrackInfoLoadCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        onTrackInfoReady(item, TrackMetadata2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    MetadataCallback listener = new TrackInfoMetadataCallback(this, item);
                    // Other items read tags from the file: assets through a descriptor opened
                    // here, everything else by URI.
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String assetName = item.uri;
                            // A non-empty playlist folder prefixes the asset name. For example,
                            // folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if(playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            // openFd throws IOException, for example when the asset is absent. The
                            // catch below then shows the info dialog with only the item's own
                            // title and description.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Clears the pending state at once and posts the dialog swap to the handler, so the UI work
     * happens on the handler's thread whichever thread delivers the result.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackMetadata2 result) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, result);
                    // The fields are filled, the scroll reset and the flag set before showDialog,
                    // because onPrepareDialog fills the views only when the flag is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label depends on lastBadHtml, which a failed request may already have
                    // set to this item's URI.
                    Analytics.logEvent("Audio", "Show Track Info",
                            hasNewTrackInfo(item.uri) ? "Valid 7.html" :
                                    "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * New info always opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    /**
     * Delegates to the shared helper with the fixed key "none".
     */
    @Override
    protected boolean checkAccess() {
        return activityHelper.isEnabled(this, "none");
    }

    // Called at the beginning of the activity lifecycle.
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a setting changed elsewhere applies after
        // the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding, so a second onStart before the connection arrives
        // does not bind again. The extras travel to the service's onBind, since binding alone does
        // not deliver onStartCommand.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Guarded only by cacheServiceBound, which becomes true inside the connection callback.
        if(!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null here after a previous onStop, so every start registers
        // exactly one receiver of each kind and every stop unregisters it.
        if(audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio178011.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // On the first start the service is not yet bound, so this shows the idle state of 0:00
        // and no_track until onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Returning from the stopped state, an expandable list is refreshed by what the manager last
     * did: EXPANDED causes a new expansion, SAVED reloads the file with a 86400000 ms (24 hours)
     * max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178011_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row, player state and current track are written on every pause, and the retain
     * flag is reset.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    // Called at the end of the activity lifecycle.
    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving, so two saves do not overlap.
        if(playlistExpandable &&
                !Audio178011_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, since it calls into that
        // service.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still pending is released too, so no connection outlives the stop.
        if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops any pause blink and leaves the time visible.
        showCurrentTime();

        // The next updates look these views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a later menu does not start a stale progress.
        stopRefreshing();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    // Save all the member variables you want to maintain across screen-rotations.
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // Every key here is read back in onCreate. The scroll offset is taken from the live dialog
        // only while it is showing; otherwise no offset is written.
        super.onSaveInstanceState(saveState);
        if(pendingItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", playlistRefreshable);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance. The next onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is kept as an always-visible action or removed. The refresh item is kept only
     * for a refreshable list, and a progress request made before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionVisible) {
            MenuItem actionShare = menu.findItem(R.id.share);
            if(actionShare != null) {
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(actionShare != null) {
                    actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(playlistRefreshable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The refresh item exists now, so a deferred progress request can expand its action
            // view.
            if(startProgressWhenReady) startRefreshing();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    // Without a menu item yet, remember to start once the menu is created.
    private void startRefreshing() {
        boolean pending;
        if(refreshMenuItem != null) {
            // Expanding the refresh item's action view is how progress is shown; stopRefreshing
            // collapses it.
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears the deferred flag as well, so a menu created afterwards does not start progress.
     */
    private void stopRefreshing() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * onSaveInstanceState runs earlier in this teardown, so clearing pendingItem here does not
     * lose the saved lookup.
     */
    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the radio item for the current modes. Any shuffle mode other than SEQUENTIAL checks
     * "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                int checkedItem = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = shuffleMenu.findItem(checkedItem);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                int checkedItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(checkedItem);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch(item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so the list returns to the same
                // row after the refreshed list arrives.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio178011_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio178011");
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            // With a loaded track, the share text is listening_to with the service's title, plus a
            // space and the URI for remote items. Otherwise the local list's current item is
            // described. Only an empty result falls back to AdGate.getTitle with lastPlayedIndex.
            case R.id.share:
                String message = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(message.length() > 0) message = message + " ";
                        message = message + audioItem.uri;
                    }
                }
                else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if(message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AdGate.getTitle(this, lastPlayedIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                result = true;
                break;

            // Menu changes pass a null status, so unlike the indicator button they show no toast.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a loaded playlist; without one the choice
                // falls through to super.
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.stop:
                // The stop request is sent as a service intent built from the service's own action
                // and class, so it reaches the running instance through onStartCommand.
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the view id. Each playback action needs a bound service; otherwise prev and
     * next only move the local selection.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            Intent intent;
            int viewId = v.getId();
            // Play first hands our list to the service and resets startIndex, then asks it to play
            // the list's current index, or 0 when there is no list.
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio178011_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio178011");
                }
            }
            else if(viewId == R.id.pause) {
                if(audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.stop) {
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.prev) {
                // If the service holds this list, previous and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, without any
                // playback.
                if(isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and confirms the change with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat) {
                // Each press advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * A negative index, such as -1 for a row without an adapter position, is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        buildEventName();
        getString(R.string.Audio178011_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio178011");
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id;
     * onContextItemSelected decodes both. The ringtone entry also needs telephony hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null &&
                playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(
                        ContextMenuGroupId.TRACK_INFO,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(
                        ContextMenuGroupId.RINGTONE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(
                        ContextMenuGroupId.NOTIFICATION_SOUND,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(
                        ContextMenuGroupId.ALARM_SOUND,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(
                        ContextMenuGroupId.SHARE_TRACK,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id selects the action. Handled groups return
     * true, and unknown groups or an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();
            switch(groupId) {
                // The item is stored before showing the progress dialog, because onPrepareDialog
                // starts the lookup from pendingItem.
                case ContextMenuGroupId.TRACK_INFO:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if(selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case ContextMenuGroupId.PLAY:
                case ContextMenuGroupId.PLAY_ITEM:
                    playTrack(trackIndex);
                    buildEventName();
                    getString(R.string.Audio178011_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio178011");
                    break;

                // A bound cache service downloads directly. Otherwise the same download is
                // requested by a service intent with AUTOPLAY false. Live streams and items that
                // are not downloadable are skipped.
                case ContextMenuGroupId.DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case ContextMenuGroupId.DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // The download receives a PendingIntent that asks AudioService to play
                            // this track, carrying playlist id, manager prefix, title and a nested
                            // PendingIntent that reloads the saved playlist file. Fresh request
                            // codes from IdGenerator.next() keep these PendingIntents apart, since
                            // intents that differ only in extras would otherwise share one.
                            int notificationId = IdGenerator.next();
                            Playlist reissuePlaylist = playlist;
                            String trackTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (reissuePlaylist != null) {
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", reissuePlaylist.id);
                            }
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio178011_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio178011_PlaylistManager.createLoadIntent(this, "Audio178011_playlist.json");
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    notificationId, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    boolean continueOnError = true;
                                    audioCacheService.startDownload(selectedItem.uri,
                                            false,
                                            continueOnError,
                                            autoplayIntent);
                                } else {
                                    intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getString(R.string.Audio178011_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio178011");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case ContextMenuGroupId.CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case ContextMenuGroupId.DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case ContextMenuGroupId.PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case ContextMenuGroupId.STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the cached item size is reset.
                // For any other track only the size is reset, which needs the cache service. Rows
                // are redrawn only if something changed.
                case ContextMenuGroupId.RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // The ringtone, notification and alarm flows pass first through the write-settings
                // permission and then the storage permission before setAsRingtone runs. The
                // request code and track index are carried between the steps in pendingRequestCode
                // and pendingTrackIndex.
                case ContextMenuGroupId.RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(RequestCode.RINGTONE_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RequestCode.RINGTONE_PERMISSION, trackIndex);
                        }
                    }
                    break;

                case ContextMenuGroupId.NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(RequestCode.NOTIFICATION_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RequestCode.NOTIFICATION_PERMISSION, trackIndex);
                        }
                    }
                    break;

                case ContextMenuGroupId.ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(RequestCode.ALARM_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RequestCode.ALARM_PERMISSION, trackIndex);
                        }
                    }
                    break;

                case ContextMenuGroupId.SHARE_TRACK:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String message = describeTrack(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AdGate.getTitle(this, lastPlayedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * One listener handles both buttons and switches on which; dismissing with back or outside the
     * dialog goes to onCancel instead.
     */
    private void showConfirmDialog(String message,
                                      DialogInterface.OnClickListener onResult,
                                      DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onResult)
                .setNegativeButton(android.R.string.cancel, onResult)
                .setOnCancelListener(onCancel);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pending code and index are stored first, because the answer returns later through
     * onActivityResult. A declined or cancelled dialog clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for granting this package permission to
                                // modify system settings. Its result arrives with
                                // OPEN_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri packageUri = Uri.parse("package:com.belnorex.bible.king.james");
                                intent.setData(packageUri);
                                startActivityForResult(intent, RequestCode.OPEN_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * With storage access already granted, the sound is set at once and the pending state is
     * cleared. Otherwise the system request is made, after a rationale dialog if needed, and
     * onRequestPermissionsResult finishes with pendingTrackIndex.
     */
    private void requestStoragePermissionAndSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        if(!hasPermission) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio178011.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The request codes map to RingtoneManager types: RINGTONE_PERMISSION to
            // TYPE_RINGTONE, NOTIFICATION_PERMISSION to TYPE_NOTIFICATION and ALARM_PERMISSION to
            // TYPE_ALARM.
            switch(requestCode) {
                case RequestCode.RINGTONE_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RequestCode.NOTIFICATION_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RequestCode.ALARM_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The settings screen's result code is not used. The grant is read again from
     * canWriteSettings, and if it holds the storage step continues with the stored code and index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == RequestCode.OPEN_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only one permission is requested, so only the first result is checked. The pending state is
     * cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              String[] permissions,
                                              int[] grantResults) {
        switch(requestCode) {
            case RequestCode.RINGTONE_PERMISSION:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RequestCode.NOTIFICATION_PERMISSION:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RequestCode.ALARM_PERMISSION:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Puts an empty expander-built list with this playlist's id, modes and owner into the
     * manager's static slot, then asks the manager to expand it from the resource arrays and save
     * it. The result returns as PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178011.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio178011_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio178011/playlist_132";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio178011_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178011_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178011_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178011_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178011_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178011_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Compares only the playlists, not playback state; false when either the service or the list
     * is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean match = false;
        if(audioService != null &&
                playlist != null) {
            match = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return match;
    }

    /**
     * The adapter is created once, with this activity as both listeners, and later only receives
     * the new playlist. The saved scroll row is then restored.
     */
    private void refreshList() {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio178011));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Start playback that was requested before the playlist was ready.
        if(playlist != null && audioService != null) {
            // A waiting autoplay track is played only if the service is stopped, or paused on
            // another list, so current playback is never interrupted. The request is cleared
            // either way: for a service playing another list, nothing plays and autoPlayTrack
            // still becomes -1.
            if(autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(pendingRefresh) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }
            }
            else return;
            pendingRefresh = false;
        }
    }

    private void setCurrentTimeText(String time) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Needs the view to have been found already; otherwise the blinker keeps running.
     */
    private void showCurrentTime() {
        if(titleBlinker != null &&
                currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The bar is looked up again on every call. With the service on this list, the bar is enabled
     * and filled from the service and a seek listener is installed. Otherwise everything shows the
     * idle state: 0:00 times, the no_track title and the play button.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null &&
                    isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when there is no title view yet or the
                    // current text is null or the placeholder, so error messages and other text
                    // stay.
                    if(trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeDisplay;
                    // A position of -1 means none is known and shows as 0:00. For example, 65000
                    // goes to TimeFormatter.format for display.
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeDisplay = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeDisplay = "0:00";
                    }
                    setCurrentTimeText(timeDisplay);
                    int totalTime = audioService.getDuration();
                    timeDisplay = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTime(timeDisplay);
                    if(audioService.isPlaying()) {
                        // Starts the progress chain one second (1000 ms) from now; progressUpdater
                        // keeps reposting itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the service holds this list. The
                // clock text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each run updates the bar and clock and reposts itself 1000 ms later while the service is
     * playing. A pause or stop, or a missing bar, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The text is stored in statusText even without a view, so it is saved and shown on
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the list's current index first, so even without a service the row selection moves. The
     * item comes from the adapter, so an index with no row plays nothing.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selectedItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            selectedItem = adapter.getItem(trackIndex);
        }
        if(selectedItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio178011.this,
                        audioService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The title view is looked up again on the next update. If the service is not yet
                // bound, binding with the play intent triggers onServiceConnected, which refreshes
                // the controls.
                trackTitleView = null;
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony for the ringtone type. Each failure shows a toast; success hands
     * item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.belnorex.bible.king.james.Audio178011.PlaylistManager.action.LOAD",
                null,
                this,
                Audio178011_PlaylistManager.class);
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178011_playlist.json");
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.belnorex.bible.king.james.Audio178011.PlaylistManager.action.SAVE",
                null,
                this,
                Audio178011_PlaylistManager.class);
        saveIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178011_playlist.json");
        // The list goes through the manager's static slot, because the save intent carries only
        // the file name.
        Audio178011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void saveListPosition() {
        if(layoutManager == null) return;
        // The first completely visible row is saved, or 0 when none is fully visible.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == -1) index = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity can
                // be killed after onPause.
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            // Defaults to row 0 when nothing has been saved.
            int index = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Returns null only when getPrefs yields none; a missing key gives OFF. A stored string that
     * is not a RepeatMode constant name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The PLAYLIST_MODE key stores the shuffle mode, defaulting to SEQUENTIAL. A stored string
     * that is not a ShuffleMode constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Modes live in a fixed preferences file, separate from the activity's own getPreferences file
     * used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins. The fallbacks, first the local playlist, then the service, then
     * SEQUENTIAL, apply only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The local list is shuffled on SHUFFLE. The service's list is shuffled as well only when its
     * order differs from ours, so when both share one instance it is not shuffled twice. The mode
     * is then drawn, persisted and, for a non-empty status, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The mode goes to the service, the local list, the indicator and preferences, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * SEQUENTIAL, and any other mode, resets the icon with the secondary tint. SHUFFLE keeps the
     * current icon and uses the main tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with the
     * main tint, and ALL_TRACKS the repeat icon with the main tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands the manager's playlist to the service, keeping the service's current track.
    private void syncPlaylist(Playlist listFromManager) {
        // If the service's list does not match ours, a different playlist leaves the service
        // untouched. For the same playlist, the current index comes from the service list when it
        // still points at the playing item, else from a search by item, then by URI. For example,
        // with the service on item Y found at index 5 of the new list, index 5 becomes current.
        if(audioService != null && listFromManager != null) {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.prepare();
                if(!serviceList.matches(playlist)) {
                    if(!serviceList.isSamePlaylist(listFromManager)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if(index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = listFromManager.indexOf(current);
                            if(index == -1) {
                                index = listFromManager.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(listFromManager.isValidIndex(index)) {
                        listFromManager.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service is given
                // the list.
                listFromManager.playerState = audioService.getState();
            }
            audioService.setPlaylist(listFromManager);
            audioService.startIndex = 0;
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds title, then the non-empty artist, album and year in parentheses, then the URI for
     * remote items. For example, title "Genesis 1" with artist "A" and album "B" gives "Genesis 1
     * (A, B)". Without a title only the URI is used. The text is wrapped in listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artistInfo = audioItem.artist;
                if(artistInfo == null || artistInfo.length() <= 0) {
                    artistInfo = "";
                }
                else {
                    hasArtist = true;
                }
                String albumInfo = audioItem.album;
                if(albumInfo == null || albumInfo.length() <= 0) {
                    albumInfo = "";
                }
                else {
                    hasAlbum = true;
                }
                String yearInfo = audioItem.year;
                if(yearInfo == null || yearInfo.length() <= 0) {
                    yearInfo = "";
                }
                else {
                    hasYear = true;
                }
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artistInfo;
                        if(hasAlbum) {
                            title = title + ", " + albumInfo;
                        }
                        if(hasYear) {
                            title = title + ", " + yearInfo;
                        }
                    }
                    else if(hasAlbum) {
                        title = title + albumInfo;
                        if(hasYear) {
                            title = title + ", " + yearInfo;
                        }
                    }
                    else if(hasYear) {
                        title = title + yearInfo;
                    }
                    title = title + ")";
                }
                if(audioItem.isRemote()) {
                    if(title.length() > 0) title = title + " ";
                    title = title + audioItem.uri;
                }
                description = title;
            }
            else {
                String location = audioItem.uri;
                if(location != null && location.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as having no telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage that is mounted read-only fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 (M) this permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False for a null URI or for the URI last recorded as bad.
     */
    private boolean hasNewTrackInfo(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    private void showTrackInfo(AudioItem item, TrackMetadata2 data) {
        String shoutcastInfo;
        // The empty sentinel is recognised by identity. With real data and a song title, the title
        // becomes item title, two line separators and the song title; a status other than 0 reads
        // as online, followed by listener and bitrate lines.
        if(data != null && data != TrackMetadata2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(data.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + data.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            int httpStatusId =
                    (data.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            String status = getString(httpStatusId);
            String currentListenersFmt =
                    getString(R.string.metadata_current_listeners,
                            data.currentListeners, data.uniqueListeners);
            String peakListenersFmt =
                    getString(R.string.metadata_peak_listeners,
                            data.peakListeners);
            String maxListenersFmt =
                    getString(R.string.metadata_max_listeners,
                            data.maxListeners);
            String bitrateFmt =
                    getString(R.string.metadata_bitrate,
                            data.bitrate);
            shoutcastInfo =
                    status + lineSeparator +
                            currentListenersFmt + lineSeparator +
                            peakListenersFmt + lineSeparator +
                            maxListenersFmt + lineSeparator +
                            bitrateFmt;
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        // Artist, album and year are always cleared here, so their rows are hidden; the
        // description comes from the item.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pause button shows only when playing is requested and the service holds this list;
     * otherwise the play button shows. When both views exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean and_playing) {
        boolean playing = (and_playing && isPlayingThisPlaylist());
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) {
            if(!playing) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            if(!playing) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads all its state through it on a worker thread.
         */
        Audio178011 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Both the playlist and the cache service are needed; otherwise false is returned and
            // nothing is redrawn.
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another list the empty item stands in as the current one, so that no
                    // track counts as current.
                    AudioItem currentItem = thisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // Reconciles each known track. A cached flag without a readable file,
                            // or with the cache disabled, is cleared. A DOWNLOADED entry gains the
                            // flag if the file exists, else returns to NONE. QUEUED tracks
                            // download when auto-download is on, and PLAYING or STREAMING marks on
                            // tracks not being played become STOPPED.
                            if(activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!thisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on takes STREAMING, PLAYING or PAUSED from
                            // the service. A stopped service skips it, leaving its state
                            // unchanged.
                            if(thisPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached-flag and file reconciliation runs;
                    // there are no play states or auto-downloads. Every known track except the
                    // skipped ones marks the list as changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    if(cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boxed Boolean from doInBackground. Rows are redrawn only if the task was not
            // cancelled and something changed.
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Context-menu group ids that name the action. The item id of each entry carries the track
     * index, so the values here only need to differ from each other.
     */
    class ContextMenuGroupId {
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE_TRACK = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int PLAY_ITEM = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int RESET_POSITION = 18;
        static final int DELETE_FROM_CACHE = 19;
    }

    /**
     * Codes 1 to 3 are both permission request codes and the pendingRequestCode values.
     * OPEN_WRITE_SETTINGS marks the settings-screen result in onActivityResult.
     */
    class RequestCode {
        static final int OPEN_WRITE_SETTINGS = 50;
        static final int RINGTONE_PERMISSION = 1;
        static final int NOTIFICATION_PERMISSION = 2;
        static final int ALARM_PERMISSION = 3;
    }

    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog; other ids go to
     * super.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Both stay -1 while no ringtone request is pending. They are set when a permission step
     * begins and reset on each path that ends it.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

/**
 * Receives MetadataLoader results for live streams and passes them back to the activity that
 * started the lookup.
 */
final class TrackInfoLoadCallback implements MetadataLoader.ResultListener
{
   TrackInfoLoadCallback(Audio178011 activity, AudioItem item)
   {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata2 metadata)
   {
      // onTrackInfoReady clears the pending state and posts the dialog swap.
      outer.onTrackInfoReady(item, metadata);
   }

   /**
    * Records the URI only for status -3 or -1, so later lookups for this stream skip the request
    * and show empty metadata.
    */
   @Override
   public final void onError(String html, int statusCode)
   {
      // keep the stream's uri for these result codes
      if(statusCode == -3 || statusCode == -1)
      {
         outer.lastBadHtml = item.uri;
      }
   }

   final Audio178011 outer;

   final AudioItem item;
} // class TrackInfoLoadCallback

/**
 * Receives tag metadata for assets and non-live streams and opens the info dialog directly from
 * the callback.
 */
final class TrackInfoMetadataCallback implements MetadataCallback
{
   TrackInfoMetadataCallback(Audio178011 activity, AudioItem item)
   {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
      // Order matters: the progress dialog goes, the pending state is cleared, the fields are
      // filled, and the old info dialog is removed so showDialog builds a fresh one from these
      // fields.
      outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
      outer.clearTrackInfo();
      outer.trackInfoTitle = item.title;

      // Null metadata leaves artist, album and year empty, which hides their rows.
      if(metadata != null)
      {
         outer.trackInfoArtist = metadata.artist;
         outer.trackInfoAlbum = metadata.album;
         outer.trackInfoYear = metadata.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }

      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.refreshTrackInfo();
      outer.showingTrackInfo = true;
      outer.prepareTrackInfo();
      outer.showDialog(DIALOG_TRACK_INFO);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }

   final Audio178011 outer;

   final AudioItem item;
} // class TrackInfoMetadataCallback

/**
 * Posted when the asset descriptor cannot be opened; it shows only the item's own title and
 * description.
 */
final class TrackInfoErrorRunnable implements Runnable
{
   TrackInfoErrorRunnable(Audio178011 activity, AudioItem item)
   {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
      outer.clearTrackInfo();
      outer.prepareTrackInfo();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.refreshTrackInfo();
      outer.showingTrackInfo = true;
      outer.showDialog(DIALOG_TRACK_INFO);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   final Audio178011 outer;

   final AudioItem item;
} // class TrackInfoErrorRunnable

/**
 * Posted when no item was pending; it closes the progress dialog and reports the failure in a
 * toast.
 */
final class TrackInfoFailureRunnable implements Runnable
{
   TrackInfoFailureRunnable(Audio178011 activity)
   {
      outer = activity;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio178011 outer;
} // class TrackInfoFailureRunnable
}
