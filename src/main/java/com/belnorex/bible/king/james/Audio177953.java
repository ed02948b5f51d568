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
 * Acts as its own listener for control-bar clicks, for row clicks from AudioListAdapter and for
 * the row context-menu callback, so all three arrive in the methods below.
 */
public class Audio177953 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance; checkAccess asks it whether this screen
     * is enabled.
     */
    private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();

    /**
     * Background color for the music_controls bar; applyColors stores it only when it is given a
     * value other than -1.
     */
    private int barColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; several places
     * compare it with R.string.no_track to decide whether a real title is on screen, and it is
     * saved across recreation under "StatusText".
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; null before the first
     * connection, so nearly every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; null before that, in which case download and delete
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Created anew on each cache-service connection and cancelled in onStop, so at most the latest
     * sync pass posts its result.
     */
    private CacheSyncTask cacheTask;
    /**
     * The view inflated for dialog 2; onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area, saved while the info dialog is up and
     * applied after the dialog's text is laid out.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold what dialog 2 shows; they are filled before
     * showDialog(2) and saved in the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up: set before showDialog(3), read by onPrepareDialog,
     * cleared when the lookup ends, and saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a live stream whose status lookup failed with code -1 or -3; isNewHtml skips the
     * lookup for that uri. volatile so a write from any thread is seen by readers on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that must go through
     * Audio177953_PlaylistManager; decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshList starts track 0 and clears it;
     * autoPlayTrack takes precedence in both.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefresh; when it is null startRefreshAnimation
     * just records the wish in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * replays it and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be visible; set before showDialog(2) and cleared by its OK and
     * cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after onServiceConnected or a reload it can be the very object the
     * service holds, so changes to one show in both.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader infoItemHolder;
    /**
     * Control views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The fallback row passed to AdGate.getTitle for share text; -1 until set.
     */
    int pendingListIndex = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * answer; -1 in both means nothing is pending, and every deny, cancel or finish path resets
     * both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created on first use and reused, so each showToast call sets new text on the same
     * object.
     */
    private Toast toast = null;
    /**
     * Starting values that applyThemeColors replaces during onCreate; accentColor tints active
     * controls and toolbarColor tints inactive indicators.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * serviceBound is true between connect and disconnect; bindRequested is set as soon as
     * bindService is called so onStart does not bind twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the row context-menu entries and their actions: ringtone, notification and alarm
     * entries are added only when their flag is true, and share is both offered and performed only
     * when shareAllowed is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the next blink tick applies to the current-time label.
     */
    private boolean textBlinkOn = false;
    /**
     * A Handler made with no Looper argument posts to the thread that constructed the activity, so
     * runnables posted to it touch views safely from lookup callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, played once both the playlist and the service
     * are ready, then reset to -1; -1 means no auto-play.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read; the result can be null,
            // which is why every step below checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the control bar at once so it matches the service before any broadcast
            // arrives.
            updateControls();
            // A paused service on this playlist makes the current time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Reconciles the two playlists: an empty service gets the activity's list, and a
            // service holding the same playlist has its object adopted here and in the adapter so
            // both sides share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack wins over refreshPending; either way both are cleared so the start
                // happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators read the stored modes, which may differ from what the service had.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared cache file and passes the older
            // activity-specific file to mergeAndDelete before syncing, so the sync pass sees the
            // merged records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177953_cache.dat");
            // The task holds the activity through its field, which must be set before execute
            // because doInBackground reads it at once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177953.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoItemHolder = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; stopBlinking ends it and
     * leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself 1000 ms
     * later only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private static String getEventName() {
        // Lower-cases the type name and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Expands the refresh item to show its progress view; if the menu is not built yet, the
     * request is stored and replayed in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void stopRefreshAnimation() {
        // Collapses the item if present and always drops a stored request, so a menu built later
        // will not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing extra is restored here; onCreate reads all saved keys from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the content ad into contentAdLayout after the base refresh.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected final boolean checkAccess() {
        // The screen is shown only when the shared helper reports it enabled for "none".
        return adGate.isEnabled(this, "none");
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177953_activity_title);
    }
    @Override
    protected final void applyColors(int background, int toolbar) {
        // -1 means keep the current bar color; the toolbar value is handed on, where -1 means
        // resolve from the theme.
        if (background != -1) {
            barColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(toolbar);
    }
    /**
     * Background pass that brings cache records in line with files on disk and with what the
     * service is playing. It returns a Boolean that is true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177953 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once into a local so the whole pass works with the same service reference.
            AudioService audioService = activity.audioService;
            Boolean changesMade = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cachingOn decides whether cached files count as valid; queueOn decides whether
                // queued items start downloading.
                boolean cachingOn = CacheSettings.isCacheEnabled();
                boolean queueOn = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service holds another playlist, a placeholder item stands in for
                    // its current item, and the later matchService test skips the playback-state
                    // step anyway.
                    boolean matchService = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = matchService ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled each step, so cancel in onStop ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record marked cached keeps the mark only when caching is on and
                            // its named file exists; for example, with caching turned off every
                            // cached record loses its flag.
                            if (cacheItem.cached) {
                                boolean cachedFileOk = cachingOn
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!cachedFileOk) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changesMade = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileOk = cachingOn
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (cachedFileOk) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only with auto-download on and only
                            // for downloadable, non-live items; a record still PLAYING or
                            // STREAMING for anything but the service's current track is set
                            // STOPPED.
                            if (queueOn && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!matchService || !sameTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changesMade = true;
                            }
                        }
                        // Only the service's current track on the same playlist receives a
                        // playback state below.
                        if (!matchService || !sameTrack) {
                            continue;
                        }
                        if (audioService.isPlaying()) {
                            // A playing track is marked STREAMING or PLAYING by how the service
                            // plays it, a paused one PAUSED; a stopped track keeps its record as
                            // is.
                            activity.audioCacheService.setItemStatus(uri,
                                    audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                            changesMade = true;
                        } else if (audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changesMade = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states are written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!activity.audioCacheService.isAvailable(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            boolean cachedFileOk = cachingOn
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!cachedFileOk) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changesMade = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cachedFileOk = cachingOn
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (cachedFileOk) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changesMade = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changesMade;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone even if it finished its work.
            if (isCancelled()) {
                return;
            }
            // The list is redrawn only when the pass changed a record.
            if ((Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Syncs the control bar with the service. When the service holds this playlist, the bar is
     * enabled and filled from its position and duration and a seek listener is installed;
     * otherwise everything resets to an idle state.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar's range is the track duration, so progress values are positions in
                // the same unit the service reports.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing real is shown, so a title or error
                // message set by a broadcast survives.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the progress loop; it stops on its own once the service is no longer
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // fromUser filters out the progress updates made by code, so only a drag seeks; the
            // label follows the thumb even when no seek is sent.
            SeekBar.OnSeekBarChangeListener onSeek = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(onSeek);
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: disabled seek bar, play button shown, zero times, the no_track title, no
            // blink, and a redraw so no row shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Remembers the list's scroll row and the playlist's current track before the screen goes
        // away.
        saveListPosition();
        retainingConfig = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back under the same name in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    private void setTrackTitle(String title) {
        // statusText is set before the view check, so the text survives even when the view is not
        // found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Request code 50 is the 0x32 used by requestWriteSettingsPermission. If writing settings is
     * now allowed, the saved request goes on to the storage-permission step; for example, alarm on
     * row 5 continues as requestStoragePermission(3, 5). Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Builds the "listening to" line for an item: title, then artist, album and year in
     * parentheses joined by ", ", with the uri appended for remote items. For example, title "T",
     * album "B", year "Y", no artist gives "T (B, Y)"; with no title only the uri is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                // Remote items get their uri after a space so the shared text carries a playable
                // address.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format string, so callers get the
        // wrapped text even for a null item.
        return getString(R.string.listening_to, nowPlaying);
    }
    /**
     * SHUFFLE keeps the current icon and tints it with the accent color; SEQUENTIAL and any other
     * mode set the shuffle icon tinted with toolbarColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the indicator,
     * stores the mode under "PLAYLIST_MODE" and shows the message if one is given. Each switch to
     * SHUFFLE calls shuffle again, so the order changes every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder says it differs from the
                // activity's, so one list is not shuffled twice.
                boolean shouldShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * OFF and any other mode show the plain repeat icon tinted with toolbarColor; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both tinted with the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // The accent filter set last is the one that stays on the icon.
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Passes the mode to the service through its setter and to the activity's list by field, then
     * updates the icon, stores the mode under "REPEAT_MODE" and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177953_activity_title);
        // The control bar comes from a stub swapped for the music_controls layout; if inflation
        // yields null, the stub is hidden instead.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // All control buttons route to onClick, which tells them apart by view id.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used later without null checks, so the layout must contain the recycler
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean hasPendingItem = false;
        // Restores dialog, lookup and menu state under the keys written by onSaveInstanceState; a
        // saved status text is pushed back into the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingItem = pendingItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is requested from its saved JSON file,
        // with a maximum age of 86400000 ms (24 hours), or 0 while a dialog or lookup is being
        // restored; a non-expandable one is built here from the resource arrays and shown at once.
        if (!Audio177953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio177953_track_types,
                    R.array.Audio177953_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                if (!showingTrackInfo && !hasPendingItem) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // The direct build fills the expander from the files, titles, descriptions and
                // types arrays and applies the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177953/playlist_91";
                Playlist.PlaylistExpander filled = expander.addTracks(
                        this,
                        R.array.Audio177953_track_files,
                        R.array.Audio177953_track_titles,
                        R.array.Audio177953_track_descriptions,
                        R.array.Audio177953_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClass = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast delivers the playlist later; here only the
            // refresh flag is set on a fresh start, and the spinner resumes if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio177953_track_types,
                        R.array.Audio177953_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio177953_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }
    @Override
    public void onDestroy() {
        // Cancels a running lookup so its callbacks find no pending item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog during a lookup; both are
        // rebuilt after removeDialog.
        switch (id) {
            case 2: {
                // A new view replaces trackInfoView each time dialog 2 is created, so
                // onPrepareDialog always fills the view of the current dialog.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and forgets the item; with no
                // task running nothing is reset.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section is filled from its trackInfo field; for dialog 3 the lookup
        // for pendingItem starts.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String infoTitle;
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoTitle = trackInfoTitle;
                    } else {
                        infoTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(infoTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together,
                // depending only on whether its string is non-empty; album, year, the status block
                // and description follow the same pattern.
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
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
                } else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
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
                } else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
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
                } else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasShoutcast) {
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // run at once, it would clamp to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried with MetadataLoader unless their uri already failed
                // once; then the dialog opens with TrackMetadata2.empty().
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        MetadataLoader streamTask = new MetadataLoader(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                    // Asset files are opened from the assets, prefixed with the playlist folder
                    // when one is set; for example folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items go to StreamInfoTask with their uri; both task kinds report
                        // to the same callback.
                        StreamInfoTask remoteTask = new StreamInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is closed and an unavailable toast is
                // shown.
                if (handler != null) {
                    handler.post(new TrackInfoUnavailableRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the bar with its icon when showShareAction is set and
        // removed otherwise.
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
        // The refresh item is kept only while needRefresh; a spinner requested before the menu
        // existed is started now.
        if (needRefresh) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids, including the two shuffle items, leave consumed false and are also passed
        // to super.onOptionsItemSelected.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This action only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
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
                // The repeat items act only when a playlist exists; without one they fall through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll row first, then starts a new expansion with its
                // spinner.
                saveListPosition();
                launchPlaylistExpand();
                getEventName();
                getString(R.string.Audio177953_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177953");
                Analytics.logEvent("Audio", "Refresh", null);
                consumed = true;
                break;
            }
            // Share text comes, in order of preference, from the service's current title and uri,
            // then the local playlist's current item, then a fallback from AdGate.getTitle.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared; an empty share text falls through to
                    // the later fallback.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = formatNowPlaying(currentItem);
                }
                if (shareText.length() == 0) {
                    String defaultText = AdGate.getTitle(this, pendingListIndex);
                    shareText = getString(R.string.listening_to, defaultText);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes before the
        // menu opens.
        MenuItem shuffleRoot = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleRoot != null) {
            SubMenu shuffleMenu = shuffleRoot.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem selectedItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatRoot = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatRoot != null) {
            SubMenu repeatMenu = repeatRoot.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId;
                switch (mode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }
    @Override
    public void onStart() {
        Intent startIntent;
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is asynchronous; until onServiceConnected runs, updateControls below shows the
        // idle state.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            startIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null; onStop unregisters and clears
        // them, so each start registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio177953_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that was requested but has not yet connected is also released, which is why
        // bindRequested counts here.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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
        // Clearing the cached views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // stopBlinking stops the blinking; onServiceConnected starts it again while paused.
        stopBlinking();
    }
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play gives the service this activity's playlist and starts the current track, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio177953_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177953");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go through it; otherwise only
            // the local selection moves and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
            switch (mode) {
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
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expandable playlist is refreshed from the manager's status: an
        // EXPANDED playlist is expanded again and a SAVED one is reloaded with the 24-hour age
        // limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177953_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    /**
     * Asks the manager to read the saved JSON playlist no older than maxAgeMillis; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.belnorex.bible.king.james.Audio177953.PlaylistManager.action.LOAD",
                null,
                this,
                Audio177953_PlaylistManager.class);
        loadIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177953_playlist.json");
        loadIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The answer of the stream's status page.
     */
    static void showTrackInfo(Audio177953 activity, AudioItem item, TrackMetadata2 info) {
        // Forwards to the private instance method so TrackInfoListener, a static nested class, can
        // reach it.
        activity.showTrackInfo(item, info);
    }
    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void resetTrackInfo(Audio177953 activity) {
        // Clearing both fields means the progress dialog's cancel and onDestroy find nothing to
        // stop.
        activity.infoTask = null;
        activity.pendingItem = null;
    }
    static void layoutTrackInfo(Audio177953 activity) {
        // A new info dialog starts at the top of its text.
        activity.trackInfoScrollY = 0;
    }
    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfo(Audio177953 activity) {
        activity.removeDialog(2);
    }
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        // The lookup state is cleared right away; the dialog work is posted to the handler so it
        // runs on the activity's thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String infoText;
                    removeDialog(3);
                    StringBuilder builder;
                    String lineSep = System.getProperty("line.separator");
                    // Without metadata, or when info is the same object as TrackMetadata2.empty(),
                    // only the item title is shown and the status block stays empty.
                    if (info == null || info == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        infoText = "";
                    } else {
                        // A song title from the stream is added below the item title after two
                        // line separators.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        builder = new StringBuilder();
                        // A non-zero status shows as online; listener counts and bitrate follow,
                        // one per line.
                        String status = info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        infoText = builder.append(status)
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are blank for streams, so their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the uri is still eligible for a status
                    // lookup.
                    boolean validUri = isNewHtml(item.uri);
                    Analytics.logEvent("Audio", "Show Track Info",
                            validUri ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    private boolean isNewHtml(String uri) {
        // A null uri counts as already failed, so no lookup starts for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks, in order, external storage, a playlist, a valid row, a non-live item and phone
     * support for ringtones, showing a toast for the first that fails; only then is
     * SetRingtoneService started with the item, folder and RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (selectedItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", selectedItem);
                ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            }
        }
    }
    /**
     * Takes the menu group (1, 2 or 3) and row, stores them as pending and asks for storage
     * permission, using the group itself as the request code so onRequestPermissionsResult can map
     * it back.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user confirms first; a negative answer or cancel drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio177953.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt opens at once; its answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Permission already held: the group maps to RingtoneManager types 1 ringtone, 2
            // notification, 3 alarm; any other value does nothing, and the pending request is
            // cleared either way.
            int soundType;
            switch (ringtoneType) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(itemIndex, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemIndex, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemIndex, soundType);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row menu items carry the row position as their item id and the action as their group id;
        // -1 is not a row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        switch (item.getGroupId()) {
            // Sound actions first need permission to write settings, then storage permission; each
            // step stores the pending request and continues from its result callback.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                handled = true;
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                handled = true;
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                handled = true;
                break;
            // When formatNowPlaying yields no text, a name from AdGate.getTitle for
            // pendingListIndex is used instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = AdGate.getTitle(this, pendingListIndex);
                                shareText = getString(R.string.listening_to, shareText);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                handled = true;
                break;
            // Group 6 opens the progress dialog; onPrepareDialog starts the lookup for
            // pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            // Download-then-play: a PLAY intent for this row and playlist, carrying a
            // PendingIntent to reload the saved playlist, is wrapped in a PendingIntent and handed
            // to the cache service, or sent with a DOWNLOAD intent when it is not bound, so
            // playback can start after the download.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int notifyId = IdGenerator.next();
                        Playlist activePlayList = playlist;
                        String title = audioItem.title;
                        Intent pendingPlay = new Intent("com.belnorex.bible.king.james.audio.action.PLAY",
                                null, this, AudioService.class);
                        pendingPlay.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
                        pendingPlay.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (activePlayList != null) {
                            pendingPlay.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", activePlayList.id);
                        }
                        pendingPlay.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177953_PlaylistManager.getPreferencePrefix());
                        if (title != null && !title.isEmpty()) {
                            pendingPlay.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio177953_PlaylistManager.createLoadIntent(this,
                                "Audio177953_playlist.json");
                        pendingPlay.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, notifyId, pendingPlay, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio177953_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177953");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            // Group 12 downloads without auto-play, with the same downloadable and non-live
            // checks.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15: {
                playTrack(position);
                getEventName();
                getString(R.string.Audio177953_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177953");
                handled = true;
            }
            break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null) {
                    boolean matchesActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchesActiveList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean matchesActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchesActiveList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
                break;
            case 18:
                // Group 18 resets a row: for the service's current track it also seeks to 0; in
                // both paths the cached size is set to 0 and the list is redrawn.
                if (audioService != null && playlist != null) {
                    boolean matchesActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean cleared = false;
                    if (matchesActiveList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Delete goes to the bound cache service, or as a DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.belnorex.bible.king.james.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this activity, whether or not it is
        // actually playing.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.belnorex.bible.king.james.Audio177953.PlaylistManager.action.SAVE",
                null,
                this,
                Audio177953_PlaylistManager.class);
        saveIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177953_playlist.json");
        // The manager reads the playlist from this static slot, so it must be set before the SAVE
        // intent is sent.
        Audio177953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches the activity's old list but is the
                // same playlist as the new one, the service's current item is located in the new
                // list.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the new list is searched by item, then by uri. For
                    // example, index 3 holding a different item leads to indexOf, and then
                    // indexOfUri if that gives -1.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, and after setPlaylist the
                // service shares this object.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, keeping the
        // recycler's existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio177953));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts playback of this one.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without auto-play, track 0 starts only when a refresh was pending.
                if (!refreshPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }
    /**
     * Seeds the manager with an empty playlist carrying the id and the stored shuffle and repeat
     * modes, then sends the resource array ids for it to fill and save; the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void launchPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.belnorex.bible.king.james.Audio177953.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio177953_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177953/playlist_91";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177953_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177953_track_files);
        expandIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177953_track_titles);
        expandIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177953_track_descriptions);
        expandIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177953_track_types);
        expandIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177953_playlist.json");
        expandIntent.putExtra(
                "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a different playlist, so another
            // screen's playback does not change this bar.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // Paused blinks the time; Playing refreshes the whole bar and starts progress;
                // Preparing shows the new title at zero; Stopped resets the bar and clears a real
                // title. Any state change redraws the list.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only if it is real text, not the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The pushed position moves the bar at once instead of waiting for the next
                    // progress tick.
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; text arriving while stopped blanks
                // a real title.
                if (displayText != null && displayText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
            } else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            // The service gets the new list only when it has none or already holds this activity's
            // playlist; the check is made against the old list before it is replaced.
            boolean updateServicePlaylist = true;
            if ("com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServicePlaylist = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager's current playlist becomes the activity's, with the stored shuffle
                // and repeat modes applied on top.
                Playlist manager = Audio177953_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again, so the manager's file carries the current
                    // modes.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused service on this playlist starts the blink, as onServiceConnected
                    // does.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused
                            && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist leads to a fresh expansion.
                launchPlaylistExpand();
            } else if ("com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServicePlaylist = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist manager = Audio177953_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops once the expansion is applied, or the broadcast is ignored if
                // no playlist came back.
                stopRefreshAnimation();
            } else if (!"com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnorex.bible.king.james.Audio177953.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
    /**
     * The parameter shadows the field: -1 takes the toolbar theme's text color as accent, and
     * toolbarColor is the theme's secondary text color derived from it, or equal to the accent
     * when no toolbar theme is set. The play, pause, previous and next buttons and the text labels
     * get the accent; the shuffle and repeat indicators get toolbarColor.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context theme = ThemeUtils.wrapTheme(this, toolbarThemeAttr);
                this.accentColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            this.accentColor = accentColor;
        }
        toolbarColor = this.accentColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context theme = ThemeUtils.wrapTheme(this, toolbarThemeAttr);
            toolbarColor = ThemeUtils.getSecondaryTextColor(theme, this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }
    /**
     * Resets the blink controller and leaves the time visible. It ends the paused blink started by
     * blinkHelper.start().
     */
    private void stopBlinking() {
        // Nothing happens while the time view has not been found yet.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private SharedPreferences getPrefs() {
        // Modes live in this named file shared by name, apart from the activity-private
        // preferences used for the list position.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    }
    /**
     * loadRepeatMode is null only when getPrefs returns null; otherwise the stored value, or OFF
     * by default, is returned and the playlist and service are not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, read under the same
        // "listIndex" key that saveListPosition writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored; -1, meaning none is fully visible, becomes 0. The
        // playlist's player state and current index are stored alongside.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstVisibleItem);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio177953_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177953");
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No entries are added for an invalid row. Each added entry uses the action as its group
        // id and the row as its item id, which onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and telephony, matching the check in setAsSound.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Selects the row, then, if the adapter has an item there and the service exists, gives the
     * service this playlist and sends a PLAY intent for that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the adapter must already be set by refreshList.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateControls look it up again.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and the bar updates in
            // onServiceConnected; when bound it updates here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the menu group that was passed as ringtoneType: 1 ringtone, 2
        // notification, 3 alarm. Group 3 becomes sound type 4, the value getSoundTypeName accepts
        // for alarms. pendingItemIndex holds the row index stored by requestStoragePermission.
        switch (requestCode) {
            case 0x1:
                // grantResults can be empty, so its length is checked before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 0x2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 0x3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or not.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }
    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getPhoneType returning 0 counts as no telephony; a missing manager counts as having it.
        return manager == null || manager.getPhoneType() != 0;
    }
    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing on this activity's playlist; otherwise play shows, so
        // exactly one of the two is visible.
        boolean show = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameResId);
    }
    private boolean canWriteSettings() {
        // Before API level M, writing settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Stores the pending request and, after confirmation, opens the system write-settings screen
     * for this package; the result comes back to onActivityResult with request code 0x32, which is
     * 50.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, 0x32);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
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
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and other states return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Posted when an asset cannot be opened; shows the info dialog with only the locally known
     * title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
    	final private AudioItem track ;

    	final private Audio177953 outer ;

    	TrackInfoErrorRunnable( Audio177953 outer, AudioItem track )
    	{
    		this.outer = outer ;
    		this.track = track ;
    	}

    	@Override
    	public void run()
    	{
    		final Audio177953 audio = this.outer ;
    		// Order matters: close the progress dialog, clear the lookup, discard the old info
    		// dialog so it is rebuilt, fill the fields, reset the scroll, then show.
    		audio.removeDialog( 3 ) ;
    		Audio177953.resetTrackInfo( audio ) ;
    		Audio177953.prepareTrackInfo( audio ) ;

    		audio.trackInfoTitle = track.title ;
    		audio.trackInfoArtist = "" ;
    		audio.trackInfoAlbum = "" ;
    		audio.trackInfoYear = "" ;
    		audio.trackInfoShoutcast = "" ;
    		audio.trackInfoDescription = track.description ;

    		Audio177953.layoutTrackInfo( audio ) ;
    		audio.showingTrackInfo = true ;
    		audio.showDialog( 2 ) ;

    		Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" ) ;
    	}
    }

    /**
     * Shows track info on a result; on failure it only keeps the stream's uri for some codes.
     */
    static final class TrackInfoListener implements MetadataLoader.ResultListener
    {
    	final private AudioItem track ;

    	final private Audio177953 outer ;

    	TrackInfoListener( Audio177953 outerObj, AudioItem track )
    	{
    		this.outer = outerObj ;

    		this.track = track ;
    	}

    	@Override
    	public void onResult( TrackMetadata2 metadata )
    	{
    		//
    		// Show track info with the retrieved metadata.
    		//
    		Audio177953.showTrackInfo( this.outer, track, metadata ) ;
    	}

    	@Override
    	public void onError( String responseString, int errorCode )
    	{
    		//
    		// Keep the stream's uri for these error codes.
    		//
    		if (( errorCode == -3 )  ||
    				( errorCode == -1 ))
    		{
    			this.outer.lastBadHtml = this.track.uri ;
    		}
    	}
    }

    /**
     * Fills the info dialog from file metadata; the onMetadata parameter named track shadows the
     * field, so this.track is the AudioItem and track is the metadata.
     */
    static final class TrackInfoLoadedCallback implements MetadataCallback
    {
    	final private AudioItem track ;

    	final private Audio177953 outer ;

    	TrackInfoLoadedCallback( Audio177953 outer, AudioItem track )
    	{
    		this.outer = outer ;
    		this.track = track ;
    	}

    	@Override
    	public void onMetadata( TrackMetadata track ) 
    	{
    		final Audio177953 audio = this.outer ;

    		//
    		// Show the retrieved metadata, or the info
    		// we have locally if there is none.
    		//
    		audio.removeDialog( 3 ) ;
    		Audio177953.resetTrackInfo( audio ) ;

    		//
    		// Proceed immediately to show the track info,
    		// with or without metadata.
    		//
    		audio.trackInfoTitle = this.track.title ;

    		//
    		// If we have meta data.
    		//
    		if ( track != null ) 
    		{
    			// With metadata, artist, album and year come from it; without, empty strings hide
    			// those sections.
    			audio.trackInfoArtist = track.artist ;
    			audio.trackInfoAlbum = track.album ;
    			audio.trackInfoYear = track.year ;
    		} 
    		else
    		{
    			audio.trackInfoArtist = "" ;
    			audio.trackInfoAlbum = "" ;
    			audio.trackInfoYear = "" ;
    		}

    		audio.trackInfoShoutcast = "" ;

    		audio.trackInfoDescription = this.track.description ;

    		Audio177953.layoutTrackInfo( audio ) ;

    		audio.showingTrackInfo = true ;
    		// The old info dialog is discarded before showDialog so a fresh view is inflated and
    		// prepared with these fields.
    		Audio177953.prepareTrackInfo( audio ) ;
    		audio.showDialog( 2 ) ;

    		Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" ) ;

    		return ;
    	}
    }

    /**
     * Posted when there is no item to look up: closes the progress dialog and shows an unavailable
     * toast.
     */
    static final class TrackInfoUnavailableRunnable implements Runnable
    {
    	final private Audio177953 outer ;

    	TrackInfoUnavailableRunnable( Audio177953 outer )
    	{
    		this.outer = outer ;
    	}


    	@Override
    	public void run()
    	{
    		final Audio177953 audio = this.outer ;
    		audio.removeDialog( 3 ) ;
    		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show() ;
    	}
    }
}
