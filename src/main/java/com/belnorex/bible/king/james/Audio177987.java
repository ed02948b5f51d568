/*
 * Plays a list of audio tracks through a bound AudioService and keeps each track's download state
 * in step with a bound AudioCacheService. Playback commands go out as service intents. The service
 * reports state, position, title and errors back as local broadcasts, and AudioServiceReceiver
 * applies them to the controls only while the service holds this screen's playlist. The playlist
 * is either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio177987_PlaylistManager, whose broadcasts replace the shared playlist field and pass it on
 * to the service. Shuffle and repeat modes live in app preferences and are copied to both
 * playlists, and onStart sets up the bindings and receivers that onStop tears down.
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
import android.graphics.drawable.Drawable;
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

/**
 * The three listener interfaces let the list adapter report row taps and ask for row context
 * menus. All control buttons share onClick, which branches on the clicked view's id.
 */
public class Audio177987 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group
     * to pick the action.
     */
    private static final int ITEM_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int ITEM_CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int ITEM_CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
    private static final int ITEM_CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int ITEM_CONTEXT_MENU_SHARE = 4;
    /**
     * Permission request codes reuse the values of the matching set-as menu groups (1, 2 and 3). A
     * menu group can therefore be passed straight through as the request code and compared with
     * these constants in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    /**
     * STATE_LIST_INDEX, STATE_CURRENT_TRACK and STATE_PLAYER_STATE are keys in the activity's own
     * preferences, written by saveListPosition. The other keys here and the TI_ keys are bundle
     * keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_TITLE_MESSAGE = "StatusText";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_SEVEN_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TI_TITLE = "TrackInfoTitle";
    private static final String TI_ALBUM = "TrackInfoAlbum";
    private static final String TI_ARTIST = "TrackInfoArtist";
    private static final String TI_YEAR = "TrackInfoYear";
    private static final String TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TI_DESCRIPTION = "TrackInfoDescription";
    private static final String TI_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the shared app preferences. REPEAT_PREFERENCE holds a RepeatMode name and
     * PLAYLIST_PREFERENCE holds a ShuffleMode name. Both are written by the set methods and read
     * by getSavedRepeatMode and getSavedShuffleMode.
     */
    private static final String REPEAT_PREFERENCE = "REPEAT_MODE";
    private static final String PLAYLIST_PREFERENCE = "PLAYLIST_MODE";
    /**
     * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them on
     * every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Background color of the music control bar. applyColors sets it only when it receives a color
     * other than -1.
     */
    private int musicControlsColor;

    private static boolean enabled = true;
    /**
     * Shared by all instances. checkAccess asks it whether this screen is enabled.
     */
    private static AndromoActivity.ActivityHelper accessChecker = new AndromoActivity.ActivityHelper();
    /**
     * Passed to AdGate.getTitle when a share text comes out empty and a fallback title is needed.
     */
    int lastIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title may be blanked or replaced, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Menu group and track index of a set-as-media request, remembered while permission dialogs or
     * the system settings screen are open. A value of -1 in both means nothing is pending; every
     * end of the flow resets them to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Bound playback service. It is null until onServiceConnected and is set back to null in
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null. This keeps registrations one-to-one across
     * start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation started after the cache service connects and cancelled in onStop.
     */
    private Audio177987.CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies playback broadcasts from the audio service to the seek bar, the time and title
     * texts, the play and pause buttons, and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the bound service holds this screen's playlist. A
            // missing service also counts as not holding it, so another playlist's playback never
            // changes these controls.
            if (!Audio177987.this.isPlayingCurrentPlaylist()) {
                return;

            } else if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of a PlaybackState constant. Enum.valueOf
                // throws for an unknown name and also for null.
                String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                int podcastPlayerType = intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // Stopped resets the progress to 0:00, shows the play button and ends
                        // blinking. A real title is cleared to an empty string, while the no_track
                        // text is left as it is.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused makes the current time blink through blinkController to mark the
                    // pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;

                    // Preparing takes the title from the service straight away and restarts the
                    // progress at zero before the first position update arrives.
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

                    // Playing lets updateControls read the duration and position, which also
                    // restarts the once-per-second progressUpdater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so its rows can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;

            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updateControls sets from getDuration, so it is applied to the bar directly
                    // and formatted for the time text.
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;

            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");

                // Missing or empty text shows no_track. When the service is stopped and the title
                // currently shows anything other than no_track, the title is blanked instead, the
                // same rule the Stopped branch applies.
                if ((text == null) || (text.length() == 0)) {
                    text = Audio177987.this.getString(R.string.no_track);

                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(Audio177987.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
                return;

            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                return;

            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; without one the title is left as it
                // was.
                String error_message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");

                if (error_message != null) {
                    setTrackTitle(error_message);
                }

                return;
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
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the playlist
     * field, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist yet or holds the playlist this screen showed until now, which also
                // guarantees audioService is non-null for the setPlaylist call further down.
                boolean playlistAlreadyCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // The current modes are read before the swap and copied onto the new playlist, so
                // a reload keeps the shuffle and repeat choice already in effect.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177987_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs first, so the new playlist takes on the service's
                    // current track and state before the list is redrawn from it. savePlaylist
                    // then writes the result back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    // If the service was on this playlist, it is given the new instance even when
                    // syncServicePlaylist returned early without handing it over.
                    if (playlistAlreadyCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // updateControls never starts blinking, so a service paused on this playlist
                    // gets its blinking time back here.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

                return;

            } else if ("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expansion from the resource arrays. That
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

                return;

            } else if ("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean playlistAlreadyCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177987_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playlistAlreadyCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshing();

                return;

            } else if ("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;

            } else if ("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus, otherwise valueOf throws. Only
                // ERROR_EXPANDING is acted on: it stops the spinner that expandPlaylist started.
                String stringValue = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");

                if (stringValue != null) {

                    switch (PlaylistStatus.valueOf(stringValue)) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Binding callbacks for AudioService. On connect the service is taken from the binder, the
     * controls are refreshed, the two playlists are reconciled, and any requested auto-play
     * starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef yields the service instance.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // updateControls does not start blinking and onStop stopped it, so a service paused on
            // this playlist restarts the blink here.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with an empty or missing playlist takes this screen's playlist. If the
                // service already holds the same playlist, this screen adopts the service's
                // instance and points the adapter at it, so the list shows the service's current
                // index and order. A different non-empty playlist on the service is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An AutoPlayTrack index of 0 or more from the launching intent takes precedence
                // over playFirstTrack. Both are cleared once used, so a later reconnect does not
                // replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstTrack = false;

                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service is pointed at audio_cache.dat and given this screen's own
     * cache file through mergeAndDelete. Then a new CacheSyncTask reconciles every track's cache
     * record through the same service, so these two calls must come before it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio177987_cache.dat");
            // A new task object is needed for each connection, because an AsyncTask can be
            // executed only once. onStop cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177987.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheObserver is dropped together with the connection.
            cacheObserver = null;
        }
    };

    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Views looked up lazily by the setter methods. onStop clears seekBar and trackTitleView and
     * playTrack clears trackTitleView, so they are found again from the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queueing
     * another.
     */
    private Toast toast = null;
    /**
     * Starting values for the control tints. applyForegroundColor replaces them from the toolbar
     * theme during onCreate when the theme attribute resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceBinding is
     * true from bindService until onStop, which stops onStart from binding a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked when building and handling the row context menu. With these values
     * only the share entry is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the action bar; when false it is removed from the
     * options menu.
     */
    private boolean shareInMenu = true;
    /**
     * startProgressWhenReady marks a refresh that began before the menu existed, so
     * onCreateOptionsMenu starts the spinner later. needRefreshAction keeps the refresh menu item.
     * playlistExpandable means the playlist is handled through Audio177987_PlaylistManager. All
     * three are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Whether the next blink tick makes the current time visible. It flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, and they are saved in
     * onSaveInstanceState so a recreated activity can fill the dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Uri that isNewBadHtml compares against; it is restored from the saved state. Being volatile,
     * a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched, or null when no lookup is pending. It is parcelled on
     * save, so onCreate knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Created with the activity, so work posted to it runs on the main thread.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; it stays -1 if no display was returned.
     */
    private int rotation = -1;
    private Playlist playlist;
    private TrackInfoLoader cacheObserver;
    /**
     * Track index to play once both the service and the playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * When set and no auto-play index is pending, track 0 is played once ready. onCreate sets it
     * to false.
     */
    private boolean playFirstTrack;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private MenuItem refreshItem;

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are skipped until setCurrentTimeText has looked up the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);

                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles every control button. Play, pause and stop need the bound service and do nothing
     * without it. Previous and next go to the service only while it holds this playlist; otherwise
     * they just move the local cursor. The indicator buttons cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }

                Intent intent;

                // Play hands the service this playlist before starting, which switches the service
                // away from any other playlist. TRACK_INDEX carries the playlist's current index,
                // or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, Audio177987.this, audioService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                String activityTitle = getString(R.string.Audio177987_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177987");

            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }

                // Pause and stop send the service's own action strings and leave the playlist
                // untouched; the resulting state arrives back as a STATE_CHANGED broadcast.
                startService(new Intent(audioService.getPauseAction(), null, Audio177987.this, audioService.getClass()));

            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }

                startService(new Intent(audioService.getStopAction(), null, Audio177987.this, audioService.getClass()));

            } else if (id == R.id.prev) {
                // While the service holds this playlist, the service changes the track itself.
                // Otherwise previous only moves the playlist cursor and redraws the list, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio177987.this, audioService.getClass()));
                    return;
                }

                if (playlist == null) {
                    Toast.makeText(Audio177987.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (id == R.id.next) {
                // Same split as previous: the service advances while it holds this playlist, and
                // otherwise the local cursor moves with AdvanceReason.MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio177987.this, audioService.getClass()));
                    return;
                }

                if (playlist == null) {
                    Toast.makeText(Audio177987.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode saves the choice and
                // shows the message as a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, from
                // ALL_TRACKS the next tap turns repeat off and shows repeat_is_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the row position and the group id picks the action. An id of -1 is
     * passed on to super unhandled, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();

            // All groups except track info are handled in this switch; track info takes the else
            // branch below.
            if (groupId != ITEM_CONTEXT_MENU_TRACK_INFO) {
                AudioItem audioItem;

                switch (groupId) {
                    case ITEM_CONTEXT_MENU_SET_AS_RINGTONE:
                        // Each set-as action needs system write-settings access first (API 23 and
                        // later) and then storage permission. When write access is missing, the
                        // settings flow runs first and continues into the storage step from
                        // onActivityResult.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(ITEM_CONTEXT_MENU_SET_AS_RINGTONE, id);

                            } else {
                                requestWriteSettingsPermission(ITEM_CONTEXT_MENU_SET_AS_RINGTONE, id);
                            }
                        }
                        break;

                    case ITEM_CONTEXT_MENU_SET_AS_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(ITEM_CONTEXT_MENU_SET_AS_NOTIFICATION, id);

                            } else {
                                requestWriteSettingsPermission(ITEM_CONTEXT_MENU_SET_AS_NOTIFICATION, id);
                            }
                        }
                        break;

                    case ITEM_CONTEXT_MENU_SET_AS_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(ITEM_CONTEXT_MENU_SET_AS_ALARM, id);

                            } else {
                                requestWriteSettingsPermission(ITEM_CONTEXT_MENU_SET_AS_ALARM, id);
                            }
                        }
                        break;

                    case ITEM_CONTEXT_MENU_SHARE:
                        // Shares plain text describing the track at that position. An empty text
                        // falls back to the AdGate title. A missing playlist or item shows an
                        // error toast instead, and no intent is started.
                        if (shareEnabled) {
                            int errorResourceId = 0;
                            String shareText = "";
                            Intent intent = null;

                            // errorResourceId stays 0 and intent stays null only if sharing is
                            // off, so at most one of the two outcomes below happens.
                            if (playlist != null) {
                                audioItem = playlist.getItem(id);

                                if (audioItem != null) {
                                    shareText = getListeningToText(audioItem);

                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AdGate.getTitle(this, lastIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                                } else {
                                    errorResourceId = R.string.error_could_not_get_selected_item;
                                }

                            } else {
                                errorResourceId = R.string.error_no_playlist;
                            }

                            if (intent != null) {
                                startActivity(intent);

                            } else if (errorResourceId != 0) {
                                Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    // Downloads the track and plays it when the download is done. The play intent
                    // is wrapped in a PendingIntent for the cache service, together with a
                    // PendingIntent that reloads the saved playlist. Live streams and items that
                    // are not downloadable are skipped.
                    case 11: {
                        if (playlist == null) {
                            break;
                        }

                        audioItem = playlist.getItem(id);

                        if ((audioItem == null) || (!audioItem.isDownloadable()) || (audioItem.type.isLiveStream())) {
                            break;
                        }

                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones; PendingIntents that differ only in their extras are otherwise
                        // matched and reused.
                        int actionId = IdGenerator.next();
                        Playlist playTimePlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, Audio177987.this, AudioService.class);
                        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", id);
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (playTimePlaylist != null) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playTimePlaylist.id);
                        }

                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177987_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
                        }

                        // The load intent names the same JSON file the manager saves to, so the
                        // playlist can be reloaded when the autoplay intent fires.
                        Intent loadIntent = Audio177987_PlaylistManager.newLoadIntent(this, "Audio177987_playlist.json");

                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, actionId, intent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true, which starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);

                            } else {
                                Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio177987_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177987");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        break;
                    }

                    // Downloads without playing, with the same skip rules as the download-and-play
                    // action.
                    case 12: {
                        if (playlist == null) {
                            break;
                        }

                        audioItem = playlist.getItem(id);

                        if ((audioItem == null) || (!audioItem.isDownloadable()) || (audioItem.type.isLiveStream())) {
                            break;
                        }

                        if (cacheService == null) {
                            Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);

                            startService(intent);

                        } else {
                            cacheService.download(audioItem.uri);
                        }

                        break;
                    }

                    // Cancelling needs the bound cache service; without it the request is dropped.
                    case 13:
                        if (playlist == null) {
                            break;
                        }

                        if (cacheService == null) {
                            break;
                        }

                        audioItem = playlist.getItem(id);

                        if (audioItem == null) {
                            break;
                        }

                        cacheService.cancelDownload(audioItem.uri);
                        break;

                    // Both groups just play the track at that position and record a play event.
                    case 14:
                    case 15:
                        playTrack(id);
                        getEventName();
                        getString(R.string.Audio177987_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio177987");
                        break;

                    // Pauses only when the service holds this playlist and the chosen row is its
                    // current track; any other row is ignored.
                    case 16:
                        if (audioService == null) {
                            break;
                        }

                        if (playlist == null) {
                            break;
                        }

                        if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
                            break;
                        }

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;

                    // Stops under the same condition as pause: same playlist and the chosen row is
                    // the current track.
                    case 17:
                        if (audioService == null) {
                            break;
                        }

                        if (playlist == null) {
                            break;
                        }

                        if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
                            break;
                        }

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;

                    // Rewinds a track. If the row is the current track of the service's playlist,
                    // the service seeks to 0; in either case the cached item size for that uri is
                    // reset to 0 when the cache service is bound. The list is redrawn only if one
                    // of these happened.
                    case 18: {
                        if (audioService == null) {
                            break;
                        }

                        if (playlist == null) {
                            break;
                        }

                        boolean updateList = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(id), 0);
                            }

                            updateList = true;

                        } else  {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(id), 0);
                                updateList = true;
                            }
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        break;
                    }

                    // Deletes the cached copy, either directly through the bound service or with a
                    // DELETE intent that starts it.
                    case 19: {
                        if (playlist == null) {
                            break;
                        }

                        audioItem = playlist.getItem(id);

                        if (audioItem == null) {
                            break;
                        }

                        if (cacheService == null) {
                            Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);

                            startService(intent);

                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }

                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, and then gets the playlist either
     * through the playlist manager or directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int activityTitle = R.string.Audio177987_activity_title;

        setActivityTitle(activityTitle);

        // Inflates the music control bar into its stub; if inflation returns null, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated bar keep the id from its own
            // layout.
            stub.setInflatedId(-1);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so they are looked up only when null. Every button
        // found gets this activity as its click listener.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size, so it can skip relayout of the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // trackInfoPending becomes true when the info dialog was showing or a lookup was pending;
        // it later selects the playlist load age.
        boolean restoring = (savedInstanceState != null);
        boolean trackInfoPending;

        if (restoring) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_SEVEN_HTML);

            AudioItem item = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            pendingItem = item;

            if (item != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TI_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TI_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TI_ARTIST);
            trackInfoYear = savedInstanceState.getString(TI_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TI_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TI_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TI_SCROLL_Y, 0);

            // The saved title is shown at once, so the bar is not blank before the service
            // connects.
            statusText = savedInstanceState.getString(STATE_TITLE_MESSAGE);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back from the bundle; onCreateOptionsMenu reads them when it
            // builds the menu.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);

        } else {
            trackInfoPending = false;
        }

        intent = getIntent();

        if ((intent != null) && (savedInstanceState == null)) {
            // Auto-play comes only from a fresh launch; after recreation the extra is ignored.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // While the manager is still loading or expanding, its broadcast will bring the playlist,
        // so no new request is sent from here.
        if (!Audio177987_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177987_track_types, R.array.Audio177987_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age of the saved playlist file in milliseconds: 86400000 (24 hours)
                // normally, or 0 while track info is shown or being fetched.
                long maxAge = (((!showingTrackInfo) && (!trackInfoPending)) ? 86400000L : 0L);

                loadPlaylist(maxAge);

            } else {
                // A non-expandable playlist is built at once from the four resource arrays, using
                // the saved modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio177987/playlist_112";

                expander = expander.addTracks(this,
                    R.array.Audio177987_track_files,
                    R.array.Audio177987_track_titles,
                    R.array.Audio177987_track_descriptions,
                    R.array.Audio177987_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();

                refreshList();
            }

        } else {
            // The flags are set only on a fresh start; after recreation they already came from the
            // bundle. If an expansion is running, the refresh spinner starts.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177987_track_types, R.array.Audio177987_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio177987_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyForegroundColor take the text color from the toolbar theme.
        applyForegroundColor(-1);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playlist's current track and player state, so
        // the list can scroll back later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the references are dropped, so no callback works on
        // this destroyed instance's state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Refreshes the seek bar and time text once a second. It reschedules itself only while
     * isPlaying is true, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none yet, and the time then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on each call, and nothing happens if the layout has none.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without the service, or while it plays another playlist, the controls show an idle
            // state: a disabled seek bar at 0, 0:00 for both times, the no_track title and the
            // play button.
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // The seek bar's maximum is set to the track duration, so positions from the service
            // map onto the bar one to one.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the shown one only when nothing real is shown yet.
                // An error message or other text set earlier therefore stays.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();

                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));

                } else {
                    setTotalTimeText("0:00");
                }

                // Each call made while playing posts another progressUpdater run one second later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                seekBar.setProgress(0);
            }

            // A drag by the user seeks only when the service holds this playlist, but the time
            // text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }

                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The final button state depends on the service's live isPlaying, not on the last
            // broadcast.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * Audio177987_playlist.json; the result comes back as PLAYLIST_EXPANDED. An empty playlist
     * with this id and the current modes becomes the manager's current playlist before the request
     * is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177987_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio177987/playlist_112";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Playlist expandedPlaylist = expander.build();

        // Set before startService, so the manager's current playlist already carries this id and
        // these modes when the EXPAND intent is handled.
        Audio177987_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177987_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177987_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177987_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177987_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177987_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner, or marks it to start once the menu exists.
        startRefreshing();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 means no row was fully visible; 0 is stored instead.
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(STATE_LIST_INDEX, listIndex);

                if (playlist != null) {
                    editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True only when the bound service holds this screen's playlist. Most controls use it to
     * choose between driving the service and acting locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A device counts as having telephony when the manager is unavailable or its phone type is
        // anything but NONE. Both the ringtone menu entry and setAsMedia for ringtones depend on
        // this.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Keeps the refresh item only for playlists the manager handles. If a refresh started before
     * the menu existed, the spinner starts now on the item just found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu, the share entry is always shown on the action bar with the share icon;
        // otherwise it is removed.
        if (shareInMenu) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshing();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stores the request, then makes sure storage write permission is granted. If the system says
     * a rationale should be shown, a confirm dialog comes first; otherwise the permission is
     * requested directly. With the permission already granted, setAsMedia runs at once.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio177987.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio177987.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)  {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType serves as the request code, and
                                // onRequestPermissionsResult reads pendingIndex for the track.
                                ActivityCompat.requestPermissions(Audio177987.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The default case shares the negative branch, so any other button
                                // also drops the pending request.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)  {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

        } else {
            // Permission has already been granted
            switch (type) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // No permission callback follows this branch, so the request is finished and cleared
            // here.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Write-settings access is a runtime grant from API 23 (M) on; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        boolean retVal;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(Audio177987.this);

        } else {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The answer comes
     * back in onActivityResult with request code 50, and the stored pending fields carry the
     * request across.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)  {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)  {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Each granted storage request runs setAsMedia for the remembered track. Empty grantResults,
     * which a cancelled request produces, and denials do nothing. The pending request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_STORAGE_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * 50 is the write-settings request. If access is now granted and a request is still pending,
     * the flow goes on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }

                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refresh saves the list position and expands the playlist again. The mode items mirror the
     * button toggles but show no toast. Stop and share act on the service, and go-to-current-track
     * only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                consumed = true;

                saveListPosition();
                expandPlaylist();

                getEventName();
                String activityTitle = getString(R.string.Audio177987_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177987");
                Analytics.logEvent("Audio", "Refresh", null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            // Repeat items are consumed only when there is a playlist; with none they go on to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;

            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                consumed = true;

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.share:
                consumed = true;

                // The share text prefers the service's now-playing title and appends the item's
                // uri for remote items. For example, title T with a remote item at uri U gives the
                // listening_to text for T, then a space and U. Without a service track, the
                // playlist's current item is described instead.
                String shareText = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to text built from the AdGate title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdGate.getTitle(this, lastIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                break;

            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Binds both services and registers the three receivers. Each step is skipped if it is already
     * done, so repeated starts do not double up.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while the first is still connecting.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent audioIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, Audio177987.this, AudioService.class);
                audioIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177987.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state or the current progress straight away; onServiceConnected refreshes
        // the controls again once bound.
        updateControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy with it, cancels
     * the cache sync, unbinds both services and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, so this screen does not
        // overwrite that work.
        if (playlistExpandable) {
            if (!Audio177987_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // unbindService is called only while bound or binding, because unbinding a connection
            // that was never bound throws.
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // The cached views are dropped, so the next lookups fetch them from the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();

        // onServiceConnected starts the blink again after the next bind if still paused.
        stopBlinking();
    }

    /**
     * On returning, an expandable playlist is refreshed from the manager's last status: EXPANDED
     * triggers another expansion, and SAVED reloads the file with a 24 hour maximum age. Any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlsitStatus = Audio177987_PlaylistManager.readStatus(this);

            if (playlsitStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlsitStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info contents, the lookup in progress, the scroll position of an open info
     * dialog and the refresh flags; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_SEVEN_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the open dialog; otherwise no scroll entry is written and
        // onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TI_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TI_TITLE, trackInfoTitle);
        outState.putString(TI_ALBUM, trackInfoAlbum);
        outState.putString(TI_ARTIST, trackInfoArtist);
        outState.putString(TI_YEAR, trackInfoYear);
        outState.putString(TI_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TI_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_TITLE_MESSAGE, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * With the refresh item present, its action view expands now. Without it, the flag makes
     * onCreateOptionsMenu start the spinner later.
     */
    private void startRefreshing() {
       boolean startWhenReady = true;

       if (refreshItem != null) {
           android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
           startWhenReady = false;
       }

       startProgressWhenReady = startWhenReady;
    }

    /**
     * Clearing the flag stops a spinner that was only marked from starting when the menu is built.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load Audio177987_playlist.json, passing the maximum age in milliseconds.
     * PlaylistManagerReceiver handles the resulting PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177987.PlaylistManager.action.LOAD", null, this, Audio177987_PlaylistManager.class);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177987_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows the current playlist. The adapter is created on first use and afterwards just gets the
     * new playlist. The list then scrolls to the saved row and any pending auto-play runs.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177987);
            recyclerView.setAdapter(adapter);

        } else {
            AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();

            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // The saved row is restored after every playlist change, not only the first.
        restoreListPosition();

        // Auto-play starts only when the service is stopped or paused on some other playlist, so a
        // track already playing or paused here is not restarted. For example, autoPlayTrack 2 with
        // the service stopped plays track 2 and then resets autoPlayTrack to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistAlreadyCurrent = playlist.isSamePlaylist(servicePlaylist);

                if ((audioService.isStopped())
                    || ((audioService.isPaused()) && (!playlistAlreadyCurrent))) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (playFirstTrack) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistAlreadyCurrent = playlist.isSamePlaylist(servicePlaylist);

                if ((audioService.isStopped())
                    || ((audioService.isPaused()) && (!playlistAlreadyCurrent))) {

                    playTrack(0);
                }

            } else {
                return;
            }

            playFirstTrack = false;
        }
    }

    /**
     * The time and title setters look their view up on first use and quietly do nothing if the
     * layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Every shown title goes through this method, so statusText holds the text last shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Also looks up the seek bar if it is missing, because this can run from a broadcast before
     * updateControls has.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Starts a track by index. It moves the playlist cursor, takes the item from the adapter,
     * hands the playlist to the service and sends a play intent with the index. Nothing is sent
     * without a bound service, or when the adapter has no item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The index refers to adapter order; for example, tapping row 3 sets the cursor to 3 and
        // sends TRACK_INDEX 3.
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

        if ((audioItem != null) && (audioService != null)) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            intent = new Intent(audioService.getPlayAction(), null, Audio177987.this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateControls();
            }
        }
    }

    /**
     * Play, pause, previous, next and the time and title texts use the active color. The shuffle
     * and repeat indicators start in the inactive color until the indicator update methods recolor
     * them by mode.
     */
    private void setControlColors(int activeColor, int inactiveColor) {
        ImageView button = (ImageView)this.findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)this.findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        button = (ImageView)this.findViewById(R.id.prev);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)this.findViewById(R.id.next);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)this.findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * -1 means the text color is taken from the toolbar theme; if that theme attribute is not set,
     * activeColor keeps its previous value. inactiveColor starts as activeColor and, with a theme,
     * becomes the theme's secondary text color derived from it.
     */
    private void applyForegroundColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.activeColor = color;
            }

        } else {
            activeColor = color;
        }

        this.inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }

        setControlColors(activeColor, inactiveColor);
    }

    /**
     * A background of -1 leaves the control bar's background unchanged. The foreground is always
     * passed on, where -1 again means the theme color.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }

        applyForegroundColor(foregroundColor);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator, and
     * saves the mode name to app preferences. A toast appears only for a non-empty message, so
     * menu selections stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Pause is shown only while playing and while the service holds this playlist; otherwise play
     * is shown. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = ((isPlaying) && (isPlayingCurrentPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);

            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (!isPlaying) {
                pauseButton.setVisibility(View.GONE);

            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * blinkController toggles the current time's visibility on each tick until stopped.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The time is made visible again after stopping, so a stop during an invisible blink phase
     * does not leave it hidden.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE is tinted with the active color and SEQUENTIAL with the inactive one; only
     * SEQUENTIAL and the default case set the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(d);
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(d);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and OFF and ALL_TRACKS use the plain repeat icon.
     * The final tint is inactive for OFF and active for the two repeating modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(d);
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the inflated view from the trackInfo
     * fields; for the progress dialog it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and the view exists;
                // otherwise the dialog keeps its earlier content.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    break;
                }

                TextView textView;
                View heading;
                View line;
                TextView text;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section, made of heading, divider and text, is shown only for a
                // non-empty value and hidden as a whole otherwise. The album, year, stream and
                // description sections below follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out,
                        // when trackInfoScrollY can be applied to the new content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_PROGRESS:
                AudioItem item = pendingItem;

                // Without an item the lookup cannot start, so a callback is posted to the handler
                // and the failure is logged.
                if (item == null) {
                    Handler missingHandler = handler;

                    if (missingHandler != null) {
                        missingHandler.post(new Audio177987$19(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // For a live stream, a uri that differs from lastBadHtml is queried with
                // MetadataLoader. A uri equal to lastBadHtml goes straight to the info dialog with
                // empty metadata.
                if (item.type.isLiveStream()) {
                    String html = item.uri;

                    if (isNewBadHtml(html)) {
                        pendingItem = item;

                        MetadataLoader infoTask = new MetadataLoader(new Audio177987$16(this, item));

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { html });

                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }

                } else {
                    pendingItem = item;

                    // One callback object serves both the asset lookup and the stream lookup.
                    MetadataCallback trackInfoKeeper = new Audio177987$17(this, item);

                    // Asset files are opened under the playlist folder when one is set; for
                    // example, folder a and uri b.mp3 give a/b.mp3. An IOException clears the
                    // lookup state and posts an error callback.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(trackInfoKeeper);

                        trackInfoTask = infoTask;

                        String fileName = item.uri;
                        String folder = (playlist != null ? playlist.folder : null);

                        if ((folder != null) && (!"".equals(folder))) {
                            fileName = folder + "/" + fileName;
                        }

                        try {
                            AssetFileDescriptor afd = getAssets().openFd(fileName);

                            infoTask.execute(new AssetFileDescriptor[] { afd });

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            Handler theHandler = handler;

                            if (theHandler != null) {
                                theHandler.post(new Audio177987$18(this, item));
                            }
                        }

                    } else {
                        // Anything that is neither a live stream nor an asset is read by
                        // StreamInfoTask from its uri.
                        StreamInfoTask infoTask = new StreamInfoTask(trackInfoKeeper);

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { item.uri });
                    }
                }

                break;
        }
    }

    /**
     * Each id is built once until removeDialog discards it. The info dialog inflates a new
     * trackInfoView every time it is created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog by OK or by cancel clears showingTrackInfo,
                            // so the saved state no longer marks it as shown.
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

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and discards the dialog,
                // so the next lookup builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Checks the submenu entry that matches each saved mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
         MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

         if (menuItem != null) {
            SubMenu menuShuffle = menuItem.getSubMenu();

            if (menuShuffle != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                menuItem = menuShuffle.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu menuRepeat = menuItem.getSubMenu();

            if (menuRepeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                // An unknown repeat mode falls through to default and checks Off.
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = menuRepeat.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio177987_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177987");
    }

    /**
     * Builds the row menu. The group id is the action and the item id is the row position, which
     * onContextItemSelected reads back. An invalid position gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The track info entry needs an item, so a null item gets only the generic
                    // header.
                    menu.add(ITEM_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with telephony.
                if ((ringtoneEnabled) && (hasTelephony())) {
                    menu.add(ITEM_CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(ITEM_CONTEXT_MENU_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(ITEM_CONTEXT_MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(ITEM_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns the listening_to text for an item: its title with any artist, album and year, plus
     * the uri for remote items. Without a title the uri is used on its own. A null item, or one
     * with neither title nor uri, gives listening_to with an empty argument.
     */
    private String getListeningToText(AudioItem item) {
        String clip = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Extras in brackets, joined by ", ". For example, title "T", artist "Ar", album
                // "Al" and no year give "T (Ar, Al)". A URL item then gets " " plus its URI.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }

                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    int length = title.length();

                    if (length > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                clip = title;

            } else {
                // Without a title the uri alone is used; a null or empty uri leaves the clip
                // empty.
                title = item.uri;

                if ((title != null) && (title.length() > 0)) {
                    clip = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, clip);
    }

    /**
     * Empty messages are not shown. A single Toast is reused and only its text is replaced.
     */
    private void showToast(String text) {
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

    /**
     * True for a non-null uri that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * A cached file counts only if the cache service is bound and a file exists at the path it
     * gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return ((cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getFilePath(fileName)).exists()));
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service that has no playlist
        // simply receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // matches compares with the playlist field, which both receivers set to
                // newPlaylist before calling. A different playlist on the service is left
                // untouched and not replaced. For the same playlist, the service's current track
                // is located in the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is used only if it still points at the item
                    // being played. Otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by uri. For example, an item at old index 4 that
                    // now sits at index 2 makes index 2 current.
                    if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }

                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes on the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both when the service had no playlist and after reconciliation; startIndex
            // is reset to 0 each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument. Back
     * presses and taps outside go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
       new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Because a default name is supplied, a mode is returned whenever preferences are returned. A
     * stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            String shuffleName = prefs.getString(PLAYLIST_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return shuffleMode;
    }

    /**
     * The saved preference wins. Only when it is null does the mode come from the playlist, then
     * the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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
     * Because a default name is supplied, a mode is returned whenever preferences are returned. A
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            String repeatName = prefs.getString(REPEAT_PREFERENCE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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
     * These app preferences hold the shuffle and repeat modes; the list position uses the
     * per-activity preferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Turning shuffle on reorders the local playlist and the service's playlist; turning it off
     * only changes the mode fields, so the current order stays. The mode is saved and a non-empty
     * message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgOnSet) {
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

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when its order differs from the freshly
                // shuffled local one, or when there is no local playlist, so the two lists can
                // stay in the same order.
                boolean refreshPlaylist = (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true);

                if (refreshPlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_PREFERENCE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((msgOnSet != null) && (msgOnSet.length() > 0)) {
            showToast(msgOnSet);
        }
    }

    /**
     * Lower-cases the fixed name Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        String activityName = "Audio";
        String eventName = (activityName != null ? activityName.toLowerCase() : "");

        eventName += "_event";

        return eventName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Hands a playlist item to SetRingtoneService as a ringtone, notification sound or alarm
     * sound. Each failed check ends with a toast: no mounted external storage, no playlist, an
     * invalid index or missing item, a live stream, or a ringtone request on a device without
     * telephony.
     */
    private void setAsMedia(int trackIndex, int type) {
        if ((isExternalStorageMounted())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only ringtones
                        // need telephony.
                        if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class );

                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                    } else {
                        String typeName = getTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getTypeName(int type) {
        int resid;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
        }

        return getString(resid);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The current playlist becomes the manager's current one before SAVE is sent, so the manager
     * holds it when the request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177987.PlaylistManager.action.SAVE", null, this, Audio177987_PlaylistManager.class);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177987_playlist.json");

        Audio177987_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the shared accessChecker whether this screen is enabled under the name none.
     */
    @Override
    protected boolean checkAccess() {
        boolean passes = false;

        String name = "none";
        passes = accessChecker.isEnabled(this, name);

        return passes;
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityType() { return "Audio"; }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio177987_activity_title);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Besides the base refresh, reloads the content ad into its layout.
     */
    @Override
    public void refreshAds() {
        super.refreshAds();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Takes the lookup result. It clears the lookup state at once, then on the handler's thread
     * closes the progress dialog, composes the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        pendingItem = null;

        Handler theHandler = handler;

        if (theHandler != null) {
            theHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Null or the empty metadata object gives just the item title and an empty
                    // stream section.
                    if ((info == null) || (info == TrackMetadata2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String shoutcastInfo = "";

                        // A song title is added after a blank line; for example, item title A and
                        // song title B give A, two line separators, then B.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists online or offline (status 0 means offline),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line with no separator after the last.
                        shoutcastInfo = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    }

                    // Artist, album and year are cleared here, so those sections stay hidden, and
                    // the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String htmlStatus;

                    // Logs one of two labels, depending on whether the item uri differs from
                    // lastBadHtml.
                    if (isNewBadHtml(item.uri)) {
                        htmlStatus = "Valid 7.html";

                    } else {
                        htmlStatus = "Invalid 7.html";
                    }

                    Analytics.logEvent("Audio", "Show Track Info", htmlStatus);
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177987 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Resets the saved scroll, so onPrepareDialog scrolls the next info dialog to the top.
     */
    static void updateTrackInfoViews(Audio177987 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177987 activity) {
        // removeDialog drops the cached dialog, so the next showDialog goes through onCreateDialog
        // and inflates a new trackInfoView.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the service's playback,
     * away from the main thread. It returns whether any record changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every field the task reads comes through it.
         */
        Audio177987 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and service are read once at the start; the loops then work on the
            // activity's playlist field.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean dataUpdated = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // When the service is known, the task also tracks which item it plays. Without the
                // service, only the cache flags are reconciled.
                if (audioService != null) {
                    boolean isOnServiceList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem serviceItem;

                    // Off the service's playlist, an empty placeholder item stands in for the
                    // current item.
                    if (isOnServiceList) {
                        serviceItem = audioService.getCurrentItem();

                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    dataUpdated = false;

                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int index = 0; ((index < size) && (!isCancelled())); index += 1) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String from = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(serviceItem);

                            // Items without a cache record skip the cache checks but still get the
                            // playback status below.
                            if (activity.cacheService.isAvailable(from)) {
                                CacheItem cacheItem = activity.cacheService.getItem(from);

                                // A record marked cached loses the flag when caching is off or its
                                // file is gone. A DOWNLOADED record not yet flagged gets the flag
                                // if its file exists, or falls back to NONE otherwise. For
                                // example, with caching disabled a DOWNLOADED record becomes NONE.
                                if (cacheItem.cached) {
                                    boolean mediaAvailable = ((cacheEnabled) && (activity.hasCachedFile(cacheItem.fileName)));

                                    if (!mediaAvailable) {
                                        activity.cacheService.setItemFlag(from, false);
                                        dataUpdated = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean mediaAvailable = ((cacheEnabled) && (activity.hasCachedFile(cacheItem.fileName)));

                                        if (mediaAvailable) {
                                            activity.cacheService.setItemFlag(from, true);

                                        } else {
                                            activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                        }

                                        dataUpdated = true;
                                    }
                                }

                                // The state read here is from the record fetched before the
                                // updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued download starts when auto-download is on and the item
                                // is downloadable and not a live stream. A record still PLAYING or
                                // STREAMING for an item the service is not playing becomes
                                // STOPPED.
                                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.download(audioItem.uri);
                                    }

                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && ((!isOnServiceList) || (!isCurrentItem))) {

                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                    dataUpdated = true;
                                }
                            }

                            // The item the service is playing gets STREAMING or PLAYING depending
                            // on how it is played, and PAUSED while paused. Each of these writes
                            // sets dataUpdated.
                            if (isOnServiceList) {
                                if (isCurrentItem) {
                                    if ((audioService.isPlaying())) {
                                        if (audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);

                                        } else {
                                            activity.cacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                        }

                                        dataUpdated = true;

                                    } else if (audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                        dataUpdated = true;
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Without the service, the same flag rules apply but playback states are left
                    // alone.
                    int size = activity.playlist.size();
                    dataUpdated = false;

                    for (int index = 0; ((index < size) && (!isCancelled())); index ++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.isAvailable(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                if (cacheItem.cached) {
                                    boolean mediaAvailable = ((cacheEnabled) && (activity.hasCachedFile(cacheItem.fileName)));

                                    if (!mediaAvailable) {
                                        activity.cacheService.setItemFlag(key, false);
                                        dataUpdated = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean mediaAvailable = ((cacheEnabled) && (activity.hasCachedFile(cacheItem.fileName)));

                                        if (mediaAvailable) {
                                            activity.cacheService.setItemFlag(key, true);

                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }

                                        dataUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return dataUpdated;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Redraws the list only when the task was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(final Object result) {
            // doInBackground returns a Boolean on every path, so this unboxing always succeeds.
            boolean dataUpdated = (Boolean)result;

            if (!this.isCancelled()) {
                if (dataUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
