/*
 * Runs one audio playlist screen. It shows the tracks, the play and pause, seek, previous and
 * next, shuffle and repeat controls, and a per-row menu for playing, downloading, sharing, track
 * info and setting a track as a ringtone, notification or alarm sound. onStart binds AudioService
 * and AudioCacheService and registers three local receivers, and onStop undoes all of that, so
 * broadcasts only arrive between those two calls. The playlist is either built synchronously from
 * resource arrays or produced by Audio177993_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * replace the playlist field, pass it to the service and refresh the adapter. Shuffle and repeat
 * choices live in shared preferences and take precedence over the playlist's own fields. A track
 * info lookup is started by preparing a managed progress dialog, and its result reaches
 * showTrackInfo, which shows the info dialog.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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

import com.belnorex.bible.king.james.Playlist.RepeatMode;
import com.belnorex.bible.king.james.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * This screen shows one fixed playlist. It binds to AudioService for playback and to
 * AudioCacheService for downloads. The service may be playing another screen's playlist, so most
 * UI updates check isPlaylistActive() first.
 */
public class Audio177993 extends AndromoActivity implements View.OnClickListener,

        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    /**
     * Request code for the storage permission when the goal is a ringtone.
     * onRequestPermissionsResult and requestStoragePermission both map this code back to
     * RingtoneManager.TYPE_RINGTONE, and pendingPermission holds it while the request is open.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;

    /**
     * Request code for a notification sound. It maps to RingtoneManager.TYPE_NOTIFICATION in the
     * same two places and must stay distinct from the other two codes and from -1.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;

    /**
     * Request code for an alarm sound, mapped to RingtoneManager.TYPE_ALARM. The three codes 1, 2
     * and 3 are the values the pending-permission switch statements recognise.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * continues to the storage permission step for the stored sound type.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog id for the track info dialog, used with showDialog, removeDialog,
     * onCreateDialog and onPrepareDialog. It only has to differ from GETTING_TRACK_INFO_DIALOG_ID,
     * because dialog ids and permission request codes are separate sets of numbers.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Managed dialog id for the indeterminate "getting track info" progress dialog. Preparing this
     * dialog is what starts a lookup.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * A single static helper shared by every instance. checkAccess asks it whether this screen is
     * enabled and passes the literal "none".
     */
    private static AndromoActivity.ActivityHelper sessionCheck = new AndromoActivity.ActivityHelper();

    /**
     * The trackInfo* strings hold the text the info dialog displays. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so a showing dialog can be rebuilt with the same text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * while the dialog shows, onPrepareDialog reapplies it after layout, and every new result
     * resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog should be visible. It is saved in the instance state and cleared
     * by the dialog's OK button and cancel handler, so a dismissed dialog does not come back after
     * rotation.
     */
    boolean showingTrackInfo;

    /**
     * Starts at -1. Both share paths pass it to AdGate.getTitle to build the last-resort share
     * text when no item text is available.
     */
    int lastTrackIndex = -1;

    /**
     * The item whose info is being fetched. The context menu sets it before the progress dialog is
     * shown, it is cleared when the lookup ends, fails or is cancelled, and it is parcelled into
     * the saved state so an unfinished lookup restarts after recreation.
     */
    AudioItem pendingItem;

    /**
     * The lookup task that is running, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it. A null value means no lookup is in flight.
     */
    TrackInfoTask infoTask;

    /**
     * This holds the URI compared against by isNewHtml. volatile makes writes visible across
     * threads, and the value survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Set in onServiceConnected and left in place by onServiceDisconnected and onStop; only
     * onDestroy clears it. Callers therefore test it for null, not serviceBound, before use.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. Menu actions that find it null send an equivalent
     * intent to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;

    /**
     * Obtained in onCreate. All three receivers are registered on it, so only broadcasts sent
     * inside this process through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means no permission request is pending; otherwise it holds one of the
     * PERMISSION_WRITE_EXTERNAL_STORAGE_* codes, paired with pendingTrackIndex.
     */
    private int pendingPermission = -1;

    /**
     * The playlist row that the pending sound request applies to. It is set together with
     * pendingPermission, and both return to -1 when the request completes, is declined or is
     * cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart. The intents built in this class pass the
     * literal 0 as their player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. playTrack binds again
     * when it is false, and onStart skips binding when it is true.
     */
    private boolean serviceBound;

    /**
     * True once the cache connection is established. onStop unbinds only when it is set.
     */
    private boolean cacheBound;

    /**
     * This is set when the refresh indicator was requested before the menu item existed.
     */
    private boolean progressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists on a fresh start and otherwise restored from the saved state.
     */
    private boolean refreshNeeded;

    /**
     * True when the playlist comes from the manager rather than being built inline. It makes
     * onStop save the list and onRestart reload or expand it, and it survives recreation through
     * the saved state.
     */
    private boolean playlistExpandable;

    /**
     * When set, row 0 is played as soon as both the service and the playlist exist. It is cleared
     * after that attempt whether or not playback started, and an explicit autoPlayTrack takes
     * precedence over it.
     */
    private boolean autoPlayPending;

    /**
     * The last text passed to setTrackTitle, saved across recreation. Several handlers compare it
     * with the no_track string to decide whether a track title may replace what is shown.
     */
    private String statusText;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * A new task is created each time the cache service connects. onStop cancels it, and
     * onPostExecute then skips the redraw.
     */
    private CacheTask cacheTask;

    /**
     * The list this screen shows. After onServiceConnected or a manager broadcast it can be the
     * same object the service holds, so index and mode changes made here are then visible to the
     * service and the reverse.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader infoLoader;

    /**
     * Initial tint until applyThemeColors, called from onCreate, replaces it with the toolbar
     * theme's text color or an explicit accent. It colors the play controls, the times and the
     * active mode indicators.
     */
    private int playColor = -536870913;

    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it from playColor
     * and, when a toolbar theme exists, from that theme's secondary text color.
     */
    private int modeColor = -536870913;

    /**
     * The view fields are looked up lazily by the methods that write to them. onStop clears
     * titleView and seekBar, so those two are found again after a restart.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private View trackInfoView;

    /**
     * The last primary color applied to the controls background through applyColors.
     */
    private int controlsColor;

    /**
     * True from a bindService call until onStop. Together with serviceBound it prevents a second
     * bind while a connection is being set up, and it tells onStop that an unbind is needed even
     * if the connection never completed.
     */
    private boolean bindPending = false;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * These three flags control the sound entries. While one is false, onCreateItemContextMenu
     * does not add its row entry and onContextItemSelected ignores its group, although it still
     * returns true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed controls the row Share entry and its group 4 handler. shareInMenu keeps the
     * toolbar Share item always visible; when it is false, onCreateOptionsMenu removes that item.
     */
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when that item was removed.
     * The refresh indicator methods test it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;

    /**
     * Assigned in onCreate and read by CacheTask through its activity field. playTrack, the
     * broadcast handlers and the context menu dereference it directly, so they rely on onCreate
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Phase of the elapsed-time blink. Each tick flips it, and stopTitleBlink leaves it unchanged.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created when the activity is constructed, so it posts to the thread that constructed the
     * activity. showTrackInfo and the lookup error path use it to move dialog work onto that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * -1 means no track was requested; it is used up by the first autoplay attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * The connection callbacks where the bound service and this screen's playlist are reconciled
     * and any pending autoplay is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes from the binder's serviceRef. serviceBound is set without
            // checking it, and the code below tests audioService for null itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known, before any playlist
            // hand-over or autoplay. Later calls such as playTrack refresh them again.
            updatePlaybackControls();

            // onStop stopped the blink, so reconnecting to a service that is paused on this
            // playlist starts it again.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }

            // The service keeps its own playlist across activity instances. An empty service takes
            // this screen's list; a service already playing an equal list is adopted instead of
            // replaced, so playback is not interrupted.
            if (playlist != null && audioService != null) {
                // Three outcomes: the service has no list or an empty one, the service has a list
                // equal to this screen's, or the service has an unrelated list. The last case
                // leaves the service untouched, so the controls stay in their inactive state.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist in this class also sets startIndex to 0, and
                    // most also turn autoresume off.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on the activity and the service share one Playlist instance, so
                    // index and mode changes made on either side are seen by the other. The
                    // adapter is pointed at that instance too.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending,
                // which plays the first row. Both are cleared so autoplay happens only once per
                // launch.
                if (autoPlayTrack >= 0) {
                    // playTrack needs the adapter. When the view was built before binding, the
                    // adapter exists and the requested row starts.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            // Repeat follows the same resolution order as shuffle, so it is redrawn here for the
            // same reason.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so calls through it
            // still reach that object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before entries from the activity-specific file are
            // merged in and that file is deleted, so the merge has a target.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio177993_cache.dat");
            // The task reads the playlist and both services through its activity field, so that
            // field is set before execute. A task is started on every connection, and onStop
            // cancels it.
            cacheTask = new CacheTask();
            cacheTask.activity = Audio177993.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // infoLoader is dropped along with the cache connection.
            infoLoader = null;
        }
    };

    /**
     * Each tick toggles the visibility of the elapsed time. Paused states start the blink, while
     * stopTitleBlink, onStop and the Preparing, Playing and Stopped states end it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The visibility comes from the old phase before the flag flips. Starting from
                // false, the first tick hides the time and sets the flag to true, and the second
                // tick shows it again.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // This reschedules itself once a second only while the service reports playing, so
            // pausing ends the loop. A position of -1 is shown as 0:00, and setProgress clamps a
            // negative value to 0.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none to report. In that case the
                    // label shows 0:00 instead of a formatted negative time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The loop reschedules only while the service plays, so it never runs after a
                    // pause. updatePlaybackControls starts it again on the next refresh.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Expanding the refresh action view serves as the busy indicator while the manager expands the
     * playlist.
     */
    private void startRefreshIndicator() {
        // If the options menu has not been created yet, the request is remembered in
        // progressWhenReady and onCreateOptionsMenu starts the indicator later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Stopping also drops any deferred start request, so a later menu creation does not show
        // the indicator.
        progressWhenReady = false;
    }

    /**
     * Stopping always leaves the time visible, whatever phase the blink was in. Nothing happens if
     * either the timer or the view is missing.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the seek bar, the time labels, the title and the play and pause buttons in line with
     * the service. It is called on start, on bind, after playTrack, after a playlist load and on
     * every Playing broadcast.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is playing this screen's playlist;
            // otherwise everything is reset to 0:00 and "no track".
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so later setProgress calls
                    // with service positions, and seekTo calls with progress values, use the same
                    // scale.
                    seekBar.setMax(audioService.getDuration());

                    // The track title is overwritten only when nothing is shown yet or the "no
                    // track" label is showing, so an error or status text set by a broadcast stays
                    // in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Example: a position of 75000 gives a formatted time for the label through
                    // TimeFormatter, while -1 keeps the label at 0:00 and the bar at 0.
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    // A duration of -1 shows 0:00 as the total, as with the position above.
                    int total = audioService.getDuration();
                    String totalTime = "0:00";
                    if (total != -1) {
                        totalTime = TimeFormatter.format(total);
                    }
                    setTotalTime(totalTime);

                    // This starts the once-a-second progress loop; progressUpdater continues it
                    // only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call installs a fresh listener that replaces the previous one, so repeated
                // refreshes do not stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the playlist is active; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Resetting the title to no_track here also means that the next active refresh is
                // allowed to replace it with the now-playing text.
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // The adapter is redrawn so rows no longer show the player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called with explicit theme colors. The controls background changes only when a primary color
     * is given, while the accent always goes through applyThemeColors.
     */
    @Override
    protected final void applyColors(int colorPrimary, int colorAccent) {
        // A primary color of -1 leaves the controls background as it is; the accent is applied in
        // any case, and applyThemeColors treats -1 as "take it from the toolbar theme".
        if (colorPrimary != -1) {
            controlsColor = colorPrimary;
            // The controls container is looked up each time because it exists only if the ViewStub
            // in onCreate inflated it.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(colorAccent);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, because later checks compare
        // it with the "no track" string.
        statusText = title;
        // The title view is cached after the first lookup. playTrack and onStop set it back to
        // null to force a new lookup.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Lazily finds the elapsed-time view. If the layout has none, the text is dropped without
     * error.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Same lazy lookup for the total-duration label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The boolean passed in says whether the service is playing. Here it is combined with
     * isPlaylistActive, so another screen's playback never shows the pause button on this screen.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause are mutually exclusive, and the pause button shows only while this
        // screen's playlist is the one playing.
        playing = playing && isPlaylistActive();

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
     * Redraws the shuffle button for the given mode. In SHUFFLE mode the icon stays as it was and
     * only the tint changes to playColor; the other modes reset the icon and tint it modeColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = modeColor;
            // SHUFFLE keeps the current icon and highlights it with playColor. Every other mode
            // resets the icon and uses modeColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = modeColor;
                    break;
                case SHUFFLE:
                    color = playColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws the repeat button. ONE_TRACK switches to the repeat-one icon, ONE_TRACK and
     * ALL_TRACKS end tinted with playColor, and OFF ends tinted with modeColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = modeColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = modeColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = playColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    color = playColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The comparison uses isSamePlaylist, not object identity, so a separately loaded copy of the
     * same list still counts as active.
     */
    private boolean isPlaylistActive() {
        // This is true only when the service's playlist isSamePlaylist as this screen's. Most
        // control and broadcast handling depends on it.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code maps to one RingtoneManager type. The row was stored in
        // pendingTrackIndex before the request, and both pending fields are cleared whatever the
        // result, so a denial ends the flow.
        int trackIndex;
        // Example: the user grants the permission after choosing Notification sound on row 4. The
        // request code is 2, so row 4 is set as a TYPE_NOTIFICATION sound, and both pending fields
        // are then reset to -1.
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The reset also runs for request codes this class does not own, after they have gone to
        // the superclass.
        pendingPermission = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a short toast through one reused Toast object, and does nothing for null or empty
     * text.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is reused, so a new message replaces the
        // visible one instead of queueing behind it.
        if (!TextUtils.isEmpty(message)) {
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
     * Row taps from the adapter arrive here. Every accepted tap plays the row and records an
     * Audio/Play analytics event.
     */
    @Override
    public final void onItemClick(int track) {
        // Negative row indexes are ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);

        String event = Audio177993.getEventName();
        String screenId = getString(R.string.Audio177993_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177993");
    }

    /**
     * The checked radio entries come from getShuffleMode and getRepeatMode. They therefore reflect
     * the stored preference, not whatever the playlist object happens to carry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Example: a stored PLAYLIST_MODE of SHUFFLE checks shuffle_mode_on, and
                // SEQUENTIAL checks shuffle_mode_off.
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem toCheck = shuffleMenu.findItem(itemId);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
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
                MenuItem toCheck = repeatMenu.findItem(itemId);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to this screen's playlist and then to the service's playlist, redraws the
     * indicator, stores the choice and finally shows the optional toast. A null or empty toast
     * text means no toast, which is how the menu path calls it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only the switch to SHUFFLE reorders the list; switching back to SEQUENTIAL changes
            // just the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is updated even when it is unrelated to this screen, so a mode change
        // reaches whatever list is playing.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    // The service's list is not reshuffled when it already shares order with this
                    // screen's list, so a shared instance shuffled above is not shuffled a second
                    // time.
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // getPrefs is one file shared under a fixed name, so this value is read back by any screen
        // that uses it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The preference is what getShuffleMode reads first, so it decides the mode on
                // every later screen. commit() writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (!TextUtils.isEmpty(toast)) {
            showToast(toast);
        }
    }

    /**
     * Sends the mode to the service through setRepeatMode and also sets the local playlist's
     * field. It then redraws, stores the choice and shows the optional toast, in the same order as
     * setShuffleMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Same as PLAYLIST_MODE: this stored name is what getRepeatMode returns later.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (!TextUtils.isEmpty(toast)) {
            showToast(toast);
        }
    }

    /**
     * Returns true for the items it fully handles. The shuffle entries return false, so the
     * superclass is also asked about them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        Intent intent;

        switch (item.getItemId()) {
            // Jumping to the current track is not done here; this item only shows a long toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore the same row when the expanded list arrives.
                saveListState();
                expandPlaylist();
                String event = Audio177993.getEventName();
                String screenId = getString(R.string.Audio177993_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177993");
                Analytics.logEvent("Audio", "Refresh", null);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Because itemHandled stays false, the return expression also calls
                // super.onOptionsItemSelected for this item.
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu count as handled only when a playlist exists;
                // otherwise the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through an intent built from the service's own stop action and
                    // class instead of a direct call. Nothing is sent when the service reference
                    // is null, but the item still counts as handled.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.share:
                // The share text is built in three stages: the service's current track, then this
                // playlist's current item, then the AdGate title as the last resort.
                String shareStr = "";
                // The share text prefers the service's now-playing text plus the item's URL.
                // Without a loaded track it falls back to the playlist's current item, and if
                // still empty to the title for lastTrackIndex.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        String trackStr = describeItem(currentItem);
                        shareStr = trackStr;
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareStr = getString(R.string.listening_to, title);
                        }
                    }
                    // Only remote items add their URI to the text, so local or asset tracks share
                    // just the "listening to" title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // A space separates the text from the URL only when there is text before
                        // it.
                        if (shareStr.length() > 0) {
                            shareStr += " ";
                        }
                        shareStr += currentItem.uri;
                    }
                }
                if (shareStr.length() == 0) {
                    shareStr = getString(R.string.listening_to, AdGate.getTitle(this, lastTrackIndex));
                }

                // A plain-text ACTION_SEND intent lets the user choose the app that receives the
                // text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareStr);
                startActivity(intent);

                itemHandled = true;
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to write the playlist to the JSON file. The manager reports completion with
     * a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        // The playlist itself goes through the manager's static holder; the intent carries only
        // the file name.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177993.PlaylistManager.action.SAVE", null, this, Audio177993_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177993_playlist.json");
        // The static holder is filled before startService, so the manager already has the list
        // when it handles SAVE.
        Audio177993_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, which only listens between onStart and
     * onStop.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177993.PlaylistManager.action.LOAD", null, this, Audio177993_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177993_playlist.json");
        // maxAgeMs limits how old the saved file may be; 24 * 60 * 60 * 1000 = 86,400,000 ms is
        // one day, and callers pass 0 in one case.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager from this screen's resource arrays, saves it to
     * the shared file name, and reports back with a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177993_PlaylistManager.class);

        // This builds a shell playlist carrying the name and current modes. The manager fills it
        // from the resource arrays below and saves it to the JSON file after expanding.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The id and ownerClass written here are the same values onCreate uses for the inline
        // build, so isSamePlaylist comparisons give the same result whichever way the list was
        // built.
        playlistExpander.id = "Audio177993/playlist_79";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();

        // As in savePlaylist, the shell playlist is placed in the holder before the service is
        // started.
        Audio177993_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177993_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177993_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177993_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177993_track_types);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177993_playlist.json");

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh indicator spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // stops it.
        startRefreshIndicator();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll row, then tries any
     * pending autoplay once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times, as context, context menu listener
            // and item click listener, plus the row layout specific to this screen.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177993));

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row comes from the listIndex value that saveListState stored in the activity's
        // preferences, 0 when none is stored.
        restoreScrollPosition();

        // Without a bound service nothing is attempted here, and autoPlayTrack stays set so that
        // onServiceConnected can use it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                // Autoplay never interrupts: it starts only when the service is stopped, or paused
                // on a different playlist.
                if (stopped || (paused && !samePlaylist)) {
                    // Example: the service is paused on another screen's list and AutoPlayTrack is
                    // 2. Row 2 starts here; if the service were playing anything instead, nothing
                    // would start.
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is used up even when playback was not started, so it never fires
                // later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if (stopped || (paused && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, autoPlayPending is left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Example: if lastBadHtml is "a" and the item URI is "b", the result is true. A URI equal to
     * lastBadHtml, or a null URI, gives false, and while lastBadHtml is null every non-null URI
     * counts as new.
     */
    private boolean isNewHtml(String newHtml) {
        // null never counts as new; otherwise a URI counts as new unless it equals lastBadHtml.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called with a freshly loaded or expanded list. Nothing happens when either the service
        // or the list is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list matching the current one, the index is not
                // recomputed and the new list is handed over as it is.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist keeps it, and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service holds index 3, but its list's item 3 is not the loaded
                    // item because the order changed. The loaded item is found in the new list at
                    // index 5, and 5 becomes the new list's current index.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // loaded. Otherwise the item is searched in the new list, first as an item and
                    // then by URI.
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
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        // Only a valid index is applied, so a track missing from the new list
                        // leaves that list's own current index.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles both the row menu built by onCreateItemContextMenu and any other menu whose groups
     * 11 to 19 carry a row index as the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // An item id of -1 carries no row index, so the item is left to the superclass.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        // The menu group id selects the action, and the item id carries the row index. Groups 1 to
        // 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are handled in the nested
        // switch.
        switch (item.getGroupId()) {
            // Group 1 is the ringtone entry. The request always returns true, even when the flag
            // blocks it, so the tap is consumed.
            case 1:
                // A sound type is set only after two steps: the system write-settings screen first
                // when canWriteSettings() is false, then the storage permission. The chosen row is
                // remembered across both steps in pendingTrackIndex.
                if (ringtoneAllowed) {
                    // When writing settings is already allowed, the flow skips straight to the
                    // storage permission. Otherwise the write-settings screen comes first and
                    // onActivityResult continues from there.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemIndex);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuItemIndex);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, menuItemIndex);
                    }
                }
                return true;
            case 4:
                // Sharing one row uses describeItem on that row's item, not the now-playing text
                // of the service.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String shareStr = describeItem(audioItem);
                            if (shareStr.length() == 0) {
                                shareStr = getString(R.string.listening_to, AdGate.getTitle(this, lastTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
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
            default:
                String screenId, event;
                // The nested switch covers the remaining groups. An unknown group goes to the
                // superclass, while known groups end with the shared return true.
                switch (item.getGroupId()) {
                    case 11:
                        if (playlist != null) {
                            // Group 11 downloads the row and then plays it automatically through a
                            // pending intent.
                            AudioItem playItem = playlist.getItem(menuItemIndex);
                            if (playItem != null) {
                                // Downloading applies only to downloadable items that are not live
                                // streams; other items fall through silently.
                                if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {

                                    // Each PendingIntent gets a fresh request code.
                                    // PendingIntent.getService returns an existing PendingIntent
                                    // when action, component and request code match, and extras do
                                    // not count in that match, so a reused code could deliver a
                                    // stale TRACK_INDEX or TITLE.
                                    int requestCode = IdGenerator.next();

                                    PendingIntent pendingIntent = null;

                                    // These locals take a snapshot of the playlist and title at
                                    // the time of the tap, so the pending intent keeps the values
                                    // of that moment.
                                    Playlist pendingPlaylist = playlist;
                                    String pendingTitle = playItem.title;

                                    // The PLAY intent names the row, the playlist id and the
                                    // manager prefix, so the service can find the right list when
                                    // it is started later by the pending intent.
                                    intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", menuItemIndex);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                                    if (pendingPlaylist != null) {
                                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", pendingPlaylist.id);
                                    }
                                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177993_PlaylistManager.getActionPrefix());
                                    if (pendingTitle != null && !pendingTitle.isEmpty()) {
                                        intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", pendingTitle);
                                    }

                                    String playlistFile = "Audio177993_playlist.json";
                                    // The load intent reads this screen's saved playlist file and
                                    // is nested in the play intent, which lets the service reload
                                    // the list if it no longer holds it.
                                    Intent loadIntent = Audio177993_PlaylistManager.createLoadIntent(this, playlistFile);
                                    // The load intent gets its own fresh code, for the same
                                    // reason, so it never matches the play intent built above.
                                    pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                    // The play intent carries an intent that loads this activity's
                                    // saved playlist file, together with the playlist id and the
                                    // manager prefix.
                                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                    // Flags 0 is passed, and the fresh request code keeps this
                                    // pending intent distinct from earlier ones.
                                    pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {

                                        // If the cache service is bound it is called directly;
                                        // otherwise the same download with autoplay is started
                                        // through an intent to AudioCacheService.
                                        if (cacheService != null) {
                                            // The bound call and the DOWNLOAD intent below carry
                                            // the same URI and the same pending play intent. The
                                            // intent path states autoplay explicitly with AUTOPLAY
                                            // set to true.
                                            cacheService.startDownload(playItem.uri, false, true, pendingIntent);
                                        } else {
                                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", playItem.uri);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }

                                        event = Audio177993.getEventName();
                                        screenId = getString(R.string.Audio177993_activity_title);
                                        Analytics.trackEvent("Audio", "Play", "Audio177993");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem streamItem = playlist.getItem(menuItemIndex);
                            if (streamItem != null) {
                                if (streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        // Group 12 downloads the row without playing it
                                        // afterwards. Like group 11, it skips items that are not
                                        // downloadable and live streams.
                                        cacheService.download(streamItem.uri);
                                    } else {
                                        intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", streamItem.uri);
                                        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null) {
                            // Group 13 cancels a download only through a bound cache service;
                            // without one the tap does nothing.
                            if (cacheService != null) {
                                AudioItem streamItem = playlist.getItem(menuItemIndex);
                                if (streamItem != null) {
                                    cacheService.cancelDownload(streamItem.uri);
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both simply play the row.
                        playTrack(menuItemIndex);

                        event = Audio177993.getEventName();
                        screenId = getString(R.string.Audio177993_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio177993");
                        break;
                    case 16:
                        if (audioService != null) {
                            if (playlist != null) {
                                // Group 16 pauses. The playlist must be the service's list and the
                                // row must be its current track, so pausing a row that is not
                                // playing is ignored.
                                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                    // Pause and stop act only on the row that is the service's
                                    // current track in this playlist; any other row is ignored.
                                    if (playlist.isCurrentIndex(menuItemIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoResume(false);
                                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(menuItemIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoResume(false);
                                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case 18:
                        if (audioService != null) {
                            if (playlist != null) {
                                // Group 18 resets the row. For the playing row it rewinds and
                                // clears the cached size, and for any other row it only clears the
                                // cached size when the cache service is bound.
                                boolean refresh = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    // Restarting the current track rewinds the player, and the
                                    // cached size is reset to 0 so the row shows no cached
                                    // progress.
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                                    }
                                    refresh = true;
                                } else if (cacheService != null) {
                                    // Redrawing is needed only when something changed, so a row
                                    // that was not reset triggers no redraw.
                                    cacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                                    refresh = true;
                                }

                                if (refresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem streamItem = playlist.getItem(menuItemIndex);
                            if (streamItem != null) {
                                if (cacheService != null) {
                                    // Group 19 deletes the cached file, directly when bound and
                                    // otherwise through a DELETE intent.
                                    cacheService.deleteItem(streamItem.uri);
                                } else {
                                    intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", streamItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
            case 6:
                if (playlist != null) {
                    // Group 6 opens track info. The item becomes pendingItem, which also goes into
                    // the saved state if the activity is recreated during the lookup.
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        // showDialog calls onPrepareDialog, which starts the lookup for
                        // pendingItem. The result later replaces this dialog through
                        // showTrackInfo.
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Starts the given row through the service, binding first if needed. It is used by taps,
     * context menus and autoplay.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The index is set on the playlist before the playlist goes to the service, so the
            // service starts at the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }

        // The cast assumes the adapter was created by refreshPlaylistView as an AudioListAdapter.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter. With no adapter, no item at that index, or no
            // service, nothing plays, although the playlist's current index has already moved.
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            // This screen's list replaces whatever the service was playing, so selecting a row
            // here always takes over playback.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes setTrackTitle look the view up again on its next call.
            titleView = null;

            // When the service is not bound yet, the play intent is reused for binding.
            // onServiceConnected then refreshes the controls and applies any pending autoplay.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, the index valid, not a live
     * stream, and for ringtones a telephony device. Each failed check shows its own long toast; a
     * passing request goes to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {

        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {

                // An out-of-range index is treated like a missing item.
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Example: a notification request on a tablet without telephony passes,
                    // because only TYPE_RINGTONE needs a phone, while a ringtone request on the
                    // same tablet shows unable_to_set_ringtone_on_wifi.
                    if (item.type.isLiveStream()) {
                        String soundTypeText = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeText);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (isTelephonyDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the sound type are all the service
                        // needs. Its outcome comes back as RINGTONE_SET or ERROR to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            String soundTypeText = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name of a sound type for the error toasts.
     */
    private String getSoundTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types handled above are valid; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    private static String getEventName() {
        // This always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatches taps on the control buttons. A null view, or a view id not listed, does nothing.
     */
    @Override
    public void onClick(View v) {

        Intent intent = null;
        if (v != null) {
            String screenId, event;
            int viewId = v.getId();
            if (viewId == R.id.play) {

                if (audioService != null) {
                    // Play passes this screen's list to the service even if the service was
                    // playing another list, so the play button also takes over playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, 0 when there is no playlist,
                    // with player type 0.
                    int trackIndex = 0;
                    // If the playlist has no current index, that value is sent unchanged as
                    // TRACK_INDEX.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    event = Audio177993.getEventName();
                    screenId = getString(R.string.Audio177993_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177993");
                }
            } else if (viewId == R.id.pause) {

                // Pause and stop send the service's own action intents without checking which
                // playlist is active.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {

                // While this playlist is active, previous and next go through the service.
                // Otherwise only the local selection moves and the list is redrawn.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {

                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {

                // A tap toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                RepeatMode repeatMode = getRepeatMode();
                // A tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The class names come from a string-array resource for the superclass to use.
     */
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
        return getString(R.string.Audio177993_activity_title);
    }

    /**
     * The superclass calls this to decide whether the screen may be shown.
     */
    @Override
    protected final boolean checkAccess() {
        return sessionCheck.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the superclass refresh, the content ad is loaded again into this screen's own ad
     * container.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Builds the row menu. The group id chooses the action and the item id carries the row, and
     * these must match the cases in onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        // An invalid row or a missing playlist leaves the menu empty, so nothing is shown.
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem track = playlist.getItem(rowIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The track info entry is offered only when the row has an item, because the
                // lookup needs one.
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony device, matching the check in
            // setAsSound.
            if (ringtoneAllowed && isTelephonyDevice()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the view, restores saved state, records any requested autoplay, then gets the
     * playlist in one of three ways: wait for the manager, ask it to load, or build it inline.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcast registration happens later in onStart, but the manager has to exist before
        // then.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177993_activity_title);

        // The controls layout is inflated from a ViewStub. If inflation produces no view, the stub
        // is hidden so no empty space remains.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            final int MusicControlsId = -1;
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controls.setInflatedId(MusicControlsId);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Listeners are attached to every control that exists in the inflated layout. Missing
        // buttons are skipped, so a layout variant may leave some out.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size tells RecyclerView that item changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true if the info dialog was showing or a lookup was in progress. It later forces
        // a fresh load with a max age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Key names here must stay identical to those written in onSaveInstanceState,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track-info request still in progress survives recreation. The progress dialog is
            // shown again, and onPrepareDialog restarts the lookup.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            // These strings let a showing info dialog be rebuilt with the same content after
            // rotation.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved status text back on the title keeps an error or status message
            // across rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A deferred refresh indicator, the refresh item's presence and the expandable flag
            // are restored so the menu looks the same after rotation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh start, so a rotation does not start playback
        // again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is still loading or expanding, the playlist is left null and arrives
        // later by broadcast. Only a fresh start recomputes whether it can be expanded.
        boolean hasSavedPlaylist = Audio177993_PlaylistManager.isLoadingOrExpanding(this);
        // Example: the manager is still expanding when the screen opens. The playlist stays null,
        // the refresh indicator starts, and PLAYLIST_EXPANDED delivers the list later.
        if (hasSavedPlaylist) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177993_track_types, R.array.Audio177993_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio177993_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        } else {
            // From here on, hasSavedPlaylist means that the resource arrays describe an expandable
            // playlist.
            hasSavedPlaylist = Playlist.isExpandable(this, R.array.Audio177993_track_types, R.array.Audio177993_track_files);
            playlistExpandable = hasSavedPlaylist;

            if (hasSavedPlaylist) {
                refreshNeeded = true;
                boolean previousVisibility = showingTrackInfo || trackInfoPending;
                // The saved list may be up to one day old (86,400,000 ms); if the track info
                // dialog was showing or pending, 0 is passed instead.
                long maxAgeMs = previousVisibility ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMs);

            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio177993/playlist_79";

                // addTracks returns the builder that carries the tracks, and the modes and owner
                // are set on that builder, not on the first one.
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Audio177993_track_files, R.array.Audio177993_track_titles, R.array.Audio177993_track_descriptions, R.array.Audio177993_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                // Only this path sets the playlist synchronously. The other two paths leave it
                // null until a broadcast arrives.
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The rotation is read from the window manager's default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The colors are applied after the controls have been inflated so that the tints reach the
        // buttons.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu, pins or removes Share, and keeps the refresh item only when a
     * refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced to always show in the action bar with the share icon.
        if (shareInMenu) {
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

        // The refresh item exists only for expandable playlists. A start request deferred by
        // startRefreshIndicator is carried out here, once the item exists.
        if (refreshNeeded) {
            // refreshMenuItem is captured here so the indicator methods can expand or collapse it
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIndicator();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's createOptionsMenu gets the inflater and the menu so it can add its own
        // items, and its result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup, forgets the pending item and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {

        // The running info task is cancelled so it does not report back to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll row and the current track are saved on every pause, so the list reopens where it
     * was left.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Writes to the activity's own preferences file, which is separate from getPrefs. The player
     * state and current track are stored only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // commit() writes synchronously, so the values are on disk before onPause returns.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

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
     * Scrolls to the stored row, 0 when none was saved. A row beyond the list is left to the
     * layout manager to handle.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Binds both services and registers the three receivers, all of which onStop releases.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on every start so that changes made elsewhere take
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while a connection is still being set up; onStop resets
        // both flags.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection's onServiceConnected merges the cache files and starts a new
        // CacheTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registration is paired with onStart and onStop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter insertFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            insertFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            insertFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, insertFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once with any service reference left from before the stop.
        // onServiceConnected refreshes them again when the binding completes.
        updatePlaybackControls();
    }

    /**
     * Runs when returning from another screen, before onStart. The ad refresh happens only for
     * expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to this screen, an expanded list is expanded again and a saved list is
        // reloaded if less than one day old. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);

            }
        }
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds, unregisters the receivers and resets
     * the view state, so that onStart can redo all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding.
            if (!Audio177993_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The task is cancelled before the cache service is unbound, so that its redraw is
        // skipped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was still pending is also unbound, which releases the connection even if it
        // never completed.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // The view references are dropped because the views are looked up again after the activity
        // restarts.
        titleView = null;
        seekBar = null;

        // Collapsing the refresh indicator also drops a deferred start.
        stopRefreshIndicator();
        // onServiceConnected starts the blink again after the next bind if still paused.
        stopTitleBlink();
    }

    /**
     * Saves the lookup, dialog and menu state that onCreate reads back. The key names must match
     * those reads exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only an unfinished lookup is saved. Its presence makes onCreate treat the info dialog as
        // pending.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's view only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info texts are saved even when no dialog shows, so they are restored whenever the
        // dialog comes back.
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

    /**
     * Restoring is done in onCreate, so only the superclass work happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Marks that the activity is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The mode preferences share one file name, so every screen that uses these keys sees the same
     * values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode getShuffleMode() {
        // The stored preference always wins. The playlist and the service are consulted only if no
        // preferences object is available, and SEQUENTIAL is the last default.
        ShuffleMode shuffleMode = loadShuffleMode();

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
     * With a preferences object, the default name SEQUENTIAL means the result is never null. Null
     * comes back only when getPrefs returns null.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private RepeatMode getRepeatMode() {
        // The resolution order is the same as for shuffle: stored preference, then playlist, then
        // service, then OFF.
        RepeatMode repeatMode = loadRepeatMode();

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
     * Reads REPEAT_MODE with OFF as the default name. As with shuffle, null is returned only
     * without a preferences object.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // This throws on a stored name that is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Builds the "listening to" share text for one item. It uses the title with artist, year and
     * album in parentheses, and the URI for remote items; without a title it falls back to the URI
     * alone.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null && !TextUtils.isEmpty(item.title)) {
            s = item.title;
            boolean hasArtist = !TextUtils.isEmpty(item.artist);
            boolean hasCopyright = !TextUtils.isEmpty(item.year);
            boolean hasAlbum = !TextUtils.isEmpty(item.album);
            // Example: title "Song", artist "A", no year, album "B" gives "Song (A, B)". With no
            // artist or album it gives just "Song".
            if (hasArtist || hasCopyright || hasAlbum) {
                s += " (";
                if (hasArtist) {
                    s += item.artist;
                    if (hasCopyright) {
                        s += ", " + item.year;
                    }
                    if (hasAlbum) {
                        s += ", " + item.album;
                    }
                } else if (hasCopyright) {
                    s += item.year;
                    if (hasAlbum) {
                        s += ", " + item.album;
                    }
                } else if (hasAlbum) {
                    s += item.album;
                }
                s += ")";
            }
            // A remote item's URI follows after a space, so the shared text includes the stream
            // location.
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
        } else if (item != null && !TextUtils.isEmpty(item.uri)) {
            s = item.uri;
        }

        // The composed string is inserted into the listening_to format. An item with neither title
        // nor URI still yields the format with an empty argument.
        return getString(R.string.listening_to, s);
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void endTrackInfoRequest(Audio177993 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    static void updateTrackInfoText(Audio177993 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177993 activity) {
        // removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog again
        // and inflates a new trackInfoView.
        activity.removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Receives a lookup result and shows it in the info dialog. It clears the lookup state at
     * once, then builds the texts and shows the dialog in a runnable posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 trackInfo) {
        // Clearing these first lets a new request start at once, while the dialog work below runs
        // on the handler.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // This is called from the loader's listener, so the UI work is posted to the handler.
            // The handler was built when the activity was constructed and uses that thread's
            // Looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so a later lookup
                    // creates and prepares it again, which is what starts the next lookup.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String title;
                    String shoutcast = "";

                    // A missing result and TrackMetadata2.empty() are treated alike: only the
                    // item's title is shown.
                    if (trackInfo == null || trackInfo == TrackMetadata2.empty()) {
                        title = item.title;

                    } else {
                        String breakStr = System.getProperty("line.separator");
                        // Example: with item title "X" and song title "Y", the title becomes "X",
                        // two line separators, then "Y". With an empty song title it is just "X".
                        title = trackInfo.getSongTitle().length() > 0 ? (item.title + breakStr + breakStr + trackInfo.getSongTitle()) : item.title;

                        // A nonzero status is reported as online. The server lines are joined with
                        // the platform line separator.
                        String serverStatusStr = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The listener counts and the other figures are inserted into localized
                        // format strings, one line each in the server section.
                        String currentListenersStr = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListenersStr = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListenersStr = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateStr = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcast = serverStatusStr + breakStr +
                                currentListenersStr + breakStr +
                                peakListenersStr + breakStr +
                                maxListenersStr + breakStr +
                                bitrateStr;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    String category = "Audio";
                    String action = "Show Track Info";
                    // The label records whether the URI differed from lastBadHtml.
                    String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent(category, action, label);
                }
            });
        }
    }

    /**
     * Starts the storage permission step for a sound type and row. It shows a rationale first when
     * the system asks for one, and acts at once if the permission is already granted.
     */
    private void requestStoragePermission(int permissionRequest, final int trackIndex) {
        // Both values are stored before asking, because the answer arrives in
        // onRequestPermissionsResult or in the dialog listeners below.
        pendingPermission = permissionRequest;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the OK button of the confirmation dialog makes the actual
            // request, and declining or cancelling clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The request code comes from the field, not the parameter, so it
                                // must still hold the stored value when the button is pressed.
                                ActivityCompat.requestPermissions(Audio177993.this, permissions, pendingPermission);
                                break;
                            default:
                                // Declining or cancelling the rationale clears the pending
                                // request, so nothing happens later.
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else {
                // Without a rationale the system dialog appears directly, and the answer arrives
                // in onRequestPermissionsResult, which reads pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
            return;
        }

        // The permission is already granted, so the stored sound type is applied now and the
        // pending state is cleared.
        switch (pendingPermission) {
            // Example: the permission is already granted and group 3 was chosen on row 1, so row 1
            // is set as a TYPE_ALARM sound here without any dialog.
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermission = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an OK and Cancel dialog whose two buttons share one listener, which tells them apart
     * by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reports whether this app may change system settings, which setting a sound requires on
     * Android M and later.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        int sdk = Build.VERSION.SDK_INT;
        // Below Android M the write-settings check does not apply, and the result is always true.
        if (sdk >= Build.VERSION_CODES.M) {
            boolean canWriteSettings = Settings.System.canWrite(this);
            canWrite = canWriteSettings;
        }

        return canWrite;
    }

    /**
     * Decides whether the ringtone option is offered and allowed, by checking that the device has
     * a phone type.
     */
    private boolean isTelephonyDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If no TelephonyManager is available, the device is treated as a phone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending sound request and asks the user to open the system write-settings screen
     * for this app.
     */
    private void requestWriteSettingsPermission(int permissionRequest, final int trackIndex) {
        pendingPermission = permissionRequest;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        // The result comes back in onActivityResult with
                        // REQUEST_CODE_WRITE_SETTINGS. The pending fields are kept for that
                        // return.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    default:
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }
        };

        // Nothing is stored beyond the pending fields, so this dialog only explains the request
        // and hands off to the settings screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The superclass is always called afterwards, including for this class's own request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // After the settings screen, the storage permission step follows only if writing
                // is now allowed and both pending values survived; otherwise the request is
                // dropped.
                if (canWriteSettings()) {
                    if (pendingPermission != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermission, pendingTrackIndex);
                    }
                } else {
                    pendingPermission = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Setting a sound copies files to external storage, so setAsSound checks this first.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as no storage.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Works out playColor and modeColor and tints every control with them. Play, pause, previous,
     * next and the times get playColor, while shuffle and repeat start with modeColor.
     */
    private void applyThemeColors(int colorAccent) {
        // -1 means the accent color comes from the toolbar theme
        if (colorAccent == -1) {
            // A style id of 0 means the theme has no toolbar theme, and playColor keeps its
            // previous value.
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                playColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, styleId));
            }
        } else {
            playColor = colorAccent;
        }

        // modeColor defaults to playColor; the toolbar theme may derive a separate indicator color
        // from it.
        modeColor = playColor;
        // The toolbar theme is resolved again for modeColor because that step runs whichever
        // branch chose playColor.
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            modeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, styleId), playColor);
        }

        // Each control is looked up and tinted only if it exists, so a partial controls layout is
        // fine.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(playColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(playColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(playColor);
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog is built around an inflated view kept in
     * trackInfoView, and the progress dialog cancels the running lookup when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The support AlertDialog builder is used, so the dialog is styled by the support
                // library.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closing or cancelling the dialog clears showingTrackInfo, so the dialog
                        // is not shown again after recreation.
                        showingTrackInfo = false;
                    }
                };
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // An indeterminate spinner, because the lookup gives no progress figures.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling removes the dialog only when a lookup is running; otherwise
                        // the managed dialog is simply dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * Fills the info dialog from the trackInfo* fields, or starts the lookup for the progress
     * dialog. Both run on every show, including the automatic re-show after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each section, artist, album, year, server status and description, is hidden with
                // its heading and divider when its text is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // The title always shows: it gets the lookup text, or track_has_no_title when
                    // that text is empty.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);

                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The same show-or-hide block follows for each of artist, album, year, server
                    // status and description, each with its heading, divider line and text view.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (!TextUtils.isEmpty(trackInfoArtist)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (!TextUtils.isEmpty(trackInfoAlbum)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (!TextUtils.isEmpty(trackInfoYear)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (!TextUtils.isEmpty(trackInfoShoutcast)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (!TextUtils.isEmpty(trackInfoDescription)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll offset, inside its
                            // non-empty branch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is restored in a posted runnable, after the text has
                                // been laid out; scrolling before layout would have no effect.
                                scrollView.post(new Runnable() {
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
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Preparing the progress dialog starts the lookup, so it also runs again when a
                // managed dialog is shown after recreation.
                if (pendingItem != null) {

                    // Live streams get server metadata, while files get tag information read from
                    // an asset or a stream.
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream's metadata is fetched only if its URI is not lastBadHtml;
                        // otherwise empty metadata is shown at once.
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            // The listener receives the result for the captured item,
                            // independently of later changes to pendingItem.
                            MetadataLoader.ResultListener metadataListener = new Audio177993$16(this, item);
                            MetadataLoader metadataLoader = new MetadataLoader(metadataListener);
                            infoTask = metadataLoader;
                            // The task is stored in infoTask before execute, so cancelling the
                            // progress dialog can reach it.
                            metadataLoader.execute(pendingItem.uri);

                        } else {
                            showTrackInfo(pendingItem, TrackMetadata2.empty());
                        }

                    } else {
                        final AudioItem item = pendingItem;
                        MetadataCallback fileListener = new Audio177993$17(this, item);
                        // Asset items are opened locally through an AssetFileDescriptor, and other
                        // files are read by a StreamInfoTask from their URI.
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                            infoTask = assetInfoTask;
                            try {
                                String path = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's folder when it has
                                // one.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset does not exist, which
                                // leads to the catch branch below.
                                AssetFileDescriptor openFd = getAssets().openFd(path);
                                assetInfoTask.execute(openFd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the request is dropped and the
                                // error is shown on the handler, using the captured item because
                                // pendingItem is already null.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio177993$18(this, item));
                                }
                            }
                        } else {
                            // Non-asset files are read from their URI string by a StreamInfoTask.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(fileListener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // Showing this dialog with no pending item only reports an error and closes
                    // it.
                    if (handler != null) {
                        // The error path is posted to the handler, so the dialog closes after
                        // preparation has finished.
                        handler.post(new Audio177993$19(this));
                    }

                    // The missing item is still recorded as an analytics event labelled as an
                    // error.
                    String category = "Audio";
                    String action = "Show Track Info";
                    String label = "Error (AudioItem null)";
                    Analytics.logEvent(category, action, label);
                }
                break;
        }
    }

    /**
     * Handles the manager's results, keeping the shown list, the service's list and the saved file
     * in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // autoPlaying is worked out before the playlist field is replaced, so isSamePlaylist
                // compares the service's list with the list shown until now. If this moved below
                // the assignment, it would compare the service's list with the newly loaded one
                // instead.
                boolean autoPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static holder, so the broadcast
                // itself carries no list.
                Playlist loadedPlaylist = Audio177993_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The repeat and shuffle modes from preferences override whatever modes the
                    // loaded file carried, so the user's last choice wins over the saved playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is handed the new list before the view is refreshed, so the
                    // adapter and the service end up holding the same instance.
                    // syncServicePlaylist keeps the service's current track selected in it.
                    syncServicePlaylist(playlist);
                    // The adapter now shows the new list, and any pending autoplay is tried now
                    // that a list exists.
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back straight away, so the file on disk carries
                    // the modes that were just applied.
                    savePlaylist();

                    // This hands the list to the service a second time when the service had no
                    // playlist or held the list that was shown before the load.
                    if (autoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed after the hand-over, so isPlaylistActive already
                    // sees the new list.
                    updatePlaybackControls();

                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) titleBlinker.start();
                        }
                    }
                }

            } else if ("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays; a
                // PLAYLIST_EXPANDED broadcast is expected to follow.
                expandPlaylist();

            } else if ("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // As with PLAYLIST_LOADED, this is taken before the playlist field is replaced, so
                // it compares against the previous list.
                boolean autoPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Same holder as for LOADED, filled by the expand run started in expandPlaylist.
                Playlist expandedPlaylist = Audio177993_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    // Unlike the LOADED branch, this branch does not save the list, because
                    // expandPlaylist already asked the manager to save after expanding.
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator is stopped even when the manager delivered no playlist, so it
                // cannot spin forever.
                stopRefreshIndicator();

            } else if ("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.belnorex.bible.king.james.Audio177993.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Without a STATUS extra the error is ignored.
                String statusKey = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    // Only ERROR_EXPANDING changes the UI; other errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService outcomes. Both actions are matched, and neither changes the
     * screen.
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
     * Updates the controls from the service's broadcasts, but only for this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored entirely, errors included, while the service is playing some
            // other playlist. This keeps another screen's playback from driving these controls.
            if (isPlaylistActive()) {

                if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                    String stateKey = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                    intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be present and must be a valid PlaybackState name.
                    // valueOf throws NullPointerException for null and IllegalArgumentException
                    // for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateKey);
                    // Preparing shows the pause button and resets the progress. Playing refreshes
                    // everything. Paused swaps the buttons and blinks the time. Stopped resets the
                    // time and buttons and clears the title.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // The pause button appears as soon as preparation begins, so the user
                            // can interrupt loading.
                            updatePlayPauseButtons(true);

                            stopTitleBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updatePlaybackControls also restarts the once-a-second progress
                            // loop, since the service now reports playing.
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);

                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Paused playback makes the elapsed time blink; the Preparing, Playing
                            // and Stopped states stop the blinking.
                            if (titleBlinker != null) titleBlinker.start();
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because a Stopped broadcast can
                            // arrive after onStop cleared the field and before
                            // updatePlaybackControls sets it again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            stopTitleBlink();

                            // After a stop the title is cleared, but a "no track" label is left as
                            // it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The adapter is redrawn after every state change so the row markers follow
                    // the player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }


                } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts are dropped until updatePlaybackControls has found the
                    // seek bar. A missing position extra counts as 0.
                    if (seekBar != null) {

                        int currentPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);

                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTime(currentTime);

                    }
                } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text shows the no_track label, which also lets the next
                    // active refresh replace it.
                    String title = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                    if (TextUtils.isEmpty(title)) {
                        title = getString(R.string.no_track);
                    } else {
                        // While stopped, a non-empty now-playing text is shown only if the "no
                        // track" label is on screen; otherwise the title stays blank, as the
                        // Stopped case left it.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title, and updatePlaybackControls leaves them
                    // there because statusText no longer equals no_track.
                    String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    // Brings the cache states of the playlist's items in line with the stored files and the player.
    final class CacheTask extends AsyncTask<Object, String, Object> {
        /**
         * Set by the cache connection before execute. The task reads the activity's playlist and
         * services through it on the background thread.
         */
        Audio177993 activity;

        @Override
        protected final Object doInBackground(Object[] data) {
            boolean changed = false;
            // The service is read once into a local for the whole pass, and a null service selects
            // the file-only branch below.
            AudioService audioService = activity.audioService;
            // Without the cache service nothing is checked, and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Example: with caching disabled, every item flagged as cached loses that flag in
                // this pass, because canUseFile requires cacheEnabled.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the service is playing another list, no item is treated as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Each loop checks isCancelled, so onStop's cancel ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String name = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items the cache service does not know are skipped, apart from the
                            // player-state update for the current item below.
                            if (activity.cacheService.isAvailable(name)) {
                                boolean canUseFile = false;
                                CacheItem cacheItem = activity.cacheService.getItem(name);
                                // A cached flag is trusted only if external storage may be used
                                // and the named file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    canUseFile = cacheEnabled && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new java.io.File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!canUseFile) {
                                        activity.cacheService.setItemFlag(name, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    canUseFile = cacheEnabled && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new java.io.File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (canUseFile) {
                                        activity.cacheService.setItemFlag(name, true);
                                    } else {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume only when downloading is allowed, and
                                // never for live streams.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on any item other than the one the
                                    // service is playing from this list is stale, and is reset to
                                    // STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status is taken from the player, STREAMING or
                            // PLAYING while playing and PAUSED when paused; other player states
                            // leave it as it is.
                            if (samePlaylist && isCurrent) {
                                // Example: while the service streams this list's current item, its
                                // status becomes STREAMING. When the same item is paused it
                                // becomes PAUSED, and a stopped player leaves it unchanged.
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(name, cacheState);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(name, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file existence is checked; the continue
                    // statements skip entries that need no change, so changed stays false for
                    // them.
                    int count = activity.playlist.size();
                    // Without a service no item counts as current, so playing and streaming states
                    // are not touched in this branch.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String name = item.uri;
                            if (activity.cacheService.isAvailable(name)) {
                                boolean canUseFile = false;
                                CacheItem cacheItem = activity.cacheService.getItem(name);
                                if (cacheItem.cached) {
                                    canUseFile = cacheEnabled && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new java.io.File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!canUseFile) {
                                        activity.cacheService.setItemFlag(name, false);
                                    } else {
                                        // A cached flag backed by a readable file needs no change,
                                        // so the item is skipped without marking anything changed.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    canUseFile = cacheEnabled && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new java.io.File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (canUseFile) {
                                        activity.cacheService.setItemFlag(name, true);
                                    } else {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The result is boxed as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground. It redraws the rows only when the pass
         * changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast does not fail.
            boolean changed = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
