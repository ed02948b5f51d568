/*
 * Runs an audio playlist screen. The playlist is either built from resource arrays or loaded and
 * expanded by the Audio177978_PlaylistManager service. It is shown in a RecyclerView through
 * AudioListAdapter and handed to the bound AudioService, whose state drives the seek bar, time
 * labels, title, play/pause button and shuffle/repeat indicators. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it, so
 * service fields are null-checked throughout. Shuffle and repeat modes persist in shared
 * preferences and override each newly loaded playlist.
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
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so every user action enters through onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected. Several fields are package-private because the
 * static nested callbacks at the end of the class write them directly through their owner
 * reference.
 */
public class Audio177978
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener
{
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog is shown first and, when the lookup ends, it is replaced by the track info
     * dialog. The two values must stay distinct.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Context group ids serve twice: as menu group ids that onContextItemSelected reads back, and,
     * for the ringtone, notification and alarm groups, as the runtime permission request codes
     * that onRequestPermissionsResult switches on. Changing a value changes both uses at once.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Groups from here on are dispatched by onContextItemSelected like the others. In every group
     * the menu item id carries the playlist index of the row.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_QUEUE = 12;
    private static final int CONTEXT_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESUME = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE_FILE = 19;

    // Persistent flags
    private static boolean startupFlag = true;

    // Activity helper
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    // Background color
    private int backgroundColor;

    // Track title
    private String currentTrackTitle;

    // Audio service
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates it and registers it with
     * localBroadcastManager, and onStop unregisters it and nulls it. The null test in onStart
     * therefore prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // AudioCache service
    private boolean audioCacheBound;
    /**
     * Taken from the binder in audioCacheConnection. Callers test this reference for null, while
     * audioCacheBound only decides whether onStart binds and onStop unbinds.
     */
    private AudioCacheService audioCacheService;

    // Used for broadcasts
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop together with the other receivers, so
     * playlist results broadcast while the activity is stopped do not reach it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate before any receiver is registered. All three receivers go through this local
     * manager, so only broadcasts sent inside the app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Cache synchronization
    private CacheSyncTask cacheSyncTask;

    // Dialog views
    private View trackInfoView;

    // Showing track info
    int trackInfoScrollY;
    /**
     * The info dialog's text fields. fillTrackInfo, TrackInfoMetadataCallback or TrackInfoFallback
     * write them, onPrepareDialog reads them, and they are carried across recreation under the
     * TrackInfo keys of the instance Bundle. A null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context menu choice until the
     * result, the fallback or a cancel clears it. onSaveInstanceState stores it as
     * GettingTrackInfo so a recreated activity knows a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. showTrackInfo and resetTrackInfo drop it once the lookup ends.
     */
    TrackInfoTask trackInfoTask;

    // Last HTML file that was determined to be invalid
    volatile String lastBadHtml;

    /**
     * True when the track resources describe an expandable playlist. In that case the playlist is
     * loaded, saved and expanded through the PlaylistManager service: onCreate loads it, onRestart
     * reloads or re-expands it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshList. Each plays track 0 when the service is free and
     * then clears the flag; onCreate starts it as false.
     */
    private boolean pendingRefresh;

    // Flag set when the configuration is being retained
    private boolean retainedConfig;

    // Layout mechanism for the list
    protected RecyclerView recyclerView;
    /**
     * Used by savePlayerState to store the first fully visible row as listIndex, and by
     * restoreListPosition to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh menu item reference
    private MenuItem refreshMenuItem;

    // Refresh action related flags
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set whenever the
     * playlist is found to be expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be on screen. It is set just before showDialog, cleared by
     * the dialog's OK and cancel listeners, and checked by onPrepareDialog and
     * onSaveInstanceState.
     */
    boolean showingTrackInfo;

    // Reference to the current playlist
    private Playlist playlist;

    private TrackInfoLoader playlistAdapter;

    // Controls
    private SeekBar seekBar;
    /**
     * Controls are found lazily by the setters that use them. onStop and playTrack null some of
     * them, so the next use looks them up again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Current track index
    int playingIndex = -1;

    // Runtime permission related property
    private int permissionGroup = -1;
    /**
     * Together with permissionGroup, holds a sound-setting request (context group and playlist
     * index) while a permission prompt or the system settings screen is open. A value of -1 in
     * both means nothing is pending.
     */
    private int permissionItem = -1;

    // Type of player that is active
    private PlayerType playerType = PlayerType.STREAM;

    // Single Toast instance
    private Toast toast = null;

    // Icon color and button highlight color
    private int iconColor = 0xDFFFFFFF;
    /**
     * iconColor tints the play, pause, previous and next buttons and the time and title texts;
     * indicatorColor tints shuffle and repeat when they are off. applyColors replaces both.
     */
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set whenever bindService
     * is called, so onStart skips a second bind while one is pending and onStop unbinds even if
     * the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Overridable top-level behavior
    private boolean ringtoneEnabled = false;
    /**
     * Feature switches, read when the context menu is built and again when an item is chosen. The
     * ringtone entry also needs a phone radio, as isCellularPhone reports.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blinking mechanism for the current time in Pause state
    private boolean blinkVisible = false;

    // Handler for posting UI work
    private final Handler handler = new Handler();

    // Display rotation at startup
    private int rotation = -1;

    // This is set when the AutoPlay flag is set
    private int autoPlayTrack = -1;

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef. The code after this keeps testing
            // audioService for null rather than assuming the lookup succeeded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // If audio is playing, get info to update UI
            updatePlaybackUi();

            // A service already paused on this playlist is shown with a blinking time, matching
            // what the Paused broadcast does while the activity is running.
            if (audioService != null && isActivePlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty list matching ours,
            // that instance is adopted so the adapter shows the service's current index and state.
            // If it holds none or an empty one, ours is handed over. A non-empty list that does
            // not match is left alone, and this screen then stays in its idle state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over to the service resets startIndex to 0 and disables
                        // auto-resume. playTrack and the pause and stop context actions use the
                        // same pair.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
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

                // An AutoPlayTrack index from the launch intent takes precedence over
                // pendingRefresh. Whichever of this method and refreshList first finds both a
                // playlist and a service consumes the pending play, so it happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons follow the resolved modes, which may come from the service's playlist only
            // when no preferences object exists.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops; audioService keeps its last reference until onDestroy nulls it.
            // The UI therefore relies on isActivePlaylist and null checks, not on this flag.
            serviceBound = false;
        }
    };

    // AudioCache service connection
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // setCurrentFile is called before mergeAndDelete, and the sync task starts only after
            // both calls, so it sees the cache state they leave.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177978_cache.dat");

            // A fresh CacheSyncTask is created for each connection. It receives the activity
            // through its audio field before execute, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio177978.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            // The adapter reference is dropped together with the binding flag.
            playlistAdapter = null;
        }
    };

    // Blinks the current time in Pause state
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick flips the current-time label between visible and invisible. stopBlinking
            // forces it back to VISIBLE, so stopping mid-cycle never leaves it hidden. Ticks that
            // run before the view is found do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress bar updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service about once a second. It updates the seek bar and time label and
            // reposts itself only while isPlaying is true, so the loop ends by itself on pause or
            // stop. A position of -1 is shown as 0:00, and the loop returns without reposting once
            // onStop has nulled the seek bar.
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00"); //$NON-NLS-1$
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Show refresh animation in the AppBar, or remember to show it once
     * the menu item exists
     */
    private void startRefreshAnimation()
    {
        // Until onCreateOptionsMenu has stored the refresh item, the request is remembered in
        // startProgressWhenReady and replayed there. This lets an expansion begun in onCreate
        // still show the spinner.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Remove refresh animation from the AppBar
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared in both cases, so a later menu creation does not restart a finished animation.
        this.startProgressWhenReady = false;
    }

    // Sets up the UI per the state of the audio service
    private void updatePlaybackUi()
    {
        // Looked up afresh on every call because onStop nulls the field. Without the control
        // layout nothing else is updated.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        // With no service, or a service playing another playlist, the controls fall back to the
        // idle state and the rows are redrawn to reflect it.
        if (this.audioService == null || !isActivePlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayPause(false);
            setCurrentTime("0:00"); //$NON-NLS-1$
            setTotalTime("0:00"); //$NON-NLS-1$
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter =
                    this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        this.seekBar.setEnabled(true);

        if (this.audioService.hasTrack()) {
            String time;

            this.seekBar.setMax(this.audioService.getDuration());

            // The title is fetched from the service only when nothing meaningful is shown: no
            // cached view (as after playTrack), no title, or the no-track text. Otherwise
            // NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
            if (this.trackTitleView == null ||
                this.currentTrackTitle == null ||
                this.currentTrackTitle.equals(getString(R.string.no_track))) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }

            int pos = this.audioService.getPosition();

            // A position or duration of -1 is shown as 0:00 with progress 0; other values go
            // through TimeFormatter.format. The seek bar's max is the duration, so progress and
            // max use the same unit.
            if (pos != -1) {
                this.seekBar.setProgress(pos);
                time = TimeFormatter.format(pos);
            }
            else {
                this.seekBar.setProgress(0);
                time = "0:00"; //$NON-NLS-1$
            }

            setCurrentTime(time);

            int duration = this.audioService.getDuration();
            if (duration != -1) {
                time = TimeFormatter.format(duration);
            }
            else {
                time = "0:00"; //$NON-NLS-1$
            }

            setTotalTime(time);

            // Starts the polling loop only while playing. The Playing broadcast calls this method
            // again, which restarts the loop after a pause.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(
                        this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }

        // The listener is replaced on each call. Only user drags seek, and only on the active
        // playlist, but the time label follows the drag in both cases.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null) {
                    if (isActivePlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });

        updatePlayPause(this.audioService.isPlaying());
    }

    // Save the current playlist through the PlaylistManager service
    private void savePlaylist()
    {
        // The intent carries only the action and the file name. The playlist itself is passed
        // through Audio177978_PlaylistManager.setCurrentPlaylist before the service starts.
        // PLAYLIST_SAVED is in the receiver's filter but triggers no action there.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177978.PlaylistManager.action.SAVE",
                null, this, Audio177978_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177978_playlist.json");

        Audio177978_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Stop blinker handler when done
    private void stopBlinking()
    {
        // Acts only once the time view has been found. Stopping and restoring visibility happen
        // together, so the label cannot stay hidden.
        if (this.blinker != null &&
            this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blinker starts without checking the view; each tick skips its work while currentTimeView
     * is null.
     */
    private void startBlinking()
    {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Builds the share text "title (artist, album, year)", dropping empty parts, and appends the
     * uri for remote items. For example, title A, no artist, album B and year 1999 give "A (B,
     * 1999)". Without a title the uri alone is used, and a null item gives an empty body. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String title = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                title = trackTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " ("; //$NON-NLS-1$

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album; //$NON-NLS-1$
                        }

                        if (haveYear) {
                            title += ", " + year; //$NON-NLS-1$
                        }
                    }
                    else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year; //$NON-NLS-1$
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")"; //$NON-NLS-1$
                }

                if (item.isRemote()) {
                    String url = item.uri;

                    // A separating space is added only when there is text before the uri.
                    String tmp = (title.length() > 0 ? title + " " : title);
                    tmp += url;
                    title = tmp;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    // Load the current playlist through the PlaylistManager service
    private void loadPlaylist(long maxAge)
    {
        // maxAge is in milliseconds. onCreate passes 0 when a track info dialog is being restored
        // and 86400000 otherwise, and onRestart passes 86400000. The outcome comes back as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177978.PlaylistManager.action.LOAD",
                null, this, Audio177978_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177978_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills in the track info fields from the item and the stream metadata
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        // Used for live streams. With real stream metadata, the title gets the current song after
        // a blank line and the shoutcast section lists status, listeners, peak, maximum and
        // bitrate. Null, or the shared TrackMetadata2.empty() instance (compared by reference),
        // gives just the item title and no shoutcast text. Artist, album and year are always blank
        // on this path.
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }

            // A status of 0 selects the offline text and any other value the online one. The
            // listener counts are boxed as format arguments.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by TrackInfoLoadListener, and directly for a stream whose uri is stored in
     * lastBadHtml. It clears the pending lookup at once, then posts the dialog work to the handler
     * so it runs on the main thread even when the caller is a background callback.
     */
    private void showTrackInfo(
        final AudioItem item,
        final TrackMetadata2 metadata)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // lookup builds a fresh one. The info fields are filled before showDialog
                    // triggers onPrepareDialog.
                    removeDialog(DIALOG_GETTING_INFO);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label is chosen by isNewBadHtml for the item's uri.
                    String html7Status =
                            (isNewBadHtml(item.uri)) ?
                                "Valid 7.html" : "Invalid 7.html"; //$NON-NLS-1$ //$NON-NLS-2$
                    Analytics.logEvent("Audio", "Show Track Info", html7Status); //$NON-NLS-1$
                }
            });
        }
    }

    /**
     * SEQUENTIAL gets the dimmer indicatorColor and SHUFFLE the full iconColor, so the tint shows
     * which mode is active. Any other value resets to the dim look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imgButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            int color;

            switch (mode) {
            case SEQUENTIAL:
                imgButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;

            case SHUFFLE:
                color = iconColor;
                break;

            default:
                imgButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imgButton.setColorFilter(indicatorColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }

            imgButton.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist. When the service list is
     * the same instance, or already in the same order after our shuffle, hasSameOrder skips a
     * second shuffle so the two stay aligned; otherwise the service list is shuffled on its own.
     * The mode is then shown, stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null ||
                    !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so loadShuffleMode can read it back with valueOf. commit
                // writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the dim indicatorColor; ONE_TRACK and ALL_TRACKS use iconColor, with separate
     * drawables for one track and all tracks. The final setColorFilter decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            int color;

            switch (mode) {
            case OFF:
                imgView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;

            case ONE_TRACK:
                imgView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;

            case ALL_TRACKS:
                imgView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;

            default:
                imgView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imgView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter. The local playlist,
     * the icon and the REPEAT_MODE preference follow, so getRepeatMode returns the new value at
     * once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument. Dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Updates play/pause button display if a change in play state occurs
    private void updatePlayPause(boolean playing)
    {
        // Pause is shown only when playing and the service is on this playlist, so a service busy
        // with another list leaves Play visible. When both buttons exist, exactly one of them is
        // visible.
        boolean isPlaying =
                (playing &&
                 isActivePlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(
                    (isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(
                    (isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    // Checks whether the cached file for the given path is present on storage
    private boolean cachedFileExists(String path)
    {
        // Returns false without a bound cache service or for a null or empty name. Otherwise the
        // cache service maps the name to a path and the file's existence decides. CacheSyncTask
        // calls this from its background thread.
        return this.audioCacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri that differs from the one TrackInfoLoadListener.onError last
     * stored in lastBadHtml; null always gives false. onPrepareDialog uses it to decide whether a
     * live stream's metadata is fetched again.
     */
    private boolean isNewBadHtml(String html7)
    {
        boolean isNew = false;

        if (html7 != null) {
            if (!html7.equals(this.lastBadHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Requests runtime permission to write to external storage and, when it
     * is already granted, sets the item as the requested sound.
     */
    private void requestRingtonePermission(final int ringtoneType, int initialPosition)
    {
        // Save the operation while asking the user for permission
        this.permissionGroup = ringtoneType;
        // The request is stored before prompting because onRequestPermissionsResult receives only
        // the request code; permissionItem supplies the playlist index there.
        this.permissionItem = initialPosition;

        // Storage write permission is checked after write-settings access. The context group
        // serves as the request code, so the result handler knows which sound type was asked for.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // WRITE_EXTERNAL_STORAGE permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the system prompt appears only after the user confirms.
                // Refusing or cancelling clears the stored request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio177978.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionGroup);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Forget it (the operation)
                                        permissionGroup = -1;
                                        permissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // And forget it (the operation)
                                permissionGroup = -1;
                                permissionItem = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] {
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            return;
        }

        // With permission already held, the sound is set right away and the pending request is
        // cleared. Groups other than the three sound groups do nothing here.
        switch (ringtoneType) {
        case CONTEXT_GROUP_RINGTONE:
            setAsSound(initialPosition, RingtoneManager.TYPE_RINGTONE);
            break;
        case CONTEXT_GROUP_NOTIFICATION_SOUND:
            setAsSound(initialPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case CONTEXT_GROUP_ALARM_SOUND:
            setAsSound(initialPosition, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        this.permissionGroup = -1;
        this.permissionItem = -1;
    }

    // Updates the service with the given playlist, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service already has a list, there are three cases. A list matching ours keeps
        // its own index. A different playlist altogether returns early and leaves the service
        // untouched. The same playlist with changed content has the service's current track
        // located in the new list and made current. The new list then takes the service's player
        // state and replaces the service list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentlyPlaying = this.audioService.getPlaylist();
            if (currentlyPlaying != null) {
                Playlist.prepare();
                if (!currentlyPlaying.matches(this.playlist)) {
                    if (!currentlyPlaying.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the current track in the new list
                    int trackIndex = currentlyPlaying.getCurrentIndex();
                    // The stored index is trusted only when the item there is the one the service
                    // reports as current. For example, if index 3 holds a different item, the
                    // track is searched for by item and then by uri.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(currentlyPlaying.getItem(trackIndex),
                                this.audioService.getCurrentItem())) {
                        AudioItem track = this.audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // If the track is not found (-1), the new list keeps its current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no list, in which case the first playlist is
            // simply installed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the user to grant the permission to modify system settings,
     * which is needed to set ringtones, notification and alarm sounds.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int initialPosition)
    {
        // Save the operation while asking the user for permission
        this.permissionGroup = ringtoneType;
        // Stored as in requestRingtonePermission, so onActivityResult can resume the request after
        // the settings screen closes.
        this.permissionItem = initialPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package. Request
                                // code 50 is the one onActivityResult checks.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse(
                                        "package:" + //$NON-NLS-1$
                                                "com.belnorex.bible.king.james");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget it (the operation)
                                permissionGroup = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // And forget it (the operation)
                        permissionGroup = -1;
                        permissionItem = -1;
                    }
                });
    }

    /**
     * Lazily finds the total-time label and does nothing without the control layout.
     */
    private void setTotalTime(String time)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView =
                    (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * A value of -1 means no explicit color: the toolbar theme's text color is used if the theme
     * attribute resolves, otherwise iconColor keeps its current value. indicatorColor starts equal
     * to iconColor and becomes the theme's secondary text color, derived from it, when a toolbar
     * theme exists.
     */
    private void applyColors(int color)
    {
        if (color == -1) {
            // Try for a theme icon color, in case one has been defined.
            int theme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }

        this.indicatorColor = this.iconColor;
        int theme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.wrapTheme(this, theme), this.iconColor);
        }

        // Buttons and texts take iconColor, while shuffle and repeat take indicatorColor.
        // updateShuffleIcon and updateRepeatIcon later retint those two by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView =
            (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid index with an item, not a
     * live stream, and for ringtones a phone radio. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type; the
     * receiver for its RINGTONE_SET and ERROR broadcasts is registered in onStart.
     */
    private void setAsSound(int index, int soundType)
    {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ?
                        this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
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
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * A background of -1 keeps the current one. The icon color goes to applyColors(int), where -1
     * means it is derived from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int iconColor)
    {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout linearLayout =
                (LinearLayout)findViewById(
                    R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyColors(iconColor);
    }

    /**
     * Sets the playing index and asks the audio service to play it.
     */
    private void playTrack(int index)
    {
        // The current index is set before the service is involved, so the list marks the choice
        // even without a service. The item is looked up through the adapter, so nothing plays
        // before refreshList has installed one.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter =
            (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(index) : null;

        // The service receives the playlist, and the index travels as the TRACK_INDEX extra of the
        // play action. Starting the service, not just binding it, keeps it running after this
        // activity unbinds.
        if (item != null && this.audioService != null) {
            // Queue up only the track that is being requested
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(
                    this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached view makes updatePlaybackUi treat the title as unset and take it
            // from the service.
            this.trackTitleView = null;

            // If not yet bound, the activity binds with the same play intent and leaves the UI
            // update to onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is kept even without a view. It is saved as StatusText and compared with the
        // no-track string by several checks.
        this.currentTrackTitle = title;

        if (this.trackTitleView == null) {
            this.trackTitleView =
                    (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int which)
    {
        int id;
        switch (which) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(which))); //$NON-NLS-1$
        }

        return getString(id);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
    }

    /**
     * Asks the PlaylistManager service to expand the playlist from the
     * track resources.
     */
    private void expandPlaylist()
    {
        Intent startIntent = new Intent("com.belnorex.bible.king.james.Audio177978.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio177978_PlaylistManager.class);

        // The expander receives id, modes and owner class but no tracks; the track resources
        // travel as the four resource ids in the intent. The playlist is registered through
        // setCurrentPlaylist before the service starts.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio177978/playlist_106";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();

        Audio177978_PlaylistManager.setCurrentPlaylist(expander.build());

        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177978_track_files);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177978_track_titles);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177978_track_descriptions);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177978_track_types);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177978_playlist.json");
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives either as PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles,
        // or as ERROR with status ERROR_EXPANDING, which stops the spinner.
        startService(startIntent);

        // The animation is turned off from the broadcast handler.
        startRefreshAnimation();
    }

    /**
     * Initializes a playlist adapter and assigns it to the list view, or
     * gives the current playlist to the existing adapter.
     */
    private void refreshList()
    {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is built once, with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(
                this, this, this,
                this.playlist,
                R.layout.audio_list_row_audio177978));
        }
        else {
            AudioListAdapter adapter =
                    (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Every refresh scrolls back to the row saved by savePlayerState.
        restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            // A pending AutoPlayTrack starts playback only when the service is stopped, or
            // paused on a different playlist. It is consumed either way.
            if (this.autoPlayTrack >= 0) {
                boolean match = this.playlist.matches(
                        this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !match)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh, the method returns before clearing anything.
                if (!this.pendingRefresh) {
                    return;
                }
                boolean match = this.playlist.matches(
                        this.audioService.getPlaylist());
                // Track 0 plays only when the service is stopped, or paused on another list, so
                // ongoing playback of this list is not restarted.
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so the flag clears even when nothing was played.
            this.pendingRefresh = false;
        }
    }

    /**
     * Zeroes the seek bar and time label when playback stops.
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00"); //$NON-NLS-1$
    }

    /**
     * Returns the shared preferences used by the audio activities
     */
    private SharedPreferences getPrefs()
    {
        // A named preference file shared with the other audio activities, so shuffle and repeat
        // carry across them. getPreferences, by contrast, is private to this activity.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference wins whenever getPrefs returns an object, and OFF is its default. The
     * playlist, service and final OFF fallbacks therefore apply only when no preferences object
     * exists.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Resolves in the same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns the repeat mode stored in the preferences, or null if the
     * preferences are not available.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf needs an exact RepeatMode name. setRepeatMode always stores mode.name(), and OFF
        // is used when the key is absent.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Returns the shuffle mode stored in the preferences, or null if the
     * preferences are not available.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Reads the PLAYLIST_MODE key written by setShuffleMode; SEQUENTIAL when it is absent.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Resets the list position from the last run of this Activity.
     */
    private void restoreListPosition()
    {
        // Reads listIndex from the activity-private preferences written by savePlayerState; 0 when
        // none is saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the list position and the player state to the preferences.
     */
    private void savePlayerState()
    {
        // NO_POSITION, as when no row is fully visible, is stored as 0. With a playlist, its
        // player state name and current index are stored too. Without a layout manager nothing is
        // written.
        if (this.layoutManager != null) {
            int fvPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (fvPosition == RecyclerView.NO_POSITION) {
                fvPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", fvPosition);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the modes that getShuffleMode and getRepeatMode resolve, which are not necessarily
     * those of the current playlist.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // True when the service is playing this activity's playlist
    private boolean isActivePlaylist()
    {
        // The guard that most UI updates and AudioServiceReceiver use to ignore a service busy
        // with another playlist. It is false without a service or a playlist.
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no write-settings permission to check, so it returns
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean writeOk = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                writeOk = true;
            }
        }
        else {
            writeOk = true;
        }

        return writeOk;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE gives false, which hides
     * the ringtone entry and makes setAsSound refuse a ringtone.
     */
    private boolean isCellularPhone()
    {
        boolean cellPhone = false;

        TelephonyManager telManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null ||
            telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            cellPhone = true;
        }

        return cellPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Called when a context menu for a list item is about to be shown.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the playlist index as its item id, which onContextItemSelected reads
        // back with getItemId; the group id chooses the action. An invalid index produces an empty
        // menu.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && isCellularPhone()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Called when an item in the list is clicked: Initiates
     * playing that item.
     *
     * @param index index of the item clicked
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored. A valid click plays the row and logs a Play event.
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Record a play event in Analytics
        String actionName = eventName();

        String itemName = getString(R.string.Audio177978_activity_title);

        String category = "Audio";
        String action = "Play";
        String itemLabel = "Audio177978";
        Analytics.logEvent(category, action, itemLabel);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio177978_activity_title);
    }

    @Override
    protected final boolean checkAccess()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        // Reloads the content ad in the same container that onCreate fills.
        super.refreshAds();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code from requestWriteSettingsPermission. If writing is now allowed,
        // the stored request moves on to the storage permission step; otherwise it is dropped.
        // Other codes go straight to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry processing the pending operation.
                if (this.permissionGroup != -1 &&
                        this.permissionItem != -1) {
                    requestRingtonePermission(this.permissionGroup, this.permissionItem);
                }
            }
            else {
                // Abandon the operation
                this.permissionGroup = -1;
                this.permissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles click events from the music controls
     * @param v	View that was clicked
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands the current playlist to the service and starts at its current index,
                // or at 0 without a playlist. Nothing happens before the service is connected.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                            this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    int trackIndex =
                            this.playlist != null ?
                                    this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE",
                        0);

                    startService(playIntent);

                    // Record a play event in Analytics
                    String actionName = eventName();

                    String itemName = getString(
                        R.string.Audio177978_activity_title);

                    String category = "Audio";
                    String action = "Play";
                    String itemLabel = "Audio177978";
                    Analytics.logEvent(category, action, itemLabel);
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service whatever playlist it is playing.
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only for the active playlist. Otherwise they
                // just move this playlist's current index and redraw the rows, or show a toast
                // when there is no playlist.
                if (isActivePlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isActivePlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on the stored mode, not the
                // playlist's.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 is passed to the
        // superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            // Track info opens the progress dialog first; onPrepareDialog then starts the lookup
            // for trackInfoItem.
            if (groupId == CONTEXT_GROUP_TRACK_INFO) {
                if (this.playlist != null) {
                    AudioItem contextItem = this.playlist.getItem(index);
                    if (contextItem != null) {
                        this.trackInfoItem = contextItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                return true;
            }

            switch (groupId) {
                // Sound groups first need write-settings access and then storage permission. Each
                // step stores the group and index so it can resume after the user answers.
                case CONTEXT_GROUP_RINGTONE:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_GROUP_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_GROUP_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_GROUP_ALARM_SOUND:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_GROUP_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_ALARM_SOUND, index);
                        }
                    }
                    break;

                // The share text comes from describeTrack. If it is empty, AdGate.getTitle for
                // playingIndex is used instead.
                case CONTEXT_GROUP_SHARE:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(index);
                            if (shareItem != null) {
                                String message = describeTrack(shareItem);
                                if (message.length() == 0) {
                                    String atPlayingText =
                                        AdGate.getTitle(this, this.playingIndex);

                                    message = getString(R.string.listening_to, atPlayingText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain"); //$NON-NLS-1$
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

                case CONTEXT_GROUP_DOWNLOAD: {
                    // Download the item, then play it when the download completes.
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);

                        // Live streams and items that cannot be downloaded are skipped without a
                        // message.
                        if (downloadItem != null &&
                            downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream()) {
                            // IdGenerator supplies separate request codes for this PendingIntent
                            // and the nested load one. PendingIntents whose intents differ only in
                            // extras would otherwise be treated as the same.
                            int pendingIntentId = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String itemTitle = downloadItem.title;

                            // The play request attached to the download: AudioService's play
                            // action with the index, player type, playlist id, the manager's
                            // preference prefix, the title, and a PendingIntent that reloads the
                            // playlist file.
                            Intent activityIntent =
                                    new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null,
                                    this, AudioService.class);
                            activityIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                            activityIntent
                                .putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                activityIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID",
                                    playlist.id);
                            }

                            activityIntent.putExtra(
                                    "com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio177978_PlaylistManager.getPreferencesName()
                                );

                            if (itemTitle != null &&
                                !itemTitle.isEmpty()) {
                                activityIntent
                                    .putExtra("com.belnorex.bible.king.james.extra.TITLE",
                                        itemTitle);
                            }

                            Intent loadIntent =
                                    Audio177978_PlaylistManager.createLoadIntent(
                                            this, "Audio177978_playlist.json");

                            activityIntent
                                .putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pIntent =
                                    PendingIntent.getService(
                                            this, pendingIntentId, activityIntent, 0);
                            if (pIntent != null) {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                                // attached.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(downloadItem.uri, false, true, pIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pIntent);
                                    startService(downloadIntent);
                                }

                                // Record a play event in Analytics
                                String actionName = eventName();

                                String itemName = getString(R.string.Audio177978_activity_title);

                                String category = "Audio";
                                String action = "Play";
                                String itemLabel = "Audio177978";
                                Analytics.logEvent(category, action, itemLabel);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Queues a download without playback, either through download() on the bound
                // service or through a DOWNLOAD intent with AUTOPLAY false. Live streams and
                // non-downloadable items are skipped.
                case CONTEXT_GROUP_QUEUE: {
                    if (this.playlist != null) {
                        AudioItem queueItem = this.playlist.getItem(index);

                        if (queueItem != null &&
                            queueItem.isDownloadable() &&
                            !queueItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", queueItem.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                this.audioCacheService.download(queueItem.uri);
                            }
                        }
                    }
                }
                break;

                // Needs the bound cache service; otherwise nothing happens.
                case CONTEXT_GROUP_STOP_DOWNLOAD: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem stopItem = this.playlist.getItem(index);

                        if (stopItem != null) {
                            this.audioCacheService.cancelDownload(stopItem.uri);
                        }
                    }
                }
                break;

                // Play and resume both call playTrack with the index and log a Play event.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_RESUME: {
                    playTrack(index);

                    // Record a play event in Analytics
                    String actionName = eventName();

                    String itemName = getString(R.string.Audio177978_activity_title);

                    String category = "Audio";
                    String action = "Play";
                    String itemLabel = "Audio177978";
                    Analytics.logEvent(category, action, itemLabel);
                }
                break;

                case CONTEXT_GROUP_PAUSE:
                    // Pause and stop act only on the row that is current in the active playlist.
                    // They first reset the service's startIndex and auto-resume.
                    if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_GROUP_STOP:
                    if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_GROUP_RESET: {
                    if (this.audioService != null &&
                        this.playlist != null) {
                        boolean changed = false;
                        // For the current track of the active playlist, the service seeks to 0. In
                        // both branches the bound cache service records size 0 for the item's uri,
                        // and the rows are redrawn when anything changed.
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index)) {
                            // Current track: rewind it
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);

                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(index), 0);
                            }

                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case CONTEXT_GROUP_DELETE_FILE: {
                    if (this.playlist != null) {
                        AudioItem deleteItem =
                                this.playlist.getItem(index);

                        if (deleteItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, and directly otherwise.
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                this.audioCacheService.deleteItem(deleteItem.uri);
                            }
                        }
                    }
                }
                break;

                // Unknown groups go to the superclass; handled groups fall through to return true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set first because onStart registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177978_activity_title);

        // Load music controls layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the control bar into the stub; NO_ID leaves the inflated layout's own id in
        // place. If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton =
                (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton =
                (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get the scrolling list layout handler
        this.recyclerView =
                (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it
        // skips remeasuring itself.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager =
                new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(
                this.layoutManager);

        boolean showingDialog;
        // Restores dialog and title state. A saved trackInfoItem means a lookup was pending, so
        // showingDialog turns true, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingDialog;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.currentTrackTitle =
                    savedInstanceState.getString("StatusText");
            if (this.currentTrackTitle != null) {
                setTrackTitle(this.currentTrackTitle);
            }

            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        // Check the activity intent for auto-playback
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not play the track
        // again; -1 means none.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
            intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
        }

        // pendingRefresh starts cleared; only the service connection and refreshList read it.
        this.pendingRefresh = false;

        // Check the playlist state and update the list adapter
        if (!Audio177978_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is loaded through the service and
            // arrives by broadcast. Otherwise the playlist is built here from the four resource
            // arrays with the stored modes and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio177978_track_types,
                    R.array.Audio177978_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Load the playlist through the PlaylistManager service.
                long maxAge =
                        (!this.showingTrackInfo && !showingDialog) ? 86400000L : 0L;
                // maxAge is 0 when an info dialog or lookup is being restored, and 86400000 ms
                // otherwise.
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the resources built into the app
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio177978/playlist_106";
                expander = expander.addTracks(this,
                        R.array.Audio177978_track_files,
                        R.array.Audio177978_track_titles,
                        R.array.Audio177978_track_descriptions,
                        R.array.Audio177978_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();

                this.playlist = expander.build();

                refreshList();
            }
        } else {
            // With the manager busy, a fresh start only sets the expandable flags, and the spinner
            // shows while expanding. The broadcast then delivers the playlist.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio177978_track_types,
                        R.array.Audio177978_track_files);
            }

            if (Audio177978_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is shown, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the orientation of the display at startup.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 lets applyColors take the icon color from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {

        case DIALOG_TRACK_INFO:
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll position.
            this.trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            break;

        case DIALOG_GETTING_INFO: {
            ProgressDialog progressDialog =
                    new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the task, clears the lookup and removes the
            // dialog, so the next showDialog builds a fresh one. With no task, the dialog is
            // simply dismissed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item always shows as an action with the share icon; otherwise
        // it is removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem =
                menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // Any lookup still running is cancelled and the service reference is dropped; unbinding is
        // left to onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch(item.getItemId())
        {
        // Always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the list position and player state, then rebuilds the playlist from resources
        // through the manager. Two analytics events are logged.
        case R.id.refresh: {
            savePlayerState();
            expandPlaylist();

            // Record a refresh event in Analytics
            String actionName = eventName();

            String itemName =
                    getString(R.string.Audio177978_activity_title);

            String category = "Audio";
            String action = "Refresh";
            String label = "Audio177978";
            Analytics.logEvent(category, action, label);
            Analytics.logEvent("Audio", "Refresh", null);

            handled = true;
            break;
        }

        // Repeat items count as handled only with a playlist; otherwise the superclass receives
        // them.
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share: {
            String msg = "";
            // Prefers the service's now-playing text, plus the uri for a remote item, and ignores
            // the no-track text. Without a service track, it describes this playlist's current
            // item. An empty result falls back to AdGate.getTitle for playingIndex.
            if (this.audioService != null &&
                    this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null &&
                    title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem currentItem =
                        this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " "; //$NON-NLS-1$
                    }
                    msg += currentItem.uri;
                }
            } else if (this.playlist != null &&
                this.playlist.getCurrentIndex() != -1) {
                msg =
                    describeTrack(this.playlist.getCurrentItem());
            }

            if (msg.length() == 0) {
                String atPlayingText =
                    AdGate.getTitle(this, this.playingIndex);

                msg =
                    getString(R.string.listening_to, atPlayingText);
            }

            Intent itShareAction = new Intent(Intent.ACTION_SEND);
            itShareAction.setType("text/plain");	//$NON-NLS-1$
            itShareAction.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(itShareAction);

            handled = true;
            break;
        }

        // The mode is set, and because handled stays false the item is also offered to the
        // superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Stop is sent whatever playlist the service is playing.
        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // List position and player state are saved whenever the activity leaves the foreground.
        // retainedConfig is reset here and set again by onRetainCustomNonConfigurationInstance.
        savePlayerState();

        this.retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
        case DIALOG_TRACK_INFO: {
            // Skips filling when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!this.showingTrackInfo ||
                this.trackInfoView == null) {
                return;
            }

            View view;

            // Show the dialog fields after hiding blank entries
            TextView textView =
                (TextView)this.trackInfoView.findViewById(R.id.title_text);
            // A missing title shows track_has_no_title.
            if (textView != null) {
                String title =
                    (this.trackInfoTitle != null &&
                     this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            // Artist, album, year, shoutcast and description each hide their heading, divider and
            // text together when the string is null or empty, and show and fill them otherwise.
            view = this.trackInfoView.findViewById(R.id.artist_heading);
            View headingLineView =
                this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView =
                (TextView)this.trackInfoView.findViewById(R.id.artist_text);

            if (this.trackInfoArtist == null ||
                this.trackInfoArtist.length() <= 0) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }

                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }

                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }

            view = this.trackInfoView.findViewById(R.id.album_heading);
            headingLineView =
                this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView =
                (TextView)this.trackInfoView.findViewById(R.id.album_text);

            if (this.trackInfoAlbum == null ||
                this.trackInfoAlbum.length() <= 0) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }

                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }

                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }

            view = this.trackInfoView.findViewById(R.id.year_heading);
            headingLineView =
                this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView =
                (TextView)this.trackInfoView.findViewById(R.id.year_text);

            if (this.trackInfoYear == null ||
                this.trackInfoYear.length() <= 0) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }

                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }

                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }

            view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            headingLineView =
                this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView =
                (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

            if (this.trackInfoShoutcast == null ||
                this.trackInfoShoutcast.length() <= 0) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }

                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }

                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }

            view = this.trackInfoView.findViewById(R.id.description_heading);
            headingLineView =
                this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView =
                (TextView)this.trackInfoView.findViewById(R.id.description_text);

            if (this.trackInfoDescription == null ||
                this.trackInfoDescription.length() <= 0) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }

                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }

                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The saved scroll is restored only when a description is shown. It is posted
                    // so it runs after layout, and trackInfoScrollY is 0 for new info.
                    final ScrollView scrollView =
                        (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            break;
        }

        case DIALOG_GETTING_INFO: {
            // Start the actual process of retrieving the metadata
            final AudioItem mediaItem = this.trackInfoItem;

            if (mediaItem != null) {
                // Live streams fetch stream metadata through MetadataLoader, unless this uri is
                // the one stored in lastBadHtml; then the dialog opens at once with empty
                // metadata.
                if (mediaItem.type.isLiveStream()) {
                    String html7 = mediaItem.uri;
                    if (isNewBadHtml(html7)) {
                        this.trackInfoItem = mediaItem;

                        // The listener routes the result to showTrackInfo and records failing uris
                        // in lastBadHtml.
                        MetadataLoader task = new MetadataLoader(new TrackInfoLoadListener(this, mediaItem));

                        // Keep track of the task so that the Activity can cancel it if needed.
                        this.trackInfoTask = task;

                        task.execute(new String[]{html7});
                    }
                    else {
                        showTrackInfo(mediaItem, TrackMetadata2.empty());
                    }
                }
                else {
                    // Other items read embedded metadata. Assets are read through an
                    // AssetFileDescriptor under the playlist folder, and everything else by uri
                    // through StreamInfoTask; both report to TrackInfoMetadataCallback.
                    this.trackInfoItem = mediaItem;

                    MetadataCallback receiver = new TrackInfoMetadataCallback(this, mediaItem);
                    if (mediaItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        this.trackInfoTask = task;

                        try {
                            String filePath =
                                mediaItem.uri;
                            String assetDirectory =
                                (this.playlist != null) ? this.playlist.folder : null;
                            // For example, folder audio and uri a.mp3 open audio/a.mp3. A null or
                            // empty folder leaves the uri unchanged.
                            if (assetDirectory != null &&
                                !"".equals(assetDirectory)) {
                                filePath = assetDirectory + "/" + filePath; //$NON-NLS-1$
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is cleared and
                            // TrackInfoFallback shows the dialog with the item's own title and
                            // description.
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallback(this, mediaItem));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(receiver);
                        this.trackInfoTask = task;

                        task.execute(new String[]{mediaItem.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to look up; the posted runnable removes the
                // progress dialog and shows an error toast.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorToast(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)"); //$NON-NLS-1$
            }
            break;
        }
        }
    }

    // Checks the menu items that match the current shuffle and repeat modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Checks the submenu item that matches the stored shuffle mode.
                int itemId =
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                shuffle = shuffleMenu.findItem(itemId);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case OFF:
                default:
                    break;
                }

                repeat = repeatMenu.findItem(itemId);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Request codes are the context groups passed by requestRingtonePermission, and a grant
        // sets the stored item as that sound. The pending request is cleared for every code,
        // whether granted or not.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_GROUP_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionGroup = -1;
        this.permissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. Status EXPANDED starts a new expansion and
        // SAVED starts a load with a max age of 86400000 ms; other statuses leave the list as it
        // is. The ad refresh also happens only on this path.
        if (this.playlistExpandable) {
            AdManager.refresh();

            // Determine whether to check for new content
            PlaylistStatus playlistStatus =
                    Audio177978_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the configuration is being retained; onPause clears the mark.
        this.retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // These keys mirror the ones read in onCreate. A pending lookup is saved so it can restart
        // after recreation.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        // Otherwise no TrackInfoScrollY key is written and onCreate falls back to 0.
        if (this.showingTrackInfo &&
            this.trackInfoView != null) {
            // Save the current window scroll position
            View scrollView =
                this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.currentTrackTitle);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind the playback service
        if (!this.serviceBound &&
            !this.bindRequested) {
            // Skipped while bound, or while a bind from playTrack is still pending. The START
            // action with player type 0 goes to AudioService.
            this.bindRequested = true;

            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!this.audioCacheBound) {
            // The cache service is bound whenever it is not; its connection starts the cache sync.
            bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop nulls it after
        // unregistering, so starts and stops stay paired.
        if (this.audioServiceReceiver == null) {
            // Listen to state changes in the Audio service
            IntentFilter filter = new IntentFilter(
                "com.belnorex.bible.king.james.broadcast.STATE_CHANGED");

            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver,
                        filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Listen to results from the SetRingtone service
            IntentFilter filter = new IntentFilter(
                    "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.setRingtoneReceiver,
                        filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Listen to results from the PlaylistManager service
            IntentFilter filter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistManagerReceiver,
                        filter);
            }
        }

        // Controls are refreshed at once. Without a connected service they show the idle state
        // until onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (this.playlistExpandable &&
            !Audio177978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it stops its loop and skips the redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // An established or still pending binding is undone, and bindRequested is cleared with it.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);

            this.serviceBound = false;
            this.bindRequested = false;
        }

        // The cache binding is undone, but audioCacheService itself is not nulled.
        if (this.audioCacheBound) {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner is stopped because the receiver that would end it is no longer registered.
        stopRefreshAnimation();

        // onServiceConnected starts the blink again after the next bind if still paused.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Broadcast Receiver class for results of the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast Receiver class that provides a
     * communication channel between this activity
     * and the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateService is false without a service, or when the service holds a different
            // non-null playlist; the setPlaylist call below is then skipped.
            boolean updateService = true;

            if ("com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // Modes are read before the swap and forced onto the new list, so stored
                // preferences win over whatever the file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio177978_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, then the adapter, the icons, a save back to
                    // file and the controls.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // If audio is playing, get info to update UI
                    updatePlaybackUi();

                    if (audioService != null && isActivePlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no playlist to load; build it from the resources.
                expandPlaylist();
                return;
            }

            // Works like PLAYLIST_LOADED but without a save, and the spinner stops even when no
            // playlist was produced.
            if ("com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio177978_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Of the remaining actions only ERROR acts, and only status ERROR_EXPANDING stops the
            // spinner; PLAYLIST_SAVED is ignored.
            if (!"com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.belnorex.bible.king.james.Audio177978.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the spinner if there was an error expanding the playlist
                String sPlaylistStatus =
                        intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (sPlaylistStatus != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(sPlaylistStatus);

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
    }

    /**
     * Broadcast Receiver class for the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast Receiver class that receives state changes
     * and progress updates from the AudioService and
     * updates the display accordingly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isActivePlaylist()) {
                // Ignore stray messages that don't apply to this activity
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
            {
                String newState =
                    intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf rejects anything else.
                switch (AudioService.PlaybackState.valueOf(newState))
                {
                    // Preparing already shows Pause, stops blinking, and zeroes the seek bar and
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00"); //$NON-NLS-1$
                        break;

                    // Stopped clears the title to empty unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPause(false);

                        stopBlinking();

                        if (currentTrackTitle != null &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); //$NON-NLS-1$
                        }
                        break;

                    // updatePlaybackUi restarts the polling loop and refreshes duration and title.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPause(true);

                        stopBlinking();
                        break;

                    // Paused keeps the position on screen but blinking.
                    case Paused:
                        updatePlayPause(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change, including unknown states.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress indicator if there is one
                if (seekBar != null)
                {
                    // The position broadcast sets the bar and label directly, between polling
                    // ticks.
                    int mediaPosition =
                        intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(mediaPosition);

                    setCurrentTime(TimeFormatter.format(mediaPosition));
                }
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, a new text is blanked unless the title
                // already shows no_track.
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        currentTrackTitle != null &&
                        !currentTrackTitle.equals(getString(R.string.no_track))) {
                        // Ignore updates in a stopped state
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

                return;
            }

            // Of the remaining actions only ERROR acts, putting its message in the title;
            // TRACK_CHANGED does nothing here.
            if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action) &&
                "com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                    intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        // The activity that owns this task
        Audio177978 audio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Copies playlist and service into locals. Each loop below reads the item count once
            // before it starts.
            Playlist playlist = this.audio.playlist;
            AudioService audioService = this.audio.audioService;
            boolean dirtyFlag = false;

            if (playlist != null &&
                this.audio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, each item the cache tracks has its cached flag reconciled with
                // the file on storage. Queued items download when auto-download is on, and stale
                // PLAYING or STREAMING states become STOPPED. The current track's state is then
                // set from the player.
                if (audioService != null) {
                    boolean currentList =
                            this.audio.playlist.matches(
                            audioService.getPlaylist());
                    // currentTrackFlag is used only together with currentList, so on another list
                    // no track is treated as current.
                    AudioItem currentTrack = currentList ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.audio.playlist.size();
                    // isCancelled is checked on each step, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = this.audio.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            boolean currentTrackFlag = track.isSameAs(currentTrack);

                            if (this.audio.audioCacheService.isAvailable(url)) {
                                CacheItem item = this.audio.audioCacheService.getItem(url);
                                // A cached item loses its flag if caching is off or its file is
                                // gone. A DOWNLOADED item without the flag gains it when the file
                                // exists, or drops to NONE.
                                if (item.cached) {
                                    if (!(cacheEnabled && this.audio.cachedFileExists(item.fileName))) {
                                        // Untrack the local file
                                        this.audio.audioCacheService.setItemFlag(url, false);
                                        dirtyFlag = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.audio.cachedFileExists(item.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.audio.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dirtyFlag = true;
                                }

                                CacheItem.CacheState itemState = item.state;
                                // Queued items start downloading only when auto-download is on and
                                // the track is downloadable and not live.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.audio.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                          itemState == CacheItem.CacheState.STREAMING) &&
                                         (!currentList || !currentTrackFlag)) {
                                    // Clear the playback flag unless it's the current track
                                    this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dirtyFlag = true;
                                }
                            }

                            // Runs even for items the cache did not report as available. Playing
                            // maps to STREAMING or PLAYING and paused to PAUSED; any other player
                            // state leaves the item alone.
                            if (currentList && currentTrackFlag) {
                                // Match the item state with the player state
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    state = (audioService.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                this.audio.audioCacheService.setItemStatus(url, state);
                                dirtyFlag = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only match the downloaded
                    // items with the files on storage.
                    int count = this.audio.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = this.audio.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;

                            // Without a service only the cached flag is reconciled, and items that
                            // are neither cached nor DOWNLOADED are skipped.
                            if (this.audio.audioCacheService.isAvailable(url)) {
                                CacheItem item = this.audio.audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (cacheEnabled && this.audio.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    // Untrack the local file
                                    this.audio.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.audio.cachedFileExists(item.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.audio.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                dirtyFlag = true;
                            }
                        }
                    }
                }
            }

            // Returned boxed; true means at least one status or flag changed.
            return dirtyFlag;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when something changed and the task was not cancelled. onPostExecute
            // runs on the main thread.
            Boolean dirtyFlag = (Boolean)result;
            if (!isCancelled() &&
                dirtyFlag &&
                this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Ends the lookup: nothing runs or is pending any more
    void resetTrackInfo()
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    // New info opens scrolled to the top
    void updateTrackInfoViews()
    {
        this.trackInfoScrollY = 0;
    }

    // The info dialog is built afresh for the new info
    void updateTrackInfoButtons()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Receives MetadataLoader results for live streams. A result goes to showTrackInfo, which
     * posts the dialog to the main thread.
     */
    static final class TrackInfoLoadListener implements MetadataLoader.ResultListener
    {
        TrackInfoLoadListener( final Audio177978 owner, final AudioItem item )
        {
            this.owner = owner;
            this.item = item;

        }

        @Override
        public void onResult( final TrackMetadata2 md )
        {
            owner.showTrackInfo( item, md );
        }

        @Override
        public void onError( final String html, final int responseCode )
        {
            // Only response codes -3 and -1 keep the stream's uri in owner.lastBadHtml. Other codes
            // are ignored.
            if ( responseCode == -3 || responseCode == -1 )
            {
                owner.lastBadHtml = item.uri;
            }
        }
        final Audio177978 owner;
        final AudioItem item;
    }

    /**
     * Handles embedded-metadata results for assets and streams. It removes the progress dialog,
     * ends the lookup, takes artist, album and year from the metadata or blanks them for null, and
     * shows a freshly built info dialog.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback
    {
        TrackInfoMetadataCallback( final Audio177978 owner, final AudioItem item )
        {
            this.owner = owner;
            this.item = item;

        }

        @Override
        public void onMetadata( final TrackMetadata md )
        {
            owner.removeDialog( DIALOG_GETTING_INFO );
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            if ( md != null )
            {
                owner.trackInfoArtist = md.artist;
                owner.trackInfoAlbum = md.album;
                owner.trackInfoYear = md.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            // removeDialog here makes onCreateDialog inflate a new view at showDialog, and
            // onPrepareDialog fills it from the fields just set.
            owner.updateTrackInfoButtons();
            owner.showDialog( DIALOG_TRACK_INFO );
            Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );
        }
        final Audio177978 owner;
        final AudioItem item;
    }

    /**
     * Posted when an asset cannot be opened. It shows the info dialog with only the item's title
     * and description and logs the failure label.
     */
    static final class TrackInfoFallback implements Runnable
    {
        TrackInfoFallback( final Audio177978 owner, final AudioItem item )
        {
            this.owner = owner;
            this.item = item;

        }

        @Override
        public void run()
        {
                owner.removeDialog( DIALOG_GETTING_INFO );
                owner.resetTrackInfo();
                owner.updateTrackInfoButtons();
                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.updateTrackInfoViews();
                owner.showingTrackInfo = true;
                owner.showDialog( DIALOG_TRACK_INFO );
                Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
            }
        final Audio177978 owner;
        final AudioItem item;
    }

    /**
     * Posted when no item was pending. It removes the progress dialog and shows an error toast.
     */
    static final class TrackInfoErrorToast implements Runnable
    {
        TrackInfoErrorToast( final Audio177978 owner )
        {
            this.owner = owner;

        }

        @Override
        public void run()
        {
            owner.removeDialog( DIALOG_GETTING_INFO );
            Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }
        final Audio177978 owner;
    }
}
