/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback by sending intents to a
 * bound AudioService, while a bound AudioCacheService keeps per-track download state. onCreate
 * either builds the playlist directly from resource arrays or asks Audio178006_PlaylistManager to
 * load or expand it, and PlaylistManagerReceiver adopts the result, syncs it into the service and
 * attaches it to the adapter. onStart binds both services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them all, so AudioServiceReceiver updates the
 * controls only between those calls. Shuffle and repeat modes are stored in shared preferences and
 * copied into the playlist, the service and the indicator icons. Track info is fetched by
 * background tasks whose callbacks fill the trackInfo fields that dialog 2 displays, with dialog 3
 * showing progress meanwhile.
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

/**
 * Activity that shows a list of {@link AudioItem}s and controls their playback through the
 * {@link AudioService}.
 */
public class Audio178006 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    /**
     * <code>true</code> while the current time display is hidden by the blink timer.
     */
    private boolean timeHidden = false;

    /**
     * Timer used to blink the TextView for the current track's elapsed time when the player is
     * paused.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick toggles the elapsed-time view between VISIBLE and INVISIBLE and flips
        // timeHidden to match, so two ticks bring it back to where it started. Nothing happens
        // while timeCurrentView has not been looked up yet, because the setters fill that field
        // lazily.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Handler used to post track info updates to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means none.
     * It is consumed once, by onServiceConnected or by setupPlaylistAdapter, whichever runs with
     * the service available, and reset to -1 afterwards.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Request to start track 0 once playlist and service are both ready. onCreate sets it false,
     * and both consumers clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * The playlist shown by this Activity.
     */
    private Playlist playlist;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its ScrollView offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It survives recreation through the saved state,
     * is reapplied by a posted scrollTo once the description is set, and is reset to 0 whenever
     * new info arrives so a fresh lookup opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog rows, package-private so the static callback classes at the end of
     * the file can write them. A null or empty value hides that row's heading, divider line and
     * text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 is shown, read by
     * onPrepareDialog to start the lookup, and cleared when a result, an error or a cancel
     * arrives. It is saved as a parcelable, so a lookup in flight makes the recreated activity
     * count as showing info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be on screen. onPrepareDialog fills the view only when it is
     * set, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose metadata lookup reported error -3 or -1; isNewBadHtml
     * compares against it. Being volatile, a write made on another thread becomes visible to the
     * UI thread without extra locking.
     */
    volatile String lastBadHtml;
    /**
     * A reference to the active {@link AudioService}.
     */
    private AudioService audioService;
    private TrackInfoLoader playbackRecord;
    /**
     * serviceBound turns true in onServiceConnected; bindingInProgress marks a bindService call
     * already made, so onStart does not bind twice and onStop still unbinds before the connection
     * callback has arrived.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * A reference to the {@link AudioCacheService}.
     */
    private AudioCacheService cacheService;
    /**
     * Set in cacheConnection's onServiceConnected; onStart binds the cache service again only
     * while it is false.
     */
    private boolean cacheBound;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so the null check is what keeps registrations and
     * unregistrations paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync pass started on each cache-service connection and cancelled in onStop so it stops
     * reading the activity's fields.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Gates for the context menu entries and for their handlers in onContextItemSelected. With
     * these values only the share entry is offered, and groups 1 to 3 fall through without doing
     * anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Tints for the control icons and texts; applyThemeColors replaces both, from the toolbar
     * theme or from a given title color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The status string being displayed for the current track.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; checkAccess asks it
     * whether access is enabled.
     */
    private static AndromoActivity.ActivityHelper adState = new AndromoActivity.ActivityHelper();
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainingConfig;
    /**
     * Index handed to AdGate.getTitle when the share text has nothing else to say.
     */
    int selectedIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new prompt replaces the text of the toast already showing instead
     * of queuing another one.
     */
    private Toast toast = null;
    /**
     * These views are looked up lazily by the setter helpers. onStop nulls seekBar and
     * trackTitleView so they are looked up again, and playTrack nulls trackTitleView so
     * updatePlaybackUi takes the title from the service instead of keeping the no-track text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to the {@link AudioService}.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once bindService has connected. It takes the service from the
        // binder, refreshes the controls, and reconciles playlists: a non-empty service list that
        // isSamePlaylist matches replaces the activity's copy, so both share one current index,
        // and a missing or empty service list is replaced by the activity's. A different non-empty
        // service list is left alone. Any queued auto-play then runs, an explicit index taking
        // priority over pendingAutoPlay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference is read with get(), and every later step checks audioService for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service that is playing this list starts the elapsed-time blink, the same
            // reaction AudioServiceReceiver has to a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Reconciling needs both lists; without an activity playlist the service is not
            // touched and auto-play waits for setupPlaylistAdapter.
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        // startIndex and auto-resume are reset at every point where this activity
                        // attaches a playlist, here as in playTrack and onContextItemSelected.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter is re-pointed at the service's copy so list highlights
                        // follow the index the service advances.
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track index wins over the plain first-track request; playTrack
                // attaches the playlist itself, so this also replaces a different list the service
                // was holding.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Redraws the shuffle and repeat icons from the current modes now that the service is
            // available.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy sets
        // it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service is pointed at its current data file, the per-activity file
        // is passed to mergeAndDelete, and a CacheSyncTask reconciles item states with the files
        // on disk. The activity field is set before execute because doInBackground reads it as
        // soon as it starts.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio178006_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio178006.this;
            cacheSyncTask.execute();
        }

        // playbackRecord is dropped together with the cache binding.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackRecord = null;
        }
    };

    /**
     * A <code>Runnable</code> that updates the time display using elapsed time.
     */
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling tick: it copies the service position into the SeekBar and the time
        // label, then posts itself again after 1000 ms only while the service reports playing, so
        // the loop ends by itself on pause or stop until updatePlaybackUi schedules it again. It
        // exits early once onStop has nulled seekBar.
        @Override
        public final void run() {
            if (audioService == null) {
                // The service is no longer available.
                return;
            }

            if (seekBar == null) {
                // The view is no longer valid.
                return;
            }

            final int progress = audioService.getPosition();
            // A position of -1 means the service has none, and the label shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    private boolean playlistExpandable;
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reference to the menu icon for the refresh action. This is used so the refresh action can
     * toggle the animation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int controlsBgColor;

    /**
     * Inflates the control bar, wires the buttons to onClick, restores dialog and status fields
     * from the saved state, and then decides how the playlist is obtained. If the playlist manager
     * is idle, an expandable list is loaded through the manager, while a fixed list is built
     * synchronously from the resource arrays and attached at once; if the manager is busy, only
     * the flags are set and its broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio178006_activity_title);

        // The music controls are a ViewStub, so the bar is inflated here before any control view
        // is looked up.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its layout root declares instead of
            // receiving a new one.
            controls.setInflatedId(View.NO_ID);

            // Hide the stub if nothing was inflated.
            final View controlsLayout = controls.inflate();
            if (controlsLayout == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later; the other buttons only need a click listener.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since recyclerView is used without null checks in
        // this class.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;

        // Restores the dialog state and texts written by onSaveInstanceState under the same keys.
        // A track-info lookup that was in flight also counts as showing info, which later selects
        // a zero maximum age for the playlist load.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back on the title view at once, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent i = getIntent();
        // Auto-play comes from the launch intent only on a fresh start, so recreating the activity
        // after a rotation does not restart the track.
        if ((i != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is idle this activity starts the work itself; otherwise the manager's
        // pending load or expansion will arrive through PlaylistManagerReceiver.
        if (!Audio178006_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178006_track_types,
                    R.array.Audio178006_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The LOAD request gets a maximum age of 86400000 ms, one day, normally, and 0
                // when track info is being shown or fetched.
                loadPlaylist((!showingTrackInfo && !showingInfo) ? 86400000L : 0L);
            }
            else {
                // A fixed list is built here without the manager: the expander gets the id, the
                // four resource arrays, automatic expand mode, the saved modes and this class name
                // as owner, and build() yields the playlist that setupPlaylistAdapter attaches.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio178006/playlist_128";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio178006_track_files, R.array.Audio178006_track_titles,
                        R.array.Audio178006_track_descriptions, R.array.Audio178006_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                this.playlist = tracks.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // On recreation these flags already came from the saved state, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio178006_track_types, R.array.Audio178006_track_files);
            }
            // An expansion already running in the manager shows the refresh animation; before the
            // menu exists, startRefreshAnimation parks the request in startProgressWhenReady.
            if (Audio178006_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial screen rotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the title color from the toolbar theme.
        applyThemeColors(-1);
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

    /**
     * A controlsBgColor of -1 leaves the bar's background unchanged; the title color is passed on,
     * where -1 again means use the toolbar theme.
     */
    @Override
    protected final void applyColors(final int controlsBgColor, final int titleColor) {
        if (controlsBgColor != -1) {
            this.controlsBgColor = controlsBgColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBgColor);
            }
        }

        applyThemeColors(titleColor);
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
        return getString(R.string.Audio178006_activity_title);
    }

    /**
     * Dispatches on the view id. Play, pause and stop are sent to the service as startService
     * intents built from its own action strings; prev and next go to the service only while it
     * plays this playlist, otherwise they move the playlist's current index and redraw the list.
     * The shuffle indicator toggles between two modes and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each change announced by a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            // Play attaches this activity's playlist first, replacing any list the service held,
            // and starts the playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                // Associate the current playlist with the service.
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio178006_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio178006");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // A true isPlayingThisPlaylist guarantees audioService is non-null here.
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else {
                // Just change the list selection.
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else {
                // Just change the list selection.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF; any
            // other value leaves the mode unchanged.
            final Playlist.RepeatMode current = getRepeatMode();
            switch (current) {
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

    /**
     * Reads the player-type preference, binds the audio and cache services unless already bound,
     * and registers the three local receivers. updatePlaybackUi runs at the end with whatever
     * audioService holds, which after a restart is the object from the previous binding until
     * onServiceConnected runs again.
     */
    @Override
    public void onStart() {
        super.onStart();

        preferredStreamType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress is set before bindService, so another onStart before the connection
        // callback does not bind a second time. BIND_AUTO_CREATE creates the service when it isn't
        // running.
        if ((!serviceBound) && (!bindingInProgress)) {
            bindingInProgress = true;

            // Bind to the audio service so this Activity can communicate with it.
            final Intent bindIntent = new Intent(
                    "com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound independently; its connection callback starts the cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive notifications from the audio service.
        if (audioServiceReceiver == null) {
            // The actions listed here are those AudioServiceReceiver.onReceive handles. With
            // CATEGORY_DEFAULT in the filter, broadcasts carrying no category or only that one
            // pass.
            final IntentFilter audioFilter = new IntentFilter(
                    "com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Register for ringtone broadcasts.
        if (ringtoneReceiver == null) {
            final IntentFilter rtFilter = new IntentFilter(
                    "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rtFilter);
            }
        }

        // Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts;
        // PlaylistManagerReceiver has no branch for the saved one, so it passes without effect.
        if (playlistReceiver == null) {
            final IntentFilter plFilter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        // Redraws the controls as early as possible; onServiceConnected repeats this once the
        // binding is live.
        updatePlaybackUi();
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, set before the
     * SAVE intent is sent; the intent itself carries only the file name.
     */
    private void savePlaylistState() {
        Intent nowAppIntent = new Intent("com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.SAVE",
                null, this, Audio178006_PlaylistManager.class);
        nowAppIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178006_playlist.json");
        Audio178006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(nowAppIntent);
    }

    /**
     * True when a service exists and its playlist isSamePlaylist as this one. Callers use it to
     * ignore broadcasts and disable controls that belong to a list another screen started, and a
     * true result also guarantees audioService is non-null.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets every control from the service. When the service plays this playlist and has a track,
     * the bar's maximum is the duration, position and total time come from the service, and
     * progressUpdater is scheduled while playing. Otherwise the controls go to the no-track state,
     * blinking stops and the list is redrawn. Without a SeekBar in the layout it returns before
     * touching any control, the play and pause buttons included.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // There's a valid track. This establishes the track maximum.
                seekBar.setMax(audioService.getDuration());

                // The service's title is used only when no title is known or the no-track text is
                // showing, so a status or error text set by a broadcast is not overwritten.
                if ((trackTitleView == null)
                        || (statusText == null)
                        || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update the progress timer.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                // There's no track.
                seekBar.setProgress(0);
            }

            // A fresh listener is installed on each call. User drags seek the service only while
            // this playlist is playing, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            // Scrubbing is no longer possible.
                            return;
                        }

                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                    // Do nothing.
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                    // Do nothing.
                }
            });

            // audioService is known non-null here because isPlayingThisPlaylist checked it.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // There's no track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stop the time display from flashing.
     */
    private void stopBlinking() {
        // Visibility is forced back to VISIBLE because the timer may have stopped during an
        // invisible phase.
        if ((blinkTask != null) && (timeCurrentView != null)) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start flashing the time display.
     */
    private void startBlinking() {
        // startBlinking only starts the timer; the visibility toggling happens in the Runnable
        // passed to BlinkTimer.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Displays the list context menu.
     *
     * @param menu     the {@link ContextMenu} to build
     * @param position the list position of the selected track
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Group ids name the action and item ids carry the list position, which is how
        // onContextItemSelected recovers both. Track info (group 6) is offered only for a non-null
        // item; the ringtone entry (group 1) also needs telephony, and groups 2, 3 and 4 depend on
        // their allow flags.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; the rest play the track and log a play event.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio178006_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio178006");
    }

    /**
     * The item id is the list position set in onCreateItemContextMenu, so -1 means the item was
     * not built there and goes to the superclass. Groups 1 to 3 start a permission chain,
     * settings-write first and then storage, ending in setRingtone with the matching
     * RingtoneManager type; groups 11 to 19 act on downloads, playback and cache state. Unknown
     * groups go to the superclass, and every handled group returns true even when nothing was
     * done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    // Without settings access, requestWriteSettingsPermission stores group and
                    // position, and onActivityResult resumes with checkStoragePermission after the
                    // settings screen returns.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the lookup
            // for pendingTrackInfoItem.
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Builds the share text from the item's title, artist, album, year and remote uri. A
            // missing playlist or item shows an error toast, and no send intent is started in that
            // case.
            case 4: {
                if (shareAllowed) {
                    int messageId = 0;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Download then play, for downloadable items that aren't live streams. The PLAY
            // PendingIntent carries the position, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist file. A bound cache service receives
            // it through startDownload; otherwise the DOWNLOAD intent carries it as the autoplay
            // intent.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                        // A fresh request code per call keeps the system from handing back an
                        // earlier PendingIntent whose extras name another track, because extras
                        // are ignored when PendingIntents are matched.
                        final int notificationId = IdGenerator.next();
                        final Playlist currentList = playlist;
                        final String name = audioItem.title;
                        final Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio178006_PlaylistManager.getActionPrefix());
                        if ((name != null) && (!name.isEmpty())) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", name);
                        }
                        final Intent loadIntent = Audio178006_PlaylistManager.createLoadIntent(this,
                                "Audio178006_playlist.json");
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent notificationIntent = PendingIntent.getService(this,
                                notificationId, playIntent, 0);

                        if (notificationIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, notificationIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                        "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT",
                                        notificationIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio178006_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio178006");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playing; it goes through the bound service when present, otherwise
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; with no binding the request is dropped.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups simply play the item at this position.
            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getString(R.string.Audio178006_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio178006");
                break;
            }

            // Pause applies only when this item is the current one of the list the service is
            // playing; otherwise the click does nothing.
            case 16: {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Restart from the start: for the current track of the playing list the service seeks
            // to 0, and a bound cache service gets setItemSize with 0 for the item's uri. The list
            // is redrawn only when one of these happened.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete goes through the bound cache service when present, otherwise through a DELETE
            // intent naming the item's uri.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteItem(audioItem.uri);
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

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
     * view only while the dialog is showing; otherwise TrackInfoScrollY is not written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the menu, then drops share and refresh when they are not wanted. refreshMenuItem is
     * captured here because startRefreshAnimation needs it, and an animation requested before the
     * menu existed starts now. The superclass's createOptionsMenu supplies the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Define the menu from the XML menu resource.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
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
            // Don't add the Share menu option.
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

        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Each time the menu opens, the submenu entry matching the current modes is checked; any
     * repeat mode other than ONE_TRACK and ALL_TRACKS maps to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                final int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem selectedItem = submenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem selectedItem = submenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the item. Repeat entries count as handled
     * only with a playlist, and the shuffle entries leave handled false, so the superclass is
     * called for them as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                shuffleMode = (item.getItemId() == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            // The scroll is saved before expanding, so setupPlaylistAdapter restores it when the
            // expanded list arrives.
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio178006_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio178006");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Text priority: the service's now-playing text with a remote uri appended, then the
            // playlist's current item, then a title from AdGate when both gave nothing. The
            // service branch is used whenever it has a track, even one from another list.
            case R.id.share: {
                String msg = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    final String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0) &&
                            (!status.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, status);
                    }
                    AudioItem additionalItem = audioService.getCurrentItem();
                    if ((additionalItem != null) && additionalItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += additionalItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(currentItem);
                }
                if (msg.length() == 0) {
                    // There is no now playing.
                    msg = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        retainingConfig = false;
    }

    /**
     * Only for expandable lists: refreshes ads, then follows the manager's status, running the
     * expansion again when it reports EXPANDED or loading the saved file with a one-day maximum
     * age when it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178006_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing. Suppress super implementation.
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. audioService stays set, so
     * code running before the next bind still reaches the old service object; nulling
     * trackTitleView and seekBar forces fresh lookups.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio178006_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too, since bindService was already called on this connection.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening so there won't be a memory leak if the Activity is finished.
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

        trackTitleView = null;
        seekBar = null;

        // The blink timer is started again by onServiceConnected after the next bind.
        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup so its callback no longer targets this activity, then drops the
     * service reference before the superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Release the AudioService reference.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup and removes the
     * dialog so it is built fresh next time. Dialog 2 inflates the info layout into trackInfoView,
     * and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        final AlertDialog.Builder builder;

        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel acts only while a task is recorded; after a result has cleared it,
                // cancelling does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 3 this is where the lookup starts, because onPrepareDialog runs on every
     * showDialog. Live streams go to MetadataLoader unless their uri is the last one that failed,
     * in which case empty metadata is shown at once; assets go to AssetInfoTask with the playlist
     * folder prefixed; everything else goes to StreamInfoTask. For dialog 2 it fills each row and
     * hides those with empty text.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the loader, so a stream whose lookup
                        // failed is not queried again.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            final MetadataLoader shoutcastTask = new MetadataLoader(
                                    new TrackInfoResultListener(this, audioItem));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                            break;
                        }
                        // TrackMetadata2.empty() makes showTrackInfo leave out the stream
                        // statistics and show only title and description.
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                        break;
                    }

                    pendingTrackInfoItem = audioItem;
                    final MetadataCallback tagListener = new TrackInfoMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            final String uri = audioItem.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "a" and uri "b.mp3" give the asset path "a/b.mp3"; a
                            // null or empty folder leaves the uri unchanged.
                            final String path = ((folder != null) && !"".equals(folder))
                                    ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // When the asset can't be opened the lookup state is cleared and
                            // TrackInfoErrorRunnable is posted, which shows the info dialog with
                            // title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                        break;
                    }
                    final StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    break;
                }

                // Reached when pendingTrackInfoItem is null; the posted runnable closes dialog 3
                // and shows a toast.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }

            case 2: {
                // Each row follows one rule: non-empty text shows heading, divider line and text,
                // otherwise all three are GONE so they take no space. A missing title is the
                // exception, replaced by the no-title string instead of being hidden.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean artistInfo = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                    if (artistInfo) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.VISIBLE);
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
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean albumInfo = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                    if (albumInfo) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.VISIBLE);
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
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean yearInfo = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                    if (yearInfo) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.VISIBLE);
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
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean isShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                    if (isShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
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
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean isDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                    if (isDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHeadingLine != null) {
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; ScrollView clamps scrollTo to its content size, and before
                            // layout that size may not include the text yet.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionHeadingLine != null) {
                            descriptionHeadingLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's playlist. The service
     * list is shuffled only when it is not already in the same order as the activity's, so a list
     * matching the freshly shuffled one keeps that order. The mode is saved under PLAYLIST_MODE
     * for getShuffleMode, and a non-empty prompt is shown as a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        else {
            audioPlaylist = null;
        }
        // With no service or no service playlist, only the activity's list and the stored
        // preference change.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || (!audioPlaylist.hasSameOrder(playlist)))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * Updates the shuffle indicator button.
     *
     * @param mode new shuffle mode
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SHUFFLE only changes the tint and keeps the drawable already set; SEQUENTIAL and any
        // other mode reset the drawable and use the inactive tint.
        final ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode in the service, the playlist and the icon, and saves its name under
     * REPEAT_MODE, where getSavedRepeatMode reads it back; a non-empty prompt is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String prompt) {
        // Set the repeat mode in the service, the playlist, and the UI.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * Updates the repeat indicator button.
     *
     * @param mode new repeat mode
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // ONE_TRACK swaps to the repeat-one drawable; OFF, ALL_TRACKS and any other mode use the
        // plain repeat drawable and are told apart by tint, ALL_TRACKS ending with the active one.
        final ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A titleColor of -1 means derive it from the toolbar theme; if that theme can't be resolved,
     * activeColor keeps its previous value. Play, pause, prev, next, the title and both time
     * labels get activeColor, while the shuffle and repeat indicators get inactiveColor, which
     * updateShuffleIndicator and updateRepeatIndicator later override per mode.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                activeColor = titleColor;
            }
        }
        else {
            activeColor = titleColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
        // color when the theme exists, with activeColor passed as that lookup's fallback.
        inactiveColor = activeColor;

        // See if the toolbar theme defines a secondary color.
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId),
                    activeColor);
        }

        // Play button.
        ImageView pb = (ImageView) findViewById(R.id.play);
        if (pb != null) {
            pb.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button.
        pb = (ImageView) findViewById(R.id.pause);
        if (pb != null) {
            pb.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Title text.
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        // Elapsed time.
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        // Previous button.
        pb = (ImageView) findViewById(R.id.prev);
        if (pb != null) {
            pb.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button.
        pb = (ImageView) findViewById(R.id.next);
        if (pb != null) {
            pb.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators.
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time.
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMS) {
        final Intent loadIntent = new Intent("com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.LOAD",
                null, this, Audio178006_PlaylistManager.class);
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178006_playlist.json");
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadIntent);
    }

    /**
     * Places a playlist built with this list's id, modes and owner class in the manager's static
     * slot, then asks the manager to expand it from the four resource arrays and save it after
     * expanding. The PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING error, later stops the
     * animation started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.belnorex.bible.king.james.Audio178006.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio178006_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio178006/playlist_128";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio178006_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178006_track_files);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178006_track_titles);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178006_track_descriptions);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178006_track_types);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178006_playlist.json");
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is parked in startProgressWhenReady and
     * onCreateOptionsMenu replays it; once the action view is expanded the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            // Do it when the menu is inflated.
            startProgressWhenReady = true;
            return;
        }

        startProgressWhenReady = false;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, with this activity as the three listeners, or re-points
     * the existing one at the current playlist, then restores the saved scroll.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        final AudioListAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio178006);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the list scroll position to the last saved position.
        restoreListScroll();

        // A pending auto-play starts only when the service is stopped, or paused on another list,
        // so playback already running is not restarted. The requested index is consumed whether or
        // not it played.
        if ((playlist != null) && (this.audioService != null)) {
            // Start the requested track if the player is idle or playing another list.
            if (autoPlayTrackIndex >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((this.audioService.isStopped())
                        || ((this.audioService.isPaused()) && (!isSameList))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((this.audioService.isStopped())
                        || ((this.audioService.isPaused()) && (!isSameList))) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Moves the playlist's current index, then resolves the item through the adapter and, only
     * with both an item and a service, attaches this playlist and sends PLAY with the position.
     * Positions the adapter can't resolve leave the service untouched.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            // Associate the current playlist with the service.
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Force a title refresh so the "No Track" won't show.
            trackTitleView = null;

            // When the connection is not up, the play intent doubles as the bind intent and the
            // method returns; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    @Override
    protected final boolean checkAccess() {
        return adState.isEnabled(this, "none");
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog is built afresh for the new info; onPrepareDialog fills its views.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Resets the dialog scroll so newly fetched info opens at the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work through handler, which was
     * created with the activity and so runs on its main thread. With real metadata the title gains
     * the stream's song title after two line separators and trackInfoShoutcast lists status,
     * listeners, peak, maximum and bitrate; otherwise only title and description remain. Artist,
     * album and year are emptied either way.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Fill in the dialog variables.
                    final String shoutcast;
                    // The check against TrackMetadata2.empty() is by reference, so only that exact
                    // object selects the short form.
                    if ((trackInfo != null) && (trackInfo != TrackMetadata2.empty())) {
                        final String lineSep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + (trackInfo.getSongTitle());
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = ((trackInfo.status != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    Analytics.logEvent("Audio", "Show Track Info",
                            (isNewBadHtml(audioItem.uri)) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text describing an <code>AudioItem</code>.
     *
     * @param audioItem <code>AudioItem</code> being described, may be <code>null</code>
     * @return the "listening to" text for the <code>audioItem</code>
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with
        // only album "B" it gives "Song (B)". A remote item gets its uri appended after a space;
        // without a title the uri alone is used, and with neither the text is empty. The result is
        // always passed through the listening_to format string.
        String msg = "";

        if (audioItem != null) {
            final String track = audioItem.title;
            if ((track != null) && (track.length() > 0)) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean artistNonEmpty = ((artist != null) && (artist.length() > 0));
                boolean albumNonEmpty = ((album != null) && (album.length() > 0));
                boolean yearNonEmpty = ((year != null) && (year.length() > 0));
                msg = track;
                if ((artistNonEmpty) || (albumNonEmpty) || (yearNonEmpty)) {
                    msg += " (";
                    if (artistNonEmpty) {
                        msg += artist;
                        if (albumNonEmpty) {
                            msg += ", " + album;
                        }
                        if (yearNonEmpty) {
                            msg += ", " + year;
                        }
                    }
                    else if (albumNonEmpty) {
                        msg += album;
                        if (yearNonEmpty) {
                            msg += ", " + year;
                        }
                    }
                    else if (yearNonEmpty) {
                        msg += year;
                    }

                    msg += ")";
                }

                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    msg = audioItem.uri;
                }
            }
        }

        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * True for any non-null uri other than the last failed one; a null uri counts as not new.
     */
    private boolean isNewBadHtml(final String transcriptUrl) {
        return ((transcriptUrl != null) && (!transcriptUrl.equals(lastBadHtml)));
    }

    /**
     * Needs a bound cache service and a non-empty name; the service resolves the path and
     * File.exists checks it. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(final String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the service onto a newly loaded list without losing its place. The callers pass the
     * activity's own field, so playlist and newPlaylist are the same object. If the service list
     * matches it, only the player state is copied; if the service holds the same playlist in
     * another form, the current index is carried over; a different playlist returns early and the
     * service keeps its list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index 4 no longer holds the playing item, which
                    // sits at 6 in the new list, so indexOf yields 6; if indexOf misses,
                    // indexOfUri matches by uri, and if both miss the new list's index stays as it
                    // was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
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
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores why and index first, so the asynchronous permission result can finish the job.
     * Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK requests the
     * permission or requests it directly, using why as the request code that
     * onRequestPermissionsResult maps back to a ringtone type. With the permission it sets the
     * ringtone at once and clears the pending values.
     */
    private void checkStoragePermission(final int why, final int index) {
        pendingPermissionType = why;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio178006.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, why);
            return;
        }

        switch (why) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system screen for changing this app's write-settings access with request code
     * 50, which onActivityResult checks; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int why, final int index) {
        pendingPermissionType = why;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * After the settings screen returns, canWriteSettings is checked again instead of trusting
     * resultCode; when access was given and a request is pending, the chain continues with the
     * storage check, otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the why values from checkStoragePermission; a grant sets the
     * matching ringtone type for pendingTrackIndex. The pending values are cleared after every
     * result, those passed to the superclass included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the {@link SetRingtoneService} for the track at the given index.
     *
     * @param index        the playlist index of the track
     * @param ringtoneType the ringtone type
     */
    private void setRingtone(final int index, final int ringtoneType) {
        // Checks in order: mounted external storage, a playlist, a valid index, a non-live item,
        // and telephony when the type is a ringtone. Each failure shows its own toast; passing all
        // of them starts SetRingtoneService with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to label strings; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneLabel(final int ringtoneType) {
        final int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Exactly one of play and pause is made visible when both exist: pause only when playing is
     * true and this playlist is the service's, so a service playing another list still shows play
     * here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();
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
     * Empty or null text is ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view can't be found, so onSaveInstanceState and
     * updatePlaybackUi see the last requested text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Preferences opened by an explicit file name, shared with any component using that name,
     * unlike getPreferences in saveListScroll, which is private to this activity class.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns null only when no SharedPreferences
     * object is returned and otherwise defaults to OFF, so the playlist and service fallbacks
     * apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * valueOf throws IllegalArgumentException when the stored string isn't a RepeatMode constant
     * name, so REPEAT_MODE must only hold names written by setRepeatMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getAudioPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getAudioPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type except NONE
     * does.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saves the position of the scrolled list.
     */
    private void saveListScroll() {
        // Stores the first fully visible row, or 0 when none is fully visible, together with the
        // playlist's player state and current index, in this activity's private preferences;
        // restoreListScroll reads listIndex back.
        final LinearLayoutManager lm;
        if ((layoutManager != null)
                && ((lm = layoutManager) != null)) {
            int listIndex = lm.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefPlaylist = this.getPreferences(MODE_PRIVATE);
            if (prefPlaylist != null) {
                // Save the list position and the state of the playlist.
                final SharedPreferences.Editor prefEditor = prefPlaylist.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Restores the saved list position.
     */
    private void restoreListScroll() {
        // A missing listIndex scrolls to row 0.
        final SharedPreferences prefPlaylist = getPreferences(MODE_PRIVATE);
        if (prefPlaylist != null) {
            final int listIndex = prefPlaylist.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts on the main thread and drops every one unless
     * the service is playing this activity's playlist. State changes set the buttons, the blink
     * and the title and then redraw the list; position changes move the bar; now-playing text
     * becomes the title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the event if this Activity's playlist isn't the one being played.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");

                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown name, so the STATE extra must hold a
                // PlaybackState constant name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
                switch (playbackState) {
                    // Preparing counts as playing for the buttons, and the bar and time restart at
                    // zero.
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
                    case Playing:
                        // Refresh the UI so the SeekBar updating runnable is started.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // The title is blanked unless it already shows the no-track text, so a stopped
                    // track leaves an empty title rather than its old name.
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
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the SeekBar if there is one.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no-track text; non-empty text is blanked while the
                // service is stopped, unless the title already shows the no-track text.
                if ((text != null) && (text.length() != 0)) {
                    // While stopped, the now playing text is not shown.
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(Audio178006.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                else {
                    text = Audio178006.this.getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Adopts lists produced by the playlist manager. For LOADED and EXPANDED the new list takes
     * the current repeat and shuffle modes, is synced into the service, attached to the adapter
     * and, after a load, saved again. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING
     * status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. Example: service holding the same
                // playlist as the old list, or holding none, gives true; service holding another
                // list gives false and leaves it alone; no service gives false.
                boolean attachToService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio178006.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio178006.this.getShuffleMode();
                final Playlist loadedList = Audio178006_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateModeIndicators();

                    savePlaylistState();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list, so build a new one.
                expandPlaylist();
            }
            else if ("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = Audio178006.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio178006.this.getShuffleMode();

                final Playlist loadedList = Audio178006_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateModeIndicators();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.belnorex.bible.king.james.Audio178006.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String reason = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    // valueOf throws when the status string is not a PlaylistStatus constant name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(reason);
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
     * Syncs the cache state of each playlist item with the {@link AudioCacheService}.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields
         * through it from the background thread.
         */
        Audio178006 activity;

        /**
         * Walks the playlist items whose uri the cache service reports available. A cached flag
         * whose file is gone, or with caching disabled, is cleared; a DOWNLOADED item gets the
         * flag when its file exists and drops to NONE otherwise. With the service bound it also
         * downloads QUEUED items when auto-download is on, marks PLAYING or STREAMING items that
         * aren't current as STOPPED, and gives the current track STREAMING, PLAYING or PAUSED.
         * Each step checks isCancelled, and the result says whether the list needs a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist list = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean changed = false;

            if ((list != null) && (activity.cacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean isThisPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another list the comparison uses AudioItem.empty(); the current-track
                    // branch below also requires isThisPlaylist, so it can't run then.
                    final AudioItem currentTrack = (isThisPlaylist)
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    changed = false;
                    for (int readCount = 0; (readCount < itemCount) && (!isCancelled()); ++readCount) {
                        final AudioItem track = activity.playlist.getItem(readCount);
                        if (track != null) {
                            final String url = track.uri;
                            final boolean currentMatch = track.isSameAs(currentTrack);
                            if (activity.cacheService.isAvailable(url)) {
                                final CacheItem item = activity.cacheService.getItem(url);
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = item.state;
                                if (isAutoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && (!track.type.isLiveStream())) {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                // A track that is no longer current can't be playing.
                                else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        ((!isThisPlaylist) || (!currentMatch))) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service; when the service is
                            // neither playing nor paused, continue skips the status write for it.
                            if ((isThisPlaylist) && (currentMatch)) {
                                final AudioCacheService cacheService;
                                final CacheItem.CacheState status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = activity.cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // The audio service is not available, so only sync the cached files.
                    final int itemCount = activity.playlist.size();
                    changed = false;
                    for (int readCount = 0; (readCount < itemCount) && (!isCancelled()); ++readCount) {
                        final AudioItem track = activity.playlist.getItem(readCount);
                        if (track != null) {
                            final String url = track.uri;
                            if (activity.cacheService.isAvailable(url)) {
                                final CacheItem item = activity.cacheService.getItem(url);
                                if (item.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService cacheSvc = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            if ((!isCancelled()) && ((Boolean) changed) && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Callback for MetadataLoader; results go to showTrackInfo, which posts its dialog work
     * through the activity's handler.
     */
    static final class TrackInfoResultListener implements MetadataLoader.ResultListener {
        final Audio178006 owner;
        final AudioItem item;

        TrackInfoResultListener(Audio178006 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata2 metadata) {
            this.owner.showTrackInfo(item, metadata);
        }

        /**
         * Recording the uri makes isNewBadHtml false for it, so onPrepareDialog's next lookup for
         * that stream shows empty metadata at once.
         */
        @Override
        public final void onError(String badHtml, int code) {
            // Only codes -3 and -1 keep the stream's uri; all other codes are ignored.
            switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = this.item.uri;
            }
        }
    }

    /**
     * Receives tag results from AssetInfoTask or StreamInfoTask. It closes the progress dialog,
     * clears the lookup, fills the info fields from the metadata, using empty strings when it is
     * null, then removes dialog 2 so onCreateDialog builds it afresh before showDialog(2) has
     * onPrepareDialog fill it. It calls showDialog directly, so it must be invoked on the main
     * thread.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio178006 owner;
        final AudioItem item;

        TrackInfoMetadataCallback(Audio178006 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            this.owner.removeDialog(3);
            this.owner.clearTrackInfo();
            this.owner.trackInfoTitle = item.title;
            if (metadata != null) {
                this.owner.trackInfoArtist = metadata.artist;
                this.owner.trackInfoAlbum = metadata.album;
                this.owner.trackInfoYear = metadata.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = item.description;
            this.owner.refreshTrackInfo();
            this.owner.showingTrackInfo = true;
            this.owner.prepareTrackInfoDialog();
            this.owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when the asset can't be opened: shows dialog 2 with the item's title and description
     * and empty tag rows.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio178006 owner;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio178006 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            this.owner.clearTrackInfo();
            this.owner.prepareTrackInfoDialog();
            this.owner.trackInfoTitle = item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = item.description;
            this.owner.refreshTrackInfo();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Closes the progress dialog and reports the failure as a toast, without opening the info
     * dialog.
     */
    static final class UnableToGetInfoRunnable implements Runnable {
    final Audio178006 owner;

        UnableToGetInfoRunnable(Audio178006 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
