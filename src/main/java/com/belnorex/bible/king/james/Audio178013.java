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
import java.lang.ref.WeakReference;

/**
 * The class is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so taps on rows end up in onItemClick and long
 * presses in onCreateItemContextMenu and onContextItemSelected. Almost all playback work is
 * delegated to the bound service; this class mostly keeps the screen in step with it and with the
 * playlist manager's broadcasts.
 */
public class Audio178013 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Ad helper
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Its only use is as the second argument to adHelper.isEnabled inside checkAccess.
     */
    private static final String STATION_PACKAGE = "none";

    // Permissions
    private static final int RQ_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The request codes 1, 2 and 3 double as pendingRingtoneType values and as the permission
     * request code, so setSoundWithPermission and onRequestPermissionsResult can map each one back
     * to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM without storing anything
     * else.
     */
    private static final int RQ_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    /**
     * Group ids 1, 2 and 3 in the context menu line up with these three codes one to one, which
     * keeps the menu handler simple.
     */
    private static final int RQ_PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to continue a pending sound assignment once that screen
     * returns.
     */
    private static final int RQ_CALL_SYSTEM_SETTINGS = 50;

    // Log
    private static final String TAG = "Audio";

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs shown with showDialog and dropped with removeDialog: the info
     * dialog and the indeterminate progress dialog shown while metadata loads. onCreateDialog and
     * onPrepareDialog both switch on these two values.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Playlist filenames
    private static final String PLAYLIST_FILENAME = "Audio178013_playlist.json";

    // Saved state
    String trackInfoTitle;
    /**
     * The trackInfo fields hold the text the info dialog shows. showTrackInfo or
     * Audio178013MetadataCallback fill them, onPrepareDialog reads them, and they go through the
     * instance-state Bundle so a recreated screen can show the same dialog again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle. refreshPlaybackUi and the broadcast receiver compare it
     * with the no_track string to decide whether to fetch or blank the title, and
     * onSaveInstanceState stores it as StatusText.
     */
    private String trackTitle;
    /**
     * URI of the last live stream whose metadata lookup failed with error code -1 or -3.
     * isDifferentFromLastBad checks it so the same stream is not queried again. The field is
     * volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    // Arguments
    private int autoPlayTrack = -1;

    // Track info
    AudioItem pendingInfoItem;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, reset to 0 for each new lookup, and applied again by a posted scrollTo
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The metadata lookup in flight. The progress dialog's cancel listener and onDestroy cancel
     * it, and each completion path sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog should be up. The dialog's OK and cancel listeners clear it, and
     * onPrepareDialog leaves the dialog unfilled when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Layout inflated in onCreateDialog for the info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Cache
    private AudioCacheService audioCacheService;
    /**
     * A new task is created each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when cacheConnection connects; onStart binds the cache only when it is false, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    // Misc
    private ImageButton playButton;
    /**
     * Play and pause sit in the same spot. updatePlayPauseButtons shows one and sets the other to
     * GONE, and both are looked up lazily the first time they are needed.
     */
    private ImageButton pauseButton;

    /**
     * The playlist this screen lists. After onServiceConnected or a playlist broadcast it can be
     * the very object the service holds. isQueueActive compares it with the service's playlist to
     * decide whether service events concern this screen.
     */
    private Playlist playlist;
    /**
     * Taken from binder.serviceRef.get(), so it can be null even after the connection arrives;
     * nearly every use checks it first. onDestroy sets it back to null.
     */
    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives, and bindRequested as soon as bindService is
     * called. onStart skips binding while either is set, and onStop unbinds when either is set, so
     * a bind that is still pending is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection for AudioService. On connect it stores the service, refreshes the controls,
     * reconciles the playlists, consumes any autoplay request and redraws the indicators, in that
     * order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back a ServiceBinder whose serviceRef points at the running
            // service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist hand-over below, so when the service
            // is still on another playlist the UI shows the reset no_track state until playback of
            // this list starts.
            refreshPlaybackUi();

            // If the service reconnects while paused on this screen's playlist, the current-time
            // label starts blinking, as it does when a Paused broadcast arrives.
            if ((audioService != null) && isQueueActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            // Gives the service this screen's playlist when it has none or an empty one. When the
            // service already holds the same playlist, the screen adopts the service's instance
            // instead and passes it to the adapter, so both sides share one current index and one
            // player state.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // An explicit track index from the launching intent wins over pendingAutoPlay.
                // Both are consumed here, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn now because getShuffleMode and getRepeatMode fall back to
            // the service's modes when the preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; onStop still checks bindRequested before it unbinds.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. Each connect points the service at the shared cache file
     * and starts a new CacheSyncTask to bring the rows' cache records in line with disk and with
     * playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared audio_cache.dat becomes the current file, then mergeAndDelete is called
            // with this screen's own cache file name.
            String cacheFilename = "audio_cache.dat";
            audioCacheService.setCurrentFile(cacheFilename);
            audioCacheService.mergeAndDelete("Audio178013_cache.dat");
            // The task's activity field must be set before execute, because doInBackground reads
            // the playlist, the services and cachedFileExists through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio178013.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped along with the binding.
            trackInfoLoader = null;
        }
    };
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last controls colour passed to applyColors other than 0xFFFFFFFF; it is used as
     * the music_controls background.
     */
    private int controlsColor;
    private int lastRotation = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady
     * remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can start it. Both go through the saved-state Bundle.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null while the menu is not built or the refresh action is removed;
     * startRefreshProgress and stopRefreshProgress test it.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onCreate loads, whether onStop saves and whether onRestart reloads or
     * expands.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;

    // Intents
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while registered; onStart registers a receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    private boolean pendingAutoPlay;
    /**
     * Switches for the context menu. onCreateItemContextMenu adds an entry only when its switch is
     * on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses between showing the toolbar share item as an action and removing it from the menu.
     */
    private boolean showShareAction = true;

    // Pending permission request
    private int pendingRingtoneType = -1;
    /**
     * The sound type and row waiting on a permission; -1 in both means nothing is pending. They
     * survive the trip through the permission dialog or the system settings screen and are reset
     * after each attempt, whether it succeeded, failed or was cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Passed to AdGate.getTitle when share text has to fall back to a station title.
     */
    int lastPlayedIndex = -1;
    private TrackInfoLoader trackInfoLoader;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private TextView timeTotalView;
    /**
     * Current phase of the blinking time label; the blink task flips it on every run.
     */
    private boolean timeVisible = false;

    /**
     * A single Toast is kept and only its text changes, so quick mode changes reuse one toast
     * instead of making a new one each time.
     */
    private Toast toast = null;

    /**
     * Default tints until applyThemeColors derives them. controlTint colours the buttons, labels
     * and active indicators; indicatorTint colours indicators whose mode is off.
     */
    private int controlTint = 0xDFFFFFFF;
    private int indicatorTint = 0xDFFFFFFF;

    /**
     * Created with the thread that builds the activity, so runnables posted to it from metadata
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current-time label between visible and invisible, which makes it
            // blink while playback is paused. stopBlinking stops the timer and forces the label
            // visible again.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing. It copies the position into the seek bar and
     * the label, and posts itself again only while isPlaying is true, so the loop ends by itself
     * on pause or stop. A position of -1 means unknown and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // If the service is gone or the seek bar has been dropped, as onStop does, the poll
            // just stops without posting again.
            if (audioService != null) {
                if (seekBar != null) {
                    int milliSecs = audioService.getPosition();
                    if (milliSecs != -1) {
                        seekBar.setProgress(milliSecs);
                        setCurrentTimeText(TimeFormatter.format(milliSecs));
                    } else {
                        seekBar.setProgress(milliSecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", skipping absent fields, and appends the URL when
     * isRemote() is true. With no title only the URL is used. For example, title T, artist A
     * and year Y give "T (A, Y)". A null item still yields the listening_to string, with an empty
     * argument.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String trackText = "";
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                trackText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Counts the non-empty artist, album and year fields; no parentheses are added
                // when the count is 0.
                int trackFieldCount = 0;
                if ((artist != null) && (artist.length() > 0)) {
                    ++trackFieldCount;
                }
                if ((album != null) && (album.length() > 0)) {
                    ++trackFieldCount;
                }
                if ((year != null) && (year.length() > 0)) {
                    ++trackFieldCount;
                }
                if (trackFieldCount > 0) {
                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasYear = (year != null) && (year.length() > 0);
                    trackText += " (";
                    // Whichever present field comes first opens the parentheses, and each later
                    // one is prefixed with ", ". Artist A and album B give "(A, B)", and album B
                    // with year Y gives "(B, Y)".
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // Remote items also get their URI after a space, so title T with remote URI U
                // gives "T U".
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // With no title the URI alone is used; when that is empty too, the result stays
                // empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackText = item.uri;
                }
            }
            result = trackText;
        }

        // The built text is placed into the listening_to format string, which is what callers
        // receive.
        return getString(R.string.listening_to, result);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet it sets startProgressWhenReady instead, and onCreateOptionsMenu calls back here once
     * refreshItem exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also drops a progress request that was made before the menu existed.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and brings every playback control in line with the service. With no
     * service, or with the service on another playlist, everything resets to 0:00 and no_track and
     * the rows are redrawn. Otherwise it sets the range, position, times and title from the
     * service, starts the poll while playing, and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isQueueActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        String infoText;
        if (audioService.hasTrack()) {
            // The seek range is the track duration in milliseconds, the same unit the position
            // uses, so progress and position map one to one.
            seekBar.setMax(audioService.getDuration());

            // The title is fetched again only when none is shown yet or the no_track placeholder
            // is shown. playTrack sets trackTitleView to null to force this fetch, while a title
            // set by a broadcast is not overwritten.
            if ((trackTitleView == null) || (trackTitle == null) || trackTitle.equals(getString(R.string.no_track))) {
                String title;
                title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            String currentTime;
            int milliSecs = audioService.getPosition();
            if (milliSecs != -1) {
                seekBar.setProgress(milliSecs);
                currentTime = TimeFormatter.format(milliSecs);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            int duration = audioService.getDuration();
            if (duration != -1) {
                infoText = TimeFormatter.format(duration);
            } else {
                infoText = "0:00";
            }
            setTotalTimeText(infoText);

            // Starts the one-second poll; on later ticks progressRunnable keeps itself going.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags seek, and only when the service is on this screen's playlist. The label
        // follows the drag in either case; for example, dragging to 65000 shows 1:05 if
        // TimeFormatter formats minutes and seconds.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    if (isQueueActive()) {
                        audioService.seekTo(progress);
                    }
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        // The pause button shows only when the service is playing this screen's playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist goes to Audio178013_PlaylistManager through its static setCurrentPlaylist; only
     * the file name travels in the SAVE intent, so the setter runs before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178013.PlaylistManager.action.SAVE", null, this,
                Audio178013_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio178013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time label has been looked up. Otherwise it stops the timer
     * and makes sure the label ends up visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            if (timeCurrentView != null) {
                blinkTask.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are consulted only when
     * getPrefs returns null. Because loadRepeatPref falls back to OFF for a missing key, a fresh
     * install reads OFF from the preferences rather than the playlist's own mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Same order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL when the
     * key is missing, then the playlist, the service and finally SEQUENTIAL when there are no
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or outside dismissal goes to cancelListener, so
     * callers must reset their pending state in both places.
     */
    private void showConfirmDialog(String prompt,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Playing counts only when the service is on this screen's playlist, so playback started from
     * another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isQueueActive();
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

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service builds from that name. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings each playlist row's cache record in line with what is on disk
     * and what the service is playing. It returns Boolean true when any record changed, so
     * onPostExecute redraws the list. Because the AsyncTask is raw, params and result are plain
     * Objects.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reaches all screen state through this
         * reference.
         */
        Audio178013 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist listPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // With no playlist or no cache service nothing is checked and false is returned.
            if ((listPlaylist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next one.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownloadNext = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The service's current item is matched against rows only when the service
                    // holds the same playlist. Otherwise AudioItem.empty() is used as the item to
                    // compare rows against.
                    boolean sameQueue = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem queueItem;
                    if (sameQueue) {
                        queueItem = audioService.getCurrentItem();
                    } else {
                        queueItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem serverItem = activity.playlist.getItem(i);
                        if (serverItem != null) {
                            String serverUrl = serverItem.uri;
                            boolean serverCurrent = serverItem.isSameAs(queueItem);

                            // Rows the cache service has no record for are skipped by this block,
                            // but can still receive a state below if they are the service's
                            // current item.
                            if (activity.audioCacheService.isAvailable(serverUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(serverUrl);

                                // Validate cache flags
                                if (cacheItem.cached) {
                                    // A cached flag stays only when caching is on and the file
                                    // still exists; otherwise it is cleared. A DOWNLOADED record
                                    // without the flag becomes cached when the file is there, or
                                    // is reset to NONE.
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(serverUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(serverUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(serverUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Validate cache states
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows are downloaded only when auto-download is on, and
                                // never for items that are not downloadable or are live streams.
                                if (autoDownloadNext && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (serverItem.isDownloadable() && !serverItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(serverItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    if (!sameQueue || !serverCurrent) {
                                        activity.audioCacheService.setItemStatus(serverUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row then takes STREAMING, PLAYING or PAUSED
                            // from the live service state. In any other state the loop moves on
                            // without marking a change. For example, with the service paused on
                            // row 3, row 3 becomes PAUSED and changed becomes true.
                            if (sameQueue && serverCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(serverUrl, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked; playback states are
                    // left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem serverItem = activity.playlist.getItem(i);
                        if (serverItem != null) {
                            String serverUrl = serverItem.uri;
                            if (activity.audioCacheService.isAvailable(serverUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(serverUrl);
                                // A cached row whose file still exists with caching on is left
                                // alone; otherwise its flag is cleared.
                                if (cacheItem.cached) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(serverUrl, false);
                                } else {
                                    // An uncached row is touched only when its state is
                                    // DOWNLOADED; it becomes cached when the file is present, or
                                    // NONE when it is not.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(serverUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(serverUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the two updates above, so changed
                                // reports a real write.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the pass ran to the end, changed something, and the
            // list view still exists.
            if (!isCancelled() && changed && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 0xFFFFFFFF is treated as unset for the controls colour, so the controls bar keeps its
     * background. The primary colour is passed on to applyThemeColors, which applies the same rule
     * for the toolbar colour.
     */
    @Override
    protected final void applyColors(int controlsColor, int primaryColor) {
        if (controlsColor != 0xFFFFFFFF) {
            this.controlsColor = controlsColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Finishes a live-stream lookup. It clears the pending state at once, then on the handler's
     * thread closes the progress dialog, fills the info fields and shows the info dialog.
     * Non-empty metadata adds the song title under the item title, plus status, listener, peak,
     * max and bitrate lines; null or empty metadata leaves just the title and description. Artist,
     * album and year are blanked on both paths.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            Runnable showDialog = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    if ((info != null) && (info != TrackMetadata2.empty())) {
                        String title = item.title;
                        // The song title goes two line separators under the item title, so item T
                        // with song S shows T, a blank line, then S.
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // Any non-zero status picks the online text; 0 picks the offline text.
                        String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
                        String text = statusText + lineSep
                                + listenersText + lineSep
                                + peakText + lineSep
                                + maxText + lineSep
                                + bitrateText;
                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label is chosen by whether the item's URI differs from
                    // lastBadHtml.
                    String label;
                    if (isDifferentFromLastBad(item.uri)) {
                        label = "Valid 7.html";
                    } else {
                        label = "Invalid 7.html";
                    }
                    Analytics.logEvent(TAG, "Show Track Info", label);
                }
            };
            handler.post(showDialog);
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Starts the next info dialog at the top; onPrepareDialog scrolls to this value.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies one shuffle mode in four places: the screen's playlist, the service's playlist, the
     * indicator and the PLAYLIST_MODE preference, then shows the prompt if one is given. The
     * service's list is shuffled only when it is not already in the same order as the freshly
     * shuffled local list. Switching to SEQUENTIAL only sets the mode; neither list is reordered
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
        // Set playlist order
        Playlist trackList = playlist;
        if (trackList != null) {
            trackList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                trackList.shuffle();
            }
        }

        // Let the service know of the new mode
        AudioService playbackService = audioService;
        if (playbackService != null) {
            Playlist serviceList = playbackService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if ((trackList == null) || !serviceList.hasSameOrder(trackList)) {
                        serviceList.shuffle();
                    }
                }
            }
        }

        // Set the shuffle indicator to on or off
        updateShuffleIndicator(shuffleMode);

        // Save new mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key first, so from here on it reports the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display the new shuffle state
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the indicator tint, and SHUFFLE keeps the current icon
     * in the control tint. Any other value resets the icon and the indicator tint and returns
     * before the shared setColorFilter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tintValue;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintValue = indicatorTint;
                    break;
                case SHUFFLE:
                    tintValue = controlTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator tint. ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS the plain icon, both ending in the control tint set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tintValue;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintValue = indicatorTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintValue = controlTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintValue = controlTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the screen's playlist, the indicator
     * and the REPEAT_MODE preference, and finally shows the prompt if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        AudioService playbackService = audioService;
        if (playbackService != null) {
            playbackService.setRepeatMode(repeatMode);
        }

        Playlist trackList = playlist;
        if (trackList != null) {
            trackList.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        // Display the new repeat state
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * A null URL returns false, so an item without a URI is treated like a known failing stream
     * and gets no network lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Empty or null prompts are ignored. The Toast is made once with empty text and reused, with
     * only its text replaced.
     */
    private void showToast(String prompt) {
        if ((prompt != null) && (prompt.length() > 0)) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending type and row, then makes sure WRITE_EXTERNAL_STORAGE is granted. If a
     * rationale is due, a confirm dialog asks first; OK requests the permission, while Cancel or
     * back clears the pending state. If no rationale is due, the request goes straight out. The
     * request code is the sound type, so onRequestPermissionsResult can finish the job.
     */
    private void setSoundWithPermission(int requestType, int index) {

        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio178013.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio178013.this.pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio178013.this.pendingRingtoneType = -1;
                                        Audio178013.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio178013.this.pendingRingtoneType = -1;
                                Audio178013.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio178013.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Already granted: the sound is set now and the pending state cleared. A type other
            // than 1, 2 or 3 just clears it.
            switch (requestType) {
                case RQ_PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RQ_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RQ_PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older devices report true here.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending type and row, then asks to open the system write-settings screen for this
     * package. The answer comes back to onActivityResult with RQ_CALL_SYSTEM_SETTINGS; declining
     * or cancelling clears the pending state instead.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, RQ_CALL_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Assumes a phone when there is no TelephonyManager, and reports no phone only when the phone
     * type is PHONE_TYPE_NONE, as on a Wi-Fi-only tablet.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhoneHardware = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneHardware = false;
            }
        }
        return hasPhoneHardware;
    }

    /**
     * Looks the label up once and caches it; the text is dropped quietly when the layout has no
     * such view.
     */
    private void setTotalTimeText(String infoText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(infoText);
        }
    }

    /**
     * controlTint comes from the toolbar colour, or, when that is 0xFFFFFFFF and a toolbar theme
     * is set, from that theme's text colour; with neither, the previous value stays. indicatorTint
     * is the theme's secondary text colour, falling back to controlTint. Then the transport
     * buttons and both indicators are tinted and the title and time labels coloured.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor != 0xFFFFFFFF) {
            controlTint = toolbarColor;
        } else {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                controlTint = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        }
        indicatorTint = controlTint;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId), controlTint);
        }
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView;
        timeView = (TextView) findViewById(R.id.track_title);
        if (timeView != null) {
            timeView.setTextColor(controlTint);
        }
        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlTint);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlTint);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the row
     * is valid, that the track is not a live stream and, for ringtones, that the device has a
     * phone radio. Each failure shows a long toast. On success it starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            Playlist trackList = playlist;
            if (trackList != null) {
                AudioItem item = null;
                if (trackList.isValidIndex(index)) {
                    item = trackList.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int errorStringId = R.string.unable_to_set_live_stream;
                        String soundName = getSoundTypeName(soundType);
                        String errorText = getString(errorStringId, soundName);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, errorText, duration).show();
                    } else {
                        boolean hasPhoneHardware = hasPhoneHardware();

                        boolean proceed = true;
                        // Only ringtones need a phone; notification and alarm sounds go ahead on
                        // devices without telephony.
                        if (!hasPhoneHardware && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            int errorStringId = R.string.unable_to_set_ringtone_on_wifi;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, errorStringId, duration).show();
                            proceed = false;
                        }
                        if (proceed) {
                            Context context = this;
                            Intent intent = new Intent(context, SetRingtoneService.class);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            String folder = trackList.folder;
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    int errorStringId = R.string.error_could_not_get_selected_item;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, errorStringId, duration).show();
                }
            } else {
                int errorStringId = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, errorStringId, duration).show();
            }
        } else {
            int errorStringId = R.string.unable_to_set_no_external_storage;
            String soundName = getSoundTypeName(soundType);
            String errorText = getString(errorStringId, soundName);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, errorText, duration).show();
        }
    }

    /**
     * Looks the label up once and caches it; the blink task also works on this cached view.
     */
    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * True only when this screen's playlist is the one loaded in the service. It gates nearly all
     * playback UI updates and decides whether prev and next go to the service or just move the
     * local cursor.
     */
    private boolean isQueueActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * External storage must be in the MEDIA_MOUNTED state; read-only or removed storage fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Posted when an asset file cannot be opened. It shows the info dialog with empty metadata
     * through showTrackInfo, which also closes the progress dialog.
     */
    class AssetErrorRunnable implements Runnable {
        private AudioItem item;
        private WeakReference<Audio178013> outerRef;

        AssetErrorRunnable(final Audio178013 outer, AudioItem item) {
            // The screen is reached through a WeakReference, and run does nothing once it has been
            // collected.
            outerRef = new WeakReference<Audio178013>(outer);
            this.item = item;
        }

        @Override
        public void run() {
            Audio178013 outer = outerRef.get();
            if (outer != null) {
                outer.showTrackInfo(item, TrackMetadata2.empty());
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item: it closes the progress
     * dialog and shows a could-not-get-item toast.
     */
    class NoItemRunnable implements Runnable {
        private WeakReference<Audio178013> outerRef;

        NoItemRunnable(final Audio178013 outer) {
            outerRef = new WeakReference<Audio178013>(outer);
        }

        @Override
        public void run() {
            Audio178013 outer = outerRef.get();
            if (outer != null) {
                outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(outer, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service's queue does not
     * match the old screen playlist but is the same playlist as the new one, the current track is
     * carried over; if it belongs to a different playlist, the method returns without touching the
     * service. When the service has no queue, the new playlist is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist queuePlaylist = audioService.getPlaylist();
            if (queuePlaylist != null) {
                Playlist.prepare();
                if (!queuePlaylist.matches(playlist)) {
                    if (!queuePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The queue's index is kept when the item there is the service's current item.
                    // Otherwise the service item is looked up in the new list by equality, then by
                    // URI. For example, a track at row 4 that the new list places at row 6 becomes
                    // current index 6.
                    int currentIndex = queuePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(queuePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Player state is copied over so saveListPosition and the rows reflect what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored shuffle and repeat modes, pass it to the service, and rebuild the list and
     * indicators. LOADED also saves the playlist and refreshes the playback UI. NOT_LOADED starts
     * an expansion from resources, and the end of an expansion or an ERROR_EXPANDING status stops
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sameQueue;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one about to be replaced.
                sameQueue = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the playlist changes, so a missing preference falls
                // back to the old playlist's modes, which the new one then inherits.
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                Playlist updated = Audio178013_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service was on the old list, it is pointed at the new instance even
                    // if syncServicePlaylist returned early.
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Mirrors onServiceConnected: a service paused on this list starts the time
                    // label blinking again after the refresh.
                    if ((audioService != null) && isQueueActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameQueue = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio178013_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the extra is not the name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist built from an expander with no tracks added, carrying id,
     * modes and owner. It then asks the manager to expand it from the file, title, description and
     * type arrays and to save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178013.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio178013_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the resource-built playlist in onCreate.
        expander.id = "Audio178013/playlist_134";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio178013_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178013_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178013_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178013_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178013_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and after that only swaps its playlist, then restores
     * the scroll position. Any autoplay request plays only when the service is stopped, or paused
     * on another playlist, so a track already playing or paused here is not restarted. With no
     * service yet, as in onCreate, the request is left for onServiceConnected.
     */
    private void setupTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178013);
            trackList.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is consumed even when playback was not started, so it is
                // tried only once.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The file name is not tied to this class, unlike the per-activity getPreferences file used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int index;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. When there is a
     * playlist it also stores the player state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if (prefEdit != null) {
                    prefEdit.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState playbackState = playlist.playerState;
                        String state = playbackState.name();
                        prefEdit.putString("playerState", state);
                        int track = playlist.getCurrentIndex();
                        prefEdit.putInt("currentTrack", track);
                    }
                    prefEdit.commit();
                }
            }
        }
    }

    @Override
    protected final boolean checkAccess() {
        // Access is decided by adHelper with STATION_PACKAGE.
        return adHelper.isEnabled(this, STATION_PACKAGE);
    }

    /**
     * Marks the row current, loads the playlist into the service, and starts it with the play
     * action and the row index. When not yet bound, it binds with the same intent and the UI
     * refreshes on connect; otherwise it refreshes now. It returns quietly when the adapter has no
     * item at that index or there is no service, after the current index has already been set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view makes the next refreshPlaybackUi fetch the new track's
        // now-playing text.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Remembers the text even when the view is missing, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value.
     * Every caller in this class passes only those three types.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty; super is not called
    }

    /**
     * Ignores every broadcast while the service is not on this screen's playlist. STATE_CHANGED
     * updates buttons, blinking, title and seek bar by state and then redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows the message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState playState;
            String action = intent.getAction();
            if (!isQueueActive()) {
                return;
            }
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                playState = AudioService.PlaybackState.valueOf(stateName);
                switch (playState) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        // Preparing already shows the pause button and resets the position to 0:00
                        // before audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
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
                        // A stopped service blanks the title unless the placeholder is shown,
                        // which stays.
                        if (trackTitle != null) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Playing does a full refresh, which also restarts the one-second poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their playing markers follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                String text;
                // Empty text shows the placeholder. While the service is stopped, real text is
                // shown only if the placeholder is currently up; otherwise the title is blanked.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    text = nowPlaying;
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (trackTitle != null) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio178013_activity_title);
        Analytics.trackEvent(TAG, "Play", "Audio178013");
    }

    @Override
    protected final String getActivityTitle() {
        int resId = R.string.Audio178013_activity_title;
        return getString(resId);
    }

    @Override
    protected final String getActivityType() {
        return TAG;
    }

    @Override
    public final String[] getActivityClasses() {
        int resId = R.array.activity_000_classes;
        return getResources().getStringArray(resId);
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
     * After the system settings screen returns, a pending request goes on through
     * setSoundWithPermission, which checks storage permission next, but only if writing settings
     * is now allowed. Otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQ_CALL_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls, list and saved state, then gets a playlist: it asks the manager to load
     * it if expandable, builds it from resources if not, or waits when the manager is already
     * loading. It also sets the volume stream, loads the content ad and applies the theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio178013_activity_title);
        // Replaces the stub with the music_controls layout. setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout, which applyColors then looks up.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            int res = R.layout.music_controls;
            controlsStub.setLayoutResource(res);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedLayout = controlsStub.inflate();
            if (inflatedLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // This activity handles clicks for play, pause, prev, next and both indicators; onClick
        // tells them apart by view id.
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list and its layout manager must exist before setupTrackList and restoreListPosition
        // run below.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Restore saved state
        boolean showInfo = false;
        // Restores the info dialog state, lastBadHtml, the title and the refresh flags. A lookup
        // that was still running also counts as showing info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            // Restore toolbar refresh button state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Restore state
        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch, so recreating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable playlist is requested with a
        // maximum age of 86400000 ms, which is 24 hours, or 0 while info is being shown or
        // fetched.
        if (!Audio178013_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178013_track_types, R.array.Audio178013_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (!showingTrackInfo && !showInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    // While showing or getting track info, use the previously loaded playlist regardless of age
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, and the list is set up right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio178013/playlist_134";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio178013_track_files,
                        R.array.Audio178013_track_titles, R.array.Audio178013_track_descriptions,
                        R.array.Audio178013_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                setupTrackList();
            }
        } else {
            // The manager is already loading: the expandable flag is recomputed only on a fresh
            // launch, and refresh progress shows while it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178013_track_types, R.array.Audio178013_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio178013_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xFFFFFFFF makes applyThemeColors take its tints from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Builds the two managed dialogs. The Activity keeps a created dialog until removeDialog, so
     * prepareTrackInfoDialog removes the info dialog to get a freshly inflated view for each
     * result.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Each creation replaces trackInfoView, which onPrepareDialog and
                // onSaveInstanceState then use.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later onPrepareDialog
                        // will not fill a dismissed dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending item, so a recreated screen will not restart it.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and the service reference dropped, before the
        // superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so they survive even if the
        // process is stopped later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog text, the pending lookup item, lastBadHtml, the refresh flags and the
     * title for onCreate to restore. The scroll offset is saved only while the info dialog is up
     * and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state
        if (pendingInfoItem != null) {
            AudioItem info = pendingInfoItem;
            outState.putParcelable("GettingTrackInfo", info);
        }
        String html = lastBadHtml;
        outState.putString("LastBad7Html", html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save toolbar refresh button state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Playlist expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // State text
        outState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconsidered on return. An EXPANDED status runs the
        // expansion again, and a SAVED status reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178013_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Inflates the list menu. The share item is shown as an action or removed depending on
     * showShareAction. The refresh item is kept only when needRefreshAction is set, and a progress
     * request deferred by startRefreshProgress is started now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu view
        MenuInflater menuInflater = getMenuInflater();
        int menuResId = R.menu.audio_list_options_menu;
        menuInflater.inflate(menuResId, menu);

        // Set item states
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            int resId = R.id.refresh;
            menu.removeItem(resId);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes: any shuffle mode but SEQUENTIAL
     * checks the on entry, and an unmatched repeat mode leaves off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int resId = R.id.shuffle_mode;
        MenuItem menuItem = menu.findItem(resId);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subResId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    subResId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(subResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        resId = R.id.repeat_mode;
        menuItem = menu.findItem(resId);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(subResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked. The request code is the sound type set by
     * setSoundWithPermission, and the pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RQ_PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RQ_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RQ_PERMISSION_REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row position, which onContextItemSelected reads back. Rows outside the
     * playlist get no entries, and the ringtone entry needs phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneHardware()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position; -1 goes to the superclass. Sound groups ask for
     * write-settings access first and then storage permission, share sends plain text, 6 starts an
     * info lookup, and 11 to 19 drive the cache and playback services. Every handled group returns
     * true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = null;
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RQ_PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RQ_PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RQ_PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(RQ_PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RQ_PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(RQ_PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // Share text comes from buildListeningText, with the AdGate station
                            // title as the fallback when it is empty.
                            String text = buildListeningText(item);
                            if (text.length() == 0) {
                                int listeningToId = R.string.listening_to;
                                String stationName = AdGate.getTitle(this, lastPlayedIndex);
                                text = getString(listeningToId, stationName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            int errorStringId = R.string.error_could_not_get_selected_item;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, errorStringId, duration).show();
                        }
                    } else {
                        int errorStringId = R.string.error_no_playlist;
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, errorStringId, duration).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // The progress dialog's onPrepareDialog starts the lookup for this item.
                        pendingInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Download then play: builds a play intent for this row carrying the playlist id, the
            // manager prefix and a pending load intent. This is wrapped in a PendingIntent and
            // passed to startDownload, or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent when
            // the cache service is not bound.
            case 11: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator stop PendingIntents for different
                        // rows from being matched and reused, since extras are not part of
                        // PendingIntent matching.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio178013_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio178013_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent startPlayingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (startPlayingIntent != null) {
                            if (audioCacheService != null) {
                                String url = item.uri;
                                audioCacheService.startDownload(url, false, true, startPlayingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", startPlayingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio178013_activity_title);
                            Analytics.trackEvent(TAG, "Play", "Audio178013");
                        } else {
                            int errorResId = R.string.error_unable_to_start_audio_service;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, errorResId, duration).show();
                        }
                    }
                }
                break;
            }
            // Download only: through the bound cache service when present, otherwise through a
            // DOWNLOAD intent with autoplay off.
            case 12: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getString(R.string.Audio178013_activity_title);
                Analytics.trackEvent(TAG, "Play", "Audio178013");
                break;
            }
            // Pause and stop are sent only when the service is on this screen's playlist and the
            // row is valid; other rows are ignored.
            case 16: {
                AudioService service = audioService;
                if ((service != null) && (playlist != null)) {
                    boolean pause = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (pause) {
                        pause = playlist.isValidIndex(position);
                    }
                    if (pause) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                AudioService service = audioService;
                if ((service != null) && (playlist != null)) {
                    boolean stop = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (stop) {
                        stop = playlist.isValidIndex(position);
                    }
                    if (stop) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // On the active playlist the track is sought back to 0 and its cached size reset.
            // Otherwise only the cached size is reset, which needs the cache service. The rows are
            // redrawn whenever either happened.
            case 18: {
                AudioService service = audioService;
                if ((service != null) && (playlist != null)) {
                    boolean queueUpdatedInPlace = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (queueUpdatedInPlace) {
                        queueUpdatedInPlace = playlist.isValidIndex(position);
                    }
                    if (queueUpdatedInPlace) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        queueUpdatedInPlace = true;
                    }
                    if (queueUpdatedInPlace) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                            startService(intent);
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

    /**
     * The maximum age in milliseconds tells the manager how old a saved file it may use; the
     * outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178013.PlaylistManager.action.LOAD", null, this,
                Audio178013_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Refresh saves the list position and then expands. Share builds text from the service's
     * now-playing text plus any remote URI, or from the playlist's current item, falling back to
     * the station title. The shuffle and repeat entries apply the chosen mode without a toast, and
     * the repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio178013_activity_title);
                String actionName = "Refresh";
                Analytics.trackEvent(TAG, actionName, "Audio178013");
                Analytics.logEvent(TAG, actionName, null);
                break;
            }
            case R.id.stop: {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    text = buildListeningText(item);
                }
                if (text.length() == 0) {
                    int listeningToId = R.string.listening_to;
                    String stationName = AdGate.getTitle(this, lastPlayedIndex);
                    text = getString(listeningToId, stationName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track: {
                int errorStringId = R.string.no_current_track;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, errorStringId, duration).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String prompt = null;
                setShuffleMode(shuffleMode, prompt);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String prompt = null;
                setShuffleMode(shuffleMode, prompt);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String prompt = null;
                    setRepeatMode(repeatMode, prompt);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String prompt = null;
                    setRepeatMode(repeatMode, prompt);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String prompt = null;
                    setRepeatMode(repeatMode, prompt);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Play hands this playlist to the service and plays its current index. Prev and next go to the
     * service when the queue is active, and otherwise only move the local cursor and redraw. The
     * shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio178013_activity_title);
                String actionName = "Play";
                Analytics.trackEvent(TAG, actionName, "Audio178013");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Without an active queue the screen's playlist cursor moves and the highlighted row
            // changes, but nothing plays.
            if (isQueueActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int errorStringId = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, errorStringId, duration).show();
            }
        } else if (id == R.id.next) {
            if (isQueueActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                playlist.next(reason);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int errorStringId = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, errorStringId, duration).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String prompt = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, prompt);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String prompt = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, prompt);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String prompt;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    prompt = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, prompt);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    prompt = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, prompt);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    prompt = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, prompt);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on every show. For the info dialog it fills title, artist, album, year, status and
     * description, hiding each section's heading, line and text when its value is empty. For the
     * progress dialog it starts the lookup that fits pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    String text = getString(R.string.track_has_no_title);
                    String title = trackInfoTitle;
                    if ((title != null) && (title.length() > 0)) {
                        text = title;
                    }
                    textView.setText(text);
                }

                View headingDivider, divider;
                headingDivider = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingDivider = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingDivider = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingDivider = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content, when the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable trackInfoScroller = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(trackInfoScroller);
                        }
                    }
                } else {
                    if (headingDivider != null) {
                        headingDivider.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams use MetadataLoader unless this URI is the last one that failed,
                    // in which case the dialog opens with empty metadata at once.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingInfoItem = item;
                            Audio178013LoadCallback callback = new Audio178013LoadCallback(this, item);
                            MetadataLoader streamTask = new MetadataLoader(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            TrackMetadata2 info = TrackMetadata2.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        pendingInfoItem = item;
                        MetadataCallback callback = new Audio178013MetadataCallback(this, item);
                        // Assets are opened through AssetManager, prefixed by the playlist folder
                        // when there is one; other URIs go to StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                                // empty folder leaves "a.mp3".
                                String fileName = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    Runnable errorMessage = new AssetErrorRunnable(this, item);
                                    handler.post(errorMessage);
                                }
                            }
                        } else {
                            StreamInfoTask urlTask = new StreamInfoTask(callback);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is closed from a posted runnable
                    // and the failure is logged.
                    if (handler != null) {
                        Runnable errorMessage = new NoItemRunnable(this);
                        handler.post(errorMessage);
                    }
                    Analytics.logEvent(TAG, "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Binds the audio service with the START action unless it is bound or a bind is pending, and
     * binds the cache service unless it is bound. It registers the three local receivers once each
     * and refreshes the controls so they are right before any broadcast arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.belnorex.bible.king.james.Audio178013.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services and unregisters every receiver. It then stops blinking, drops the
     * cached title view and seek bar, and hides refresh progress. Dropping seekBar also ends the
     * progress poll, since progressRunnable stops reposting when it finds no seek bar.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio178013_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        stopBlinking();

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

/**
 * Receives live-stream metadata for the item it was created with and hands a result to
 * showTrackInfo.
 */
final class Audio178013LoadCallback implements MetadataLoader.ResultListener {

    /**
     * The screen and the item are fixed at construction, so the result goes to the lookup that
     * started it.
     */
    final Audio178013 owner;
    final AudioItem track;

    Audio178013LoadCallback(Audio178013 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResult(final TrackMetadata2 meta) {
        owner.showTrackInfo(track, meta);
    }

    @Override
    public final void onError(final String error, final int errorCode) {
        // Only codes -3 and -1 record the track URL in lastBadHtml. Other codes are dropped.
        if (errorCode == -3 ||
            errorCode == -1) {
            owner.lastBadHtml = track.uri;
        }
    }

}

/**
 * Receives metadata for a non-live item. It closes the progress dialog, ends the lookup, fills
 * artist, album and year from the metadata or blanks them when it is null, clears the status text,
 * then rebuilds and shows the info dialog.
 */
final class Audio178013MetadataCallback implements MetadataCallback {

    final Audio178013 owner;
    final AudioItem track;

    Audio178013MetadataCallback(Audio178013 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(final TrackMetadata meta) {
        // close the progress dialog
        owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();

        owner.trackInfoTitle = track.title;
        if (meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
            owner.trackInfoYear = meta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // The scroll reset and showingTrackInfo must be set before the dialog is shown, because
        // onPrepareDialog reads both.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        // Removing the old dialog first makes showDialog call onCreateDialog for a fresh view,
        // which onPrepareDialog then fills with the new fields.
        owner.prepareTrackInfoDialog();
        // show the track info dialog
        owner.showDialog(DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
}
