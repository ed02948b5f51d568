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
 * Plays audio in the background using AudioService.
 * Uses RecyclerView to display a list of the tracks to play.
 * Can optionally download, cache and autoplay audio using AudioCacheService.
 *
 * Features:
 *      asset and URI playback
 *      repeat/shuffle
 *      track info
 *      streaming and downloading
 */
public class Audio177979
        extends AndromoActivity
        implements  View.OnClickListener,
                    AudioListAdapter.ContextMenuListener,
                    AudioListAdapter.ItemClickListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; checkAccess asks it whether the "none" key is
     * enabled for this context.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Holds the drawer color last passed to applyColors; it is only replaced when that color is
     * not -1, and it is painted on the music controls bar.
     */
    private int backgroundColor;
    /**
     * Starts at a fixed ARGB value until applyThemeColor replaces it with the toolbar theme's text
     * color or an explicit text color; it tints the transport buttons, title and times, and marks
     * the shuffle and repeat icons as on.
     */
    private int activeColor = -536870913;
    /**
     * Copied from activeColor by applyThemeColor and then replaced by the theme's secondary text
     * color when a toolbar theme resolves; it marks the shuffle and repeat icons as off.
     */
    private int inactiveColor = -536870913;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int rotation = -1;

    /**
     * Inflated by onCreateDialog for dialog 2 and kept here so onPrepareDialog can fill its fields
     * and onSaveInstanceState can read the scroll offset of its scroll view.
     */
    private View trackInfoView;

    // status text displayed in the track title view
    private String statusText;

    // pending audio item when getting track info
    AudioItem pendingItem;

    // task for getting track info
    TrackInfoTask trackInfoLoader;

    // url of the last stream page that had no usable metadata
    volatile String lastBadHtml;

    // broadcast receiver to listen for notification when ringtone has been set
    private SetRingtoneReceiver ringtoneReceiver;

    // broadcast receiver for AudioService
    private AudioServiceReceiver audioReceiver;

    // broadcast receiver for the playlist manager service used to load/save/expand playlists
    private PlaylistManagerReceiver playlistReceiver;

    // broadcast manager for receiving messages from the services
    private LocalBroadcastManager broadcastManager;

    private TrackInfoLoader listAdapter;

    /* track data */
    private Playlist playlist;

    /* views */
    protected RecyclerView recyclerView;
    /**
     * Used by restoreListPosition and saveListPosition to scroll to and read back the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by updateControls on each call and cleared in onStop, so the progress
     * updater and the receivers check it for null before using it.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Only set when onCreateOptionsMenu keeps the refresh action; the spinner methods expand or
     * collapse its action view and do nothing while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable; decides whether the refresh action stays in the
     * options menu and is carried across configuration changes in the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner start that was requested before the menu existed, so onCreateOptionsMenu
     * can start it once the refresh action is found.
     */
    private boolean progressWhenReady;

    /* other */
    int currentIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps on the mode buttons replace the shown text
     * instead of stacking several toasts.
     */
    private Toast toast = null;

    /**
     * Comes from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means no request,
     * and onServiceConnected or refreshList consumes it once and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is in flight,
     * and doubles as the request code of that request; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist index to set as a sound once the pending permission request succeeds; -1 means
     * nothing is pending.
     */
    private int pendingTrackId = -1;
    /**
     * When true, the next onServiceConnected or refreshList plays track 0 and clears it; onCreate
     * starts it at false.
     */
    private boolean expandPending;
    /**
     * Chooses between asking the playlist manager to load or expand the playlist and building it
     * directly from the resource arrays; saved with the instance state.
     */
    private boolean playlistExpandable;

    // true while the activity is retained for a configuration change
    private boolean configRetained;

    /* context menu options */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu instead of pinning it
     * to the toolbar.
     */
    private boolean shareActionVisible = true;

    // AudioService used to play tracks
    private AudioService audioService;
    // if true, need to unbind from AudioService
    private boolean serviceBound = false;
    // if true, already made bind request to AudioService
    private boolean bindRequested = false;

    /**
     * True while the track info dialog is meant to be open; cleared by its OK button or by
     * cancelling it, and saved so onPrepareDialog knows whether to fill the dialog after a
     * restore.
     */
    boolean showingTrackInfo;
    /* track info scroll pos */
    int trackInfoScrollY;
    /* track info data */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    // handler used to post track info updates to the UI thread
    private final Handler handler = new Handler();

    // AudioCacheService is used to cache and play files
    private AudioCacheService audioCacheService;
    // if true, bound to AudioCacheService
    private boolean cacheBound;

    // task that syncs the cache state of the list items
    private CacheSyncTask cacheSyncTask;

    /**
     * Formats current playing track info as "Title (Artist, Album, Year) Stream".
     * Used for sharing to social media.
     *
     * @param item
     * @return
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty so an item that is null, or has neither a title nor a uri, still reaches
        // the listening_to format string with an empty argument.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlaying = title;

                // Parentheses are added only when at least one of artist, album and year is
                // present, and commas go only between parts that are present: title "Psalm 23",
                // artist "Reader" and year "1611" with no album give "Psalm 23 (Reader, 1611)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // A remote item also gets its uri after one space, so the example above becomes
                // "Psalm 23 (Reader, 1611) " followed by the uri.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri alone is used; a null or empty uri leaves the text
                // empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when nowPlaying stays
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Defines callbacks for AudioService binding; called while binding to and from AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; every later step checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls from the service's current state first, before the playlist
            // is reconciled below.
            updateControls();

            // Restarts the blinking time of a paused track, since onStop stops the blink on each
            // stop.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciles the two playlists: when the service holds a non-empty playlist that
            // isSamePlaylist calls ours, this activity adopts the service's object so both share
            // one current index and order; a different playlist in the service is left alone; an
            // empty or missing one is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // same playlist
                        // update our playlist with service
                        playlist = servicePlaylist;
                        // startIndex 0 with auto resume off means the service starts from the
                        // index it is told to play instead of a remembered position; the existing
                        // comments give the reason, a shuffled order that may change.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // update our adapter with the playlist reference from service
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no playlist in service
                    // put our playlist in service with resume disabled
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoplay index from the launch intent wins over a pending expansion,
                // and both are cleared here so the playback starts at most once per bind.
                if (autoPlayIndex >= 0) {
                    // use explicit instruction if available
                    playTrack(autoPlayIndex);
                    // only do it once
                    autoPlayIndex = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // The icons follow the preferences, or the adopted playlist's modes when no preference
            // can be read.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and onStop decides about
            // unbinding from serviceBound and bindRequested.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for AudioCacheService binding; called while binding to and from AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // CacheSyncTask reads audioCacheService from the activity, so the field and the cache
            // file settings must be in place before the task is started below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177979_cache.dat");
            // A new task is started on each connection; onStop cancels and drops it before
            // unbinding.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177979.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // listAdapter is also dropped when the cache service goes away.
            cacheBound = false;
            listAdapter = null;
        }
    };

    // keep track of currently visible/invisible time for blinking it
    private boolean titleVisible = false;
    // blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once and reschedules itself on the seek bar every 1000
     * ms while the service reports playing, so the chain ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // A position of -1 means the service cannot report one; the time then reads "0:00".
            int position = audioService.getPosition();

            if (position != -1) {
                // update progress bar
                seekBar.setProgress(position);
                // update time current
                String text = TimeFormatter.format(position);
                setTimeCurrent(text);
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }

            // updateControls and the Playing state broadcast start the chain again after a pause
            // or stop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Expanding the refresh action's view shows the spinner; when the menu has not been created
     * yet the request is stored in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }

        // menu not created yet; start once the refresh action exists
        progressWhenReady = startWhenReady;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also drops any deferred start, so a spinner stopped before the menu exists never
        // appears.
        progressWhenReady = false;
    }

    /* Shows current state of playlist in now playing view. */
    private void updateControls() {
        // The seek bar is looked up again because onStop clears it; a layout without a seek bar
        // makes the whole method a no-op.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // Controls are disabled and reset whenever there is no service yet or the service is
        // playing a different playlist, so this screen never seeks or shows the time of another
        // playlist's track.
        if (audioService == null || !isPlayingThisPlaylist()) {
            // service not connected or we didn't load the playlist
            // disable controls so they can't be used
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // showing controls
        seekBar.setEnabled(true); // make sure seek bar enabled

        // update controls
        if (audioService.hasTrack()) {
            // The seek bar's maximum is the track duration in the same units getPosition returns,
            // so a position can be set as progress without conversion.
            seekBar.setMax(audioService.getDuration());

            // A status already shown, such as an error message, is kept; the now playing text
            // replaces it only when nothing or the "no track" text is shown, or when
            // trackTitleView was cleared, which playTrack does so a new track's text always shows.
            if (trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                // keep current status text
            } else {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();

            if (position != -1) {
                // update progress bar
                seekBar.setProgress(position);
                // update time current
                String text = TimeFormatter.format(position);
                setTimeCurrent(text);
            } else {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }

            // set track duration
            int duration = audioService.getDuration();
            // A duration of -1, reported while it is unknown, is shown as "0:00".
            String text = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
            setTimeTotal(text);

            if (audioService.isPlaying()) {
                // start progress updater
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // still loading track
            // keep track position at 0
            seekBar.setProgress(0);
        }

        // The listener is replaced on every call; a drag seeks the service only while it plays
        // this playlist, but the current time label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String text = TimeFormatter.format(progress);
                        setTimeCurrent(text);
                    }
                }
            }
        });

        // show play/pause button as appropriate
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Handler that listens for notifications about changes to the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events from a service that plays another playlist are dropped first, so they never
            // overwrite this screen's controls.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // ignore notifications from a player that's not playing this playlist
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant; any
                // other text throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the pause button and resets progress so the new track starts
                    // from "0:00" before its duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");

                        break;
                    case Stopped:
                        // The seek bar may not have been looked up yet, so it is fetched before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        // A real title or error text is blanked when playback stops, while the "no
                        // track" text stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // updateControls reads the duration and position again and restarts the
                        // progress updater.
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();

                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // The blinking time is how a paused track is shown.
                        startTitleBlink();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the list can mark the playing or
                // paused row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setTimeCurrent(timeString);
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the "no track" string; a real text that arrives while the
                // service is stopped and a status is showing is blanked instead, matching what the
                // Stopped case does.
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged; a shown message stays until playback
                // resets it, because updateControls keeps an existing status text.
                String msg = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handler that listens for notifications from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listen for broadcast messages from the playlist manager service.
     *
     * The playlist manager service is responsible for expanding, loading and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies from the playlist manager: after a load or an expansion the manager's
            // current playlist replaces this activity's, keeps the modes from the preferences and
            // is handed to the service; a missing saved file falls back to an expansion.
            String action = intent.getAction();
            Playlist servicePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded from file
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                servicePlaylist = Audio177979_PlaylistManager.getCurrentPlaylist();

                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    // The user's repeat and shuffle preferences override whatever modes the loaded
                    // file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // update UI with current playlist
                    refreshList();
                    updateModeIcons();
                    // Saves the playlist back so the file on disk carries the modes just applied.
                    savePlaylist();

                    if (isPlaying) {
                        // update service playlist with new playlist
                        audioService.setPlaylist(playlist);
                        // disable resume
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                servicePlaylist = Audio177979_PlaylistManager.getCurrentPlaylist();

                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // update UI with current playlist
                    refreshList();
                    updateModeIcons();

                    if (isPlaying) {
                        // update service playlist with new playlist
                        audioService.setPlaylist(playlist);
                        // disable resume
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not the manager returned a playlist, so the spinner never
                // outlives the expansion request.
                stopRefreshSpinner();
            } else if ("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local variable that only shadows the statusText field; the title shown on
                // screen is not touched here.
                String statusText = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // string must be enum name
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handler that gets notified when the SetRingtone service has finished
     * and sent out a broadcast with the results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Sets ringtone/sound of clicked item in list.
     *
     * @param trackId
     */
    private void setAsRingtone(int trackId, int ringtoneType) {
        // The checks run in order, each showing a toast and returning on failure: mounted external
        // storage, a playlist, a valid index with an item, an item that is not a live stream, and
        // telephony when the type is a ringtone.
        if (!isStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(trackId)) {
            item = playlist.getItem(trackId);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        if (item.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            return;
        }

        // Notification and alarm sounds are still allowed on devices without telephony; only the
        // ringtone type is refused there.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }

        // The service receives the item, the playlist folder and the RingtoneManager type; its
        // outcome is broadcast back to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Start playing a track.
     *
     * @param trackId
     */
    private void playTrack(int trackId) {
        // The playlist's current index moves first, even without a service, so the list highlights
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; an index the adapter cannot resolve ends the call
        // before any service request.
        AudioItem item = (adapter != null ? adapter.getItem(trackId) : null);

        if (item == null) {
            return;
        }

        if (audioService != null) {
            // save the playlist and index in the audio service
            audioService.setPlaylist(playlist);
            // disable resume; playlist order may change each time if shuffle enabled
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // startService() will cause call to onStartCommand() in the AudioService
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackId);
            // startService delivers the play action with TRACK_INDEX to the service, and the same
            // intent is used below to bind when no binding exists yet.
            startService(intent);

            // look up the title view again on next update
            trackTitleView = null;

            // bindRequested marks the pending bind so onStart does not bind a second time; once
            // bound, the controls are refreshed right away instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177979_activity_title);

        // setInflatedId(NO_ID) makes the inflated view keep the id from its own layout instead of
        // taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that item changes do not change its own size, so
        // it can skip a full layout on adapter updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was still running counts as restoring track info, which selects the
            // zero maximum age when the playlist is loaded below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;

        // While the manager is already loading or expanding, no new request is sent and the reply
        // is awaited through PlaylistManagerReceiver instead.
        if (!Audio177979_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177979_track_types, R.array.Audio177979_track_files);

            if (playlistExpandable) {
                // With an expandable playlist the saved file is requested with a maximum age of
                // 86400000 ms, which is 24 hours, or 0 while track info is being restored.
                refreshNeeded = true;
                // reload the saved playlist unless restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays with the same id, modes and owner class the expansion uses, and shown at
                // once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177979/playlist_107";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio177979_track_files,
                        R.array.Audio177979_track_titles, R.array.Audio177979_track_descriptions,
                        R.array.Audio177979_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClass = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are worked out here; after a rotation the restored values
            // stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177979_track_types,
                        R.array.Audio177979_track_files);
            }

            // The spinner is shown only for an expansion in progress; a load in progress just
            // waits for its broadcast.
            if (Audio177979_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take its color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Handle save of track info and other state.
     *
     * @param savedInstanceState    Save track info and other data.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A lookup in progress keeps its item, so dialog 3 can start the same lookup again after
        // the activity is recreated.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            // The scroll offset is only captured while the info dialog's view exists; otherwise
            // the last value held in trackInfoScrollY is not saved.
            if (trackInfoView != null) {
                // get scroll position from scrollview in dialog
                View content = trackInfoView.findViewById(R.id.scrollview);

                if (content != null) {
                    trackInfoScrollY = content.getScrollY();

                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The info fields are saved even when the dialog is closed, so the next showing still has
        // them.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Save list position when exiting. */
    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row is written to preferences on each pause, so
        // restoreListPosition can return to it.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only while the activity is being kept for a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Create menu to shown when user clicks on track in list.
     *
     * @param menu
     * @param trackId
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackId) {
        // Each menu entry encodes its action in the group id and the track index in the item id,
        // and onContextItemSelected decodes both; out-of-range indexes get no menu at all.
        if (playlist == null || !playlist.isValidIndex(trackId)) {
            return;
        }

        AudioItem item = playlist.getItem(trackId);

        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            // Group 6 opens track info and is offered only for an existing item.
            menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
        }

        // Setting a ringtone also needs a telephony radio, matching the check in setAsRingtone.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, trackId, 0, R.string.audio_context_menu_share);
        }
    }

    /** Handle selection of menu option. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // An id of -1 carries no track index, so such items go to the superclass.
        int id = menuItem.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();

        // Groups 1, 2 and 3 become pendingPermissionType values for ringtone, notification and
        // alarm; the other groups act on the item at index id.
        switch (group) {
            case 1: {
                if (ringtoneAllowed) {
                    // With write-settings access the flow goes straight to the storage permission;
                    // without it the user is first sent to the system settings screen, and
                    // onActivityResult continues from there.
                    if (canWriteSettings()) {
                        requestWritePermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }

                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }

                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }

                break;
            }
            case 4: {
                if (shareAllowed) {
                    AudioItem item = null;
                    Intent intent = null;

                    // Shares the formatted item text as plain text through the system chooser for
                    // ACTION_SEND.
                    if (playlist != null) {
                        item = playlist.getItem(id);

                        if (item != null) {
                            String media = formatNowPlaying(item);

                            // Only an empty formatted text falls back to the title AdGate gives
                            // for currentIndex.
                            if (media.length() == 0) {
                                // use the activity content text instead
                                String playing = AdGate.getTitle(this, currentIndex);
                                media = getString(R.string.listening_to, playing);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, media);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        // pendingItem is what onPrepareDialog reads for dialog 3, so it must be
                        // set before showDialog.
                        pendingItem = item;
                        showDialog(3);
                    }
                }

                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    // Only remote files that are not live streams can be downloaded; when the
                    // cache service is not bound, the request goes through a DOWNLOAD intent with
                    // autoplay off.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    // Downloads the item and has it played when the download ends: the
                    // PendingIntent below starts AudioService with the track index, playlist id,
                    // manager prefix, title and a nested PendingIntent for reloading the saved
                    // playlist.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // create autoplay intent that will play once downloaded
                        // each pending intent gets its own request code
                        int itemCode = IdGenerator.next();
                        Playlist autoplayList = playlist;
                        String autoplayTitle = item.title;
                        Intent autoplay = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        autoplay.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", id);
                        autoplay.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (autoplayList != null) {
                            autoplay.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", autoplayList.id);
                        }

                        autoplay.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177979_PlaylistManager.getPrefix());

                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            autoplay.putExtra("com.belnorex.bible.king.james.extra.TITLE", autoplayTitle);
                        }

                        // playlist load intent the service can use to re-load the playlist
                        Intent loadIntent = Audio177979_PlaylistManager.createLoadIntent(this, "Audio177979_playlist.json");
                        autoplay.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingAutoplay = PendingIntent.getService(this, itemCode, autoplay, 0);

                        // A null PendingIntent is reported with a toast and no download is
                        // started.
                        if (pendingAutoplay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the autoplay flag and PendingIntent to it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingAutoplay);
                            } else {
                                final Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingAutoplay);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio177979_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio177979");
                        }
                    }
                }

                break;
            }
            case 16: {
                // cache pause
                if (audioService != null && playlist != null) {
                    // Pauses only when the selected row is the current track of the playlist the
                    // service is playing, so a menu on another row never pauses something else.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);

                    if (isPlaying) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 17: {
                // cache stop
                if (audioService != null && playlist != null) {
                    // Same guard as the pause case, but sends the stop action.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);

                    if (isPlaying) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        // Deletes the cached copy of the item, through a DELETE intent when the
                        // cache service is not bound.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }

                break;
            }
            case 18: {
                // cache cancel
                if (audioService != null && playlist != null) {
                    boolean resetList = false;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // For the track being played the service also seeks to 0; in both branches the
                    // cached size is reset to 0, and the list is redrawn so the row shows the new
                    // size.
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }

                        resetList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        resetList = true;
                    }

                    // update list with new size for item
                    if (resetList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Both groups play the selected track and log the same play event.
            case 14:
            case 15: {
                // play track
                playTrack(id);

                getEventName();
                getString(R.string.Audio177979_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177979");
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports true, even when its preconditions stopped it from acting.
        return true;
    }

    /** Create menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // show or hide share action based on config
        if (shareActionVisible) {
            // The share action is pinned to the toolbar with a share icon.
            MenuItem shareAction = optionsMenu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // get refresh action so we can start/stop spinner
        if (refreshNeeded) {
            // Keeps a handle on the refresh action for the spinner and starts a spinner that was
            // requested before the menu existed.
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Without an expandable playlist there is nothing to refresh, so the action is removed
            // and the handle cleared.
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, optionsMenu);
    }

    /**
     * Reads the shuffle mode from the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL; valueOf
     * throws on a stored name that is not a ShuffleMode constant, and null is returned only when
     * getPrefs gives null.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return shuffleMode;
    }

    /**
     * Fallback order: preference, then this playlist's mode, then the service's mode, then
     * SEQUENTIAL; the later steps only run when the preference cannot be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to this playlist, to the service's playlist and to the
     * "PLAYLIST_MODE" preference, then updates the icon and shows msg when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            boolean shouldShuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);

            // make sure we're not shuffling already shuffled playlist
            if (shouldShuffle) {
                if (playlist != null) {
                    shouldShuffle = !audioPlaylist.hasSameOrder(playlist);
                }
            }

            if (shouldShuffle) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the repeat mode from the "REPEAT_MODE" key, defaulting to OFF; valueOf throws on a
     * stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }

    /**
     * Same fallback order as getShuffleMode: preference, this playlist, the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service is told through setRepeatMode while this playlist's field is set directly, and
     * the mode is then stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons report to the same click handler, which tells them apart by the which argument;
     * dismissing with back goes to cancelHandler instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Empty or null messages show nothing; the single toast is created lazily with an empty text
     * and then reused.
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

    private void updatePlayButtons(boolean isPlaying) {
        // A true state only counts when the service is playing this playlist, so the pause button
        // never shows for another playlist.
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Exactly one of play and pause is visible once both buttons are found.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Reload or expand the playlist when returning to the activity. */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to the activity refreshes the ads and re-runs the last manager step: an
        // EXPANDED status expands again, a SAVED status loads the file with a maximum age of
        // 86400000 ms, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177979_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /** Bind to the audio service and register the broadcast receivers. */
    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while one is already pending, for example after
        // playTrack has bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action intent doubles as the bind intent for the audio service.
            final Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // all three, so they are registered once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date even before the service connects, which shows the
        // disabled state until onServiceConnected refreshes them.
        updateControls();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** Save the playlist, unbind from the service and unregister the receivers. */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding, which would write the file itself.
        if (playlistExpandable) {
            if (!Audio177979_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // The sync task reads the cache service, so it is cancelled before the unbind below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is also unbound, so a late connection does not outlive this
        // stop.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // onServiceConnected starts the blink again after the next bind if still paused.
        stopTitleBlink();
    }

    /** Clean up. */
    @Override
    public void onDestroy()
    {
        // A track info lookup still running is cancelled so its callback does not act on a
        // finished activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Handle the clicking of a button. */
    @Override
    public void onClick(View view)
    {
        // Play hands this playlist to the service and plays its current index, or index 0 without
        // a playlist; pause and stop send their actions to whatever the service is playing.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // save the playlist in the audio service
                    audioService.setPlaylist(playlist);
                    // disable resume; playlist order may change each time if shuffle enabled
                    audioService.startIndex = 0;
                    int track = (playlist != null ? playlist.getCurrentIndex() : 0);
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", track);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio177979_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177979");
                }

                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            // With the service on this playlist the previous action goes to it; otherwise only
            // this playlist's cursor moves back and the list is redrawn, with no playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            // Mirrors the previous button, advancing the cursor with the MANUAL reason when the
            // service is not playing this playlist.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on,
            // so it turns shuffle off.
            case R.id.indicator_shuffle: {
                String msg = "";
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, msg);

                break;
            }
            case R.id.indicator_repeat: {
                String msg = "";
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newMode = repeatMode;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the toast text names the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, msg);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, msg);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, msg);
                        break;
                    default:
                        break;
                }

                break;
            }
        }
    }

    /** Handle the creation of the specified dialog. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and keeps its inflated view in trackInfoView for
        // onPrepareDialog; dialog 3 is an indeterminate progress dialog shown while the info is
        // being fetched.
        Dialog dlg = null;
        LayoutInflater inflater = null;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next showDialog(3) builds it anew and starts a fresh lookup; without a
                // running loader the cancel changes nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return (dlg);
    }

    /** Prepare the specified dialog for display. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields, and preparing dialog 3 starts the lookup
        // that fills them.
        TextView text = null;
        super.onPrepareDialog(id, dialog);
        View heading = null, line = null;

        switch (id) {
            case 2:
                // Nothing is filled while the dialog is not meant to show or its view does not
                // exist yet.
                if (!showingTrackInfo) {
                    break;
                }

                if (trackInfoView == null) {
                    break;
                }

                text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    // A missing or empty title is replaced by the "track has no title" text.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                line = (View) trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, a separator line and a text, shown together for a
                // non-empty value and hidden together otherwise; artist, album, year, stream and
                // description all follow this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // scroll to previous position after adding description text
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out and the scroll view has its full height.
                            scrollView.post(new Runnable()
                            {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;
            case 3:
                final AudioItem item = pendingItem;

                // Without an item the failure runnable is posted to close dialog 3 and show a
                // toast after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoFailedRunnable(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // Live streams get their metadata page through MetadataLoader, except when this
                // uri is the one recorded as bad, in which case the dialog shows at once with
                // empty metadata and no request is made.
                if (item.type.isLiveStream()) {
                    // check for Shoutcast metadata page
                    if (isNewTrackHtml(item.uri)) {
                        pendingItem = item;
                        MetadataLoader.ResultListener callback = new TrackInfoLoadCallback(this, item);
                        MetadataLoader loader = new MetadataLoader(callback);
                        trackInfoLoader = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        // previous page for this url did not contain metadata
                        showTrackInfo(item, TrackMetadata2.empty());
                    }

                    return;
                }

                // Every other item is looked up by a task whose TrackInfoMetadataCallback closes
                // dialog 3 and opens dialog 2.
                pendingItem = item;

                final MetadataCallback metaCallback = new TrackInfoMetadataCallback(this, item);

                if (item.isAsset()) {
                    // get description from asset
                    trackInfoLoader = new AssetInfoTask(metaCallback);

                    // asset path is relative to the playlist folder, if any
                    try {
                        // An asset path is joined to the playlist folder: folder "audio" and uri
                        // "psalm.mp3" give "audio/psalm.mp3", while a null or empty folder leaves
                        // the uri as it is.
                        String path = item.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        ((AssetInfoTask) trackInfoLoader).execute(new AssetFileDescriptor[]{fd});
                    } catch(IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and the
                        // error runnable shows the dialog with only the item's title and
                        // description.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                    }
                } else {
                    // get description from the stream
                    trackInfoLoader = new StreamInfoTask(metaCallback);
                    ((StreamInfoTask) trackInfoLoader).execute(new String[]{item.uri});
                }

                break;
        }
    }

    /** Check the current shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu item that matches the current shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK and ALL_TRACKS checks the off item.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = R.id.shuffle_mode_off;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }

                MenuItem item = modeMenu.findItem(shuffleModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = modeMenu.findItem(repeatModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle option selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // returns true if handled, for chaining
        boolean handled = false;
        String msg;

        // Items not handled here go to the superclass; the shuffle cases leave handled false, so
        // they reach it too after the mode is set.
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.repeat_mode_off:
                // The repeat items only act when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.refresh:
                // Saves the list position before expanding, so the refreshed list can scroll back
                // to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177979_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177979");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                // This item always answers with the "no current track" toast.
                msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                break;
            case R.id.share:
                msg = "";

                // With a track in the service, the share text is its now playing text, unless that
                // is the "no track" string, followed by the uri of a remote item; otherwise the
                // playlist's current item is formatted.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, text);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += item.uri;
                    }
                } else if (playlist != null) {
                    int id = playlist.getCurrentIndex();

                    if (id != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        msg = formatNowPlaying(item);
                    }
                }

                // An empty text falls back to the title AdGate gives for currentIndex.
                if (msg.length() == 0) {
                    // use the activity content text instead
                    String playing = AdGate.getTitle(this, currentIndex);
                    msg = getString(R.string.listening_to, playing);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
        }

        if (handled) {
            return (handled);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /** Get class names. */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Return the analytics category. */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /** Return the activity title. */
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio177979_activity_title);
    }

    /** Return true if ads are enabled. */
    @Override
    protected final boolean checkAccess()
    {
        // Delegates to the shared helper with the key "none".
        return (helper.isEnabled(this, "none"));
    }

    /** Set the content view. */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Apply colors to views. */
    @Override
    protected final void applyColors(int drawerColor, int textColor)
    {
        // -1 means no drawer color was given, so the background stays unchanged.
        if (drawerColor != -1) {
            backgroundColor = drawerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColor(textColor);
    }

    private void applyThemeColor(int textColor) {
        // -1 takes the text color from the toolbar theme; when that attribute does not resolve,
        // the resource id is 0 and activeColor keeps its previous value.
        if (textColor == -1) {
            // use toolbar theme color, if any
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            activeColor = textColor;
        }

        // The inactive color is derived from the active one, so it is worked out after activeColor
        // is settled.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start out in the inactive color; updateShuffleIcon and
        // updateRepeatIcon tint them for their current modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * True only when the service and a playlist both exist and isSamePlaylist matches the
     * service's playlist with this one; most controls use this to ignore another playlist's
     * playback.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return isPlayingThisPlaylist;
    }

    /**
     * The time view is looked up once and cached; a layout without it makes the call a no-op.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Making the view visible after stopping keeps a pause that ended mid-blink from leaving
        // the time hidden.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * statusText records the text even when the view is missing, because updateControls and the
     * receivers compare against it later.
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

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Brings the playlist in the audio service up to date with the given playlist,
     * keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the track being played: if the service's
        // old playlist does not match, is not the same playlist either, the service is playing
        // something else and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old current index is kept when it still holds the service's current
                    // item; otherwise the item is searched in the new list, by item and then by
                    // uri. With old index 3 still valid, 3 is used; if not, and the item is found
                    // at 5, index 5 is set.
                    int currentIndex = oldPlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            // track not found by item, try its uri
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // disable resume; playlist order may change each time if shuffle enabled
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is not empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs in the background to bring each row's cache flag and status in line with the files on
     * disk and with what the service is playing, returning whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177979 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The activity, its playlist and both services are read from this background thread; the
         * loop checks isCancelled before each row so a cancel in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean foundModified = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int id = 0; id < count && !isCancelled(); ++id) {
                        AudioItem item = activity.playlist.getItem(id);

                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isAvailable(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            // A row marked cached loses that flag when caching is off or its file
                            // is gone; a DOWNLOADED row without the flag gains it when its file
                            // exists, and is reset to NONE when it does not.
                            if (cacheItem.cached) {
                                // cached file is gone or cache disabled
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(path, false);
                                    foundModified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }

                                foundModified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, a row left QUEUED is requested again, but
                            // only for remote files that are not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    // queued but never started; request it again
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING status left on a row that is not the
                                // track being played is set to STOPPED.
                                if (!isPlaying || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    foundModified = true;
                                }
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the row is left
                        // as it is.
                        if (isPlaying && isCurrentTrack) {
                            CacheItem.CacheState state;

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }

                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(path, state);
                            foundModified = true;
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are corrected; playback
                    // statuses are left as they are.
                    final int count = activity.playlist.size();

                    for (int id = 0; id < count && !isCancelled(); ++id) {
                        AudioItem item = activity.playlist.getItem(id);

                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;

                        if (activity.audioCacheService.isAvailable(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }

                            foundModified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return foundModified;
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean foundModified = (Boolean) object;

            // The list is redrawn only when a change was found and the task was not cancelled.
            if (!isCancelled() && foundModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio177979_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177979");
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands a playlist file from a set of string resource parallel arrays.
     */
    private void expandPlaylist() {
        // Builds a playlist with this id, modes and owner class but without adding tracks,
        // publishes it as the manager's current playlist, and starts the manager to expand the
        // four resource arrays into it and save the result to "Audio177979_playlist.json"; the
        // result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177979_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // create new playlist
        expander.id = "Audio177979/playlist_107";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Playlist playlist = expander.build();
        Audio177979_PlaylistManager.setCurrentPlaylist(playlist);

        // playlist manager will broadcast playlist info when error or finished expanding
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177979_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177979_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177979_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177979_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177979_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees the expansion end or fail.
        startRefreshSpinner();
    }

    /* local list view: */

    /**
     * Initializes the list view by refreshing the adapter list.
     */
    private void refreshList() {
        // The first call creates the adapter with this activity as its context menu and click
        // listener; later calls only swap in the current playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177979));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // use explicit instruction if available
                // but only if idle, or paused on another playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);

                // An autoplay request only starts playback when the service is stopped or paused
                // on another playlist, so it never interrupts what is already playing; the request
                // is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayIndex);
                }

                // only do it once
                autoPlayIndex = -1;
            } else if (!expandPending) {
                // Without an autoplay index or a pending expansion there is nothing more to do.
                return;
            } else {
                // but only if idle, or paused on another playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }

            expandPending = false;
        }
    }

    /**
     * Asks the manager to load "Audio177979_playlist.json" with the given maximum age in
     * milliseconds; the reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177979.PlaylistManager.action.LOAD", null, this, Audio177979_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177979_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177979.PlaylistManager.action.SAVE", null, this, Audio177979_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177979_playlist.json");
        // The playlist to save is handed to the manager through its static setter, so it must be
        // set before the service is started.
        Audio177979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, kept apart from the
        // activity-private preferences used for the list position.
        return (getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE));
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // The saved row defaults to 0, the top of the list.
            int index = preferences.getInt("listIndex", 0);

            // show previous selection
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored next to
                        // the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
            // drawable and differ only by tint, inactive for OFF and active for ALL_TRACKS.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color;

            // SEQUENTIAL restores the plain shuffle drawable in the inactive color, while SHUFFLE
            // keeps the current drawable and only changes its tint to the active color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the url differs from the last stream page that had no metadata; a null url gives
     * false.
     */
    private boolean isNewTrackHtml(String url) {
        boolean isNewUrl = false;

        if (url != null) {
            isNewUrl = !url.equals(lastBadHtml);
        }

        return isNewUrl;
    }

    /** Ends the lookup: nothing runs or is pending any more. */
    static void clearTrackInfo(Audio177979 activity) {
        activity.trackInfoLoader = null;
        activity.pendingItem = null;
    }

    static void refreshTrackInfo(Audio177979 activity) {
        // Reset so newly fetched info opens at the top instead of at the previous dialog's scroll
        // offset.
        activity.trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the new info. */
    static void prepareTrackInfoDialog(Audio177979 activity) {
        activity.removeDialog(2);
    }

    /**
     * For live streams: the title gets the current song after a blank line, so item "Radio" with
     * song "Hymn" gives "Radio", an empty line, then "Hymn"; status, listener counts and bitrate
     * go into the stream section one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String text = "";

        // Empty metadata is recognised by comparing the reference with TrackMetadata2.empty(); it
        // leaves just the item title and an empty stream section.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + line + line + metadata.getSongTitle() : item.title;

            // A status of 0 reads as offline and any other value as online.
            text += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            text += line;
            text += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            text += line;
            text += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            text += line;
            text += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            text += line;
            text += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = text;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for live
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The lookup state is cleared at once, while the dialog changes are posted to the handler
        // to run on the thread that created it.
        trackInfoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri differs from lastBadHtml when
                    // this runs.
                    Analytics.logEvent("Audio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /* permission dialogs: */

    private boolean canWriteSettings() {
        // Before API level 23 there is no separate write-settings grant, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no telephony radio; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Stores the pending type and track before asking, because the answer comes back later through
     * onRequestPermissionsResult, which reads them.
     */
    private void requestWritePermission(final int ringtoneType, final int trackId) {
        pendingPermissionType = ringtoneType;
        pendingTrackId = trackId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests an explanation, the confirm dialog shows it first and OK makes
            // the actual request; cancel or dismiss clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first; the permission is requested from the dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionType (1, 2 or 3) is the request code,
                                        // so onRequestPermissionsResult knows which kind of sound
                                        // to set.
                                        ActivityCompat.requestPermissions(Audio177979.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio177979.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
            }
        } else {
            // already have permission
            // just do the operation
            switch (pendingPermissionType) {
                case 1:
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset flags after operation
            pendingPermissionType = -1;
            pendingTrackId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each code 1 to 3 sets its sound only when the first result is a grant; the pending
        // values are reset afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset flags at end of operation
        pendingPermissionType = -1;
        pendingTrackId = -1;
    }

    /**
     * Stores the pending values and explains why write-settings access is needed; OK opens the
     * system screen for this app with request code 50, and cancelling clears the pending values.
     */
    private void requestSettingsPermission(final int ringtoneType, final int trackId) {
        pendingPermissionType = ringtoneType;
        pendingTrackId = trackId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // open system settings UI for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri must name this app's package so the settings screen
                                // opens for it.
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, 50);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackId = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, access is checked again: when it is now granted and a
        // request is pending, the flow goes on to the storage permission; otherwise the pending
        // values are cleared.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackId != -1) {
                        requestWritePermission(pendingPermissionType, pendingTrackId);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackId = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted with read and write access.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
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
     * Connects MetadataLoader's result for a live stream to the activity: a result opens the info
     * dialog through showTrackInfo.
     */
    static final class TrackInfoLoadCallback implements MetadataLoader.ResultListener
    {
        final AudioItem track;
        final Audio177979 activity;

        TrackInfoLoadCallback(final Audio177979 activity, final AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public final void onResult(final TrackMetadata2 trackInfo)
        {
            this.activity.showTrackInfo(this.track, trackInfo);
        }

        /**
         * Recording the uri as lastBadHtml makes isNewTrackHtml false for it, so the next info
         * request for that stream shows empty metadata without fetching the page again.
         */
        @Override
        public final void onError(String html, int status)
        {
            // Only responses with status -3 or -1 keep the stream's uri on the activity as
            // lastBadHtml.
            if (status == -3 || status == -1)
                this.activity.lastBadHtml = this.track.uri;
        }
    }

    /**
     * Receives metadata for an asset or stream: it closes the progress dialog, clears the lookup
     * state, copies the fields into the activity and opens a freshly built info dialog.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback
    {
        final AudioItem track;
        final Audio177979 activity;

        TrackInfoMetadataCallback(final Audio177979 activity, final AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public final void onMetadata(TrackMetadata serviceResponse)
        {
            this.activity.removeDialog(3);

            Audio177979.clearTrackInfo(this.activity);

            this.activity.trackInfoTitle = this.track.title;

            // Now get the other details
            if (serviceResponse != null)
            {
                this.activity.trackInfoArtist = serviceResponse.artist;
                this.activity.trackInfoAlbum = serviceResponse.album;
                this.activity.trackInfoYear = serviceResponse.year;
            }
            else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.track.description;
            Audio177979.refreshTrackInfo(this.activity);
            this.activity.showingTrackInfo = true;
            // Removing dialog 2 before showing it makes onCreateDialog inflate a new view, so no
            // fields from an earlier track remain.
            Audio177979.prepareTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Shown when an asset cannot be opened: the info dialog still opens with the item's title and
     * description only.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final AudioItem track;
        final Audio177979 activity;

        TrackInfoErrorRunnable(final Audio177979 activity, final AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        public final void run()
        {
            this.activity.removeDialog(3);
            Audio177979.clearTrackInfo(this.activity);
            Audio177979.prepareTrackInfoDialog(this.activity);
            this.activity.trackInfoTitle = this.track.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.track.description;
            Audio177979.refreshTrackInfo(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Closes the progress dialog and shows an "unable to get track info" toast without opening the
     * info dialog.
     */
    static final class TrackInfoFailedRunnable implements Runnable
    {
        final Audio177979 activity;

        TrackInfoFailedRunnable(final Audio177979 activity)
        {
            this.activity = activity;
        }

        public final void run()
        {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
