/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives playback by sending intents to AudioService. The playlist is either
 * built directly from resource arrays or loaded and expanded by the Audio177935_PlaylistManager
 * service, whose local broadcasts hand it to PlaylistManagerReceiver, which syncs it with the
 * audio service and the list. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes each step, so the two must stay paired. Playback state comes back
 * through AudioServiceReceiver, which acts only while the service plays this activity's playlist.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * Besides being the screen, the activity listens for clicks on every control button and for the
 * list adapter's row clicks and row context menus. Its state is split between the fields here and
 * a second block after CacheSyncTask. Many of those fields are looked up lazily and nulled again
 * in onStop.
 */
public class Audio177935 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next setupList or service connection starts track 0, but only if the service
     * is stopped or is paused on another playlist. onCreate resets it to false, and each autoplay
     * path clears it after use.
     */
    private boolean autoPlayPending;
    private TrackInfoLoader itemAdapter;
    /**
     * Null until onCreate builds it from resources or the playlist manager delivers one.
     * onServiceConnected swaps in the service's own copy when both describe the same playlist, so
     * the list and the service then share one object.
     */
    private Playlist playlist;
    /**
     * Stays -1 unless set elsewhere; it is only passed to AdGate.getTitle when a share text could
     * not be built from the playing track.
     */
    int playingIndex = -1;
    /**
     * Track requested through the "AutoPlayTrack" intent extra, read only on a fresh start; -1
     * means none. setupList and onServiceConnected consume it and reset it to -1, whether or not
     * it was actually played.
     */
    private int autoPlayTrack = -1;
    // Sound type and track index waiting for a permission answer
    private int pendingRingtoneType = -1;
    /**
     * A value of -1 means nothing is pending. The types 1, 2 and 3 stand for ringtone,
     * notification and alarm, and the same number is used as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Held only while the Refresh action is in the menu; startRefreshing and stopRefreshing expand
     * and collapse its action view to show progress. It stays null until onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation read once in onCreate; -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * Set when the cache service connects. While it is null, the download and delete actions fall
     * back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created on each cache service connection and cancelled in onStop, so a background pass never
     * outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused so that rapid shuffle and repeat toggles replace the message shown
     * instead of queueing new ones.
     */
    private Toast toast;
    private int backgroundColor;
    /**
     * Both colors start with the same value and are replaced by applyThemeColors during onCreate.
     * The shuffle and repeat indicators switch between them to show on and off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private static boolean shouldAutoPlay = true;

    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    // Async get track info
    TrackInfoTask trackInfoTask;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and cleared when the
     * lookup ends or is cancelled, and it is written to the bundle as "GettingTrackInfo" so a
     * recreated activity still knows about it.
     */
    AudioItem pendingItem;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * True from the moment dialog 2 is requested until OK or cancel; onPrepareDialog(2) fills
     * nothing while it is false. It is also saved in the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The info strings below back the dialog's sections. A null or empty value hides that
     * section's heading, line and text, except the title, which shows a placeholder instead.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the description, saved on rotation and reapplied after the dialog lays
     * out; new info resets it to 0.
     */
    int infoScrollY;
    /**
     * Uri of the last live stream whose metadata lookup failed with status -3 or -1. isNewBadHtml
     * compares against it, and volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the bundle and compared with the no_track string to decide whether the title
     * may be replaced.
     */
    private String statusText;

    // Playlist expander
    private boolean playlistExpandable;
    /**
     * Keeps the Refresh item in the options menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Set by startRefreshing when no menu item exists yet, so onCreateOptionsMenu starts the
     * progress once it does. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    // ============================================================================================
    // AndromoActivity overrides
    // ============================================================================================
    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio177935_activity_title);
    }

    @Override
    public String[] getActivityClasses() {
        Resources res = getResources();
        // The activity class list comes from the resource array activity_000_classes.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean checkAccess() {
        // Access is decided by the shared static helper, passing this activity and the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        // Set content view
        setContentView(R.layout.audio_main);
    }

    // ============================================================================================
    // Activity overrides
    // ============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in a fixed order: control buttons and list first, then bundle state, then the
        // playlist source. If the playlist manager is idle and the resource arrays are expandable,
        // it asks the manager to load the saved playlist and waits for its broadcast. If they are
        // not expandable, it builds the playlist here and fills the list at once. If the manager
        // is already busy, it only shows progress and waits.
        super.onCreate(savedInstanceState);

        // Get a local instance of the broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177935_activity_title);

        // Setup media control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID as the inflated id, the inflated root keeps the id from its own layout.
        // If inflation yields nothing, the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // updatePlayPauseButtons uses the same lazy lookup, so the play and pause buttons are
        // found by whichever runs first.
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

        // Setup Prev and Next controls
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Setup shuffle and repeat indicators
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows never change the list's own size, which lets RecyclerView skip full relayouts
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Update from bundle
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Every key read here must match the one written in onSaveInstanceState, or the value
            // silently comes back as null, false or 0.
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, so the label does not show a blank before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intents from notifications or others
        Intent intent = getIntent();
        // Only on a fresh start, so a rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get playlist
        if (!Audio177935_PlaylistManager.isLoadingOrExpanding(this)) {
            // The activity prepares the playlist itself
            if (Playlist.isExpandable(this, R.array.Audio177935_track_types, R.array.Audio177935_track_files)) {
                // Could be expandable
                playlistExpandable = true;
                needRefreshAction = true;
                // When the track info dialog was showing or being fetched, the manager gets a
                // maximum age of 0; otherwise it gets DateUtils.DAY_IN_MILLIS, which is 86,400,000
                // ms.
                long maxAgeMillisecs = (showingTrackInfo || wasShowingTrackInfo) ? (0) : (DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Not expandable
                playlistExpandable = false;

                // Prepare the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so a playlist built here and one built there
                // carry the same identity.
                expander.id = "Audio177935/playlist_85";
                // The expander reads file, title, description and type entries from the four
                // resource arrays.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio177935_track_files, R.array.Audio177935_track_titles, R.array.Audio177935_track_descriptions, R.array.Audio177935_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the stored preferences, so the user's last shuffle and
                // repeat choice survives restarts.
                tracks.shuffleMode = getEffectiveShuffleMode();
                tracks.repeatMode = getEffectiveRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();

                // Setup the list view
                setupList();
            }
        } else {
            // The playlist manager service handles the playlist
            if (savedInstanceState == null) {
                // Is the playlist expandable?
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177935_track_types, R.array.Audio177935_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress for an expansion that is already running; the PLAYLIST_EXPANDED
            // broadcast will stop it.
            if (Audio177935_PlaylistManager.isExpanding(this)) {
                // Playlist expansion has already started
                startRefreshing();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner Ad support
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // A value of -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Share is pinned to the action bar with its own icon when allowed, and removed otherwise.
     * Refresh is kept only when needRefreshAction is set, and in that case refreshMenuItem is
     * captured so startRefreshing can expand it. The base class's createOptionsMenu produces the
     * return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // No share, remove it
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Get the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshMenuItem is set now, so startRefreshing expands it and clears
            // startProgressWhenReady instead of deferring again.
            if (startProgressWhenReady) {
                // We need to start refreshing
                startRefreshing();
            }
        } else {
            // Menu is not expandable, remove refresh
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // A lookup still running would otherwise call back into a destroyed activity and show its
        // dialogs there.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything not handled here falls through to the base class.
        // The shuffle items set the mode and still report not handled, so the base class also sees
        // them.
        int id = item.getItemId();

        boolean wasHandled;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(Audio177935.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                // Each repeat item needs a playlist; without one the item is passed on to the base
                // class unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                } else {
                    wasHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                } else {
                    wasHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                } else {
                    wasHandled = false;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the playlist manager rebuilds the playlist,
                // so setupList can restore it afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177935_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio177935");
                Analytics.logEvent("Audio", "Refresh", null);
                wasHandled = true;
                break;
            }

            case R.id.share: {
                String innerString = "";
                // The share text is chosen in order: the service's now playing text when the
                // service has a track, with the item's uri appended for a remote item; otherwise
                // the playlist's current item through buildNowPlayingText; otherwise the AdGate
                // title fallback below. An empty now playing text, or one equal to no_track, adds
                // nothing.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        innerString = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.isRemote()) {
                        String link = nowItem.uri;
                        if (innerString.length() > 0) {
                            innerString += " ";
                        }
                        innerString += link;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    innerString = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (innerString.length() == 0) {
                    innerString = getString(R.string.listening_to, AdGate.getTitle(this, playingIndex));
                }

                Intent shareItArgh = new Intent(Intent.ACTION_SEND);
                shareItArgh.setType("text/plain");
                shareItArgh.putExtra(Intent.EXTRA_TEXT, innerString);
                startActivity(shareItArgh);

                wasHandled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes through startService with the service's own stop
                    // action and class, rather than through a direct call on the bound service.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                wasHandled = true;
                break;
            default:
                wasHandled = false;
        }

        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Before the menu shows, the radio item matching the effective shuffle mode and the one
     * matching the effective repeat mode are checked. Any unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null) {
                boolean off = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem shuffleItem = shuffleMenu.findItem(off ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatMenu = repeatGroup.getSubMenu();
            if (repeatMenu != null) {
                int selectedItem;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        selectedItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(selectedItem);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        // Binding happens here and unbinding in onStop, so the service connection lives only while
        // the activity is started. Each receiver is created and registered only if null, and
        // onStop nulls it after unregistering, so every start registers once. updateControls then
        // shows the idle state until onServiceConnected arrives.
        super.onStart();

        // Set player type and bind the audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind request from being made while the first is still
        // waiting for onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Audio service receiver setup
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

        // Ringtone receiver setup
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager receiver setup
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, audioService may be null or stale, so this shows the "no
        // track" state.
        updateControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // Saving on pause, rather than only on stop, keeps the list position even when the
        // activity is not stopped afterwards.
        super.onPause();

        // Save the list state
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio177935_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Abort cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Audio service cleanup
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Audio service receiver cleanup
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Ringtone receiver cleanup
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Playlist manager receiver cleanup
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // UI cleanup
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
        // The blinking stops here; onServiceConnected starts it again while paused.
        showCurrentTime();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during the lookup.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Create the track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Keeping the inflated view lets onPrepareDialog fill its fields each time the
                // dialog is shown, and lets onSaveInstanceState read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Create the get track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while waiting stops the lookup, forgets the pending item and removes
                // dialog 3 so it is built afresh next time. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
     * For dialog 2 this fills the info sections from the info fields. For dialog 3 it starts the
     * lookup that will later show dialog 2. Live streams go to MetadataLoader, unless the uri
     * equals lastBadHtml. Assets are read through AssetInfoTask from a file descriptor. Everything
     * else goes to StreamInfoTask. Results come back through the small listener and runnable
     * classes at the end of the class.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // After a restore with the flag false, or before the view exists, the dialog is left
            // as it is.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Title
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title still shows the track_has_no_title text, so this section
                // is never hidden.
                titleText.setText(infoTitle == null || infoTitle.length() <= 0 ? (getString(R.string.track_has_no_title)) : infoTitle);
            }

            // Artist
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, shoutcast and description blocks all follow one pattern:
            // heading, divider line and text become visible together when the string is non-empty,
            // and are all set to GONE otherwise.
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(infoArtist);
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

            // Album
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(infoAlbum);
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

            // Year
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(infoYear);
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

            // Shoutcast
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // The shoutcast text is the multi-line stream status built by fillTrackInfo; asset and
            // file lookups set it empty, which hides this block.
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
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

            // Description
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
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
        } else if (id == 3) {
            // With no item there is nothing to look up, so a runnable is posted that removes the
            // progress dialog and shows a toast.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            if (item.type.isLiveStream()) {
                // A stream whose previous lookup failed with status -3 or -1 is not queried again;
                // it is shown with empty metadata instead.
                if (isNewBadHtml(item.uri)) {
                    // Set the item
                    pendingItem = item;

                    // Get the stream info
                    TrackInfoResultListener listener = new TrackInfoResultListener(this, item);

                    // Do an online lookup
                    MetadataLoader streamTask = new MetadataLoader(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    // Use available info
                    TrackMetadata2 trackInfo = TrackMetadata2.empty();
                    showTrackInfo(item, trackInfo);
                }
            } else {
                // Set the item
                pendingItem = item;

                // Create listener
                ShowTrackInfoCallback listener = new ShowTrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        // A playlist folder prefixes the asset path: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3". A null or empty folder leaves the uri as it
                        // is.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoErrorRunnable(this, item));
                        }
                    }
                } else {
                    // Get the info from the internet
                    StreamInfoTask trackTask = new StreamInfoTask(listener);
                    trackInfoTask = trackTask;
                    trackTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * The pending item is written only when a lookup is in flight. The scroll position is read
     * live from the dialog only while it is showing; otherwise no key is written and the restore
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed. A playlist the manager reports as EXPANDED is
     * expanded again, a SAVED one is reloaded with a one-day maximum age, and any other status
     * leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Should we reload a stored or expand the playlist?
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio177935_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Refresh
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ============================================================================================
    // AudioListAdapter listener implementations
    // ============================================================================================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Get the track index
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Each entry stores the row position as its item id and the action as its group id, and
        // onContextItemSelected reads both back: group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share. The info entry is added only when the row has an item.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is offered only on devices with a phone radio, which hasTelephony
        // checks.
        if (ringtoneAllowed && hasTelephony()) {
            // Only add if telephony available
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareTrackAllowed) {
            // Share
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView's "no position", is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio177935_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177935");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Get menu
        int trackIndex = menuItem.getItemId();
        // The item id carries the row position, so -1 means the entry was not added by this
        // activity's row menu.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1: {
                // Ringtone
                if (ringtoneAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                // Notification sound
                if (notificationAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                // Alarm sound
                if (alarmAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (!shareTrackAllowed) {
                    break;
                }

                // The intent stays null unless an item is found, so no activity is started after
                // an error toast.
                intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String innerString = buildNowPlayingText(item);
                        if (innerString.length() == 0) {
                            innerString = getString(R.string.listening_to, AdGate.getTitle(Audio177935.this, playingIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, innerString);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // onPrepareDialog(3) reads pendingItem to start the lookup, so it must be
                        // set before showDialog.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                // download and play
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(trackIndex);
                // Only downloadable, non-live items are handled; anything else leaves this action
                // without effect.
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }
                // A fresh request code keeps this PendingIntent from being matched with and
                // replacing one created earlier for another track.
                int requestCode = IdGenerator.next();

                // Start playing when the download has finished
                Playlist pl = playlist;
                String name = item.title;

                // What we want to occur once the download completes
                intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                if (pl != null) {
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", pl.id);
                }

                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177935_PlaylistManager.getActionPrefix());

                if (name != null && !name.isEmpty()) {
                    intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", name);
                }

                // Reload the playlist once the download has finished
                Intent refreshIntent = Audio177935_PlaylistManager.createLoadIntent(this, "Audio177935_playlist.json");
                int refreshRequestCode = IdGenerator.next();
                PendingIntent refreshPendingIntent = PendingIntent.getService(this, refreshRequestCode, refreshIntent, 0);

                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", refreshPendingIntent);

                // Convert the intent to PendingIntent
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // Start the download with the PendingIntent
                if (audioCacheService != null) {
                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                } else {
                    intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getEventName();
                getString(R.string.Audio177935_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177935");
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The same fallback as above, but with autoplay off and no play intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio177935_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177935");
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track this seeks to 0 and also resets the cached
                    // size. For any other row only the cached size is reset, and only if the cache
                    // service is bound. The list is redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Reset this track in the service and in the cache service if possible
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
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
            }
            case 19: {
                // delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deleting goes directly through the bound cache service, or as a DELETE
                        // intent when it is not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    // ============================================================================================
    // OnWhateverListener implementations and other listeners
    // ============================================================================================

    @Override
    public void onClick(View v) {
        // Previous and next go to the service when it is playing this playlist; otherwise they
        // only move the local playlist's current index and redraw the rows, so nothing starts
        // playing.
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Previous track
        if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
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
            return;
        }

        // Next track
        if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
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
            return;
        }

        // Toggle shuffle
        if (id == R.id.indicator_shuffle) {
            // Set Shuffle and notify the user
            Playlist.ShuffleMode shuffleMode;
            int stringId;
            // Shuffle toggles between exactly two modes, and the toast names the new state.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                stringId = R.string.audio_shuffle_is_on;
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                stringId = R.string.audio_shuffle_is_off;
            }
            setShuffleMode(shuffleMode, getString(stringId));
            return;
        }

        // Toggle repeat
        if (id == R.id.indicator_repeat) {
            // Set Repeat and notify the user
            Playlist.RepeatMode repeatMode;
            int stringId;
            Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; any other
            // value leaves it unchanged.
            switch (currentRepeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    stringId = R.string.repeating_current_song;
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    stringId = R.string.repeating_all_songs;
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    stringId = R.string.repeat_is_off;
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, getString(stringId));
            return;
        }

        // Start playing
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist. Nothing is sent while the service is not bound.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", startTrackIndex);
                startIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getString(R.string.Audio177935_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177935");
            }
            return;
        }

        // Pause
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            return;
        }

        // Stop
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        }
    }

    /**
     * The current index is set first, so the list highlights the row even if playback cannot start
     * because no item or no service is available. The play intent is sent with startService. If
     * the service is not bound yet, that same intent is used to bind; otherwise updateControls
     * refreshes the controls at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem newItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (newItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // A null title view makes the next updateControls replace the title with the new track's
        // now playing text.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * On connection the activity and the service agree on one playlist. If the service already
     * holds the same playlist, the activity adopts the service's object so both see one current
     * index. If the service holds none, or an empty one, it receives the activity's playlist. A
     * pending autoplay runs after that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            traceState();
            // A paused service playing this playlist makes the current time blink, since onStop
            // stopped the blinker.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svs = audioService.getPlaylist();
                // A service playlist of size 0 is treated like no playlist, so the activity's
                // playlist is handed over.
                if (svs != null && svs.size() != 0) {
                    // Service is bound to a playlist, compare it
                    if (playlist.isSamePlaylist(svs)) {
                        // Service is using this playlist, take its copy
                        playlist = svs;
                        audioService.startIndex = 0;
                        // isCachingEnabled returns a constant false, so auto-resume ends up
                        // disabled.
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        AudioListAdapter adp = (AudioListAdapter) recyclerView.getAdapter();
                        if (adp != null) {
                            adp.setPlaylist(svs);
                        }
                    }
                } else {
                    // Service is not bound to a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit track from the intent takes precedence over the generic autoplay of
                // track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the sound types passed to requestPermissions, so each
        // grant sets the matching sound. A denial sets nothing, and the pending request is cleared
        // in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is ignored, and canWriteSettings is checked directly instead; on success the
        // storage permission step follows.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls. It is registered for state, now
     * playing text, position, track change and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts concerning another playlist would overwrite this screen's controls, so
            // they are dropped.
            if (!isCurrentPlaylist()) {
                return;
            }

            // State changed
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlaybackState constant; a null or unknown name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track starts at 0:00 with an empty seek bar and shows as playing while
                    // it prepares.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldUpdateControls();
                        updateControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    // The broadcast carries the position in milliseconds, which TimeFormatter
                    // turns into the time text.
                    int seekPos = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String currentTime = TimeFormatter.format(seekPos);
                    setCurrentTimeText(currentTime);
                } else {
                    traceState();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
                shouldShowNowPlaying();
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A stopped service blanks the title, unless it
                // already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // Error
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's playback state. owner must be set before execute, which cacheServiceConnection
     * does. The Boolean result says whether any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177935 owner;

        @Override
        protected Object doInBackground(Object... p) {
            Playlist pl = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changed = false;
            if (pl != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another playlist, playingItem is an empty item, so
                    // the playing-state updates below are skipped for every track.
                    boolean isPlaylist = owner.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean trackIsPlaying = item.isSameAs(playingItem);
                        // Is the track known to the cache?
                        if (owner.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // A record flagged as cached is unflagged when caching is off or its
                            // file is gone.
                            if (cacheItem.cached) {
                                // Marked complete, but the cached file is missing or caching is off
                                boolean isCached = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (!isCached) {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if it is actually fully cached
                                boolean isCached = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (isCached) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Unless the track is queued and auto download is on, any PLAYING or
                            // STREAMING record for a track other than the service's current one is
                            // marked STOPPED. A queued track with auto download on is downloaded,
                            // provided it is downloadable and not live.
                            if (!canDownload || state != CacheItem.CacheState.QUEUED) {
                                // Playing tracks that are not the current one are marked stopped
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(isPlaylist && trackIsPlaying)) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else {
                                // Queued and downloading is possible, so start it
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            }
                        }
                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlaylist && trackIsPlaying) {
                            if (audioService.isPlaying()) {
                                // Is playing, set the state to playing
                                owner.audioCacheService.setItemStatus(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                // Is paused, set the state to paused
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service has not been loaded yet
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        // Is the track known to the cache?
                        if (owner.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                // Marked complete, but the cached file is missing or caching is off
                                boolean isCached = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (!isCached) {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if it is actually fully cached
                                boolean isCached = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (isCached) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if the pass changed something, was not cancelled, and the
            // list still exists.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adp = owner.recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Found again by updateControls on each call and cleared in onStop.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced in onStart with the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Progress indicators
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding covers the wait between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * These fixed flags decide which row context-menu entries are added and which context actions
     * are carried out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareTrackAllowed = true;
    private boolean shareAllowed = true;

    private boolean titleVisible = false;
    // Toggles the current time view for blinking while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current time and flips titleVisible; showCurrentTime
            // stops the timer and leaves the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });


    private static boolean isExternalStorageMounted() {
        // Sounds are set from files on external storage, so setSoundFromTrack first checks that
        // the storage is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCurrentPlaylist() {
        // The main guard of the class: most controls talk to the service only when it holds a
        // playlist that isSamePlaylist matches with this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the seek bar and the time text to the service's position and reschedules itself once a
     * second while the service plays. Playback stopping ends the chain, and updateControls starts
     * it again. With no seek bar it schedules nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Set the update schedule
                if (audioService.isPlaying()) {
                    // Only update if playing
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            traceState();
        }
    };

    /**
     * Builds "title (artist, album, year)" with the missing parts left out, then appends the uri
     * for remote items. For example title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)". An item without a title uses its uri instead. The result is always wrapped in
     * the listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private static String getEventName() {
        // The result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * These helpers and the three below return fixed values. Of them, only isCachingEnabled's
     * false reaches other code, through setAutoResume in onServiceConnected.
     */
    private static boolean shouldUpdateControls() {
        return true;
    }

    private static boolean traceState() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat choices are stored in this private preferences file under
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // A missing key gives SEQUENTIAL. The result is null only when no preferences object is
        // returned; a stored name that is not a constant makes valueOf throw.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored preference wins. Because loadShuffleMode falls back to SEQUENTIAL, the playlist,
     * service and default fallbacks below apply only when the preferences are unavailable.
     * getEffectiveRepeatMode works the same way with OFF.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode effectiveShuffleMode = loadShuffleMode();
        if (effectiveShuffleMode == null) {
            if (playlist != null) {
                effectiveShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                effectiveShuffleMode = audioService.getShuffleMode();
            } else {
                effectiveShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return effectiveShuffleMode;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode effectiveRepeatMode = loadRepeatMode();
        if (effectiveRepeatMode == null) {
            if (playlist != null) {
                effectiveRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                effectiveRepeatMode = audioService.getRepeatMode();
            } else {
                effectiveRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return effectiveRepeatMode;
    }

    /**
     * The local playlist is set and shuffled first. The service's playlist is shuffled only when
     * its order differs from the local one, so a single object shared by both is not shuffled
     * twice. The choice is then shown, stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any following read of
                // the preferences.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service, the local playlist, the indicator and the preferences,
     * in that order; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * Shuffle on tints the icon with activeColor and off with inactiveColor; only the off state
     * also resets the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, and
     * only OFF is tinted with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Scrolls to the index written by saveListState, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's
     * private preferences. The playlist's player state and current track are stored alongside it
     * when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Registered for the ringtone service's success and error broadcasts; neither branch acts on
     * them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Success
            } else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
                // Failure
            }
        }
    }

    // ============================================================================================
    // Playlist expander
    // ============================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load the playlist
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist newPlaylist;
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();

                newPlaylist = Audio177935_PlaylistManager.getCurrentPlaylist();
                // When the manager has no playlist, the activity keeps its current one and nothing
                // else changes.
                if (newPlaylist == null) {
                    return;
                }
                playlist = newPlaylist;
                playlist.repeatMode = effectiveRepeatMode;
                playlist.shuffleMode = effectiveShuffleMode;
                syncServicePlaylist(playlist);
                setupList();

                updateModeIndicators();
                // Saving right after loading writes the playlist back together with the modes just
                // applied.
                savePlaylist();

                if (updateService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                shouldUpdateControls();
                updateControls();
                traceState();
                if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                isCachingEnabled();
            } else if ("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Load the playlist
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist newPlaylist;
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();

                newPlaylist = Audio177935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = effectiveRepeatMode;
                    playlist.shuffleMode = effectiveShuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCachingEnabled();
                }
                // Progress stops even when no playlist was delivered, so the spinner never stays
                // up after the broadcast.
                stopRefreshing();
            } else if ("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist save complete
            } else if ("com.belnorex.bible.king.james.Audio177935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Playlist expansion or save error
                PlaylistStatus status;
                String statusString = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws.
                    status = PlaylistStatus.valueOf(statusString);
                    boolean stopRefreshing;
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing = true;
                            break;
                        default:
                            stopRefreshing = false;
                            break;
                    }
                    if (stopRefreshing) {
                        stopRefreshing();
                    }
                }
            }
        }
    }

    /**
     * Its only call returns a constant.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already has a playlist that does not match this one but isSamePlaylist
        // accepts the new one, the current track is carried over. The service's index is kept when
        // it still points at the playing item; otherwise the playing item is looked up in the new
        // list, first as an item and then by uri. A track moved from index 4 to 6 thus becomes
        // current at 6. A service playing an unrelated playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows play or
                // pause correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Hands the manager an empty playlist carrying the id and modes, then asks it to expand the
     * resource arrays into it, save the result under the playlist file name and broadcast
     * PLAYLIST_EXPANDED. The progress indicator runs until that broadcast or an ERROR_EXPANDING
     * error.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.belnorex.bible.king.james.Audio177935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177935_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177935/playlist_85";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio177935_PlaylistManager.setCurrentPlaylist(expander.build());

        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177935_track_files);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177935_track_titles);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177935_track_descriptions);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177935_track_types);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177935_playlist.json");
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshing();
    }

    // Asks the playlist manager service to load the saved playlist
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent startIntent = new Intent("com.belnorex.bible.king.james.Audio177935.PlaylistManager.action.LOAD", null, this, Audio177935_PlaylistManager.class);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177935_playlist.json");
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    private void savePlaylist() {
        // The manager saves whatever its current playlist is, so it must be set before the intent
        // is sent.
        Intent startIntent = new Intent("com.belnorex.bible.king.james.Audio177935.PlaylistManager.action.SAVE", null, this, Audio177935_PlaylistManager.class);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177935_playlist.json");
        Audio177935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    // ============================================================================================
    // UI, AsyncTasks and show info dialogs
    // ============================================================================================

    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        // The lookup counts as finished at once; the dialog work is posted to the main handler
        // because the listener calling this may not run on the UI thread. The posted work removes
        // the progress dialog, fills the info fields, resets the scroll and shows dialog 2.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    // Scroll to Top Position
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the uri differs from lastBadHtml at
                    // the time the posted code runs.
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfo() {
        // The callback classes call this before showing dialog 2, so onDestroy and the cancel
        // listener find nothing left to cancel.
        trackInfoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // New info always opens the dialog at the top of its description.
        infoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void resetTrackInfoLayout() {
        // The next showDialog(2) then goes through onCreateDialog again and inflates a new view.
        removeDialog(2);
    }

    /**
     * TrackMetadata2.empty() is compared by reference, so only that exact instance counts as "no info".
     * Artist, album and year are always blanked, which hides those sections in the dialog.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
        // With metadata, the stream's song title is put under the item title after a blank line,
        // so "Station" and "Now" give "Station", an empty line and "Now". The shoutcast block
        // lists online or offline, current and unique listeners, peak, maximum and bitrate, one
        // per line. The description always comes from the item.
        String lineSep = System.getProperty("line.separator");
        if (info != null && info != TrackMetadata2.empty()) {
            // Title
            infoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;

            // Stream status
            infoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + lineSep
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSep
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSep
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Refreshes every control from the service. Without the service, or while it plays another
     * playlist, everything shows the idle "no track" state and the seek bar is disabled. Otherwise
     * it sets the duration, title, current and total time, restarts the progress updater while
     * playing, attaches the seek listener and toggles play and pause.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylist()) {
            // Audio service not connected, or this is not the playlist bound to the audio service
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            seekBar.setEnabled(true);
        }

        if (audioService.hasTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);

            // Show the track title
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Set the time
            int position = audioService.getPosition();
            String currentTime;
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            int total = audioService.getDuration();
            String totalTime = (total != -1) ? TimeFormatter.format(total) : "0:00";
            setTotalTimeText(totalTime);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The time text follows the drag even when the service plays
                // another playlist, but the service seeks only for this one.
                if (!fromUser) {
                    return;
                }
                if (audioService != null) {
                    if (isCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while this playlist is the one playing; otherwise play is
        // shown.
        boolean playing = isPlaying && isCurrentPlaylist();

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

    // ============================================================================================
    // Private helper functions
    // ============================================================================================

    private void setupList() {
        // Update the list
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist. The scroll
            // position is then restored, and autoplay starts only if the service is stopped, or
            // paused on a different playlist, so music already playing here is not interrupted.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Audio177935.this, Audio177935.this, this, playlist, R.layout.audio_list_row_audio177935));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            // Handle autoplay
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Autoplay this track
                    Playlist svs = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(svs);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is consumed here even when it was not played, so it
                    // cannot fire again later.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist svs = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(svs);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The sound type doubles as the permission request code. If storage access is missing, a
     * rationale dialog or the system request follows, and the answer arrives in
     * onRequestPermissionsResult. If access is already granted, the sound is set at once and the
     * pending request is cleared.
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        // Set the pending item
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        // Ask for the permission; the answer arrives in onRequestPermissionsResult()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // They click no, cancel the set request
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // They click yes, request the permission
                                ActivityCompat.requestPermissions(Audio177935.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Set
        switch (type) {
            case 1:
                setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending request is kept while the user is on the settings screen; any answer other than
     * OK clears it. Request code 50 is what onActivityResult checks.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // Request access to settings
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // They click no, cancel the set request
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // They click yes, open the settings screen
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app only.
                        i.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(i, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Writing system settings needs explicit user approval only from API 23 on; older versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Permission not required
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE devices are
        // excluded.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and, for ringtones only, a phone radio. Each failure shows its own toast. On success
     * the item, folder and type go to SetRingtoneService, whose outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setSoundFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Ringtones need a telephony network, the other sounds do not
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            // Unable to set ringtone on WiFi device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResId);
    }

    /**
     * A null url is never new, so it is never looked up online.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The cache service must be bound and the file name non-empty before the file on disk is
     * checked.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // ============================================================================================
    // Android UI helpers
    // ============================================================================================

    private void showCurrentTime() {
        // Without the time view this does nothing, leaving the blinker running.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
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
     * The view is looked up on first use and cached; these setters work even before updateControls
     * has run.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the bundle
     * and later comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * With the menu item present, its action view is expanded and the deferred flag is cleared.
     */
    private void startRefreshing() {
        boolean allowImmediate = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            allowImmediate = false;
        }
        // Without a menu item yet, refreshing starts once the menu is created
        startProgressWhenReady = allowImmediate;
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A color of -1 takes the text color of the toolbar theme. With no toolbar theme, activeColor
     * keeps its previous value. inactiveColor is the theme's secondary text color derived from
     * activeColor, or activeColor itself without a theme. Play, pause, previous, next and the time
     * and title texts get activeColor; the shuffle and repeat indicators start with inactiveColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeid != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeid));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeid != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeid), activeColor);
        }

        ImageView imgView;

        // Play and pause icons
        imgView = ((ImageView) findViewById(R.id.play));
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = ((ImageView) findViewById(R.id.pause));
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        // Track time
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }

        // Play controls
        imgView = ((ImageView) findViewById(R.id.prev));
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = ((ImageView) findViewById(R.id.next));
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator
        imgView = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        imgView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void applyColors(int backgroundcolor, int textcolor) {
        if (backgroundcolor != -1) {
            backgroundColor = backgroundcolor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(textcolor);
    }

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it
     * touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The connection first points the cache service at audio_cache.dat and hands it
            // Audio177935_cache.dat through mergeAndDelete, then starts a CacheSyncTask with this
            // activity as owner to reconcile the list.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177935_cache.dat");
            isCachingEnabled();
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio177935.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            itemAdapter = null;
            isCachingEnabled();
        }
    };

    @Override
    public void refreshAds() {
        super.refreshAds();
        // The content ad is reloaded into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Carries the item to the MetadataLoader lookup for live streams. A result goes to
     * showTrackInfo, which does its UI work on the main handler.
     */
    static final class TrackInfoResultListener implements MetadataLoader.ResultListener {

    	Audio177935	owner;
    	AudioItem	item;

    	TrackInfoResultListener(Audio177935 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(TrackMetadata2 metadata) {
    		owner.showTrackInfo(item, metadata);
    	}

    	/**
    	 * Storing the uri makes isNewBadHtml false for this stream, so the next info request shows
    	 * empty metadata without another lookup; no dialog is shown for the error itself.
    	 */
    	@Override
    	public final void onError(String html, int status) {
    		// Only statuses -3 and -1 keep the stream's uri. Other errors are dropped.
    		if (status == -3 || status == -1)
    			owner.lastBadHtml = item.uri;
    	}

    }

    /**
     * Result callback for asset and remote file lookups. It removes the progress dialog, clears
     * the lookup state, copies the title and description from the item and artist, album and year
     * from the metadata (blank when null), then rebuilds dialog 2 so it is inflated for the new
     * info.
     */
    static final class ShowTrackInfoCallback implements MetadataCallback {

    	Audio177935	owner;
    	AudioItem	item;

    	ShowTrackInfoCallback(Audio177935 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata metadata) {
    		owner.removeDialog(3);
    		owner.clearTrackInfo();
    		owner.infoTitle = item.title;
    		if (metadata != null) {
    			owner.infoArtist = metadata.artist;
    			owner.infoAlbum = metadata.album;
    			owner.infoYear = metadata.year;
    		} else {
    			owner.infoArtist = "";
    			owner.infoAlbum = "";
    			owner.infoYear = "";
    		}
    		owner.infoShoutcast = "";
    		owner.infoDescription = item.description;
    		owner.updateTrackInfoViews();
    		owner.showingTrackInfo = true;
    		owner.resetTrackInfoLayout();
    		owner.showDialog(2);
    		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    	}

    }

    /**
     * Posted when an asset cannot be opened. It shows dialog 2 with only the item's own title and
     * description, and every other section blank and hidden.
     */
    static final class ShowTrackInfoErrorRunnable implements Runnable {

    	Audio177935	owner;
    	AudioItem	item;

    	ShowTrackInfoErrorRunnable(Audio177935 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		owner.removeDialog(3);
    		owner.clearTrackInfo();
    		owner.resetTrackInfoLayout();
    		owner.infoTitle = item.title;
    		owner.infoArtist = "";
    		owner.infoAlbum = "";
    		owner.infoYear = "";
    		owner.infoShoutcast = "";
    		owner.infoDescription = item.description;
    		owner.updateTrackInfoViews();
    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
    		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}

    }

    /**
     * Posted when dialog 3 is prepared without a pending item; it removes the progress dialog and
     * shows a toast instead of any info.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {

    	Audio177935	owner;

    	UnableToGetTrackInfoRunnable(Audio177935 owner) {
    		this.owner = owner;
    	}

    	@Override
    	public final void run() {
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }
}
