/*
 * Runs an audio playlist screen: it builds or loads a Playlist, lists it through AudioListAdapter,
 * and plays rows by loading the list into a bound AudioService and sending that service intents. A
 * bound AudioCacheService holds download records, which CacheSyncTask reconciles with the files
 * and with playback in the background. Loading, saving and expanding run in
 * Audio177981_PlaylistManager, which takes and returns lists through a static slot and replies by
 * local broadcast. onStart binds both services and registers the receivers, and onStop undoes all
 * of it. Handlers check whether the playlist field matches the service's list before they touch
 * playback.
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

public class Audio177981 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, small enough for the int
     * arithmetic before it is widened to long. loadPlaylist passes it as the manager's
     * MAX_AGE_MILLISECS extra. onCreate passes 0 instead while track info is shown or being
     * fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
    private static boolean firstRun = true;
    /**
     * Request code for the system write-settings screen that ensureWriteSettingsPermission opens;
     * onActivityResult matches on it to continue the ringtone flow.
     */
    private static final int REQUEST_ACCESS_WRITE_SETTINGS = 50;
    /**
     * The values 1, 2 and 3 serve three roles: context menu group ids in onCreateItemContextMenu,
     * values of pendingPermissionType, and the request codes passed to requestPermissions. Because
     * of this, onRequestPermissionsResult maps a code straight back to a sound type. Changing one
     * value must keep all three uses in step, and none may equal another group handled in
     * onContextItemSelected (4, 6, 11 to 19).
     */
    private static final int RINGTONE_PERMISSION_REQUESTED = 1;
    private static final int NOTIFICATION_PERMISSION_REQUESTED = 2;
    private static final int ALARM_PERMISSION_REQUESTED = 3;
    /**
     * Dialog ids for showDialog and removeDialog. They share the small-number range with the group
     * ids above but form a separate namespace, because they only reach onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Keys in the PREFS_NAME preferences file. The shuffle key's string differs from its
     * constant's name. Renaming either stored string loses the modes already saved on devices.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by saveListPosition. Only the list
     * index is read back, by restoreListPosition.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * When the cache service connects, it first makes CACHE_FILENAME its current file and then
     * calls mergeAndDelete with MERGE_FILENAME, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String MERGE_FILENAME = "Audio177981_cache.dat";
    /**
     * Bundle keys for onSaveInstanceState and onCreate. Values saved under them are read back only
     * when savedInstanceState is non-null, that is, after a recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_PROGRESS_STATE = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String PREFS_NAME = "com.belnorex.bible.king.james.AudioActivity";
    /**
     * File name given to the playlist manager for every load, save and expand, and for the reload
     * intent built in onContextItemSelected, so all of them address the same stored playlist.
     */
    private static final String playlistFileName = "Audio177981_playlist.json";
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    int lastTrackIndex = -1;
    /**
     * State of the ringtone flow across dialogs and system screens; -1 in both fields means
     * nothing is pending. ensureWriteSettingsPermission and ensureStoragePermission set them.
     * Every dialog outcome, every permission result and a failed return from settings reset them
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private Toast toast = null;
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it from whether the
     * playlist is expandable, and it is kept across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * serviceBinding is set before bindService, and serviceBound is set once onServiceConnected
     * runs. onStart binds only when both are false, so a bind still in flight is not repeated.
     * onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Gates for the context menu. The ringtone, notification sound, alarm sound and share entries
     * are added, and their selections acted on, only while the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Visibility the blinker applies to the current time on its next tick; it flips after each
     * tick.
     */
    private boolean titleVisible = false;
    /**
     * The screen's own list. Comparing it with the service's list through matches tells whether
     * playback belongs to this screen. onServiceConnected may replace it with the service's
     * matching instance, so both sides then share one object.
     */
    private Playlist playlist;
    private MetadataLoader pendingLoader;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set to false in onCreate. While it is true, the first row is played as soon as both the
     * service and the playlist are present, and then it is cleared.
     */
    private boolean playFirstTrack;
    /**
     * True while the track info dialog is open. Its OK button or a cancel clears it. It is saved
     * across recreation, and onCreate uses it to choose a zero max age when loading.
     */
    boolean showingTrackInfo;
    private String statusText;
    private View trackInfoView;
    private int controlsBackgroundColor;
    /**
     * Texts shown in the track info dialog; null or empty sections are hidden. They are saved in
     * the bundle so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is running or about to start. onContextItemSelected sets it before
     * showDialog because onPrepareDialog reads it. A non-null value restored from the bundle marks
     * a lookup that was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. Cancelling the progress dialog cancels it with interruption, and so
     * does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URL whose info could not be read; isNewTrackHtml compares against it. It is volatile,
     * so a write made on any thread is visible to the main thread.
     */
    volatile String lastInvalidHtml;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation, started on each cache-service connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheUpdateTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Tints for enabled and idle controls. applyColorTheme replaces these starting values with
     * ones from the toolbar theme or a passed color.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private int displayRotation = -1;

    /**
     * Row to play once the service is connected, read from the launching intent's AutoPlayTrack
     * extra on a fresh start; -1 means none. The first of onServiceConnected or
     * refreshPlaylistView to have both a service and a playlist uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean checkAccess() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177981_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Connects the bound AudioService to the screen. The order matters: the service reference is
     * stored first because refreshPlaybackUi, isPlaylistActive and playTrack all read it. The
     * playlist is reconciled before any autoplay, so playTrack hands the right list to the
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and get may return null. The null
            // checks below and in refreshPlaybackUi allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // If the service is paused while holding this screen's list, the current time starts
            // blinking.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Reconciliation. If the service's list is non-empty and matches ours, it replaces our
            // instance and the adapter shows it, so index and state are shared. If the service's
            // list is empty or missing, ours replaces it. If it is non-empty but does not match,
            // both lists are left as they are.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An autoplay row from the intent takes precedence over playFirstTrack. Both are
                // cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Icons are refreshed last because getShuffleMode and getRepeatMode fall back on the
            // playlist and the service when no stored mode is read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, which other methods
            // still test for null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The current file is selected before the merge and before the sync task starts. A new
            // task is created on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(MERGE_FILENAME);
            cacheUpdateTask = new CacheSyncTask();
            cacheUpdateTask.activity = Audio177981.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader reference is dropped together with the connection it depended on.
            pendingLoader = null;
        }
    };

    // Toggles the current time text so it blinks while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies titleVisible and then flips it, so the text alternates between
            // visible and invisible; stopTitleBlink leaves it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, and reposts itself every 1000 ms while
     * the service reports playing. The chain therefore ends by itself once playback stops, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the text then shows 0:00.
                    // Any other position becomes the bar's progress, in the same units as the
                    // duration used for the bar's maximum, and is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    }
                    else {
                        seekBar.setProgress(position);
                        String currentTime = "0:00";
                        setCurrentTimeText(currentTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up on first use and cached. onStop does not clear this cache, so the same
     * view is reused after a restart.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Besides setting the label, the text is recorded in statusText. statusText is saved in the
     * bundle, and refreshPlaybackUi and the receivers compare it against the no-track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177981_activity_title);

        // The control bar is a ViewStub filled with music_controls. Because of
        // setInflatedId(View.NO_ID), the inflated root keeps the id from its own layout. If
        // inflation yields no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other controls only need a click listener, and onClick dispatches on the view id.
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
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            ibShuffle.setOnClickListener(this);
        }
        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            ibRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its own size, so adapter
        // updates do not force a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Restore after recreation. A saved pending item means a lookup was running, which later
        // selects a zero max age for the load. A saved status text is put back into the title at
        // once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastInvalidHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_STATE);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not repeat the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the playlist manager is idle, the list is either loaded (expandable playlists) or
        // built at once from resource arrays. When it is busy loading or expanding, nothing is
        // built here: the result arrives later through PlaylistManagerReceiver, and the refresh
        // animation starts if an expansion is running.
        if (!Audio177981_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177981_track_types,
                    R.array.Audio177981_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved playlist with a one-day age limit, or with 0 while track info is
                // open or being fetched. The reply arrives as a broadcast handled by
                // PlaylistManagerReceiver.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ?
                        0 : PLAYLIST_MAX_AGE_MILLISECONDS);
            }
            else {
                // Non-expandable case. The list is built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types). It is given the fixed id, this
                // class as owner and the current modes before it is shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177981/playlist_108";
                Playlist.PlaylistExpander playlistExpander = expander.addTracks(this,
                        R.array.Audio177981_track_files, R.array.Audio177981_track_titles,
                        R.array.Audio177981_track_descriptions, R.array.Audio177981_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClass = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177981_track_types,
                        R.array.Audio177981_track_files);
                // Only a fresh start recomputes these; after recreation the values saved in the
                // bundle are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio177981_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take its colors from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition can return to it
        // after the list is rebuilt.
        saveListPosition();
        retainingInstance = false;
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
    public void onStart() {
        super.onStart();

        // Read again on each start so a changed preference takes effect; the bind intent itself
        // still carries player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent names the service class, and BIND_AUTO_CREATE creates the service if it
        // is not running. serviceBinding is set before the call, so a second onStart that comes
        // before the connection does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field to null, so each start registers once and each stop unregisters
        // once. All three receivers use the app-local broadcast manager.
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
            IntentFilter filter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows whatever state is known now; onServiceConnected refreshes the UI again once the
        // binding is done.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177981_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back on every stop, unless the manager is already saving or
        // expanding, so two writes of the same file are not started together.
        if (playlistExpandable && !Audio177981_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it stops reading activity fields once the services are
        // unbound.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A completed or still pending binding is undone, and both flags are reset.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the cached title view makes the next refreshPlaybackUi take the title from the
        // service, because it does so whenever trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // onServiceConnected starts the blink again after the next bind if still paused.
        stopTitleBlink();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its item dropped, so no result is shown on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a lookup is in progress, and its presence is how
        // onCreate detects one. The scroll offset is saved only while the dialog is open;
        // otherwise the restore reads 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastInvalidHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_PROGRESS_STATE, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the no-title string.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown together when the
                    // value is non-empty, and hidden together otherwise. The album, year,
                    // shoutcast and description blocks below follow the same pattern.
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
                    }
                    else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // A live stream is looked up by URL unless that URL equals the last one that
                // failed; in that case empty metadata is shown at once and no task runs. Other
                // items are read from an asset file descriptor or as a stream.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (isNewTrackHtml(url)) {
                            pendingTrackInfoItem = item;
                            MetadataLoader task = new MetadataLoader(new Audio177981$16(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{url});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        MetadataCallback listener = new Audio177981$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder audio with uri a.mp3 opens audio/a.mp3,
                                // while a null or empty folder opens a.mp3 as is.
                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ? (folder + "/" + uri) : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the failure is reported through a callback posted to the main
                                // thread.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio177981$18(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item there is nothing to look up; a posted callback reports this and
                    // the event is logged.
                    if (handler != null) {
                        handler.post(new Audio177981$19(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)  {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, drops the pending item
                // and removes the dialog, so the next request builds a fresh one. If no task is
                // set, the dialog is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177981 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
    }

    /**
     * Resets the saved offset so the next info dialog opens at the top.
     */
    static void refreshTrackInfo(Audio177981 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177981 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Can be called from any thread. The fields that mark a running lookup are cleared at once,
     * and all dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;
                    // Metadata counts as present when it is non-null and not the empty instance.
                    // The title then has the song title two line breaks below it: Station and Song
                    // give Station, a blank line, then Song. The shoutcast text lists status,
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (trackInfo != null && trackInfo != TrackMetadata2.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                (item.title + nl + nl + trackInfo.getSongTitle()) : item.title;
                        shoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty so their sections are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URL equals the last one that
                    // failed.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // True when the URL differs from the last one whose track info could not be read.
    private boolean isNewTrackHtml(String url) {
        // A null url gives false. While lastInvalidHtml is null, any non-null url gives true.
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * Starts the manager service with the LOAD action. PlaylistManagerReceiver gets the reply:
     * PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.LOAD", null, this,
                Audio177981_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not through the
     * intent, so the slot must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.SAVE", null, this,
                Audio177981_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio177981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty template holding the id, modes and owner, and passes it through the static
     * slot. The four resource array ids are sent so the manager can fill it, and
     * SAVE_AFTER_EXPANDING makes the manager store the result. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177981.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177981_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio177981/playlist_108";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio177981_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177981_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177981_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177981_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177981_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on first use and otherwise just given the
     * new list. The view then returns to the saved scroll position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio177981);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // A pending autoplay or first-track play starts only when the service is stopped, or is
        // paused on a different list. A service that is playing, or paused on this list, is left
        // alone. The autoplay row is discarded in either case. Without a service, both requests
        // wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean sameAsService;
            if (autoPlayTrack >= 0) {
                sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrack) {
                sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            playFirstTrack = false;
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * startProgressWhenReady true means a start is still owed. It is saved in the bundle and honoured by
     * onCreateOptionsMenu once refreshMenuItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu is not ready yet; start once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any owed start even when no menu exists, so a later onCreateOptionsMenu does not
     * start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When this screen's list is the one loaded in the
     * service, the bar is enabled, sized to the duration and kept moving by progressUpdater.
     * Otherwise every control is reset to an idle, no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no label is cached, none
                    // was ever set, or it still shows the no-track text. A message shown earlier,
                    // such as an error, is therefore kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    // A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    String totalTime = (duration != -1) ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);

                    // The updater chain starts only while playing; the Playing state broadcast
                    // calls this method again, which restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Each call replaces the previous listener. Only drags by the user seek, and only
                // when this list is active; the time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                String currentTime = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTime);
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so none of them still shows a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying){
        // Exactly one of play and pause is visible. Pause shows only while this screen's list is
        // playing, so a service playing another list still offers play.
        boolean audioActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioActive) {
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
            if (audioActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopTitleBlink() {
        // Stopping requires the time view to exist, and leaves it visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Marks the row current in the local list. If the adapter has that row and a service is known,
     * the list is loaded into the service and playback starts through a started-service intent
     * carrying TRACK_INDEX, which keeps the service running regardless of the binding. Without a
     * service or a row, only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title makes the next refreshPlaybackUi take the title from the
            // service.
            trackTitleView = null;
            // If the binding was lost, the same intent is used to bind again and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds an item's share text. The title comes first, followed by its non-empty artist, album
     * and year in parentheses, separated by commas; remote items then add the uri after a space.
     * The result is wrapped in the listening_to string. Title T, artist R, no album and year Y
     * give T (R, Y). An item with no title uses its uri, and a null item passes an empty string to
     * the format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", ";
                        title += album;
                    }
                    if (hasYear) {
                        title += ", ";
                        title += year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                }
                title += ")";
            }
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            nowPlayingText = title;
        } else if (item != null && (item.uri != null && item.uri.length() > 0)) {
            nowPlayingText = item.uri;
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * The stored mode is used first, then the playlist's, then the service's, then OFF. The stored
     * lookup already supplies OFF as its default, so the fallbacks are reached only when
     * getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getStoredRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getStoredShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant, so renaming a constant breaks reading older saved preferences.
            String modeName = prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // As in getStoredRepeatMode, the stored name must match a ShuffleMode constant, or
            // valueOf throws.
            String shuffleModeName = prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * OFF, like any unlisted mode, shows the plain repeat icon in the idle tint. ONE_TRACK
     * switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon, both ending in the
     * active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (ivRepeat != null) {
            switch (mode) {
                case OFF: {
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ivRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and the idle tint. SHUFFLE changes only the tint and keeps
     * whatever icon is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ivShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    ivShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list, shuffling it for SHUFFLE, and then to the service's
     * list; the mode is then stored and the message shown. Choosing SEQUENTIAL only sets the mode
     * and does not reorder anything here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder says its order differs from
                // the freshly shuffled local list; otherwise it is left as it is.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !p.hasSameOrder(playlist);
                }
                if (shuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the mode is saved before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated before the local list; both then hold the mode, and it is stored for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved.
            int position = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. -1, returned when no row is fully visible, is
            // stored as 0. The player state name and current index are saved with it when a
            // playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
    private void updatePlaylistViewFrom(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list matches our previous list, no index is carried over.
                // Otherwise it must be the same playlist as the new one, or the method returns and
                // leaves the service's list untouched; in that case the playing position is
                // carried over.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // by item, then through indexOfUri with its uri.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the new list rejects, such as -1, leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, the new list takes the service's playback state
                // before it replaces that list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the row is valid, the item
     * is not a live stream, and, for ringtones only, that the device has a phone. Only then is
     * SetRingtoneService started with the item, the playlist folder and the sound type. A device
     * whose phone type is NONE can still set notification and alarm sounds.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (canSetRingtoneNow() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service and the playlist both exist and the service holds a list that
     * matches this screen's.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The cache service is needed to resolve the path, so the result is false while that service
     * is not bound, and false for a null or empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio177981_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177981");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (canSetRingtoneNow()) {
                    menu.add(RINGTONE_PERMISSION_REQUESTED, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundAllowed) {
                menu.add(NOTIFICATION_PERMISSION_REQUESTED, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(ALARM_PERMISSION_REQUESTED, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download and play, for downloadable, non-live items only. A play
                    // PendingIntent is built for the service with track index, playlist id,
                    // manager prefix and title. It also holds a second PendingIntent that reloads
                    // the playlist file. Each gets its own request code from IdGenerator, since
                    // PendingIntents that differ only in extras would otherwise count as the same
                    // one.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177981_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio177981_PlaylistManager.createLoadIntent(this,
                                playlistFileName);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent starts that service with autoplay on and the
                        // play intent attached.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio177981_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177981");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only, with the same item checks; the fallback intent sets autoplay
                    // to false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getString(R.string.Audio177981_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177981");
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is current in this screen's list
                    // while the service holds that list; other rows are ignored.
                    boolean sameAsCurrentIndex = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (sameAsCurrentIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean sameAsCurrentIndex = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (sameAsCurrentIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean sameAsCurrentIndex = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Resets a row's stored cache size to 0. For the current track, playback also
                    // seeks back to the start. Other rows change only when the cache service is
                    // bound. Rows are redrawn when something changed.
                    boolean changed = false;
                    if (sameAsCurrentIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    // Deletes the item's cached copy, either directly or, when the cache service
                    // is not bound, through a DELETE intent.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // pendingTrackInfoItem to start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case RINGTONE_PERMISSION_REQUESTED: {
                int permissionRequested = RINGTONE_PERMISSION_REQUESTED;
                // A two-step permission chain. First comes system write-settings access, through a
                // dialog and the settings screen. Once that is granted comes storage permission,
                // and only then setTrackAsSound. The notification and alarm cases below follow the
                // same path with their own type.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(permissionRequested, position);
                    }
                    else {
                        ensureWriteSettingsPermission(permissionRequested, position);
                    }
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUESTED: {
                int permissionRequested = NOTIFICATION_PERMISSION_REQUESTED;
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(permissionRequested, position);
                    }
                    else {
                        ensureWriteSettingsPermission(permissionRequested, position);
                    }
                }
                break;
            }
            case ALARM_PERMISSION_REQUESTED: {
                int permissionRequested = ALARM_PERMISSION_REQUESTED;
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(permissionRequested, position);
                    }
                    else {
                        ensureWriteSettingsPermission(permissionRequested, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    // If the item text turns out empty, the fallback text uses AdGate.getTitle
                    // with lastTrackIndex.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AdGate.getTitle(this, lastTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                boolean shuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem shuffleItem = submenu.findItem(shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // The shuffle cases leave handled false, so the item is also passed to the base class.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one, the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list returns to
                // the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177981_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177981");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                String playingText = "";
                // The service's text comes first: its now-playing text, unless that is empty or
                // the no-track text, followed by the uri for remote items. Otherwise the local
                // current item is used. An empty result falls back to AdGate's title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = playingText;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdGate.getTitle(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCESS_WRITE_SETTINGS: {
                // Back from the write-settings screen: if access was granted and a request is
                // pending, the storage step follows; otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemId != -1) {
                        ensureStoragePermission(pendingPermissionType, pendingItemId);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; a cancel goes
     * to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the request, then asks the user whether to open the system write-settings screen for
     * this package. The result comes back through onActivityResult with
     * REQUEST_ACCESS_WRITE_SETTINGS. The negative button, any other button and a cancel all drop
     * the request.
     */
    private void ensureWriteSettingsPermission(final int permissionRequested, final int mediaIdValue) {
        pendingPermissionType = permissionRequested;
        pendingItemId = mediaIdValue;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, REQUEST_ACCESS_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Records the request. If storage permission is already held, the sound is set right away.
     * Otherwise the permission is requested with the sound type as request code, after a rationale
     * dialog when the platform says one is due. The answer arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(final int permissionRequested, final int mediaIdValue) {
        pendingPermissionType = permissionRequested;
        pendingItemId = mediaIdValue;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio177981.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequested);
            }
        }
        else {
            // Permission already held: the sound is set at once for the row just recorded, and the
            // request is cleared.
            switch (permissionRequested) {
                case RINGTONE_PERMISSION_REQUESTED: {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUESTED: {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUESTED: {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUESTED: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUESTED: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUESTED: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Only the three sound types are valid; any other value throws IllegalArgumentException. The
     * callers in this class pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(id);
    }

    /**
     * Copies service broadcasts into the control bar, but only while the service holds this
     * screen's list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The STATE extra must always hold an AudioService.PlaybackState name. A null extra makes
                // valueOf throw NullPointerException and an unknown name makes it throw
                // IllegalArgumentException, both on the main thread.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows pause, stops the blink and rewinds the bar. Stopped resets
                    // progress and blanks any title other than the no-track text. Playing rebuilds
                    // the bar, which restarts the progress updater. Paused shows play and blinks
                    // the time. After any state change, the rows are redrawn.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track. While the service is stopped and a real title is
                // shown, the new text is replaced by an empty one.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; TRACK_CHANGED leads to no action. The error message
                // becomes the title when one is present.
                String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True when no TelephonyManager is available or when the device reports a phone type other
     * than NONE.
     */
    private boolean canSetRingtoneNow() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces its text instead of queuing
     * new toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Before API level 23 there is no runtime check, and the answer is true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Reconciles the cache service's per-item records with the files and with playback, off the
     * main thread, reading the activity's fields directly. doInBackground returns true when any
     * record changed, and onPostExecute then redraws the rows. The loops stop early once the task
     * is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177981 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean result = false;
            // Nothing is done unless there is a playlist and a cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // current is AudioItem.empty() when the service plays another playlist, so no
                    // row counts as the current track.
                    boolean sameAsCurrent = activity.playlist.matches(audioService.getPlaylist());
                    AudioItem current = sameAsCurrent ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int end = activity.playlist.size();
                    for (int i = 0; i < end && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(current);
                        // Cached-flag rule. A flagged item loses its flag when caching is off or
                        // its file is missing. An unflagged DOWNLOADED item gains the flag when
                        // caching is on and its file exists, and is set back to NONE otherwise.
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED items that are downloadable and not
                            // live streams are downloaded. A row marked PLAYING or STREAMING that
                            // is not the current track of this list is set to STOPPED.
                            if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameAsCurrent || !currentTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track is set to STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state it is left unchanged.
                        if (sameAsCurrent && currentTrack) {
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                state = audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, state);
                            result = true;
                        }
                    }
                }
                else {
                    // Without a service, only the cached-flag rule above applies and playback
                    // states are not touched.
                    int end = activity.playlist.size();
                    for (int i = 0; i < end && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object boxed) {
            // The Boolean returned by doInBackground is unboxed; a cancelled task does not redraw.
            Boolean result = (Boolean) boxed;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Applies the manager's replies. For a loaded or expanded list, whether to push it into the
     * service is decided before playlist is replaced. It is not pushed when there is no service,
     * or when the service holds a list that does not match the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldSync = true;
            if ("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    shouldSync = false;
                }
                // Modes are read before playlist is replaced, so the stored or previous modes
                // carry over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio177981_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistViewFrom(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is handed back to the manager to be saved.
                    savePlaylist();
                    // shouldSync stays true only when the service is non-null, which this call
                    // needs.
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    shouldSync = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio177981_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistViewFrom(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save is requested here, because the expand request already asked the
                    // manager to save afterwards.
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnorex.bible.king.james.Audio177981.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it stops the refresh animation.
                String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play loads the local list into the service and starts its current row, or row 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                    audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);
                    getEventName();
                    getString(R.string.Audio177981_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177981");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // With this list active, previous and next go to the service. Otherwise only the
                // local current index moves and the rows are redrawn; playback does not start.
                if (isPlaylistActive()) {
                    Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the two tints and applies them to the controls. With -1, the active tint comes from the
     * toolbar theme's text color; if that theme is missing, the previous value stays. The idle
     * tint is the theme's secondary text color, with activeIconColor passed as second argument, or
     * equals the active tint when there is no theme. Shuffle and repeat get the idle tint here;
     * their update methods later set the tint for the current mode.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int colorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, colorResId));
                activeIconColor = color;
            }
        }
        else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int colorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, colorResId),
                    activeIconColor);
        }
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(activeIconColor);
        }
        TextView tvCurrentTime = (TextView) findViewById(R.id.time_current);
        if (tvCurrentTime != null) {
            tvCurrentTime.setTextColor(activeIconColor);
        }
        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            ivShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
        if (tvTotalTime != null) {
            tvTotalTime.setTextColor(activeIconColor);
        }
    }

    @Override
    protected final void applyColors(int colorPrimary, int textColor) {
        if (colorPrimary != -1) {
            controlsBackgroundColor = colorPrimary;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColorTheme(textColor);
    }
}
