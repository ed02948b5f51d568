/*
 * Lists one audio playlist and controls its playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads and cached files for the same items. The playlist is built
 * from resource arrays or, when expandable, obtained from Audio177906_PlaylistManager, which takes
 * and returns playlists through a static slot and answers by local broadcast. onStart binds both
 * services and registers the receivers; onStop saves, unbinds and unregisters. When the player
 * connects, the activity's and the service's playlists are reconciled and any launch-requested
 * track plays. Service broadcasts then drive the seek bar, times, title and buttons, and two
 * managed dialogs fetch and show track metadata.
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

public class Audio177906 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    /**
     * Index passed to AdGate.getTitle when a share has no text of its own; the constructor sets it
     * to -1.
     */
    int selectedIndex;
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one helper; checkAccess asks it whether access is enabled
     * for the key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
    /**
     * Vertical list manager; saveListState reads the first fully visible position from it and
     * restoreListScroll scrolls back to that position.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Main foreground color. applyColorTheme uses it for play, pause, prev, next, title and time
     * labels, and the indicators use it for a mode that is switched on.
     */
    private int shuffleOnColor;
    /**
     * Secondary color derived from shuffleOnColor in applyColorTheme; the shuffle and repeat
     * indicators use it while their mode is off.
     */
    private int repeatOnColor;
    /**
     * Refresh action of the options menu. It is kept only when refreshNeeded is true and is null
     * otherwise; the refresh animation expands or collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a startRefreshAnimation call came before refreshMenuItem existed. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from the playlist manager rather than being built in onCreate.
     * It decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
     * and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set together with playlistExpandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Gates the share entries: shareAllowed adds the context-menu item, and shareInActionBar pins
     * the options-menu item to the bar instead of removing it.
     */
    private boolean shareAllowed;
    private boolean shareInActionBar;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance on connect, or
     * by the one the playlist manager loads or expands, so code must re-read the field rather than
     * keep a local copy across those events.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * clears only playerBound, so a non-null value does not by itself mean the connection is live.
     */
    private AudioService audioService;
    /**
     * playerBinding is set when bindService is called and playerBound once the connection arrives.
     * onStart skips binding while either is true, and onStop unbinds if either is true, so a bind
     * still in progress is released too.
     */
    private boolean playerBound;
    private boolean playerBinding;
    /**
     * Looked up again by every refreshPlaybackControls call and cleared in onStop, so handlers
     * that find it null skip their seek-bar updates.
     */
    private SeekBar seekBar;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Local broadcast manager created in onCreate. Each of the three receivers below is non-null
     * exactly while it is registered, from onStart to onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The ringtone request type (1 ringtone, 2 notification, 3 alarm) and list position, held
     * while a permission prompt or the system settings screen is open; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestType;
    private int pendingItemIndex;
    /**
     * All false after construction; each gates the matching context-menu entry and the handler for
     * that entry.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cache service taken from the binder; cacheBound says whether the connection is up. Several
     * actions fall back to starting the service by intent when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconcile started on each cache connection and cancelled in onStop.
     */
    private Audio177906.CacheSyncTask cacheTask;
    /**
     * Last text put in the title view. It is kept even when the view is absent so it can be saved
     * and restored, and it is compared with the no_track string to tell the empty state from a
     * real title.
     */
    private String statusText;
    /**
     * One reused Toast, so quick successive mode changes update a single toast's text.
     */
    private Toast toast;
    /**
     * Background color last passed to applyColors for the music controls bar.
     */
    private int barColor;
    /**
     * Content view of the track-info dialog (id 2), created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of that dialog's scroll view. It is saved on recreation, restored after the
     * description is laid out, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. fillTrackInfo writes them and onSaveInstanceState
     * keeps them, so a recreated dialog shows the same content; an empty or null value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata lookup is in progress. It is saved under "GettingTrackInfo", and a
     * restored value makes onCreate treat the dialog state as restoring.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfoDialog when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewStatusHtml: a live stream whose URL equals it gets no metadata request.
     * Volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * When true and no autoplay track is pending, the first track plays as soon as both the
     * playlist and the service are present; onCreate starts it at false.
     */
    private boolean refreshPending;
    /**
     * Phase of the time-label blink; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the constructing thread's looper; used to move
     * lookup results onto that thread.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Consumed by
     * onServiceConnected or refreshPlaylistView, whichever first finds both playlist and service
     * present.
     */
    private int autoPlayTrack;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingLoader;
    /**
     * The two connections and two runnables are built in the constructor so they capture this
     * instance; the connections are passed to bindService and unbindService, and the runnables
     * drive the blink and the seek-bar updates.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * Every index and request field starts at -1, meaning none, and the player type defaults to
     * STREAM until onStart reads the preference.
     */
    public Audio177906() {
        this.selectedIndex = -1;
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Initial control colors; applyColorTheme in onCreate replaces both.
        this.shuffleOnColor = -536870913;
        this.repeatOnColor = -536870913;
        this.playerBound = false;
        this.playerBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareInActionBar = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Refreshes the controls first, then reconciles the activity's and the service's
        // playlists, then runs a pending autoplay. The mode indicators are updated last, so they
        // read the playlist that is in place after any swap.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries the service through serviceRef; if that yields null, the
                // later steps that need the service are skipped by their null checks.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                playerBound = true;
                refreshPlaybackControls();
                if (audioService != null && isServicePlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }

                // Three cases. If the service holds a non-empty playlist that isSamePlaylist
                // matches, the activity adopts the service's instance so both share current index
                // and shuffle order. If the service holds a non-empty different playlist, that
                // playlist is left alone. If it holds none or an empty one, the activity's
                // playlist is handed over.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            // The adapter is pointed at the adopted instance, so the rows reflect
                            // the service's copy.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Every setPlaylist call in this file is followed by startIndex = 0; here
                        // auto-resume is also switched off.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }

                    // A track requested by the launching intent wins over refreshPending. Either
                    // request is consumed here, so a later refreshPlaylistView does not play it
                    // again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }

                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its reference until
                // onDestroy.
                playerBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Same pattern as the player connection: take the service from the binder, then
                // mark it bound.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // The service first gets the shared file name audio_cache.dat and is then asked to
                // merge Audio177906_cache.dat. The CacheSyncTask that compares cache entries with
                // the playlist is started only after these two calls.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio177906_cache.dat");
                cacheTask = new CacheSyncTask(Audio177906.this);
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // pendingLoader is dropped together with the connection.
                pendingLoader = null;
            }
        };
        // Each tick shows the label when blinkVisible is true and hides it otherwise, then flips
        // the flag, so successive ticks alternate: false hides, true shows, false hides again.
        // Nothing happens while the label has not been looked up.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Runs on the seek bar's queue and posts itself again 1000 ms later only while the service
        // reports playing, so the loop ends by itself on pause or stop; refreshPlaybackControls
        // restarts it. A position of -1 is shown as "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        // No reschedule once playback stops; a missing service or seek bar also
                        // ends the loop, and onStop clears seekBar.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177906_activity_title);
        // The control bar is inflated from a stub. setInflatedId(-1) leaves the inflated root with
        // the id from its own layout, and the stub is hidden only if inflation returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fetched only if not already cached; updatePlayPauseButtons uses the same lazy lookup.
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

        // The shuffle and repeat indicators are clickable too; onClick cycles their modes.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change; the rows come from refreshPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // restoringTrackInfo is true when the saved state had the info dialog open or a lookup in
        // progress. It changes the maximum age passed to requestPlaylistLoad below from 86400000
        // to 0.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState, including its spelling.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The last title is shown again at once, before the service reconnects.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a refresh started before recreation keeps its animation once the
            // new menu is built.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the playlist manager is not already loading, either ask it to load the saved playlist
        // (expandable case) or build the playlist here from the four resource arrays. If it is
        // loading, its broadcast delivers the playlist later.
        if (!Audio177906_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177906_track_types, R.array.Audio177906_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal start asks for a saved playlist no older than 86400000 ms, which is 24
                // hours; when the info dialog is being restored, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The id "Audio177906/playlist_73" identifies this playlist, and expandPlaylist
                // uses the same id. The modes come from the saved preferences first.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177906/playlist_73";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Audio177906_track_files,
                        R.array.Audio177906_track_titles, R.array.Audio177906_track_descriptions,
                        R.array.Audio177906_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getEffectiveShuffleMode();
                withResources.repeatMode = getEffectiveRepeatMode();
                // Records the activity class as the playlist's owner.
                withResources.ownerClass = getClass().getName();
                playlist = withResources.build();
                // Installs or updates the adapter and may start a pending autoplay if the service
                // is already bound.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed from the resources; after recreation the
            // restored values stand.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177906_track_types,
                        R.array.Audio177906_track_files);
            }

            // The menu may not exist yet, so startRefreshAnimation may only record the request for
            // onCreateOptionsMenu.
            if (Audio177906_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks applyColorTheme to take the foreground color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track information and dialog 3 shows progress while that information is
     * fetched. Both are managed dialogs, so after removeDialog the next showDialog builds a fresh
     * one here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, forgets the item and removes the dialog; nothing
                // happens if no task is running.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. Dialog 2 copies the saved track-info strings into its view, and
     * dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set; otherwise the view keeps what it had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) appears with its
                // heading and divider only when its string is non-empty; with an empty string all
                // three views are hidden. fillTrackInfo sets the artist to "", which hides this
                // section.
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is restored in a posted runnable so it runs after the new
                        // description has been laid out; scrolling earlier would be limited to the
                        // old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            // Dialog 3 starts the lookup for pendingItem. A live stream queries stream metadata
            // unless its URL equals lastBadHtml, in which case the info dialog opens at once with
            // empty metadata; other items use an asset reader or a stream reader. The task is kept
            // in trackInfoTask so cancel can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStatusHtml(item.uri)) {
                        pendingItem = item;
                        MetadataLoader.ResultListener streamListener = new Audio177906$16(this, item);
                        MetadataLoader metadataTask = new MetadataLoader(streamListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Skips the network request for a URL already recorded in lastBadHtml.
                    showTrackInfoDialog(item, TrackMetadata2.empty());
                    return;
                }

                pendingItem = item;
                MetadataCallback listener = new Audio177906$17(this, item);
                // Assets are opened relative to the playlist folder: folder "audio" and uri
                // "track1.mp3" give "audio/track1.mp3", while a null or empty folder leaves
                // "track1.mp3".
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
                            handler.post(new Audio177906$18(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, a runnable is posted and the failure is logged.
            if (handler != null) {
                handler.post(new Audio177906$19(this));
            }

            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Saves the dialog and lookup state plus the menu and playlist flags; onCreate reads each of
     * these keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only while a lookup is in progress; its presence on restore marks the dialog
        // state as restoring.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live view only while the dialog is open; otherwise
        // no offset is saved and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Binds the player and cache services and registers the receivers, each step guarded so a
     * repeated onStart does not do it twice. refreshPlaybackControls then brings the controls in
     * line with whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBinding) {
            // Set before bindService so a second onStart does not bind again while the connection
            // is pending.
            playerBinding = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver; the DEFAULT category is added so
            // intents that carry it still match the filter.
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results. PlaylistManagerReceiver applies loaded or expanded
            // playlists and stops the refresh animation on expansion or on an expansion error.
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state an expandable playlist is brought up to date. If the
     * manager's stored status is EXPANDED the playlist is expanded again; if it is SAVED the file
     * is reloaded with the 24-hour limit; other statuses do nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177906_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list position and playback state before the activity may be stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: the playlist is saved while the current instance is still held, the cache
     * sync is cancelled, both services are unbound and the three receivers unregistered, so none
     * of this activity's receivers stays registered while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while Audio177906_PlaylistManager.isSaving reports true.
        if (playlistExpandable && !Audio177906_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding a connection still in progress also cancels it, which is why playerBinding
        // counts here too.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink timer is stopped here. onServiceConnected starts it again after the next bind
        // if playback is still paused.
        if (blinker != null) {
            blinker.stop();
        }

        // Leaves the time label visible in case the blink had hidden it.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cleared so refreshPlaybackControls looks the views up again and, for the title, sets it
        // from the service after the next bind.
        trackTitleView = null;
        seekBar = null;
        // Also drops any pending start request, so a stale refresh animation does not resume with
        // the next menu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup and forgets the item and the service before the superclass
        // destroys the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained for a configuration change; the superclass value
     * is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 leaves the bar color unchanged. The foreground is passed on to
     * applyColorTheme, where -1 again means take it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            barColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }

        applyColorTheme(foregroundColor);
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it holds this playlist, and otherwise just move the list's
     * own current index. The two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play request hands over this activity's playlist first, so play switches
                    // the service to this list even if it was on another. The index sent is the
                    // list's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio177906_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177906");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not on this list, moving the index only changes which row is
                // current; nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two
                // taps from OFF reach ALL_TRACKS.
                switch (getEffectiveRepeatMode()) {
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
    }

    /**
     * The service counts as handling this list when its playlist is the same by
     * Playlist.isSamePlaylist; playback may still be stopped or paused. AudioServiceReceiver
     * ignores every broadcast while this is false.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177906_activity_title);
    }

    /**
     * Always "audio_event": the constant is lower-cased and a suffix appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position is played and counted in analytics.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio177906_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177906");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the long-press menu for a row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony, since setAsRingtone refuses the ringtone
            // type on a device whose phone type is 0.
            if (ringtoneAllowed && isCellularPhone()) {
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
    }

    /**
     * Access depends on the shared helper's answer for the key "none".
     */
    @Override
    protected final boolean checkAccess() {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the row position, and
     * -1 means no row and goes to the superclass. Groups 6 and 1 to 4 come from
     * onCreateItemContextMenu; 11 to 19 cover download, playback and cache actions. Handled groups
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // The write-settings permission comes first. With it, the storage
                            // permission is checked next; without it, the user is sent to the
                            // system settings screen, after which onActivityResult resumes the
                            // same request.
                            if (canWriteSettings()) {
                                requestFileSavePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestFileSavePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestFileSavePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    String text = buildNowPlayingText(item);
                                    // If the built text is empty, the share falls back to the
                                    // listening_to text with AdGate's title for selectedIndex.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download, then play. A PLAY intent for this row, carrying the playlist id,
                    // the manager's action prefix, the title and a pending LOAD intent for the
                    // saved playlist, is wrapped as a PendingIntent and given to the cache
                    // download as its autoplay intent.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // A fresh request code for each PendingIntent keeps successive
                                // downloads apart. Intents that differ only in extras count as
                                // equal, so with a shared code a later download would reuse an
                                // earlier PendingIntent.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio177906_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                                }
                                // The pending LOAD intent names the same playlist file that
                                // savePlaylistToFile writes.
                                Intent loadIntent = Audio177906_PlaylistManager.createLoadIntent(this, "Audio177906_playlist.json");
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound, the download starts by a
                                    // direct call; otherwise the service is started with a
                                    // DOWNLOAD intent carrying the same URI and autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio177906_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio177906");
                                    break;
                                }

                                // getService returned no PendingIntent, so the download is not
                                // started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 12:
                        // Plain download without autoplay, for downloadable items that are not
                        // live streams.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                cacheService.download(item.uri);
                            }
                        }
                        break;
                    case 13:
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        if (playlist != null && cacheService != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    case 14:
                    // Both groups simply play the row.
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getString(R.string.Audio177906_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio177906");
                        break;
                    case 16:
                        // Pause and stop apply only when the service holds this list and the row
                        // is its current track.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Replays from the start. For the playing row the service seeks to 0, and
                        // in both branches the cache entry's size is set to 0 when the cache is
                        // bound; the list is redrawn only if something changed.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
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
                    case 19:
                        // Deletes the cached copy, by direct call when bound or by a DELETE intent
                        // otherwise.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                    break;
                                }
                                cacheService.deleteItem(item.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * These three setters look their view up on first use and do nothing when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the saved state and later
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reloads the content ad after the superclass refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Adjusts the inflated menu. Share is pinned to the action bar with its icon or removed, and
     * the refresh item is kept only when refreshNeeded is set, with refreshMenuItem pointing at
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a startRefreshAnimation call that arrived before the menu had been built.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant also receives the inflater and supplies the return value.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus to match the effective modes;
     * repeat checks the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // There is no current-track navigation; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177906_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177906");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The repeat entries apply only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a service track, the text is listening_to with the now-playing text, unless
            // that is empty or the no_track string, plus the URI for a remote item. Without one
            // the playlist's current item is used, and if the text is still empty the AdGate title
            // is shared.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        // A space separates the title part from the URI only when there is a title
                        // part.
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false, so after the mode is set the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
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

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes here equal the ringtone types 1, 2 and 3, because requestFileSavePermission
     * passes the type as the request code. A grant performs the action for pendingItemIndex; in
     * every case the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now granted, the stored request continues with the storage permission step; otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestFileSavePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }

        return getString(nameRes);
    }

    private void setAsRingtone(int index, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index with an item,
        // not a live stream, and for the ringtone type a phone. Each failure shows its own toast,
        // and SetRingtoneService is started with the item, the playlist folder and the type only
        // when all pass.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the REPEAT_MODE preference.
     * commit writes synchronously, so the next getEffectiveRepeatMode reads the new value. A
     * non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reshuffles the local playlist when switching to SHUFFLE. The service's playlist gets the
     * same mode and is reshuffled only when hasSameOrder reports that its order differs from the
     * local one, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key readSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast: it is created once with empty text, then each message replaces its text
     * and shows it again.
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
     * OFF uses the plain repeat icon in the secondary color. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the foreground color, so the color tells on from off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatOnColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleOnColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleOnColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(repeatOnColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the secondary color; SHUFFLE keeps the current icon and
     * only tints it with the foreground color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatOnColor;
                    break;
                case SHUFFLE:
                    color = shuffleOnColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(repeatOnColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes both indicators from the effective modes, which prefer the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * With -1 the foreground color comes from the toolbar theme's text color, if that attribute
     * resolves to a non-zero style; otherwise the previous color stays. The secondary color starts
     * equal to it and is replaced by the theme's secondary text color when the style resolves.
     * Buttons and texts get the foreground color, the two mode indicators the secondary one.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarStyle));
                shuffleOnColor = color;
            }
        } else {
            shuffleOnColor = color;
        }

        repeatOnColor = shuffleOnColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            repeatOnColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarStyle), shuffleOnColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(shuffleOnColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(shuffleOnColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(repeatOnColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(repeatOnColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(shuffleOnColor);
        }
    }

    /**
     * Clears startProgressWhenReady whether or not the menu item exists yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // no menu item yet; remember to start once the action is ready
            pending = true;
        }

        // A true value makes onCreateOptionsMenu call startRefreshAnimation again once
        // refreshMenuItem exists.
        startProgressWhenReady = pending;
    }

    /**
     * Hands the manager a playlist built from an expander with only id, modes and owner class set,
     * through its static slot, then starts EXPAND with the four resource arrays and asks for a
     * save afterwards. The PLAYLIST_EXPANDED or ERROR broadcast that follows stops the animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177906.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177906_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177906/playlist_73";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177906_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177906_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177906_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177906_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177906_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177906_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylistToFile() {
        // The playlist travels through the manager's static slot, not the intent; the file name is
        // the one LOAD reads.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177906.PlaylistManager.action.SAVE", null, this, Audio177906_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177906_playlist.json");
        Audio177906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, whose handler adopts and re-saves the playlist, or
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177906.PlaylistManager.action.LOAD", null, this, Audio177906_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177906_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, passing this activity as click and context-menu listener;
     * later calls only swap the playlist. The saved scroll position is then applied.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177906));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            // A track from the launching intent plays only if the service is stopped, or paused on
            // a different playlist. Precedence makes this `isStopped() || (isPaused() &&
            // !samePlaylist)`. The request is consumed whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Marks the index current, then starts playback only if the adapter has an item at that index
     * and a service reference is held; the service receives this playlist and a PLAY intent with
     * the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so refreshPlaybackControls sets the title from the service's now-playing
            // text.
            trackTitleView = null;
            // Without a live connection the same play intent is used to bind; onServiceConnected
            // then refreshes the controls.
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackControls();
        }
    }

    private void restoreListScroll() {
        // Per-activity preferences; listIndex defaults to 0, the top of the list.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's player-state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Records the request first. If the storage permission is missing and a rationale is due, a
     * confirm dialog comes first; if it is missing otherwise, it is requested directly with the
     * request type as request code; if it is granted, the action runs at once and the request is
     * cleared. onRequestPermissionsResult finishes the first two paths.
     */
    private void requestFileSavePermission(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons: -2 is the negative button and
                        // clears the request, -1 is the positive button and asks for the
                        // permission.
                        switch (which) {
                            case -2:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio177906.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        switch (requestType) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Keeps the request and offers the system write-settings screen for this package;
     * onActivityResult with code 50 continues from there. Cancel or the negative button clears the
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        Audio177906.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The saved preference wins. readSavedShuffleMode returns null only when there is no
     * preferences object, and SEQUENTIAL when nothing was stored, so the playlist's and then the
     * service's mode are consulted only in that null case.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same precedence as the shuffle mode, with OFF as the stored default and as the final
     * fallback.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * One private preferences file holds both mode keys.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts: title "T", artist "", album
     * "B", year "Y" give "T (B, Y)", and with none of the three the title stays bare. A remote
     * item adds a space and its URI; an item with no title uses its URI alone. The result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Looks the seek bar up again and does nothing if the layout has none. When the service holds
     * this playlist, the bar is enabled with the duration as maximum, position, times and title
     * are filled, the one-second updater is scheduled if playing, and dragging seeks the service.
     * Otherwise every control returns to the no-track state.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only if the view was just cleared,
                    // nothing has been shown yet, or the no_track text is showing, so another
                    // shown text such as an error message is not overwritten on each refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the updater's own progress changes arrive with
                        // fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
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
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // The rows are redrawn after the controls are reset.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resets progress and the current time to zero; unlike refreshPlaybackControls it keeps the
     * cached seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time label is known, and then forces it visible so the blink cannot
     * leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only while playing and while the service holds this playlist; otherwise play
     * shows. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isServicePlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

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
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a lookup finishes. The task and item are cleared at once, and the UI work is
     * posted to the handler: the progress dialog is removed, the fields filled, the scroll reset
     * and the info dialog shown. The result is then logged as valid or invalid by comparing the
     * URL with lastBadHtml.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", isNewStatusHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
        String streamText;
        // Metadata counts only when non-null and not the TrackMetadata2.empty() value, compared by
        // reference. Then the title becomes the item title, two line separators and the song title
        // ("Station" and "Tune" give Station, a blank line, Tune), and the stream text lists
        // status, listeners, peak, maximum and bitrate on separate lines.
        if (info != null && info != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            streamText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            streamText = "";
        }

        // Artist, album and year are set empty here, so after this only title, stream text and
        // description can show.
        trackInfoShoutcast = streamText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps it to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Points the service at newPlaylist while keeping its place. If the service's playlist neither
     * matches the activity's nor is the same playlist as newPlaylist, nothing is changed.
     * Otherwise a missing match causes the current index to be carried over, and the service's
     * playback state is copied before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if its item equals the service's
                    // current item; otherwise that item is searched in newPlaylist by equality,
                    // then by URI. Index 4 holding the same item moves newPlaylist to 4; an item
                    // found only by URI at 7 moves it to 7; -1 or an out-of-range index leaves it
                    // unchanged.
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied also when the two playlists already match.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist and when reconciliation went through.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177906 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Starts the next info dialog at the top.
     */
    static void refreshTrackInfoViews(Audio177906 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177906 activity) {
        activity.removeDialog(2);
    }

    /**
     * Any non-null URL other than lastBadHtml counts as new; while lastBadHtml is null every
     * non-null URL does.
     */
    private boolean isNewStatusHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Before Android M there is no write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treated as a phone when the telephony service is missing or reports a phone type other than
     * 0.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares with "mounted", the state string for mounted external storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread, reading the activity's
     * playlist and services directly. doInBackground returns whether any entry changed, and each
     * loop checks isCancelled, so the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177906 activity;

        public CacheSyncTask(Audio177906 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Cached files are kept only when caching is enabled; otherwise every flagged
                // entry loses its flag and finished downloads are reset.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist no item counts as current, because
                    // items are compared against AudioItem.empty().
                    AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Flag and file are made to agree. A flagged item whose file is
                                // gone, or whose keeping is disabled, loses the flag; an unflagged
                                // DOWNLOADED item gains the flag if its file exists and is kept,
                                // or else returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on; an item
                                // still marked PLAYING or STREAMING that is not the service's
                                // current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; when the service is neither, the
                            // status is left as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the flag reconciliation runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * the effective modes, sync it into the service and redraw; LOADED also saves it back and
     * refreshes the controls, and EXPANDED stops the animation. NOT_LOADED starts an expansion,
     * and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service gets the new playlist directly only if it has none or already has
                // this same playlist; a service on another playlist is left alone, and with no
                // service nothing is handed over.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // The effective modes, which prefer the saved preferences, override the modes
                // stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio177906_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The adopted playlist is written back to file with the current modes.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();
                    // A paused session on this list resumes the time-label blink.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            // No saved playlist was usable, so the playlist is rebuilt by expansion.
            if ("com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio177906_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only ERROR needs handling here; SAVED and any other action are ignored. The status
            // extra holds a PlaylistStatus name.
            if (!"com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnorex.bible.king.james.Audio177906.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and clears the position; Stopped resets the bar
                // and blanks a real title; Playing does a full refresh, which also restarts the
                // one-second updater; Paused starts the blink. After any of these states the rows
                // are redrawn.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A title already equal to no_track is kept; any other is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra moves the bar and the time label, defaulting to 0 when absent.
            if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a real text is blanked while the
                // service is stopped and a title other than no_track is showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Of TRACK_CHANGED and ERROR, only ERROR changes anything: its message, when present,
            // replaces the title.
            if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
