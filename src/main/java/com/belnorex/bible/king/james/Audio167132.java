/*
 * Runs a screen that lists the tracks of one playlist and drives a bound player service and a
 * bound cache service from music controls, row clicks, context menus and the options menu.
 * onCreate either builds the playlist at once from resource arrays or asks the playlist manager
 * service to load or expand it, and PlaylistManagerReceiver takes the result, hands it to the
 * player and shows it through refreshTrackList. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so the
 * receivers only hear broadcasts between those two calls. The playlist field, the bound player and
 * the shuffle and repeat modes kept in a preferences file are the state most methods read, and
 * commands reach the player as intents sent with startService. Track details follow their own
 * path: a context menu choice sets pendingTrackItem, the progress dialog starts a background
 * lookup, and showTrackInfo swaps in the Track Info dialog.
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
 * Listens to clicks on the music controls itself and receives row clicks and row context menus
 * from AudioListAdapter; the fields below hold the view, service and dialog state that these
 * callbacks, the lifecycle methods and the broadcast receivers share on the main thread.
 */
public class Audio167132 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
    /** The request code for the "Modify System Settings" permission screen */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /** Dialog ID of the Track Info dialog */
    private static final int DIALOG_TRACK_INFO = 2;
    /** Dialog ID of the progress dialog shown while track info is loading */
    private static final int DIALOG_PROGRESS = 3;

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; checkAccess asks it about this activity with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper licenseChecker = new AndromoActivity.ActivityHelper();

    /** The last known color for the music controls background */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several methods
     * compare it with the "no track" string to decide whether the shown title may be replaced, and
     * it is saved and restored through the instance state bundle.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after a disconnect or after onStop; code that must know whether the connection is
     * live checks serviceBound instead.
     */
    private AudioService audioService;
    /** Receivers for service broadcasts */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Assigned only when the cache service connects; the context menu actions fall back to sending
     * intents to AudioCacheService while it is still null.
     */
    private AudioCacheService cacheService;
    /**
     * Together with playlistReceiver and audioServiceReceiver, created and registered in onStart
     * only while null and unregistered and set back to null in onStop, so each receiver is
     * registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered with it, so they only receive
     * broadcasts sent inside this app's process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /** Background task to maintain cache status */
    private CacheSyncTask cacheSyncTask;
    /** Content view of the Track Info dialog */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the Track Info text; onSaveInstanceState reads it from the live
     * ScrollView, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for newly
     * loaded info.
     */
    int trackInfoScrollY;
    /**
     * The Track Info strings are filled by setTrackInfo, saved in and restored from the instance
     * state bundle, and read by onPrepareDialog, which hides any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up; it must be set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog reads it to pick and start the loader, and it is cleared once the
     * lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and clearTrackInfo drop the reference once it has finished.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose status page could not be read; isNewHtml compares against it so
     * that URL is not loaded again. Declared volatile so that a write made on any thread is seen
     * by the others.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the track resources have to be expanded by the playlist manager; then onCreate
     * loads the saved playlist, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /** If true, the first track is played as soon as the playlist and the service are ready */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    /**
     * Both are set in onCreate before anything else touches them; many methods call
     * recyclerView.getAdapter() without a null check and so depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh action item, found in onCreateOptionsMenu only when needRefreshAction is set;
     * while it is null, expandRefreshAction records the wish in startProgressWhenReady instead of
     * expanding.
     */
    private MenuItem refreshMenuItem;
    /** If true, expand the refresh action as soon as the menu item is available */
    private boolean startProgressWhenReady;
    /** If true, display a refresh action in the Action Bar */
    private boolean needRefreshAction;
    /**
     * True while the Track Info dialog is meant to be on screen; the dialog's OK button and cancel
     * clear it, showTrackInfo sets it, and onPrepareDialog fills the dialog only when it is true.
     */
    boolean showingTrackInfo;
    /** The activity's playlist (also the playlist played by the player service if it is bound) */
    private Playlist playlist;
    private TrackInfoLoader cacheUpdater;
    /**
     * These views are looked up on first use and cached; onStop and playTrack set some of them
     * back to null so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate asks AdGate for the theme id once, and the share actions
     * pass it to AdGate.getTitle for their fallback text.
     */
    int themeId = -1;
    /**
     * Both stay -1 while no sound request is pending; otherwise they hold the sound type code (1
     * ringtone, 2 notification, 3 alarm) and the playlist index while a permission dialog or the
     * system settings screen is open, and each way out of that flow sets them back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so fast repeated shuffle or repeat toggles
     * replace the text of one toast instead of queueing several.
     */
    private Toast toast = null;
    /** Colors set in applyThemeColors() */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart does not bind a second time while a
     * connection is pending; it is not cleared on connect, only in onStop together with the
     * unbind.
     */
    private boolean bindInProgress = false;
    /**
     * All four start true and gate which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread; showTrackInfo and the dialog error paths use it to run
     * UI work there.
     */
    private final Handler handler = new Handler();
    /** Last screen rotation value */
    private int lastRotation = -1;
    /** Track index to start playing, taken from the launching intent */
    private int autoPlayTrack = -1;

    /**
     * Handle binding to and unbinding from the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles this screen with the player once the binding is up: stores the service,
        // refreshes the controls, blinks the time if this playlist is paused, settles which
        // playlist object both sides use, then starts any requested auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's serviceRef; it may come back null, which
            // is why the steps below check audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateMediaControls();

            // Blink the current time while paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: the service already holds a non-empty list that isSamePlaylist with
            // ours, so ours is replaced by the service's object to keep its current track and
            // state; it holds a different non-empty list, which is left alone; or it holds none or
            // an empty one, so ours is handed to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service playlist (preserves player state)
                        playlist = servicePlaylist;
                        // These two calls follow every hand-over of a playlist between this
                        // activity and the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // Synchronize adapter and player playlist objects
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Setup the player service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent wins over pendingAutoPlay; for example
                // AutoPlayTrack 3 plays index 3. Both flags are cleared so the auto-play happens
                // only once per launch.
                if (autoPlayTrack >= 0) {
                    // Play track specified in intent extra
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so code reaching the
            // player must not rely on it being null after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Handle binding to and unbinding from the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service must be stored before the sync task starts, because the task reads
            // activity.cacheService on its worker thread. The service is pointed at the shared
            // cache file and mergeAndDelete is given this activity's own cache file name.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio167132_cache.dat");
            // A new task is started on each connection, and onStop cancels the one currently held.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio167132.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The reference to the cache service itself is kept after a disconnect; only
            // cacheBound and cacheUpdater are cleared.
            cacheUpdater = null;
        }
    };

    /** Toggles the visibility of the current time while paused */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it; blinkVisible starts false, so the
        // first tick hides the current time, the second shows it, and so on until resetBlinking
        // stops the timer and makes the time visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        // Posts itself again after 1000 ms only while the service reports playing, so the chain
        // ends on its own at pause or stop; updateMediaControls starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the text shows 0:00 and
                    // ProgressBar clamps the -1 to its minimum.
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

    /**
     * Accessor for the display name for a ringtone type
     * @param soundType A value from {@link RingtoneManager}
     * @return The name of the sound type (e.g. "alarm" sound)
     */
    private String soundTypeName(int soundType) {
        // Maps a RingtoneManager type to the name used in the error toasts, for example TYPE_ALARM
        // to the alarm sound string; any other value throws IllegalArgumentException, and
        // setItemAsSound only passes the three constants handled here.
        int nameResId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(nameResId);
    }

    /**
     * Accessor for the event category name for this activity, for analytics reporting
     * @return The name of the event category
     */
    private static String eventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handle a click on one of the music controls
     * @param v The view clicked
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a null view is ignored, and play, pause and stop do
        // nothing until the player service is bound.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service, then sends the play action
                // with the playlist's current index (0 when there is no playlist) and player type
                // 0. Sending it through startService keeps the service running on its own, apart
                // from the binding.
                if (audioService != null) {
                    // Setup and start the player service for the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null)
                        currentIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Log play event
                    eventName();
                    getString(R.string.Audio167132_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio167132");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop are sent as intents rather than direct calls, so the service
                // handles them through the same path as its other actions.
                if (audioService != null) {
                    // Send the pause action to the service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send the stop action to the service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Skip to the previous track (in the service or in the activity playlist)
                if (isPlayingCurrentPlaylist()) { // Handle skip in the service
                    // When the service is playing this playlist, the skip goes to the service;
                    // otherwise only the activity's playlist moves its current index and the list
                    // is redrawn so the highlight follows, with no playback started.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Handle skip in the activity playlist
                    playlist.previous();
                    // Move highlight to the new track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Cannot skip with no playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Skip to the next track (in the service or in the activity playlist)
                if (isPlayingCurrentPlaylist()) { // Handle skip in the service
                    // Same rule as previous: the service skips when it plays this playlist,
                    // otherwise the activity's playlist advances with the MANUAL reason and the
                    // rows are redrawn.
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Handle skip in the activity playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Move highlight to the new track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Cannot skip with no playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between the two shuffle modes; setShuffleMode updates both playlists,
                // the indicator and the stored preference, and shows the given message.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) { // Shuffle is off
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else { // Shuffle is on
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each new mode.
                switch (repeatMode)
                {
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

    /**
     * Accessor for the top-level activities of the app
     * @return The class names of the activities
     */
    @Override
    public String[] getActivityClasses() {
        // Class names of the app's top-level activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Accessor for the analytics report category for this activity
     * @return The category name
     */
    @Override
    protected String getActivityType() {
        // Category name used for this activity's analytics reports.
        return "Audio";
    }

    /**
     * Accessor for the display name of this activity
     * @return The display name of this activity
     */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio167132_activity_title);
    }

    @Override
    protected boolean checkAccess() {
        // Access is decided by the shared licenseChecker for the key "none".
        return licenseChecker.isEnabled(this, "none");
    }

    /**
     * Inflate and display the view for the activity
     */
    @Override
    protected void setContentLayout() {
        // The layout contains the ViewStub for the music controls that onCreate inflates, and the
        // RecyclerView for the track list.
        setContentView(R.layout.audio_main);
    }

    /**
     * Apply new colors to the music controls
     * @param color The background color, or -1 to keep the current one
     * @param accentColor The foreground color, or -1 to use the toolbar theme's
     */
    @Override
    protected void applyColors(int color, int accentColor) {
        // -1 keeps the current background; any other value is stored and applied to the music
        // controls; the foreground colors are always recomputed by applyThemeColors.
        if (color != -1) {
            backgroundColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        // Besides the superclass refresh, reloads the content ad into this layout's ad container.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Play a track selected in the list
     * @param position The position of the track in the playlist
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView's NO_POSITION (-1) are ignored, so a click on a
        // row that is being removed starts nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Log play event
        eventName();
        getString(R.string.Audio167132_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio167132");
    }

    /** Track Info dialog */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs for showDialog; any other id goes to the superclass.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A fresh view is inflated each time the dialog is created and kept in
                // trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its fields
                // and its ScrollView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so
                                // onSaveInstanceState stops recording it as shown and
                                // onPrepareDialog stops filling it.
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
            case DIALOG_PROGRESS: {
                // The indeterminate progress dialog stands for the running lookup; cancelling it
                // cancels the task, clears the pending track and removes the dialog so the next
                // lookup creates a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The platform calls this each time showDialog shows a managed dialog, so the Track Info
        // fields are refilled and the progress dialog starts a new lookup on every show.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Show title
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows a fixed "no title" text instead of a blank line.
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                                    : getString(R.string.track_has_no_title));
                }
                // Show heading and text for artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                // Each section has a heading, a separator line and a text view that are shown or
                // hidden together; a null or empty string hides all three. Info built by
                // setTrackInfo always leaves artist, album and year empty, so those sections show
                // only for values restored from the bundle.
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Show heading and text for album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Show heading and text for year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // Show Shoutcast stream metadata
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // Show heading and text for description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Wait for layout to complete, then restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would be limited by the old content height.
                        if (scrollView != null) {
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Chooses the loader by track kind: a live stream's status page, a bundled asset's
            // file, or a download of other URIs; each loader is stored in trackInfoTask so
            // cancelling the dialog can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status page failed last time is not loaded again; it gets the
                    // Track Info dialog at once with empty metadata.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // Load the stream's status page
                        MetadataLoader loader = new MetadataLoader(new Audio167132$16(this, item));
                        // MetadataLoader reads the page at item.uri in the background and passes
                        // its result to the callback built with this activity and the item.
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                pendingTrackItem = item;
                MetadataCallback listener = new Audio167132$17(this, item);
                // Assets are read through a file descriptor opened from the APK's assets, not
                // through a URL.
                if (item.isAsset()) {
                    // Load the metadata of a bundled asset
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The path is the playlist folder joined to the item's URI when the folder
                        // is set and not empty; for example folder "tracks" and URI "a.mp3" give
                        // "tracks/a.mp3", while no folder leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException when the asset cannot be opened as a
                        // descriptor, handled just below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the lookup state is cleared before the error runnable is
                        // posted, so nothing stays pending for the dialog.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio167132$18(this, item));
                        }
                        return;
                    }
                }
                // Download the metadata
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                // Any other track has its metadata read from its URI by StreamInfoTask, with the
                // same callback as the asset case.
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending track there is nothing to look up; a runnable is posted to the
            // handler and the case is logged as an error.
            if (handler != null) {
                handler.post(new Audio167132$19(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Handle the activity result for the following requests:
     * <ul>
     * <li>REQUEST_CODE_WRITE_SETTINGS: permits saving ringtone, notification sound, or alarm sound</li>
     * </ul>
     * @param requestCode The request code passed in the request
     * @param resultCode The result code returned in the response
     * @param data Optional request-specific response parameters
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The system write-settings screen is checked again by asking the system, not by reading
        // resultCode; on success the pending sound request continues, which may still ask for the
        // storage permission, and on refusal the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) { // Permission granted
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingItemId);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Populate the context menu for a track list item
     * @param menu The context menu
     * @param itemId The position of the item, used as the item ID of each menu entry
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Each entry's group encodes the action and its item id is the row's playlist index;
        // onContextItemSelected switches on the group. Track Info appears only when the item
        // exists, and the ringtone entry only on devices with a phone radio.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) { // Ringtone changes require a cellular phone
                menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle a selection from the track context menu
     * @param item The menu item selected
     * @return True unless the superclass handler is invoked
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist index set in onCreateItemContextMenu; -1 and unknown
        // groups go to the superclass, while every handled group returns true even if it found
        // nothing to act on.
        final int postId = item.getItemId();
        if (postId != -1)
        {
            switch (item.getGroupId())
            {
                case 6:
                    // Get track information
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(postId);
                        if (audioItem != null) {
                            // The pending track has to be set before showDialog, because
                            // onPrepareDialog for DIALOG_PROGRESS reads it to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The group number doubles as the sound type code (1 ringtone, 2
                        // notification, 3 alarm). Without the write-settings permission the code
                        // and index are stored and the user is sent to the system screen first,
                        // and onActivityResult resumes the request.
                        if (canWriteSettings())
                            setSoundWithPermission(1, postId);
                        else
                            requestWriteSettings(1, postId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, postId);
                        else
                            requestWriteSettings(2, postId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, postId);
                        else
                            requestWriteSettings(3, postId);
                    }
                    break;
                case 4:
                {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(postId);
                            if (audioItem != null) {
                                // The share text comes from describeTrack; an empty result falls
                                // back to a "listening to" text built from the app title for this
                                // theme.
                                String info = describeTrack(audioItem);
                                if (info.length() == 0)
                                    info = getString(R.string.listening_to, AdGate.getTitle(this, themeId));
                                // Share the track description as plain text
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, info);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11:
                {
                    // Download the track and play it when the download completes
                    if (playlist != null) {
                        // Download and play later: the play intent for AudioService is wrapped in
                        // a PendingIntent that goes to the cache service, which is given it to
                        // fire once the download is done. Live streams and items that cannot be
                        // downloaded are skipped.
                        AudioItem audioItem = playlist.getItem(postId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntent identity ignores extras and equal intents with
                            // one code would share a single PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", postId);
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio167132_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                            }
                            // The intent to reload the saved playlist file is passed along as its
                            // own PendingIntent, with another new request code, inside the play
                            // intent's extras.
                            Intent loadIntent = Audio167132_PlaylistManager.createLoadIntent(this,
                                    "Audio167132_playlist.json");
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise the
                                // same request is sent as a DOWNLOAD intent carrying the URI, the
                                // auto-play flag and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                // Log play event
                                eventName();
                                getString(R.string.Audio167132_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio167132");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Queue a download
                    if (playlist != null) {
                        // Queues a plain download with no auto-play, either through the bound
                        // cache service or through a DOWNLOAD intent when it is not yet bound;
                        // live streams and non-downloadable items are skipped.
                        AudioItem audioItem = playlist.getItem(postId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it this choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(postId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Play selected
                    playTrack(postId);
                    // Log play event
                    eventName();
                    getString(R.string.Audio167132_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio167132");
                    break;
                }
                case 16:
                {
                    // Pause acts only when the service plays this playlist and this row is its
                    // current track; choosing it on any other row does nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(postId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    // Stop follows the same rule as pause: only the service's current track of
                    // this playlist is stopped.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(postId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18:
                {
                    boolean refresh = false;
                    // Start over: for the current track of the playing list, the player seeks to 0
                    // and the cached size is reset; for any other row only the cached size is
                    // reset, which needs the cache service. The rows are redrawn only when one of
                    // these happened.
                    if (audioService != null && playlist != null) {
                        // Start playback over
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(postId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(postId), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(postId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Delete the cached file
                    if (playlist != null) {
                        // Deleting the cached file goes to the bound cache service or, before it
                        // is bound, through a DELETE intent with the item's URI.
                        AudioItem audioItem = playlist.getItem(postId);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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
        }
        else
            return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; only setShuffleMode writes this key,
     * using name(), and valueOf throws IllegalArgumentException for any string that is not a
     * constant name. Null comes back only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scroll the list to the position saved by saveListPosition()
     */
    private void restoreListPosition() {
        // Uses this activity's own preferences file from getPreferences, separate from the player
        // preferences; the index is the one saved by saveListPosition, 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * @return true if the activity's playlist is the one in the audio player service
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds the same playlist as this screen;
        // broadcasts, skips, the seek bar and the play/pause buttons all depend on this check.
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so only newer versions ask the
        // system.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularPhone() {
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without a
        // cellular radio, where a ringtone cannot be used.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only makes this false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Receiver for audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects the player's broadcasts in the music controls and rows; it returns at once when
         * the player is on another playlist, so another screen's playback does not change this
         * one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if    (!isPlayingCurrentPlaylist()) {
                return; // This playlist is not being played, so ignore broadcasts
            }
            else if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                // Enum valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException when it names no constant.
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops blinking and puts the seek bar and time back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and buttons and blanks the title, unless the
                    // title already shows "no track", which stays.
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        resetBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // Playing goes through updateMediaControls, which also restarts the
                    // once-a-second progress updates.
                    case Playing: {
                        updateMediaControls();
                        setPlayPauseVisible(true);
                        // Stop blinking and make sure time is visible
                        resetBlinking();
                        break;
                    }
                    // Paused brings back the play button and blinks the current time.
                    case Paused: {
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's playing state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time text to the position sent by the service.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track"; while the player is stopped and the title shows
                // something else, it is blanked instead, so a stopped player does not bring back
                // an old title.
                String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // A non-null error message from the player replaces the track title.
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for ringtone service broadcasts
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

    /**
     * Receiver for playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes results from the playlist manager: a loaded or expanded playlist replaces the
         * activity's playlist, a missing saved playlist starts an expansion, and an expansion
         * error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one: true when the service has no playlist or the same one, and only
                // then is the new list handed over below.
                boolean playing = audioService != null
                                && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap; getRepeatMode and getShuffleMode prefer the
                // stored preferences and fall back to the old playlist, and the loaded list then
                // takes these values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio167132_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Update the shuffle and repeat mode images
                    updateModeIndicators();
                    // The loaded playlist is saved again through the manager, and the controls are
                    // updated and blinking restarted if this playlist is paused.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateMediaControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the track resources are expanded instead;
                // PLAYLIST_EXPANDED then arrives here.
                expandPlaylist();
            }
            else if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without saving or a controls update, since
                // the expansion was asked to save its own result; the refresh spinner is collapsed
                // even when no playlist was loaded.
                boolean playing = audioService != null
                                && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio167132_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
            }
            else if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by collapsing the refresh spinner;
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null)  {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the player service, keeping the current track and player state
     * if the service is playing the same list
     * @param newPlaylist The loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new playlist nothing happens. When the service holds a list
        // that matches is unchanged; one that isSamePlaylist gets its current track found in the
        // new list; any other list is left in the service untouched by returning early. Otherwise
        // the new list takes the player's state and goes to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when the item there still areSame
                    // as the player's current item; otherwise the player's item is looked up in
                    // the new list, first as an item and then by URI, and -1 means it was not
                    // found.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // The current index does not hold the track of the player, so look it up
                        AudioItem currentItem = audioService.getCurrentItem();
                        // For example, a player on "c.mp3" whose list index no longer points to
                        // it, with "c.mp3" at position 7 of the new list, gives index 7.
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves its current
                    // index as it is.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Set a track as ringtone, notification sound or alarm sound, asking for the storage permission first if needed
     * @param type The context menu group of the sound type (1 ringtone, 2 notification, 3 alarm)
     * @param itemId The item in the playlist to set as the new sound
     */
    private void setSoundWithPermission(int type, int itemId) {
        // Stores the request first so the permission callbacks can finish it. Without the storage
        // permission it either shows the rationale dialog or asks the system directly, using the
        // sound type code as the request code that onRequestPermissionsResult switches on. With
        // the permission it maps 1, 2 or 3 to the RingtoneManager type, for example 2 to
        // TYPE_NOTIFICATION, sets the sound and clears the request.
        pendingRingtoneType = type;
        pendingItemId = itemId;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean permitted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        if (!permitted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field here, which still holds
                                // type unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio167132.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, and cancelling below, drop the pending
                                // request.
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Ask for and open the system screen for permission to change sound settings
     * @param type The context menu group of the sound type
     * @param itemId The index of the item in the playlist to set as the new setting
     */
    private void requestWriteSettings(int type, int itemId)
    {
        // Stores the request for onActivityResult, then asks before leaving the app.
        // ACTION_MANAGE_WRITE_SETTINGS exists from API 23, and this method is only reached when
        // canWriteSettings is false, which happens only on API 23 and later.
        pendingRingtoneType = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the setting for this app instead of the list of
                        // all apps.
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons and tells them apart by the which argument; back
        // or a touch outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ask the ringtone service to set a track as a system sound
     * @param itemId The index of the item in the playlist
     * @param type A ringtone type value from {@link RingtoneManager}
     */
    private void setItemAsSound(int itemId, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the track is not a live stream and, for a ringtone, that the device has a phone radio;
        // each failure shows its own toast. For example, a live stream as alarm shows the "unable
        // to set" message naming the alarm sound.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The copy and the system change are done by SetRingtoneService, given the
                    // track, its playlist folder and the RingtoneManager type.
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Access the preferences file for player fields such as the shuffle and repeat modes
     * @return Application's player preferences
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file shared by any code that opens this name, unlike the
        // per-activity file from getPreferences used for the list position; it holds the
        // REPEAT_MODE and PLAYLIST_MODE keys.
        return this.getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the repeat mode from the preferences, or the playlist, or the service, or the default value, in that order
     * @return The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when no preferences object comes back; a file without
        // the key already yields OFF, so in that case the playlist and service values are not
        // consulted.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) { // Player preferences are missing
            // Use playlist repeat mode, if available
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            // Use player service mode, if available
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            // Use default setting
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Get the shuffle mode from the preferences, or the playlist, or the service, or the default value, in that order
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as the repeat mode: a missing key already yields SEQUENTIAL, so the playlist,
        // the service and the default are used only when no preferences object comes back.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) { // Player preferences are missing
            // Use playlist shuffle mode, if available
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            // Use player service mode, if available
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            // Use default setting
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Read the repeat mode from the preferences file
     * @return The saved repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default; the stored string comes from setRepeatMode's
        // name(), and any other string makes valueOf throw IllegalArgumentException.
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Save the current scroll position in the list, together with the playlist's player state and current track.
     */
    private void saveListPosition() {
        // Stores the first fully visible row, so restoreListPosition scrolls that row back to the
        // top. commit writes synchronously, so the values are on disk before onPause returns.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) // Nothing visible (occurs when list is empty)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Ask the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist object itself is handed over with
        // setLoadedPlaylist just before the service is started.
        Intent saveIntent = new Intent("com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.SAVE", null,
                this, Audio167132_PlaylistManager.class);
        saveIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio167132_playlist.json");
        Audio167132_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     * @param maxAge The maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // A saved playlist older than maxAge is not accepted; the outcome comes back as the
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.LOAD", null,
                this, Audio167132_PlaylistManager.class);
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio167132_playlist.json");
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Builds a playlist that carries only the id, modes and owner class, hands it to the
        // manager, then passes the four parallel resource arrays (files, titles, descriptions,
        // types) for it to fill in, asking it to save afterwards. The refresh spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses it.
        Intent expandIntent = new Intent("com.belnorex.bible.king.james.Audio167132.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio167132_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id as the playlist onCreate builds directly from the resources.
        expander.id = "Audio167132/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio167132_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio167132_track_files);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio167132_track_titles);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio167132_track_descriptions);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio167132_track_types);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio167132_playlist.json");
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        expandRefreshAction();
    }

    /**
     * Show the playlist in the list, then start any pending auto-play
     */
    private void refreshTrackList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the scroll position and starts any pending auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio167132));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play waits for the bound service; until then both flags stay set and
        // onServiceConnected handles them. A track from the intent wins over pendingAutoPlay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; for
                // example a service playing another list is not interrupted, and a paused track of
                // this list is not restarted. The intent's track is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Start playing a track of the activity's playlist
     * @param index The index of the track
     */
    private void playTrack(int index) {
        // The activity's playlist gets the new index first, so the list the service receives
        // already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Nothing is sent unless the adapter has a row at the index and the service object is set.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // audioService can still be set after a disconnect or onStop, since neither clears it;
            // then the activity binds again with the play intent, and onServiceConnected refreshes
            // the controls.
            if (!serviceBound) {
                bindInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateMediaControls();
        }
    }

    /**
     * Set the shuffle mode in the playlist, the service playlist and the preferences
     * @param shuffleMode The new shuffle mode
     * @param msg Message to show, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Turning shuffle on reshuffles the activity's list; the service's list is reshuffled only
        // when its order does not already match the activity's list. Turning it off only sets the
        // mode on both lists. The mode is then shown, stored under PLAYLIST_MODE and announced.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Set the repeat mode in the service, the playlist and the preferences
     * @param repeatMode The new repeat mode
     * @param msg Message to show, if any
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Sets the mode on the service and the activity's list, shows it, stores it under
        // REPEAT_MODE and shows a toast when a message is given.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Display informative message (e.g. "repeat is off")
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Empty or null messages show nothing; the single toast is created lazily and reused.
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
     * Uses the effective modes, so the indicators match what getShuffleMode and getRepeatMode
     * report, preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Update the shuffle mode indicator in the music controls area.
     * @param shuffleMode The player's shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Sequential shows the plain shuffle icon in the inactive color; shuffle keeps the current
        // icon and tints it with the active color.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat mode indicator in the music controls area.
     * @param repeatMode One of the {@link Playlist.RepeatMode} values (not null)
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Off shows the repeat icon in the inactive color, one track the repeat-one icon and all
        // tracks the repeat icon, both in the active color.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Apply the foreground colors to the music controls
     * @param color The active color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // -1 takes the active color from the text color of the toolbar theme; if the theme
        // attribute resolves to 0, the previous active color stays. The inactive color is the
        // theme's secondary text color derived from the active one, or the active color itself
        // when there is no toolbar theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }
        // Controls and time texts get the active color, while both mode indicators get the
        // inactive color; the indicator update methods then apply the active color for modes that
        // are on.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /** Set the text for the SeekBar current time field to the specified string */
    private void setCurrentTime(String s) {
        // The view is looked up on first use and cached; a missing view makes this do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /** Set the text for the SeekBar total time field to the specified string */
    private void setTotalTime(String s) {
        // Same lazy lookup as the current time, for the total time text.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Set the text for the player status area, usually the song name, to a track name or message
     * @param s The track name, "no track", an error message etc.
     */
    private void setTrackTitle(String s) {
        // statusText is stored even when the view cannot be found, so the text still reaches
        // onSaveInstanceState and the "no track" checks.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setPlayPauseVisible(boolean playing) {
        // Update music controls to display the play or pause button based on playing
        boolean visible = playing;
        // Showing the pause button requires that this screen's playlist is the one in the player;
        // otherwise the play button shows. Exactly one of the two buttons is visible afterwards
        // when both exist.
        if (visible && !isPlayingCurrentPlaylist()) {
            visible = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar if needed, puts it at 0 and shows 0:00 as the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /** Stop blinking and make sure the current time is visible */
    private void resetBlinking() {
        // Does nothing while the current time view has not been looked up yet, since there is
        // nothing to make visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action now if the menu item exists, otherwise records the wish so
     * onCreateOptionsMenu expands it when the item is created.
     */
    private void expandRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Expand once the menu item exists
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a menu created later does not expand the action.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateMediaControls() {
        // The seek bar is looked up on every call, because onStop drops the cached one. It is
        // enabled only while the service plays this playlist; otherwise the whole control area is
        // reset to no track.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The maximum is the track's duration in the same units as getPosition, both
                // formatted by TimeFormatter; -1 from either is shown as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view is uncached,
                    // nothing was shown yet or it shows "no track", so an error message already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    String seekTimeString;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekTimeString = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        seekTimeString = "0:00";
                    }
                    setCurrentTime(seekTimeString);
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Starts the once-a-second updates; progressUpdater keeps posting itself while
                    // the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
            else { // Reset the player view
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Build the text shared for a track: its title with artist, album and year, followed by its URI
     * @param item The track
     * @return The "listening to" text
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" from the fields that are not empty, joined by ", ";
        // for example title "Intro", artist "Choir" and album "Live" give "Intro (Choir, Live)".
        // Remote tracks get a space and their URI appended; a track without a title uses its URI
        // alone. The result always goes through the "listening to" string, with an empty
        // description for a null item.
        String description = "";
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
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Fill the Track Info fields from a track and its stream metadata
     * @param item The track
     * @param metadata The stream metadata, if any
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // Metadata counts only when it is not null and not the TrackMetadata2.empty() object,
        // compared by reference. Then the title gets a blank line and the stream's song title
        // appended when that is not empty, and the stream section lists online or offline status
        // (status not 0 means online), current and unique listeners, peak, maximum and bitrate,
        // one per line.
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here; the description comes from the track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replace the progress dialog by the Track Info dialog
     * @param item The track
     * @param metadata The stream metadata
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The lookup state is cleared at once, and the dialog work is posted to the handler so it
        // runs on the main thread whichever thread calls this. The flag must be set before
        // showDialog, because onPrepareDialog fills the dialog only while showingTrackInfo is
        // true.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether isNewHtml still accepts the track's URL.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** Ends the lookup: nothing runs or is pending any more. */
    static void clearTrackInfo(Audio167132 activity) {
        // Static helpers that take the activity as an argument, so package code outside this class
        // can end a lookup, reset the scroll position or rebuild the dialog.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    static void refreshTrackInfo(Audio167132 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** The Track Info dialog is built afresh for the new info. */
    static void prepareTrackInfoDialog(Audio167132 activity) {
        // removeDialog drops the managed dialog, so the next showDialog runs onCreateDialog again
        // with a fresh content view.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** @return true if the URL is not the last one whose status page could not be read */
    private boolean isNewHtml(String url) {
        // False for a null URL, or for the URL whose status page failed last.
        return url != null && !url.equals(lastInvalidHtml);
    }

    /** @return true if the cache service has the given file */
    private boolean fileExists(String fileName) {
        // Needs the bound cache service to turn the file name into a path; null or empty names and
        // an unbound service count as missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated and wired, the list and theme set up and the
        // saved state restored before the playlist is built or requested, because the playlist
        // step reads the restored flags and refreshTrackList needs the RecyclerView.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio167132_activity_title);

        // Display music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their own
        // layout.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize all listeners from the music controls view
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so item updates
        // do not relayout the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine theme
        if (themeId == -1) {
            // Resolved once per instance; the field starts at -1.
            themeId = AdGate.getThemeId(this);
        }

        // True if track info is being shown or loaded
        boolean restoringTrackInfo;
        // On recreation the dialog flags, the last failed status URL, the pending track, the Track
        // Info strings and scroll position, the title text and the refresh flags come back from
        // the bundle. A restored pending track also counts as restoring Track Info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            // Restore track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Restore track info scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore state variables
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launching extras are read only on a fresh start, so recreating the activity does not
        // repeat the auto-play; -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the playlist manager is already loading, no new request is sent and the running
        // one's broadcast delivers the playlist.
        if (!Audio167132_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio167132_track_types,
                R.array.Audio167132_track_files);
            if (playlistExpandable) {
                // Expandable resources get the saved playlist from the manager, while fixed
                // resources are built right here with the same id that expandPlaylist uses.
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, or any age while restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio167132/playlist_1";
                expander = expander.addTracks(this,
                    R.array.Audio167132_track_files,
                    R.array.Audio167132_track_titles,
                    R.array.Audio167132_track_descriptions,
                    R.array.Audio167132_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                // Initialize the list
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) // New instance
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio167132_track_types,
                    R.array.Audio167132_track_files);
            // Shows the refresh spinner while an expansion already started is still running.
            if (Audio167132_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Hardware volume keys adjust media volume

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // Apply default color scheme to music controls and seek controls
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The Track Info scroll position is read from the live view only while the dialog is
        // shown; otherwise no value is stored and onCreate restores 0.
        super.onSaveInstanceState(bundle);
        // Save track info
        if (pendingTrackItem != null) {
            // The pending track is saved only when a lookup is running, so onCreate can tell a
            // restored lookup from none.
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastInvalidHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save track info strings
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Save the list position when leaving the activity
     */
    @Override
    public void onPause() {
        // The list position is saved whenever the screen leaves the foreground, so
        // restoreListPosition can bring the row back.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Bind to the audio service and register the broadcast receivers
     */
    @Override
    public void onStart() {
        // Binding uses the START action intent and BIND_AUTO_CREATE, so the service is created if
        // it is not running; the cache service is bound separately. Then the three receivers are
        // registered once each and the controls are refreshed from whatever service reference is
        // still held.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;
            Intent startIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio Receivers
        if (audioServiceReceiver == null) {
            // The filter covers all five player broadcasts that AudioServiceReceiver handles.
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

        if (ringtoneReceiver == null) {
            // Its filter covers the two results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The filter lists the five playlist manager broadcasts handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio167132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update play, repeat, and shuffle icons
        updateMediaControls();
    }

    /** Save the playlist, unbind from the service and unregister the receivers. */
    @Override
    public void onStop() {
        // Mirrors onStart: saves an expandable playlist unless a save is already running, cancels
        // the cache sync, unbinds both services, unregisters the receivers and drops cached views,
        // so nothing from this screen reacts while it is stopped.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio167132_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service
        if (serviceBound || bindInProgress) {
            // Unbinding also happens while a bind is still pending, since bindService was already
            // called with this connection.
            unbindService(playerConnection);
            serviceBound = false;
            bindInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver reference is cleared after unregistering, which lets onStart register
            // a new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Detach media controller views
        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
        // The blinking stops here; onServiceConnected starts it again while paused.
        resetBlinking();
    }

    @Override
    public void onDestroy() {
        // Stops the running lookup before the activity goes away and drops the track and service
        // references.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /** Reload or re-expand the playlist when returning to the activity */
    @Override
    protected void onRestart() {
        // For an expandable playlist, re-expands it when the manager reports EXPANDED and reloads
        // the saved file, accepted up to a day old, when it reports SAVED; any other status leaves
        // the playlist as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio167132_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from its resource: Share becomes an always-shown toolbar icon, and
        // Refresh stays only when needRefreshAction is set, in which case a spinner requested
        // before the menu existed is expanded now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // Make the Share action into a toolbar icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            // Without the refresh action the item reference is cleared, so later expand and
            // collapse calls only change the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Items not handled here, and the two shuffle items, which report unhandled after changing
        // the mode, also go to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the playlist is expanded again, so the scroll
                // can be restored when the new list arrives.
                saveListPosition();
                // Refresh the list
                expandPlaylist();
                // Log refresh event
                eventName();
                getString(R.string.Audio167132_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio167132");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                // Cycle playlist
                if (playlist != null) {
                    // The repeat items act only when a playlist exists; otherwise they count as
                    // unhandled.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Do not go to next track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                // Cycle single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareInfo = "";
                // When the service has a track, even from another playlist, its now-playing text
                // is shared, plus the URI for remote tracks; otherwise the current track of this
                // playlist is described. With nothing found, the app title is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareInfo.length() > 0)
                            shareInfo += " "; // Separate title and URI
                        shareInfo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareInfo = describeTrack(playlist.getCurrentItem());
                }
                if (shareInfo.length() == 0)
                    shareInfo = getString(R.string.listening_to, AdGate.getTitle(this, themeId));
                // Share the track description as plain text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices go through setShuffleMode without a message.
            case R.id.shuffle_mode_off:
                // Restore the sequential order of the playlist
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle playlist
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Check the shuffle and repeat mode menu items that match the current modes.
     * @param menu The top-level menu in the options menu interface
     * @return True to display the menu, otherwise false
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective modes; a repeat mode other than one
        // track or all tracks checks the Off entry.
        MenuItem menuItem;
        SubMenu subMenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(shuffleItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set the pending sound once the storage permission is granted.
     * @param requestCode The context menu group of the sound type
     * @param permissions The permissions requested
     * @param grantResults The grant results of the permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type code that setSoundWithPermission used; an empty
        // result array means the request was interrupted and nothing is set. The pending request
        // is cleared afterwards whatever the code, including codes passed on to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Background task that brings the cache status of the playlist's tracks up to date
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Brings the cache records of the playlist's tracks in line with the files on disk and the
         * player's state. The activity field must be set before execute, and onStop cancels the
         * task.
         */
        Audio167132 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly, except the player,
            // which is read once.
            Playlist currentPlaylist = activity.playlist;
            // The player reference is read once so the whole pass uses one value.
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Works only with both a playlist and a bound cache service; otherwise it reports no
            // change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Only the current track of the playing list counts as current. Otherwise
                    // AudioItem.empty() matches no row.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop ends early when the task is cancelled, so a stopped activity does
                    // not finish the pass.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only tracks the cache service knows about are corrected.
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.fileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued tracks that can be downloaded and
                                // are not live streams are started.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged in
                            // any other state.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    newStatus = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the cache flags and files are checked; for example a
                    // cached track with caching on and its file present is skipped and counts as
                    // no change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter can be notified here; the rows are redrawn
            // only when the pass changed a record and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
