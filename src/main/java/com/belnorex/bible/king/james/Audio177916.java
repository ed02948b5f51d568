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
 * refreshList hands this activity to AudioListAdapter three times, matching the three listener
 * roles declared here: row clicks arrive in onItemClick, context-menu creation in
 * onCreateItemContextMenu, and the transport buttons wired in onCreate report to onClick, which
 * switches on the view id.
 */
public class Audio177916 extends AndromoActivity
                       implements View.OnClickListener,
                                  AudioListAdapter.ContextMenuListener,
                                  AudioListAdapter.ItemClickListener {

    //----------------------------------------------------------------------------------------------
    //
    //  Constants
    //
    //----------------------------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO   = 2;
    /**
     * onCreateDialog and onPrepareDialog switch on these two ids and pass any other id to the
     * superclass. The progress dialog (DIALOG_TRACK_MEDIA) is shown first and its preparation
     * starts the metadata lookup; showTrackInfo later removes it and shows DIALOG_TRACK_INFO with
     * the results.
     */
    private static final int DIALOG_TRACK_MEDIA  = 3;


    //----------------------------------------------------------------------------------------------
    //
    //  Member Variables
    //
    //----------------------------------------------------------------------------------------------

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper serves every instance of this activity; checkAccess asks it whether
     * the screen is enabled, passing the fixed key "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Written only by applyColors when it receives a background other than -1; otherwise the
     * controls container keeps the background from its layout.
     */
    private int backgroundColor;

    /**
     * Not assigned anywhere in this class, so it keeps -1 here; it is read only as the index
     * passed to AdGate.getTitle when a share text would otherwise be empty.
     */
    int currentIndex = -1;

    /**
     * Hold which ringtone action (1 ringtone, 2 notification sound, 3 alarm) and which track index
     * wait on a permission step. Every path that finishes, declines or cancels the request sets
     * both back to -1, and onActivityResult resumes the flow only when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * under "StatusText", reapplied in onCreate, and compared with R.string.no_track to tell a
     * real title from the placeholder.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set in audioConnection.onServiceConnected from the binder's serviceRef and cleared only in
     * onDestroy, so after onStop it can still reference the service while serviceConnected is
     * false.
     */
    private AudioService audioService;

    /**
     * Set when cacheConnection connects. When it is null, the delete, cache and play-after-caching
     * actions send explicit AudioCacheService intents instead of calling it directly, while
     * cancel-caching and reset simply do nothing.
     */
    private AudioCacheService cacheService;

    /**
     * Fetched in onCreate before onStart uses it; all three receivers are registered and
     * unregistered through this one in-process manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created once by showToast and reused with setText, so quick successive mode changes update a
     * single toast instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters and nulls it, so repeated onStart calls never register
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Required by the layout: onCreate, playTrack, refreshPlayerControls and the receivers use it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListState reads the first completely visible row from it, and restoreListPosition
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Views below are found lazily through findViewById. seekBar and trackTitleView are nulled in
     * onStop and looked up again on next use; refreshPlayerControls always re-queries the seek
     * bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced by applyThemeColors, which onCreate calls with -1 to read the toolbar theme's text
     * color; if the toolbar theme attribute resolves to 0, this starting value is kept.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from primaryColor through the theme's secondary text color, or leaves it equal to
     * primaryColor when there is no toolbar theme.
     */
    private int toolbarColor = -536870913;

    /**
     * serviceBinding is set when bindService is issued and serviceConnected when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * because bindService registers the connection even before onServiceConnected runs.
     */
    private boolean serviceConnected = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    /**
     * These flags decide both which context-menu entries appear and whether their handlers act.
     * The ringtone, notification and alarm flags start false and no code in this class sets them
     * true, so groups 1 to 3 are not offered from here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick will apply; the tick flips it afterwards, so the label
     * alternates every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Track whose metadata is being fetched or is about to be. It must be set before
     * showDialog(DIALOG_TRACK_MEDIA), is saved as a Parcelable so a recreated activity knows a
     * lookup was running, and is cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Constructed with the thread that creates the activity, the main thread, so runnables posted
     * to it touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Captured from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch.
     * Whichever of onServiceConnected and refreshList first has both a playlist and a service
     * consumes it once and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * refreshMenuItem exists only when refreshNeeded was true as the menu was built.
     * playlistExpandable decides whether onRestart reloads and onStop saves through the playlist
     * manager.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;

    /**
     * The list shown and sent to the service. It may be replaced by the service's own instance or
     * by the manager's shared playlist, so sameness is always checked with isSamePlaylist rather
     * than by reference.
     */
    private Playlist playlist;

    /**
     * Texts shown in DIALOG_TRACK_INFO. onTrackInfo fills them, and onSaveInstanceState and
     * onCreate carry them across recreation so the dialog can be rebuilt; a null or empty field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it from the live
     * view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;

    /**
     * The inflated content of DIALOG_TRACK_INFO, kept so onPrepareDialog and onSaveInstanceState
     * can reach its text views and scroll view.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfo until the dialog's OK or cancel. While it is true onPrepareDialog
     * fills the views, and a recreated onCreate asks for the saved playlist with a maximum age of
     * 0 instead of a day.
     */
    boolean showingTrackInfo;

    /**
     * Declared volatile so a write made on one thread is seen by reads on another. isNewBadHtml
     * treats any uri that differs from it as new, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The running metadata lookup, of whichever kind onPrepareDialog started. The progress
     * dialog's cancel listener and onDestroy cancel it; showTrackInfo and resetTrackInfoViews drop
     * it.
     */
    TrackInfoTask infoTask;

    /**
     * A fresh task starts each time the cache service connects; onStop cancels and drops it.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Asks onServiceConnected or refreshList to start track 0 when no auto-play index is pending;
     * onCreate sets it false, and each handler clears it once acted on.
     */
    private boolean needsReload;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingInfo;


    //----------------------------------------------------------------------------------------------
    //
    //  Service Connections
    //
    //----------------------------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the later null checks on audioService cover a
            // serviceRef.get() that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            // Controls are refreshed before the playlists are reconciled, so the seek bar, times
            // and buttons reflect whatever the service is already doing.
            refreshPlayerControls();

            if (audioService != null) {
                // Resumes the blinking that onStop stopped, but only when the service is paused on
                // this same playlist.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one takes this activity's list outright,
                // with auto-resume off so nothing starts by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;

                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending auto-play index wins over needsReload. Both are cleared after one
                // play, so a later reconnect does not repeat it; e.g. a launch with AutoPlayTrack
                // 3 plays track 3 here once, if refreshList has not already consumed it.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);

                    autoPlayIndex = -1;

                    needsReload = false;
                } else if (needsReload) {
                    playTrack(0);

                    needsReload = false;
                }
            }

            // getShuffleMode and getRepeatMode prefer the stored preference, so the icons follow
            // the user's last choice rather than whatever the service's list carries.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only this flag is reset: audioService keeps its reference and serviceBinding stays
            // true, so onStart issues no second bindService before onStop has cleared both.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // setCurrentFile and mergeAndDelete run before the reconciliation task starts, so the
            // task works on the entries of the selected file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio177916_cache.dat");

            // A new task runs on every connection; its activity field is set before execute
            // because doInBackground reads the activity's playlist and services straight away.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio177916.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingInfo = null;
        }
    };


    //----------------------------------------------------------------------------------------------
    //
    //  Player Controls
    //
    //----------------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Returns without rescheduling when the service or seek bar is gone; since onStop
            // nulls seekBar, that ends the one-second polling chain.
            if (audioService == null) return;
            if (seekBar == null) return;

            int pos = audioService.getPosition();

            // A position of -1 is written to the bar unchanged but shown as 0:00 instead of being
            // formatted.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            // Reschedules itself only while the service reports playing, so pausing or stopping
            // lets the chain end; refreshPlayerControls, also reached through a Playing broadcast,
            // starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. A Paused state
     * starts the blinking, and stopBlinking stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {

            @Override
            public void run() {
                // blinkVisible starts false, so the first tick hides the label and the next shows
                // it again, alternating on every tick until stopBlinking forces it visible.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );


    //----------------------------------------------------------------------------------------------
    //
    //  Static Methods
    //
    //----------------------------------------------------------------------------------------------

    private static String analyticsEventName() {
        // Lower-casing the fixed "Audio" gives the name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    //==============================================================================================
    //
    //  AndromoActivity Implementation
    //
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    //
    //  Constants
    //
    //----------------------------------------------------------------------------------------------

    private static final String ACTIVITY_NAME = "Audio";


    //----------------------------------------------------------------------------------------------
    //
    //  Protected Overrides
    //
    //----------------------------------------------------------------------------------------------

    @Override
    protected final String getActivityType() {
        return ACTIVITY_NAME;
    }

    @Override
    protected final boolean checkAccess() {
        // Access depends on activityHelper alone, always queried with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177916_activity_title);
    }

    @Override
    protected final void applyColors(int background, int primary) {
        // A background of -1 means no override; the primary color is applied either way, and
        // applyThemeColors itself reads -1 as a request to resolve the color from the toolbar
        // theme.
        if (background != -1) {
            backgroundColor = background;

            // The controls container may be absent from the current view tree, in which case only
            // the stored color changes.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }

        applyThemeColors(primary);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        // After the superclass refresh, the content ad slot in this layout is loaded again as
        // well.
        super.refreshAds();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Lifecycle
    //
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else because onStart, which follows onCreate, registers the
        // receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177916_activity_title);

        // Init the layout

        View controls = null;

        // The player controls come from a ViewStub: inflate replaces the stub with
        // R.layout.music_controls, and setInflatedId(View.NO_ID) leaves the inflated root with the
        // id from its own layout. If inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            controls = stub.inflate();

            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // Player controls

        playButton = (ImageButton) findViewById(R.id.play);

        // Each control is optional in the layout; an absent button just gets no listener, and
        // every click that does arrive is routed by id in onClick.
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so item updates skip a full relayout of the list container.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state

        final boolean hasInstanceState = savedInstanceState != null;

        // A restored pendingItem means a metadata lookup was in progress when state was saved;
        // together with showingTrackInfo it selects a maximum age of 0 for the playlist load
        // below.
        boolean wasLoadingTrackInfo = false;

        if (hasInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html" and "GettingTrackInfo"; an absent key yields null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            wasLoadingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 when the key is absent, which happens whenever the dialog was not
            // showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Reapplies the last status text straight away, so the title is right before the
            // service reconnects and refreshPlayerControls runs.
            if (statusText != null)
                setTrackTitle(statusText);

            // startProgressWhenReady records a startActionProgress call made before the refresh menu item
            // existed. onCreateOptionsMenu replays it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // refreshNeeded tells onCreateOptionsMenu whether to keep the refresh item. The
            // restored playlistExpandable is overwritten below unless the playlist manager is
            // already loading or expanding.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle the intent

        Intent intent = getIntent();

        // Extras are read only on a fresh launch; after recreation autoPlayIndex stays -1 so the
        // same track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        needsReload = false;

        // Create or retrieve the playlist

        if (!Audio177916_PlaylistManager.isLoadingOrExpanding(this)) {

            // With the manager idle, an expandable playlist is requested from its saved file,
            // while a fixed one is built synchronously from the string-array resources and shown
            // immediately.
            playlistExpandable =
                  Playlist.isExpandable(this, R.array.Audio177916_track_types, R.array.Audio177916_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // The saved playlist may be up to a day old (86400000 ms) normally; when the info
                // dialog was showing or loading at save time the maximum age is 0.
                long maxAge = !showingTrackInfo && !wasLoadingTrackInfo ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                // The fixed playlist is built from four parallel resource arrays; the id, expand
                // mode, stored shuffle and repeat modes and owner class are set on the expanders
                // before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio177916/playlist_77";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                                   R.array.Audio177916_track_files,
                                   R.array.Audio177916_track_titles,
                                   R.array.Audio177916_track_descriptions,
                                   R.array.Audio177916_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();

                // refreshList may also start auto-play right here if the audio service is already
                // connected.
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // The manager is busy with this playlist, and its result arrives through
            // PlaylistManagerReceiver, so only the refresh-item flags are set up; with saved state
            // those flags were already restored above.
            if (!hasInstanceState) {
                // Cause the refresh menu item to be created

                refreshNeeded = Playlist.isExpandable(this, R.array.Audio177916_track_types, R.array.Audio177916_track_files);

                playlistExpandable = refreshNeeded;
            }

            // The menu does not exist yet, so startActionProgress only records
            // startProgressWhenReady and onCreateOptionsMenu replays it.
            if (Audio177916_PlaylistManager.isExpanding(this))
                startActionProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors resolve the primary color from the toolbar theme and
        // tint every control.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists re-sync on restart: EXPANDED status re-runs the expansion,
        // SAVED reloads the file with a one-day maximum age, and any other status leaves the
        // current list in place.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio177916_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start so a preference changed elsewhere takes effect when the screen
        // returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // Initialize the audio service (if start wasn't previously called)

        if (!serviceConnected && !serviceBinding) {
            // Set before bindService, so a second onStart arriving before the connection callback
            // does not bind twice.
            serviceBinding = true;

            // The START action and PLAYER_TYPE extra travel on the binding intent;
            // BIND_AUTO_CREATE creates the service if it is not yet running.
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds independently of the audio service; its connection callback
        // launches CacheUpdateTask.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // One receiver covers state, now-playing text, position, track-change and error
            // broadcasts; the DEFAULT category is added to the filter as well.
            IntentFilter audioFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);

        }

        // Ringtone results are received for both the success and the error action.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Covers the manager's loaded, not-loaded, saved, expanded and error outcomes for this
        // activity's action prefix.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Update the player controls

        refreshPlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; the superclass
        // still supplies the retained object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is in flight; otherwise onCreate's getParcelable returns
        // null and wasLoadingTrackInfo stays false.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog just before saving; when no dialog is
        // showing nothing is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let a recreated activity rebuild the refresh item and its progress
        // state before the playlist manager reports back.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first visible row, player state and current track are saved on every pause, so
        // restoreListPosition can return to the same row later.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager reports it is already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Audio177916_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // cancel(true) also interrupts the background thread; the loops check isCancelled on each
        // step, and the framework then calls onCancelled instead of onPostExecute, so the list is
        // not redrawn.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only a bind is pending is allowed because bindService already registered
        // audioConnection.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);

            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // All three receivers are removed, so broadcasts sent while stopped are not delivered;
        // onStart re-registers them.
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

        // Nulling seekBar ends the progressUpdater chain at its next tick, and setTrackTitle finds
        // the title view again on next use.
        trackTitleView = null;

        seekBar = null;

        stopActionProgress();
        // The blinking stops here; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // The metadata lookup is cancelled only on destroy, not on stop, so a lookup keeps running
        // across a stop and start.
        if (infoTask != null) {
            infoTask.cancel(true);

            infoTask = null;
        }

        pendingItem = null;

        // Dropped last so nothing afterwards in this instance can send commands to the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Create Dialogs
    //
    //----------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        // Both OK and cancel clear showingTrackInfo, so later preparation skips
                        // filling the views and a saved state no longer reports an open dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_TRACK_MEDIA:
                // The progress dialog has no buttons; backing out cancels it, which stops the
                // running lookup and removes the dialog so the next showDialog builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only acts when a lookup exists; a cancel after showTrackInfo has already
                        // cleared infoTask does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);

                            infoTask = null;
                            pendingItem = null;

                            Audio177916.this.removeDialog(DIALOG_TRACK_MEDIA);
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


    //----------------------------------------------------------------------------------------------
    //
    //  Dialog Preparation
    //
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs every time a managed dialog is shown, including after recreation; the info
                // views are filled only while showingTrackInfo is true.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each optional field follows the same rule: non-empty text shows its heading,
                    // divider line and text, while null or empty hides all three with GONE so no
                    // blank section remains.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The station block is the multi-line status text built by onTrackInfo;
                    // without metadata onTrackInfo sets it to an empty string, which hides this
                    // section.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out; ScrollView.scrollTo clamps to the current content
                            // height, so scrolling at once could stop short. It is reapplied only
                            // when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }


                }

                break;

            case DIALOG_TRACK_MEDIA:
                // Preparing the progress dialog is what starts the lookup, which is why
                // pendingItem has to be set before showDialog(DIALOG_TRACK_MEDIA).
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // A live stream is queried with a MetadataLoader unless its uri equals
                    // lastBadHtml, in which case the info dialog opens at once with
                    // TrackMetadata2.empty(). Returning here skips the file-based lookup below.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            // The result listener is an Audio177916$16 built from this activity
                            // and the item; keeping the task in infoTask lets the dialog's cancel
                            // listener and onDestroy stop it.
                            MetadataLoader.ResultListener action = new Audio177916$16(this, item);

                            MetadataLoader task = new MetadataLoader(action);

                            infoTask = task;

                            task.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }

                        return;
                    }

                    pendingItem = item;

                    MetadataCallback action = new Audio177916$17(this, item);

                    // Asset items are opened through the AssetManager, prefixed with the
                    // playlist's folder when it is non-empty; e.g. folder "audio" and uri "a.mp3"
                    // open "audio/a.mp3", while an empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(action);

                        infoTask = task;

                        try {
                            String path = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder))
                                path = assetFolder + "/" + path;

                            AssetFileDescriptor descriptor = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{ descriptor });
                        } catch (IOException exception) {
                            exception.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio177916$18(this, item));
                            }
                        }
                    } else {
                        // Any other item is handed to StreamInfoTask with its raw uri.
                        StreamInfoTask task = new StreamInfoTask(action);

                        infoTask = task;

                        task.execute(new String[]{ item.uri });
                    }
                } else {
                    // No item was set for the lookup: a runnable is posted for after this call and
                    // the error is logged to analytics.
                    if (handler != null) {
                        handler.post(new Audio177916$19(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Create Menus
    //
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with the share icon when showShareAction is
        // true, and removed from the menu otherwise.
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

        // Keeping the refresh item lets startActionProgress and stopActionProgress expand or
        // collapse its action view; without an expandable playlist the item is removed and the
        // reference dropped.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startActionProgress();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each submenu checks the item for the current mode, read through the same
        // preference-first getters as the icons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleItem = shuffleSubMenu.findItem(id);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at the off item so an unexpected mode still leaves a valid id to check.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(id);

                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int info) {
        // info is the row index. It becomes each menu item's id, so onContextItemSelected reads
        // the track back from getItemId, while the group id selects the action.
        int index = info;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // group 6: track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio; notification, alarm and share depend
            // only on their flags.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  ListAdapter Click Handlers
    //
    //----------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getString(R.string.Audio177916_activity_title);
        // Each play started from the list logs the same Play event under the "Audio" category.
        Analytics.trackEvent("Audio", "Play", "Audio177916");
    }


    //----------------------------------------------------------------------------------------------
    //
    //  View OnClick Handlers
    //
    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always pushes this activity's playlist into the service first, then asks it
                // to play the playlist's current index (0 without a playlist) through a
                // startService intent built from the service's own play action and class.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                startService(intent);

                analyticsEventName();
                getString(R.string.Audio177916_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177916");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are forwarded whichever list the service is playing, unlike
                // previous and next below.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, navigation is delegated to it; otherwise only the
            // local current index moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each new mode.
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
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Menu Option Handlers
    //
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share: {
                String title = "";

                // Share text is chosen in order: the service's now-playing text (skipped when it
                // equals R.string.no_track) followed by the uri of a remote item, else the local
                // current item through describeTrack. E.g. now-playing "Track A" on a remote item
                // gives the listening_to text for "Track A", a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0)
                            title += " ";

                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    title = describeTrack(currentItem);
                }

                // Used when neither the service nor the playlist produced any text.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AdGate.getTitle(this, currentIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;

            // A null message means these menu choices change the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices apply, and count as handled, only when a playlist exists.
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

            // The list position is saved before the manager re-expands the playlist, so
            // restoreListPosition returns to the same row once the expanded list replaces the old
            // one.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                analyticsEventName();
                getString(R.string.Audio177916_activity_title);
                Analytics.trackEvent(ACTIVITY_NAME, "Refresh", "Audio177916");
                Analytics.logEvent(ACTIVITY_NAME, "Refresh", null);

                handled = true;
                break;
        }

        // Items not handled above go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set when the menu was built; -1 marks an item that
        // is not tied to a track and goes straight to the superclass.
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        boolean modified = false;

        switch (group) {
            // Ringtone-type actions first need WRITE_SETTINGS (API 23 and up), then storage
            // permission. The group number doubles as the request code, and
            // onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm
            // types.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }

                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }

                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }

                break;

            // Builds a plain-text share from describeTrack, falling back to the AdGate title when
            // that text is empty, and reports an absent item or playlist with a toast.
            case 4: // share
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem source = playlist.getItem(index);

                        if (source != null) {
                            String title = describeTrack(source);

                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AdGate.getTitle(this, currentIndex));

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;

            // pendingItem has to be stored before showDialog, because onPrepareDialog reads it to
            // start the lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        pendingItem = trackItem;

                        showDialog(DIALOG_TRACK_MEDIA);
                    }
                }

                break;

            // Groups 14 and 15 both start the track and log a Play event.
            case 14: // play
            case 15:
                playTrack(index);

                analyticsEventName();
                getString(R.string.Audio177916_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177916");

                break;

            // Pause, stop and reset act only when the service holds this same list and the chosen
            // row is its current track; auto-resume is switched off before the command.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;

                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;

                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;

            // On the current track this seeks to 0 and zeroes the cached size; on any other track
            // only the cached size is zeroed, which needs the cache service. The rows redraw only
            // if something changed.
            case 18: // reset
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;

                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(index), 0);

                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);

                        modified = true;
                    }
                }

                if (modified) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;

            // Without a bound cache service, the delete request goes out as a DELETE action intent
            // carrying the uri.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent cacheIntent =
                                new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", trackItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: // cancel caching
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null)
                        cacheService.cancelDownload(trackItem.uri);
                }

                break;

            // Only downloadable items that are not live streams are queued; AUTOPLAY false in the
            // fallback intent asks for download only.
            case 12: // cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {
                            Intent cacheIntent =
                                new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }

                break;

            // Builds a PendingIntent for AudioService that plays this index of this playlist and
            // carries the playlist id, the manager's action prefix, an optional title and a second
            // PendingIntent that reloads the saved playlist file; it is handed over together with
            // the download request.
            case 11: // play after caching
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A distinct request code from IdGenerator keeps this PendingIntent apart
                        // from one made for another track, since PendingIntents with the same
                        // request code and equal intents ignore extras and would be treated as the
                        // same.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;

                        Intent playIntent =
                            new Intent("com.belnorex.bible.king.james.audio.action.PLAY",
                                       null,
                                       this,
                                       AudioService.class);

                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio177916_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);

                        Intent loadIntent =
                            Audio177916_PlaylistManager.createLoadIntent(this,
                                                                         "Audio177916_playlist.json");

                        playIntent.putExtra(
                            "com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                                     IdGenerator.next(),
                                                     loadIntent,
                                                     0));

                        PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent =
                                    new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getString(R.string.Audio177916_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177916");
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group that reaches here reports handled, even when a guard skipped the action.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    //
    //  State
    //
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Receivers
    //
    //----------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this same playlist, including errors
            // and position updates.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                // A STATE extra that is absent makes valueOf throw NullPointerException, and an
                // unknown name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the now-playing text and the pause button and resets the
                    // position to 0:00 before any audio plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;

                    // Stopped resets bar and time and shows the play button, then blanks the title
                    // unless it already reads no_track, so a stopped player shows no stale track
                    // name.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // refreshPlayerControls rereads duration and position and restarts the
                    // one-second polling chain.
                    case Playing:
                        refreshPlayerControls();

                        updatePlayButtons(true);

                        stopBlinking();

                        break;

                    // Paused keeps the position on screen but makes the time label blink.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                }

                // Rows redraw after every state change, so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is null, for example between
                // onStop and the next refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; with a stopped service, a non-empty text is
                // blanked unless the title already shows no_track.
                if (nowText == null || nowText.length() == 0)
                    nowText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowText = "";

                setTrackTitle(nowText);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateService becomes false when there is no service or the service holds a
            // different, non-null playlist, so a freshly loaded list never displaces another list
            // the service is playing.
            boolean updateService = true;

            if ("com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                // Modes are read before playlist is replaced, so the stored modes carry over onto
                // the loaded list instead of its own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio177916_PlaylistManager.getSharedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // savePlaylist also publishes this list as the manager's shared playlist
                    // before sending the SAVE request.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // Blinking resumes when the service is paused on the list that just arrived.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

                return;
            }

            // A failed load falls back to expanding from resources, which also starts the refresh
            // progress.
            if ("com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

                return;
            }

            // Same replacement as for a loaded list, without a save here because expandPlaylist
            // asked the manager to save afterwards; the refresh progress is collapsed whether or
            // not a list arrived.
            if ("com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio177916_PlaylistManager.getSharedPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopActionProgress();

                return;
            }

            // Only ERROR_EXPANDING triggers an action, collapsing the refresh progress; an unknown
            // status name makes valueOf throw.
            if (!"com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnorex.bible.king.james.Audio177916.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopActionProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  User Interface
    //
    //----------------------------------------------------------------------------------------------

    private void applyThemeColors(int color) {
        // A color of -1 is resolved from the toolbar theme's text color; if the theme attribute
        // resolves to 0, primaryColor keeps its previous value. Any other color is used as given.
        if (color == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, id));

                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // toolbarColor starts equal to primaryColor and is replaced by the theme's secondary text
        // color whenever a toolbar theme exists.
        toolbarColor = primaryColor;

        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (id != 0) {
            Context context = ThemeUtils.wrapTheme(this, id);

            toolbarColor = ThemeUtils.getSecondaryTextColor(context, primaryColor);
        }

        ImageView imageView;
        TextView textView;

        // Transport buttons and the title and time texts take primaryColor; the shuffle and repeat
        // indicators take toolbarColor, the off tint that updateShuffleIcon and updateRepeatIcon
        // change when a mode is on.
        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState and the
     * no_track comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks the label up once and caches it; the cached view is what the blink timer and
     * stopBlinking act on.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Does nothing until currentTimeView has been found once; otherwise it stops the timer and
     * forces the label visible, whichever half of the blink it was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist, and play shows in
     * every other case, so exactly one of the two is visible; e.g. a service playing another list
     * leaves the play button here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The seek bar is always looked up again, since onStop nulls it, and without one nothing else
     * is refreshed.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // With this list active, the bar is enabled with the duration as its maximum, the title
        // comes from the service only while no real title is shown, both times are formatted, and
        // polling restarts when playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                String text;

                if (pos != -1) {
                    seekBar.setProgress(pos);

                    text = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);

                    text = "0:00";
                }

                setCurrentTime(text);

                int duration = audioService.getDuration();

                // A duration of -1 shows 0:00 as the total.
                text = duration != -1 ? TimeFormatter.format(duration) : "0:00";

                setTotalTime(text);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each refresh. Only user drags seek, and only on this
            // playlist's service, while the current-time label follows the thumb whenever a
            // service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        } else {
            // With no service or another list playing, everything resets: disabled bar, 0:00
            // times, the no_track title, no blinking, and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = R.string.notification_sound;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * OK and Cancel both go to actionListener, which tells them apart by which (BUTTON_POSITIVE
     * versus the rest); back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, actionListener)
            .setNegativeButton(android.R.string.cancel, actionListener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A null uri never counts as new; any other uri that differs from lastBadHtml does, including
     * when lastBadHtml is null.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null) return false;

        return !url.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name; the cache service turns the name into a
     * path before the file system is checked.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The lookup state is cleared at once, while the dialog work is posted to handler so it
        // runs on the UI thread whichever thread delivered the result.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Order matters: the progress dialog is removed, the fields are filled, the scroll
            // reset, and showingTrackInfo set before showDialog, because onPrepareDialog fills the
            // views only while that flag is true.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_MEDIA);

                    onTrackInfo(item, metadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.logEvent(
                        "Audio",
                        "Show Track Info",
                        isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Player Control Handlers
    //
    //----------------------------------------------------------------------------------------------

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list takes the mode and, for SHUFFLE, is reshuffled at once; the service's
        // list then takes the same mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null) {
            Playlist aPlaylist = audioService.getPlaylist();

            if (aPlaylist != null) {
                aPlaylist.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean doShuffle = true;

                    // The service's list is reshuffled only when hasSameOrder says it does not match
                    // the local list, which was just shuffled above.
                    if (playlist != null)
                        if (aPlaylist.hasSameOrder(playlist))
                            doShuffle = false;

                    if (doShuffle)
                        aPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is committed under "PLAYLIST_MODE", and getShuffleMode prefers it from then on
        // over any playlist or service value.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            // SHUFFLE keeps the current drawable and tints it primaryColor; any other mode
            // restores the shuffle drawable in the off tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode instead of having its
     * playlist field set here; the mode is committed under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            // OFF and any other value use the plain repeat icon in the off tint, ONE_TRACK
            // switches to the repeat-one icon, and ALL_TRACKS uses the plain icon with an active
            // tint.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Data Access
    //
    //----------------------------------------------------------------------------------------------

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as
        // unavailable.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private SharedPreferences getPrefs() {
        // One private file shared by every instance holds the shuffle and repeat keys; it is
        // separate from getPreferences(0), which saveListState uses for the list position.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The fallbacks to the playlist, the service or OFF apply only
        // when loadRepeatMode returns null, which happens only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Defaults to OFF when the key is absent; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Defaults to SEQUENTIAL when the key is absent; an unknown stored name makes valueOf
            // throw.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffleMode;
    }

    /**
     * False without a service or playlist; otherwise the result of isSamePlaylist against the
     * service's list, which may itself be null.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null)
            return playlist.isSamePlaylist(audioService.getPlaylist());

        return false;
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * current track position and playback state when the service is playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the lists are compared.
                Playlist.prepare();

                // When the service's list does not match the old local list but is the same
                // playlist as the new one, the playing track is located in the new list: by the
                // service list's own current index if it still points at the playing item, else by
                // item, else by uri. E.g. the playing item found at 6 in the new list sets index
                // 6.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the new list, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Player state is copied whenever the service holds any list, even when no index
                // could be carried over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Helper Methods
    //
    //----------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this always returns
        // true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    private void requestRingtonePermission(int requestCode, int index) {
        // With storage permission already granted, setAsRingtone runs at once and the pending
        // values are cleared. Otherwise permission is requested, after a rationale dialog when the
        // platform suggests one, and onRequestPermissionsResult finishes using the index stored
        // here.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                    message,

                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The rationale path passes pendingRequestCode, which was set
                                    // to requestCode above, so the result still maps to the chosen
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(
                                        Audio177916.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);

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
            } else {
                ActivityCompat.requestPermissions(
                    Audio177916.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The values are stored before the dialog so onActivityResult can resume the same action
        // and track once the system settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The system screen for this package is opened with request code 50,
                            // which onActivityResult matches.
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            permissionIntent.setData(Uri.parse("package:com.belnorex.bible.king.james"));

                            startActivityForResult(permissionIntent, 50);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // canWriteSettings is checked again instead of relying on resultCode; on success the
            // ringtone flow continues with the stored action and index, otherwise they are
            // cleared.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from the ringtone actions; an empty grantResults, as after an
        // interrupted request, or a denial does nothing. The pending values are cleared for every
        // request code, including those handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for the ringtone type; each failure shows a toast. On success
        // SetRingtoneService is started with the item, the playlist folder and the ringtone type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                    ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;

        // Telephony is assumed when no TelephonyManager is returned; otherwise only
        // PHONE_TYPE_NONE counts as having none.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int type = manager.getPhoneType();

            hasTelephony = type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Playlist Loading/Expanding/Saving
    //
    //----------------------------------------------------------------------------------------------

    private void refreshList() {
        // The adapter is created on first use and afterwards only gets the new playlist, then the
        // saved scroll row is restored.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177916));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play and reload happen only once both playlist and service exist; whichever of this
        // method and onServiceConnected reaches that point first consumes them.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean sameList = playlist.isSamePlaylist(servicePlaylist);

                // && binds tighter than ||, so this reads isStopped() || (isPaused() && !sameList).
                // A paused service that already holds this same list is left untouched.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayIndex);
                }

                // The index is cleared even when the service was busy and nothing started, so it
                // never fires later.
                autoPlayIndex = -1;
            } else if (needsReload) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean sameList = playlist.isSamePlaylist(servicePlaylist);

                // Same precedence as the autoplay branch: play from track 0 when the service is
                // stopped, or paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so needsReload is left as it is.
                return;
            }

            needsReload = false;
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // A result of -1, meaning no fully visible row such as with an empty list, is stored
            // as row 0; the player state name and current track are stored when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Falls back to row 0 when no position was saved.
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void playTrack(int index) {
        // The playlist's current index is set first, even when the adapter cannot supply an item
        // and nothing is played.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        // The adapter's item is only used to confirm the index has a row; playback uses the
        // playlist and the index.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                audioService.setAutoResume(false);

                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);

                startService(intent);

                // The title view is dropped so setTrackTitle looks it up again on the next update.
                trackTitleView = null;

                // If the service is not connected, the play intent also serves as a bind intent
                // and the connection callback refreshes the controls; otherwise they are refreshed
                // right away.
                if (!serviceConnected) {
                    serviceBinding = true;

                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's shared static slot, not the intent, which
        // carries only the file name; the slot is set before the service is started.
        Intent intent =
            new Intent("com.belnorex.bible.king.james.Audio177916.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio177916_PlaylistManager.class);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177916_playlist.json");

        Audio177916_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // The outcome comes back as a LOADED or NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver; callers pass 0 or a one-day maximum age.
        Intent intent =
            new Intent("com.belnorex.bible.king.james.Audio177916.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio177916_PlaylistManager.class);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177916_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void expandPlaylist() {
        // The intent uses the application context; the manager receives the resource ids of the
        // four track arrays and a shared playlist built from an expander with the same id, modes
        // and owner class as the fixed list in onCreate.
        Intent intent =
            new Intent("com.belnorex.bible.king.james.Audio177916.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio177916_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio177916/playlist_77";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The shared slot is filled before startService so the manager has a playlist to work on
        // when it handles EXPAND.
        Audio177916_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177916_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177916_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177916_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177916_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177916_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to persist the result, which is why the EXPANDED
        // handler does not save.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);


        startActionProgress();
    }

    /**
     * With no refresh item yet, startProgressWhenReady remembers that this call must be repeated once the
     * menu is built.
     */
    private void startActionProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * startProgressWhenReady is always cleared, so a deferred stop is not replayed after this.
     */
    private void stopActionProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri
        // for remote items, or uses the uri alone without a title, then wraps it in
        // R.string.listening_to. The parts are flags 1, 2 and 4; e.g. artist "A" and year "1999"
        // without album give 5 and "T (A, 1999)".
        String title = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                int aMask = artist != null && artist.length() > 0 ? 1 : 0;
                int bMask = album != null && album.length() > 0 ? (1<<1) : 0;
                int cMask = year != null && year.length() > 0 ? (1<<2) : 0;

                int credits = aMask | bMask | cMask;

                if (credits != 0) {
                    trackTitle += " (";

                    if (aMask != 0) {
                        trackTitle += artist;

                        if (bMask != 0)
                            trackTitle += ", " + album;

                        if (cMask != 0)
                            trackTitle += ", " + year;
                    } else if (bMask != 0) {
                        trackTitle += album;

                        if (cMask != 0)
                            trackTitle += ", " + year;
                    } else if (cMask != 0) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += item.uri;
                }

                title = trackTitle;
            } else {
                // Without a title the uri alone is used, or an empty string when the uri is also
                // empty.
                String sourceUrl = item.uri;

                if (sourceUrl != null && sourceUrl.length() > 0)
                    title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }


    //----------------------------------------------------------------------------------------------
    //
    //  TrackInfo UI
    //
    //----------------------------------------------------------------------------------------------

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void resetTrackInfoViews(Audio177916 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void applyTrackInfoFields(Audio177916 activity) {
        // New info always starts the dialog scrolled to the top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177916 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    private void onTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // Without metadata (null or the TrackMetadata2.empty() instance, compared by reference)
        // only the item title is shown and the station block is emptied. Otherwise a non-empty
        // song title is added after a blank line, and the station block lists status, current and
        // unique listeners, peak, maximum and bitrate, one per line.
        if (metadata == null || metadata == TrackMetadata2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineBreak = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title;

            trackInfoShoutcast =
                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // Artist, album and year are always cleared here, so those sections stay hidden in this
        // dialog; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }


    //----------------------------------------------------------------------------------------------
    //
    //  Cache Update Task
    //
    //----------------------------------------------------------------------------------------------

    /**
     * Reconciles the cache entries of the playlist with the files on disk and
     * with the current playback state.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by the creator before execute; the background thread reads the activity's playlist,
         * services and helper methods through it.
         */
        Audio177916 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Nothing runs without both a playlist and a bound cache service, and the result is
            // then false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // the sameList guards below keep playback states from being written.
                    boolean sameList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            // For each track the cache service knows: a cached flag whose file is
                            // absent, or with caching disabled, is cleared; an unflagged
                            // DOWNLOADED entry is flagged when its file exists and reset to NONE
                            // otherwise.
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when auto-download is on; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // track on this list is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry then takes STREAMING, PLAYING or PAUSED
                            // from the service; a service that is neither playing nor paused skips
                            // it through continue.
                            if (sameList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk reconciliation runs: entries that already
                    // agree with the disk are skipped with continue, and every other known entry
                    // counts as a change.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;

                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute; true means at least one entry changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The rows redraw only when the task was not cancelled and some entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
