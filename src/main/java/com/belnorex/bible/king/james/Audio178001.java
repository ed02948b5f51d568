/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, mirrors the state of a bound
 * AudioService through local broadcasts, and sends play, pause, stop, next and previous to that
 * service as intents. The playlist comes from a playlist manager service, which either loads a
 * saved JSON file or expands the track resource arrays, and replies with PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcasts. onStart binds the audio and cache services
 * and registers the receivers, and onStop undoes all of it, so code that touches the services has
 * to cope with them being absent. A bound AudioCacheService and a background CacheSyncTask keep
 * each track's download and playback flags in step. The context menu sets sounds, shares,
 * downloads, deletes or shows metadata, and shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local playlist and the service's playlist.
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
import android.content.res.Resources;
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
 * Audio activity with a player and a track list.
 */
public class Audio178001 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean firstStart = true;
    /**
     * This is static, so all instances of the activity share one checker.
     */
    private static AndromoActivity.ActivityHelper accessChecker =
                        new AndromoActivity.ActivityHelper();


    /**
     * Holds the last text passed to setTrackTitle, even when the title view couldn't be found.
     * Several checks compare it with the no_track string to decide whether a title may be
     * replaced, and it is saved and restored under the "StatusText" key.
     */
    private String statusText;
    /**
     * Holds the running metadata fetch behind the info dialogs. getTrackInfo sets it, and it is
     * cleared by showTrackInfo, resetTrackInfo, the progress dialog's cancel listener and
     * onDestroy, so a non-null value means a fetch can still be cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Is true from the moment bindService is called until onStop unbinds. It keeps onStart from
     * binding a second time before onServiceConnected sets serviceBound, and it makes onStop
     * unbind even when the connection never arrived.
     */
    private boolean bindingPending = false;
    /**
     * Records a refresh animation that was asked for before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshItem is known, and the flag is saved and
     * restored under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * The play and pause buttons are looked up lazily. updatePlayPauseButtons always makes one of
     * them VISIBLE and the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list of tracks. Several methods call getAdapter on it with no null check, so it must be
     * set before any receiver or service callback runs.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store the first fully visible row and
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cached seek bar, cleared in onStop and looked up again by updatePlaybackUi and by the
     * Stopped broadcast. Its maximum is the service's duration and its progress the service's
     * position, both in the same units.
     */
    private SeekBar seekBar;
    /**
     * Cached title view. Besides onStop, playTrack clears it, and setTrackTitle looks it up again
     * on its next call.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the blink runnable applies on its next run. It flips on every run.
     */
    private boolean blinkOn = false;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * between asking the manager for a playlist and building one directly in onCreate, and it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. On first creation it follows
     * playlistExpandable, and after recreation it comes from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item of the options menu, or null when the menu hasn't been built or the item
     * was removed. The refresh animation methods expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Is set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retained;
    /**
     * These three flags gate the sound items of the context menu and are checked again when an
     * item is chosen. The shown code never sets them to true, so of the sound and share items only
     * sharing is added.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an action with the share icon. When
     * false, the item is removed.
     */
    private boolean showShareAction = true;
    /**
     * A single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * -1 in either field means no sound request is pending.
     */
    private int pendingIndex = -1;
    /**
     * The menu group type (1 to 3) of a sound request waiting for a permission. Together with
     * pendingIndex it carries the request across the system settings screen and the permission
     * dialog.
     */
    private int pendingType = -1;
    /**
     * activeColor tints the playback controls and the enabled shuffle and repeat indicators, and
     * inactiveColor tints the disabled ones. Both are replaced by applyColors, which onCreate
     * calls with -1.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The primary colour given to applyColors, used as the background of the music controls.
     */
    private int layoutColor;
    private TrackInfoLoader trackInfoLoader;
    private boolean playFirstOnLoad;
    /**
     * Passed to AdGate.getTitle when a share text would otherwise be empty.
     */
    int currentIndex = -1;
    /**
     * -1 means no track was requested to play automatically.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and onStop. playTrack uses it
     * to choose between binding and simply refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * The playlist this screen shows. onServiceConnected can make it the same object the service
     * holds, and from then on index and mode changes made here affect playback directly.
     */
    private Playlist currentPlaylist;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager.
     * onStart creates and registers the receivers, and onStop unregisters them and sets the fields
     * to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver stateReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder on connection and set to null only in onDestroy, so after onStop it
     * can still point at a service this activity no longer has bound.
     */
    private AudioService audioService;
    /**
     * A new task is started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The local broadcast manager from onCreate. All three receivers are registered through it, so
     * they only hear broadcasts sent through LocalBroadcastManager within this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop. cacheService
     * itself is used with null checks throughout.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The track whose metadata is being fetched or is about to be fetched. onPrepareDialog for
     * dialog 3 starts the fetch from it, and onSaveInstanceState stores it under
     * "GettingTrackInfo" so a recreated activity treats track info as pending.
     */
    AudioItem pendingItem;
    /**
     * Compared with a live stream's uri by isNewBadHtml and restored from "LastBad7Html". Being
     * volatile, any write to it is seen by the next read on any thread.
     */
    volatile String lastBadHtml;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so the
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int rotation = -1;
    private View trackInfoView;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track info dialog (id 2) should show its content. onPrepareDialog fills the
     * dialog only when it is set, and a restored true value makes onCreate pass a maximum age of 0
     * to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * These texts fill the info dialog. showTrackInfo writes them, and onSaveInstanceState and
     * onCreate carry them across recreation under the TrackInfo keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The info dialog's scroll offset. It is captured in onSaveInstanceState and applied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;


    /**
     * The connection to AudioService. onServiceConnected is where a returning user gets the
     * running service's state and where pending autoplay requests are consumed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. Any other binder type makes this cast throw a
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // The binder holds the service through serviceRef. audioService can still be null
            // afterwards, so every use below checks it.
            serviceBound = true;

            // The controls are drawn before the playlists are reconciled below. Through
            // isPlayingPlaylist, a service on another playlist leaves them in the idle "no track"
            // state.
            updatePlaybackUi();

            // A paused player that reconnects gets the blinking time display back, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if ((state == AudioService.PlaybackState.Paused) && (blinkController != null))
                    blinkController.start();
            }

            // When we reenter the activity, there will already be a service playing.
            // In that case, update the local playlist and make sure the list adapter is updated.
            if ((currentPlaylist != null) && (audioService != null)){
                // When the service has no tracks, it is handed the local playlist. When it holds a
                // matching one, the service's copy wins and the adapter is pointed at it, so both
                // share one object and one current index.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    // Every time this activity hands a playlist to the service, startIndex goes to
                    // 0 and auto resume is turned off. playTrack and the context-menu pause, stop
                    // and restart actions do the same.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // From here on, currentPlaylist is the service's object. Index changes made
                    // through either reference are seen by both.
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // The adapter is cast without a check, so the recycler view must hold an
                    // AudioListAdapter or none at all.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent takes precedence over
                // playFirstOnLoad. Both flags are consumed so the same request never plays twice.
                if (autoPlayTrack >= 0) {
                    // playTrack moves the local index, asks the service to play and either binds
                    // or refreshes the controls. This runs only when a playlist already exists,
                    // otherwise refreshList consumes the request later.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Both indicators read the saved preferences first, because getShuffleMode and
            // getRepeatMode fall back to the playlist or the service only when no preferences
            // object exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The connection to AudioCacheService. On connect it folds the old per-activity cache file
     * into the shared one and starts a CacheSyncTask to reconcile the track flags.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The lines that follow call cacheService directly, so the binder's reference must
            // still hold the service when this runs.
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            // The current cache file is set before the per-activity file is merged into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio178001_cache.dat");
            // A new task is created for every connection, since an AsyncTask can run only once.
            // Any earlier one was cancelled in onStop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio178001.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Losing the cache service also drops trackInfoLoader.
            trackInfoLoader = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each run flips the current-time label. blinkOn holds the state for the next run, and
        // stopBlink always leaves it visible.
        @Override
        public final void run() {
            // Nothing flips before setCurrentTime has looked up the time view. stopBlink also
            // shows the label again.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * This reschedules itself every second while the service is playing. It stops on its own once
     * playback isn't running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A missing service or seek bar ends the chain, because nothing reposts this runnable
            // in that case.
            if (audioService != null) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updatePlaybackUi sets from getDuration.
                    int position = audioService.getPosition();
                    // A position of -1 means none is known yet. The label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A progress of -1 is clamped by the seek bar to its minimum, so the bar
                        // shows the start of the track.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The view's own queue is used for posting, so no callbacks run after the seek
                    // bar is detached.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Handles the player service's broadcasts. It is registered in onStart and unregistered in
     * onStop, so broadcasts sent while the activity is stopped are missed, and onStart's
     * updatePlaybackUi together with onServiceConnected bring the screen up to date instead.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read first so each broadcast type can pick its branch. The playlist
            // check below applies to all of them.
            String intentAction = intent.getAction();

            // only handle broadcasts while the service plays this activity's playlist
            if (!isPlayingPlaylist())
                return;

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The state arrives by name and is turned back into an enum constant below.
                String stateString = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing STATE extra or one that names no PlaybackState
                // constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // The states handled are Preparing, Stopped, Playing and Paused. Any other state
                // changes nothing but still redraws the rows below.
                switch (state) {
                    case Preparing:
                        // While a track is being prepared, the title comes straight from the
                        // service, replacing any status or error text.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // Stopping the blink after a pause keeps the time label visible for the
                        // new track.
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so the Stopped state may need to look
                        // it up again.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The "no track" placeholder is kept. Any other title is cleared on stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    // updatePlaybackUi also posts progressUpdater again, and that keeps reposting
                    // itself for as long as the service is playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // progressUpdater stops reposting on its own once isPlaying is false, and the
                    // blinking time label takes over instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, since they show each track's playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter holds the rows, and notifyDataSetChanged rebinds all of them rather
                // than just the changed track.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // A broadcast without a SEEK_POSITION extra moves the bar to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // The text is processed below before it reaches setTrackTitle.
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped, non-empty text blanks the title
                // unless the placeholder is already showing.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        text = "";
                }
                setTrackTitle(text);
            } else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.belnorex.bible.king.james.broadcast.ERROR".equals(intentAction)) {
                // ERROR replaces the title with the message when one is sent. TRACK_CHANGED is
                // received but changes nothing here.
                String msg = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the current title as it is.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receives the results of SetRingtoneService for RINGTONE_SET and ERROR. onReceive only
     * compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING stops the refresh animation,
     * and SAVED arrives without effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Example of needUpdateService: with a bound service holding no playlist, or holding
            // the playlist this screen showed until now, it is true and the service receives the
            // new playlist. With the service on some other playlist it is false and playback there
            // is left alone.
            if ("com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Preserve and restore the playlist's current index locally and in the player service.
                boolean needUpdateService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                // Both modes are read before currentPlaylist is replaced, so the new playlist
                // inherits the modes in force now. needUpdateService above likewise compares the
                // service against the old playlist, not the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static slot rather than through the
                // broadcast's extras. A null result leaves the screen unchanged.
                Playlist loadedPlaylist = Audio178001_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The loaded playlist carries whatever modes were saved with it, and these two
                    // lines replace them with the current ones.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The sync has to run before refreshList and the UI updates below, so they see
                    // the index the service is actually on.
                    syncServicePlaylist(currentPlaylist);

                    // refreshList sets or updates the adapter, scrolls to the saved row and may
                    // consume a pending autoplay request.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves the playlist straight away. The EXPANDED branch
                    // below doesn't.
                    savePlaylist();

                    // This applies only when the service had no playlist or was on the old one. A
                    // service playing a different playlist keeps it.
                    if (needUpdateService) {
                        // audioService is non-null here, because needUpdateService can only be
                        // true with a service present.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    // The controls are redrawn because the service may now be on this playlist,
                    // which changes what isPlayingPlaylist reports.
                    updatePlaybackUi();

                    // As in onServiceConnected, a service already paused on this playlist gets the
                    // blinking time label back.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if ((state == AudioService.PlaybackState.Paused) && (blinkController != null))
                            blinkController.start();
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // The playlist must be built from the resources and saved.
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Preserve and restore the playlist's current index locally and in the player service.
                boolean needUpdateService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                // This is the same as the LOADED branch except that nothing is saved here and the
                // playback UI isn't refreshed. The refresh animation is stopped whether or not a
                // playlist arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This is the same static slot the LOADED branch reads. expandPlaylist publishes a
                // playlist there before sending the EXPAND request.
                Playlist loadedPlaylist = Audio178001_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The sync copies the service's current track and player state onto the
                    // expanded playlist, so the rows show what is really playing.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Here too, audioService is non-null whenever needUpdateService is true.
                    if (needUpdateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Remove the progress bar until the next refresh.
                stopRefreshAnimation();
                // The early return keeps the EXPANDED broadcast from reaching the error branch
                // below.
                return;
            } else if (!"com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only ERROR broadcasts reach this branch, and an ERROR without a STATUS extra
                // does nothing.
                String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a STATUS extra that names no PlaylistStatus constant. Of
                    // the errors, only ERROR_EXPANDING has any effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // ERROR_EXPANDING ends the refresh animation, since no PLAYLIST_EXPANDED
                    // broadcast will arrive to stop it.
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Remove the progress bar until the next refresh.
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
     * Reconciles the cache service's per-track flags and states with the current settings and with
     * what the player is doing. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * This must be set before execute(). doInBackground dereferences it without a null check.
         */
        Audio178001 activity;

        /**
         * Runs on a background thread. It reads the activity's fields and calls the cache and
         * audio services from there, and its Boolean result goes to onPostExecute on the UI
         * thread.
         */
        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist playlist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            // Set whenever a cache entry's flag or status is written. onPostExecute redraws the
            // list only when it is true.
            boolean seen = false;

            // Nothing is reconciled without both a playlist and a bound cache service, and the
            // task then returns false.
            if ((playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next run.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player service, each track also gets its playback status. The else branch
                // further down handles only pins.
                if (audioService != null) {
                    // found is true only when the service's playlist is this playlist as judged by
                    // isSamePlaylist. Every PLAYING, STREAMING and PAUSED update below depends on
                    // it.
                    boolean found = activity.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service isn't on this playlist, the comparison item is
                    // AudioItem.empty(). The found check at the end of the loop still prevents any
                    // match.
                    AudioItem currentItem = found ? audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, so the loop covers the tracks present when the pass
                    // started.
                    int count = activity.currentPlaylist.size();

                    // The isCancelled check lets onStop's cancel(true) end the pass between tracks
                    // instead of finishing the whole playlist.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        // A null item at some index is skipped without touching the cache.
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        // isSameTrack compares with the service's current item, or with the empty
                        // item when the service is on another playlist.
                        boolean isSameTrack = item.isSameAs(currentItem);

                        // Tracks the cache service doesn't know are left out of pin and download
                        // reconciliation but still reach the live-status step below.
                        if (activity.cacheService.isAvailable(uri)) {
                            // cacheItem is used without a null check, so getItem must return an
                            // entry for any uri isAvailable accepted.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A pinned track loses its pin once keeping cached files is off or its
                            // file is gone from disk.
                            if (cacheItem.cached) {
                                // Example: with keepCached true and the file on disk, the pin
                                // stays. With keepCached false, or with the file deleted, the pin
                                // is cleared and seen becomes true.
                                if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    seen = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, unpinned track is pinned only when it is to be
                                // kept and its file exists. Otherwise it drops back to NONE.
                                if (keepCached && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                // seen is set for both outcomes above, since pinning and resetting
                                // both change the entry.
                                seen = true;
                            }

                            // The state comes from the cacheItem fetched at the start of this
                            // iteration, not from the status just set above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks are downloaded only with auto-download on, and never
                            // for live streams or items that aren't downloadable.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                // Only downloadable, non-live items are downloaded. A QUEUED live
                                // stream stays queued.
                                if (item.isDownloadable() && (!item.type.isLiveStream()))
                                    activity.cacheService.download(item.uri);
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!found) || (!isSameTrack))) {
                                // A PLAYING or STREAMING mark left on a track the player isn't on
                                // is reset to STOPPED.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                // Example: track A still marked PLAYING while the service has
                                // moved on to track B gives A the status STOPPED, and B gets its
                                // live status further down.
                                seen = true;
                            }
                        }

                        // The track the service is on gets its status from the live player:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (found && isSameTrack) {
                            // This runs whether or not the cache service knows the uri, so the
                            // current track always gets a status set when the player is playing or
                            // paused.
                            CacheItem.CacheState state;
                            // STREAMING and PLAYING are told apart by the service's isStreaming,
                            // and a playing, non-streaming track is marked PLAYING.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            } else {
                                // If the player is neither playing nor paused, the current track's
                                // cached status is left as it is.
                                if (!audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            // The live status overwrites any STOPPED value set earlier in the same
                            // iteration for this track.
                            activity.cacheService.setItemStatus(uri, state);
                            seen = true;
                        }
                    }
                } else {
                    // Without a player service, only the pin and download reconciliation runs. No
                    // playback statuses are touched.
                    int count = activity.currentPlaylist.size();

                    // Same loop bounds and cancellation check as above. Only the pin and
                    // DOWNLOADED handling is repeated here.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Here too, only uris known to the cache service are reconciled.
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        seen = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    seen = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag tells onPostExecute whether any cache entry changed.
            return Boolean.valueOf(seen);
        }

        /**
         * After cancel, AsyncTask calls this on the UI thread instead of onPostExecute, so a
         * cancelled pass never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast and the unboxing below always
            // succeed.
            Boolean seen = (Boolean) result;

            // The list is redrawn only when this pass changed something and wasn't cancelled.
            if ((!isCancelled()) && (seen) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    protected final boolean checkAccess() {
        // Access is decided by the static helper shared by all instances, with "none" as its
        // argument.
        return accessChecker.isEnabled(this, "none");
    }


    @Override
    protected final void setContentLayout() {

        // audio_main must contain the views this class looks up, among them the recycler and the
        // ViewStub with id music_controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio178001_activity_title);
    }

    @Override
    protected final String getActivityType() {

        return "Audio";
    }

    /**
     * Takes the primary and accent colours. The primary colour paints the controls' background,
     * and the accent colour goes to the one-argument applyColors, which tints the controls and the
     * indicators.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        // -1 means no primary colour was given, and the controls keep their background.
        if (primaryColor != -1) {
            layoutColor = primaryColor;

            // After onCreate inflates the stub, the controls keep the id music_controls from their
            // own layout, so the same id finds them here.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(layoutColor);
        }

        // This runs even when no primary colour was given, so the tints are always refreshed.
        applyColors(accentColor);
    }


    /**
     * The seek bar is looked up again on every call because onStop clears the cached reference.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up every time, and a layout without one makes this method change
        // nothing, including the buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // With no service, or with the service on another playlist, the controls reset to the idle
        // "no track" state.
        if ((audioService == null) || (!isPlayingPlaylist())) {
            // The disabled bar can't be dragged, so the seek listener can't fire while another
            // playlist, or none, is playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The rows are redrawn because they show each track's playback state, which is now
            // idle.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        // The bar stays enabled even when the service has no track, but then its progress is
        // simply 0.
        seekBar.setEnabled(true);
        // hasTrack decides whether duration and position mean anything. Without a track only the
        // progress is reset.
        if (audioService.hasTrack()) {
            // The maximum is set before the progress so the position isn't clamped to the previous
            // track's length.
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when none is shown or the "no track"
            // placeholder is. A status or error message already on screen stays.
            if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                setTrackTitle(audioService.getNowPlayingText());

            // -1 means the service knows no position yet, and the label then shows "0:00".
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Example: a duration of -1 shows "0:00" as the total time. Any other value is
            // formatted by TimeFormatter.
            int duration = audioService.getDuration();
            setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

            // This starts the once-a-second refresh chain, which stops itself when playback ends.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            // Without a track, the labels and the maximum keep their previous values and only the
            // progress goes back to 0.
            seekBar.setProgress(0);
        }

        // Seek to position upon progress change
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Program-driven progress changes, such as those from progressUpdater or the
            // broadcasts, have fromUser false and so never seek.
            @Override
            public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only user drags seek, and only while this playlist is playing. The time label
                // follows the thumb either way.
                if (fromUser && (audioService != null)) {
                    if (isPlayingPlaylist())
                        audioService.seekTo(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // No action
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // No action
            }
        });

        // The button state comes from isPlaying, and updatePlayPauseButtons also requires that
        // this playlist is the one playing.
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    /**
     * Sets the shuffle button's drawable and tint from the mode. An indicator missing from the
     * layout is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;

        // SEQUENTIAL and any other mode show the shuffle drawable in inactiveColor, and only
        // SHUFFLE uses activeColor.
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                // SHUFFLE only changes the tint and keeps the drawable already on the button.
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The local playlist is shuffled first. The service's playlist is reshuffled only when its
     * order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // The mode is written on the local playlist first. Switching to SEQUENTIAL doesn't
        // unshuffle it, only the mode field changes.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        // When the service is absent, only the local playlist and the preference change.
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        // The service's playlist gets the same mode even when it isn't this activity's playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same playlist object, the order already matches, so
                // the list isn't shuffled twice.
                if ((currentPlaylist == null) || (!servicePlaylist.hasSameOrder(currentPlaylist)))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored whether or not any playlist exists, so it applies to the next
        // playlist built or loaded.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under "PLAYLIST_MODE", the key readSavedShuffle
                // reads. Renaming either side loses the saved setting.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences synchronously on the calling thread.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. ALL_TRACKS and OFF share the repeat drawable and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;

        switch (repeatMode) {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The next setColorFilter replaces this one, so ALL_TRACKS ends up tinted with
                // activeColor like ONE_TRACK.
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its own setRepeatMode rather
     * than through the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service gets the mode even when it is playing another playlist.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // The mode is stored whether or not a playlist exists, so later playlists inherit it
        // through getRepeatMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // This must stay the key readSavedRepeat reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler) {
        // Both buttons share one listener, which tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        // The cancel listener covers back presses and outside taps, which call neither button.
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceler)
                .create()
                .show();
    }

    /**
     * Shows Play or Pause. Each button is looked up only while its field is null and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service is on this playlist. Otherwise Play
        // shows.
        boolean isPlaying = (playing && isPlayingPlaylist());
        // onStop doesn't clear these two fields, so they keep pointing at the views found first.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Dispatches taps on the playback controls and on the shuffle and repeat indicators by view
     * id, and ignores any other id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play, pause and stop do nothing until the service has connected.
                if (audioService != null) {
                    // Play always hands the local playlist to the service and starts at its
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    // Unlike playTrack, this neither turns off auto resume nor starts the service
                    // when it isn't bound.
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    // Example: with the playlist's current index at 4 the service is told to play
                    // track 4. With no playlist it is told index 0.
                    playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getString(R.string.Audio178001_activity_title);
                    // The analytics event is logged only when a play intent was actually sent.
                    Analytics.trackEvent("Audio", "Play", "Audio178001");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever playlist it is on.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the local cursor moves and nothing plays.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (currentPlaylist != null) {
                    // The local cursor moves and the rows are redrawn to show it, but the service
                    // isn't contacted.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (currentPlaylist != null) {
                    // MANUAL is passed as the reason, so the playlist knows the move came from the
                    // user and not from a track ending.
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from getShuffleMode, which prefers the saved preference,
                // and the toggle then writes the opposite mode back.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } break;
                    default: {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    } break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: with REPEAT_MODE saved as ONE_TRACK, a tap sets ALL_TRACKS and shows
                // the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    } break;

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    } break;

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    } break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Builds a track's long-press menu. Each entry's group id names the action and its item id is
     * the playlist position. Groups 1 to 4 and 6 are added here, and onContextItemSelected handles
     * more.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, final int position) {
        // The menu is only built for a valid position in the current playlist.
        if ((currentPlaylist == null) || (!currentPlaylist.isValidIndex(position)))
            return;

        // A valid index can still give a null item, and the header then falls back to the generic
        // menu title with no info entry.
        AudioItem clickedItem = currentPlaylist.getItem(position);

        if (clickedItem != null) {
            // The info entry (group 6) is offered only for an existing item.
            contextMenu.setHeaderTitle(clickedItem.title);
            // Each item's id carries the playlist position and its group id selects the action.
            // onContextItemSelected reads both back.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone item appears only on devices that have telephony.
        if (canSetRingtone && hasTelephony())
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        // Notification and alarm items need only their own flag, not telephony.
        if (canSetNotification)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (canSetAlarm)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (canShare)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Runs the chosen context-menu action for the position stored in the item id. Most actions
     * check the playlist and item again, because the playlist may have changed since the menu was
     * built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built, not a resource id.
        int position = item.getItemId();

        // An id of -1 isn't a track position, so the item goes to the base class.
        if (position == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 4 and 6 come from onCreateItemContextMenu, while groups 11 to 19 are handled
        // here as well. Any other group goes to the base class.
        switch (item.getGroupId()) {
            // Sound actions need WRITE_SETTINGS first. Without it, requestWriteSettingsPermission
            // stores the request and opens the system settings, and onActivityResult continues it
            // from there.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
            } break;
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
            } break;
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
            } break;
            case 4: {
                // The share text describes the chosen item, not the track that is playing.
                if (canShare) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem clickedItem = currentPlaylist.getItem(position);
                        if (clickedItem != null) {
                            // describeTrack wraps its text in the listening_to string, and the
                            // AdGate fallback below applies only when that result is empty.
                            String title = describeTrack(clickedItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AdGate.getTitle(this, currentIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
            } break;
            // The info dialog is reached in two steps: the item is remembered, then the progress
            // dialog's preparation starts the fetch.
            case 6: {
                if (currentPlaylist != null) {
                    final AudioItem clickedItem = currentPlaylist.getItem(position);
                    if (clickedItem != null) {
                        pendingItem = clickedItem;
                        // Dialog 3 is the progress dialog. onPrepareDialog for it reads
                        // pendingItem and calls getTrackInfo.
                        showDialog(3);
                    }
                }
            } break;
            // Downloads the track and then plays it. Live streams and items that can't be
            // downloaded are skipped without a message.
            case 11: {
                if (currentPlaylist == null)
                    break;

                AudioItem clickedItem = currentPlaylist.getItem(position);
                if ((clickedItem == null) || !clickedItem.isDownloadable() || clickedItem.type.isLiveStream())
                    break;

                // Each PendingIntent gets its own request code from IdGenerator. Intents that
                // differ only in extras would otherwise resolve to the same PendingIntent.
                int requestCode = IdGenerator.next();
                Playlist playlist = currentPlaylist;
                String trackTitle = clickedItem.title;
                Intent intent;
                Intent loadIntent;
                PendingIntent loadPendingIntent;
                PendingIntent pendingIntent;

                // This play request is wrapped in a PendingIntent and sent by the cache side once
                // the download finishes. It names the track by position and by playlist id rather
                // than passing the playlist itself.
                intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The playlist id and the manager prefix tell the player which playlist to reload
                // for this position.
                if (playlist != null)
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178001_PlaylistManager.getPrefix());
                if ((trackTitle != null) && (!trackTitle.isEmpty()))
                    intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
                // The load intent reads the same file that savePlaylist writes.
                loadIntent = Audio178001_PlaylistManager.createLoadIntent(this, "Audio178001_playlist.json");
                // This load intent goes along with the play request, so the player can reload this
                // activity's playlist from its saved file.
                loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                // Without a bound cache service, the same download-then-play request is sent as a
                // DOWNLOAD intent with the autoplay extras.
                pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                // A null PendingIntent means nothing can be started, and a toast reports it
                // instead.
                if (pendingIntent != null) {
                    // A bound cache service takes the PendingIntent directly. The two boolean
                    // arguments are passed as they stand.
                    if (cacheService != null)
                        cacheService.startDownload(clickedItem.uri, false, true, pendingIntent);
                    else {
                        intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", clickedItem.uri);
                        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                        // The DOWNLOAD intent carries the same uri and PendingIntent, with
                        // AUTOPLAY true.
                        startService(intent);
                    }

                    eventName();
                    getString(R.string.Audio178001_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio178001");
                } else
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            } break;

            // Downloads only, with no autoplay and no PendingIntent.
            case 12: {
                if (currentPlaylist == null)
                    break;

                AudioItem clickedItem = currentPlaylist.getItem(position);
                if ((clickedItem == null) || !clickedItem.isDownloadable() || clickedItem.type.isLiveStream())
                    break;

                // This downloads without autoplay. The intent fallback sets AUTOPLAY to false.
                if (cacheService != null)
                    cacheService.download(clickedItem.uri);
                else {
                    Intent intent;

                    // The fallback intent mirrors the bound call and sets AUTOPLAY to false
                    // explicitly.
                    intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", clickedItem.uri);

                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                    startService(intent);
                }
            } break;

            // Cancelling a download needs the bound cache service. There is no intent fallback, so
            // without it the item does nothing.
            case 13: {
                if (currentPlaylist == null)
                    break;
                if (cacheService == null)
                    break;

                AudioItem clickedItem = currentPlaylist.getItem(position);
                if (clickedItem == null)
                    break;

                // The download is cancelled by uri, so any other playlist entry with the same uri
                // is affected too.
                cacheService.cancelDownload(clickedItem.uri);
            } break;

            // Both groups start playback of the chosen position, just like a plain tap on the row.
            case 14:
            case 15: {
                playTrack(position);

                eventName();
                getString(R.string.Audio178001_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio178001");
            } break;

            // Pause works only on the current track of this playlist.
            case 16: {
                if (audioService == null)
                    break;
                if (currentPlaylist == null)
                    break;

                // Pause, stop and restart act only on the track the service is playing from this
                // playlist. Other positions are ignored.
                boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // isCurrentIndex compares the position with the shared playlist's index, so this
                // only holds when the chosen row is the one being played.
                boolean isCurrentTrack = isPlayingPlaylist && currentPlaylist.isCurrentIndex(position);

                if (!isPlayingPlaylist || !isCurrentTrack)
                    // Only the current track of this playlist can be paused.
                    break;

                // The same reset as in playTrack runs before the pause request goes out.
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            } break;

            case 17: {
                if (audioService == null)
                    break;
                if (currentPlaylist == null)
                    break;

                boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlayingPlaylist && currentPlaylist.isCurrentIndex(position);

                if (!isPlayingPlaylist || !isCurrentTrack)
                    // Only the current track of this playlist can be stopped.
                    break;

                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            } break;

            // Restarts the track. The current track seeks to 0, and any track has its cached size
            // reset when the cache service is bound.
            case 18: {
                if (audioService == null)
                    break;
                if (currentPlaylist == null)
                    break;

                // updateAdapter stays false when neither branch runs, so no redraw happens.
                boolean updateAdapter = false;
                boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlayingPlaylist && currentPlaylist.isCurrentIndex(position);

                // On the current track, playback seeks to 0. The cache size reset and list redraw
                // need a bound cache service, whether or not the track is current.
                if (isPlayingPlaylist && isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    // The seek goes to the service directly rather than through an intent.
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                    updateAdapter = true;
                } else if (cacheService != null) {
                    cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                    updateAdapter = true;
                }

                if (updateAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } break;

            // Deletes the cached file of the chosen track, through the bound service or through a
            // DELETE intent.
            case 19: {
                if (currentPlaylist == null)
                    break;

                AudioItem clickedItem = currentPlaylist.getItem(position);
                if (clickedItem == null)
                    break;

                // Without a bound cache service, the delete goes out as an intent instead.
                if (cacheService == null) {
                    Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", clickedItem.uri);
                    startService(deleteIntent);
                } else
                    cacheService.deleteItem(clickedItem.uri);
            } break;

            // Positions that aren't -1 but belong to an unknown group still reach the base class
            // here.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // A handled group returns true even when one of its checks ended it early, so the base
        // class never sees those items.
        return true;
    }

    /**
     * Plays the tapped row through playTrack and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        // The analytics call below runs even when playTrack couldn't start playback.
        playTrack(position);

        eventName();
        getString(R.string.Audio178001_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio178001");
    }


    /**
     * The type and position are kept in fields because the permission request is answered in a
     * later callback. -1 in either means nothing is pending.
     */
    private void setSoundWithPermission(int type, int position) {
        // The request is stored before the check, so the rationale dialog and
        // onRequestPermissionsResult can both reach it.
        pendingType = type;
        pendingIndex = position;

        // Setting a sound needs both permissions. WRITE_SETTINGS is checked first by the caller,
        // and external storage is checked here.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request code is the menu group type (1 to 3). onRequestPermissionsResult turns
            // it back into a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public final void onClick(DialogInterface dialog, int which) {
                                                                    switch (which) {
                                                                        case DialogInterface.BUTTON_POSITIVE:
                                                                            // pendingType is used as the request code, just as
                                                                            // type is in the direct request below.
                                                                            ActivityCompat.requestPermissions(
                                                                                    Audio178001.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingType);
                                                                            break;
                                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                                            // Declining or dismissing clears the pending
                                                                            // request, so a later permission result can't act on
                                                                            // a stale position.
                                                                            pendingType = -1;
                                                                            pendingIndex = -1;
                                                                            break;
                                                                        default:
                                                                            pendingType = -1;
                                                                            pendingIndex = -1;
                                                                    }
                                                                }
                                                            };
                DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public final void onCancel(DialogInterface dialog) {
                                                                    pendingType = -1;
                                                                    pendingIndex = -1;
                                                                }
                                                            };
                showConfirmDialog(message, listener, canceler);
                return;
            }

            // Ask for the permission directly
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // We already have permission
        int soundType;

        // Menu group types map onto sound types as 1 to 1, 2 to 2 and 3 to 4. The alarm item
        // therefore passes 4, which getSoundName turns into alarm_sound.
        switch (type) {
            // Ringtone passes the literal 1, which is the same value as its group type.
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                soundType = 2;
                setAsSound(position, soundType);
                break;
            // Alarm is the one type whose number changes here, from 3 to 4.
            case 3:
                soundType = 4;
                setAsSound(position, soundType);
                break;
            default:
                break;
        }
        // Reset
        pendingType = -1;
        // The pending request is cleared once the sound has been handed off.
        pendingIndex = -1;
    }

    /**
     * Shows a short message, reusing the one Toast. Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // One Toast is reused so quick successive messages replace each other instead of
            // queueing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * This opens the system page for modifying settings, using request code 50. The pending type
     * and position wait for onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // The type and position are stored before the dialog, because OK leaves for another screen
        // and the answer comes back through onActivityResult.
        pendingType = type;
        pendingIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            switch (which) {
                                                                case DialogInterface.BUTTON_POSITIVE:
                                                                    // ACTION_MANAGE_WRITE_SETTINGS opens the system page
                                                                    // where the user can let this app modify system
                                                                    // settings.
                                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                                    // The package uri opens the page for this app
                                                                    // directly instead of a list of apps.
                                                                    intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                                                    // A negative button or cancel clears the pending
                                                                    // request, but OK keeps it until onActivityResult
                                                                    // checks the grant.
                                                                    startActivityForResult(intent, 50);
                                                                    break;
                                                                case DialogInterface.BUTTON_NEGATIVE:
                                                                    pendingType = -1;
                                                                    pendingIndex = -1;
                                                                    break;
                                                                default:
                                                                    pendingType = -1;
                                                                    pendingIndex = -1;
                                                            }
                                                        }
                                                    };
        DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public final void onCancel(DialogInterface dialog) {
                                                            pendingType = -1;
                                                            pendingIndex = -1;
                                                        }
                                                    };
        showConfirmDialog(message, listener, canceler);
    }

    /**
     * Sets the total-time label, looking the view up only while the field is null. This field
     * isn't cleared in onStop.
     */
    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * Tints the playback controls with activeColor and the shuffle and repeat indicators with
     * inactiveColor. updateShuffleIndicator and updateRepeatIndicator may later set activeColor on
     * an indicator that is on.
     */
    private void applyColors(int accentColor) {
        // -1 means the accent is taken from the toolbar theme. If that attribute is missing,
        // activeColor keeps its current value.
        if (accentColor == -1) {
            // The toolbar theme's text colour becomes the accent, so controls on the
            // toolbar-coloured bar match its text.
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context theme = ThemeUtils.wrapTheme(this, attr);
                accentColor = ThemeUtils.getTextColor(theme);
                activeColor = accentColor;
            }
        } else
            activeColor = accentColor;

        // inactiveColor starts equal to activeColor and is derived from the toolbar theme when one
        // is set.
        inactiveColor = activeColor;
        // The toolbar theme is resolved again here, because the inactive colour needs it even when
        // an explicit accent was given.
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context theme = ThemeUtils.wrapTheme(this, attr);
            inactiveColor = ThemeUtils.getSecondaryTextColor(theme, activeColor);
        }

        // Each view is looked up by id and skipped when the layout lacks it.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Hands the chosen track to SetRingtoneService. soundType must be 1, 2 or 4, because
     * getSoundName throws for anything else on the error paths.
     */
    private void setAsSound(int position, int soundType) {
        // Checks run in this order: storage mounted, playlist present, valid item, not a live
        // stream, then telephony for ringtones.
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                // An invalid position gives null and the could-not-get-item toast, rather than an
                // exception from getItem.
                AudioItem clickedItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (clickedItem != null) {
                    // Live streams have no file to use, so they are refused with a message naming
                    // the sound type.
                    if (clickedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(soundType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() || (soundType != 1)) {
                        // Only the ringtone type (1) needs telephony. Notification and alarm
                        // sounds are allowed on any device.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item goes as a parcelable together with the playlist folder, so the
                        // service can locate the file the same way getTrackInfo does for assets.
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", clickedItem);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        // The service's result comes back as a RINGTONE_SET or ERROR broadcast,
                        // which SetRingtoneReceiver receives.
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        // This branch is reached only for a ringtone (1) on a device whose phone
                        // type is PHONE_TYPE_NONE.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Turns a sound type into its display name for the messages in setAsSound.
     */
    private String getSoundName(int soundType) {
        int resId;
        // Only 1, 2 and 4 are valid. Any other value throws, including the menu group number 3.
        switch (soundType) {
            case 1: {
                resId = R.string.ringtone;
            } break;
            case 2: {
                resId = R.string.notification_sound;
            } break;
            case 4: {
                resId = R.string.alarm_sound;
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }

        // The name is read from resources, so it follows the device language.
        return getString(resId);
    }

    /**
     * Sets the current-time label. This is also what gives the blink runnable and stopBlink their
     * view.
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }


    /**
     * The local index moves even when nothing can be played, because the adapter or the service is
     * missing.
     */
    private void playTrack(int index) {
        // An index outside the playlist is passed to setCurrentIndex as it stands, and how it is
        // handled is up to Playlist.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        // The item is looked up through the adapter. A list that hasn't been built yet means
        // nothing is played.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter's item is used only to confirm there is something to play. The service
        // receives the index, not the item.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // Without a bound service nothing is sent, but the local index has already moved.
        if ((item != null) && (audioService != null)) {
            // The service gets the whole playlist object, which makes it shared with this activity
            // from now on.
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // Only the index travels in the intent, because the playlist was already handed over
            // directly.
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service.
            trackTitleView = null;
            // When the service isn't bound yet, the play intent is also used to bind.
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Shows a title or status text. statusText is updated even when the view is missing, so the
     * checks against no_track keep working.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Expanding the refresh item's action view shows its progress view for as long as the playlist
     * is being expanded.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        // When the menu isn't built yet, startProgressWhenReady makes onCreateOptionsMenu start
        // the animation.
        startProgressWhenReady = (refreshItem == null);
    }

    /**
     * Collapsing the action view ends the progress display and also cancels any request deferred
     * until the menu exists.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The answer comes
     * as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178001.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio178001_PlaylistManager.class);

        // The playlist is published to the manager before the EXPAND request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id must match the one onCreate uses for the non-expandable playlist, so both builds
        // count as the same playlist.
        expander.id = "Audio178001/playlist_82";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current modes are copied in, so the rebuilt playlist keeps shuffle and repeat.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // No tracks are added here. The manager fills them from the resource arrays named in the
        // extras.
        Playlist playlist = expander.build();

        // The playlist must be published before startService, because the manager works on the
        // published one.
        Audio178001_PlaylistManager.setCurrentPlaylist(playlist);

        // The four arrays are passed as resource ids, so the manager reads them itself.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178001_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178001_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178001_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178001_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178001_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the result to the same file loadPlaylist
        // reads.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the request, so the animation shows while the manager works.
        startRefreshAnimation();
    }

    /**
     * Points the list at currentPlaylist, restores the scroll position and then consumes any
     * pending autoplay request.
     */
    private void refreshList() {
        // Without a recycler view the autoplay requests stay pending.
        if (recyclerView == null)
            return;

        // The adapter is created once and afterwards only gets the new playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio178001));
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // The saved scroll position is restored after every playlist change.
        restoreListPosition();

        // During the first onCreate audioService is still null, so the autoplay requests wait for
        // onServiceConnected.
        if ((currentPlaylist != null) && (audioService != null)) {
            // Autoplay happens only when the service is active, or paused on a different playlist.
            // Both requests are consumed either way.
            if (autoPlayTrack >= 0) {
                // Example for the check below: a stopped service plays the track, a service paused
                // on another playlist plays it, and a service playing anything, or paused on this
                // playlist, keeps going. The request is consumed in every case.
                boolean isAudioPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!isAudioPlayingPlaylist)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                boolean isAudioPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!isAudioPlayingPlaylist)))
                    playTrack(0);
                playFirstOnLoad = false;
            }
        }
    }

    // Keeps the service's playlist position in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist playlist) {
        // Both the service and the new playlist must exist, or nothing changes. If the service has
        // no playlist, it simply receives this one.
        if ((audioService != null) && (playlist != null)) {
            // A service without a playlist skips the index work and simply receives the new one
            // below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Only a separate playlist object needs its index realigned. A service already
                // holding currentPlaylist itself keeps its index as is.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    // A service on an unrelated playlist keeps it, and nothing below runs.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // Point the current index at the track that the player service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index is unset or points at a different track than
                    // the one it is actually playing, the index is recovered from the new playlist
                    // instead. The lookup is first by item, then by uri, and gives -1 when the
                    // track isn't in it.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        // The track the service is actually on is the reference when its index
                        // can't be trusted.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Lookup by item comes first, and the uri is the fallback for an equal
                            // track stored as a different object.
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves that playlist's
                    // current index as it was.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // The new playlist takes over the service's playback state, so list rows show the
                // state the player is really in.
                playlist.playerState = audioService.getState();
            }

            // Reached only when the service had no playlist or one that matches the new one. A
            // service on some other playlist returns early above and is left untouched.
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 whenever the service receives a playlist here.
            audioService.startIndex = 0;
        }
    }

    /**
     * Tells whether a cached file exists on disk. Example: with no bound service, a name of null
     * or "", or a path that doesn't exist, it returns false.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Empty or missing names, or no bound cache service, count as absent.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Builds dialog 2, the track info, and dialog 3, the progress shown while info is fetched. Any
     * other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Both buttons of the info dialog end the "showing" state, so a later rotation doesn't
            // reopen it.
            case 2: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoDialogBuilder.create();
            } break;
            case 3: {
                // Dialog 3 starts the fetch from onPrepareDialog, so it must be shown after
                // pendingItem is set.
                ProgressDialog pd = new ProgressDialog(Audio178001.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes dialog 3, so it is built fresh
                        // next time. Nothing happens when no fetch is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            // Unknown ids return whatever the base class builds, possibly null.
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, unlike onCreateDialog, which runs once per id until removeDialog.
     * Fresh text is applied here each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section appears only with non-empty text. Its heading, rule and text are
                // hidden otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View container;

                    // Example: an empty or null trackTitle shows track_has_no_title instead of
                    // leaving the field blank.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

                    // The artist, album, year, shoutcast and description sections follow one
                    // pattern: heading, rule and text are all shown for non-empty text and all
                    // GONE otherwise.
                    container = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (container != null)
                            container.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    container = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null)
                            container.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    container = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (container != null)
                            container.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null)
                            container.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    container = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (container != null)
                            container.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null)
                            container.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    container = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (container != null)
                            container.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll position, as the
                            // scroll view is looked up only while description text is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // trackInfoScrollY is 0 for freshly fetched info and holds
                                        // the saved offset after recreation.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (container != null)
                            container.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            } break;
            // Preparing the progress dialog is what starts the fetch. Each time it is shown, a new
            // task begins for pendingItem.
            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are fetched only when isNewBadHtml reports their uri as new.
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only when its uri differs from lastBadHtml.
                        // Otherwise empty info is shown straight away.
                        if (isNewBadHtml(item.uri)) {
                            getTrackInfo(item);
                        } else {
                            // The empty metadata instance makes showTrackInfo use the item's own
                            // title and no shoutcast section.
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        getTrackInfo(item);
                    }
                } else {
                    // Without an item there is nothing to fetch. The progress dialog is removed on
                    // a later message, not during preparation.
                    if (handler != null)
                        handler.post(new Audio178001$19(this));
                    // The error event is logged once for each time the dialog is prepared without
                    // an item.
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    /**
     * Live streams use stream metadata, packaged assets are read from the APK, and anything else
     * is fetched remotely.
     */
    private void getTrackInfo(final AudioItem item) {
        // Picks the fetch by source: MetadataLoader for live streams, AssetInfoTask for packaged
        // assets and StreamInfoTask for anything else. The result always arrives through a
        // callback object built here.
        if (item.type.isLiveStream()) {
            pendingItem = item;
            // The stream url is the item's uri, and the task is kept in trackInfoTask so it can be
            // cancelled.
            MetadataLoader task = new MetadataLoader(new Audio178001$16(this, item));
            String url = item.uri;
            // trackInfoTask is set before execute, so a cancel from the progress dialog always has
            // a task to cancel.
            trackInfoTask = task;
            task.execute(url);
            return;
        }

        pendingItem = item;
        MetadataCallback trackInfoListener = new Audio178001$17(this, item);
        StreamInfoTask task;
        // Assets are opened here on the UI thread, and only the file descriptor goes to the task.
        if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
            trackInfoTask = assetTask;
            try {
                String fileName = item.uri;
                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                // The playlist folder is prefixed to the asset name. Folder "audio" and uri
                // "a.mp3" give "audio/a.mp3". A null or empty folder leaves the uri alone.
                if ((folder != null) && (!"".equals(folder))) {
                    fileName = folder + "/" + fileName;
                }
                // openFd throws an IOException when the asset is missing or stored compressed in
                // the APK.
                assetTask.execute(getAssets().openFd(fileName));
            } catch (IOException e) {
                // A missing asset clears the pending fetch and removes the progress dialog.
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null)
                    handler.post(new Audio178001$18(this, item));
            }
        } else {
            // Remote or other local items are read from their uri.
            task = new StreamInfoTask(trackInfoListener);
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Takes the fetched metadata for an item and opens the info dialog. The fetch callbacks call
     * it, and posting to the handler moves the dialog work onto the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        // The task and pending item are cleared at once. The dialog work happens on the handler.
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 dismisses the progress dialog and makes it be built fresh
                    // next time.
                    removeDialog(3);

                    String shoutcast = "";

                    // This is an identity comparison, so only the instance from TrackInfo.empty()
                    // counts as no info.
                    if ((info != null) && (info != TrackMetadata2.empty())) {
                        // The platform line separator joins the sections of the shoutcast text.
                        String lineSeparator = System.getProperty("line.separator");

                        // With a stream title, the item title is followed by a blank line and the
                        // stream title. "Station" and "Song" give "Station", two line separators,
                        // then "Song".
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        shoutcast = "";
                        // Example: a status of 0 gives the offline line and any other value the
                        // online line. Listener counts and bitrate follow, one per line, with no
                        // separator after the bitrate.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        // Current and unique listeners share one formatted line.
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate) + "";
                    } else {
                        trackTitle = item.title;
                    }
                    // Artist, album and year are reset so text from an earlier dialog never shows.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    // The description always comes from the playlist item, never from the fetched
                    // metadata.
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the fields only when it is set.
                    showingTrackInfo = true;
                    // showDialog(2) reaches onPrepareDialog, which copies the fields set just
                    // above into the dialog.
                    showDialog(2);

                    // Which of the two labels is logged depends on isNewBadHtml for the item's
                    // uri.
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Example: with lastBadHtml holding uri X, X gives false and any other uri Y gives true.
     */
    private boolean isNewBadHtml(String currentUri) {
        // A null uri is never new. While lastBadHtml is null, every non-null uri is new.
        return (currentUri != null) && (!currentUri.equals(lastBadHtml));
    }

    /**
     * Its result is ignored at every call site, and the analytics calls pass their strings
     * directly.
     */
    private static String eventName() {
        // This always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Both readSaved methods and both set methods go through this one file, so the modes are
     * shared by every activity that opens the same name.
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file. The list position uses getPreferences,
        // the activity's own file.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode in force. Example: with REPEAT_MODE saved as ALL_TRACKS it returns
     * ALL_TRACKS even when the playlist holds OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeat();

        // The playlist and service fallbacks apply only when no preferences object is available.
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Works like getRepeatMode. A saved PLAYLIST_MODE wins over the playlist's and the service's
     * modes, and with nothing at all the default is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffle();

        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads the saved repeat mode, giving null only when no preferences object is available.
     */
    private Playlist.RepeatMode readSavedRepeat() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With preferences present, this never returns null because a missing key defaults to
            // OFF. An unknown stored name makes valueOf throw.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    private Playlist.ShuffleMode readSavedShuffle() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL, and an unknown stored name throws.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }


    /**
     * Asks the playlist manager to load the saved playlist file. Its answer is a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178001.PlaylistManager.action.LOAD",
                null,
                this,
                Audio178001_PlaylistManager.class);
        // The same file name is used by savePlaylist, by expandPlaylist's SAVE_AFTER_EXPANDING and
        // by the load intent of context group 11.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178001_playlist.json");
        // The maximum age is in milliseconds. onCreate and onRestart pass 86400000, which is 24 ×
        // 60 × 60 × 1000, one day.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to write the current playlist to its file. The manager answers
     * with PLAYLIST_SAVED, which changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178001.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Audio178001_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178001_playlist.json");

        // The manager saves whatever playlist was published last, so it must be set before the
        // SAVE request.
        Audio178001_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Scrolls the list to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // This uses the activity's own preferences file, not the shared file from getPrefs.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Without a layout manager the saved row is ignored.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's player state and current
     * track, in the activity's own preferences. onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =  layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, position 0 is saved.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        // playerState is used with no null check, so the playlist must always
                        // carry a state.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // All three values are committed together in one synchronous write.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Ends the blinking and leaves the time label visible.
     */
    private void stopBlink() {
        // Nothing happens until setCurrentTime has looked up the time view.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tells whether the service is on this activity's playlist. Example: false with no service,
     * with no local playlist, or with the service on an unrelated playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a one-line description of a track wrapped in listening_to. Example: title "T" with
     * only the year "Y" gives "T (Y)", and a remote track then has a space and its uri added.
     */
    private String describeTrack(AudioItem track) {
        String result = "";
        if (track != null) {
            if ((track.title != null) && (track.title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                result = track.title;

                // Artist, album and year that are present go in parentheses, separated by commas.
                // "T" with artist "Ar" and album "Al" gives "T (Ar, Al)".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum)
                            result += ", " + album;
                        if (hasYear)
                            result += ", " + year;
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear)
                            result += ", " + year;
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }

                // The uri is appended only for remote tracks, so local files and assets don't show
                // a path.
                if (track.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += track.uri;
                }
            } else if ((track.uri != null) && (track.uri.length() > 0)) {
                // Without a title, the uri stands in for the description.
                result = track.uri;
            }
        }

        // The text is always wrapped in listening_to, even when it is empty.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Tells whether the app may modify system settings, which setting a ringtone, notification or
     * alarm sound needs.
     */
    private boolean canWriteSettings() {
        // Before Android M, writing settings needs no runtime grant.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Tells whether the device can place calls. Wi-Fi-only devices report PHONE_TYPE_NONE, and
     * setAsSound refuses ringtones on them.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Tells whether external storage is mounted. Read-only or removed storage counts as
     * unavailable, and setAsSound then refuses with a message.
     */
    private static boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sets up the controls and the list, restores the saved state, and then either asks the
     * playlist manager for a playlist or builds one directly. Service binding and receivers wait
     * for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The manager is taken here because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio178001_activity_title);
        // The controls live in a ViewStub and are inflated here, before any of their buttons are
        // looked up.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // The stub's view is replaced by the inflated layout, so the lookups below find the
            // real buttons.
            View view = musicControlsStub.inflate();
            if (view == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Each control registers this activity as its click listener, and onClick tells them apart
        // by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler view, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // A non-null bundle means recreation, and every saved field is read back under the keys
        // onSaveInstanceState wrote.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // lastBadHtml is restored, so a recreated activity still skips fetches for the same
            // stream uri.
            lastBadHtml = bundle.getString("LastBad7Html");
            // A restored pendingItem is not fetched again here. It only changes the maximum age
            // passed to loadPlaylist.
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // An item saved mid-fetch counts as pending track info.
            if (pendingItem != null)
                trackInfoPending = true;
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The restored title goes through setTrackTitle, so statusText and the view agree.
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The refresh flags are restored before the menu is built, and onCreateOptionsMenu
            // reads them.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // The intent's autoplay request is read only on first creation, so recreation doesn't play
        // the track again.
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Resetting this here means only an explicit AutoPlayTrack can start playback on launch.
        playFirstOnLoad = false;

        // While the manager is loading or expanding, no new request is made. Its broadcast will
        // deliver the playlist.
        if (!Audio178001_PlaylistManager.isLoading(this)) {
            // The PlaylistManager is not currently working
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178001_track_types, R.array.Audio178001_track_files);
            if (playlistExpandable) {
                // The playlist can be expanded.
                // This allows the refresh menu item to appear.
                needRefreshAction = true;
                // The saved playlist is accepted up to one day old. 0 is passed while track info
                // is showing or being fetched.
                loadPlaylist(((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L));
            } else {
                // The playlist cannot be expanded, so build it directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist that can't be expanded is built directly from the resource arrays and
                // shown at once.
                expander.id = "Audio178001/playlist_82";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio178001_track_files, R.array.Audio178001_track_titles, R.array.Audio178001_track_descriptions, R.array.Audio178001_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                // The non-expandable playlist is built in memory and never passed to the playlist
                // manager.
                currentPlaylist = resourceExpander.build();

                // The adapter is created here with the freshly built playlist, so the list appears
                // without waiting for a broadcast.
                refreshList();
            }
        } else {
            // The PlaylistManager is working.
            if (bundle == null) {
                // After recreation, these flags come from the saved state instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178001_track_types, R.array.Audio178001_track_files);
                // The refresh item follows expandability even while the manager is busy with an
                // earlier request.
                needRefreshAction = playlistExpandable;
            }
            // Restart the progress indicator if the playlist is still being expanded.
            if (Audio178001_PlaylistManager.isExpanding(this)) {
                // The animation is deferred until the menu exists when refreshItem is still null.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout, and refreshAds later reloads it into the
        // same view.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display gives the rotation in place at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 takes the accent from the theme.
        applyColors(-1);
    }


    /**
     * Resumes a sound request after the user returns from the system settings page, then hands the
     * result to the base class as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again directly instead of trusting resultCode.
        if (requestCode == 50) {
            // With WRITE_SETTINGS granted, the action continues into the storage-permission step
            // using the saved type and position.
            if (canWriteSettings()) {
                // We got the permission we need, so execute the action that initiated requesting it
                if ((pendingType != -1) && (pendingIndex != -1))
                    setSoundWithPermission(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The base class receives every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Continues a sound request once the storage permission answer arrives. A denied or empty
     * result does nothing except clear the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu group types. Code 3 (alarm) becomes
        // setAsSound(pendingIndex, 4), matching setSoundWithPermission.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which is given when the request is interrupted, is
                // treated as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingIndex, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingIndex, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, granted or not, and also for request
        // codes this activity doesn't own.
        pendingType = -1;
        pendingIndex = -1;
    }


    /**
     * Checks the shuffle and repeat submenu items that match the modes in force each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem shuffleOptionMenuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOptionMenuItem != null)
                    shuffleOptionMenuItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // Any mode other than ALL_TRACKS or ONE_TRACK checks the "off" item.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOptionMenuItem = subMenu.findItem(itemId);
                if (repeatOptionMenuItem != null)
                    repeatOptionMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, adjusts the share and refresh items, and starts any deferred
     * refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction set, the share item is forced onto the action bar with the share
        // icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while a refresh is needed. Removing it also nulls
        // refreshItem, so the animation calls do nothing.
        if (needRefreshAction) {
            // refreshItem is captured before the deferred animation starts, so
            // startRefreshAnimation can expand it right away.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu go to the base class's createOptionsMenu, which gives the result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu items. result stays false for shuffle items and for repeat items
     * without a playlist, so those also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            } break;

            // Shares what is playing when the service has a track, otherwise the playlist's
            // current item, otherwise the AdGate title.
            case R.id.share : {
                String trackTitle = "";

                // A prepared player supplies the title, but never the "no track" placeholder,
                // followed by the uri if the item shows it.
                if ((audioService != null) && audioService.hasTrack()) {
                    // The title comes from the service, so it names the track playing even when
                    // that is another playlist's.
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        trackTitle = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items add their uri after the title, as describeTrack does for list
                    // items.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    // Without a prepared player, the current item of this playlist is described
                    // instead.
                    trackTitle = describeTrack(currentPlaylist.getCurrentItem());
                }

                // Example: with no service track and a current index of -1, the share text becomes
                // listening_to with the AdGate title.
                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, AdGate.getTitle(this, currentIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                // The share intent goes to startActivity without a chooser.
                startActivity(shareIntent);

                result = true;
            } break;

            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so refreshList
                // restores it.
                saveListPosition();
                // expandPlaylist starts the rebuild and the refresh animation.
                expandPlaylist();

                eventName();
                getString(R.string.Audio178001_activity_title);
                // Two events are logged for each refresh.
                Analytics.trackEvent("Audio", "Refresh", "Audio178001");

                Analytics.logEvent("Audio", "Refresh", null);

                result = true;
            } break;
            // Stop goes to the service whatever playlist it is on.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
            } break;
            // The shuffle items leave result false, so the base class also receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            // The repeat items act only with a playlist, but setRepeatMode also updates the
            // service and the saved preference.
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            } break;
        }

        // Unhandled items go to the base class, and so do handled ones that left result false.
        return result || super.onOptionsItemSelected(item);
    }


    /**
     * Undoes everything onStart set up and clears the cached views. The order matters: the
     * playlist is saved and the sync task cancelled before the services are unbound.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist isn't saved while the manager is already saving or expanding it.
        if (playlistExpandable && (!Audio178001_PlaylistManager.isSaving(this))) {
            // Only expandable playlists are saved. A directly built one is rebuilt from resources
            // each time.
            savePlaylist();
        }

        // cancel(true) may interrupt the background pass, and its result is then dropped by
        // onCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound here because onStart binds it.
        if (serviceBound || bindingPending) {
            // The audio service stays referenced in audioService after unbinding. Only the binding
            // flags are cleared.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and set to null so onStart can register a fresh one.
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The time label is left visible so it doesn't stay hidden by a blink.
        stopBlink();

        // The cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The animation stops because refreshItem will be replaced when the menu is rebuilt.
        stopRefreshAnimation();
    }

    /**
     * Binds both services, registers the three receivers, and draws the controls in their idle
     * state until the audio service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read each time the activity starts.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending stops a second bind while one is still in flight.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service when it isn't
            // running.
            Intent startIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set only on connection, so bindService is called again while it is still
        // false.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // get notified of player/playback events
        if (stateReceiver == null) {
            // get notified of state, text, etc. changes
            IntentFilter stateFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            // TRACK_CHANGED is part of the filter, so AudioServiceReceiver receives it.
            stateFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is an inner class, so it reads this activity's fields directly.
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
                broadcastManager.registerReceiver(stateReceiver, stateFilter);
        }

        // get notified when the ringtone is set
        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for both the success and the error action of
            // SetRingtoneService.
            IntentFilter ringtoneSetFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSetFilter);
        }

        if (playlistReceiver == null) {
            // All five playlist manager actions are registered, so PlaylistManagerReceiver sees
            // SAVED and ERROR as well.
            IntentFilter playlistReceiverFilter = new IntentFilter("com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.belnorex.bible.king.james.Audio178001.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered after the services are bound, so a playlist broadcast arriving now can
            // already use audioService when it has connected.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
        }

        // This shows the idle state until onServiceConnected refreshes the UI.
        updatePlaybackUi();
    }

    /**
     * Saves the list position every time the activity loses the foreground, so refresh and return
     * restore the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // retained goes back to false here and is set to true again only by
        // onRetainCustomNonConfigurationInstance.
        retained = false;
    }

    /**
     * Refreshes the ads and, for expandable playlists, fetches the playlist again according to the
     * manager's stored status when the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // An expanded playlist is expanded again, while a saved one is loaded if less than a day
        // old.
        if (playlistExpandable) {
            AdManager.refresh();
            // The status read from the manager decides between expanding again and loading the
            // saved file. Any other status does nothing.
            PlaylistStatus status = Audio178001_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Example: a saved file younger than a day is loaded, and an older one should lead
                // to PLAYLIST_NOT_LOADED and a new expansion.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change and returns the base class's
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the track info and status state that onCreate reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here must match the ones onCreate reads back.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // lastBadHtml and showingTrackInfo are always written, even when null or false.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info texts are saved even when the dialog isn't showing, so a later showDialog(2)
        // still has them.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is restored through setTrackTitle in onCreate.
        outState.putString("StatusText", statusText);
    }


    /**
     * Reloads the content ad into the same layout that onCreate used, after the base class has
     * refreshed its own ads.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        int adId = R.id.contentAdLayout;

        View view = findViewById(adId);
        AdManager.loadContentAd(this, (LinearLayout) view);
    }

    /**
     * Returns the class names listed in the activity_000_classes array.
     */
    @Override
    public final String[] getActivityClasses() {
        final Resources resources = getResources();

        int res;
        res = R.array.activity_000_classes;

        // The array comes from resources, so its contents are fixed when the app is built.
        return resources.getStringArray(res);
    }


    /**
     * Cancels any metadata fetch and drops the references to the pending item and the service
     * before the base class finishes destroying the activity.
     */
    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its result doesn't arrive after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // pendingItem is cleared whether or not a fetch was running.
        pendingItem = null;
        // This is the only place audioService is set to null, which also leaves the connection
        // callbacks nothing to use.
        audioService = null;
        super.onDestroy();
    }
}
