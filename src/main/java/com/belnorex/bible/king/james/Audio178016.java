/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through AudioListAdapter, and sends play, pause, stop, skip, seek, shuffle and repeat requests
 * to a bound AudioService by starting it with action intents. A local broadcast receiver copies
 * the service's state, position and title into the transport controls. A second receiver takes
 * playlists that Audio178016_PlaylistManager has loaded or expanded and hands them to the service.
 * A background CacheSyncTask reconciles the bound AudioCacheService with the playlist, and
 * context-menu items fetch track info into dialogs, set sounds after permission checks, share
 * text, or manage cached downloads. Binding and receiver registration happen in onStart and are
 * undone in onStop.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so each row tap or long press comes back into this activity as a track
 * position.
 */
public class Audio178016 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    /**
     * Managed dialog ids used with showDialog and removeDialog. Preparing the progress dialog
     * starts the metadata lookup, and the lookup's result is shown in the info dialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Id of the dialog that shows the trackInfo* fields. It is removed and rebuilt through
     * prepareTrackInfoDialog when new info must be shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Looked up in onCreate without a null check, so the content layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own copy of the list. It can be replaced by the service's instance on
     * connect, or by the playlist manager's loaded or expanded playlist.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Not assigned anywhere in this class, so here it stays NO_POSITION. It is passed to
     * AdGate.getTitle only when share text would otherwise be empty.
     */
    int selectedIndex = RecyclerView.NO_POSITION;
    /**
     * While a permission prompt or settings screen is open, pendingIndex holds the requested sound
     * kind (1 ringtone, 2 notification, 3 alarm) and pendingType holds the track position. -1 in
     * either field means nothing is pending, and both are reset after each grant, denial or
     * cancel.
     */
    private int pendingIndex = -1;
    private int pendingType = -1;

    /**
     * Static, so one helper is shared by every instance of this activity. checkAccess is its only
     * use here.
     */
    private static ActivityHelper licenseHelper = new ActivityHelper();

    /**
     * Both stay null until their ServiceConnection delivers them. Nearly every path below checks
     * for null before it touches either service.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Created and registered in onStart, and unregistered and set back to null in onStop. The null
     * check in onStart stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reset from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Asks for track 0 to be played once both the service and the playlist are present. onCreate
     * clears it, and onServiceConnected and refreshList clear it again after they act on it.
     */
    private boolean playFirstPending;

    private Toast toast = null;

    /**
     * The local broadcast bus used to register the three receivers. The service and playlist
     * manager intents it filters for are handled only in-process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested covers the gap between
     * calling bindService and the connection arriving, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Guards the cache binding separately. It is set on connect and cleared both on disconnect and
     * in onStop.
     */
    private boolean cacheBound;

    /**
     * Cached only when refreshNeeded is true. startRefresh and stopRefresh expand or collapse its
     * action view, and a null value means the menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh request made before the menu existed. It is saved across restarts so the
     * progress view can still start once the menu is created.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from an expandable source. onCreateOptionsMenu keeps the
     * refresh item only in that case.
     */
    private boolean refreshNeeded;
    /**
     * Controls whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Saved and restored so that an open track-info dialog, and its scroll offset, survive a
     * configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private static boolean autoPlayEnabledFlag = true;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * is used and reset once both playlist and service are ready.
     */
    private int autoPlayTrack = -1;

    private TrackInfoLoader trackInfoRecord;
    /**
     * Holds a uri that isDifferentFromLastBad compares against. A live stream whose uri equals it
     * skips the metadata fetch and shows empty metadata instead. Marked volatile and saved across
     * restarts.
     */
    volatile String lastBadHtml;

    /**
     * Text shown by onPrepareDialog for DIALOG_TRACK_INFO. All of it is written by showTrackInfo
     * and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. A non-null value means a lookup is pending, and it is
     * saved so the lookup restarts after recreation.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The running cache reconciliation task. onStop cancels it, and the task's loops check
     * isCancelled on each track.
     */
    private CacheSyncTask cacheTask;
    /**
     * The running metadata lookup. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Set when a non-config instance is retained and cleared in onPause. It is not read within
     * this class.
     */
    private boolean retaining;

    /**
     * Background colour most recently applied to the music controls by applyColors.
     */
    private int controlsColor;

    /**
     * Placeholder tints. applyThemeColors(-1) at the end of onCreate replaces both before any icon
     * is tinted with them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items based on the
     * shareInMenu and refreshNeeded flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareInMenu is true the share item is promoted to the action bar with its icon;
        // otherwise it is taken out of the menu entirely.
        if(shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A refresh that was requested before the menu existed is started here now that the item
        // can be found. If refresh is not needed, the item is removed and the cached reference is
        // cleared so startRefresh only records the request.
        if(refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base activity's own menu setup, and its result
        // becomes this method's result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu. Cases that set handled to true consume the item; the others,
     * including both shuffle items and repeat items when there is no playlist, also fall through
     * to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // The "go to current track" item only shows a toast and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh first saves the scroll position so refreshList can restore it after the
            // rebuilt playlist arrives. It then asks the playlist manager to expand the playlist
            // from the resource arrays, which also starts the progress view.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                {
                    String activityTitle = getString(R.string.Audio178016_activity_title);
                    String activityClassName = "Audio178016";
                    Analytics.trackEvent("Audio", "Refresh", activityClassName);
                }
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // Builds share text in order of preference: the service's now-playing text plus the
            // item uri for remote items, then the activity playlist's current item, then a title
            // from AdGate. For example, now-playing text "Psalm 23" for a remote item with uri u
            // gives listening_to formatted with "Psalm 23", then a space, then u.
            case R.id.share:
                String nowPlaying = "";
                // The service's text is used only when it is non-empty and differs from the
                // placeholder no_track string, so an idle player does not produce text with that
                // placeholder in it.
                if((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if(track != null) {
                        if((track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, track);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isRemote()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }
                // Last resort when neither source produced any text.
                if(nowPlaying.length() == 0) {
                    String selectedSource = AdGate.getTitle(this, this.selectedIndex);
                    nowPlaying = getString(R.string.listening_to, selectedSource);
                }
                // The plain-text ACTION_SEND intent is started directly, with no chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                handled = true;
                break;

            // Shuffle changes go through setShuffleMode with a null message, so no toast is shown.
            // handled stays false, so the base class also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items count as handled only when a playlist exists. Without one, the mode
            // is not changed and the item goes to the base class.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop is sent as an intent to the service, using the stop action the service reports,
            // rather than as a direct method call.
            case R.id.stop:
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

        }
        // Returns true when the item was handled here; otherwise returns whatever the base class
        // returns.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores saved track-info and refresh state, and then obtains a
     * playlist in one of three ways. If the manager is already busy it only waits. If the playlist
     * is expandable it loads the saved JSON. Otherwise it builds the playlist straight from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio178016_activity_title);
        // set when track info was being shown or fetched before the restart
        boolean trackInfoPending;

        // Inflates the music controls into the stub once. A null result hides the stub instead.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps its own id, which applyColors later finds as
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if(stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached button lookups. updatePlayPauseButtons repeats these lookups when the fields are
        // still null.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The optional controls get this activity as their click listener; onClick tells them
        // apart by view id.
        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size plus a vertical LinearLayoutManager. The manager is kept in a field so
        // saveListPosition and restoreListPosition can read and set the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote. The keys must match that method exactly,
        // including "LastBad7Html".
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a lookup was still running, so it counts as pending track info
            // even when the dialog was not showing.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Shows the last title right away so the controls are not blank until the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh and expandability flags come back from the bundle, so the restarted instance
            // keeps the menu layout it had.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // Only a fresh launch reads the auto-play index. A recreated activity must not start the
        // same track again.
        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create. Nothing in this class sets it to true.
        playFirstPending = false;
        // If the manager is already loading or expanding, a second request is not sent; the
        // pending broadcast will deliver the playlist.
        boolean playlistLoaded = Audio178016_PlaylistManager.isLoadingOrExpanding(this);
        if(!playlistLoaded) {
            // Expandable playlists are loaded from the saved JSON through the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178016_track_types, R.array.Audio178016_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved list up to 86400000 ms (one day) old is acceptable. When track
                // info is showing or pending, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is given to the expander in expandPlaylist.
                expander.id = "Audio178016/playlist_137";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio178016_track_files, R.array.Audio178016_track_titles, R.array.Audio178016_track_descriptions, R.array.Audio178016_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                {
                    String id = getClass().getName();
                    tracks.ownerClass = id;
                }
                // refreshList needs the built playlist and also attaches it to the adapter.
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // When the manager is busy and this is a fresh launch, the flags are worked out again;
            // a restarted instance keeps its restored flags.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178016_track_types, R.array.Audio178016_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Starts the progress indicator, or records the request until the menu exists, while
            // an expansion is under way.
            boolean expanding = Audio178016_PlaylistManager.isExpanding(this);
            if(expanding) {
                startRefresh();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Records the display rotation. No method in this class reads the value.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme rather than
        // from a given value.
        applyThemeColors(-1);
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Sends the current playlist to the manager service to be written to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178016.PlaylistManager.action.SAVE", null, this, Audio178016_PlaylistManager.class);
        final String name = "Audio178016_playlist.json";
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", name);
        // The playlist is passed through a static slot before the service starts; the SAVE intent
        // carries only the filename.
        Audio178016_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri for
     * remote items, and formats the result with listening_to. For example, title "Genesis 1", no
     * artist, album "Law", year "1611" gives "Genesis 1 (Law, 1611)". A null item still returns
     * listening_to formatted with an empty argument.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText2 = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if((title != null) && (title.length() > 0)) {
                nowPlayingText2 = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The brackets are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText2 += " (";
                    if(hasArtist) {
                        nowPlayingText2 += artist;
                        if(hasAlbum) {
                            nowPlayingText2 += ", " + album;
                        }
                        if(hasYear) {
                            nowPlayingText2 += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        nowPlayingText2 += album;
                        if(hasYear) {
                            nowPlayingText2 += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        nowPlayingText2 += year;
                    }
                    nowPlayingText2 += ")";
                }
                // Remote items also carry their uri, separated by a space, so the shared text
                // points to the source.
                if(audioItem.isRemote()) {
                    if(nowPlayingText2.length() > 0) {
                        nowPlayingText2 += " ";
                    }
                    nowPlayingText2 += audioItem.uri;
                }
            }
            else {
                // Without a title the uri alone is used; when the uri is empty too, the inner text
                // stays empty.
                String loc = audioItem.uri;
                if((loc != null) && (loc.length() > 0)) {
                    nowPlayingText2 = audioItem.uri;
                }
            }
        }
        final String nowPlayingText = getString(R.string.listening_to, nowPlayingText2);
        return nowPlayingText;
    }

    /**
     * The text last put in the title line. setTrackTitle updates it even when the view is missing,
     * and onSaveInstanceState saves it.
     */
    private String statusText;

    /**
     * Asks the manager service to load the saved JSON playlist. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178016.PlaylistManager.action.LOAD", null, this, Audio178016_PlaylistManager.class);
        final String name = "Audio178016_playlist.json";
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", name);
        // Tells the manager the maximum acceptable age of the saved file, in milliseconds.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * If the refresh item does not exist yet, startProgressWhenReady records the request.
     * onCreateOptionsMenu then calls this again, and the flag goes back to false once the item
     * exists.
     */
    private void startRefresh() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // the menu is not ready yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists. It also clears the pending-start flag so a
     * menu created later does not restart progress.
     */
    private void stopRefresh() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Persisted mode first. If no preferences object is returned, it falls back to the activity's
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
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
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Tints the shuffle indicator: the active colour for SHUFFLE, the inactive colour and the
     * default icon otherwise.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int color;
            // SHUFFLE keeps whatever drawable the button already has and only changes its tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; only OFF uses
     * the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced below by the SRC_IN active-colour
                    // filter, so the active colour is what remains visible.
                    final int colorPrimary = ThemeUtils.resolveColor(this,
                      R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // A single tint call covers every case that breaks out of the switch; the default case
            // tints and returns on its own.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads "REPEAT_MODE" from the shared file, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultMode);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Both modes are stored in this one private preferences file. The list position uses
     * getPreferences, which is a different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. Like loadRepeatMode, an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, updates the icon,
     * persists the mode, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The activity's playlist is shuffled first. The service's playlist is shuffled only if
        // its order now differs, so when both fields refer to the same object it is not shuffled
        // twice.
        Playlist serviceActivityPlaylist = null;
        if(audioService != null) {
            serviceActivityPlaylist = audioService.getPlaylist();
        }
        if(serviceActivityPlaylist != null) {
            serviceActivityPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist to compare against, the service's playlist is always
                // reshuffled when SHUFFLE is chosen.
                boolean needsRandomizing = true;
                if(playlist != null) {
                    needsRandomizing = !serviceActivityPlaylist.hasSameOrder(playlist);
                }
                if(needsRandomizing) {
                    serviceActivityPlaylist.shuffle();
                }
            }
        }
        // The icon is updated even when neither playlist exists, so the button still reflects the
        // choice.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        // The menu passes null and the toolbar button passes text, so only the button shows a
        // toast.
        if(message != null) {
            if(message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity playlist, then updates the icon,
     * persists the mode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service takes the mode through its setter, while the activity playlist takes it as a
        // plain field.
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null) {
            if(message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Checks that external storage is in the MEDIA_MOUNTED state; setAsRingtone requires this
     * before it does anything else.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        return storageMounted;
    }

    /**
     * Reports whether the device has a phone radio. Ringtone setting and the ringtone menu item
     * depend on it.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular, so only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        boolean hasCellular = (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasCellular;
    }

    /**
     * Looks up the current-time view on first use and caches it. Nothing is written if the layout
     * lacks the view.
     */
    private void setCurrentTime(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Fills the trackInfo* fields from the item and its optional metadata and shows the info
     * dialog. It may be called from a lookup callback, so the UI work is posted to the main-thread
     * handler.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata2 metadata) {
        // Clearing these first marks the lookup as finished, so onSaveInstanceState will not save
        // the item for a restart.
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String descr = "";
                    // With no metadata, or the shared empty instance, only the item title is used
                    // and the stream description stays empty.
                    if((metadata == null) || (metadata == TrackMetadata2.empty())) {
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        // A metadata song title is added under the item title after a blank line.
                        // The description lists status, current and unique listeners, peak, max
                        // and bitrate, one per line.
                        String newLine = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status selects the online text and zero selects the offline
                        // text.
                        descr += getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        descr += newLine;
                        descr += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        descr += newLine;
                        descr += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        descr += newLine;
                        descr += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        descr += newLine;
                        descr += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    trackInfoShoutcast = descr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new info dialog starts scrolled to the top. onPrepareDialog reads this
                    // value after the dialog has been laid out.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    {
                        // Logs whether the item's uri differs from lastBadHtml; a null uri counts
                        // as not different.
                        final String loc = audioItem.uri;
                        boolean condition = isDifferentFromLastBad(loc);
                        Analytics.logEvent("Audio", "Show Track Info", condition ? "Valid 7.html" : "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Resets the saved scroll offset so the next info dialog opens at the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns true only for a non-null uri that is not equal to lastBadHtml. With lastBadHtml
     * null, any non-null uri returns true.
     */
    private boolean isDifferentFromLastBad(String siteUrl) {
        boolean retval = siteUrl != null;
        if(retval) {
            retval = !siteUrl.equals(lastBadHtml);
        }
        return retval;
    }

    /**
     * True when the cache service is bound, the name is non-empty, and the file at the path the
     * service resolves exists on disk.
     */
    private boolean isCachedFileAvailable(String cachePath) {
        return (cacheService != null) && (cachePath != null) && (cachePath.length() > 0)
                && new File(cacheService.getFilePath(cachePath)).exists();
    }

    /**
     * Updates the title line and remembers the text. Later checks compare statusText against the
     * no_track string.
     */
    private void setTrackTitle(String titleText) {
        // Set before the view lookup so the text is kept even if the view is missing.
        statusText = titleText;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * True only when the bound service's playlist is the same playlist as the activity's. Many UI
     * updates check this so that another screen's playback is not reflected here.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when playing is wanted and the service
     * is playing this playlist, so a service playing another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playingWanted) {
        // Combines the caller's request with the playlist check described above.
        boolean isPlaying = playingWanted && isServicePlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes a position current, hands the playlist to the service, and starts it with that track
     * index. If the service is not bound yet, it binds with the same intent.
     */
    private void playTrack(final int position) {
        if(playlist != null) {
            // The current index changes even when no service is bound, so the list can show the
            // selection.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            // The item comes from the adapter at the same position. If the adapter has none,
            // nothing is started.
            item = adapter.getItem(position);
        }
        if(item != null) {
            if(audioService != null) {
                // Resetting startIndex and turning auto-resume off means the TRACK_INDEX extra
                // decides which track plays.
                audioService.setPlaylist(Audio178016.this.playlist);
                audioService.startIndex = 0;
                // Auto-resume is turned off before the play intent is sent.
                audioService.setAutoResume(false);

                String action = audioService.getPlayAction();
                Class cls = audioService.getClass();
                Intent intent = new Intent(action, null, this, cls);
                String extra = "com.belnorex.bible.king.james.extra.TRACK_INDEX";
                intent.putExtra(extra, position);
                startService(intent);

                // Clearing the cached view makes updateControls fetch the service's now-playing
                // text instead of keeping the old title.
                trackTitleView = null;

                // A bind already requested but not yet connected binds again here; when bound, the
                // controls are refreshed at once.
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    // Applies the service's playlist state to the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist ourPlaylist) {
        // Callers pass the activity's own playlist, so ourPlaylist and the field are normally the
        // same object.
        if((audioService != null) && (ourPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            // When the service has no playlist yet, the index and state copying is skipped and
            // ours is handed over directly.
            if(svcPlaylist != null) {
                Playlist.prepare();
                // A service playlist that already matches needs no index recovery; only the player
                // state is copied.
                if(!svcPlaylist.matches(playlist)) {
                    // A service that is playing a different playlist is left alone, and ours is
                    // not handed over.
                    if(!svcPlaylist.isSamePlaylist(ourPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in our list. If its index does not point
                    // at its current item, the item is searched for first by identity and then by
                    // uri. Example: the service says index 4, but a reordered list holds that item
                    // at 2, so indexOf gives 2.
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    if((currentTrack == -1) ||
                            !AudioItem.areSame(svcPlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentTrack = ourPlaylist.indexOf(currentItem);
                            if(currentTrack == -1) {
                                final String trackLoc = currentItem.uri;
                                currentTrack = ourPlaylist.indexOfUri(trackLoc);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves our current index
                    // unchanged.
                    if(ourPlaylist.isValidIndex(currentTrack)) {
                        ourPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Carries the service's playback state onto the playlist. saveListPosition later
                // stores it by name.
                ourPlaylist.playerState = audioService.getState();
            }
            // From here on the service plays the activity's playlist object, starting from the
            // index set above.
            audioService.setPlaylist(ourPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies service broadcasts into the controls. Broadcasts are ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, before any action is examined, so another screen's playback never
            // changes these controls.
            if(!isServicePlayingPlaylist()) {
                return;
            }
            // The state extra must name a PlaybackState constant; valueOf throws for any other
            // text.
            if("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                // Preparing and Stopped reset the seek bar and time to zero. Playing refreshes all
                // controls and restarts the progress poller. Paused starts the blinking time
                // display.
                switch (newState) {
                    // While preparing, the title comes from the service and pause is shown.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again here.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless the title is already the
                        // no_track text.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls also schedules progressUpdater while the service reports
                    // playing.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // The current time blinks while paused until stopTimeBlink runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows may show per-track play state, so the whole list is redrawn on each state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Uses the service's reported position, defaulting to 0, for both the bar and
                    // the time text.
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            }
            else if("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes no_track; otherwise the title is blanked when the player
                // is stopped and a real title is showing.
                String trackTitle = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                if((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped with a title showing: the new text is replaced by an empty title.
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line. A missing message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Connection for the playback service. On connect it shares the playlist, runs any pending
     * auto-play and shows the persisted modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and get() can return null, which the
            // null checks below allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if(audioService != null) {
                // When reconnecting to a paused service that is playing this playlist, the time
                // display blinks again.
                if(isServicePlayingPlaylist() &&
                  (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }
            // A non-empty service playlist that is the same list is adopted, so both sides share
            // one object. An empty or missing one is replaced with ours. A different non-empty
            // list is left alone.
            if((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Size 0 is treated the same as no playlist.
                if((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    // After adoption, changes made to the playlist field also change the service's
                    // list.
                    if(playlist.isSamePlaylist(svcPlaylist)) {
                        // The adapter is pointed at the adopted object as well, so rows show the
                        // service's current index.
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // The service had no usable list, so it receives ours and starts from index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A launch auto-play index wins over playFirstPending; both are cleared so they
                // run only once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if(playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons show the persisted modes, which may differ from the adopted playlist's own
            // fields.
            Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
            updateShuffleIcon(loadedShuffleMode);

            Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
            updateRepeatIcon(loadedRepeatMode);
        }

        // Only the bound flag is cleared on disconnect; the audioService reference is left as it
        // was.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. When connected it prepares the cache store and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference; unlike audioService, it is used below
            // without a null check.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Sets the current cache file, then merges the named file into it, before the sync
            // task reads any cache items.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio178016_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio178016.this;
            // The task reads the activity's fields in the background; onStop cancels it through
            // cacheTask.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the cache binding flag and the track-info record on disconnect.
            cacheBound = false;
            trackInfoRecord = null;
        }
    };

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo and the track-info callbacks use it.
     */
    private final Handler handler = new Handler();

    /**
     * Background pass that brings each playlist item's cache flags and status into line with the
     * files on disk and with the player. It returns a Boolean telling onPostExecute whether the
     * list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned before execute; the task reaches the playlist and services through it.
         */
        Audio178016 activity;

        /**
         * Reads the activity's playlist, service and cache service, then loops over every track
         * until done or cancelled, recording whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist activityPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean anyChanges = false;

            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if((activityPlaylist != null) && (activity.cacheService != null)) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a playback service, the loop also sets play status for the current item.
                // Without one, only the cached flags are corrected.
                if(audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared against, so
                    // no track here counts as playing.
                    AudioItem currentItem = playingPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    // Stops early once cancelled, for example after onStop.
                    for(int track = 0; (track < playlistSize) && !isCancelled(); ++track) {
                        AudioItem itemN = activity.playlist.getItem(track);
                        if(itemN == null) {
                            continue;
                        }
                        String loc = itemN.uri;
                        // Whether this row is the service's current item, used both to stop stale
                        // statuses and to set live ones.
                        final boolean thisItemIsPlaying = itemN.isSameAs(currentItem);
                        if(activity.cacheService.isAvailable(loc)) {
                            CacheItem cacheItem = activity.cacheService.getItem(loc);
                            // A flagged item loses its flag if caching is off or its file is gone.
                            if(cacheItem.cached) {
                                // Cleared when caching is disabled or the cached file is not on
                                // disk.
                                if(!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(loc, false);
                                    anyChanges = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(loc, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(loc, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                            // Reads the state as it was before the changes made above in this
                            // iteration.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items are downloaded if they are
                            // downloadable and not live streams.
                            if(downloadingEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if(itemN.isDownloadable() && !itemN.type.isLiveStream()) {
                                    activity.cacheService.download(itemN.uri);
                                }
                            }
                            else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!playingPlaylist || !thisItemIsPlaying)) {
                                // A PLAYING or STREAMING status on a track that is not the
                                // service's current one is stale and becomes STOPPED.
                                activity.cacheService.setItemStatus(loc, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused. In any other state it is skipped without counting a
                        // change.
                        if(playingPlaylist && thisItemIsPlaying) {
                            if(audioService.isPlaying()) {
                                if(audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(loc, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(loc, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if(audioService.isPaused()) {
                                activity.cacheService.setItemStatus(loc, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                // Neither playing nor paused: no status is written, and anyChanges
                                // is left as it was.
                                continue;
                            }
                            anyChanges = true;
                        }
                    }
                }
                else {
                    // Service-less branch: only the cached flag and DOWNLOADED state are
                    // reconciled, with the same file checks as above.
                    final int playlistSize = activity.playlist.size();
                    for(int track = 0; (track < playlistSize) && !isCancelled(); ++track) {
                        AudioItem itemN = activity.playlist.getItem(track);
                        if(itemN == null) {
                            continue;
                        }
                        String loc = itemN.uri;
                        if(activity.cacheService.isAvailable(loc)) {
                            CacheItem cacheItem = activity.cacheService.getItem(loc);
                            // A valid cached file needs no change; otherwise the flag is cleared.
                            if(cacheItem.cached) {
                                if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(loc, false);
                            }
                            else {
                                // Only DOWNLOADED items that are not flagged are reconsidered;
                                // every other state is skipped.
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(loc, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(loc, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanges = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return anyChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean)arg;
            // The Boolean returned by doInBackground is unboxed here.
            if(!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the activity's,
     * takes the persisted modes, is synced to the service and redrawn. A missing saved list
     * triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is pushed to the service afterwards only if the service exists and
                // either has no playlist or has the same one as the activity.
                boolean updateServiceAfter = true;
                if((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServiceAfter = false;
                }
                final Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                // The manager passes the playlist through its static slot; a null slot leaves
                // everything unchanged.
                Playlist otherPlaylist = Audio178016_PlaylistManager.getLoadedPlaylist();
                if(otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // Sync runs before refreshList so the current index recovered from the service
                    // is the one the adapter shows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager.
                    savePlaylist();
                    // Decided before the replacement, so a service that was on the old copy of
                    // this playlist is switched to the new object.
                    if(updateServiceAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Brings the controls up to date with the newly adopted playlist.
                    updateControls();
                    if(audioService != null) {
                        if(isServicePlayingPlaylist() &&
                          (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if(blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources. The manager's
                // EXPANDED broadcast then arrives here.
                expandPlaylist();
            }
            else if("com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except for the save, which the expand request
                // asks the manager to do itself. The progress indicator is stopped in every case.
                boolean updateServiceAfter = true;
                if((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServiceAfter = false;
                }
                final Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist otherPlaylist = Audio178016_PlaylistManager.getLoadedPlaylist();
                if(otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(updateServiceAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist was delivered, so the progress view does not stay
                // open.
                stopRefresh();
            }
            else if("com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                // by stopping progress.
                final String stateName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if(stateName != null) {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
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
            if("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Toggled by the blinker on each tick; starts false, so the first tick makes the time visible.
     */
    private boolean blinkVisible = false;
    /**
     * While paused, alternates the current-time view between visible and invisible. stopTimeBlink
     * stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text, and reposts itself every 1000 ms
     * while the service reports playing. Once playback stops, or the seek bar field is cleared,
     * the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    // A position of -1 shows "0:00", and setProgress is given -1.
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        final String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    // The next run is scheduled only while playing; otherwise the poll loop ends
                    // here.
                    if(playing) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the whole control strip from the service. When the service plays this playlist, the
     * seek bar, times and title come from it and seeking is wired up. Otherwise every control is
     * reset to its idle state.
     */
    private void updateControls() {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            // Enables the controls only when the service is playing this activity's playlist.
            if((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    int total = audioService.getDuration();
                    // The seek bar's range is the track duration, so progress values are positions
                    // on the same scale.
                    seekBar.setMax(total);
                    // Replaces the title only when the view cache was cleared, or the current
                    // title is empty or the no_track text, so an error message shown in the title
                    // line is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String titleText = audioService.getNowPlayingText();
                        setTrackTitle(titleText);
                    }
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int totalTime = audioService.getDuration();
                    // An unknown duration (-1) shows "0:00" as the total.
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    boolean isPlaying = audioService.isPlaying();
                    // Starts the progress poller while playing; the poller stops itself once
                    // playback stops.
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing. The time text
                // follows the drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made by code, such as setProgress from the poller, have fromUser
                        // false and are ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                // Dragging while another list plays moves only the time text, not
                                // playback.
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                final String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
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
                // Play/pause visibility follows the service's playing flag.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Idle state: disabled bar, zero times, no_track title, no blinking, and a list
                // redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible. It does nothing until the current-time view has
     * been cached.
     */
    private void stopTimeBlink() {
        if((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the two managed dialogs: an indeterminate progress dialog while info is fetched, and
     * the info dialog built from the audio_track_info layout.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(Audio178016.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling progress cancels the running lookup and clears the pending item, so
                // the result will not open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                final int resId = R.layout.audio_track_info;
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(
                        Audio178016.this).inflate(resId, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the showing flag, so a restart will not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo* fields. For the progress dialog it starts the
     * lookup that suits the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // An empty title falls back to the track_has_no_title string.
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream details, description) shows its
                    // heading, divider and text only when its text is non-empty, and hides all
                    // three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    // Same show-or-hide rule for the description, which also restores the saved
                    // scroll offset.
                    View description = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (description != null) {
                            description.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Uses trackInfoScrollY as it stands when the post runs, which is
                                // 0 for fresh info and the restored value after a restart.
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for trackInfoItem. Live streams use MetadataLoader, bundled assets
            // use AssetInfoTask, and anything else uses StreamInfoTask. Each task is kept in
            // trackInfoTask so it can be cancelled.
            case DIALOG_TRACK_INFO_PROGRESS:
                // Copied into a local so that callbacks keep the item even after the field is
                // cleared.
                final AudioItem fId = trackInfoItem;
                if (fId != null) {
                    // Live streams are fetched only when their uri differs from lastBadHtml;
                    // otherwise info is shown at once with empty metadata.
                    if (fId.type.isLiveStream()) {
                        boolean differentFromLastBad = isDifferentFromLastBad(fId.uri);
                        if (differentFromLastBad) {
                            trackInfoItem = fId;
                            MetadataLoader metadataTask = new MetadataLoader(new Audio178016$16(this, fId));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{fId.uri});
                        }
                        else {
                            // Skips the network fetch and shows the info dialog with the empty
                            // metadata instance.
                            showTrackInfo(fId, TrackMetadata2.empty());
                        }
                        break;
                    }
                    trackInfoItem = fId;
                    // Both the asset and the stream task report to this callback built for the
                    // item.
                    MetadataCallback listener = new Audio178016$17(this, fId);
                    // Assets are opened from the playlist's folder when it has one. For example,
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (fId.isAsset()) {
                        AssetInfoTask assetInfoLoader = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoLoader;
                        try {
                            String fileName = fId.uri;
                            // With no playlist the folder is null, and the asset is opened by its
                            // uri alone.
                            String listDir = playlist != null ? playlist.folder : null;
                            String path = ((listDir != null) && !"".equals(listDir)) ? listDir + "/" + fileName : fileName;
                            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch(IOException ex) {
                            // A missing asset clears the lookup state and posts a callback for the
                            // item, and the progress dialog stays up until that callback runs.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio178016$18(this, fId));
                            }
                        }
                        break;
                    }
                    // Any other item is treated as a stream and fetched by its uri.
                    StreamInfoTask streamInfoLoader = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoLoader;
                    streamInfoLoader.execute(new String[] { fId.uri });
                } else {
                    // No pending item: posts a callback to the handler and logs the failure to
                    // analytics.
                    final Runnable r = new Audio178016$19(this);
                    final String event = "Error (AudioItem null)";
                    if (handler != null) {
                        handler.post(r);
                    }
                    Analytics.logEvent("Audio", "Show Track Info", event);
                }
                break;
        }
    }

    /**
     * Grants access according to licenseHelper with the "none" argument.
     */
    @Override
    protected final boolean checkAccess() {
        return licenseHelper.isEnabled(this, "none");
    }

    /**
     * Supplies audio_main, whose ids (recycler, play, pause, seekbar and others) the rest of this
     * class looks up.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio178016_activity_title);
    }

    /**
     * Attaches the playlist to the list, restores the scroll position, and, once both playlist and
     * service exist, runs a pending auto-play.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its item-click and context-menu
        // listener; later calls only swap its playlist.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
              this, playlist, R.layout.audio_list_row_audio178016));
        }
        else {
            // Swaps the adapter's playlist in place instead of creating a new adapter.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by saveListPosition, defaulting to row 0.
        restoreListPosition();
        // Auto-play waits until both are available. onServiceConnected covers the case where the
        // service arrives later.
        if((playlist != null) && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list, so a track
                // already playing from this list is not interrupted. For example, paused on this
                // playlist with autoPlayTrack 3 leaves playback alone, but the index is still
                // cleared.
                if(audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was started, so the launch index is used at most once.
                autoPlayTrack = -1;
            }
            else if(playFirstPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playingPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever playlist and service both exist, whether or not a track was
            // started.
            playFirstPending = false;
        }
    }

    /**
     * Scrolls to the row index stored under "listIndex" in this activity's own preferences file.
     */
    private void restoreListPosition() {
        // getPreferences is private to this activity, separate from the mode file returned by
        // getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = 0;
            final String listIndexKey = "listIndex";
            listIndex = prefs.getInt(listIndexKey, listIndex);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            // -1 when no row is fully visible, for example with an empty list.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    String listIndexKey = "listIndex";
                    // Read back by restoreListPosition under the same key.
                    editor.putInt(listIndexKey, pos);
                    if(playlist != null) {
                        String stateKey = "playerState";
                        {
                            // The state is stored as its enum name.
                            AudioService.PlaybackState playerState = playlist.playerState;
                            String stateName = playerState.name();
                            editor.putString(stateKey, stateName);
                        }
                        stateKey = "currentTrack";
                        {
                            int currentTrack = playlist.getCurrentIndex();
                            editor.putInt(stateKey, currentTrack);
                        }
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the class names from the activity_000_classes array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads the player type, binds both services unless already bound or pending, and registers
     * the three local receivers once each, all undone in onStop. updateControls then shows the
     * idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on each start so a changed preference takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still on its way.
        if(! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Binds the cache service unless it is already bound.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The null checks make registration happen once per start; onStop unregisters each
        // receiver and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.belnorex.bible.king.james.Audio178016.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so it normally shows the idle controls first.
        updateControls();
    }

    /**
     * Asks the manager service to expand the playlist from the four resource arrays and save it
     * afterwards, and starts the progress indicator. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        final String activityClassName = "Audio178016";
        final String intentAction = "com.belnorex.bible.king.james.Audio178016.PlaylistManager.action.EXPAND";
        final Context applicationContext = getApplicationContext();
        Intent intent = new Intent(intentAction, null, applicationContext, Audio178016_PlaylistManager.class);
        // An expander with the same id, modes and owner as the one in onCreate, built and placed
        // in the manager's static slot for the service to fill.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = activityClassName + "/" + "playlist_137";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
        expander.shuffleMode = loadedShuffleMode;
        Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
        expander.repeatMode = loadedRepeatMode;
        String className = getClass().getName();
        expander.ownerClass = className;

        // Placed in the slot before the service starts, so the service finds it when it handles
        // EXPAND.
        Audio178016_PlaylistManager.setLoadedPlaylist(expander.build());

        final int filesResId = R.array.Audio178016_track_files;
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", filesResId);
        final int titlesResId = R.array.Audio178016_track_titles;
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        final int descrsResId = R.array.Audio178016_track_descriptions;
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descrsResId);
        final int trackTypesResId = R.array.Audio178016_track_types;
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        final String filenamePlaylist = "Audio178016_playlist.json";
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", filenamePlaylist);
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress now, or once the menu exists; it ends with the EXPANDED or
        // ERROR_EXPANDING broadcast.
        startRefresh();
    }

    /**
     * Saves the list position on every pause so a later create or refresh can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Called after super.onPause, while the layout manager still holds the current scroll.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then cancels
     * the cache task, unbinds both services, unregisters the receivers, clears cached views and
     * stops the progress indicator.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is busy, so it is not asked to save a list it is still
        // producing.
        if(playlistExpandable) {
            final boolean playlistSaved = Audio178016_PlaylistManager.isSavingOrExpanding(this);
            if(!playlistSaved) {
                savePlaylist();
            }
        }

        // Cancelling interrupts the task, and its loop stops at the next isCancelled check.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even if only a bind was requested, then clears both flags so onStart binds
        // again.
        if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Leaves the time display visible, and clearing the cached views makes later calls look
        // them up again.
        stopTimeBlink();
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh view so it does not stay expanded after a restart.
        stopRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop become service intents. Previous and next
     * go to the service only when it plays this list, and otherwise move the local index. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands over the playlist and starts at its current index, or at 0 when there is
            // no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(Audio178016.this.playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Class cls = audioService.getClass();
                    Intent intent = new Intent(action, null, this, cls);
                    final String extra = "com.belnorex.bible.king.james.extra.TRACK_INDEX";
                    // The activity playlist's current index becomes the track the service starts.
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(extra, trackIndex);
                    String extra1 = "com.belnorex.bible.king.james.extra.PLAYER_TYPE";
                    intent.putExtra(extra1, 0);
                    startService(intent);
                    getAnalyticsEvent();
                    final String label = getString(R.string.Audio178016_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio178016");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    final Class cls = audioService.getClass();
                    Intent intent = new Intent(action, null, this, cls);
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    final Class cls = audioService.getClass();
                    Intent intent = new Intent(action, null, this, cls);
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Skips go to the service only while it plays this playlist, so another screen's
                // playback is never skipped.
                if (isServicePlayingPlaylist()) {
                    final String action = audioService.getPreviousAction();
                    final Class cls = audioService.getClass();
                    Intent intent = new Intent(action, null, this, cls);
                    startService(intent);
                } else if (playlist != null) {
                    // Without service playback, the local current index moves back and the list is
                    // redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same routing as previous: service intent when playing this list, local advance
                // otherwise.
                if (isServicePlayingPlaylist()) {
                    final String action = audioService.getNextAction();
                    final Class cls = audioService.getClass();
                    Intent intent = new Intent(action, null, this, cls);
                    startService(intent);
                } else if (playlist != null) {
                    // Marked as a manual advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the persisted mode, not the playlist field, and shows a toast
                // naming the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        final String repeatOffMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatOffMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        final String repeatAllMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatAllMessage);
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        final String repeatOneMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatOneMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reuses one Toast, so repeated toggles replace the text instead of queueing several toasts.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // Created with empty text on first use; the real text is set just before showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 there is no per-app write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Sets a sound once storage write permission is present. Otherwise it asks, showing a
     * rationale first if the system wants one. The request code is the sound kind so
     * onRequestPermissionsResult can finish the job. Example: alarm for track 5 stores 3 and 5,
     * requests with code 3, and on grant calls setAsRingtone(5, 4).
     */
    private void checkStoragePermissionAndSet(int whichSound, int position) {
        this.pendingIndex = whichSound;
        this.pendingType = position;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            // The rationale dialog asks first, and the request follows only after the positive
            // button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingIndex, the sound kind, as the request code.
                                ActivityCompat.requestPermissions(
                                        Audio178016.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingIndex);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingIndex = -1;
                                pendingType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingIndex = -1;
                        pendingType = -1;
                    }
                };
                final String progressMessage =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(progressMessage, listener, cancelListener);
            }
            else {
                // No rationale needed, so the request goes straight to the system with the sound
                // kind as its code.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, whichSound);
            }
        }
        else {
            // Sound kinds 1, 2 and 3 map to ringtone types 1, 2 and 4; other values do nothing.
            switch (whichSound) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // Clears the pending request once the permission is present, whether or not a sound
            // was set.
            pendingIndex = -1;
            pendingType = -1;
        }
    }

    /**
     * Shows a confirm dialog. OK and Cancel share one listener, which tells them apart by the
     * which argument; a back-press cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String progressMessage,
                                               DialogInterface.OnClickListener onClickListener,
                                               DialogInterface.OnCancelListener onCancelListener) {
        // Cancel and back both clear the pending request through the two listeners.
        new AlertDialog.Builder(this).setMessage(progressMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Stores the pending request and, if the user agrees, opens the system write-settings screen
     * for this package. onActivityResult then continues with the storage check.
     */
    private void checkWriteSettingsPermission(int whichSound, int position) {
        this.pendingIndex = whichSound;
        this.pendingType = position;
        // Must equal the request code that onActivityResult checks.
        final int writeSettingsRequestResult = 50;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this app's package, and the result
                        // returns with request code 50.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final String data = "package:com.belnorex.bible.king.james";
                        intent.setData(Uri.parse(data));
                        startActivityForResult(intent, writeSettingsRequestResult);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingIndex = -1;
                        pendingType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingIndex = -1;
                pendingType = -1;
            }
        };
        final String progressMessage =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(progressMessage, listener, cancelListener);
    }

    /**
     * Sends a track to SetRingtoneService as the given sound type after a series of checks. Each
     * failed check shows a toast and returns: storage mounted, playlist present, valid index, not
     * a live stream, and a phone radio for ringtones.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position gives null, which is reported as the item not being
                // found.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams cannot be set as a sound; the toast names the sound type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 (ringtone) is refused on devices without a phone radio.
                    if (!hasCellular() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the type. Its results
                    // go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Callers only pass 1, 2 or 4, which are the values produced by the sound-kind
                // mapping.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Handles the return from the write-settings screen: if writing is now allowed, the stored
     * request continues to the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int writeSettingsRequestResult = 50;
        // 50 is the code used in checkWriteSettingsPermission; other codes go straight to super.
        if (requestCode == writeSettingsRequestResult) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancel in the meantime leaves nothing to
                // resume.
                if ((pendingIndex != -1) && (pendingType != -1)) {
                    checkStoragePermissionAndSet(pendingIndex, pendingType);
                }
            }
            else {
                pendingIndex = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the
     * track position, which onContextItemSelected uses. With the flags as initialised, only the
     * info and share items appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int viewId) {
        // An invalid position leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(viewId)) {
            AudioItem audioItem = playlist.getItem(viewId);
            if (audioItem != null) {
                String menuTitle = audioItem.title;
                contextMenu.setHeaderTitle(menuTitle);
                // Group 6 opens track info, and uses the row position as the item id.
                contextMenu.add(6, viewId, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs the flag and a phone radio; notification, alarm and share need only
            // their flags.
            if(ringtoneEnabled && hasCellular()) {
                contextMenu.add(1, viewId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                contextMenu.add(2, viewId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                contextMenu.add(3, viewId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                contextMenu.add(4, viewId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Finishes a storage permission request. Codes 1, 2 and 3 are sound kinds that map to types 1,
     * 2 and 4, and pendingType supplies the track position.
     */
    @Override
    public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
        // Codes other than 1 to 3 are passed to the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingType, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] ==
                  PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingType, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] ==
                  PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including codes handled by super.
        pendingIndex = -1;
        pendingType = -1;
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = subMenuItem != null ? subMenuItem.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // SEQUENTIAL checks the off item; any other mode checks the on item.
            int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            subMenuItem = subMenu.findItem(itemId);
            if (subMenuItem != null) {
                subMenuItem.setChecked(true);
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        subMenu = subMenuItem != null ? subMenuItem.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            subMenuItem = subMenu.findItem(itemId);
            if (subMenuItem != null) {
                subMenuItem.setChecked(true);
            }
        }
        // The base class gets the menu after the checks are set.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the constant "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the track-info, refresh and title state that onCreate reads back, using the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup is pending, and its presence tells onCreate that the lookup
        // was in progress.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists, refreshes ads and then, based on the manager's stored status,
     * either expands the playlist again or reloads the saved copy.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED starts a new expansion, and SAVED reloads with a one-day maximum age; any
            // other status leaves the playlist as it is.
            PlaylistStatus status = Audio178016_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Plays the tapped row and logs a play event.
     */
    @Override
    public final void onItemClick(int adapterPosition) {
        // Negative positions such as NO_POSITION are ignored.
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
            {
                String analyticsEvent = getAnalyticsEvent();
                String activityTitle = getString(
                  R.string.Audio178016_activity_title);
                String activityClassName = "Audio178016";
                Analytics.trackEvent("Audio", "Play", activityClassName);
            }
        }
    }

    /**
     * Cancels any running metadata lookup and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Only the reference is cleared; the unbinding happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies a controls background colour, unless -1 is given, and then the icon and text
     * colours.
     */
    @Override
    protected final void applyColors(int activeColorX, int themeId) {
        // -1 means no background colour is given, so the controls keep their current background.
        if (activeColorX != -1) {
            controlsColor = activeColorX;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(themeId);
    }

    /**
     * Works out the active and inactive colours, then tints the play, pause and skip buttons and
     * the title and time text with the active colour, and the shuffle and repeat indicators with
     * the inactive colour.
     */
    private void applyThemeColors(int themeId) {
        // With -1 the active colour is the toolbar theme's text colour; if that theme attribute is
        // missing, the previous value is kept.
        if (themeId == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
                activeColor = color;
            }
        }
        else {
            // Any other value is used directly as the active colour.
            activeColor = themeId;
        }
        // The inactive colour defaults to the active one and becomes the theme's secondary text
        // colour when the toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // The secondary colour is worked out with the active colour passed in as an argument.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), activeColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Reloads the content ad into the same layout used in onCreate after the base class refreshes
     * its own ads.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Handles context-menu items. The item id is the track position and the group id selects the
     * action: info, sound setting, share, download with or without auto-play, cancel, play, pause,
     * stop, position reset or delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // NO_POSITION item ids go to the base class.
        if (itemId != RecyclerView.NO_POSITION) {
            final int groupId = menuItem.getGroupId();
            // Groups 1 to 3 are sound kinds, and 4 is share.
            switch (groupId) {
                case 6:
                    // Setting the pending item and showing the progress dialog starts the lookup
                    // in onPrepareDialog.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Sound items first make sure settings can be written, then go through the storage
                // permission check with the kind and position.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, itemId);
                        }
                        else {
                            checkWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, itemId);
                        }
                        else {
                            checkWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, itemId);
                        }
                        else {
                            checkWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // Shares the same text getNowPlayingText builds, with the AdGate title as a
                // fallback. Missing items or playlist show a toast and send nothing.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String sub = getNowPlayingText(item);
                                // getNowPlayingText returns formatted text, so this fallback
                                // applies only if that formatting gives an empty string.
                                if (sub.length() == 0) {
                                    String source = AdGate.getTitle(this,
                                        selectedIndex);
                                    sub = getString(R.string.listening_to, source);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sub);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads a track and plays it when done. The play request is a PendingIntent
                // carrying the index, playlist id, manager prefix, title and a pending load
                // intent, so the service can restore the playlist first.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator, so
                            // intents for different tracks do not replace one another.
                            int pendingIntentId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = item.title;
                            Intent autoplayIntent = new Intent(
                                    "com.belnorex.bible.king.james.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoplayIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                            autoplayIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                            }
                            // Passed so the service can find the playlist manager's preferences.
                            autoplayIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio178016_PlaylistManager.getPreferencesName());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
                            }
                            {
                                // A pending LOAD intent for the same JSON file, embedded so the
                                // playlist can be reloaded when the auto-play fires.
                                Intent loadIntent = Audio178016_PlaylistManager.createLoadIntent(this,
                                        "Audio178016_playlist.json");
                                autoplayIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            }
                            // A null PendingIntent shows the unable-to-start toast.
                            PendingIntent service =
                              PendingIntent.getService(this, pendingIntentId,
                                      autoplayIntent, 0);
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent carries the uri, the auto-play flag and the pending play
                            // intent.
                            if (service != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, service);
                                } else {
                                    // Started on the application context with the same extras the
                                    // bound path passes to startDownload.
                                    Intent intent = new Intent(
                                            "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", service);
                                    startService(intent);
                                }
                                {
                                    String eventName = getAnalyticsEvent();
                                    String activityTitle = getString(
                                      R.string.Audio178016_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio178016");
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads without auto-play, either directly or through a DOWNLOAD intent when
                // the cache is not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Live streams and items that are not downloadable are skipped.
                            if (cacheService == null) {
                                Intent startpointIntent = new Intent(
                                        "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startpointIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                startpointIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                startService(startpointIntent);
                            }
                            else {
                                cacheService.download(item.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both groups play the row as a normal tap would, and log a play event.
                case 14:
                case 15:
                    playTrack(itemId);
                    {
                        String eventName = getAnalyticsEvent();
                        String activityTitle = getString(
                          R.string.Audio178016_activity_title);
                        String activityClassName = "Audio178016";
                        Analytics.trackEvent("Audio", "Play", activityClassName);
                    }
                    break;

                // Pause is sent only when the row is the current track of the playlist the service
                // is playing.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop uses the same current-row check as pause.
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current row, seeks to 0 and sets the cached item size to 0. Any other
                // row only has the cached size set. The list is redrawn if either happened.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            // Seeks directly on the service, not through an intent.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            // Rows that are not playing need the cache service to be bound.
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, directly when bound or through a DELETE intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;

                // Unknown groups fall through to the base class, and its result is returned.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every group handled above reports the item as consumed, even when its checks stopped
            // it from acting.
            return true;
        }
        // Items with NO_POSITION as their id are passed to the base class unchanged.
        return super.onContextItemSelected(menuItem);
    }

}
