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
 * Activity to play an audio track.
 */
public class Audio177922 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    private static boolean autoResumeEnabled = true;

    /**
     * Static, so all instances of this activity share one helper; checkAccess asks it whether
     * access is enabled for the key "none".
     */
    private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();

    /**
     * Assigned in onServiceConnected from the binder's serviceRef and set to null in onDestroy.
     * onServiceDisconnected and onStop change only serviceBound, so this reference stays in place
     * after the binding ends.
     */
    private AudioService audioService;

    /**
     * Assigned when the cache service connects. The download, cancel and delete menu actions fall
     * back to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * A new task is created on each cache connection; the reference is kept so onStop can cancel a
     * pass that is still running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads the scroll position of its scroll view while the dialog is shown.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState,
     * restored by a posted scrollTo when the description section is shown, and reset to 0 whenever
     * new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog, filled by showTrackInfo and carried across
     * recreation through the saved state bundle; a null or empty value hides the matching section
     * of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The audio item for which track info is currently being loaded.
     */
    AudioItem trackInfoItem;

    /**
     * The running lookup, which is a MetadataLoader, an AssetInfoTask or a StreamInfoTask. It is
     * kept so the progress dialog's cancel listener and onDestroy can cancel it, and it is set to
     * null as soon as results arrive or the lookup fails.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with an item's URI by hasNewBadHtml: a live stream whose URI equals this value
     * skips the metadata request. It is saved and restored under "LastBad7Html"; volatile makes
     * every read see the latest write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built in place. It decides whether onCreate loads a saved playlist, whether onStop saves it,
     * and whether onRestart asks the manager again.
     */
    private boolean playlistExpandable;

    /**
     * Request to play track 0 once both the playlist and the service are ready; each path that
     * honours it sets it back to false, and onCreate also clears it.
     */
    private boolean startFromFirst;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate; playTrack, updateTrackControls, onClick and the receivers call getAdapter
     * on it without a null check, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by saveListPosition and restoreListPosition to remember the first fully visible row
     * across pauses.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu, or null before the menu exists or when refreshing
     * is not offered. Progress is shown by expanding its action view and hidden by collapsing it.
     */
    private MenuItem refreshItem;

    /**
     * Holds a progress request made before refreshItem existed, so onCreateOptionsMenu can start
     * the progress once the menu is built; it is also carried across recreation in the saved
     * state.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Last base color passed to applyColors, used as the background of the music controls layout.
     */
    private int musicControlsColor;

    /**
     * True while the track info dialog is shown; persisted across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After onServiceConnected finds that the service plays the
     * same source, this field points at the service's own Playlist object, so later changes to its
     * index or shuffle order then also reach the player.
     */
    private Playlist playlist;

    private TrackInfoLoader cacheState;

    /**
     * Looked up again in updateTrackControls and set to null in onStop; progressUpdater and the
     * POSITION_CHANGED handler skip their work while it is null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether a new now-playing title may replace it,
     * and it is saved across recreation.
     */
    private String statusText;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    int trackIndex = -1;

    /**
     * Permission request codes are the ringtone type numbers themselves (1 ringtone, 2
     * notification sound, 3 alarm sound), because setRingtoneWithPermission passes the type as the
     * request code; this constant names the first of them.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request when the user comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Type (1 to 3) and list index of a ringtone request that waits for a permission. Both are -1
     * when nothing is pending, and every outcome of the permission flow resets them together.
     */
    private int pendingRequestType = -1;

    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused, so each new message updates the same Toast
     * object instead of making another.
     */
    private Toast toast = null;

    /**
     * Starting tint for the player controls until applyThemeColors derives the active and inactive
     * colors from the toolbar theme or from a supplied color.
     */
    private int activeIconColor = -536870913;

    private int inactiveIconColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Flag to prevent multiple calls to bindService() in case onStart() is called
     * twice before the resulting service connection has time to set serviceBound
     * to true.
     */
    private boolean bindPending = false;

    /**
     * Switches for the row context menu. onCreateItemContextMenu adds an entry only for an enabled
     * feature and onContextItemSelected checks the switch again; with the values set here, only
     * share is offered besides track info.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Whether the share action is shown in the action bar.
     */
    private boolean showShareAction = true;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so each one is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local Broadcast Manager support library instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped by each blinkTimer tick so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * A Handler created with no arguments uses the looper of the creating thread; the track info
     * callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service uses it
     * and sets it back to -1, so the track is started at most once.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection for AudioService. On connect it refreshes the controls, reconciles the local and
     * service playlists, starts a pending auto-play or start-from-first request, and updates the
     * shuffle and repeat icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the steps below test audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // bindPending is left true here; onStop clears both flags together and unbinds when
            // either one is set.
            serviceBound = true;

            // The controls are brought up to date before the playlists are reconciled, so the seek
            // bar and buttons already match the service's state.
            updateTrackControls();

            // The time blink is wanted only when the service is paused on this same playlist; a
            // service paused on a different playlist leaves the time display steady.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: an empty service playlist takes the local one; a playlist from the same
            // source replaces the local field so both sides share one object; any other playlist
            // is left alone, so the service keeps playing it and only a pending play request below
            // hands the local list over.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // The service playlist is empty, set it to the local playlist
                    audioService.setPlaylist(playlist);
                    // Each place in this class that hands a playlist to the service also sets
                    // startIndex to 0, and most of them turn auto-resume off, as done here.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Same playlist source, use the service's instance locally
                    playlist = audioServicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // Update the list view
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    // The adapter must be pointed at the shared object; otherwise the list would
                    // keep showing the old local playlist.
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit auto-play index wins over startFromFirst, and both are cleared after
                // one use. Unlike refreshPlaylistView, this path starts the track without checking
                // whether the service is stopped or paused.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startFromFirst = false;
                } else {
                    if(startFromFirst) {
                        playTrack(0);
                        startFromFirst = false;
                    }
                }
            }

            // The icons follow the resolved modes, which take the saved preferences first.
            updateShuffleIcon(resolveShuffleMode());

            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it chooses the shared cache file, hands this
     * activity's own cache file to mergeAndDelete, and starts a CacheSyncTask that reconciles item
     * records with the disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the current file and merge any cached files found in other caches
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Runs after setCurrentFile, so the current file is already chosen when the
            // per-activity file is handed over.
            audioCacheService.mergeAndDelete("Audio177922_cache.dat");
            // The task reads the activity through its activity field, which must be set before
            // execute().
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177922.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheState is cleared with the flag; audioCacheService keeps its reference.
            cacheBound = false;
            cacheState = null;
        }
    };

    private boolean cacheBound;

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink; stopBlinking stops the timer and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily elsewhere, so ticks before the lookup do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it copies the position into the seek bar and
     * time text, then posts itself again. When playback is no longer running it does not repost,
     * which ends the loop until updateTrackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is still handed -1,
                    // which ProgressBar clamps to its minimum, and the time text shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar puts the next poll on that view's message queue,
                        // one second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
     * built yet, the request is stored in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean saveRefreshStart = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            saveRefreshStart = false;
        }
        startProgressWhenReady = saveRefreshStart;
    }

    /**
     * Collapses the action view and also drops any stored request, so a later menu build does not
     * start progress again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass over the local playlist that brings each item's cache record in line with
     * the files on disk and with the player. Stale cached flags are cleared, DOWNLOADED records
     * are confirmed or reset to NONE, queued downloads restart when auto-download is on, and
     * PLAYING, STREAMING or PAUSED marks follow the service's current item. It returns whether any
     * record changed so onPostExecute can redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute(); doInBackground reads this activity's fields from the
         * background thread.
         */
        Audio177922 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // The service is read once into a local, so the whole pass uses one reference even if
            // the field changes meanwhile.
            AudioService audioService = activity.audioService;
            boolean listChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // The cache settings are read once per pass and apply to every item.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service the pass also syncs play states; without one only the disk checks
                // below run.
                if (audioService != null) {

                    // isSamePlaylist compares the local playlist with whatever playlist the
                    // service holds, so a service on another playlist gives false here.
                    final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(
                            audioService.getPlaylist());

                    // When the service plays a different playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem playerCurrentItem =
                            isPlayingThisPlaylist ? audioService.getCurrentItem() :
                                    AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        // Checked on each item, so onStop's cancel(true) ends the loop early; a
                        // cancelled task reports through onCancelled instead of onPostExecute.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        // Empty slots are skipped without touching listChanged.
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        // Compared once per item here and used both for the PLAYING/STREAMING
                        // repair and for the final state sync.
                        boolean audioItemIsCurrentItem = item.isSameAs(playerCurrentItem);

                        // Only URIs that the cache service reports as available get the disk
                        // checks and state repair.
                        if (activity.audioCacheService.isAvailable(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A set cached flag survives only when caching is enabled and the
                            // record names a file that exists in the cache directory. Example:
                            // with caching disabled, isDownloaded is false for every item, so
                            // every cached flag is cleared and listChanged becomes true.
                            if (cacheItem.cached) {
                                // Item in process of deleting; clear it if its file is not on disk.
                                boolean isDownloaded = cacheEnabled && (!(activity.audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && new File(
                                        activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists());
                                // Clearing the flag is the only change made in this branch, and
                                // only a missing file triggers it.
                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                // Keep DOWNLOADED only if the file is actually on disk.
                                boolean isDownloaded = cacheEnabled && (!(activity.audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && new File(
                                        activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists());

                                // A DOWNLOADED record whose file exists is marked cached; without
                                // the file its state drops to NONE. In both cases listChanged is
                                // set, even when only the flag was updated.
                                if (isDownloaded) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

                                }
                                listChanged = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading again only while auto-download is on,
                            // and only for downloadable items that are not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                // Restart downloads that were left queued.
                                boolean needToStart = (item.isDownloadable() && !item.type.isLiveStream());
                                if (needToStart) {
                                    activity.audioCacheService.download(
                                            item.uri);
                                }
                            } else {
                                // A PLAYING or STREAMING mark on any item other than the player's
                                // current one, or on any item while another playlist plays, is
                                // turned into STOPPED.
                                if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {

                                    if (!isPlayingThisPlaylist || !audioItemIsCurrentItem) {
                                        // The item was PLAYING or STREAMING, but
                                        // is not the current item of the player.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }

                        // The current item's state is then set to match the player: STREAMING or
                        // PLAYING while it plays, PAUSED while paused; a stopped player leaves the
                        // state as repaired above. This runs even for URIs the cache service does
                        // not report as available.
                        if (isPlayingThisPlaylist && audioItemIsCurrentItem) {
                            // Keep the cache state of the current track appropriate
                            if (audioService.isPlaying()) {
                                // isStreaming picks between the two playing states.
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (audioService.isPaused()) {

                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // The same disk checks as the branch above, without any play-state handling,
                    // for when no service is bound.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (activity.audioCacheService.isAvailable(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                // Item in process of deleting; clear it if its file is not on disk.
                                boolean isDownloaded = cacheEnabled && (!(activity.audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && new File(
                                        activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists());
                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                // Keep DOWNLOADED only if the file is actually on disk.
                                boolean isDownloaded = cacheEnabled && (!(activity.audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && new File(
                                        activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists());

                                if (isDownloaded) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            // True when any item's cache record was changed during the pass, false when nothing
            // changed or there was no playlist or cache service.
            return listChanged;
        }

        /**
         * Records already changed in the cache service before cancellation stay as they are;
         * nothing is rolled back.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The whole list is redrawn once, only for a pass that was not cancelled and changed
            // something.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, saves the mode under PLAYLIST_MODE, and shows the toast when a message is given. The
     * service copy is shuffled separately only when its order differs from the local list, so two
     * lists that already match stay aligned.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Choosing SHUFFLE reshuffles the list each time; SEQUENTIAL only changes the mode field
        // here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService audioService = null;
        if (this.audioService != null) {
            audioService = this.audioService;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the same mode whether or not it is the same source as the
        // local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: when the service holds the same Playlist object as the local field, it
                // already has the local shuffle, so hasSameOrder lets this step skip a second
                // shuffle; with no local playlist the service list is always shuffled.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The saved value is read back first by resolveShuffleMode, so it outlives this activity;
        // commit writes it synchronously on the calling thread.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Calls from the options menu pass null, so they change the mode without a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the shuffle mode on its button. SHUFFLE keeps the current drawable and only tints it
     * with the active color; SEQUENTIAL and any other value set the shuffle drawable and tint it
     * with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                // No drawable is set for SHUFFLE; the button keeps whatever image it already
                // shows.
                case SHUFFLE:
                    color = activeIconColor;
                    break;

                // The default branch sets its own tint and returns, skipping the shared tint after
                // the switch.
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service through setRepeatMode and to the local playlist field,
     * then updates the icon, saves the mode under REPEAT_MODE and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        AudioService audioService = null;
        if (this.audioService != null) {
            audioService = this.audioService;
        }
        // The service part is skipped while no service has connected; the saved preference still
        // applies once one connects, because resolveRepeatMode reads it first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Saved in the same preferences file as the shuffle mode, and read back by
        // readSavedRepeatMode.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat mode on its icon. ONE_TRACK uses the repeat-one drawable; OFF and
     * ALL_TRACKS share the plain repeat drawable and differ by tint, inactive for OFF and active
     * for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The setColorFilter after the switch sets the filter again with
                    // activeIconColor, and that later call is the one that remains on the view.
                    repeatIcon.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Reached only from OFF, ONE_TRACK and ALL_TRACKS; the default branch has already
            // returned.
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the title text shown above the controls.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so checks against the no_track
        // string still see the latest text.
        statusText = title;

        // The view is looked up lazily and cached; onStop and playTrack set the cache to null so
        // the next call looks it up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows an OK/Cancel dialog with the given message.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClick);
        // Both buttons share one listener, which must branch on the button argument it receives.
        builder.setNegativeButton(android.R.string.cancel, onClick);
        // Cancelling the dialog, for example with the back key, calls onCancel instead of onClick.
        builder.setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null URI gives true; a null URI gives false.
     */
    private boolean hasNewBadHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(
                lastBadHtml);
    }

    /**
     * Fills the dialog fields from an item and optional metadata. With real metadata a non-empty
     * song title is added after a blank line and the trackShoutcast text lists status, listeners,
     * peak, maximum and bitrate, one per line; with null metadata or the object returned by
     * TrackMetadata2.empty(), only the item title is used and the trackShoutcast text is empty.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {

        String shoutcast;

        // The empty metadata is recognised by reference, so only the exact object returned by
        // TrackMetadata2.empty() takes the else branch.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: item title "Psalm 23" and song title "Verse 1" give "Psalm 23", two line
            // separators, then "Verse 1"; an empty song title leaves just "Psalm 23".
            trackTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSep + lineSep + metadata.getSongTitle() : audioItem.title;
            // A status of 0 picks the offline string and any other value the online string; the
            // listener counts are boxed with Integer.valueOf for the format arguments.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSep
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSep
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSep
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            // Without metadata the trackShoutcast section ends up hidden, because an empty string
            // hides it in onPrepareDialog.
            trackTitle = audioItem.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so those three sections are hidden after
        // a fresh lookup.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description comes from the item, and a null or empty one hides its section.
        trackDescription = audioItem.description;
    }

    /**
     * Called when a metadata lookup finishes. It clears the lookup bookkeeping at once, then posts
     * the UI work to the handler: the progress dialog is removed, the fields are filled, and the
     * info dialog is shown.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata2 metadata) {
        // Clearing these first means onSaveInstanceState no longer saves the item, so a recreation
        // after this point does not repeat the lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys managed dialog 3, so the next showDialog(3) builds a
                    // fresh progress dialog through onCreateDialog.
                    removeDialog(3);
                    showTrackInfo(audioItem, metadata);
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label depends on hasNewBadHtml for the item's URI.
                    Analytics.logEvent("Audio", "Show Track Info",
                            hasNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfoFields() {
        // Setting the item to null also keeps onSaveInstanceState from saving it, so a recreated
        // activity does not start the lookup again.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoViews() {
        // Only the stored scroll offset is reset, so the next showing of the info dialog starts at
        // the top.
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        // The discarded dialog is rebuilt by onCreateDialog on the next showDialog(2), which
        // inflates a new trackInfoView.
        removeDialog(2);
    }

    /**
     * Sets the total duration text; the view is looked up on first use and cached, and a missing
     * view turns the call into a no-op.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the elapsed time text with the same lazy lookup; stopBlinking and the blink timer use
     * the view cached here.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Exactly one of play or pause is visible: pause only when the caller reports playing and the
     * service is on this playlist. Example: the service playing another playlist with playing true
     * still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Combining the flag with isPlayingThisPlaylist keeps another playlist's playback from
        // showing pause on this screen.
        final boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
                // Any other type throws, so callers must pass one of the three RingtoneManager
                // types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * Handles the ringtone, notification and alarm actions, with the type given as 1, 2 or 3. It
     * stores the pending request first, then sets the sound at once when storage write is already
     * granted, shows a rationale dialog that leads to the permission request, or requests the
     * permission directly. The type doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        // Stored before any dialog or request, because the callbacks read these fields instead of
        // the arguments.
        this.pendingRequestType = ringtoneType;
        this.pendingItemIndex = itemIndex;

        int hasWriteExternalStoragePermission =
                android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says an explanation is due,
            // typically after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code, which
                                        // equals the type passed in.
                                        ActivityCompat.requestPermissions(Audio177922.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // permission result cannot reuse it.
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system prompt appears directly, with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the type number to the RingtoneManager constant; a type outside 1 to 3 sets
            // nothing but still clears the pending request.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished here, so the pending fields go back to -1.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 changing system settings needs no runtime grant, so true; from API 23 on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) :
                true;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. When the screen returns, onActivityResult with REQUEST_WRITE_SETTINGS
     * continues the request if access was granted there.
     */
    private void requestSettingsPermission(int ringtoneType, int itemIndex) {
        this.pendingRequestType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.belnorex.bible.king.james"));
                                // The result arrives in onActivityResult; the request code, not
                                // the result code, is what that method checks.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only replace the text and show it again.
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
     * Tells whether the device has a telephone radio; used to refuse setting a ringtone where
     * there is none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Skip if device has no associated telephone radio
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Only a TelephonyManager reporting PHONE_TYPE_NONE gives false; a missing manager
            // counts as having phone service.
            return false;
        }
        return true;
    }

    /**
     * Asks Audio177922_PlaylistManager to load the saved playlist file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.belnorex.bible.king.james.Audio177922.PlaylistManager.action.LOAD", null, this,
                Audio177922_PlaylistManager.class);

        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177922_playlist.json");

        // The age limit is forwarded unchanged: onCreate passes 0 while track info is shown or
        // being fetched and 86400000 otherwise, and onRestart passes 86400000.
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Only a request is sent; this activity learns the result through PlaylistManagerReceiver.
        startService(loadIntent);
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With no
     * service or another playlist playing, everything is reset to the idle state and the list
     * redrawn; otherwise the bar's maximum is the track duration and polling starts while it
     * plays. A new seek listener replaces the old one on each call.
     */
    private void updateTrackControls() {

        // Looked up on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Idle view for no service or another playlist; the method returns after it and
            // installs no seek listener.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so row indicators drop any playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // From here on the service is known to play this playlist.
            seekBar.setEnabled(true);

            // Without a track only the progress resets; the times and title keep their previous
            // text.
            if (audioService.hasTrack()) {

                // The bar's range is the track duration, in the same units as getPosition.
                seekBar.setMax(audioService.getDuration());

                // The now-playing text replaces the title only when no view is cached or the
                // current text is null or the no_track string. Example: a title showing an error
                // message stays; a title showing no_track is replaced.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // As in progressUpdater, -1 means no position and shows 0:00.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 shows 0:00.
                int totalDuration = audioService.getDuration();
                String durationText = (totalDuration != -1) ?
                        TimeFormatter.format(totalDuration) : "0:00";
                setTotalTimeText(durationText);

                // Starts the once-a-second poll in progressUpdater, which stops itself when
                // playback ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // A service without a track still enables the bar, at position 0.
                seekBar.setProgress(0);
            }

            // The anonymous listener reads audioService at each change, so it follows later
            // reconnections.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    // Only user drags seek, and only while this playlist is playing; the time text
                    // follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons come last, after the position and title are set.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops the blink and leaves the time visible; it does nothing when the current-time view has
     * not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays one list index: marks it current in the local playlist, hands the whole local playlist
     * to the service and starts the service with its play action and the index. Without an adapter
     * item at that index, or without a service, nothing is started. If the service is not bound,
     * it is bound with the same intent; otherwise the controls refresh at once.
     */
    private void playTrack(int index) {

        // The local current index is set before the adapter check, so it changes even when the
        // item lookup then fails.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is the source of truth for whether the index holds an item.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null) {
            return;
        }

        // With no service reference yet, the request is dropped; onServiceConnected does not
        // replay it.
        if (audioService != null) {

            // Set the service playlist to current local playlist
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-resume off go with the playlist hand-over, as in the other
            // places that set the service playlist.
            audioService.startIndex = 0;

            audioService.setAutoResume(false);

            // The service class and play action come from the service object, so the intent
            // reaches the same service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting the cached view to null makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // bindPending is set before bindService so onStart does not bind a second time while
            // this bind is pending.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackControls();
            }
        }
    }

    /**
     * Builds the share text "listening to ..." for an item: its title, then artist, album and year
     * in parentheses joined by ", ", then the URI for remote items. Example: title "Genesis 1",
     * artist "Reader", album "Book One" and no year give "Genesis 1 (Reader, Book One)". With no
     * title the URI alone is used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String songTitle = "";
        String albumTitle = "";
        String artistName = "";
        String year = "";
        // The result is never empty, because even an empty song title is wrapped in the
        // listening_to string.
        if (audioItem != null) {

            // Artist, album and year are used only when the item has a title.
            if (audioItem.title != null && audioItem.title.length() > 0) {
                songTitle = audioItem.title;

                // Null fields become empty strings, so the has* checks below only need the length.
                artistName = audioItem.artist == null ? "" :
                        audioItem.artist;
                albumTitle = audioItem.album == null ? "" :
                        audioItem.album;
                year = audioItem.year == null ? "" :
                        audioItem.year;

                final boolean hasArtist = artistName != null && artistName.length() > 0;
                final boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Example: only a year set gives "Title (year)"; album and year without artist
                // give "Title (album, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";
                    if (hasArtist) {
                        songTitle += artistName;
                        if (hasAlbum) {
                            songTitle += ", " + albumTitle;
                        }
                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            songTitle += albumTitle;
                            if (hasYear) {
                                songTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                songTitle += year;
                            }
                        }
                    }
                    songTitle += ")";
                }

                String comment = audioItem.uri;
                // Remote items get their URI after a space. Example: title "A" and a remote URI u
                // give "A u".
                if (audioItem.isRemote()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += comment;
                }
            } else {
                // Without a title, the URI alone is the text; an empty URI leaves it empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    songTitle = audioItem.uri;
                }
            }
        }
        // The song text is passed as the format argument of listening_to.
        return getString(R.string.listening_to, songTitle);
    }

    /**
     * Sets activeIconColor from the given color, or from the toolbar theme's text color when -1 is
     * passed, then derives inactiveIconColor from the theme's secondary text color and tints the
     * player controls. Play, pause, prev, next and the three text views take the active color; the
     * shuffle and repeat indicators start with the inactive one.
     */
    private void applyThemeColors(int toolbarItemColor) {

        // With -1 and no toolbar theme, activeIconColor keeps its previous value.
        if (toolbarItemColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar theme.
            if (toolbarTheme != 0) {
                toolbarItemColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeIconColor = toolbarItemColor;
            }
        } else {
            activeIconColor = toolbarItemColor;
        }

        // Without a toolbar theme the inactive color equals the active one.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        // getSecondaryTextColor receives the active color as its second argument, presumably as
        // the value to use when the theme has none.
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.wrapTheme(this, toolbarTheme), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start inactive here; updateShuffleIcon and updateRepeatIcon set their
        // real tint for the current mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks storage, playlist, index and item type, then starts SetRingtoneService with the item,
     * the playlist folder and the type. Each failed check shows a long toast and stops: live
     * streams are refused, and a ringtone, but not a notification or alarm sound, is refused on
     * devices without a phone radio.
     */
    private void setAsRingtone(int index, int type) {
        // External storage must be mounted before a sound can be set.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives null here and ends in the same toast as a missing item.
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no fixed file to use as a sound.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            // Only the ringtone type needs a phone radio.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {

                // The service receives the item, its folder and the type; its result comes back to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);

                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);

                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
        }
    }

    /**
     * Creates the list adapter on the first call and later only swaps in the current playlist,
     * then restores the saved scroll position. When both the playlist and the service are present,
     * it uses a pending auto-play index or startFromFirst request, but starts playback only if the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as its context, context menu listener and item click
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177922));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved position is applied every time, including after a playlist reload.
        restoreListPosition();

        // Without both a playlist and a service, any pending request waits for onServiceConnected.
        if (playlist != null && audioService != null) {

            // Check if autoplay has been requested, and if so, play it
            if (autoPlayIndex >= 0) {
                boolean isPlayingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: a stopped service always qualifies, a paused one only
                // when it is on another playlist. Example: a service paused on this playlist keeps
                // its pause and the auto-play index is still dropped.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {

                    playTrack(autoPlayIndex);
                }
                // The index is dropped even when playback did not start, so it is tried only once.
                autoPlayIndex = -1;
            } else {
                if (startFromFirst) {
                    boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                        playTrack(0);
                    }
                } else {
                    // No request pending: nothing more to do.
                    return;
                }
            }
            // Reached after either request was handled, whether or not a track started.
            startFromFirst = false;
        }
    }

    /**
     * Builds a playlist carrying this activity's id, modes and owner class, makes it the manager's
     * current playlist, and asks the manager to expand it from the track resource arrays and save
     * the result. Progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {

        // Start the service to expand the playlist.

        Intent startIntent = new Intent("com.belnorex.bible.king.james.Audio177922.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177922_PlaylistManager.class);

        // No tracks are added here, unlike the in-place build in onCreate; the resource array ids
        // go with the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio177922/playlist_78";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = resolveShuffleMode();

        expander.repeatMode = resolveRepeatMode();

        expander.ownerClass = getClass().getName();

        // Modes come from resolveShuffleMode and resolveRepeatMode, so saved preferences win.
        Playlist currentPlaylist = expander.build();
        // Set before the expand request is sent.
        Audio177922_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177922_track_files);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177922_track_titles);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177922_track_descriptions);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177922_track_types);

        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177922_playlist.json");

        // The expanded playlist is saved to the same file that loadPlaylist reads.
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);

        // Progress starts after the request is sent; without a menu yet it is deferred.
        startRefreshProgress();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Runs only when both the service and the new playlist exist. A service playlist that
        // matches the local one lets the new list go straight through; one from another source
        // makes the method return without touching the service; otherwise the service's current
        // track is found in the new list and selected there.
        if (audioService != null && newPlaylist != null) {
            // With no service playlist the new list is handed over directly, with no index or
            // state copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against the old local playlist, which callers have already
                // replaced with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A different source playlist stays with the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when the item at it is the service's
                    // current item. Example: index 4 holds a different item after a reload, so
                    // indexOf looks for the current item, say at 7; failing that indexOfUri is
                    // tried, and -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // Only a valid index is applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset with the hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
     * one, takes the resolved modes and is passed to the service and the list; not-loaded starts
     * an expansion; an ERROR carrying ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action string includes this activity's prefix, matching the filter registered
            // in onStart.
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Modes are resolved before the playlist is replaced, so they come from
                // preferences or the old playlist.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // See if player playlist matches local playlist. If so, they will
                // still match after reloading.

                boolean needUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // needUpdate was computed against the old local playlist, before this replacement.
                Playlist loadedPlaylist = Audio177922_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The resolved modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the list is redrawn.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // The loaded playlist is saved straight back through the manager with the
                    // modes just applied.
                    savePlaylist();

                    // When the service had no playlist or was playing the old local one, it is
                    // given the new list here as well.
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls and the paused blink follow the new playlist.
                    updateTrackControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the tracks are expanded from resources.
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as for a loaded playlist, but without saving and without refreshing
                // the controls.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // See if player playlist matches local playlist. If so, they will
                // still match after reloading.

                boolean needUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist expandedPlaylist = Audio177922_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops whether or not a playlist came back.
                stopRefreshProgress();

            } else if ("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors other than ERROR_EXPANDING are ignored.
                PlaylistStatus playlistStatus = null;

                String statusString = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    playlistStatus = PlaylistStatus.valueOf(
                            statusString);
                }

                if (playlistStatus != null) {
                    switch (playlistStatus) {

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

    /**
     * Makes the local playlist the manager's current playlist and asks it to save to the playlist
     * file; the PLAYLIST_SAVED broadcast that may follow needs no handling.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.belnorex.bible.king.james.Audio177922.PlaylistManager.action.SAVE", null, this,
                Audio177922_PlaylistManager.class);
        startIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177922_playlist.json");

        // The static playlist is set before startService, in the same order as in expandPlaylist.
        Audio177922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * This broadcast receiver listens for messages from AudioService
     * to update the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so that
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {

                String statusName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
                switch (state) {
                    // Preparing shows pause, resets the time to 0:00 and takes the title from the
                    // service.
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

                    // Playing refreshes all controls, which also restarts the position polling.
                    case Playing:
                        updateTrackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets the progress and clears the title unless it already shows
                    // no_track.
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
                        // Example: the title showing a track name becomes empty; showing no_track
                        // it stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives position 0.
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, a received text replaces the title
                // only if the title currently shows no_track; otherwise it is blanked.
                String titleText =
                        intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // Only non-null error messages replace the title.
                String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * This broadcast receiver listens for messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives SetRingtoneService results; neither action leads to a UI change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This broadcast receiver listens for messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returns true if the player is currently playing from the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the local playlist is missing.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177922_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return adGate.isEnabled(this, "none");
    }

    /**
     * After the base refresh, loads the content ad into contentAdLayout.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Plays the list item at the given position.
     *
     * @param position The position of the item clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Same as the play entries of the context menu.
        playTrack(position);

        String playEvent = getEventName();
        String activityTitle = getString(R.string.Audio177922_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177922");
    }

    /**
     * Builds the long-press menu for a row. The group id carries the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int contentPosition) {
        // An invalid row gets no header and no entries.
        if (playlist == null || !playlist.isValidIndex(contentPosition)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(contentPosition);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item.
            menu.add(6, contentPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, contentPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, contentPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, contentPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, contentPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets up the controls and the list, restores track info and progress state from a saved
     * bundle, and reads an auto-play index on a fresh start. It then builds the playlist in place
     * from resource arrays or asks the manager to load it; while the manager is already busy, it
     * only restores flags and progress. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177922_activity_title);

        // Configure the viewstub for the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // A missing stub leaves the screen without music controls; the later lookups tolerate
        // that.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so inflate() leaves the inflated root's own id unchanged.
            viewStub.setInflatedId(-1);

            View controlView = viewStub.inflate();
            if (controlView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached; the other controls are looked up and wired once
        // here.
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

        // The layout must provide this view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size tells RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startPlayback = false;

        // Restores the state written by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a lookup was in progress when the activity was recreated.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // startPlayback only changes the age limit passed to loadPlaylist below; it does
                // not start playback.
                startPlayback = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags return here and take effect when onCreateOptionsMenu runs.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // While the manager is busy its broadcast will deliver the playlist, so no new request is
        // made.
        boolean isLoadingOrExpanding = Audio177922_PlaylistManager.isLoadingOrExpanding(
                this);
        // Not busy: decide between loading and building.
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio177922_track_types,
                    R.array.Audio177922_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: after a rotation with track info showing, the limit is 0; a plain
                // launch passes 86400000.
                loadPlaylist(showingTrackInfo || startPlayback ? 0 : 86400000);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays and
                // shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio177922/playlist_78";

                // addTracks returns the expander that is used from here on.
                expander = expander.addTracks(this,
                        R.array.Audio177922_track_files,
                        R.array.Audio177922_track_titles,
                        R.array.Audio177922_track_descriptions,
                        R.array.Audio177922_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                expander.shuffleMode = resolveShuffleMode();

                expander.repeatMode = resolveRepeatMode();

                expander.ownerClass = getClass().getName();

                // Built locally; the service receives it when onServiceConnected or a play request
                // hands it over.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // With a saved state, the expandable flag already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio177922_track_types,
                        R.array.Audio177922_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress again for an expansion still running.
            if (Audio177922_PlaylistManager.isExpanding(
                    this)) {
                startRefreshProgress();
            }
        }


        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display comes from the window service and is null-checked before its rotation is
        // read.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the colors of the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A baseColor of -1 leaves the controls background alone; toolbarContentColor goes to
     * applyThemeColors, where -1 means the toolbar theme's color.
     */
    @Override
    protected final void applyColors(int baseColor, int toolbarContentColor) {
        if (baseColor != -1) {
            musicControlsColor = baseColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(toolbarContentColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; other codes go straight to the
        // superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Access granted and a request pending: re-entering setRingtoneWithPermission
                // still checks the storage permission.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass gets every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control buttons. Play hands the local playlist to the service and plays its
     * current index; prev and next go through the service when it plays this playlist and
     * otherwise only move the local selection; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Buttons are told apart by view id.
        int id = v.getId();
        // Without a service the play button does nothing.
        if (id == R.id.play) {
            if (audioService != null) {

                // Set the player playlist to current local playlist
                audioService.setPlaylist(playlist);

                // startIndex is reset as in the other hand-overs.
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                // Set the track index to the local playlist current value.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                // A null playlist sends 0; getCurrentIndex can give -1 when nothing is selected,
                // and that value is sent as is.
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);

                String playEvent = getEventName();
                String activityTitle = getString(R.string.Audio177922_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177922");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            // The service handles prev only while it plays this playlist.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Otherwise prev only moves the selection in the local list and redraws it;
                // nothing plays.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Next is marked as a manual advance.
                if (playlist != null) {
                    playlist.next(
                            Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Only SEQUENTIAL turns shuffle on; any other mode turns it off.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode repeaMode = resolveRepeatMode();
            switch (repeaMode) {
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
            }
        }
    }

    /**
     * Handles row actions; the item id is the row index and the group id the action. Groups 1 to 3
     * check write-settings access before the storage path, 4 shares, 6 opens track info, 11 to 13
     * and 18 to 19 manage cached downloads, and 14 to 17 control playback of the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean itemHandled = true;
        int listIndex = item.getItemId();
        // An item id of -1 is not a row action and goes to the superclass.
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // Write-settings access comes first; without it the user is sent to the
                    // settings screen and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, listIndex);
                    } else {
                        requestSettingsPermission(1, listIndex);
                    }
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, listIndex);
                    } else {
                        requestSettingsPermission(2, listIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, listIndex);
                    } else {
                        requestSettingsPermission(3, listIndex);
                    }
                }
                break;
            }

            // Sharing builds the text from the row's item.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {

                            // buildNowPlayingText wraps the text in listening_to, so its result is
                            // not empty.
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AdGate.getTitle(this, trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {

                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // trackInfoItem to start the lookup.
                        this.trackInfoItem = audioItem;
                        showDialog(3);

                    }
                }
                break;
            }

            // Download then play: builds a PLAY intent for AudioService with the row index,
            // playlist id, manager prefix and title, plus a pending intent that reloads the
            // playlist, and passes the play intent as a PendingIntent to the cache service's
            // download request. Without a bound cache service, the same request goes out as a
            // DOWNLOAD intent with AUTOPLAY true.
            case 11: {
                if (playlist != null) {

                    AudioItem cacheItem = playlist.getItem(listIndex);
                    // Only downloadable items that are not live streams can be cached.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {

                        // PendingIntent treats intents that differ only in extras as the same, so
                        // a request code from IdGenerator.next() that differs from earlier ones
                        // keeps this one from matching an older PendingIntent.
                        int requestCode = IdGenerator.next();

                        Playlist itemPlaylist = this.playlist;

                        String itemTitle = cacheItem.title;

                        Intent playTrackIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this,
                                AudioService.class);
                        playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", listIndex);
                        playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null) {
                            playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }

                        // The prefix and the load intent accompany the play request.
                        playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177922_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", itemTitle);
                        }

                        Intent loadPlaylistIntent = Audio177922_PlaylistManager.createLoadIntent(
                                this, "Audio177922_playlist.json");

                        int loadRequestCode = IdGenerator.next();

                        // With flags 0, an existing matching PendingIntent is returned with its
                        // original extras.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                loadRequestCode, loadPlaylistIntent, 0);

                        playTrackIntent.putExtra(
                                "com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        PendingIntent playTrackPendingIntent = PendingIntent.getService(this,
                                requestCode, playTrackIntent, 0);

                        // The cache service starts the track with the pending intent
                        // once the item has been downloaded.
                        if (playTrackPendingIntent != null) {

                            // A bound cache service is called directly; otherwise the request
                            // travels by intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, true,
                                        playTrackPendingIntent);
                            } else {

                                Intent queueIntent = new Intent(
                                        "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                queueIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI",
                                        cacheItem.uri);

                                queueIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);

                                queueIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT",
                                        playTrackPendingIntent);

                                startService(queueIntent);
                            }

                            String playEvent = getEventName();
                            String activityTitle = getString(R.string.Audio177922_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177922");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: AUTOPLAY false and no play intent.
            case 12: {
                if (playlist != null) {

                    AudioItem cacheItem = playlist.getItem(listIndex);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {

                        // Same direct-or-intent choice as the download-and-play action.
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri);
                        } else {

                            Intent queueIntent = new Intent(
                                    "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            queueIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", cacheItem.uri);

                            queueIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);

                            startService(queueIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without one this action does nothing.
                if (playlist != null && audioCacheService != null) {

                    AudioItem cacheItem = playlist.getItem(listIndex);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }

            // Sets the stored size of the row's cache entry to 0; when the row is the player's
            // current track it also seeks to 0. The list redraws when either step ran.
            case 18: {
                if (audioService != null && playlist != null) {

                    boolean shouldUpdateList = false;

                    // Both conditions are needed: this playlist in the service and this row as its
                    // current index.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                    if (isPlayingThisPlaylist) {

                        audioService.startIndex = 0;

                        audioService.setAutoResume(false);

                        // Rewinds the current track to its start.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
                        }

                        shouldUpdateList = true;

                    } else {
                        // A row that is not playing is changed only when the cache service is
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
                            shouldUpdateList = true;
                        }
                    }
                    if (shouldUpdateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy directly, or through a DELETE intent without a bound cache
            // service.
            case 19: {
                if (playlist != null) {

                    AudioItem cacheItem = playlist.getItem(listIndex);
                    if (cacheItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(cacheItem.uri);
                        } else {

                            Intent queueIntent = new Intent(
                                    "com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            queueIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", cacheItem.uri);

                            startService(queueIntent);
                        }
                    }
                }
                break;
            }

            case 17: {
                // Stop acts only when this row is the current track of the playlist the service
                // plays.
                if (audioService != null && playlist != null) {

                    // Only stop when the selected item is the player's current track.
                    boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                    // Auto-resume is switched off before the stop intent goes out.
                    if (isPlayingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent playbackIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(playbackIntent);
                    }
                }
                break;
            }

            // Same as a row click.
            case 15: {
                playTrack(listIndex);
                String playEvent = getEventName();
                String activityTitle = getString(R.string.Audio177922_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177922");
                break;
            }

            // Pause has the same row check as stop.
            case 16: {
                if (audioService != null && playlist != null) {

                    // Only pause when the selected item is the player's current track.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                    if (isPlayingThisPlaylist) {

                        audioService.startIndex = 0;

                        audioService.setAutoResume(false);

                        Intent playbackIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(playbackIntent);
                    }
                }
                break;
            }

            // Also plays the row, like group 15.
            case 14: {
                playTrack(listIndex);
                String playEvent = getEventName();
                String activityTitle = getString(R.string.Audio177922_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177922");
                break;
            }

            // Other groups are not row actions of this activity.
            default:
                return super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A named preferences file, so any code in the app that opens the same name sees these shuffle
     * and repeat values; the list position uses getPreferences instead, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference first, then the local playlist, then the service, then OFF.
     * readSavedRepeatMode already yields OFF when nothing was saved, so the later steps apply only
     * when it returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {

                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order of sources for the shuffle mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {

                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            // valueOf throws if the stored string is not a RepeatMode name.
            return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The value is stored under "PLAYLIST_MODE" by setShuffleMode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            return Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 if nothing was saved.
     */
    private void restoreListPosition() {

        // getPreferences uses a file private to this activity class.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index.
     */
    private void saveListPosition() {

        // Save the first visible list position and the playlist state.

        if (layoutManager != null) {
            // No fully visible row gives -1, which is saved as 0.
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The player state and current index are saved only when a playlist exists.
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
     * Only the flag is set; the retained object comes from the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown while info loads. Closing
     * dialog 2 with OK or by cancelling clears showingTrackInfo, so it is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // A new view on each creation; onPrepareDialog fills it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        this).setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Indeterminate, since the lookup reports no progress.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running lookup and removes the dialog so
                                // the next lookup builds a new one; with no task running the
                                // dialog is only dismissed.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            // Other ids go to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 3 this starts the info lookup each time the progress dialog is shown: live
     * streams use MetadataLoader unless hasNewBadHtml rules the URI out, assets read their file
     * descriptor, and other items use StreamInfoTask. For dialog 2 it copies the stored fields
     * into the view, hiding each section whose text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        int heading;
        int divider;
        if (id != 2) {
            if (id == 3) {
                // Read into a local, because the callbacks below may set the field to null.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadHtml gets no metadata request.
                        if (hasNewBadHtml(item.uri)) {
                            // Kept set while the task runs so onSaveInstanceState can save it and
                            // a recreated activity can repeat the lookup.
                            trackInfoItem = item;
                            // The listener is built with this activity and the item and is handed
                            // to the loader.
                            MetadataLoader.ResultListener callback =
                                    new Audio177922$16(this, item);
                            MetadataLoader metadataLoader = new MetadataLoader(
                                    callback);
                            trackInfoTask = metadataLoader;
                            metadataLoader.execute(new String[]{item.uri});
                        } else {
                            // The empty metadata makes onTrackInfoLoaded show just the item's
                            // title and description.
                            onTrackInfoLoaded(item, TrackMetadata2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataCallback infoCallback = new Audio177922$17(this, item);
                        // Assets are read through a file descriptor; other items through the
                        // stream task.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and file "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3" from the assets root.
                                String assetPath = audioFolder != null && !"".equals(audioFolder)
                                        ? audioFolder + "/" + fileName : fileName;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed.
                                AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio177922$18(this, item));
                                }
                            }
                        } else {
                            // Remote and other non-asset items are read by the stream task from
                            // the URI.
                            StreamInfoTask remoteInfoTask = new StreamInfoTask(infoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up: a follow-up is posted and the failure logged.
                    if (handler != null) {
                        handler.post(new Audio177922$19(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {

            // Runs only while showingTrackInfo, so a recreated dialog is filled from the restored
            // fields.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title falls back to the track_has_no_title string.
                String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle :
                        getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            // Each section (artist, album, year, trackShoutcast, description) has a heading, a
            // divider line and a text view that are shown or hidden together.
            heading = R.id.artist_heading;
            divider = R.id.artist_line;

            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist == null || trackArtist.length() <= 0) {
                // If the artist is not present, hide the title, line beneath it, and text view.
                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {

                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Album follows the same pattern.
            heading = R.id.album_heading;
            divider = R.id.album_line;

            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum == null || trackAlbum.length() <= 0) {

                // If the album title is not present, hide the title,
                // line beneath it, and text view.

                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {

                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Year follows the same pattern.
            heading = R.id.year_heading;
            divider = R.id.year_line;

            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear == null || trackYear.length() <= 0) {
                // If the year is not present, hide the title, line beneath it, and text view.
                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                // If the year title is present, show the title, line beneath it, and text view.
                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // The trackShoutcast text holds the status lines built by showTrackInfo.
            heading = R.id.shoutcast_heading;
            divider = R.id.shoutcast_line;

            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                // If the shoutcast is not present, hide the title, line beneath it, and text view.
                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                // If the shoutcast title is present, show the title, line beneath it, and text view.
                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // The description section also restores the scroll position.
            heading = R.id.description_heading;
            divider = R.id.description_line;

            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription == null || trackDescription.length() <= 0) {
                // If the description is not present, hide the title, line beneath it, and text view.
                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                // If the description is present, show the title, line beneath it, and text view.
                View headingView = trackInfoView.findViewById(heading);
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                View dividerView = trackInfoView.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position of the dialog.

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new text has been laid out; it
                    // happens only when a description is shown.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Saves the track info state under the keys onCreate reads. The scroll offset is taken from
     * the view only while the dialog is shown; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null item means a lookup is still running and should start again after recreation.
        AudioItem trackInfoItem = this.trackInfoItem;

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the user has scrolled the track info, save the position.
        if (showingTrackInfo && trackInfoView != null) {

            // Reading the live offset lets the restored dialog open where the user left it.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text comes back in onCreate through setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service, guarded by serviceBound and bindPending, and the cache service,
     * registers the three local receivers if they are not registered, then refreshes the controls.
     * Until onServiceConnected runs, updateTrackControls sees no service or the reference from an
     * earlier binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending keeps a second onStart from binding again before the connection arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending flag; cacheBound is set in its onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver's filter lists the five AudioService broadcasts it handles.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            // The default category is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177922.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the services connect, so it mostly shows the idle state on a fresh start.
        updateTrackControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views. With
     * the receivers removed, manager broadcasts sent while stopped are not received, and onRestart
     * asks the manager again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save already in progress or a running expansion is left to finish.
        if (playlistExpandable && !Audio177922_PlaylistManager.isSavingOrExpanding(
                this)) {
            savePlaylist();
        }
        // cancel(true) interrupts the background thread if it is running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending covers a bind whose connection has not arrived yet; unbindService is still
        // needed for it.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Cache binding is released the same way.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The receivers are unregistered through the same LocalBroadcastManager that registered
        // them.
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

        // Cached views are dropped and looked up again on their next use.
        trackTitleView = null;
        seekBar = null;
        // Progress is hidden; onRestart may start it again by expanding.
        stopRefreshProgress();
        // The blinking stops here; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists need to be requested again after a restart.
        if (playlistExpandable) {
            AdManager.refresh();
            // The saved status decides: EXPANDED runs the expansion again, SAVED reloads with an
            // age limit of 86400000, and any other status does nothing.
            PlaylistStatus playlistStatus = Audio177922_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {

        // Cancels any info lookup before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service reference is dropped here and nowhere else.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Keeps or removes the share and refresh items from the flags, captures refreshItem and
     * replays a stored progress request; the return value comes from the base class's
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction set, share is always shown as an action with the share icon.
        if (showShareAction) {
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
        // refreshItem is captured before the stored progress request is replayed, since
        // startRefreshProgress needs it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The same inflater is passed on to the base class.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Shuffle items leave itemHandled false, so the superclass also receives them after the mode
     * is set; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {

            // Menu shuffle changes show no toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist here, unlike the repeat button.
            case R.id.repeat_mode_off:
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

            // Only a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            // The share text prefers the service's now-playing text plus the URI of a remote item,
            // then the local current item's text; if still empty, a title from AdGate.getTitle is
            // used.
            case R.id.share:

                String message = "";

                // A service without a track falls back to the local playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String link = audioItem.uri;
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += link;
                    }
                } else {
                    // -1 means no current item, which leaves the message empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        AudioItem audioItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(audioItem);
                    }
                }

                // Empty message: the fallback title fills listening_to.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AdGate.getTitle(this, trackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                itemHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;

            // Saves the scroll position, then expands the playlist from resources again, which
            // shows progress until done.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                String analyticsEvent = getEventName();
                String analyticsActivityTitle = getString(R.string.Audio177922_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177922");
                Analytics.logEvent("Audio", "Refresh", null);
                itemHandled = true;
                break;
            }
        }
        // Unhandled items go to the superclass.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the resolved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                // Only SEQUENTIAL checks "off"; any other mode checks "on".
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int checkId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem(checkId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);

                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Starts at "off", so a mode outside the switch still checks an entry.
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(checkId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ringtone types 1 to 3 used by setRingtoneWithPermission; a grant sets
     * the sound for the stored index, and a refusal does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {

            // An empty results array, as when the request is interrupted, counts as refused.
            case REQUEST_WRITE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, including those passed to the
        // superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

}
