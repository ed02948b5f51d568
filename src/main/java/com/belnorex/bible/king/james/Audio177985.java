/*
 * Runs an audio-player screen: a RecyclerView lists the tracks of one playlist, and a control bar
 * with seek bar, play, pause, previous, next, shuffle and repeat drives a bound AudioService. The
 * playlist is either built straight from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio177985_PlaylistManager through intents, with results coming back as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop unbinds and unregisters them again.
 * Shuffle and repeat modes live in shared preferences and are copied into both the screen's and
 * the service's playlists, while AudioServiceReceiver and a one-second progress runnable keep the
 * seek bar, times and title in step with playback. A per-row context menu adds track info dialogs,
 * ringtone, share and cache actions, and the ringtone path waits on write-settings and storage
 * permissions through pendingRequestCode and pendingTrackIndex.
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

public class Audio177985 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate before anything else uses it; onStart registers the three receivers
     * with it and onStop unregisters them, so the receivers hear only in-process local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Assigned only by applyColors, and only when a color other than -1 is requested; it becomes
     * the background of the music_controls layout.
     */
    private int backgroundColor;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and an active
     * shuffle or repeat icon. It starts at a fixed packed color int, and applyThemeColors replaces
     * it from the override color or from the toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their inactive state. applyThemeColors first copies
     * primaryColor into it, then takes the toolbar theme's secondary text color when that theme
     * resolves.
     */
    private int indicatorColor = -536870913;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters it and nulls the field, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in audioServiceConnection and nulled only in onDestroy, not in onStop or
     * on disconnect, so it can be non-null while serviceBound is false. Every use checks it for
     * null because binding finishes asynchronously.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call still
     * waiting for that, so onStart and playTrack do not bind twice. onStop unbinds when either is
     * set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Live cache service and its bound flag; cacheBound gates unbindService in onStop and is
     * cleared on disconnect so the next onStart binds again.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Content view of the SHOW_TRACK_INFO dialog, inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description: captured in onSaveInstanceState, restored in
     * onCreate and applied by a posted scrollTo in onPrepareDialog. showTrackInfo and
     * updateTrackInfo reset it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the SHOW_TRACK_INFO dialog; each is saved and restored with the instance
     * state, and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is under way; non-null means a lookup is pending. It survives
     * recreation as a parcelable, and onCreate then loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by differsFromLastBad: a live stream whose uri equals it skips the network
     * lookup and gets empty info. It is volatile, so a value written on another thread is seen
     * here, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Created and started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Feature switches for the row context menu: each adds its entry in onCreateItemContextMenu
     * and is checked again in onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item stays in the action bar as an icon; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareInActionBar = true;
    /**
     * Request to play track 0 once both the playlist and the service exist; refreshList and
     * onServiceConnected consume and clear it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Returns the stored REPEAT_MODE, defaulting to OFF when none is stored; null comes back only
     * when getPrefs yields null. Enum.valueOf throws IllegalArgumentException for a stored string
     * that is not a constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * True when the service's playlist is the same list as this screen's by isSamePlaylist; it
     * does not look at whether anything is actually playing. Callers use it to decide whether
     * controls act on the service or only on the local list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fallback order is preferences, then the local playlist, then the service, then OFF. Since
     * loadRepeatMode returns null only without preferences, the later sources are consulted only
     * in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same fallback chain as getRepeatMode for the shuffle mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; null only without preferences, and valueOf
     * throws on an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; read-only or removed media fail
     * the equals test, and setAsRingtone then reports it and stops.
     */
    private static boolean isExternalStorageMounted() {
        final String mediaState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    /**
     * Shared by every instance of this screen; checkAccess asks its isEnabled whether the screen
     * may be used.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean initialized = true;
    private TrackInfoLoader playlistLoader;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string decides whether refreshPlaybackUi and AudioServiceReceiver may
     * overwrite or blank the title.
     */
    private String statusText;
    /**
     * Passed to AdGate.getTitle when share text has to fall back; this class does not change it
     * from -1.
     */
    int trackIndex = -1;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Which ringtone action (a MENU_GROUP_SET_* value) and which row are waiting on a permission;
     * -1 in both means nothing is pending. They survive the trip to the settings screen or the
     * permission dialog and are cleared on refusal, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * The refresh action item; null before onCreateOptionsMenu runs and after that method removes
     * the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * replays it and stopRefreshAnimation clears it. It is kept in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * kept in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the manager must expand; it gates
     * loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog should show its content; cleared by the dialog's OK button
     * or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Created with the activity, so runnables posted to it run on the activity's main thread;
     * lookup results and error callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Builds the string audio_event: "Audio" lowercased plus the suffix _event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * If the refresh menu item does not exist yet, the request is stored in startProgressWhenReady
     * and replayed by onCreateOptionsMenu; otherwise the item's action view is expanded now.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    /**
     * Collapses the action view and clears the stored request, so a later onCreateOptionsMenu does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed once, by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Starts a full expansion of the resource playlist by the manager service. The expander
     * carries the id, the current shuffle and repeat modes and this class as owner, and is
     * published with setCurrentPlaylist before the intent is sent; the intent names the four track
     * arrays and the JSON file and asks for a save afterwards. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the animation begun here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177985.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177985_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177985/playlist_110";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177985_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177985_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177985_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177985_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177985_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177985_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Settings.System.canWrite exists from API 23; below that the write-settings permission is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Stores the action and row, then asks the user to grant write-settings access. OK opens the
     * system screen for this package with request code 50, which onActivityResult matches to
     * resume the action; Cancel, the back key or any other button clears the pending state.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * The same listener serves both buttons, so callers branch on the which argument; cancelling
     * by back key or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Each tick shows or hides the current-time text and flips titleVisible, so the time blinks
     * while playback is paused. It is started from onServiceConnected, the Paused broadcast and a
     * playlist load, and stopTitleBlink ends it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }

    });
    /**
     * Visibility the next blink tick applies; it alternates on every tick.
     */
    private boolean titleVisible = false;

    /**
     * Handles the AudioService bind result and reconciles the service's playlist with this
     * screen's one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceRef; the code below checks the result for
            // null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so seek bar, times and buttons reflect the service before
            // any auto-play below.
            refreshPlaybackUi();

            // A service already paused on this list restarts the blinking time display.
            if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused) &&
                blinker != null) {
                blinker.start();
            }
            // If the service holds a non-empty list that is the same playlist, this screen adopts
            // the service's instance so current index and play state agree, and the adapter
            // switches to it. If the service's list is null or empty, it is given this screen's
            // list instead. A different non-empty service list is left alone.
            if ((playlist != null) && (audioService != null)) {
                final Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play runs at most once: an explicit track from the intent wins over the
                // pending first-track request, and both requests are cleared after use. Example:
                // AutoPlayTrack 3 plays row 3 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn after connecting because the modes may now come from the adopted
            // list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service is told the shared cache file name, mergeAndDelete is called
     * with this screen's cache file name, and a CacheSyncTask then reconciles every row with the
     * cache and the player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177985_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177985.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again, and drops playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * False for a missing service or a null or empty name; otherwise checks for a file at the path
     * the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist that brings each row's cache record in line with the files
     * on disk and the player's state. doInBackground returns true when it changed any record, and
     * onPostExecute then redraws the list. It reads the activity's fields directly from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by cacheServiceConnection before execute; it is the task's only link to the
         * activity.
         */
        Audio177985 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Cache and auto-download settings are read once per pass, not per row.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player available the pass also fixes play states; without one only the
                // cached flags are reconciled.
                if (audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row here matches the current item.
                    final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // Cancellation from onStop is checked once per row and ends the pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String tag = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        // A record flagged cached whose file is gone, or whose caching is now
                        // disabled, loses the flag.
                        if (activity.audioCacheService.isAvailable(tag)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(tag);
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(tag, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record without the flag is flagged when its file
                                // exists and reset to NONE otherwise; either way the list needs a
                                // redraw.
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(tag, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // The state is read from the record fetched above. Queued downloads
                            // start only with auto-download on and only for downloadable, non-live
                            // items.
                            final CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    (!isCurrentPlaylist || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this list is set to STOPPED. Example:
                                // the service moves from row 2 to row 3 of this list; row 2 still
                                // says PLAYING, so it becomes STOPPED.
                                activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current row mirrors the player: STREAMING or PLAYING while it plays,
                        // PAUSED while paused. In any other player state the row is skipped and
                        // result is left as it was.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(tag, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.PAUSED);
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a player only the cached flag and the DOWNLOADED state are
                    // reconciled; queued and play states stay as they are, and rows the cache does
                    // not know are skipped.
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String tag = item.uri;
                        if (!activity.audioCacheService.isAvailable(tag)) {
                            continue;
                        }
                        final CacheItem cacheItem = activity.audioCacheService.getItem(tag);
                        if (cacheItem.cached) {
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(tag, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(tag, true);
                            } else {
                                activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.NONE);
                            }
                        }
                        result = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }
        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a Boolean, so the cast and unboxing hold; a cancelled task or
            // an unchanged cache leaves the list as it is.
            final Boolean b = (Boolean) result;
            if (!isCancelled() && b && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again each time because
     * onStop drops it. When the service plays this list and has a track, the bar's range is the
     * duration and position and total are shown, each falling back to 0:00 when the service
     * reports -1; otherwise the bar is disabled and every field resets to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached, no
                    // status is known or the status is the no-track text; playTrack nulls
                    // trackTitleView to force this rewrite.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater takes over the once-per-second updates and
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh. Only user drags seek, and only on
                // this screen's list, while the time label follows the drag either way. Example:
                // dragging to 65000 on a bound list seeks the service there and shows
                // TimeFormatter.format(65000).
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTime(TimeFormatter.format(seekPosition));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The rows are redrawn as well, so no row keeps showing a playing state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Publishes the current playlist through setCurrentPlaylist, then asks the manager to write it
     * to the JSON file; the reply comes as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177985.PlaylistManager.action.SAVE", null, this, Audio177985_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177985_playlist.json");
        Audio177985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Leaves the time text visible after stopping, so a blink cut off in its hidden phase does not
     * leave it blank. Nothing happens while the view has not been found.
     */
    private void stopTitleBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds the share line for one item: the title, then whichever of album, artist and year are
     * present, comma-separated in parentheses, then the uri for remote items. Example: title
     * Intro, album Live, no artist, year 1999 gives Intro (Live, 1999). Without a title the uri
     * alone is used, or an empty string if there is none; the result is inserted into the
     * listening_to resource string.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    trackDesc = title + " (";
                    if (hasAlbum) {
                        trackDesc += album;
                        if (hasArtist) {
                            trackDesc += ", " + artist;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDesc += artist;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                } else {
                    trackDesc = title;
                }
                if (item.isRemote()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            } else {
                final String text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    trackDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }
    /**
     * Reads the service position once per second while it plays and moves the seek bar and time
     * label. It stops rescheduling when playback stops, when the service reference is null or once
     * onStop has dropped the seek bar; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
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
     * Asks the manager to read the saved JSON playlist, passing a maximum age in milliseconds; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177985.PlaylistManager.action.LOAD", null, this, Audio177985_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177985_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }
    /**
     * New info starts at the top of the dialog's description.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }
    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(SHOW_TRACK_INFO);
    }
    /**
     * Fills the info dialog fields from a lookup result and shows the dialog. All UI work is
     * posted to handler, so it runs on the main thread whichever thread calls this. Null or empty
     * metadata shows only the item title; otherwise the song title is added after two line
     * separators when there is one, and trackInfoShoutcast gets lines for status, current and
     * unique listeners, peak, max and bitrate. Artist, album and year are blanked, so those
     * sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        // The lookup is over, so the pending task and item are cleared before the dialog appears.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a new one through onCreateDialog.
                    removeDialog(GET_TRACK_INFO_PROGRESS);
                    String text;
                    if ((info == null) || (info == TrackMetadata2.empty())) {
                        trackInfoTitle = item.title;
                        text = "";
                    } else {
                        final String evd = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + evd + evd + info.getSongTitle() : item.title;
                        text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                evd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                evd + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                evd + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                evd + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    // The analytics label depends on whether the uri differs from lastBadHtml.
                    final String status = differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Audio", "Show Track Info", status);
                }
            });
        }
    }
    /**
     * A null url counts as not differing, so such a live stream gets empty info without a lookup.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }
    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; setAsRingtone passes only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }
    /**
     * SEQUENTIAL and any other value show the plain shuffle drawable in indicatorColor; SHUFFLE
     * only changes the tint to primaryColor and keeps the current drawable. A missing button is
     * ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Applies a shuffle mode to both the local list and the service's list, redraws the icon,
     * stores PLAYLIST_MODE with a synchronous commit and shows text as a toast when it is
     * non-empty. Turning shuffle on reshuffles the local list; the service's list is shuffled
     * separately only when there is no local list or hasSameOrder returns false for the two.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }
    /**
     * OFF and unknown values use the plain repeat drawable in indicatorColor; ALL_TRACKS uses it
     * in primaryColor, and ONE_TRACK switches to the repeat-one drawable in primaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Pushes the mode to the service and the local list, redraws the icon, stores REPEAT_MODE with
     * a synchronous commit and shows text as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }
    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and for TYPE_RINGTONE a device with telephony; each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Ignores null or empty text; the shared Toast is created on first use and shown again with
     * the new text.
     */
    private void showToast(final String text) {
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
     * Starts playback of a row. The local current index moves first, so the list reflects the
     * choice even without a service; the item comes from the adapter, and without an item or a
     * service nothing more happens. The service then gets this playlist and a play intent with
     * TRACK_INDEX; when not bound, the same intent is used to bind and onServiceConnected
     * refreshes the UI, otherwise the UI refreshes now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
        // service.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }
    /**
     * Each of these setters finds its view once and caches it; a missing view is tolerated.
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
     * statusText records the text even when the view is missing, so later comparisons against it
     * still work.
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * When both buttons exist, exactly one of play and pause is visible. playing counts only when
     * the service plays this screen's list, so playback from another screen shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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
    /**
     * An overrideColor of -1 means take the text color of the theme named by the toolbar_theme
     * attribute; if that attribute does not resolve, primaryColor keeps its previous value.
     * indicatorColor is then the theme's secondary text color, with primaryColor as the fallback
     * argument. The controls are tinted with primaryColor and the shuffle and repeat icons with
     * indicatorColor; views not in the layout are skipped.
     */
    private void applyThemeColors(int overrideColor) {
        int value = overrideColor;
        if (overrideColor == -1) {
            final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                value = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, resId));
                primaryColor = value;
            }
        } else {
            primaryColor = value;
        }
        indicatorColor = primaryColor;
        {
            final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, resId), primaryColor);
            }
        }
        {
            final ImageView button = (ImageView) findViewById(R.id.play);
            if (button != null) {
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final ImageView button = (ImageView) findViewById(R.id.pause);
            if (button != null) {
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(primaryColor);
            }
        }
        {
            final TextView tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(primaryColor);
            }
        }
        {
            final ImageView button = (ImageView) findViewById(R.id.prev);
            if (button != null) {
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final ImageView button = (ImageView) findViewById(R.id.next);
            if (button != null) {
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final ImageView button = (ImageView) findViewById(R.id.indicator_shuffle);
            if (button != null) {
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
            if (button != null) {
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final TextView tv = (TextView) findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(primaryColor);
            }
        }
    }
    /**
     * A requestedColor of -1 leaves the background as it is; the foreground color goes on to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected final void applyColors(final int requestedColor, int foregroundColor) {
        if (requestedColor != -1) {
            backgroundColor = requestedColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. It then serves a pending auto-play once playlist and service both
     * exist: playback starts only when the service is stopped, or paused on a different list.
     * Example: with the service paused on another screen's list and autoPlayTrack 2, row 2 plays;
     * paused on this list, nothing plays but the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177985));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without both a list and a service the auto-play request is kept for onServiceConnected.
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            final boolean listChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && listChanged)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            final boolean listChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && listChanged)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }
    /**
     * listIndex lives in the activity's own preferences from getPreferences, not in the file used
     * for the play modes; 0 is used when nothing is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Saves the first fully visible row, using 0 when none is fully visible and the layout manager
     * returns -1, plus the playlist's player state and current index, with a synchronous commit.
     * Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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
     * Checks the submenu entries matching the current modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(resId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem mi = subMenu.findItem(resId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * A device reports telephony unless its phone type is PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }
    /**
     * Runs a ringtone-type action once WRITE_EXTERNAL_STORAGE is granted. Without it, a rationale
     * dialog may come first, and the permission request uses the action's menu group as request
     * code so onRequestPermissionsResult can map it back. Example: alarm from row 4 stores 3 and
     * 4, requests with code 3, and on grant sets row 4 as TYPE_ALARM. With the permission already
     * held the action runs at once and the pending state is cleared.
     */
    private void requestSetRingtone(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177985.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Both request paths return with the pending state kept;
                // onRequestPermissionsResult or the dialog's refusal clears it.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION: {
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case MENU_GROUP_SET_ALARM: {
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    /**
     * Negative positions are ignored; otherwise the row plays and a Play analytics event is sent.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        final String event = analyticsEventName();
        final String activityTitle = getString(R.string.Audio177985_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177985");
    }
    @Override
    protected final boolean checkAccess() {
        // Delegates to the shared static helper's isEnabled check.
        return helper.isEnabled(this, "none");
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177985_activity_title);
    }

    /**
     * Besides the base refresh, reloads the content ad into contentAdLayout.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Routes the control bar's clicks by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts its current index, or 0 without a
                // list; it does not bind, so with no service reference the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String event = analyticsEventName();
                    final String activityTitle = getString(R.string.Audio177985_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177985");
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
                // Previous and next go to the service when it plays this list; otherwise they only
                // move the local current index and redraw the rows, and without a list a toast
                // explains.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Builds the screen: inflates the control bar stub, wires the buttons, sets up the list,
     * restores dialog and refresh state, then obtains the playlist. When the manager is idle, an
     * expandable playlist is requested from it and arrives by broadcast, and any other playlist is
     * built directly from the resource arrays. When the manager is already loading or expanding,
     * its broadcast will deliver the list, and the refresh animation restarts if it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177985_activity_title);

        final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            vs.setInflatedId(ViewStub.NO_ID);
            final View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // relayouts of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean initRefreshNeeded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup that was pending when the activity was destroyed forces a fresh playlist
            // load with max age 0 below.
            initRefreshNeeded = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not start it
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A request is sent only while the manager is idle, so a running load or expansion is not
        // doubled.
        if (!Audio177985_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177985_track_types, R.array.Audio177985_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86,400,000 ms, one day, on a normal start, and 0 when the info dialog
                // is showing or a lookup was pending.
                loadPlaylist(!showingTrackInfo && !initRefreshNeeded ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177985/playlist_110";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio177985_track_files, R.array.Audio177985_track_titles,
                            R.array.Audio177985_track_descriptions, R.array.Audio177985_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                // A non-expandable playlist is complete from the resource arrays, so it is built
                // here and shown at once.
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On recreation during a manager run these flags were restored from the instance
            // state; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177985_track_types, R.array.Audio177985_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio177985_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Builds a row's context menu. Each entry uses the row position as item id and the action as
     * group id, which onContextItemSelected reads back. Invalid positions get no menu, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int requestedPosition) {
        if ((playlist == null) || !playlist.isValidIndex(requestedPosition)) {
            return;
        }
        AudioItem item = playlist.getItem(requestedPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, requestedPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, requestedPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, requestedPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM, requestedPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, requestedPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * If access was granted and an action is pending it resumes through requestSetRingtone, which
     * may still ask for storage permission; otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu; id -1 and unknown groups go to super, and handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int requestedPosition = item.getItemId();
        if (requestedPosition == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(requestedPosition);
                    if (audioItem != null) {
                        // Only the item is stored here; the lookup itself starts in
                        // onPrepareDialog when the progress dialog is shown.
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(MENU_GROUP_SET_RINGTONE, requestedPosition);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_RINGTONE, requestedPosition);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(MENU_GROUP_SET_NOTIFICATION, requestedPosition);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_NOTIFICATION, requestedPosition);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(MENU_GROUP_SET_ALARM, requestedPosition);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_ALARM, requestedPosition);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(requestedPosition);
                    if (audioItem != null) {
                        // Share text comes from describeTrack, falling back to the AdGate.getTitle
                        // text when it is empty.
                        String shareText = describeTrack(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case MENU_GROUP_GO_TO_TRACK:
            case MENU_GROUP_PLAY_TRACK: {
                playTrack(requestedPosition);
                final String event = analyticsEventName();
                final String activityTitle = getString(R.string.Audio177985_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177985");
                break;
            }
            case MENU_GROUP_PAUSE_TRACK: {
                if (audioService != null) {
                    if (playlist != null) {
                        final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the row is the service's current item in
                        // this same list.
                        if (!currentPlaylist || !playlist.isCurrentIndex(requestedPosition)) {
                            break;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP_TRACK: {
                if (audioService != null) {
                    if (playlist != null) {
                        final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (!currentPlaylist || !playlist.isCurrentIndex(requestedPosition)) {
                            break;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_RESET_TRACK: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        // Reset seeks to 0 when the row is the current one playing from this list
                        // and also zeroes its cache size; for any other row only the cache size is
                        // reset, which needs the bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestedPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(requestedPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(requestedPosition), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(requestedPosition);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a PLAY intent for this row carrying the playlist id, the
                        // manager's action prefix, the title and a pending load intent for the
                        // saved playlist, and wraps it in a PendingIntent handed to the download.
                        // Each PendingIntent gets its own IdGenerator request code, so the
                        // platform does not match it to an earlier one with an equal intent and
                        // reuse that one's extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String notifyTitle = audioItem.title;
                        final Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", requestedPosition);
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177985_PlaylistManager.getActionPrefix());
                        if ((notifyTitle != null) && !notifyTitle.isEmpty()) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", notifyTitle);
                        }
                        final Intent loadIntent = Audio177985_PlaylistManager.createLoadIntent(this, "Audio177985_playlist.json");
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service with the same
                            // pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            final String event = analyticsEventName();
                            final String activityTitle = getString(R.string.Audio177985_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177985");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(requestedPosition);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download uses the bound service when present, else a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CACHE_CANCEL: {
                // Cancelling needs the bound cache service and otherwise does nothing, while
                // delete below falls back to a DELETE intent.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(requestedPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(requestedPosition);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops the running lookup,
     * clears the pending item and removes the dialog so it is rebuilt next time. The info dialog
     * inflates trackInfoView, and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case GET_TRACK_INFO_PROGRESS: {
                final ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog each time it is shown, and for the progress dialog starts the lookup
     * whose result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO: {
                // Each section (artist, album, year, trackInfoShoutcast, description) shows its
                // heading, line and text only when its text is non-empty and hides all three
                // otherwise; a missing title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    View headerView = null;
                    View headerLine = null;
                    {
                        final TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String title = trackInfoTitle;
                            if ((title == null) || (title.length() <= 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            tv.setText(title);
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.artist_heading);
                        headerLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        headerLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        headerLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        headerLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // scrollTo is posted so it runs after the dialog has laid out
                                    // the description text.
                                    scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (headerLine != null) {
                                headerLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case GET_TRACK_INFO_PROGRESS: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream whose uri matches lastBadHtml, or is null, shows empty info
                    // without a lookup; otherwise MetadataLoader queries the uri.
                    if (item.type.isLiveStream()) {
                            if (!differsFromLastBad(item.uri)) {
                                showTrackInfo(item, TrackMetadata2.empty());
                            } else {
                                trackInfoItem = item;

                                final MetadataLoader task = new MetadataLoader(new Audio177985$16(this, item));
                                trackInfoTask = task;
                                task.execute(new String[]{item.uri});
                            }

                    } else {
                        trackInfoItem = item;

                        final MetadataCallback listener = new Audio177985$17(this, item);
                        // Asset items are opened from the app's assets, prefixed with the playlist
                        // folder when one is set. Example: folder audio and uri a.mp3 open
                        // audio/a.mp3. An IOException clears the lookup state and posts the error
                        // callback.
                        if (item.isAsset()) {
                                final AssetInfoTask task = new AssetInfoTask(listener);
                                trackInfoTask = task;
                                try {
                                    String url = item.uri;
                                    final String rawAsset = (playlist != null) ? playlist.folder : null;
                                    if ((rawAsset != null) && !"".equals(rawAsset)) {
                                        url = rawAsset + "/" + url;
                                    }
                                    final AssetFileDescriptor descriptor = getAssets().openFd(url);
                                    task.execute(new AssetFileDescriptor[]{descriptor});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Audio177985$18(this, item));
                                    }
                                }

                        } else {
                            // Other items are read from their uri by StreamInfoTask.
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the error callback is posted and the failure is
                    // logged.
                    if (handler != null) {
                        handler.post(new Audio177985$19(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keeps the share item as an always-shown icon or removes it, and keeps the refresh item only
     * when needRefreshAction is set, replaying an animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    /**
     * Cancels any running lookup and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Dispatches the options menu; handled stays false for the shuffle entries, and for the repeat
     * entries when there is no playlist, so those also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh stores the list position first, then re-expands the playlist with the
                // refresh animation.
                saveListState();
                expandPlaylist();
                final String event = analyticsEventName();
                final String activityTitle = getString(R.string.Audio177985_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177985");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String shareText;
                // Share prefers the service: its now-playing text unless empty or no_track, plus
                // the uri for a remote item. Without a service track it describes the local
                // current item, and an empty result falls back to the AdGate.getTitle text.
                if ((audioService != null) && audioService.hasTrack()) {
                    shareText = "";
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    shareText = "";
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeTrack(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * The request codes are the MENU_GROUP_SET_* values from requestSetRingtone; on grant the row
     * saved in pendingTrackIndex is set as that type. The pending state is cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_SET_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it later.
        saveListState();
        retainingInstance = false;
    }
    /**
     * For an expandable playlist, reloads according to the manager's last status: EXPANDED
     * re-expands, SAVED loads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio177985_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the info dialog and refresh state. The description's scroll offset is read from the
     * live dialog only while it is showing, and the pending lookup item is stored only when there
     * is one.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }
    /**
     * Binds AudioService with a START intent unless bound or already requested, binds the cache
     * service, registers the three receivers and refreshes the controls. The refresh uses whatever
     * service reference is held, and onServiceConnected refreshes again once binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                final Intent startIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, drops cached views and stops
     * the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio177985_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested counts too, so a bind still pending at stop is undone.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // onServiceConnected starts the blink again after the next bind if still paused.
        stopTitleBlink();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list no longer matches the screen's old list, the loaded list
                // is used only if it is the same playlist; an unrelated service list returns here
                // and keeps its own playlist.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The current index is kept while it still points at the service's current
                    // item; otherwise that item is searched in the loaded list, first as an item
                    // and then by uri. Example: service index 4 now holds a different item and the
                    // current item sits at 6 in the loaded list, so 6 becomes current.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the player's state, then replaces the service's
                // playlist with start index 0.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Keys for the instance-state bundle.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private final static int GET_TRACK_INFO_PROGRESS = 3;
    private final static int SHOW_TRACK_INFO = 2;
    /**
     * Context menu group ids; the first three also serve as permission request codes in
     * requestSetRingtone and onRequestPermissionsResult.
     */
    private final static int MENU_GROUP_SET_RINGTONE = 1;
    private final static int MENU_GROUP_SET_NOTIFICATION = 2;
    private final static int MENU_GROUP_SET_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_PLAY_TRACK = 14;
    private final static int MENU_GROUP_GO_TO_TRACK = 15;
    private final static int MENU_GROUP_STOP_TRACK = 17;
    private final static int MENU_GROUP_PAUSE_TRACK = 16;
    private final static int MENU_GROUP_CACHE_CANCEL = 13;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_RESET_TRACK = 18;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces this screen's
     * list, takes the stored shuffle and repeat modes, is synced to the service and shown, and a
     * loaded list is also saved right away. A failed load starts an expansion, and an ERROR with
     * status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before playlist is replaced: true when the service has no
                // list or holds the same playlist as the old one, and in that case the service is
                // given the new list directly after syncing.
                final boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio177985_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored modes override whatever the loaded list carried, so the user's
                    // last choice survives reloads.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After a load the controls refresh, and a player paused on this list restarts
                    // the blinking time.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused) &&
                            (blinker != null)) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio177985_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.Audio177985.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name; a missing extra is
                    // ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // cache broadcasts need no handling here
        }
    }
    /**
     * Updates the controls from AudioService broadcasts, ignoring every broadcast unless the
     * service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                final int playerType = intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets bar and time, stops the blink and blanks the title unless it
                    // shows no_track, so old track text is not left behind.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Preparing shows the pause button at once along with the new now-playing
                    // text, and resets the position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so their play indicators follow.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, non-empty text blanks
                // the title if the current status is anything other than no_track; if the status
                // is no_track, the new text is shown.
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null)) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                final String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
